/*
 * Describes one playlist track: its title, URI, tags and TrackType, which decides how the track is
 * played and whether it can be cached. Tracks are compared by URI, and they travel between
 * components as Parcels holding a seven-string array.
 */
package net.mivorio.dev341420.app361163;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type comes from the screen's *_track_types array.
 */
public class AudioItem implements Parcelable {
    /** One constant per value of the *_track_types arrays (the value is the lower-case name). */
    public enum TrackType {
        /** An audio file under the playlist's asset folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** An audio file on the web: it may be cached. */
        WEB,
        /** A live stream on the web. */
        LIVE,
        /** An M3U list on the web: expanding the playlist fetches it and adds its tracks. */
        M3U;

        /**
         * Only LIVE counts as a live stream; M3U and WEB do not.
         */
        public boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType of(String value) {
            // Parsing is done by upper-casing with Locale.US, so a device locale with different
            // case rules cannot change the letters. For example, " web " becomes WEB. A value that
            // names no constant makes valueOf throw IllegalArgumentException.
            return valueOf(value.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        // The placeholder has no URI, so it matches no track, not even another placeholder.
        return new AudioItem("", null, "", TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.WEB;
    }

    public boolean isWebLink() {
        // A link is judged by its URI scheme alone. A WEB track that is already cached still
        // counts as a web link.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean matches(AudioItem other) {
        // Two items are the same track only when both URIs are present and equal. A null URI never
        // matches.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // This is a null-safe form of matches: a null on either side gives false.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in a fixed order. createFromParcel reads them back by position,
        // so both methods must change together.
        out.writeStringArray(new String[] {title, uri, description, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            // The type is read back from index 6, the constant's exact name, so TrackType.of's
            // trimming and case folding is not needed here.
            AudioItem item = new AudioItem(f[0], f[1], f[2], TrackType.valueOf(f[6]));
            item.artist = f[3];
            item.album = f[4];
            item.year = f[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

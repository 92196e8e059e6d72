/*
 * An immutable snapshot of a stream's counters and song title. parse builds one from the page
 * text, and empty() returns one shared instance.
 */
package net.mivorio.dev341420.app361163;

/**
 * What a live stream's Shoutcast-style status page (7.html) tells: listeners, status, bitrate and
 * the song playing. empty() stands for "nothing known" and is compared with ==.
 */
public class StreamInfo {
    /**
     * A single shared instance, so comparing with empty() by identity works.
     */
    private static final StreamInfo EMPTY = new StreamInfo(new int[6], "");

    public final int currentListeners;
    /** The stream status: not 0 = online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamInfo(int[] values, String songTitle) {
        currentListeners = values[0];
        online = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status page, one line "current,status,peak,max,unique,bitrate,song title" (the
     * title may hold commas), often inside html tags; null when the page is not such a line.
     */
    static StreamInfo parse(String page) {
        // Tags are stripped first. The limit of 7 keeps commas of the title inside the last field:
        // "5,1,9,32,7,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Each of the first six fields must be a plain integer after trimming; one bad
                // field rejects the whole page.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(values, fields[6]);
    }
}

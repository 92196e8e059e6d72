/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound type from extras, then picks the public directory and the MediaStore flag
 * column for that type. It copies the file there, replaces any MediaStore row with the same path,
 * inserts a new row and makes it the system default. The outcome goes out as a local broadcast
 * whose action is the prefixed result name.
 */
package net.mivorio.dev341420.app361163;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound: copies it (an asset
 * under AUDIO_FOLDER, a web track by its URL, or a file) to the public directory for that sound,
 * adds the copy to the MediaStore and makes it the default. Sends RINGTONE_SET, or ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix of both the extra keys and the result actions.
     */
    private static final String PREFIX = "net.mivorio.dev341420.app361163.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only once the insert succeeds, so every early exit reports a
        // failure.
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Without the extra, the ringtone type is used; any type other than notification or
            // alarm keeps the ringtone directory and column.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            String directory = Environment.DIRECTORY_RINGTONES;
            String column = MediaStore.Audio.Media.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy is named after the last path segment of the item's uri; an existing file of
            // that name is overwritten.
            File copy = new File(dir, new File(item.uri).getName());
            // An asset is opened under the folder extra, a web link is downloaded from its URL,
            // and anything else is read as a local file path.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : item.isWebLink() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            try {
                OutputStream out = new FileOutputStream(copy);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The nested finally blocks close both streams even when copying throws.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            String path = copy.getAbsolutePath();
            String name = copy.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
            values.put(column, true);
            // A copy set before is still in the MediaStore under the same path.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            // insert gives null when no row was added; result then stays ERROR.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (Exception e) {
            // Any failed step is reported as ERROR.
        }

        Intent broadcast = new Intent(result);
        // With CATEGORY_DEFAULT on the intent, a receiver's filter must list that category to
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

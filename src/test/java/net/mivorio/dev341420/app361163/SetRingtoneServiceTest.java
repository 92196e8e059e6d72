/*
 * Tests SetRingtoneService by starting it with an audio item, an asset folder and a ringtone type,
 * then letting SystemServices deliver the intent. Each test then checks the default URI of that
 * type, the MediaStore insert it points at, the copied file's bytes and the local broadcasts.
 * setUp must create the service through SystemServices before registering the receiver. A new
 * test's first SystemServices call replaces LocalBroadcastManager's instance, so a receiver
 * registered earlier would sit on a manager that is dropped and hear nothing.
 */
package net.mivorio.dev341420.app361163;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra names and broadcast actions.
     */
    private static final String P = "net.mivorio.dev341420.app361163.SetRingtoneService.";
    /**
     * The asset folder passed to the service; the first test reads track1.wav from src/main/assets
     * under it, so that file must exist there.
     */
    private static final String FOLDER = "Audio43128/playlist_4";

    private Application app;
    /**
     * Actions in arrival order; within one test, index i belongs to the i-th call of set.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's fake MediaStore refuses DATA (as scoped storage does); without it the
        // resolver records the inserts and numbers their rows.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The system's part starts first: a new test resets the broadcast manager.
        SystemServices.get(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // IntentFilter matching accepts broadcasts without categories anyway; the category also
        // lets ones that carry DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Starts the service and drives it to completion synchronously, so the assertions after a call
     * already see its copy, insert and broadcast.
     */
    private void set(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        app.startService(intent);
        SystemServices.run();
    }

    /** The values the service inserted for the Uri that is now the default of this type. */
    private ContentValues defaultEntry(int type) {
        // The default's row id is the insert's position: the resolver numbers inserts from 1, so
        // id 3 means the third insert and list index 2.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        long id = ContentUris.parseId(uri);
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get((int) id - 1);
        // The default must be an external MediaStore audio row rather than a file URI, and its
        // insert must target that table.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), uri);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        return insert.getContentValues();
    }

    @Test
    public void eachTypeBecomesTheCopiedAsset() throws Exception {
        // Expected bytes come straight from the source tree, so the test must run with the module
        // root as working directory.
        byte[] asset = Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/track1.wav").toPath());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // The three types run one after another in one test, each adding an insert and a
        // broadcast; the notification pass is the second, so its row id is 2 and its broadcast is
        // broadcasts.get(1).
        for (int i = 0; i < types.length; i++) {
            set(new AudioItem("Track one", "track1.wav", "", AudioItem.TrackType.ASSET), types[i]);

            ContentValues values = defaultEntry(types[i]);
            // The copy is expected in the public directory of that type, under the asset's own
            // file name.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.wav");
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            assertEquals("Track one", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertTrue(values.getAsBoolean(flags[i]));
            assertEquals(P + "RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void aFileTrackIsCopiedFromItsPath() throws Exception {
        // A FILE item carries an absolute path; the three bytes mark the copy so it can be told
        // apart from any asset.
        File file = new File(app.getFilesDir(), "song.wav");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();

        set(new AudioItem("Song", file.getAbsolutePath(), "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);

        String copy = defaultEntry(RingtoneManager.TYPE_ALARM).getAsString(MediaStore.MediaColumns.DATA);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(copy).toPath()));
        assertEquals(P + "RINGTONE_SET", broadcasts.get(0));
    }

    @Test
    public void aMissingAssetSendsError() throws Exception {
        set(new AudioItem("Gone", "missing.wav", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        // A missing asset yields exactly one broadcast, ERROR and no RINGTONE_SET, and leaves the
        // ringtone default unset in this fresh test.
        assertEquals(P + "ERROR", broadcasts.get(0));
        assertEquals(1, broadcasts.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

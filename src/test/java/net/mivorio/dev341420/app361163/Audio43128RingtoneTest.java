package net.mivorio.dev341420.app361163;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Ringtone, notification and alarm sound (context-menu groups 1, 2, 3) on Audio43128: row 0 is an asset, row 2 the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio43128RingtoneTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As in SetRingtoneServiceTest: without the fake MediaStore the resolver numbers the inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The file the default sound of this type points at. */
    private String defaultFile(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        int row = (int) ContentUris.parseId(uri) - 1;
        return shadowOf(app.getContentResolver()).getInsertStatements().get(row).getContentValues()
                .getAsString(MediaStore.MediaColumns.DATA);
    }

    private static String copy(String directory) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), "track1.wav").getAbsolutePath();
    }

    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void eachSoundBecomesTheTrack() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();

        Screens.contextItem(screen, 0, 1);
        Screens.contextItem(screen, 0, 2);
        Screens.contextItem(screen, 0, 3);

        assertEquals(copy(Environment.DIRECTORY_RINGTONES), defaultFile(RingtoneManager.TYPE_RINGTONE));
        assertEquals(copy(Environment.DIRECTORY_NOTIFICATIONS), defaultFile(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(copy(Environment.DIRECTORY_ALARMS), defaultFile(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();

        Screens.contextItem(screen, 2, 3);

        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpensAndThenTheTrackIsSet() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio43128 screen = Screens.open(Audio43128.class, null).get();

        Screens.contextItem(screen, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemServices.run();

        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The settings screen sets no result: the user comes back with the back key.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        SystemServices.run();

        assertEquals(copy(Environment.DIRECTORY_NOTIFICATIONS), defaultFile(RingtoneManager.TYPE_NOTIFICATION));
    }
}

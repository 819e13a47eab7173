/*
 * Robolectric tests of the screen's context menu for setting a track as ringtone, notification or
 * alarm sound (menu groups 1 to 3, item id equals track index). Selecting an item may ask for
 * write-settings access through a dialog and the system settings screen, and for storage access
 * through a dialog and a permission request. The screen then starts SetRingtoneService, which
 * copies the track into a public folder, records it in the media store, sets the system setting
 * and sends a local RINGTONE_SET or ERROR broadcast. The results list collects those broadcasts.
 * Live streams, removed storage, a refused permission and a device without telephony all end with
 * nothing set.
 */
package com.dranolix.songs.amardig;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.dranolix.songs.amardig.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The storage permission the screen asks for before the service can copy a track.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Prefix shared by the service's broadcast actions and its intent extras.
     */
    private static final String SERVICE = "com.dranolix.songs.amardig.SetRingtoneService.";

    private final ScreenHost host = new ScreenHost();
    /**
     * Actions of the service's result broadcasts in arrival order; filled by the receiver that
     * startScreen registers.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void assetTrackBecomesRingtoneOnceSettingsAndStorageAccessAreGiven() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts refused, so the screen has to send the user to the system
        // settings screen.
        setCanWrite(false);
        // With a rationale wanted, the storage request is preceded by a dialog that confirm()
        // accepts.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio624025 screen = startScreen();

        // Ringtone group, track 0, which the assertions below show is Tone A from tone1.ogg.
        screen.onContextItemSelected(item(1, 0));
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The write-settings detour uses request code 50.
        assertEquals(50, settings.requestCode);
        setCanWrite(true);
        // Access is granted before the result comes back, so the screen moves on to the storage
        // step.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm();
        // The storage request uses the menu group as its request code, here 1 for ringtone.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        answer(screen, 1, PackageManager.PERMISSION_GRANTED);
        // Serving runs the service's copy, media store insert and setting change.
        host.serve();

        // The copy keeps the asset's file name and lands in the public Ringtones folder, with the
        // same bytes as the asset under the screen's folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone1.ogg");
        assertArrayEquals(asset("Audio624025/tone1.ogg"), Files.readAllBytes(copy.toPath()));
        ShadowContentResolver.InsertStatement insert = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone A", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The ringtone setting holds the inserted URI with a row id appended after the slash.
        assertTrue(setting(Settings.System.RINGTONE).startsWith(insert.getUri() + "/"));
        assertEquals(Collections.singletonList(SERVICE + "RINGTONE_SET"), results);
    }

    @Test
    public void liveStreamMissingStorageNoTelephonyAndRefusalSetNothing() throws Exception {
        // Track 0 is an asset, track 1 a live stream; file names also serve as titles and
        // descriptions.
        savePlaylist(new String[]{"tone1.ogg", "stream"}, new String[]{"asset", "live"});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio624025 screen = startScreen();

        // A live stream cannot be copied, so choosing notification for track 1 only shows a toast
        // naming that sound type.
        screen.onContextItemSelected(item(2, 1));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, choosing alarm shows the storage toast instead of asking for
        // anything.
        screen.onContextItemSelected(item(3, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).denyPermissions(STORAGE);
        screen.onContextItemSelected(item(1, 0));
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A refused permission starts no service, so no broadcast arrives and no ringtone setting
        // exists.
        answer(screen, 1, PackageManager.PERMISSION_DENIED);
        host.serve();
        assertTrue(results.isEmpty());
        assertNull(setting(Settings.System.RINGTONE));

        // Without telephony the ringtone group is left out of the menu built for the first row,
        // while notification and alarm remain.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertFalse(groups.contains(1));
        assertTrue(groups.containsAll(Arrays.asList(2, 3)));
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() throws Exception {
        // The asset named here does not exist, so the service's copy has nothing to read.
        savePlaylist(new String[]{"gone.ogg"}, new String[]{"asset"});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio624025 screen = startScreen();

        screen.onContextItemSelected(item(3, 0));
        host.serve();

        // The failure is reported only as an ERROR broadcast, with no file, insert or alarm
        // setting left behind.
        assertEquals(Collections.singletonList(SERVICE + "ERROR"), results);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "gone.ogg").exists());
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(setting(Settings.System.ALARM_ALERT));
    }

    @Test
    public void remoteTrackIsFetchedByItsUrl() throws Exception {
        File folder = Files.createTempDirectory("served").toFile();
        Files.write(new File(folder, "bell.mp3").toPath(), new byte[]{1, 2, 3, 4});
        // Serves the temporary folder, so the track's URL points at bell.mp3 there.
        StubServer server = new StubServer(folder);
        try {
            savePlaylist(new String[]{server.getBaseUrl() + "/bell.mp3"}, new String[]{"url"});
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            setCanWrite(true);
            shadowOf(host.app).grantPermissions(STORAGE);
            // Notification for track 0; the service fetches the file while the host serves, before
            // the server stops.
            startScreen().onContextItemSelected(item(2, 0));
            host.serve();
        } finally {
            server.stop();
        }

        // The copy takes the last part of the URL as its name and lands in the Notifications
        // folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3");
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(copy.toPath()));
        ContentValues values = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Only the flag for the chosen type is set, here notification and not ringtone.
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertNotNull(setting(Settings.System.NOTIFICATION_SOUND));
        assertEquals(Collections.singletonList(SERVICE + "RINGTONE_SET"), results);
    }

    @Test
    public void menuTypesOneToThreeAskForRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        Audio624025 screen = startScreen();
        // The service types for menu groups 1, 2 and 3 are RingtoneManager's TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM values.
        int[] ringtoneTypes = {1, 2, 4};
        for (int type = 1; type <= 3; type++) {
            // Without storage access the menu type is the request code, and the grant maps it.
            shadowOf(host.app).denyPermissions(STORAGE);
            // Track 1 is tone2.ogg, the second of the resource tracks that a first start expands.
            screen.onContextItemSelected(item(type, 1));
            assertEquals(type, shadowOf(screen).getLastRequestedPermission().requestCode);
            shadowOf(host.app).grantPermissions(STORAGE);
            answer(screen, type, PackageManager.PERMISSION_GRANTED);
            // The grant starts the service at once, with the chosen track and the screen's folder
            // in its extras.
            Intent asked = shadowOf(host.app).getNextStartedService();
            assertEquals(ringtoneTypes[type - 1], asked.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
            assertEquals("tone2.ogg", ((AudioItem) asked.getParcelableExtra(SERVICE + "AUDIO_ITEM")).url);
            assertEquals("Audio624025", asked.getStringExtra(SERVICE + "AUDIO_FOLDER"));
            // With access already given, the choice maps at once.
            screen.onContextItemSelected(item(type, 0));
            // This reads the next started service, the one after the intent already taken above.
            assertEquals(ringtoneTypes[type - 1], shadowOf(host.app).getNextStartedService().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
        }
    }

    private Audio624025 startScreen() {
        // The app targets SDK 28, whose legacy storage lets the media store take a file's path (_data).
        // Robolectric's FakeMediaProvider refuses it as scoped storage does, so it is taken out here and
        // the resolver records the inserts as a legacy device's media store would take them.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Registered before the screen starts, so both result actions are recorded from the first
        // selection on.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        return host.startScreen();
    }

    /**
     * A playlist the screen saved earlier: the screen's load reads it back.
     */
    private void savePlaylist(String[] files, String[] types) throws Exception {
        // The same array serves as files, titles and descriptions, so each track's title is its
        // file name.
        Playlist playlist = new Playlist.PlaylistExpander("Audio624025/playlist_0", "Songs")
                .expand(files, files, files, types).build();
        // Written under the screen's own file name, so the start loads these tracks instead of
        // expanding the resource arrays.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio624025_playlist.json");
    }

    /**
     * The system's answer to a permission request, delivered as Android does.
     */
    private static void answer(Activity screen, int requestCode, int result) {
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Activity sends results under this who string to onRequestPermissionsResult, carrying the
        // request code and the name and result arrays.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    private static MenuItem item(int group, int track) {
        // The item id is the track index and the group is the menu type, which is how the screen
        // reads a selection.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Write-settings access is the app-op that Settings.System.canWrite reads.
     */
    private void setCanWrite(boolean allowed) {
        // Refusal is set as MODE_ERRORED, which canWrite reads as not allowed.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String setting(String name) {
        // Null when the setting was never written, which the refusal tests rely on.
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    private byte[] asset(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = host.app.getAssets().open(name)) {
            byte[] buffer = new byte[8192];
            // Reads the asset in 8 KB chunks until read returns -1, so the whole file is compared
            // whatever its size.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}

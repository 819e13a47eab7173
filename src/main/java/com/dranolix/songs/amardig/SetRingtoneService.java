/*
 * Runs as an IntentService, so each request is handled on a worker thread, one after another. The
 * intent carries the track, the asset folder its file sits in, and the RingtoneManager type. The
 * type picks the public folder, the media-store flag and the default that is changed.
 */
package com.dranolix.songs.amardig;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track is copied to the public
 * folder for that sound type, added to the media store and set as the default. The result is broadcast
 * locally as RINGTONE_SET, or ERROR when the track could not be copied (then nothing is set).
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.dranolix.songs.amardig.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dranolix.songs.amardig.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dranolix.songs.amardig.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.dranolix.songs.amardig.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.dranolix.songs.amardig.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The folder follows the type: notifications and alarms get their own, and anything else
        // goes to ringtones.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // An asset's url is its file name; a remote file keeps the last segment of its path.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        try {
            // The result is not checked; an already existing folder is fine, and a real failure
            // shows up when the file is written.
            dir.mkdirs();
            // An asset is read from the app's assets under folder/url; anything else is read
            // straight from its URL. copy closes the stream either way.
            copy(item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream(), file);
        } catch (IOException e) {
            // Removes a partly written file, so a failed copy leaves nothing in the public folder.
            file.delete();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR));
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Only the flag matching the type is true; type 2 sets IS_NOTIFICATION alone. A type
        // outside the three sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // getContentUriForPath picks the internal or external audio table from the file's path.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // Points the default sound for this type at the new media-store entry.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
    }

    /**
     * Maps a RingtoneManager type to the Environment folder name; unknown types fall back to
     * ringtones.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, File to) throws IOException {
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed before the input. The outer finally closes the input even
                // when the file can't be opened.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

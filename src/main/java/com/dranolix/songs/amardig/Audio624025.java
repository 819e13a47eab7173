/*
 * Shows an audio playlist in a RecyclerView above a control bar with play, pause, previous, next,
 * shuffle, repeat and a seek bar, and drives a bound AudioService by sending it action intents
 * while reading its state directly. The playlist either comes from Audio624025_PlaylistManager,
 * which loads or expands it in the background and answers with local broadcasts, or is built at
 * once from resource arrays. The result is shared through the playlist field with the list
 * adapter, the service and the cache sync task. Services are bound and receivers registered in
 * onStart and released in onStop, and the service, playlist manager and cache service report back
 * through those receivers, which refresh the control bar and the rows. Long-press menus fetch
 * track info into dialogs, set a track as ringtone, notification or alarm sound after permission
 * prompts, share text and manage cached downloads, while shuffle and repeat choices persist in
 * shared preferences.
 */
package com.dranolix.songs.amardig;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces route clicks on the control bar buttons to onClick, row taps to onItemClick
 * and row long-presses to onCreateItemContextMenu; refreshList passes this activity to the
 * adapter's constructor so the rows can reach those callbacks.
 */
public class Audio624025 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624025_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable hands
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means the fallback id has not been resolved yet; onCreate fills it from FallbackUtils,
     * and both share paths use it for the title when no now-playing text can be built.
     */
    int fallbackId = -1;
    /**
     * Hold a set-sound request while permission prompts are open: the type uses setAsSound's codes
     * 1, 2 or 3 and the track is a playlist index. Both are -1 when nothing is pending, and they
     * are reset once the request is carried out or refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the toast
     * already shown instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Background colour last applied to the music controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * activeColor tints the transport buttons, the times and the title and marks shuffle or repeat
     * as on; inactiveColor marks them as off. applyToolbarColors recomputes both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set up in onCreate. The rows read the shared playlist, so many paths call
     * notifyDataSetChanged after they change playback or cache state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Local broadcasts stay inside this process. The receivers below are non-null only between
     * their registration in onStart and their unregistration in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when Playlist.isExpandable reports the track type and file arrays as expandable; then
     * the playlist manager loads, expands and saves the playlist, otherwise onCreate builds it
     * directly. Kept across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * A textColor of -1 means the foreground is derived as the contrast of the toolbar theme's base
     * colour. If the theme has no colour set, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int textColor) {
        // Example: with textColor -1 and a toolbar colour set in the theme, the foreground becomes
        // the contrast colour of that set's base colour; with any other textColor the given colour
        // is used as is.
        int foregroundColor = textColor;
        if (foregroundColor == -1) {
            int toolbarColorSet = ScreenUtils.getColorSetId(this, R.attr.toolbar_theme);
            if (toolbarColorSet != 0) {
                int toolbarBaseColor = ScreenUtils.getColorSetBaseColor(this, toolbarColorSet);
                foregroundColor = ScreenUtils.contrastColor(toolbarBaseColor);
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }
        // inactiveColor starts equal to activeColor and, when the theme supplies a colour set,
        // becomes a blend of that set's base colour and activeColor, so off indicators stand apart
        // from the active controls.
        inactiveColor = activeColor;
        int toolbarColorSet = ScreenUtils.getColorSetId(this, R.attr.toolbar_theme);
        if (toolbarColorSet != 0) {
            int toolbarBaseColor = ScreenUtils.getColorSetBaseColor(this, toolbarColorSet);
            inactiveColor = ScreenUtils.blend(toolbarBaseColor, activeColor);
        }
        // Each view is looked up and may be absent, for example when the music_controls stub did
        // not inflate, so every tint is guarded. Shuffle and repeat are painted inactive here;
        // updateShuffleIndicator and updateRepeatIndicator repaint them for the current modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Cached on first lookup; updatePlayPauseButtons keeps one of the two visible and the other
     * gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Looked up again by updateSeekBar and by the Stopped broadcast, and set to null in onStop,
     * which also stops progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is tried
     * once, by onServiceConnected or refreshList, whichever first finds both a playlist and a
     * service, and then reset to -1; refreshList resets it even when the service state does not
     * allow playing.
     */
    private int autoPlayTrack = -1;

    /**
     * Called with the toolbar swatch colours; the background goes to the music controls bar and
     * the foreground through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 keeps the control bar's existing background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even when bgColor is -1, so the text colour is applied whether or not the
        // background changes.
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both the blinker and the time view must exist; the view is forced visible so a stop during
     * the hidden phase does not leave the current time blank.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when the service reports Paused, so the elapsed time flashes while playback is held.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private boolean blinkVisible = false;

    /**
     * Each tick flips the current time view: blinkVisible starts false, so the first tick hides
     * the view, the next shows it, and so on. The tick interval is set inside Blinker. Until
     * setCurrentTime has found the view, a tick returns without flipping the flag.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView == null) {
                return;
            }
            if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry it through recreation; showingTrackInfo is cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These flags gate both the context menu entries in onCreateItemContextMenu and their handling
     * in onContextItemSelected; showShareMenu decides whether the toolbar share action is kept.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * Item whose info is being fetched: set before DIALOG_PROGRESS is shown, cleared when a
     * result, a failure or a cancel arrives, and saved as a parcelable so onCreate can count a
     * lookup as still pending.
     */
    AudioItem pendingItem;

    /**
     * False for a null URL and for the URL stored in lastBadStatusUrl, so the live stream lookup
     * in onPrepareDialog is skipped in both cases.
     */
    private boolean isNotLastBadStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dranolix.songs.amardig.Audio624025.PlaylistManager.action.LOAD", null, this,
                Audio624025_PlaylistManager.class);
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.FILENAME", "Audio624025_playlist.json");
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the live stream lookup listener, possibly off the main thread. It clears the task
     * and pending item at once, then posts the dialog work to handler, which was created with the
     * activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackLookupResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String infoText;
                    // The empty result is compared by identity, so only null or the
                    // TrackLookupResult.empty() instance itself count as having no status; then
                    // the status text stays empty and onPrepareDialog hides that section.
                    if (result == null || result == TrackLookupResult.empty()) {
                        infoText = "";
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        infoText = Audio624025.this.getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each status line is appended after the platform line separator; this
                        // line formats two numbers, current and unique listeners, into one string
                        // resource.
                        infoText = infoText + newLine + Audio624025.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
                        infoText = infoText + newLine + Audio624025.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)});
                        infoText = infoText + newLine + Audio624025.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)});
                        infoText = infoText + newLine + Audio624025.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }
                    // The status text fills the shoutcast section; artist, album and year are
                    // blanked so onPrepareDialog hides those sections for live items.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which are the
     * same object after onServiceConnected adopts the service's list or playTrack hands ours over,
     * then repaints the indicator and persists the choice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows show the playlist they share, so they are bound again in its new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity
            // playlist's new order, or when there is no activity playlist, so a list already in
            // the activity playlist's order is not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE with commit, which writes synchronously; getShuffleMode reads
        // this value first, so it outranks the mode held by any playlist.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null and the shuffle button passes text, so only button presses
        // show a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Restored from and saved under the LastBad7Html key; a live item whose URL equals it opens
     * the info dialog without starting TrackLookup.
     */
    volatile String lastBadStatusUrl;

    /**
     * SHUFFLE only retints the button in activeColor and keeps its current drawable; SEQUENTIAL
     * and any other mode reset the drawable to the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter while the activity playlist's field is set
     * directly; the choice is committed under REPEAT_MODE and read back first by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor and
     * ALL_TRACKS the repeat icon in activeColor; any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors the text last put in the title view. It is compared against the no_track string to
     * tell the placeholder from a real title, and saved as StatusText.
     */
    private String currentTitle;

    /**
     * titleView is set to null by onStop and playTrack, so the next call looks the view up again;
     * currentTitle is updated even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Expanding the refresh item's action view is the animation. Without the item yet,
     * progressPending is set so onCreateOptionsMenu starts it once the menu exists;
     * progressPending also survives recreation as StartProgressWhenActionReady.
     */
    private void startRefreshAnimation() {
        boolean animate = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            animate = false;
        }
        progressPending = animate;
    }

    /**
     * Collapses the action view if there is one and clears any deferred start, so a menu built
     * later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * refreshItem is null before the menu is built and when the refresh action is removed;
     * needRefresh decides whether that action is kept and is set in onCreate from the expandable
     * flag.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefresh;

    /**
     * Environment reports the state as a string; only "mounted", the MEDIA_MOUNTED value, counts,
     * so read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Same lazy lookup as setTrackTitle; the view is kept once found.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Rebuilds the control bar from the service. Live values appear only while the service plays
     * this activity's playlist; otherwise the bar is reset to the no-track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no title view was found
                    // yet, no title is set or the placeholder is showing, so a now-playing text
                    // set by a broadcast is not overwritten.
                    if (titleView == null ||
                            currentTitle == null ||
                            currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    // A position of -1 means the service has none, so the bar and label fall back
                    // to 0 and "0:00"; the duration gets the same treatment below.
                    int seekPos = audioService.getPosition();
                    String currentTimeString = "0:00";
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTimeString = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);
                    int duration = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTimeString);
                    // While playing, progressUpdater runs a second later and keeps rescheduling
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only changes made by the user seek, and
                // only while the service plays this playlist; the setProgress calls from the
                // updater and from broadcasts arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled state: zero progress and times, the no_track title, the play button
                // showing and blinking stopped; the rows are redrawn from the current state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts, but drops each one while the service is not
     * playing this activity's playlist, so playback of another playlist never changes this control
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.dranolix.songs.amardig.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dranolix.songs.amardig.extra.STATE");
                // The STATE extra must be the name of a PlayerState constant, since valueOf throws
                // IllegalArgumentException for any other string.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                    // Preparing shows the pause button at once and resets the progress before the
                    // service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been set to null by onStop, so it is looked up again.
                    // A real title is blanked, while null or the placeholder is left alone.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (!(currentTitle == null || currentTitle.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar refreshes the max, the times and the title and starts the
                    // one-second progress ticks.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state broadcast so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranolix.songs.amardig.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.dranolix.songs.amardig.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dranolix.songs.amardig.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dranolix.songs.amardig.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. Otherwise the text is replaced by
                // "" only when the service exists, is Stopped and a real title is showing; for
                // example, a Stopped service with "Song" shown turns any incoming text into "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (!(audioService == null || audioService.getState() != AudioService.PlayerState.Stopped || currentTitle == null || currentTitle.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dranolix.songs.amardig.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.dranolix.songs.amardig.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Binding callbacks for AudioService; the service is taken from the binder's serviceRef and
     * later code checks audioService for null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The control bar is filled as soon as the service is known, and the time blinks if
            // the service is paused on this playlist.
            updateSeekBar();
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // With an empty service, this playlist is handed over without auto start. If the
            // service already holds an equivalent playlist, the activity adopts the service's
            // object so both share one current index and order, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending AutoPlayTrack index wins over pendingAutoRefresh; either is played
                // once and cleared. Both sit inside the playlist check, so a connection that
                // arrives before the playlist leaves autoPlayTrack for refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrack(0);
                    pendingAutoRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; cacheBound is set here as well as from the
     * bindService result in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchFile gets the shared cache file name and mergeAndDelete the per-activity one,
            // both before the first sync starts.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio624025_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache change shows in the rows at once. A loaded cache map is checked against
            // the playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.dranolix.songs.amardig.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    /**
     * The sync needs both the cache map, which switchFile loads asynchronously, and the playlist,
     * which the playlist manager delivers. Each of them starts it when it arrives, so the last one
     * checks the entries.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the running task, and doInBackground checks isCancelled
        // before each item, so an older sync stops early and only the newest one redraws the rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity's playlist, audioService and cacheService fields on its
        // background thread, so activity must be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. When the service has no
        // playlist, the loaded one is handed over directly.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // When the service still plays the activity's previous playlist, the current index
                // is not recomputed and only the player state is copied. When it plays another
                // playlist that the loaded one is not equivalent to, the method returns and the
                // service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service reports as current; otherwise the loaded list is searched for that
                    // item, first as an item and then by its URL.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            // Example: the service plays an item with URL X and the loaded list
                            // has no equal item but has X at index 5, so indexOfUrl gives 5 and
                            // that becomes the current index.
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, from no current item or no match, fails isValidIndex, and
                    // the loaded list keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's player state, which saveScrollPosition later
                // stores under playerState.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists are fetched from
     * the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it checks the service against the
                // previous playlist; it is true when the service has no playlist or an equivalent
                // one, and then the new playlist is handed to the service below.
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before playlist changes, preferences first, so the loaded
                // playlist takes the saved choices instead of whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio624025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first, then the adapter gets the new
                    // list, the indicators repaint, the playlist is saved back and the cache sync
                    // runs against the new entries.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    startCacheSync();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The control bar is rebuilt for the new playlist, and the time blinks if the
                    // service is paused on it.
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from the file is rebuilt by expanding the
                // resource arrays; its result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without savePlaylist and updateSeekBar; the
                // refresh animation stops even when no playlist was returned.
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio624025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    startCacheSync();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the refresh animation, and other errors change nothing here.
                String statusName = intent.getStringExtra("com.dranolix.songs.amardig.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set when the service connects and set to null in onDestroy, so code running after onStop can
     * still see it while serviceBound is false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindingStarted prevents a second bindService call between a bind and its onServiceConnected;
     * onStop clears it together with serviceBound.
     */
    private boolean bindingStarted = false;
    private AudioCacheService cacheService;
    /**
     * cacheBound comes from the bindService result in onStart and from the connection callbacks.
     */
    private boolean cacheBound;
    /**
     * The list shown in the rows; it may be the same object as the service's playlist, and
     * CacheSyncTask reads it on a background thread.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    private boolean pendingAutoRefresh;

    /**
     * The expander is stored with setCurrentPlaylist before the service is started. The resource arrays
     * and file name travel as extras.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent; the result arrives as PLAYLIST_EXPANDED or
        // as an ERROR broadcast.
        Intent intent = new Intent("com.dranolix.songs.amardig.Audio624025.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624025_PlaylistManager.class);
        // The expander carries only the key, modes and owner; the resource array ids travel as
        // extras instead of through withResources as in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio624025/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        Audio624025_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624025_track_files);
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624025_track_titles);
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624025_track_descriptions);
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624025_track_types);
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.FILENAME", "Audio624025_playlist.json");
        // SAVE_AFTER_EXPANDING is set to true, and the PLAYLIST_EXPANDED handler, unlike the
        // PLAYLIST_LOADED one, does not call savePlaylist.
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it; onStop
        // also stops it.
        startRefreshAnimation();
    }

    /**
     * Returns at once until onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity for its first three
            // arguments; later calls only swap the playlist. The saved scroll position is restored
            // either way.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio624025));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // A pending track is played only when the service is active, or paused on a different
        // playlist; autoPlayTrack is reset in both cases, so it is tried once.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoRefresh) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            // With nothing pending the method returns before clearing pendingAutoRefresh.
            return;
        }
        pendingAutoRefresh = false;
    }

    /**
     * A fixed preference file name, unlike getPreferences in restoreScrollPosition, which is tied
     * to this activity class.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.dranolix.songs.amardig.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is turned back into an enum; a missing key yields SEQUENTIAL, and a stored
     * string that names no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * A missing key yields OFF; the same valueOf rule applies.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * As long as getSharedPreferences returns a file, the saved or default mode is used; the
     * playlist, then the service, then SEQUENTIAL are consulted only when it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same fallback order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row saved under listIndex, 0 when none was saved; nothing happens before the
     * layout manager exists.
     */
    private void restoreScrollPosition() {
        // getPreferences gives a private file for this activity class, separate from the mode
        // preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastFirstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastFirstVisibleItem);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, for example with an empty list, and that is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition;

            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // Along with the scroll index, the playlist's player state name and
                        // current index are stored under playerState and currentTrack.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Types 1, 2 and 3 become setAsRingtone types 1, 2 and 4, which getRingtoneTypeLabel labels as
     * ringtone, notification sound and alarm sound. The request is stored first so the permission
     * callbacks can resume it.
     */
    private void setAsSound(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = itemIndex;
        // Without storage write permission, either a rationale dialog is shown first or the
        // permission is requested directly; in both paths the type doubles as the request code, so
        // onRequestPermissionsResult can map it back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any other value is treated like a refusal.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType holds the same value as type, so
                                        // the request code matches the direct path.
                                        ActivityCompat.requestPermissions(Audio624025.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With permission already granted the request runs at once; unknown types do nothing, and
        // the pending fields are cleared in every case.
        switch (type) {
            case 1:
                setAsRingtone(itemIndex, 1);
                break;
            case 2:
                setAsRingtone(itemIndex, 2);
                break;
            case 3:
                setAsRingtone(itemIndex, 4);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; dismissing
     * without a button calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Settings.System.canWrite exists from API 23; below it the method reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request and, on confirmation, opens the system screen where the user lets this
     * package write settings; onActivityResult picks the request up again.
     */
    private void requestWriteSettingsPermission(int setRingtoneType, final int itemIndex) {
        pendingPermissionType = setRingtoneType;
        pendingPermissionTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other value drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dranolix.songs.amardig"));
                                // 50 is the request code onActivityResult matches for this screen.
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio; that is the only case returning false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a device that has telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes 1 to 3 come from setAsSound's type. A grant runs the saved track with the
     * matching type, while a refusal or an empty result does nothing. Example: setAsSound(3, 7)
     * requests with code 3, and a grant then calls setAsRingtone(7, 4). Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request is interrupted, so its length is checked
                // before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after each result, including codes handled by super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Back from the write settings screen, a granted permission re-enters setAsSound, which then
     * checks the storage permission; if it is still not granted, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50 && canWriteSettings()) {
            if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                setAsSound(pendingPermissionType, pendingPermissionTrack);
            }
        } else if (requestCode == 50) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this activity's
     * playlist; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (!isPlaying || !isServicePlayingPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and for type 1 the device has telephony. Each failure shows a long toast;
     * success hands the item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != 1) {
                    // Only the ringtone type 1 needs telephony; notification and alarm sounds pass
                    // on any device.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranolix.songs.amardig.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dranolix.songs.amardig.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranolix.songs.amardig.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the three types setAsRingtone uses; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String labelString;
        switch (ringtoneType) {
            case 1:
                labelString = getString(R.string.ringtone);
                break;
            case 2:
                labelString = getString(R.string.notification_sound);
                break;
            case 4:
                labelString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return labelString;
    }

    /**
     * False without a service or playlist, or when isSameAs does not equate the service's playlist
     * with this one; many handlers use it to ignore playback of another playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Negative indexes are ignored; otherwise the tap plays the track and logs a Play event.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        Tracker.trackEvent("Audio", "Play", "Audio624025");
    }

    /**
     * Context menu group ids. Each menu item's id is the track index, so onContextItemSelected
     * reads the action from the group and the track from the id.
     */
    private static final int SETRINGTONE_RECEIVER_GROUP_ID = 1;
    private static final int SETNOTIFICATION_RECEIVER_GROUP_ID = 2;
    private static final int SETALARM_RECEIVER_GROUP_ID = 3;
    private static final int SHARE_RECEIVER_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;

    /**
     * The running info lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    InfoTask infoTask;
    /**
     * Created with the activity on the main thread; background lookup listeners post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * An item id of -1 carries no track and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item;
        switch (menuItem.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup.
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            // Each sound entry first needs permission to write settings; with it, setAsSound
            // handles the storage permission, without it the request waits for the settings
            // screen.
            case SETRINGTONE_RECEIVER_GROUP_ID:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        setAsSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case SETNOTIFICATION_RECEIVER_GROUP_ID:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setAsSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case SETALARM_RECEIVER_GROUP_ID:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setAsSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case SHARE_RECEIVER_GROUP_ID:
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // The share text comes from buildNowPlayingText; an empty result falls
                            // back to listening_to with the fallback title.
                            String nowPlayingText = buildNowPlayingText(item);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, FallbackUtils.getFallbackTitle(this, fallbackId))
                                    : nowPlayingText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Downloads the track to the cache and then plays it: the PLAY intent for AudioService
            // is wrapped in a PendingIntent handed to the cache service. Only cacheable, non-live
            // items qualify.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntents that differ only in extras are treated as the
                        // same one.
                        int downloadPendingRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.dranolix.songs.amardig.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dranolix.songs.amardig.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dranolix.songs.amardig.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dranolix.songs.amardig.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dranolix.songs.amardig.extra.PLAYLIST_MANAGER_PREFIX", Audio624025_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dranolix.songs.amardig.extra.TITLE", title);
                        }
                        // The playlist load intent travels with the play intent as a further
                        // PendingIntent, alongside the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio624025_PlaylistManager.createLoadIntent(this, "Audio624025_playlist.json");
                        intent.putExtra("com.dranolix.songs.amardig.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent onDownloadComplete = PendingIntent.getService(this, downloadPendingRequestCode, intent, 0);
                        if (onDownloadComplete != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the autoplay
                            // flag and the PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true, onDownloadComplete);
                            } else {
                                Intent cacheIntent = new Intent("com.dranolix.songs.amardig.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.dranolix.songs.amardig.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dranolix.songs.amardig.extra.AUTOPLAY_INTENT", onDownloadComplete);
                                startService(cacheIntent);
                            }
                            Tracker.trackEvent("Audio", "Play", "Audio624025");
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Downloads without playing, through the bound service or a DOWNLOAD intent with
            // autoplay false.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.dranolix.songs.amardig.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.dranolix.songs.amardig.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(item.url);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (!(playlist == null || cacheService == null)) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                return true;
            // Both groups play the track, like a row tap.
            case 14:
            case 15:
                playTrack(trackIndex);
                Tracker.trackEvent("Audio", "Play", "Audio624025");
                return true;
            // Pause and stop act only when the service plays this playlist and the track is
            // playable; they send the service's own pause or stop action.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Restart: when this playlist is playing, the service seeks to 0 and the stored
            // progress for the track's URL is reset; otherwise only the stored progress is reset,
            // which needs the cache service. Rows are redrawn only if one of these ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needAdapterUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        needAdapterUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        needAdapterUpdate = true;
                    }
                    if (needAdapterUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the bound service or by starting it with a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.dranolix.songs.amardig.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", item.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(item.url);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

    }

    /**
     * The current index is set before the adapter lookup, so an index without an item still moves
     * the cursor but plays nothing; without a service reference nothing is started either.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        // The service receives this playlist and a PLAY action with the index, and titleView is
        // cleared so the next title update looks it up again. If the service is not bound, it is
        // bound with the same intent and updateSeekBar runs on connection instead.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranolix.songs.amardig.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (serviceBound) {
                updateSeekBar();
            } else {
                bindingStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the long-press menu for a valid index only, using the track index as every item's id.
     * The ringtone entry also needs telephony; a null item gets a generic header and no info entry
     * but still the sound and share entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndexToUse) {
        if (playlist != null && playlist.isValidIndex(trackIndexToUse)) {
            AudioItem item = playlist.getItem(trackIndexToUse);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, trackIndexToUse, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && hasTelephony()) {
                menu.add(SETRINGTONE_RECEIVER_GROUP_ID, trackIndexToUse, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(SETNOTIFICATION_RECEIVER_GROUP_ID, trackIndexToUse, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(SETALARM_RECEIVER_GROUP_ID, trackIndexToUse, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(SHARE_RECEIVER_GROUP_ID, trackIndexToUse, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "Song", album "LP", artist "Band" and no year give "Song (LP, Band)"; a
     * shareable item adds a space and its URL. Without a title only the URL is used. The result is
     * always formatted into listening_to, so even a null item yields that string with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                nowPlayingText = trackTitle;
                // Parts are joined with ", " in album, artist, year order, and the parentheses
                // appear only when at least one of them is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + trackAlbum;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + trackArtist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + trackYear;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    private TextView timeTotalView;

    /**
     * The menu is inflated each time it is built; share is pinned to the toolbar or removed, and
     * the refresh action is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater createOptionsMenuInflater = getMenuInflater();
        createOptionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
                // The action layout shows the icon with its word, so its clicks are handed to the item.
                shareItem.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(shareItem);
                    }
                });
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh animation requested before the menu existed, recorded in progressPending,
        // begins now that the item is available.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(createOptionsMenuInflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the saved modes each time the menu is prepared, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only when a playlist exists; otherwise they fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // This entry shows the no_current_track toast every time.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Tracker.trackEvent("Audio", "Refresh", "Audio624025");
                handled = true;
                break;
            // Prefers the service's current title and shareable URL; with no service or no track,
            // the playlist's current item is described instead. If neither yields text, the
            // fallback title is used.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getTitle();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.url;
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{FallbackUtils.getFallbackTitle(this, fallbackId)});
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Runs each time a managed dialog is shown. In the info dialog, each section is hidden when
     * its text is null or empty and filled otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // Returning here skips the scroll restore when there is no description.
                    return;
                }
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout; trackInfoScrollY brings back
                        // the position saved in onSaveInstanceState and is 0 for a fresh dialog.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams use TrackLookup only when the URL is non-null and differs from
            // lastBadStatusUrl. Otherwise the dialog opens with an empty status section.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items go through TrackLookup, whose listener ends in showTrackInfo.
                if (item.source.isLive()) {
                    if (isNotLastBadStatusUrl(item.url)) {
                        TrackLookup trackLookup = new TrackLookup(new TrackLoadListener(this, item));
                        infoTask = trackLookup;
                        trackLookup.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackLookupResult.empty());
                    return;
                }
                // The listener may run off the main thread, so it posts the dialog swap through
                // handler; an empty title falls back to the item's title.
                InfoTask.Listener listener = new InfoTask.Listener() {
                    @Override
                    public void onInfoLoaded(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset items are read through an AssetFileDescriptor. Example: folder "music" and
                // URL "a.mp3" give "music/a.mp3"; a null or empty folder uses the URL alone.
                if (item.isAsset()) {
                    AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
                    infoTask = assetInfoLoader;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the info dialog still opens with only
                        // the title and description.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read from their URL by
                // StreamInfoLoader.
                StreamInfoLoader streamInfoLoader = new StreamInfoLoader(listener);
                infoTask = streamInfoLoader;
                streamInfoLoader.execute(new String[]{item.url});
                return;
            }
            // A null pendingItem closes the progress dialog and shows an error toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        Toast.makeText(Audio624025.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Inflated once when the info dialog is created; onPrepareDialog and onSaveInstanceState read
     * from it.
     */
    private View trackInfoView;

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the progress dialog
     * is removed after each lookup so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the lookup and removes the dialog only while a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shared by setCurrentTime and the blinker.
     */
    private TextView timeCurrentView;

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Records that the instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog state, the refresh flags and the title. The info scroll position is read
     * from the live view only while that dialog is showing; otherwise no TrackInfoScrollY is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters: the control bar stub is inflated before its buttons are looked up, and the
     * RecyclerView and layout manager exist before any refreshList call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio624025_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackId == -1) {
            fallbackId = FallbackUtils.getFallbackId(this);
        }

        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a lookup was in
        // progress; a restored title is put back into the view.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its file with a maximum
        // age of 86400000 ms, or 0 while track info is showing or pending; otherwise the playlist
        // is built directly from the resource arrays and shown at once.
        if (!Audio624025_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624025_track_types,
                    R.array.Audio624025_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio624025/playlist_0";
                expander = expander.withResources(this,
                        R.array.Audio624025_track_files,
                        R.array.Audio624025_track_titles,
                        R.array.Audio624025_track_descriptions,
                        R.array.Audio624025_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist; on a fresh start
            // the expandable flag is recomputed, and a running expansion shows the refresh
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio624025_track_types,
                        R.array.Audio624025_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio624025_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the foreground from the toolbar theme until onToolbarSwatchReady supplies
        // colours.
        applyToolbarColors(-1);
    }

    /**
     * Cancels any lookup and drops the service reference so later callbacks find none.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the stream type, binds AudioService with a START intent and the cache service,
     * registers the four receivers not yet registered, then refreshes the control bar. Each of
     * these is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.dranolix.songs.amardig.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dranolix.songs.amardig.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind is tried again on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranolix.songs.amardig.broadcast.STATE_CHANGED");
            filter.addAction("com.dranolix.songs.amardig.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranolix.songs.amardig.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranolix.songs.amardig.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranolix.songs.amardig.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingToneReceiverIntentFilter = new IntentFilter("com.dranolix.songs.amardig.SetRingtoneService.RINGTONE_SET");
            setRingToneReceiverIntentFilter.addAction("com.dranolix.songs.amardig.SetRingtoneService.ERROR");
            setRingToneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingToneReceiverIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranolix.songs.amardig.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dranolix.songs.amardig.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dranolix.songs.amardig.AudioCache.broadcast.DELETED");
            filter.addAction("com.dranolix.songs.amardig.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Runs before a new binding connects; with audioService still set from an earlier start it
        // shows that service's state.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync, unbinds both services, unregisters the receivers and drops cached views so later
     * lookups find them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio624025_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Exposes the cache service through its CacheController type; null until the cache service
     * connects.
     */
    CacheController getCacheController() {
        return cacheService;
    }

    // Checks that a cached file name refers to a file that still exists.
    private boolean isCachedFileAvailable(String fileName) {
        // No bound service or a null or empty name counts as unavailable.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Reconciles cache entries with the files on disk and with the player on a background thread.
     * It returns whether anything changed, and onPostExecute redraws the rows on the main thread;
     * each loop stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio624025 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, the current item of this playlist also gets a playback status;
                // without one only the file checks run.
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item.
                    AudioItem playingItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(playingItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Keep-always entries are marked not downloaded when the cache is
                                // unavailable or their file is gone.
                                if (cacheItem.keepAlways) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Downloaded entries are confirmed when their file exists,
                                    // else reset to NONE. Example: a DOWNLOADED entry whose file
                                    // was deleted becomes NONE and changed is set.
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are downloaded when auto-download is on and the
                                // item is cacheable and not live; PLAYING or STREAMING statuses
                                // left on any item that is not the current one become STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!activePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, PAUSED
                            // when paused, and no change otherwise.
                            if (activePlaylist && isCurrentItem) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only keep-always and downloaded entries are checked
                    // against their files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.keepAlways) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled, something changed and the
         * RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar each second while playing; it stops rescheduling once playback stops
     * and does nothing while the seek bar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        // A position of -1 goes to setProgress unchanged, while the label shows
                        // "0:00".
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cached title view; set to null in onStop and playTrack so the next setTrackTitle looks it up
     * again.
     */
    private TextView titleView;

    /**
     * Asks the manager to write the current playlist to the JSON file; the playlist itself travels
     * through the static setter, not through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranolix.songs.amardig.Audio624025.PlaylistManager.action.SAVE", null, this,
                Audio624025_PlaylistManager.class);
        intent.putExtra("com.dranolix.songs.amardig.PlaylistManager.extra.FILENAME", "Audio624025_playlist.json");
        // The current playlist is stored with setCurrentPlaylist before the SAVE action is started.
        Audio624025_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles control bar clicks; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dranolix.songs.amardig.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranolix.songs.amardig.extra.PLAYER_TYPE", 0);
                startService(intent);
                Tracker.trackEvent("Audio", "Play", "Audio624025");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise they move the playlist's own cursor and redraw the rows without playing
            // anything.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode newMode;
            String toastText = "";
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newMode, toastText);
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode newMode;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For expandable playlists, coming back after a stop reruns the step the manager last
     * recorded: an EXPANDED status expands again and a SAVED status loads the file with a maximum
     * age of 86400000 ms; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio624025_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}

/*
 * Keeps a map of cached audio items (AudioCacheMap) for the active cache file and drives
 * downloads, saves and loads of that map through the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Their results come back as local broadcasts,
 * which four inner receivers turn into map updates and AudioCache.broadcast actions. Commands
 * arrive as onStartCommand intents or as CacheController calls on the bound service. The handlers
 * share state: the active cacheMap, the current, loading and saving file names, the pending
 * download set, and foregroundCount, which decides when the notification is dropped and unsaved
 * changes are written. A static registry keyed by cache file name carries map instances between
 * these steps, and startSaver fills it before starting a saver.
 */
package com.dranolix.songs.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the cache file whose map is active. It is empty until switchFile sets it, and
     * download requests carry it so each result can be matched against the active file.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save finishes. Each saver outcome starts its loader and clears
     * it, and startLoader also clears it when it starts that same file.
     */
    private String queuedFileName = "";
    /**
     * File whose loader is running, or empty when idle. It is null until onCreate registers the
     * loader receiver. startLoader won't start a second loader for the same name, and loader
     * results for any other name are dropped.
     */
    private String loadingFileName;
    /**
     * File whose saver is running, or empty when idle. Saver broadcasts naming any other file are
     * ignored.
     */
    private String savingFileName;

    /**
     * Both times are in System.currentTimeMillis milliseconds. Both start at 0, so isChanged is
     * false until the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs whose download is running. The set is created lazily and set back to null when it
     * empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, statusListener forwards each status change here after broadcasting it.
     */
    private CacheController.CacheStatusListener listener;

    /**
     * Set in onCreate. All receivers and outgoing broadcasts use it, so they stay within the app's
     * own process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates change one notification
     * instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads counted in the foreground state. showForeground increments it and each
     * finishing receiver decrements it. At zero or below it is clamped to 0, saveIfChanged runs
     * and stopForeground(true) removes the notification.
     */
    private int foregroundCount;
    /**
     * Every call uses the same notification id, so later calls replace the shown notification
     * rather than adding one.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Fixed first constructor argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so all instances share it. It is created lazily as a ConcurrentHashMap and keyed by
     * cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the entry instead of putting it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Records a flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. mergeAndDelete checks it and skips that file afterwards. apply() writes in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns false for empty names and for names never marked, because false is the preference
     * default.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this service in a ServiceBinder for the binding client.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the id
        // used in getNotificationBuilder. The channel is low importance and hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this replaces it only when it is null
        // or the EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Hooks every status change into statusListener, which stamps lastChangeTime and
        // broadcasts the change.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // The filter takes the five FileDownloader outcomes. CATEGORY_DEFAULT lets intents
            // carrying that category match, and intents with no category still match.
            IntentFilter intentFilter = new IntentFilter("com.dranolix.songs.amardig.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dranolix.songs.amardig.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dranolix.songs.amardig.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dranolix.songs.amardig.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranolix.songs.amardig.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranolix.songs.amardig.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dranolix.songs.amardig.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dranolix.songs.amardig.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Saving starts idle, so the first startSaver compares against an empty name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranolix.songs.amardig.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dranolix.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dranolix.songs.amardig.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranolix.songs.amardig.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Loading starts idle for the same reason.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranolix.songs.amardig.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dranolix.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dranolix.songs.amardig.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the saver started by saveIfChanged below will not
        // report back to this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay reachable through the static registry, so its listeners are detached to
        // stop it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Starts a saver for the current file only when a status change came after the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Registering under the outgoing name keeps that map instance findable, so switching back to
     * this file reuses it instead of reloading it.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }
    /**
     * If nothing is registered under fileName, a fresh empty map is made, registered and its
     * loader started. The LOADED broadcast later runs this method again with merge true and then
     * finds the registered map. If a different map is registered by then, the active map's entries
     * are merged into it before it becomes active.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap registeredMap = getCacheMap(fileName);
        if (registeredMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        }
        else {
            registeredMap.deleteListener = deleteListener;
            registeredMap.statusListener = statusListener;
            if (merge && cacheMap != null && registeredMap != cacheMap) {
                registeredMap.merge(cacheMap);
            }
            cacheMap = registeredMap;
        }
        // Set last, after the active map is chosen, so receivers comparing names see the file and
        // its map change together.
        currentFileName = fileName;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system never restarts this service with a null intent,
        // so the intent is read without a null check.
        final String action = intent.getAction();

        // START needs nothing beyond the service being created and running.
        if (action.equals("com.dranolix.songs.amardig.AudioCache.action.START")) {
        }
        else if (action.equals("com.dranolix.songs.amardig.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME extra falls back to the current file. If both are empty,
            // startSaver ignores the request.
            String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so the save runs unconditionally unless the
            // caller asks for the change check.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dranolix.songs.amardig.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.dranolix.songs.amardig.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // startLoader ignores empty names and names already loading.
            startLoader(fileName);
        }
        else if (action.equals("com.dranolix.songs.amardig.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dranolix.songs.amardig.AudioCache.action.DOWNLOAD")) {
            String fileUrl = intent.getStringExtra("com.dranolix.songs.amardig.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dranolix.songs.amardig.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dranolix.songs.amardig.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranolix.songs.amardig.extra.AUTOPLAY_INTENT");
            // The extras are passed straight to download(), and its boolean result is not used
            // here.
            download(fileUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dranolix.songs.amardig.AudioCache.action.DELETE")) {
            String fileUrl = intent.getStringExtra("com.dranolix.songs.amardig.extra.FROM_URI");
            deleteCachedFile(fileUrl);
        }
        return START_NOT_STICKY;
    }

    /**
     * Only one save per file name runs at a time. Starting a save for another name replaces
     * savingFileName, so results for the earlier save are then ignored. The saver gets only the
     * name, so the map is registered under it first.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.dranolix.songs.amardig.extra.FILENAME", fileName);
            savingFileName = fileName;
            // From API 26 on, a service started this way must call startForeground soon.
            // ContextCompat uses plain startService below that level.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    final void startLoader(String fileName) {
        // Skips empty names and a file already loading, so repeated requests don't start duplicate
        // loaders.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranolix.songs.amardig.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A queued file that is loading now must not be loaded again when the running save
            // completes.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }


    /**
     * This and the following CacheController accessors delegate to the active map. After onDestroy
     * clears it, they do nothing or return empty defaults: CacheItem.empty(), false or "".
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }
    @Override
    public final void updateProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.updateProgress(fromUri, progress, status);
    }
    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }
    @Override
    public final boolean containsItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        else
            return false;
    }
    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(fromUri);
        else
            return false;
    }
    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        else
            return "";
    }
    @Override
    public final String getFileName(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFileName(fromUri);
        else
            return "";
    }

    /**
     * Example: a change at 5000 ms with the last save at 4000 ms returns true. After a SAVED
     * broadcast at 6000 ms it returns false until the next change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The order is: stamp the change time, send a local STATUS_CHANGE broadcast with the status
     * name and URI, then call the optional listener. Copying the listener to a local makes the
     * null check and the call use the same reference.
     */
    private CacheController.CacheStatusListener statusListener = new CacheController.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dranolix.songs.amardig.extra.STATUS", status.name());
            intent.putExtra("com.dranolix.songs.amardig.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            CacheController.CacheStatusListener listener2 = listener;
            if (listener2 != null) {
                listener2.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * The map reports its own file deletions here. Success becomes a DELETED broadcast, and
     * failure becomes an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * This must stay below deleteListener. Instance initializers run in declaration order, and a
     * forward reference to deleteListener in an initializer does not compile.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);


    final boolean isPending(String fromUri) {
        // Returns false while the set is null or for a null URI.
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }
    private void addPending(String fromUri) {
        // An ArraySet keeps one entry per URI, so marking the same URI pending twice has no
        // further effect.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the channel created in onCreate. It is ongoing and alerts only once, so
            // progress updates refresh it silently.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // Checked before input validation; isPending already returns false for null. A URI that is
        // already downloading counts as success without starting another request.
        if (isPending(fromUri)) {
            // Already downloading
            return true;
        }


        // No active map (after onDestroy) or an empty URI is a failure.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        // Without overwrite, a cached copy is reused only if the map marks it downloaded and the
        // file is still on disk. Example: marked downloaded but deleted from storage falls through
        // to a new download.
        if (!overwrite) {
            if (cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }

        // Checked after the cache lookup, so a file already cached is reported even when offline.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        // Setting QUEUED runs statusListener, which stamps lastChangeTime, so the new path gets
        // saved later.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        String cacheDirectory = cacheMap.getCacheDirectory();
        File cacheDir = new File(cacheDirectory);
        // Creates the cache directory and any missing parents, and does nothing when it already
        // exists.
        cacheDir.mkdirs();
        String toPath = cacheMap.createFilePath(fromUri);
        // The path is stored in the map and read back below, so the downloader and the map agree
        // on the target file.
        cacheMap.setFilePath(fromUri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.dranolix.songs.amardig.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.dranolix.songs.amardig.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.dranolix.songs.amardig.extra.AUTOPLAY", autoPlay);
        // Tags the request with the active cache file. FileDownloaderReceiver compares this
        // against currentFileName on each result, even after a file switch.
        downloadIntent.putExtra("com.dranolix.songs.amardig.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.dranolix.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.dranolix.songs.amardig.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.dranolix.songs.amardig.extra.OVERWRITE", false);
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.dranolix.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        // The foreground notification is shown once for each download started here. Each start is
        // matched by one decrement when the download finishes, is cancelled or fails.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);
        startService(downloadIntent);
        // Marked pending after the service start, so a repeated call for the same URI returns
        // early from then on.
        addPending(fromUri);
        return true;
    }

    @Override
    public final boolean deleteCachedFile(String fileUri) {
        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            if (cacheMap.isDownloaded(fileUri)) {
                final String filePath = cacheMap.getFilePath(fileUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // Deletion is handed to FileDeleter, and onResult updates the map. On
                        // success the item is marked not downloaded and READY before DELETED is
                        // broadcast.
                        new FileDeleter(new FileDeleter.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fileUri, false);
                                    cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                                    broadcastDeleted(fileUri, filePath);
                                } else {
                                    broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    }
                    else {
                        // The file is already missing, so only the record is cleared and no
                        // DELETED broadcast is sent.
                        cacheMap.setDownloaded(fileUri, false);
                        cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                        return true;
                    }
                }
                else {
                    // No stored path: nothing is changed, but the call still reports success.
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getCacheDirectory();
        else
            return "";
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // A plain download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.dranolix.songs.amardig.extra.FILENAME", fileName);
                    intent.putExtra("com.dranolix.songs.amardig.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final void cancelDownload(String fileUri) {
        // Ignored when there is no map or no URI.
        if (cacheMap == null || fileUri == null || fileUri.length() == 0)
            return;
        CacheItem.Status status = cacheMap.getStatus(fileUri);
        // Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back through the
        // FileDownloader CANCELLED broadcast.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.dranolix.songs.amardig.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", fileUri);
            intent.putExtra("com.dranolix.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dranolix.songs.amardig.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                String prevFilename = currentFileName;
                if (prevFilename == null || prevFilename.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                saveCurrent();
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * This and the helpers below send local broadcasts with CATEGORY_DEFAULT. broadcastError sends
     * an empty FILE and no message, and broadcastErrorMessage adds the message and the item URI.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranolix.songs.amardig.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranolix.songs.amardig.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranolix.songs.amardig.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranolix.songs.amardig.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranolix.songs.amardig.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranolix.songs.amardig.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fileUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranolix.songs.amardig.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dranolix.songs.amardig.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveFile(String fileName) {
        // The saver receives the map through the static registry, which startSaver fills.
        startSaver(fileName, cacheMap);
    }

    /**
     * Each saver outcome is ignored unless it names savingFileName. It then clears savingFileName
     * and starts any queued load. Only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dranolix.songs.amardig.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                // Stamping the save time on receipt makes isChanged false until the next status
                // change.
                lastSaveTime = System.currentTimeMillis();
                Intent intent2 = new Intent();
                intent2.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.SAVED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.dranolix.songs.amardig.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(intent2);

                savingFileName = "";
                // startLoader clears a matching queued name itself. The explicit clear also covers
                // the case where startLoader refused because that file was already loading.
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }

            else if ("com.dranolix.songs.amardig.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                // lastSaveTime is not touched, so the changes stay unsaved and the next
                // saveIfChanged tries again.
                broadcastCancelled(fileName);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }

            else if ("com.dranolix.songs.amardig.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                // Reported as a generic error with an empty FILE extra.
                broadcastError();
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Computed once per broadcast. Results for another cache file still update the active
            // map when it contains the URI.
            String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = ((fileName != null) && (fileName.equals(currentFileName)));

            if ("com.dranolix.songs.amardig.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranolix.songs.amardig.extra.FROM_URI");
                // Marks the URI pending so repeated download() calls return early. foregroundCount
                // is not changed here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.dranolix.songs.amardig.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.dranolix.songs.amardig.extra.FROM_URI", fromUri);
                    intent2.putExtra("com.dranolix.songs.amardig.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            }

            if ("com.dranolix.songs.amardig.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranolix.songs.amardig.extra.FROM_URI");
                // Results without a URI are dropped.
                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.dranolix.songs.amardig.extra.TO_PATH");
                    // Both calls go through the map, and the status change stamps lastChangeTime,
                    // so the save at the end of the foreground state includes this item.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.dranolix.songs.amardig.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A cancelled PendingIntent is ignored, and the download still counts as
                        // complete.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranolix.songs.amardig.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the URI leaves the pending set; afterwards isPending would
                    // always be false.
                    boolean usePending = isCurrentFile || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: two downloads started bring the count to 2. The first DOWNLOADED
                    // leaves 1 and the notification stays. The second reaches 0, saves if changed
                    // and removes the notification.
                    if (usePending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file, so that file is updated separately
                if (!isCurrentFile) {
                    // The updater needs the cache file name, the URI and the path. It gets a copy
                    // of all the downloader's extras plus KEY and PATH, and its outcome arrives at
                    // AudioCacheUpdaterReceiver.
                    String toPath = intent.getStringExtra("com.dranolix.songs.amardig.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        Intent intent2 = new Intent("com.dranolix.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            intent2.putExtras(intent.getExtras());
                        intent2.putExtra("com.dranolix.songs.amardig.extra.AUDIO_CACHE_FILENAME", fileName);
                        intent2.putExtra("com.dranolix.songs.amardig.extra.KEY", fromUri);
                        intent2.putExtra("com.dranolix.songs.amardig.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                    }
                }
            }

            else if ("com.dranolix.songs.amardig.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranolix.songs.amardig.extra.FROM_URI");
                // Progress counts only for the current file or for URIs the active map holds.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.dranolix.songs.amardig.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.dranolix.songs.amardig.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.dranolix.songs.amardig.extra.TO_PATH");
                    // The notification shows the file name after the last '/' or, failing that,
                    // the last '\'. Example: "/data/cache/song.mp3" becomes "song.mp3"; a path
                    // with neither separator is shown whole.
                    String displayName = "";
                    if (toPath != null) {
                        displayName = toPath;
                        int pos = displayName.lastIndexOf('/');
                        if (pos < 0)
                            pos = displayName.lastIndexOf('\\');
                        if (pos >= 0) {
                            displayName = displayName.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)totalSize, (int)progressBytes, false)
                            .build();
                    // Reusing the foreground notification id updates that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.dranolix.songs.amardig.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranolix.songs.amardig.extra.FROM_URI");
                // Cancellations without a URI are dropped.
                if (fromUri == null || fromUri.length() == 0)
                    return;
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // As with DOWNLOADED, the pending state is read before the URI is removed, and
                    // only counted downloads lower foregroundCount.
                    boolean usePending = isCurrentFile || isPending(fromUri);
                    if (usePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.dranolix.songs.amardig.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranolix.songs.amardig.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.dranolix.songs.amardig.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when present; otherwise a generic
                    // error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.dranolix.songs.amardig.AudioCache.broadcast.ERROR");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.dranolix.songs.amardig.extra.ERROR_MESSAGE", errorMessage);
                        intent2.putExtra("com.dranolix.songs.amardig.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                    else {
                        broadcastError();
                    }

                    // Same pending and foreground bookkeeping as a cancellation.
                    boolean usePending = isCurrentFile || isPending(fromUri);
                    if (usePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles outcomes of updates to other cache files, keyed by item URI. It never touches the
     * active map; it settles pending state and the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dranolix.songs.amardig.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dranolix.songs.amardig.extra.KEY");
                if (key == null || key.length() == 0)
                    return;
                // The path is forwarded unchecked and may be null in the DOWNLOADED broadcast.
                String path = intent.getStringExtra("com.dranolix.songs.amardig.extra.PATH");

                // AUTOPLAY and its PendingIntent are read from the updater's broadcast, and a
                // cancelled PendingIntent is ignored.
                boolean autoplay = intent.getBooleanExtra("com.dranolix.songs.amardig.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranolix.songs.amardig.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Read before removal. A download the downloader receiver already settled is no
                // longer pending and is not counted twice.
                boolean usePending = isPending(key);
                if (usePending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                }

                // DOWNLOADED is broadcast whether or not the URI was pending.
                broadcastDownloaded(key, path);

                if (usePending) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.dranolix.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dranolix.songs.amardig.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                // Cancellation only settles pending state and the foreground count; nothing is
                // broadcast.
                boolean usePending = isPending(key);
                if (usePending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.dranolix.songs.amardig.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dranolix.songs.amardig.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                // Errors are handled like cancellations, with no error broadcast.
                boolean usePending = isPending(key);
                if (usePending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles normal loads of the current file and merge-and-delete loads started by
     * mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dranolix.songs.amardig.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
                // Results without a file name are dropped.
                if (fileName == null || fileName.length() == 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranolix.songs.amardig.extra.MERGE_AND_DELETE", false);
                // Example: current "b", mergeAndDelete("a"). The loaded map of "a" takes b's
                // entries and becomes active under "b". The file of "a" is deleted and marked not
                // found, and its registry entry is removed, so later requests for "a" are skipped.
                if (mergeAndDelete) {
                    boolean merged = false;
                    if (fileName.length() > 0) {
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            if (loadedMap != null) {
                                merged = true;
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusListener;
                                // Merging into the loaded map and then adopting it keeps one
                                // instance holding both sets of items.
                                if (loadedMap != cacheMap) {
                                    if (cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                }
                                cacheMap = loadedMap;
                                registerCacheMap(currentFileName, cacheMap);

                                // The file is in the app's private files directory. Deletion runs
                                // through FileDeleter without acting on its result.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // Marked not found even when the file had already gone, so
                                // mergeAndDelete never reloads it.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }
                    }
                    if (merged) {
                        // Stamping the change time makes the merged map get saved by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else if (fileName.equals(currentFileName)) {
                    // A normal load is applied only if its file is still current. setCurrentFile
                    // then adopts the registered map and merges in the active map's entries.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Cleared last, once the loaded map is active, so another load of this file
                    // can start.
                    loadingFileName = "";
                }
            }

            else if ("com.dranolix.songs.amardig.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
                // Outcomes for a file no longer loading are ignored.
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;
                broadcastCancelled(fileName);
                loadingFileName = "";
            }

            else if ("com.dranolix.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranolix.songs.amardig.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only marked, so mergeAndDelete won't try it
                // again. Otherwise a load of the tracked file reports a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName == null || !fileName.equals(loadingFileName))
                        return;
                    broadcastError();
                    loadingFileName = "";
                }
            }

            else if ("com.dranolix.songs.amardig.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranolix.songs.amardig.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without marking the file, so a later
                // mergeAndDelete tries it again.
                if (!mergeAndDelete) {
                    if (fileName == null || !fileName.equals(loadingFileName))
                        return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

}

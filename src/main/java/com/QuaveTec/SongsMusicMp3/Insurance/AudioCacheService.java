/*
 * Keeps an in-memory map of audio cache items keyed by URI, hands each download to a
 * FileDownloader service, and saves and loads the map through AudioCacheSaver and AudioCacheLoader
 * services, relaying every outcome as a local broadcast. Callers either bind to it or send intents
 * that onStartCommand dispatches by action. download() marks an item QUEUED, records it as
 * pending, raises an active-download counter and moves the service to the foreground. Receivers
 * registered in onCreate take the replies, update item status, lower the counter, and at zero save
 * if anything changed and leave the foreground. A static registry maps cache file names to maps so
 * those services can share the same map objects, and the lastUsedTime versus lastSavedTime
 * comparison decides whether a save is needed.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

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

/**
 * A bound and started service that manages an audio cache
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    // broadcast messages
    private static final String BROADCAST_DOWNLOADED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.DOWNLOADED";
    /**
     * Each of these broadcast actions is sent by one of the broadcast helpers below, always with
     * CATEGORY_DEFAULT and through the local broadcast manager, so only receivers inside this
     * process see them.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_SAVED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.SAVED";
    /**
     * Package-private rather than private, so other classes in this package can refer to the
     * loaded action by name.
     */
    static final String BROADCAST_LOADED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_STATUS_CHANGE = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CANCELLED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast.ERROR";

    // public actions and extras
    public static final String ACTION_START = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.action.START";
    /**
     * onStartCommand dispatches on these actions; START and SET_ITEM are accepted but do nothing
     * there.
     */
    public static final String ACTION_SAVE_CACHE = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.action.DELETE";

    /**
     * The same extra keys serve both the outgoing intents to FileDownloader and the broadcasts
     * this service sends, so a listener reads EXTRA_FROM_URI and EXTRA_TO_PATH the same way in
     * both.
     */
    public static final String EXTRA_FILENAME = "com.QuaveTec.SongsMusicMp3.Insurance.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.QuaveTec.SongsMusicMp3.Insurance.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.QuaveTec.SongsMusicMp3.Insurance.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.QuaveTec.SongsMusicMp3.Insurance.extra.TIMESTAMP";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.QuaveTec.SongsMusicMp3.Insurance.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILE = "com.QuaveTec.SongsMusicMp3.Insurance.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.QuaveTec.SongsMusicMp3.Insurance.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.QuaveTec.SongsMusicMp3.Insurance.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.QuaveTec.SongsMusicMp3.Insurance.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.QuaveTec.SongsMusicMp3.Insurance.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.QuaveTec.SongsMusicMp3.Insurance.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.QuaveTec.SongsMusicMp3.Insurance.extra.STATUS";
    public static final String EXTRA_PROGRESS_BYTES = "com.QuaveTec.SongsMusicMp3.Insurance.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.QuaveTec.SongsMusicMp3.Insurance.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.QuaveTec.SongsMusicMp3.Insurance.extra.UNACCEPTABLE_MIME_TYPES";


    /**
     * Key and local path of a downloaded item, as passed to AudioCacheUpdater and read back from
     * its broadcasts.
     */
    static final String EXTRA_KEY = "com.QuaveTec.SongsMusicMp3.Insurance.extra.KEY";
    static final String EXTRA_PATH = "com.QuaveTec.SongsMusicMp3.Insurance.extra.PATH";
    /**
     * Name of the cache file that was current when a download was queued; replies carry it back so
     * FileDownloaderReceiver can compare it with currentFile.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.QuaveTec.SongsMusicMp3.Insurance.extra.AUDIO_CACHE_FILENAME";
    /**
     * Read from loader replies: when true, the loaded map is merged into the active one and its
     * file is deleted, instead of the loaded file becoming the current one.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.QuaveTec.SongsMusicMp3.Insurance.extra.MERGE_AND_DELETE";

    // broadcasts received from the FileDownloader
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.ERROR";

    // broadcasts received from the AudioCacheSaver
    private static final String SAVER_BROADCAST_SAVED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheSaver.broadcast.ERROR";

    // broadcasts received from the AudioCacheLoader
    private static final String LOADER_BROADCAST_LOADED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheLoader.broadcast.ERROR";

    // action and broadcasts of the AudioCacheUpdater
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Used both for the channel that onCreate creates on Android O and later, and for the shared
     * notification builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // service statics
    private static final String APP_PREFS_NAME = "AudioCacheService";
    /**
     * Prefix for the boolean preference keys: the flag for a name is stored under this prefix
     * followed by the name.
     */
    private static final String PREFS_NOTFOUND = "notfound_";


    /**
     * Shared by every instance and by other classes through getCache and putCache; null until the
     * first putCache creates it.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Stamped by statusListener on every status change and by the loader receiver after a load or
     * merge; compared with lastSavedTime to detect unsaved changes.
     */
    private long lastUsedTime;
    /**
     * Stamped when the saver reports success for the file in savingFile; stays 0 until the first
     * save.
     */
    private long lastSavedTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file a saver is running for, or "" when none; startSaver skips a request
     * for the same name while it is set.
     */
    private String savingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file name waiting to be loaded; each saver reply starts the loader for it and clears
     * it, and startLoader clears it when loading that same name.
     */
    private String queuedFile = "";
    /**
     * Number of queued downloads still awaiting a reply; when it reaches zero the service saves if
     * changed and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight; null instead of empty, created by addPending and set back to
     * null whenever the last key is removed.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file a loader is running for, or "" when none; startLoader skips a second
     * load of the same name.
     */
    private String loadingFile;
    /**
     * Name of the cache file the active map belongs to; "" until setCurrentFile runs, in which
     * case saves and loads without a file name are ignored.
     */
    String currentFile = "";

    /**
     * The single outside listener; statusListener forwards each status change to it after
     * broadcasting.
     */
    private AudioCacheManager.StatusListener listener;

    @Override
    public void setStatusListener(AudioCacheManager.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String uri,int downloadedBytes) {
        if (cache != null) {
            cache.setProgress(uri,downloadedBytes);
        }
    }

    /**
     * change the audio cache status of a file
     * @param uri The uri of the audio file to change the status of
     * @param status The new status
     */
    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        // Has no effect once onDestroy has set cache to null.
        if (cache != null) {
            cache.setStatus(uri,status);
        }
    }

    /**
     * delete an item from the audio cache
     * @param uri the key of the item
     */
    @Override
    public boolean deleteCache(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (StorageCheck.isAvailable()) {
                    if (cache.isDownloaded(uri)) {
                        // Final copy captured by the deleter callback below.
                        final String finalUri = uri;
                        final String filePath = cache.getFilePath(finalUri);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                // On success the item goes back to not downloaded and READY and a
                                // DELETED broadcast names the path; on failure only an error
                                // message is broadcast and the item keeps its flags.
                                new FileDeleter(new FileDeleter.Callback() {
                                    @Override
                                    public void onComplete(boolean result) {
                                        if (result) {
                                            cache.setDownloaded(finalUri,false);
                                            cache.setStatus(finalUri,CacheItem.Status.READY);
                                            broadcastDeleted(finalUri,filePath);
                                        }
                                        else {
                                            broadcastErrorMessage(finalUri, AudioCacheService.this.getString(R.string.unable_to_delete_file,filePath));
                                        }
                                    }
                                }).execute(filePath);
                                return true;
                            }
                            // The file is already gone, so the flags are reset at once, without a
                            // DELETED broadcast.
                            cache.setDownloaded(finalUri,false);
                            cache.setStatus(finalUri,CacheItem.Status.READY);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * get an audio file's cache item
     * @param uri the key of the file
     * @return an item if the file is in the cache or an empty item if not.
     */
    @Override
    public CacheItem getItem(String uri) {
        // With no active map an empty item is returned rather than null.
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * check if a file is in the audio cache
     * @param uri The key of the item
     * @return true is the file is in the cache or false if not
     */
    @Override
    public boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    /**
     * check if a file has been downloaded
     * @param uri The key of the file
     * @return true if downloaded or false if not
     */
    @Override
    public boolean isReady(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * get the local path to the cached file
     * @param uri The key of the file
     * @return the file path or empty if none
     */
    @Override
    public String getFilePath(String uri) {
        // An empty string, not null, signals that there is no map.
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    /**
     * get the registered cache for a cache file name
     * @return the cache or null if none is registered
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Stores the map under the name, or removes the entry when the map is null; a null or empty
     * name is ignored. The registry is created on first use as a ConcurrentHashMap, which accepts
     * no null keys or values, and the checks here keep both out.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * check if a key has been flagged as not found
     * @param context the caller's context
     * @param key the audio file's key
     */
    static boolean isNotFound(Context context, String key) {
        boolean notfound = false;
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean(PREFS_NOTFOUND + key,false);
            }
        }
        return notfound;
    }

    /**
     * save the cache if it has been changed
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFile,cache);
        }
    }

    /**
     * start a background task to save the cache
     * @param filename the name of the cache file to save to
     */
    void startSave(String filename) {
        startSaver(filename,cache);
    }

    /**
     * start the background saver if not currently running
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cache != null) {
                if (!key.equals(savingFile)) {
                    Intent intent = new Intent(this,AudioCacheSaver.class);
                    intent.putExtra(EXTRA_FILENAME, key);
                    putCache(key,cache);
                    savingFile = key;
                    ContextCompat.startForegroundService(this,intent);
                }
            }
        }
    }


    /**
     * start the loader for a given cache file
     * @param filename the cache file name
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }



    /**
     * flag a key as not found
     * @param context the caller's context
     * @param key the key to flag
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * check if the caching service save status and last used times indicate data changes since last save
     * @return true if there have been changes since last save
     */
    private boolean isChangedSinceSave() {
        return this.lastUsedTime > this.lastSavedTime;
    }




    /**
     * get the audio download notification builder
     * @return a builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Given to each map this service creates or adopts; turns each reported deletion into a
     * DELETED broadcast, or an error message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path,boolean deleted) {
            if (deleted) {
                broadcastDeleted(key,path);
            }
            else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Replaced by onCreate if it is null or the shared EMPTY map, swapped by setCurrentFile and by
     * a merge, and set to null in onDestroy, which is why every accessor checks it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Stamping lastUsedTime here is what makes isChangedSinceSave true, so any status change leads
     * to a save when downloads finish or the service is destroyed.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastUsedTime = System.currentTimeMillis();
            broadcastStatusChange(uri,status);
            if (listener != null) {
                listener.onStatusChanged(uri,status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one has low importance and no
        // lights, vibration, badge or lock-screen display, and it must exist before
        // startForeground posts on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Ensures the service holds its own map, not the shared EMPTY one, before a listener is
        // attached to it.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(deleteListener);
        }
        this.cache.statusListener = statusListener;
        // Each receiver is created and registered only when its field is still null; onDestroy
        // unregisters it and clears the field.
        if (this.downloaderReceiver == null) {
            // receive message from FileDownloader
            final IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver,intentFilter);
            }
        }

        if (this.saverReceiver == null){
            // receive message from AudioCacheSaver
            final IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver,intentFilter);
                // No save is in flight for a freshly created service.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            // receive message from cache service for loaded cache
            final IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(LOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null){
                this.broadcastManager.registerReceiver(this.loaderReceiver,intentFilter);
                // No load is in flight for a freshly created service.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            // receive message from AudioCacheUpdater
            final IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver,intentFilter);
            }
        }
    }


    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }




    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The intent and its action must not be null, as the action is compared with equals before
        // any check.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do for this action
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // start a background task to save the cache
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to currentFile; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save runs even when nothing changed since the last
            // one.
            if (!onlyIfChanged || isChangedSinceSave()) {
                this.startSave(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // start a background task to load the cache
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }

            // The same currentFile fallback applies; an empty name is ignored by startLoader.
            this.startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // download a file
            String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The PendingIntent, if any, is passed on so it can be sent when the download
            // completes.
            this.download(fileUri,overwrite,autoPlay,autoPlayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // delete a file
            String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
            this.deleteCache(fileUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returning true allows a bound service to be used again if re-bound.
        return true;
    }

    /**
     *
     * @param file the URL of the file to download
     * @param overwrite if true, download if the file exists or not
     * @param autoPlay if true audio will be autoplayed
     * @param autoPlayIntent optional intent to autoplay audio when the download completes
     * @return true if download (or already in cache) or false if not
     */
    public boolean download(String file,boolean overwrite,boolean autoPlay,PendingIntent autoPlayIntent) {
        if (isPending(file)) {
            return true;
        }
        // Built from the shared builder before any check, with the text cleared; it is only used
        // if the download is queued.
        Notification notification = getNotificationBuilder().setContentText("").build();
        boolean result = false;
        if (cache != null) {
            if (file != null && file.length() > 0) {
                // An item marked downloaded whose file has vanished falls through to a fresh
                // download into a newly created path.
                if (!overwrite && cache.isDownloaded(file)) {
                    String filePath = cache.getFilePath(file);
                    if (new File(filePath).exists()) {
                        cache.setStatus(file, CacheItem.Status.READY);
                        broadcastAlreadyInCache(file,filePath);
                        return true;
                    }
                }
                if (StorageCheck.isAvailable()) {
                    // set the queued status
                    cache.setStatus(file, CacheItem.Status.QUEUED);
                    String filePath;
                    // create the cache directory and assign the file its local path
                    File cacheFile = new File(cache.getDirectory());
                    cacheFile.mkdirs();
                    // The new path is stored on the item and then read back, so the downloader
                    // writes to exactly the path the cache records.
                    filePath = cache.createFilePath(file);
                    cache.setFilePath(file,filePath);
                    Intent intent = new Intent(AudioCacheService.this,FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI,file);
                    intent.putExtra(EXTRA_TO_PATH,cache.getFilePath(file));
                    intent.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY,autoPlay);
                    // Lets replies be matched to the cache file that was current when the download
                    // was queued, even if currentFile has changed since.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,this.currentFile);
                    intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    }
                    // The downloader always receives false here; the overwrite argument only
                    // decides whether the cached-copy check above is skipped.
                    intent.putExtra(EXTRA_OVERWRITE,false);
                    // One MIME type is excluded, so an HTML page served in place of audio is not
                    // accepted as the file.
                    String[] excludeTypes = {
                            "text/html"
                    };
                    ArrayList<String> excluded = new ArrayList<String>();
                    for (String excludeType: excludeTypes) {
                        excluded.add(excludeType);
                    }
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, excluded);
                    // The counter is raised and the service goes to the foreground only when a
                    // download is queued. Each downloader or updater reply that finds the key
                    // pending lowers it again. The foreground notification is removed only when
                    // the count reaches zero.
                    ++activeDownloads;
                    // Called for every queued download with the same notification id, so one
                    // notification stands for all active downloads.
                    startForeground(R.id.audio_download_notification,notification);
                    startService(intent);
                    result = true;
                    // Marks the key so that a repeat request returns early and the reply handlers
                    // know to lower the counter.
                    this.addPending(file);
                }
            }
        }
        return result;
    }

    @Override
    public boolean downloadFile(String fileUri) {
        return download(fileUri,false,false,null);
    }

    /**
     * broadcasts an audio file download notification
     * @param fromUri the id of the file
     * @param toPath the local file path it was saved to
     */
    void broadcastDownloaded(String fromUri,String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcasts an audio file deletion notification
     * @param fromUri the id of the file
     * @param toPath the local file path that was deleted
     */
    void broadcastDeleted(String fromUri,String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcasts that an audio file is already in the cache
     * @param fromUri the id of the file
     * @param toPath the local file path it was saved to
     */
    private void broadcastAlreadyInCache(String fromUri,String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcasts a status change
     * @param uri the id of the file
     * @param status the new status
     */
    private void broadcastStatusChange(String uri,CacheItem.Status status) {
        // The status is sent as the enum constant's name, so a receiver can turn it back with
        // CacheItem.Status.valueOf.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcasts that an audio file download has started
     * @param fromUri the id of the file
     * @param toPath the local file path it is saved to
     */
    private void broadcastDownloading(String fromUri,String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcasts that the cache has been saved
     * @param file the cache file name
     */
    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcasts an error broadcast
     */
    void broadcastError() {
        // Carries an empty EXTRA_FILE and no error message, for failures that have no file or text
        // attached.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcasts an error message
     * @param file the file the error is about
     * @param errorMessage the error message
     */
    void broadcastErrorMessage(String file,String errorMessage) {
        // Sent with the same action as broadcastError, but with a file key and a message.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE,file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the error broadcasts, the name goes in EXTRA_FILENAME rather than EXTRA_FILE.
     */
    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }

    }

    /**
     * Handles FileDownloader replies. A reply counts as current when the cache file name it
     * carries equals currentFile; otherwise it is acted on only if the key exists in the active
     * map. Downloads finished under another cache file are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileCallback = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False for a missing name, and also when currentFile is "" while the reply carries a
            // name.
            boolean isCurrentFile = fileCallback != null && fileCallback.equals(currentFile);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                // file download start
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fileUri)) {
                        String filename = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                        // The set keeps one copy, so adding a key already added by download()
                        // changes nothing; the counter is not raised here.
                        addPending(fileUri);
                        broadcastDownloading(fileUri, filename);
                    }
                }
            }

            // This check starts a new if chain, but since the actions differ at most one branch
            // runs for a given intent.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                // FileDownloader has downloaded the file
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fileUri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fileUri, true);
                        cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                        // A PendingIntent cancelled in the meantime throws CanceledException,
                        // which is ignored so the rest of the completion still runs.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed, since removal would make isPending
                        // false.
                        boolean isActive = isCurrentFile || isPending(fileUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileUri, filePath);
                        // For example, with two downloads queued the count is 2: the first reply
                        // leaves 1 and the service stays in the foreground; the second brings it
                        // to 0, saves if changed and removes the notification. The count is
                        // clamped so it cannot go below zero.
                        if (isActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply from another cache file is handed to AudioCacheUpdater with all the
                    // original extras plus the name, key and path, so the updater sees the
                    // autoplay extras too. This happens whether or not the key was in the active
                    // map.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileCallback != null && fileCallback.length() > 0) {
                            if (fileUri != null && fileUri.length() > 0) {
                                if (filePath != null && filePath.length() > 0) {
                                    // update the target array while in a foreground service
                                    Intent serviceIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                            null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileCallback);
                                    serviceIntent.putExtra(EXTRA_KEY, fileUri);
                                    serviceIntent.putExtra(EXTRA_PATH, filePath);
                                    // Started as a foreground service, matching the comment above
                                    // about updating while in the foreground.
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fileUri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileTitle = "";
                        if (filePath != null) {
                            // Keeps the text after the last '/', or after the last '\' when there
                            // is no '/'; for example "/cache/audio/track.mp3" gives "track.mp3",
                            // and a path with neither separator is used whole.
                            String filename = filePath;
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                            fileTitle = filename;
                        }
                        // Byte counts are narrowed to int for setProgress, so counts above
                        // 2147483647 wrap; indeterminate is false, so the bar shows progress
                        // against the total.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting with the foreground notification's id replaces that notification
                        // rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fileUri)) {
                        // The status change is the only notice sent; unlike an error, no further
                        // broadcast follows.
                        cache.setStatus(fileUri, CacheItem.Status.CANCELLED);
                        // Only downloads this service is tracking lower the counter; the same
                        // clamp-then-save-then-stop sequence as for a completed download applies.
                        if (isCurrentFile || isPending(fileUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fileUri)) {
                        cache.setStatus(fileUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message goes out with the key; otherwise the generic error
                        // carries no key.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fileUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fileUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * set the key as a pending key
     * @param fileUri the key to add
     */
    private void addPending(String fileUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fileUri);
    }

    /**
     * determine if there is a pending key
     * @param fileUri the key to check for
     * @return true if it is pending otherwise false
     */
    boolean isPending(String fileUri) {
        // Returns false for a null key or while no keys are pending.
        return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
    }

    /**
     * Handles saver replies, but only for the name in savingFile, so stale replies are ignored.
     * Each outcome clears savingFile and then starts the loader for any queued file, so a queued
     * load waits for the save in progress to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the reply arrives, so any status change stamped earlier no
                    // longer counts as unsaved.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by the merge flag: a merge folds another file's
     * map into the active one and deletes that file, while a normal load makes the loaded map the
     * active one for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Non-merge replies are acted on only when their name is currentFile; merge
                    // replies only when it is not.
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        boolean mergeAndDelete = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                // Nothing happens if no map is registered under the loaded name;
                                // mergeAndDelete stays false and no broadcast is sent.
                                AudioCacheMap existingCache = getCache(filename);
                                if (existingCache != null) {
                                    if (existingCache != null) {
                                        // assign current service listeners
                                        existingCache.deleteListener = deleteListener;
                                        existingCache.statusListener = statusListener;
                                        // merge the items of the current cache into the loaded one
                                        if (existingCache != cache && cache != null) {
                                            existingCache.merge(cache);
                                        }
                                        cache = existingCache;
                                        putCache(currentFile, cache);
                                    }
                                    // delete the cache file
                                    File file = getFileStreamPath(filename);
                                    final String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleter(new FileDeleter.Callback() {
                                            @Override
                                            public void onComplete(boolean result) {
                                            }
                                        }).execute(filePath);
                                    }
                                    // Flags the merged name so that isNotFound reports true for it
                                    // afterwards.
                                    markNotFound(AudioCacheService.this, filename);
                                    // remove the merged cache from the registry
                                    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                       // Drops the old name from the registry so the merged map is
                                       // reachable only under currentFile.
                                       cacheRegistry.remove(filename);
                                    }
                                    mergeAndDelete = true;
                                }
                            }
                        }
                        if (mergeAndDelete) {
                            // Stamping the time makes the merged content count as unsaved, so the
                            // next saveIfChanged writes it.
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFile)) {
                            // Re-reads the registry entry for the name: if the loader registered a
                            // different map under it, that map becomes active with the previous
                            // active map's items merged in; if the entry is the same map already
                            // active, nothing changes but currentFile.
                            setCurrentFile(filename,true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared only on this path; a plain load reply for a name other than
                            // currentFile changes nothing.
                            loadingFile = "";
                        }
                    }
                }
            }
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is only flagged, with no broadcast and no change to
                // loadingFile.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge load are ignored; only a plain load of the name in
                // loadingFile reports an error.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * If no map is registered under the name, a new empty map with this service's listeners is
     * registered and a loader is started for it; the previous map's items are not carried over on
     * this path. Otherwise the registered map is adopted, and when loadIfNotExists is true and it
     * differs from the active map, the active map's items are merged into it first. currentFile is
     * set last in both cases.
     */
    void setCurrentFile(String filename, boolean loadIfNotExists) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // the cache hasn't been loaded yet - start a background loader
            this.cache = new AudioCacheMap(deleteListener);
            this.cache.statusListener = statusListener;
            putCache(filename, this.cache);
            this.startLoader(filename);
        }
        else {
            // set the registered cache as active, merging in the items of the previous one if asked
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (loadIfNotExists && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        this.currentFile = filename;
    }

    /**
     * Handles AudioCacheUpdater replies for downloads finished under a cache file other than the
     * current one, sending any autoplay intent and the downloaded broadcast and, for pending keys,
     * lowering the active-download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                // AudioCacheUpdater has updated the target array
                String fileUri = intent.getStringExtra(EXTRA_KEY);
                if (fileUri != null && fileUri.length() > 0) {
                    String filePath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending is true only when pendingDownloads is non-null, so the set can be
                    // used here without a null check.
                    if (isPending(fileUri)) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // The DOWNLOADED broadcast is sent whether or not the key was pending;
                        // only pending keys lower the counter.
                        broadcastDownloaded(fileUri, filePath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fileUri,filePath);
                    }
                }
            }
            // A cancelled update sends no broadcast; it only releases the pending key and the
            // counter.
            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_KEY);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isPending(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Errors are handled like cancellations: no broadcast, only the pending key and the
            // counter are released.
            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_KEY);
                if (fileUri != null && fileUri.length() > 0) {
                    if (isPending(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist file, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes
 * the current playlist to an app-private file. Each step records a status both in a volatile field
 * and in SharedPreferences, so the static query methods can read it from any ContextWrapper
 * without a service instance. Results and failures go out as local broadcasts. The static
 * currentPlaylist is shared across service instances and must already be set, by a LOAD or
 * setCurrentPlaylist, before EXPAND or SAVE can succeed. CANCEL is handled early in
 * onStartCommand, which sets flags that the worker checks after each long step.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// 플레이리스트 서비스
public class Audio547331_PlaylistManager
extends IntentService {
    /**
     * Written on the worker thread but read and cancelled on the main thread by onStartCommand and
     * onDestroy, hence volatile. Both loading and saving reuse this field.
     */
    private volatile Playlist.FileTask loadTask;
    private volatile Playlist.Expander expandTask;
    /**
     * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by the
     * same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * to say why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio547331_PlaylistManager() {
        super("Audio547331_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when the max age is above zero. An intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.action.LOAD", null, context, Audio547331_PlaylistManager.class);
        intent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Cancelled and
     * failed loads set no status here, so the status stays LOADING as onHandleIntent left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loadTask = new Playlist.FileTask();
        if (this.loadTask != null) {
            try {
                // The time is taken before the load starts. Example: timestamp 1000, now 5000 and
                // max age 3000 give an age of 4000, which is over the limit, so the result is
                // STALE. A negative age, meaning a timestamp later than now, is also treated as
                // stale.
                long now = System.currentTimeMillis();
                this.loadTask.load(this, filename);
                if (!this.loadTask.isCancelled() && this.loadTask.state != Playlist.FileTask.State.FAILED) {
                    // check age
                    long age = now - this.loadTask.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.loadTask, this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException exception) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads only the persisted status, so it reflects the last setStatus call even from another
     * component or after the service is gone. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio547331_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Any null or empty argument, or any IOException, ends at the ERROR_SAVING status plus an
     * error broadcast. Only a completed write reaches the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loadTask = new Playlist.FileTask(playlist);
            if (this.loadTask == null) {
                return;
            }
            try {
                // These task state changes are what onDestroy and onStartCommand inspect when
                // deciding whether to mark a task cancelled.
                this.loadTask.state = Playlist.FileTask.State.SAVING;
                DataOutputStream dataOutputStream = null;
                try {
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.loadTask.write(dataOutputStream);
                    this.loadTask.state = Playlist.FileTask.State.DONE;
                } catch (IOException e) {
                    this.loadTask.state = Playlist.FileTask.State.FAILED;
                    // Rethrown so the outer catch skips the success broadcast and falls through to
                    // the error path.
                    throw e;
                } finally {
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(savedIntent);
                // The early return is why the ERROR_SAVING lines below run only for bad input or
                // an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences.Editor editor;
        this.status = newStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * The status extra comes from the in-memory field, so callers must call setStatus first; every
     * caller in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio547331_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = Audio547331_PlaylistManager.getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPAND counts as busy here because an expand can be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = Audio547331_PlaylistManager.getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent, and every broadcast path
        // depends on this field.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load is marked cancelled only when the service status is not SAVING, so a save that is
     * still running keeps its state. A pending or running expand is cancelled either way.
     */
    @Override
    public void onDestroy() {
        // reload은 중단
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.state == Playlist.FileTask.State.LOADING || this.loadTask.state == Playlist.FileTask.State.SAVING)) {
            this.loadTask.state = Playlist.FileTask.State.CANCELLED;
        }
        // expand는 중단
        if (this.expandTask != null && (this.expandTask.state == Playlist.Expander.State.PENDING || this.expandTask.state == Playlist.Expander.State.RUNNING)) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled in arrival order; a CANCEL queued behind other work has already
        // taken effect in onStartCommand.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.action.LOAD".equals(action)) {
                // LOAD 상태
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILENAME");
                // If the caller omitted the extra, a playlist saved more than a day ago is treated
                // as stale.
                long maxAgeMillis = intent.getLongExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && 
                        !"".equals(filename)) {
                    // LOAD
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load because a CANCEL can arrive on the main thread while
                    // the load is still running.
                    if (this.cancelled || this.loadTask != null && this.loadTask.isCancelled() || this.expandTask != null && this.expandTask.isCancelled()) {
                        // 취소!!
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // 플레이리스트 정보 불러오기
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // 플레이리스트 지정
                            Audio547331_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        return;
                    }
                    // Reached when loadPlaylist returned null; the status extra tells receivers
                    // whether the file was STALE, NOT_FOUND, ERROR_LOADING, or still LOADING.
                    Intent notLoadedIntent = new Intent();
                    // 불러오기 실패
                    notLoadedIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else {
                    // 에러
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
            } else if ("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // R.arrary.리소스 번호
                    int filesResId = intent.getIntExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILENAME");
                    // A missing filename passes the empty-string test, so this flag can be true
                    // with a null filename; savePlaylist then ends at ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        // 작업 취소
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        // 리소스 불러오기
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander keeps the current playlist's id, name, creation time,
                            // category, description and artwork, and only the track list is
                            // rebuilt.
                            this.expandTask = new Playlist.Expander(current.id, current.name);
                            if (this.expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expandTask.created = current.created;
                                this.expandTask.category = current.category;
                                this.expandTask.description = current.description;
                                this.expandTask.artwork = current.artwork;
                                // 리소스 정보 파싱
                                playlist = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build because onStartCommand or onDestroy may have
                    // cancelled the expander while it ran.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        // 작업 취소
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // The status becomes EXPANDED before the optional save, which then moves
                        // it to SAVING and finally to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio547331_PlaylistManager.setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // 저장하기
                            this.savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    return;
                } else {
                    // Reached when there is no current playlist to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            } else if ("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist the static field holds; if none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
                return;
            }
            // cancelling is handled in onStartCommand
            if ("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy. stopSelf only stops the service once the queued work has finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.QuaveTec.SongsMusicMp3.Insurance.Audio547331.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loadTask != null) {
                    this.loadTask.state = Playlist.FileTask.State.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                this.stopSelf();
            }
        }
        // CANCEL is also passed on, so it is queued and reaches onHandleIntent like any other
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }
}

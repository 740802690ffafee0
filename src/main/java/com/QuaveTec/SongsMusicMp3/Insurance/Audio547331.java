/*
 * Shows the current playlist's track titles in a list, sends taps to the bound audio cache and
 * turns long presses into a track-info dialog. onCreate registers a local receiver for the
 * playlist manager's broadcasts, starts a load of PLAYLIST_FILE and binds AudioCacheService. A
 * NOT_LOADED answer starts an expand that builds a first playlist; any other answer refills the
 * list. Track tags are read on a worker thread, and the listener and presenters hop back to the UI
 * thread to fill the info fields, compose infoText, take down progress dialog 3 and show info
 * dialog 2.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the current playlist's tracks. A tap downloads a track into the audio cache, a
 * long press shows its info.
 */
public class Audio547331 extends ListActivity {
    /**
     * Name of the private file the playlist is loaded from; the first expand is asked to save to
     * it too.
     */
    static final String PLAYLIST_FILE = "playlist.dat";
    /**
     * Cache file the bound service is switched to as soon as it connects.
     */
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Every extra of the expand intent is this prefix plus a name such as FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.";

    /**
     * Written on the worker thread by TrackRequestListener.onError and read there after a failed
     * read, to choose between the error toast and the untagged dialog; cleared at each new
     * request.
     */
    String lastErrorMessage;
    /**
     * These six fields feed the info dialog in the order of R.array.track_info_labels;
     * composeTrackInfoText joins the non-empty ones into infoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * True from when a presenter shows dialog 2 until that dialog is dismissed.
     */
    boolean showingTrackInfo;
    private String infoText = "";
    /**
     * The request in flight; presenters set it back to null once its result is shown.
     */
    private TrackRequest trackRequest;
    /**
     * Null until the cache service connects and again after it disconnects; taps do nothing
     * meanwhile.
     */
    private AudioCacheManager cacheManager;
    /**
     * Kept in the same order as titles, so a list position indexes the matching AudioItem.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> titles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED starts an expand; LOADED and EXPANDED both refill the list from the
            // current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandFirstPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is switched to CACHE_FILE before it is exposed as cacheManager, so a tap
            // never reaches it on another file.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            service.setCurrentFile(CACHE_FILE, true);
            cacheManager = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference gone, taps are ignored and long presses read tags from the
            // track's own location.
            cacheManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(titles);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so onListItemClick does not also start a
                // download.
                requestTrackInfo(tracks.get(position));
                return true;
            }
        });
        // The receiver is registered before the load is started, so the load's answer cannot
        // arrive unheard.
        String broadcast = Audio547331_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load answers through playlistReceiver; the bind's connection sets cacheManager
        // later, on its own schedule.
        startService(Audio547331_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate before the superclass tears down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // A tap before the service connects is dropped; downloads are keyed by the track's
        // location.
        if (cacheManager != null) {
            cacheManager.downloadFile(tracks.get(position).location);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog shown while tags are read; id 2 is the info dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // Dialog 2 takes infoTitle and infoText when it is created, so presenters remove it before
        // showDialog to force a rebuild with the new text.
        if (id == 2) {
            Dialog info = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }

    private void showPlaylist() {
        // Both lists are cleared and refilled together; a null current playlist leaves the screen
        // empty.
        tracks.clear();
        titles.clear();
        Playlist playlist = Audio547331_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                tracks.add(item);
                titles.add(item.title);
            }
        }
    }

    /**
     * Makes the first playlist from the app's tracks and saves it, so the next start loads it.
     */
    private void expandFirstPlaylist() {
        // The new playlist is made current at once; the intent hands the manager the resource ids
        // of the four track arrays, the file name and a save flag.
        Audio547331_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("playlist", getString(R.string.app_name)).build());
        Intent intent = new Intent(Audio547331_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio547331_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Reads the track's tags off the main thread: from the cached file when the cache holds the
     * track downloaded, else from its location.
     */
    private void requestTrackInfo(final AudioItem item) {
        // The progress dialog stays up until a presenter or the error reporter removes it.
        showDialog(3);
        lastErrorMessage = null;
        String location = item.location;
        // The cached copy is read only when the service is bound and isReady is true for the
        // location; otherwise the track's own location is read.
        if (cacheManager != null && cacheManager.isReady(location)) {
            location = cacheManager.getFilePath(location);
        }
        final TrackRequest request = new TrackRequest(location, new TrackRequestListener(this, item));
        // Kept on the activity so the request outlives this method; presenters clear it.
        trackRequest = request;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A successful read reports through the listener's onResult instead; on false, a
                // message stored by onError shows the error toast, and no message shows the track
                // with empty tags.
                if (!request.read()) {
                    runOnUiThread(lastErrorMessage != null
                            ? new TrackInfoErrorReporter(Audio547331.this) : new UntaggedTrackInfoPresenter(Audio547331.this, item));
                }
            }
        }).start();
    }

    /**
     * Moves from the worker thread to the UI thread before TrackInfoPresenter touches dialogs and
     * fields.
     */
    static void showTrackResult(final Audio547331 audio, final AudioItem item, final TrackResult result) {
        audio.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new TrackInfoPresenter(audio, item).onTrackInfo(result.info);
            }
        });
    }

    /**
     * Composes the info dialog's text; empty fields are left out.
     */
    static void composeTrackInfoText(Audio547331 audio) {
        // labels[i] names values[i], so the label array needs at least six entries in this order.
        // Example: with only title and location set, the text is two lines, each label then ": "
        // then the value.
        String[] labels = audio.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment,
                audio.infoLocation};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                // The newline goes only between entries, so the text never starts with one.
                text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
            }
        }
        audio.infoText = text.toString();
    }

    static void clearTrackRequest(Audio547331 audio) {
        audio.trackRequest = null;
    }

    static void removeTrackInfoDialog(Audio547331 audio) {
        audio.removeDialog(2);
    }

    static final class TrackRequestListener
    implements TrackRequest.Listener {
        final AudioItem item;
        final Audio547331 audio;

        TrackRequestListener(Audio547331 owner, AudioItem audioItem) {
            this.audio = owner;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            Audio547331.showTrackResult(this.audio, this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 record the message; with any other code lastErrorMessage stays
            // null, and a failed read then shows the untagged dialog instead of the toast.
            if (code == -3 || code == -1) {
                this.audio.lastErrorMessage = message;
            }
        }
    }

    static final class TrackInfoPresenter
    implements TrackInfoListener {
        final AudioItem item;
        final Audio547331 audio;

        TrackInfoPresenter(Audio547331 owner, AudioItem audioItem) {
            this.audio = owner;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Takes down the progress dialog and clears the request first; a null info leaves
            // artist, album and genre empty, and the comment is always empty.
            this.audio.removeDialog(3);
            Audio547331.clearTrackRequest(this.audio);
            this.audio.infoTitle = this.item.title;
            if (info != null) {
                this.audio.infoArtist = info.artist;
                this.audio.infoAlbum = info.album;
                this.audio.infoGenre = info.genre;
            } else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoGenre = "";
            }
            this.audio.infoComment = "";
            // The location shown is the track's own, even when the tags came from the cached file.
            this.audio.infoLocation = item.location;
            Audio547331.composeTrackInfoText(this.audio);
            this.audio.showingTrackInfo = true;
            // Removed so onCreateDialog rebuilds dialog 2 with the new infoText instead of reusing
            // the old dialog.
            Audio547331.removeTrackInfoDialog(this.audio);
            this.audio.showDialog(2);
        }
    }

    static final class UntaggedTrackInfoPresenter
    implements Runnable {
        final AudioItem item;
        final Audio547331 audio;

        UntaggedTrackInfoPresenter(Audio547331 owner, AudioItem audioItem) {
            this.audio = owner;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Gives the same dialog as TrackInfoPresenter with null info, except that the old
            // dialog is removed before the fields are set.
            this.audio.removeDialog(3);
            Audio547331.clearTrackRequest(this.audio);
            Audio547331.removeTrackInfoDialog(this.audio);
            this.audio.infoTitle = item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
            this.audio.infoComment = "";
            this.audio.infoLocation = item.location;
            Audio547331.composeTrackInfoText(this.audio);
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    // 트랙 정보
    static final class TrackInfoErrorReporter
    implements Runnable {
        final Audio547331 audio;

        TrackInfoErrorReporter(Audio547331 owner) {
            this.audio = owner;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed; the request and the info fields stay as they
            // were.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

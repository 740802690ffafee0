/*
 * Robolectric tests for Audio547331_PlaylistManager, which loads, expands, saves and cancels
 * playlists, reports through local broadcasts and keeps a PlaylistStatus. Each test starts by
 * clearing the current playlist and recording broadcast names with their prefix removed. run()
 * hands an intent to AppHost, drains the main looper so posted broadcasts arrive, and then returns
 * the stored status. expandAndSave sets a current playlist and expands it from resource arrays
 * with saving turned on, so later loads find a file.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio547331_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are spelled out here, while the action prefix comes from the manager.
     */
    private static final String EXTRA = "com.QuaveTec.SongsMusicMp3.Insurance.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, the prefix followed by broadcast.PLAYLIST_SAVED is recorded as
                // "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // reaching the next.
        Audio547331_PlaylistManager.setCurrentPlaylist(null);
    }

    private PlaylistStatus run(Intent intent) throws Exception {
        AppHost.run(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio547331_PlaylistManager.getStatus(app);
    }

    private Intent expandIntent(String filename) {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio547331_PlaylistManager.class);
        // Four array resources whose entries are paired by index into tracks.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Makes a single run go on from expanding to saving, so it ends in SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void expandAndSave(String filename) throws Exception {
        // Expanding needs a current playlist; this one has id "first" and no tracks of its own.
        Audio547331_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("first", "First").build());
        assertEquals(PlaylistStatus.SAVED, run(expandIntent(filename)));
    }

    @Test
    public void loadOfMissingFileIsNotFoundAndEmptyNameIsAnError() throws Exception {
        // A missing file gives NOT_FOUND with PLAYLIST_NOT_LOADED, while an empty name gives
        // ERROR_LOADING with ERROR.
        assertEquals(PlaylistStatus.NOT_FOUND, run(Audio547331_PlaylistManager.createLoadIntent(app, "missing.dat")));
        assertEquals(PlaylistStatus.ERROR_LOADING, run(Audio547331_PlaylistManager.createLoadIntent(app, "")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "ERROR"), broadcasts);
    }

    @Test
    public void expandedAndSavedPlaylistLoadsWithItsTracksInOrder() throws Exception {
        expandAndSave("saved.dat");
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // The manager and AudioService must share the very same playlist object, not a copy.
        assertSame(Audio547331_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        Audio547331_PlaylistManager.setCurrentPlaylist(null);

        // Loaded right after saving, so within any age limit: FRESH, with PLAYLIST_LOADED third
        // after the two broadcasts of expandAndSave.
        assertEquals(PlaylistStatus.FRESH, run(Audio547331_PlaylistManager.createLoadIntent(app, "saved.dat")));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        Playlist loaded = Audio547331_PlaylistManager.getCurrentPlaylist();
        assertEquals("first", loaded.id);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        String[] files = app.getResources().getStringArray(R.array.track_files);
        assertEquals(titles.length, loaded.tracks.size());
        // The tracks must come back in array order, each with its title and file.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], loaded.tracks.get(i).title);
            assertEquals(files[i], loaded.tracks.get(i).location);
        }
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void oldFileIsStaleAndForeignFileIsNotLoaded() throws Exception {
        expandAndSave("old.dat");
        Audio547331_PlaylistManager.setCurrentPlaylist(null);
        // Sleeping 5 ms makes the file older than the 1 ms limit set below, so the load reports
        // STALE and PLAYLIST_NOT_LOADED.
        Thread.sleep(5);
        Intent load = Audio547331_PlaylistManager.createLoadIntent(app, "old.dat");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(PlaylistStatus.STALE, run(load));

        // A text file fails the format check, so it brings a second PLAYLIST_NOT_LOADED and leaves
        // no current playlist.
        OutputStream out = app.openFileOutput("foreign.dat", 0);
        out.write("not a playlist at all".getBytes("UTF-8"));
        out.close();
        run(Audio547331_PlaylistManager.createLoadIntent(app, "foreign.dat"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts);
        assertNull(Audio547331_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandOrSaveWithoutCurrentPlaylistIsAnError() throws Exception {
        // With no current playlist set, both expand and save end in their error statuses and each
        // broadcasts ERROR.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expandIntent("none.dat")));
        assertEquals(PlaylistStatus.ERROR_SAVING,
                run(new Intent(PREFIX + "action.SAVE", null, app, Audio547331_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "none.dat")));
        assertEquals(List.of("ERROR", "ERROR"), broadcasts);
    }

    @Test
    public void cancelEndsLoadAndExpandAsCancelled() throws Exception {
        expandAndSave("cancel.dat");
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio547331_PlaylistManager.class);

        // Built directly so a cancel sent through onStartCommand comes before onHandleIntent on
        // the same instance.
        Audio547331_PlaylistManager manager = Robolectric.buildService(Audio547331_PlaylistManager.class).create().get();
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(Audio547331_PlaylistManager.createLoadIntent(app, "cancel.dat"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio547331_PlaylistManager.getStatus(app));

        // A new instance is built for the expand half, which must end in CANCELLED_EXPANDING.
        manager = Robolectric.buildService(Audio547331_PlaylistManager.class).create().get();
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(expandIntent("cancel.dat"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio547331_PlaylistManager.getStatus(app));
    }
}

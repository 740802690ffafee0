/*
 * Robolectric tests of the track list screen, Audio547331, each launched through AppHost against
 * an AudioCacheService bound in setUp. A test reads the rows the screen's ListView exposes, acts
 * on one row, then checks a single result: the playlist status, the text of the info dialog, a
 * toast, or the cache item's status together with the service started for it. Long presses call
 * the list's listener directly, and taps go through performItemClick. Titles and file URIs come
 * from the app's two string arrays, which the assertions pair by index.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Row i is expected to show titles[i], and its location is expected to be files[i].
     */
    private final String[] titles = app.getResources().getStringArray(R.array.track_titles);
    private final String[] files = app.getResources().getStringArray(R.array.track_files);
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // The current playlist is static, so clearing it keeps a playlist set by one test from
        // carrying into the next launch.
        Audio547331_PlaylistManager.setCurrentPlaylist(null);
        cache = AppHost.bindCache();
    }

    private static List<String> shown(Audio547331 screen) {
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < screen.getListView().getCount(); i++) {
            // The cast assumes the adapter's items are Strings; any other item type fails here
            // with ClassCastException.
            shown.add((String) screen.getListView().getItemAtPosition(i));
        }
        return shown;
    }

    private static void longPress(Audio547331 screen, int position) {
        ListView list = screen.getListView();
        // The row view is passed as null and the id is the position, so this works only while the
        // listener finds the track from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private static String infoShown(Audio547331 screen) throws Exception {
        // Waiting for showingTrackInfo first stops an earlier dialog, or none at all, from being
        // read as the latest.
        AudioCacheTest.await(() -> screen.showingTrackInfo);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsTheTracksAndNextStartLoadsThem() throws Exception {
        assertEquals(Arrays.asList(titles), shown(AppHost.launch(cache)));
        assertEquals(PlaylistStatus.SAVED, Audio547331_PlaylistManager.getStatus(app));

        // Only the in-memory playlist is cleared. After the first launch reported SAVED, the
        // second launch is expected to show the same titles and report FRESH.
        Audio547331_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList(titles), shown(AppHost.launch(cache)));
        assertEquals(PlaylistStatus.FRESH, Audio547331_PlaylistManager.getStatus(app));
    }

    @Test
    public void longPressOnDownloadedTaggedTrackShowsItsTags() throws Exception {
        Audio547331 screen = AppHost.launch(cache);
        String path = app.getFilesDir() + "/tagged.mp3";
        // Track 0 is marked downloaded and given a local path. No file is written there, because
        // the shadow retriever answers from the metadata registered for that path.
        cache.setItemFlag(files[0], true);
        cache.cache.setFilePath(files[0], path);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        longPress(screen, 0);
        // The tags appear between Title and Location, and Location still gives the URI from files
        // rather than the local path.
        assertEquals("Title: " + titles[0] + "\nArtist: The Band\nAlbum: First Album\nGenre: Folk\nLocation: " + files[0],
                infoShown(screen));
    }

    @Test
    public void longPressOnRemoteTrackShowsTitleAndLocationOnly() throws Exception {
        Audio547331 screen = AppHost.launch(cache);
        longPress(screen, 1);
        assertEquals("Title: " + titles[1] + "\nLocation: " + files[1], infoShown(screen));
        // The dismissal is handled on the main looper, so showingTrackInfo is read only after the
        // looper idles.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void longPressOnTrackWithoutLocationToastsThatInfoIsUnavailable() throws Exception {
        Audio547331 screen = AppHost.launch(cache);
        // The new playlist has a single track titled "Silent" with an empty file entry, so it has
        // no location.
        Audio547331_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("p", "P")
                .addTracks(new String[] {""}, new String[] {"Silent"}, null, null).build());
        // The screen sees the new playlist only through this broadcast. IntentFilter.match rejects
        // an intent whose category the filter lacks, so the receiver's filter must declare the
        // default category.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio547331_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        // The LocalBroadcastManager stub posts delivery to the main looper after sendBroadcast
        // returns, so the rows are read only after AppHost.settle.
        AppHost.settle(cache);
        assertEquals(List.of("Silent"), shown(screen));
        longPress(screen, 0);
        // The toast can come after the long press returns, so the test waits for one to exist
        // before comparing its text.
        AudioCacheTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapQueuesTheTrackAndStartsItsDownload() throws Exception {
        Audio547331 screen = AppHost.launch(cache);
        screen.getListView().performItemClick(null, 2, 2);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(files[2]).status);
        // The service intent taken first must be the FileDownloader start for this track, carrying
        // its URI rather than a local path.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals(files[2], started.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}

package com.QuaveTec.SongsMusicMp3.Insurance;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads the tags of a local track file. read() is meant to run off the main thread and answers
 * the listener on the thread that runs it.
 */
final class TrackRequest {

    interface Listener {
        void onResult(TrackResult result);

        /**
         * @param code -1 the track could not be read, -2 the location is not a local file, -3 no
         *             location
         */
        void onError(String message, int code);
    }

    private final String location;
    private final Listener listener;

    TrackRequest(String location, Listener listener) {
        this.location = location;
        this.listener = listener;
    }

    /**
     * @return true when a result was handed on, false after an error
     */
    boolean read() {
        // Checked before parsing; null and empty both report -3.
        if (location == null || location.length() == 0) {
            listener.onError("no location", -3);
            return false;
        }
        Uri uri = Uri.parse(location);
        String scheme = uri.getScheme();
        // No scheme means a plain path. Only plain paths and file: URIs are read; content: or
        // http: give -2.
        if (scheme != null && !"file".equals(scheme)) {
            listener.onError("not a local file: " + location, -2);
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A plain path is passed unchanged; a file: URI passes its decoded path.
            retriever.setDataSource(scheme == null ? location : uri.getPath());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Info is null only when all three tags are missing.
            boolean tagged = artist != null || album != null || genre != null;
            listener.onResult(new TrackResult(tagged ? new TrackInfo(artist, album, genre) : null));
            return true;
        } catch (RuntimeException e) {
            listener.onError("unable to read " + location, -1);
            return false;
        } finally {
            // A failure to release is ignored so it cannot change the result already reported.
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
        }
    }
}

/*
 * Holds a playlist's id, name, metadata and ordered tracks, and gives two ways to produce one.
 * FileTask saves a playlist to, or loads one from, a binary stream through DataOutputStream and
 * DataInputStream, and Expander assembles one from parallel string arrays. Both helpers keep a
 * volatile state that another thread can set to CANCELLED to stop their loop early. The FileTask
 * constructor of Playlist copies what a task holds, so the task must already carry a playlist.
 * Either one it was built with, or one a load finished with DONE.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, in play order.
 */
public class Playlist {
    /**
     * Id and name are fixed at construction; the other metadata fields stay open for FileTask.load
     * and Expander.build to fill in after the private constructor runs.
     */
    final String id;
    final String name;
    long created;
    String category;
    String description;
    String artwork;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Private, so outside callers get a playlist only through a FileTask or an Expander.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the given task has loaded; the context is not needed for that.
     */
    Playlist(FileTask task, Context context) {
        // Needs task.playlist to be non-null: a FileTask() whose load failed or was cancelled
        // still has null there, and this line would throw NullPointerException.
        this(task.playlist.id, task.playlist.name);
        this.created = task.playlist.created;
        this.category = task.playlist.category;
        this.description = task.playlist.description;
        this.artwork = task.playlist.artwork;
        // Copies the list, so adding or removing tracks here does not change the task's list,
        // though both lists hold the same AudioItem objects.
        this.tracks.addAll(task.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, a file of the app's private files. The file starts
     * with a marker and the time it was written.
     */
    static final class FileTask {
        /**
         * Load sets LOADING on entry and ends in DONE or FAILED; CANCELLED comes from outside and
         * stays, because load then neither sets DONE nor replaces the playlist.
         */
        enum State { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Written first by write, and checked first by load to reject files of another kind.
         */
        private static final int MARKER = 0x504C5354;

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the track loop in load.
         */
        volatile State state = State.READY;
        /**
         * Set to the current time in milliseconds by each write and read back by load, so a caller
         * can compare it with the clock to judge a file's age.
         */
        long timestamp;
        private Playlist playlist;

        FileTask() {
        }

        FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist file ends in
         * FAILED. A load that sees CANCELLED stops.
         */
        void load(Context context, String filename) throws IOException {
            // Opened outside the try, so a missing file throws FileNotFoundException while state
            // is still READY and there is nothing to close.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                state = State.LOADING;
                // A file whose first four bytes, read as a big-endian int, differ from MARKER (one
                // starting with plain text, say) ends as FAILED here; the finally block still
                // closes the stream.
                if (in.readInt() != MARKER) {
                    state = State.FAILED;
                    return;
                }
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second the name, the same order write uses.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.created = in.readLong();
                loaded.category = in.readUTF();
                loaded.description = in.readUTF();
                loaded.artwork = in.readUTF();
                // Counts down from the stored track count and checks for cancellation before each
                // track; a count of zero or less adds none, and a file holding fewer tracks than
                // its count throws EOFException.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // On cancel the partly read playlist is dropped, so the task keeps its earlier
                // playlist and state stays CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = State.DONE;
                }
            } catch (IOException e) {
                state = State.FAILED;
                // Marks FAILED before rethrowing, so the caller gets both the state and the cause,
                // such as an EOFException from a file cut short.
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes fields in exactly the order load reads them, so a change to one method needs the
         * same change in the other. It leaves the stream open and unflushed for the caller and
         * does not touch state.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(MARKER);
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            out.writeLong(playlist.created);
            writeString(out, playlist.category);
            writeString(out, playlist.description);
            writeString(out, playlist.artwork);
            // The count goes before the tracks so load knows how many groups of four strings
            // follow.
            out.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                writeString(out, item.title);
                writeString(out, item.location);
                writeString(out, item.description);
                writeString(out, item.trackType);
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF throws on null, so null fields are saved as "" and come back from a load as
            // "" rather than null.
            out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Builds a playlist from a name and arrays of track details.
     */
    static final class Expander {
        /**
         * PENDING until the first addTracks, RUNNING after it, and DONE after build unless cancel
         * was called first.
         */
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that cancel() called from another thread stops the loop in addTracks.
         */
        volatile State state = State.PENDING;
        long created;
        String category;
        String description;
        String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Once set, CANCELLED is never overwritten by addTracks or build.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track per file; title, description and type come from the same index, or are
         * empty where their array is shorter.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Moves to RUNNING only from PENDING, so a call after cancel() stays CANCELLED and
            // adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The files array sets the number of tracks and must not be null. For example, three
            // files with two titles give a third track whose title is "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        /**
         * Works even after cancel, then returning the tracks gathered so far. Each call makes a
         * new Playlist with its own copy of the track list.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.created = created;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            if (!isCancelled()) {
                state = State.DONE;
            }
            return playlist;
        }

        private static String entry(String[] values, int index) {
            // Gives "" for a null array or an index past its end.
            return values != null && index < values.length ? values[index] : "";
        }
    }
}

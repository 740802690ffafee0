package com.QuaveTec.SongsMusicMp3.Insurance;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is deleted; false when the file is absent or can't be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread.
        callback.onComplete(result);
    }
}

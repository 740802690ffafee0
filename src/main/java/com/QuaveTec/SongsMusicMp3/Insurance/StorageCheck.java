package com.QuaveTec.SongsMusicMp3.Insurance;

import android.os.Environment;

final class StorageCheck {

    private StorageCheck() {
    }

    /**
     * @return true when external storage is mounted
     */
    static boolean isAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

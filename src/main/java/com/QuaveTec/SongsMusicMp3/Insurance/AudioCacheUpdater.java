/*
 * Handles only the SET_DOWNLOADED action: takes a cache file name, a key and a path from the
 * intent, marks the key downloaded at that path and saves the file. The map comes from
 * AudioCacheService's registry when one is registered under the name, else from the file, else a
 * new empty map, so a missing file gets created.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a key downloaded at a path in a cache file other than the current one, saves that file
 * and answers SAVED, CANCELLED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // The file name comes from its own extra key, not from AudioCacheService.EXTRA_FILENAME.
        String filename = intent.getStringExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        // Checked once before any work; a destroy during the save does not interrupt it.
        if (cancelled) {
            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "CANCELLED", intent);
            return;
        }
        try {
            // the registered map, else the file, else a new one
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Example: key u with path p leaves item u downloaded at p and every other item
            // unchanged.
            cache.setFilePath(key, path);
            cache.setDownloaded(key, true);
            AudioCacheSaver.save(this, filename, cache);
            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "SAVED", intent);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "ERROR", intent);
        }
    }
}

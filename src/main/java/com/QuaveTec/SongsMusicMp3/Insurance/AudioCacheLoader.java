/*
 * Runs on the IntentService worker: reads the named private file into a fresh AudioCacheMap,
 * registers it with AudioCacheService under that name and broadcasts the outcome with the start
 * intent's extras. A null name, or one AudioCacheService reports as not found, goes straight to
 * FILE_NOT_FOUND.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, registers it and answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            if (filename == null || AudioCacheService.isNotFound(this, filename)) {
                throw new FileNotFoundException(filename);
            }
            AudioCacheMap cache = read(this, filename);
            // Checked after the read, so a map read by a destroyed service is never registered.
            if (cancelled) {
                AudioCacheSaver.answer(this, BROADCAST_PREFIX + "CANCELLED", intent);
                return;
            }
            AudioCacheService.putCache(filename, cache);
            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "LOADED", intent);
        } catch (FileNotFoundException e) {
            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "FILE_NOT_FOUND", intent);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "ERROR", intent);
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Built with no delete listener; the stream is closed even when parsing throws.
        AudioCacheMap cache = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cache.read(in);
        } finally {
            in.close();
        }
        return cache;
    }
}

/*
 * Runs on the IntentService worker after going foreground in onCreate: looks up the map
 * AudioCacheService holds under EXTRA_FILENAME, writes it into that private file and broadcasts
 * the outcome. save and answer are shared with AudioCacheLoader and AudioCacheUpdater, and
 * startForeground with the updater.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under EXTRA_FILENAME to that file of the app's private files and
 * answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.QuaveTec.SongsMusicMp3.Insurance.AudioCacheSaver.broadcast.";

    /**
     * Set by onDestroy on the main thread, read on the worker.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Checked only once, before writing; a destroy during the write does not stop it.
        if (cancelled) {
            answer(this, BROADCAST_PREFIX + "CANCELLED", intent);
            return;
        }
        try {
            // A name with no registered map is answered with ERROR, the same as a failed write.
            if (cache == null) {
                throw new IOException("no audio cache is registered as " + filename);
            }
            save(this, filename, cache);
            answer(this, BROADCAST_PREFIX + "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer(this, BROADCAST_PREFIX + "ERROR", intent);
        }
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's contents; the stream is closed even when write throws.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Sends the given broadcast with the extras of the intent that started the worker.
     */
    static void answer(Context context, String action, Intent intent) {
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start intent, so a receiver can tell which request the answer
        // belongs to, for example by EXTRA_FILENAME.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }

    /**
     * A service started with startForegroundService must go to the foreground.
     */
    static void startForeground(Service service) {
        // Every worker that calls this uses the same notification id and the audio_cache channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }
}

/*
 * Lists what a bound client may ask of the audio cache, keyed by the track's URI; Audio547331 uses
 * isReady, getFilePath and downloadFile.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setItemProgress(String uri, int downloadedBytes);

    void setItemStatus(String uri, CacheItem.Status status);

    boolean deleteCache(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isReady(String uri);

    String getFilePath(String uri);

    boolean downloadFile(String fileUri);

    void setItemFlag(String key, boolean flag);

    void setStatusListener(StatusListener listener);
}

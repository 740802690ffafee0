package com.QuaveTec.SongsMusicMp3.Insurance;

/**
 * One track of the audio cache.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new item is READY and not downloaded, with a blank path and zero progress.
     */
    Status status = Status.READY;
    boolean downloaded;
    String filePath = "";
    long progressBytes;

    /**
     * @return the item for a key that the cache doesn't hold
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

package com.bridatix.weeknd.aslam;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by, the path of its file, its size, its
 * download status and whether its file is kept when the map makes room.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key;
    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean keep;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item returned for a URI that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}

package com.bridatix.weeknd.aslam;

/**
 * Implemented by the audio cache service; its nested listener hears of item status changes.
 */
public interface AudioCacheListener {
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}

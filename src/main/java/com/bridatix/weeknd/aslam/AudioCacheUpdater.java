/*
 * Handles only the SET_DOWNLOADED action, in the foreground. It takes the cache registered for the
 * given file, or else loads it from the file, or else starts an empty one. It then records the
 * key's path, marks the key as kept and downloaded, and saves the map back to that file.
 */
package com.bridatix.weeknd.aslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.weeknd.aslam.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file named by EXTRA_AUDIO_CACHE_FILENAME, which need
 * not be the service's current one, and broadcasts SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        if ("com.bridatix.weeknd.demo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            Intent broadcast = new Intent("com.bridatix.weeknd.demo.AudioCacheUpdater.broadcast.SAVED");
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // Without a file, the work starts on a new map at the default size, which
                        // save then writes out.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                cache.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                // Kept items are never trimmed, so the downloaded file stays while the map makes
                // room.
                cache.setKeep(key, true);
                cache.setStatus(key, CacheStatus.DOWNLOADED);
                cache.save(this, filename);
                // Success echoes every request extra, while the error broadcast carries only the
                // key.
                broadcast.putExtras(intent.getExtras());
            } catch (IOException e) {
                e.printStackTrace();
                broadcast.setAction("com.bridatix.weeknd.demo.AudioCacheUpdater.broadcast.ERROR");
                broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Runs for any action, matching the startForeground call made first.
        stopForeground(true);
    }
}

/*
 * Keeps one active AudioCacheMap, tied to currentFilename, and a static registry of maps by file
 * name, and drives separate worker services that load, save, update and download. It starts those
 * workers with intents and learns their results from local broadcasts, which four inner receivers
 * registered in onCreate turn into state changes and into broadcasts under this service's own
 * action names. Each download started by queueDownload raises activeDownloads and shows a
 * foreground notification. Each completed, cancelled or failed result for a pending key lowers the
 * count, and at zero the current map is saved if lastChangeTime is newer than lastSavedTime and
 * foreground state ends. One save and one load are tracked at a time through savingFilename and
 * loadingFilename, and a non-empty queuedFilename is loaded once the tracked save reports back.
 */
package com.bridatix.weeknd.aslam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.bridatix.weeknd.aslam.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheListener
{
    /**
     * Supplies DEFAULT_MAX_CACHE_SIZE, the capacity passed to every AudioCacheMap this service
     * constructs.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Turns saver results into service state. Each outcome is acted on only when its filename
     * equals savingFilename, so a report for a save this instance did not start, or for one
     * already settled after savingFilename went back to "", is ignored. Every accepted outcome
     * clears savingFilename and then starts any load held in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bridatix.weeknd.demo.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Comparing against savingFilename ties the result to the save that saveCache
                // recorded, and the null check covers a broadcast sent without the extra.
                if (filename != null && filename.equals(savingFilename))
                {
                    // hasPendingChanges compares lastChangeTime against the time this save
                    // started, so a change made while it ran is saved later.
                    lastSavedTime = savingTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Resetting to "" reopens saveCache for this name, because saveCache refuses a
                    // filename equal to savingFilename.
                    savingFilename = "";
                    // With no save outstanding, a held load can start. loadCache may still skip it
                    // if that name is already loading, but queuedFilename is cleared either way.
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.bridatix.weeknd.demo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save leaves lastSavedTime as it was, so hasPendingChanges still
                    // reports the changes and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.bridatix.weeknd.demo.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // As with cancellation, lastSavedTime is not advanced, so the unsaved changes
                    // stay marked as pending after an error.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns loader results into service state. A merge-and-delete load folds another cache file's
     * entries into the current map and then deletes that file. An ordinary load is applied only
     * when it belongs to currentFilename, so a load that finishes after the user has moved to
     * another file is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    // mergeAndDelete sets this flag. Those loads never set loadingFilename, so
                    // this branch neither checks nor clears it.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete)
                    {
                        // A merge-and-delete result naming the current file is skipped entirely,
                        // so the active file is never merged into itself or deleted.
                        if (!filename.equals(currentFilename))
                        {
                            // Load cache.
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null)
                            {
                                // Reattaching both listeners makes status changes and deletions in
                                // the loaded map reach this service once it becomes current.
                                cache.deleteListener = deleteListener;
                                cache.itemListener = itemListener;
                                // mergeFrom is called on the loaded map with the current map as
                                // its source, and the loaded map then replaces the current one.
                                // Which entry wins when both hold a key is decided inside
                                // AudioCacheMap.mergeFrom.
                                if (cache != currentCache && currentCache != null)
                                {
                                    // Merge.
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                // The merged map is registered under currentFilename, so the
                                // active file's registry entry now points at the combined map.
                                AudioCacheService.registerCache(currentFilename, currentCache);
                                // Delete file.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean result)
                                        {
                                        }
                                    });
                                    deleteFile.execute(path);
                                }
                                // The not-found flag makes later mergeAndDelete calls for this
                                // name return without starting the loader, and the registry entry
                                // for the merged-away file is removed just after.
                                markNotFound(AudioCacheService.this, filename);
                                if (cachesByName != null)
                                {
                                    AudioCacheService.cachesByName.remove(filename);
                                }
                                // Bumping lastChangeTime marks the merged map as unsaved, so the
                                // next saveIfChanged writes it out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // Passing true lets switchCache merge the map held until now into the
                        // loaded one when they differ, so items recorded while the load ran are
                        // kept.
                        switchCache(filename, true);
                        // Clears a held request for the same file so it is not loaded a second
                        // time after the next save.
                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFilename lets loadCache accept a new load for this name.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the tracked load is reported. Merge-and-delete loads never appear in
                // loadingFilename, so their cancellations are dropped here.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge-and-delete load, a missing file is only recorded in shared
                // preferences so mergeAndDelete will not ask for it again, and nothing is
                // broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are dropped. For the tracked load an error
                // broadcast goes out and loadingFilename is cleared.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one. A key still pending here also
     * releases its pending entry and one unit of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bridatix.weeknd.demo.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is read back from this broadcast's extras. If its
                    // creator has cancelled it, send throws CanceledException, which is swallowed.
                    if (autoplay)
                    {
                        PendingIntent onAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onAutoplay != null)
                        {
                            try
                            {
                                onAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {

                            }
                        }
                    }
                    // Only pending keys were counted in activeDownloads, so only they lower it.
                    // Any other key just gets the downloaded broadcast.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            // The set is put back to null when empty, and isPending and addPending
                            // both accept that null state.
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // A count at or below zero means no tracked download remains. Any negative
                        // value is clamped back to zero, the current map is saved if it changed,
                        // and the foreground notification is removed.
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.bridatix.weeknd.demo.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    // A cancelled update sends no broadcast of its own, but still releases the
                    // pending key and its download count like a successful one.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.bridatix.weeknd.demo.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    // An update error is handled the same way as a cancellation: nothing is
                    // broadcast, and the pending key and its count are released.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when its
     * EXTRA_AUDIO_CACHE_FILENAME names the current cache file, or when the current map already
     * holds the key. The DOWNLOADED branch also hands downloads for other cache files to the
     * updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing filename extra makes currentCacheFile false, so the broadcast then counts
            // only if the current map contains the key.
            boolean currentCacheFile = (filename != null && filename.equals(currentFilename));
            if ("com.bridatix.weeknd.aslam.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Because of the short-circuit, contains is consulted only for broadcasts tagged
                // with another cache file or with no file.
                if (key != null && key.length() > 0 && (currentCacheFile || currentCache.contains(key)))
                {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(key, CacheStatus.DOWNLOADING);
                    // addPending leaves an already pending key as it is, since the set holds each
                    // key once, so a DOWNLOADING report after queueDownload changes nothing in the
                    // set.
                    addPending(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, key);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // These are separate if statements rather than else-if, but the actions differ, so at
            // most one branch runs for a given intent.
            if ("com.bridatix.weeknd.aslam.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (currentCacheFile || currentCache.contains(key)))
                {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Keep set to true together with DOWNLOADED status marks the file in the
                    // current map as a finished download.
                    currentCache.setKeep(key, true);
                    currentCache.setStatus(key, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent onAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onAutoplay != null)
                        {
                            try
                            {
                                onAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {

                            }
                        }
                    }
                    // pending is captured before the key is removed below, because after the
                    // removal isPending would always return false for it.
                    boolean pending = currentCacheFile || isPending(key);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // For the current cache file the count is lowered even when the key was not in
                    // pendingDownloads.
                    if (pending)
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs whether or not the block above matched. A download for another cache
                // file therefore reaches the updater even when the current map holds the same key
                // and was updated too.
                if (!currentCacheFile)
                {
                    // Update the cache file that requested this download.
                    String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && !filename.isEmpty()
                            && fromURI != null && !fromURI.isEmpty()
                            && filePath != null && !filePath.isEmpty())
                    {
                        // Start updater service to mark the item as downloaded.
                        Intent updaterIntent = new Intent("com.bridatix.weeknd.demo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                        {
                            // Copying every incoming extra first passes the autoplay flag and
                            // PendingIntent along. The puts that follow then set the filename, key
                            // and path under this service's own extra names.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra(EXTRA_KEY, fromURI);
                        updaterIntent.putExtra(EXTRA_PATH, filePath);
                        // ContextCompat calls startForegroundService on API 26 and later and
                        // startService on earlier versions.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.bridatix.weeknd.aslam.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (currentCacheFile || currentCache.contains(key)))
                {
                    // Both byte counts default to 0 and are cast to int for setProgress. For
                    // example, 3,000,000 total and 1,500,000 done draw a half-filled bar.
                    long progressBytes = intent.getLongExtra("com.bridatix.weeknd.aslam.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.bridatix.weeknd.aslam.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String name = "";
                    // Keeps the text after the last '/' or, if there is none, after the last
                    // backslash. For example, "/data/cache/a1.tmp" shows "a1.tmp", a path with
                    // neither separator is shown whole, and a null path shows "".
                    if (path != null)
                    {
                        name = path;
                        int pos = name.lastIndexOf('/');
                        if (pos < 0)
                        {
                            pos = name.lastIndexOf('\\');
                        }
                        if (pos >= 0)
                        {
                            name = name.substring(pos + 1);
                        }
                    }
                    // The builder is shared, so the text and progress set here stay on it for
                    // later builds. queueDownload resets only the text to "", not the progress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting with the same id that startForeground used replaces the foreground
                    // notification in place.
                    notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
                }
            }

            if ("com.bridatix.weeknd.aslam.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (currentCacheFile || currentCache.contains(key)))
                {
                    // CANCELLED status is set for any matched key. The download count drops only
                    // for the current file or for a pending key.
                    currentCache.setStatus(key, CacheStatus.CANCELLED);
                    if (currentCacheFile || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.bridatix.weeknd.aslam.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (currentCacheFile || currentCache.contains(key)))
                {
                    // ERROR status is set first. A non-empty message is then forwarded with the
                    // key, and otherwise broadcastError sends a bare error with an empty
                    // EXTRA_FILE.
                    currentCache.setStatus(key, CacheStatus.ERROR);
                    // Get the error message text.
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
                        broadcast.putExtra(EXTRA_FILE, key);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if (currentCacheFile || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Extra names shared with the worker services and with listeners. The ACTION_ names below are
     * either commands this service accepts in onStartCommand or broadcasts it sends.
     */
    private static final String EXTRA_FILE = "com.bridatix.weeknd.demo.extra.FILE";
    static final String EXTRA_FILENAME = "com.bridatix.weeknd.demo.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bridatix.weeknd.demo.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_FROM_URI = "com.bridatix.weeknd.aslam.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bridatix.weeknd.aslam.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.bridatix.weeknd.demo.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.bridatix.weeknd.demo.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.bridatix.weeknd.aslam.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.bridatix.weeknd.aslam.extra.ERROR_MESSAGE";
    static final String EXTRA_KEY = "com.bridatix.weeknd.demo.extra.KEY";
    static final String EXTRA_MERGE_AND_DELETE = "com.bridatix.weeknd.demo.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.bridatix.weeknd.demo.extra.ONLY_IF_CHANGED";
    static final String EXTRA_PATH = "com.bridatix.weeknd.demo.extra.PATH";
    private static final String EXTRA_STATUS = "com.bridatix.weeknd.demo.extra.STATUS";
    private static final String ACTION_START = "com.bridatix.weeknd.demo.AudioCache.action.START";
    private static final String ACTION_LOAD_CACHE = "com.bridatix.weeknd.demo.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.bridatix.weeknd.demo.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_DOWNLOAD = "com.bridatix.weeknd.demo.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.bridatix.weeknd.demo.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM = "com.bridatix.weeknd.demo.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOADING = "com.bridatix.weeknd.demo.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.bridatix.weeknd.demo.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.bridatix.weeknd.demo.AudioCache.broadcast.ERROR";
    private static final String ACTION_DELETED = "com.bridatix.weeknd.demo.AudioCache.broadcast.DELETED";
    private static final String ACTION_LOADED = "com.bridatix.weeknd.demo.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.bridatix.weeknd.demo.AudioCache.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.bridatix.weeknd.demo.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_STATUS_CHANGE = "com.bridatix.weeknd.demo.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE = "com.bridatix.weeknd.demo.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * NOTFOUND_PREFIX plus a cache file name forms the preference key, so "songs" becomes
     * "notfound_songs". PREFS_TAG names the private preferences file that holds these flags.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    private static final String PREFS_TAG = "AudioCacheService";
    private static final int DEFAULT_MAX_CACHE_SIZE = defaultCacheSize();
    /**
     * Static, so it outlives any one service instance in the process. It is created lazily by
     * registerCache as a ConcurrentHashMap and stays null until the first registration, so every
     * reader checks for null.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * "" means no cache file is selected yet, and selectCache handles that case by switching with
     * a merge.
     */
    private String currentFilename = "";
    private String queuedFilename = "";
    /**
     * Both are null until onCreate sets them to "" while registering receivers. Every comparison
     * passes them as the argument of equals, which tolerates null.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Epoch milliseconds. savingTime is when the tracked save started, lastSavedTime is copied
     * from it on success, and lastChangeTime is bumped by item status changes, completed loads and
     * merges.
     */
    private long savingTime;
    private long lastSavedTime;
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Given to every AudioCacheMap this service makes or adopts. A deletion the map performs is
     * broadcast as ACTION_DELETED, and a failed one as ACTION_ERROR with a localized message
     * naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onFileDeleted(String key, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Every item status change marks the cache as changed for saveIfChanged, broadcasts
     * ACTION_STATUS_CHANGE carrying the enum constant's name and the key, and is then passed to
     * statusListener when one is set.
     */
    private AudioCacheListener.ItemStatusListener itemListener = new AudioCacheListener.ItemStatusListener()
    {

        @Override
        public void onStatusChanged(String key, CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(broadcast);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Number of downloads started by queueDownload that have not yet finished.
     * startForegroundNotification raises it, and the receivers lower it and clamp it at zero.
     */
    private int activeDownloads;
    private static final int DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Keys of downloads in flight, or null when there are none.
     */
    private Set<String> pendingDownloads;
    private AudioCacheListener.ItemStatusListener statusListener;
    /**
     * Instance initializers run in textual order, so deleteListener, declared above, is already
     * set when this map is built. Moving this line above it would pass null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);
    /**
     * Assigned in onCreate. The receivers and the broadcast helpers all assume onCreate has run.
     */
    protected LocalBroadcastManager broadcastManager;

    /**
     * Built once, on the "audio_cache" channel that onCreate creates on API 26 and later. Every
     * download notification reuses this builder, so settings made for one build carry over to the
     * next.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Calling startForeground again while already in the foreground replaces the notification, so
     * concurrent downloads share the single notification with id DOWNLOAD_NOTIFICATION_ID.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Creates the set on demand. The receivers set it back to null whenever it becomes empty.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key and while the set is null.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && (key != null && pendingDownloads.contains(key));
    }

    /**
     * A null cache removes the entry for that name. A null or empty filename is ignored, so
     * nothing is ever registered under "".
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cachesByName == null)
            {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null)
            {
                if (cache != null)
                {
                    cachesByName.put(filename, cache);
                }
                else
                {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or for a name that has
     * no entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        return filename != null && filename.length() > 0 && (cachesByName != null)
                ? cachesByName.get(filename)
                : null;
    }

    /**
     * The flag is written with apply, which updates memory at once and writes to disk in the
     * background. This class only ever sets the flag to true.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(NOTFOUND_PREFIX.concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Refuses a second save of a name while one is outstanding. Only the filename goes into the
     * intent, and the map is registered under that name just before the saver starts.
     */
    private void saveCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Allows one tracked load per name. loadingFilename holds only the latest name, so starting B
     * while A is loading means A's cancellation or error is ignored, while A's LOADED result is
     * still judged against currentFilename.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    /**
     * With no registered map, a fresh empty map is registered, made current and filled by a new
     * load, so lookups return nothing until LOADED arrives. With a registered map, listeners are
     * attached and, if switching is true, the old current map is merged in. currentFilename is
     * updated last in both cases.
     */
    private void switchCache(String filename, boolean switching)
    {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);
            currentCache.itemListener = itemListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.itemListener = itemListener;
            if (switching && currentCache != null && cache != currentCache)
            {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename when
     * ACTION_SAVE_CACHE names another file.
     */
    private void saveCurrentCache(String filename)
    {
        saveCache(filename, currentCache);
    }

    /**
     * Saves only when hasPendingChanges is true. Callers are onDestroy and every point where
     * activeDownloads reaches zero.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges()) {
            saveCache(currentFilename, currentCache);
        }
    }

    /**
     * Example: a status change at 1000 during a save that started at 900 leaves lastSavedTime at
     * 900 after success, and 1000 > 900 keeps the cache marked as changed.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Sent by queueDownload when a cached file already exists on disk, in place of starting a
     * download.
     */
    private void notifyAlreadyInCache(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one uses low importance, is hidden on
        // the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map, so this only replaces a null map or the
        // shared EMPTY placeholder before the item listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);
        }
        currentCache.itemListener = itemListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bridatix.weeknd.aslam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT. Filters must list every category an intent
            // carries, so the worker broadcasts, which carry it, match here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bridatix.weeknd.demo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bridatix.weeknd.demo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bridatix.weeknd.demo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" rather than null gives the equals checks in saveCache and the
                // receivers a defined value.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bridatix.weeknd.demo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bridatix.weeknd.demo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bridatix.weeknd.demo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // intent and its action are read without null checks. START_NOT_STICKY, returned below,
        // means the system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        // ACTION_START does nothing beyond starting the service, and ACTION_SET_ITEM below
        // likewise has an empty branch.
        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFilename. If both are empty, saveCache
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save happens only when hasPendingChanges is
            // true, and otherwise the save always happens.
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCurrentCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {

        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of queueDownload is not reported back to the sender of this
            // command.
            queueDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Removes one item's cached file from the current map, not a whole cache file.
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Same name: nothing happens. No current name: the switch merges in the map built so far, so
     * items recorded before any file was chosen carry over. Otherwise the current map is saved
     * under its own name and the switch happens without a merge. filename must not be null.
     */
    public final void selectCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                // Save current cache map.
                registerCache(currentFilename, currentCache);
                saveCurrentCache(currentFilename);
            }
            // Also reached when currentCache is null, in which case the switch happens with no
            // save.
            switchCache(filename, false);
        }
    }

    /**
     * Skipped for a name already flagged as not found and for the current file. The outcome
     * arrives as a loader broadcast carrying EXTRA_MERGE_AND_DELETE, and such loads are not
     * tracked, so several may run at once.
     */
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    notFound = prefs.getBoolean(NOTFOUND_PREFIX.concat(filename), false);
                }
            }
            if (!notFound && !filename.equals(currentFilename))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * This and the accessors below forward to currentCache. Once onDestroy sets it to null,
     * setters do nothing and getters return "", false or CacheItem.empty().
     */
    public final void setItemSize(String uri, int size)
    {
        if (currentCache != null)
        {
            currentCache.setSize(uri, size);
        }
    }

    public final void setItemKeep(String uri, boolean keep)
    {
        if (currentCache != null)
        {
            currentCache.setKeep(uri, keep);
        }
    }

    public final void updateItem(String uri, int size, CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.update(uri, size, status);
        }
    }

    public final void setItemStatus(String uri, CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(uri, status);
        }
    }

    public final String getCacheDirectory()
    {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final String getItemKey(String uri)
    {
        return currentCache != null ? currentCache.getKey(uri) : "";
    }

    public final CacheItem getCacheItem(String uri)
    {
        return currentCache != null ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public final boolean containsItem(String uri)
    {
        return currentCache != null ? currentCache.contains(uri) : false;
    }

    public final boolean hasCachedFile(String uri)
    {
        return currentCache != null ? currentCache.hasFile(uri) : false;
    }

    public final String getFilePath(String uri)
    {
        return currentCache != null ? currentCache.getPath(uri) : "";
    }

    /**
     * Returns true when the uri is already pending, already cached on disk, or a download was
     * started. Returns false for a null current map, an empty uri, or no network connection.
     */
    public final boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent onAutoplay)
    {
        if (isPending(uri))
        {
            return true;
        }
        if (currentCache == null || uri == null || uri.length() <= 0)
        {
            return false;
        }
        // A map entry whose file is missing on disk falls through to a fresh download rather than
        // reporting READY.
        if (!overwrite && currentCache.hasFile(uri))
        {
            String path = currentCache.getPath(uri);
            File file = new File(path);
            if (file.exists())
            {
                currentCache.setStatus(uri, CacheStatus.READY);
                notifyAlreadyInCache(uri, path);
                return true;
            }
        }
        if (!NetworkState.isConnected())
        {
            return false;
        }
        // The item becomes QUEUED before the folder and temp path are prepared, so listeners see
        // QUEUED before any DOWNLOADING report.
        currentCache.setStatus(uri, CacheStatus.QUEUED);
        // Create cache folder.
        File folder = new File(currentCache.getDirectory());
        // The result of mkdirs is ignored. It returns false when the folder already exists, which
        // is the usual case.
        folder.mkdirs();
        // Get next temp file path.
        String tempFilePath = currentCache.newTempPath(uri);
        currentCache.setPath(uri, tempFilePath);
        // Start download service.
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra(EXTRA_FROM_URI, uri);
        serviceIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri));
        serviceIntent.putExtra("com.bridatix.weeknd.aslam.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        serviceIntent.putExtra("com.bridatix.weeknd.aslam.extra.TIMESTAMP", System.currentTimeMillis());
        if (onAutoplay != null)
        {
            serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, onAutoplay);
        }
        serviceIntent.putExtra(EXTRA_OVERWRITE, false);
        // Reject HTML responses.
        ArrayList<String> errorTypes = new ArrayList<>();
        errorTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.bridatix.weeknd.aslam.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);
        // Raised only for a download that starts, so each raise is matched by a receiver.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(serviceIntent);
        // Marking the uri pending makes a repeat call return true at the first check without
        // starting a second download.
        addPending(uri);
        return true;
    }

    /**
     * Downloads without overwrite or autoplay, so a file already cached on disk is reported with
     * ALREADY_IN_CACHE instead.
     */
    public final boolean startDownload(String uri)
    {
        return queueDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and other states are ignored. The
     * downloader's CANCELLED broadcast, handled by FileDownloaderReceiver, then releases the
     * pending key and its count.
     */
    public final void cancelDownload(String uri)
    {
        if (currentCache == null || uri == null || uri.length() <= 0)
        {
            return;
        }
        // The status is read from the current map. An item whose download was tagged with another
        // cache file is not found here unless the current map also holds it.
        CacheStatus status = currentCache.getStatus(uri);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
        {
            Intent cancelIntent = new Intent("com.bridatix.weeknd.aslam.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(EXTRA_FROM_URI, uri);
            cancelIntent.putExtra("com.bridatix.weeknd.aslam.extra.TIMESTAMP", System.currentTimeMillis());
            // Associate with cache.
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true as soon as a deletion is started or the entry is reset, before the asynchronous
     * delete finishes, and also when the stored path is empty. It returns false unless
     * NetworkState reports a connection and the map has a file for the uri.
     */
    public final boolean deleteCache(String uri)
    {
        boolean deleted = false;
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            // Check for network connection.
            if (NetworkState.isConnected() && currentCache.hasFile(uri))
            {
                // Delete file.
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onDeleteResult(boolean result)
                            {
                                // The callback refers to currentCache when it runs, so after a
                                // selectCache in the meantime it updates whichever map is current
                                // at that moment.
                                if (result)
                                {
                                    currentCache.setKeep(uri, false);
                                    currentCache.setStatus(uri, CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteFile.execute(path);
                    }
                    else
                    {
                        // The file is already gone, so the entry is reset directly without a
                        // DELETED broadcast.
                        currentCache.setKeep(uri, false);
                        currentCache.setStatus(uri, CacheStatus.READY);
                    }
                }
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * This helper and the ones below tag their intents with CATEGORY_DEFAULT, so a receiver's
     * filter must include that category to get them.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so a listener cannot tell which item or file
     * failed.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for delete failures, with the message built from R.string.unable_to_delete_file and the
     * path.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so worker results that arrive after this point are not
        // handled.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is reset here, so saveIfChanged below can start a save even if
            // another is outstanding, and its SAVED reply will not be received.
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null)
        {
            // The map stays in the static registry after the service is gone, so its listeners are
            // detached to stop it calling into this destroyed instance.
            currentCache.itemListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
}

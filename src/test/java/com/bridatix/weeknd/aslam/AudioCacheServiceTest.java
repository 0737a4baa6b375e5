/*
 * Drives AudioCacheService under Robolectric against a local WebServer serving a 3 MiB body. It
 * uses both the bound service and started intents, then checks the broadcasts the Host records,
 * the cache items' statuses and the files on disk. Each test begins with a.cache and b.cache
 * registered, a.cache selected and the recorded broadcasts cleared. Tests that must catch a
 * download midway set server.hold to a CountDownLatch and count it down once the midway state has
 * been checked. goOffline clears the active network so the service's offline paths can be checked.
 */
package com.bridatix.weeknd.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.bridatix.weeknd.aslam.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names used below.
     */
    private static final String CACHE = "com.bridatix.weeknd.demo.AudioCache.";
    /**
     * The Host is given each broadcast action the tests read back through host.broadcasts,
     * host.actions and host.last.
     */
    private final Host host = new Host(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING",
            CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR",
            "com.bridatix.weeknd.demo.AudioCacheSaver.broadcast.SAVED",
            "com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.LOADED",
            "com.bridatix.weeknd.aslam.FileDownloader.broadcast.PROGRESS");
    private WebServer server;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Both names are registered before binding because later tests switch to b.cache and save
        // and reload it.
        for (String name : Arrays.asList("a.cache", "b.cache")) {
            AudioCacheService.registerCache(name, null);
        }
        // 3 * 1024 * 1024 = 3145728 bytes; file lengths and the progress maximum are compared
        // against this size.
        server = new WebServer(new byte[3 * 1024 * 1024]);
        url = server.url("song.mp3");
        // Bound once here; the bound-service test checks that binding again returns this same
        // instance.
        service = bind();
        service.selectCache("a.cache");
        host.settle();
        // Clearing after the selection settles keeps its broadcasts out of each test's expected
        // lists.
        host.broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // onBind returns a ServiceBinder, whose getService gives the service object itself; hence
        // the unchecked cast.
        return ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    private void send(String action, String extra, String value) throws Exception {
        // The action name is CACHE + "action." + action, for example CACHE + "action.DOWNLOAD".
        // Settling afterwards lets the intent's work finish before the caller checks results.
        host.app.startService(new Intent(CACHE + "action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra(extra, value));
        host.settle();
    }

    private void download() throws Exception {
        send("DOWNLOAD", "com.bridatix.weeknd.aslam.extra.FROM_URI", url);
    }

    private void goOffline() {
        // With no active network info, NetworkState.isConnected reports false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void downloadFillsTheCacheShowsProgressAndSavesTheCache() throws Exception {
        // Holding the response keeps the download midway, so the progress notification can be read
        // before it completes.
        server.hold = new CountDownLatch(1);
        assertTrue(service.queueDownload(url, false, false, null));
        host.start();
        host.await(() -> host.actions().contains("PROGRESS"));
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // At least 2097152 of the 3145728 bytes must be reported before the held response is
        // released.
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
        assertEquals(3 * 1024 * 1024, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        server.hold.countDown();
        host.settle();

        List<String> actions = host.actions();
        // The number of PROGRESS broadcasts varies, so they are removed. What remains is three
        // status changes interleaved with DOWNLOADING and DOWNLOADED, then two SAVED broadcasts
        // from the service and the saver.
        actions.removeAll(Collections.singleton("PROGRESS"));
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED", "SAVED"), actions);
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            if (broadcast.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(broadcast.getStringExtra("com.bridatix.weeknd.demo.extra.STATUS"));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(3 * 1024 * 1024, file.length());
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        host.broadcasts.clear();
        // A second request for the same URL is answered as ALREADY_IN_CACHE, and the server still
        // counts one request.
        download();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions());
        assertEquals(1, server.requests.get());

        goOffline();
        // Offline, a new download is refused with false.
        assertFalse(service.queueDownload(server.url("other.mp3"), false, false, null));
    }

    @Test
    public void theCacheIsSavedOnceNoDownloadIsActive() throws Exception {
        download();
        download();
        host.broadcasts.clear();
        // Two further downloads are queued together; SAVED appears twice in all, and only after
        // the last DOWNLOADED, so the cache is saved once both have ended.
        service.queueDownload(server.url("two.mp3"), false, false, null);
        service.queueDownload(server.url("three.mp3"), false, false, null);
        host.settle();
        List<String> actions = host.actions();
        assertEquals(2, Collections.frequency(actions, "DOWNLOADED"));
        assertEquals(2, Collections.frequency(actions, "SAVED"));
        assertTrue(actions.indexOf("SAVED") > actions.lastIndexOf("DOWNLOADED"));
    }

    @Test
    public void aRefusedDownloadEndsInError() throws Exception {
        // The server sends this page as text/html; the error message names that content type and
        // the broadcast carries the URL.
        url = server.url("page.html");
        download();
        assertEquals(CacheStatus.ERROR, service.getCacheItem(url).status);
        Intent error = host.last(CACHE + "broadcast.ERROR");
        assertTrue(error.getStringExtra("com.bridatix.weeknd.aslam.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, error.getStringExtra("com.bridatix.weeknd.demo.extra.FILE"));
    }

    @Test
    public void cancelDownloadEndsARunningDownloadCancelled() throws Exception {
        server.hold = new CountDownLatch(1);
        service.queueDownload(url, false, false, null);
        host.start();
        // Waits until the download is running, cancels it, and runs the host again so the cancel
        // is processed while the response is still held.
        host.await(() -> service.getCacheItem(url).status == CacheStatus.DOWNLOADING);
        service.cancelDownload(url);
        host.start();
        host.await(() -> service.getCacheItem(url).status == CacheStatus.CANCELLED);
        server.hold.countDown();
        // After the held response is released, the item stays CANCELLED and no DOWNLOADED is
        // broadcast.
        host.settle();
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(url).status);
        assertFalse(host.actions().contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        download();
        String path = service.getFilePath(url);
        // Deleting removes the file, broadcasts its path, returns the item to READY and clears
        // keep.
        send("DELETE", "com.bridatix.weeknd.aslam.extra.FROM_URI", url);
        assertFalse(new File(path).exists());
        assertEquals(path, host.last(CACHE + "broadcast.DELETED").getStringExtra("com.bridatix.weeknd.aslam.extra.TO_PATH"));
        assertEquals(CacheStatus.READY, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).keep);

        goOffline();
        // Offline, deleteCache refuses with false.
        assertFalse(service.deleteCache(url));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedLater() throws Exception {
        // ONLY_IF_CHANGED asks for a save only when the map has changed since the last one.
        Intent save = new Intent(CACHE + "action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra("com.bridatix.weeknd.demo.extra.ONLY_IF_CHANGED", true);
        service.updateItem("uri", 7, CacheStatus.QUEUED);
        host.app.startService(save);
        host.start();
        // Advancing the clock 1000 ms on each side of the status change gives the change a time
        // after the running save began. The next only-if-changed save must then still save it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        service.setItemStatus("uri", CacheStatus.ERROR);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        host.settle();
        host.broadcasts.clear();
        host.app.startService(save);
        host.settle();
        assertTrue(host.actions().contains("SAVED"));
    }

    @Test
    public void aSavedCacheLoadsBackInAFreshService() throws Exception {
        // Saves the map under b.cache, ends the service, and loads that file in a newly bound
        // service; the reloaded item keeps its path and DOWNLOADED status.
        download();
        String path = service.getFilePath(url);
        send("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "b.cache");
        assertEquals("b.cache", host.last(CACHE + "broadcast.SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        host.end(service);
        AudioCacheService.registerCache("b.cache", null);
        service = bind();
        send("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "b.cache");
        host.last("com.bridatix.weeknd.demo.AudioCacheLoader.broadcast.LOADED");
        CacheItem item = AudioCacheService.getCache("b.cache").getItem(url);
        assertEquals(path, item.path);
        assertEquals(CacheStatus.DOWNLOADED, item.status);

        host.broadcasts.clear();
        // Loading a file that does not exist yields only an ERROR broadcast.
        send("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "none.cache");
        assertEquals(Arrays.asList("ERROR"), host.actions());
    }

    @Test
    public void selectCacheSwitchesMapsAndMergeAndDeleteTakesInASavedFile() throws Exception {
        // Switching to b.cache hides a's download, and an item added there stays out of a's map.
        // Switching back leaves b.cache saved as an app file.
        download();
        service.selectCache("b.cache");
        host.settle();
        assertFalse(service.containsItem(url));
        service.updateItem("other", 5, CacheStatus.DOWNLOADED);
        service.selectCache("a.cache");
        host.settle();
        assertTrue(service.containsItem(url));
        assertFalse(service.containsItem("other"));
        assertTrue(host.app.getFileStreamPath("b.cache").exists());

        // mergeAndDelete brings b's items into the current map and removes the file. A second
        // call, with the file gone, starts no service.
        service.mergeAndDelete("b.cache");
        host.settle();
        assertTrue(service.containsItem(url));
        assertEquals(5, service.getCacheItem("other").size);
        assertFalse(host.app.getFileStreamPath("b.cache").exists());
        service.mergeAndDelete("b.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // The download is queued for a.cache, but b.cache is selected before it finishes; the
        // result still reaches a.cache's file, with keep set and the full 3 MiB file on disk.
        service.queueDownload(url, false, false, null);
        service.selectCache("b.cache");
        host.settle();
        assertEquals(url, host.last(CACHE + "broadcast.DOWNLOADED").getStringExtra("com.bridatix.weeknd.aslam.extra.FROM_URI"));
        assertFalse(service.containsItem(url));
        CacheItem item = AudioCacheMap.load(host.app, "a.cache").getItem(url);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.keep);
        assertEquals(3 * 1024 * 1024, new File(item.path).length());
    }

    @Test
    public void theBoundServiceReadsAndWritesTheCurrentMap() throws Exception {
        // Binding again returns the same service. The setters below act on the currently selected
        // map.
        assertSame(service, bind());
        service.updateItem("uri", 7, CacheStatus.QUEUED);
        service.setItemSize("uri", 9);
        service.setItemKeep("uri", true);
        service.setItemStatus("uri", CacheStatus.ERROR);
        CacheItem item = service.getCacheItem("uri");
        assertEquals(9, item.size);
        assertTrue(item.keep);
        assertEquals(CacheStatus.ERROR, item.status);
        assertTrue(service.containsItem("uri"));
        assertEquals("uri", service.getItemKey("uri"));
        // The item has a status but no file, so hasCachedFile is false and the path is empty.
        assertFalse(service.hasCachedFile("uri"));
        assertEquals("", service.getFilePath("uri"));
        assertEquals(new File(host.app.getCacheDir(), "audio").getAbsolutePath(), service.getCacheDirectory());
        // Waits for two broadcasts, both of them STATUS_CHANGE.
        host.await(() -> host.broadcasts.size() == 2);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), host.actions());
    }
}

/*
 * Drives the FileDownloader service under Robolectric against a local WebServer that serves a 3
 * MiB body. Host hands each started intent to the service, runs it to the end and records the
 * local broadcasts. Each test checks the broadcast actions by their last dotted segment, the file
 * in the cache folder and, once, the server's request count. The cancel tests set the server's
 * latch so that it holds back the last byte, which keeps the download running until the cancel has
 * been delivered.
 */
package com.bridatix.weeknd.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.bridatix.weeknd.aslam.FileDownloader.broadcast.";
    private static final String EXTRA = "com.bridatix.weeknd.aslam.extra.";
    /**
     * Host only registers for these five actions, so any other broadcast the service sends never
     * appears in actions().
     */
    private final Host host = new Host(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
            BROADCAST + "ERROR", BROADCAST + "CANCELLED");
    /**
     * Only its size matters: file lengths and the PROGRESS byte counts are compared against it.
     */
    private final byte[] body = new byte[3 * 1024 * 1024];
    private WebServer server;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = new WebServer(body);
        folder = host.app.getCacheDir();
    }

    @After
    public void tearDown() {
        // close counts the latch down before stopping, so a handler still holding back the last
        // byte can finish.
        server.close();
    }

    /**
     * The "caller" extra must come back on every broadcast. Listing text/html as unacceptable is
     * what makes page.html end in ERROR.
     */
    private Intent download(String name) {
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url(name))
                .putExtra(EXTRA + "TO_PATH", folder.getPath()).putExtra("caller", "player")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    private Intent cancel(String name, long timestamp) {
        // The action becomes "...FileDownloader.action.CANCEL". With a null name, FROM_URI is
        // still put, but its value is null.
        return new Intent(BROADCAST.replace("broadcast.", "action.CANCEL"), null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", name == null ? null : server.url(name)).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    @Test
    public void aFileDownloadsIntoTheFolderUnderItsNameWithProgress() throws Exception {
        host.app.startService(download("song.mp3"));
        host.settle();
        File file = new File(folder, "song.mp3");
        assertEquals(body.length, file.length());
        // Two PROGRESS broadcasts are expected, and the second is read as the final one.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), host.actions());
        // Index 2 is the second PROGRESS, which reports every byte received and the full total.
        Intent progress = host.broadcasts.get(2);
        assertEquals(body.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), host.broadcasts.get(3).getStringExtra(EXTRA + "TO_PATH"));
        for (Intent broadcast : host.broadcasts) {
            assertEquals("player", broadcast.getStringExtra("caller"));
        }
    }

    @Test
    public void refusedAnswersAndMissingParametersEndInError() throws Exception {
        // There are four starts: one refused by its MIME type, one answered with 404, one without
        // FROM_URI and one with no extras at all. Only the first two broadcast DOWNLOADING before
        // their ERROR.
        host.app.startService(download("page.html"));
        host.app.startService(download("song.missing"));
        Intent noUri = download("song.mp3");
        noUri.removeExtra(EXTRA + "FROM_URI");
        host.app.startService(noUri);
        host.app.startService(new Intent(host.app, FileDownloader.class));
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR", "ERROR"), host.actions());
        assertTrue(host.broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(host.broadcasts.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // Index 4 is the start whose FROM_URI was removed.
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.broadcasts.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(new File(folder, "page.html").exists());
    }

    @Test
    public void withoutOverwriteAFileAlreadyThereIsDownloadedWithoutARequest() throws Exception {
        // The empty file stands in the way. With OVERWRITE false, the start ends in DOWNLOADED
        // alone and the server is never asked.
        assertTrue(new File(folder, "song.mp3").createNewFile());
        host.app.startService(download("song.mp3").putExtra(EXTRA + "OVERWRITE", false));
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADED"), host.actions());
        assertEquals(0, server.requests.get());
    }

    /**
     * Starts a download of song.mp3, sends the cancel while it runs, then lets it end.
     */
    private void cancelWhileDownloading(Intent cancel) throws Exception {
        server.hold = new CountDownLatch(1);
        host.app.startService(download("song.mp3"));
        // start only hands the intent to onStartCommand. The IntentService worker runs the
        // download on its own thread while the test polls.
        host.start();
        host.await(() -> host.actions().contains("PROGRESS"));
        // Host gives this cancel to the same running service instance, while its worker is still
        // blocked on the held-back byte.
        host.app.startService(cancel);
        host.start();
        // Releasing the last byte lets the worker go on, and settle then joins it.
        server.hold.countDown();
        host.settle();
    }

    @Test
    public void aCancelForTheRunningUriEndsItCancelled() throws Exception {
        cancelWhileDownloading(cancel("song.mp3", System.currentTimeMillis()));
        assertFalse(host.actions().contains("DOWNLOADED"));
        // After DOWNLOADING and the first PROGRESS, the next broadcast is CANCELLED, and the
        // partial file is gone.
        assertEquals("CANCELLED", host.actions().get(2));
        assertFalse(new File(folder, "song.mp3").exists());
    }

    @Test
    public void aCancelForAnotherUriLeavesTheDownloadAndOneWithNoExtrasIsAnsweredCancelled() throws Exception {
        cancelWhileDownloading(cancel("other.mp3", System.currentTimeMillis()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), host.actions());

        host.broadcasts.clear();
        // This cancel carries no URI or timestamp, and nothing is downloading, yet it is still
        // answered with a single CANCELLED.
        host.app.startService(new Intent(BROADCAST.replace("broadcast.", "action.CANCEL"), null, host.app, FileDownloader.class));
        host.settle();
        assertEquals(Arrays.asList("CANCELLED"), host.actions());
    }

    /**
     * A fresh service first runs a download with TIMESTAMP 1000 on the test thread. Because
     * song.mp3 already exists and OVERWRITE is false, it ends at once. The broadcasts are then
     * cleared, so that only the reply to the cancel, sent with startId 2, is counted.
     */
    private boolean cancels(String name, long timestamp) {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(download("song.mp3").putExtra(EXTRA + "TIMESTAMP", 1000L).putExtra(EXTRA + "OVERWRITE", false));
        host.broadcasts.clear();
        downloader.onStartCommand(cancel(name, timestamp), 0, 2);
        host.idle();
        return host.actions().contains("CANCELLED");
    }

    @Test
    public void aCancelMustNameTheUriAndNotPredateTheDownload() throws Exception {
        assertTrue(new File(folder, "song.mp3").createNewFile());
        // In order: another URI is refused; 900 predates 1000 and is refused; an empty name,
        // giving a URL ending in "/", is refused; an equal timestamp of 1000 is accepted; a null
        // URI is accepted even at 0.
        assertFalse(cancels("other.mp3", 2000));
        assertFalse(cancels("song.mp3", 900));
        assertFalse(cancels("", 0));
        assertTrue(cancels("song.mp3", 1000));
        assertTrue(cancels(null, 0));
    }
}

/*
 * Runs the same tests against two PlaylistManager IntentService classes, each with its own extra
 * prefix and with the action and broadcast prefix taken from its static getPackagePrefix. Intents
 * go through Host, which runs them to the end and records the five broadcasts. run() reduces each
 * result to the action and STATUS of the last broadcast. Static members such as the current
 * playlist, createLoadIntent and the status queries are reached by reflection, because the class
 * is only known as a Class object. That static current playlist is shared across tests, so setUp
 * replaces it each time.
 */
package com.bridatix.weeknd.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Drives each PlaylistManager with the intents an audio player sends it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * "{0}" labels each run with the manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row is a manager class and the prefix of the extras it reads. The first prefix
        // belongs to a different package from the class's own.
        return Arrays.asList(
                new Object[] {Audioplayer_1586233479_a741975c87_PlaylistManager.class, "com.bridatix.weeknd.music.PlaylistManager.extra."},
                new Object[] {Audioplayer_1586235260_a048cd6a8c_PlaylistManager.class, "com.bridatix.weeknd.aslam.PlaylistManager.extra."});
    }

    private final Class<? extends IntentService> manager;
    private final String extra;
    private final String prefix;
    private final Host host;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String extra) {
        this.manager = manager;
        this.extra = extra;
        // The prefix is used with "action." and "broadcast." appended directly.
        // theStatusQueriesReportTheStoredStatus drops its last character to get the preferences
        // name.
        prefix = ReflectionHelpers.callStaticMethod(manager, "getPackagePrefix");
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @Before
    public void setUp() {
        // The current playlist is static, so without this reset one test's playlist would carry
        // into the next.
        setCurrent(new Playlist("list", "List"));
    }

    private Intent intent(String action, String fileName) {
        // setClass makes startService reach this manager.
        return new Intent(prefix + "action." + action).setClass(host.app, manager).putExtra(extra + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // SAVE_AFTER_EXPANDING makes an expansion go on to save, so it ends in PLAYLIST_SAVED
        // after PLAYLIST_EXPANDED.
        return intent("EXPAND", fileName).putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent createLoadIntent(String fileName) {
        // The manager's own factory is used, so the extras are keyed as that class reads them.
        return ReflectionHelpers.callStaticMethod(manager, "createLoadIntent", from(Context.class, host.app), from(String.class, fileName));
    }

    /**
     * Runs the intent through the manager and gives the last broadcast's action and status.
     */
    private String run(Intent intent) throws Exception {
        host.broadcasts.clear();
        host.app.startService(intent);
        host.settle();
        Intent last = host.broadcasts.get(host.broadcasts.size() - 1);
        // The index into actions matches the one into broadcasts. A missing STATUS reads as null,
        // which gives results such as "PLAYLIST_LOADED null".
        return host.actions().get(host.broadcasts.size() - 1) + " " + last.getStringExtra(extra + "STATUS");
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", from(Playlist.class, playlist));
    }

    private <T> T query(String method) {
        // The queries are declared with a ContextWrapper parameter, and the Application passes as
        // one.
        return ReflectionHelpers.callStaticMethod(manager, method, from(ContextWrapper.class, host.app));
    }

    @Test
    public void loadReadsASavedPlaylistOrTellsWhyNot() throws Exception {
        Playlist saved = new Playlist("saved", "Saved");
        saved.tracks.add(new AudioItem("Title", "Description", "file.mp3", "stream"));
        new Playlist.PlaylistLoader(saved).save(host.app, "saved.json");
        assertEquals("PLAYLIST_LOADED null", run(createLoadIntent("saved.json")));
        assertEquals("saved", host.broadcasts.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals("Title", current().tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, query("readStatus"));

        // A file that does not exist is reported as NOT_FOUND, while an empty name ends in ERROR
        // with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(createLoadIntent("none.json")));
        assertEquals("ERROR ERROR_LOADING", run(createLoadIntent("")));
        File file = host.app.getFileStreamPath("saved.json");
        // Back-dating the file by 60000 ms makes it older than the 30000 ms allowed below, so the
        // load is refused as STALE.
        file.setLastModified(file.lastModified() - 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(createLoadIntent("saved.json").putExtra(extra + "MAX_AGE_MILLISECS", 30000L)));
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        assertEquals("PLAYLIST_SAVED null", run(expand("expanded.json")));
        assertEquals("PLAYLIST_EXPANDED", host.actions().get(0));
        assertEquals("list", current().id);
        // The expanded playlist is the same instance that AudioService holds.
        assertSame(current(), AudioService.playlist);
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)),
                Arrays.asList(current().tracks.get(0).title, current().tracks.get(1).title, current().tracks.get(2).title));
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[1], current().tracks.get(1).file);

        // With the current playlist cleared, the saved expansion loads back with its 3 tracks.
        // Expanding again with none set ends in ERROR_EXPANDING, whereas the first expansion ran
        // with the playlist from setUp.
        setCurrent(null);
        assertEquals("PLAYLIST_LOADED null", run(createLoadIntent("expanded.json")));
        assertEquals(3, current().tracks.size());
        setCurrent(null);
        assertEquals("ERROR ERROR_EXPANDING", run(expand("expanded.json")));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        assertEquals("PLAYLIST_SAVED null", run(intent("SAVE", "list.json")));
        assertEquals("PLAYLIST_LOADED null", run(createLoadIntent("list.json")));
        // An empty file name cannot be saved to and ends in ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "")));
    }

    @Test
    public void anExpansionAskedAfterACancelEndsCancelled() {
        // The service is built directly, not through Host. The CANCEL reaches onStartCommand
        // first, and then the protected onHandleIntent runs the expansion on the test thread. idle
        // delivers the single resulting broadcast.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", from(Intent.class, expand("list.json")));
        host.idle();
        assertEquals(Arrays.asList("ERROR"), host.actions());
        assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(0).getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, query("readStatus"));
    }

    @Test
    public void theStatusQueriesReportTheStoredStatus() {
        // Before anything is stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, query("readStatus"));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // The status is stored as the enum's name under "STATUS". commit writes it
            // synchronously, so the query that follows sees it.
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, query("readStatus"));
            // Only LOADING and EXPANDING count as loading or expanding, only SAVING and EXPANDING
            // count as saving or expanding, and only EXPANDING counts as expanding.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, query("isLoadingOrExpanding"));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, query("isSavingOrExpanding"));
            assertEquals(status == PlaylistStatus.EXPANDING, query("isExpanding"));
        }
    }
}

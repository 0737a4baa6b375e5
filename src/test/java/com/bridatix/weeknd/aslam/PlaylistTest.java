/*
 * Tests Playlist.PlaylistLoader and PlaylistExpander directly, with no service involved. The cases
 * are a save and load round trip of every field, a load of truncated JSON, a loader marked
 * CANCELLED before it loads, and expansion from arrays of unequal length, with and without a
 * cancel.
 */
package com.bridatix.weeknd.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLoaderReadsBackWhatItSavedAndFailsOnAnUnreadableFile() throws Exception {
        Playlist playlist = new Playlist("id", "Name");
        playlist.loop = true;
        playlist.position = 2;
        playlist.folder = "folder";
        playlist.ownerId = "owner";
        playlist.version = 3;
        playlist.tracks.add(new AudioItem("Title", "Description", "", "none"));
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist read = loader.getPlaylist(app);
        // The fields are joined into one string, so a single assert shows every mismatch at once.
        assertEquals("id Name true 2 folder owner 3 Description",
                read.id + " " + read.name + " " + read.loop + " " + read.position + " " + read.folder + " "
                        + read.ownerId + " " + read.version + " " + read.tracks.get(0).description);
        // The loader takes lastModified from the saved file's modification time.
        assertEquals(app.getFileStreamPath("list.json").lastModified(), loader.lastModified);

        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // The JSON is cut short after its first key. load must throw IOException and leave
            // hasFailed true.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void aCancelledLoaderStaysCancelled() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("id", "Name")).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set before loading. load then returns without throwing, and the loader is
        // still CANCELLED.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, "list.json");
        assertTrue(loader.isCancelled());
    }

    @Test
    public void theExpanderAddsATrackPerFileUntilCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
        expander.description = "copied";
        // There are two files but only one title and no descriptions or track types. The second
        // track gets an empty title, hence the two spaces in "A  b.mp3", and the expander's
        // description is carried into the playlist.
        Playlist playlist = expander.expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A"}, new String[0], new String[0]).build();
        assertEquals("id Name copied 2 A  b.mp3", playlist.id + " " + playlist.name + " " + playlist.description + " "
                + playlist.tracks.size() + " " + playlist.tracks.get(0).title + " " + playlist.tracks.get(1).title + " "
                + playlist.tracks.get(1).file);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Name");
        // Cancelling before expand makes it add no track, even though one file is given.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[0], new String[0]).build().tracks.size());
        assertTrue(cancelled.isCancelled());
    }
}

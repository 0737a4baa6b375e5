/*
 * Starts the player activity under Robolectric and checks the playlist manager's first-start and
 * later-start flow through its broadcasts. It also checks the track-info dialog or toast shown
 * when a track is tapped. Other tests cover ColumnGridLayoutManager's column count across screen
 * sizes and orientations, and that the track list releases its adapter when detached. Tag lookups
 * are answered by ShadowMediaMetadataRetriever entries registered before the activity starts.
 */
package com.bridatix.weeknd.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Prefix of the playlist manager's broadcast actions recorded by the Host.
     */
    private static final String MANAGER = Audioplayer_1586235260_a048cd6a8c_PlaylistManager.getPackagePrefix() + "broadcast.";
    private final Host host = new Host(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
            MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");

    @Test
    public void firstStartListsThePlaceholderTracksAndSavesThemForTheNextStart() throws Exception {
        // Clearing the current playlist makes the start go to the app file. The first time there
        // is none, so the playlist is expanded from resources and saved; the second start loads
        // that saved file.
        Audioplayer_1586235260_a048cd6a8c_PlaylistManager.setCurrentPlaylist(null);
        List<String> expected = Arrays.asList("First Track - The first placeholder track",
                "Second Track - The second placeholder track", "Third Track - A track with no file");
        assertEquals(expected, Host.listed(host.startApp()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        assertTrue(host.app.getFileStreamPath(Audioplayer_1586235260_a048cd6a8c.PLAYLIST_FILE).exists());

        Audioplayer_1586235260_a048cd6a8c_PlaylistManager.setCurrentPlaylist(null);
        host.broadcasts.clear();
        assertEquals(expected, Host.listed(host.startApp()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), host.actions());
    }

    @Test
    public void tappingATrackShowsItsTagsOrTellsThatTheyCannotBeRead() throws Exception {
        // The first file gets artist, album and genre tags, and the second makes the retriever
        // throw, so the lookup answers with an UNREADABLE message.
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException("unreadable"));
        Audioplayer_1586235260_a048cd6a8c activity = host.startApp();
        RecyclerView list = activity.findViewById(R.id.track_list);

        list.getChildAt(0).performClick();
        // Idling lets the lookup's background work and its main-thread answer run before the
        // dialog is checked.
        host.idle();
        assertEquals("Title: First Track\nArtist: Artist\nAlbum: Album\nGenre: Genre\nDescription: The first placeholder track",
                infoShown(activity));

        list.getChildAt(1).performClick();
        host.idle();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // An unreadable track shows a toast and no info dialog.
        assertNull(infoShown(activity));

        list.getChildAt(2).performClick();
        // The third track has no file, so its title and description show without a lookup and
        // without idling.
        assertEquals("Title: Third Track\nDescription: A track with no file", infoShown(activity));
    }

    /**
     * The text of info dialog 2 if it shows; progress dialog 3 must be gone.
     */
    private static String infoShown(Audioplayer_1586235260_a048cd6a8c activity) {
        // Every call also asserts that the progress dialog is gone, which holds for all three
        // taps.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        if (info == null || !info.isShowing()) {
            return null;
        }
        // Dismissed so the next tap's dialog is read fresh.
        info.dismiss();
        return ((TextView) info.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Applies the screen qualifiers, starts the activity, and installs a new manager with a base
     * of 3. When reattached is true, the list is detached and added back to check that the count
     * survives reattachment.
     */
    private static int spanCountOn(String qualifiers, boolean reattached) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        RecyclerView list = Robolectric.buildActivity(Audioplayer_1586235260_a048cd6a8c.class).setup().get()
                .findViewById(R.id.track_list);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(list.getContext(), 3);
        list.setLayoutManager(manager);
        if (reattached) {
            ViewGroup parent = (ViewGroup) list.getParent();
            parent.removeView(list);
            parent.addView(list);
        }
        return manager.getSpanCount();
    }

    @Test
    public void onALargeScreenHeldSidewaysTheColumnsKeepTheirUprightWidth() {
        // A large screen held sideways gets 4 columns with or without reattaching; the same screen
        // upright, and a normal screen sideways, keep 3.
        assertEquals(4, spanCountOn("w1600dp-h1200dp-large-land-mdpi", false));
        assertEquals(4, spanCountOn("w1600dp-h1200dp-large-land-mdpi", true));
        assertEquals(3, spanCountOn("w1200dp-h1600dp-large-port-mdpi", false));
        assertEquals(3, spanCountOn("w1600dp-h1200dp-normal-land-mdpi", false));
    }

    @Test
    public void theListLetsGoOfItsAdapterWhenItLeavesTheWindow() throws Exception {
        // The list has an adapter while attached, and removing it from its parent sets the adapter
        // to null.
        RecyclerView list = host.startApp().findViewById(R.id.track_list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}

/*
 * Lists the playlist that the playlist manager loads from PLAYLIST_FILE; on a not-loaded broadcast
 * it instead asks the manager to expand one from resource arrays and save it. Tapping a track
 * cancels any earlier lookup. A track with a file shows progress dialog 3 while TrackLookup reads
 * it, and InfoLookupListener hands the outcome to showTrackResult, which picks ShowTrackInfo or,
 * when an error message was kept, ShowLookupFailure. The info fields are joined into infoText, and
 * dialog 2 is dropped and rebuilt so that it shows the latest text.
 */
package com.bridatix.weeknd.aslam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The audio player: lists its playlist's tracks and shows a track's info when it is tapped.
 */
public class Audioplayer_1586235260_a048cd6a8c extends Activity {
    /**
     * The app file that the playlist is loaded from and saved to.
     */
    static final String PLAYLIST_FILE = "Audioplayer_1586235260_a048cd6a8c.playlist";
    /**
     * Broadcast actions are this prefix plus a result name, matching the filter built in onCreate.
     */
    private static final String BROADCAST_PREFIX = Audioplayer_1586235260_a048cd6a8c_PlaylistManager.getPackagePrefix() + "broadcast.";

    /**
     * Set by InfoLookupListener for the kept message codes and cleared at the start of each
     * request; showTrackResult shows the failure toast only when it is set.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * True once the info of the tapped track is in the fields.
     */
    boolean infoRequested;
    /**
     * Read when dialog 2 is built, so it must be set before that dialog is created.
     */
    private String infoText = "";
    private TrackLookup trackLookup;
    private DetachingRecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action in the filter, loaded or expanded, shows the manager's current
            // playlist.
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // The manager's playlist is read at broadcast time, so this shows whichever
                // playlist the manager holds then.
                showPlaylist(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so an early broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopInfoLookup();
        super.onDestroy();
    }

    /**
     * On first run the playlist comes from the resource arrays, and the manager saves it.
     */
    private void expandPlaylist() {
        // The empty playlist is made current before the expand request, which names the four
        // resource arrays and the file to save to.
        Audioplayer_1586235260_a048cd6a8c_PlaylistManager.setCurrentPlaylist(
                new Playlist("Audioplayer_1586235260_a048cd6a8c", getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1586235260_a048cd6a8c_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The manager saves the expanded playlist to PLAYLIST_FILE, the same file that onCreate
        // asks it to load.
        intent.putExtra(Audioplayer_1586235260_a048cd6a8c_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(final Playlist playlist) {
        final List<AudioItem> tracks = playlist.tracks;
        // A new adapter is set for each loaded or expanded playlist, and it reads the captured
        // track list by position.
        trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
                // Each bind replaces the listener, so a recycled row opens the info for the track
                // it shows now.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestInfo(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });
    }

    /**
     * A track with a file has its tags read behind dialog 3; one without shows its own fields.
     */
    void requestInfo(AudioItem item) {
        // An earlier lookup is cancelled and its error cleared first, so a stale message cannot
        // trigger the failure toast for this track.
        stopInfoLookup();
        errorMessage = null;
        infoRequested = false;
        // Example: a track whose file is "" skips the lookup and dialog 3 and shows its title and
        // description at once.
        if (item.file == null || item.file.length() == 0) {
            new ShowItemInfo(this, item).run();
            return;
        }
        // Dialog 3 is shown before the lookup starts, so cancelling it can stop the lookup.
        showDialog(3);
        trackLookup = new TrackLookup(new InfoLookupListener(this, item));
        trackLookup.execute(item.file);
    }

    void showTrackResult(AudioItem item, TrackLookupResult result) {
        // A result wins over any error message; with neither, nothing is done here.
        if (result != null) {
            new ShowTrackInfo(this, item).onTrackInfo(result.trackInfo);
        } else if (errorMessage != null) {
            new ShowLookupFailure(this).run();
        }
    }

    void stopInfoLookup() {
        if (trackLookup != null) {
            trackLookup.cancel(true);
            // Clearing the field makes a second call, such as one from onDestroy after a cancel,
            // do nothing.
            trackLookup = null;
        }
    }

    /**
     * Puts the info fields, each with its label, into the text of dialog 2; empty ones are left out.
     */
    void updateInfoFields() {
        StringBuilder text = new StringBuilder();
        appendField(text, R.string.info_title, infoTitle);
        appendField(text, R.string.info_artist, infoArtist);
        appendField(text, R.string.info_album, infoAlbum);
        appendField(text, R.string.info_genre, infoGenre);
        appendField(text, R.string.info_comment, infoComment);
        appendField(text, R.string.info_description, infoDescription);
        // trim drops the newline after the last line. Example: title "Song" and an empty artist
        // give one line, the title label, ": " and "Song".
        infoText = text.toString().trim();
    }

    private void appendField(StringBuilder text, int label, String value) {
        // Null and empty values are both skipped, so a blank field adds no label.
        if (value != null && value.length() > 0) {
            text.append(getString(label)).append(": ").append(value).append('\n');
        }
    }

    /**
     * Drops the dialog 2 built before, so the next showDialog(2) builds it with the new text.
     */
    void resetInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is fixed when the dialog is built; showDialog(2) alone reuses an earlier
            // one with its old text.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            // Backing out of the progress dialog cancels the running lookup.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopInfoLookup();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Carries the activity and the tapped item from requestInfo to the lookup's callbacks.
     */
    static final class InfoLookupListener implements TrackLookup.Listener {

        final Audioplayer_1586235260_a048cd6a8c activity;
        final AudioItem item;

        @Override
        public final void onResult(TrackLookupResult result) {
            // Null results are passed on too, so showTrackResult can fall back to the error
            // message.
            activity.showTrackResult(item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // only the messages for codes -3 and UNREADABLE are kept
            switch (code) {
            default:
                return;

            case -3:
            case TrackLookup.UNREADABLE:
                // Overwrites any earlier message, so only the latest -3 or UNREADABLE message is kept.
                activity.errorMessage = message;
                break;
            }
        }

        InfoLookupListener(Audioplayer_1586235260_a048cd6a8c activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Fills the info fields from a track's tags and opens dialog 2 in place of dialog 3.
     */
    static final class ShowTrackInfo implements TrackInfoListener {

        final Audioplayer_1586235260_a048cd6a8c activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes dialog 3 and stops the lookup before the fields are filled and dialog 2 is shown.
            activity.removeDialog(3);
            activity.stopInfoLookup();
            activity.infoTitle = item.title;
            // A null result still opens the dialog, with artist, album and genre blank.
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoGenre = trackInfo.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // The comment is always cleared here; title and description always come from the item, not
            // the lookup.
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateInfoFields();
            // Set before showDialog, so the dialog treats the info as already requested.
            activity.infoRequested = true;
            activity.resetInfoDialog();
            activity.showDialog(2);
        }

        ShowTrackInfo(Audioplayer_1586235260_a048cd6a8c activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Fills the fields of a track that has no file and opens dialog 2.
     */
    static final class ShowItemInfo implements Runnable {

        final Audioplayer_1586235260_a048cd6a8c activity;
        final AudioItem item;

        @Override
        public final void run() {
            // Shows the same dialog as a lookup with no result: title and description from the item,
            // every other field blank.
            activity.removeDialog(3);
            activity.stopInfoLookup();
            // Reset here before the fields are set, whereas the track-info listener resets after
            // updateInfoFields.
            activity.resetInfoDialog();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateInfoFields();
            activity.infoRequested = true;
            activity.showDialog(2);
        }

        ShowItemInfo(Audioplayer_1586235260_a048cd6a8c activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Ends a failed lookup with a toast.
     */
    static final class ShowLookupFailure implements Runnable {

        final Audioplayer_1586235260_a048cd6a8c activity;

        @Override
        public final void run() {
            activity.removeDialog(3);
            // Closes dialog 3 without opening dialog 2.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowLookupFailure(Audioplayer_1586235260_a048cd6a8c activity) {
            this.activity = activity;
        }
    }
}

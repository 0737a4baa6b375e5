package com.bridatix.weeknd.aslam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file or URL off the main thread and answers on the main thread. A
 * cancelled lookup gives no answer.
 */
public class TrackLookup extends AsyncTask<String, Void, TrackLookupResult> {
    public interface Listener {
        void onResult(TrackLookupResult result);

        void onMessage(String message, int code);
    }

    /**
     * The code of a message telling why the source could not be read.
     */
    static final int UNREADABLE = -1;

    private final Listener listener;
    private String failure;

    public TrackLookup(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackLookupResult doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sources[0], new HashMap<String, String>());
            return new TrackLookupResult(new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)));
        } catch (RuntimeException e) {
            failure = e.toString();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackLookupResult result) {
        if (result == null) {
            listener.onMessage(failure, UNREADABLE);
        }
        listener.onResult(result);
    }
}

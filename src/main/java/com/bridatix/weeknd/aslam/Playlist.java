/*
 * Holds a playlist's tracks and playback properties, and moves them to and from a JSON app file or
 * builds them from resource string arrays. PlaylistLoader reads or writes the file through
 * AppFiles. Its volatile state is stepped by start and finish: a task moves from PENDING to
 * RUNNING, and then to DONE or FAILED. A CANCELLED state set from outside survives unless the task
 * fails. PlaylistExpander gathers tracks from parallel arrays and stops early once cancelled;
 * build then copies its fields and tracks into a new Playlist. The expander reuses the loader's
 * State enum for its own task.
 */
package com.bridatix.weeknd.aslam;

import android.content.Context;

import com.bridatix.weeknd.aslam.Playlist.PlaylistLoader.State;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its playback properties.
 */
public class Playlist {
    public String id;
    public String name;
    public int state;
    public boolean loop;
    public boolean randomize;
    public int position;
    public String folder;
    public String description;
    public String ownerId;
    public int version;
    /**
     * Final, so load and build append to it rather than replace it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from an app file, or saves one to it, as JSON.
     */
    public static class PlaylistLoader {
        /**
         * Also serves as the expander's task state.
         */
        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * A manager sets CANCELLED from another thread; a cancelled task keeps that state.
         */
        public volatile State state = State.PENDING;
        /**
         * Taken from the app file's modification time, and only after the text has been read and
         * parsed as JSON, so a failed read leaves the earlier value.
         */
        public long lastModified;
        /**
         * Null after the no-argument constructor until load creates one.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the app has no file of that name.
         */
        public void load(Context context, String fileName) throws IOException {
            // Runs before the try block, so finish in the finally block always follows a started
            // task.
            start();
            // Set true only as the last step, so any exception thrown in between, checked or not,
            // makes finish record FAILED.
            boolean read = false;
            try {
                // Malformed text makes the JSONObject constructor throw JSONException, which is
                // rethrown below as an IOException naming the file.
                JSONObject json = new JSONObject(AppFiles.read(context, fileName));
                lastModified = context.getFileStreamPath(fileName).lastModified();
                // The id is required, since getString throws when it is missing; a missing name
                // becomes null through the null default.
                playlist = new Playlist(json.getString("id"), json.optString("name", null));
                playlist.state = json.optInt("state");
                playlist.loop = json.optBoolean("loop");
                playlist.randomize = json.optBoolean("randomize");
                playlist.position = json.optInt("position");
                playlist.folder = json.optString("folder", null);
                playlist.description = json.optString("description", null);
                playlist.ownerId = json.optString("ownerId", null);
                playlist.version = json.optInt("version");
                // The tracks array is required: getJSONArray throws when it is absent, and the
                // playlist ends FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString without a default gives an empty string for a missing track field.
                    playlist.tracks.add(new AudioItem(track.optString("title"), track.optString("description"),
                            track.optString("file"), track.optString("trackType")));
                }
                read = true;
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist " + fileName, e);
            } finally {
                finish(read);
            }
        }

        /**
         * Returns the playlist given to the constructor or the one load created.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes every field and each track into one JSON object, using the same keys that load
         * reads. org.json's put with a null value drops the key, and load's optString null default
         * reads a dropped key back as null.
         */
        public void save(Context context, String fileName) throws IOException {
            start();
            boolean written = false;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("description", track.description)
                            .put("file", track.file).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("state", playlist.state).put("loop", playlist.loop).put("randomize", playlist.randomize)
                        .put("position", playlist.position).put("folder", playlist.folder)
                        .put("description", playlist.description).put("ownerId", playlist.ownerId)
                        .put("version", playlist.version).put("tracks", tracks);
                AppFiles.write(context, fileName, json.toString());
                written = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(written);
            }
        }

        /**
         * Only a PENDING task becomes RUNNING, so a task cancelled before it starts stays
         * CANCELLED.
         */
        private synchronized void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        /**
         * A failed task ends FAILED; a finished one ends DONE unless it was cancelled meanwhile.
         */
        private synchronized void finish(boolean succeeded) {
            // A failure overrides any state, CANCELLED included.
            if (!succeeded) {
                state = State.FAILED;
            } else if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and name from resource arrays, with the properties copied
     * into its fields.
     */
    public static class PlaylistExpander {
        /**
         * Set by the caller before build, which copies each of them into the new playlist.
         */
        public int state;
        public boolean loop;
        public boolean randomize;
        public int position;
        public String folder;
        public String description;
        public String ownerId;
        public int version;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so the expand loop sees a cancel made on another thread between iterations.
         */
        private volatile State task = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file; a missing title, description or type is empty.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Synchronized on the same monitor as cancel, so the check and the move to RUNNING
            // cannot interleave with a cancel.
            synchronized (this) {
                if (task == State.PENDING) {
                    task = State.RUNNING;
                }
            }
            // The cancel check runs before each track, so a cancel in mid-loop keeps the tracks
            // already added.
            for (int i = 0; i < files.length && task != State.CANCELLED; i++) {
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
            }
            // Only RUNNING becomes DONE, so a task cancelled during the loop stays CANCELLED.
            synchronized (this) {
                if (task == State.RUNNING) {
                    task = State.DONE;
                }
            }
            return this;
        }

        /**
         * With titles of length 2, index 2 gives "" instead of throwing, which lets the shorter
         * arrays pad out the files array.
         */
        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * Can be called in any state; addAll puts the gathered tracks into the playlist's own
         * list, so later expand calls do not change an already built playlist.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.state = state;
            playlist.loop = loop;
            playlist.randomize = randomize;
            playlist.position = position;
            playlist.folder = folder;
            playlist.description = description;
            playlist.ownerId = ownerId;
            playlist.version = version;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Takes effect at the loop's next check, and the end-of-expand step keeps it.
         */
        public synchronized void cancel() {
            task = State.CANCELLED;
        }

        public boolean isCancelled() {
            return task == State.CANCELLED;
        }

        public boolean isPending() {
            return task == State.PENDING;
        }

        public boolean isRunning() {
            return task == State.RUNNING;
        }
    }
}

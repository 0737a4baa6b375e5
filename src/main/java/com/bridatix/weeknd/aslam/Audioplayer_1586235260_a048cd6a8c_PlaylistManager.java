/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each status change is also written to
 * shared preferences, so other components can query progress through the static read methods
 * without binding. onHandleIntent picks the work by action. LOAD reads a file through
 * Playlist.PlaylistLoader, optionally rejecting it by age. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, then optionally saves it. SAVE
 * writes the current playlist. The static currentPlaylist carries results between requests, and
 * CANCEL is acted on in onStartCommand so it can reach a task that is already running.
 */
package com.bridatix.weeknd.aslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586235260_a048cd6a8c_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names, also handed out by getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX = "com.bridatix.weeknd.aslam.Audioplayer_1586235260_a048cd6a8c.PlaylistManager.";
    // Name of the shared preferences file holding the persisted status
    private static final String PREFERENCES_NAME = "com.bridatix.weeknd.aslam.Audioplayer_1586235260_a048cd6a8c.PlaylistManager";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PACKAGE_PREFIX = "com.bridatix.weeknd.aslam.PlaylistManager.";
    // region Intent actions ...
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    /**
     * Package-visible, like the EXPAND extras below, so callers in the package can build expand
     * intents directly; LOAD intents come from createLoadIntent instead.
     */
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    // endregion
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * ERROR carries the status name at the moment of sending, which tells receivers which
     * operation failed or was cancelled.
     */
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    /**
     * Key inside the PREFERENCES_NAME file under which the status enum name is stored.
     */
    private static final String STATUS = "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less disables the age check; when the extra is absent, onHandleIntent
     * uses 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + "extra.STATUS";
    /**
     * Static, so it outlives a single request and is reachable through getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so every later LOAD or EXPAND on this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; onDestroy checks it and
     * broadcastError reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audioplayer_1586235260_a048cd6a8c_PlaylistManager() {
        super("Audioplayer_1586235260_a048cd6a8c_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check, so the file loads whatever
     * its age.
     */
    static Intent createLoadIntent(Context context, String playlist) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586235260_a048cd6a8c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlist);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the read was neither cancelled nor failed and passed
     * the age check; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. If
     * the loader fails or is cancelled without throwing, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so CANCEL and onDestroy can mark this loader
        // cancelled mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Timestamp taken before the read, so the age is measured from the start of
                // loading.
                long loadedAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    if (maxAgeMillisecs > 0) {
                        // A negative age is treated as stale too. Example: with maxAgeMillisecs
                        // 86400000 (24 h), a file whose lastModified is 25 h before loading began
                        // gives STALE and no parse.
                        long age = loadedAt - loader.lastModified;
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // Parsing happens only after the age check passes.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent replaces
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status from any context, so it reflects the last write even after the
     * service has stopped. Enum.valueOf throws IllegalArgumentException if the stored string is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains(STATUS)) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other components choose the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * saveError starts true and is cleared only after the write and the SAVED broadcast. A null
     * playlist, a null or empty filename, or an IOException therefore all end in ERROR_SAVING plus
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveError = true;
        try {
            if (playlist != null) {
                if (filename != null) {
                    if (!("".equals(filename))) {
                        setStatus(PlaylistStatus.SAVING);
                        // Held in the shared loader field; while status is SAVING, onDestroy
                        // leaves this loader alone.
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader == null) {
                            return;
                        }
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        saveError = false;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Sent without a playlist id, so it carries only the status and, if not null, the
            // filename.
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change updates both the field and preferences, keeping the instance and the
     * static queries in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is persisted before setStatus returns.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Reads the status field at call time, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);


    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // region Status query convenience methods ...
    static boolean isExpanding(ContextWrapper context) {
        // These read preferences rather than the instance, so they answer from any context.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    // endregion

    // region ... Service lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every reporting path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled, except while status is SAVING, since the
        // field may then hold the saving loader.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Cancels the expander only when it is pending or running.
        if (!(expander == null || (!expander.isPending() && !expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // endregion

    // region ... Handle async. tasks

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, in arrival order, so LOAD, EXPAND and
        // SAVE never overlap within this service.
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            boolean saveAfterExpanding;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so status queries see the request even if
                // the filename is rejected next.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms (24 hours) only when the extra is absent;
                // createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a CANCEL wins even when a playlist
                // was parsed. A cancelled expander left over from an earlier EXPAND counts too.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader failed without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Copied to a local, so a concurrent setCurrentPlaylist cannot swap the source
                // partway through.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String id = current.id;
                    // Each id defaults to 0 when absent, and all four are passed to
                    // getStringArray, so callers supply every one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources;
                        if (current != null) {
                            resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding, so CANCEL can reach it. Id
                                // and name go into the constructor, and the remaining metadata is
                                // copied just below.
                                expander = new Playlist.PlaylistExpander(current.id, current.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.folder = current.folder;
                                    expander.description = current.description;
                                    expander.ownerId = current.ownerId;
                                    expander.version = current.version;
                                    // expand takes the four arrays in this order, and build yields
                                    // the new playlist that replaces the current one on success.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancellation during expansion discards any built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and EXPANDED
                        // is broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast on the same worker thread and
                        // sends its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    }
                    // Reached when getResources returned null or the expander built nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                // No current playlist to expand, so the error carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; otherwise it
                // switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so CANCEL acts at once on
        // a task running on the worker thread, instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service to stop; onDestroy then repeats the cancellation for a loader
            // or expander that is still pending or running.
            stopSelf();
        }
        // CANCEL is still queued by the superclass; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // endregion
}

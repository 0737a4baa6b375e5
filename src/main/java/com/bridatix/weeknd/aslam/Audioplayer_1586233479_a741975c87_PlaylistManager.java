/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is too old, and keeps the result in the static
 * currentPlaylist. An expand and a save both work on that stored playlist, so they depend on an
 * earlier successful load. Each step records a PlaylistStatus in memory and in SharedPreferences,
 * which lets the static helpers answer status queries from any context. A cancel request is caught
 * in onStartCommand, which raises flags on the running loader or expander.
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

public class Audioplayer_1586233479_a741975c87_PlaylistManager extends IntentService {

	/**
	 * Load, expand and save are dispatched in onHandleIntent. Cancel is acted on in onStartCommand
	 * instead, so it does not wait behind the job it is meant to stop.
	 */
	public static final String ACTION_LOAD = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.bridatix.weeknd.music.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.bridatix.weeknd.music.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bridatix.weeknd.music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bridatix.weeknd.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bridatix.weeknd.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bridatix.weeknd.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.bridatix.weeknd.music.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.bridatix.weeknd.music.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bridatix.weeknd.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT. Receivers
	 * therefore have to register locally.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * This is 86,400,000 ms. It applies only when a load intent lacks the max-age extra;
	 * createLoadIntent always supplies 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; //defaults to 1 day
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * During a load this holds the loader, and savePlaylist replaces it with the saver. Cancelling
	 * therefore affects whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This is static so a playlist loaded by one service instance is still there for later expand
	 * and save intents in the same process.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1586233479_a741975c87_PlaylistManager() {
		super("Audioplayer_1586233479_a741975c87_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
	 * intent is accepted at any age.
	 */
	static Intent createLoadIntent(Context c, String playlistFileName) {	
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1586233479_a741975c87_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);			
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);			
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);	
	}
	
	/**
	 * This reads the persisted status and returns UNKNOWN if no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) { 
			if (prefs.contains(KEY_STATUS)) {
				// valueOf throws if the stored text is not a PlaylistStatus name; writeStatus only
				// ever stores enum names.
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPackagePrefix() {
		return "com.bridatix.weeknd.music.Audioplayer_1586233479_a741975c87.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader field holds the saver, so it is not marked
		// cancelled here. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the file name is checked, so a missing name moves the
				// status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and wins over any result.
					// A playlist that loaded fine is still discarded if cancel arrived meanwhile.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						
						// The status extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						// If the loader failed or was cancelled without throwing, the status is
						// still LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(i);
					} else {
						if (playlist != null) {
							// broadcasts the loaded playlist's file name and id
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				String playlistId = null;
				String fileName = null;
				Playlist playlist = null;
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
				
					// The four resource IDs default to 0, which is never a valid resource ID, so
					// callers must supply all of them for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
			
					// A null file name passes this test, so the save flag is still read.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// This only catches a cancel that arrived before expansion starts. A cancel
					// during expansion is detected through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						
						Resources resources = getResources();
			        	if (resources != null) { 
			        		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
			        		if (expander != null) {
			        			String[] files = resources.getStringArray(filesResId);
			        			String[] titles = resources.getStringArray(titlesResId);
			        			String[] descriptions = resources.getStringArray(descriptionsResId);
			    				String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			
			    				//copy the original playlist's properties to the expander
			    				expander.state = originalPlaylist.state;
			    				expander.loop = originalPlaylist.loop;
			    				expander.randomize = originalPlaylist.randomize;
			    				expander.position = originalPlaylist.position;
			        				
			    				// The playlist is built from the resource arrays together with the
			    				// copied state, loop, randomize and position of the original.
			    				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			        		} else { 
			        			playlist = null;
			        		}
			        	} else { 
			        		playlist = null;
			        	}
			        } else {
			        	playlist = null;
			        }
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							//broadcasts the expanded playlist's id
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving happens after the expanded broadcast. The status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// An expand with no earlier successful load ends here and broadcasts an error
					// with no file name and no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the static playlist. If nothing was loaded it is null, and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so these flags change while onHandleIntent
			// is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again by status. The cancelled flag
				// belongs to this instance, so a newly created service starts with it false.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by super; when onHandleIntent reaches it, nothing is
		// done.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 *  Loads the playlist stored in the indicated file
	 *  
	 *  @param fileName The file name of the playlist to load
	 *  @param maxAgeMillisecs If positive, the playlist is rejected as stale when older than this
	 *  
	 *  @return Playlist if successful and null otherwise
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		
		// The time is taken before the load so the age is measured against when the request began.
		final long now = System.currentTimeMillis();
		long age;
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				playlistFile.load(this, fileName);
		
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {	
					// Worked example: a file modified 2 hours ago with a one-day limit has age
					// 7,200,000, which is accepted. A lastModified in the future gives a negative
					// age, which counts as stale.
					age = now - playlistFile.lastModified;
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation, so it can receive a playlist that is then reported as
					// cancelled.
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
	 *  Saves the playlist to the file indicated by fileName
	 *  
	 *  @param playlist The Playlist object to save
	 *  @param fileName The file name to which the Playlist object should be saved
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		// Any failed precondition or a save exception falls through to the ERROR_SAVING broadcast
		// below. Only a successful save returns early.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as setStatus returns.
				edit.commit();
			}
		}
	}
	
	/*
	 * Sets the current PlaylistManager status and writes it to the Preferences file
	 * 
	 * @param status The current playlist status of the Playlist Manager
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy feeds the broadcast extras and the onDestroy check. The stored copy
		// serves the static status helpers.
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	
	/*
	 * Broadcasts a local Intent notifying that the PlaylistManager is in an error state
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus last recorded, which the caller sets just before
		// calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/*
	 * Broadcasts a local Intent notifying that the current playlist has been saved
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is always added here, because savePlaylist only reaches this call after
		// checking the name is not null or empty.
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}
}

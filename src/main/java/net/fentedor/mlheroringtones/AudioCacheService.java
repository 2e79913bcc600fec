package net.fentedor.mlheroringtones;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import net.fentedor.mlheroringtones.CacheItem.CacheState;
import net.fentedor.mlheroringtones.FileDeleteTask.DeleteCallback;

public class AudioCacheService extends Service implements CacheCallback {
	//Other components
	private final Handler handler = new Handler();
	
	//Cache and save
	private String loadedFile = "";
	/**
	 * Name of the cache to load once the current save finishes; empty when no switch is waiting.
	 */
	private String pendingFile = "";
	/**
	 * Starts with a fresh map; onCreate replaces it only if it is null or the EMPTY instance, and
	 * it is set to null in onDestroy.
	 */
	private CacheCallback cache = new AudioCacheMap();
	
	//Save
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	private String savingFile;
	
	//Load
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	private String loadingFile;
	
	//Download
	private FileDownloaderReceiver downloaderReceiver;
	private StatusListener statusListener;
	
	
	/**
	 * RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument form.
	 * Broadcasts from other apps then cannot reach these receivers.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Skipped while a save of the same name is already running. The whole map goes into the intent
	 * as a parcelable, so cache must be an AudioCacheMap here or the cast throws.
	 */
	private void saveCache(String file_name) {
		if (file_name == null || file_name.length() <= 0 || (cache == null) || file_name.equals(savingFile)) { return; }
		
            	Intent sintent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            	sintent.putExtra("net.fentedor.mlheroringtones.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            	sintent.putExtra("net.fentedor.mlheroringtones.extra.FILENAME", file_name);
            	saving = true;
            	savingFile = file_name;
            	
            	startService(sintent);
		
	}
	
	/**
	 * Get the cache folder path.
	 * @return	The file path as a String.
	 */
	@Override
	public final String getCachePath() {
		// These wrappers return defaults while cache is null, which happens after onDestroy.
		return (cache != null)? cache.getCachePath() : "";
	}
	
	/**
	 * Get a cache item.
	 * @param from_uri	The URI of the item to get.
	 * @return CacheItem
	 */
	@Override
	public final CacheItem getItem(String from_uri) {
		return (cache != null)? cache.getItem(from_uri) : CacheItem.empty();
	}
	
	/**
	 * Sets the index of an item.
	 * @param from_uri The URI of the source.
	 * @param index The index.
	 */
	@Override
	public final void setIndex(String from_uri, int index) {
		if (cache != null) {cache.setIndex(from_uri, index);}
	}
	
	/**
	 * Sets the index and cache state of an item.
	 * @param from_uri The URI of the source.
	 * @param index The index.
	 * @param state The new cache state.
	 */
	@Override
	public final void setIndex(String from_uri, int index, CacheState state) {
		if (cache != null) {cache.setIndex(from_uri, index, state);}
	}
	
	/**
	 * Set the local location of an item.
	 * @param from_uri The URI of the source.
	 * @param to_path The path to save the item.
	 */
	@Override
	public final void setPath(String from_uri, String to_path) {
		if (cache != null) {cache.setPath(from_uri, to_path);}
	}
	
	/**
	 * Update the cache state of an item.
	 * @param from_uri The URI of the source.
	 * @param state The new cache state.
	 */
	@Override
	public final void setState(String from_uri, CacheState state) {
		if (cache != null) {cache.setState(from_uri, state);}
	}
	
	/**
	 * Set the loaded state of an item.
	 * @param from_uri The URI of the source.
	 * @param loaded The loaded state of the file.
	 */
	@Override
	public final void setLoaded(String from_uri, boolean loaded) {
		if (cache != null) {cache.setLoaded(from_uri, loaded);}
	}
	
	/**
	 * Set a callback to be notified whenever any of the item's states change,
	 * in addition to broadcasting updates.
	 * @param listener - An object implementing {@link net.fentedor.mlheroringtones.CacheCallback.StatusListener}.
	 */
	@Override
	public final void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}
	
	/**
	 * Downloads an audio file from the given HTTP URI to the cache.
	 * @param from_uri The HTTP URI to download the file from.
	 * @param overwrite Whether or not to overwrite an existing cache entry.
	 * @param autoplay Whether or not to automatically play an audio cache entry.
	 * @return true if the file is already cached or the download was started, false otherwise.
	 */
	public final boolean download(String from_uri, boolean overwrite, boolean autoplay) {
		if (cache == null || from_uri == null || from_uri.length() <= 0) { return false; }
		// A saved entry is only reused when its file still exists on disk; if the file is gone the
		// URI falls through and is downloaded again to a newly generated path.
		if (!overwrite && cache.isSaved(from_uri)) {
			final String to_path = cache.getPath(from_uri);
			if ((new File(to_path)).exists()) {
				cache.setState(from_uri, CacheState.READY);
				
				//Broadcast
				Intent intent = new Intent();
				intent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", from_uri);
				intent.putExtra("net.fentedor.mlheroringtones.extra.TO_PATH", to_path);
				intent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", autoplay);
				
				sendBroadcast(intent);
				return true;
			}
		}
		
		// Checked after the cache lookup, so an already cached file is still reported while
		// storage is unavailable, but nothing is queued.
		if (!CachePreferences.isAvailable()) { return false; }
		
		//Update cache state.
		cache.setState(from_uri, CacheState.QUEUED);
		
		
		//Make cache directory if necessary.
		(new File(cache.getCachePath())).mkdirs();
		
		
		
		//Acquire unique file name.
		final String to_path = cache.generatePath(from_uri);
		
		//Update cache.
		cache.setPath(from_uri, to_path);
		
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", from_uri);
		// The path is read back from the cache so the downloader writes to exactly the path that
		// was stored.
		intent.putExtra("net.fentedor.mlheroringtones.extra.TO_PATH", cache.getPath(from_uri));
		intent.putExtra("net.fentedor.mlheroringtones.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", autoplay);
		// The downloader is always told not to overwrite; the overwrite argument only decides
		// whether an existing cache entry is reused.
		intent.putExtra("net.fentedor.mlheroringtones.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("net.fentedor.mlheroringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		
		startService(intent);
		return true;
	}
	
	/**
	 * Carries no message; the FILE extra is always an empty string.
	 */
	final void broadcastError() {
		//Broadcast
		Intent intent = new Intent();
		intent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.fentedor.mlheroringtones.extra.FILE", "");
		
		sendBroadcast(intent);
	}
	
	final void broadcastStatus(String from_uri, CacheState state) {
		//Broadcast
		Intent intent = new Intent();
		intent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum name, so receivers have to compare against CacheState
		// names.
		intent.putExtra("net.fentedor.mlheroringtones.extra.STATUS", state.name());
		intent.putExtra("net.fentedor.mlheroringtones.extra.FILE", from_uri);
		
		sendBroadcast(intent);
	}
	
	/**Gets whether or not the cache contains the HTTP URI as source.
	 * 
	 * @param from_uri The URI to check.
	 * @return	A boolean specifying whether or not the cache contains a file.
	 */
	@Override
	public final boolean contains(String from_uri) {
		return (cache != null)? cache.contains(from_uri) : false;
	}
	
	/**
	 * Whether or not a file is saved
	 * @param from_uri The URI to check.
	 * @return	true if the file is flagged as loaded, false otherwise.
	 */
	@Override
	public final boolean isSaved(String from_uri) {
		return (cache != null)? cache.isSaved(from_uri) : false;
	}
	
	/**
	 * The state of the item from a previous download, if any.
	 * @param from_uri	The URI to check.
	 * @return CacheState
	 */
	@Override
	public final CacheState getState(String from_uri) {
		return (cache != null)? cache.getState(from_uri) : CacheState.NONE;
	}
	
	/**
	 * Get the path to a cache item.
	 * @param from_uri	The URI to check.
	 * @return The file path as a String.
	 */
	@Override
	public final String getPath(String from_uri) {
		return (cache != null)? cache.getPath(from_uri) : "";
	}
	
	/**
	 * Gets the file name for a URI.
	 * @param uri A URI string.
	 * @return	The filename as String.
	 */
	@Override
	public final String getFileName(String uri) {
		return (cache != null)? cache.getFileName(uri) : "";
	}
	
	/**
	 * Generate a new path to a file.
	 * @param from_uri	The URI to check.
	 * @return String - A new path for use.
	 */
	@Override
	public final String generatePath(String from_uri) {
		return (cache != null)? cache.generatePath(from_uri) : "";
	}
	
	
	/**
	 * A second request for the name already loading is dropped. Clearing pendingFile after the
	 * start keeps the saver receiver from loading the same file a second time.
	 */
	final void loadCache(String file_name) {
		if (file_name == null || file_name.length() <= 0 || (cache == null) || file_name.equals(loadingFile)) { return; }
		
		Intent lintent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    	lintent.putExtra("net.fentedor.mlheroringtones.extra.FILENAME", file_name);
    	loading = true;
    	loadingFile = file_name;
    	
    	startService(lintent);
    	
    	//Clear pending file if equal.
    	if (file_name.equals(pendingFile)) {
    		pendingFile = "";
    	}
    	
	}
	
	/**
	 * Expects a non-null name, and an empty name does nothing. With no cache loaded the named one
	 * is loaded at once; with a different one loaded, the current cache is saved first and the
	 * requested name waits in pendingFile until the saver receiver reports SAVED, CANCELLED or
	 * ERROR. Selecting the loaded cache again drops any pending switch.
	 */
	public final void selectCache(String cache_name) {
		if (cache_name.length() <= 0) { return; }
		if (loadedFile == null || loadedFile.length() == 0) {
			loadCache(cache_name);
		} else if (!cache_name.equals(loadedFile)) {
			//Save the old cache.
			pendingFile = cache_name;
			saveCache(loadedFile);
		} else {
			pendingFile = "";
		}
	}
	
	/**
	 * Cancels an active download.
	 * @param from_uri The HTTP URI of a download currently in progress to cancel.
	 */
	public final void cancelDownload(String from_uri) {
		if (cache == null || from_uri == null || from_uri.length() <= 0) { return; }
		CacheState state = cache.getState(from_uri);
		
		// Only an item in DOWNLOADING gets a cancel request; queued items and all other states are
		// left unchanged. The CANCELLED state is set later, when the downloader's broadcast
		// reaches FileDownloaderReceiver.
		if (state == CacheState.QUEUED) {
			//Queued downloads are left as they are.
		} else if (state == CacheState.DOWNLOADING) {
			
			//Start the download service in order to cancel the current download if any.
			final Intent intent = new Intent("net.fentedor.mlheroringtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", from_uri);
			
			startService(intent);
		}
		
	}
	
	/**
	 * Deletes the file and resets the state for the URI.
	 * Only works if the item is saved.
	 * @param from_uri The URI for a file in the cache, if any.
	 * @return Whether or not the deletion was started.
	 */
	public final boolean deleteCache(String from_uri) {
		// Returns false when storage is unavailable or the item is not saved, and no state changes
		// in that case.
		if (cache == null || from_uri == null || from_uri.length() <= 0 || !CachePreferences.isAvailable() || !cache.isSaved(from_uri)) { return false; }
		final String path = cache.getPath(from_uri);
		// An empty stored path counts as started, but the state is left as it is.
		if (path == null || path.length() <= 0) { return true; }
		
		// The file is deleted on another thread and the state changes only in the callback; when
		// the file is already missing the state is reset at once. In both cases the entry stays in
		// the map with loaded false and state READY.
		if ((new File(path)).exists()) {
			
			//Delete file on separate thread.
			new FileDeleteTask(new DeleteCallback(){
				@Override
				public final void onResult(boolean success) {
					if (success) {
						//Set state only, don't empty the item - it's still in cache.
						setLoaded(from_uri, false);
						setState(from_uri, CacheState.READY);

						//Send a broadcast
						Intent intent = new Intent();
						intent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.DELETED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", from_uri);
						intent.putExtra("net.fentedor.mlheroringtones.extra.TO_PATH", path);
						
						sendBroadcast(intent);
					} else {
						//Broadcast deletion error
						String error_message = getString(R.string.unable_to_delete_file, path);
						Intent intent = new Intent();
						intent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE", error_message);
						intent.putExtra("net.fentedor.mlheroringtones.extra.FILE", from_uri);
						
						sendBroadcast(intent);
					}
				}
			}).execute(path);
			
		} else {
			//Set state only, don't empty the item - it's still in cache.
			cache.setLoaded(from_uri, false);
			cache.setState(from_uri, CacheState.READY);
		}
		return true;
	}
	
	final void broadcastCancelled(String file_name) {
		//Broadcast
		Intent intent = new Intent();
		intent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.fentedor.mlheroringtones.extra.FILENAME", file_name);
		
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is created for each bind, and each one wraps this same service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	
	
	
	@Override
	public void onCreate() {
		// A new map replaces both null and the EMPTY instance, so the service never runs on the
		// shared empty map.
		if (cache == null || cache == AudioCacheMap.EMPTY) { cache = new AudioCacheMap(); }
		// Every status change is broadcast and also passed to the external listener, if one is
		// set.
		cache.setStatusListener(new StatusListener() {
			
			@Override
			public final void onStatusChanged(String from_uri, CacheState state) {
				broadcastStatus(from_uri, state);
				if (statusListener != null) { statusListener.onStatusChanged(from_uri, state); }
			}
		});
		
		//Initialize download status receiver and add to listeners. Upon destruction, must remove the receivers.
		if (downloaderReceiver == null) {
			IntentFilter downloader_filter = new IntentFilter("net.fentedor.mlheroringtones.FileDownloader.broadcast.DOWNLOADED");
			downloader_filter.addAction("net.fentedor.mlheroringtones.FileDownloader.broadcast.DOWNLOADING");
			downloader_filter.addAction("net.fentedor.mlheroringtones.FileDownloader.broadcast.CANCELLED");
			downloader_filter.addAction("net.fentedor.mlheroringtones.FileDownloader.broadcast.ERROR");
			downloader_filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloader_filter);
			}
		}
		
		//Initialize the saver receiver.
		if (saverReceiver == null) {
			IntentFilter saver_filter = new IntentFilter("net.fentedor.mlheroringtones.AudioCacheSaver.broadcast.SAVED");
			saver_filter.addAction("net.fentedor.mlheroringtones.AudioCacheSaver.broadcast.CANCELLED");
			saver_filter.addAction("net.fentedor.mlheroringtones.AudioCacheSaver.broadcast.ERROR");
			saver_filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saver_filter);
				// The saving and loading flags are reset only when their receiver is first
				// registered.
				saving = false;
				savingFile = "";
			}
		}
		
		//Initialize the loader receiver.
		if (loaderReceiver == null) {
			IntentFilter loader_filter = new IntentFilter("net.fentedor.mlheroringtones.AudioCacheLoader.broadcast.LOADED");
			loader_filter.addAction("net.fentedor.mlheroringtones.AudioCacheLoader.broadcast.CANCELLED");
			loader_filter.addAction("net.fentedor.mlheroringtones.AudioCacheLoader.broadcast.ERROR");
			loader_filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loader_filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		//Clean up the downloader receiver.
		if (downloaderReceiver != null) {
			// The receivers are unregistered before the final save, so this service never receives
			// the result of that save.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		//Clean up the saver receiver.
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		//Clean up the loader receiver.
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		//Save the cache if it exists.
		saveCache(loadedFile);
		
		//Remove callback reference.
		if (cache != null) {cache.setStatusListener(null);}
		// After this, every wrapper method returns its default: an empty string, an empty item,
		// false or NONE.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("net.fentedor.mlheroringtones.AudioCache.action.START")) {
			//Nothing to do when just starting.
		} else if (action.equals("net.fentedor.mlheroringtones.AudioCache.action.SAVE_CACHE")) {
			//Save the calling application's cache.
			String file_name = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FILENAME");
			// With no name given, the default cache file name is used; LOAD_CACHE does the same.
			if (file_name == null || file_name.length() == 0) { file_name = "net.fentedor.mlheroringtones_cache.dat"; }
			
			saveCache(file_name);
			
		} else if (action.equals("net.fentedor.mlheroringtones.AudioCache.action.LOAD_CACHE")) {
			//Load the calling application's cache.
			String file_name = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FILENAME");
			if (file_name == null || file_name.length() == 0) { file_name = "net.fentedor.mlheroringtones_cache.dat"; }
			
			loadCache(file_name);
			
		} else if (action.equals("net.fentedor.mlheroringtones.AudioCache.action.SET_ITEM")) {
			//Setting an item is not handled here.
		} else if (action.equals("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD")) {
			//Download a file.

			String from_uri = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.fentedor.mlheroringtones.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", false);
			
			download(from_uri, overwrite, autoplay);
			
		} else if (action.equals("net.fentedor.mlheroringtones.AudioCache.action.DELETE")) {
			//Delete a cached file.
			String from_uri = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FROM_URI");
			deleteCache(from_uri);
			
		}
		
		
		// The service is not restarted after being killed, so any requests that were still pending
		// are lost.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.fentedor.mlheroringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				//The cache has been saved.
				String file_name = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FILENAME");
				// Results for a name other than savingFile are ignored. Each of the three outcomes
				// then clears the saving state and starts the pending load, so a failed or
				// cancelled save never blocks a cache switch.
				if (file_name != null && file_name.equals(savingFile)) {
					//Send a broadcast
					Intent sintent = new Intent();
					sintent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.SAVED");
					sintent.addCategory(Intent.CATEGORY_DEFAULT);
					sintent.putExtra("net.fentedor.mlheroringtones.extra.FILENAME", file_name);
					
					sendBroadcast(sintent);
					
					//Update statuses.
					saving = false;
					savingFile = "";
					
			        	//Load the pending cache.
			        	if (pendingFile != null && pendingFile.length() > 0) {
			        		loadCache(pendingFile);
			        		pendingFile = "";
			        	}
				}
			} else if ("net.fentedor.mlheroringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				//Saving the cache was cancelled.
				String file_name = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FILENAME");
				if (file_name != null && file_name.equals(savingFile)) {
					broadcastCancelled(file_name);
					saving = false;
					savingFile = "";
					
			        	//Load the pending cache.
			        	if (pendingFile != null && pendingFile.length() > 0) {
			        		loadCache(pendingFile);
			        		pendingFile = "";
			        	}
				}
			} else if ("net.fentedor.mlheroringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				//An error occurred while saving the cache.
				String file_name = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FILENAME");
				if (file_name != null && file_name.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					
			        	//Load the pending cache.
			        	if (pendingFile != null && pendingFile.length() > 0) {
			        		loadCache(pendingFile);
			        		pendingFile = "";
			        	}
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.fentedor.mlheroringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				//The cache has been loaded.
				final String file_name = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FILENAME");
				// Only the result for the file currently being loaded is used; results for any
				// other name are ignored, so a stale load cannot replace the cache.
				if (file_name != null && file_name.equals(loadingFile)) {
					loadedFile = file_name;
					// The loaded map replaces the whole cache object, so the status listener set
					// in onCreate stays on the old map and has to be attached again below, or
					// status changes would stop being broadcast.
					cache = (AudioCacheMap)intent.getParcelableExtra("net.fentedor.mlheroringtones.extra.AUDIO_CACHE");

		        		//Clear the pending file if it is the one just loaded.
		        		if (file_name.equals(pendingFile)) {
		        			pendingFile = "";
		        		}
				        	
				        	cache.setStatusListener(new StatusListener() {
								
								@Override
								public final void onStatusChanged(String from_uri, CacheState state) {
									broadcastStatus(from_uri, state);
									if (statusListener != null) { statusListener.onStatusChanged(from_uri, state); }
								}
							});
		        		
		        		
			        //Send a broadcast
			        	Intent sintent = new Intent();
			        	sintent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.LOADED");
			        	sintent.addCategory(Intent.CATEGORY_DEFAULT);
			        	sintent.putExtra("net.fentedor.mlheroringtones.extra.FILENAME", file_name);
			        	
			        	sendBroadcast(sintent);
			        	
			        	//Update statuses.
			        	loading = false;
			        	loadingFile = "";
				}
			} else if ("net.fentedor.mlheroringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				//Loading the cache was cancelled.
				String file_name = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FILENAME");
				if (file_name != null && file_name.equals(loadingFile)) {
					broadcastCancelled(file_name);
					loading = false;
					loadingFile = "";
				}
			} else if ("net.fentedor.mlheroringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				//An error occurred while loading the cache.
				String file_name = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FILENAME");
				if (file_name != null && file_name.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	

	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.fentedor.mlheroringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				//Update status.
				final String from_uri = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FROM_URI");
				// Downloader broadcasts for URIs the cache does not contain are ignored.
				if (from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
					final String to_path = intent.getStringExtra("net.fentedor.mlheroringtones.extra.TO_PATH");
					cache.setState(from_uri, CacheState.DOWNLOADING);
					
					//Send a broadcast
					Intent sintent = new Intent();
					sintent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.DOWNLOADING");
					sintent.addCategory(Intent.CATEGORY_DEFAULT);
					
					sintent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", from_uri);
					sintent.putExtra("net.fentedor.mlheroringtones.extra.TO_PATH", to_path);
					
					sendBroadcast(sintent);
				}
			}
			
			// Loaded is set before the state so that a status listener already sees the item as
			// loaded.
			if ("net.fentedor.mlheroringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				//Update status.
				final String from_uri = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
					final String to_path = intent.getStringExtra("net.fentedor.mlheroringtones.extra.TO_PATH");
					cache.setLoaded(from_uri, true);
					cache.setState(from_uri, CacheState.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", false);
					
					//Send a broadcast
					Intent sintent = new Intent();
					sintent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.DOWNLOADED");
					sintent.addCategory(Intent.CATEGORY_DEFAULT);
					
					sintent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", from_uri);
					sintent.putExtra("net.fentedor.mlheroringtones.extra.TO_PATH", to_path);
					sintent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", autoplay);
					
					sendBroadcast(sintent);
				}
			} else if ("net.fentedor.mlheroringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
				//Update status.
				final String from_uri = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
					cache.setState(from_uri, CacheState.CANCELLED);
				}
			} else if ("net.fentedor.mlheroringtones.FileDownloader.broadcast.ERROR".equals(action)) {
				//Update status.
				final String from_uri = intent.getStringExtra("net.fentedor.mlheroringtones.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
					cache.setState(from_uri, CacheState.ERROR);
					
					//If there is an error message, rebroadcast it.
					String error_message = intent.getStringExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE");
					// Without a message the generic error broadcast is sent instead.
					if (error_message != null && error_message.length() > 0) {

						
						//Broadcast
						Intent sintent = new Intent();
						sintent.setAction("net.fentedor.mlheroringtones.AudioCache.broadcast.ERROR");
						sintent.addCategory(Intent.CATEGORY_DEFAULT);
						sintent.putExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE", error_message);
						sintent.putExtra("net.fentedor.mlheroringtones.extra.FILE", from_uri);
						
						sendBroadcast(sintent);
						
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
}

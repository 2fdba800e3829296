package com.ixdenix.toquesparawhatsapp;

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

/**
 * Service that implements AudioCacheStore by forwarding every call to the map in cache, and runs
 * the saver, loader and downloader services. Their result broadcasts come back through three
 * receivers and are passed on to the UI as AudioCache broadcasts. Once onDestroy sets cache to
 * null, every forwarding method returns an empty default instead of throwing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Maps between remote URIs and corresponding cache path
	 */
	AudioCacheStore cache = new AudioCacheMap();

	/**
	 * Handler for the service thread
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Filename of the last cache sucessfully loaded
	 */
	String cachedFile = "";
	
	/**
	 *  Filename of cache scheduled for loading once the current cache has been saved ( in {@link #switchCache(String)} )
	 */
	String pendingFile = "";

	/**
	 * Callback implementation for cache listener
	 */
	CacheListener listener;
	
	/**
	 * Broadcast receiver registered during {@link #onCreate()} to receive broadcasts
	 * from {@link FileDownloader} before sending further broadcasts to UI
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Broadcast receiver registered during {@link #onCreate()} to receive broadcasts
	 * from {@link AudioCacheSaver} before sending further broadcasts to UI
	 */
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Broadcast receiver registered during {@link #onCreate()} to receive broadcasts
	 * from {@link AudioCacheLoader} before sending further broadcasts to UI
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Flag indicating that the cache is currently being saved by {@link AudioCacheSaver}
	 */
	boolean saving;
	
	/**
	 * Filename of the cache currently being saved
	 */
	String savingFile;

	/**
	 * Flag indicating that a cache is currently being loaded by {@link AudioCacheLoader}
	 */
	boolean loading;
	
	/**
	 * Filename of the cache currently being loaded
	 */
	String loadingFile;

	
	/**
	 * Register a receiver that only accepts broadcasts sent from within this application.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU on, RECEIVER_NOT_EXPORTED keeps other apps from delivering to these
		// receivers. Older platforms lack that flag, so they use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Start {@link AudioCacheSaver} to save the cache with the specified filename.
	 */
	private void saveCache(String aFilename) {
		// An empty name starts nothing, and neither does a save already running under the same
		// filename. A different filename starts a second saver and replaces savingFile, so the
		// saver receiver then matches only the newer name.
		if (aFilename != null && aFilename.length() > 0 && cache != null && !aFilename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the store to be an AudioCacheMap. Any other AudioCacheStore
			// assigned to cache would throw ClassCastException here.
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME", aFilename);
			// Set before startService so the saver's SAVED, CANCELLED or ERROR reply can be
			// matched against savingFile.
			saving = true;
			savingFile = aFilename;
			startService(intent);
		}
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String uri) {
		if (this.cache != null) {
			return cache.getItem(uri);
		}
		// Reached only while cache is null, after onDestroy.
		return CacheItem.empty();
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#getCacheDirectory()
	 */
	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#setListener(CacheListener)
	 */
	@Override
	public final void setListener(CacheListener aListener) {
		this.listener = aListener;
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#setItemState(java.lang.String, int, CacheState)
	 */
	@Override
	public final void setItemState(String uri, int progress, CacheState state) {
		if (cache != null) {
			cache.setItemState(uri, progress, state);
		}
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#setStatus(java.lang.String, CacheState)
	 */
	@Override
	public final void setStatus(String uri, CacheState state) {
		if (cache != null) {
			cache.setStatus(uri, state);
		}
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#setPath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}

	/**
	 * Broadcast to UI that the specified URI has been downloaded to the specified path
	 */
	final void sendDownloadedBroadcast(String uri, String path, boolean play) {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", uri);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH", path);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", play);
		sendBroadcast(intent);
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#setAvailable(java.lang.String, boolean)
	 */
	@Override
	public final void setAvailable(String uri, boolean available) {
		if (cache != null) {
			cache.setAvailable(uri, available);
		}
	}

	/**
	 * Start {@link FileDownloader} service to retrieve a URI and save it to the cache directory.
	 * 
	 * If the file has already been cached it is not downloaded unless the argument <b>overwrite</b> is true;
	 * instead an ALREADY_IN_CACHE broadcast is sent.
	 * 
	 * @param uri		Remote URI of the file being requested
	 * @param overwrite Overwrite a locally cached file
	 * @param play	  Passed on as the autoplay flag of the resulting broadcast
	 * @return Returns true if the file is already in cache or the downloader has been started, otherwise false
	 */
	public final boolean download(String uri, boolean overwrite, boolean play) {
		boolean alreadyInCache = false;
		if (cache != null && uri != null && uri.length() > 0) {

			// skip if file has already been successfully downloaded
			if (!overwrite && cache.isCached(uri)) {
				String filePath = cache.getPath(uri);
				// An entry marked cached is trusted only if its file is still on disk. Otherwise
				// control falls through and the URI is downloaded again to a new path.
				if (new File(filePath).exists()) {
					cache.setStatus(uri, CacheState.READY);
					alreadyInCache = true;
					Intent intent = new Intent();
					intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", uri);
					intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH", filePath);
					intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", play);
					sendBroadcast(intent);
					// Returns true without starting a downloader. The caller sees the same result
					// as a started download.
					return alreadyInCache;
				}

			}

			// Without writable storage the status is left as it was and false is returned, even for
			// a cached entry whose file is gone.
			if (!ConnectionUtils.isStorageWritable()) {
				return false;
			}
			
			// queue file for download
			cache.setStatus(uri, CacheState.QUEUED);

			// make sure cache directory exists
			new File(cache.getCacheDirectory()).mkdirs();

			// The new path is stored first and then read back with getPath. This way the
			// downloader's TO_PATH and later getPath calls return the same file.
			String newPath = cache.getNewPath(uri);
			cache.setPath(uri, newPath);

			// do download
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", uri);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH", cache.getPath(uri));
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", play);
			// The downloader always gets false here. The overwrite argument only decides whether
			// the already-in-cache check above is skipped.
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.OVERWRITE", false);
			ArrayList<String> unacceptable = new ArrayList<String>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra("com.ixdenix.toquesparawhatsapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(intent);
			return true;
		}

		return false;
	}

	/**
	 * Broadcast an unspecified file error
	 */
	final void sendErrorBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is sent as an empty string, so receivers reading it get "" rather than null.
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Broadcast a STATUS_CHANGE for the specified filename going to the specified state.
	 * After receiving this broadcast a broadcast receiver can use:
	 * {@link AudioCacheStore#getStatus(String)}, {@link AudioCacheStore#getPath(String)} to update the UI.
	 */
	final void sendStatusBroadcast(String filename, CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum name. Renaming a CacheState constant changes what
		// receivers get in STATUS.
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.STATUS", state.name());
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILE", filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast to UI that the specified URI is being downloaded to the specified path
	 */
	final void sendDownloadingBroadcast(String uri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", uri);
		broadcast.putExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH", path);
		sendBroadcast(broadcast);
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#hasItem(java.lang.String)
	 */
	@Override
	public final boolean hasItem(String uri) {
		if (cache != null) {
			return this.cache.hasItem(uri);
		}
		return false;
	}

	/**
	 * Broadcast to UI that the cached file of the specified URI has been deleted
	 */
	final void sendDeletedBroadcast(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", uri);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#isCached(java.lang.String)
	 */
	@Override
	public final boolean isCached(String uri) {
		if (cache != null) {
			return this.cache.isCached(uri);
		}

		return false;
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#getStatus(java.lang.String)
	 */
	@Override
	public final CacheState getStatus(String uri) {
		if (cache != null) {
			return cache.getStatus(uri);
		}
		return CacheState.NONE;
	}


	/**
	 * Broadcast an error message that will be displayed to the user
	 * 
	 * @param filename
	 * @param errorMessage
	 */
	final void sendErrorMessageBroadcast(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILE", filename);
		sendBroadcast(intent);
	}


	/**
	 * Returns the local cache filepath for the specified remote URI.
	 * 
	 * @param uri
	 * @return the local path for the remote file
	 */
	@Override
	public final String getPath(String uri) {
		if (cache != null) {
			return this.cache.getPath(uri);
		}

		return "";
	}

	/**
	 * @see com.ixdenix.toquesparawhatsapp.AudioCacheStore#getTempPath(java.lang.String)
	 */
	@Override
	public final String getTempPath(String uri) {
		if (cache != null) {
			return this.cache.getTempPath(uri);
		}

		return "";
	}

	@Override
	public final String getNewPath(String uri) {
		if (cache != null) {
			return this.cache.getNewPath(uri);
		}

		return "";
	}

	/**
	 * Start {@link AudioCacheLoader} to load the cache with the specified filename.
	 * Called in response to {@link #onStartCommand(Intent, int, int)} with a LOAD_CACHE action
	 */
	final void loadCache(String aFilename) {
		// Same guards as saveCache: an empty name, a null cache or a load already running for this
		// file start nothing. pendingFile is cleared when it names this file, so the saver
		// receiver will not start the same load again.
		if (aFilename != null && aFilename.length() > 0 && cache != null && !aFilename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME", aFilename);
			loading = true;
			loadingFile = aFilename;
			startService(intent);
			if (aFilename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Switch to the cache with the specified filename, saving the current cache first if one is loaded.
	 * @param filename
	 */
	public final void switchCache(String filename) {
		// Three cases. If nothing is loaded yet, the file is loaded at once. For a different file
		// it is deferred until the current one is saved. For the file already loaded, any pending
		// switch is dropped. Example: with cachedFile "a.dat", switchCache("b.dat") sets
		// pendingFile to "b.dat" and saves "a.dat". The saver receiver loads "b.dat" once that
		// save reports back.
		if (filename != null && filename.length() > 0) {
			if (cachedFile == null || cachedFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(cachedFile)) {
				pendingFile = filename;
				// If a save of cachedFile is already running, saveCache does nothing, and
				// pendingFile waits for that save's reply.
				saveCache(cachedFile);
			} else {
				pendingFile = "";
			}
		}
	}

	/**
	 *
	 * @param aFileUri URI of file to cancel
	 */
	public final void cancelDownload(String aFileUri) {
		// Only a DOWNLOADING entry is sent a CANCEL. Any other status, QUEUED included, returns
		// without doing anything. The outcome arrives later as a FileDownloader CANCELLED
		// broadcast.
		if (cache != null && aFileUri != null && aFileUri.length() > 0) {
			CacheState status = cache.getStatus(aFileUri);
			if (status == CacheState.QUEUED) {
				// queued downloads are not cancelled here
			} else if (status == CacheState.DOWNLOADING) {
				// stop file downloader
				Intent i = new Intent("com.ixdenix.toquesparawhatsapp.FileDownloader.action.CANCEL", null, this.getApplicationContext(),
						FileDownloader.class);
				i.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", aFileUri);
				startService(i);
			}
		}
	}

	/**
	 * Deletes the cached file matching the specified URI in a background task, or marks the item as
	 * unavailable if the file no longer exists. Called in response to a DELETE action.
	 * 
	 * @param uri URI of the cached file
	 * @return Returns true if the URI is cached and the storage is writable
	 */
	public final boolean deleteCached(String uri) {
		// The storage must be writable; otherwise false is returned and nothing changes. Once these
		// checks pass, true is returned even when the path is empty or the file is missing.
		if (cache != null && uri != null && uri.length() > 0 && ConnectionUtils.isStorageWritable() && cache.isCached(uri)) {
			String filePath = cache.getPath(uri);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					new FileOpenTask(new PlayCallback(this, uri, filePath)).execute(filePath);
				} else {
					// A cached entry whose file has vanished is marked unavailable, and its status
					// is set to READY.
					cache.setAvailable(uri, false);
					cache.setStatus(uri, CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Broadcast to UI that the cache has been successfully saved to the specified filename
	 * @param filename
	 */
	final void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast to UI that the cache has been successfully loaded from the specified filename
	 * @param filename
	 */
	final void sendLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast to UI that the operation on the specified file has been cancelled
	 * @param filename
	 */
	final void sendCancelledBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast an error for the specified file
	 * @param file
	 */
	final void sendFileErrorBroadcast(String file) {
		Intent intent = new Intent();
		intent.setAction("com.ixdenix.toquesparawhatsapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILE", file);
		sendBroadcast(intent);
	}

	/**
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// The shared EMPTY instance is swapped for a new map, so the listener below is never
		// attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheServiceListener(this));
		// Each receiver is created and registered only if its field is null. onDestroy unregisters
		// them and nulls the fields.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver(this);
			if (null != downloaderReceiver) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.saverReceiver = new AudioCacheSaverReceiver(this);
			if (null != saverReceiver) {
				registerAppReceiver(saverReceiver, filter);
				// The in-flight flags are reset only when the receiver is newly registered.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (null != loaderReceiver) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Receivers go first, so replies from the final save below are not received by this
		// instance. savingFile is cleared before saveCache runs, so the same-name guard cannot
		// block that last save.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			this.saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			this.loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Must run before cache is nulled at the end of this method, because saveCache reads
		// cache. If no cache file was ever loaded, cachedFile is empty and nothing is saved.
		saveCache(cachedFile);
		
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.ixdenix.toquesparawhatsapp.AudioCache.action.START")) {
			// do nothing
		} else if (action.equals("com.ixdenix.toquesparawhatsapp.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE share this default name, so a save and a load without
				// FILENAME use the same file.
				filename = "com.ixdenix.toquesparawhatsapp_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.ixdenix.toquesparawhatsapp.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.ixdenix.toquesparawhatsapp_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.ixdenix.toquesparawhatsapp.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixdenix.toquesparawhatsapp.extra.OVERWRITE", false);
			boolean play = intent.getBooleanExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", false);
			download(uri, overwrite, play);
		} else if (action.equals("com.ixdenix.toquesparawhatsapp.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI");
			deleteCached(uri);
		}

		// If the process is killed, the service is not restarted until the next startService.
		// State held only in memory is then rebuilt from scratch by onCreate.
		return START_NOT_STICKY;
	}

	/**
	 * @see Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind when later clients bind again.
		return true;
	}
}

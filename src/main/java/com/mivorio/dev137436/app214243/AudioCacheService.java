/*
 * Runs an Android service that holds one in-memory audio cache map, writes it to a named file
 * through a saver service, reads it back through a loader service, and sends URIs to a downloader
 * service. Requests arrive through onStartCommand actions or through the bound service's public
 * methods. Results come back as broadcasts to three inner receivers registered in onCreate; these
 * update the map and re-broadcast AudioCache events. Only one cache file is open at a time:
 * queueFile saves the open file, stores the new name in pendingFile, and the saver receiver loads
 * it when the save ends. Every state change in the map is sent as a STATUS_CHANGE broadcast and to
 * the optional listener.
 */
package com.mivorio.dev137436.app214243;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app214243.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheListenerHolder
{
	/**
	 * Name of the file the current map came from. It stays empty until a LOADED reply sets it, and
	 * queueFile compares new requests against it.
	 */
	private String cacheFile = "";
	/**
	 * Name of the load in flight. Loader replies for any other name are ignored, and loadCache
	 * will not start the same name twice while it is set.
	 */
	private String loadingFile;
	/**
	 * Name of the save in flight, matched the same way against saver replies.
	 */
	private String savingFile;
	/**
	 * File asked for by queueFile while a different file is open. It is loaded once the save of
	 * the open file ends, whether that save succeeds, is cancelled or fails.
	 */
	private String pendingFile = "";
	private boolean loading;
	private boolean saving;
	/**
	 * Starts as a new map, is replaced by the map the loader returns, and is set to null in
	 * onDestroy. That is why every delegating method below checks it for null.
	 */
	private CacheListenerHolder cache = new AudioCacheMap();
	private Listener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private final Handler handler = new Handler();

	/**
	 * Handles the three saver outcomes in the same way: a reply matching savingFile clears the
	 * save flags and then starts the pending load if there is one. A queued file is therefore
	 * loaded even when the save of the previous file fails or is cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev137436.app214243.AudioCacheSaver.broadcast.SAVED".equals(action) )
			{
				//saved OK
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
				// A reply for a name other than savingFile is dropped and leaves the flags
				// unchanged.
				if ( fileName != null && fileName.equals(savingFile) )
				{
					broadcastSaved(fileName);
					saving = false;
					savingFile = "";
					//and see if anything is pending?
					if ( pendingFile != null && pendingFile.length() > 0 )
					{
						loadCache(pendingFile);
						// loadCache already clears pendingFile when it starts this name. Clearing
						// it here also covers the case where loadCache skipped the name because it
						// was already loading.
						pendingFile = "";
					}
				}
			}
			else
				if ( "com.mivorio.dev137436.app214243.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
				{
					//cancelled 
					final String fileName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
					if ( fileName != null && fileName.equals(savingFile) )
					{
						notifyCancelled(fileName);
						saving = false;
						savingFile = "";
						//and see if anything is pending?
						if ( pendingFile != null && pendingFile.length() > 0 )
						{
							loadCache(pendingFile);
							pendingFile = "";
						}
					}
				}
				else
					if ( "com.mivorio.dev137436.app214243.AudioCacheSaver.broadcast.ERROR".equals(action) )
					{
						//error
						final String fileName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
						if ( fileName != null && fileName.equals(savingFile) )
						{
							broadcastError();
							saving = false;
							savingFile = "";
							//and see if anything is pending?
							if ( pendingFile != null && pendingFile.length() > 0 )
							{
								loadCache(pendingFile);
								pendingFile = "";
							}
						}
					}
		}
	}

	/**
	 * Handles loader replies. On LOADED it adopts the parcelled map, records its file name and
	 * reattaches the state forwarding. Cancelled or failed loads keep the previous map and
	 * cacheFile and only clear the loading flags; unlike the saver receiver, no pending load is
	 * started here.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev137436.app214243.AudioCacheLoader.broadcast.LOADED".equals(action) )
			{
				//loaded OK
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
				if ( fileName != null && fileName.equals(loadingFile) )
				{
					cacheFile = fileName;
					// The map read from the intent replaces the old one outright. Entries and
					// states of the previous map are not merged into it.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app214243.extra.AUDIO_CACHE");
					if ( fileName.equals(pendingFile) )
					{
						pendingFile = "";
					}
					// The listener attached in onCreate belonged to the replaced map object, so
					// the same forwarding is attached to the new one.
					cache.setListener(new Listener()
					{
						@Override
						public void onStateChanged(String key, CacheState newState)
						{
							broadcastStatus(key, newState);
							if ( listener != null ) listener.onStateChanged(key, newState);
						}
					});
					broadcastLoaded(fileName);
					loading = false;
					loadingFile = "";
				}
			}
			else
				if ( "com.mivorio.dev137436.app214243.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
				{
					//cancelled 
					final String fileName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
					if ( fileName != null && fileName.equals(loadingFile) )
					{
						notifyCancelled(fileName);
						loading = false;
						loadingFile = "";
					}
				}
				else
					if ( "com.mivorio.dev137436.app214243.AudioCacheLoader.broadcast.ERROR".equals(action) )
					{
						//error
						final String fileName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
						if ( fileName != null && fileName.equals(loadingFile) )
						{
							broadcastError();
							loading = false;
							loadingFile = "";
						}
					}
		}
	}

	/**
	 * Maps downloader broadcasts onto entry states keyed by source URI. Events for URIs that are
	 * not in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev137436.app214243.FileDownloader.broadcast.DOWNLOADING".equals(action) )
			{
				//getting data
				final String fromPath = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FROM_URI");
				// A DOWNLOADING reply for a known URI sets its state and re-broadcasts both paths
				// under the AudioCache action.
				if ( fromPath != null && fromPath.length() > 0 && cache.contains(fromPath) )
				{
					final String toPath = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.TO_PATH");
					cache.setState(fromPath, CacheItem.CacheState.DOWNLOADING);
					broadcastDownloading(fromPath, toPath);
				}
			}
			if ( "com.mivorio.dev137436.app214243.FileDownloader.broadcast.DOWNLOADED".equals(action) )
			{
				//finished
				final String fromPath = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FROM_URI");
				if ( fromPath != null && fromPath.length() > 0 && cache.contains(fromPath) )
				{
					final String toPath = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.TO_PATH");
					// setCompleted runs before setState, so the completed flag is already set when
					// the DOWNLOADED state change is forwarded.
					cache.setCompleted(fromPath, true);
					cache.setState(fromPath, CacheItem.CacheState.DOWNLOADED);
					// AUTOPLAY is relayed unchanged from the downloader reply into the DOWNLOADED
					// re-broadcast.
					final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
					broadcastDownloaded(fromPath, toPath, autoPlay);
				}
			}
			else if ( "com.mivorio.dev137436.app214243.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				//cancelled
				final String fromPath = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FROM_URI");
				if ( fromPath != null && fromPath.length() > 0 )
				{
					// Cancellation only changes the entry state; this receiver sends no CANCELLED
					// broadcast of its own.
					if ( cache.contains(fromPath) ) cache.setState(fromPath, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ( "com.mivorio.dev137436.app214243.FileDownloader.broadcast.ERROR".equals(action) )
			{
				//had an error.
				final String fromPath = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FROM_URI");
				if ( fromPath != null && fromPath.length() > 0 )
				{
					if ( !cache.contains(fromPath) ) return;
					cache.setState(fromPath, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
					// If the reply has an error message, the error broadcast carries the URI and
					// the text. Otherwise the generic form with an empty FILE extra is sent.
					if ( errorMessage != null && errorMessage.length() > 0 )
					{
						broadcastError(fromPath, errorMessage);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Sends the whole map as a parcel to the saver service. A name that is already being saved is
	 * not sent again. savingFile is set before startService so the reply can be matched to this
	 * save.
	 */
	private void saveCache(String fileName)
	{
		if ( fileName != null && fileName.length() > 0 && cache != null )
		{
			if ( !fileName.equals(savingFile) )
			{
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				// The cast relies on cache holding an AudioCacheMap, which is both the field's
				// initial value and the type the loader reply is cast to.
				saverIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				saverIntent.putExtra("com.mivorio.dev137436.app214243.extra.FILENAME", fileName);
				saving = true;
				savingFile = fileName;
				startService(saverIntent);
			}
		}
	}

	/**
	 * Starts the loader service for a name unless that same name is already loading. It also
	 * requires a non-null cache, so nothing is loaded after onDestroy has dropped the map.
	 */
	final void loadCache(String fileName)
	{
		if ( fileName != null && fileName.length() > 0 && cache != null )
		{
			if ( !fileName.equals(loadingFile) )
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev137436.app214243.extra.FILENAME", fileName);
				loading = true;
				loadingFile = fileName;
				startService(loaderIntent);
				// Once the pending file has been started directly, it no longer needs to wait for
				// a save reply.
				if ( fileName.equals(pendingFile) ) pendingFile = "";
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get this service through a ServiceBinder and can then call queueFile,
		// download and the delegating getters directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true; //Keep onRebind() usable
	}

	@Override
	public void onCreate()
	{
		//create collection for storing data from entries.
		if ( cache == null || cache == AudioCacheMap.EMPTY ) cache = new AudioCacheMap();
		cache.setListener(new Listener()
		{
			@Override
			public void onStateChanged(String key, CacheState newState)
			{
				//broadcast any updates over broadcast intent.
				broadcastStatus(key, newState);
				//and call listener if registered
				if ( listener != null ) listener.onStateChanged(key, newState);
			}
		});

		// Each receiver is registered at most once per instance. The null checks pair with
		// onDestroy setting the fields back to null after unregistering.
		if ( downloaderReceiver == null )
		{
			//setup listener to receive updates from the downloader service
			IntentFilter filters = new IntentFilter("com.mivorio.dev137436.app214243.FileDownloader.broadcast.DOWNLOADED");
			filters.addAction("com.mivorio.dev137436.app214243.FileDownloader.broadcast.DOWNLOADING");
			filters.addAction("com.mivorio.dev137436.app214243.FileDownloader.broadcast.CANCELLED");
			filters.addAction("com.mivorio.dev137436.app214243.FileDownloader.broadcast.ERROR");
			// With CATEGORY_DEFAULT in the filter, incoming broadcasts match if they carry no
			// category or only that one.
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) registerAppReceiver(downloaderReceiver, filters);
		}

		if ( saverReceiver == null )
		{
			//setup listener to receive updates from the saver service
			IntentFilter filters = new IntentFilter("com.mivorio.dev137436.app214243.AudioCacheSaver.broadcast.SAVED");
			filters.addAction("com.mivorio.dev137436.app214243.AudioCacheSaver.broadcast.CANCELLED");
			filters.addAction("com.mivorio.dev137436.app214243.AudioCacheSaver.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null )
			{
				registerAppReceiver(saverReceiver, filters);
				// Registering resets the save flags, so a new instance starts with no save in
				// flight.
				saving = false;
				savingFile = "";
			}
		}
		if ( loaderReceiver == null )
		{
			//setup listener to receive updates from the loader service
			IntentFilter filters = new IntentFilter("com.mivorio.dev137436.app214243.AudioCacheLoader.broadcast.LOADED");
			filters.addAction("com.mivorio.dev137436.app214243.AudioCacheLoader.broadcast.CANCELLED");
			filters.addAction("com.mivorio.dev137436.app214243.AudioCacheLoader.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null )
			{
				registerAppReceiver(loaderReceiver, filters);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From Tiramisu on, the receiver is registered as not exported, so broadcasts from other apps
	 * do not reach it. Earlier versions register it without that flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * filePath must not be null, because its length is read first. With nothing open, A is loaded
	 * at once. With A open, queueing B sets pendingFile to B and saves A, and the saver receiver
	 * loads B. Queueing A again clears the pending name. If A is already being saved, saveCache
	 * does nothing, but pendingFile is still overwritten, so the last name queued is the one
	 * loaded.
	 */
	public final void queueFile(String filePath)
	{
		//queue a load if it isnt the same as what we already have loaded
		if ( filePath.length() > 0 )
		{	
			if ( cacheFile == null || cacheFile.length() == 0 )
			{
				loadCache(filePath);
			}
			else if ( !filePath.equals(cacheFile) )
			{
				//not the same file, so queue it up to be loaded later, 
				//but first, we need to save the one we have open.
				pendingFile = filePath;
				saveCache(cacheFile);
			}
			else
			{
				//filePath is already loaded
				//so clear the pending queue.
				pendingFile = "";
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if ( "com.mivorio.dev137436.app214243.AudioCache.action.START".equals(action) )
		{

		}
		else if ( "com.mivorio.dev137436.app214243.AudioCache.action.SAVE_CACHE".equals(action) )
		{
			final String intentFile = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name. The
			// LOAD_CACHE branch does the same.
			saveCache(((intentFile == null || intentFile.length() == 0) ? "com.mivorio.dev137436.app214243_cache.dat" : intentFile ));
		}
		else if ( "com.mivorio.dev137436.app214243.AudioCache.action.LOAD_CACHE".equals(action) )
		{
			final String intentFile = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FILENAME");
			loadCache(((intentFile == null || intentFile.length() == 0) ? "com.mivorio.dev137436.app214243_cache.dat" : intentFile ));
		}
		else if ( "com.mivorio.dev137436.app214243.AudioCache.action.SET_ITEM".equals(action) )
		{

		}
		else if ( "com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD".equals(action) )
		{
			// A missing FROM_URI reaches download as null, which returns false without doing
			// anything.
			download(intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev137436.app214243.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false));
		}
		else if ( "com.mivorio.dev137436.app214243.AudioCache.action.DELETE".equals(action) )
		{
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app214243.extra.FROM_URI"));
		}
		// With START_NOT_STICKY the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Unregisters the receivers first, then saves the open map under cacheFile, then detaches the
	 * listener and drops the map. Because savingFile has just been cleared, saveCache does not
	 * skip this name. An empty cacheFile means nothing is written. The SAVED reply to this final
	 * save is no longer received here.
	 */
	@Override
	//save any changes to the cache and unregister receivers.
	public void onDestroy()
	{
		if ( downloaderReceiver != null )
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null )
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if ( loaderReceiver != null )
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(cacheFile);
		if ( cache != null ) cache.setListener((Listener) null);
		cache = null;
	}

	/**
	 * All three ERROR overloads use the same action and differ only in their extras. This one
	 * sends an empty FILE extra.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastError(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileLoaded)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FILENAME", fileLoaded);
		sendBroadcast(intent);
	}


	/**
	 * The state is sent as its enum name, which receivers can turn back into a CacheState with
	 * valueOf.
	 */
	final void broadcastStatus(String forFile, CacheState newState)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.STATUS", newState.name());
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FILE", forFile);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	final void notifyCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	/**
	 * Returns true once a request is accepted, not when the file has arrived. When not overriding
	 * and the entry is cached with its file on disk, the entry becomes READY, ALREADY_IN_CACHE is
	 * broadcast and no download starts. A cached entry whose file is missing falls through to a
	 * fresh download. If storage is unavailable, it returns false before the entry is changed.
	 */
	public final boolean download(final String uri, boolean overrideExisting, boolean autoPlay)
	{
		if ( cache != null && uri != null && uri.length() > 0 )
		{
			if ( !overrideExisting  && cache.isCached(uri) )
			{
				//not overwriting, and we have a cached copy, so we'll re-use it.
				final String path = cache.getPath(uri);
				if ( new File(path).exists() ) 
				{
					cache.setState(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev137436.app214243.extra.TO_PATH", path);
					intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);
					return true;
				}
			}
			if ( CacheSettings.isStorageAvailable() )
			{

				cache.setState(uri, CacheState.QUEUED);
				final File cacheDir = new File(cache.getDirectory());
				// mkdirs also returns false when the directory already exists, so its result is
				// not used as a failure signal.
				cacheDir.mkdirs();

				// A new target path is generated and stored on every download, even for an entry
				// that already had one.
				String toPath = cache.generatePath(uri);
				cache.setPath(uri, toPath);

				Intent serviceIntent = new Intent(this, FileDownloader.class);

				serviceIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", uri);
				serviceIntent.putExtra("com.mivorio.dev137436.app214243.extra.TO_PATH", cache.getPath(uri)); 
				// Tells the downloader to accept audio types and lists text/html as an
				// unacceptable response type.
				serviceIntent.putExtra("com.mivorio.dev137436.app214243.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", autoPlay);
				// OVERWRITE is always sent as false; overrideExisting only decides whether the
				// reuse check above is skipped.
				serviceIntent.putExtra("com.mivorio.dev137436.app214243.extra.OVERWRITE", false);
				ArrayList<String> mimes = new ArrayList<String>();
				mimes.add("text/html");
				serviceIntent.putStringArrayListExtra("com.mivorio.dev137436.app214243.extra.UNACCEPTABLE_MIME_TYPES", mimes);

				startService(serviceIntent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a cancel request only while the entry is DOWNLOADING, so QUEUED entries are not
	 * cancelled here. The downloader's CANCELLED reply then updates the state through
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String uri)
	{
		if ( cache != null && uri != null && uri.length() > 0 )
		{
			final CacheState state = cache.getState(uri);
			if ( state == CacheState.DOWNLOADING )
			{
				//stop it.
				Intent intent = new Intent("com.mivorio.dev137436.app214243.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", uri);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false for bad input, unavailable storage or an entry that is not cached. It returns
	 * true otherwise, including when the path is empty and nothing is done, and while a deletion
	 * is still running in DeleteTask. If the file is already gone, the entry is marked not
	 * completed and READY right away, without a DELETED broadcast.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		if ( cache != null && uri != null && uri.length() > 0 )
		{
			if ( CacheSettings.isStorageAvailable() )
			{
				if ( cache.isCached(uri) )
				{
					final String path = cache.getPath(uri);
					if ( path != null && path.length() > 0 )
					{
						if ( new File(path).exists() ) 
						{
							// The callback reads the cache field when it runs. On success it
							// resets the entry and broadcasts DELETED with both paths; on failure
							// it broadcasts an error whose message includes the path.
							new DeleteTask(new DeleteTask.DeleteCallback()
							{
								@Override
								public void onResult(boolean deleted)
								{
									if ( deleted )
									{
										//now the file is deleted, mark the cache entry as no longer downloaded
										cache.setCompleted(uri, false);
										cache.setState(uri, CacheState.READY);
										broadcastDeleted(uri, path);
									}
									else
									{
										final String errorMessage = getString(R.string.unable_to_delete_file, path);
										broadcastError(uri, errorMessage);
									}
								}
							}).execute(path);
						}
						else
						{
							cache.setCompleted(uri, false);
							cache.setState(uri, CacheState.READY);
						}
					}
				}
				else return false;
			}
			else return false;
		}
		else return false;
		return true;
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * This overload carries only the FILE extra, with no message.
	 */
	final void broadcastError(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214243.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214243.extra.FILE", file);
		sendBroadcast(intent);
	}

	/**
	 * Only one listener is kept: a new one replaces the old, and null removes it.
	 */
	@Override
	public final void setListener(Listener newListener)
	{
		listener = newListener;
	}

	/**
	 * The delegating getters return a neutral value once onDestroy has dropped the map: NONE, an
	 * empty item, an empty string or false.
	 */
	@Override
	public final CacheState getState(String fileName)
	{
		if ( cache != null ) return cache.getState(fileName);
		else return CacheState.NONE;
	}

	@Override
	public final CacheItem getItem(String fileName)
	{
		if ( cache != null ) return cache.getItem(fileName);
		else return CacheItem.empty();
	}

	@Override
	public final String getFileName(String uri)
	{
		if ( cache != null ) return cache.getFileName(uri);
		else return "";
	}

	@Override
	public final boolean contains(String uri)
	{
		if ( cache != null ) return cache.contains(uri);
		else return false;
	}

	@Override
	public final boolean isCached(String uri)
	{
		if ( cache != null ) return cache.isCached(uri);
		else return false;
	}

	@Override
	public final String getPath(String uri)
	{
		if ( cache != null ) return cache.getPath(uri);
		else return "";
	}

	@Override
	public final String getDirectory()
	{
		if ( cache != null ) return cache.getDirectory();
		else return "";
	}

	@Override
	public final String generatePath(String uri)
	{
		if ( cache != null ) return cache.generatePath(uri);
		else return "";
	}

	/**
	 * The delegating setters do nothing once the map has been dropped.
	 */
	@Override
	public final void setProgress(String uri, int progress)
	{
		if ( cache != null ) cache.setProgress(uri, progress);
	}

	@Override
	public final void setProgressState(String uri, int progress, CacheState state)
	{
		if ( cache != null )cache.setProgressState(uri, progress, state);
	}

	@Override
	public final void setState(String uri, CacheState state)
	{
		if ( cache != null ) cache.setState(uri, state);
	}

	@Override
	public final void setPath(String uri, String path)
	{
		if ( cache != null ) cache.setPath(uri, path);
	}

	@Override
	public final void setCompleted(String uri, boolean completed)
	{
		if ( cache != null ) cache.setCompleted(uri, completed);
	}
}

/*
 * Keeps a map of cached audio items keyed by source URI for the currently selected cache file, and
 * answers AudioCacheApi queries from it. Slow work goes to other components: AudioCacheLoader and
 * AudioCacheSaver read and write cache files, FileDownloader fetches items, AudioCacheUpdater
 * records downloads made for a cache that is no longer current, and FileDeleter removes files.
 * Their results come back through LocalBroadcastManager to four inner receivers, registered in
 * onCreate. These receivers update the loading, saving and download-count state and re-broadcast
 * app-facing BROADCAST_* intents. A static registry maps file names to cache maps; startSaver
 * fills it before saving and the loader path reads from it after LOADED. While at least one
 * download is counted, the service stays in the foreground. When the count drops back to zero, a
 * changed cache is saved.
 */
package com.beldero.takbiranmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.beldero.takbiranmp3offline.AudioCacheMap.CacheDeleteListener;
import com.beldero.takbiranmp3offline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi method forwards to the current cache field. When cache is null, which is the
 * case after onDestroy, each returns false, an empty string or an empty item instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Tells two load modes apart by the MERGE_AND_DELETE extra. Merge mode folds another file's
	 * map into the current one and deletes that file. Normal mode completes a loadCache request,
	 * but only when the name matches loadingFileName, so a late result from an older request is
	 * dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					boolean merging = intent.getBooleanExtra("com.beldero.takbiranmp3offline.extra.MERGE_AND_DELETE", false);
					if (merging)
					{
						// Requiring a name different from currentFileName matters because the
						// steps below delete that name's file. This keeps the current cache's own
						// file from being removed.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
						{
							// The map comes from the static registry, not from the intent. If
							// nothing is registered under this name, the broadcast has no effect.
							AudioCacheMap loadedCache = getCache(filename);
							if (loadedCache != null)
							{
								loadedCache.deleteListener = cacheDeleteListener;
								loadedCache.statusListener = cacheStatusListener;
								// The current map's items are added to the loaded map, and the
								// loaded map becomes current. It is registered under
								// currentFileName, not under filename, so the current key now
								// points at the merged data.
								if (loadedCache != cache && cache != null)
									loadedCache.addItems(cache);
								cache = loadedCache;
								registerCache(currentFileName, cache);
								// The merged file is deleted in the background, and the callback
								// ignores the outcome. The name is then recorded as not found in
								// preferences and dropped from the registry, so wasNotFound
								// returns true for it afterwards.
								File f = getFileStreamPath(filename);
								String path = f.getAbsolutePath();
								if (f.exists())
								{
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onDeleteFinished(boolean success) 
										{
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(filename);
								// Moving lastChangeTime forward makes hasUnsavedChanges true, so
								// the next saveIfChanged writes the merged map out under
								// currentFileName.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else
					{
						// Example: loadCache("A") followed by loadCache("B") leaves
						// loadingFileName as "B". A late LOADED for "A" then fails this check and
						// is ignored. For "B", selectCache finds the registered map and adds the
						// previous map's items before switching to it.
						if (filename.equals(loadingFileName))
						{
							selectCache(filename, true);
							if (filename.equals(queuedFileName))
								queuedFileName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Clearing loadingFileName matters because loadCache returns early when asked for
				// the name already in this field. Without the reset, a retry of the same file
				// would be blocked.
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merging = intent.getBooleanExtra("com.beldero.takbiranmp3offline.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is only remembered in preferences and no broadcast
				// goes out. A missing file for a normal load is reported to the app as a generic
				// error.
				if (merging)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merging = intent.getBooleanExtra("com.beldero.takbiranmp3offline.extra.MERGE_AND_DELETE", false);
				// Loader errors during a merge are dropped without any broadcast. Only a failure
				// of the outstanding normal load reaches the app.
				if (!merging)
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results of the single outstanding save. Each of the three outcomes clears
	 * savingFileName, so a new save of the same name is no longer refused. If queuedFileName holds
	 * a name, that load is then started and the field is cleared.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.beldero.takbiranmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					// lastSaveTime takes the time the save started rather than now, so changes
					// made while it ran still count as unsaved. Example: save starts at 1000, a
					// status change at 1500, SAVED at 2000. lastSaveTime becomes 1000, and 1500 >
					// 1000 keeps hasUnsavedChanges true.
					lastSaveTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.beldero.takbiranmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.beldero.takbiranmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receives the results of AudioCacheUpdater, which the downloader receiver starts for
	 * downloads tagged with a cache other than the current one. SAVED may fire the autoplay intent
	 * and always broadcasts DOWNLOADED. All three outcomes change the pending set and the download
	 * counter only when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.beldero.takbiranmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try 
							{
								// A CanceledException only means the caller's autoplay target is
								// gone; the download result is still reported below.
								autoplayIntent.send();
							} 
							catch (PendingIntent.CanceledException e) {}
						}
					}
					
					if (isQueued(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// The counter is clamped at zero, so extra completions cannot push it
						// negative. Reaching zero saves a changed cache and leaves the foreground
						// state; the true argument also removes the notification.
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.beldero.takbiranmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					if (isQueued(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.beldero.takbiranmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					if (isQueued(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * onStartCommand dispatches on these action strings by exact equality.
	 */
	public static final String ACTION_START = "com.beldero.takbiranmp3offline.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.beldero.takbiranmp3offline.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.beldero.takbiranmp3offline.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.beldero.takbiranmp3offline.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.beldero.takbiranmp3offline.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.beldero.takbiranmp3offline.AudioCache.action.DELETE";
	
	/**
	 * Keys for intent extras. EXTRA_FILENAME names a cache file, while EXTRA_FROM_URI and
	 * EXTRA_KEY carry an item's source URI.
	 */
	public static final String EXTRA_FILENAME = "com.beldero.takbiranmp3offline.extra.FILENAME";
	public static final String EXTRA_FILE = "com.beldero.takbiranmp3offline.extra.FILE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.beldero.takbiranmp3offline.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_FROM_URI = "com.beldero.takbiranmp3offline.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.beldero.takbiranmp3offline.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.beldero.takbiranmp3offline.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.beldero.takbiranmp3offline.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.beldero.takbiranmp3offline.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_OVERWRITE = "com.beldero.takbiranmp3offline.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "com.beldero.takbiranmp3offline.extra.STATUS";
	public static final String EXTRA_KEY = "com.beldero.takbiranmp3offline.extra.KEY";
	public static final String EXTRA_PATH = "com.beldero.takbiranmp3offline.extra.PATH";
	
	/**
	 * App-facing events, each sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this process see them.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.beldero.takbiranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.beldero.takbiranmp3offline.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.beldero.takbiranmp3offline.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.beldero.takbiranmp3offline.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_SAVED = "com.beldero.takbiranmp3offline.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.beldero.takbiranmp3offline.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.beldero.takbiranmp3offline.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.beldero.takbiranmp3offline.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.beldero.takbiranmp3offline.AudioCache.broadcast.STATUS_CHANGE";
	
	public static final String EXTRA_ERROR_MESSAGE = "com.beldero.takbiranmp3offline.extra.ERROR_MESSAGE";
	
	/**
	 * Passed as the first constructor argument of every AudioCacheMap this class creates, through
	 * getDefaultCacheSize.
	 */
	public static final int DEFAULT_CACHE_SIZE = 1024;
	
	private static final String APP_PREFERENCES_KEY = "AudioCacheService";
	/**
	 * Preference keys are this prefix plus the file name. Example: file "a.cache" gives the key
	 * "notfound_a.cache".
	 */
	private static final String PREFIX_NOTFOUND = "notfound_";
	
	/**
	 * currentFileName names the file whose map is in cache. loadingFileName and savingFileName
	 * hold the one outstanding load and save, or "" when there is none. These two are null until
	 * onCreate sets them.
	 */
	String currentFileName = "";
	private String loadingFileName;
	private String savingFileName;
	private String queuedFileName = "";
	/**
	 * The map every API call works on. It is replaced by selectCache and by loader merges, and set
	 * to null in onDestroy.
	 */
	AudioCacheMap cache;
	/**
	 * Millisecond times from System.currentTimeMillis, compared only by hasUnsavedChanges.
	 */
	private long lastSaveTime, lastChangeTime, saveStartTime;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheApi.CacheStatusListener statusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of showForegroundNotification calls not yet balanced by a decrement.
	 */
	private int activeDownloadCount;
	/**
	 * URIs with a download started here or reported as DOWNLOADING. The set is reset to null
	 * instead of left empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Every map created or adopted here gets this listener. It turns a map's deletion reports into
	 * DELETED broadcasts, or into ERROR broadcasts carrying a formatted message.
	 */
	private CacheDeleteListener cacheDeleteListener = new CacheDeleteListener() 
	{
		@Override
		public void onDelete(String fromUri, String filePath,
				boolean success) 
		{
			if (success)
			{
				broadcastDeleted(fromUri, filePath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	
	public AudioCacheService()
	{
		// Field initializers run before this body, so cacheDeleteListener is already set here; the
		// status listener is attached later in onCreate.
		cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
	}
	
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Each call raises activeDownloadCount by one; the receivers, or downloadItem when it starts no
	 * download, lower it and leave the foreground state when it reaches zero.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Empty or null keys are ignored, and a null map removes the key. The registry is static and
	 * created on first use, so entries outlive a single service instance; onDestroy nulls the
	 * cache field but leaves the registry entry in place.
	 */
	public static void registerCache(String fileKey, AudioCacheMap newCache)
	{
		if (fileKey == null || fileKey.length() <= 0)
			return;
		if (cacheRegistry == null)
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheRegistry != null)
		{
			if (newCache != null)
				cacheRegistry.put(fileKey, newCache);
			else
				cacheRegistry.remove(fileKey);
		}
	}
	
	/**
	 * Returns false for an empty name or a key never set. Only markNotFound sets these flags to
	 * true.
	 */
	static boolean wasNotFound(Context context, String filename)
	{
		boolean result = false;
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(APP_PREFERENCES_KEY, MODE_PRIVATE);
			if (prefs != null)
			{
				String prefKey = PREFIX_NOTFOUND + filename;
				result = prefs.getBoolean(prefKey, false);
			}
		}
		return result;
	}
	
	/**
	 * The map is registered under the name before the saver starts, so the registry already holds
	 * it when the saver runs. saveStartTime feeds the SAVED handler. A save of a different name
	 * replaces savingFileName, after which only results for the newer name are acted on.
	 */
	private void startSaver(String filename, AudioCacheMap saveCache)
	{
		if (filename == null || filename.length() <= 0)
			return;
		if (saveCache == null)
			return;
		if (filename.equals(savingFileName))
			return; // already saving in the background.
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, saveCache);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFileName = filename;  
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * Returns null for an empty or null key, for an absent entry, or before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCache(String fileKey)
	{
		AudioCacheMap result = null;
		if (fileKey != null && fileKey.length() > 0 && cacheRegistry != null)
		{
			result = cacheRegistry.get(fileKey);
		}
		return result;
	}
	
	/**
	 * apply writes asynchronously, and a later wasNotFound on the same preferences object sees the
	 * value at once.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(APP_PREFERENCES_KEY, MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					String prefKey = PREFIX_NOTFOUND + filename;
					e.putBoolean(prefKey, true);
					e.apply();
				}
			}
		}
	}
	
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	/**
	 * startSaver ignores an empty currentFileName, so nothing is saved before a cache file has
	 * been selected.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, cache);
		}
	}

	final void saveCache(String filename)
	{
		startSaver(filename, cache);
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends an error with an empty EXTRA_FILE and no message extra. Receivers must cope with both
	 * being absent or empty.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastErrorMessage(final String fromUri, final String message)
	{
		// tell the app our error message.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastIntent.putExtra(EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Null-safe membership test on pendingDownloads. It returns false whenever the set has been
	 * reset to null.
	 */
	final boolean isQueued(String fromURI)
	{
		return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
	}
	
	final void broadcastDownloaded(String fromURI, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastAlreadyInCache(String fromURI, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDeleted(String fromURI, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private boolean hasUnsavedChanges()
	{
		// Timestamps in milliseconds: a change at 5000 after a save at 4000 means unsaved;
		// lastSaveTime is set only when the saver reports SAVED, to the time that save started.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Created once and reused for every notification. Callers set the content text and progress,
	 * then build. Its channel id matches the channel onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * If the registry lacks the name, an empty map is created, registered and made current, and a
	 * background load is started to fill it. Otherwise the registered map is adopted: listeners
	 * are reattached because onDestroy clears them. When fromLoad is true, the previous map's
	 * items are added into it.
	 */
	final void selectCache(String newFileName, boolean fromLoad)
	{
		AudioCacheMap loadedCache = getCache(newFileName);
		if (loadedCache == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(newFileName, cache);
			loadCache(newFileName);
		}
		else
		{
			loadedCache.deleteListener = cacheDeleteListener;
			loadedCache.statusListener = cacheStatusListener;
			if (fromLoad && cache != null && loadedCache != cache)
				loadedCache.addItems(cache);
			cache = loadedCache;
		}
		currentFileName = newFileName;
	}
	
	/**
	 * The "already loading" check compares only against the single loadingFileName. A request for
	 * a different name replaces it, so the earlier load's LOADED broadcast is later ignored.
	 */
	final void loadCache(String filename)
	{
		if (filename == null || filename.length() <= 0)
			return;
		if (filename.equals(loadingFileName))
			return; // already loading in the background.
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFileName = filename;
		startService(intent);
		if (filename.equals(queuedFileName))
			queuedFileName = "";
	}
	
	/**
	 * Creates the set on first use. Adding an existing URI leaves it unchanged.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}
	
	@Override
	public final void setItemStatus(String fromUri, Status status) {
		if (cache != null)
			cache.setItemStatus(fromUri, status);
	}

	@Override
	public final boolean containsItem(String fromUri) {
		if (cache != null)
			return cache.contains(fromUri);
		return false;
	}

	@Override
	public final String getItemDirectory(String fromUri) {
		if (cache != null)
			return cache.getFilePath(fromUri);
		return "";
	}

	@Override
	public final String getItemPath(String fromUri) {
		if (cache != null)
			return cache.getItemPath(fromUri);
		return "";
	}

	@Override
	public final void setItemSize(String fromUri, int size) {
		if (cache != null)
			cache.setItemSize(fromUri, size);
	}

	@Override
	public final void setItemSizeAndStatus(String fromUri, int size, Status status) {
		if (cache != null)
			cache.setItemSizeAndStatus(fromUri, size, status);
	}

	@Override
	public final boolean isCached(String fromUri) {
		if (cache != null)
			return cache.isCached(fromUri);
		return false;
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null)
			return cache.getCacheDir();
		return "";
	}

	/**
	 * A plain download with no overwrite and no autoplay; see downloadItem for the counter
	 * handling.
	 */
	public final boolean requestDownload(String fromUri)
	{
		return downloadItem(fromUri, false, false, null);
	}

	/**
	 * Returns true as soon as the item is cached and the network checker reports a connection. The
	 * file removal then runs in the background, and failure is reported later as an ERROR
	 * broadcast with a message. When not connected, nothing is done and false is returned.
	 */
	public final boolean deleteItem(final String fromUri) 
	{
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			if (NetworkChecker.isConnected())
			{
				if (cache.isCached(fromUri))
				{
					result = true;
					final String filePath = cache.getItemPath(fromUri);
					if (filePath != null && filePath.length() > 0)
					{
						final File uriFile = new File(filePath);
						if (uriFile.exists()) // if marked cached but the file is missing, only the cache entry is reset.
						{
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() 
							{
								@Override
								public void onDeleteFinished(boolean success) 
								{
									if (success)
									{
										// After a successful removal, the entry stays in the map
										// but is no longer kept and is back to READY, so a later
										// download can fill it again.
										cache.setItemKept(fromUri, false);
										cache.setItemStatus(fromUri, Status.READY);
										broadcastDeleted(fromUri, filePath);
									}
									else
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
								}
							});
							deleter.execute(filePath);
						}
						else
						{
							cache.setItemKept(fromUri, false);
							cache.setItemStatus(fromUri, Status.READY);
						}
					}
				}
			}
		}
		return result;
	}

	public final void setItemKept(String fromURI, boolean kept)
	{
		if (cache != null)
			cache.setItemKept(fromURI, kept);
	}
	
	/**
	 * The isQueued check comes before the notification, so a repeated request does not raise the
	 * counter. Every path after showForegroundNotification either leaves a download pending, to be
	 * decremented by a receiver, or decrements at once. Example: a cached file that exists raises
	 * the count from 0 to 1 and then returns it to 0, which stops the foreground state.
	 */
	public final boolean downloadItem(final String fromUri, boolean isOverwrite, boolean isAutoplay, PendingIntent autoplayIntent)
	{
		if (isQueued(fromUri))
			return true;  // requested download is already in progress.
		Intent intent;

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		showForegroundNotification(notification);
		
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached entry whose file is missing falls through and is downloaded again.
			if (!isOverwrite && cache.isCached(fromUri))
			{
				String filePath = cache.getItemPath(fromUri);
				File itemFile = new File(filePath);
				if (itemFile.exists())
				{
					cache.setItemStatus(fromUri, Status.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					downloaderReceiver.decrementActiveDownloadCount();
					return true;
				}
			}

			// When not connected, result stays false and the counter is decremented at the end.
			if (NetworkChecker.isConnected())
			{
				cache.setItemStatus(fromUri, Status.QUEUED);
				result = true;
				// The target directory is created first. The new path is stored in the map and
				// read back from it for TO_PATH.
				new File(cache.getCacheDir()).mkdirs();
				String newPath = cache.requestContentPath(fromUri);
				cache.setItemPath(fromUri, newPath);
				intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
				intent.putExtra("com.beldero.takbiranmp3offline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, isAutoplay);
				// Tags the download with the cache that is current now. The downloader receiver
				// compares this tag with currentFileName to notice a switch of cache while the
				// download ran.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				intent.putExtra("com.beldero.takbiranmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> bannedMimeTypes = new ArrayList<String>();
				bannedMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.beldero.takbiranmp3offline.extra.UNACCEPTABLE_MIME_TYPES", bannedMimeTypes);
				
				startService(intent);
				// The URI is added only after the downloader was started, and the receivers remove
				// it on completion, cancellation or error.
				addPendingDownload(fromUri);
			}
		}
		if (!result)
			downloaderReceiver.decrementActiveDownloadCount();
		return result;
	}
	
	public final CacheItem getItem(String fromUri)
	{
		CacheItem result;
		if (cache != null)
			result = cache.getItem(fromUri);
		else
			result = CacheItem.getEmptyItem();
		return result;
	}
	
	/**
	 * Every item status change moves lastChangeTime forward, which makes hasUnsavedChanges true.
	 * It then broadcasts STATUS_CHANGE with the enum name and forwards the change to
	 * statusListener when one is set.
	 */
	private final AudioCacheApi.CacheStatusListener cacheStatusListener = new AudioCacheApi.CacheStatusListener()
	{
		@Override
		public void onStatusChange(String fileName, Status newStatus) 
		{
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, newStatus.name());
			broadcastIntent.putExtra(EXTRA_FILE, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
			if (statusListener != null)
				statusListener.onStatusChange(fileName, newStatus);
		}

	};

	/**
	 * Binding hands out a ServiceBinder around this instance. Returning true from onUnbind asks
	 * the system to call onRebind for later binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Creates a low-importance notification channel on Android O and later, hidden on the lock
	 * screen and without badge, lights or vibration. It replaces a null or EMPTY_CACHE map,
	 * attaches the status listener and registers the four receivers. Each receiver is registered
	 * only if not yet created.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
		{
			final String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			
			notificationManager.createNotificationChannel(channel);
		}
		
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		}
		cache.statusListener = cacheStatusListener;
		
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beldero.takbiranmp3offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.beldero.takbiranmp3offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.beldero.takbiranmp3offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.beldero.takbiranmp3offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.beldero.takbiranmp3offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beldero.takbiranmp3offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.beldero.takbiranmp3offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.beldero.takbiranmp3offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
				broadcastManager.registerReceiver(saverReceiver, filter);
			savingFileName = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
				broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beldero.takbiranmp3offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.beldero.takbiranmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.beldero.takbiranmp3offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so no result reaches this instance afterwards. A changed
	 * cache is then saved. Detaching the listeners stops the map, which may still be held in the
	 * registry, from calling back into this instance.
	 */
	@Override
	public void onDestroy() 
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Applies downloader results only when the download was tagged with the current cache or the
	 * current map contains the URI. Other results are passed to AudioCacheUpdater on DOWNLOADED
	 * only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		private void decrementActiveDownloadCount()
		{
			activeDownloadCount--;
			if (activeDownloadCount <= 0)
			{
				activeDownloadCount = 0;
				saveIfChanged();
				stopForeground(true);
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
			
			// Downloads reported here are added to pendingDownloads even if this instance did not
			// start them, so their completion later finds them as queued.
			if ("com.beldero.takbiranmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) 
			{
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0)
				{
					if (isCurrent || cache.contains(fromURI)) // ignore messages for current/saved cache only 
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				
						cache.setItemStatus(fromURI, Status.DOWNLOADING);
						addPendingDownload(fromURI);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_DOWNLOADING);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
						broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

    		if ("com.beldero.takbiranmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) 
    		{
    			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromURI != null && fromURI.length() > 0)
    			{
    				if (isCurrent || cache.contains(fromURI)) // ignore messages for current/saved cache only 
    				{
    					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    					cache.setItemKept(fromURI, true);
    					cache.setItemStatus(fromURI, Status.DOWNLOADED);

    					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
    					if (autoplay)
    					{
    						final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
    						if (autoplayIntent != null)
    						{
    							try 
    							{
    								autoplayIntent.send();
    							} 
    							catch (PendingIntent.CanceledException e) {}
    						}
    					}
    					
    					// Computed before the URI leaves pendingDownloads, because the removal
    					// would make isQueued false.
    					boolean shouldDecrement = isCurrent || isQueued(fromURI);
    					
    					if (pendingDownloads != null)
    					{
    						pendingDownloads.remove(fromURI);
    						if (pendingDownloads.isEmpty())
    							pendingDownloads = null;
    					}
    					broadcastDownloaded(fromURI, toPath);
    					if (shouldDecrement)
    					{
    						activeDownloadCount--;
    						if (activeDownloadCount <= 0)
    						{
    							activeDownloadCount = 0;
    							saveIfChanged();
    							stopForeground(true);
    						}
    					}
    				}

    				// For a download tagged with another cache file, the original extras plus the
    				// cache name, key and path go to AudioCacheUpdater, which records the item in
    				// that file. Its result returns through AudioCacheUpdaterReceiver. This runs
    				// even when the block above also updated the current map.
    				if (!isCurrent)
    				{
    					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    					if (cacheFileName != null && !cacheFileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty())
    					{
    						Intent updaterIntent = new Intent("com.beldero.takbiranmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    						if (intent != null)
    							updaterIntent.putExtras(intent.getExtras());
    						updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
    						updaterIntent.putExtra(EXTRA_KEY, fromURI);
    						updaterIntent.putExtra(EXTRA_PATH, toPath);
    						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
    					}
    				}
    			}
    		}
    		else if ("com.beldero.takbiranmp3offline.FileDownloader.broadcast.PROGRESS".equals(action))
    		{
    			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromURI != null && fromURI.length() > 0)
    			{
    				if (isCurrent || cache.contains(fromURI)) // ignore messages for current/saved cache only 
    				{
    					// The notification text is the last path segment after '/' or '\'.
    					// Example: "/data/cache/a.mp3" gives "a.mp3". Both byte counts are cast to
    					// int for setProgress, so values above Integer.MAX_VALUE do not fit.
    					long progress = intent.getLongExtra("com.beldero.takbiranmp3offline.extra.PROGRESS_BYTES", 0);
    					long max = intent.getLongExtra("com.beldero.takbiranmp3offline.extra.TOTAL_BYTES", 0);
    					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    					if (toPath == null)
    						toPath = "";
    					String fileName = toPath;
    					int index = fileName.lastIndexOf('/');
    					if (index < 0)
    						index = fileName.lastIndexOf('\\');
    					if (index >= 0)
    						fileName = fileName.substring(index + 1);
    					final Notification notification = getNotificationBuilder()
    						.setContentText(fileName)
    						.setProgress((int) max, (int) progress, false)
    						.build();
    					notificationManager.notify(R.id.audio_download_notification, notification);
    				}
    			}
    		}
    		else if ("com.beldero.takbiranmp3offline.FileDownloader.broadcast.CANCELLED".equals(action))
    		{
    			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromURI != null && fromURI.length() > 0)
    			{
    				if (isCurrent || cache.contains(fromURI)) // ignore messages for current/saved cache only 
    				{
    					cache.setItemStatus(fromURI, Status.CANCELLED);
    					// The status is set to CANCELLED for any matching URI. The pending set and
    					// the counter change only for downloads of the current cache or ones still
    					// queued.
    					if (isCurrent || isQueued(fromURI))
    					{
    						if (pendingDownloads != null)
    						{
    							pendingDownloads.remove(fromURI);
    							if (pendingDownloads.isEmpty())
    								pendingDownloads = null;
    						}
    						decrementActiveDownloadCount();
    					}
    				}
    			}
    		}
    		else if ("com.beldero.takbiranmp3offline.FileDownloader.broadcast.ERROR".equals(action))
    		{
    			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
    			if (fromURI != null && fromURI.length() > 0)
    			{
    				if (isCurrent || cache.contains(fromURI)) // ignore messages for current/saved cache only 
    				{
    					cache.setItemStatus(fromURI, Status.ERROR);

    					// With no message extra, a generic error is broadcast. Otherwise the
    					// message goes out with the URI as EXTRA_FILE.
    					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
    					if (errorMessage == null || errorMessage.length() <= 0)  // no error message
    					{
    						// tell the app we have an error
    						broadcastError();
    					}
    					else
    					{
    						// tell the app our error message.
    						broadcastErrorMessage(fromURI, errorMessage);
    					}
    					if (isCurrent || isQueued(fromURI))
    					{
    						if (pendingDownloads != null)
    						{
    							pendingDownloads.remove(fromURI);
    							if (pendingDownloads.isEmpty())
    								pendingDownloads = null;
    						}
    						decrementActiveDownloadCount();
    					}
    				}
    			}
    		}
		}
	}

	/**
	 * Save and load requests with an empty name fall back to currentFileName. With ONLY_IF_CHANGED
	 * false, a save always runs; with true, it runs only when hasUnsavedChanges holds. Example:
	 * true with lastChangeTime 900 and lastSaveTime 1000 skips the save. START_NOT_STICKY means
	 * the system does not restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		boolean shouldSave;
		String action = intent.getAction();

		// Starting the service is the whole effect; onCreate has already registered the receivers
		// and prepared the map.
		if (action.equals(ACTION_START)) 
		{
			// start cache service.
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String requestedFileName = intent.getStringExtra(EXTRA_FILENAME);
			if (requestedFileName == null || requestedFileName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
					requestedFileName = currentFileName;
			}
			shouldSave = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			shouldSave = !shouldSave || hasUnsavedChanges();
			if (shouldSave)
				saveCache(requestedFileName);
		} 
		else if (action.equals(ACTION_LOAD_CACHE)) 
		{
			String requestedFileName = intent.getStringExtra(EXTRA_FILENAME);
			if (requestedFileName == null || requestedFileName.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
					requestedFileName = currentFileName;
			}
			loadCache(requestedFileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// The status extra must be the exact name of a Status constant, as sent by the
			// STATUS_CHANGE broadcast.
			setItemStatus(intent.getStringExtra(EXTRA_FROM_URI), Status.valueOf(intent.getStringExtra(EXTRA_STATUS)));
		}
		else if (action.equals(ACTION_DOWNLOAD)) 
		{
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			boolean isOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean shouldAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			downloadItem(fromURI, isOverwrite, shouldAutoplay, autoPlay);
		} 
		else if (action.equals(ACTION_DELETE)) 
		{
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromURI);
		}

		return START_NOT_STICKY; 
	}
}

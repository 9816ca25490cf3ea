/*
 * Runs on an IntentService worker thread as a foreground service. It takes a file name, a key and
 * a path from the intent, updates that file's map, and writes the map straight back with
 * AudioCacheSaver.write. In FileDownloaderTest, a download asked for while first was current ends
 * after second is loaded, and first is later found with the item downloaded.
 */
package com.beldero.takbiranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldero.takbiranmp3offline.CacheItem.Status;

import java.io.File;

/**
 * Records a finished download in a cache file that is no longer the service's current one.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "SAVED";
		try
		{
			// The registered map if there is one, else the file's, else a new one.
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
				cache = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			// setItemPath creates the item when the map lacks it, so the next two calls always
			// find it.
			cache.setItemPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			cache.setItemKept(key, true);
			cache.setItemStatus(key, Status.DOWNLOADED);
			AudioCacheSaver.write(cache, file);
		}
		catch (Exception e)
		{
			// Any failure, from reading a broken file to writing, gives ERROR, and the map is not
			// saved.
			result = "ERROR";
		}
		// Carries the key, the path and the autoplay extras back with the rest.
		Intent broadcastIntent = new Intent("com.beldero.takbiranmp3offline.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}

/*
 * Runs on an IntentService worker thread as a foreground service. It looks up the map
 * AudioCacheService has registered under the intent's file name, serializes it into that file of
 * the app's files folder, and sends a local broadcast whose action ends in SAVED or ERROR, with
 * the file name. Its static helpers are shared: AudioCacheUpdater uses write for its own file and
 * showForegroundNotification in its onCreate.
 */
package com.beldero.takbiranmp3offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under a file name to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each shows itself in
	 * the cache service's notification channel.
	 */
	static void showForegroundNotification(Service service)
	{
		// Both services use notification id 1 and the audio_cache channel, which
		// AudioCacheServiceTest finds named Audio downloads.
		service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	static void write(AudioCacheMap cache, File file) throws IOException
	{
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try
		{
			// Holds the map's own monitor, the one its synchronized methods take, so no setter can
			// change the map mid-write.
			synchronized (cache)
			{
				out.writeObject(cache);
			}
		}
		finally
		{
			out.close();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// A name with no registered map, or an IOException while writing, is reported as ERROR.
		String result = "ERROR";
		try
		{
			if (cache != null)
			{
				write(cache, getFileStreamPath(filename));
				result = "SAVED";
			}
		}
		catch (IOException e) {}
		Intent broadcastIntent = new Intent("com.beldero.takbiranmp3offline.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}

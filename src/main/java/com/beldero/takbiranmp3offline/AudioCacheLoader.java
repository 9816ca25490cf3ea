/*
 * Runs on an IntentService worker thread. It takes a file name from the intent, deserializes the
 * AudioCacheMap stored in that file of the app's files folder, and hands it to
 * AudioCacheService.registerCache. Whatever the outcome, it then sends a local broadcast whose
 * action ends in LOADED, ERROR or FILE_NOT_FOUND. The broadcast carries the file name and the
 * merge-and-delete flag along unchanged.
 */
package com.beldero.takbiranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache file of the app's files folder and registers its map under the file name.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_MERGE_AND_DELETE = "com.beldero.takbiranmp3offline.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Reads back the single object that AudioCacheSaver.write stores. The stream is closed even
	 * when reading or the cast throws, so a file holding anything else fails here.
	 */
	static AudioCacheMap read(File file) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try
		{
			return (AudioCacheMap) in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		// A file that exists but that AudioCacheService.wasNotFound reports for this name is also
		// answered as FILE_NOT_FOUND.
		if (file.exists() && !AudioCacheService.wasNotFound(this, filename))
		{
			try
			{
				AudioCacheService.registerCache(filename, read(file));
				result = "LOADED";
			}
			catch (Exception e)
			{
				// Any failure, including an unreadable or foreign file, ends as ERROR, and no map
				// is registered.
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("com.beldero.takbiranmp3offline.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The flag defaults to false when the request lacks it.
		broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}

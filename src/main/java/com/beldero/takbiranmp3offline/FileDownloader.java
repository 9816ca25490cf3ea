/*
 * Each intent is handled on the worker thread in turn. The handler opens the from-URI, checks the
 * HTTP code and the content type, streams the body into a .part file beside the target, and
 * renames it into place. Each broadcast is built by answer, so it carries the request's own
 * extras. The stopped flag, written by onDestroy, is the only link between stopping the service
 * and the read loop.
 */
package com.beldero.takbiranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the URL of each intent it is started with into a file, one at a time, and tells how it
 * goes through local broadcasts. Stopping the service ends the transfer under way at its next
 * part.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST = "com.beldero.takbiranmp3offline.FileDownloader.broadcast.";

	/**
	 * volatile so the worker loop sees the write that onDestroy makes on the main thread.
	 */
	private volatile boolean stopped;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onDestroy()
	{
		// Set before the superclass shuts the service down, so an onHandleIntent still running
		// leaves its read loop at the next part.
		stopped = true;
		super.onDestroy();
	}

	/**
	 * A broadcast of the given kind, carrying every extra the download was started with.
	 */
	private Intent answer(String kind, Intent request)
	{
		Intent broadcastIntent = new Intent(BROADCAST + kind);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		return broadcastIntent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Data goes to the .part file first, so the target path only ever receives a complete
		// transfer; a failure deletes the part and leaves the target as it was.
		File part = new File(file.getPath() + ".part");
		// DOWNLOADING goes out before connecting, so even a refused connection is preceded by it.
		broadcastManager.sendBroadcast(answer("DOWNLOADING", intent));
		String message;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.beldero.takbiranmp3offline.extra.ACCEPT_HEADER"));
			// Anything but 200 fails, even other 2xx codes. The message carries the code and the
			// reason, for example HTTP 404 Not Found.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> bannedMimeTypes = intent.getStringArrayListExtra("com.beldero.takbiranmp3offline.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameter is compared, so text/html; charset=utf-8 is
			// checked as text/html. Without a type header or a banned list, nothing is rejected.
			if (type != null && bannedMimeTypes != null && bannedMimeTypes.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type);
			// getContentLength is -1 when the server gives no length, and that value is sent as
			// the total as it is.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				// stopped is tested before each read, so stopping ends the loop at the next
				// 8192-byte part at the latest.
				for (int count; !stopped && (count = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, count);
					done += count;
					// One PROGRESS broadcast per read, carrying the bytes so far and the total.
					Intent progress = answer("PROGRESS", intent);
					progress.putExtra("com.beldero.takbiranmp3offline.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.beldero.takbiranmp3offline.extra.TOTAL_BYTES", total);
					broadcastManager.sendBroadcast(progress);
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A stop that came after the last read still counts as a cancel, and the part is not
			// renamed.
			if (!stopped && part.renameTo(file))
			{
				broadcastManager.sendBroadcast(answer("DOWNLOADED", intent));
				return;
			}
			// Reached when the rename fails or the service was stopped; the stopped case is
			// broadcast as CANCELLED rather than ERROR.
			message = "Unable to write " + file;
		}
		catch (IOException e)
		{
			message = e.toString();
		}
		finally
		{
			// disconnect runs on every path, including the early return after DOWNLOADED.
			if (connection != null)
				connection.disconnect();
		}
		// Removes whatever part was written. The outcome is CANCELLED whenever stopped was set,
		// whatever the error, and the message goes along either way.
		part.delete();
		Intent failure = answer(stopped ? "CANCELLED" : "ERROR", intent);
		failure.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(failure);
	}
}

/*
 * Runs real HTTP downloads through AudioCacheService, FileDownloader and Host. The tests cover
 * finished downloads and the ALREADY_IN_CACHE answer, three kinds of failure, cancelling by
 * stopping the downloader, deleting with and without success, and a download that ends after its
 * cache file was replaced. The server is made anew for each test and stopped afterwards.
 */
package com.beldero.takbiranmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldero.takbiranmp3offline.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Downloads through AudioCacheService from a server on 127.0.0.1 that answers each path with the
 * path's own bytes: .html as text/html, "missing" with 404, "slow" with a part
 * every 10 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private HttpServer server;
	@Rule
	public final Host host = new Host();
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 asks for any free port, and url reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				// Each body is the request path itself, so every file's content shows which URL it
				// came from.
				byte[] body = path.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// The slow path declares 1 << 20 = 1048576 bytes but sends its path and then up to
				// 1000 parts of 1000 bytes, 10 ms apart, so a transfer lasts long enough to be
				// stopped.
				exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("slow") ? 1 << 20 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.flush();
				try
				{
					for (int i = 0; path.contains("slow") && i < 1000; i++)
					{
						Thread.sleep(10);
						out.write(new byte[1000]);
						out.flush();
					}
				}
				catch (Exception e) {}
				exchange.close();
			}
		});
		server.start();
		service = host.startCacheService();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void downloadsItemsThenAnswersAlreadyInCache() throws Exception
	{
		PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// The PendingIntent is expected to be sent once a.mp3 is done, as the started play
		// activity below shows.
		service.downloadItem(url("/a.mp3"), false, true, autoplay);
		// b.mp3 goes through the ACTION_DOWNLOAD intent rather than a method call.
		host.start(host.cacheServiceIntent(AudioCacheService.ACTION_DOWNLOAD)
			.putExtra(AudioCacheService.EXTRA_FROM_URI, url("/b.mp3")));
		host.settle();
		List<Intent> downloaded = host.received("DOWNLOADED");
		assertEquals(2, downloaded.size());
		for (String path : new String[] {"/a.mp3", "/b.mp3"})
		{
			String file = service.getItemPath(url(path));
			// Each file holds its path's bytes and lies in the cache folder.
			assertArrayEquals(path.getBytes("UTF-8"), Files.readAllBytes(new File(file).toPath()));
			assertEquals(service.getCacheDirectory(), service.getItemDirectory(url(path)));
			assertTrue(service.isCached(url(path)));
			assertEquals(Status.DOWNLOADED, service.getItem(url(path)).status);
		}
		// The downloader handles requests in order, so the first DOWNLOADED is for a.mp3, and its
		// EXTRA_TO_PATH is the item's path.
		assertEquals(service.getItemPath(url("/a.mp3")), downloaded.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
		// With nothing left to fetch, the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		service.requestDownload(url("/a.mp3"));
		host.settle();
		Intent already = host.received("ALREADY_IN_CACHE").get(0);
		// Asking again for a cached item answers ALREADY_IN_CACHE with its path; no fetch happens,
		// as the count of three below shows.
		assertEquals(service.getItemPath(url("/a.mp3")), already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Called with its first flag true, downloadItem fetches a.mp3 again although it is cached,
		// giving the third DOWNLOADED.
		service.downloadItem(url("/a.mp3"), true, false, null);
		host.settle();
		assertEquals(3, host.received("DOWNLOADED").size());
	}

	@Test
	public void failedDownloadsGiveErrors() throws Exception
	{
		String[] uris = {url("/missing.mp3"), url("/page.html"), "http://127.0.0.1:1/none.mp3"};
		// Three ways to fail, each paired with a piece of its message: a 404 status, an HTML page
		// the service refuses, and port 1, where nothing listens.
		String[] messages = {"404", "text/html", "Connection refused"};
		for (String uri : uris)
			service.requestDownload(uri);
		host.settle();
		// Errors arrive in request order because the downloader works through its queue one at a
		// time.
		List<Intent> errors = host.received("ERROR");
		for (int i = 0; i < uris.length; i++)
		{
			assertEquals(uris[i], errors.get(i).getStringExtra(AudioCacheService.EXTRA_FILE));
			assertTrue(errors.get(i).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(messages[i]));
			assertEquals(Status.ERROR, service.getItem(uris[i]).status);
			// No target file is left behind for a failed item.
			assertFalse(new File(service.getItemPath(uris[i])).exists());
		}
	}

	@Test
	public void stoppingTheDownloaderCancels() throws Exception
	{
		String uri = url("/slow.mp3");
		service.requestDownload(uri);
		// Started directly instead of through settle, so the slow transfer runs on its own thread
		// while the test watches.
		host.start(shadowOf(host.app).getNextStartedService());
		NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
		// Polls up to 500 times, 10 ms apart, idling the main looper so the service's notification
		// updates land, until the notification shows text.
		for (int i = 0; i < 500 && (notification == null || shadowOf(notification).getContentText() == null || shadowOf(notification).getContentText().length() == 0); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
		}
		// The notification text is the file name.
		assertEquals("slow.mp3", shadowOf(notification).getContentText());
		// Destroying the downloader sets its stopped flag, so the loop ends at its next part and
		// reports CANCELLED.
		host.stop(FileDownloader.class);
		for (int i = 0; i < 500 && service.getItem(uri).status != Status.CANCELLED; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Status.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(service.getItemPath(uri)).exists());
		// Neither the target nor the .part file is left.
		assertFalse(new File(service.getItemPath(uri) + ".part").exists());
	}

	@Test
	public void deletesItemsOrSaysWhyNot() throws Exception
	{
		service.requestDownload(url("/a.mp3"));
		service.requestDownload(url("/b.mp3"));
		host.settle();
		String path = service.getItemPath(url("/a.mp3"));
		// ACTION_DELETE removes the file, reports DELETED with its path, and resets the item to
		// uncached and READY.
		host.start(host.cacheServiceIntent(AudioCacheService.ACTION_DELETE)
			.putExtra(AudioCacheService.EXTRA_FROM_URI, url("/a.mp3")));
		host.settle();
		assertEquals(path, host.received("DELETED").get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url("/a.mp3")));
		assertEquals(Status.READY, service.getItem(url("/a.mp3")).status);

		File stuck = new File(service.getItemPath(url("/b.mp3")));
		stuck.delete();
		// Replacing b.mp3's file with a folder that has a file inside makes the delete fail.
		new File(stuck, "inside").mkdirs();
		service.deleteItem(url("/b.mp3"));
		host.settle();
		// The failure comes as an ERROR naming the path, and b.mp3 stays cached.
		assertEquals("Unable to delete " + stuck.getPath(), host.received("ERROR").get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isCached(url("/b.mp3")));
	}

	@Test
	public void downloadEndingAfterItsFileChangedIsRecordedThere() throws Exception
	{
		Intent download = null;
		// For each name, the current map is saved under it and then loaded. The download is asked
		// for after first is loaded, and its intent is held back unrun.
		for (String filename : new String[] {"first", "second"})
		{
			host.start(host.cacheFileIntent(AudioCacheService.ACTION_SAVE_CACHE, filename));
			host.settle();
			host.start(host.cacheFileIntent(AudioCacheService.ACTION_LOAD_CACHE, filename));
			host.settle();
			if (download == null)
			{
				service.requestDownload(url("/a.mp3"));
				// Taken off the started-services queue so that settle won't run it before second
				// is loaded.
				download = shadowOf(host.app).getNextStartedService();
			}
		}
		// Asked for while "first" was current, the download ends now that "second" is.
		host.start(download);
		host.settle();
		assertEquals(2, host.received("DOWNLOADED").size());
		service = host.restartCacheService();
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_LOAD_CACHE, "first"));
		host.settle();
		assertTrue(service.isCached(url("/a.mp3")));
		// A fresh service that loads first finds a.mp3 kept and DOWNLOADED, recorded in first's
		// file.
		assertEquals(Status.DOWNLOADED, service.getItem(url("/a.mp3")).status);
	}
}

/*
 * Runs the save and load actions of AudioCacheService end to end. A map saved under a name comes
 * back in a restarted service, and an unchanged map is not saved again when only-if-changed is
 * asked. A change made while a save is in flight is caught by the next save. A missing or broken
 * file gives ERROR and keeps the current items, and the loader's merge flag joins a file's items
 * into the current map and removes the file.
 */
package com.beldero.takbiranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beldero.takbiranmp3offline.CacheItem.Status;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Saving and loading cache files through AudioCacheService. The map registry is static, so each
 * test names files of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
	private static final String A = "http://127.0.0.1/a.mp3";
	private static final String B = "http://127.0.0.1/b.mp3";

	@Rule
	public final Host host = new Host();
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		service = host.startCacheService();
	}

	@Test
	public void savesThenLoadsInAFreshService() throws Exception
	{
		service.setItemStatus(A, Status.QUEUED);
		service.setItemKept(B, true);
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_SAVE_CACHE, "saved"));
		host.settle();
		assertEquals("saved", host.received("SAVED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_SAVE_CACHE, "saved").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		// Nothing changed since the save, so with EXTRA_ONLY_IF_CHANGED no saver is started.
		assertNull(shadowOf(host.app).peekNextStartedService());
		// A change made after the saver wrote the map, before its SAVED comes back, is saved later.
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_SAVE_CACHE, "saved"));
		// Runs the saver on its thread without settle, so its SAVED broadcast waits on the main
		// looper while the status is changed.
		host.start(shadowOf(host.app).getNextStartedService());
		host.runServiceThreads();
		Thread.sleep(2);
		service.setItemStatus(A, Status.ERROR);
		host.settle();
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_SAVE_CACHE, "saved").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		host.settle();
		// Three SAVED in all: the first save, the one run by hand, and this only-if-changed one,
		// which runs because of the change.
		assertEquals(3, host.received("SAVED").size());

		service = host.restartCacheService();
		// A fresh service starts without A.
		assertFalse(service.containsItem(A));
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_LOAD_CACHE, "saved"));
		host.settle();
		assertEquals("saved", host.received("LOADED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(Status.ERROR, service.getItem(A).status);
		assertTrue(service.isCached(B));

		// Bytes that aren't a Java serialization stream make AudioCacheLoader.read throw.
		FileOutputStream broken = new FileOutputStream(host.app.getFileStreamPath("broken"));
		broken.write("not a cache".getBytes("UTF-8"));
		broken.close();
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_LOAD_CACHE, "missing"));
		host.settle();
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_LOAD_CACHE, "broken"));
		host.settle();
		// missing has no file and broken can't be read; the service reports both as ERROR, and the
		// loaded items stay.
		assertEquals(2, host.received("ERROR").size());
		assertTrue(service.isCached(B));
	}

	@Test
	public void mergesAFileIntoTheCurrentCacheAndDeletesIt() throws Exception
	{
		service.setItemKept(A, true);
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_SAVE_CACHE, "merged"));
		host.settle();
		service = host.restartCacheService();
		service.setItemStatus(B, Status.QUEUED);
		// The loader is started directly with the merge flag, which it passes along unchanged in
		// its broadcast.
		host.start(new Intent(host.app, AudioCacheLoader.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "merged")
			.putExtra("com.beldero.takbiranmp3offline.extra.MERGE_AND_DELETE", true));
		host.settle();
		assertEquals("merged", host.received("LOADED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCached(A));
		assertEquals(Status.QUEUED, service.getItem(B).status);
		// A from the file joins B's current item, and the file is gone afterwards.
		assertFalse(host.app.getFileStreamPath("merged").exists());
		host.start(host.cacheFileIntent(AudioCacheService.ACTION_LOAD_CACHE, "merged"));
		host.settle();
		// Loading the deleted file now yields the single ERROR.
		assertEquals(1, host.received("ERROR").size());
	}
}

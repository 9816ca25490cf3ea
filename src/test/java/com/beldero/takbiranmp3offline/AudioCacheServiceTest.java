/*
 * Starts AudioCacheService through Host under Robolectric and checks it through its calls. The
 * tests cover the notification channel and binding, STATUS_CHANGE broadcasts that come only on
 * real changes, ACTION_SET_ITEM parsing a status name, and eviction of the least recently used
 * item once the cache passes DEFAULT_CACHE_SIZE. Each test calls host.settle before counting
 * broadcasts, so queued service intents, tasks and main-thread posts have all run.
 */
package com.beldero.takbiranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldero.takbiranmp3offline.CacheItem.Status;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Never fetched here; it only names an item.
	 */
	private static final String URI = "http://127.0.0.1/a.mp3";

	@Rule
	public final Host host = new Host();
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		service = host.startCacheService();
	}

	@Test
	public void startsAndBinds()
	{
		NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service has created the channel by the time it has started, and the test checks the
		// channel's visible name.
		assertEquals("Audio downloads", notificationManager.getNotificationChannel("audio_cache").getName());
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class));
		AudioCacheApi api = binder.getService();
		// The binder hands out the very service object, which is itself the AudioCacheApi.
		assertSame(service, api);
		api.setItemStatus(URI, Status.QUEUED);
		assertTrue(api.containsItem(URI));
	}

	@Test
	public void itemCallsBroadcastEachStatusChange() throws Exception
	{
		service.setItemSizeAndStatus(URI, 42, Status.QUEUED);
		service.setItemKept(URI, true);
		// Of the four calls, only the first changes the status. Setting QUEUED again and updating
		// the size are silent, so one STATUS_CHANGE is expected.
		service.setItemStatus(URI, Status.QUEUED);
		service.setItemSize(URI, 7);
		host.settle();
		assertTrue(service.isCached(URI));
		assertEquals(7, service.getItem(URI).size);
		assertEquals(Status.QUEUED, service.getItem(URI).status);
		assertEquals(1, host.received("STATUS_CHANGE").size());
		Intent change = host.received("STATUS_CHANGE").get(0);
		assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals(URI, change.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertFalse(service.containsItem("http://127.0.0.1/b.mp3"));
	}

	@Test
	public void setItemActionSetsTheStatus() throws Exception
	{
		host.start(host.cacheServiceIntent(AudioCacheService.ACTION_SET_ITEM)
			.putExtra(AudioCacheService.EXTRA_FROM_URI, URI)
			.putExtra(AudioCacheService.EXTRA_STATUS, "ERROR"));
		host.settle();
		assertEquals(Status.ERROR, service.getItem(URI).status);
		assertEquals("ERROR", host.received("STATUS_CHANGE").get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	@Test
	public void pastItsSizeTheLeastRecentlyUsedItemGoes() throws Exception
	{
		// File.delete can't remove a folder that has a file inside, so this item's eviction fails.
		File stuck = new File(host.app.getFilesDir(), "stuck");
		new File(stuck, "inside").mkdirs();
		File old = new File(host.app.getFilesDir(), "old.mp3");
		new FileOutputStream(old).close();
		service.cache.setItemPath("stuck", stuck.getPath());
		service.cache.setItemPath("old", old.getPath());
		// Reading stuck makes it more recent than old, so old is the first to go.
		service.getItem("stuck");
		// Together with old and stuck, the loop fills the cache to exactly DEFAULT_CACHE_SIZE
		// items, so nothing is evicted yet.
		for (int i = 0; i < AudioCacheService.DEFAULT_CACHE_SIZE - 2; i++)
			service.setItemStatus("item" + i, Status.QUEUED);
		assertTrue(service.containsItem("old"));
		// Each of these two puts the cache one past its size: the first evicts old, the second
		// evicts stuck.
		service.setItemStatus("one more", Status.QUEUED);
		service.setItemStatus("and another", Status.QUEUED);
		host.settle();
		assertFalse(service.containsItem("old"));
		assertFalse(old.exists());
		assertEquals("old", host.received("DELETED").get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertFalse(service.containsItem("stuck"));
		// A failed delete still drops the item, and the service reports an ERROR naming the URI
		// under EXTRA_FILE.
		Intent error = host.received("ERROR").get(0);
		assertEquals("stuck", error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("Unable to delete " + stuck.getPath(), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		// item0 was added after old and stuck, so it survives.
		assertTrue(service.containsItem("item0"));
	}
}

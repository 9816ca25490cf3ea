/*
 * Starts the cache service once through the Host rule, then turns each whitespace-separated
 * request into a started intent. Broadcasts are collected in the rule's shared list, and each
 * request prints only its own share of them.
 */
package com.beldero.takbiranmp3offline;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The README's example, not part of the tests: sends AudioCacheService the intents of the
 * "intents" property, each ACTION=value (SET_ITEM=uri,STATUS), and prints the broadcasts it sends
 * and then its items.
 */
@RunWith(RobolectricTestRunner.class)
public class RunService
{
	@Rule
	public final Host host = new Host();

	@Test
	public void run() throws Exception
	{
		AudioCacheService service = host.startCacheService();
		for (String request : System.getProperty("intents", "").trim().split("\\s+"))
		{
			String action = request.substring(0, request.indexOf('='));
			// Everything after the first '=' is split on commas: "SET_ITEM=u,S" gives values
			// {"u","S"}, with S sent as the status extra.
			String[] values = request.substring(action.length() + 1).split(",");
			Intent intent = host.cacheServiceIntent("com.beldero.takbiranmp3offline.AudioCache.action." + action);
			// Actions ending in _CACHE carry their first value as a filename; all others carry it
			// as a source URI.
			boolean isFile = action.endsWith("_CACHE");
			intent.putExtra(isFile ? AudioCacheService.EXTRA_FILENAME : AudioCacheService.EXTRA_FROM_URI, values[0]);
			if (values.length > 1)
				intent.putExtra(AudioCacheService.EXTRA_STATUS, values[1]);
			System.out.println("> " + request);
			// The count taken before starting marks where this request's broadcasts begin in the
			// list.
			int seen = host.broadcasts.size();
			host.start(intent);
			host.settle();
			for (Intent broadcast : host.broadcasts.subList(seen, host.broadcasts.size()))
			{
				// Action and extra keys keep only the text after their last dot, so "a.b.DONE"
				// prints as "DONE".
				StringBuilder line = new StringBuilder(broadcast.getAction().replaceAll(".*\\.", ""));
				for (String key : broadcast.getExtras().keySet())
					line.append(' ').append(key.replaceAll(".*\\.", "")).append('=').append(broadcast.getExtras().get(key));
				System.out.println(line);
			}
		}
		System.out.println("Items:");
		for (Map.Entry<String, CacheItem> item : service.cache.entrySet())
			System.out.println(item.getKey() + " " + item.getValue().status + (item.getValue().kept ? " kept " : " ") + item.getValue().path);
	}
}

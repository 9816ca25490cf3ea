/*
 * Declares what a bound client may call on the cache: reading and setting an item's status, size,
 * folder and path by its URI, and a listener told of status changes.
 */
package com.beldero.takbiranmp3offline;

import com.beldero.takbiranmp3offline.CacheItem.Status;

/**
 * The calls the app makes on the cache service once bound to it.
 */
public interface AudioCacheApi
{
	public interface CacheStatusListener
	{
		/**
		 * AudioCacheMap passes the item's URI here as fileName.
		 */
		void onStatusChange(String fileName, Status newStatus);
	}

	void setItemStatus(String fromUri, Status status);

	boolean containsItem(String fromUri);

	String getItemDirectory(String fromUri);

	String getItemPath(String fromUri);

	void setItemSize(String fromUri, int size);

	void setItemSizeAndStatus(String fromUri, int size, Status status);

	boolean isCached(String fromUri);

	String getCacheDirectory();
}

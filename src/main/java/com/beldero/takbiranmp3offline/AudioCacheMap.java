/*
 * Every accessor but getCacheDir is synchronized on the map, and AudioCacheSaver.write takes the
 * same monitor while serializing, so a save never sees a half-made change. Lookups go through an
 * access-ordered LinkedHashMap, so even reading an item counts as a use. Setters create items on
 * demand through item(), and each such put may evict the eldest entry. Status changes go to
 * statusListener and evictions to deleteListener; both are transient, so a deserialized map comes
 * back with them null.
 */
package com.beldero.takbiranmp3offline;

import android.net.Uri;
import android.os.Environment;

import com.beldero.takbiranmp3offline.CacheItem.Status;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URI, least recently used first. It holds at most the size it is made with:
 * past it the least recently used item is dropped and its file deleted. It is saved to a file and
 * read back whole, by Java serialization; the listeners are not saved.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
	public interface CacheDeleteListener
	{
		void onDelete(String fromUri, String filePath, boolean success);
	}

	/**
	 * With a size of zero, any put is evicted at once, so this map never holds an item; its items
	 * have no path, so no file is touched.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	private static final long serialVersionUID = 1L;

	private final int maxSize;
	transient CacheDeleteListener deleteListener;
	transient AudioCacheApi.CacheStatusListener statusListener;

	public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener)
	{
		// The third argument true orders entries by access rather than insertion, which makes the
		// eldest entry the least recently used one.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * LinkedHashMap calls this after each put, and returning true removes the eldest. Example:
	 * with maxSize 3 and three items, adding a fourth makes the size 4, so the least recently read
	 * or written item goes. Its file is deleted only when it has a non-empty path that exists, and
	 * the listener is told whether the delete succeeded. An item without a file is dropped
	 * silently.
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
	{
		if (size() <= maxSize)
			return false;
		String path = eldest.getValue().path;
		File file = new File(path);
		if (path.length() > 0 && file.exists())
		{
			boolean success = file.delete();
			if (deleteListener != null)
				deleteListener.onDelete(eldest.getKey(), path, success);
		}
		return true;
	}

	/**
	 * The item for the URI, added when absent.
	 */
	private CacheItem item(String fromUri)
	{
		// get also moves an existing item to the most recent end; a new item enters there through
		// put and may push the eldest out.
		CacheItem item = get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			put(fromUri, item);
		}
		return item;
	}

	/**
	 * The other map's items join this one; for the same URI the other's item wins.
	 */
	public synchronized void addItems(AudioCacheMap other)
	{
		// Each entry of putAll is a put, so merging past maxSize evicts the eldest entries and
		// deletes their files.
		putAll(other);
	}

	public synchronized boolean contains(String fromUri)
	{
		return containsKey(fromUri);
	}

	public synchronized boolean isCached(String fromUri)
	{
		// An absent URI yields a fresh empty item whose kept is false, and no entry is added.
		return getItem(fromUri).kept;
	}

	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = get(fromUri);
		// A new CacheItem each time, so changing it alters nothing in the map.
		return item != null ? item : CacheItem.getEmptyItem();
	}

	public synchronized String getItemPath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	public synchronized void setItemPath(String fromUri, String path)
	{
		item(fromUri).path = path;
	}

	/**
	 * The folder of the item's file.
	 */
	public synchronized String getFilePath(String fromUri)
	{
		String path = getItemPath(fromUri);
		// Example: a path of /x/y/a.mp3 gives /x/y. An item without a path, or an absent one,
		// gives the empty string.
		return path.length() > 0 ? new File(path).getParent() : "";
	}

	public String getCacheDir()
	{
		// Not synchronized, as it reads no map state; every map gives the same folder.
		return new File(Environment.getExternalStorageDirectory(), "takbiranmp3offline").getPath();
	}

	/**
	 * A path in the cache folder for the URI's file, named as the URI names it unless another item
	 * has that path already.
	 */
	public synchronized String requestContentPath(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();
		// A URI with no last path segment, or an empty one, gets the name audio.
		if (name == null || name.length() == 0)
			name = "audio";
		File file = new File(getCacheDir(), name);
		for (Map.Entry<String, CacheItem> entry : entrySet())
		{
			if (!entry.getKey().equals(fromUri) && file.getPath().equals(entry.getValue().path))
				return new File(getCacheDir(), Integer.toHexString(fromUri.hashCode()) + "-" + name).getPath();
		}
		return file.getPath();
	}

	public synchronized void setItemStatus(String fromUri, Status status)
	{
		CacheItem item = item(fromUri);
		// Only real changes reach the listener, which runs while the map's lock is held. Setting
		// the same status again is silent, which is why AudioCacheServiceTest counts one
		// STATUS_CHANGE.
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChange(fromUri, status);
		}
	}

	public synchronized void setItemKept(String fromUri, boolean kept)
	{
		item(fromUri).kept = kept;
	}

	public synchronized void setItemSize(String fromUri, int size)
	{
		item(fromUri).size = size;
	}

	public synchronized void setItemSizeAndStatus(String fromUri, int size, Status status)
	{
		// Both steps run under one reentrant lock, so no other thread sees the new size without
		// the new status.
		setItemSize(fromUri, size);
		setItemStatus(fromUri, status);
	}
}

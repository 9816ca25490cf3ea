package com.beldero.takbiranmp3offline;

import java.io.Serializable;

/**
 * One item of the cache: where its file is, its size, its status and whether its file is kept.
 */
public class CacheItem implements Serializable
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	private static final long serialVersionUID = 1L;

	public String path = "";
	public int size;
	public Status status = Status.READY;
	public boolean kept;

	public static CacheItem getEmptyItem()
	{
		return new CacheItem();
	}
}

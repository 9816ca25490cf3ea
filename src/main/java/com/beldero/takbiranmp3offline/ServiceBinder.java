/*
 * A local client casts onBind's result to this type and calls getService, as AudioCacheServiceTest
 * does.
 */
package com.beldero.takbiranmp3offline;

import android.os.Binder;

/**
 * What a bound service returns from onBind: it hands out the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}

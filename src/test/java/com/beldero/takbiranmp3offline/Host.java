/*
 * A JUnit rule that stands in for the Android system under Robolectric. Before each test it routes
 * AsyncTasks to a paused executor and registers a receiver for the AudioCache broadcasts. start
 * creates one ServiceController per service class and reuses it, and settle keeps starting queued
 * services and running threads until everything is quiet. After each test it destroys the running
 * services and unregisters the receiver.
 */
package com.beldero.takbiranmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part that Robolectric leaves out: runs each service that gets started, waits for
 * the services' and AsyncTasks' threads, and records the broadcasts of AudioCacheService. The
 * running services are destroyed after each test.
 */
class Host extends ExternalResource
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received, in arrival order; received filters them by the last part of the
	 * action.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Keyed by class name, so a second start of the same service reuses the created instance, as
	 * Android does.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * AsyncTasks such as FileDeleter wait here until settle runs them.
	 */
	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@Override
	protected void before()
	{
		// Must come before any AsyncTask is executed, so every task lands in the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		IntentFilter filter = new IntentFilter();
		// Only AudioCache.broadcast actions are recorded; the broadcasts of FileDownloader, the
		// loader, the saver and the updater have other prefixes and are not seen.
		for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"})
			filter.addAction("com.beldero.takbiranmp3offline.AudioCache.broadcast." + name);
		// The broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter that lists
		// each of its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@Override
	protected void after()
	{
		// Destroying FileDownloader sets its stopped flag, so a lingering transfer ends.
		for (ServiceController<? extends Service> controller : running.values())
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	/**
	 * The service the intent names gets it, created first when it isn't running.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) throws ClassNotFoundException
	{
		// The intent must name its component explicitly, or getComponent is null.
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null)
		{
			// create runs onCreate once, as for a fresh service; later starts only deliver the
			// intent.
			controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			running.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, 1);
		return (T) controller.get();
	}

	Intent cacheServiceIntent(String action)
	{
		return new Intent(action, null, app, AudioCacheService.class);
	}

	Intent cacheFileIntent(String action, String filename)
	{
		return cacheServiceIntent(action).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
	}

	AudioCacheService startCacheService() throws ClassNotFoundException
	{
		return start(cacheServiceIntent(AudioCacheService.ACTION_START));
	}

	/**
	 * The cache service as a fresh start finds it, with nothing loaded.
	 */
	AudioCacheService restartCacheService() throws ClassNotFoundException
	{
		// Settles after destroying, so pending work and broadcasts finish before the new instance
		// is created.
		stop(AudioCacheService.class);
		settle();
		return startCacheService();
	}

	void stop(Class<? extends Service> serviceClass)
	{
		// Throws when the service isn't running, since remove then returns null.
		running.remove(serviceClass.getName()).destroy();
	}

	/**
	 * Runs what the services started, on their threads, until nothing is left to do.
	 */
	void settle() throws ClassNotFoundException
	{
		Looper main = Looper.getMainLooper();
		boolean busy = true;
		while (busy)
		{
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
				start(next);
			runServiceThreads();
			// The non-short-circuit | evaluates both sides, so the main looper is checked even
			// when tasks ran. Work hops between queues (a service posts to main, and main starts a
			// service), so the loop repeats until a whole pass finds no task run and main idle.
			busy = asyncTasks.runAll() > 0 | !shadowOf(main).isIdle();
			shadowOf(main).idle();
		}
	}

	/**
	 * Runs what is queued on the services' own threads; what they post to the main thread waits.
	 */
	void runServiceThreads()
	{
		for (Looper looper : ShadowLooper.getAllLoopers())
		{
			// The main looper is skipped, so posts to it wait for settle.
			if (looper != Looper.getMainLooper())
				shadowOf(looper).idle();
		}
	}

	/**
	 * The broadcasts received with that last part of their action.
	 */
	List<Intent> received(String name)
	{
		List<Intent> result = new ArrayList<Intent>();
		for (Intent intent : broadcasts)
		{
			// Matching on the dot-prefixed ending keeps ERROR from matching an action ending in,
			// for example, NOT_ERROR.
			if (intent.getAction().endsWith("." + name))
				result.add(intent);
		}
		return result;
	}
}

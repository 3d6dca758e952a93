package com.sybeto.InternetPolyglot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URI;
import java.time.Duration;

import lessonsservice.LessonsService;

/**
 * The host's part in the tests: the lessons service stand-in at the address the build gives the
 * app (lessons.service.url), and the main looper that finishes the app's background tasks.
 */
public final class Host {
	private static LessonsService sService;

	public static void startService() throws Exception {
		if (sService == null) {
			sService = LessonsService.start(URI.create(System.getProperty("lessons.service.url")).getPort());
		}
		// AsyncTasks run on the thread that starts them; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void stopService() {
		if (sService != null) {
			sService.stop();
			sService = null;
		}
	}

	/** Runs what the main looper has due now and what comes due within the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

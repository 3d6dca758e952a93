package com.sybeto.InternetPolyglot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sybeto.InternetPolyglot.media.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	/** Creates PlaybackService and hands its binder to the activities that bind it. */
	public static PlaybackService bindPlaybackService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, PlaybackService.class);
		PlaybackService service = Robolectric.buildService(PlaybackService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(intent));
		return service;
	}

	/** Runs what the main looper has due now and what comes due within the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

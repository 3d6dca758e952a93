package com.sybeto.InternetPolyglot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.activity.IPApplication;
import com.sybeto.InternetPolyglot.media.PlaybackService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lessonsservice.LessonsService;

/**
 * The host's part in the tests: the lessons service stand-in at the address the build gives the
 * app (lessons.service.url), and the main looper that finishes the app's background tasks. As a
 * rule it gives each test the running service, a mounted card and the playback binding, and stops
 * the service after it.
 */
public final class Host extends ExternalResource {
	/**
	 * Static, so the one service outlives single tests; null means no service is running.
	 */
	private static LessonsService sService;
	private static final List<ShadowMediaPlayer> sPlayers = new ArrayList<ShadowMediaPlayer>();

	@Override
	protected void before() throws Exception {
		startService();
		mountCard();
		bindPlaybackService();
	}

	@Override
	protected void after() {
		stopService();
	}

	public static IPApplication app() {
		return (IPApplication) RuntimeEnvironment.getApplication();
	}

	public static void startService() throws Exception {
		// Starts at most once: a call while the service runs keeps the running one.
		if (sService == null) {
			// Listens on the port of the address the build gives the app, so the app's requests
			// reach it.
			sService = LessonsService.start(URI.create(System.getProperty("lessons.service.url")).getPort());
		}
		// AsyncTasks run on the thread that starts them; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void stopService() {
		if (sService != null) {
			sService.stop();
			// Cleared so the next startService starts a fresh service.
			sService = null;
		}
	}

	/**
	 * A mounted card with the app's cache folders empty (the folders stay for the whole run, as
	 * the app names them once), and media players whose every file lasts a second.
	 */
	public static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String folder : new String[] { FileCache.AUDIO_CACHE_FOLDER, FileCache.IMAGES_CACHE_FOLDER }) {
			File dir = new File(folder);
			// mkdirs leaves an existing folder as it is; without the folder, listFiles would
			// return null.
			dir.mkdirs();
			// Only files are removed; subfolders are not descended into.
			for (File file : dir.listFiles()) {
				file.delete();
			}
		}
		// Drops the previous test's players, so player() sees only this test's.
		sPlayers.clear();
		// MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Every player created from here on is recorded, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sPlayers.add(shadow));
	}

	/** The state of the last media player given the file, or null when none was. */
	public static ShadowMediaPlayer.State player(String path) {
		ShadowMediaPlayer.State state = null;
		for (ShadowMediaPlayer player : sPlayers) {
			// A later player with the same file replaces the earlier state, so a replayed file
			// reports its latest player.
			if (DataSource.toDataSource(path).equals(player.getDataSource())) {
				state = player.getState();
			}
		}
		return state;
	}

	/** Creates PlaybackService and hands its binder to the activities that bind it. */
	public static PlaybackService bindPlaybackService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, PlaybackService.class);
		PlaybackService service = Robolectric.buildService(PlaybackService.class, intent).create().get();
		// A bindService call for PlaybackService is then answered with this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(intent));
		return service;
	}

	/**
	 * Registers the manifest's receiver filters that name data, as Android does: Robolectric
	 * registers manifest receivers by their actions only.
	 */
	public static void registerReceiverDataFilters() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		for (ActivityInfo receiver : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
			for (IntentFilter filter : shadowOf(pm).getIntentFiltersForReceiver(new ComponentName(app, receiver.name))) {
				// Action-only filters are left alone, because Robolectric already registers those;
				// registering them here would deliver their broadcasts twice.
				if (filter.countDataSchemes() > 0) {
					// Each data filter gets its own receiver instance, made with the no-argument
					// constructor.
					app.registerReceiver((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance(), filter);
				}
			}
		}
	}

	/** Runs what the main looper has due now and what comes due within the given time. */
	public static void idle(long millis) {
		// idleFor moves the looper's clock forward; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}

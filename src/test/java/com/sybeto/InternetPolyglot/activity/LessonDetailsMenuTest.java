/*
 * Tests the details screen's own menu. Download fetches the lesson's audio into FileCache behind a
 * progress dialog and reports the outcome. Customize lets the user tick words, stores their
 * visibility, and the list, cards and playlist then follow it. menu() builds the options menu into
 * a RoboMenu and clicks an item by its title; OptionsMenuTest reuses it. Background work is
 * steered by replacing ShadowPausedAsyncTask's executor: tasks are held in a list to run later,
 * started on real threads, or dropped so loading never ends.
 */
package com.sybeto.InternetPolyglot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.Host;
import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The lesson details' own menu: download the lesson's audio, customize its words. */
@RunWith(RobolectricTestRunner.class)
public class LessonDetailsMenuTest {
	@Rule
	public final Host mHost = new Host();
	private final IPApplication mApp = Host.app();

	/** Picks the options menu item with the given title, as a user would. */
	static void menu(Activity activity, String title) {
		// A fresh RoboMenu filled by the activity itself holds exactly the titles the activity
		// offers. clickMenuItem then routes the item's id to the activity's item handler.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
				return;
			}
		}
		// A renamed or missing item fails the test instead of doing nothing.
		throw new AssertionError("no menu item " + title);
	}

	private static String message() {
		// Reads the standard message view of the most recent dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static LessonDetailsActivity animals() {
		// Animals is row 0 of the English-German list, lesson 1001 with six words.
		return LessonDetailsActivityTest.openDetails(LessonDetailsActivityTest.detailsIntent("en", "de", 0));
	}

	@Test
	public void downloadFetchesEveryFileSaysHowManyAndTheListShowsTheLessonCached() {
		LessonDetailsActivity details = animals();
		menu(details, "Download");
		// every count the dialog shows: the result message's dialog resets it to 0 afterwards
		List<String> counts = new ArrayList<String>();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.DownloadPorgressText)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
				counts.add(text.toString());
			}

			public void afterTextChanged(Editable text) {
			}
		});
		// Lets the download run to its end.
		Host.idle(0);

		assertTrue(counts.contains("Words downloaded: 6/6"));
		assertEquals("Downloaded 6 words.", message());
		Lesson lesson = mApp.getDb().getLessonById("1001");
		for (Word word : lesson.getWords()) {
			assertTrue(FileCache.instance().fileInAudioCache(lesson.generateWordAudioUrl(word)));
			assertTrue(FileCache.instance().fileInAudioCache(lesson.generateTranslationAudioUrl(word)));
		}
		// The lesson's cached flag is what the lessons list turns into the indicator checked
		// below. Row 0 is Animals and row 1 is the untouched Colours.
		assertTrue(lesson.InFileCache());
		LessonsActivity lessons = LessonsActivityTest.openLessons("en", "de");
		ListView list = (ListView) lessons.findViewById(R.id.lessonsList);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ImgCacheIndicator).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.ImgCacheIndicator).getVisibility());
	}

	@Test
	public void cancelStopsTheDownloadAndSaysSo() {
		LessonDetailsActivity details = animals();
		List<Runnable> background = new ArrayList<Runnable>();
		// Tasks are only queued, so the dialog can be checked at 0/6 before any file is fetched.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		menu(details, "Download");
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Words downloaded: 0/6", ((TextView) progress.findViewById(R.id.DownloadPorgressText)).getText().toString());

		// The negative button cancels before the queued task runs. Running it afterwards shows the
		// task honours the cancel and reports it.
		progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle(0);
		background.get(0).run();
		Host.idle(0);
		assertEquals("The download was cancelled.", message());
		assertFalse(mApp.getDb().getLessonById("1001").InFileCache());
	}

	@Test
	public void closingTheScreenDuringADownloadCancelsItAndTheLessonStaysUncached() throws Exception {
		// A controller is kept so the screen can be paused, stopped and destroyed mid-download.
		ActivityController<LessonDetailsActivity> controller = Robolectric.buildActivity(LessonDetailsActivity.class,
				LessonDetailsActivityTest.detailsIntent("en", "de", 0)).setup();
		Host.idle(100);
		// the first file is answered only once the screen is closed
		Host.stopService();
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch closed = new CountDownLatch(1);
		// After the service is stopped, a local server takes the service URL's port so the first
		// file request can be held open.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				URI.create(System.getProperty("lessons.service.url")).getPort()), 0);
		// The first request releases asked, then blocks until closed is released, and only then
		// sends a three-byte body.
		server.createContext("/", exchange -> {
			asked.countDown();
			try {
				closed.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
			exchange.close();
		});
		server.start();
		List<Thread> background = new ArrayList<Thread>();
		// Each task runs on a real thread so the download can block on the server while the test
		// closes the screen. The threads are kept so the test can join them.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread thread = new Thread(task);
			background.add(thread);
			thread.start();
		});
		try {
			menu(controller.get(), "Download");
			// Waits until the download has really asked for its first file before closing the
			// screen.
			asked.await();
			controller.pause().stop().destroy();
		} finally {
			// Released in finally so the handler never blocks forever, even when the close fails.
			closed.countDown();
			server.stop(0);
		}
		// Waits for the download thread to finish before the database flag is read.
		background.get(0).join();
		Host.idle(0);
		assertFalse(mApp.getDb().getLessonById("1001").InFileCache());
	}

	@Test
	public void menuWhileTheLessonIsStillLoadingDoesNothing() {
		Intent intent = LessonDetailsActivityTest.detailsIntent("en", "de", 0);
		// Dropping every task means the lesson never loads. Both menu items must then leave the
		// screen unchanged and start nothing.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		LessonDetailsActivity details = Robolectric.buildActivity(LessonDetailsActivity.class, intent).setup().get();
		menu(details, "Customize");
		menu(details, "Play game");
		assertEquals(View.INVISIBLE, details.findViewById(R.id.save_cancel_layout).getVisibility());
		assertEquals(null, shadowOf(details).getNextStartedActivity());
	}

	// each error in a screen of its own: Robolectric prepares a managed dialog only when it first
	// creates it, so a second message in the same screen would show the first one's text
	@Test
	public void unmountedCardIsReported() {
		LessonDetailsActivity details = animals();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		menu(details, "Download");
		Host.idle(0);
		assertEquals("The storage card is not writable.", message());
	}

	@Test
	public void failedFetchIsReported() {
		LessonDetailsActivity details = animals();
		Host.stopService();
		menu(details, "Download");
		Host.idle(0);
		assertEquals("The lesson could not be downloaded.", message());
		assertFalse(mApp.getDb().getLessonById("1001").InFileCache());
	}

	@Test
	public void customizeStoresTheTickedWordsAndListCardsAndPlaylistFollow() {
		LessonDetailsActivity details = animals();
		menu(details, "Customize");
		// Customize shows the save and cancel bar and ticks every word that is currently visible.
		assertEquals(View.VISIBLE, details.findViewById(R.id.save_cancel_layout).getVisibility());
		ListView list = LessonDetailsActivityTest.page(details, ListView.class);
		assertEquals(6, list.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			assertTrue(list.isItemChecked(i));
		}
		// Positions 0 and 5 are dog and cow, the first and last words.
		list.setItemChecked(0, false);
		list.setItemChecked(5, false);
		details.findViewById(R.id.saveSelectionButton).performClick();
		Host.idle(0);

		assertEquals(View.INVISIBLE, details.findViewById(R.id.save_cancel_layout).getVisibility());
		int visible = 0;
		// Visibility is read back from the database, so the save must have been stored, not only
		// shown.
		for (Word word : mApp.getDb().getWords("1001")) {
			visible += word.isVisisble() ? 1 : 0;
			assertEquals(!word.getWord().equals("dog") && !word.getWord().equals("cow"), word.isVisisble());
		}
		assertEquals(4, visible);
		assertEquals(4, list.getAdapter().getCount());
		// With dog hidden, cat moves up to the first list row, the first card and the first played
		// word.
		assertEquals("cat", ((Word) list.getAdapter().getItem(0)).getWord());
		View cards = LessonDetailsActivityTest.page(details, android.widget.LinearLayout.class);
		assertEquals("cat", ((TextView) cards.findViewById(R.id.cardWord)).getText().toString());
		details.findViewById(R.id.PauseImage).performClick();
		Host.idle(0);
		assertEquals("cat", ((TextView) ((android.widget.ViewFlipper) details.findViewById(R.id.WordFlipper)).getCurrentView()).getText().toString());

		menu(details, "Customize");
		// Reopening Customize ticks from the stored state: cat, now at index 1, is ticked and dog
		// is not.
		assertTrue(list.isItemChecked(1));
		assertFalse(list.isItemChecked(0));
		list.setItemChecked(1, false);
		// Cancel drops the unticking of cat, so both the list and the database keep four visible
		// words.
		details.findViewById(R.id.cancelSelectionButton).performClick();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(4, visibleCount(mApp.getDb().getWords("1001")));
	}

	private static int visibleCount(List<Word> words) {
		int visible = 0;
		for (Word word : words) {
			visible += word.isVisisble() ? 1 : 0;
		}
		return visible;
	}
}

/*
 * Tests the options menu shared by every IPBaseActivity screen, using LessonDetailsMenuTest.menu
 * to tap items by title. Home, Rate and About each lead to an intent checked by its target, flag
 * or data. Clear cache is tested after a download and with playback running: it asks for
 * confirmation, empties both cache folders except the no-media marker, resets the lesson's cached
 * flag, stops the player and refreshes the list.
 */
package com.sybeto.InternetPolyglot.activity;

import static com.sybeto.InternetPolyglot.activity.LessonDetailsMenuTest.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sybeto.InternetPolyglot.Host;
import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Lesson;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The options menu that every screen of IPBaseActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
	@Rule
	public final Host mHost = new Host();
	private final IPApplication mApp = Host.app();

	@Test
	public void homeRateAndAboutOpenTheirPages() {
		LessonsActivity lessons = LessonsActivityTest.openLessons("en", "de");
		menu(lessons, "Home");
		Intent home = shadowOf(lessons).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP makes Home return to the existing home screen rather than stacking a new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		menu(lessons, "Rate");
		Intent rate = shadowOf(lessons).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate link is a market URI built from the app's package name.
		assertEquals("market://details?id=com.sybeto.InternetPolyglot", rate.getDataString());

		menu(lessons, "About");
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The About dialog's link view opens the site itself, not the activity.
		about.findViewById(R.id.textViewIPUrl).performClick();
		Intent site = shadowOf(lessons).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://www.lessons-service.example/", site.getDataString());
	}

	@Test
	public void clearCacheAsksThenEmptiesTheCacheResetsFlagsStopsPlaybackAndRefreshesTheList() throws Exception {
		LessonDetailsActivity details = LessonDetailsActivityTest.openDetails(LessonDetailsActivityTest.detailsIntent("en", "de", 0));
		// The lesson is downloaded and played first, so clearing has both files and a running
		// player to deal with.
		menu(details, "Download");
		Host.idle(0);
		details.findViewById(R.id.PauseImage).performClick();
		Host.idle(0);
		Lesson lesson = mApp.getDb().getLessonById("1001");
		String playing = FileCache.instance().getFilePathInAudioCache(lesson.generateWordAudioUrl(lesson.getWords().iterator().next()));
		assertEquals(ShadowMediaPlayer.State.STARTED, Host.player(playing));
		// A no-media marker is placed in each cache folder so the test can check that clearing
		// keeps it.
		for (String folder : new String[] { FileCache.AUDIO_CACHE_FOLDER, FileCache.IMAGES_CACHE_FOLDER }) {
			new File(folder, FileCache.NO_MEDIA).createNewFile();
		}

		LessonsActivity lessons = LessonsActivityTest.openLessons("en", "de");
		ListView list = (ListView) lessons.findViewById(R.id.lessonsList);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ImgCacheIndicator).getVisibility());
		menu(lessons, "Clear cache");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Nothing is cleared until the confirmation's positive button is pressed.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(600);

		for (String folder : new String[] { FileCache.AUDIO_CACHE_FOLDER, FileCache.IMAGES_CACHE_FOLDER }) {
			// Each folder must hold exactly the marker and nothing else.
			assertArrayEquals(new String[] { FileCache.NO_MEDIA }, new File(folder).list());
		}
		assertFalse(mApp.getDb().getLessonById("1001").InFileCache());
		// The same list object, now refreshed, must hide Animals' cached indicator.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ImgCacheIndicator).getVisibility());
		assertEquals(ShadowMediaPlayer.State.STOPPED, Host.player(playing));
	}
}

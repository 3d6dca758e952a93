/*
 * Robolectric tests of the lesson details screen, opened the way the app opens it. openLessons
 * loads the pair's list, detailsIntent taps a row and keeps the intent that tap started, and
 * openDetails builds the activity from that intent and lets its loading settle. page finds the
 * word-list page or the card page inside the pager by class, so a test can drive both pages of one
 * activity. The tests check that lesson words come from the service and are stored, then come from
 * the database once the service is stopped. They also check that row and card buttons play cached
 * audio and show pictures, that playback pauses, follows phone calls and stops, and that the
 * interval and repeat settings shape the playlist.
 */
package com.sybeto.InternetPolyglot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sybeto.InternetPolyglot.Host;
import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;
import com.sybeto.InternetPolyglot.ui.WordItemLayout;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonDetailsActivityTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own Host rule
	 * and its own mApp.
	 */
	@Rule
	public final Host mHost = new Host();
	private final IPApplication mApp = Host.app();

	/** Opens the lessons list of the pair and taps the lesson's row, as the app joins them. */
	static Intent detailsIntent(String langId, String translateLangId, int position) {
		LessonsActivity lessons = LessonsActivityTest.openLessons(langId, translateLangId);
		ListView list = (ListView) lessons.findViewById(R.id.lessonsList);
		// The row view comes from the adapter itself, so the click handler gets the same kind of
		// view a real tap would. The position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The intent is returned rather than followed, so a caller can open the details screen
		// more than once from it, as the first test does after stopping the service.
		return shadowOf(lessons).getNextStartedActivity();
	}

	static LessonDetailsActivity openDetails(Intent intent) {
		// setup() runs create, start and resume. The idle afterwards gives the lesson's load time
		// to end, which the progress check in the first test relies on.
		LessonDetailsActivity details = Robolectric.buildActivity(LessonDetailsActivity.class, intent).setup().get();
		Host.idle(100);
		return details;
	}

	/** The pager's page of the given kind: the word list or the cards. */
	static <T extends View> T page(LessonDetailsActivity details, Class<T> kind) {
		// Only direct children of the pager are scanned. The first child that is an instance of
		// kind wins, so asking for LinearLayout works only as long as the list page is not one.
		ViewGroup pager = (ViewGroup) details.findViewById(R.id.mainViewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (kind.isInstance(pager.getChildAt(i))) {
				return kind.cast(pager.getChildAt(i));
			}
		}
		// Fails the test with the missing page's class name instead of returning null.
		throw new AssertionError("no page " + kind.getSimpleName());
	}

	@Test
	public void detailsComeFromTheServiceAreStoredAndThenComeFromTheDatabase() {
		// Row 0 of the English-German list is Animals, stored as lesson 1001 with six words.
		Intent intent = detailsIntent("en", "de", 0);
		LessonDetailsActivity details = openDetails(intent);

		assertEquals("Animals", details.getTitle().toString());
		assertEquals(View.GONE, details.findViewById(R.id.LoadLessonWordsProgress).getVisibility());
		Lesson stored = mApp.getDb().getLessonById("1001");
		assertEquals(6, stored.getWords().size());
		// The expected media folders are built from the same service URL property the app is run
		// against.
		String url = System.getProperty("lessons.service.url");
		assertEquals(url + "/media/1001/words/", stored.getWordAudioFolder());
		assertEquals(url + "/media/1001/images/", stored.getImgFolder());

		// With the service stopped, the second open can only succeed from what the first open
		// stored. No toast means no load error was shown.
		Host.stopService();
		details = openDetails(intent);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(6, mApp.getDb().getLessonById("1001").getWords().size());
		assertEquals(6, page(details, ListView.class).getAdapter().getCount());
	}

	private static String cached(String url) {
		// The URL doubles as the failure message, so a missing file names itself. The returned
		// local path is what Host.player looks a player up by.
		assertTrue(url, FileCache.instance().fileInAudioCache(url));
		return FileCache.instance().getFilePathInAudioCache(url);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listRowsPlayWordAndTranslationAndShowThePicture() {
		LessonDetailsActivity details = openDetails(detailsIntent("en", "de", 0));
		Lesson lesson = mApp.getDb().getLessonById("1001");
		ListView list = page(details, ListView.class);
		Word dog = (Word) list.getAdapter().getItem(0);
		WordItemLayout row = (WordItemLayout) list.getAdapter().getView(0, null, list);
		assertEquals("dog", row.WordTextView.getText().toString());

		// Child 2 of the row plays the word, child 4 plays the translation and child 0 opens the
		// picture. The indexes follow the row layout's order, so reordering its children breaks
		// this test.
		row.getChildAt(2).performClick();
		Host.idle(0);
		// A started player on the cached path shows the audio was fetched into the cache first and
		// played from there.
		assertEquals(ShadowMediaPlayer.State.STARTED, Host.player(cached(lesson.generateWordAudioUrl(dog))));
		row.getChildAt(4).performClick();
		Host.idle(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, Host.player(cached(lesson.generateTranslationAudioUrl(dog))));

		row.getChildAt(0).performClick();
		Host.idle(0);
		Dialog picture = ShadowDialog.getLatestDialog();
		assertTrue(picture.isShowing());
		// The picture dialog's title joins the word and its translation with a hyphen.
		assertEquals("dog-Hund", shadowOf(picture).getTitle().toString());
		assertTrue(FileCache.instance().fileInImagesCache(lesson.generateWordImgUrl1(dog)));
	}

	@Test
	public void cardsMoveWithPrevNextPlayBothSidesAndFallBackToTheGif() {
		LessonDetailsActivity details = openDetails(detailsIntent("en", "de", 0));
		Lesson lesson = mApp.getDb().getLessonById("1001");
		View cards = page(details, LinearLayout.class);
		// Lets the first card finish loading before its text is read.
		Host.idle(0);
		// the cards open on the first word
		assertEquals("dog", text(cards, R.id.cardWord));
		assertEquals("Hund", text(cards, R.id.cardTranslation));
		cards.findViewById(R.id.cardPlayWordButton).performClick();
		Host.idle(0);
		cards.findViewById(R.id.cardPlayTranslationButton).performClick();
		Host.idle(0);
		Word dog = (Word) page(details, ListView.class).getAdapter().getItem(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, Host.player(cached(lesson.generateWordAudioUrl(dog))));
		assertEquals(ShadowMediaPlayer.State.STARTED, Host.player(cached(lesson.generateTranslationAudioUrl(dog))));

		// Five Next taps move from index 0, dog, to index 5, cow, the last of the six words.
		for (int i = 0; i < 5; i++) {
			cards.findViewById(R.id.nextWordButton).performClick();
			Host.idle(0);
		}
		// the last word, cow, has only a .gif picture
		assertEquals("cow", text(cards, R.id.cardWord));
		Word cow = (Word) page(details, ListView.class).getAdapter().getItem(5);
		// The picture for cow is looked up under its first image URL, and the cards page must
		// still end with the image shown and the spinner hidden.
		assertTrue(FileCache.instance().fileInImagesCache(lesson.generateWordImgUrl1(cow)));
		assertEquals(View.VISIBLE, cards.findViewById(R.id.cardImageView).getVisibility());
		assertEquals(View.INVISIBLE, cards.findViewById(R.id.cardImageLoadingProgress).getVisibility());

		// Prev goes back one word, from index 5 to index 4, fish.
		cards.findViewById(R.id.prevWordButton).performClick();
		Host.idle(0);
		assertEquals("fish", text(cards, R.id.cardWord));
	}

	/** The playback bar's button with the given text. */
	private static View button(LessonDetailsActivity details, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The search is limited to the playback bar, so a same-named view elsewhere is not picked.
		// get(0) throws if no view carries the text.
		details.findViewById(R.id.PlayBackLayout).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static String flipperText(LessonDetailsActivity details) {
		return ((TextView) ((ViewFlipper) details.findViewById(R.id.WordFlipper)).getCurrentView()).getText().toString();
	}

	private static int playIcon(LessonDetailsActivity details) {
		// Reads the resource the pause/play drawable was created from, so the test compares it
		// with icon_pause or icon_play.
		return shadowOf(((ImageView) details.findViewById(R.id.PauseImage)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playPausesResumesFollowsCallsAndStops() {
		LessonDetailsActivity details = openDetails(detailsIntent("en", "de", 0));
		assertEquals("Ad space", flipperText(details));

		// The same image starts and pauses playback. Its icon shows the action the next tap will
		// take.
		details.findViewById(R.id.PauseImage).performClick();
		Host.idle(0);
		assertEquals("dog", flipperText(details));
		assertEquals(R.drawable.icon_pause, playIcon(details));
		// the word lasts a second, then the saved interval of one second passes
		Host.idle(1000);
		Host.idle(1000);
		assertEquals("Hund", flipperText(details));

		// While paused, three seconds pass and the flipper still shows Hund.
		details.findViewById(R.id.PauseImage).performClick();
		assertEquals(R.drawable.icon_play, playIcon(details));
		Host.idle(3000);
		assertEquals("Hund", flipperText(details));
		details.findViewById(R.id.PauseImage).performClick();
		assertEquals(R.drawable.icon_pause, playIcon(details));

		Lesson lesson = mApp.getDb().getLessonById("1001");
		String hund = cached(lesson.generateTranslationAudioUrl((Word) page(details, ListView.class).getAdapter().getItem(0)));
		assertEquals(ShadowMediaPlayer.State.STARTED, Host.player(hund));
		TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook each pause the translation player. Idle resumes it only when the
		// call ends.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Host.idle(0);
		assertEquals(ShadowMediaPlayer.State.PAUSED, Host.player(hund));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.idle(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, Host.player(hund));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Host.idle(0);
		assertEquals(ShadowMediaPlayer.State.PAUSED, Host.player(hund));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.idle(0);
		// a ringing call that is answered: playback resumes when it ends
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Host.idle(0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Host.idle(0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.idle(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, Host.player(hund));

		// Stop resets the flipper to its placeholder, restores the play icon and stops the player
		// instead of pausing it.
		button(details, "Stop").performClick();
		Host.idle(0);
		assertEquals("Ad space", flipperText(details));
		assertEquals(R.drawable.icon_play, playIcon(details));
		assertEquals(ShadowMediaPlayer.State.STOPPED, Host.player(hund));
	}

	@Test
	public void intervalDialogSetsThePauseRepeatStartsOverAndTheEndTurnsTheButtonBack() {
		// Row 1 is Colours, lesson 1002.
		LessonDetailsActivity details = openDetails(detailsIntent("en", "de", 1));
		button(details, "Interval").performClick();
		AlertDialog intervals = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the interval list is the one-second gap the test removes. The existing note
		// below calls it no pause.
		shadowOf(intervals).clickOnItem(0);
		intervals.dismiss();
		((android.widget.CheckBox) details.findViewById(R.id.PlaybackRepeat)).setChecked(true);

		// Colours has word audio only: five words of a second each, with no pause between them
		details.findViewById(R.id.PauseImage).performClick();
		Host.idle(0);
		assertEquals("red", flipperText(details));
		// Red starts at 0 ms. Four words later, at 4000 ms, black plays, and the fifth second
		// wraps back to red because repeat is on.
		Host.idle(4000);
		assertEquals("black", flipperText(details));
		Host.idle(1000);
		assertEquals("red", flipperText(details));

		((android.widget.CheckBox) details.findViewById(R.id.PlaybackRepeat)).setChecked(false);
		// With repeat off, five more seconds run past the last word. Playback ends on its own and
		// the icon turns back to play.
		Host.idle(5000);
		assertEquals(R.drawable.icon_play, playIcon(details));
	}
}

/*
 * Drives the game screens with Robolectric against the lessons service, card and playback binding
 * that the Host rule sets up for each test. Games are reached as a user reaches them: openLessons
 * lists the en/de lessons, a row's game button yields the game Intent, and start builds, sets up
 * and idles the main looper once so the lesson load delivers its result. Tests then click answers
 * and Next by view, and check the started activity's extras, the counts stored in the app's
 * database and the media players Host recorded. Some tests store their own lessons first, so the
 * game reads words from the database alone.
 */
package com.sybeto.InternetPolyglot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.Host;
import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.IPLesson;
import com.sybeto.InternetPolyglot.model.IPWord;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Picking a lesson for the game, the guessing game, its result and the two variants. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * For each test, before starts the service, mounts the card with empty cache folders and binds
	 * PlaybackService; after stops the service.
	 */
	@Rule
	public final Host mHost = new Host();
	/**
	 * Read when the test instance is built, from the application Robolectric creates for it; its
	 * database is the one the game reads and writes.
	 */
	private final IPApplication mApp = Host.app();

	/** The game of the lessons list's row, started by the row's game button. */
	private static Intent gameIntent(int row) {
		// The game button only records the Intent it starts, so the game does not run here; the
		// caller starts it. Row 0 is the Animals lesson and row 1 Colours, id 1002, as the tests
		// below assert.
		LessonsActivity lessons = LessonsActivityTest.openLessons("en", "de");
		ListView list = (ListView) lessons.findViewById(R.id.lessonsList);
		// A null convertView makes getView build a fresh row, whose button click lands in the
		// lessons activity's shadow as its next started activity.
		list.getAdapter().getView(row, null, list).findViewById(R.id.PlayGameButton).performClick();
		return shadowOf(lessons).getNextStartedActivity();
	}

	private static <T extends Activity> T start(Class<T> kind, Intent intent) {
		T activity = Robolectric.buildActivity(kind, intent).setup().get();
		// Runs what the main looper has due now, which delivers the result of the load task the
		// screen started in setup.
		Host.idle(0);
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first answer with exactly that text, or null when none has it; every child of
	 * AnswersHolder must be a Button or the cast fails.
	 */
	private static Button answer(GeusingGameActivity game, String text) {
		ViewGroup answers = (ViewGroup) game.findViewById(R.id.AnswersHolder);
		for (int i = 0; i < answers.getChildCount(); i++) {
			if (((Button) answers.getChildAt(i)).getText().toString().equals(text)) {
				return (Button) answers.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void homesGameButtonPicksALessonOfThePairAndStartsTheGameOnIt() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Host.idle(0);
		((WheelView) home.findViewById(R.id.Languages)).setCurrentItem(0);
		// With the first wheel on item 0 (English) and the second still on its middle item
		// (German), the game button asks for a lesson of en/de for a result.
		home.findViewById(R.id.gameButton).performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertTrue(pick.getBooleanExtra(HomeActivity.PICK_LESSON, false));
		assertEquals("en", pick.getStringExtra(HomeActivity.LANG_ID));
		assertEquals("de", pick.getStringExtra(HomeActivity.TRANSLATE_LANG_ID));

		LessonsActivity lessons = Robolectric.buildActivity(LessonsActivity.class, pick).setup().get();
		// Runs what comes due within 600 ms too, so the lessons are listed and the pick message
		// shown before the checks.
		Host.idle(600);
		assertEquals("Pick a lesson for the game", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) lessons.findViewById(R.id.lessonsList);
		assertEquals("Colours", list.getAdapter().getItem(1));
		// In pick mode a row click finishes the lessons screen with RESULT_OK instead of opening
		// the lesson.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(lessons.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lessons).getResultCode());

		// Hands the lessons screen's result to home's onActivityResult, which starts the game on
		// the picked lesson, row 1's id 1002.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(lessons).getResultIntent());
		Intent game = shadowOf(home).getNextStartedActivity();
		assertEquals(GeusingGameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("1002", game.getStringExtra("LESSON_ID"));
	}

	@Test
	public void gameAsksEveryWordOnceScoresRightAnswersAndStoresTheScore() {
		// Colours: the words have audio, the translations none
		GeusingGameActivity game = start(GeusingGameActivity.class, gameIntent(1));
		// Words are keyed by their text so the shown CurrentWord finds its Word; this relies on
		// the lesson's word texts being distinct.
		Lesson lesson = mApp.getDb().getLessonById("1002");
		Map<String, Word> words = new HashMap<String, Word>();
		for (Word word : lesson.getWords()) {
			words.put(word.getWord(), word);
		}
		View prevPanel = game.findViewById(R.id.PrevWordsHolder);
		assertEquals(View.GONE, prevPanel.getVisibility());
		ArrayList<String> asked = new ArrayList<String>();
		ArrayList<View> next = new ArrayList<View>();
		// Next is found by its text; next.get(0) is clicked every round, so at least one view must
		// show that text.
		game.getWindow().getDecorView().findViewsWithText(next, "Next", View.FIND_VIEWS_WITH_TEXT);
		// Colours has five words, so the game runs five rounds and its counter reads round/5.
		for (int round = 1; round <= 5; round++) {
			assertEquals(round + "/5", text(game, R.id.txtWordsCount));
			Word word = words.get(text(game, R.id.CurrentWord));
			asked.add(word.getWord());
			ViewGroup answers = (ViewGroup) game.findViewById(R.id.AnswersHolder);
			assertEquals(5, answers.getChildCount());
			// Of the five answer buttons exactly one must carry the asked word's translation.
			int right = 0;
			for (int i = 0; i < 5; i++) {
				right += ((Button) answers.getChildAt(i)).getText().toString().equals(word.getTranslation()) ? 1 : 0;
			}
			assertEquals(1, right);
			// From round 2 the panel shows the word answered in round 1.
			if (round == 2) {
				assertEquals(View.VISIBLE, prevPanel.getVisibility());
				assertEquals(asked.get(0), text(game, R.id.prevWord));
				// Playing makes a player on the word audio's path in the audio cache; Host.player
				// gives the state of the last player given that path.
				game.findViewById(R.id.PlayWord).performClick();
				Host.idle(0);
				assertEquals(ShadowMediaPlayer.State.STARTED,
						Host.player(FileCache.instance().getFilePathInAudioCache(lesson.generateWordAudioUrl(word))));
				game.findViewById(R.id.PrevPlayWord).performClick();
				game.findViewById(R.id.PrevPlayTranslation).performClick();
				Host.idle(0);
				Word prev = words.get(asked.get(0));
				assertEquals(ShadowMediaPlayer.State.STARTED,
						Host.player(FileCache.instance().getFilePathInAudioCache(lesson.generateWordAudioUrl(prev))));
				// No player was ever given the translation's path, which Host.player reports as
				// null.
				assertNull(Host.player(FileCache.instance().getFilePathInAudioCache(lesson.generateTranslationAudioUrl(prev))));
				// Next shows whole on the host's default screen beside the previous-word panel
				Rect shown = new Rect();
				assertTrue(next.get(0).getGlobalVisibleRect(shown));
				assertTrue(shown.height() >= ((Button) next.get(0)).getMinHeight());
			}
			// Round 1 is answered wrong and rounds 2 to 5 right, which the score of 40 below rests
			// on.
			if (round == 1) {
				// a wrong answer scores nothing
				for (int i = 0; i < 5; i++) {
					if (!((Button) answers.getChildAt(i)).getText().toString().equals(word.getTranslation())) {
						answers.getChildAt(i).performClick();
						break;
					}
				}
			} else {
				answer(game, word.getTranslation()).performClick();
			}
			next.get(0).performClick();
		}
		// Five distinct texts among five rounds prove that no word was asked twice.
		assertEquals(5, new java.util.HashSet<String>(asked).size());

		Intent result = shadowOf(game).getNextStartedActivity();
		assertEquals(GameResultActivity.class.getName(), result.getComponent().getClassName());
		// Four right answers at 10 points each (the one-word test's single right answer scores 10)
		// give 40; the wrong one adds nothing. The top score equals it, as this is the lesson's
		// first game.
		assertEquals(40, result.getIntExtra(GeusingGameActivity.SCORE_ID, 0));
		assertEquals(40, result.getIntExtra(GeusingGameActivity.TOP_SCORE_ID, 0));
		assertEquals(5, result.getIntExtra(GeusingGameActivity.WORDS_COUNT_IN_LESSON_ID, 0));
		// Read again from the database, to check what the finished game stored for the lesson.
		Lesson stored = mApp.getDb().getLessonById("1002");
		assertEquals(40, stored.getRightAnswersCount());
		assertEquals(40, stored.getWrongAnswersCount());
	}

	/** Stores a lesson of the given words whose details are known, so no web call is needed. */
	private void storeLesson(String id, String name, Word... words) {
		Lesson lesson = new IPLesson(id, name);
		lesson.setLangName("en");
		lesson.setTranslationLang("de");
		lesson.setWordAudioFolder("stored/");
		ArrayList<Lesson> lessons = new ArrayList<Lesson>();
		lessons.add(lesson);
		// The lesson row is stored before its words.
		mApp.getDb().addLessonsToDb(lessons);
		// Each word takes the lesson's id so it is stored under that lesson.
		for (Word word : words) {
			word.setLessonId(id);
		}
		mApp.getDb().addWordsToDb(java.util.Arrays.asList(words));
	}

	@Test
	public void lessonWithoutWordsStartsNoRound() {
		// No words given, so only the lesson row is stored.
		storeLesson("9001", "Empty");

		// A LESSON_ID extra alone is enough: the game loads the lesson from the database.
		GeusingGameActivity game = start(GeusingGameActivity.class, new Intent().putExtra("LESSON_ID", "9001"));
		assertEquals("Empty", game.getTitle().toString());
		assertEquals(0, ((ViewGroup) game.findViewById(R.id.AnswersHolder)).getChildCount());
		// With zero words no answer buttons are added and the counter reads 0/0.
		assertEquals("0/0", text(game, R.id.txtWordsCount));
		// The card variant must also load the empty lesson and set its title.
		GeusingGameActivity3 cards = start(GeusingGameActivity3.class, new Intent().putExtra("LESSON_ID", "9001"));
		assertEquals("Empty", cards.getTitle().toString());
	}

	@Test
	public void buttonsTappedBeforeTheLessonLoadsDoNothingAndOneWordIsAskedWithItsAnswerAlone() {
		storeLesson("9002", "One word", new IPWord("9002001", "Hund", "dog", true));
		ArrayList<Runnable> loading = new ArrayList<Runnable>();
		// Queues the load task instead of running it, so the game is set up with no lesson loaded
		// when the buttons are pressed.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		GeusingGameActivity game = Robolectric.buildActivity(GeusingGameActivity.class,
				new Intent().putExtra("LESSON_ID", "9002")).setup().get();
		// Play and Next are pressed before the load; the test only needs them not to throw or move
		// on.
		game.findViewById(R.id.PlayWord).performClick();
		game.onNextWordClick(null);
		// Runs the queued load; idling then delivers its result to the main thread.
		loading.get(0).run();
		Host.idle(0);

		assertEquals("dog", text(game, R.id.CurrentWord));
		ViewGroup answers = (ViewGroup) game.findViewById(R.id.AnswersHolder);
		ArrayList<View> shown = new ArrayList<View>();
		// Only VISIBLE answers count: with one word, any other answer button is present but not
		// shown.
		for (int i = 0; i < answers.getChildCount(); i++) {
			if (answers.getChildAt(i).getVisibility() == View.VISIBLE) {
				shown.add(answers.getChildAt(i));
			}
		}
		assertEquals(1, shown.size());
		assertEquals("Hund", ((Button) shown.get(0)).getText().toString());
		shown.get(0).performClick();
		game.onNextWordClick(null);
		// One right answer of the lesson's one word scores 10.
		assertEquals(10, shadowOf(game).getNextStartedActivity().getIntExtra(GeusingGameActivity.SCORE_ID, 0));
	}

	/**
	 * Builds the result screen straight from extras for lesson 1001, with no game played.
	 */
	private static GameResultActivity result(int score, int topScore, int words) {
		return start(GameResultActivity.class, new Intent().putExtra("LESSON_ID", "1001")
				.putExtra(GeusingGameActivity.SCORE_ID, score).putExtra(GeusingGameActivity.TOP_SCORE_ID, topScore)
				.putExtra(GeusingGameActivity.WORDS_COUNT_IN_LESSON_ID, words));
	}

	@Test
	public void resultShowsScoresStarsPlaysAgainAndExits() {
		// 6 words make 60 points: all of them give three stars, from half two, below half one
		int[][] cases = { { 60, 3 }, { 30, 2 }, { 20, 1 } };
		String[] messages = { "Great!", "Good!", "Try again!" };
		// Each case is paired with the message at the same index.
		for (int i = 0; i < cases.length; i++) {
			GameResultActivity result = result(cases[i][0], 60, 6);
			assertEquals(String.valueOf(cases[i][0]), text(result, R.id.scoreValueTextView));
			assertEquals("60", text(result, R.id.topScoreValueTextView));
			// A delta of 0 makes the star rating match exactly.
			assertEquals(cases[i][1], ((RatingBar) result.findViewById(R.id.ratingBar)).getRating(), 0f);
			assertEquals(messages[i], text(result, R.id.gameResultMessage));
		}

		GameResultActivity result = result(30, 60, 6);
		result.findViewById(R.id.playAgainButton).performClick();
		// Play again finishes the result screen and starts the game on the same lesson id.
		assertTrue(result.isFinishing());
		Intent again = shadowOf(result).getNextStartedActivity();
		assertEquals(GeusingGameActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("1001", again.getStringExtra("LESSON_ID"));
		// A fresh result screen, as the first one is finishing.
		GameResultActivity exit = result(30, 60, 6);
		exit.findViewById(R.id.exitButton).performClick();
		assertTrue(exit.isFinishing());
		// Exit only finishes: nothing is started.
		assertNull(shadowOf(exit).getNextStartedActivity());
	}

	@Test
	public void imageButtonVariantLoadsTheLessonAndLogsClicks() {
		// The Animals lesson's id is taken from row 0's game Intent and given to this variant
		// instead.
		String lessonId = gameIntent(0).getStringExtra("LESSON_ID");
		// Clears earlier log entries so only this activity's clicks can satisfy the check.
		ShadowLog.clear();
		GeusingGameActivity2 game = start(GeusingGameActivity2.class, new Intent().putExtra("LESSON_ID", lessonId));
		assertEquals("Animals", game.getTitle().toString());
		// Each of the four buttons must hold an image view and, when clicked, log its own resource
		// id under the activity's TAG.
		for (int id : new int[] { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4 }) {
			assertNotNull(game.findViewById(id).findViewById(R.id.imgView));
			game.findViewById(id).performClick();
			boolean logged = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GeusingGameActivity2.TAG)) {
				logged |= item.msg.equals("Click button id " + id);
			}
			assertTrue(logged);
		}
	}

	/** Plays the card's running animation to its end, as the host's drawing would. */
	private static void finishAnimation(View card) {
		Animation animation = card.getAnimation();
		// Gives the card's size, so FlipAnimation computes its pivot at the card's centre.
		animation.initialize(card.getWidth(), card.getHeight(), 0, 0);
		animation.setStartTime(0);
		// With start time 0, asking for the time equal to the duration gives an interpolated time
		// of 1, past 0.5, so FlipAnimation hides the from side and shows the other once.
		animation.getTransformation(animation.getDuration(), new Transformation());
	}

	@Test
	public void cardVariantFlipsACardToItsBackAndBackAgain() {
		String lessonId = gameIntent(0).getStringExtra("LESSON_ID");
		GeusingGameActivity3 game = start(GeusingGameActivity3.class, new Intent().putExtra("LESSON_ID", lessonId));
		assertEquals("Animals", game.getTitle().toString());
		for (int id : new int[] { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4 }) {
			View card = game.findViewById(id);
			View face = card.findViewById(R.id.main_activity_card_face);
			View back = card.findViewById(R.id.main_activity_card_back);
			// The first click turns the face to the back; the second turns the card back to its
			// face.
			card.performClick();
			finishAnimation(card);
			assertEquals(View.GONE, face.getVisibility());
			assertEquals(View.VISIBLE, back.getVisibility());
			card.performClick();
			finishAnimation(card);
			assertEquals(View.VISIBLE, face.getVisibility());
			assertEquals(View.GONE, back.getVisibility());
		}
	}
}

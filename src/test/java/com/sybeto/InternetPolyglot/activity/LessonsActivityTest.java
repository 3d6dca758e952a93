/*
 * Tests the lessons list for a language pair. lessonsIntent builds the intent with both language
 * ids and reuses the ids as names. openLessons builds the screen and waits for its load; the other
 * test classes open lessons and details through these helpers. The tests check that only the
 * pair's lessons are listed and stored, that a tap starts the details screen with the lesson's id,
 * and that each row's stars follow its stored score.
 */
package com.sybeto.InternetPolyglot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.Host;
import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.db.IPDatabase;
import com.sybeto.InternetPolyglot.model.IPLesson;
import com.sybeto.InternetPolyglot.model.IPWord;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LessonsActivityTest {
	@Rule
	public final Host mHost = new Host();
	private final IPApplication mApp = Host.app();

	static Intent lessonsIntent(String langId, String translateLangId) {
		// The language names are set to the ids, so the screen has every extra it reads without
		// needing real names.
		return new Intent(RuntimeEnvironment.getApplication(), LessonsActivity.class)
				.putExtra(HomeActivity.LANG_ID, langId).putExtra(HomeActivity.TRANSLATE_LANG_ID, translateLangId)
				.putExtra(HomeActivity.LANG_NAME, langId).putExtra(HomeActivity.TRANSLATE_LANG_NAME, translateLangId);
	}

	/** Opens the lessons list of a pair and waits for its delayed load. */
	static LessonsActivity openLessons(String langId, String translateLangId) {
		LessonsActivity lessons = Robolectric.buildActivity(LessonsActivity.class, lessonsIntent(langId, translateLangId)).setup().get();
		Host.idle(600);
		return lessons;
	}

	private static View row(LessonsActivity lessons, int position) {
		ListView list = (ListView) lessons.findViewById(R.id.lessonsList);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsOnlyThePairsLessonsStoresThemAndATapOpensDetails() {
		LessonsActivity lessons = openLessons("en", "de");

		ListView list = (ListView) lessons.findViewById(R.id.lessonsList);
		// English-German has two lessons, Animals and Colours, and nothing is stored for
		// English-French.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Animals", ((TextView) row(lessons, 0).findViewById(R.id.LessonName)).getText().toString());
		assertEquals("Colours", ((TextView) row(lessons, 1).findViewById(R.id.LessonName)).getText().toString());
		assertEquals(2, mApp.getDb().getLessons("en", "de").size());
		assertTrue(mApp.getDb().getLessons("en", "fr").isEmpty());

		// Tapping row 1 must start the details screen with lesson id 1002.
		list.performItemClick(row(lessons, 1), 1, 1);
		Intent details = shadowOf(lessons).getNextStartedActivity();
		assertEquals(LessonDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1002", details.getStringExtra(LessonsActivity.LESSON_ID));
	}

	@Test
	public void starsFollowTheStoredRightAnswersAgainstTheWordCount() {
		LessonsActivity lessons = openLessons("en", "de");
		IPDatabase db = mApp.getDb();
		ArrayList<Word> words = new ArrayList<Word>();
		for (int i = 1; i <= 4; i++) {
			// Builds ids 1001101 to 1001104, each tied to lesson 1001, so the lesson has four
			// stored words.
			Word word = new IPWord("100110" + i, "t" + i, "w" + i, true);
			word.setLessonId("1001");
			words.add(word);
		}
		db.addWordsToDb(words);

		// 4 words make 40 points: 0 gives no star, below half one, from half two, all three
		int[] scores = { 0, 10, 20, 40 };
		for (int stars = 0; stars <= 3; stars++) {
			// A new lesson holding only the id and name is enough for updateLessonScore to write
			// the score.
			Lesson lesson = new IPLesson("1001", "Animals");
			lesson.setRightAnswersCount(scores[stars]);
			db.updateLessonScore(lesson);
			// The broadcast makes the list reload from the database, so the row reflects the score
			// just written.
			mApp.sendBroadcast(new Intent(IPBaseActivity.LESSONS_UI_UPDATE));
			Host.idle(600);
			// The zero delta demands a whole number of stars.
			assertEquals(stars, ((RatingBar) row(lessons, 0).findViewById(R.id.ratingBar)).getRating(), 0f);
		}
	}
}

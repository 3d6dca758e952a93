/*
 * Sets up a four-button quiz screen that loads the lesson named by the LESSON_ID extra through
 * LoadLessonDetailsTask. Through the WordsAcceptor callbacks it toggles the loading view and keeps
 * the lesson and a copy of its words. Answer clicks are only logged; no round is drawn and no
 * score is kept.
 */
package com.sybeto.InternetPolyglot.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;
import com.sybeto.InternetPolyglot.model.WordsAcceptor;
import com.sybeto.InternetPolyglot.tasks.LoadLessonDetailsTask;
import com.sybeto.InternetPolyglot.ui.ImageButtonHolder;

import java.util.ArrayList;

public class GeusingGameActivity2 extends Activity implements WordsAcceptor {
    public static final String TAG = "GeusingGameActivity2";

    private Lesson mCurrentLesson = null;
    private ArrayList<Word> mWordsList = null;
    /**
     * Holders for the four answer views btn1 to btn4, in that order.
     */
    private ArrayList<ImageButtonHolder> mButtonsList = null;

    private View mLoadLessonWordsProgressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geussing_game2);

        // Views are found before the task starts, so the progress callbacks can reach the loading
        // view.
        setupView();

        Intent intent = getIntent();
        if (intent.hasExtra("LESSON_ID")) {
            String lessonId = intent.getStringExtra("LESSON_ID");
            LoadLessonDetailsTask task = new LoadLessonDetailsTask(this, this);
            task.execute(new String[]{lessonId});
        }
    }

    private void setupView() {
        mButtonsList = new ArrayList<ImageButtonHolder>();
        mLoadLessonWordsProgressView = findViewById(R.id.LoadLessonWordsProgress);
        mButtonsList.add(new ImageButtonHolder(findViewById(R.id.btn1)));
        mButtonsList.add(new ImageButtonHolder(findViewById(R.id.btn2)));
        mButtonsList.add(new ImageButtonHolder(findViewById(R.id.btn3)));
        mButtonsList.add(new ImageButtonHolder(findViewById(R.id.btn4)));
    }

    /**
     * Public with a single View parameter, the form Android requires for a handler named in a
     * layout's onClick; it only logs the clicked view's id.
     */
    public void OnAnswerButtonClick(View v) {
        Log.d(TAG, "Click button id " + v.getId());
    }

    @Override
    public void AddWords(Lesson lesson) {
        mCurrentLesson = lesson;
        if (lesson != null) {
            setTitle(lesson.getLessonName());
            mWordsList = new ArrayList<Word>(mCurrentLesson.getWords());
        }
    }

    @Override
    public void showLoadingLessonsProgress() {
        if (mLoadLessonWordsProgressView != null) {
            mLoadLessonWordsProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoadingLessonWordsProgress() {
        if (mLoadLessonWordsProgressView != null){
            mLoadLessonWordsProgressView.setVisibility(View.GONE);
        }
    }
}

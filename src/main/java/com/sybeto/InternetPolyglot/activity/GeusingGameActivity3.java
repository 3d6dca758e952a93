/*
 * Shows four flip cards for a lesson loaded from the LESSON_ID extra, relying on
 * GeusingGameActivityBase for the lesson, the word list and the loading view. Once the load task
 * hands over the lesson, the base copies its words and nextWord draws one at random into mWord.
 * Tapping a card flips it between its face and its back with FlipAnimation; no answer is scored.
 */
package com.sybeto.InternetPolyglot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.tasks.LoadLessonDetailsTask;
import com.sybeto.InternetPolyglot.ui.FlipAnimation;

import java.util.ArrayList;
import java.util.Random;

public class GeusingGameActivity3 extends GeusingGameActivityBase {
    public static final String TAG = "GeusingGameActivity3";

    /**
     * The four card views, btn1 to btn4 in order.
     */
    private ArrayList<View> mButtonsList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setupView must follow setContentView, since it finds the cards and the loading view in
        // this layout.
        setContentView(R.layout.activity_geussing_game3);

        setupView();

        Intent intent = getIntent();
        if (intent.hasExtra("LESSON_ID")) {
            String lessonId = intent.getStringExtra("LESSON_ID");
            LoadLessonDetailsTask task = new LoadLessonDetailsTask(this, this);
            task.execute(new String[]{lessonId});
        }
    }

    /**
     * Logs and flips the tapped card; the same flip also runs from the listeners set in setupView.
     */
    public void onAnswerButtonClick(View v) {
        Log.d(TAG, "Answer button click!");
        flipCard(v);
    }

    /**
     * Animates between the card's face and back children; when the face is already GONE the
     * animation is reversed, so a second tap flips the card back.
     */
    private void flipCard(View v) {
        View visibleView = v.findViewById(R.id.main_activity_card_face);
        View flippedView = v.findViewById(R.id.main_activity_card_back);
        FlipAnimation flipAnimation = new FlipAnimation(visibleView, flippedView);

        if (visibleView.getVisibility() == View.GONE)
        {
            flipAnimation.reverse();
        }
        v.startAnimation(flipAnimation);

    }

    @Override
    public void AddWords(Lesson lesson) {
        super.AddWords(lesson);
        // The load task hands over only a lesson that it has found.
        nextWord();
    }

    /**
     * Draws and removes a random word and allows selection; with no word left nothing is drawn.
     */
    private void nextWord() {
        if (mWordsList.size() == 0) {
            return;
        }

        mGameState = GameStateEnum.SelectAnswer;
        Random rnd = new Random();
        int wordIdx = rnd.nextInt(mWordsList.size());
        mWord = mWordsList.get(wordIdx);
        mWordsList.remove(wordIdx);
    }

    private void setupView() {
        mButtonsList = new ArrayList<View>();
        // Fills the base field, so the base's show and hide callbacks act on this layout's loading
        // view.
        mLoadLessonWordsProgressView = findViewById(R.id.LoadLessonWordsProgress);
        View btn = findViewById(R.id.btn1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCard(v);
            }
        });
        mButtonsList.add(btn);
        btn = findViewById(R.id.btn2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCard(v);
            }
        });
        mButtonsList.add(btn);
        btn = findViewById(R.id.btn3);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCard(v);
            }
        });
        mButtonsList.add(btn);
        btn = findViewById(R.id.btn4);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCard(v);
            }
        });
        mButtonsList.add(btn);
    }
}

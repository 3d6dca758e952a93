/*
 * Shows the outcome of one game of a lesson: the score and top score passed in the launching
 * intent, plus a one-to-three star rating and message chosen by comparing the score with the
 * lesson's maximum. Its buttons either close the screen or start a new game of the same lesson.
 */
package com.sybeto.InternetPolyglot.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.R;

public class GameResultActivity extends Activity {

    private String mLessonId = null;
    private RatingBar mRatingBar = null;
    private TextView mGameResultMessage = null;
    private int mScore = 0;
    private int mTopScore = 0;

    private int mWordsCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_result);

        // Score and count extras are read only when LESSON_ID is present; otherwise every value
        // stays 0 and the lesson id stays null.
        Intent intent = getIntent();
        if (intent.hasExtra("LESSON_ID")) {
            mLessonId = intent.getStringExtra("LESSON_ID");
            mScore = intent.getIntExtra("SCORE_ID", 0);
            mTopScore = intent.getIntExtra("TOP_SCORE_ID", 0);
            mWordsCount = intent.getIntExtra("WORDS_COUNT_IN_LESSON", 0);
        }

        setupView();
    }

    void setupView() {
        Button exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameResultActivity.this.finish();
            }
        });

        Button playAgainButton = (Button) findViewById(R.id.playAgainButton);
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the lesson id is passed on, so the new game starts its own scoring from
                // scratch.
                Intent intent = new Intent(GameResultActivity.this, GeusingGameActivity.class);
                intent.putExtra("LESSON_ID", mLessonId);
                // Finishing first removes this result screen from the back stack, so Back from the
                // new game does not return here.
                GameResultActivity.this.finish();
                GameResultActivity.this.startActivity(intent);
            }
        });

        TextView scoreTextView = (TextView) findViewById(R.id.scoreValueTextView);
        scoreTextView.setText(Integer.toString(mScore));

        TextView topScoreTextView = (TextView) findViewById(R.id.topScoreValueTextView);
        topScoreTextView.setText(Integer.toString(mTopScore));

        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mGameResultMessage = (TextView) findViewById(R.id.gameResultMessage);

        // The maximum is the word count times the points per word; with no extras the word count
        // is 0, so maxScores is 0 and any score of 0 or more gets three stars.
        int maxScores = mWordsCount * GeusingGameActivity.SCORES_PER_WORD;
        // mid value of max possible scores:
        int halfMaxScores = maxScores / 2;
        // For example, with a maximum of 50 the midpoint is 25, so a score of 50 or more gives
        // three stars, 30 gives two, and 20 gives one.
        if (mScore >= maxScores) {
            mRatingBar.setRating(3);
            mGameResultMessage.setText(R.string.greate_text);
        } else if (mScore >= halfMaxScores && mScore < maxScores) {
            mRatingBar.setRating(2);
            mGameResultMessage.setText(R.string.good_text);
        } else {
            mRatingBar.setRating(1);
            mGameResultMessage.setText(R.string.try_again_text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

/*
 * Runs a multiple-choice vocabulary quiz for one lesson, whose id comes from the LESSON_ID extra
 * and is loaded by LoadLessonDetailsTask. The task calls back through the WordsAcceptor methods to
 * toggle the loading view and to hand over the lesson. For each round nextWord draws an unused
 * word at random and shows it. It puts the word's translation on one random answer button out of
 * five and translations of other lesson words on the rest. A tap on an answer scores it, turns the
 * right button green, makes it blink, and stores that word for the previous-word panel, whose
 * buttons play its audio. Once no words remain, the scores are saved to the lesson in the database
 * and the result activity is started with them.
 */
package com.sybeto.InternetPolyglot.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;
import com.sybeto.InternetPolyglot.model.WordsAcceptor;
import com.sybeto.InternetPolyglot.tasks.LoadLessonDetailsTask;
import com.sybeto.InternetPolyglot.tasks.PlaySoundTask;
import com.sybeto.InternetPolyglot.ui.HorizontalProgressBar;

import java.util.ArrayList;
import java.util.Random;

public class GeusingGameActivity extends IPBaseActivity implements WordsAcceptor {

    private static final String TAG = "GeusingGameActivity";
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";



    public static final String TOP_SCORE_ID = "TOP_SCORE_ID";
    public static final String SCORE_ID = "SCORE_ID";
    public static final String WORDS_COUNT_IN_LESSON_ID = "WORDS_COUNT_IN_LESSON";

    /**
     * Points added for each right answer; each word is drawn once and scored at most once, so a
     * lesson of 12 words ends with at most 120.
     */
    public static final int SCORES_PER_WORD = 10;

    private Lesson mCurrentLesson;
    /**
     * Words not yet drawn this game; nextWord removes each word it draws, and an empty list ends
     * the game on the next call.
     */
    private ArrayList<Word> mWordsList;

    /**
     * Best score for the lesson, read from the lesson's wrong-answers count in AddWords and
     * written back to that same count in updateAnswersScore.
     */
    private int mLessonTopScore = 0;
    private int mScores = 0;
    /**
     * Number of words drawn so far, shown next to the lesson's word total, e.g. "3/20".
     */
    private int mWordNum = 0;

    private RelativeLayout mPlayWordButton;
    private RelativeLayout mPlayPrevWordButton;
    private RelativeLayout mPlayPrevTranslationButton;
    private TextView mRightAnswersTextView;
    private TextView mWrongAnswersTextView;
    private TextView mWordsCountTextView;
    private HorizontalProgressBar mProgressBar;
    private TextView mPrevTranslationTextView;
    private TextView mPrevWordTextView;
    private TextView mCurentPlayWord;

    private View mLoadLessonWordsProgressView;

    private LinearLayout mAnswersHolder;
    private LinearLayout mPrevWordsHolder;
    
    /**
     * The five answer buttons, created on the first nextWord call and reused in every later round.
     */
    private Button[] mAnswerButtons;

    private Animation mFadeAnimation;
    private Animation mBlinkAnimation;
    /**
     * SelectAnswer while a round waits for a tap; the first tap sets Idle, so further taps in that
     * round are ignored until nextWord sets SelectAnswer again.
     */
    private GameStateEnum mGameState;
    /**
     * Right answer of the last answered round, set by the answer click handler and shown only by
     * the next nextWord call.
     */
    private String mPrevTranslation;
    private String mPrevWordText;
    private Word mPrevWord;
    /**
     * Counts repeats of the right-answer blink; it is reset to zero when the blink is cancelled.
     */
    private int mBlinkAnnimationCount = 0;

    /**
     * Last sound task started; playSound checks it so that only one sound plays at a time.
     */
    private PlaySoundTask mPlaySoundTask;

	/**
	 * Word of the current round; it stays null until the first word is drawn.
	 */
	private Word mWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geussing_game);
        setTitle(R.string.guessing_game_activity_name);

        // setupView runs before the load task starts, so the fields that AddWords and the progress
        // callbacks use are already found.
        setupView();

        Intent intent = getIntent();
        if (intent.hasExtra("LESSON_ID")) {
            String lessonId = intent.getStringExtra("LESSON_ID");
            LoadLessonDetailsTask task = new LoadLessonDetailsTask(this, this);
            task.execute(new String[]{lessonId});
        }
    }

    /**
     * Starts a new PlaySoundTask unless the last one is still RUNNING; a PENDING or FINISHED task
     * is replaced, so taps during playback are dropped, not queued.
     */
    private void playSound(String url) {
        if (mPlaySoundTask == null || mPlaySoundTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
            mPlaySoundTask = new PlaySoundTask();
            mPlaySoundTask.execute(new String[]{url});
        }
    }

    private void setupView() {
        mWordsCountTextView = ((TextView)findViewById(R.id.txtWordsCount));

        mProgressBar = (HorizontalProgressBar)findViewById(R.id.playProgress);
        mPrevTranslationTextView = ((TextView)findViewById(R.id.prevTranslation));
        mPrevWordTextView = ((TextView)findViewById(R.id.prevWord));
        mCurentPlayWord = ((TextView)findViewById(R.id.CurrentWord));

        mLoadLessonWordsProgressView = findViewById(R.id.LoadLessonWordsProgress);

        mAnswersHolder = (LinearLayout)findViewById(R.id.AnswersHolder);
        mPrevWordsHolder = (LinearLayout)findViewById(R.id.PrevWordsHolder);

        mPlayPrevWordButton = (RelativeLayout)mPrevWordsHolder.findViewById(R.id.PrevPlayWord);
        mPlayPrevTranslationButton = (RelativeLayout)mPrevWordsHolder.findViewById(R.id.PrevPlayTranslation);
        // Plays the previous round's right word; mPrevWord is set only after an answer, and
        // nextWord shows this holder only once a previous word exists.
        mPlayPrevWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentLesson.hasWordAudio())
                {
                    String url = mCurrentLesson.generateWordAudioUrl(mPrevWord);
                    playSound(url);
                }
                else
                {
                    Log.i(TAG, "Nothing to play");
                }
            }
        });
        // Plays the translation audio of the previous right word when the lesson has translation
        // audio.
        mPlayPrevTranslationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentLesson.hasTranslationdAudio())
                {
                    String url = mCurrentLesson.generateTranslationAudioUrl(mPrevWord);
                    playSound(url);
                }
                else
                {
                    Log.i(TAG, "Nothing to play");
                }
            }
        });

        mPlayWordButton = (RelativeLayout)findViewById(R.id.PlayWord);
        mPlayWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the lesson has loaded and a word is drawn there is nothing to play.
                if (mWord != null && mCurrentLesson.hasWordAudio())
                {
                    String url = mCurrentLesson.generateWordAudioUrl(mWord);
                    playSound(url);
                }
                else
                {
                    Log.i(TAG, "Nothing to play");
                }
            }
        });

        mFadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
        // Hides the answers while the fade runs and shows them when it ends, so a new round's
        // buttons appear only after the transition.
        mFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnswersHolder.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnswersHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mBlinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
        mBlinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Repeat callbacks raise the count 0, 1, 2, 3; the fourth repeat sees 3, cancels
                // the blink and resets the count for the next right answer.
                if (mBlinkAnnimationCount == 3) {
                    animation.cancel();
                    mBlinkAnnimationCount = 0;
                } else
                    mBlinkAnnimationCount++;
            }
        });

        updateWordNumTextView();
    }

    @Override
    public void AddWords(Lesson lesson) {
        mCurrentLesson = lesson;
        if (lesson != null)
        {
            setTitle(lesson.getLessonName());
            // The stored best is read from the wrong-answers count, the same field that
            // updateAnswersScore writes it to.
            mLessonTopScore = lesson.getWrongAnswersCount();
            mWordsList = new ArrayList<Word>(mCurrentLesson.getWords());
            mProgressBar.setProgress(0);
            mWordNum = 0;
            updateWordNumTextView();
            if (mWordsList.size() != 0) {
                nextWord();
            }
        }
    }

    @Override
    public void hideLoadingLessonWordsProgress() {
        if (mLoadLessonWordsProgressView != null) {
            mLoadLessonWordsProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoadingLessonsProgress() {
        if (mLoadLessonWordsProgressView != null) {
            mLoadLessonWordsProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves to a new word without scoring; the previous-word panel still shows the last answered
     * word.
     */
    public void onNextWordClick(View view) {
        // mWordsList is set when the lesson has loaded.
        if (mWordsList != null) {
            nextWord();
        }
    }

    /**
     * Either ends the game when no word is left, or sets up the next round in this order: draw,
     * progress, buttons, previous-word panel, fade.
     */
    private void nextWord() {
        // Reached when a move to the next word follows the last draw; the result screen gets the
        // lesson id, this game's score, the best score and the lesson size.
        if (mWordsList.size() == 0) {
            Intent resultIntent = new Intent(this, GameResultActivity.class);
            resultIntent.putExtra("LESSON_ID", mCurrentLesson.getLessonId());
            resultIntent.putExtra(SCORE_ID, mScores);
            resultIntent.putExtra(TOP_SCORE_ID, mLessonTopScore);
            resultIntent.putExtra(WORDS_COUNT_IN_LESSON_ID, mCurrentLesson.getWords().size());

            // Saves both scores to the lesson before this screen closes.
            updateAnswersScore();
            finish();
            startActivity(resultIntent);
        } else {
            mWordNum++;
            updateWordNumTextView();

            mGameState = GameStateEnum.SelectAnswer;
            Random rnd = new Random();
            // Draws evenly from the remaining words and removes the word drawn, so no word repeats
            // within a game.
            int wordIdx = rnd.nextInt(mWordsList.size());
            mWord = mWordsList.get(wordIdx);
            mWordsList.remove(wordIdx);

            // Percent of words drawn, using integer division: for 20 words, after the first draw
            // 19 remain and (20 − 19) × 100 / 20 = 5; after the last draw it is 100.
            int progress = (mCurrentLesson.getWords().size() - mWordsList.size()) * 100 / mCurrentLesson.getWords().size();
            mProgressBar.setProgress(progress);
            mProgressBar.update();

            mCurentPlayWord.setText(mWord.getWord());

            // Buttons are built only once; later rounds refill only their text, tags and
            // background.
            if (mAnswerButtons == null){
                mAnswerButtons = new Button[5];
                for (int i = 0; i < 5; i++)
                {
                    Button answerButton = new Button(getBaseContext());
                    answerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the first tap of a round counts, because the state is set to
                            // Idle at once.
                            if (mGameState != GameStateEnum.Idle) {
                                mGameState = GameStateEnum.Idle;
                                Object obj = v.getTag();
                                if (obj != null) {
                                    Word selectedAnswer = (Word) obj;
                                    // The answer is right when the tapped button's Word has the
                                    // current word's id.
                                    if (selectedAnswer.getWordId().compareTo(mWord.getWordId()) == 0) {
                                        mScores += SCORES_PER_WORD;
                                        if (mScores > mLessonTopScore) {
                                            mLessonTopScore = mScores;
                                        }

                                        // The right button is the one whose keyed tag holds an id,
                                        // since wrong buttons have that tag cleared; its word
                                        // becomes the previous word, and it turns green and
                                        // blinks.
                                        for (Button rightAnswerBtn : mAnswerButtons) {
                                            if (rightAnswerBtn.getTag(R.integer.btn_tag_key) != null) {
                                                Word rightWord = (Word) rightAnswerBtn.getTag();
                                                mPrevTranslation = rightWord.getTranslation();
                                                mPrevWordText = rightWord.getWord();
                                                mPrevWord = rightWord;
                                                rightAnswerBtn.setBackgroundResource(R.drawable.home_btn_pressed_green);
                                                startRightAnswerButtonAnimation(rightAnswerBtn);
                                                break;
                                            }
                                        }
                                    } else {
                                        ((Button) v).setBackgroundResource(R.drawable.home_btn_pressed_red);
                                        // After a wrong tap, which turns the tapped button red and
                                        // leaves the score unchanged, the right button is still
                                        // found and revealed the same way.
                                        for (Button rightAnswerBtn : mAnswerButtons) {
                                            if (rightAnswerBtn.getTag(R.integer.btn_tag_key) != null) {
                                                Word rightWord = (Word) rightAnswerBtn.getTag();
                                                mPrevTranslation = rightWord.getTranslation();
                                                mPrevWordText = rightWord.getWord();
                                                mPrevWord = rightWord;
                                                rightAnswerBtn.setBackgroundResource(R.drawable.home_btn_pressed_green);
                                                startRightAnswerButtonAnimation(rightAnswerBtn);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    answerButton.setBackgroundResource(R.drawable.back_button_states);
                    // Placeholder text; each visible button gets a translation before a round is
                    // shown.
                    answerButton.setText("Hello world");

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins are in pixels: each button gets 5 below it and only the first gets 5
                    // above, so the buttons sit 5 apart.
                    layoutParams.bottomMargin = 5;
                    if (i == 0)
                        layoutParams.topMargin = 5;

                    answerButton.setLayoutParams(layoutParams);

                    mAnswerButtons[i] = answerButton;
                    mAnswersHolder.addView(answerButton);
                }
            }

            // Picks which of the five buttons carries the right translation.
            int rightBtnNum = rnd.nextInt(5);
            // Clearing the animation stops any blink left over from the previous round on this
            // button.
            mAnswerButtons[rightBtnNum].setAnimation(null);
            mAnswerButtons[rightBtnNum].setText(mWord.getTranslation());
            mAnswerButtons[rightBtnNum].setTag(mWord);
            // The keyed tag holds the word id only on the right button; the click handler uses it
            // to find that button.
            mAnswerButtons[rightBtnNum].setTag(R.integer.btn_tag_key, mWord.getWordId());
            mAnswerButtons[rightBtnNum].setBackgroundResource(R.drawable.back_button_states);

            int pass = 0;
            // Wrong choices come from the whole lesson, so repeats among them are possible; only
            // the current word is skipped, by id. When no word has another id, as in a one-word
            // lesson, only the right answer's button is shown.
            ArrayList<Word> wrongWordsCollection = new ArrayList<Word>(mCurrentLesson.getWords());
            boolean hasWrongWord = false;
            // Becomes true as soon as any lesson word has an id different from the current word's.
            for (Word word : wrongWordsCollection) {
                hasWrongWord |= word.getWordId().compareTo(mWord.getWordId()) != 0;
            }
            // Each pass fills one button. The right button is skipped, and when no other word
            // exists the rest are hidden and skipped too. Drawing the current word leaves pass
            // unchanged, so the loop draws again.
            while (pass != 5) {
                mAnswerButtons[pass].setVisibility(hasWrongWord || pass == rightBtnNum ? View.VISIBLE : View.GONE);
                if (pass == rightBtnNum || !hasWrongWord) {
                    pass++;
                    continue;
                }

                wordIdx = rnd.nextInt(wrongWordsCollection.size());
                Word wordWrong = wrongWordsCollection.get(wordIdx);
                if (wordWrong.getWordId().compareTo(mWord.getWordId()) != 0) {
                    mAnswerButtons[pass].setAnimation(null);
                    mAnswerButtons[pass].setText(wordWrong.getTranslation());
                    mAnswerButtons[pass].setTag(wordWrong);
                    // Clears any id left from a round in which this button held the right answer.
                    mAnswerButtons[pass].setTag(R.integer.btn_tag_key,  null);
                    mAnswerButtons[pass].setBackgroundResource(R.drawable.back_button_states);
                    pass++;
                }
            }

            // Shows the previous round's right answer; both texts stay null until the first
            // answer.
            mPrevTranslationTextView.setText(mPrevTranslation);
            mPrevWordTextView.setText(mPrevWordText);

            // The panel is shown only after a first answer and is never hidden again here.
            if (mPrevWordText != null && mPrevWordsHolder.getVisibility() != View.VISIBLE)
                mPrevWordsHolder.setVisibility(View.VISIBLE);

            mAnswersHolder.startAnimation(mFadeAnimation);
        }
    }

    /**
     * reset rewinds the shared blink animation so it can run again, possibly on a different
     * button.
     */
    private void startRightAnswerButtonAnimation(Button button) {
        mBlinkAnimation.reset();
        button.setAnimation(null);
        button.startAnimation(mBlinkAnimation);
    }

    /**
     * Stores the best score in the lesson's wrong-answers count and this game's score in its
     * right-answers count, then saves the lesson through getDb().
     */
    private void updateAnswersScore() {
        updateWordNumTextView();
        mCurrentLesson.setWrongAnswersCount(mLessonTopScore);
        mCurrentLesson.setRightAnswersCount(mScores);
        getDb().updateLessonScore(mCurrentLesson);
    }

    /**
     * Shows drawn/total, e.g. "3/20"; it does nothing until a lesson is set.
     */
    private void updateWordNumTextView() {
        if (mWordsCountTextView != null && mCurrentLesson != null) {
            mWordsCountTextView
                    .setText(String.format("%d/%d",
                            mWordNum,
                            mCurrentLesson.getWords().size()));
        }
    }

    /**
     * Round state: SelectAnswer accepts one answer tap, Idle ignores taps.
     */
    enum GameStateEnum {
        SelectAnswer, Idle;
    }
}

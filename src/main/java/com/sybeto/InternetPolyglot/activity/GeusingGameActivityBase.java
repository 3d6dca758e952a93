/*
 * Holds the lesson-loading state shared by the guessing game screens. It receives the lesson from
 * the load task, sets the title, keeps a copy of the words for drawing, and shows or hides the
 * loading view that a subclass assigns.
 */
package com.sybeto.InternetPolyglot.activity;

import android.view.View;

import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;
import com.sybeto.InternetPolyglot.model.WordsAcceptor;

import java.util.ArrayList;

public class GeusingGameActivityBase extends IPBaseActivity implements WordsAcceptor {
    protected Lesson mCurrentLesson;
    /**
     * A copy, so subclasses can remove drawn words without changing the lesson's own list.
     */
    protected ArrayList<Word> mWordsList;

    /**
     * Assigned by subclasses; the progress callbacks do nothing while it is null.
     */
    protected View mLoadLessonWordsProgressView;
    protected Word mWord;
    protected GameStateEnum mGameState;

    @Override
    public void AddWords(Lesson lesson) {
        mCurrentLesson = lesson;
        if (lesson != null)
        {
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
    
    protected enum GameStateEnum {
        SelectAnswer, Idle;
    }    
    
}

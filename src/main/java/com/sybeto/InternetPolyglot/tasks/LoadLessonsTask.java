/*
 * Loads the lessons for a pair of word and translation languages, first from the database and then
 * from the web if the database gives nothing. Lessons parsed from the web get both language ids
 * and are saved before being returned. On the main thread a non-empty result goes to the acceptor,
 * and anything else shows an error. The progress indicator shown in onPreExecute is hidden in
 * onPostExecute or onCancelled.
 */
package com.sybeto.InternetPolyglot.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.activity.IPApplication;
import com.sybeto.InternetPolyglot.api.InternetPolyglotApi;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.LessonsAcceptor;
import com.sybeto.InternetPolyglot.net.HttpManager;
import com.sybeto.InternetPolyglot.ui.UIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class LoadLessonsTask
        extends AsyncTask<String, Lesson, Collection<Lesson>> {

    public final static String TAG = "LoadLessonsTask";
    private LessonsAcceptor mLessonAcceptor = null;
    private String mErrorMessage = null;
    private Context mContext = null;

    public LoadLessonsTask(LessonsAcceptor acceptor , Context context) {
        this.mContext = context;
        this.mLessonAcceptor = acceptor;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mLessonAcceptor != null) {
            mLessonAcceptor.showLoadingLessonsProgress();
        }
    }

    @Override
    protected Collection<Lesson> doInBackground(String... params) {
        // params[0] is the word language id and params[1] the translation language id; both are
        // used for the database query and the request URL.
        String wordLangId = params[0];
        String translationLangId = params[1];
        ArrayList<Lesson> lessons = null;
        try {
            lessons = ((IPApplication) this.mContext.getApplicationContext()).getDb().getLessons(wordLangId, translationLangId);
        } catch (Exception exception) {
            // A database exception ends the task with null and no message, so the web is not tried
            // and onPostExecute shows the generic error.
            return lessons;
        }

        if (lessons == null || lessons.isEmpty()) {

            Log.i(TAG, "Loading lessons from web.");

            String text = null;
            try {
                // The format string takes the word language id first and the translation language
                // id second.
                String url = String.format(InternetPolyglotApi.GET_LESSONS_REQUEST, wordLangId, translationLangId);
                text = HttpManager.readPage(url);
            } catch (IOException e) {
                e.printStackTrace();
                mErrorMessage =mContext.getString(R.string.msg_err_laod_data_from_web);
            }
            if (text != null) {
                try {
                    lessons = InternetPolyglotApi.getLessonsList(text);
                    if (lessons != null) {
                        if (!lessons.isEmpty()) {
//update language info
                            for (Lesson oi : lessons) {
                                // Each parsed lesson gets the two ids used for this request before
                                // it is saved.
                                oi.setLangName(wordLangId);
                                oi.setTranslationLang(translationLangId);
                            }
//save to db
                            try {
                                ((IPApplication) this.mContext.getApplicationContext()).getDb().addLessonsToDb(lessons);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    // If parsing throws, lessons keeps the database value, either null or empty,
                    // so the error message is shown.
                    e.printStackTrace();
                    mErrorMessage =mContext.getString(R.string.msg_err_unable_parse_data_from_web);
                }
            }

        }
        return lessons;
    }


    @Override
    protected void onProgressUpdate(Lesson... values) {
    }


    @Override
    protected void onPostExecute(Collection<Lesson> lessons) {
        super.onPostExecute(lessons);
        if (lessons != null && !lessons.isEmpty()) {
            if (mLessonAcceptor != null) {
                // The acceptor receives a new ArrayList copy of the collection.
                ArrayList<Lesson> result = new ArrayList<Lesson>(lessons);
                mLessonAcceptor.AddLessons(result);
            }
        } else {
            if (mErrorMessage != null) {
                UIUtils.showMessage(mErrorMessage, this.mContext.getApplicationContext());
            } else {
                UIUtils.showMessage(mContext.getString(R.string.msg_err_unknown), mContext.getApplicationContext());
            }
        }

        if (mLessonAcceptor != null) {
            mLessonAcceptor.hideLoadingLessonProgress();
        }

        // Releases both references, so the task holds neither the context nor the acceptor after
        // delivery.
        mContext = null;
        mLessonAcceptor = null;
    }

    @Override
    protected void onCancelled() {
        Log.i(TAG,"LoadLessonsTask:canceled");
        if (mLessonAcceptor != null) {
            mLessonAcceptor.hideLoadingLessonProgress();
        }
        super.onCancelled();
    }
}

/*
 * Completes a lesson in the background with its word list and media folders. The lesson is read
 * from the database by id. Only when it has word audio but no word-audio folder yet is the details
 * page downloaded and parsed; the results are copied onto the lesson and written back to the
 * database. On the main thread the lesson goes to the acceptor, or a null result shows the
 * recorded error or a generic one. The progress indicator is shown before the work and hidden
 * after it or on cancel.
 */
package com.sybeto.InternetPolyglot.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.activity.IPApplication;
import com.sybeto.InternetPolyglot.api.InternetPolyglotApi;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.LessonDetails;
import com.sybeto.InternetPolyglot.model.WordsAcceptor;
import com.sybeto.InternetPolyglot.net.HttpManager;
import com.sybeto.InternetPolyglot.ui.UIUtils;

public class LoadLessonDetailsTask extends AsyncTask<String, Void, Lesson> {
    public final static String TAG = "LoadLessonDetailsTask";
    private WordsAcceptor mAcceptor = null;
    private String mErrorMessage = null;
    /**
     * Used for the application database and string resources on both threads; cleared in
     * onPostExecute.
     */
    private Context mContext = null;

    public LoadLessonDetailsTask(WordsAcceptor callback, Context context) {
        this.mContext = context;
        this.mAcceptor = callback;
    }


    @Override
    protected void onPreExecute() {
        if (mAcceptor != null) {
            this.mAcceptor.showLoadingLessonsProgress();
        }
    }

    @Override
    protected Lesson doInBackground(String... params) {
        // params[0] is the lesson id, used for the database lookup and put into the details
        // request URL.
        String lId = params[0];
        Lesson l = null;
        IPApplication ip = null;
        String url = String.format(InternetPolyglotApi.GET_LESSONS_DETAILS_REQUEST, lId);
        try {
            ip =  (IPApplication) mContext.getApplicationContext();
            if (ip != null) {
                l = ip.getDb().getLessonById(lId);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // A lesson not found in the database, or a failed lookup, returns null, which
        // onPostExecute reports with the generic message.
        if (l != null) {
            if (l.hasWordAudio()) {
                // A word-audio folder that is already set means the details were loaded before, so
                // the stored lesson is returned unchanged. A lesson without word audio is returned
                // unchanged too.
                if(l.getWordAudioFolder() == null) {
//need to load web page
                    Log.i(TAG,"Reading lesson details from web...");
                    String pageContent = null;
                    try {
                        pageContent = HttpManager.readPage(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing the lesson makes the task fail, while pageContent stays null so
                        // parsing is skipped.
                        l = null;
                        mErrorMessage = mContext.getString(R.string.msg_err_laod_data_from_web);
                    }
                    Log.i(TAG, "Done!");
                    Log.i(TAG,"Begin parsing lesson details...");
                    if (pageContent != null) {
                        try {
                            LessonDetails details = InternetPolyglotApi.getLessonDetails(pageContent);
                            // A null details object keeps the lesson as it came from the database
                            // instead of failing.
                            if (details != null) {
                                l.setIsHasImges(details.LessonHaveImgs);

                                l.setIsHasTranslationAudio(details.TransHaveAudio);

                                l.setIsHasWordAudio(details.WordsHaveAudio);

                                l.setImgFolder(details.getImgsFolder());

                                l.setTranslationAudioFolder(details.getTranslationFolder());

                                l.setWordAudioFolder(details.getWordsAudioFolder());

                                l.addWords(details.getWords());

                                if (ip != null) {
                                    // a failed database update keeps the parsed lesson
                                    try {
                                        ip.getDb().updateLesson(l);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A parse failure discards the lesson, along with any fields already
                            // copied onto it.
                            l = null;
                            mErrorMessage = mContext.getString(R.string.msg_err_unable_parse_data_from_web);
                        }
                    }
                    Log.i(TAG,"Done!");
                }
            }
        }
        return l;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(mAcceptor !=null) {
            mAcceptor.hideLoadingLessonWordsProgress();
        }
    }

    @Override
    protected void onPostExecute(Lesson lesson) {
        super.onPostExecute(lesson);
        // Only a non-null lesson reaches the acceptor; the error path below handles null.
        if(lesson != null) {
            if (mAcceptor != null) {
                mAcceptor.AddWords(lesson);
            }
        }
        if(mAcceptor !=null) {
            // Hidden on success and failure alike, and by onCancelled.
            mAcceptor.hideLoadingLessonWordsProgress();
        }
        if(lesson == null){
            if(mErrorMessage != null) {
                UIUtils.showMessage(mErrorMessage, mContext.getApplicationContext());
            }else{
                UIUtils.showMessage(mContext.getString(R.string.msg_err_unknown), mContext.getApplicationContext());
            }
        }
        // Drops the context once the message has been shown.
        this.mContext = null;
    }

}

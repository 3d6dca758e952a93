/*
 * Loads the list of languages in the background, first from the local database and then from the
 * web if the database gives nothing. A list read from the web is parsed, saved to the database for
 * later runs and then returned. On the main thread a non-empty list goes to the acceptor, and an
 * empty one shows the recorded error or a generic message. onPreExecute shows the acceptor's
 * progress indicator, and onPostExecute or onCancelled hides it.
 */
package com.sybeto.InternetPolyglot.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.activity.IPApplication;
import com.sybeto.InternetPolyglot.api.InternetPolyglotApi;
import com.sybeto.InternetPolyglot.model.Language;
import com.sybeto.InternetPolyglot.model.LanguagesAcceptor;
import com.sybeto.InternetPolyglot.net.HttpManager;
import com.sybeto.InternetPolyglot.ui.UIUtils;

import java.io.IOException;
import java.util.ArrayList;

public class LoadLanguagesTask
        extends AsyncTask<Void, Language, ArrayList<Language>> {
    public final static String TAG = "LoadLanguagesTask";
    /**
     * Holds the message for the step that failed; onPostExecute reads it to explain an empty
     * result.
     */
    String errorMessage = null;

    private Context mContext;
    private LanguagesAcceptor mLanguageAcceptor;

    public LoadLanguagesTask(Context context, LanguagesAcceptor acceptor) {
        this.mContext = context;
        this.mLanguageAcceptor = acceptor;
    }

    @Override
    protected void onPreExecute() {
        if (mLanguageAcceptor != null) {
            mLanguageAcceptor.showLoadingLanguagesProgress();
        }
    }

    @Override
    protected ArrayList<Language> doInBackground(Void... arg0) {
        ArrayList<Language> languages = new ArrayList<>();
        try {
            // Any database exception is swallowed and leaves the empty list, which then triggers
            // the web load.
            languages = ((IPApplication) this.mContext.getApplicationContext()).getDb().getLanguages();
        } catch (Exception exception) {
        }
        if(languages == null || languages.isEmpty()) {
            // nothing cached: read the list from the web
            String text = null;
            try {
                text = HttpManager.readPage(InternetPolyglotApi.GET_LANGUAGES_REQUEST);
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage =mContext.getString(R.string.msg_err_laod_data_from_web);
            }

            if(text != null) {
                try {
                    // If parsing throws, languages keeps what the database gave, either empty or
                    // null.
                    languages = InternetPolyglotApi.getLanguagesList(text);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = mContext.getString(R.string.msg_err_unable_parse_data_from_web);
                }
            }
            // Only a non-empty list is saved; a failed save is printed and the list is still
            // returned.
            if(languages != null && !languages.isEmpty()){
                try {
                    ((IPApplication) this.mContext.getApplicationContext()).getDb().addLanguagesToDb(languages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return languages;
    }

    @Override
    protected void onPostExecute(ArrayList<Language> langs) {
        super.onPostExecute(langs);
        // A null list skips both the error message and hiding the progress indicator.
        if(langs != null) {
            if (!langs.isEmpty()) {
                mLanguageAcceptor.AddLanguages(langs);
            } else {
                if(errorMessage != null) {
                    UIUtils.showMessage(errorMessage, mContext.getApplicationContext());
                }else{
                    UIUtils.showMessage(mContext.getString(R.string.msg_err_unknown), mContext.getApplicationContext());
                }
            }
            if (mLanguageAcceptor != null) {
                mLanguageAcceptor.hideLoadingLanguagesProgress();
            }
        }
        // Drops the context once the result has been handled.
        this.mContext = null;
    }

    @Override
    protected void onCancelled() {
        if (mLanguageAcceptor != null) {
            mLanguageAcceptor.hideLoadingLanguagesProgress();
        }
        super.onCancelled();
    }
}

/*
 * Resolves an image URL to a local file path off the main thread and passes that path to a
 * listener. A cached copy is used when present. Otherwise the image is streamed from the web into
 * the images cache, and a second URL is tried only when the first is not found. The listener gets
 * the cached path, or null when neither URL could be opened.
 */
package com.sybeto.InternetPolyglot.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.model.ImageArrivedListener;
import com.sybeto.InternetPolyglot.net.HttpManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DownloadImageTask extends AsyncTask<String, Void, String> {
    public static final String TAG = "DownloadImageTask";

    /**
     * Cleared after delivery, so the task notifies the listener at most once and does not keep it
     * afterwards.
     */
    private ImageArrivedListener mImageArrivedListener;

    public DownloadImageTask(ImageArrivedListener listener) {
        super();
        this.mImageArrivedListener = listener;
    }

    //param[0] general image path
    //param[1] animated image path, used when the general one is not found
    @Override
    protected String doInBackground(String... params) {
        String imgUrl = params[0];
        String animatedUrl = params[1];
        String ret = null;

        // A cache hit skips the network entirely.
        if (FileCache.instance().fileInImagesCache(imgUrl)) {
            ret = FileCache.instance().getFilePathInImagesCache(imgUrl);
        } else {
            InputStream inpStream = null;
            Boolean rdyForAnimatedImg = false;
            Log.i(TAG, "Download image from web");
            try {
                inpStream = HttpManager.openRemoterStream(imgUrl);
            } catch (FileNotFoundException ex) {
                inpStream = null;
                rdyForAnimatedImg = true;
            } catch (IOException e) {
                e.printStackTrace();
                inpStream = null;
            }

            if (rdyForAnimatedImg) {
                Log.i(TAG, "Download image from web");
                try {
                    inpStream = HttpManager.openRemoterStream(animatedUrl);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    inpStream = null;
                }
            }

            if (inpStream != null) {
                // The data is stored under the general URL even when it came from the animated
                // one, so a later request for the general URL is served from the cache.
                ret = FileCache.instance().addImage(imgUrl, inpStream);
                try {
                    inpStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


    @Override
    protected void onPostExecute(String filePath) {
        super.onPostExecute(filePath);
        if (this.mImageArrivedListener != null) {
            this.mImageArrivedListener.onImageArrived(filePath);
        }
        this.mImageArrivedListener = null;
    }
}

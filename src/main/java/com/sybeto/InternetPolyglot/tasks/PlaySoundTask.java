/*
 * Plays an audio file given by URL off the main thread. It uses the audio cache when the cache
 * holds the file; otherwise it first stores the downloaded stream there. The task always returns
 * null, and errors are only printed.
 */
package com.sybeto.InternetPolyglot.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.sybeto.InternetPolyglot.IO.FileCache;
import com.sybeto.InternetPolyglot.media.SoundService;
import com.sybeto.InternetPolyglot.net.HttpManager;

import java.io.IOException;
import java.io.InputStream;

public class PlaySoundTask extends AsyncTask<String, Void, String> {
    public static String TAG = "PlaySoundTask";

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the audio URL, which also serves as the cache key.
        String path = params[0];

        if (FileCache.instance().fileInAudioCache(path)) {
            Log.i(TAG,"Play audio from cache.");
            try {
                String fPath = FileCache.instance().getFilePathInAudioCache(path);
                SoundService.playSound(fPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG,"Play audio from web.");
            InputStream inpStream = null;
            try {
                inpStream = HttpManager.openRemoterStream(path);
            } catch (IOException e) {
                e.printStackTrace();
                inpStream = null;
            }

            if (inpStream != null) {
                String fPath = FileCache.instance().addAudio(path, inpStream);

                // A null or empty path from the cache means nothing is played.
                if (fPath != null && !fPath.isEmpty()) {
                    try {
                        SoundService.playSound(fPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }
}

/*
 * Keeps downloaded audio and image files on external storage in two fixed cache folders, named
 * from the hash code of their source URL. The private constructor, reached once through the
 * synchronized instance accessor, creates both folders and puts a .nomedia marker in each. The add
 * methods stream bytes into the file that the URL maps to, and the lookup and path methods rebuild
 * that same name from the URL. clearCache empties both folders but keeps the markers, and isReady
 * reports whether external storage is mounted.
 */
package com.sybeto.InternetPolyglot.IO;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {

    public static final String TAG = "FileCache";


    /**
     * Android's media scanner skips folders that contain a file with this name, so cached sound
     * and pictures stay out of the device's galleries.
     */
    public static final String NO_MEDIA = ".nomedia";


    /**
     * Both folder paths end in a slash, so the file name can be appended with plain string
     * concatenation.
     */
    public static final String AUDIO_CACHE_FOLDER =
            Environment.getExternalStorageDirectory().toString() + "/InternetPolyglot/cache/audio/";

    public static final String IMAGES_CACHE_FOLDER =
            Environment.getExternalStorageDirectory().toString() + "/InternetPolyglot/cache/images/";

    /**
     * Lazily created singleton; the synchronized accessor keeps two threads from each building one
     * and running the folder setup twice.
     */
    private static FileCache mCache = null;

    public synchronized static FileCache instance() {
        if (mCache == null) {
            mCache = new FileCache();
        }
        return mCache;
    }

    /**
     * The marker is created only when it is missing; failures are printed and ignored, so the
     * cache still works, just without the marker.
     */
    private void createNoMediaFile(String folder) {
        File noMedia = new File(folder, NO_MEDIA);
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Folder setup runs only here; if mkdirs fails, no marker is written and later writes into
     * that folder fail inside the add methods, which then return null.
     */
    private FileCache() {
        File audioFile = new File(AUDIO_CACHE_FOLDER);
        if (!audioFile.exists()) {
            Log.i(TAG, "audio cache direcotory doesn't exist, attempt to create...");
            if (audioFile.mkdirs()) {
                createNoMediaFile(AUDIO_CACHE_FOLDER);
            } else {
                Log.i(TAG, "failed create audio cache directory");
            }
        } else {
            createNoMediaFile(AUDIO_CACHE_FOLDER);
        }
        File imagesFile = new File(IMAGES_CACHE_FOLDER);
        if (!imagesFile.exists()) {
            Log.i(TAG, "images cache direcotory doesn't exist, attempt to create...");
            if (imagesFile.mkdirs()) {
                Log.i(TAG, "images cache directory created!");
                createNoMediaFile(IMAGES_CACHE_FOLDER);
            } else {
                Log.i(TAG, "failed create images cache directory");
            }
        } else {
            createNoMediaFile(IMAGES_CACHE_FOLDER);
        }
    }

    /**
     * Copies the stream in 1 KB chunks to the URL's cache file, replacing any earlier copy. It
     * returns the full path only after the copy and flush succeed, and null on any I/O error. The
     * input stream is closed in every case, so the caller must not reuse it.
     */
    public synchronized String addAudio(String fileUrl, InputStream in) {
        String ret = null;
        String fileNameInCache = genAudioFileNameFromUrl(fileUrl);
        OutputStream out = null;
        try {
                out = new FileOutputStream(AUDIO_CACHE_FOLDER+fileNameInCache);
                final byte[] buff = new byte[1024];
                int read;
                while ((read = in.read(buff, 0, buff.length)) != -1) {
                    out.write(buff, 0, read);
                }
                out.flush();
                // Set only after the loop and flush, so a failed write never yields a path.
                ret = AUDIO_CACHE_FOLDER+fileNameInCache;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here whether the copy succeeded or not; close errors are
            // swallowed so they cannot hide the result.
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                }
        }
        return ret;
    }
    /**
     * Unlike addAudio this method is not synchronized and does not close the input stream.
     */
    public String addImage(String fileUrl, InputStream in){
        String ret = null;
        String fileNameInCache = genImageFileNameFromUrl(fileUrl);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(IMAGES_CACHE_FOLDER+fileNameInCache);
            final byte[] buff = new byte[1024];
            int read;
            while ((read = in.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, read);
            }
            out.flush();
            ret = IMAGES_CACHE_FOLDER+fileNameInCache;
            Log.i(TAG, new File(ret).getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                }
        }
        return ret;
    }

    /**
     * Only checks that the file exists, not that it is complete; true here means
     * getFilePathInAudioCache points to a real file.
     */
    public boolean fileInAudioCache(String fileUrl) {
        String fileCacheName = genAudioFileNameFromUrl(fileUrl);
        File filePath = new File(AUDIO_CACHE_FOLDER, fileCacheName);
        return filePath.exists();
    }
    public boolean fileInImagesCache(String fileUrl){
        String fileCacheName = genImageFileNameFromUrl(fileUrl);
        File filePathImg = new File(IMAGES_CACHE_FOLDER,fileCacheName);
        return filePathImg.exists();
    }

    /*
      Warning: is the caller's responsibility to check if filePathInCache exists
    */
    public String getFilePathInAudioCache(String fileUrl) {
        // Builds the same name addAudio writes to, so a path from here matches an earlier add for
        // the same URL.
        return AUDIO_CACHE_FOLDER + genAudioFileNameFromUrl(fileUrl);
    }
    public String getFilePathInImagesCache(String fileUrl){
        return IMAGES_CACHE_FOLDER + genImageFileNameFromUrl(fileUrl);
    }

    /*
      Generate a filename from the hash code of a file URL
    */
    private String genAudioFileNameFromUrl(String fileUrl) {
        return String.valueOf(fileUrl.hashCode()) + ".mp3";
    }

    private String genImageFileNameFromUrl(String fileUrl){
        return String.valueOf(fileUrl.hashCode()) + ".jpg";

    }
    private String genImageFileNameFromUrl2(String fileUrl){
        return String.valueOf(fileUrl.hashCode()) + ".gif";
    }


    /**
     * Takes a full path rather than a URL, so callers pass the value returned by addAudio or
     * getFilePathInAudioCache; a missing file is silently ignored.
     */
    public void removeAudioFromCache(String path) {
        File file2Remove = new File(path);
        if (file2Remove.exists()) {
            if (file2Remove.delete()) {
                Log.i(TAG, "File " + path + " has been removed");
            } else {
                Log.i(TAG, "File " + path + " not removed");
            }
        }
    }

    /**
     * Synchronized like addAudio, so a clear cannot run during an audio write; addImage is not
     * synchronized and may overlap it.
     */
    public synchronized void clearCache() {
        Log.i(TAG, "Clearing audio cache...");
        File audioFilePath = new File(AUDIO_CACHE_FOLDER);
        if (audioFilePath.exists()) {
            File[] files = audioFilePath.listFiles();
            if (files != null) {
                for (File file2Remove : files) {
                    // The .nomedia marker is kept so the folders stay hidden from the media
                    // scanner after clearing.
                    if (!file2Remove.getName().equalsIgnoreCase(NO_MEDIA) && file2Remove.exists()) {
                        if (file2Remove.delete()) {
                            Log.i(TAG, "File " + file2Remove.getAbsolutePath() + " has been removed");
                        } else {
                            Log.i(TAG, "File " + file2Remove.getAbsolutePath() + " can't be removed");
                        }
                    }
                }
                Log.i(TAG, "All files from audio cache has been removed");
            }
        }

        Log.i(TAG, "Clearing images cache...");
        File imgFilePath = new File(IMAGES_CACHE_FOLDER);
        if (imgFilePath.exists()) {
            File[] files = imgFilePath.listFiles();
            // listFiles returns null when the path is not a readable directory, so the loop is
            // skipped in that case.
            if (files != null) {
                for (File file2Remove : files) {
                    if (!file2Remove.getName().equalsIgnoreCase(NO_MEDIA) && file2Remove.exists()) {
                        if (file2Remove.delete()) {
                            Log.i(TAG, "File " + file2Remove.getAbsolutePath() + " has been removed");
                        } else {
                            Log.i(TAG, "File " + file2Remove.getAbsolutePath() + " can't be removed");
                        }
                    }
                }
                Log.i(TAG, "All files from audio cache has been removed");
            }
        }

    }

    /**
     * Only MEDIA_MOUNTED counts as ready; read-only or unmounted states return false.
     */
    public boolean isReady() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }
}

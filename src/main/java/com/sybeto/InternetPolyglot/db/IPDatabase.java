/*
 * Stores languages, lessons, words and user lessons in a local SQLite database and turns rows back
 * into model objects. An instance must be opened with Open() before its instance methods act; each
 * of them checks IsOpen() and otherwise returns quietly, with an empty list or null where a value
 * is expected. Close() releases the connection. Batch writes run inside one transaction per call.
 * The static readers open their own short-lived readable connection through a fresh helper and
 * close it again, so they work without an opened instance. Lessons and words are joined only by
 * the lesson id text stored in each word row; the nested helper creates the schema and rebuilds it
 * on a version change.
 */
package com.sybeto.InternetPolyglot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sybeto.InternetPolyglot.model.IPLanguage;
import com.sybeto.InternetPolyglot.model.IPLesson;
import com.sybeto.InternetPolyglot.model.IPWord;
import com.sybeto.InternetPolyglot.model.Language;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;

import java.util.ArrayList;
import java.util.Collection;

public class IPDatabase {

    /**
     * Log tag used by most logging in this class and its helper; the static lesson and word
     * readers log failures under tags of their own.
     */
    public static final String TAG = "IPDatabase";

    /**
     * Language rows get an autoincrement rec_id, while id holds the model's language id; id is not
     * declared unique, so adding the same language twice stores two rows.
     */
    public static final String LANG_TABLE_NAME = "Language";
    public static final String LANG_TABLE_RECORD_ID = "rec_id";
    public static final String LANG_TABLE_COLUMN_ID="id";
    public static final String LANG_TABLE_COLUMN_NAME="name";

    /**
     * Lesson rows are found by the text id column, never by rec_id; every update below matches on
     * it, so all rows sharing an id are changed together.
     */
    public static final String LESSONS_TABLE_NAME = "Lessons";
    public static final String LESSON_TABLE_RECORD_ID = "rec_id";
    public static final String LESSON_TABLE_COLUMN_ID="id";
    public static final String LESSON_TABLE_COLUMN_NAME="name";
    public static final String LESSON_TABLE_COLUMN_LANG="lang";
    public static final String LESSON_TABLE_COLUMN_TRANSLANG="trans";
    /**
     * These flags are put as Booleans, which SQLite stores as 1 or 0; readers turn them back with
     * getInt(...) > 0.
     */
    public static final String LESSON_TABLE_COLUMN_WORDS_HAVE_AUDIO="wordsHaveAudio";
    public static final String LESSON_TABLE_COLUMN_TRANS_HAVE_AUDIO = "translationsHaveAudio";
    public static final String LESSON_TABLE_COLUMN_WITH_IMG = "lessonWithImages";
    public static final String LESSON_TABLE_COLUMN_WORD_AUDIO_FOLDER = "wordAudioFolder";
    public static final String LESSON_TABLE_COLUMN_TRANS_AUDIO_FOLDER = "transAudioFolder";
    public static final String LESSON_TABLE_COLUMN_IMG_FOLDER = "imgFolder";
    /**
     * Both answer counters are declared not null, so every insert into the lessons table must
     * supply them.
     */
    public static final String LESSON_TABLE_COLUMN_WRONG_ANSWERS_COUNT = "wrongAnswersCount";
    public static final String LESSON_TABLE_COLUMN_RIGHT_ANSWERS_COUNT = "rightAnswersCount";
    /**
     * Set from the lesson's file-cache state; updateLessonsCacheState looks for rows where this is
     * 1 and resets them.
     */
    public static final String LESSON_TABLE_COLUMN_IN_CACHE = "lessonInCache";

    /**
     * User lessons keep only a name; the id column is the autoincrement key.
     */
    public static final String USER_LESSONS_TABLE_NAME = "UserLessons";
    public static final String USER_LESSON_NAME = "name";
    public static final String USER_LESSON_ID = "id";


    /**
     * Each word row carries its lesson's id in lesson_id, which is the only link between the words
     * and lessons tables.
     */
    public static final String WORDS_TABLE_NAME = "Words";
    public static final String WORDS_TABLE_RECORD_ID = "rec_id";
    public static final String WORDS_TABLE_COLUMN_ID="id";
    public static final String WORDS_TABLE_COLUMN_LESSSON_ID = "lesson_id";
    public static final String WORDS_TABLE_COLUMN_WORD_NAME = "word";
    public static final String WORDS_TABLE_COLUMN_TRANS_NAME="trans";
    public static final String WORDS_TABLE_COLUMN_IS_VISIBLE = "visible";

    public static final String USER_WORDS_TABLE_NAME = "UserWords";
    public static final String USER_WORDS_RECORD_ID = "rec_id";
    public static final String USER_WORDS_ID="id";
    public static final String USER_WORDS_LESSSON_ID = "lesson_id";
    public static final String USER_WORDS_ORIG_LESSSON_ID = "origin_lesson_id";
    public static final String USER_WORD_NAME = "word";
    public static final String USER_WORDS_TRANS_NAME="trans";

    public static final String USER_SCORE_TABLE_NAME = "UserScore";
    public static final String WORD_TRANSLATION_ID="wor_trasnlation_id";
    public static final String HITS_ID="hits";
    public static final String MISSES_ID="misses";

    /**
     * Passed to SQLiteOpenHelper; raising it makes the next open run onUpgrade, which empties
     * every table.
     */
    public static final int DB_VERSION = 16;
    /**
     * File name of the database in the app's database directory.
     */
    public static final String DB_NAME="IPDb";

    private Context mContext;
    /**
     * Static, so each constructor call replaces it and every instance then opens through the
     * helper built by the latest construction.
     */
    private static DbHelper mDbHelper;
    /**
     * Null until Open() succeeds and again after Close(); IsOpen() reads it.
     */
    private SQLiteDatabase mDb;

    /**
     * Building the helper does not touch the file; it is created or upgraded on the first
     * getWritableDatabase call in Open().
     */
    public IPDatabase(Context context){
        this.mContext = context;
        mDbHelper = new DbHelper(mContext,DB_NAME,null,DB_VERSION);


    }

    /**
     * Clears the connection reference so IsOpen() turns false; a later Open() still works because
     * it goes through the helper, which holds its own context.
     */
    public void Close(){
        if(mDb != null && mDb.isOpen()){
            mDb.close();
            mDb = null;
        }
        mContext=null;
    }

    /**
     * Calling it again while already open does nothing. The first call may create or upgrade the
     * schema, and an SQLiteException from getWritableDatabase reaches the caller.
     */
    public void Open() throws SQLiteException{
            if(mDb == null || !mDb.isOpen())
                mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Gate for every instance method: false when never opened, after Close(), or when the
     * connection was closed elsewhere.
     */
    public Boolean IsOpen(){
        if(mDb == null || !mDb.isOpen())
            return false;
        return true;
    }

    /**
     * Single insert without a transaction; insert returns the new row id, or -1 when the row is
     * rejected, and that result is only logged.
     */
    public void addUserLessonToDb(String lessonName){
        if(IsOpen()){
            ContentValues cv = new ContentValues();
            cv.put(USER_LESSON_NAME,lessonName);



            long result = mDb.insert(USER_LESSONS_TABLE_NAME,null,cv);
            Log.i(TAG, "User lesson "+ lessonName +" was added with result " + Long.toString(result));

        }
    }



    /**
     * Null input or a closed database does nothing. All inserts share one transaction that commits
     * only if the loop finishes.
     */
    public void addLanguagesToDb(ArrayList<Language> langs){

        if(langs == null || !IsOpen())
            return;

        // beginTransaction sits outside the try, so a failure to start the transaction reaches the
        // caller instead of being caught.
        mDb.beginTransaction();

        try{

            for(Language lang : langs){
                ContentValues cv = new ContentValues();
                cv.put(LANG_TABLE_COLUMN_ID,lang.getId());
                cv.put(LANG_TABLE_COLUMN_NAME,lang.getName());
                long result = mDb.insert(LANG_TABLE_NAME,null,cv);
                Log.i(TAG, "Lang " + lang.getName() + " has been added to db with result " + result);
            }

            // Reached only if no exception left the loop; any Exception skips it, and
            // endTransaction then rolls back every insert of this call. insert itself reports a
            // rejected row as -1 rather than throwing, so such a row does not undo the others.
            mDb.setTransactionSuccessful();
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            mDb.endTransaction();
        }


    }

    /**
     * Inserts every lesson as a new row in one transaction; only SQLException is caught and rolls
     * back the batch.
     */
    public void addLessonsToDb(ArrayList<Lesson> lessons){

        if(lessons == null || !IsOpen())
            return;

        try{

            mDb.beginTransaction();

            for(Lesson lesson : lessons) {
                ContentValues cv = new ContentValues();
                cv.put(LESSON_TABLE_COLUMN_ID,lesson.getLessonId());
                cv.put(LESSON_TABLE_COLUMN_NAME,lesson.getLessonName());
                cv.put(LESSON_TABLE_COLUMN_LANG,lesson.getLangName());
                cv.put(LESSON_TABLE_COLUMN_TRANSLANG,lesson.getTranslationLang());
                cv.put(LESSON_TABLE_COLUMN_NAME,lesson.getLessonName());
                cv.put(LESSON_TABLE_COLUMN_WORDS_HAVE_AUDIO,lesson.hasWordAudio());
                cv.put(LESSON_TABLE_COLUMN_TRANS_HAVE_AUDIO,lesson.hasTranslationdAudio());
                cv.put(LESSON_TABLE_COLUMN_WITH_IMG,lesson.hasImages());
                cv.put(LESSON_TABLE_COLUMN_WRONG_ANSWERS_COUNT, lesson.getWrongAnswersCount());
                cv.put(LESSON_TABLE_COLUMN_RIGHT_ANSWERS_COUNT, lesson.getRightAnswersCount());

                // Folder columns are written only when the matching flag is set and stay NULL
                // otherwise, which the schema allows.
                if(lesson.hasWordAudio())
                    cv.put(LESSON_TABLE_COLUMN_WORD_AUDIO_FOLDER,lesson.getWordAudioFolder());

                if(lesson.hasTranslationdAudio())
                    cv.put(LESSON_TABLE_COLUMN_TRANS_AUDIO_FOLDER,lesson.getTranslationAudioFolder());

                if(lesson.hasImages())
                    cv.put(LESSON_TABLE_COLUMN_IMG_FOLDER,lesson.getImgFolder());

                cv.put(LESSON_TABLE_COLUMN_IN_CACHE, lesson.InFileCache());

                mDb.insert(LESSONS_TABLE_NAME,null,cv);
            }

            mDb.setTransactionSuccessful();
        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            mDb.endTransaction();
        }


    }

    /**
     * Rewrites flags, counters and all three folder columns for the row with this lesson id; name,
     * languages and the cache flag stay as stored. The folders are put even when the flags are
     * false, so a null folder clears the column.
     */
    public void updateLesson(Lesson lesson){
        if(lesson == null || !IsOpen())
            return;

        ContentValues cv = new ContentValues();
        cv.put(LESSON_TABLE_COLUMN_WORDS_HAVE_AUDIO,lesson.hasWordAudio());
        cv.put(LESSON_TABLE_COLUMN_TRANS_HAVE_AUDIO,lesson.hasTranslationdAudio());
        cv.put(LESSON_TABLE_COLUMN_WITH_IMG,lesson.hasImages());
        cv.put(LESSON_TABLE_COLUMN_WRONG_ANSWERS_COUNT, lesson.getWrongAnswersCount());
        cv.put(LESSON_TABLE_COLUMN_RIGHT_ANSWERS_COUNT, lesson.getRightAnswersCount());
        cv.put(LESSON_TABLE_COLUMN_WORD_AUDIO_FOLDER,lesson.getWordAudioFolder());
        cv.put(LESSON_TABLE_COLUMN_TRANS_AUDIO_FOLDER, lesson.getTranslationAudioFolder());
        cv.put(LESSON_TABLE_COLUMN_IMG_FOLDER, lesson.getImgFolder());

        // Returns the number of rows changed, 0 when no lesson has this id.
        int updated =  mDb.update(LESSONS_TABLE_NAME,cv,LESSON_TABLE_COLUMN_ID+"=?",new String[]{lesson.getLessonId()});

        Log.i(TAG,"Row updated " + updated);

        // The words are inserted as new rows, not matched against existing ones, so passing the
        // same words twice stores them twice.
        if(!lesson.getWords().isEmpty()){
            this.addWordsToDb(lesson.getWords());
        }

    }

    /**
     * Touches only the two answer counters, leaving flags, folders and words alone.
     */
    public void updateLessonScore(Lesson lesson){
        if(lesson == null || !IsOpen())
            return;

        ContentValues cv = new ContentValues();
        cv.put(LESSON_TABLE_COLUMN_WRONG_ANSWERS_COUNT, lesson.getWrongAnswersCount());
        cv.put(LESSON_TABLE_COLUMN_RIGHT_ANSWERS_COUNT, lesson.getRightAnswersCount());
        int updated =  mDb.update(LESSONS_TABLE_NAME,cv,LESSON_TABLE_COLUMN_ID+"=?",new String[]{lesson.getLessonId()});

        Log.i(TAG,"Row updated " + updated);

    }

    /**
     * Changes only the visible flag. Rows are matched by word id alone, so every row with that id
     * changes, whatever lesson it belongs to.
     */
    public void updateWord(Word word){
        if(word == null || !IsOpen())
            return;

        ContentValues cv = new ContentValues();
        cv.put(WORDS_TABLE_COLUMN_IS_VISIBLE,word.isVisisble());
        int updated =  mDb.update(WORDS_TABLE_NAME,cv,WORDS_TABLE_COLUMN_ID+"=?",new String[]{word.getWordId()});

        Log.i(TAG,"Row updated " + updated);

    }

    /**
     * Same update as updateWord for each word, grouped in one transaction so the visibility
     * changes commit together or roll back together on an SQLException.
     */
    public void updateWords(Collection<Word> words){

        if(!IsOpen())
            return;

        mDb.beginTransaction();

        try {
            for (Word word : words) {
                ContentValues cv = new ContentValues();
                cv.put(WORDS_TABLE_COLUMN_IS_VISIBLE, word.isVisisble());
                int updated = mDb.update(WORDS_TABLE_NAME, cv, WORDS_TABLE_COLUMN_ID + "=?", new String[]{word.getWordId()});

                Log.i(TAG, "Row updated " + updated);
            }

            mDb.setTransactionSuccessful();
        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            mDb.endTransaction();
        }
    }

    /**
     * Sets the cache flag to false on every lesson that has it set. The text '1' is compared under
     * the column's numeric affinity, so it matches rows stored as integer 1.
     */
    public void updateLessonsCacheState(){
        ArrayList<Lesson> ret = new ArrayList<Lesson>();

        if(!IsOpen())
            return;

        Cursor cursor = null;
        try {

            cursor = mDb.query(LESSONS_TABLE_NAME, new String[]{LESSON_TABLE_COLUMN_ID
            }, LESSON_TABLE_COLUMN_IN_CACHE + "='1'", null, null, null, null);
            // Each matching id gets its own update, outside any transaction, so a failure part way
            // leaves the earlier rows already reset.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    ContentValues cv = new ContentValues();
                    cv.put(LESSON_TABLE_COLUMN_IN_CACHE,false);
                    int updated =  mDb.update(LESSONS_TABLE_NAME,cv,LESSON_TABLE_COLUMN_ID+"=?",new String[]{id});
                }
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

    }

    /**
     * Writes only the lesson's current file-cache state to its row.
     */
    public void updateLessonInCacheValue(Lesson lesson){
        if(lesson == null || !IsOpen())
            return;

        ContentValues cv = new ContentValues();
        cv.put(LESSON_TABLE_COLUMN_IN_CACHE,lesson.InFileCache());

        int updated =  mDb.update(LESSONS_TABLE_NAME,cv,LESSON_TABLE_COLUMN_ID+"=?",new String[]{lesson.getLessonId()});

        Log.i(TAG,"Row updated " + updated);
    }

    /**
     * Inserts each word as a new row in one transaction. The words table declares every column not
     * null, so a word with a null field is rejected by insert as -1, while the other rows still
     * commit.
     */
    public void addWordsToDb(Collection<Word> words){

        if(words == null || !IsOpen())
            return;

        try{
            mDb.beginTransaction();

            for(Word word : words) {
                ContentValues cv = new ContentValues();
                cv.put(WORDS_TABLE_COLUMN_ID,word.getWordId());
                cv.put(WORDS_TABLE_COLUMN_WORD_NAME,word.getWord());
                cv.put(WORDS_TABLE_COLUMN_TRANS_NAME,word.getTranslation());
                cv.put(WORDS_TABLE_COLUMN_LESSSON_ID,word.getLessonId());
                cv.put(WORDS_TABLE_COLUMN_IS_VISIBLE,word.isVisisble());

                mDb.insert(WORDS_TABLE_NAME,null,cv);
            }
            mDb.setTransactionSuccessful();
        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            mDb.endTransaction();
        }

    }

    /**
     * Returns every stored language, or an empty list when closed, when the table is empty or on
     * an SQLException. Only id and name are stored, so the other IPLanguage constructor arguments
     * are fixed values.
     */
    public ArrayList<Language> getLanguages(){
        ArrayList<Language> ret = new ArrayList<Language>();

        if(!IsOpen())
            return ret;

        Cursor cursor = null;
        try {

            cursor = mDb.query(LANG_TABLE_NAME,new String[]{LANG_TABLE_COLUMN_ID
                            ,LANG_TABLE_COLUMN_NAME}
                    ,null,null,null,null,null);
            // The cursor starts before the first row, so moveToNext visits each row once,
            // beginning with the first.
            if(cursor.getCount() > 0){
                while(cursor.moveToNext()){
                    String id = cursor.getString(0);
                    String name=cursor.getString(1);
                    Language langItem = new IPLanguage(id,-1,name,false,null);
                    ret.add(langItem);
                }
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * Builds light lessons for one language pair: id, name, counters, cache flag and a word count
     * only. Audio flags, folders and words are not loaded here; getLessonById gives the full
     * lesson.
     */
    public ArrayList<Lesson> getLessons(String langId,String translateLangId){
        ArrayList<Lesson> ret = new ArrayList<Lesson>();

        if(!IsOpen())
            return ret;

        Cursor cursor = null;
        try {

            cursor = mDb.query(LESSONS_TABLE_NAME,new String[]{LESSON_TABLE_COLUMN_ID
                            ,LESSON_TABLE_COLUMN_NAME
                            ,LESSON_TABLE_COLUMN_LANG
                            ,LESSON_TABLE_COLUMN_TRANSLANG
                            ,LESSON_TABLE_COLUMN_IN_CACHE
                            ,LESSON_TABLE_COLUMN_WRONG_ANSWERS_COUNT
                            ,LESSON_TABLE_COLUMN_RIGHT_ANSWERS_COUNT}

                    ,LESSON_TABLE_COLUMN_LANG + "=? AND " + LESSON_TABLE_COLUMN_TRANSLANG + "=?"
                    ,new String[]{String.valueOf(langId), String.valueOf(translateLangId)},null,null,null);
            // A null id becomes the text "null" through String.valueOf, so it matches only rows
            // storing that text.
            if(cursor.getCount() > 0){
                while(cursor.moveToNext()){
                    String id = cursor.getString(0);
                    String name=cursor.getString(1);
                    Boolean isLessInCache = cursor.getInt(4) > 0;
                    int wrongAnswersCount = cursor.getInt(5);
                    int rightAnswersCount = cursor.getInt(6);
                    Lesson item = new IPLesson(id,name);
                    // One extra COUNT query per lesson; for example, a lesson with 12 word rows
                    // gets a word count of 12 without loading the words.
                    int wordCount = getWordCount(id,mDb);
                    item.setWordCount(wordCount);
                    item.setWrongAnswersCount(wrongAnswersCount);
                    item.setRightAnswersCount(rightAnswersCount);
                    item.setInFileCache(isLessInCache);

                    ret.add(item);
                }
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return ret;
    }
    /**
     * Works without an opened instance: it opens a separate readable connection, reads the full
     * lesson and closes it. Returns null when the lesson is absent or the open fails, and this
     * first open may itself create or upgrade the schema.
     */
    public static Lesson getLessonById(String id,Context ctx){
        Lesson ret = null;

        DbHelper temphelper = new DbHelper(ctx,DB_NAME,null,DB_VERSION);
        SQLiteDatabase db = null;
        try{
            db = temphelper.getReadableDatabase();
            ret = readLesson(id,db);
        }catch(SQLiteException ex){
            Log.e("[getLessonById exception]",ex.getMessage());
        }finally{
            if(db != null && db.isOpen())
                db.close();
        }
        return ret;
    }

    /**
     * Like the list reader, but through its own short-lived connection and as an array. It returns
     * null, not an empty array, when the lesson has no words or the open failed; three word rows
     * give an array of length 3.
     */
    public static Word[] readWords(String lessonId,Context ctx){
        ArrayList<Word> words = null;
        Word[] ret = null;
        DbHelper temphelper = new DbHelper(ctx,DB_NAME,null,DB_VERSION);
        SQLiteDatabase db = null;
        try{
            db = temphelper.getReadableDatabase();
            words = readWords(lessonId,db);
        }catch(SQLiteException ex){
            Log.e("[readWords exception]",ex.getMessage());
        }finally{
            if(db != null && db.isOpen())
                db.close();
        }

        if(words != null && words.size() > 0){
            ret = new Word[words.size()];
            words.toArray(ret);
        }

        return ret;



    }

    /**
     * Loads a complete lesson and its words using the given connection, or returns null when no
     * row has this id. The word count is taken first with its own cursor, so the two cursors never
     * overlap.
     */
    private static Lesson readLesson(String id,SQLiteDatabase db){
        Lesson ret = null;

        Cursor cursor = null;

        int wordCount = getWordCount(id,db);


        try {

            // The getInt and getString indexes below follow this projection order, from 0 for id
            // to 12 for the cache flag; reordering or inserting columns here shifts every index.
            cursor = db.query(LESSONS_TABLE_NAME,new String[]{LESSON_TABLE_COLUMN_ID
                            ,LESSON_TABLE_COLUMN_NAME
                            ,LESSON_TABLE_COLUMN_LANG
                            ,LESSON_TABLE_COLUMN_TRANSLANG
                            ,LESSON_TABLE_COLUMN_WORDS_HAVE_AUDIO
                            ,LESSON_TABLE_COLUMN_TRANS_HAVE_AUDIO
                            ,LESSON_TABLE_COLUMN_WITH_IMG
                            ,LESSON_TABLE_COLUMN_WORD_AUDIO_FOLDER
                            ,LESSON_TABLE_COLUMN_TRANS_AUDIO_FOLDER
                            ,LESSON_TABLE_COLUMN_IMG_FOLDER
                            ,LESSON_TABLE_COLUMN_WRONG_ANSWERS_COUNT
                            ,LESSON_TABLE_COLUMN_RIGHT_ANSWERS_COUNT
                            ,LESSON_TABLE_COLUMN_IN_CACHE }

                    ,LESSON_TABLE_COLUMN_ID + "=?"
                    ,new String[]{String.valueOf(id)},null,null,null);
            if(cursor.getCount() > 0){
                // If several rows share the id, only the first one is read.
                cursor.moveToFirst();

                String name=cursor.getString(1);
                ret = new IPLesson(id,name);
                ret.setIsHasWordAudio(cursor.getInt(4) > 0);
                ret.setIsHasTranslationAudio(cursor.getInt(5) > 0);
                ret.setIsHasImges(cursor.getInt(6) > 0);
                ret.setWordCount(wordCount);
                // A folder is read only when its flag is set, so a lesson without word audio keeps
                // whatever folder value IPLesson starts with.
                if(ret.hasWordAudio())
                {
                    String wordAudioFolder = cursor.getString(7);
                    ret.setWordAudioFolder(wordAudioFolder);
                }

                if(ret.hasTranslationdAudio())
                {
                    String transAudioFolder = cursor.getString(8);
                    ret.setTranslationAudioFolder(transAudioFolder);
                }

                if(ret.hasImages()){
                    String imgFolder = cursor.getString(9);
                    ret.setImgFolder(imgFolder);
                }

                int wrongAnswersCount = cursor.getInt(10);
                ret.setWrongAnswersCount(wrongAnswersCount);
                int rightAnswersCount = cursor.getInt(11);
                ret.setRightAnswersCount(rightAnswersCount);
                Boolean isLessonInCache = cursor.getInt(12) > 0;
                ret.setInFileCache(isLessonInCache);

                // Reuses the same connection, so the words come from the same database state as
                // the lesson row.
                ArrayList<Word> words = readWords(id, db);
                ret.addWords(words);
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * Same full read as the static version, but over this instance's open connection; null when
     * closed or not found.
     */
    public Lesson getLessonById(String id){

        Lesson ret = null;

        if(IsOpen()) {
            ret = readLesson(id,mDb);
        }


        return ret;
    }

    /**
     * Returns every word of one lesson, or an empty list on no rows or an SQLException. It never
     * returns null, which the array reader relies on.
     */
    public static ArrayList<Word> readWords(String lessonId,SQLiteDatabase db){
        ArrayList<Word> ret = new ArrayList<Word>();

        Cursor cursor = null;
        try {

            cursor = db.query(WORDS_TABLE_NAME,new String[]{WORDS_TABLE_COLUMN_ID
                            ,WORDS_TABLE_COLUMN_LESSSON_ID
                            ,WORDS_TABLE_COLUMN_TRANS_NAME
                            ,WORDS_TABLE_COLUMN_WORD_NAME
                            ,WORDS_TABLE_COLUMN_IS_VISIBLE}

                    ,WORDS_TABLE_COLUMN_LESSSON_ID + "=?"
                    ,new String[]{String.valueOf(lessonId)},null,null,null);
            if(cursor.getCount() > 0){
                while(cursor.moveToNext()){
                    // IPWord receives the columns in the order id (0), translation (2), word (3),
                    // visibility (4); keep this mapping in step with the projection and with
                    // IPWord's constructor.
                    Word item = new IPWord(cursor.getString(0)
                                            ,cursor.getString(2)
                                            ,cursor.getString(3)
                                            ,cursor.getInt(4) > 0);
                    // The lesson id comes from the row rather than the argument, though both are
                    // equal by the WHERE clause.
                    item.setLessonId(cursor.getString(1));
                    ret.add(item);
                }
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToNext lands on it without a check; a lesson
     * with no words gives 0, and an SQLException also leaves 0.
     */
    public static int getWordCount(String lessonId,SQLiteDatabase db){
        int ret=0;
        Cursor cursor = null;
        try {

            String sql =  "SELECT COUNT (*) FROM " + WORDS_TABLE_NAME + " WHERE " + WORDS_TABLE_COLUMN_LESSSON_ID + "=?";

            cursor = db.rawQuery(sql, new String[]{String.valueOf(lessonId)});

            cursor.moveToNext();
            ret = cursor.getInt(0);

        }catch(SQLException ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * Empty list when the database is not open, otherwise the shared static reader over this
     * connection.
     */
    public ArrayList<Word> getWords(String lessonId){
        ArrayList<Word> ret = new ArrayList<Word>();

        if(IsOpen()) {
            ret = readWords(lessonId,mDb);
        }

        return ret;
    }


    /**
     * Static nested class, so it holds no reference to an IPDatabase instance; it owns schema
     * creation and version changes.
     */
    private static class DbHelper extends SQLiteOpenHelper{
        static final String CREATE_LANGUAGES_TABLE_SQL = "CREATE TABLE " + LANG_TABLE_NAME + " ( "
                +  LANG_TABLE_RECORD_ID + " integer primary key autoincrement"
                +  ", " + LANG_TABLE_COLUMN_ID + " text not null"
                +  ", " + LANG_TABLE_COLUMN_NAME + " text not null"
                +  ")";

        /**
         * The folder columns are nullable because they are written only when the matching flag is
         * set; both counters are not null.
         */
        static final String CREATE_LESSONS_TABLE_SQL = "CREATE TABLE " + LESSONS_TABLE_NAME + " ( "
                +  LESSON_TABLE_RECORD_ID + " integer primary key autoincrement"
                +  ", " + LESSON_TABLE_COLUMN_ID + " text not null"
                +  ", " + LESSON_TABLE_COLUMN_NAME + " text not null"
                +  ", " + LESSON_TABLE_COLUMN_LANG + " text not null"
                +  ", " + LESSON_TABLE_COLUMN_WORD_AUDIO_FOLDER + " text"
                +  ", " + LESSON_TABLE_COLUMN_TRANS_AUDIO_FOLDER + " text"
                +  "," + LESSON_TABLE_COLUMN_IMG_FOLDER + " text"
                +  ", " + LESSON_TABLE_COLUMN_WORDS_HAVE_AUDIO + " boolean"
                +  ", " + LESSON_TABLE_COLUMN_TRANS_HAVE_AUDIO + " boolean"
                +  ", " + LESSON_TABLE_COLUMN_WITH_IMG + " boolean"
                +  ", " + LESSON_TABLE_COLUMN_TRANSLANG + " text not null"
                +  ", " + LESSON_TABLE_COLUMN_WRONG_ANSWERS_COUNT + " integer not null"
                +  ", " + LESSON_TABLE_COLUMN_RIGHT_ANSWERS_COUNT + " integer not null"
                +  ", " + LESSON_TABLE_COLUMN_IN_CACHE + " boolean"
                +  ")";

        /**
         * Every word column is not null, including visibility, so inserts must supply all five
         * values.
         */
        static final String CREATE_WORDS_TABLE_SQL = "CREATE TABLE " + WORDS_TABLE_NAME + " ( "
                +  WORDS_TABLE_RECORD_ID + " integer primary key autoincrement"
                +  ", " + WORDS_TABLE_COLUMN_ID + " text not null"
                +  ", " + WORDS_TABLE_COLUMN_WORD_NAME + " text not null"
                +  ", " + WORDS_TABLE_COLUMN_TRANS_NAME + " text not null"
                +  ", " + WORDS_TABLE_COLUMN_IS_VISIBLE + " boolean not null"
                +  ", " + WORDS_TABLE_COLUMN_LESSSON_ID + " text not null"
                +  ")";


        /**
         * A user lesson has only a name; its id is given by the database.
         */
        static final String CREATE_USER_LESSONS_TABLE_SQL = "CREATE TABLE " + USER_LESSONS_TABLE_NAME + " ( "
                +  USER_LESSON_ID + " integer primary key autoincrement"
                +  ", " + USER_LESSON_NAME + " text not null"
                +  ")";

        /**
         * Format pattern where %s takes the table name; IF EXISTS lets a drop pass when that table
         * is absent in the old schema.
         */
        static final String REMOVE_TABLE_SQL="DROP TABLE IF EXISTS %s";


        /**
         * A null factory gives the default cursor implementation.
         */
        public DbHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * The four tables are created in order. Each statement's failure aborts the open.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // SQLiteOpenHelper runs this together with setting the version inside one transaction,
            // so if any statement fails, none of the tables stay and the next open tries again.
            Log.i(TAG,"Creating languages table...");
            sqLiteDatabase.execSQL(CREATE_LANGUAGES_TABLE_SQL);
            Log.i(TAG,"Done.");

            Log.i(TAG,"Creating lesson table...");
            sqLiteDatabase.execSQL(CREATE_LESSONS_TABLE_SQL);
            Log.i(TAG,"Done.");

            Log.i(TAG,"Creating words table...");
            sqLiteDatabase.execSQL(CREATE_WORDS_TABLE_SQL);
            Log.i(TAG,"Done.");

            Log.i(TAG,"Creating user lessons table...");
            sqLiteDatabase.execSQL(CREATE_USER_LESSONS_TABLE_SQL);
            Log.i(TAG,"Done.");


        }

        /**
         * Every version change drops the four tables and rebuilds them empty. Languages, lessons,
         * words and stored answer counts are not migrated and must be fetched again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Drops run in the same helper transaction as the recreation below, so a failure part
            // way leaves the old tables and version in place.
            Log.i(TAG,"Removing lang table...");
            removeTable(sqLiteDatabase,LANG_TABLE_NAME);
            Log.i(TAG,"Done.");

            Log.i(TAG,"Removing lessons table...");
            removeTable(sqLiteDatabase,LESSONS_TABLE_NAME);
            Log.i(TAG,"Done.");

            Log.i(TAG,"Removing words table...");
            removeTable(sqLiteDatabase,WORDS_TABLE_NAME);
            Log.i(TAG,"Done.");

            Log.i(TAG,"Removing user lessons table...");
            removeTable(sqLiteDatabase,USER_LESSONS_TABLE_NAME);
            Log.i(TAG,"Done.");

            // Recreation runs only after all four drops, so onCreate never meets an existing
            // table and its CREATE TABLE statements do not fail.
            onCreate(sqLiteDatabase);
        }

        /**
         * The table name is formatted straight into the SQL text; every caller passes one of the
         * class's table-name constants.
         */
        private void removeTable(SQLiteDatabase sqLiteDatabase,String table){
            sqLiteDatabase.execSQL(String.format(REMOVE_TABLE_SQL, table));
        }
    }


}

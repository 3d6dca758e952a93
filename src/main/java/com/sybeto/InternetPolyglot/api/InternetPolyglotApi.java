/*
 * Turns JSON text from the lessons service into model objects: a list of languages, a list of
 * lessons, and one lesson's details with its words. Each request URL template sits next to the key
 * names that the matching parser reads. The static methods keep no state and can be called in any
 * order. Each parses its whole input string and throws JSONException on a missing key instead of
 * skipping that entry.
 */
package com.sybeto.InternetPolyglot.api;

import com.sybeto.InternetPolyglot.model.IPLanguage;
import com.sybeto.InternetPolyglot.model.IPLesson;
import com.sybeto.InternetPolyglot.model.IPWord;
import com.sybeto.InternetPolyglot.model.Language;
import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.LessonDetails;
import com.sybeto.InternetPolyglot.model.Word;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetPolyglotApi {
    /**
     * Scheme and host of the lessons service. The system property lessons.service.url points runs
     * and tests at another server, such as the stand-in on this machine.
     */
    public static final String SERVICE_URL = System.getProperty("lessons.service.url", "https://www.lessons-service.example");
    public static final String GET_LANGUAGES_REQUEST = SERVICE_URL + "/ws/languages";
    /**
     * Both %s slots are filled in order by String.format, word language id first, then translation
     * language id. For example, format(GET_LESSONS_REQUEST, "a", "b") ends in
     * "wordLanguageId=a&translationLanguageId=b". Nothing here URL-encodes those ids.
     */
    public static final String GET_LESSONS_REQUEST = SERVICE_URL + "/ws/public-lessons?wordLanguageId=%s&translationLanguageId=%s";
    public static final String GET_LESSONS_DETAILS_REQUEST = SERVICE_URL + "/ws/lesson?id=%s";

    /**
     * Key of the top-level array in the languages response; the constants after it name fields
     * inside each array element.
     */
    public static final String LANGUAGES = "languages";
    public static final String LANGUAGE_ID = "id";
    public static final String LANGUAGE_NUM_ID = "numeralId";
    public static final String LANGUAGE_NAME = "name";
    public static final String LANGUAGE_HAS_AUDIO = "negativeLessonsHaveAudio";
    public static final String LANGUAGE_AUDIO_URL = "audioFolderUrl";

    /**
     * The lessons response nests its array one level down, as {"lessons": {"lesson": [...]}}, so
     * both keys are needed.
     */
    public static final String LESSONS = "lessons";
    public static final String LESSON = "lesson";
    public static final String LESSON_ID = "id";
    public static final String LESSON_NAME = "name";

    /**
     * A details response names its lesson fields "lessonId" and "lessonName", unlike the "id" and
     * "name" used in a lessons list.
     */
    public static final String LESSON_DETAILS_ID = "lessonId";
    public static final String LESSON_DETAILS_NAME = "lessonName";
    public static final String LESSON_DETAILS_AUDIO_FOLDER = "translationsAudioFolder";

    // Words
    public static final String WORD_TRANSLATIONS = "wordTranslations";
    /**
     * Despite its name, this is the key of the word array inside the wordTranslations object, not
     * an id.
     */
    public static final String WORD_TRANSLATION_ID = "wordTranslation";
    public static final String WORD = "word";
    public static final String WORD_ID = "id";
    public static final String WORD_TRANSLATION = "translation";

    // Audio and image flags
    private static final String WORDS_HAVE_AUDIO = "wordsHaveAudio";
    private static final String TRANS_HAVE_AUDIO = "translationsHaveAudio";
    private static final String LESSON_HAVE_IMGS = "lessonWithImages";

    public static final String WORDS_AUDIO_FOLDER = "wordsAudioFolder";
    public static final String IMG_FOLDER = "imgRootFolder";


    public static ArrayList<Language> getLanguagesList(String languagesJsonData) throws JSONException{
        ArrayList<Language> ret = new ArrayList<>();

        JSONObject languagesJsonObject = new JSONObject(languagesJsonData);
        // An empty languages array yields an empty list, not an exception.
        JSONArray languagesJsonArray = languagesJsonObject.getJSONArray(LANGUAGES);

        for (int i = 0; i < languagesJsonArray.length(); i++) {
            JSONObject langJSONObj = languagesJsonArray.getJSONObject(i);

            String langId = langJSONObj.getString(LANGUAGE_ID);
            int langNumId = langJSONObj.getInt(LANGUAGE_NUM_ID);
            String langName = langJSONObj.getString(LANGUAGE_NAME);
            // getBoolean returns a primitive, which is boxed here before being passed to
            // IPLanguage.
            Boolean langHasAudio = langJSONObj.getBoolean(LANGUAGE_HAS_AUDIO);
            String langAudioUrl = langJSONObj.getString(LANGUAGE_AUDIO_URL);

            Language lang = new IPLanguage(langId, langNumId, langName, langHasAudio, langAudioUrl);

            ret.add(lang);
        }

        return ret;
    }

    public static ArrayList<Lesson> getLessonsList(String lessonsJsonData) throws JSONException {
        ArrayList<Lesson> ret = new ArrayList<>();

        JSONObject lessonsJsonObject = new JSONObject(lessonsJsonData);
        // Only id and name are read from each lesson; any other fields in the element are ignored.
        JSONArray lessonsJsonArray = lessonsJsonObject.getJSONObject(LESSONS).getJSONArray(LESSON);

        for (int i = 0; i < lessonsJsonArray.length(); i++){
            JSONObject lessonJSONObj = lessonsJsonArray.getJSONObject(i);

            String lessonId = lessonJSONObj.getString(LESSON_ID);
            String lessonName = lessonJSONObj.getString(LESSON_NAME);

            Lesson lesson = new IPLesson(lessonId, lessonName);
            ret.add(lesson);
        }

        return ret;
    }

    public static LessonDetails getLessonDetails(String lessonDetailsJsonData) throws JSONException {
        JSONObject lessonsDetailJsonObject = new JSONObject(lessonDetailsJsonData);
        // The word array is fetched first, so a response without it fails before any flag or
        // folder key is read.
        JSONArray lessonJsonArray = lessonsDetailJsonObject.getJSONObject(WORD_TRANSLATIONS).getJSONArray(WORD_TRANSLATION_ID);

        Boolean wordsHaveAudio = lessonsDetailJsonObject.getBoolean(WORDS_HAVE_AUDIO);
        Boolean transHaveAudio = lessonsDetailJsonObject.getBoolean(TRANS_HAVE_AUDIO);
        Boolean lessonHaveImgs = lessonsDetailJsonObject.getBoolean(LESSON_HAVE_IMGS);

        String translationAudioFolder = lessonsDetailJsonObject.getString(LESSON_DETAILS_AUDIO_FOLDER);
        String wordsAudioFolder = lessonsDetailJsonObject.getString(WORDS_AUDIO_FOLDER);
        String imgFolder = lessonsDetailJsonObject.getString(IMG_FOLDER);

        String lessonName = lessonsDetailJsonObject.getString(LESSON_DETAILS_NAME);
        String lessonId = lessonsDetailJsonObject.getString(LESSON_DETAILS_ID);
        // This lessonId is also stamped on every word below, linking each word back to its lesson.
        Lesson lesson = new IPLesson(lessonId, lessonName);

        LessonDetails ret = new LessonDetails(lesson, translationAudioFolder, wordsAudioFolder, imgFolder);
        // The three flags are set on public fields after construction because the LessonDetails
        // constructor takes only the lesson and the three folder names.
        ret.WordsHaveAudio = wordsHaveAudio;
        ret.TransHaveAudio = transHaveAudio;
        ret.LessonHaveImgs = lessonHaveImgs;

        for (int i = 0; i < lessonJsonArray.length(); i++){
            JSONObject wordJson = lessonJsonArray.getJSONObject(i);

            String wordId = wordJson.getString(WORD_ID);
            String translation = wordJson.getString(WORD_TRANSLATION);
            String word = wordJson.getString(WORD);

            // The translation is passed before the word, in that argument order, and the last
            // argument is always true.
            Word ipWord = new IPWord(wordId, translation, word, true);
            ipWord.setLessonId(lessonId);
            // Words are added in the order they appear in the JSON array.
            ret.addWord(ipWord);
        }

        return ret;
    }

}

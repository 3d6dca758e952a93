/*
 * Adapts a lesson's words to rows built from `WordItemLayout`. A `WordHolder` tag keeps the row's
 * two text views. `setLessonDetails` must be called before any row is created, because the
 * `WordItemLayout` constructor queries the lesson for images and audio.
 */
package com.sybeto.InternetPolyglot.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.model.Lesson;
import com.sybeto.InternetPolyglot.model.Word;

public class WordsArrayAdapter extends ArrayAdapter<Word>
{
    
	private Lesson mLesson;
	private Context mContext;
    
    
    /**
     * The resource id is 0 because rows are built in code rather than inflated.
     */
    public WordsArrayAdapter(Context context) {
        super(context, 0);
        mContext = context;
    }

    /**
     * Private class to be used as a tag for all items
     * 
     */
    private class WordHolder {
        public TextView wordTextView;
        public TextView translationTextView;
    }

    public void setLessonDetails(Lesson l)
    {
    	mLesson = l;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Word w = getItem(position);
        WordHolder wordHolder;
        if (convertView == null) {
        	WordItemLayout wordItemLayout = new WordItemLayout(mContext, mLesson, w);
        	wordHolder = new WordHolder();
            wordHolder.translationTextView = wordItemLayout.TranslationTextView;
            wordHolder.wordTextView = wordItemLayout.WordTextView;
            
            
            wordItemLayout.setTag(wordHolder);
            convertView = wordItemLayout;
        } else {
            // A recycled row keeps the button visibility it got at creation. `setWord` only
            // rebinds the word used by its click handlers.
            wordHolder = (WordHolder)convertView.getTag();
            ((WordItemLayout)convertView).setWord(w);
        }
        // The text is set on every bind, so recycled rows never show the previous word.
        wordHolder.wordTextView.setText(w.getWord());
        wordHolder.translationTextView.setText(w.getTranslation());  
        return convertView;
    }

    
}

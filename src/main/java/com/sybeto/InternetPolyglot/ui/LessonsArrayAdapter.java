/*
 * Binds a list of lessons to rows that show the lesson name, a 0–3 star rating and a cache
 * indicator. `getView` inflates `lesson_item` only when no recycled row is given, and caches the
 * row's views in an `ItemHolder` stored as the row tag. Each row's play button carries its bound
 * lesson as a tag. A click on it starts `GeusingGameActivity` with that lesson's id under
 * `LESSON_ID`. `updateItems` refreshes progress fields on the existing lessons in place rather
 * than replacing them.
 */
package com.sybeto.InternetPolyglot.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybeto.InternetPolyglot.R;
import com.sybeto.InternetPolyglot.activity.GeusingGameActivity;
import com.sybeto.InternetPolyglot.activity.LessonsActivity;
import com.sybeto.InternetPolyglot.model.Lesson;

import java.util.List;

public class LessonsArrayAdapter extends ArrayAdapter<Lesson>
{    
    
    private LessonsActivity mLessonsActivity;
	private LayoutInflater mLayoutInflater;


	/**
	 * Resource id 0 is passed because `getView` inflates its own layout. The adapter starts empty
	 * until items are added.
	 */
	public LessonsArrayAdapter(Context context, LessonsActivity lessonsActivity) {
        super(context, 0);
        mLayoutInflater = LayoutInflater.from(context);
        mLessonsActivity=lessonsActivity;
    }

    /**
     * Private class to be used as a tag for all items
     * 
     */
    private class ItemHolder {
        public TextView LessonName;
        public ImageView CacheIndicator;
        public RatingBar  RatingBar;
        public RelativeLayout PlayGamesButton;
    }
    
    /**
     * Matches lessons by position, so the incoming list must be in the same order as the adapter's
     * items. Only cache state, answer counts and word count are copied.
     */
    public void updateItems(List<Lesson> list)
    {
    	// On a size mismatch nothing is updated and no redraw is requested.
    	if(list.size() == this.getCount())
    		{
    			for(int i=0; i<list.size(); i++)
    			{
    				Lesson l = getItem(i);
    				l.setInFileCache(list.get(i).InFileCache());
    				l.setWrongAnswersCount(list.get(i).getWrongAnswersCount());
    				l.setRightAnswersCount(list.get(i).getRightAnswersCount());
    				l.setWordCount(list.get(i).getWordCount());
    			}
    			notifyDataSetChanged();
    		}
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Lesson l = getItem(position);
        ItemHolder itemHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.lesson_item, null);
            itemHolder = new ItemHolder();
            itemHolder.CacheIndicator = (ImageView) convertView.findViewById(R.id.ImgCacheIndicator);
            itemHolder.LessonName = (TextView) convertView.findViewById(R.id.LessonName);
            itemHolder.RatingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            
            itemHolder.PlayGamesButton = (RelativeLayout)convertView.findViewById(R.id.PlayGameButton);
            // The listener is attached once per inflated row. It reads the lesson from the clicked
            // view's tag at click time, so a recycled row launches whatever lesson it is currently
            // bound to.
            itemHolder.PlayGamesButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        Lesson l = (Lesson) v.getTag();
				    if(l != null){
				    	try{
				    		Intent intent = new Intent(mLessonsActivity, GeusingGameActivity.class);
				    		intent.putExtra("LESSON_ID", l.getLessonId());
				    		mLessonsActivity.startActivity(intent);
				    	}
				    	catch (Exception ex) {
				    		ex.printStackTrace();
						}
				    }					
				}
			});
            convertView.setTag(itemHolder);


        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }
        
        itemHolder.LessonName.setText(l.getLessonName());
        
        
        
        // With `maxScores` 20, `halfMaxScores` is 10. A score of 20 or more gives 3 stars, 10–19
        // gives 2, 1–9 gives 1, and 0 gives none. Integer division makes half of 5 equal 2.
        int maxScores = l.getWordCount()*GeusingGameActivity.SCORES_PER_WORD;
        int lastLessonScore = l.getRightAnswersCount();
        
        int halfMaxScores =maxScores/2;

        // A lesson with no words yields `maxScores` 0 and always shows 0 stars.
        if(maxScores>0){
        	if(lastLessonScore>=maxScores){
        		itemHolder.RatingBar.setRating(3);
        	}
        	else if((lastLessonScore>=halfMaxScores) && (lastLessonScore<maxScores)){
        		itemHolder.RatingBar.setRating(2);
        	}
        	else if((lastLessonScore>0)){
        		itemHolder.RatingBar.setRating(1);
        	}
        	else{
        		itemHolder.RatingBar.setRating(0); 
        	}
        }
        else
        {
        	itemHolder.RatingBar.setRating(0);
        }

        // `INVISIBLE` rather than `GONE` keeps the indicator's space, so names stay aligned across
        // rows.
        itemHolder.CacheIndicator.setVisibility(l.InFileCache()?ImageView.VISIBLE: ImageView.INVISIBLE);

        // Must be reset on every bind, including recycled rows, or a click would start the lesson
        // previously shown in this row.
        itemHolder.PlayGamesButton.setTag(l);
        return convertView;
    }

    
}

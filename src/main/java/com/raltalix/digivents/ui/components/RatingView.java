/*
 * Shows a labelled row of star icons that lets the user rate one item and keeps the choice. The
 * context-based constructor reads the configured star count and any rate saved under the key
 * "type:id". init then builds a label above the star row and fills as many stars as that rate.
 * Touching a star fills it and every star before it; lifting the finger opens a dialog whose
 * confirm sends a Valutazione to StatsManager and saves the rate, while its cancel clears all
 * stars. The attribute-based constructors build no children.
 */
package com.raltalix.digivents.ui.components;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Valutazione;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.io.IOException;
import java.util.Map;

public class RatingView extends LinearLayout {
    private TextAwesome [] tvStars;
    private int mMaxRating;
    /**
     * Id of the rated item; together with mType it forms the key of the saved rate.
     */
    private long mCurrent;
    /**
     * Number of filled stars, with 0 meaning none; stars at positions below it are drawn filled.
     */
    private int mRate;
    private StatsManager.StatsType mType;

    public RatingView(Context context, long current, final StatsManager.StatsType type) {
        super(context);
        mMaxRating = ((Digivents)context.getApplicationContext()).getConfigConstants().MAX_RATING;
        tvStars = new TextAwesome[mMaxRating];
        mCurrent = current;
        mType = type;
        Map<String,Integer> rates = IoUtils.readRates((Digivents)context.getApplicationContext());
        // E.g. type X and id 42 look up "X:42"; without a saved entry mRate stays 0.
        Integer rate = rates.get(mType + ":" + mCurrent);
        if(rate != null)
            mRate = rate;
        init();

        // The view is built either way and is only hidden when content rating is off.
        if (((Digivents)context.getApplicationContext()).getConfigConstants().ALLOW_CONTENT_RATING)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.GONE);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    
    private void init() {
    	setOrientation(LinearLayout.VERTICAL);
    	
    	LayoutParams params =
    			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	
    	params.gravity = Gravity.CENTER;
    	params.leftMargin = (int) (Utility.getDensity(null) * 5);
    	params.rightMargin = (int) (Utility.getDensity(null) * 5);
    	params.bottomMargin = (int) (Utility.getDensity(null) * 25);
    	params.topMargin = (int) (Utility.getDensity(null) * 5);
    	
    	// A quarter of the screen width is taken on each side, so the stars share the middle half.
    	int sideMargin = Utility.getDisplaySize(null).x / 4;
    	
    	setLayoutParams(params);
    	
    	int padding = Math.round(5f * Utility.getDensity(null));
    	setPadding(padding, padding, padding, padding);
    	
    	LinearLayout stars = new LinearLayout(getContext());
    	params = 
    			new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	params.leftMargin = sideMargin;
    	params.rightMargin = sideMargin;
    	
    	stars.setLayoutParams(params);
		// The themed cell background is skipped for event 833 and applied only from Android M on.
		if(((Digivents)getContext().getApplicationContext()).getApplicationData().ID_EVENTO() != 833) {
    		Drawable d = ThemeSettings.Cell.getBackgroundDrawable((Digivents)getContext().getApplicationContext());
    		
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			setBackground(d);
    		}
    	}
    	for(int i = 0; i < mMaxRating; i++) {
    		TextAwesome tvStar = new TextAwesome(getContext());
    		tvStar.setGravity(Gravity.CENTER);
    		tvStar.setClickable(true);
    		tvStar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
    		params =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		// Equal weight gives each star the same share of the row.
    		params.weight = 1;
    		tvStar.setLayoutParams(params);
    		tvStar.setOnTouchListener(new StarTouchListener());
    		
    		// E.g. mRate 3 out of 5 fills the first three stars and leaves two empty.
    		if(mRate <= 0)
    			tvStar.setText(R.string.fa_star_o);
    		else
    			if(i + 1 <= mRate)
    				tvStar.setText(R.string.fa_star);
    			else
    				tvStar.setText(R.string.fa_star_o);
    		stars.addView(tvStar);
    		tvStars[i] = tvStar;
    	}
    	
    	TextView label = new TextView(getContext());
    	params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	params.leftMargin = (int) (Utility.getDensity(null) * 5);
    	params.rightMargin = (int) (Utility.getDensity(null) * 5);
    	params.bottomMargin = (int) (Utility.getDensity(null) * 5);
    	params.topMargin = (int) (Utility.getDensity(null) * 5);
        label.setTextAppearance(getContext(), R.style.FontTextLista);
    	label.setLayoutParams(params);
    	label.setGravity(Gravity.CENTER);
    	label.setText(R.string.rate);
    	
    	// The label is added first, so it sits above the stars in the vertical layout.
    	addView(label);
    	addView(stars);
        // Runs after the children are added so that the label and the stars take the theme text
        // color.
        Utility.setViewGroupTextColor(this, ThemeSettings.textColorDefault((Digivents)getContext().getApplicationContext()));
    }
    
    class StarTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	// Returning true consumes ACTION_DOWN, so the rest of the gesture goes to the same
        	// star's listener.
        	int action = event.getAction();
        	int width = v.getWidth();
        	float touchX = event.getX();        	
        	switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int i=0;
				// A linear search finds the touched star's position; mRate becomes that position
				// plus one.
				for (; i < tvStars.length && tvStars[i] != v; i++);
				mRate = i + 1;
	        	Log.d("RATING", "" + i);
	        	for(i = 0; i < tvStars.length; i++) {
	        		if(i <= mRate - 1)
	        			tvStars[i].setText(R.string.fa_star);
	        		else
	        			tvStars[i].setText(R.string.fa_star_o);
	        	}
	        	
				break;
			case MotionEvent.ACTION_UP:
				// The rate is saved only if the dialog is confirmed; it goes to StatsManager
				// first, and a save error is only logged.
				Utility.showInputDialog(getContext(), R.string.send_rate, null,
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 Valutazione v = new Valutazione(getContext(), mCurrent, mType, mRate, "");
								 	StatsManager.getInstance().addRate(v);
									try {
										IoUtils.saveRates((Digivents) getContext().getApplicationContext(), mType, mCurrent, mRate);
									} catch (IOException e) {
										e.printStackTrace();
									}
								 
							 }
						 },
						 new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog,int which) {
								// Cancelling resets the rating to none and empties every star.
								mRate = 0;
								for(int i = 0; i < tvStars.length; i++) {
									tvStars[i].setText(R.string.fa_star_o);
								}
							 }
						 });
				break;
			// Other actions, including a cancelled gesture, leave the stars as drawn.
			default:
				break;
			}
        	
        	
    	
        	return true;
        }
    }
}

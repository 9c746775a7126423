/*
 * An image-only tab that fills its bounds with one of two drawables, chosen by the view's selected
 * state.
 */
package xdf.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 标签页view
 */
public class TabView extends LinearLayout{
	ImageView imageView;
    public TabView(Context context, int drawableNormal, int drawableSelect) {
		super(context);
		imageView = new ImageView(context);
		// Selected is added first because StateListDrawable uses the first matching entry; a tab
		// that is both selected and enabled matches both entries, so this order makes the selected
		// image win.
		StateListDrawable listDrawable = new StateListDrawable();
		listDrawable.addState(SELECTED_STATE_SET, getResources().getDrawable(drawableSelect));
		listDrawable.addState(ENABLED_STATE_SET, getResources().getDrawable(drawableNormal));	
	    ViewGroup.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    imageView.setLayoutParams(layout);
	    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    imageView.setImageDrawable(listDrawable);
	    imageView.setBackgroundColor(Color.TRANSPARENT);
	    setGravity(Gravity.CENTER);
	    addView(imageView);
	}
}

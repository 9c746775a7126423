/*
 * Slides between a main panel and one or two side menus by scrolling this horizontal scroll view
 * to the left edge of a chosen panel. initViews must be called first: it stores the panels and, on
 * the first layout pass, adds them to the scroll view's first child, sized from the measured
 * width, then jumps to the main panel. showMenu and hideMenu set mIndex and smooth-scroll to it.
 * While a menu is open, a transparent cover on the main panel is visible, so a tap on the main
 * panel closes the menu. Both touch handlers return false, so the user cannot drag it; only these
 * calls move it.
 */
package xdf.utility;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

public class SideMenuView extends HorizontalScrollView {
	public enum SideMenuViewType {
		MT_LEFT, // left side menu
		MT_RIGHT, // right side menu
		MT_BOTH, // both side menu
	}
	/**
	 * Panels from left to right; mIndex indexes into this array.
	 */
	View[] mChildren;
	SideMenuViewType mType;

	/**
	 * Share of the view's width given to each side menu in MT_LEFT and MT_BOTH; for MT_RIGHT a
	 * fixed width is used instead.
	 */
	public float percent = 0.8f;
	/**
	 * Panel whose left edge move scrolls to.
	 */
	int mIndex;
	View mCoverView;
	public SideMenuView(Context context) {
        super(context);
        init(context);
    }
    public SideMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public SideMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    void init(Context context)
	{
    	setHorizontalFadingEdgeEnabled(false);
    	setVerticalFadingEdgeEnabled(false);
    	setVerticalScrollBarEnabled(false);
    	setHorizontalScrollBarEnabled(false);    	
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}	
	/**
	 * In MT_BOTH, MT_LEFT opens the left menu (index 0) and any other value opens the right one
	 * (index 2). Requires initViews to have set mType and mCoverView.
	 */
	public void showMenu(SideMenuViewType orientation)
	{
		switch(mType) {
        case MT_LEFT:mIndex = 0;break;
        case MT_RIGHT:mIndex = 1;break;
        case MT_BOTH:
        	if(orientation == SideMenuViewType.MT_LEFT)
        		mIndex = 0;
        	else
        		mIndex = 2;
        	break;
		}
		
		mCoverView.setVisibility(View.VISIBLE);
		move(true);
	}
	/**
	 * Returns to the main panel: index 1 when a left menu sits before it, 0 for MT_RIGHT. The
	 * listener fires as soon as the scroll starts, not when it ends.
	 */
	public void hideMenu()
	{
		switch(mType) {
        case MT_LEFT:mIndex = 1;break;
        case MT_RIGHT:mIndex = 0;break;
        case MT_BOTH:mIndex = 1;break;
		}
		
    	mCoverView.setVisibility(View.INVISIBLE);    	
    	move(true);
    	if(mOnHideListener != null)
    	{
    		mOnHideListener.onHideListener();
    	}
	}
	/**
	 * Scroll target is the summed width of all panels before mIndex. For MT_BOTH at width 1000
	 * with percent 0.8, the panels are 800, 1000 and 800, so index 1 scrolls to 800 and index 2 to
	 * 1800.
	 */
	void move(Boolean animate)
	{		
		int scrollToViewPos = 0;
		for(int i = 0 ; i < mChildren.length;i++)
		{
			if(i < mIndex)
			{
				scrollToViewPos += mChildren[i].getWidth();
			}
		}
		// The jump without animation happens once, after the first layout, and makes the panels
		// visible only after they are in place.
		if(!animate)
		{
			for(int i = 0 ; i < mChildren.length;i++)
			{
				mChildren[i].setVisibility(View.VISIBLE);
			}
    		scrollTo(scrollToViewPos, 0);    		
		}
		else
		{
        	smoothScrollTo(scrollToViewPos, 0);
		}
	}
	
	public interface OnHideListener {
		public void onHideListener();		
	}
	
	OnHideListener mOnHideListener;
	public void setOnHideListener(OnHideListener l) {
		mOnHideListener = l;
	}
	
	public void initViews(final View views[], final SideMenuViewType type) {
		mType = type;		
		mChildren = views;
		mCoverView = new View(getContext());
		mCoverView.setBackgroundColor(Color.TRANSPARENT);
		mCoverView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideMenu();
			}
		});		
		
		for(int i = 0 ; i < mChildren.length;i++)
		{
			// Kept hidden until the first layout has sized and positioned them.
			mChildren[i].setVisibility(View.INVISIBLE);
		}

    	getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
            	// The scroll view's single child must be a ViewGroup; it receives the panels.
            	ViewGroup layout = (ViewGroup) getChildAt(0);
                /* Lay out the children only once */
            	getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int w = getMeasuredWidth();
                int h = getMeasuredHeight();
                // For example, a width of 1080 with percent 0.8 gives 864-pixel menus.
                int w1 = (int)(w * percent);
                RelativeLayout mainlayout = null;
                switch(mType) {
                case MT_LEFT:
                	layout.addView(views[0], w1, h);
                	layout.addView(views[1], w, h);
                	if(mChildren[1] instanceof RelativeLayout) {
                		mainlayout = (RelativeLayout)mChildren[1];
                	}
                	mIndex = 1;
                	break;
                case MT_RIGHT:
                	// views[0] is not added here; only its existing layout params are resized to
                	// fill the view, so it must already carry params. The right menu gets a fixed
                	// 164 dip.
                	mChildren[0].getLayoutParams().width = w;
                	mChildren[0].getLayoutParams().height = h;
                	w1 = Utils.dip2px(getContext(), 164);
                	layout.addView(views[1], w1, h);
                	if(mChildren[0] instanceof RelativeLayout) {
                		mainlayout = (RelativeLayout)mChildren[0];
                	}
                	mIndex = 0;
                	break;
                case MT_BOTH:
                	layout.addView(views[0], w1, h);
                	layout.addView(views[1], w, h);
                	layout.addView(views[2], w1, h);
                	if(mChildren[1] instanceof RelativeLayout) {
                		mainlayout = (RelativeLayout)mChildren[1];
                	}
                	mIndex = 1;
                	break;
                }
                
                // The cover is added only when the main panel is a RelativeLayout; otherwise a tap
                // on the main panel cannot close the menu.
                if(mainlayout != null) {
	                mainlayout.addView(mCoverView);
	    	    	mCoverView.setVisibility(View.INVISIBLE);    	
                }
                // Posted so that move runs after the layout triggered by the added panels, when
                // getWidth returns their real widths.
                new Handler().post(new Runnable() {        
                    @Override
                    public void run() {
                       move(false);
                    }
                });
            }
        });
	}
}

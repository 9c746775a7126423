/*
 * Provides a two-column category picker, with categories on the left and subcategories on the
 * right, that lies behind the content view mView. init builds both lists with a header row and
 * hooks up their clicks. Choosing a category refills the subcategory list. Choosing a subcategory,
 * or a category that has none, closes the panel. Click toggles the panel: opening slides mView
 * aside and shows a snapshot of it in mCoverView; closing slides it back and can report both
 * selected indices. bAnimation and bClick drop taps while a slide is under way.
 */
package xdf.utility;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import xdf.w.R;

public class SideViewLayout extends RelativeLayout {
	private SideViewArrayAdapter adapter;	
	private SideViewArrayAdapter subAdapter;
	OnItemSelectedListener mOnItemSelectedListener;
	
	/**
	 * The category tree; mList1Selected indexes it.
	 */
	private ArrayList<Utils.Category> mData;		
	/**
	 * Backing list of subAdapter. It is cleared and refilled in place, so it must stay the same
	 * instance the adapter was built with.
	 */
	private ArrayList<String> subCategorys = new ArrayList<String>();
	
	
	private View mView;
	private ImageView mCoverView;
	/**
	 * Stays -1 until the first Click computes it from mView's width.
	 */
	private int mWidth = -1;
	
	private ListView mListView1;
	private ListView mListView2;
	
	private int mList1Selected = 0;
	/**
	 * -1 means no subcategory is chosen, and that value is what the listener receives for it.
	 */
	private int mList2Selected = -1;
	
	/**
	 * ListView positions count the header row, so position 1 is item 0.
	 */
	private int rowOffset = 1; //header offset
	
    /**
     * bAnimation is true while a slide runs. bClick is also set by a subcategory tap before its
     * delayed Click starts, so taps in that gap are dropped.
     */
    public boolean bAnimation = false;
    public boolean bClick = false;
    
	public SideViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	public SideViewLayout(Context context) {
		super(context);		
	}
	
	public interface OnItemSelectedListener {
		public void onItemSelectedListener(int list1Selected, int list2Selected);
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener l) { 
		mOnItemSelectedListener = l;
	}
	
	public void init(View view, ImageView coverView, ArrayList<Utils.Category> categorys) {
		// With an empty list, nothing is built or wired up.
		if(categorys.size() == 0) {
			return;
		}
		mView = view;
		mData = categorys;	
		mCoverView = coverView;
		mCoverView.setScaleType(ImageView.ScaleType.MATRIX);
		mCoverView.setVisibility(View.INVISIBLE);
		// Tapping the snapshot closes the panel without notifying the listener.
		mCoverView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Click(false);
			}
		});
		
		ArrayList<String> categories = new ArrayList<String>();
		for(Utils.Category category : categorys) {
			categories.add(category.mName);
		}	
		
		mListView1 = new ListView(getContext());
		mListView1.setVerticalScrollBarEnabled(false);
		LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = mInflater.inflate(R.layout.sideviewheader, null);
		headerView.setBackgroundResource(R.color.black);
		mListView1.addHeaderView(headerView);
		mListView1.setSelectionAfterHeaderView();
		TextView headertxt = (TextView)headerView.findViewById(R.id.sideviewHeaderText);
		headertxt.setText("分类");
		adapter = new SideViewArrayAdapter(getContext(), R.layout.item,categories);
		mListView1.setAdapter(adapter);
		// Both columns are 133.33 dip wide, and the second is offset by the same amount, so they
		// sit side by side; the dividers go at 122 and 254.67 dip.
		ViewGroup.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 133.33333f), ViewGroup.LayoutParams.MATCH_PARENT);
		this.addView(mListView1, params);
		// The callback reads mList1Selected at call time, so the click handler moves the highlight
		// by changing the field and invalidating the adapter.
		adapter.setIsSelectedListener(new SideViewArrayAdapter.IsSelectedListener() {
			@Override
			public boolean isSelectedListener(SideViewArrayAdapter listAdapter, int pos) { return pos == mList1Selected; }
		});
		mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(bAnimation || bClick)
					return;
				if(position < rowOffset)
					return;
				Log.v("test1", String.format("a=%s c=%s", String.valueOf(bAnimation), String.valueOf(bClick)));
				// Tapping position 3 selects category 2 and clears any subcategory choice.
				mList1Selected = position - rowOffset;
				mList2Selected = -1;
				adapter.notifyDataSetInvalidated();		
				list1ItemSelected();
				// A category without subcategories hides the second list, so the choice is final
				// and the panel closes with notification.
				if(mListView2.getVisibility() != View.VISIBLE) {
					Click(true);
				}
			}});
		
		ImageView splitLine = new ImageView(getContext());
		splitLine.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params11.leftMargin = Utils.dip2px(getContext(), 122);
		this.addView(splitLine, params11);
		
		mListView2 = new ListView(getContext());
		mListView2.setVerticalScrollBarEnabled(false);
		mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = mInflater.inflate(R.layout.sideviewheader, null);
		headerView.setBackgroundResource(R.color.black);
		mListView2.addHeaderView(headerView);
		mListView2.setSelectionAfterHeaderView();
		headertxt = (TextView)headerView.findViewById(R.id.sideviewHeaderText);
		headertxt.setText("子分类");
		subAdapter = new SideViewArrayAdapter(getContext(), R.layout.item,subCategorys);
		mListView2.setAdapter(subAdapter);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 133.33333f), ViewGroup.LayoutParams.MATCH_PARENT);
		params1.leftMargin = Utils.dip2px(getContext(), 133.33333f);		
		this.addView(mListView2, params1);
		splitLine = new ImageView(getContext());
		splitLine.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams params12 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params12.leftMargin = Utils.dip2px(getContext(), 254.66667f);
		this.addView(splitLine, params12);		
		subAdapter.setIsSelectedListener(new SideViewArrayAdapter.IsSelectedListener() {
			@Override
			public boolean isSelectedListener(SideViewArrayAdapter listAdapter, int pos) { return pos == mList2Selected; }		
		});
		mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(bAnimation || bClick)
					return;
				if(position < rowOffset)
					return;
				// Set at once, so more taps in the 10 ms before Click runs are ignored.
				bClick = true;
				Log.v("test2", String.format("a=%s c=%s", String.valueOf(bAnimation), String.valueOf(bClick)));
				mList2Selected = position - rowOffset;
				subAdapter.notifyDataSetInvalidated();
				// Click(true) closes the panel and reports the chosen pair once its animation
				// ends.
				new Handler().postDelayed(new Runnable() {          
					@Override
					public void run() {
						Click(true);
					}
				},10);
			}});
		// Fills the subcategory list for the first category so the panel opens ready to use.
		list1ItemSelected();
	}
	
	/**
	 * Null subcategories hide the second list. A non-null empty list is shown with no rows.
	 */
	private void list1ItemSelected() {
		Utils.Category category = mData.get(mList1Selected);
		subCategorys.clear();
		if(category.subCategories != null) {
			for (Utils.Category subCategory : category.subCategories) {
				subCategorys.add(subCategory.mName);
			}
			subAdapter.notifyDataSetChanged();
			mListView2.setSelection(0);
			mListView2.setVisibility(View.VISIBLE);
		}
		else {
			mListView2.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * bAction only affects closing, where it decides whether the listener is called. Returns at
	 * once while an animation runs.
	 */
	public void Click(Boolean bAction) {		
		if(bAnimation == true) {
			return;
		}
		bAnimation = true;
		bClick = true;
		
		// Computed on the first call only. For a 1080-wide mView, mWidth is 810, and the cover,
		// sized like mView, is placed 810 from the left so its left part shows at the right edge.
		if(mWidth == -1) {
			mWidth = (int)(mView.getWidth() * 0.75);			
			LayoutParams params = new RelativeLayout.LayoutParams(mView.getWidth(),mView.getHeight());
			params.leftMargin = mWidth;
			mCoverView.setLayoutParams(params);
		}
		// An invisible cover means the panel is closed, so this branch opens it.
		if(mCoverView.getVisibility() != View.VISIBLE) {
			ScreenShot ss = new ScreenShot(mView);
			mCoverView.setImageBitmap(ss.snap());
			Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.show_left_side);
			mView.startAnimation(an);		
			an.setAnimationListener(new Animation.AnimationListener() {
				@Override 
				public void onAnimationStart(Animation animation) {}	 
				@Override 
				public void onAnimationRepeat(Animation animation) {}	 
				@Override 
				public void onAnimationEnd(Animation animation) {
					mView.clearAnimation();
					// mView is left shifted by mWidth and hidden, and the snapshot in the cover
					// takes its place.
					mView.layout(mWidth, 0, mWidth + mView.getWidth(), mView.getHeight());
					mView.setVisibility(View.INVISIBLE);
					mCoverView.setVisibility(View.VISIBLE);
					bAnimation = false;
					bClick = false;
				}
			});
		}
		else {
			// Swaps the live view back in at the shifted spot before animating it home to 0.
			mView.layout(mWidth, 0, mWidth + mView.getWidth(), mView.getHeight());
		    mView.setVisibility(View.VISIBLE);
		    mCoverView.setVisibility(INVISIBLE);
			Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.hide_left_side);
			mView.startAnimation(an);
			an.setAnimationListener(new Animation.AnimationListener() {
				@Override 
				public void onAnimationStart(Animation animation) {}	 
				@Override 
				public void onAnimationRepeat(Animation animation) {}	 
				@Override 
				public void onAnimationEnd(Animation animation) {
				   mView.clearAnimation();
				   mView.layout(0, 0, mView.getWidth(), mView.getHeight());
				   // Only closes started from a list tap pass true; a tap on the cover does not
				   // notify.
				   if(bAction && mOnItemSelectedListener != null) {
					   mOnItemSelectedListener.onItemSelectedListener(mList1Selected, mList2Selected);
				   }
				   bAnimation = false;
				   bClick = false;
				}
			});
		}
	}
}

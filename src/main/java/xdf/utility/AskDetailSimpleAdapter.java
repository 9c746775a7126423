/*
 * Adds per-row behaviour on top of the base SimpleAdapter binding, driven by three key-to-view-id
 * maps filled through the Push methods. For each row, getView first lets the base class bind the
 * from/to columns, then toggles the fetchmark view from the row's "showLine" flag. It then loads
 * every registered image key's URL into its ImageView, attaches a click listener to every
 * registered button, and hides every registered view. The maps are read on each getView call, so
 * registrations should be made before the list is drawn or must be followed by a refresh.
 */
package xdf.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xdf.w.R;

public class AskDetailSimpleAdapter extends SimpleAdapter{
	/**
	 * Zero selects the plain ImageDownloadTask load; any other value is passed as the corner width
	 * to GetRoundedImageTask.LoadImage.
	 */
	public int imageRound = 0;
	
	public Context mContext;
	/**
	 * The same list handed to super, so a getView position indexes the row map the base class just
	 * bound.
	 */
	List<? extends Map<String, ?>> mdata;// 保留数据源
	/** 图像URL对应的控件索引(View Id) */
	HashMap<String, Integer> mUrlImageData = new HashMap<String, Integer>();
	/** 按钮对应的控件索引(View Id) */
	HashMap<String, Integer> mButtonData = new HashMap<String, Integer>();
	/** 需要影藏的view */
	HashMap<String, Integer> mInvisbleViewData = new HashMap<String, Integer>();
	
	/**
	 * Key names a row-map entry whose value must be a URL String; pushing the same key again
	 * replaces the view id.
	 */
	public void PushUrlImageData(String Key, Integer ImageViewIndex)
	{
		mUrlImageData.put(Key, ImageViewIndex);
	}
	
	public void PushButtonClick(String Key, Integer ButtonViewIndex)
	{
		mButtonData.put(Key, ButtonViewIndex);
	}
	
	public void PushInvisbleView(String Key, Integer ViewIndex)
	{
		mInvisbleViewData.put(Key, ViewIndex);
	}
	
	/**
	 * Only stops later getView calls from hiding the view; rows already hidden stay GONE until
	 * something else makes them visible.
	 */
	public void RemoveInvisbleView(String Key)
	{
		mInvisbleViewData.remove(Key);
	}
	
    public AskDetailSimpleAdapter(Context contex,
                            List<? extends Map<String, ?>> data, int resource,
                            String[] from, int[] to) {
		super(contex, data, resource, from, to);
		mContext = contex;
		mdata = data;
	}
	
	public interface OnButtonClickListener {
		/**
		 * 发现有按钮单击动作
		 * 
		 * @param index
		 *            表项的索引,从0开始
		 */
		public void onOnButtonClickListener(int index, String key);
	}

	/** 表项中按钮单击事件监听器 */
	OnButtonClickListener mOnButtonClickListener;

	/**
	 * 设置监听器
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		mOnButtonClickListener = listener;
	}

	/** 列表项按钮事件监听器 */
	class ButtonListener implements View.OnClickListener {
		private int mPos;// 按钮处于表项的序号，从0开始
		private String mKey;
		/**
		 * Taken from the adapter when the row is bound, so a listener set later only reaches rows
		 * bound after that call.
		 */
		private OnButtonClickListener mOnButtonClickListener;

		/**
		 * 构造函数
		 * 
		 * @param pos
		 *            当前按钮处于表项的序号，从0开始
		 * @param listener
		 *            表项按钮单击监听器
		 */
		ButtonListener(OnButtonClickListener listener, int pos, String key) {
			mOnButtonClickListener = listener;
			mPos = pos;
			mKey = key;
		}
		
		@Override
		public void onClick(View v) {
			//调用外部监听器
			if (mOnButtonClickListener != null) {
				// With no listener registered, clicks are ignored.
				mOnButtonClickListener.onOnButtonClickListener(mPos, mKey);
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Runs first so the extra steps below override whatever the base binding set.
		View view = super.getView(position, convertView, parent);

		Map<String, ?> mapData = mdata.get(position);
		// Rows without "showLine" leave fetchmark as the reused view had it; a present value must
		// be a Boolean or the cast fails.
		if (mapData.get("showLine") != null) {
			if ((Boolean)mapData.get("showLine")) {
				view.findViewById(R.id.fetchmark).setVisibility(View.VISIBLE);
			}
			else {
				view.findViewById(R.id.fetchmark).setVisibility(View.GONE);
			}
		}
		
		// The row value under each registered key is cast to String and used as the image URL.
		Iterator<Map.Entry<String, Integer>> iter = mUrlImageData.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry <String, Integer> entry = iter.next();
			ImageView iconImageView = (ImageView) view.findViewById(entry.getValue());
			if (imageRound != 0) {
				GetRoundedImageTask.LoadImage((String)mapData.get(entry.getKey()), iconImageView, imageRound);
			}
			else {
				ImageDownloadTask.LoadImage((String)mapData.get(entry.getKey()), iconImageView);
			}
		}
		
		iter = mButtonData.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry <String, Integer> entry = iter.next();
			Button	bt	=	(Button)view.findViewById(entry.getValue());
			// A new listener is set on every bind because convertView is reused across positions
			// and must report the current position.
			bt.setOnClickListener(new ButtonListener(mOnButtonClickListener, position, entry.getKey()));
		}
		
		iter = mInvisbleViewData.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry <String, Integer> entry = iter.next();
			View	bt	=	view.findViewById(entry.getValue());
			bt.setVisibility(View.GONE); 
		}
		
		return view;
	}
	
}

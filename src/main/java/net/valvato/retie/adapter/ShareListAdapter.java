/*
 * Backs a list of share targets. Callers register entries with addShareItem, each holding an icon
 * resource, a label and a Runnable, and getView binds them into ShareItemView rows built from the
 * share_item layout. Entries keep insertion order, so one position reaches the same item through
 * getItem, getShareItem and getView. The adapter stores the Runnable but never runs it; whoever
 * reads the item back does.
 */
package net.valvato.retie.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.retie.R;

public class ShareListAdapter extends BaseAdapter {
	
	private Activity mContext;
	private ArrayList<ShareItem> shareItemList;
	private int selectIndex; 
	
	
	public class ShareItem  {
		public int icon; // 显示的图片
		public String name; // 显示的文字
		public Runnable action; // 点击后要执行的操作
	}

	public ShareListAdapter(Activity context) {
		this.mContext = context;
		
		 shareItemList = new ArrayList<ShareListAdapter.ShareItem>();
	}
	
    public ShareItem getShareItem(int index) {
        return  shareItemList.get(index);
    }
	
	/**
	 * Appends without checking for duplicates, so the same name can appear twice. No
	 * notifyDataSetChanged is made here, so a list already on screen needs a refresh to show the
	 * new entry.
	 */
	public void addShareItem(String name, int icon, Runnable action) {
		ShareItem item = new ShareItem();
		item.icon = icon;
		item.name = name;
		item.action = action;
		shareItemList.add(item);
	}
	
	@Override
	public int getCount() {
		return ( shareItemList == null ) ? 0 :  shareItemList.size();
	}
	
	@Override
	public Object getItem( int index ) {
		return ( shareItemList == null ) ? null :  shareItemList.get( index );
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ShareItemView item= null;
		// A recycled row is reused only when it is a ShareItemView; otherwise a fresh one is
		// built.
		if(convertView!=null && convertView instanceof ShareItemView)
		    item = (ShareItemView)convertView;
        else
        {
        	item = new ShareItemView(mContext);
        }
		item.setShareItem(shareItemList.get(position), (position == selectIndex) ? true : false);
		return item;
	}
	
	public class ShareItemView extends FrameLayout
	{
		private Context mContext;
		private ImageView mShareBtn;
		private TextView mShareBtnText;
		private ShareItem mShareItem;
		
		/**
		 * Calls onFinishInflate by hand because the view is built in code, where the framework
		 * would not call it. Without this call the child views would not exist and setShareItem
		 * would write into null fields.
		 */
		public ShareItemView(Context context) {
            this(context, null);
            onFinishInflate();
        }

		public ShareItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}
		
		public ShareItemView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			mContext = context;
		}
		
		@Override
		protected void onFinishInflate()
		{
			// Inflates share_item with no parent and then attaches it as this frame's child, so
			// the findViewById calls below search that inflated tree.
			addView(LayoutInflater.from(mContext).inflate(R.layout.share_item, null));
			mShareBtn = (ImageView) findViewById(R.id.share_btn);
			mShareBtnText = (TextView)findViewById(R.id.share_btn_text);
		}
		
		public ShareItem getShareItem()
		{
			return mShareItem;
		}
		
		/**
		 * Must run after onFinishInflate, since it writes into the image and text views found
		 * there.
		 */
		public void setShareItem(ShareItem shareItem, Boolean isSelected)
		{
			mShareItem = shareItem;
			mShareBtn.setImageResource(shareItem.icon);
			mShareBtnText.setText(shareItem.name);
		}
	}

}

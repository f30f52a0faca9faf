/*
 * Shows picture thumbnails from file paths, with an add-picture cell at the end. The list starts
 * with one seed entry, and addAttach puts new paths in front of it. The seed therefore always sits
 * at the last position, which getView draws as the add button instead of loading a file.
 */
package net.valvato.retie.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.retie.R;

public class AttachPicAdapter extends BaseAdapter {
	private ArrayList<String> mAttachList = null;
	private BaseActivity mContext;

	public AttachPicAdapter(BaseActivity context) {
		mContext = context;
		mAttachList = new ArrayList<String>();
		// This seed entry is never loaded as a file; getView treats the last position as the add
		// cell.
		mAttachList.add("2130837698");
	}
	
	public void addAttach(String attachPath) {
		// Inserting at index 0 keeps the seed last; after adding paths A then B the order is B, A,
		// seed.
		mAttachList.add(0, attachPath);
	    notifyDataSetChanged();
	}
	public void remove(int position) {
	    mAttachList.remove(position);
        notifyDataSetChanged();
        DEBUG.i("AttachPicAdapter removeItemBy:" + position);
	}
	@Override
	public int getCount() {
		return mAttachList == null ? 0 : mAttachList.size();
	}

	@Override
	public String getItem(int position) {
		return mAttachList == null ? null : mAttachList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new 100 by 100 pixel ImageView is built on every call, and convertView is not reused.
		ImageView view = new ImageView(mContext);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(100, 100);
		view.setLayoutParams(params);
		if (position == getCount() - 1) {
			view.setBackgroundResource(R.drawable.pic_add_btn_selector);
		} else {
			// Decodes the file scaled to fit the 100 by 100 cell.
			Bitmap bmp = ImageLoader.loadImageFromFile(mAttachList.get(position), 100, 100);
			view.setImageBitmap(bmp);
		}
		return view;
	}
	
	public void onDestroy() {
       if(mAttachList != null) {
           for(int i = 0; i < mAttachList.size(); i++) {
               remove(i);
           }
           mAttachList.clear();
       }
    }

}

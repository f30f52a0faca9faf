/*
 * Shows site search results as SiteSearchItemView rows, built from the list held by
 * BaseAdapterGeneric.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.SiteItem;
import net.valvato.retie.view.SiteSearchItemView;

public class SubScribeSearchAdapter extends BaseAdapterGeneric<SiteItem>{
	class ViewHolder{
		TextView siteItemName = null;
		TextView siteSubCount = null;
		ImageView siteImage = null;
		ImageView mSubscribeBtn = null;
		ProgressBar mSubscribeProgress = null;
	}
	public SubScribeSearchAdapter(Context context, ArrayList<SiteItem> list, Boolean isHaveLoadComplete) {
		super(context, list, isHaveLoadComplete);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SiteSearchItemView item = null;
		
		// A recycled view is taken only when it is a SiteSearchItemView and the site at this
		// position is followed. For a site that is not followed, a new view is always built.
		if (convertView != null && convertView instanceof SiteSearchItemView && mList.get(position).isFollowed() == true)
		{
			item = (SiteSearchItemView) convertView;
		}
		else
			item = new SiteSearchItemView(mContext);
		  // The same fixed background colour is set before binding, so reused and new rows look
		  // alike.
		  item.setBackGroundColor(0x29CF2);
		  item.setSiteItem(mList.get(position));
		return item;

	}
}

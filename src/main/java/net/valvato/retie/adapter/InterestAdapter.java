/*
 * Shows channels as InterestItemView rows and reuses a recycled row when it is one. The context
 * and the list come from BaseAdapterGeneric, which receives them, together with the isShow flag,
 * from the constructor.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.view.InterestItemView;

public class InterestAdapter extends BaseAdapterGeneric<ChannelItem> {

	public InterestAdapter(Context mContext,
			ArrayList<ChannelItem> mList, Boolean isShow) {
		super(mContext, mList, isShow);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		InterestItemView itemView;

		if (convertView != null && convertView instanceof InterestItemView) {
			
			itemView = (InterestItemView) convertView;
			
		} else {
			itemView = new InterestItemView(mContext);
		}

		// Binds the channel at this position, so mList must hold it.
		itemView.setItem(mList.get(position));

		return itemView;
	}
	class ViewHolder{
		TextView siteItemName = null;
		TextView siteSubCount = null;
		ImageView siteImage = null;
		ImageView mSubscribeBtn = null;
		ProgressBar mSubscribeProgress = null;
	}
}

package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.view.SearchTagItemView;

public class ChannelSearchAdapter extends BaseAdapterGeneric<ChannelItem> {public ChannelSearchAdapter(Context mContext,
			ArrayList<ChannelItem> mList, Boolean isShow) {
		super(mContext, mList, isShow);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		SearchTagItemView convertView1;
		
		// Only a recycled SearchTagItemView is reused. Any other view is replaced with a new one.
		if(convertView != null && convertView instanceof SearchTagItemView) {	
			
			convertView1 = (SearchTagItemView) convertView;
			
		} else {
			convertView1 = new SearchTagItemView(mContext);
		}
		
			convertView1.setItem(mList.get(position));
		return convertView1;
	}
	class ViewHolder{
		TextView siteItemName = null;
		TextView siteSubCount = null;
		ImageView siteImage = null;
		ImageView mSubscribeBtn = null;
		ProgressBar mSubscribeProgress = null;
	}
}

/*
 * Lists channels as ChannelItemView rows, either plain or in edit mode with an edit listener, and
 * highlights the row at selectIndex. It holds the caller's list itself and marks the selection by
 * position. If the list is reordered, the highlight stays on the position, not on the channel.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;

import net.valvato.retie.listener.OnItemEditClickListener;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.view.ChannelItemView;

/**
 * 频道列表适配器
 */
public class ChannelListAdapter extends BaseAdapter {

	private ArrayList<ChannelItem> mChannels;
	private Context mContext;
	private int selectIndex;
	private int publicChannelNumber;
	private boolean isEdit;
	private OnItemEditClickListener mOnItemEditClickListener;
	
	public ChannelListAdapter(Context context) {
	   this.mContext = context;
	}

	@Override
	public int getCount() {
		return mChannels == null ? 0 : mChannels.size();
	}

	@Override
	public Object getItem(int position) {
		// The cast throws ClassCastException unless the item is Serializable.
		return mChannels == null ? 0 : (Serializable) mChannels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelItemView view = null;
		// Recycled rows are reused only when they are ChannelItemViews.
		if (convertView == null || !(convertView instanceof ChannelItemView)) {
		    view = new ChannelItemView(mContext);
		} else {
		    view = (ChannelItemView)convertView;
		}
        if (isEdit) {
            // Rows before publicChannelNumber get true for the third argument and later rows get
            // false; with a value of 2, only positions 0 and 1 get true.
            view.setEditItem(mChannels.get(position), position == selectIndex, 
                      position >= publicChannelNumber ? false : true, position);
            view.setOnItemEditClickListener(mOnItemEditClickListener);
        } else {
            view.setChannelItem(mChannels.get(position), position == selectIndex);
        }
        return view;
	}

	public void setChannels(ArrayList<ChannelItem> tChannelItems) {
		// Keeps the caller's list reference and does not redraw.
		this.mChannels = tChannelItems;
	}
	public void setPublicChannelNumber(int publicChannelNumber) {
	    this.publicChannelNumber = publicChannelNumber;
	}
	public ArrayList<ChannelItem> getChannels() {
		return mChannels;
	}

	public void setEditMode(boolean isEdit) {
		// Redraws only when the mode changes.
		if (this.isEdit != isEdit) {
		    this.isEdit = isEdit;
		    notifyDataSetChanged();
		}
	}

    public int getSelectIndex() {
        return selectIndex;
    }
    /**
     * Stores the index without redrawing; setSelectIndexAndRefresh also redraws, so the highlight
     * moves at once.
     */
    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }
    public void setSelectIndexAndRefresh(int selectIndex) {
        this.selectIndex = selectIndex;
        notifyDataSetChanged();
    }
    
    public void setOnItemEditClickListener(OnItemEditClickListener l) {
        this.mOnItemEditClickListener = l;
    }
}

/*
 * Lists channels either in a view mode or in an edit mode where rows can be dragged to reorder
 * them. The adapter keeps its own copy of the channel list. It marks the selected channel by its
 * id, so the mark follows the channel when it moves. While sorting, it hides the row at
 * downPosition, so the dragged item leaves a gap.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.valvato.retie.listener.OnItemEditClickListener;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.view.ChannelItemView;

public class ChannelDragListAdapter extends BaseAdapter {

	private ArrayList<ChannelItem> mChannels;
	private int publicChannelNumber;
	private int selectedCnId;
	private boolean isEdit;
	private boolean isSorting;
	private Context context;
	private int downPosition;
	private OnItemEditClickListener mOnItemEditClickListener;

	public ChannelDragListAdapter(Context context) {
	    this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because a new view is built on every call, the GONE state of the dragged row cannot
		// carry over to another row.
		ChannelItemView view = new ChannelItemView(context);
		if (isEdit) {
			// Only the row recorded by update is hidden, and only while edit mode and sorting are
			// both on.
			if (isSorting && position == downPosition) {
				view.setVisibility(ChannelItemView.GONE);
			}else {
				// The third argument is true for rows before publicChannelNumber; with a value of
				// 3, positions 0 to 2 get true and position 3 onward gets false.
				view.setEditItem(mChannels.get(position), mChannels.get(position).getCnId() == selectedCnId, 
				        position >= publicChannelNumber ? false : true, position);
				view.setOnItemEditClickListener(mOnItemEditClickListener);
			}
		} else {
			view.setChannelItem(mChannels.get(position), mChannels.get(position).getCnId() == selectedCnId);
		}
		return view;
	}
	
	/**
	 * 记录按下的item的Position
	 */
	public void update(int position) {
		downPosition = position;
	}

	@Override
	public int getCount() {
		return mChannels == null ? 0 : mChannels.size();
	}

	@Override
	public Object getItem(int position) {
		return mChannels == null ? null : mChannels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setChannels(ArrayList<ChannelItem> tChannelItems) {
		if (tChannelItems != null) {
			// Copies the list, so reordering here leaves the caller's list unchanged; a null
			// argument keeps the previous channels.
			mChannels = new ArrayList<ChannelItem>(tChannelItems);
		}
	}

	public void setPublicChannelNumber(int publicChannelNumber) {
		this.publicChannelNumber = publicChannelNumber;
	}

	public int getPublicChannelNumber() {
		return publicChannelNumber;
	}

	public ArrayList<ChannelItem> getChannels() {
		// Returns the internal copy, so changes made through it show on the next redraw.
		return mChannels;
	}

	public void setEditStatus(boolean isEdit) {
		// Redraws only when the mode actually changes.
		if (this.isEdit != isEdit) {
			this.isEdit = isEdit;
			notifyDataSetChanged();
		}
	}

	public boolean getEditMode() {
		return this.isEdit;
	}

	/**
	 * Stores the id without redrawing; setSelectCnIdAndRefresh also redraws.
	 */
	public void setSelectCnId(int cnId) {
		this.selectedCnId = cnId;
	}

	public void setSelectCnIdAndRefresh(int cnId) {
		this.selectedCnId = cnId;
		notifyDataSetChanged();
	}

	public boolean getSortingStatus() {
		return isSorting;
	}
	
	public void setSortingStatus(boolean isSorting) {
		// Does not redraw; the hidden row appears or disappears on the next getView.
		this.isSorting = isSorting;
	}
	
	public void setOnItemEditClickListener(OnItemEditClickListener l) {
		this.mOnItemEditClickListener = l;
	}
}

/*
 * Lists comments as MyCommentItemView rows built with a BaseActivity, reusing recycled rows of
 * that class. setCommentList stores the list reference without redrawing, and a null list counts
 * as zero rows.
 */
package net.valvato.retie.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.retie.view.MyCommentItemView;

public class MyCommentListAdapter extends BaseAdapter {

	private ArrayList<CommentItem> mMyCommentList;
	private BaseActivity mContext;
	
	public MyCommentListAdapter(BaseActivity context) {
		this.mContext = context;
	}
	public void setCommentList(ArrayList<CommentItem> myCommentList) {
		this.mMyCommentList = myCommentList;
	}
	@Override
	public int getCount() {
		return mMyCommentList == null ? 0 : mMyCommentList.size();
	}

	@Override
	public CommentItem getItem(int position) {
		return mMyCommentList == null ? null : (mMyCommentList).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCommentItemView view = null;
		if (convertView == null || !(convertView instanceof MyCommentItemView)) {
		    view = new MyCommentItemView(mContext);
		} else {
		    view = (MyCommentItemView)convertView;
		}
		// Reads the list directly, so setCommentList must have been called with a list that holds
		// this position.
		final CommentItem commentItem = mMyCommentList.get(position);
		view.setCommentItem(commentItem);
		return view;
	}
}

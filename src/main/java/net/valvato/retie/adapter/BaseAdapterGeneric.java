package net.valvato.retie.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over an ArrayList of T; subclasses supply getView. A null list counts as empty.
 */
public abstract class BaseAdapterGeneric<T> extends BaseAdapter {

	protected Context mContext;
	protected ArrayList<T> mList;

	/**
	 * The flag is taken for the subclasses' constructors and not used here.
	 */
	public BaseAdapterGeneric(Context mContext, ArrayList<T> mList, Boolean flag) {
		this.mContext = mContext;
		this.mList = mList;
	}

	/**
	 * append false replaces the items, append true adds them at the end. A null list adds
	 * nothing, so setList(null, false) empties the adapter.
	 */
	public void setList(ArrayList<T> list, boolean append) {
		if (mList == null || !append) {
			mList = new ArrayList<T>();
		}
		if (list != null) {
			mList.addAll(list);
		}
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

/*
 * Lists categories as CategoryItemView rows and highlights the row whose position equals
 * selectIndex. The index starts at zero, so the first row is highlighted until setSelectIndex is
 * called.
 */
package net.valvato.retie.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.CategoryItem;
import net.valvato.retie.view.CategoryItemView;

/**
 * 分类适配器
 */
public class CategAdapter extends BaseAdapter {

	private Activity mContext;
	private int selectIndex;
	private ArrayList<CategoryItem> mCategList;
	
	public CategAdapter(Activity context, ArrayList<CategoryItem> catagList) {
		this.mContext = context;
		this.mCategList = catagList;
	}
	
	@Override
	public int getCount() {
		return mCategList == null ? 0 : mCategList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategList == null ? null : mCategList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryItemView view = null;
		// A recycled row is reused only when it is a CategoryItemView; otherwise a new one is
		// built.
		if (convertView == null || !(convertView instanceof CategoryItemView)) {
		    view = new CategoryItemView(mContext);
		} else {
		    view = (CategoryItemView) convertView;
		}
	    CategoryItem categoryItem = mCategList.get(position);
	    // The highlight is decided by position, not by which category sits there.
	    view.setCategoryItem(categoryItem, position == selectIndex);
	    return view;
	}

	public int getSelectIndex() {
        return selectIndex;
    }

    /**
     * Redraws at once, so the old row loses the highlight and the new row gains it.
     */
    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        notifyDataSetChanged();
    }

    public ArrayList<CategoryItem> getCatagList() {
        return mCategList;
    }

    /**
     * Stores the reference without refreshing; callers call notifyDataSetChanged to show the new
     * list.
     */
    public void setCatagList(ArrayList<CategoryItem> catagList) {
        this.mCategList = catagList;
    }
}

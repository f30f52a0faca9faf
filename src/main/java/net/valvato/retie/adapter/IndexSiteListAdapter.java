/*
 * Lists sites as SiteItemView rows, reusing recycled rows of that class and binding each to the
 * SiteItem at its position. The list is null until setSiteList is called, and getCount treats null
 * as zero rows.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.SiteItem;
import net.valvato.retie.view.SiteItemView;

/**
 * 站点首页应用适配器
 */
public class IndexSiteListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<SiteItem> mSiteList;
    
    
    public IndexSiteListAdapter(Context mContext) {
        this.mContext = mContext;
    }
    
    public ArrayList<SiteItem> getSiteList() {
        return mSiteList;
    }

    /**
     * Stores the reference without redrawing; callers call notifyDataSetChanged afterwards.
     */
    public void setSiteList(ArrayList<SiteItem> siteList) {
        this.mSiteList = siteList;
    }

    @Override
    public int getCount() {
        return mSiteList == null ? 0 : mSiteList.size();
    }

    @Override
    public SiteItem getItem(int position) {
        return mSiteList == null ? null : mSiteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SiteItemView view = null;
        // A convertView of another class is replaced by a new SiteItemView.
        if (convertView == null || !(convertView instanceof SiteItemView)) {
            view = new SiteItemView(mContext);
        } else {
            view = (SiteItemView) convertView;
        }
        final SiteItem siteItem = mSiteList.get(position);
        view.setSiteItem(siteItem);
        return view;
    }
}

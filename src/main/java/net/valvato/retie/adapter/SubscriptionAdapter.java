/*
 * Lists subscribed sites in SubscriptionItemView rows and forwards taps on each row's edit button
 * to an OnItemEditClickListener with that row's position. The list comes from setSiteList and the
 * edit mode from setEditState. Neither setter calls notifyDataSetChanged, so rows already drawn
 * keep their old state until the list redraws.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import net.valvato.retie.listener.OnItemEditClickListener;
import net.valvato.retie.model.submodel.SiteItem;
import net.valvato.retie.view.SubscriptionItemView;

public class SubscriptionAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Null until setSiteList is called; getCount then reports 0 rows.
     */
    public ArrayList<SiteItem> mSiteList;


    private boolean isEdit = false;

    private OnItemEditClickListener mOnItemEditClickListener;

    public ArrayList<SiteItem> getSiteList() {
        return mSiteList;
    }

    public void setSiteList(ArrayList<SiteItem> siteList) {
        mSiteList = siteList;
    }

    public SubscriptionAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return ( mSiteList == null ) ? 0 : mSiteList.size();
    }

    @Override
    public SiteItem getItem( int index ) {
        return ( mSiteList == null ) ? null : mSiteList.get( index );
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        SubscriptionItemView item = null;

        if (convertView != null && convertView instanceof SubscriptionItemView)
            item = (SubscriptionItemView)convertView;
        else
        {
            item = new SubscriptionItemView(mContext);
        }

        // A new click listener is set on every bind and replaces the one from the view's previous
        // position, so a recycled row reports its current index.
        item.setSiteItem(mSiteList.get(index), isEdit);
        final int position = index;
        final ImageView editBtn = item.getEditBtn();
        editBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps made before a listener is registered are ignored.
                if(mOnItemEditClickListener != null){
                    mOnItemEditClickListener.onItemEditClick(position);
                }
            }
        });
        return item;
    }


    public void setOnItemEditClickListener(OnItemEditClickListener onItemEditClickListener){
        this.mOnItemEditClickListener = onItemEditClickListener;
    }

    public void setEditState(boolean isEdit){
        this.isEdit = isEdit;
    }
}

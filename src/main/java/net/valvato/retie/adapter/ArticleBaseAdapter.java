/*
 * Holds the article list shared by the home-feed adapters and answers count, item and id queries
 * from it, while subclasses build the rows. The list stays null until setArticleList is called,
 * and every query here treats null as an empty list.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ArticleItem;

/**
 * 首页文章列表基础数据加载适配器
 */
public abstract class ArticleBaseAdapter extends BaseAdapter {

    protected Context mContext;
    protected ArrayList<ArticleItem> mArticleList;
    
    public ArticleBaseAdapter(Context mContext) {
        this.mContext = mContext;
    }
    
    public ArrayList<ArticleItem> getArticleList() {
        return mArticleList;
    }
    
    /**
     * Stores the caller's list reference without copying or notifying, so callers need
     * notifyDataSetChanged afterwards for the list view to redraw.
     */
    public void setArticleList(ArrayList<ArticleItem> mArticleList) {
        this.mArticleList = mArticleList;
    }
    
    @Override
    public int getCount() {
        return mArticleList == null ? 0 : mArticleList.size();
    }
    
    @Override
    public ArticleItem getItem(int position) {
        // A position at or past the end gives null instead of throwing; with three articles,
        // position 3 returns null.
        return mArticleList == null || mArticleList.size() <= position?null:mArticleList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
}

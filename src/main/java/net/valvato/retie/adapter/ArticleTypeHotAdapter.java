/*
 * Builds article rows whose view class depends on the article's image type, and holds back image
 * loading and animation while the list is flinging. The adapter is also the list's scroll
 * listener. onScrollStateChanged records whether a fling is running, and once scrolling settles it
 * refreshes, so rows bound during the fling get their images and animation.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import net.valvato.retie.Config;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.retie.view.ArticleBaseItemView;
import net.valvato.retie.view.ArticleMultiImageItemView;
import net.valvato.retie.view.ArticleSingleImageItemView;
import net.valvato.retie.view.ArticleSmallImageItemView;

public class ArticleTypeHotAdapter extends ArticleBaseAdapter implements AbsListView.OnScrollListener{
    
    private boolean isFling;
    private int mListType;
    
    public ArticleTypeHotAdapter(Context mContext, int listType) {
        super(mContext);
        this.mListType = listType;
    }
    
    /**
     * With pictures turned off in Config, every row reports the no-image type, so only plain views
     * are created and recycled.
     */
    @Override
    public int getItemViewType(int position) {
        return Config.IS_SHOW_PIC ? mArticleList.get(position).getAType() : ArticleItem.ArticleType.TYPE_NONE_IMAGE.value();
    }
    
    /**
     * ListView requires every value from getItemViewType to lie between zero and this count minus
     * one.
     */
    @Override
    public int getViewTypeCount() {
        return ArticleItem.ArticleType.TYPE_MAX_COUNT.value();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleItem articleItem = mArticleList.get(position);
        ArticleBaseItemView itemView = null; 
        // ListView hands back recycled views from the pool of the same view type, so a reused view
        // already has the matching subclass.
        if(convertView == null || !(convertView instanceof ArticleBaseItemView)) {
            int type = getItemViewType(position);
            if (type == ArticleItem.ArticleType.TYPE_NONE_IMAGE.value()) {
            	itemView = new ArticleBaseItemView(mContext);
            } else if (type == ArticleItem.ArticleType.TYPE_LARGE_IMAGE.value()) {
            	itemView = new ArticleSingleImageItemView(mContext);
            } else if (type == ArticleItem.ArticleType.TYPE_SMALL_IMAGE.value()) {
            	itemView = new ArticleSmallImageItemView(mContext);
            } else if (type == ArticleItem.ArticleType.TYPE_MULTI_IMAGE.value()) {
            	itemView = new ArticleMultiImageItemView(mContext);
            }
            // The list type is applied only when a view is created; it still matches on reuse
            // because mListType is fixed at construction.
            itemView.setListType(mListType);
        } else {
        	itemView = (ArticleBaseItemView) convertView;
        }
        // Any animation left from the view's previous article is reset before the new article is
        // bound.
        itemView.resetAnimation();
        itemView.setArticleItem(articleItem);
        // During a fling only the article data is bound; images and animation wait for the refresh
        // when scrolling goes idle.
        if (!isFling) {
            itemView.loadImage();
            itemView.playAnimation();
        }
        return itemView;
    }
    
    
    /**
     * ListView滚动状态变化事件处理
     */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            isFling = false;
			// Redraws the visible rows, which now run loadImage and playAnimation because isFling
			// is false.
			notifyDataSetChanged();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            isFling = true;
            break;
        default:
            // Touch scrolling counts as not flinging, so rows load images as they appear.
            isFling = false;
            break;
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
    
}

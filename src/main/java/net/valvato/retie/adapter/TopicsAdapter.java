/*
 * Feeds an expandable list for a topic page. Group 0 is a header showing the topic subject,
 * summary and image, and each later group is a section title whose children are ArticleItem rows.
 * setArticleTopicModel rebuilds the shared title list and title-to-articles map: a group position
 * indexes the titles, and the title keys the map. The adapter is also the list's scroll listener.
 * During a fling it binds rows without loading images or playing animations, and when scrolling
 * stops it refreshes so the visible rows get them.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.retie.Config;
import net.valvato.retie.model.ArticleTopicModel;
import net.valvato.retie.model.TopicArticlesModel;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.retie.view.ArticleBaseItemView;
import net.valvato.retie.view.ArticleMultiImageItemView;
import net.valvato.retie.view.ArticleSingleImageItemView;
import net.valvato.retie.view.ArticleSmallImageItemView;
import net.valvato.retie.view.TopicsHeaderView;
import net.valvato.retie.view.TopicsListGroupView;

public class TopicsAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener {

    private Context mContext;

    /**
     * Holds the subject at index 0, then each section title in model order.
     */
    private ArrayList<String> mTopicTitles;
    /**
     * Keyed by section title. Two sections with the same title share one entry, the later put, so
     * both groups show the same articles.
     */
    private HashMap<String, ArrayList<ArticleItem>> mTopicArticles;

    private String mSubject;
    private String mSummary;
    private String mImageUrl;
    public TopicsAdapter(Context context) {
        mContext = context;
        mTopicTitles = new ArrayList<String>();
        mTopicArticles = new HashMap<String, ArrayList<ArticleItem>>();
    }

    @Override
    public int getGroupCount() {
        return (mTopicTitles == null) ? 0 : mTopicTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        // Group 0 is the header and always reports no children, whatever the map holds.
        if(groupPosition != 0)
        {
            ArrayList<ArticleItem> articles = mTopicArticles.get(mTopicTitles.get( groupPosition ));
            count = (articles == null) ? 0 : articles.size();
        }

        return count;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Two group types let the list recycle header views and section views separately.
        return (groupPosition == 0) ? 0 : 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }
    @Override
    public String getGroup(int groupPosition) {
        return (mTopicTitles == null) ? null : mTopicTitles.get(groupPosition);
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        ArticleItem item = getChild(groupPosition, childPosition);

        // With pictures turned off in Config, every child is treated as the no-image type, so only
        // the plain item view is built.
        return (Config.IS_SHOW_PIC) ? item.getAType() : ArticleItem.ArticleType.TYPE_NONE_IMAGE.value();
    }

    @Override
    public int getChildTypeCount() {
        // TYPE_MAX_COUNT serves as the number of distinct child view types.
        return ArticleItem.ArticleType.TYPE_MAX_COUNT.value();
    }

    @Override
    public ArticleItem getChild(int groupPosition, int childPosition) {
        ArrayList<ArticleItem> articles = mTopicArticles.get(mTopicTitles.get( groupPosition ));
        // Returns null when the title has no entry in the map.
        return (articles == null) ? null : articles.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        int type = getGroupType(groupPosition);
        View view = null;
        if(type == 0)
        {
            TopicsHeaderView headerView = null;
            if(convertView!=null && convertView instanceof TopicsHeaderView) 
                headerView = (TopicsHeaderView)convertView;
            else
            {
                headerView = new TopicsHeaderView(mContext);
            }
            // The header reads the subject, summary and image saved by setArticleTopicModel, not
            // the title list.
            headerView.setTopicInfo(mSubject, mSummary, mImageUrl);
            headerView.setSummaryVisibility(View.VISIBLE);
            view = headerView;
        }
        else
        {
            TopicsListGroupView groupView = null;
            if(convertView!=null && convertView instanceof TopicsListGroupView) 
            	groupView = (TopicsListGroupView)convertView; 
            else
            {
            	groupView = new TopicsListGroupView(mContext);
            }
            groupView.setTopicTitle(mTopicTitles.get( groupPosition ));
            view = groupView;
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        ArticleItem articleItem = getChild(groupPosition, childPosition);
        ArticleBaseItemView articleItemView = null;

        // Any recycled article view is reused whatever its subclass. The child type picks the
        // class only when a new view is created.
        if(convertView!=null && convertView instanceof ArticleBaseItemView) 
            articleItemView = (ArticleBaseItemView)convertView; 
        else
        {
            int type = getChildType(groupPosition, childPosition);

            if(type == ArticleItem.ArticleType.TYPE_NONE_IMAGE.value())
            {
                articleItemView = new ArticleBaseItemView(mContext);
            }
            else if(type == ArticleItem.ArticleType.TYPE_LARGE_IMAGE.value())
            {
                articleItemView = new ArticleSingleImageItemView(mContext);
            }
            else if(type== ArticleItem.ArticleType.TYPE_SMALL_IMAGE.value())
            {
                articleItemView = new ArticleSmallImageItemView(mContext);
            }
            else if(type == ArticleItem.ArticleType.TYPE_MULTI_IMAGE.value())
            {
                articleItemView = new ArticleMultiImageItemView(mContext);
            }
        }

        // Animation state is reset before binding so a recycled view does not carry over the
        // previous row's animation.
        articleItemView.resetAnimation();
        articleItemView.setArticleItem(articleItem);

        // While flinging, image loading and animation are skipped. They run once the list goes
        // idle and notifyDataSetChanged rebinds the visible rows.
        if(!isFling)
        {
            articleItemView.loadImage();
            articleItemView.playAnimation();
        }

        return articleItemView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }



    public void setArticleTopicModel(ArticleTopicModel articleTopicModel) {
        // Both structures are cleared first so no earlier topic remains. The subject then goes in
        // as group 0 ahead of the sections. For example, a model with sections A and B gives
        // titles [subject, A, B] and three groups.
        mTopicTitles.clear();
        mTopicArticles.clear();

        mSubject = articleTopicModel.getSubject();
        mSummary = articleTopicModel.getSummary();
        mImageUrl = articleTopicModel.getImageUrl();

        mTopicTitles.add(mSubject);
        ArrayList<TopicArticlesModel> topicsList = articleTopicModel.getTopics();

        // getTopics must return a list here, or the loop throws on null.
        for(TopicArticlesModel articleModel : topicsList)
        {
            mTopicTitles.add(articleModel.getTitle());
            mTopicArticles.put(articleModel.getTitle(), articleModel.getArticles());
        }
    }


    /**
     * Written by onScrollStateChanged and read by getChildView.
     */
    private boolean isFling = false;
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {  
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:  
            isFling = true;
            break;  
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
            isFling = false;
            // Rebinds the visible rows so those bound during the fling now load images and play
            // animations.
            notifyDataSetChanged();
            break;  
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
        default:  
            // Touch scrolling counts as not flinging, so rows bound while dragging load images at
            // once.
            isFling = false;
            break;  
        }  

    }

    /**
     * Left empty: this adapter acts only on changes of scroll state.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

}

/*
 * Shows articles as rows with title, source and posting age, and an optional summary. Every row
 * switches between a normal layout and an edit layout that shows an edit button. setEditState
 * picks the mode, and a click on a row's edit button is passed with that row's position to the
 * listener given to setOnItemEditClickListener.
 */
package net.valvato.retie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.R;
import net.valvato.retie.listener.OnItemEditClickListener;
import net.valvato.retie.model.submodel.ArticleItem;

public class ArticleTypeFavAdapter extends ArticleBaseAdapter{

	private boolean isEdit = false;
	private OnItemEditClickListener mOnItemEditClickListener;
	
	public ArticleTypeFavAdapter(Context context) {
		super(context);
	}
	
   @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			// On first use the row layout is inflated and its child views are cached in a
			// ViewHolder tag; a recycled row gets the holder back instead of looking the views up
			// again.
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.article_item_type_fav, null);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mPosted = (TextView) convertView.findViewById(R.id.posted);
				holder.mSummary = (TextView) convertView.findViewById(R.id.summary);
				holder.mEditBtn = (ImageView) convertView.findViewById(R.id.edit_btn);
				holder.mContainer = (RelativeLayout) convertView.findViewById(R.id.item_container);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Reads the list directly, so mArticleList must be set and must hold this position
			// before the list view asks for rows.
			ArticleItem articleItem = mArticleList.get(position);
			// Both branches set the margins and the button visibility, because a recycled row may
			// still carry the other mode's values.
			if(isEdit){
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.mContainer.getLayoutParams();
				// Edit mode uses the edit top and right margins and sets the bottom margin to
				// zero.
				lp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_left), mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_edit_margin_top), mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_edit_margin_right), 0);
				holder.mContainer.setLayoutParams(lp);
				holder.mEditBtn.setVisibility(View.VISIBLE);
				// A new listener is attached on each bind and replaces the one from the row's
				// earlier position, so the reported position matches the article now shown.
				holder.mEditBtn.setOnClickListener(new View.OnClickListener() {
					int itemPosition = position;
					@Override
					public void onClick(View v) {
						if(mOnItemEditClickListener != null){
							mOnItemEditClickListener.onItemEditClick(itemPosition);
						}
					}
				});
			}else{
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.mContainer.getLayoutParams();
				lp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_left), mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_top), mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_right), mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_bottom));
				holder.mContainer.setLayoutParams(lp);
				holder.mEditBtn.setVisibility(View.GONE);
			}
			holder.mTitle.setText(articleItem.getSubject());
			// The source name and the relative posting time are joined by two spaces.
			holder.mPosted.setText(articleItem.getSName() + "  " + Tools.calculateLastTime(articleItem.getPosted()));
			String summary = articleItem.getSummary();
			// A summary that is null or empty hides the summary view, so it takes no space.
			if(summary != null && !"".equals(summary)){
				holder.mSummary.setVisibility(View.VISIBLE);
				holder.mSummary.setText(articleItem.getSummary());
			}else{
				holder.mSummary.setVisibility(View.GONE);
			}
			return convertView;
	}
	private class ViewHolder {
        public RelativeLayout mContainer;
        public TextView mTitle;
	    public TextView mPosted;
	    public TextView mSummary;
        public ImageView mEditBtn;
    }
	
	public void setOnItemEditClickListener(OnItemEditClickListener listener){
		this.mOnItemEditClickListener = listener;
	}
	
	/**
	 * Only stores the flag; rows change on their next getView, so callers trigger
	 * notifyDataSetChanged to see the new mode.
	 */
	public void setEditState(boolean isEdit){
		this.isEdit = isEdit;
	}
	
}

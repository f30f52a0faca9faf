/*
 * A row for a site the user subscribes to, showing its name, logo, subject and a count of new
 * items. setSiteItem binds a SiteItem and switches between two layouts. Edit mode hides the count,
 * shows the edit button and uses edit margins. Normal mode hides the edit button and shows the
 * count when it is non-zero. getEditBtn hands out the edit button so the caller can attach its
 * handler.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.retie.R;
import net.valvato.retie.model.submodel.SiteItem;

/**
 * 订阅的项目处理
 *
 */
public class SubscriptionItemView extends FrameLayout {
	private Context mContext;
	private TextView mSiteName;
	private FrameLayout mFollowsLayout;
	private TextView mFollows;
	private ImageView mLogo;
	private TextView mSubject;
	private ImageView mEditBtn;
	private SiteItem mSiteItem;
	/**
	 * Public so callers can reach it; setSiteItem rewrites its margins on every call.
	 */
	public  RelativeLayout mContainer;
	
	/**
	 * Calls onFinishInflate itself, since the framework only does so after XML inflation.
	 */
	public SubscriptionItemView(Context context) {
		this(context, null);
		onFinishInflate();
	}
	
	public SubscriptionItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SubscriptionItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		addView(LayoutInflater.from(mContext).inflate(R.layout.subscriber_item, null));
		this.mSiteName = (TextView)findViewById(R.id.sitename);
		this.mFollowsLayout = (FrameLayout)findViewById(R.id.follows_layout);
		this.mFollows = (TextView)findViewById(R.id.follows);
		this.mLogo = (ImageView)findViewById(R.id.logo);
		this.mSubject = (TextView)findViewById(R.id.subject);
		this.mEditBtn = (ImageView)findViewById(R.id.edit_btn);
		// Its layout params must be RelativeLayout.LayoutParams, because setSiteItem casts them to
		// that type.
		mContainer = (RelativeLayout) findViewById(R.id.item_container);
	}
	
	public SiteItem getSiteItem() {
		return this.mSiteItem;
	}
	
	private ImageLoader.ImageLoaderListener onLogoLoaded = new ImageLoader.ImageLoaderListener(){

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if(loadedImage != null){
				((ImageView) view).setBackgroundDrawable(new BitmapDrawable(loadedImage));
			}else{
				((ImageView) view).setBackgroundResource(R.drawable.site_icon_default);
			}
			view.invalidate();
		}
		
	};
	
	public void setSiteItem(SiteItem siteItem, boolean isEdit){
		this.mSiteItem = siteItem;
		this.mLogo.setBackgroundResource(R.drawable.site_icon_default);
		// The count starts hidden; only normal mode with a non-zero count shows it again.
		this.mFollowsLayout.setVisibility(View.GONE);
		this.mSiteName.setText(mSiteItem.getSName());
		int newCount = mSiteItem.getNew();
		if(isEdit){
			this.mFollowsLayout.setVisibility(View.GONE);
			// Edit mode keeps the normal left margin but uses its own top and right margins and no
			// bottom margin.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();
			lp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_left), 
						  mContext.getResources().getDimensionPixelSize(R.dimen.sub_item_edit_margin_top), 
						  mContext.getResources().getDimensionPixelSize(R.dimen.sub_item_edit_margin_right), 
						  0);
			mContainer.setLayoutParams(lp);
			this.mEditBtn.setVisibility(View.VISIBLE);
		}else{
			this.mEditBtn.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();
			lp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_left), 
					  mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_top), 
					  mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_right), 
					  mContext.getResources().getDimensionPixelSize(R.dimen.fav_item_margin_bottom));
			mContainer.setLayoutParams(lp);
			if(newCount == 0){
				this.mFollowsLayout.setVisibility(View.GONE);
			}else{
				this.mFollowsLayout.setVisibility(View.VISIBLE);
				// Counts above 99 are capped: 5 shows "5", 99 shows "99", 150 shows "99+".
				this.mFollows.setText(newCount>99?"99+":String.valueOf(newCount));
			}
		}
		// The load starts after the default icon was set, so the default stays until the callback
		// replaces it.
		ImageLoader.loadImageForce(mContext, mSiteItem.getSLogo(), this.mLogo, onLogoLoaded);
		this.mSubject.setText(mSiteItem.getSubject());
	}
	
	public ImageView getEditBtn() {
		return mEditBtn;
	}
}

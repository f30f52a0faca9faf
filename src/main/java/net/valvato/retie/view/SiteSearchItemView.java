/*
 * A search result row that shows a site's name and lets the user subscribe to it, with no way to
 * unsubscribe from here. setSiteItem picks the button image from the item's followed state and
 * attaches the click listener for sites not yet followed. A tap on an unfollowed site sends the
 * add request with sId and ext, marks the model followed, shows the subscribed image, drops the
 * listener and sends a tag broadcast through MyTagReceiver.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.model.submodel.SiteItem;
import net.valvato.retie.receiver.MyTagReceiver;

public class SiteSearchItemView extends FrameLayout {
	private Context mContext;
	private TextView mSiteName;
	private ProgressBar mSubscribeProgress;
	private ImageView mSubscribeBtn;
	private SiteItem mSiteModel;
	private int mSiteId;
	private final int PROCESSING = 0;
	private final int SUBSCRIBED = 1;
	private final int UNSUBSCRIBED = 2;

	
	/**
	 * onFinishInflate runs by itself only after XML inflation, so a row built in code calls it
	 * here.
	 */
	public SiteSearchItemView(Context context) {
		this(context, null);
		onFinishInflate();
	}
	
	public SiteSearchItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SiteSearchItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		addView(LayoutInflater.from(mContext).inflate(R.layout.subscribe_search_item, null));
		this.mSiteName = (TextView)findViewById(R.id.site_name);
		this.mSubscribeProgress = (ProgressBar)findViewById(R.id.subscribe_progress);
		// The spinner starts hidden, and no status in this class shows it.
		mSubscribeProgress.setVisibility(View.GONE);
		this.mSubscribeBtn = (ImageView)findViewById(R.id.subscribe_btn);
		this.mSubscribeBtn.setOnClickListener(onSubscribeBtnClick);
	}
	
	private OnClickListener onSubscribeBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A tap on a followed site does nothing; this guard also covers a reused row that kept
			// the listener from an earlier unfollowed site.
			if(!mSiteModel.isFollowed()){
				// PROCESSING hides the button, and doSubscribe replaces it with SUBSCRIBED within
				// the same call.
				updateSubscribeStatus(PROCESSING);
				doSubscribe();
			}
		}
	};
	
	private ImageLoader.ImageLoaderListener onIconLoaded = new ImageLoader.ImageLoaderListener(){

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
	
	/**
	 * The request goes out first, then the model and button change right after execute returns.
	 */
	private void doSubscribe(){
	    //统计
        Tools.Statistics(mContext, "c_f_search");
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("sId", mSiteId);
	    params.put("ext", mSiteModel.getExt());
		ApiTrustee.getInstance().execute(ApiFactory.getInstance().getSubscriptionAddApi(false, false), params, null, "subscription");
	    
		Config.SUBSCRIPTION_CHANGED = true;
		this.mSiteModel.setFollowed(true);
        this.mSiteModel.addFollow();
		updateSubscribeStatus(SUBSCRIBED);
		// Dropping the listener prevents a second add from this row. setSiteItem sets it again for
		// a site that is not followed.
		mSubscribeBtn.setOnClickListener(null);
		//推送标签
		MyTagReceiver.sendBroadcast();
	}
	
	/**
	 * Unlike SiteItemView, PROCESSING here hides the spinner as well, leaving neither view
	 * visible.
	 */
	private void updateSubscribeStatus(int subscribeStatus) {
		if(subscribeStatus == PROCESSING){
			this.mSubscribeProgress.setVisibility(View.GONE);
			this.mSubscribeBtn.setVisibility(View.GONE);
		}else if(subscribeStatus == SUBSCRIBED){
			this.mSubscribeProgress.setVisibility(View.GONE);
			this.mSubscribeBtn.setVisibility(View.VISIBLE);
			this.mSubscribeBtn.setImageResource(R.drawable.unsubscribe_btn);
		}else if(subscribeStatus == UNSUBSCRIBED){
			this.mSubscribeProgress.setVisibility(View.GONE);
			this.mSubscribeBtn.setVisibility(View.VISIBLE);
			this.mSubscribeBtn.setImageResource(R.drawable.subscribe_btn);
		}
		this.invalidate();
	}


	public SiteItem getSubscriptionModel() {
		return this.mSiteModel;
	}
	
	public void setSiteItem(SiteItem siteItem){
		this.mSiteModel = siteItem;
		this.mSiteName.setText(siteItem.getSName());
		this.mSiteId = siteItem.getSId();
		if(siteItem.isFollowed()){
			updateSubscribeStatus(SUBSCRIBED);
		}else{
			updateSubscribeStatus(UNSUBSCRIBED);
			// Only an unfollowed site gets the listener back, undoing the null set by an earlier
			// subscribe on this row.
			this.mSubscribeBtn.setOnClickListener(onSubscribeBtnClick);
		}
	}
	
	/**
	 * Colors the inner container found by id, not this frame itself.
	 */
	public void setBackGroundColor(int color) {
		findViewById(R.id.site_item_rl).setBackgroundColor(color);
	}
	
}

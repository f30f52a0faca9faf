/*
 * A list row for one site that shows its name, icon and follower count and toggles the user's
 * subscription from a button. setSiteItem binds a SiteItem, starts the icon load and picks the
 * button image from the item's followed state. A button tap reads that same model. It switches the
 * image at once, sends an add or delete request with the site's sId and ext through ApiTrustee,
 * then flips the model's followed flag and sets Config.SUBSCRIPTION_CHANGED. The model changes
 * right after execute returns, not in a result callback.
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

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.model.SubscriptionModel;
import net.valvato.retie.model.submodel.SiteItem;

public class SiteItemView extends FrameLayout {
	private Context mContext;
	private TextView mSiteName;
	private ImageView mSiteIcon;
	private TextView mSubscribedCount;
	private ProgressBar mSubscribeProgress;
	private ImageView mSubscribeBtn;
	private SiteItem mSiteModel;
	private int mSiteId;
	/**
	 * Status codes for updateSubscribeStatus; only SUBSCRIBED and UNSUBSCRIBED are ever passed in
	 * this class.
	 */
	private final int PROCESSING = 0;
	private final int SUBSCRIBED = 1;
	private final int UNSUBSCRIBED = 2;

	
	/**
	 * The framework calls onFinishInflate only after XML inflation, so a row built in code calls
	 * it here to add its children.
	 */
	public SiteItemView(Context context) {
		this(context, null);
		onFinishInflate();
	}
	
	public SiteItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SiteItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		// Inflates with no parent and adds the result as this frame's child; the findViewById
		// calls below depend on it being attached first.
		addView(LayoutInflater.from(mContext).inflate(R.layout.subscribe_index_site_item, null));
		this.mSiteName = (TextView)findViewById(R.id.site_name);
		this.mSiteIcon = (ImageView)findViewById(R.id.site_icon);
		this.mSubscribedCount = (TextView)findViewById(R.id.subscribed_count);
		this.mSubscribeProgress = (ProgressBar)findViewById(R.id.subscribe_progress);
		this.mSubscribeBtn = (ImageView)findViewById(R.id.subscribe_btn);
		this.mSubscribeBtn.setOnClickListener(onSubscribeBtnClick);
	}
	
	/**
	 * setSiteItem must have run first, since a click reads mSiteModel's followed state.
	 */
	private OnClickListener onSubscribeBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mSiteModel.isFollowed()){
				undoSubscribe();
			}else{
				doSubscribe();
			}
		}
	};
	
	/**
	 * The button image flips before the request is sent, and the statistics event is recorded only
	 * for adds.
	 */
	private void doSubscribe(){
        //统计
        Tools.Statistics(mContext, "c_f_subcenter");
		updateSubscribeStatus(SUBSCRIBED);		
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("sId", mSiteId);
	    params.put("ext", mSiteModel.getExt());
		ApiTrustee.getInstance().execute(ApiFactory.getInstance().getSubscriptionAddApi(false, false), params, null, "subscription");
		doAfterSubscribeAdd();
	}
	
	/**
	 * Runs right after the add request is issued. Setting followed to true makes the next tap take
	 * the unsubscribe branch; the count text is not redrawn, since only setSiteItem writes it.
	 */
	private void doAfterSubscribeAdd() {
		Config.SUBSCRIPTION_CHANGED = true;
		this.mSiteModel.setFollowed(true);
		this.mSiteModel.addFollow();
	}
	
	private void undoSubscribe(){
		updateSubscribeStatus(UNSUBSCRIBED);
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("sId", mSiteId);
	    params.put("ext", mSiteModel.getExt());
		ApiTrustee.getInstance().execute(ApiFactory.getInstance().getSubscriptionDelApi(false, false), params, null, "subscription");
	    
		doAfterSubscribeDel();
	}
	
	/**
	 * Mirror of doAfterSubscribeAdd: followed becomes false, so the next tap subscribes again.
	 */
	private void doAfterSubscribeDel() {
		Config.SUBSCRIPTION_CHANGED = true;
		this.mSiteModel.setFollowed(false);
		this.mSiteModel.delFollow();
	}
	
	/**
	 * The image shows the action the next tap takes: SUBSCRIBED shows the unsubscribe image,
	 * UNSUBSCRIBED the subscribe image. PROCESSING shows the spinner in place of the button; any
	 * other value changes nothing but still invalidates.
	 */
	private void updateSubscribeStatus(int subscribeStatus) {
		if(subscribeStatus == PROCESSING){
			this.mSubscribeProgress.setVisibility(View.VISIBLE);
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
	

	private AsyncListener<SubscriptionModel> onSubscribeListener = new AsyncListener<SubscriptionModel>() {

		@Override
		public void onSucceed(SubscriptionModel result, boolean isCache) {
		}

		@Override
		public void onProgressUpdate(SubscriptionModel result, boolean isCache) {

		}

		@Override
		public void onFailed(String e) {
		}

	};
	private ImageLoader.ImageLoaderListener onIconLoaded = new ImageLoader.ImageLoaderListener(){

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Success sets the bitmap as the icon's background; a null bitmap falls back to the
			// default icon.
			if(loadedImage != null){
				((ImageView) view).setBackgroundDrawable(new BitmapDrawable(loadedImage));
			}else{
				((ImageView) view).setBackgroundResource(R.drawable.site_icon_default);
			}
			view.invalidate();
		}
		
	};
	
	/**
	 * Null until setSiteItem has run.
	 */
	public SiteItem getSubscriptionModel() {
		return this.mSiteModel;
	}
	
	public void setSiteItem(SiteItem siteItem){
		this.mSiteModel = siteItem;
		// Resets the icon before the load so a reused row does not keep the previous site's image
		// while waiting.
		this.mSiteIcon.setBackgroundResource(R.drawable.site_icon_default);
		this.mSiteName.setText(siteItem.getSName());
		// For example, 12 follows gives the text "12 订阅".
		this.mSubscribedCount.setText(new StringBuilder(String.valueOf(siteItem.getFollows())).append(" 订阅").toString());
		this.mSiteId = siteItem.getSId();
		ImageLoader.loadImageForce(mContext, siteItem.getSLogo(), this.mSiteIcon, onIconLoaded);
		if(siteItem.isFollowed()){
			updateSubscribeStatus(SUBSCRIBED);
		}else{
			updateSubscribeStatus(UNSUBSCRIBED);
		}
	}
	
}

/*
 * Shows one searchable tag with a subscribe button. setItem binds a ChannelItem, shows its name,
 * and picks the button icon from whether the item is followed; for an unfollowed item it attaches
 * the click listener. A click on an unfollowed item sends the channel-add request through
 * ApiTrustee and marks the icon as subscribed at once. It also sets the global
 * Config.SUBSCRIPTION_CHANGED flag and broadcasts through MyTagReceiver.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.receiver.MyTagReceiver;

public class SearchTagItemView extends FrameLayout {

	private Context mContext;
	private ChannelItem mModel;
	private TextView mSiteName;
	private ImageView mSubscribeBtn;
	private int mCnId;

	/**
	 * Button states read by updateSubscribeStatus: PROCESSING hides the button, while SUBSCRIBED
	 * and UNSUBSCRIBED show it with the selected or unselected icon.
	 */
	private final int PROCESSING = 0; // 发送订阅正在处理
	private final int SUBSCRIBED = 1; // 已经订阅
	private final int UNSUBSCRIBED = 2; // 未订阅

	public SearchTagItemView(Context context) {
		this(context, null);
		// Views built in code get no inflation callback, so onFinishInflate runs here by hand to
		// inflate the row and bind the button.
		onFinishInflate();
	}

	public SearchTagItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchTagItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		addView(LayoutInflater.from(mContext).inflate(R.layout.search_item, null));
		mSiteName = (TextView) findViewById(R.id.site_name);
		mSubscribeBtn = (ImageView) findViewById(R.id.subscribe_btn);
		mSubscribeBtn.setOnClickListener(onSubscribeBtnClick);
	}

	/**
	 * 订阅按钮点击监听
	 */
	private OnClickListener onSubscribeBtnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!mModel.isFollowed()) {
				// The hidden PROCESSING state lasts only until doSubscribe, which sets SUBSCRIBED
				// within this same click.
				updateSubscribeStatus(PROCESSING);
				doSubscribe();
				Tools.Statistics(mContext, "c_tag_subscription_search");
			}
		}
	};

	/**
	 * 订阅
	 */
	private void doSubscribe() {
		Tools.Statistics(mContext, "c_f_search");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cnId", mModel.getCnId());
		ApiTrustee.getInstance().execute(ApiFactory.getInstance().getChannelAddApi(false, false), params, null, "subscription");

		// 标记订阅状态发生变化
		Config.SUBSCRIPTION_CHANGED = true;
		updateSubscribeStatus(SUBSCRIBED);
		// Dropping the listener stops a second subscribe request from this row. setItem attaches it
		// again for an item that is not followed.
		mSubscribeBtn.setOnClickListener(null);
		MyTagReceiver.sendBroadcast();
	}

	/**
	 * 更新订阅状态
	 * 
	 * @param subscribeStatus
	 */
	private void updateSubscribeStatus(int subscribeStatus) {
		if (subscribeStatus == PROCESSING) {
			mSubscribeBtn.setVisibility(View.GONE);
		} else if (subscribeStatus == SUBSCRIBED) {
			mSubscribeBtn.setVisibility(View.VISIBLE);
			mSubscribeBtn.setImageResource(R.drawable.icon_select);
		} else if (subscribeStatus == UNSUBSCRIBED) {
			mSubscribeBtn.setVisibility(View.VISIBLE);
			mSubscribeBtn.setImageResource(R.drawable.icon_unselect);
		}
		this.invalidate();
	}

	public ChannelItem getSubscriptionModel() {
		return mModel;
	}

	/**
	 * mModel must be set here before any click, since the listener reads its followed flag and
	 * doSubscribe reads its channel id.
	 */
	public void setItem(ChannelItem item) {
		mModel = item;
		mSiteName.setText(item.getName());
		mCnId = item.getCnId();
		if (item.isFollowed()) {
			updateSubscribeStatus(SUBSCRIBED);
		} else {
			updateSubscribeStatus(UNSUBSCRIBED);
			mSubscribeBtn.setOnClickListener(onSubscribeBtnClick);
		}
	}

	public void setBackGroundColor(int color) {
		// Colors the inflated row's root child rather than this frame, so onFinishInflate must
		// have run first.
		this.findViewById(R.id.search_tag_item_rl).setBackgroundColor(color);
	}
}

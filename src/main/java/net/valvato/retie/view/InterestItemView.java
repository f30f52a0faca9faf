/*
 * Shows one interest channel as a row with its name and a subscribe button. setItem binds a
 * ChannelItem and always starts the row in the unsubscribed look. Tapping the button sends a
 * channel add request, switches the row to the subscribed look and raises the global
 * follow-changed flag; tapping the row opens a tag search dialog for the channel. Child views are
 * created in onFinishInflate, so setItem and both listeners assume it has run.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.fragment.SearchTagViewFragment;
import net.valvato.retie.model.submodel.ChannelItem;

public class InterestItemView extends FrameLayout {

	private RelativeLayout mInterestLayout;

	private TextView mInterestName;
	private ImageView mSubscribeBtn;
	private Context mContext;
	private ChannelItem mModel;
	private int mCnId;

	/**
	 * Status codes accepted by updateSubscribeStatus.
	 */
	private final int SUBSCRIBED = 1;
	private final int UNSUBSCRIBED = 2;

	private OnClickListener onItemClick = new OnClickListener() {
		// Blocks repeat taps for one second after a dialog opens, so a double tap shows only one
		// dialog; the flag is cleared by a runnable posted on the name view.
		boolean isClickLock = false;

		@Override
		public void onClick(View v) {
			if (!isClickLock) {
				isClickLock = true;
				SearchTagViewFragment fragment = SearchTagViewFragment.newInstance(mCnId, mModel.getName());
				// The context given to the constructor must be a FragmentActivity for this cast to
				// succeed.
				fragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "");
				mInterestName.postDelayed(new Runnable() {

					@Override
					public void run() {
						isClickLock = false;

					}
				}, 1000);
				Tools.Statistics(mContext, "c_tag_from_interest");
			}
		}
	};

	private OnClickListener onSubscribeBtnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("cnId", mCnId);
			// The request has a null callback and the row switches to subscribed right away,
			// without waiting for the server; only a new setItem turns it back to unsubscribed.
			ApiTrustee.getInstance().execute(ApiFactory.getInstance().getChannelAddApi(false, false), params, null, "subscription");
			updateSubscribeStatus(SUBSCRIBED);
			// Sets the same global flag that LeftSideView sets when its follow edits are
			// committed.
			Config.MYFOLLOW_CHANGED = true;
			Tools.Statistics(mContext, "c_tag_subscription_interest");

		}

	};

	public InterestItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public InterestItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InterestItemView(Context context) {
		this(context, null);
		// The code-only constructor calls onFinishInflate itself because no XML inflation will
		// trigger it; the other constructors leave that call to the framework after inflation.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		addView(LayoutInflater.from(mContext).inflate(R.layout.interest_item, null));
		mInterestLayout = (RelativeLayout) findViewById(R.id.interest_layout);
		mInterestName = (TextView) findViewById(R.id.interest_name);
		mSubscribeBtn = (ImageView) findViewById(R.id.subscribe_btn);
		mSubscribeBtn.setOnClickListener(onSubscribeBtnClick);
		// The whole view opens the search dialog, while the subscribe button has its own listener.
		setOnClickListener(onItemClick);
	}

	/**
	 * Values other than SUBSCRIBED and UNSUBSCRIBED leave the images unchanged but still invalidate.
	 */
	private void updateSubscribeStatus(int subscribeStatus) {
		if (subscribeStatus == SUBSCRIBED) {
			mSubscribeBtn.setImageResource(R.drawable.person_icon_select);
			mInterestLayout.setBackgroundResource(R.drawable.tag_subscrib_selector);

		} else if (subscribeStatus == UNSUBSCRIBED) {
			mSubscribeBtn.setImageResource(R.drawable.person_icon_unselect);
			mInterestLayout.setBackgroundResource(R.drawable.tag_unsubscrib_selector);
		}
		invalidate();
	}

	public ChannelItem getChannelItem() {
		return mModel;
	}

	public void setItem(ChannelItem item) {
		mModel = item;
		mInterestName.setText(item.getName());
		mCnId = item.getCnId();
		// Every bound item starts unsubscribed regardless of what the model holds.
		updateSubscribeStatus(UNSUBSCRIBED);
	}

}

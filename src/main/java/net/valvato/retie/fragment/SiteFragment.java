/*
 * A full-screen dialog that lists one site's articles in a pull-to-refresh list, lets the user
 * subscribe to the site and passes subscription changes on to a registered listener.
 * onActivityCreated starts a first load, and the refresh listener starts head refreshes or
 * next-page loads; each one goes through onLoadData to an async API request. mLoadActionType
 * records which kind of load is in flight, so mReadSiteArticlesListener can finish the right
 * indicator and merge pages, then resets it to FirstLoad. The site id, name and ext must be set
 * before the view is created, because the title and the first request read them.
 */
package net.valvato.retie.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.adapter.ArticleTypeHotAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.api.ArticleSiteApi;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.ArticleSiteModel;
import net.valvato.retie.receiver.MyTagReceiver;

public class SiteFragment extends BaseFullScreenDialogFragment implements
		OnSubscriptionChangedListener {
	/**
	 * Status codes compared in updateSubscribeStatus; only SUBSCRIBED and UNSUBSCRIBED change the
	 * title bar.
	 */
	private final int PROCESSING = 0;
	private final int SUBSCRIBED = 1;
	private final int UNSUBSCRIBED = 2;
	/**
	 * Sent as "count" on every article request.
	 */
	private final int PAGESIZE = 10;
	private int mSiteId = 0;
	private String mSiteName = "";
	/**
	 * Sent with each request and replaced by the ext of each successful response, so later
	 * requests and opened articles carry the latest value.
	 */
	private String mExt = "";
	/**
	 * Taken from the first-load response and opened in a web view by mOnBrowserBtnClick.
	 */
	private String mURL;

	private ArticleTypeHotAdapter mAdapter;
	private TitleBar mTitleBar;
	private ListView mListView;
	private PullToRefreshView mPullToRefresh;

	private ArticleSiteApi mReadSiteArticlesApi;
	private ArticleSiteModel mReadSiteArticlesModel;
	/**
	 * Read by both response callbacks to pick how a result is handled, so it must be set before
	 * onLoadData issues a request.
	 */
	private LoadActionType mLoadActionType;
	/**
	 * Set by a subscribe click or onSubscriptionChanged; dismiss notifies the outer listener only
	 * when it is true.
	 */
	private boolean isSubscriptionChanged = false;
	/**
	 * Each callback sets the load type before calling onLoadData, so the response is merged as a
	 * refresh or as an appended page.
	 */
	private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {

		@Override
		public void onHeaderRefreshing(PullToRefreshView view) {
			mLoadActionType = LoadActionType.HeadRefresh;
			onLoadData();
		}

		@Override
		public void onFooterLoading(PullToRefreshView view) {
			mLoadActionType = LoadActionType.FooterLoad;
			onLoadData();
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onLoadingFinish() {

		}

	};
	
	public void setSiteid(int siteid) {
		this.mSiteId = siteid;
	}

	public void setSiteName(String siteName) {
		this.mSiteName = siteName;
	}

	public void setExt(String ext) {
		this.mExt = ext;
	}

	public static SiteFragment newInstance() {
		SiteFragment fragment = new SiteFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.site_fragment, null);
		RelativeLayout mainContainer = (RelativeLayout) contentView
				.findViewById(R.id.main_container);
		mAdapter = new ArticleTypeHotAdapter(mActivity, 1);
		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
		// The footer starts with no more pages, until refreshView sees a paging cursor other than
		// "-1".
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		mListView = (ListView) inflater.inflate(R.layout.article_list_view,
				null);
		mListView.setBackgroundResource(R.color.main_background_gray_color);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mListView.setOnItemClickListener(mOnThreadItemClick);
		mPullToRefresh.setOnRefreshListener(mOnRefresh);
		mPullToRefresh.setListView(mListView, mAdapter);
		mPullToRefresh.setOnScrollListener(mAdapter);
		mainContainer.addView(mPullToRefresh, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mTitleBar = (TitleBar) contentView
				.findViewById(R.id.left_side_title_bar);
		mTitleBar.setTitle(mSiteName);

		mTitleBar.setRightBtn(R.drawable.subscribe_btn_selector,
				mOnSubscribeBtnClick);
		// Hidden until the first load reports whether the site is already followed.
		mTitleBar.setRightBtnVisibility(false);
		mTitleBar.setLeftBtn(R.drawable.back_btn_selector, mOnBackBtnClick);
		mListView.setOnTouchListener(onTouchListListener);
		return contentView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLoadActionType = LoadActionType.FirstLoad;
		// Only the site id is written to saved state, so only it is restored here.
		if (savedInstanceState != null)
			mSiteId = savedInstanceState.getInt("siteId");
		// If a model is still held, the view is rebuilt from it instead of issuing a new request.
		if (null == mReadSiteArticlesModel)
			onLoadData();
		else
			refreshView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null)
			outState.putInt("siteId", mSiteId);
		super.onSaveInstanceState(outState);
	}

	private void refreshView() {
		mAdapter.setArticleList(mReadSiteArticlesModel.getArticles());
		// getCurrent is the paging cursor; "-1" means the server reports no further page, so the
		// footer switches to no-more.
		if (!mReadSiteArticlesModel.getCurrent().equals("-1")) {
			if (!mPullToRefresh.isMoreShown())
				mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
		} else {
			mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		}
		mAdapter.setArticleList(mReadSiteArticlesModel.getArticles());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onLoadData() {
		// Only a first load covers the container with a loading view; refreshes and page loads use
		// the pull view's own indicators.
		if (mLoadActionType == LoadActionType.FirstLoad)
			showLoading(null, R.id.main_container);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ext", mExt);
		// A next-page load sends a "start" cursor. If the cursor is "-1", it falls back to the id
		// of the last loaded article; for ids 5, 9 and 12, start becomes "12".
		if (mLoadActionType == LoadActionType.FooterLoad
				&& mReadSiteArticlesModel != null) {
			Tools.Statistics(mActivity,"c_m_site");
			String aId = mReadSiteArticlesModel.getCurrent();
			if (aId.equals("-1"))
				aId = String.valueOf(mReadSiteArticlesModel.getArticles()
						.get(mReadSiteArticlesModel.getArticles().size() - 1)
						.getAId());
			params.put("start", aId);
		}
		params.put("sId", mSiteId);
		params.put("count", PAGESIZE);
		// Created once and reused, so onLoadCancelled can cancel the request that is in flight.
		if (mReadSiteArticlesApi == null) {
			mReadSiteArticlesApi = ApiFactory.getInstance().getArticleSiteApi(
					false, false);
		}
		mReadSiteArticlesApi.asyncRequest(params, mReadSiteArticlesListener);
	}

	/**
	 * The subscription request is handed to ApiTrustee with a null listener, so its outcome is
	 * never reported back here; a tag broadcast follows right away.
	 */
	private void doSubscribe() {
		Tools.Statistics(mActivity," c_f_site");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sId", mSiteId);
		params.put("ext", mExt);
		ApiTrustee.getInstance().execute(
				ApiFactory.getInstance().getSubscriptionAddApi(false, false),
				params, null, "subscription");
		MyTagReceiver.sendBroadcast();
	}

	private void updateSubscribeStatus(int status) {
		if (status == SUBSCRIBED)
			mTitleBar.setRightViewVisible();
		else if (status == UNSUBSCRIBED)
			mTitleBar.setRightBtnVisibility(true);
	}

	/**
	 * The callbacks run against the shared mLoadActionType, and both end by resetting it to
	 * FirstLoad.
	 */
	private AsyncListener<ArticleSiteModel> mReadSiteArticlesListener = new AsyncListener<ArticleSiteModel>() {

		@Override
		public void onSucceed(ArticleSiteModel result, boolean fromCache) {
			DEBUG.i("==mReadSiteArticlesListener onSucceed");
			mExt = result.getExt();
			if (mLoadActionType == LoadActionType.FirstLoad) {
				dismissLoading();
				// An empty first page shows the empty view, and the subscribe button is still
				// shown or hidden from isFollowed.
				if (result.getArticles().size() == 0)
					showEmpty(null, 0, R.id.main_container);
				mTitleBar.setRightBtnVisibility(!result.isFollowed());
				mURL = result.getURL();
				if (result.getArticles().size() > 0)
					addSubscribeButton();
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				mPullToRefresh.getMoreFinish(true, "");
				// When earlier pages exist, they are prepended to the new result, so the result
				// holds the whole list; 10 old and 10 new articles give 20. When no earlier
				// articles exist, the footer is closed instead.
				if (mReadSiteArticlesModel != null
						&& mReadSiteArticlesModel.getArticles().size() > 0)
					result.getArticles().addAll(0,
							mReadSiteArticlesModel.getArticles());
				else
					mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				mPullToRefresh.refreshFinish(true, "");
			}

			// Only a non-empty result replaces the stored model, so an empty refresh or page keeps
			// the current list on screen.
			if (result.getArticles().size() > 0) {
				mReadSiteArticlesModel = result;
				refreshView();
			}
			mLoadActionType = LoadActionType.FirstLoad;

		}

		@Override
		public void onProgressUpdate(ArticleSiteModel result, boolean fromCache) {

		}

		@Override
		public void onFailed(String error) {
			if (mLoadActionType == LoadActionType.FirstLoad) {
				dismissLoading();
				// With nothing loaded yet, the error view replaces the content; otherwise the
				// existing list stays and only a toast reports the failure.
				if (mReadSiteArticlesModel == null)
					showError(R.id.main_container);
				else
					CustomToast
							.getInstance(mActivity)
							.showToast(
									getString(R.string.load_failed_toast_text));
			} else if (mLoadActionType == LoadActionType.FooterLoad)
				mPullToRefresh.getMoreFinish(false,
						getString(R.string.load_failed_toast_text));
			else if (mLoadActionType == LoadActionType.HeadRefresh)
				mPullToRefresh.refreshFinish(false,
						getString(R.string.load_failed_toast_text));

			mLoadActionType = LoadActionType.FirstLoad;
		}

	};

	/**
	 * Called before refreshView on a non-empty first load, so refreshView can still switch the
	 * footer back to have-more when a cursor exists; the adapter is set again on the list after
	 * the footer setup.
	 */
	private void addSubscribeButton() {
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		mListView.setFooterDividersEnabled(false);
		mListView.setAdapter(mAdapter);
	}

	private View.OnClickListener mOnBackBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
		}
	};

	@Override
	public void onDestroy() {
		// Any pending request is cancelled and the listener dropped before the fragment is torn
		// down.
		onLoadCancelled();
		mReadSiteArticlesListener = null;
		super.onDestroy();
	}

	@Override
	public void dismiss() {
		// The outer listener hears of a change only once, at close, when the subscription changed
		// during this dialog.
		if (isSubscriptionChanged && mOnSubscriptionChangedListener != null)
			mOnSubscriptionChangedListener.onSubscriptionChanged();
		super.dismiss();
	}

	private View.OnClickListener mOnBrowserBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Tools.gotoUrlByWebView(mActivity, mURL, false);
		}
	};

	@Override
	protected void onLoadCancelled() {
		if (mReadSiteArticlesApi != null)
			mReadSiteArticlesApi.cancelAsyncRequest();
	}

	private AdapterView.OnItemClickListener mOnThreadItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// The article id and current ext are passed to ArticleActivity. The result listener is
			// registered on the host activity before launch, so a subscription change made there
			// comes back through mOnActivityResultListener.
			Intent intent = new Intent();
			intent.setClass(mActivity, ArticleActivity.class);
			intent.putExtra("aId", mAdapter.getItem(position).getAId());
			intent.putExtra("ext", mExt);
			mActivity.setOnActivityResultListener(mOnActivityResultListener);
			mActivity.startActivityForResult(intent, Const.REQUEST_SUB);
		}
	};

	PreferenceManager.OnActivityResultListener mOnActivityResultListener = new PreferenceManager.OnActivityResultListener() {
		public boolean onActivityResult(int requestCode, int resultCode,
				Intent intent) {
			if (requestCode == Const.REQUEST_SUB) {
				// Either result code counts as a subscription change, which marks the site
				// subscribed and forwards the event.
				if (resultCode == Const.RESULT_SUB_CHANGED
						|| resultCode == Const.RESULT_FAV_SUB_CHANGED)
					onSubscriptionChanged();
			}
			// Returning false does not claim the result as handled.
			return false;
		}
	};

	private View.OnClickListener mOnSubscribeBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The title bar is updated at once, without waiting for the request; the global Config
			// flag also records the change for other screens.
			doSubscribe();
			isSubscriptionChanged = true;
			Config.SUBSCRIPTION_CHANGED = true;
			mTitleBar.setRightViewVisible();
		}
	};

	private OnSubscriptionChangedListener mOnSubscriptionChangedListener;

	public void setOnSubscriptionChangedListener(
			OnSubscriptionChangedListener l) {
		this.mOnSubscriptionChangedListener = l;
	}

	@Override
	public void onSubscriptionChanged() {
		// Shows the subscribed state, marks this dialog as changed and passes the event straight
		// on to the outer listener, if one is set.
		updateSubscribeStatus(SUBSCRIBED);
		isSubscriptionChanged = true;
		if (mOnSubscriptionChangedListener != null)
			mOnSubscriptionChangedListener.onSubscriptionChanged();
	}

}

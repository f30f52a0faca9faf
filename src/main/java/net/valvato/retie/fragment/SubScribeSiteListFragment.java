/*
 * Shows one category's subscription sites in a pull-to-refresh list, fetching pages of ten through
 * SubscriptionSitesApi and opening a SiteFragment dialog when a row is tapped. Before each call to
 * onLoadData, mLoadActionType is set, and it decides both the request parameters and how the
 * shared mSitesListener handles the reply. A first load shows the spinner and may use the cache; a
 * footer load sends a paging cursor and appends the new page to the sites already held. This
 * fragment registers itself as the SiteFragment's subscription listener, so a change made there
 * starts a fresh first load here.
 */
package net.valvato.retie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.R;
import net.valvato.retie.adapter.IndexSiteListAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.SubscriptionSitesApi;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.SubscriptionSitesModel;
import net.valvato.retie.model.submodel.SiteItem;

public class SubScribeSiteListFragment extends BaseFragment implements OnSubscriptionChangedListener {
	private IndexSiteListAdapter mSiteListAdapter;
	private PullToRefreshView mPullToRefresh;
	private SubscriptionSitesApi mSubscriptionSitesApi;
	/**
	 * Holds the last non-empty reply; its getCurrent() is the paging cursor sent as "start", and
	 * "-1" there means no further pages.
	 */
	private SubscriptionSitesModel mSitesModel;
	/**
	 * Set by every entry point before onLoadData runs, and read again when the reply arrives, so
	 * the mode must not change while a request is in flight.
	 */
	private LoadActionType mLoadActionType;
	private int mCategId;
	private String mExt;

	/**
	 * Sets the fields directly; onSaveInstanceState later persists mCategId only.
	 */
	public static SubScribeSiteListFragment newInstance(int categId, String ext) {
		SubScribeSiteListFragment fragment = new SubScribeSiteListFragment();
		fragment.mCategId = categId;
		fragment.mExt = ext;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout fragmentBaseLayout = (RelativeLayout) inflater.inflate(R.layout.base_empty_fragment, null);
		fragmentBaseLayout.setBackgroundColor(getResources().getColor(R.color.white));
		ListView siteList = new ListView(mActivity);
		siteList.setBackgroundResource(R.color.white);
		siteList.setDividerHeight(0);
		mSiteListAdapter = new IndexSiteListAdapter(mActivity);
		siteList.setOnItemClickListener(mOnSubscriptionItemClick);
		mPullToRefresh = new PullToRefreshView(mActivity);
		// Header refresh is disabled, and the footer starts as no-more until refreshView sees a
		// cursor other than "-1".
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_DONT_REFRESH);
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		mPullToRefresh.setOnRefreshListener(onRefresh);
		mPullToRefresh.setListView(siteList, mSiteListAdapter);
		fragmentBaseLayout.addView(mPullToRefresh);
		return fragmentBaseLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Restore Instance State here
			mCategId = savedInstanceState.getInt("categId");
			// After recreation, a SiteFragment that was already showing is looked up by the tag
			// used in onItemClick and pointed at this new instance, so its subscription changes
			// still reach this list.
			Fragment siteFragment = getFragmentManager().findFragmentByTag(SiteFragment.class.getName());
			if (siteFragment != null && siteFragment instanceof SiteFragment) {
				((SiteFragment) siteFragment).setOnSubscriptionChangedListener(this);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt("categId", mCategId);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRefreshFragment() {
		mLoadActionType = LoadActionType.FirstLoad;
		// Reuses the sites already held without a request; only an empty or absent model triggers
		// a network load.
		if (mSitesModel != null && mSitesModel.getSites().size() != 0) {
			refreshView(mSitesModel.getSites());
		} else {
			onLoadData();
		}
		super.onRefreshFragment();
	}

	private void refreshView(ArrayList<SiteItem> siteList) {
		mSiteListAdapter.setSiteList(siteList);
		// A null model or a "-1" cursor ends paging; otherwise the footer switches to have-more
		// only when isMoreShown() reports false.
		if (mSitesModel == null || mSitesModel.getCurrent().equals("-1")) {
			mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		} else {
			if (!mPullToRefresh.isMoreShown()) {
				mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
			}
		}
		mSiteListAdapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener mOnSubscriptionItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The position indexes the adapter's list directly, since the list view has no header
			// rows.
			SiteItem siteItem = mSiteListAdapter.getSiteList().get(position);
			SiteFragment fragment = SiteFragment.newInstance();
			fragment.setOnSubscriptionChangedListener(SubScribeSiteListFragment.this);
			fragment.setSiteid(siteItem.getSId());
			fragment.setSiteName(siteItem.getSName());
			fragment.setExt(mExt);
			fragment.show(getFragmentManager(), SiteFragment.class.getName());
			Tools.Statistics(mActivity, "c_site_from_subscribecenter");
		}
	};

	@Override
	public void onDestroy() {
		// Cancels any request in flight before the fragment is torn down.
		onLoadCancelled();
		mSitesListener = null;
		super.onDestroy();
	}

	private PullToRefreshView.OnRefreshListener onRefresh = new PullToRefreshView.OnRefreshListener() {

		@Override
		public void onLoadingFinish() {
		}

		@Override
		public void onHeaderRefreshing(PullToRefreshView view) {
		}

		@Override
		public void onFooterLoading(PullToRefreshView view) {
			mLoadActionType = LoadActionType.FooterLoad;
			onLoadData();
		}

		@Override
		public void onCancel() {
		}
	};

	@Override
	protected void onLoadData() {
		// The spinner is shown only for a first load; a footer load relies on the footer's own
		// indicator.
		if (mLoadActionType == LoadActionType.FirstLoad) {
			showLoading(null);
		}
		if (mCategId > 0) {
			boolean cacheable = false;
			boolean readable = false;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("ext", mExt);
			// A first load may read and write the cache and omits "start", so the first page is
			// requested; a footer load sends the held cursor, or 0 when no model exists yet.
			if (mLoadActionType == LoadActionType.FirstLoad) {
				cacheable = true;
				readable = true;
			} else {
				params.put("start", mSitesModel == null ? 0 : mSitesModel.getCurrent());
			}
			params.put("count", "10");
			params.put("categoryId", mCategId);
			// The API object is created once and reused, so the cache flags are set again on every
			// request because they differ between first and footer loads.
			if (mSubscriptionSitesApi == null) {
				mSubscriptionSitesApi = ApiFactory.getInstance().getSubscriptionSitesApi(cacheable, readable);
			}
			mSubscriptionSitesApi.setCacheStrategy(cacheable, readable);
			mSubscriptionSitesApi.asyncRequest(params, mSitesListener);
		}
	}

	@Override
	protected void onLoadCancelled() {
		if (mSubscriptionSitesApi != null) {
			mSubscriptionSitesApi.cancelAsyncRequest();
		}
	}

	@Override
	public void onSubscriptionChanged() {
		mLoadActionType = LoadActionType.FirstLoad;
		hideEmpty();
		onLoadData();
	}

	private AsyncListener<SubscriptionSitesModel> mSitesListener = new AsyncListener<SubscriptionSitesModel>() {

		@Override
		public void onSucceed(SubscriptionSitesModel result, boolean isCache) {
			DEBUG.i("==mSitesListener onSucceed");
			// The ext value from each reply replaces mExt and is carried into the next request and
			// into opened SiteFragments.
			mExt = result.getExt();
			if (mLoadActionType == LoadActionType.FirstLoad) {
				dismissLoading();
				if (result.getSites().size() == 0) {
					showEmpty();
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				// Prepends the held sites so the model keeps the whole list, e.g. 10 held plus 10
				// new gives 20 rows.
				result.getSites().addAll(0, mSitesModel.getSites());
				mPullToRefresh.getMoreFinish(true, "");
			}
			// An empty reply leaves the current model and list untouched.
			if (result.getSites().size() > 0) {
				mSitesModel = result;
				refreshView(mSitesModel.getSites());
			}
		}

		@Override
		public void onFailed(String error) {
			if (mLoadActionType == LoadActionType.FirstLoad) {
				dismissLoading();
				// The error screen appears only when nothing has been shown yet; otherwise a toast
				// keeps the existing list visible.
				if (mSitesModel == null) {
					showError();
				} else {
					CustomToast.getInstance(mActivity).showToast(getString(R.string.load_failed_toast_text));
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				mPullToRefresh.getMoreFinish(false, getString(R.string.load_failed_toast_text));

			}
		}

		@Override
		public void onProgressUpdate(SubscriptionSitesModel result, boolean isCache) {
			// A non-empty intermediate result replaces the model and redraws the list before the
			// final reply arrives.
			if (result != null && result.getSites() != null && result.getSites().size() > 0) {
				mSitesModel = result;
				refreshView(mSitesModel.getSites());
			}
		}

	};

}

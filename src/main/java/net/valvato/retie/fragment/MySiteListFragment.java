/*
 * Shows the user's subscribed sites in a pull-to-refresh list and keeps that list in step with
 * subscription changes. onLoadData starts an async SubscriptionMyApi request, and its result goes
 * to onMySitesListener. A non-empty result fills the adapter through refreshView; an empty one
 * shows an empty view whose info click is passed to OnMySiteEmptyListener. Tapping a site opens a
 * SiteFragment dialog with this fragment as its subscription listener, so a change there reloads
 * the list through onSubscriptionChanged. mLoadActionType decides whether a load shows the full
 * loading overlay: FirstLoad does, a footer load does not.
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

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.R;
import net.valvato.retie.adapter.IndexSiteListAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.SubscriptionMyApi;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.SubscriptionMyModel;
import net.valvato.retie.model.SubscriptionSitesModel;
import net.valvato.retie.model.submodel.SiteItem;

public class MySiteListFragment extends BaseFragment implements
		OnSubscriptionChangedListener {
	/**
	 * Item clicks index into this adapter's current site list, so the list given to setSiteList
	 * decides which site a row opens.
	 */
	private IndexSiteListAdapter mSiteListAdapter;
	private SubscriptionSitesModel mSitesModel;
	/**
	 * Set before each load: FirstLoad by onRefreshFragment and onSubscriptionChanged, FooterLoad
	 * by a footer pull.
	 */
	private LoadActionType mLoadActionType;

	private SubscriptionMyApi mSubscriptionMyApi;
	private PullToRefreshView mPullToRefresh;
	private OnMySiteEmptyListener mOnMySiteEmptyListener;

	private AdapterView.OnItemClickListener mOnSubscriptionItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The click position is used directly as an index into the adapter's list.
			SiteItem siteItem = mSiteListAdapter.getSiteList().get(position);
			SiteFragment fragment = SiteFragment.newInstance();
			// Registering this fragment lets the dialog report subscribe or unsubscribe, which
			// reloads the list through onSubscriptionChanged.
			fragment.setOnSubscriptionChangedListener(MySiteListFragment.this);
			fragment.setSiteid(siteItem.getSId());
			fragment.setSiteName(siteItem.getSName());
			// The tag is the class name; onActivityCreated looks the dialog up by the same tag, so
			// the two must match.
			fragment.show(getFragmentManager(), SiteFragment.class.getName());
			Tools.Statistics(MySiteListFragment.this.mActivity,
					"c_site_from_mysub_in_subcenter");
		}
	};

	public static MySiteListFragment newInstance() {
		MySiteListFragment fragment = new MySiteListFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout fragmentBaseLayout = (RelativeLayout) inflater.inflate(
				R.layout.base_empty_fragment, null);
		fragmentBaseLayout.setBackgroundColor(getResources().getColor(
				R.color.white));
		ListView siteList = new ListView(mActivity);
		siteList.setBackgroundResource(R.color.main_background_gray_color);
		siteList.setDividerHeight(0);
		mSiteListAdapter = new IndexSiteListAdapter(mActivity);
		siteList.setOnItemClickListener(mOnSubscriptionItemClick);
		mPullToRefresh = new PullToRefreshView(mActivity);
		// Header pull-to-refresh is turned off and the footer starts as no-more; refreshView may
		// switch the footer to have-more.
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
		// After recreation a restored SiteFragment no longer holds this listener, because the
		// listener is a plain field, so it is set again here.
		if (savedInstanceState != null) {
			// SiteFragment is shown through getFragmentManager(), so look it up there
			Fragment siteFragment = getFragmentManager()
					.findFragmentByTag(SiteFragment.class.getName());
			if (siteFragment != null
					&& siteFragment instanceof SiteFragment) {
				((SiteFragment) siteFragment)
						.setOnSubscriptionChangedListener(this);
			}
		}
	}

	@Override
	public void onRefreshFragment() {
		mLoadActionType = LoadActionType.FirstLoad;
		// Cached sites are shown again without a request; a null or empty model triggers a fresh
		// load.
		if (mSitesModel == null || mSitesModel.getSites().size() == 0) {

			onLoadData();

		} else {
			refreshView(mSitesModel.getSites());
		}
	}

	private void refreshView(ArrayList<SiteItem> sites) {
		mSiteListAdapter.setSiteList(sites);
		// A null model or a current value of "-1" means no further page, so the footer shows
		// no-more. Otherwise have-more is set only when the footer is not already showing more.
		if (mSitesModel == null || mSitesModel.getCurrent().equals("-1")) {
			mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		} else {
			if (!mPullToRefresh.isMoreShown()) {
				mPullToRefresh
						.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
			}
		}
		// The adapter is told to redraw only after the list and the footer mode are both set.
		mSiteListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// The in-flight request is cancelled first; the result listener is then dropped so it is
		// no longer referenced.
		onLoadCancelled();
		onMySitesListener = null;
		super.onDestroy();
	}

	@Override
	protected void onLoadData() {

		// Footer loads skip the overlay because the footer shows its own loading state.
		if (mLoadActionType == LoadActionType.FirstLoad) {
			showLoading(null);
		}

		// The API object is created once and reused, so onLoadCancelled cancels the same instance
		// that started the request.
		if (mSubscriptionMyApi == null) {
			mSubscriptionMyApi = ApiFactory.getInstance()
					.getSubscriptionMyApi(false, false);
		}

		mSubscriptionMyApi.asyncRequest(null, onMySitesListener);
	}

	@Override
	protected void onLoadCancelled() {
		if (mSubscriptionMyApi != null) {
			mSubscriptionMyApi.cancelAsyncRequest();
		}
	}

	public void setOnMySiteEmptyListener(OnMySiteEmptyListener l) {
		mOnMySiteEmptyListener = l;
	}

	/**
	 * Only the footer callback acts; the header and cancel callbacks do nothing.
	 */
	private PullToRefreshView.OnRefreshListener onRefresh = new PullToRefreshView.OnRefreshListener() {

		@Override
		public void onLoadingFinish() {

		}

		@Override
		public void onHeaderRefreshing(PullToRefreshView pullToRefreshView) {

		}

		@Override
		public void onFooterLoading(PullToRefreshView pullToRefreshView) {
			mLoadActionType = LoadActionType.FooterLoad;
			onLoadData();
		}

		@Override
		public void onCancel() {

		}

	};

	private AsyncListener<SubscriptionMyModel> onMySitesListener = new AsyncListener<SubscriptionMyModel>() {

		@Override
		public void onSucceed(SubscriptionMyModel result, boolean isCache) {
			dismissLoading();
			// The isCache flag is ignored, so a cached result and a fresh one are handled the same
			// way.
			ArrayList<SiteItem> sites = result.getSites();
			if (sites.size() > 0) {
				refreshView(sites);
			} else {
				// No sites: the empty view is shown, and its info click notifies
				// mOnMySiteEmptyListener when one is set.
				showEmpty(
						getString(R.string.subscribe_empty_text),
						R.drawable.subscribe_empty_img, 0);
				SetOnInfoClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnMySiteEmptyListener != null) {
							mOnMySiteEmptyListener.onMySiteEmpty();
						}
					}
				});
			}
		}

		@Override
		public void onFailed(String error) {
			// The overlay is dismissed before the error view appears, on both first and footer
			// loads.
			dismissLoading();
			showError();
		}

		@Override
		public void onProgressUpdate(SubscriptionMyModel result, boolean isCache) {

		}
	};

	@Override
	public void onSubscriptionChanged() {
		// Reset to FirstLoad so the reload shows the overlay, and any empty view left from an
		// earlier empty result is hidden first.
		mLoadActionType = LoadActionType.FirstLoad;
		hideEmpty();
		onLoadData();
	}

	public interface OnMySiteEmptyListener {
		public void onMySiteEmpty();
	}

}

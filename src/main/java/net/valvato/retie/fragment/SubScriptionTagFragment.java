/*
 * Shows the user's subscribed sites in a pull-to-refresh list, loading them through
 * SubscriptionMyApi and redrawing from the kept model. mLoadActionType records whether the latest
 * request is a first load or a header pull. The shared result listener branches on it to set
 * visibility, cache use and how the refresh header closes. Config.SUBSCRIPTION_CHANGED is shared
 * with other screens: while it is set, onRefreshFragment reloads instead of redrawing and the
 * cache is not read. Tapping a site or the add button opens a child dialog that reports back
 * through the listener interfaces implemented here. The left title button toggles an edit mode in
 * which rows are unsubscribed.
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

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.adapter.SubscriptionAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.api.SubscriptionMyApi;
import net.valvato.retie.listener.OnItemEditClickListener;
import net.valvato.retie.listener.OnSubsCenterBackListener;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.SubscriptionMyModel;
import net.valvato.retie.model.submodel.SiteItem;

/**
 * 我的订阅Fragment
 */
public class SubScriptionTagFragment extends BaseFragment implements
		OnSubscriptionChangedListener, OnItemEditClickListener,
		OnSubsCenterBackListener
{
	/**
	 * Value taken from each response (result.getExt()) and sent back as the "ext" parameter of the
	 * next request and to child dialogs; empty before the first response.
	 */
	private String mExt = "";
	/**
	 * Last accepted result; null until the first success or early result arrives.
	 * onRefreshFragment and onFailed use it to judge whether sites are already shown.
	 */
	private SubscriptionMyModel mSubscriptionMyModel;
	
	private RelativeLayout mainContainer;
	private PullToRefreshView mPullToRefresh;
	private ListView mListView;
	private SubscriptionAdapter mAdapter;
	private TitleBar titleBar;
	/**
	 * Set to FirstLoad by onCreateView, onRefreshFragment and onSubscriptionChanged, and to
	 * HeadRefresh by a pull; callbacks read it when they run, so it describes the most recent
	 * request.
	 */
	private LoadActionType mLoadActionType;
	private SubscriptionMyApi mSubscriptionMyApi;
	/**
	 * True while sites drawn by onProgressUpdate wait for the network result; it makes onSucceed
	 * delay its redraw and close the header.
	 */
	private boolean isPullToRefresh = false;


	// 是否为编辑状态
	private boolean isEdit;

	public static SubScriptionTagFragment newInstance()
	{
		SubScriptionTagFragment fragment = new SubScriptionTagFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Every new view starts as a first load, so the next onLoadData may read the cache.
		mLoadActionType = LoadActionType.FirstLoad;
		View view = inflater.inflate(R.layout.subscription_fragment, null);
		titleBar = (TitleBar) view.findViewById(R.id.title_bar);
		titleBar.setTitle("我的订阅");
		titleBar.setLeftView("编辑", mOnEditBtnClick);
		titleBar.setRightBtn(R.drawable.subscribe_btn_selector,
				mOnMoreSubscriptionBtnClick);
		
		// The empty placeholder opens the subscription center just like the title-bar button.
		view.findViewById(R.id.empty_container).setOnClickListener(mOnMoreSubscriptionBtnClick);
		mainContainer = (RelativeLayout)view.findViewById(R.id.main_container);

		// The refresh view and its list are built in code and added to main_container, with header
		// refresh enabled.
		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		
		mListView = new ListView(mActivity);
		mListView.setBackgroundResource(R.color.main_background_gray_color);
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(android.R.color.transparent);
		mListView.setCacheColorHint(0);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mListView.setOnItemClickListener(onSubscriptionItemClick);				
		mListView.setFooterDividersEnabled(false);
		mListView.setDivider(null);
		
		mPullToRefresh.setOnRefreshListener(mOnRefresh);
		
		mAdapter = new SubscriptionAdapter(mActivity);
		mPullToRefresh.setListView(mListView, mAdapter);
		mainContainer.addView(mPullToRefresh, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Stays hidden until refreshView finds at least one site.
		mPullToRefresh.setVisibility(View.GONE);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a restore, the child manager recreates the dialogs without the listeners set
		// through their setters, so each is found by the class-name tag it was shown with and this
		// fragment is attached again.
		if(savedInstanceState!=null)
		{
			Fragment subscCenterFragment = getChildFragmentManager().findFragmentByTag(SubscCenterFragment.class.getName());
			
			if(subscCenterFragment != null && subscCenterFragment instanceof SubscCenterFragment)
			{
				((SubscCenterFragment)subscCenterFragment).setOnSubscriptionChangedListener(this);
			}
			
			Fragment siteFragment = getChildFragmentManager().findFragmentByTag(SiteFragment.class.getName());
			
			if(siteFragment != null && siteFragment instanceof SiteFragment)
			{
				((SiteFragment)siteFragment).setOnSubscriptionChangedListener(this);
			}
			
			Fragment searchFragment = getChildFragmentManager().findFragmentByTag(SearchFragmentOld.class.getName());
			
			if(searchFragment != null && searchFragment instanceof SearchFragmentOld)
			{
				((SearchFragmentOld)searchFragment).setOnSearchedListener(this);
			}
			
		}
	}

	@Override
	public void onRefreshFragment()
	{
		// Redraws from memory only when a non-empty model exists and no screen flagged a change.
		// An empty model or a set flag forces a network load, e.g. after onItemEditClick sets
		// Config.SUBSCRIPTION_CHANGED.
		mLoadActionType = LoadActionType.FirstLoad;
		
		if (mSubscriptionMyModel != null
				&& mSubscriptionMyModel.getSites().size() != 0  && !Config.SUBSCRIPTION_CHANGED )
		{
			// 有数据且订阅未发生变化则直接刷新view
			mainContainer.setVisibility(View.VISIBLE);
			refreshView();
		}
		else
		{			
			// 加载数据
			mainContainer.setVisibility(View.GONE);			
			onLoadData();
		}
		super.onRefreshFragment();
	}

	/**
	 * Needs a non-null mSubscriptionMyModel. With zero sites the list stays hidden and the info
	 * area opens the subscription center; otherwise the adapter receives the site list.
	 */
	private void refreshView()
	{
		if (mSubscriptionMyModel.getSites().size() == 0)
		{
			mPullToRefresh.setVisibility(View.GONE);
			SetOnInfoClickListener(mOnMoreSubscriptionBtnClick);
		}
		else
		{
			mPullToRefresh.setVisibility(View.VISIBLE);
			mAdapter.setSiteList(mSubscriptionMyModel.getSites());
			mAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Picks the cache flags from mLoadActionType. A first load writes the cache and reads it only
	 * when no change is flagged. A pull writes but never reads, so the user always gets network
	 * data.
	 */
	@Override
	protected void onLoadData()
	{
		boolean cacheable = false;
		boolean readable = false;
		// 区分 第一次加载还是下拉刷新
		if(mLoadActionType == LoadActionType.FirstLoad)
		{
			cacheable = true;
			/**
			 * 订阅发生变化时不读取缓存
			 */

			if (Config.SUBSCRIPTION_CHANGED)
			{			
				readable = false;
			}
			else if (Config.SUBSCRIPTION_CHANGED == false )
			{
				readable = true;
			}
	      	
		}
		else if(mLoadActionType == LoadActionType.HeadRefresh)
		{
		   cacheable = true;
		   readable = false;
		}
		// 获取我的订阅信息接口
		if (mSubscriptionMyApi == null)
		{
			// Created once and reused, so onLoadCancelled can cancel the request in flight.
			mSubscriptionMyApi = ApiFactory.getInstance()
					.getSubscriptionMyApi(false, false);
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Sends the ext of the previous response, or the initial empty string on the first
		// request.
		params.put("ext", mExt);
		mSubscriptionMyApi.setCacheStrategy(cacheable, readable);
		mSubscriptionMyApi.asyncRequest(params,  mOnSubscriptionMyLoaded);
	}

	/**
	 * Receives an early result through onProgressUpdate and the final outcome through onSucceed or
	 * onFailed, all judged by mLoadActionType at the moment each callback runs.
	 */
	AsyncListener<SubscriptionMyModel> mOnSubscriptionMyLoaded = new AsyncListener<SubscriptionMyModel>()
	{

		@Override
		public void onSucceed(SubscriptionMyModel result, boolean isCache)
		{
			DEBUG.i("==onSubscriptionMyLoaded onSucceed");
			// Any success clears the shared change flag, so later onRefreshFragment calls can
			// redraw from memory.
			Config.SUBSCRIPTION_CHANGED = false;
			boolean needRefresh = true;
			mExt = result.getExt();
			
			if (mLoadActionType == LoadActionType.FirstLoad)
			{
				// 没有订阅时隐藏主容器
				if (result.getSites().size() == 0)
				{
					mainContainer.setVisibility(View.GONE);
				}else{
					mainContainer.setVisibility(View.VISIBLE);
				}
			} 
			else if (mLoadActionType == LoadActionType.HeadRefresh)
			{
				mPullToRefresh.refreshFinish(true, "");
				
				// An empty pull result is ignored and the old list stays: zero sites after a pull
				// leave mSubscriptionMyModel unchanged.
				if (result.getSites().size() <=0)
				{
					needRefresh = false;
				}
			}

			if (needRefresh)
			{
				mSubscriptionMyModel = result;

				// 如果从缓存中获取数据而且之前有数据缓存
				if ( isPullToRefresh && mLoadActionType == LoadActionType.FirstLoad)
				{
					// The cached sites are already on screen. After 1000 ms the header started by
					// refreshFirst is closed, the network result is drawn and the flag is reset.
					mPullToRefresh.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							mPullToRefresh.refreshFinish(true, "");
							refreshView();
							isPullToRefresh = false;
						}
					}, Const.START_PULLTOREFRESH_MINTIME);
				}
				else
				{
					refreshView();
				}
			}	

		}

		@Override
		public void onFailed(String error)
		{
			// On a first load with nothing shown, the header closes without a message. With sites
			// already drawn it closes with the failure text, and a failed pull always does.
			if (mLoadActionType == LoadActionType.FirstLoad)
			{
				dismissLoading();
				if ( mSubscriptionMyModel == null  || mSubscriptionMyModel.getSites().size() == 0)
				{
					mPullToRefresh.refreshFinish(true, "");
				}
				else
				{
					mPullToRefresh.refreshFinish(false,
							getString(R.string.load_failed_toast_text));
				}
			}
			else if (mLoadActionType == LoadActionType.HeadRefresh)
			{
				mPullToRefresh.refreshFinish(false,
						getString(R.string.load_failed_toast_text));
			}

		}
		
		@Override
		public void onProgressUpdate(SubscriptionMyModel result, boolean isCache)
		{
			// Only non-empty early results are drawn. They set isPullToRefresh and open the header
			// with refreshFirst, which onSucceed later closes after the delay.
			if ( result != null && result.getSites() != null && result.getSites().size() > 0 )
			{
				mainContainer.setVisibility(View.VISIBLE);
				mSubscriptionMyModel = result;
				isPullToRefresh = true;
				refreshView();
				mPullToRefresh.refreshFirst();
			}
		}

	};

	// 添加订阅点击事件
	private View.OnClickListener mOnMoreSubscriptionBtnClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// 取消右侧按钮监听
			titleBar.cancelRightBtnListener();
			// The center reports changes and its closing back here; its tag is the one
			// onActivityCreated looks up after a restore.
			SubscCenterFragment fragment = new SubscCenterFragment();
			fragment.setOnSubscriptionChangedListener(SubScriptionTagFragment.this);
			fragment.setOnSubsCenterBackListener(SubScriptionTagFragment.this);
			fragment.setExt(mExt);
			fragment.show(getChildFragmentManager(),
					SubscCenterFragment.class.getName());

		}

	};

	private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener()
	{

		@Override
		public void onHeaderRefreshing(PullToRefreshView view)
		{
			// A pull marks the load as HeadRefresh, so the cache is not read and the result
			// listener closes the header.
			mLoadActionType = LoadActionType.HeadRefresh;
			onLoadData();
		}

		@Override
		public void onCancel()
		{

		}

		@Override
		public void onFooterLoading(PullToRefreshView view)
		{

		}

		@Override
		public void onLoadingFinish()
		{

		}
	};

	@Override
	public void onDestroy()
	{
		// Cancels any request in flight and drops the reference to the result listener before the
		// fragment is destroyed.
		onLoadCancelled();
		mOnSubscriptionMyLoaded = null;
		super.onDestroy();
	}

	@Override
	protected void onLoadCancelled()
	{
		if (mSubscriptionMyApi != null)
		{
			mSubscriptionMyApi.cancelAsyncRequest();
		}
	}

	@Override
	public void onSubscriptionChanged()
	{
		//刷新数据
		if(Config.SUBSCRIPTION_CHANGED)
		{
			mLoadActionType = LoadActionType.FirstLoad;
			onLoadData();
		}
	}

	// listview item点击事件
	private AdapterView.OnItemClickListener onSubscriptionItemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// Clears the site's new mark locally and redraws, then opens that site's dialog with
			// the current ext and logs the click.
			SiteItem item = mAdapter.getItem(position);
			// 清除new
			item.cleanNew();
			mAdapter.notifyDataSetChanged();

			SiteFragment fragment = SiteFragment.newInstance();
			fragment.setSiteid(item.getSId());
			fragment.setSiteName(item.getSName());
			fragment.setExt(mExt);
			fragment.setOnSubscriptionChangedListener(SubScriptionTagFragment.this);
			fragment.show(getChildFragmentManager(),
					SiteFragment.class.getName());
			Tools.Statistics(mActivity, "c_site_from_mysubscribe");

		}
	};

	// 编辑标签
	private View.OnClickListener mOnEditBtnClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Each tap toggles edit mode and relabels the button; entering it also registers this
			// fragment for the adapter's per-row edit clicks.
			if (isEdit)
			{
				titleBar.setLeftViewText("编辑");
				isEdit = false;
				mAdapter.setEditState(isEdit);

			}
			else
			{
				titleBar.setLeftViewText("完成");
				isEdit = true;
				mAdapter.setEditState(isEdit);
				mAdapter.setOnItemEditClickListener(SubScriptionTagFragment.this);

			}
			mAdapter.notifyDataSetChanged();
		}
	};

	// 编辑状态下点击删除事件
	@Override
	public void onItemEditClick(int position)
	{
		// 退订
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The unsubscribe request goes to ApiTrustee with no listener, and the row is removed
		// without waiting for its result.
		params.put("sId", mAdapter.getItem(position).getSId());

		ApiTrustee.getInstance()
				.execute(ApiFactory.getInstance().getSubscriptionDelApi(false, false),
						params, null, "subscription");

		mAdapter.mSiteList.remove(position);
		mAdapter.notifyDataSetChanged();
		// The flag makes the next onRefreshFragment or onSubscriptionChanged reload from the
		// network.
		Config.SUBSCRIPTION_CHANGED = true;

		// 列表为空时退出编辑状态并隐藏主容器
		if (mAdapter.mSiteList.size() == 0 )
		{
			titleBar.setLeftViewText("编辑");
			isEdit = false;
			mAdapter.setEditState(isEdit);
			mLoadActionType = LoadActionType.HeadRefresh;
			
			mainContainer.setVisibility(View.GONE);
			SetOnInfoClickListener(mOnMoreSubscriptionBtnClick);
		}
	}
	
	/**
	 * While editing, back only leaves edit mode and consumes the key; otherwise false lets the
	 * back press continue.
	 */
	@Override
	protected boolean onFragmentBackKeyDown() {
		
		if (isEdit)
		{
			titleBar.setLeftViewText("编辑");
			isEdit = false;
			mAdapter.setEditState(isEdit);
			mAdapter.notifyDataSetChanged();
			
			return true;
		}
		
		return false;
	}


	/**
	 * SubscCenterFragment.dismiss calls this after onSubscriptionChanged. It restores the right
	 * button's listener and calls onResume directly.
	 */
	@Override
	public void OnSubsCenterBack() {
		
		titleBar.setRightBtn(R.drawable.subscribe_btn_selector,
				mOnMoreSubscriptionBtnClick);
		onResume();
	}

}

/*
 * Shows one channel's hot threads in a pull-to-refresh list, with pinned posts in a list header,
 * and announces new-article and mention counts through StatusMonitor alarms. onRefreshFragment
 * either renders a model passed in through setArticleChannelModel or starts a first load. Header
 * pulls and footer loads set mLoadActionType and then call onLoadData. mOnArticlesLoaded reads
 * that same field when the response arrives, to choose between merging, replacing or keeping the
 * model, and then calls refreshView. onCreateView must run before onRefreshFragment, because
 * refreshView uses the views it builds.
 */
package net.valvato.retie.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.listener.NetworkStateListener;
import net.valvato.framework.statusmonitor.StatusMonitor;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.adapter.ArticleTypeHotAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ArticleChannelApi;
import net.valvato.retie.model.ArticleChannelModel;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.retie.view.ArticleTopView;
import net.valvato.retie.view.LayersLayout;

/**
 * 热帖列表数据fragment
 */
public class HotThreadsFragment extends BaseFragment implements TitleBar.OnTitleRefreshListener {

	/** cnId参数 */
	private int mCnId;
	/** 列表请求时间戳 */
	private long mDateline;

	/** 文章列表api */
	private ArticleChannelApi mReadChannelArticlesApi;
	/** 对应的文章列表model */
	private ArticleChannelModel mArticleChannelModel;
	/** 文章列表数据适配器 */
	private ArticleTypeHotAdapter mHotThreadAdapter;
	/** 分页加载列表视图 */
	private PullToRefreshView mPullToRefresh;

	/** 内部层叠布局 */
	private LayersLayout layersLayout;

	/** 置顶帖容器 */
	private FrameLayout mTopThreadView;
	/** fragment对应的titlebar */
	private TitleBar mTitleBar;

	/**
	 * Set by onTitleRefresh and onProgressUpdate; a FirstLoad result that arrives while it is true
	 * is shown only after Const.START_PULLTOREFRESH_MINTIME, and the delayed update clears it.
	 */
	private boolean isPullToRefresh = false;
	/**
	 * Lets only the first onRefreshFragment that finds a ready model raise the totals alarm; later
	 * calls skip it.
	 */
	private boolean needToCheckTotalAtFirstLoad = true;

	/**
	 * Set just before each onLoadData call and read when the response arrives, so a newer action
	 * overwrites it and any pending response is handled as the newest type.
	 */
	private LoadActionType mLoadActionType;

	/**
	 * 每个fragment对应的cnId参数构造
	 */
	public static HotThreadsFragment newInstance(int cnId) {
		// cnId is kept in a field rather than in arguments; onSaveInstanceState and
		// onActivityCreated carry it across recreation.
		HotThreadsFragment f = new HotThreadsFragment();
		f.mCnId = cnId;
		return f;
	}


	/**
	 * A model given here with any articles or pinned posts lets onRefreshFragment render at once
	 * without a network load.
	 */
	public void setArticleChannelModel(ArticleChannelModel articleChannelModel) {
		mArticleChannelModel = articleChannelModel;
		// The first pull to refresh asks for what is newer than this model.
		mDateline = articleChannelModel.getDateline();
	}

	/** 加载完成监听 */
	private ImageLoader.ImageLoaderListener onImageLoaderListener = new ImageLoader.ImageLoaderListener() {
		// A failed load leaves the placeholder centred; a loaded bitmap is stretched to fill the
		// view.
		public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
				((ImageView) view).setImageBitmap(loadedImage);
				view.invalidate();
			} else {
				((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset on each view creation, so the first request after it shows the loading page and
		// uses cache plus force.
		mLoadActionType = LoadActionType.FirstLoad;

		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.hot_threads_fragment, null);

		layersLayout = (LayersLayout) layout.findViewById(R.id.layerslayout);

		ListView threadsList = (ListView) inflater.inflate(R.layout.article_list_view, null);
		threadsList.setBackgroundResource(R.color.main_background_gray_color);
		threadsList.setOnItemClickListener(mOnHotThreadsItemClick);

		// This header holds list position 0, so article positions are shifted by one in the item
		// click listener.
		mTopThreadView = new FrameLayout(mActivity);
		threadsList.addHeaderView(mTopThreadView);
		mHotThreadAdapter = new ArticleTypeHotAdapter(mActivity, 0);

		mPullToRefresh = new PullToRefreshView(mActivity);
		/* pulltorefresh设置*/
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
		// Stays at "no more" until refreshView sees a page cursor other than "-1".
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		mPullToRefresh.setOnRefreshListener(mOnRefresh);
		mPullToRefresh.setListView(threadsList, mHotThreadAdapter);
		mPullToRefresh.setOnScrollListener(mHotThreadAdapter);

		// Hidden until refreshView has data to show.
		mPullToRefresh.setVisibility(View.GONE);

		layersLayout.addView(mPullToRefresh);

		return layout;
	}

	/**
	 * 构建单条置顶帖的视图
	 */
	private View getTopThreadView() {
		// Called only when there is exactly one pinned post, so reading element 0 is in range.
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View topView = inflater.inflate(R.layout.article_top_single_item, null);
		View articleView = topView.findViewById(R.id.article_top_single_item);

		TextView titleView = (TextView) articleView.findViewById(R.id.title_view);
		ArticleItem topArticle = mArticleChannelModel.getArticlesTop().get(0);
		titleView.setText(topArticle.getSubject());

		ImageView topImageView = (ImageView) articleView.findViewById(R.id.top_thumb_view);
		ImageLoader.loadImage(mActivity, topArticle.getImageUrl(), topImageView, onImageLoaderListener);

		// Opens the article as a carousel page does.
		final int aId = topArticle.getAId();
		topView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ArticleActivity.class);
				intent.putExtra("aId", aId);
				startActivity(intent);
			}
		});
		return topView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Restores the id that newInstance stored only in a field.
		if (savedInstanceState != null) {
			mCnId = savedInstanceState.getInt("cnId");
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt("cnId", mCnId);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRefreshFragment() {
		// Loads from the network when there is no model, or when the model has neither articles
		// nor pinned posts. For example, a model with 0 articles and 2 pinned posts is rendered
		// directly.
		mLoadActionType = LoadActionType.FirstLoad;
		if (mArticleChannelModel == null
				|| (mArticleChannelModel.getArticles().size() == 0 && mArticleChannelModel.getArticlesTop().size() == 0)) {
			if (mTitleBar != null) {
				mTitleBar.setTitleLoadingVisibility(true);
			}
			onLoadData();
		} else {
			if (needToCheckTotalAtFirstLoad == true) {
				checkTotal(mArticleChannelModel.getTotal(), mArticleChannelModel.getAtNum());
				needToCheckTotalAtFirstLoad = false;
			}
			refreshView();
		}
		// Registered on each call; onDestroy unregisters it.
		StatusMonitor.getInstance().registerListener(StatusMonitor.NETWORK_STATE, mNetworkStateListener);
		super.onRefreshFragment();
	}

	private void refreshView() {

		mPullToRefresh.setVisibility(View.VISIBLE);
		mHotThreadAdapter.setArticleList(mArticleChannelModel.getArticles());
		// A footer load keeps the current pinned header; only first loads and header refreshes
		// rebuild it.
		if (mLoadActionType != LoadActionType.FooterLoad) {
			mTopThreadView.removeAllViews();
			if (mArticleChannelModel.getArticlesTop() != null && mArticleChannelModel.getArticlesTop().size() > 0) {
				// 仅在第一次load和刷新时设置topView
				ArticleTopView mArticleTopView = new ArticleTopView(mActivity, mArticleChannelModel.getArticlesTop());
				// One pinned post gets the simple item view; two or more go into an
				// ArticleTopView, which layersLayout also receives through setTopView.
				if (mArticleChannelModel.getArticlesTop().size() == 1) {
					mTopThreadView.addView(getTopThreadView());
				} else {
					layersLayout.setTopView(mArticleTopView);
					mTopThreadView.addView(mArticleTopView);
				}
			}
		}

		// getCurrent is the next-page cursor that a footer load sends as "start". "-1" closes the
		// footer; any other value enables it and logs the c_m_hot event.
		if (!mArticleChannelModel.getCurrent().equals("-1")) {
			Tools.Statistics(mActivity, "c_m_hot");
			mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
		} else {
			mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		}
		mHotThreadAdapter.notifyDataSetChanged();
	}

	private AsyncListener<ArticleChannelModel> mOnArticlesLoaded = new AsyncListener<ArticleChannelModel>() {

		@Override
		public void onSucceed(ArticleChannelModel result, boolean isCache) {
			// Counts only the articles in this response, before a footer load merges in the old
			// ones.
			int size = result.getArticles().size();
			final int totalNum = result.getTotal(); //所有要提示的文章总数
			final int atNum = result.getAtNum(); //提到我的文章总数
			if (mLoadActionType == LoadActionType.FirstLoad) {
				// Keeps the server's dateline so the next header refresh asks only for newer
				// posts.
				mDateline = result.getDateline();
				dismissLoading();
				if (size == 0) {
					showEmpty();
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				// The result takes the current pinned posts, and the shown articles are put in
				// front of it. For example, 20 shown plus 20 new gives a list of 40 in order. If
				// the new page is empty, the merged result is dropped.
				result.getArticlesTop().clear();
				result.getArticlesTop().addAll(mArticleChannelModel.getArticlesTop());
				result.getArticles().addAll(0, mArticleChannelModel.getArticles());
				mPullToRefresh.getMoreFinish(true, "");

			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				mDateline = result.getDateline();
				// Nothing new: the model stays, and the header closes with the notice.
				if (size == 0) {
					mPullToRefresh.refreshFinish(true, "");
					checkTotal(totalNum, atNum);
				}
			}

			// Only a non-empty result replaces the model. The counts were copied into totalNum and
			// atNum before the reset, so the alarms still use the received numbers.
			if (size > 0) {
				mArticleChannelModel = result;
				mArticleChannelModel.resetAtNum();
				mArticleChannelModel.resetTotal();
				if (mLoadActionType == LoadActionType.FooterLoad) {
					refreshView();
				} else {
					// Waits Const.START_PULLTOREFRESH_MINTIME ms only for a FirstLoad while
					// isPullToRefresh is set; every other case updates at once.
					int delayNum = 0;
					if (isPullToRefresh == true && mLoadActionType == LoadActionType.FirstLoad) {
						delayNum = Const.START_PULLTOREFRESH_MINTIME;
					} else {
						delayNum = 0;
					}
					mPullToRefresh.postDelayed(new Runnable() {

						@Override
						public void run() {
							// The fragment may be destroyed during the delay.
							if (mPullToRefresh == null) {
								return;
							}
							mPullToRefresh.refreshFinish(true, "");
							refreshView();
							checkTotal(totalNum, atNum);
							isPullToRefresh = false;
						}
					}, delayNum);
				}
			}

		}

		@Override
		public void onFailed(String reason) {
			// On a first load with no model, the error page is shown; if a model already exists,
			// for example one shown from onProgressUpdate, the list stays and a failure toast is
			// shown.
			if (mLoadActionType == LoadActionType.FirstLoad) {
				dismissLoading();
				mPullToRefresh.refreshFinish(true, "");
				if (mArticleChannelModel == null) {
					showError();
				} else {
					mPullToRefresh.refreshFinish(false, getString(R.string.load_failed_toast_text));
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				mPullToRefresh.getMoreFinish(false, getString(R.string.load_failed_toast_text));
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				mPullToRefresh.refreshFinish(false, getString(R.string.load_failed_toast_text));
			}
		}

		@Override
		public void onProgressUpdate(ArticleChannelModel object, boolean isCache) {
			// An early model that has articles is shown at once, and refreshFirst starts the
			// header refresh. Setting isPullToRefresh then makes the final FirstLoad result wait.
			if (object.getArticles().size() > 0) {
				dismissLoading();
				mArticleChannelModel = object;
				isPullToRefresh = true;
				refreshView();
				mPullToRefresh.refreshFirst();
			}
		}
	};

	@Override
	protected void onLoadData() {

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("cnId", mCnId);

		boolean cache = false;
		boolean force = false;
		// FirstLoad uses cache and force, HeadRefresh uses cache without force, and FooterLoad
		// uses neither.
		if (mLoadActionType == LoadActionType.FirstLoad) {
			// 首次加载数据
			showLoading(null);
			cache = true;
			force = true;
		} else if (mLoadActionType == LoadActionType.HeadRefresh) {

			cache = true;
			force = false;

			// Sends dateline and ext only when the list has items; otherwise the header refresh
			// asks for the whole list, as a first load does.
			if (mHotThreadAdapter != null && mHotThreadAdapter.getArticleList() != null
					&& !mHotThreadAdapter.getArticleList().isEmpty()) {
				params.put("dateline", mDateline);
				params.put("ext", mArticleChannelModel.getExt());
			}

			Tools.Statistics(mActivity, "c_list_refresh");
		} else if (mLoadActionType == LoadActionType.FooterLoad && mArticleChannelModel != null) {
			params.put("start", mArticleChannelModel.getCurrent());
			params.put("ext", mArticleChannelModel.getExt());
			Tools.Statistics(mActivity, "c_list_more");
		}

		// Created once; setCacheStrategy then applies the strategy for each request.
		if (mReadChannelArticlesApi == null) {
			mReadChannelArticlesApi = ApiFactory.getInstance().getArticleChannelApi(cache, force);
		}

		mReadChannelArticlesApi.setCacheStrategy(cache, force);
		mReadChannelArticlesApi.asyncRequest(params, mOnArticlesLoaded);

	}

	@Override
	protected void onLoadCancelled() {
		if (mReadChannelArticlesApi != null) {
			mReadChannelArticlesApi.cancelAsyncRequest();
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any pending request before the views are nulled; the delayed runnable in
		// onSucceed checks mPullToRefresh for null.
		onLoadCancelled();
		mTitleBar = null;
		mTopThreadView = null;
		mPullToRefresh = null;
		mReadChannelArticlesApi = null;
		StatusMonitor.getInstance().unRegisterListener(StatusMonitor.NETWORK_STATE, mNetworkStateListener);
		super.onDestroy();
	}

	NetworkStateListener mNetworkStateListener = new NetworkStateListener() {
		// Limits redraws to one notifyDataSetChanged per 100 ms window, however many network
		// changes arrive.
		boolean isWifiGetViewLocked = false;

		@Override
		public void onNetworkChanged() {
			if (mHotThreadAdapter != null && mPullToRefresh != null && !isWifiGetViewLocked) {
				isWifiGetViewLocked = true;
				mHotThreadAdapter.notifyDataSetChanged();
				mPullToRefresh.postDelayed(new Runnable() {
					@Override
					public void run() {
						isWifiGetViewLocked = false;
					}
				}, 100);
			}
		}
	};

	private AdapterView.OnItemClickListener mOnHotThreadsItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The pinned header (position 0) and the "more" footer are no articles.
			if (position < 1 || position > mArticleChannelModel.getArticles().size()) {
				return;
			}
			// 这里减一是因为前面有一个置顶帖的headerview
			ArticleItem item = mArticleChannelModel.getArticles().get(position - 1);

			// Special items open TopicsFragment as a dialog; all others open ArticleActivity with
			// the channel's ext.
			if (item.isSpecial()) {
				TopicsFragment topicsFragment = TopicsFragment.newInstance(item.getAId());
				topicsFragment.show(getFragmentManager(), null);
			} else {
				Intent intent = new Intent();
				intent.setClass(mActivity, ArticleActivity.class);
				intent.putExtra("aId", item.getAId());
				intent.putExtra("ext", mArticleChannelModel.getExt());
				startActivityForResult(intent, Const.REQUEST_NONE);
			}
		}
	};

	private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {
		@Override
		public void onHeaderRefreshing(PullToRefreshView view) {
			// The type must be set before onLoadData, which chooses its parameters from it.
			mLoadActionType = LoadActionType.HeadRefresh;
			if (mTitleBar != null) {
				mTitleBar.setTitleLoadingVisibility(true);
			}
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
			if (mTitleBar != null) {
				mTitleBar.setTitleLoadingVisibility(false);
			}
		}
	};

	@Override
	public void onTitleRefresh(TitleBar tb) {
		// Stores the bar so the load callbacks can hide its indicator, then scrolls to the top and
		// starts a header refresh.
		mTitleBar = tb;
		mTitleBar.setTitleLoadingVisibility(true);
		isPullToRefresh = true;
		mPullToRefresh.refreshFirst();
		mPullToRefresh.backToTopNRefresh();
	}


	/**
	 * Always sends one alarm, either the number of recommended articles or a no-update message,
	 * with 2000 and 0 as its last two values. When atNum is above 0, it also sends a mention alarm
	 * with delayTime 2500; tapping that alarm opens MyTagFragment.
	 */
	private void checkTotal(int totalNum, int atNum) {
		int delayTime = 2500;
		if (totalNum > 0) {
			StatusMonitor.getInstance()
					.sendAlarm("为您推荐了" + totalNum + "篇文章", null, true, 2000, 0);
		} else {
			StatusMonitor.getInstance()
					.sendAlarm("暂无更新文章", null, true, 2000, 0);
		}
		if (atNum > 0) {
			StatusMonitor.getInstance()
					.sendAlarm(atNum + " 条提到我的消息", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MyTagFragment.newInstance(0)
									.show(HotThreadsFragment.this.getFragmentManager(), "");
						}
					}, false, 0, delayTime);
		}
	}

	/**
	 * Lets the owner attach the bar before any refresh, so onRefreshFragment can show its loading
	 * indicator.
	 */
	public void setTitleBar(TitleBar titleBar) {
		mTitleBar = titleBar;
	}
}

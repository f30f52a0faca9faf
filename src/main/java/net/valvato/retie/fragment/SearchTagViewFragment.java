/*
 * Shows a full-screen dialog listing the articles of one channel, identified by cnId, with
 * pull-to-refresh, paged footer loading, pinned top articles and a subscribe button in the title
 * bar. onActivityCreated calls onLoadData, which picks cache flags and request parameters from
 * mLoadActionType and sends them through one shared ArticleChannelApi. mOnArticlesLoaded stores
 * the returned model, and refreshView pushes it into the adapter and the list header. A cached
 * model delivered through onProgressUpdate is shown first, and the network result then completes a
 * simulated refresh. onDestroy nulls the views and model and cancels the article request, which is
 * why most callbacks check these fields for null.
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
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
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
import net.valvato.retie.api.ArticleChannelApi;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.ArticleChannelModel;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.receiver.MyTagReceiver;
import net.valvato.retie.view.ArticleTopView;
import net.valvato.retie.view.LayersLayout;

public class SearchTagViewFragment extends BaseFullScreenDialogFragment {

	private ArticleTypeHotAdapter mHotThreadAdapter;
	private ArticleChannelApi mReadChannelArticlesApi;

	private PullToRefreshView mPullToRefresh;
	private ArticleChannelModel mReadChannelArticlesModel;
	/**
	 * Decides how onLoadData builds its request and how mOnArticlesLoaded merges the reply. It is
	 * set to FirstLoad in onCreateView and to HeadRefresh or FooterLoad by the pull callbacks, and
	 * it is never reset, so later loads keep the last pull mode.
	 */
	private LoadActionType mLoadActionType;
	private FrameLayout mTopThreadView;
	private LayersLayout layersLayout;
	private TitleBar titleBar;
	/**
	 * Channel id sent with every request and compared against the subscribe result.
	 */
	private int mCnId;
	private String mCnName;
	/**
	 * Server time from the first load or the last successful head refresh, sent as "dateline" on a
	 * head refresh when the list already holds articles.
	 */
	private long mDateline;
	/**
	 * Set once a cached page has been shown from onProgressUpdate, so the following FirstLoad
	 * success finishes a simulated refresh after a delay instead of redrawing at once; cleared
	 * after that.
	 */
	private boolean isPullToRefresh = false;

	private OnSubscriptionChangedListener mOnSubsChangedListener;

	public void setOnSubscriptionChangedListener(
			OnSubscriptionChangedListener l) {
		mOnSubsChangedListener = l;
	}

	final private View.OnClickListener mOnSubscribeBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doSubscribe();
			// Sets the shared SUBSCRIPTION_CHANGED flag as soon as the request is sent, before the
			// server replies.
			Config.SUBSCRIPTION_CHANGED = true;
			Tools.Statistics(mActivity, "c_tag_subscription_list");
		}
	};

	final private AsyncListener<ChannelItem> onSubscribeListener = new AsyncListener<ChannelItem>() {
		@Override
		public void onSucceed(ChannelItem result, boolean isCache) {
			dismissLoading();
			DEBUG.i("==mSitesListener onSucceed");
			// Counts as success only when the returned channel matches this page's channel; a null
			// item or a different id shows the failure toast.
			if (result != null && result.getCnId() == mCnId) {
				// titleBar is cleared in onDestroy, and this request is not cancelled there.
				if (titleBar != null) {
					// Replaces the subscribe button with a text label.
					titleBar.setRightViewText("已添加");
					titleBar.setRightViewVisible();
				}
				// 发送广播
				MyTagReceiver.sendBroadcast();
				// 本页面订阅内容已改变
				if (mOnSubsChangedListener != null) {
					mOnSubsChangedListener.onSubscriptionChanged();
				}
			} else {
				CustomToast.getInstance(mActivity).showToast("添加失败");
			}
		}

		@Override
		public void onFailed(String error) {
			dismissLoading();
			CustomToast.getInstance(mActivity).showToast("添加失败");
		}

		@Override
		public void onProgressUpdate(ChannelItem result, boolean isCache) {

		}
	};
	private AdapterView.OnItemClickListener mOnHotThreadsItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the pinned header (a single pinned article opens from its own click
			// handler) and the one after the articles the "more" footer; neither is an article row.
			if (position < 1 || position > mReadChannelArticlesModel.getArticles().size()) {
				return;
			}
			// The header view shifts list positions by one, so position 1 opens article index 0.
			Intent it = new Intent();
			it.setClass(mActivity, ArticleActivity.class);
			it.putExtra(
					"aId",
					mReadChannelArticlesModel.getArticles().get(
							position - 1).getAId());
			it.putExtra("ext", mReadChannelArticlesModel.getExt());
			startActivityForResult(it, Const.REQUEST_NONE);
		}
	};

	NetworkStateListener mNetworkStateListener = new NetworkStateListener() {
		// Throttles redraws: after one network change calls notifyDataSetChanged, further changes
		// are ignored until the runnable posted for 100 ms clears this flag.
		boolean isWifiGetViewLocked = false;

		@Override
		public void onNetworkChanged() {
			if (mHotThreadAdapter != null && mPullToRefresh != null
					&& !isWifiGetViewLocked) {
				isWifiGetViewLocked = true;
				mHotThreadAdapter.notifyDataSetChanged();
				mPullToRefresh.postDelayed(new Runnable() {
					public void run() {
						isWifiGetViewLocked = false;
					}
				}, 100);
			}
		}
	};
	@Override
	public void onDestroy() {
		// Releases the views and model, stops network-state callbacks and cancels the pending
		// article request; callbacks still in flight see these fields as null.
		mHotThreadAdapter = null;
		mPullToRefresh = null;
		mReadChannelArticlesModel = null;
		mReadChannelArticlesApi = null;
		mTopThreadView = null;
		layersLayout = null;
		titleBar = null;
		StatusMonitor.getInstance().unRegisterListener(
				StatusMonitor.NETWORK_STATE, mNetworkStateListener);
		onLoadCancelled();
		super.onDestroy();
	}

	private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {
		@Override
		public void onHeaderRefreshing(PullToRefreshView view) {
			// Pulling down reloads from the top, and pulling up requests the next page.
			mLoadActionType = LoadActionType.HeadRefresh;
			onLoadData();
		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onLoadingFinish() {

		}

		@Override
		public void onFooterLoading(PullToRefreshView view) {
			mLoadActionType = LoadActionType.FooterLoad;
			onLoadData();
		}
	};

	private ImageLoader.ImageLoaderListener onImageLoaderListener = new ImageLoader.ImageLoaderListener() {
		@Override
		public void onLoadingComplete(String imageUri, View targetView,
				Bitmap loadedImage) {
			// A loaded image is stretched to fill the thumbnail; if no bitmap arrives, the
			// existing image is centered instead.
			if (loadedImage != null) {
				((ImageView) targetView).setScaleType(ImageView.ScaleType.FIT_XY);
				((ImageView) targetView).setImageBitmap(loadedImage);
				targetView.invalidate();
			} else {
				((ImageView) targetView).setScaleType(ImageView.ScaleType.CENTER);
			}
		}
	};

	/**
	 * Stores the channel id and name in fields; onSaveInstanceState keeps only the id.
	 */
	public static SearchTagViewFragment newInstance(int cnId, String cnName) {
		SearchTagViewFragment f = new SearchTagViewFragment();
		f.mCnId = cnId;
		f.mCnName = cnName;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every new view starts from FirstLoad, so the first onLoadData shows loading and reads
		// the cache.
		mLoadActionType = LoadActionType.FirstLoad;
		RelativeLayout contentView = (RelativeLayout) inflater.inflate(
				R.layout.search_tag_fragment, null);
		layersLayout = (LayersLayout) contentView
				.findViewById(R.id.layerslayout);
		ListView mHotThreadList = (ListView) inflater.inflate(
				R.layout.article_list_view, null);
		mHotThreadList.setBackgroundResource(R.color.main_background_gray_color);
		mHotThreadList.setOnItemClickListener(mOnHotThreadsItemClick);
		// An empty FrameLayout is added once as the list header, and refreshView swaps the
		// pinned-article content inside it.
		mTopThreadView = new FrameLayout(mActivity);
		mHotThreadList.addHeaderView(mTopThreadView);
		mHotThreadAdapter = new ArticleTypeHotAdapter(mActivity, 0);

		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
		// The footer starts as no-more; refreshView enables paging once the model's current marker
		// differs from "-1".
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		mPullToRefresh.setOnRefreshListener(mOnRefresh);
		mPullToRefresh.setListView(mHotThreadList, mHotThreadAdapter);
		mPullToRefresh.setOnScrollListener(mHotThreadAdapter);
		layersLayout.addView(mPullToRefresh);

		titleBar = (TitleBar) contentView.findViewById(R.id.title_bar);
		titleBar.setTitle(mCnName);
		titleBar.setLeftBtn(R.drawable.back_btn_unselect,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		titleBar.setRightBtn(R.drawable.subscribe_btn_unselect,
				mOnSubscribeBtnClick);
		// Stays hidden until the first load reports whether the channel is already followed.
		titleBar.setRightBtnVisibility(false);
		titleBar.setTipsVisibility(false);
		mHotThreadList.setOnTouchListener(onTouchListListener);
		return contentView;
	}

	private void doSubscribe() {
		// The loading overlay stays up until onSubscribeListener dismisses it on success or
		// failure.
		showLoading(null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cnId", mCnId);
		ApiFactory.getInstance().getChannelAddApi(false, false)
				.asyncRequest(params, onSubscribeListener);
	}

	/**
	 * Builds the header for exactly one pinned article, taken from getArticlesTop().get(0);
	 * refreshView calls it only when that list has size 1. A click opens the article with
	 * startActivity, without the "ext" extra that list rows pass.
	 */
	private View getTopThreadView() {
		View convertView = LayoutInflater.from(mActivity).inflate(
				R.layout.article_top_single_item, null);
		View view = convertView.findViewById(R.id.article_top_single_item);
		TextView mTitleView = (TextView) view.findViewById(R.id.title_view);
		ArticleItem articleItem = mReadChannelArticlesModel
				.getArticlesTop().get(0);
		mTitleView.setText(articleItem.getSubject());
		ImageView mThumbView = (ImageView) view
				.findViewById(R.id.top_thumb_view);
		ImageLoader.loadImage(mActivity, articleItem.getImageUrl(),
				mThumbView, onImageLoaderListener);
		final int aId = articleItem.getAId();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mActivity, ArticleActivity.class);
				it.putExtra("aId", aId);
				startActivity(it);
			}
		});
		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Restores the channel id after re-creation, since newInstance keeps it only in a field.
		if (savedInstanceState != null) {
			mCnId = savedInstanceState.getInt("cnId");
		}
		onLoadData();
		StatusMonitor.getInstance().registerListener(
				StatusMonitor.NETWORK_STATE, mNetworkStateListener);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt("cnId", mCnId);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Pushes the current model into the adapter and does nothing while the adapter, model or pull
	 * view is null. On a footer load the header is left alone, because the merged model already
	 * carries the old pinned articles. Otherwise the header is rebuilt: one pinned article uses
	 * the single-item view, and two or more use ArticleTopView, which is also handed to
	 * layersLayout.
	 */
	private void refreshView() {
		if (mHotThreadAdapter != null && mReadChannelArticlesModel != null
				&& mPullToRefresh != null) {
			mHotThreadAdapter.setArticleList(mReadChannelArticlesModel
					.getArticles());
			if (mLoadActionType != LoadActionType.FooterLoad) {
				mTopThreadView.removeAllViews();
				if (mReadChannelArticlesModel.getArticlesTop() != null
						&& mReadChannelArticlesModel.getArticlesTop().size() > 0) {
					ArticleTopView topView = new ArticleTopView(mActivity,
							mReadChannelArticlesModel.getArticlesTop());
					if (mReadChannelArticlesModel.getArticlesTop().size() == 1) {
						mTopThreadView.addView(getTopThreadView());
					} else {
						layersLayout.setTopView(topView);
						mTopThreadView.addView(topView);
					}
				}
			}
			// A current marker of "-1" switches the footer to no-more; any other value enables
			// paging and becomes "start" on the next footer load.
			if (!mReadChannelArticlesModel.getCurrent().equals("-1")) {
				Tools.Statistics(mActivity, "c_m_hot");
				mPullToRefresh
						.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
			} else {
				mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
			}
			mHotThreadAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onLoadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cnId", mCnId);
		boolean isReadCache = false;
		boolean isCacheable = false;

		// FirstLoad reads and writes the cache, and HeadRefresh writes but does not read.
		// FooterLoad leaves both flags false, so it neither reads nor writes.
		if (mLoadActionType == LoadActionType.FirstLoad) {
			showLoading(null);
			// 如果为第一次加载，需要从缓存中取
			isReadCache = true;
			isCacheable = true;
		} else if (mLoadActionType == LoadActionType.HeadRefresh) {
			isReadCache = false;
			isCacheable = true;
			// dateline and ext are sent only when the list already has articles; refreshing an
			// empty list sends just cnId.
			if (mHotThreadAdapter != null
					&& mHotThreadAdapter.getArticleList() != null
					&& !mHotThreadAdapter.getArticleList().isEmpty()) {
				params.put("dateline", mDateline);
				params.put("ext", mReadChannelArticlesModel.getExt());
			}
			Tools.Statistics(mActivity, "c_list_refresh");
		} else if (mLoadActionType == LoadActionType.FooterLoad
				&& mReadChannelArticlesModel != null) {
			params.put("start", mReadChannelArticlesModel.getCurrent());
			params.put("ext", mReadChannelArticlesModel.getExt());
			Tools.Statistics(mActivity, "c_list_more");
		}

		// One API object is created lazily and reused, so onLoadCancelled cancels whichever
		// request is pending; its cache flags are set again for each request.
		if (mReadChannelArticlesApi == null) {
			mReadChannelArticlesApi = ApiFactory.getInstance()
					.getArticleChannelApi(isCacheable, isReadCache);
		}
		mReadChannelArticlesApi.setCacheStrategy(isCacheable, isReadCache);
		mReadChannelArticlesApi.asyncRequest(params, mOnArticlesLoaded);
	}

	@Override
	protected void onLoadCancelled() {
		if (mReadChannelArticlesApi != null)
			mReadChannelArticlesApi.cancelAsyncRequest();
	}

	private AsyncListener<ArticleChannelModel> mOnArticlesLoaded = new AsyncListener<ArticleChannelModel>() {
		@Override
		public void onSucceed(ArticleChannelModel result, boolean isCache) {
			DEBUG.i("==onArticlesLoaded onSucceed");
			// Measured before a footer merge prepends the old articles, so it counts only the new
			// page. An empty page leaves the old model and views untouched.
			int listSize = result.getArticles().size();
			if (mLoadActionType == LoadActionType.FirstLoad) {
				// 记录第一次加载的时间
				mDateline = result.getDateline();
				// 第一次加载完成去掉Loading
				dismissLoading();
				if (result.getArticles().size() == 0) {
					showEmpty(null, R.drawable.icon_loading_failed,
							R.id.fragment_base_layout);
				}
				if (titleBar != null) {
					titleBar.setRightBtnVisibility(!result.isFollowed());
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				// Footer merge example: an old model with 20 articles and a new page of 10 give a
				// result of 30, old ones first, with the old pinned list kept. The result then
				// replaces the model along with its new current marker.
				result.getArticlesTop().clear();
				result.getArticlesTop().addAll(
						mReadChannelArticlesModel.getArticlesTop());
				result.getArticles().addAll(0,
						mReadChannelArticlesModel.getArticles());
				mPullToRefresh.getMoreFinish(true, "");
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				if (mPullToRefresh != null && result != null) {
					mPullToRefresh.refreshFinish(true, "");
					// 当下拉刷新成功后，更新时间，保证上次时间记录
					mDateline = result.getDateline();
				}
			}

			if (listSize > 0) {
				mReadChannelArticlesModel = result;
				// When a cached page was shown earlier, the network result is applied only after
				// START_PULLTOREFRESH_MINTIME, together with finishing the refresh that
				// refreshFirst started.
				if (isPullToRefresh
						&& mLoadActionType == LoadActionType.FirstLoad
						&& mPullToRefresh != null) {
					// 在有更新内容的情况下(只在第一次加载数据的情况下做动画，而且只做一次)，增加一个开始刷新的动画
					mPullToRefresh.postDelayed((new Runnable() {
						public void run() {
							// 自己模拟一次完成刷新的过程
							if (mPullToRefresh != null) {
								mPullToRefresh.refreshFinish(true, "");
								refreshView();
								isPullToRefresh = false;
							}
						}
					}), Const.START_PULLTOREFRESH_MINTIME);
				} else {
					refreshView();
				}
			}
		}

		@Override
		public void onFailed(String error) {
			// On a first-load failure, the error page appears only if nothing was shown from the
			// cache. Otherwise the refresh started from the cache ends with the failure message.
			if (mLoadActionType == LoadActionType.FirstLoad) {
				dismissLoading();
				if (mPullToRefresh != null) {
					mPullToRefresh.refreshFinish(true, "");
				}
				if (mReadChannelArticlesModel == null) {
					showError();
				} else {
					if (mPullToRefresh != null) {
						mPullToRefresh.refreshFinish(false,
								getString(R.string.load_failed_toast_text));
					}
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				if (mPullToRefresh != null) {
					mPullToRefresh.getMoreFinish(false,
							getString(R.string.load_failed_toast_text));
				}
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				if (mPullToRefresh != null) {
					mPullToRefresh.refreshFinish(false,
							getString(R.string.load_failed_toast_text));
				}
			}
		}

		@Override
		public void onProgressUpdate(ArticleChannelModel result, boolean isCache) {
			// Delivers a cached model during the first load. A non-empty one is shown at once and
			// refreshFirst starts the pull animation, which onSucceed finishes because
			// isPullToRefresh is set.
			if (result.getArticles().size() > 0) {
				dismissLoading();
				mReadChannelArticlesModel = result;
				isPullToRefresh = true;
				refreshView();
				mPullToRefresh.refreshFirst();
			}
		}
	};
}

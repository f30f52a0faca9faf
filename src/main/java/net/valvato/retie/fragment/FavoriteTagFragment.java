/*
 * Shows the user's favorite articles in a pull-to-refresh list nested inside a MyTagFragment, and
 * lets the user delete entries in an edit mode. Every load goes through onLoadData, which picks
 * cache flags and paging parameters from mLoadActionType. The shared listener then replaces or
 * extends mFavoriteMyModel according to that same field, and refreshView pushes the model into the
 * adapter. setParentFragment must run before onActivityCreated or any item click, since both
 * dereference the parent. Config.FAVORITE_CHANGED is set after a deletion and cleared on each
 * successful load; while set, a first load skips the cache read.
 */
package net.valvato.retie.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.listener.OnFragmentKeyDownListener;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.adapter.ArticleTypeFavAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.api.FavoriteMyApi;
import net.valvato.retie.listener.OnFavoriteChangedListener;
import net.valvato.retie.listener.OnItemEditClickListener;
import net.valvato.retie.model.FavoriteMyModel;

public class FavoriteTagFragment extends BaseFragment implements OnFavoriteChangedListener, OnItemEditClickListener {
	private PullToRefreshView mPullToRefresh;
	private TitleBar mTitleBar;
	private FavoriteMyApi mFavoriteMyApi;
	private FavoriteMyModel mFavoriteMyModel;
	private MyTagFragment mParentFragment;
	private ArticleTypeFavAdapter mAdapter;
	private ListView mListView;
	private LoadActionType mLoadActionType;
	private View mView;
	/**
	 * True while the shared title bar shows 完成 and the adapter is in edit state; setTitleBar, the
	 * edit button and the back key all keep the two in step.
	 */
	private boolean isEdit = false;
	/**
	 * Set when onProgressUpdate has already drawn a cached list and started the header, so the
	 * next FirstLoad success knows it must close that header.
	 */
	private boolean isPullToRefresh = false;
	RelativeLayout mainContainer;

	/** 普通主题帖子列表item点击时间响应接口 */
	private AdapterView.OnItemClickListener mOnThreadItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The "more" footer is no article.
			if (mAdapter.getItem(position) == null) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(mActivity, ArticleActivity.class);
			intent.putExtra("aId",  mAdapter.getItem(position).getAId());
			// Request code 1 is matched in onActivityResult, which reloads the list when the
			// article screen returns result code 1 or 3. It is started through the parent, which
			// hands the result on: the activity never returns a nested fragment's own result.
			mParentFragment.startActivityForResult(intent, Const.REQUEST_FAV);
		}
	};

	/** 下拉刷新控件响应接口 */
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

	private AsyncListener<FavoriteMyModel> mFavoriteMyListener = new AsyncListener<FavoriteMyModel>() {

		@Override
		public void onSucceed(FavoriteMyModel result, boolean isCache) {
			boolean needRefresh = true;
			Config.FAVORITE_CHANGED = false;
			// First and click loads replace the whole list, and the container stays hidden when
			// the result has no articles.
			if (mLoadActionType == LoadActionType.FirstLoad || mLoadActionType == LoadActionType.ClickRefresh) {
				if (result.getArticles().size() == 0) {
					mainContainer.setVisibility(View.GONE);
				} else {
					mainContainer.setVisibility(View.VISIBLE);
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				// The articles already shown are put in front of the new page, so the model keeps
				// the full list; for example, 20 shown plus 20 fetched gives 40, oldest first.
				result.getArticles().addAll(0, mFavoriteMyModel.getArticles());
				mPullToRefresh.getMoreFinish(true, "");
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				mPullToRefresh.refreshFinish(true, "");
				// A head refresh that returns nothing keeps the current list and model untouched.
				if (result.getArticles().size() <= 0) {
					// 没有最新数据，不需要更新列表
					needRefresh = false;
				}
			}

			if (needRefresh) {
				mFavoriteMyModel = result;
				// After a cached list was shown, closing the header and redrawing wait
				// Const.START_PULLTOREFRESH_MINTIME milliseconds; otherwise the view is redrawn at
				// once.
				if (isPullToRefresh && mLoadActionType == LoadActionType.FirstLoad) {
					mPullToRefresh.postDelayed(new Runnable() {

						@Override
						public void run() {
							mPullToRefresh.refreshFinish(true, "");
							refreshView();
							isPullToRefresh = false;
						}
					}, Const.START_PULLTOREFRESH_MINTIME);
				} else {
					refreshView();
				}
			}

		}

		@Override
		public void onFailed(String error) {
			if (mLoadActionType == LoadActionType.FirstLoad) {
				// On a failed first load with nothing on screen, the header closes without the
				// failure text; with old data shown, it closes with the failure text.
				if (mFavoriteMyModel == null || mFavoriteMyModel.getArticles().size() == 0) {
					mPullToRefresh.refreshFinish(true, "");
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
		public void onProgressUpdate(FavoriteMyModel result, boolean isCache) {
			// Only a non-empty intermediate result is drawn. It also starts the header through
			// refreshFirst, which the final onSucceed closes later.
			if (result != null && result.getArticles() != null && result.getArticles().size() > 0) {
				mainContainer.setVisibility(View.VISIBLE);
				mFavoriteMyModel = result;
				isPullToRefresh = true;
				refreshView();
				mPullToRefresh.refreshFirst();
			}
		}
	};

	public static FavoriteTagFragment newInstance() {
		FavoriteTagFragment fragment = new FavoriteTagFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each newly built view starts from FirstLoad, so the first request may read the cache.
		mLoadActionType = LoadActionType.FirstLoad;
		mView = inflater.inflate(R.layout.favorite_fargment, null);
		mainContainer = (RelativeLayout) mView.findViewById(R.id.main_container);
		mAdapter = new ArticleTypeFavAdapter(mActivity);
		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
		mListView = (ListView) inflater.inflate(R.layout.article_list_view, null);
		mListView.setBackgroundResource(R.color.article_comment_bg_unselect);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mListView.setOnItemClickListener(mOnThreadItemClick);
		mPullToRefresh.setOnRefreshListener(mOnRefresh);
		mPullToRefresh.setListView(mListView, mAdapter);
		// The list lives inside a PullToRefreshView that is added in code to fill mainContainer.
		mainContainer.addView(mPullToRefresh, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title bar belongs to the parent and is shared; setTitleBar puts the button back to
		// 编辑 and leaves edit mode.
		setTitleBar(mParentFragment.getTitleBar());
		mParentFragment.setTitleBarStatus();
	}

	@Override
	public void onRefreshFragment() {
		mLoadActionType = LoadActionType.FirstLoad;
		// A request is made only when nothing is loaded or favorites changed. The container stays
		// hidden until onSucceed decides whether to show it. Otherwise the existing model is
		// redrawn without any request.
		if (mFavoriteMyModel == null || mFavoriteMyModel.getArticles().size() == 0 || Config.FAVORITE_CHANGED) {
			mainContainer.setVisibility(View.GONE);
			onLoadData();
		} else {
			mainContainer.setVisibility(View.VISIBLE);
			refreshView();
		}
		super.onRefreshFragment();
	}

	public void setTitleBar(TitleBar titleBar) {
		mTitleBar = titleBar;
		titleBar.setRightView("编辑", mOnEditBtnClick);
		isEdit = false;
	}

	public void setParentFragment(MyTagFragment parentFragment) {
		this.mParentFragment = parentFragment;
		setTitleBar(mParentFragment.getTitleBar());
		this.mTitleBar.setLeftViewVisibility(false);
	}

	@Override
	public void onResume() {
		// The back handler is registered on the parent on every resume. Both steps run: first a
		// shown loading view is dismissed and its request cancelled, then edit mode is left. The
		// key counts as handled if either step acted.
		if (mParentFragment != null && mParentFragment instanceof MyTagFragment) {
			mParentFragment.setOnFragmentKeyDownListener(new OnFragmentKeyDownListener() {

				@Override
				public boolean onBackKeyDown() {
					boolean isFinished = false;
					if (mLoading != null && mLoading.isShown()) {
						mLoading.dismissLoading();
						onLoadCancelled();
						isFinished = true;
					}
					if (onFragmentBackKeyDown()) {
						isFinished = true;
					}
					return isFinished;
				}
			});
		}
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Const.REQUEST_FAV && (resultCode == Const.RESULT_FAV_CHANGED || resultCode == Const.RESULT_FAV_SUB_CHANGED)) {
			// 退出帖子详情
			onFavoriteChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		onLoadCancelled();
		mFavoriteMyListener = null;
		mFavoriteMyModel = null;
		mParentFragment = null;
		super.onDestroy();
	}

	@Override
	protected void onLoadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		boolean cacheable = false;
		boolean readable = false;
		// FirstLoad writes the cache and reads it unless favorites changed. Head and click
		// refreshes write the cache but never read it. FooterLoad does neither and sends start and
		// ext from the last model to request the next page.
		if (mLoadActionType == LoadActionType.FirstLoad) {
			cacheable = true;
			if (Config.FAVORITE_CHANGED) {
				readable = false;
			} else {
				readable = true;
			}
		} else if (mLoadActionType == LoadActionType.HeadRefresh || mLoadActionType == LoadActionType.ClickRefresh) {
			cacheable = true;
			readable = false;
		} else if (mLoadActionType == LoadActionType.FooterLoad && mFavoriteMyModel != null) {
			params.put("start", mFavoriteMyModel.getCurrent());
			params.put("ext", mFavoriteMyModel.getExt());
		}
		// The API object is created once, with the flags of the first call. setCacheStrategy then
		// applies the current flags on every request.
		if (mFavoriteMyApi == null) {
			mFavoriteMyApi = ApiFactory.getInstance().getFavoriteMyApi(cacheable, readable);
		}
		mFavoriteMyApi.setCacheStrategy(cacheable, readable);
		mFavoriteMyApi.asyncRequest(params, mFavoriteMyListener);
	}

	@Override
	protected void onLoadCancelled() {
		if (mFavoriteMyApi != null) {
			mFavoriteMyApi.cancelAsyncRequest();
		}
	}

	private void refreshView() {
		if (mAdapter != null && mFavoriteMyModel != null) {
			mAdapter.setArticleList(mFavoriteMyModel.getArticles());
			// getCurrent is parsed as an int, and a positive value means more pages exist: "20"
			// shows the have-more footer and "0" shows no-more. A non-numeric value throws
			// NumberFormatException.
			if (Integer.parseInt(mFavoriteMyModel.getCurrent()) > 0) {
				// The have-more mode is set only when the more footer is not already showing.
				if (!mPullToRefresh.isMoreShown()) {
					mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
				}
			} else {
				mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFavoriteChanged() {
		mLoadActionType = LoadActionType.FirstLoad;
		onLoadData();
	}

	private View.OnClickListener mOnEditBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles edit mode. The item delete listener is attached on entering edit mode, and
			// both branches redraw the rows.
			if (isEdit) {
				mTitleBar.setRightViewText("编辑");
				isEdit = false;
				mAdapter.setEditState(isEdit);
			} else {
				mTitleBar.setRightViewText("完成");
				isEdit = true;
				mAdapter.setEditState(isEdit);
				mAdapter.setOnItemEditClickListener(FavoriteTagFragment.this);
			}
			mAdapter.notifyDataSetChanged();

		}
	};

	@Override
	public void onItemEditClick(int position) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("aId", mAdapter.getArticleList().get(position).getAId());
		// The delete request is handed to ApiTrustee with no listener, and the row is removed
		// locally right away instead of after a server reply.
		ApiTrustee.getInstance().execute(ApiFactory.getInstance().getFavoriteDelApi(false, false), params, null,"favorite");
		mAdapter.getArticleList().remove(position);
		mAdapter.notifyDataSetChanged();
		// Marks favorites as changed so the next FirstLoad skips the cache read.
		Config.FAVORITE_CHANGED = true;
		// When the last row is removed, ClickRefresh makes the next successful load replace the
		// list and set the container's visibility, and the title bar leaves edit mode.
		if (mAdapter.getArticleList().size() == 0) {
			mLoadActionType = LoadActionType.ClickRefresh;
			mainContainer.setVisibility(View.GONE);
			mTitleBar.setRightViewText("编辑");
			isEdit = false;
		}

	}

	@Override
	protected boolean onFragmentBackKeyDown() {
		// 处理消息编辑状态被取消
		boolean isFinished = false;
		// Back is consumed only in edit mode, where it returns the button and rows to normal.
		if (isEdit) {
			mTitleBar.setRightViewText("编辑");
			isEdit = false;
			mAdapter.setEditState(isEdit);
			mAdapter.notifyDataSetChanged();
			isFinished = true;
		}
		return isFinished;
	}
}

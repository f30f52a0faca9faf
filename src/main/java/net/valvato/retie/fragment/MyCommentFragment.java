/*
 * Shows the user's own comments in a pull-to-refresh list and opens the article's comment dialog
 * when a row is tapped. onRefreshFragment either loads through onLoadData or redraws the held
 * model. Pull gestures set mLoadActionType, and the listener reads that field to replace, append
 * to or keep the list. Here ext is sent only with footer loads and is taken from the held model;
 * mExt is updated on each success and passed only to MoreCommentFragment. An early result from
 * onProgressUpdate is drawn at once, and the final FirstLoad result after a minimum delay.
 */
package net.valvato.retie.fragment;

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
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.adapter.MyCommentListAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.MyCommentApi;
import net.valvato.retie.model.MyCommentsModel;
import net.valvato.retie.model.submodel.CommentItem;

/**
 * 我的评论 Fragment
 */
public class MyCommentFragment extends BaseFragment {

	/**
	 * Written before every onLoadData call and read by the listener when the response arrives; a
	 * newer gesture overrides how an older response is handled.
	 */
	private BaseFragment.LoadActionType mLoadActionType;
	private PullToRefreshView mPullToRefresh;
	private MyCommentListAdapter mMyCommentListAdapter;
	private MyCommentsModel mMyCommentsModel;
	private MyCommentApi mMyCommentApi;
	private boolean isPullToRefresh = false;
	/**
	 * Updated on every successful response and used only when opening MoreCommentFragment, not in
	 * requests.
	 */
	private String mExt;
	private RelativeLayout mMyCommentContainer;

	public static MyCommentFragment newInstance() {
		MyCommentFragment fragment = new MyCommentFragment();
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLoadActionType = LoadActionType.FirstLoad;
		View view = inflater.inflate(R.layout.my_comment_fragment, null);
		ListView mListView = (ListView) inflater.inflate(
				R.layout.my_comment_listview, null);
		mListView.setBackgroundResource(R.color.main_background_gray_color);
		mMyCommentListAdapter = new MyCommentListAdapter(mActivity);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mMyCommentContainer = (RelativeLayout) view
				.findViewById(R.id.my_comment_container);

		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		mPullToRefresh.setOnRefreshListener(mOnRefresh);
		mPullToRefresh.setListView(mListView, mMyCommentListAdapter);

		mMyCommentContainer.addView(mPullToRefresh, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return view;
	}

	public void onRefreshFragment() {
		mLoadActionType = LoadActionType.FirstLoad;
		// A request is made only when nothing is held, the list is empty or
		// Config.FAVORITE_CHANGED is set; otherwise the held model is redrawn.
		if (mMyCommentsModel == null
				|| mMyCommentsModel.getComments().size() == 0
				|| Config.FAVORITE_CHANGED) {
			mMyCommentContainer.setVisibility(View.GONE);
			onLoadData();
		} else {
			mMyCommentContainer.setVisibility(View.VISIBLE);
			refreshView();
		}
		super.onRefreshFragment();
	}

	@Override
	protected void onLoadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		boolean isCacheable = false;
		boolean isReadable = false;
		// FirstLoad reads and writes the cache, HeadRefresh writes only, FooterLoad uses neither
		// and sends "start" and "ext" from the held model; the other types send empty params.
		if (mLoadActionType == LoadActionType.FirstLoad) {
			isCacheable = true;
			isReadable = true;
		} else if (mLoadActionType == LoadActionType.HeadRefresh) {
			isCacheable = true;
			isReadable = false;
		} else if (mLoadActionType == LoadActionType.FooterLoad) {
			if (mMyCommentsModel != null) {
				params.put("start", mMyCommentsModel.getCurrent());
				params.put("ext", mMyCommentsModel.getExt());
			}
		}
		// Built once with the first call's flags, so setCacheStrategy reapplies the flags each
		// time.
		if (null == mMyCommentApi) {
			mMyCommentApi = ApiFactory.getInstance().getMyCommentApi(
					isCacheable, isReadable);
		}
		mMyCommentApi.setCacheStrategy(isCacheable, isReadable);
		mMyCommentApi.asyncRequest(params, mMyCommentListener);
	}

	@Override
	protected void onLoadCancelled() {
		if (mMyCommentApi != null) {
			mMyCommentApi.cancelAsyncRequest();
		}
	}

	private void refreshView() {
			// There is no null check here, so callers call refreshView only after the adapter and
			// model are set. current must parse as an int: "15" turns on the "more" footer unless
			// it is already shown, and "0" turns it off.
			mMyCommentListAdapter.setCommentList(mMyCommentsModel.getComments());
			if (Integer.parseInt(mMyCommentsModel.getCurrent()) > 0) {
				if (!mPullToRefresh.isMoreShown()) {
					mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
				}
			} else {
				mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
			}
			mMyCommentListAdapter.notifyDataSetChanged();
	}

	/** 我的评论 接口监听器 */
	private AsyncListener<MyCommentsModel> mMyCommentListener = new AsyncListener<MyCommentsModel>() {

		public void onSucceed(MyCommentsModel result, boolean isCacheData) {
			boolean needRefresh = true;
			// Read before the branches, so even a HeadRefresh with no items updates mExt.
			mExt = result.getExt();
			if (mLoadActionType == LoadActionType.FirstLoad
					|| mLoadActionType == LoadActionType.ClickRefresh) {
				if (result.getComments().size() == 0) {
					mMyCommentContainer.setVisibility(View.GONE);
				} else {
					mMyCommentContainer.setVisibility(View.VISIBLE);
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				// The held items go in front of the new page, so the model keeps the whole list:
				// 10 held plus 10 new gives 20.
				result.getComments().addAll(0,
						mMyCommentsModel.getComments());
				mPullToRefresh.getMoreFinish(true, "");
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				mPullToRefresh.refreshFinish(true, "");
				// An empty HeadRefresh keeps the held list on screen.
				if (result.getComments().size() <= 0) {
					needRefresh = false;
				}
			}
			if (needRefresh) {
				mMyCommentsModel = result;
				// If early data was drawn and the header opened through refreshFirst, closing the
				// header and redrawing wait START_PULLTOREFRESH_MINTIME.
				if (isPullToRefresh
						&& mLoadActionType == LoadActionType.FirstLoad) {
					mPullToRefresh.postDelayed(new Runnable() {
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

		public void onFailed(String errMsg) {
			// A failed FirstLoad closes the header without a message when nothing is shown and
			// with the failure text otherwise; footer and header failures also show the text.
			if (mLoadActionType == LoadActionType.FirstLoad) {
				if (mMyCommentsModel == null
						|| mMyCommentsModel.getComments().size() == 0) {
					mPullToRefresh.refreshFinish(true, "");
				} else {
					mPullToRefresh.refreshFinish(false,
							getString(R.string.load_failed_toast_text));
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				mPullToRefresh.getMoreFinish(false,
						getString(R.string.load_failed_toast_text));
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				mPullToRefresh.refreshFinish(false,
						getString(R.string.load_failed_toast_text));
			}
		}

		public void onProgressUpdate(MyCommentsModel result,
				boolean isCacheData) {
			// Only a non-empty early result replaces the model. It sets isPullToRefresh so that
			// onSucceed delays its FirstLoad redraw.
			if (result != null && result.getComments() != null
					&& result.getComments().size() > 0) {
				mMyCommentContainer.setVisibility(View.VISIBLE);
				mMyCommentsModel = result;
				isPullToRefresh = true;
				refreshView();
				mPullToRefresh.refreshFirst();
			}
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			CommentItem item = mMyCommentListAdapter.getItem(position);
			if (item != null) {
				// Opens the article's comment dialog with a count of 0 and the latest ext, shown
				// on the activity's support fragment manager with an empty tag.
				MoreCommentFragment fragment = MoreCommentFragment
						.newInstance(item.getAId(), 0, mExt);
				fragment.setIsFromList();
				fragment.show(mActivity.getSupportFragmentManager(), "");
			}
		}
	};
	
	/**
	 * A header pull loads as HeadRefresh and a footer pull as FooterLoad through onLoadData;
	 * cancel and finish do nothing.
	 */
	private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {

		public void onHeaderRefreshing(PullToRefreshView view) {
			mLoadActionType = LoadActionType.HeadRefresh;
			onLoadData();
		}

		public void onFooterLoading(PullToRefreshView view) {
			mLoadActionType = LoadActionType.FooterLoad;
			onLoadData();
		}

		public void onCancel() {

		}

		public void onLoadingFinish() {

		}
	};
}

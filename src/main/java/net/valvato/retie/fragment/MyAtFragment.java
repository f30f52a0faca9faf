/*
 * Shows the list of comments in which the user was mentioned, inside a pull-to-refresh list, and
 * opens a reply dialog when an item is tapped. onRefreshFragment either loads through onLoadData
 * or redraws the model it already holds. Pull gestures set mLoadActionType and call onLoadData,
 * and the listener reads that same field when the response arrives to decide whether to replace
 * the list, append to it or keep it. The ext value from each successful response is kept in mExt,
 * sent with the next request and handed to the reply dialog. An early result passed to
 * onProgressUpdate is drawn at once, and the final FirstLoad result is drawn after a minimum
 * delay.
 */
package net.valvato.retie.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.adapter.MyCommentListAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.MyAtApi;
import net.valvato.retie.model.MyCommentsModel;
import net.valvato.retie.model.submodel.CommentItem;

/**
 * 我的@ Fragment
 */
public class MyAtFragment extends BaseFragment {

	/**
	 * Set before every onLoadData call and read again by the listener callbacks, so a second
	 * gesture before a response arrives changes how that response is handled.
	 */
	private BaseFragment.LoadActionType mLoadActionType;
	private PullToRefreshView mPullToRefresh;
	private MyCommentListAdapter mMyCommentListAdapter;
	private MyCommentsModel mMyCommentsModel;
	private MyAtApi mMyAtApi;
	/**
	 * True only between an onProgressUpdate that drew early data and the delayed redraw of the
	 * final FirstLoad result.
	 */
	private boolean isPullToRefresh = false;
	/**
	 * Replaced by the ext of each successful response and sent as "ext" on every request, with
	 * null sent as an empty string.
	 */
	private String mExt;
	private RelativeLayout mMyCommentContainer;

	public static MyAtFragment newInstance() {
		MyAtFragment fragment = new MyAtFragment();
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each new view starts in FirstLoad, so the first load made through onRefreshFragment both
		// reads and writes the cache.
		mLoadActionType = LoadActionType.FirstLoad;
		View view = inflater.inflate(R.layout.my_comment_fragment, null);
		final TextView mInfoText = (TextView) view.findViewById(R.id.info_text);
		mInfoText.setText(getResources().getString(R.string.myat_empty_text));
		((ImageView) view.findViewById(R.id.info_icon))
				.setImageResource(R.drawable.no_at);
		// The list is not placed in the layout directly; PullToRefreshView wraps it below and is
		// added to the container.
		ListView mListView = (ListView) inflater.inflate(
				R.layout.my_comment_listview, null);
		mListView.setBackgroundResource(R.color.main_background_gray_color);
		mMyCommentListAdapter = new MyCommentListAdapter(mActivity);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mMyCommentContainer = (RelativeLayout) view
				.findViewById(R.id.my_comment_container);

		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
		// The footer starts with no "more" state; refreshView switches it on once a response
		// reports a current position above zero.
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		mPullToRefresh.setOnRefreshListener(mOnRefresh);
		mPullToRefresh.setListView(mListView, mMyCommentListAdapter);

		mMyCommentContainer.addView(mPullToRefresh, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return view;
	}

	public void onRefreshFragment() {
		mLoadActionType = LoadActionType.FirstLoad;
		// A request is made only when nothing is held, the held list is empty or
		// Config.FAVORITE_CHANGED is set; otherwise the held model is redrawn. The container stays
		// hidden until onSucceed sees whether there are items.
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

	protected void onLoadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		boolean isCacheable = false;
		boolean isReadable = false;
		// FirstLoad passes cacheable and readable as true, HeadRefresh passes cacheable only,
		// FooterLoad passes both as false and adds "start" from the held model; any other type,
		// such as ClickRefresh, passes both as false with no "start".
		if (mLoadActionType == LoadActionType.FirstLoad) {
			isCacheable = true;
			isReadable = true;
		} else if (mLoadActionType == LoadActionType.HeadRefresh) {
			isCacheable = true;
			isReadable = false;
		} else if (mLoadActionType == LoadActionType.FooterLoad) {
			if (mMyCommentsModel != null) {
				params.put("start", mMyCommentsModel.getCurrent());
			}
		}
		params.put("ext", mExt == null ? "" : mExt);
		// The API object is built once with the first call's flags, so setCacheStrategy below
		// reapplies the flags on every call.
		if (null == mMyAtApi) {
			mMyAtApi = ApiFactory.getInstance().getMyAtApi(isCacheable,
					isReadable);
		}
		mMyAtApi.setCacheStrategy(isCacheable, isReadable);
		mMyAtApi.asyncRequest(params, mMyAtListener);
	}

	protected void onLoadCancelled() {
		if (mMyAtApi != null) {
			mMyAtApi.cancelAsyncRequest();
		}
	}

	public void setExt(String ext) {
		this.mExt = ext;
	}

	private void refreshView() {
		if (mMyCommentListAdapter == null || mMyCommentsModel == null)
			return;
		mMyCommentListAdapter.setCommentList(mMyCommentsModel.getComments());
		// current is parsed as an int, so a non-numeric value throws NumberFormatException. For
		// example "20" turns on the "more" footer unless it is already shown, and "0" turns it
		// off.
		if (Integer.parseInt(mMyCommentsModel.getCurrent()) > 0) {
			if (!mPullToRefresh.isMoreShown()) {
				mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
			}
		} else {
			mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		}
		mMyCommentListAdapter.notifyDataSetChanged();
	}

	/** 我的@ 接口监听器 */
	private AsyncListener<MyCommentsModel> mMyAtListener = new AsyncListener<MyCommentsModel>() {

		// needRefresh stays true except when a HeadRefresh returns no items; then the held list is
		// kept as it was.
		public void onSucceed(MyCommentsModel result, boolean isCacheData) {
			boolean needRefresh = true;
			if (mLoadActionType == LoadActionType.FirstLoad
					|| mLoadActionType == LoadActionType.ClickRefresh) {
				if (result.getComments().size() == 0) {
					mMyCommentContainer.setVisibility(View.GONE);
				} else {
					mMyCommentContainer.setVisibility(View.VISIBLE);
				}
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				// Older items are put in front of the new page, so the result holds the whole
				// list: 20 held plus 20 new gives 40 rows.
				result.getComments().addAll(0,
						mMyCommentsModel.getComments());
				mPullToRefresh.getMoreFinish(true, "");
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				mPullToRefresh.refreshFinish(true, "");
				if (result.getComments().size() <= 0) {
					needRefresh = false;
				}
			}
			// ext is stored even when needRefresh is false.
			setExt(result.getExt());
			if (needRefresh) {
				mMyCommentsModel = result;
				// When onProgressUpdate has already drawn early data and opened the header through
				// refreshFirst, the header is closed and the list redrawn only after
				// START_PULLTOREFRESH_MINTIME.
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
			// A failed FirstLoad with nothing on screen closes the header without a message; with
			// data on screen it closes the header with the failure text. A failed ClickRefresh
			// matches none of these branches.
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
			// Only a non-empty early result is drawn. It becomes the model, and the flag makes the
			// following FirstLoad onSucceed delay its redraw.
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

		// Created again on every click that hits an item, so a reply goes to that item's article.
		private MyAtInputFragment fragment;

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Rows are looked up through the adapter by position, and a null item opens nothing.
			CommentItem item = mMyCommentListAdapter.getItem(position);
			if (item != null) {
				fragment = MyAtInputFragment.newInstance(item.getAId(), 0);
				fragment.setCommentItem(item);
				// The dialog gets the ext from the latest successful response.
				fragment.setExt(mExt);
				// Shown through the child fragment manager, so the dialog belongs to this
				// fragment.
				fragment.show(getChildFragmentManager(),MyAtInputFragment.class.getName());
			}
		}
	};
	
	/**
	 * A header pull loads as HeadRefresh and a footer pull as FooterLoad, both through onLoadData.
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

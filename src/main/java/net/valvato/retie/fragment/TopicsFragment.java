/*
 * Shows a full-screen dialog that lists the articles of one topic. The articles come from
 * ArticleTopicApi and are shown in an expandable list wrapped in a pull-to-refresh view. Each load
 * first sets mLoadActionType (FirstLoad on activity creation, HeadRefresh on pull or after
 * posting, FooterLoad at the footer) and then calls onLoadData, which builds params and cache
 * flags from that type. onTopicsLoaded reads the same field to decide how to merge the result and
 * how to finish the header or footer. The last good response is kept in mReadTopicArticlesModel,
 * and refreshView pushes it to the title bar and the adapter.
 */
package net.valvato.retie.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.PullToRefreshExpandableListView;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.activity.PostThreadActivity;
import net.valvato.retie.adapter.TopicsAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ArticleTopicApi;
import net.valvato.retie.model.ArticleTopicModel;
import net.valvato.retie.model.TopicArticlesModel;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.retie.view.LayersLayout;

public class TopicsFragment extends BaseFullScreenDialogFragment implements TitleBar.OnTitleRefreshListener {

	/**
	 * Used as the request code when opening the posting screen, and compared with the result code
	 * in onActivityResult.
	 */
	private static final int POST_THREAD_SUCCESS = 3;
	private LayersLayout layersLayout;
	private TitleBar mTitleBar;
	/**
	 * Set only by newInstance and sent as "tId" with every request.
	 */
	private int mTId;
	private ExpandableListView mTopicsListView;
	private TopicsAdapter mTopicsAdapter;
	private PullToRefreshExpandableListView mPullToRefresh;
	/**
	 * The callbacks read this when the response arrives, not when the request was made, so it must
	 * be set before each onLoadData call.
	 */
	protected LoadActionType mLoadActionType;
	/**
	 * True when the refresh header was shown from code (a progress update or a title tap), so a
	 * FirstLoad success is shown after a delay; it is reset in the delayed runnable.
	 */
	private boolean isPullToRefresh = false;
	private ArticleTopicApi mReadTopicArticlesApi;
	/**
	 * Null until a result with articles arrives, and cleared again in onDestroy.
	 */
	private ArticleTopicModel mReadTopicArticlesModel;
	private AsyncListener<ArticleTopicModel> onTopicsLoaded = new AsyncListener<ArticleTopicModel>() {

		@Override
		public void onSucceed(ArticleTopicModel result, boolean isCache) {
			dismissLoading();
			// Only the first topic's article list is checked and merged. A result without it shows
			// the empty view on a first load and is ignored otherwise.
			if (result.getTopics() != null && !result.getTopics().isEmpty() && result.getTopics().get(0).getArticles() != null) {
				// Taken before the merge, so it counts only the newly returned page.
				int resultSize = result.getTopics().get(0).getArticles().size();
				if (mLoadActionType == LoadActionType.FooterLoad) {
					// Old articles are prepended so the new model holds all pages. For example, 20
					// shown plus 20 returned gives 40 in order, with the new model's current and
					// ext replacing the old ones.
					result.getTopics().get(0).getArticles().addAll(0, mReadTopicArticlesModel.getTopics().get(0).getArticles());
					mPullToRefresh.getMoreFinish(true, "");
				}
				if (resultSize > 0) {
					mReadTopicArticlesModel = result;
					if (mLoadActionType == LoadActionType.FooterLoad) {
						refreshView();
					} else {
						int refreshDelay = 0;
						// A zero delay is used for head refreshes, footer loads, and first loads
						// whose header was not shown from code.
						if (isPullToRefresh && mLoadActionType == LoadActionType.FirstLoad) {
							refreshDelay = Const.START_PULLTOREFRESH_MINTIME;
						}
						mPullToRefresh.postDelayed(new Runnable() {

							@Override
							public void run() {
								// The fragment may be destroyed during the delay.
								if (mTopicsAdapter == null) {
									return;
								}
								mPullToRefresh.refreshFinish(true, "");
								refreshView();
								isPullToRefresh = false;
							}
						}, refreshDelay);
					}
				} else {
					showEmpty();
				}
			} else if(mLoadActionType == LoadActionType.FirstLoad){
				showEmpty();
			}
		}

		@Override
		public void onProgressUpdate(ArticleTopicModel result, boolean isCache) {
			if (result.getTopics().get(0).getArticles().size() > 0) { // show the interim result while the request goes on
				dismissLoading();
				mReadTopicArticlesModel = result;
				// Set before refreshFirst so that the final onSucceed delays finishing the header.
				isPullToRefresh = true;
				refreshView();
				mPullToRefresh.refreshFirst();
			}
		}

		@Override
		public void onFailed(String error) {
			// A failed first load shows the error view only if nothing has been shown yet.
			// Otherwise it keeps the interim list and reports through the header message.
			if (mLoadActionType == LoadActionType.FirstLoad) {
				dismissLoading();
				mPullToRefresh.refreshFinish(true, "");
				if (mReadTopicArticlesModel == null) {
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

	};
	private final View.OnClickListener mOnSendBtnClicked = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mActivity, PostThreadActivity.class);
			// Uses the tid from the loaded model. The button is only installed by refreshView,
			// which runs after a model exists.
			intent.putExtra("tid", mReadTopicArticlesModel.getTid());
			startActivityForResult(intent, POST_THREAD_SUCCESS);
		}
	};
	private ExpandableListView.OnChildClickListener mOnArticleItemClick = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The article id is passed along with the ext of the currently shown model.
			ArticleItem item = mTopicsAdapter.getChild(groupPosition, childPosition);
			Intent intent = new Intent();
			intent.setClass(mActivity, ArticleActivity.class);
			intent.putExtra("aId", item.getAId());
			intent.putExtra("ext", mReadTopicArticlesModel.getExt());
			startActivityForResult(intent, Const.REQUEST_NONE);
			// Returning true marks the click as handled.
			return true;
		}
	};
	private View.OnClickListener mOnBackBtnClick = new View.OnClickListener() {

		public void onClick(View v) {
			dismiss();
		}
	};
	private PullToRefreshExpandableListView.OnRefreshListener mOnRefresh = new PullToRefreshExpandableListView.OnRefreshListener() {

		public void onHeaderRefreshing(PullToRefreshExpandableListView pullToRefreshView) {
			// The type is set before onLoadData because it selects the params and cache flags.
			mLoadActionType = LoadActionType.HeadRefresh;
			if (mTitleBar != null) {
				mTitleBar.setTitleLoadingVisibility(true);
			}
			onLoadData();
		}

		public void onFooterLoading(PullToRefreshExpandableListView pullToRefreshView) {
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

	public void onAttach(Activity activity) {
		// The style is set before super.onAttach so it is in place before the dialog is created.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light);
		super.onAttach(activity);
	}

	public static TopicsFragment newInstance(int tId) {
		TopicsFragment fragment = new TopicsFragment();
		// Stored directly in the field rather than in an arguments Bundle.
		fragment.mTId = tId;
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.topics_fragment, null);
		mTitleBar = (TitleBar) view.findViewById(R.id.title_bar);
		mTitleBar.setTitle("\u4eca\u65e5\u70ed\u5e16");
		mTitleBar.setLeftBtn(R.drawable.back_btn_selector, mOnBackBtnClick);
		mTitleBar.setOnTitleRefreshListener(this);
		layersLayout = (LayersLayout) view.findViewById(R.id.layerslayout);
		// The list is inflated separately and handed to the pull-to-refresh view. That view is
		// added to layersLayout and stays hidden until refreshView makes it visible.
		mTopicsListView = (ExpandableListView) inflater.inflate(R.layout.expandable_listview, null);
		mTopicsListView.setBackgroundResource(R.color.main_background_gray_color);
		mTopicsListView.setOnChildClickListener(mOnArticleItemClick);
		mTopicsAdapter = new TopicsAdapter(mActivity);
		mPullToRefresh = new PullToRefreshExpandableListView(mActivity);
		mPullToRefresh.setHeaderMode(PullToRefreshExpandableListView.HEADER_MODE_NEED_REFRESH);
		mPullToRefresh.setFooterMode(PullToRefreshExpandableListView.FOOTER_MODE_NO_MORE);
		mPullToRefresh.setOnRefreshListener(mOnRefresh);
		mPullToRefresh.setListView(mTopicsListView, mTopicsAdapter, true);
		// The adapter also serves as the scroll listener.
		mPullToRefresh.setOnScrollListener(mTopicsAdapter);
		mPullToRefresh.setVisibility(View.GONE);
		layersLayout.addView(mPullToRefresh);
		mTopicsListView.setOnTouchListener(onTouchListListener);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load shows the loading view and both reads and writes the cache.
		mLoadActionType = LoadActionType.FirstLoad;
		onLoadData();
	}

	public void onDestroy() {
		// Clearing the adapter makes a pending delayed refresh return early.
		mReadTopicArticlesModel = null;
		mReadTopicArticlesApi = null;
		mTopicsAdapter = null;
		super.onDestroy();
	}

	public void onDetach() {
		super.onDetach();

	}

	protected void onLoadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tId", mTId);
		// FirstLoad reads and writes the cache, HeadRefresh only writes it, and FooterLoad does
		// neither.
		boolean cacheable = false;
		boolean readable = false;
		if (mLoadActionType == LoadActionType.FirstLoad) {
			showLoading(null);
			cacheable = true;
			readable = true;
		} else if (mLoadActionType == LoadActionType.HeadRefresh) {
			cacheable = true;
			readable = false;
			// ext comes from an earlier load; after a failed first load there is none to send.
			if (mReadTopicArticlesModel != null) {
				params.put("ext", mReadTopicArticlesModel.getExt());
			}
			Tools.Statistics(mActivity, "c_list_refresh");
		} else if (mLoadActionType == LoadActionType.FooterLoad && mReadTopicArticlesModel != null) {
			params.put("start", mReadTopicArticlesModel.getCurrent());
			params.put("ext", mReadTopicArticlesModel.getExt());
			Tools.Statistics(mActivity, "c_list_more");
		}
		// The API object is created once and reused. Its cache flags are reapplied on every call
		// because the constructor arguments reflect only the first load.
		if (mReadTopicArticlesApi == null) {
			mReadTopicArticlesApi = ApiFactory.getInstance().getArticleTopicApi(cacheable, readable);
		}
		mReadTopicArticlesApi.setCacheStrategy(cacheable, readable);
		mReadTopicArticlesApi.asyncRequest(params, onTopicsLoaded);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This checks resultCode, not requestCode, so the posting screen must return
		// POST_THREAD_SUCCESS as its result for the list to refresh.
		if (resultCode == POST_THREAD_SUCCESS) {
			mLoadActionType = LoadActionType.HeadRefresh;
			if (mTitleBar != null) {
				mTitleBar.setTitleLoadingVisibility(true);
			}
			onLoadData();
		}
	}

	private void refreshView() {
		// An empty title leaves the current title unchanged.
		String titleName = mReadTopicArticlesModel.getTitleName();
		if (!"".equals(titleName)) {
			mTitleBar.setTitle(titleName);
		}
		if (mReadTopicArticlesModel.getAllowPosted()) {
			mTitleBar.setRightView("\u53d1\u5e16", mOnSendBtnClicked);
		} else {
			mTitleBar.setRightBtnVisibility(false);
		}
		mPullToRefresh.setVisibility(View.VISIBLE);
		mTopicsAdapter.setArticleTopicModel(mReadTopicArticlesModel);
		// Every group is expanded so its articles show without tapping the group header.
		for (int i = 0; i < mTopicsAdapter.getGroupCount(); i++) {
			mTopicsListView.expandGroup(i);
		}

		// "-1" marks that there are no more pages
		if (!mReadTopicArticlesModel.getCurrent().equals("-1")) {
			Tools.Statistics(mActivity, "c_m_hot");
			// The footer offers more loading only while another page exists.
			mPullToRefresh.setFooterMode(PullToRefreshExpandableListView.FOOTER_MODE_HAVE_MORE);
		} else {
			mPullToRefresh.setFooterMode(PullToRefreshExpandableListView.FOOTER_MODE_NO_MORE);
		}
		mTopicsAdapter.notifyDataSetChanged();
	}

	protected void onLoadCancelled() {

	}

	@Override
	public void onTitleRefresh(TitleBar titleBar) {
		// The flag is set before refreshFirst so that a FirstLoad success delays finishing the
		// header; the list is then scrolled to the top and refreshed.
		mTitleBar.setTitleLoadingVisibility(true);
		isPullToRefresh = true;
		mPullToRefresh.refreshFirst();
		mPullToRefresh.backToTopNRefresh();
	}

}

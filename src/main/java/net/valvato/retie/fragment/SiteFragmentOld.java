/*
 * Shows one site's articles in a full-screen dialog, loaded page by page from a site-articles API,
 * with pull-down refresh, pull-up paging and a title-bar subscribe button. Callers set the site
 * id, name and ext before the view is created, and onActivityCreated either starts the first
 * request or rebuilds the list from a model it already holds. mLoadActionType is shared state:
 * each trigger sets it before onLoadData, and the response listener branches on it and then resets
 * it to FirstLoad. Each response's ext replaces mExt, which the next request, the subscribe call
 * and the opened article screen all send. Subscription changes, from this screen's button or from
 * an article screen's result, are passed on to the registered listener.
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

public class SiteFragmentOld extends BaseFullScreenDialogFragment implements OnSubscriptionChangedListener {

    /**
     * Status codes for updateSubscribeStatus; only SUBSCRIBED and UNSUBSCRIBED change the title
     * bar, and PAGESIZE is sent as the request's "count".
     */
    private final int PROCESSING = 0;
    private final int SUBSCRIBED = 1;
    private final int UNSUBSCRIBED = 2;
    private final int PAGESIZE = 10;

    private int mSiteId = 0;
    private String mSiteName = "";
    /**
     * Starts empty and is overwritten by the ext of every successful response, even an empty one,
     * so each later request carries the latest value.
     */
    private String mExt = "";
    /**
     * Set by the subscribe button and by onSubscriptionChanged; dismiss reads it to decide whether
     * to notify the listener.
     */
    private boolean isSubscriptionChanged = false;

    private TitleBar mTitleBar;
    private ArticleTypeHotAdapter mAdapter;
    private ListView mListView;
    private PullToRefreshView mPullToRefresh;
    /**
     * Tells the shared response listener which kind of load the pending request is; it must be set
     * before onLoadData, which reads it to build the parameters.
     */
    private LoadActionType mLoadActionType;
    private ArticleSiteApi mReadSiteArticlesApi;
    /**
     * Stays null until a response with at least one article arrives, so null also means nothing
     * has been shown yet.
     */
    private ArticleSiteModel mReadSiteArticlesModel;
    private String mURL;
    private OnSubscriptionChangedListener mOnSubscriptionChangedListener;

    public void setSiteid(int siteId) {
        this.mSiteId = siteId;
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
        View view = inflater.inflate(R.layout.site_fragment, null);
        RelativeLayout mainContainer = (RelativeLayout) view.findViewById(R.id.main_container);

        mAdapter = new ArticleTypeHotAdapter(mActivity, 1);
        mPullToRefresh = new PullToRefreshView(mActivity);
        mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
        // The footer starts as no-more; refreshView switches it once a page's current marker is
        // not "-1".
        mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        mListView = (ListView) inflater.inflate(R.layout.article_list_view, null);
        mListView.setBackgroundResource(R.color.main_background_gray_color);
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView.setOnItemClickListener(mOnThreadItemClick);

        mPullToRefresh.setOnRefreshListener(mOnRefresh);
        mPullToRefresh.setListView(mListView, mAdapter);
        mPullToRefresh.setOnScrollListener(mAdapter);

        mainContainer.addView(mPullToRefresh, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTitleBar = (TitleBar) view.findViewById(R.id.left_side_title_bar);
        mTitleBar.setTitle(mSiteName);
        // The button stays hidden until the first response reports that the site is not followed.
        mTitleBar.setRightBtn(R.drawable.subscribe_btn_selector, mOnSubscribeBtnClick);
        mTitleBar.setRightBtnVisibility(false);
        mTitleBar.setLeftBtn(R.drawable.back_btn_selector, mOnBackBtnClick);
        mListView.setOnTouchListener(onTouchListListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every activity creation counts as a first load, so the full-screen loading view is
        // shown.
        mLoadActionType = LoadActionType.FirstLoad;
        // The site id, name and ext are restored from saved state.
        if (savedInstanceState != null) {
            mSiteId = savedInstanceState.getInt("siteId");
            mSiteName = savedInstanceState.getString("siteName");
            mExt = savedInstanceState.getString("ext");
            mTitleBar.setTitle(mSiteName);
        }
        // A model kept on this fragment instance from an earlier view is redrawn without a new
        // request.
        if (mReadSiteArticlesModel == null) {
            onLoadData();
        } else {
            refreshView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // These keys must match the ones read back in onActivityCreated.
            outState.putInt("siteId", mSiteId);
            outState.putString("siteName", mSiteName);
            outState.putString("ext", mExt);
        }
        super.onSaveInstanceState(outState);
    }

    private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {

        @Override
        public void onHeaderRefreshing(PullToRefreshView view) {
            // The mode must be set before onLoadData so the request omits the start marker and the
            // listener ends the header indicator.
            mLoadActionType = LoadActionType.HeadRefresh;
            onLoadData();

        }

        @Override
        public void onFooterLoading(PullToRefreshView view) {
            mLoadActionType = LoadActionType.FooterLoad;
            onLoadData();
        }

        @Override
        public void onLoadingFinish() {
        }

        @Override
        public void onCancel() {
        }
    };

    private void refreshView() {
        mAdapter.setArticleList(mReadSiteArticlesModel.getArticles());
        // The current marker "-1" means no further page, so the footer becomes no-more; any other
        // value shows have-more unless the footer's more indicator is already shown.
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
        // Only the first load covers the container; refresh and paging rely on the pull view's own
        // indicators.
        if (mLoadActionType == LoadActionType.FirstLoad) {
            showLoading(null, R.id.main_container);

        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ext", mExt);
        // Paging sends start as the model's current marker, or, when that is "-1", the aId of the
        // last held article; for example, marker "-1" with a last aId of 57 sends start 57. A head
        // refresh sends no start and so gets the first page again.
        if (mLoadActionType == LoadActionType.FooterLoad
                && mReadSiteArticlesModel != null) {
            Tools.Statistics(mActivity, "c_m_site");
            String aId = mReadSiteArticlesModel.getCurrent();
            if (aId.equals("-1")) {
                aId = String.valueOf(mReadSiteArticlesModel.getArticles()
                        .get(mReadSiteArticlesModel.getArticles().size() - 1).getAId());
            }
            params.put("start", aId);
        }
        params.put("sId", mSiteId);
        params.put("count", PAGESIZE);
        // Created once and reused, so onLoadCancelled cancels the same instance that made the
        // request.
        if (mReadSiteArticlesApi == null) {
            mReadSiteArticlesApi = ApiFactory.getInstance()
                    .getArticleSiteApi(false, false);
        }
        mReadSiteArticlesApi.asyncRequest(params, mReadSiteArticlesListener);
    }

    private AsyncListener<ArticleSiteModel> mReadSiteArticlesListener = new AsyncListener<ArticleSiteModel>() {

        @Override
        public void onSucceed(ArticleSiteModel result, boolean isCache) {
            DEBUG.i("==mReadSiteArticlesListener onSucceed");
            mExt = result.getExt();
            if (mLoadActionType == LoadActionType.FirstLoad) {
                dismissLoading();
                // An empty first page shows the empty view and leaves the model null.
                if (result.getArticles().size() == 0) {
                    showEmpty(null, 0, R.id.main_container);
                }
                // The subscribe button is shown only when the site is not followed.
                mTitleBar.setRightBtnVisibility(result.isFollowed() ? false : true);
                mURL = result.getURL();
                if (result.getArticles().size() > 0) {
                    addSubscribeButton();
                }
            } else if (mLoadActionType == LoadActionType.FooterLoad) {
                mPullToRefresh.getMoreFinish(true, "");
                if (mReadSiteArticlesModel != null && mReadSiteArticlesModel.getArticles().size() > 0) {
                    // The held articles are inserted at the front of the new page, so the result
                    // holds the whole list and replaces the model below; with nothing held, the
                    // footer is set to no-more.
                    result.getArticles().addAll(0, mReadSiteArticlesModel.getArticles());
                } else {
                    mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
                }

            } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(true, "");
            }
            // An empty result keeps the current model and list unchanged.
            if (result.getArticles().size() > 0) {
                mReadSiteArticlesModel = result;
                refreshView();
            }
            // The reset means a later call that sets no mode is treated as a first load.
            mLoadActionType = LoadActionType.FirstLoad;
        }

        @Override
        public void onFailed(String error) {
            if (mLoadActionType == LoadActionType.FirstLoad) {
                dismissLoading();
                // A first-load failure shows the error view only if nothing has ever loaded;
                // otherwise the old list stays and a toast appears.
                if (mReadSiteArticlesModel == null) {
                    showError(R.id.main_container);
                } else {
                    CustomToast.getInstance(mActivity).showToast(
                            getString(R.string.load_failed_toast_text));
                }
            } else if (mLoadActionType == LoadActionType.FooterLoad) {
                mPullToRefresh.getMoreFinish(
                        false, getString(R.string.load_failed_toast_text));
            } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(false,
                        getString(R.string.load_failed_toast_text));
            }
            mLoadActionType = LoadActionType.FirstLoad;
        }

        @Override
        public void onProgressUpdate(ArticleSiteModel result, boolean isCache) {
        }

    };

    private View.OnClickListener mOnBackBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener mOnBrowserBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Tools.gotoUrlByWebView(mActivity, mURL, false);
        }
    };

    private AdapterView.OnItemClickListener mOnThreadItemClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            Intent intent = new Intent();
            intent.setClass(mActivity,
                    ArticleActivity.class);
            // Passes the tapped row's aId and the current ext, and registers the result listener
            // on the activity before starting, so the REQUEST_SUB result reaches it.
            intent.putExtra("aId", mAdapter.getItem(position).getAId());
            intent.putExtra("ext", mExt);
            mActivity.setOnActivityResultListener(mOnActivityResultListener);
            mActivity.startActivityForResult(intent, Const.REQUEST_SUB);
        }
    };
    PreferenceManager.OnActivityResultListener mOnActivityResultListener = new PreferenceManager.OnActivityResultListener() {

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Either result code means the article screen changed this site's subscription.
            if (requestCode == Const.REQUEST_SUB && (resultCode == Const.RESULT_SUB_CHANGED || resultCode == Const.RESULT_FAV_SUB_CHANGED)) {
                onSubscriptionChanged();
            }
            return false;
        }
    };

    private View.OnClickListener mOnSubscribeBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The request goes out with a null listener, and the title bar switches to subscribed
            // at once without waiting for a response; the Config flag records the change outside
            // this fragment.
            doSubscribe();
            isSubscriptionChanged = true;
            Config.SUBSCRIPTION_CHANGED = true;
            mTitleBar.setRightViewVisible();
        }
    };

    private void doSubscribe() {
        Tools.Statistics(mActivity, " c_f_site");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sId", mSiteId);
        params.put("ext", mExt);
        ApiTrustee.getInstance().execute(
                ApiFactory.getInstance()
                        .getSubscriptionAddApi(false, false), params, null,
                "subscription");

    }

    private void updateSubscribeStatus(int subStatus) {
        // PROCESSING, or any other value, leaves the title bar unchanged.
        if (subStatus == SUBSCRIBED) {
            mTitleBar.setRightViewVisible();
        } else if (subStatus == UNSUBSCRIBED) {
            mTitleBar.setRightBtnVisibility(true);
        }
    }

    private void addSubscribeButton() {
        // Runs on a non-empty first load just before refreshView, which then sets the final footer
        // mode from the page's marker.
        mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        mListView.setFooterDividersEnabled(false);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        // The pending request is cancelled and the listener reference dropped before the base
        // class is destroyed.
        onLoadCancelled();
        mReadSiteArticlesListener = null;
        super.onDestroy();
    }

    @Override
    public void dismiss() {
        // Notifies only if a change happened here; a change reported by an article screen has
        // already been passed on once in onSubscriptionChanged, so the listener is called again
        // here.
        if (isSubscriptionChanged && mOnSubscriptionChangedListener != null) {
            mOnSubscriptionChangedListener.onSubscriptionChanged();
        }
        super.dismiss();
    }

    @Override
    protected void onLoadCancelled() {
        if (mReadSiteArticlesApi != null) {
            mReadSiteArticlesApi.cancelAsyncRequest();
        }
    }

    public void setOnSubscriptionChangedListener(
            OnSubscriptionChangedListener listener) {
        mOnSubscriptionChangedListener = listener;
    }

    @Override
    public void onSubscriptionChanged() {
        updateSubscribeStatus(SUBSCRIBED);
        isSubscriptionChanged = true;
        if (mOnSubscriptionChangedListener != null) {
            mOnSubscriptionChangedListener.onSubscriptionChanged();
        }
    }
}

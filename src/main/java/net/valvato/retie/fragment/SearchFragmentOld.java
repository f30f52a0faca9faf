/*
 * Full-screen dialog that searches subscription sites by keyword and, while the search box is
 * empty, shows a tag page in a WebView instead of the result list. Typing switches between the two
 * views, the search button calls startSearch, and a footer pull calls onLoadData; both send their
 * request to the subscription search API, and searchListener fills the adapter. The fields
 * mLoadActionType, start and mExt are shared between the requests and the callback: they decide
 * whether results replace or append, which page comes next, and which ext value is sent. Tapping a
 * result or a tag link opens a SiteFragment with this dialog as its listener, so a subscription
 * change there reruns the first page of the search. On dismiss, the listener passed to
 * setOnSearchedListener is told about changes, but only after at least one successful search.
 */
package net.valvato.retie.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.R;
import net.valvato.retie.adapter.SubScribeSearchAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.SubscriptionSearchModel;
import net.valvato.retie.model.submodel.SiteItem;
import net.valvato.retie.view.LineBreakLayout;

/**
 * Implements OnSubscriptionChangedListener so that SiteFragment dialogs opened from here can tell
 * it to reload the search results.
 */
public class SearchFragmentOld extends BaseFullScreenDialogFragment implements OnSubscriptionChangedListener {

    private EditText mSearchUrl = null;
    private ListView mSearchListView = null;
    private SubScribeSearchAdapter mSearchListAdapter;
    private PullToRefreshView mPullToRefresh;
    private View mCleanButton;
    private OnSubscriptionChangedListener mOnSubscriptionChangedListener;
    /**
     * mExt is sent as "ext" with every request and replaced by the ext of each non-null result.
     * start is the paging cursor taken from the last non-empty page, and is reset to empty for a
     * new search.
     */
    private String mExt, start = "";
    /**
     * FirstLoad makes results replace the list and closes the loading dialog. FooterLoad makes
     * results append and closes the footer spinner.
     */
    private LoadActionType mLoadActionType;
    /**
     * Set by every successful callback, even one with no sites; dismiss only notifies the outer
     * listener when this is true.
     */
    private boolean isSearched = false;
    private Button subscribe_seach_btn_box;
    private LineBreakLayout hot_tag;

    /**
     * Shared by startSearch and onLoadData, so each callback reads mLoadActionType to know which
     * kind of request it is answering.
     */
    private AsyncListener<SubscriptionSearchModel> searchListener = new AsyncListener<SubscriptionSearchModel>() {

        @Override
        public void onSucceed(SubscriptionSearchModel result, boolean islocal) {
            hideEmpty();
            // The ext is taken before the site list is checked, so an empty page can still change
            // the ext that the next request sends.
            if (result != null) mExt = result.getExt();
            if (mLoadActionType == LoadActionType.FirstLoad) {
                DEBUG.i("=== LoadActionType.FirstLoad====");
                dismissLoading();
            } else if (mLoadActionType == LoadActionType.FooterLoad) {
                DEBUG.i("=== LoadActionType.FooterLoad====");
                mPullToRefresh.getMoreFinish(true, "");
            }

            // A null result, a null list and an empty list all show the empty view. This happens
            // for footer loads too, and start then keeps its previous value.
            if (result != null && result.getSites() != null && result.getSites().size() > 0) {
                start = result.getCurrent();
                // The second argument appends when it is true. For example, a FooterLoad page of
                // 10 sites is added after the existing rows, while a FirstLoad replaces them.
                mSearchListAdapter.setList(result.getSites(), mLoadActionType != LoadActionType.FirstLoad);
                // A cursor of "-1" marks the last page, so the footer stops offering more. Any
                // other value leaves footer loading on, and the next footer pull sends that value
                // as start.
                if (!result.getCurrent().equals("-1")) {
                    Tools.Statistics(mActivity, "c_m_search");
                    mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
                } else {
                    mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
                }
                mSearchListAdapter.notifyDataSetChanged();
            } else {
                showEmpty("暂无结果", R.drawable.icon_loading_failed, R.id.fragment_base_layout);
            }
            isSearched = true;
        }

        @Override
        public void onFailed(String msg) {
            // A null or empty message is treated as "no results" whatever the load type. Only a
            // real message is split into a full error view for a first load or a failed footer
            // with a toast text.
            if (Tools.stringIsNullOrEmpty(msg)) {
                dismissLoading();
                showEmpty("暂无结果", R.drawable.icon_loading_failed, R.id.fragment_base_layout);
            } else {
                DEBUG.i("=====wrong==search======" + msg);
                if (mLoadActionType == LoadActionType.FirstLoad) {
                    dismissLoading();
                    showError();
                } else if (mLoadActionType == LoadActionType.FooterLoad) {
                    mPullToRefresh.getMoreFinish(false, getString(R.string.load_failed_toast_text));
                }
            }
        }

        @Override
        public void onProgressUpdate(SubscriptionSearchModel result, boolean islocal) {

        }
    };

    public static SearchFragmentOld newInstance() {
        SearchFragmentOld fragment = new SearchFragmentOld();
        return fragment;
    }

    @Override
    protected void onLoadCancelled() {
    }

    @Override
    protected void onLoadData() {
        // The loading dialog is shown only for a first page; footer loads use the footer's own
        // indicator.
        if (mLoadActionType == LoadActionType.FirstLoad) showLoading(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("words", mSearchUrl.getText().toString().trim());
        params.put("ext", mExt);
        // A first page reached through here, for example from onSubscriptionChanged, sends no
        // start at all, while startSearch sends an empty one.
        if (mLoadActionType == LoadActionType.FooterLoad) {
            params.put("start", start);
        }
        // The page size is fixed at 10 items per request.
        params.put("count", 10);
        ApiFactory.getInstance().getSubscriptionSearchApi(false, false).asyncRequest(params, searchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Tools.Statistics(mActivity, "v_search");
        super.onCreate(savedInstanceState);

        RelativeLayout view = (RelativeLayout) inflater.inflate(
                R.layout.subscribe_search_fragment, null);
        mLoadActionType = LoadActionType.FirstLoad;

        sub_container = (LinearLayout) view.findViewById(R.id.listview_container);
        mSearchListView = (ListView) view.findViewById(R.id.subscribe_listview);
        mSearchListView.setBackgroundResource(R.color.main_background_gray_color);
        // The ListView is taken out of its container and wrapped in a PullToRefreshView, which is
        // added back in its place. Header refresh is off, so paging only happens through the
        // footer.
        sub_container.removeView(mSearchListView);
        initSearchAdapter();
        mPullToRefresh = new PullToRefreshView(mActivity);
        mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_DONT_REFRESH);
        mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        mPullToRefresh.setOnRefreshListener(new SearchPullToRefreshListener());
        mPullToRefresh.setListView(mSearchListView, mSearchListAdapter);
        sub_container.addView(mPullToRefresh);
        // The result area stays hidden until text is typed or a search starts.
        sub_container.setVisibility(View.GONE);
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.hideSoftInput(mActivity, mSearchUrl);
                dismiss();
            }
        });
        mSearchUrl = (EditText) view.findViewById(R.id.subscribe_search_url);
        mSearchUrl.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This listener reads subscribe_seach_btn_box, hot_tag, mWebView and mCleanButton,
                // which are assigned further down this method. It works because no text is set
                // here before they are assigned.
                if (mSearchUrl.getText().toString().length() == 0) {
                    sub_container.setVisibility(View.GONE);
                    hot_tag.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                    mCleanButton.setVisibility(View.GONE);
                    subscribe_seach_btn_box.setClickable(false);
                    subscribe_seach_btn_box.setBackgroundResource(R.drawable.search_btn_selected);
                    hideEmpty();
                } else {
                    sub_container.setVisibility(View.VISIBLE);
                    hot_tag.setVisibility(View.GONE);
                    mWebView.setVisibility(View.GONE);
                    mCleanButton.setVisibility(View.VISIBLE);
                    subscribe_seach_btn_box.setClickable(true);
                    subscribe_seach_btn_box.setBackgroundResource(R.drawable.search_btn_selector);
                }
            }
        });
        subscribe_seach_btn_box = (Button) view.findViewById(R.id.subscribe_seach_btn_box);
        subscribe_seach_btn_box.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSearchUrl.getText().toString().trim().length() > 0) {
                    startSearch();
                } else {
                    CustomToast.getInstance(mActivity).showToast("请输入要搜索的关键字");
                }
            }
        });

        // The search button starts disabled because the box is empty, matching the empty-text
        // branch of the watcher.
        subscribe_seach_btn_box.setClickable(false);
        subscribe_seach_btn_box.setBackgroundResource(R.drawable.search_btn_selected);

        mCleanButton = view.findViewById(R.id.clear_search_url);
        mCleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which switches back to the tag page
                // and hides the empty view.
                mSearchUrl.getText().clear();
                mCleanButton.setVisibility(View.GONE);
            }
        });
        hot_tag = (LineBreakLayout) view.findViewById(R.id.hot_tag);
        hot_tag.setVisibility(View.VISIBLE);
        loadTag(view);
        return view;
    }

    /**
     * Returns a uniform integer between the two bounds inclusive, in either order. For example,
     * with a=5 and b=2 the code gives min 2 and max 5; Math.random()*4 lies in [0,4), truncates to
     * 0..3, and plus 2 gives 2..5.
     */
    public int getRandomInt(int a, int b) {
        int min = Math.min(a, b);
        int max = Math.max(a, b);
        return (int) (Math.random() * (max - min + 1)) + min;
    }

    private void startSearch() {
        Tools.hideSoftInput(mActivity, mSearchUrl);
        // The request runs 100 ms later, after the soft keyboard has been hidden. The result area
        // is shown at once below, before the request is sent.
        mSearchUrl.postDelayed(new Runnable() {

            @Override
            public void run() {
                showLoading(getResources().getString(R.string.loading_text));
                // The state is reset here so a new keyword never appends to the old list or
                // continues from the old cursor.
                mLoadActionType = LoadActionType.FirstLoad;
                start = "";
                mSearchUrl.clearFocus();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("words", mSearchUrl.getText().toString().trim());
                params.put("ext", mExt);
                params.put("start", start);
                params.put("count", 10);
                ApiFactory.getInstance().getSubscriptionSearchApi(false, false).asyncRequest(params, searchListener);
                mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
            }
        }, 100);
        sub_container.setVisibility(View.VISIBLE);
        hot_tag.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a restore, a SiteFragment that was still showing is found again by the class-name
        // tag that show() used, and this dialog is attached to it again as its listener.
        if (savedInstanceState != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag(SiteFragment.class.getName());
            if (fragment != null && fragment instanceof SiteFragment) {
                ((SiteFragment) fragment).setOnSubscriptionChangedListener(this);
            }
        }
    }

    void initSearchAdapter() {
        // The adapter starts with no list; searchListener fills it through setList.
        mSearchListAdapter = new SubScribeSearchAdapter(mActivity, null, false);
        mSearchListView.setFadingEdgeLength(0);
        mSearchListView.setSelector(android.R.color.transparent);
        mSearchListView.setCacheColorHint(0);
        mSearchListView.setAdapter(mSearchListAdapter);
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mSearchUrl.clearFocus();
                Tools.hideSoftInput(mActivity, mSearchUrl);
                SiteItem siteItem = mSearchListAdapter.getItem(position);
                SiteFragment siteFragment = SiteFragment.newInstance();
                // Registering this dialog means a subscription change inside the site dialog calls
                // onSubscriptionChanged here, which reloads the results.
                siteFragment.setOnSubscriptionChangedListener(SearchFragmentOld.this);
                siteFragment.setSiteid(siteItem.getSId());
                siteFragment.setSiteName(siteItem.getSName());
                siteFragment.setExt(mExt);
                siteFragment.show(getFragmentManager(),
                        SiteFragment.class.getName());
                Tools.Statistics(mActivity, "c_site_from_search");
            }
        });
    }

    public class SearchPullToRefreshListener implements PullToRefreshView.OnRefreshListener {

        @Override
        public void onFooterLoading(PullToRefreshView pullToRefreshView) {
            // Footer pulls are the only source of FooterLoad, which makes onLoadData send the
            // saved start cursor.
            mLoadActionType = LoadActionType.FooterLoad;
            onLoadData();
        }

        @Override
        public void onHeaderRefreshing(PullToRefreshView pullToRefreshView) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onLoadingFinish() {

        }
    }

    @Override
    public void onDestroy() {
        mPullToRefresh = null;
        mSearchUrl = null;
        mSearchListView = null;
        mSearchListAdapter = null;
        super.onDestroy();
    }

    @Override
    public void dismiss() {
        // Callers set through setOnSearchedListener hear about changes only after at least one
        // successful search response.
        if (isSearched && mOnSubscriptionChangedListener != null) {
            mOnSubscriptionChangedListener.onSubscriptionChanged();
        }
        super.dismiss();
    }

    @Override
    public void onSubscriptionChanged() {
        // Reloads the first page for the text now in the box, replacing the list with current
        // subscription data.
        mLoadActionType = LoadActionType.FirstLoad;
        hideEmpty();
        onLoadData();
    }

    public void setOnSearchedListener(OnSubscriptionChangedListener listener) {
        mOnSubscriptionChangedListener = listener;
    }

    public void setExt(String ext) {
        mExt = ext;
    }

    private LinearLayout sub_container;
    private WebView mWebView;

    /**
     * 加载 标签
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void loadTag(View view) {
        // JavaScript must be on for the injected script to read the page and call the bridge
        // registered under the name "searchTag".
        mWebView = (WebView) view.findViewById(R.id.source_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 默认加载图片
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // html回掉
        mWebView.addJavascriptInterface(new SearchJsInterface(),
                "searchTag");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissLoading();
                // Each finished load hands the inner HTML of the html element to showHTML through
                // the bridge. This includes the rewritten page that showHTML loads itself.
                mWebView.loadUrl("javascript:window.searchTag.showHTML("
                                + "document.getElementsByTagName('html')[0].innerHTML);"
                );
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading("加载中");
            }
        });

        mWebView.loadUrl("http://tags.example/list");
    }

    boolean loaded = false;

    public class SearchJsInterface {

        public void showHTML(String html) {

            DEBUG.d("======WEBVIEW====HTML===" + html);
            // Only anchors whose href, link and appcode attributes appear in exactly this order
            // are matched. The lazy groups stop each match at the first closing quote or closing
            // tag, and DOTALL lets the anchor text span lines.
            Pattern pattern = Pattern
                    .compile(
                            "<a href=\"(.*?)\" link=\"(.*?)\" appcode=\"(.*?)\">(.*?)</a>",
                            Pattern.DOTALL);
            Matcher matcher = pattern.matcher(html);
            // The matcher scans the original string, so replacing in html inside the loop does not
            // change which anchors are found.
            while (matcher.find()) {
                // 过滤后的标签
                DEBUG.d("matcher url:" + matcher.group(1));

                // Backslashes are doubled before quotes are escaped, so the backslash added before
                // a quote is not doubled again. For example, a'b becomes a\'b. The String.replace
                // call below swaps every occurrence of the link value in the page, not only the
                // one in this anchor.
                String old = matcher.group(2);
                // Escaped, so the value stays inside the script's string.
                String code = matcher.group(3).replace("\\", "\\\\").replace("'", "\\'");
                html = html.replace(
                        old,
                        "javascript:searchTag.showWin('" + code
                                + "');");
            }
            // Loading the rewritten page ends with onPageFinished, which calls showHTML again. The
            // flag stops that second call from reloading the page once more.
            if (!loaded) {
                loaded = true;
                // The bridge runs off the UI thread, so the page is loaded from the UI thread.
                final String page = html;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
                    }
                });
            }
        }

        /**
         * This runs when a rewritten tag link is tapped. It opens a SiteFragment with fixed site
         * values and this dialog as its listener, so a subscription change there also reloads the
         * search.
         */
        public void showWin(String code) {

            SiteFragment siteFragment = SiteFragment.newInstance();
            siteFragment.setOnSubscriptionChangedListener(SearchFragmentOld.this);
            siteFragment.setSiteid(394);
            siteFragment.setSiteName("示例官方站");
            siteFragment.setExt("sh");
            siteFragment.show(getFragmentManager(),
                    SiteFragment.class.getName());
        }
    }
}

/*
 * A full-screen search dialog. When the query box is empty it shows a WebView page of recommended
 * tags; otherwise it runs a paged channel search and lists the results. Text changes switch
 * between the two views. The search button calls startSearch, which resets paging and sends the
 * first request. A footer pull sets mLoadActionType to FooterLoad and calls onLoadData with the
 * saved start cursor. searchListener handles every reply, using mLoadActionType to decide how the
 * page is passed to the adapter and which spinner to close. Taps on tags in the page, sent through
 * the "phone" JavaScript object, and taps on list rows both open SearchTagViewFragment.
 */
package net.valvato.retie.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.HashSet;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.adapter.ChannelSearchAdapter;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.BaseApi;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.ChannelsModel;
import net.valvato.retie.model.submodel.ChannelItem;

/**
 * 搜索页
 *
 */
public class SearchFragment extends BaseFullScreenDialogFragment implements OnSubscriptionChangedListener {

	private EditText mSearchUrl = null;
	private ListView mSearchListView = null;
	private View mCleanButton;
	private ChannelSearchAdapter mSearchListAdapter;
	private PullToRefreshView mPullToRefresh;
	private ImageView subscribe_seach_btn_box;
	private LinearLayout sub_container;
	/**
	 * Paging cursor taken from getCurrent() of the last non-empty result. startSearch resets it to
	 * empty, and onLoadData sends it only with footer requests.
	 */
	private String start = "";
	private WebView mWebView;
	/**
	 * Bound to the looper of the thread that builds the fragment. showWin posts through it because
	 * WebView calls JavaScript interface methods on its own background thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set before each request and read by searchListener when a reply arrives, not captured per
	 * request, so the value current at reply time decides how that reply is handled.
	 */
	private LoadActionType mLoadActionType;

	/**
	 * Shared by startSearch and onLoadData, so first-page and footer replies all arrive here.
	 */
	private AsyncListener<ChannelsModel> searchListener = new AsyncListener<ChannelsModel>() {
		@Override
		public void onSucceed(ChannelsModel result, boolean isCache) {
			// onDestroy sets mPullToRefresh to null, so replies that arrive after destruction are
			// ignored.
			if (mPullToRefresh == null) {
				return;
			}
			hideEmpty();
			if (mLoadActionType == LoadActionType.FirstLoad) {
				DEBUG.i("=== LoadActionType.FirstLoad====");
				dismissLoading();
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				DEBUG.i("=== LoadActionType.FooterLoad====");
				mPullToRefresh.getMoreFinish(true , "");
			}
			// 刷新数据
			if (result != null && result.getChannels() != null && result.getChannels().size() > 0) {
				start = result.getCurrent();
				// The cursor is stored before the list is set, so the next footer request
				// continues from this page. The flag is false for a first page and true for a
				// footer page.
				mSearchListAdapter.setList(result.getChannels(), mLoadActionType == LoadActionType.FirstLoad ? false : true);
				mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
				mSearchListAdapter.notifyDataSetChanged();
			} else if (mLoadActionType == LoadActionType.FirstLoad) {
				// An empty first page shows the empty view; an empty footer page keeps the list.
				showEmpty("暂无结果", R.drawable.icon_loading_failed, R.id.fragment_base_layout);
			}
		}

		@Override
		public void onProgressUpdate(ChannelsModel result, boolean isCache) {
		}

		@Override
		public void onFailed(String errorString) {
			if (mPullToRefresh == null) {
				return;
			}
			// An empty error string counts as "no results" for either load type, and it closes the
			// full-page loading, not the footer.
			if (Tools.stringIsNullOrEmpty(errorString)) {
				dismissLoading();// 关闭加载
				showEmpty("暂无结果", R.drawable.icon_loading_failed, R.id.fragment_base_layout);
			} else {// 出错
				DEBUG.i("=====wrong==search======" + errorString);
				if (mLoadActionType == LoadActionType.FirstLoad) {
					dismissLoading();// 关闭加载
					showError(null, R.id.fragment_base_layout);
				} else if (mLoadActionType == LoadActionType.FooterLoad) {
					// A failed footer load keeps the rows already shown and passes the failure
					// text to the footer.
					mPullToRefresh.getMoreFinish(false , getString(R.string.load_failed_toast_text));
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Releases view references; the listeners check mPullToRefresh or mWebView for null before
		// touching views.
		mSearchUrl = null;
		mCleanButton = null;
		mSearchListAdapter = null;
		mPullToRefresh = null;
		subscribe_seach_btn_box = null;
		sub_container = null;
		mWebView = null;
		super.onDestroy();
	}

	/**
	 * 使用工厂方法生成实例
	 *
	 * @return SearchFragment实例
	 */
	public static SearchFragment newInstance() {
		SearchFragment fragment = new SearchFragment();
		return fragment;
	}

	@Override
	protected void onLoadData() {
		// The length check uses the untrimmed text, so a query of only spaces takes the search
		// branch and sends an empty trimmed "words".
		if (mSearchUrl.getText().toString().length() == 0) {
			sub_container.setVisibility(View.GONE);
			loadTag();
		} else {
			if (mLoadActionType == LoadActionType.FirstLoad) {
				showLoading(null);
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("words", mSearchUrl.getText().toString().trim());
			params.put("ext", "");
			// First pages requested from here omit start, while startSearch sends it as an empty
			// string.
			if (mLoadActionType == LoadActionType.FooterLoad) {
				params.put("start", start);
			}
			// Each request asks for 10 channels per page.
			params.put("count", 10);
			ApiFactory.getInstance().getChannelSearchApi(false, false).asyncRequest(params, searchListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.search_fragment, null);
		mLoadActionType = LoadActionType.FirstLoad;
		sub_container = (LinearLayout) view.findViewById(R.id.listview_container);
		mSearchListView = (ListView) view.findViewById(R.id.subscribe_listview);
		mSearchListView.setBackgroundResource(R.color.main_background_gray_color);
		// The list is taken out of its layout parent so it can be placed inside the
		// PullToRefreshView added below, which gives it the footer.
		sub_container.removeView(mSearchListView);
		initSearchAdapter();
		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_DONT_REFRESH);
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		mPullToRefresh.setOnRefreshListener(new SearchPullToRefreshListener());
		mPullToRefresh.setListView(mSearchListView, mSearchListAdapter);
		sub_container.addView(mPullToRefresh);
		// Hidden until the box has text; the tag page is shown first.
		sub_container.setVisibility(View.GONE);
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					Tools.hideSoftInput(mActivity, mSearchUrl);
					// The keyboard is hidden first and the dismiss is delayed 50 ms, so hiding can
					// take effect before the dialog closes.
					mSearchUrl.postDelayed(new Runnable() {

						@Override
						public void run() {
							dismiss();
						}
					}, 50);
				} else {
					dismiss();
				}
			}
		});

		mSearchUrl = (EditText) view.findViewById(R.id.subscribe_search_url);
		mSearchUrl.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Runs while the box is still empty, just before the first character goes in, so
				// results from an earlier query are cleared before the list is shown again.
				if (mSearchUrl.getText().toString().length() == 0) {
					mSearchListAdapter.setList(null, false);
					mSearchListAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the box returns to the tag page; loadTag reloads the whole page each
				// time.
				if (mSearchUrl.getText().toString().length() == 0) {
					sub_container.setVisibility(View.GONE);
					loadTag();
					mCleanButton.setVisibility(View.GONE);
					// The button is disabled while the box is empty. Its click handler also checks
					// the trimmed text, so a query of only spaces gets a toast instead of a
					// search.
					subscribe_seach_btn_box.setClickable(false);
					hideEmpty();
				} else {
					sub_container.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
					mCleanButton.setVisibility(View.VISIBLE);
					subscribe_seach_btn_box.setClickable(true);
					subscribe_seach_btn_box.setImageResource(R.drawable.search_btn_unselect);
				}
			}
		});
		subscribe_seach_btn_box = (ImageView) view.findViewById(R.id.subscribe_seach_btn_box);
		subscribe_seach_btn_box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSearchUrl.getText().toString().trim().length() > 0) {
					Tools.Statistics(mActivity, "c_search");
					startSearch();
				} else {
					CustomToast.getInstance(mActivity).showToast("请输入要搜索的关键字");
				}
			}
		});
		subscribe_seach_btn_box.setClickable(false);

		mCleanButton = view.findViewById(R.id.clear_search_url);
		mCleanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchUrl.getText().clear();
				mCleanButton.setVisibility(View.GONE);
			}
		});
		// Posted with a 100 ms delay, so mWebView, which is assigned further down, is set before
		// loadTag runs.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				showLoading("加载中");
				loadTag();
			}
		}, 100);
		mWebView = (WebView) view.findViewById(R.id.source_webview);
		return view;
	}

	/**
	 * 开始搜索
	 */
	private void startSearch() {
		// The adapter, load type and cursor are all reset before the request, so searchListener
		// treats the reply as a fresh first page.
		mSearchListAdapter.setList(null, false);
		Tools.hideSoftInput(mActivity, mSearchUrl);
		showLoading(getResources().getString(R.string.loading_text));
		mLoadActionType = LoadActionType.FirstLoad;
		start = "";
		mSearchUrl.clearFocus();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("words", mSearchUrl.getText().toString().trim());
		params.put("ext", "");
		params.put("start", start);
		params.put("count", 10);
		ApiFactory.getInstance().getChannelSearchApi(false, false).asyncRequest(params, searchListener);
		mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
		sub_container.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	void initSearchAdapter() {
		mSearchListAdapter = new ChannelSearchAdapter(mActivity, null, false);
		mSearchListView.setCacheColorHint(0);
		mSearchListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mSearchListView.setFadingEdgeLength(0);
		mSearchListView.setSelector(android.R.color.transparent);
		mSearchListView.setCacheColorHint(0);
		mSearchListView.setAdapter(mSearchListAdapter);
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSearchUrl.clearFocus();
				Tools.hideSoftInput(mActivity, mSearchUrl);
				// The opened fragment gets this one as its subscription listener, so changes made
				// there come back to onSubscriptionChanged.
				ChannelItem item = mSearchListAdapter.getItem(position);
				SearchTagViewFragment fragment = SearchTagViewFragment.newInstance(item.getCnId(), item.getName());
				fragment.setOnSubscriptionChangedListener(SearchFragment.this);
				fragment.show(mActivity.getSupportFragmentManager(), SearchTagViewFragment.class.getName());
			}
		});
	}

	@Override
	protected void onLoadCancelled() {

	}

	public class SearchPullToRefreshListener implements PullToRefreshView.OnRefreshListener {

		@Override
		public void onHeaderRefreshing(PullToRefreshView pullToRefreshView) {

		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onLoadingFinish() {

		}

		@Override
		public void onFooterLoading(PullToRefreshView pullToRefreshView) {
			// With FooterLoad set, onLoadData skips the full-page loading and adds the start
			// cursor.
			mLoadActionType = LoadActionType.FooterLoad;
			onLoadData();
		}
	}

	@Override
	public void onSubscriptionChanged() {
		// Reloads from the first page of the current query, or reloads the tag page if the box is
		// empty; the cursor is not sent.
		mLoadActionType = LoadActionType.FirstLoad;
		hideEmpty();
		onLoadData();
	}

	/**
	 * onReceivedError sets success to false. While it is false, onPageFinished hides the page
	 * instead of calling load().
	 */
	boolean loaded = false;
	boolean success = true;

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void loadTag() {
		// Each load starts afresh, so a page that failed once can show again.
		success = true;
		// Settings, the JavaScript object and the client are registered again on every call,
		// because loadTag runs each time the box is emptied.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.addJavascriptInterface(new SearchJsInterface(), "phone"); // 将js接口对象映射到js端，名字为phone
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// When the template page finishes, the page's load() function is called with the
				// recommended-search data URL, with "#tag" appended.
				dismissLoading();
				if (mWebView != null) {
					if (!success) {
						mWebView.setVisibility(View.GONE);
					} else {
						mWebView.setVisibility(View.VISIBLE);
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("c", "channel");
						params.put("a", "recommendsearch");
						// Unlike the template URL, this one passes an empty skip set to getUrl.
						String jsonUrl = BaseApi.getUrl(params, new HashSet<String>()) + "#tag";
						DEBUG.i(jsonUrl);
						if (mActivity != null) {
							if(mWebView != null)
							mWebView.loadUrl("javascript:load('" + jsonUrl + "')");
						}
					}
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mActivity != null) {
					dismissLoading();// 关闭加载
					// The error view appears 200 ms later, and only when a description is present.
					// success is cleared regardless.
					if (mWebView != null && (!Tools.stringIsNullOrEmpty(description))) {
						view.postDelayed(new Runnable() {

							@Override
							public void run() {
								showError(null, R.id.fragment_base_layout);
							}
						}, 200);
					}
				}
				success = false;
			}
		});
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Template page request. "ts" is in the skip set passed to getUrl, while the data URL
		// skips nothing.
		params.put("view", Config.HTML_TEMPLATE_VERSION);
		params.put("c", "view");
		params.put("a", "articleview");
		HashSet<String> skips = new HashSet<String>();
		skips.add("ts");
		String url = BaseApi.getUrl(params, skips);
		DEBUG.i(url);
		// 0xffe9e9e9 is an opaque light grey, shown behind the page while it loads.
		mWebView.setBackgroundColor(0xffe9e9e9);
		mWebView.loadUrl(url);
	}

	/**
	 * js到java
	 *
	 */
	public class SearchJsInterface {
		@JavascriptInterface
		public void showWin(final String cnId, final String cnName) {
			// Fragment transactions must run on the main thread, so the work is posted rather than
			// done on the JavaScript bridge thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// cnId must be a decimal integer string, or Integer.valueOf throws inside this
					// runnable.
					SearchTagViewFragment fragment = SearchTagViewFragment.newInstance(Integer.valueOf(cnId), cnName);
					// Unlike fragments opened from list rows, this one gets no subscription
					// listener, so changes made there do not reload this page.
					fragment.show(mActivity.getSupportFragmentManager(), SearchTagViewFragment.class.getName());
					Tools.Statistics(mActivity, "c_tag_from_search");
				}
			});
		}
	}

}

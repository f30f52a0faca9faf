/*
 * Shows every comment on one article inside a full-screen dialog whose page is a WebView template.
 * onCreateView loads the template. When the page finishes, the WebViewClient calls loadComment,
 * which asks CommentListApi for a page of comments and injects the JSON result into the page's
 * script. The page calls back through the JsObject bridge, registered as "phone", to like, reply,
 * page further or open the article. mLoadActionType is shared state that decides whether a
 * response renders a fresh list or appends to it. The ext value from each response is passed on to
 * the toolbar.
 */
package net.valvato.retie.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.ArticleToolBar;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.api.BaseApi;
import net.valvato.retie.api.CommentListApi;
import net.valvato.retie.listener.OnCommentListener;
import net.valvato.retie.model.CommentListModel;
import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.retie.view.MoreCommentTitleView;

/**
 * 文章全部评论
 */
@SuppressLint("JavascriptInterface")
public class MoreCommentFragment extends BaseFullScreenDialogFragment implements OnCommentListener {
	
	/**
	 * Sent as "aId" with every comment, like and reply request, and saved across recreation.
	 */
	private int mAId;//文章ID
	/**
	 * Only the title starts from this value. It is replaced by the server's count after a load
	 * with comments, and incremented locally after each post.
	 */
	private int mCommentCount;//评论总数，由上一个界面带过来
	private ArticleToolBar mToolBar;
	private View mShieldView;
	/**
	 * Guards the toolbar setup so it runs at most once, even if a first load repeats after
	 * onLoadData.
	 */
	private boolean isToolBarShowed = false;
	private CommentListApi mCommentsApi;
	private CommentListModel mCommentsModel;
	private String mExt;
	/**
	 * FirstLoad renders the whole list and shows loading or error views. FooterLoad appends a page
	 * and reports failures only by toast.
	 */
	private LoadActionType mLoadActionType;
	private WebView mWebView;
	/**
	 * Bridge methods run off the UI thread, so view work is posted through this handler. It is
	 * created with the fragment, on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	private TitleBar mTitleBar;
	private boolean isFromList = false;
	
	/**
	 * Values are stored in fields, not in arguments. On recreation only mAId comes back through
	 * onSaveInstanceState, while the count and ext start again from 0 and null.
	 */
	public static MoreCommentFragment newInstance(int aId,int commentCount,String ext){
		MoreCommentFragment fragment = new MoreCommentFragment();
		fragment.mAId = aId;
		fragment.mCommentCount = commentCount;
		fragment.mExt = ext;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Tools.Statistics(mActivity, "v_allcomment");
		if(savedInstanceState != null){
			mAId = savedInstanceState.getInt("aId");
		}
		// Each new view starts a full load, so the first response calls commentView rather than
		// moreCommentView.
		mLoadActionType = LoadActionType.FirstLoad;
		View view = inflater.inflate(R.layout.more_comment_fragment, null);
		mWebView = (WebView)view.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The page reaches JsObject's annotated methods as window.phone.
		mWebView.addJavascriptInterface(new JsObject(mActivity), "phone");
		mWebView.setWebViewClient(mWebViewClient);
        loadTemplate();
		//标题栏
        mTitleBar = (TitleBar)view.findViewById(R.id.left_side_title_bar);
		mTitleBar.setTitle("全部评论("+mCommentCount+")");
		mTitleBar.setLeftBtn(R.drawable.back_btn_selector, mOnBackClick);
		//工具栏,评论初始模式评论
        mToolBar = (ArticleToolBar)view.findViewById(R.id.tool_bar);
        mToolBar.setOwnActivity(mActivity);
		mToolBar.setMode(ArticleToolBar.MODE_INPUT);
		mToolBar.setOnCommentListener(this);
		mToolBar.setOnReplyInputClick(mOnReplyInputClick);
		mShieldView = view.findViewById(R.id.shield_view);
		mWebView.setOnTouchListener(onTouchListListener);
		return view;
	}
	
	/**
	 * Builds the template URL from view, c and a through BaseApi.getUrl, together with a filter
	 * set holding "ts". Only the page is fetched here; comments come later from onPageFinished.
	 */
	private void loadTemplate(){
		showLoading(getResources().getString(R.string.loading_text));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("view", Config.HTML_TEMPLATE_VERSION);
		params.put("c", "view");
		params.put("a", "articleview");
		HashSet<String> filters = new HashSet<String>();
		filters.add("ts");
		String absoluteUrl = BaseApi.getUrl(params, filters);
		DEBUG.i(absoluteUrl);
		mWebView.loadUrl(absoluteUrl);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(outState != null){
			outState.putInt("aId", mAId);
		}
		super.onSaveInstanceState(outState);
	}
	
	//评论或回复成功后插入到页面
	@Override
	public void onSuccess(boolean isReply,CommentItem commentItem){
		// Counts the new post locally, for example 12 becomes 13, without reloading the list.
		mCommentCount++;
		mTitleBar.setTitle("全部评论 ("+mCommentCount+")");
		int cId = commentItem.getCommentId();
		int replyCId = commentItem.getReplyCommentId();
		String avatarUrl = escapeJs(commentItem.getAvatar());
		String username = escapeJs(commentItem.getCommentUser());
		String comment = escapeJs(commentItem.getCommentContent());
		if(isReply){
			// Every value is quoted as a JS string. Text fields go through escapeJs first so
			// quotes or line breaks in user text stay inside the literal.
			mWebView.loadUrl("javascript:insertReply('"+cId+"','"+replyCId+"','"+avatarUrl+"','"+username+"','"+comment+"')");
		}else {
			mWebView.loadUrl("javascript:insertComment('"+cId+"','"+avatarUrl+"','"+username+"','"+comment+"')");
		}
	}
	
	//转义后可安全放入单引号包围的js字符串
	private static String escapeJs(String value){
		if(value == null){
			return null;
		}
		// Backslashes are doubled first; otherwise the backslashes added for quotes and newlines
		// would be doubled again. Example: it's becomes it\'s. Null passes through as null.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@Override
	public void onFailure(String failure){
		
	}
	
	/**
	 * The loading view is shown only for a first load; footer loads rely on the page's own
	 * indicator.
	 */
	private void loadComment() {
		if(mLoadActionType==LoadActionType.FirstLoad){
			showLoading(null, R.id.more_comment_container);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("aId", mAId);
		params.put("ext", mExt);
		// The start offset is sent only when paging and only after an earlier non-empty page was
		// kept. Otherwise the server's default start applies.
		if(mLoadActionType==LoadActionType.FooterLoad && mCommentsModel!=null){
			params.put("start", mCommentsModel.getCurrent());
		}
		// One API object is created lazily and reused, so onLoadCancelled can cancel whichever
		// request is in flight.
		if (mCommentsApi == null) {
			mCommentsApi = ApiFactory.getInstance().getCommentsApi(false, false);
		}
		mCommentsApi.asyncRequest(params, mOnCommentsLoaded);
	}
	
	@Override
	protected void onLoadData() {
		loadTemplate();
	}
	
	private void refreshView(){
		if(mCommentsModel!=null){
			// The server's total replaces both the count passed in and any local increments.
			mCommentCount = mCommentsModel.getCommentNum();
			mTitleBar.setTitle("全部评论("+mCommentCount+")");
			if(mLoadActionType==LoadActionType.FirstLoad && mCommentsModel!=null){
				MoreCommentTitleView titleView = new MoreCommentTitleView(mActivity);
				titleView.setCommentModel(mCommentsModel);
			}
		}
	}
	
	private WebViewClient mWebViewClient = new WebViewClient(){

		@Override
		public void onPageFinished(WebView view, String url) {
			// Each finished page load triggers a comment request using the current
			// mLoadActionType.
			loadComment();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissLoading();
			// On a template error, loading is stopped and the error view replaces the WebView.
			mWebView.setVisibility(View.GONE);
			showError(null, R.id.main_container);
		}
	};
	
	//返回按钮
	private View.OnClickListener mOnBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	public class JsObject {
        private Context mContext;
        
        JsObject(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void alert(String msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Alert").setMessage(msg).setCancelable(false)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }

        @JavascriptInterface
        public void toast(String msg) {
        	Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
        
        @JavascriptInterface
        public void praise(String cId) {
        	Tools.Statistics(mContext, "c_digg");
        	HashMap<String, Object> params = new HashMap<String,Object>();
            params.put("aId",mAId);
            params.put("cId",cId);
            ApiTrustee.getInstance().execute(ApiFactory.getInstance().getCommentDigApi(false, false), params, null, "comment");
        }
        
        @JavascriptInterface
        public void unPraise(String cId) {
        	HashMap<String, Object> params = new HashMap<String,Object>();
            params.put("aId",mAId);
            params.put("cId",cId);
            ApiTrustee.getInstance().execute(ApiFactory.getInstance().getCommentUnDigApi(false, false), params, null, "comment");
        }
        
        @JavascriptInterface
        public void replyComment(String cId,String commentUser,String comment) {
        	// The id arrives as text from the page; a non-numeric value makes parseInt throw.
        	int id = Integer.parseInt(cId);
    		
    		// Id 0 is refused with a toast instead of opening a reply.
    		if (id == 0) {
    			CustomToast.makeText(mContext, "评论您刚发的评论不好吧", Toast.LENGTH_LONG).show();
    		} else {  
    			final CommentItem commentItem = new CommentItem();
    			commentItem.setCommentId(id);
    			commentItem.setCommentUser(commentUser);
    			commentItem.setOrgCommentContent(comment);
    			// Opening the input touches views, so it runs on the handler's thread.
    			mHandler.post(new Runnable() {
    				@Override
    				public void run() {
    					mToolBar.showSoftInput(mAId,commentItem,true);
    				}
    			});
    		}
        }
        
        @JavascriptInterface
        public void loading() {
            // Switches to append mode before requesting, so the response goes to moreCommentView
            // and start is sent.
            mLoadActionType = LoadActionType.FooterLoad;
            loadComment();
        }
        @JavascriptInterface
        public void viewArticle(){
        	// The article is opened only when setIsFromList was called; the dialog closes in
        	// either case.
        	if(isFromList){
        		Tools.Statistics(mActivity, "c_allcomment_title");
        		Intent intent = new Intent();
        		intent.setClass(mActivity, ArticleActivity.class);
        		intent.putExtra("aId", mAId);
        		startActivity(intent);
        	}
        	mHandler.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
        }
        
        @JavascriptInterface
        public void showSoftInput(){
        	 mHandler.post(new Runnable() {
 				@Override
 				public void run() {
 					mToolBar.showSoftInput(mAId, null, true);
 				}
        	 });
        }
    }
	
	private AsyncListener<CommentListModel> mOnCommentsLoaded = new AsyncListener<CommentListModel>() {

		@Override
		public void onSucceed(CommentListModel result,boolean fromCache) {
		    DEBUG.i("==onCommentsLoaded onSucceed");
		    // ext is refreshed from every successful response and handed to the toolbar for later
		    // posts.
		    mExt = result.getExt();
		    mToolBar.setExt(mExt);
		    
		    if(mLoadActionType==LoadActionType.FirstLoad){
		        dismissLoading();
		        mWebView.setVisibility(View.VISIBLE);
		        mWebView.loadUrl("javascript:commentView("+result.getJson()+")");
		        // The toolbar and its shield view are wired and shown only after the first
		        // successful render.
		        if(!isToolBarShowed){
	            	mToolBar.setShieldView(mShieldView);
	                mToolBar.setVisibility(View.VISIBLE);
	                isToolBarShowed = true;
	            }
		    }else if(mLoadActionType==LoadActionType.FooterLoad){
                mWebView.loadUrl("javascript:moreCommentView("+result.getJson()+")");
            }
		    
		    // Only a page with comments replaces the model, so the next paging offset comes from
		    // the last non-empty page. An empty result instead opens the input box to prompt a
		    // first comment.
		    if(result.getComments().size()>0){
		    	mCommentsModel = result;
			    refreshView();
		    }else {
		    	mToolBar.showSoftInput(mAId, null, true);
		    }
		}

		@Override
		public void onFailed(String error) {
			if(mLoadActionType==LoadActionType.FirstLoad){
				dismissLoading();
				mWebView.setVisibility(View.GONE);
            	// The full error view appears only when nothing has loaded yet; otherwise existing
            	// content stays and a toast reports the failure.
            	if(mCommentsModel == null){
					showError(null,R.id.main_container);
            	}else {
            		CustomToast.getInstance(mActivity).showToast(getString(R.string.load_failed_toast_text));
				}
			}else {
				CustomToast.getInstance(mActivity).showToast(getString(R.string.load_failed_toast_text));
			}
		}

		@Override
    	public void onProgressUpdate(CommentListModel result,boolean fromCache) {
    		
    	}
		
	};
	
	/**
	 * 点评论
	 */
	private View.OnClickListener mOnReplyInputClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mToolBar.showSoftInput(mAId,null,false);
				}
			});
		}
	};
	
	/**
	 * Call before showing when the dialog is opened from a list, so viewArticle opens the article
	 * before closing.
	 */
	public void setIsFromList(){
		isFromList = true;
	}
	
	@Override
	protected void onLoadCancelled(){
		if(mCommentsApi!=null){
			mCommentsApi.cancelAsyncRequest();
		}
	}
	
	@Override
	public void onDestroy() {
		// The request is cancelled before the listener is cleared.
		onLoadCancelled();
		mWebView.stopLoading();
		mOnCommentsLoaded = null;
		super.onDestroy();
	}
}

/*
 * Shows one web page, named by the "url" Intent extra, in a WebView with back, forward, refresh
 * and open-in-browser buttons. onCreate configures the WebView and its clients and loads the page,
 * or shows a toast and closes when the extra is missing or empty. The "upgrade" extra only changes
 * the loading message. The WebViewClient keeps link clicks inside this view, re-enables the
 * navigation buttons as each page finishes and closes the screen on a load error. onResume and
 * onPause call WebView's own onResume and onPause by reflection.
 */
package net.valvato.retie.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mobclick.android.MobclickAgent;
import com.tencent.mm.sdk.platformtools.Log;
import com.tencent.stat.StatService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.R;

public class SourceArticleActivity extends BaseActivity implements View.OnClickListener{
	
	private WebView mWebview;
	private ProgressBar mLoadProgressBar;
	private String mUrl;
	private boolean isUpgrade=false;
	private View mBackBtn;
	private View mForwardBtn;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.source_article_activity);
		TitleBar mTitleBar=(TitleBar)findViewById(R.id.left_side_title_bar);
		mLoadProgressBar=(ProgressBar)findViewById(R.id.load_progressbar);
		mTitleBar.setLeftBtn(R.drawable.back_btn_selector, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mWebview=(WebView)findViewById(R.id.source_webview);
		WebSettings settings=mWebview.getSettings();
		settings.setJavaScriptEnabled(true);
		// Used for pages that declare no charset of their own.
		settings.setDefaultTextEncodingName("gb2312"); 
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        
        mWebview.setWebViewClient(mWebViewClient);
        mWebview.setWebChromeClient(mWebChromeClient);
        mWebview.setDownloadListener(fileDownloadListener);
        
		Intent intent=getIntent();
		
		mUrl = null;
		if(intent!=null){
			mUrl=intent.getStringExtra("url");
			DEBUG.i("url = "+mUrl);
			
		}
		// Null and empty URLs both take the else branch; finish only schedules closing, so the
		// rest of onCreate still runs.
		if(mUrl!=null && !"".equals(mUrl)    ){
			mWebview.loadUrl(mUrl);
		}else{
			CustomToast.getInstance(this).showToast("\u539f\u6587\u7ae0\u4e0d\u5b58\u5728");
			finish();
		}
		isUpgrade=intent.getBooleanExtra("upgrade", false);
		
		
		
		mBackBtn = findViewById(R.id.bw_back_btn);
		// Both buttons are re-evaluated against the history in onPageFinished after every page.
		mBackBtn.setEnabled(mWebview.canGoBack());
		mBackBtn.setOnClickListener(this);
		mForwardBtn = findViewById(R.id.bw_forward_btn);
		mForwardBtn.setEnabled(mWebview.canGoForward());
		mForwardBtn.setOnClickListener(this);
		findViewById(R.id.bw_refresh_btn).setOnClickListener(this);
		findViewById(R.id.bw_browser_btn).setOnClickListener(this);
		
		
		showLoading(isUpgrade ? "\u6b63\u5728\u5347\u7ea7..." : "\u6b63\u5728\u52a0\u8f7d\u539f\u6587...");
	}
	
	    /**
	     * Sets the bar to the reported percentage and hides it at 100; onPageStarted shows it
	     * again for the next page.
	     */
	    private WebChromeClient mWebChromeClient = new WebChromeClient() {
	        @Override
	        public void onProgressChanged(final WebView view,final int progress) {
	            if ( mLoadProgressBar != null ) {
	            	mLoadProgressBar.setProgress(progress);
	            	if(progress == 100){
	            		mLoadProgressBar.setVisibility(View.GONE);
	            	}
	            }
	            
	        }
	    };
	    
	 
	    // Downloads are handed off to an external viewer
	    public DownloadListener fileDownloadListener = new DownloadListener() {

	        public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) {
	        	
	        	// The download URL goes as-is to ACTION_VIEW; user agent, disposition, MIME type
	        	// and length are not used. With no app to handle the URL, startActivity throws
	        	// ActivityNotFoundException.
	        	Intent intent = new Intent("android.intent.action.VIEW");   
	            intent.setData(Uri.parse(url));   
	            SourceArticleActivity.this.startActivity(intent);

	        }
	    };
	    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bw_back_btn:
			mWebview.goBack();
			break;
		case R.id.bw_forward_btn:
			mWebview.goForward();
			break;
		case R.id.bw_refresh_btn:
			mWebview.reload();
			break;
		// Opens mUrl, the first page given, not the page currently shown after navigation.
		case R.id.bw_browser_btn:
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(mUrl);
			intent.setData(content_url);
			startActivity(intent);
			break;
		}
	}
	
	
	private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Returning true always stops the WebView's own handling. URLs equal to "about:blank;"
        	// or failing Tools.isUrl are dropped; all others load in this same view.
        	if(!"about:blank;".equals(url) && Tools.isUrl(url)){
        		view.loadUrl(url);
        	}
        	DEBUG.i("shouldOverrideUrlLoading:" + url);
        	return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DEBUG.i("onPageStarted:" + url);
            if ( mLoadProgressBar != null )
                mLoadProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            DEBUG.i("onPageFinished:url" + url);
            if(mBackBtn!=null){mBackBtn.setEnabled(mWebview.canGoBack());}
			if(mForwardBtn!=null){mForwardBtn.setEnabled(mWebview.canGoForward());}
			
            dismissLoading();
        }

        // Any reported error closes the whole screen after a toast.
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissLoading();
            DEBUG.i("onReceivedError:" + description + "  code:" + errorCode);
            CustomToast.getInstance(SourceArticleActivity.this).showToast("\u52a0\u8f7d\u5931\u8d25");
            finish();
        }
    };
	
	
	
	
	@Override
	protected void onLoadData() {
		
	}
	
	@Override
	protected void onLoadCancelled() {
		
	}

	 @Override
		protected void onDestroy() {
	    	// Releases WebView caches, then drops references to the views, clients and URL.
	    	mWebview.freeMemory();
			mWebview=null;
			mBackBtn = null;
			mForwardBtn = null;
			
			mLoadProgressBar=null;
			mUrl=null;
			mWebViewClient = null;
			mWebChromeClient = null;
			super.onDestroy();
		}
	 

	 /**
	  * Back first closes a visible loading overlay, then steps back through page history, and only
	  * with neither does it fall through to super.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            if (mLoading != null && mLoading.isShown()) {
	                dismissLoading();
	                return true;
	            }
	            if (mWebview.canGoBack()) {
	            	mWebview.goBack();
	                return true;
	            }
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	 
	 @Override
	protected void onResume() {
		super.onResume();
		// Resumes what onPause paused.
		callHiddenWebViewMethod("onResume");
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}
	 
	 // Invokes a public no-argument WebView method by reflection
	 private void callHiddenWebViewMethod(String name){
		 if(mWebview!=null){
	        try {   
	            Method method = WebView.class.getMethod(name);   
	            method.invoke(mWebview);   
	        } catch (NoSuchMethodException e) {   
	            Log.i("No such method: " + name, e.toString());   
	        } catch (IllegalAccessException e) {   
	            Log.i("Illegal Access: " + name, e.toString());   
	        } catch (InvocationTargetException e) {   
	            Log.d("Invocation Target Exception: " + name, e.toString());   
	        } 
		 }
	    } 

	    @Override   
	    protected void onPause() {   
	        super.onPause();   
	        	mWebview.resumeTimers();  
	            callHiddenWebViewMethod("onPause");  
	            // Ends the analytics sessions started in onResume.
	            MobclickAgent.onPause(this);
				StatService.onPause(this);
	    } 	 
}

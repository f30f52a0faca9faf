/*
 * Shows one article inside a WebView. onCreate takes the article id from intent extras or a
 * deep-link URI, turns on JavaScript with a bridge named "phone", and loads an HTML template a
 * little later. When that page finishes, the article is fetched asynchronously and pushed into the
 * page through a javascript: call, and the bottom toolbar gets its favorite, praise, reply and
 * share handlers. The page calls back through JsObject to open galleries, GIFs, tags, related
 * articles and comments, and posted comments returned through OnCommentListener are inserted into
 * the page. Horizontal swipes close the page or open the comment list, and finish reports favorite
 * and follow changes as result bits.
 */
package net.valvato.retie.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.ArticleToolBar;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.api.ArticleViewApi;
import net.valvato.retie.api.BaseApi;
import net.valvato.retie.dialog.GifDialog;
import net.valvato.retie.dialog.ImageDialog;
import net.valvato.retie.fragment.MoreCommentFragment;
import net.valvato.retie.fragment.SearchTagViewFragment;
import net.valvato.retie.listener.OnCommentListener;
import net.valvato.retie.model.ArticleViewModel;
import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.retie.window.SharePopupWindow;

import org.json.JSONObject;

/**
 * 文章阅读页
 *
 */

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class ArticleActivity extends BaseActivity implements OnCommentListener{

	// Null until the first successful article load; onFailed checks it to decide whether content
	// is already on screen.
	private ArticleViewModel mArticleModel;
	private TitleBar mTitleBar;
	private ArticleToolBar mToolBar;
	private WebView mWebView;
	// 0 means no "aId" extra was passed, which is the case where onCreate falls back to parsing
	// the deep-link URI.
	private int mAId;											//文章id
	private String mExt;										//文章扩展字段
	protected  ArticleViewApi mReadArticleApi;	
	private boolean mIsFavorite =false;				//是否已收藏
	// Set by any favorite click and turned into the first result bit in finish.
	private boolean isFavChanged = false;				//收藏状态改变
	private boolean mIsPraised = false;					//是否已赞
	// Stays 0 until the article loads, so the left-swipe comment list stays disabled before then.
	private int mCommentCount = 0;							//评论数
	private String mShareSubject;							
	private String mShareImgUrl;							//分享图片url
	private String mShareUrl;								//文章原url
	private String mShareSummary;							//文章摘要
	// Turned into the second result bit in finish.
	private boolean isFollowChanged = false;			//是否关注改变
	private SharePopupWindow mSharePopWindow;		//分享模块
	// Kept locally and changed on each praise click without waiting for the server.
	private int mPraisesCounter =0;						//被赞总数
	private View mCommentShieldView;
	private View mShieldView;
	private BaseUiListener mQCallbackListener;	//QQ分享发表回调接口

	private Tencent mTencent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Tools.Statistics(this, "v_article");
		// The same Tencent instance is handed to the share popup and receives activity results in
		// onActivityResult.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
		//获取传递的参数
		mAId = getIntent().getIntExtra("aId", 0);
		mExt = getIntent().getStringExtra("ext");
		String uriStr = getIntent().getDataString();
		String schemeStr = getIntent().getScheme();

		if (mAId == 0 && uriStr!= null && uriStr.startsWith(schemeStr)) {
			String[] arr = uriStr.replace(schemeStr+"://", "").split("/");
			mAId = Integer.parseInt(arr[0]);
			Config.APP_START_TAG = "4|unknown|"+mAId;
		}
		// A notification start overrides the deep-link start tag, since this check runs second.
		if (getIntent().getIntExtra("isOpenFromNotify", 0) == 1) {
			Config.APP_START_TAG = "3|"+mExt;
		}
		
		setContentView(R.layout.new_article_activity);

		mWebView = (WebView) findViewById(R.id.webview);
		//设置WebView
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true); 
		// Page scripts reach the JsObject methods as window.phone.
		mWebView.addJavascriptInterface(new JsObject(this), "phone");
		mWebView.setWebViewClient(mWebViewClient);
		// The template load is posted 100 ms later, so it runs after the rest of onCreate;
		// onPageFinished leads to onSucceed, which uses mToolBar, and that field is only set
		// further down.
		mWebView.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadTemplate();
			}
		}, 100);

		mShieldView = findViewById(R.id.shield_view);
		//设置标题
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.appname);
		mTitleBar.setLeftBtn(R.drawable.back_btn_selector, mOnBackBtnClick);
		//底部评论栏
		mCommentShieldView = findViewById(R.id.comment_shield_view);
		mToolBar = (ArticleToolBar) findViewById(R.id.tool_bar);
		mToolBar.setOwnActivity(this);
		mToolBar.setOnCommentListener(this);
		mToolBar.setShieldView(mCommentShieldView);
		mToolBar.setVisibility(View.VISIBLE);
		
		// Horizontal travel needed for a swipe to count, e.g. 360 px on a 1080 px wide screen.
		scrollMinD = Config.SCREEN_WIDTH/3;
	}


	//加载WebView模板，模板加载结束之后，进行loadArticle操作
	private void loadTemplate() {	
		// The loading indicator shown here is dismissed in onSucceed, onFailed or onReceivedError.
		showLoading(getResources().getString(R.string.loading_text));
		HashMap<String, Object> params = new HashMap<String, Object>(); 
		params.put("view", Config.HTML_TEMPLATE_VERSION);
		params.put("c", "view");
		params.put("a", "articleview");
		// Names the "ts" key as one BaseApi.getUrl should leave unencoded when it builds the
		// template URL.
		HashSet<String> noEncode = new HashSet<String>();
		noEncode.add("ts");
		String url = BaseApi.getUrl(params, noEncode);
		mWebView.loadUrl(url);	
	}

	//模板加载完毕后进入文章详细页
	private void loadArticle(){

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("aId", mAId);
		// A missing ext is sent as an empty string, not as null.
		params.put("ext", mExt==null?"":mExt);
		// The API object is created once and reused when onLoadData reloads.
		if (mReadArticleApi == null) {
			mReadArticleApi = ApiFactory.getInstance().getArticleViewApi(false, false);			
		}
		mReadArticleApi.asyncRequest(params, mOnArticleReadedListener);

	}

	//WebView加载结束后，进行的操作
	private WebViewClient mWebViewClient = new WebViewClient(){

		@Override
		public void onPageFinished(WebView view, String url) {
			// Every finished page load triggers the request, so the article is only fetched once
			// the template, which must define articleView, is in place.
			loadArticle();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissLoading();
			// On a template load error the WebView is hidden and the error view fills
			// main_container.
			mWebView.setVisibility(View.GONE);
			showError(null,R.id.main_container);
		}

	};

	//加载文章ajax的回调接口
	AsyncListener<ArticleViewModel> mOnArticleReadedListener = new AsyncListener<ArticleViewModel>() {

		@Override
		public void onSucceed(ArticleViewModel result, boolean isCache) {
			dismissLoading();
			// Attaches the toolbar handlers only after the article state is known, so favorite and
			// praise clicks toggle the loaded server state.
			if (mWebView!=null) {
				mWebView.setVisibility(View.VISIBLE);
				mArticleModel = result;
				//赋值给变量，分享用
				//分享内容为主题
				mShareSubject = mArticleModel.getShare().getSubject();
				//分享内容为摘要
				mShareSummary = mArticleModel.getShare().getSummary();
				//分享图片url
				mShareImgUrl = mArticleModel.getShare().getImage();
				//分享原文url
				mShareUrl = mArticleModel.getShare().getUrl();
				mIsFavorite = mArticleModel.isFavorite();
				mPraisesCounter = mArticleModel.getPraises(); 
				mIsPraised = mArticleModel.isPraised();
				mExt = mArticleModel.getExt();			
				mToolBar.setFavBtnState(mIsFavorite);
				// A count of 0 is not pushed, which leaves the toolbar's own default display.
				if (mPraisesCounter!=0) {
					mToolBar.setPraisesCounter(String.valueOf(mPraisesCounter));
				}
				mToolBar.setExt(mExt);
				mToolBar.setPraiseBtnState(mIsPraised);
				mToolBar.setOnReplyInputClick(mOnReplyInputClick);
				mToolBar.setOnPraisesBtnClick(mOnPraisesBtnClick);
				mToolBar.setOnFavBtnClickListener(mOnFavBtnClick);
				mToolBar.setOnShareBtnClickListener(mOnShareBtnClick);
				//加载文章内容到webview中
				mWebView.loadUrl("javascript:articleView(" + mArticleModel.getJson()+","+(Config.IS_SHOW_PIC?"1":"0")+")");
				mCommentCount = mArticleModel.getCommentCount();
			}
		}

		@Override
		public void onFailed(String error) {
			dismissLoading();
			// The WebView stays visible if earlier content exists; the null check comes first, so
			// getContents is never called on a missing model.
			if (mArticleModel == null || mArticleModel.getContents().size()==0) {
				mWebView.setVisibility(View.GONE);
			}
			showError(null,R.id.main_container);
		}

		@Override
		public void onProgressUpdate(ArticleViewModel result,
				boolean isCache) {
		}
	};

	//保存文章id
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// Only the id is saved; ext is not kept across recreation.
			outState.putInt("aId", mAId);
		}
		super.onSaveInstanceState(outState);
	}

	//重新载入数据
	protected void onLoadData(){
		// Restarts from the template, so its onPageFinished requests the article again.
		mWebView.setVisibility(View.GONE);
		loadTemplate();
	}

	//取消载入数据
	protected void onLoadCancelled(){

	}

	//页面退出时取消加载线程
	@Override
	public void onDestroy() {
		onLoadCancelled();
		super.onDestroy();
	}
	
	
	private long pressedTime;
	private float startX;
	private float startY;
	private int scrollMinD;
	// Largest offsetY/offsetX ratio that still counts as horizontal, about 38.7 degrees from the x
	// axis.
	private static final double MAX_SLOPE_VALUE = 0.8;
	// Compared with the squared distance, so a gesture must move more than 20 px in all.
	private static final int MIN_SCROLL_DISTANCE = 400;
	// Milliseconds allowed between finger down and the deciding event.
	private static final int MAX_SCROLL_INTERVAL = 400;

	//侧滑：右滑退出，左滑查看评论
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
				int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					startX = ev.getX();
					startY = ev.getY();
					pressedTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				default:
					// Every action other than down and move, such as up or cancel, ends the
					// gesture and is judged here.
					long spendTime = System.currentTimeMillis() - pressedTime;
					float offsetX = Math.abs(ev.getX() - startX);
					float offsetY = Math.abs(ev.getY() - startY);
					// Example: down at (100,500), up at (600,550) after 300 ms gives
					// 500²+50²=252500 > 400 and slope 0.1 < 0.8; a 500 px rightward move beats
					// scrollMinD 360, so the page closes. Coordinates are truncated to int before
					// squaring.
					if (((int)offsetX*(int)offsetX+(int)offsetY*(int)offsetY)>MIN_SCROLL_DISTANCE&& spendTime < MAX_SCROLL_INTERVAL) {
						float slope;
						if(0==offsetX){
							// A purely vertical move gets slope 127 so it can never pass the
							// horizontal test.
							slope = 0x7F;
						}else{
							slope = offsetY / offsetX;
						}
				
						//保证响应方向是水平方向
						if (slope < MAX_SLOPE_VALUE) {
							float scrollD = ev.getX()-startX;
							if(scrollD>scrollMinD){
								this.finish();
							}else if(scrollD<-scrollMinD&&mCommentCount>0){
									MoreCommentFragment mCommentsFragment = MoreCommentFragment.newInstance(mAId, mCommentCount, mExt);
									mCommentsFragment.show(getSupportFragmentManager(), "");
							}
							// Any fast horizontal gesture is consumed even when it is too short to
							// act on, so it is not passed to super.
							handled = true;
						}
					}
					break;
				}
				if (!handled) {
					handled = super.dispatchTouchEvent(ev);
				}
		return handled;
	}
	
	
	//退出前
	@Override
	public void finish() {
		mToolBar.hideSoftInput();
		// RESULT_FIRST_USER is 1, so a favorite change gives 1, a follow change 2, and both give
		// 3.
		int result = 0;
		if (isFavChanged) {
			result |= RESULT_FIRST_USER;
		}
		if (isFollowChanged) {
			result |= RESULT_FIRST_USER<<1;
		}
		setResult(result);
		// If the main screen is not open, as after a deep-link start, it is launched before this
		// page closes.
		if (!Config.IS_MAINACTIVITY_OPEN) {
			Intent intent=new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
		super.finish();

	}

	//发布评论成功,当场显示发布的评论
	@Override
	public void onSuccess(boolean isReply, CommentItem commentItem) {
		CustomToast.getInstance(this).showToast("发布成功");
		int commentId =commentItem.getCommentId();
		int replyCommentId=commentItem.getReplyCommentId();
		String logo=commentItem.getAvatar();
		String name=commentItem.getCommentUser();
		String content=commentItem.getCommentContent();
		//文本参数转义为JS字符串字面量
		if (isReply) {
			// A reply passes both the new comment's id and the id it answers; a top-level comment
			// passes only its own id.
			mWebView.loadUrl("javascript:insertReply('"+commentId+"','"+replyCommentId+"',"+JSONObject.quote(logo)+","
					+JSONObject.quote(name)+","+JSONObject.quote(content)+")");
		}else{
			mWebView.loadUrl("javascript:insertComment('"+commentId+"',"+JSONObject.quote(logo)+","
					+JSONObject.quote(name)+","+JSONObject.quote(content)+")");
		}

	}
	//发布评论失败
	@Override
	public void onFailure(String errorMsg) {
		CustomToast.getInstance(this).showToast("发布失败");
	}

	//返回按钮单击事件
	private View.OnClickListener mOnBackBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	//回复按钮单击事件
	private View.OnClickListener mOnReplyInputClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A null item with false opens input for a new top-level comment, unlike replyComment,
			// which passes the target item and true.
			mToolBar.showSoftInput(mAId, null,false);	
		}
	};

	//点赞 单击事件
	private View.OnClickListener mOnPraisesBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The request goes out with no listener and the toolbar changes at once, whatever the
			// server returns.
			if(mIsPraised){
				Tools.Statistics(ArticleActivity.this, "c_article_cancel_praise");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("aId", mAId);
				params.put("ext", mExt);
				ApiTrustee.getInstance().execute(ApiFactory.getInstance().getArticleUnPraiseApi(false, false), 
						params, null,"article");
				mToolBar.setPraiseBtnState(false);
				mPraisesCounter--;
				// Counts above 999 are shown capped, e.g. 1000 shows as "999+".
				mToolBar.setPraisesCounter(mPraisesCounter>999?"999+":String.valueOf(mPraisesCounter));
			}else{
				Tools.Statistics(ArticleActivity.this, "c_article_praise");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("aId", mAId);
				params.put("ext", mExt);
				ApiTrustee.getInstance().execute(ApiFactory.getInstance().getArticlePraiseApi(false, false), 
						params, null,"article");
				mToolBar.setPraiseBtnState(true);
				mPraisesCounter++;
				mToolBar.setPraisesCounter(mPraisesCounter>999?"999+":String.valueOf(mPraisesCounter));
			}
			// The flag flips once, after either branch, so the next click does the opposite
			// action.
			mIsPraised = !mIsPraised;			
		}
	};

	//收藏 单击事件
	private View.OnClickListener mOnFavBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener is detached while the click is handled and attached again at the end;
			// the global FAVORITE_CHANGED flag is raised on every click.
			mToolBar.setOnFavBtnClickListener(null);
			Config.FAVORITE_CHANGED = true;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("aId", mAId);
			params.put("ext", mExt);
			if(mIsFavorite){
				ApiTrustee.getInstance().execute(ApiFactory.getInstance().getFavoriteDelApi(false, false), 
						params, null,"favorite");
				mToolBar.setFavBtnState(false);
			}else{
				ApiTrustee.getInstance().execute(ApiFactory.getInstance().getFavoriteAddApi(false, false), 
						params, null,"favorite");
				mToolBar.setFavBtnState(true);
			}
			mIsFavorite = !mIsFavorite;
			isFavChanged = true;
			mToolBar.setOnFavBtnClickListener(mOnFavBtnClick);
		}
	};

	// Blocks repeat share taps for 500 ms after each accepted tap.
	private Boolean isShareBtnLock = false;

	//分享 单击事件
	private View.OnClickListener mOnShareBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(!isShareBtnLock){			
				isShareBtnLock = true;
				//分享链接加上屏幕宽度
				Tools.Statistics(ArticleActivity.this, "c_share");
				ArticleActivity.this.shareContent=mShareSubject;
				// The screen width is appended as a further query parameter, e.g. "...?id=5"
				// becomes "...?id=5&ratio=1080".
				ArticleActivity.this.shareUrl=mShareUrl+"&ratio="+Config.SCREEN_WIDTH;
				DEBUG.d("====mShareImgUrl=="+mShareImgUrl);
				// With no share image the popup opens at once without bytes; otherwise it waits
				// for the image loader to complete.
				if(mShareImgUrl==null){
					loadSharePopWindow(null);
				}else{
					ImageLoader.loadImage(ArticleActivity.this, mShareImgUrl,null,mImageLoaderListener);
				}
				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						isShareBtnLock = false;					
					}
				}, 500);
			}
		}
	};

	private String shareContent,shareUrl;
	//分享图片转为二进制数组方便qq分享
	ImageLoader.ImageLoaderListener mImageLoaderListener = new ImageLoader.ImageLoaderListener() {

		@Override
		public void onLoadingComplete(String imageUri,View targetView, Bitmap loadedImage) {
			// Once loading completes, the image is read again as bytes from the parsed URL and
			// handed to the popup for QQ sharing.
			byte[] shareImgBytes = mShareImgUrl==null?null:ImageLoader.loadImageBytes(ImageLoader.parseImageUrl(ArticleActivity.this,mShareImgUrl));
			loadSharePopWindow(shareImgBytes);
		}
	};


	//调出框，进行分享
	private void loadSharePopWindow(byte[] shareImgBytes){
		// The shield overlay shows with an animation and is hidden again by the popup's dismiss
		// listener.
		mShieldView.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.shieldview_show);
		mShieldView.startAnimation(anim);
		mSharePopWindow = new SharePopupWindow(this);
		mSharePopWindow.setShareContent(shareContent);
		mSharePopWindow.setImageBytes(shareImgBytes);
		mSharePopWindow.setImageUrl(mShareImgUrl);
		mSharePopWindow.setShareUrl(shareUrl);
		mSharePopWindow.setShareTitle(mShareSubject);
		mSharePopWindow.setAid(mAId);
		mSharePopWindow.setTencentSdk(mTencent);
		mSharePopWindow.setShareDescription(mShareSummary);
		//QQ分享发表回调
		mQCallbackListener = new BaseUiListener();
		mSharePopWindow.setQCallbackListener(mQCallbackListener);
		// The popup is anchored at the bottom centre of the toolbar view.
		mSharePopWindow.showAtLocation((View) findViewById(R.id.tool_bar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		mSharePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {	
				mShieldView.setVisibility(View.GONE);
			}
		});
	}


	//供网页JS调用的接口
	public class JsObject {
		private Context mContext;
		/**
		 * Each lock blocks a repeat of one page action until mTitleBar runs a reset 1000 ms after
		 * the action starts.
		 */
		boolean galleryClickLock= false;
		boolean gifClickLock= false;
		boolean sourceClickLock= false;
		boolean tagClickLock= false;
		boolean relateClickLock= false;
		boolean commentsClickLock= false;
		JsObject(Context context){
			this.mContext = context;
		}

		@JavascriptInterface
		public void showGallery(final String[] imgArray, final int index) {
			// Bridge methods run off the UI thread, so this lock is checked and set there, and
			// only the dialog is posted to the UI thread; an empty image array returns without
			// locking.
			if(!galleryClickLock){
			if(imgArray.length == 0){
				return;
			}
			galleryClickLock = true;
			ArticleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ImageDialog dlg = new ImageDialog(mContext,imgArray,index);
					dlg.show();
				}
			});
			mTitleBar.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					galleryClickLock = false;
					
				}
			}, 1000);
		}
		}

		@JavascriptInterface
		public void showGif(final String imgSrc) {
			ArticleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Here the lock is checked and set inside the UI-thread runnable.
					if(!gifClickLock){
						gifClickLock = true;
						GifDialog dlg = new GifDialog(mContext, imgSrc);
						dlg.show();
						mTitleBar.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								gifClickLock = false;
								
							}
						}, 1000);
					}

				}
			});
		}

		@JavascriptInterface
		public void viewSource(final String sourceUrl) {
			// The click is counted even when the lock then drops the call.
			Tools.Statistics(ArticleActivity.this, "c_original");
			ArticleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!sourceClickLock){
						sourceClickLock = true;
						// The current ext is appended to the source URL before it opens in the
						// in-app WebView.
						Tools.gotoUrlByWebView(ArticleActivity.this,sourceUrl+"&ext="+mExt,false);
						mTitleBar.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								sourceClickLock = false;							
							}
						}, 1000);
					
					}

				}
			});
		}

		@JavascriptInterface
		public void viewTag(final String cnId, final String cnName) {
			ArticleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!tagClickLock){
					tagClickLock = true;
					// A non-numeric cnId makes parseInt throw NumberFormatException inside this
					// runnable.
					SearchTagViewFragment fragment = SearchTagViewFragment.newInstance(Integer.parseInt(cnId), cnName);
					fragment.show(((ArticleActivity)mContext).getSupportFragmentManager(), "");
					mTitleBar.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							tagClickLock = false;							
						}
					}, 1000);					
					// The tag click is counted only when the lock lets it through.
					Tools.Statistics(mContext, "c_tag_from_article");
					}
				}
			});
		}

		@JavascriptInterface
		public void viewRelateArticle(final String aid) {
			ArticleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				if(!relateClickLock){
					relateClickLock = true;
					Intent intent=new Intent();
					intent.setClass(mContext, ArticleActivity.class);
					// Opens another instance of this page for the related article and carries the
					// current ext along.
					intent.putExtra("aId", Integer.parseInt(aid));
					intent.putExtra("ext", mExt);
					startActivity(intent);
					mTitleBar.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							relateClickLock = false;	
							
						}
					}, 1000);	
				}

				}
			});
		}

		@JavascriptInterface
		public void praise(String commentId) {
			// Sends a fire-and-forget request with no listener, and nothing on screen changes
			// here.
			Tools.Statistics(mContext, "c_digg");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("aId", mAId);
			params.put("cId", commentId);
			ApiTrustee.getInstance().execute(ApiFactory.getInstance().getCommentDigApi(false, false), 
					params, null,"comment");			

		}

		@JavascriptInterface
		public void unPraise(String commentId) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("aId", mAId);
			params.put("cId", commentId);
			ApiTrustee.getInstance().execute(ApiFactory.getInstance().getCommentUnDigApi(false, false), 
					params, null,"comment");			
		}

		@JavascriptInterface
		public void replyComment(String commentId, final String userName, String comment) {
			int cmId =Integer.parseInt(commentId);
			// Comment id 0 is refused with a toast; any other id opens the reply input for that
			// comment on the UI thread.
			if(cmId==0){
				CustomToast.makeText(ArticleActivity.this, "评论您刚发的评论不好吧", Toast.LENGTH_LONG).show();
			}else{
				final CommentItem commentItem= new CommentItem();
				commentItem.setCommentId(cmId);
				commentItem.setCommentUser(userName);
				commentItem.setOrgCommentContent(comment);
	
				ArticleActivity.this.runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						mToolBar.showSoftInput(mAId,commentItem,true);
					}
				});
			}
		}

		@JavascriptInterface
		public void viewAllComments() {
			ArticleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!commentsClickLock){
						commentsClickLock = true;
						// Uses the comment count known from the last article load.
						MoreCommentFragment fragment = MoreCommentFragment.newInstance(mAId, mCommentCount, mExt);
						fragment.show(getSupportFragmentManager(), "");
						mTitleBar.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								commentsClickLock = false;	
							}
						}, 1000);						
					}

				}
			});
		}

		/* This shows how to create a simple JavaScript alert dialog. */
		@JavascriptInterface
		public void alert(String message) {
			// The dialog is not cancelable, so only the OK button closes it.
			AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
			dlg.setTitle("Alert").setMessage(message).setCancelable(false).setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = dlg.create();
			alert.show();
		}

		/* Toast a message on the screen */
		@JavascriptInterface
		public void toast(String message) {
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
		}

	}

	// Callback for QQ share results; only completion is logged, and cancel and error are ignored.
	private class BaseUiListener implements IUiListener{

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(JSONObject response) {
			DEBUG.i("share qq finished");
		}

		@Override
		public void onError(UiError e) {
		}

	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts analytics sessions for both SDKs; onPause ends them.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands activity results to the Tencent SDK so it can process the outcome of a QQ share it
		// started.
		mTencent.onActivityResult(requestCode, resultCode, data);
		DEBUG.i("share qq result");
		super.onActivityResult(requestCode, resultCode, data);
	}
}

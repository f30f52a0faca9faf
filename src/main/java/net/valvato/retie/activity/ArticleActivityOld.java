/*
 * Shows one article and its latest comments. The article id comes from the "aId" extra or, failing
 * that, from the host of the launching URI. onResume requests the article model asynchronously
 * whenever none is loaded, and onSucceed hands it to refreshView, which fills the site panel,
 * body, source link, comment list and bottom toolbar. Praise, favorite and subscribe clicks change
 * the UI at once and fire requests through ApiTrustee without a result listener.
 * dispatchTouchEvent turns long horizontal swipes into closing the page or opening the full
 * comment list. finish folds the favorite and subscription flags gathered during the visit into
 * the result code.
 */
package net.valvato.retie.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.ArticleToolBar;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.api.ArticleViewApi;
import net.valvato.retie.fragment.MoreCommentFragment;
import net.valvato.retie.fragment.SiteFragment;
import net.valvato.retie.listener.OnCommentListener;
import net.valvato.retie.listener.OnSubscriptionChangedListener;
import net.valvato.retie.model.ArticleViewModel;
import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.retie.model.submodel.ContentItem;
import net.valvato.retie.view.ArticleContentView;
import net.valvato.retie.view.CommentItemView;
import net.valvato.retie.window.SharePopupWindow;

import org.json.JSONObject;

public class ArticleActivityOld extends BaseActivity implements OnCommentListener {
        
    /**
     * Set by any favorite click, even one that is later undone; finish ORs RESULT_FAV_CHANGED into
     * the result when it is true.
     */
    private boolean isFavChanged = false;
    private boolean isPraised = false;
    /**
     * True once a comment has been posted on this page. addComment then shows the comment section
     * even when the server count was zero, and it adds one to mCommentCount instead of reloading
     * it from the model.
     */
    private boolean isAddCommented = false;
    /**
     * Comment total that gates the full comment list: both the more-comments button and the left
     * swipe act only when it is above 5.
     */
    private int mCommentCount = 0;
    private boolean isFollowChanged = false;
    /**
     * Makes the first successful load the only one that attaches the shield view and reveals the
     * toolbar.
     */
    private boolean isToolBarShowed = false;
    /**
     * Per-gesture touch state, reset on each ACTION_DOWN. hasJumped allows at most one close or
     * comment-list jump per gesture.
     */
    private boolean hasJumped = false;
    private float startX;
    private float startY;
    /**
     * Ratio |dy|/|dx| measured once per gesture; below 0.8 the gesture counts as horizontal.
     */
    private float slope = 1;
    private boolean isOrientationJudged = false;
    private boolean onHorizontal = false;
    private int mPraisesCounter = 0;
    /**
     * Horizontal swipe distance in pixels needed to jump, set to a third of the screen width, e.g.
     * 1080 / 3 = 360.
     */
    private int scrollMinD;
    /**
     * Stays 0 when neither the intent extra nor the URI host supplies an id.
     */
    private int mAId;
    /**
     * Sent as "ext" with every request; replaced by the loaded model's value in onSucceed.
     */
    private String mExt;
    private BaseUiListener mQCallbackListener;
    private ScrollView mScrollView;
    private View mArticleMainLayout;
    private View mArticleCommentLayout;
    private TextView mArticleTitle;
    private ArticleContentView mArticleContentView;
    private TextView mArticleTime;
    private TextView mArticleCommentCount;
    private TextView mArticleFrom;
    private View mArticleSiteLayout;
    private TextView mSiteName;
    private ImageView mSiteLogo;
    private TextView mFollowsCount;
    private TextView mFollowBtn;
    private View mArrow;
    private TextView mViewSourceBtn;
    private LinearLayout mCommentsRecentlyContainer;
    private View mMoreCommentsBtn;
    private TitleBar mTitleBar;
    private ArticleToolBar mToolBar;
    private View mShieldView;
    /**
     * Given to the toolbar on the first successful load.
     */
    View mCommentShieldView;
    private SharePopupWindow mSharePopWindow;
    private ArticleViewApi mReadArticleApi;
    private ArticleViewModel mArticleModel;
    private Tencent mTencent;
    /**
     * Copied from the model in refreshView and set to true by setFollowed; showArticleSiteLayout
     * uses it to choose between the follow button and the arrow.
     */
    private boolean isFollowed;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.Statistics(this, "v_article");
        // Kept for the share window and for onActivityResult, which forwards results to this
        // instance.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Defaults to 0 when the extra is missing, which enables the URI fallback below.
        mAId = getIntent().getIntExtra("aId", 0);
        mExt = getIntent().getStringExtra("ext");
        String uriStr = getIntent().getDataString();
        String scheme = getIntent().getScheme();
        // Reads the id from the URI only when no extra id was given and the data string starts
        // with the intent's scheme; a null data string skips this step.
        if (mAId == 0 && uriStr != null && uriStr.startsWith(scheme)) {
            // The id is the link's host, so a path or query after it is left out.
            mAId = Tools.strToInt(getIntent().getData().getHost());
            Config.APP_START_TAG = "4|unknown|" + mAId;
        }
        setContentView(R.layout.article_activity);
        mShieldView = findViewById(R.id.shield_view);
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        mArticleMainLayout = findViewById(R.id.article_main_layout);
        mArticleCommentLayout = findViewById(R.id.article_comment_layout);
        mArticleTitle = (TextView) findViewById(R.id.article_title);
        mArticleContentView = (ArticleContentView) findViewById(R.id.article_content);
        mArticleTime = (TextView) findViewById(R.id.article_time);
        mArticleCommentCount = (TextView) findViewById(R.id.article_comment_count);
        mArticleFrom = (TextView) findViewById(R.id.article_from);
        mArticleSiteLayout = findViewById(R.id.article_site_layout);
        mSiteName = (TextView) findViewById(R.id.site_name);
        mSiteLogo = (ImageView) findViewById(R.id.site_logo);
        mFollowsCount = (TextView) findViewById(R.id.follows_count);
        mFollowBtn = (TextView) findViewById(R.id.follow_btn);
        mArrow = findViewById(R.id.arrow);
        mArticleSiteLayout.setOnClickListener(mOnViewSiteBtnClick);
        mViewSourceBtn = (TextView) findViewById(R.id.view_source_btn);
        mCommentsRecentlyContainer = (LinearLayout) findViewById(R.id.comments_recently_container);
        mMoreCommentsBtn = findViewById(R.id.more_comments_btn);
        // The more-comments row starts hidden and disabled; addComment enables it only when there
        // are more than five comments.
        mMoreCommentsBtn.setClickable(false);
        ((View) mMoreCommentsBtn.getParent()).setVisibility(View.GONE);
        mTitleBar = (TitleBar) findViewById(R.id.left_side_title_bar);
        mTitleBar.setTitle(R.string.appname);
        mTitleBar.setLeftBtn(R.drawable.back_btn_selector, mOnBackBtnClick);
        mCommentShieldView = findViewById(R.id.comment_shield_view);
        mToolBar = (ArticleToolBar) findViewById(R.id.tool_bar);
        // The toolbar keeps this activity as its comment listener, so posting results come back
        // through onSuccess and onFailure.
        mToolBar.setOwnActivity(this);
        mToolBar.setOnCommentListener(this);
        // 让文章内容View支持上下文菜单
        registerForContextMenu(mArticleContentView);
        scrollMinD = Config.SCREEN_WIDTH / 3;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        StatService.onResume(this);
        // Requests data only while no model is loaded. Returning from the share window or a
        // fragment does not reload, but after a failed load each resume tries again.
        if (mArticleModel == null) {
            onLoadData();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the article body gets the single "copy" item.
        if (v == mArticleContentView) {
            menu.add(0, 1, 0, R.string.copy_menu_text);
            MenuItem item = menu.getItem(0);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Concatenates the values of text items in order, skipping any item that is
                    // exactly a CRLF. Image items are left out. Example: text "A", img, text
                    // "\r\n", text "B" copies "AB".
                    final ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
                    if (mArticleModel != null) {
                        ArrayList<ContentItem> contents = mArticleModel.getContents();
                        int size = contents.size();
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < size; i++) {
                            ContentItem content = contents.get(i);
                            if ("text".equals(content.getType())) {
                                String contentStr = content.getValue();
                                 if (!"\r\n".equals(contentStr)) {
                                    sb.append(contentStr);
                                }
                            }
                        }  
                        cbm.setText(sb.toString());  
                        CustomToast.getInstance(ArticleActivityOld.this).showToast(R.string.copy_seccuss);
                        // Both paths return false, so the menu item is not reported as consumed.
                        return false;
                    }
                   
                    return false;
                }
                
            });
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the id under the same key the intent uses for it.
        if (outState != null) {
            outState.putInt("aId", mAId);
        }
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Requires a loaded mArticleModel; it is called from onSucceed after the model is assigned.
     */
    private void refreshView() {
        // 1.显示站点相关信息
        isFollowed = mArticleModel.isFollowed();
        // Already followed: the site panel starts hidden and the title-bar button expands it.
        // Otherwise the panel is shown with its follow button, and the title-bar button collapses
        // it.
        if (isFollowed) {
            hideArticleSiteLayout(false);
            mTitleBar.setRightBtn(R.drawable.expand_btn_selector, mOnExpandBtnClick);
        } else {
            showArticleSiteLayout(false);
            mFollowBtn.setOnClickListener(mOnFollowBtnClick);
            mTitleBar.setRightBtn(R.drawable.collapse_btn_selector, mOnCollapseBtnClick);
        }
        mSiteName.setText(mArticleModel.getSName());
        mFollowsCount.setText(mArticleModel.getFollows() + "人订阅");
        // The callback sets the logo as a background, falling back to the default site icon when
        // the bitmap is null.
        ImageLoader.loadImageForce(this, mArticleModel.getSLogo(), mSiteLogo, new ImageLoader.ImageLoaderListener() {
            
            @Override
            public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
                if (loadedImage != null) {
                    mSiteLogo.setBackgroundDrawable(new BitmapDrawable(loadedImage));
                } else {
                    mSiteLogo.setBackgroundResource(R.drawable.site_icon_default);
                }
                mSiteLogo.invalidate();
            }
        });
        // 2.显示标题
        mArticleTitle.setText(mArticleModel.getSubject());
        // 3.显示时间
        mArticleTime.setText(Tools.calculateLastTime(mArticleModel.getPosted()));
        // 4.显示评论数
        mArticleCommentCount.setText("最新评论 (" + mArticleModel.getCommentCount() + ")");
        // 5.设置正文图片宽度
        mArticleContentView.setPicWidth(Config.SCREEN_WIDTH 
                    - mArticleMainLayout.getPaddingLeft() - mArticleMainLayout.getPaddingRight() - 22);
        // 6.显示正文
        mArticleContentView.setContent(mArticleModel.getContents());
        // 7.显示来源
        mArticleFrom.setText("".equals(mArticleModel.getSource()) 
                ? mArticleModel.getSName() : mArticleModel.getSource());
        // The source button appears only when a source URL exists. Its click appends "&ext=" plus
        // mExt, so the URL is expected to already carry a query string.
        if ("".equals(mArticleModel.getSourceUrl())) {
            mViewSourceBtn.setVisibility(View.GONE);
        } else {
            mViewSourceBtn.setVisibility(View.VISIBLE);
            mViewSourceBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Tools.Statistics(ArticleActivityOld.this, "c_original");
                    Tools.gotoUrlByWebView(ArticleActivityOld.this, 
                            mArticleModel.getSourceUrl() + "&ext=" + mExt, false);
                }
            });
        }
        // Builds the comment section before the main layout is made visible.
        addComment();
        // 8.显示内容
        mArticleMainLayout.setVisibility(View.VISIBLE);
        // 9.显示收藏状态按钮
        mToolBar.setFavBtnState(mArticleModel.isFavorite());
        // 10.显示顶的计数
        mPraisesCounter = mArticleModel.getPraises();
        // A zero count leaves the toolbar counter as it is.
        if (mPraisesCounter != 0) {
            mToolBar.setPraisesCounter(String.valueOf(mPraisesCounter));
        }
        isPraised = mArticleModel.isPraised();
        mToolBar.setPraiseBtnState(isPraised);
        
        // The toolbar handlers are attached only here, after a model exists, so they always act on
        // loaded data.
        mToolBar.setOnReplyInputClick(mOnReplyInputClick);
        mToolBar.setOnPraisesBtnClick(mOnPraisesBtnClick);
        mToolBar.setOnFavBtnClickListener(mOnFavBtnClick);
        mToolBar.setOnShareBtnClickListener(mOnShareBtnClick);
    }
    
    /**
     * This listener and the collapse listener swap each other in on the title bar: expand shows
     * the panel and installs collapse; collapse hides the panel and installs expand.
     */
    private View.OnClickListener mOnExpandBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            showArticleSiteLayout(true);
            mTitleBar.setRightBtn(R.drawable.collapse_btn_selector
                    , mOnCollapseBtnClick);
        }
    };
    
    private View.OnClickListener mOnCollapseBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            hideArticleSiteLayout(true);
            mTitleBar.setRightBtn(R.drawable.expand_btn_selector
                    , mOnExpandBtnClick);
        }
    };
    
    /**
     * Updates the UI through setFollowed first, then sends the subscription request without
     * waiting for its response.
     */
    private View.OnClickListener mOnFollowBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Tools.Statistics(ArticleActivityOld.this, " c_article_subscribe");
            setFollowed();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("sId", mArticleModel.getSId());
            params.put("ext", mExt);
            ApiTrustee.getInstance().execute(ApiFactory.getInstance().getSubscriptionAddApi(false, false)
                , params, null, "subscription");
        }
    };
    
    /**
     * 订阅成功时的动作
     */
    private void setFollowed() {
        // Sets both the page-local flag read by finish and the shared Config flag that other
        // screens can check.
        isFollowChanged = true;
        Config.SUBSCRIPTION_CHANGED = true;
        isFollowed = true;
        
        mFollowBtn.setText(R.string.followed_label);
        mFollowBtn.setTextColor(getResources().getColor(R.color.article_site_followed_font_color));
        mFollowBtn.setBackgroundDrawable(null);
        // setCompoundDrawables 需要先设置图片的边界
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_followed);
        BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bmp);
        bmpDrawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());         
        mFollowBtn.setCompoundDrawables(bmpDrawable, null, null, null);
        // After 500 ms the panel fades out and the title button switches to expand, so the
        // followed state shows briefly before the panel collapses.
        mTitleBar.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                hideArticleSiteLayout(true);
                mTitleBar.setRightBtn(R.drawable.expand_btn_selector
                        , mOnExpandBtnClick);
            }
        }, 500);
    }
    
    /**
     * Opens the site sheet. A subscription made inside it calls setFollowed, so this page's follow
     * state and result flag change with it.
     */
    private View.OnClickListener mOnViewSiteBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            SiteFragment fragment = SiteFragment.newInstance();
            fragment.setSiteid(mArticleModel.getSId());
            fragment.setSiteName(mArticleModel.getSName());
            fragment.setExt(mExt);
            fragment.setOnSubscriptionChangedListener(new OnSubscriptionChangedListener() {
                
                @Override
                public void onSubscriptionChanged() {
                    setFollowed();
                }
            });
            fragment.show(getSupportFragmentManager(), "");
            Tools.Statistics(ArticleActivityOld.this, "c_site_from_articlebottom");
        }
    };
    
    private void showArticleSiteLayout(boolean withAnimation) {
        // Followed sites show the arrow instead of the follow button; unfollowed sites show the
        // follow button and hide the arrow.
        if (isFollowed) {
            mArticleSiteLayout.setVisibility(View.GONE);
            mFollowBtn.setVisibility(View.GONE);
            mArrow.setVisibility(View.VISIBLE);
        } else {
            mArticleSiteLayout.setVisibility(View.VISIBLE);
            mFollowBtn.setVisibility(View.VISIBLE);
            mArrow.setVisibility(View.GONE);
        }
        mScrollView.smoothScrollTo(0, 0);
        // A 300 ms fade-in with fillAfter keeps the final opaque frame.
        if (withAnimation) {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            anim.setDuration(300);
            anim.setFillAfter(true);
            mArticleSiteLayout.startAnimation(anim);
        }
        mArticleSiteLayout.setVisibility(View.VISIBLE);
    }
    
    private void hideArticleSiteLayout(boolean withAnimation) {
        // With animation, GONE is set only in onAnimationEnd so the 300 ms fade stays visible;
        // without animation the panel disappears at once.
        if (withAnimation) {
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {                    
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    mArticleSiteLayout.setVisibility(View.GONE);
                }
            });
            mArticleSiteLayout.startAnimation(anim);
        } else {
            mArticleSiteLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Runs from refreshView and again after each posted comment, so every call rebuilds the list
     * from the model.
     */
    private void addComment () {
        boolean haveComment = false;
        ArrayList<CommentItem> commentsRecently = mArticleModel.getCommentRecently();
        // 显示评论数
        if (mArticleModel.getCommentCount() > 0 || isAddCommented) {
            mArticleCommentLayout.setVisibility(View.VISIBLE);
        }

        // 显示最新评论
        if (commentsRecently != null && commentsRecently.size() > 0) {
            haveComment = true;
            // Clearing the list first keeps repeated calls from stacking duplicate rows.
            mCommentsRecentlyContainer.removeAllViews();
            int size = commentsRecently.size();
            // 底部分割线的高度
            int dividerHight = getResources().getDimensionPixelSize(R.dimen.divider_hight);
            for (int i = 0; i < size; i++) {
                // Each comment becomes a view followed by a full-width divider of the
                // divider_hight dimension. Tapping a comment opens the input as a reply to that
                // item (third argument true).
                CommentItemView view = new CommentItemView(this, mAId);
                final CommentItem commentItem = commentsRecently.get(i);
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        mToolBar.showSoftInput(mAId, commentItem, true);
                    }
                });
                view.setCommentItem(commentItem);
                mCommentsRecentlyContainer.addView(view);
                View divider = new View(this);
                divider.setBackgroundResource(R.drawable.line);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHight);
                mCommentsRecentlyContainer.addView(divider, lp);
            }
            mArticleCommentLayout.findViewById(R.id.comments_recently_layout).setVisibility(View.VISIBLE);
        }
        // On the first build this takes the model count. After a post it adds one instead, e.g. 5
        // becomes 6, which crosses the threshold of 5 and enables more comments.
        if (haveComment) {
            mCommentCount = isAddCommented
                    ? (mCommentCount + 1) : mArticleModel.getCommentCount();
            if (mCommentCount > 5) {
                mMoreCommentsBtn.setClickable(true);
                mMoreCommentsBtn.setOnClickListener(mOnMoreReplyBtnClick);
                ((View) mMoreCommentsBtn.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    private View.OnClickListener mOnBackBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Goes through the overridden finish, so the result code and main-screen check apply.
            finish();
        }
    };

    /**
     * "发表评论"功能的框架实现
     */
    private View.OnClickListener mOnReplyInputClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // A null item with false opens the input for a new top-level comment instead of a
            // reply.
            mToolBar.showSoftInput(mAId, null, false);
        }
    };
    
    /**
     * 查看更多评论的回调函数
     */
    private View.OnClickListener mOnMoreReplyBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The fragment receives the id, the current comment total and the ext value.
            MoreCommentFragment fragment = MoreCommentFragment.newInstance(mAId, mCommentCount, mExt);
            fragment.show(getSupportFragmentManager(), "");
        }
    };
    
    /**
     * "顶"功能的框架实现
     */
    private View.OnClickListener mOnPraisesBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
                // Toggles the praise state optimistically. The request is fired, the button and
                // counter change at once, and counts above 999 show as "999+".
                if (isPraised) {
                    Tools.Statistics(ArticleActivityOld.this, "c_article_cancel_praise");
                    // 取消顶的操作
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("aId", mAId);
                    params.put("ext", mExt);
                    ApiTrustee.getInstance().execute(ApiFactory.getInstance().getArticleUnPraiseApi(false, false),
                            params, null, "article");
                    mToolBar.setPraiseBtnState(false);
                    mPraisesCounter--;
                    mToolBar.setPraisesCounter(mPraisesCounter > 999 ? "999+"
                            : String.valueOf(mPraisesCounter));
                } else {
                    Tools.Statistics(ArticleActivityOld.this, "c_article_praise");
                    // 顶的操作
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("aId", mAId);
                    params.put("ext", mExt);
                    ApiTrustee.getInstance().execute(ApiFactory.getInstance().getArticlePraiseApi(false, false),
                            params, null, "article");
                    mToolBar.setPraiseBtnState(true);
                    mPraisesCounter++;
                    mToolBar.setPraisesCounter(mPraisesCounter > 999 ? "999+"
                            : String.valueOf(mPraisesCounter));
                }
                // Flipped after either branch, so the next click sends the opposite request.
                isPraised = !isPraised;
        }
    };
    
    /**
     * "收藏"功能的框架实现
     */
    private View.OnClickListener mOnFavBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The listener is detached while the click is handled and reattached at the end.
            mToolBar.setOnFavBtnClickListener(null);
            // 标记收藏状态已改变
            Config.FAVORITE_CHANGED = true;
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("aId", mAId);
            params.put("ext", mExt);
            // The branch follows the model's favorite state, which is updated here, not a separate
            // local flag.
            if (mArticleModel != null && mArticleModel.isFavorite()) {
                ApiTrustee.getInstance().execute(ApiFactory.getInstance().getFavoriteDelApi(false, false),
                        params, null, "favorite");
                mArticleModel.setFavoriteState(false);
                mToolBar.setFavBtnState(false);
            } else {
                ApiTrustee.getInstance().execute(ApiFactory.getInstance().getFavoriteAddApi(false, false),
                        params, null, "favorite");
                mArticleModel.setFavoriteState(true);
                mToolBar.setFavBtnState(true);
            }
            // Stays true even if the user toggles back, so finish still reports a change.
            isFavChanged = true;
            mToolBar.setOnFavBtnClickListener(mOnFavBtnClick);
        }
    };
    
    /**
     * Blocks repeated share clicks; it is cleared 500 ms after each accepted click.
     */
    private Boolean isShareBtnLock = false;
    
    /**
     * "分享"功能的框架实现
     */
    private View.OnClickListener mOnShareBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mArticleModel == null || isShareBtnLock) {
                return ;
            }
            isShareBtnLock = true;
            Tools.Statistics(ArticleActivityOld.this, "c_share");
            // 分享功能需要变量
            String shareContent = mArticleModel.getSubject();
            // The link embeds the article id and the screen width as ratio.
            String shareUrl = "http://retie.example/view.php?tid="
                + mAId + "&ratio=" + Config.SCREEN_WIDTH;
            int size = mArticleModel.getContents().size();
            String shareImgUrl = null;
            String shareDescription = null;
            ContentItem item;
            // Scans until both an image URL and a description are found. Each valid img item
            // overwrites the URL, and each text longer than 10 characters overwrites the
            // description. Example: long text T1, long text T2, img A gives T2 and A.
            for(int i = 0; i < size; i++) {
                item = mArticleModel.getContents().get(i);
                if (item.getType().equals("img")) {
                    if (Tools.isUrl(item.getValue())) {
                        shareImgUrl = item.getValue();
                    }
                }
                if (item.getType().equals("text")) {
                    if (item.getValue().length() > 10) {
                        shareDescription = item.getValue();
                    }
                }
                if (shareImgUrl != null && shareDescription != null) {
                    break;
                }
            }
            // With no long text, the description is the empty string.
            if (shareDescription == null) {
                shareDescription = "";
            }
            // Image bytes are fetched only when a valid image URL was found; otherwise null is
            // passed along.
            byte[] bs = shareImgUrl == null ? null : ImageLoader.loadImageBytes(ImageLoader.parseImageUrl(ArticleActivityOld.this, shareImgUrl));
            // The shield view fades in behind the popup and is hidden again in onDismiss.
            mShieldView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(ArticleActivityOld.this, R.anim.shieldview_show);
            mShieldView.startAnimation(anim);
            mSharePopWindow = new SharePopupWindow(ArticleActivityOld.this);
            mSharePopWindow.setShareContent(shareContent);
            mSharePopWindow.setImageBytes(bs);
            mSharePopWindow.setImageUrl(shareImgUrl);
            mSharePopWindow.setShareUrl(shareUrl);
            mSharePopWindow.setShareTitle(mArticleModel.getSubject());
            mSharePopWindow.setAid(mAId);
            mSharePopWindow.setTencentSdk(mTencent);
            mSharePopWindow.setShareDescription(shareDescription);
            mQCallbackListener = new BaseUiListener();
            mSharePopWindow.setQCallbackListener(mQCallbackListener);
            // The popup is anchored to the toolbar at bottom center.
            mSharePopWindow.showAtLocation((View) findViewById(R.id.tool_bar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mSharePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                
                @Override
                public void onDismiss() {
                    mShieldView.setVisibility(View.GONE);
                }
            });
            v.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    isShareBtnLock = false;
                }
            }, 500);
        }
        
    };
    
    @Override
    protected void onLoadData() {
        // The loading view covers main_container until onSucceed or onFailed dismisses it.
        showLoading(null, R.id.main_container);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("aId", mAId);
        // A missing ext is sent as an empty string.
        params.put("ext", mExt == null ? "" : mExt);
        // The API object is created once and reused, so onLoadCancelled can cancel the request
        // that is in flight.
        if (mReadArticleApi == null) {
            mReadArticleApi = ApiFactory.getInstance().getArticleViewApi(false,false);
        }
        mReadArticleApi.asyncRequest(params, mOnArticleReadedListener);
    }
    
    @Override
    public void onDestroy() {
        // Cancels any pending request and drops the listener before the activity is destroyed.
        onLoadCancelled();
        mOnArticleReadedListener = null;
        super.onDestroy();
    }

    @Override
    protected void onLoadCancelled() {
        if (mReadArticleApi != null) {
            mReadArticleApi.cancelAsyncRequest();
        }
    }
    
    /**
     * onSucceed and onFailed both dismiss the loading view first.
     */
    AsyncListener<ArticleViewModel> mOnArticleReadedListener =  new AsyncListener<ArticleViewModel>() {
        
        @Override
        public void onSucceed (ArticleViewModel result, boolean isCache) {
            dismissLoading();
            mArticleModel = result;
            // Toolbar setup happens only on the first success.
            if (!isToolBarShowed) {
                mToolBar.setShieldView(mCommentShieldView);
                mToolBar.setVisibility(View.VISIBLE);
                isToolBarShowed = true;
            }
            // Later requests and the toolbar use the ext returned by the server.
            mExt = result.getExt();
            mToolBar.setExt(mExt);
            refreshView();
        }

        @Override
        public void onProgressUpdate (ArticleViewModel result, boolean isCache) {
        }

        @Override
        public void onFailed (String error) {
            dismissLoading();
            // The error view replaces content only when nothing was loaded before, meaning a null
            // model or empty contents; otherwise the old article stays visible.
            if (mArticleModel == null || mArticleModel.getContents().size() == 0) {
                showError(null, R.id.main_container);
            }
        }
    };


    /**
     * Watches every gesture before the children get it, and consumes a move only when it triggers
     * a jump.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            startX = ev.getX();
            startY = ev.getY();
            hasJumped = false;
            onHorizontal = false;
            isOrientationJudged = false;
            slope = 1;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - startX);
            float dy = Math.abs(ev.getY() - startY);
            int dxInt = (int) dx;
            int dyInt = (int) dy;
            // Squared distance, so the test against 400 means more than 20 px of movement, e.g. dx
            // 15 and dy 15 give 450.
            int moveDistanceInt = dxInt * dxInt + dyInt * dyInt; 
            // 移动超过一定距离后，根据斜率判断是否为横向滑动
            if(!isOrientationJudged) {
                if(moveDistanceInt > 400) {
                    // A zero dx gives slope 127, which always counts as vertical.
                    if(0 == dx) {
                        slope = 127;
                    } else {
                        slope = dy / dx;
                    }
                    // A slope below 0.8 means the gesture is within about 38.7 degrees of
                    // horizontal. The decision is made once per gesture and is not revisited on
                    // later moves.
                    if(slope < 0.8) {
                        onHorizontal = true;
                    }
                    isOrientationJudged = true;
                }
            }
            // 右滑关闭页面，左滑查看更多评论
            if(onHorizontal) {
                if(!hasJumped) {
                    // The signed deltaX picks the direction. A swipe right past scrollMinD closes
                    // the page; a swipe left past it opens the comment list only when there are
                    // more than 5 comments. Returning true consumes that move.
                    float deltaX = ev.getX() - startX;
                    if(deltaX > scrollMinD) {
                        finish();
                        hasJumped = true;
                        return true;
                    } else if (deltaX < -scrollMinD && mCommentCount > 5) {
                        MoreCommentFragment fragment = MoreCommentFragment.newInstance(mAId, mCommentCount, mExt);
                        fragment.show(this.getSupportFragmentManager(), "");
                        hasJumped = true;
                        return true;
                    }
                }
            }
            break;
        default:
            break;
        }
        // Short, vertical or below-threshold moves pass through unchanged.
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void finish() {
        // Hides the soft keyboard before the activity closes.
        mToolBar.hideSoftInput();
        // The result is a bit mask: RESULT_NONE with the favorite and subscription bits ORed in as
        // needed.
        int result = Const.RESULT_NONE;
        if (isFavChanged) {
            result |= Const.RESULT_FAV_CHANGED;
        }
        if (isFollowChanged) {
            result |= Const.RESULT_SUB_CHANGED;
        }
        setResult(result);
        // When the main screen is not open, it is started before this activity finishes.
        if (!Config.IS_MAINACTIVITY_OPEN) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }
        super.finish();
    }
    
    /**
     * 评论成功时的回调函数
     */
    @Override
    public void onSuccess(boolean isReply, CommentItem commentItem) {
        CustomToast.getInstance(this).showToast("发布成功");
        // Raises the model's count and header, puts the new comment first in the recent list, then
        // rebuilds the section.
        mArticleModel.addCommentCount();
        mArticleCommentCount.setText("最新评论 (" + mArticleModel.getCommentCount() + ")");
        mArticleModel.getCommentRecently().add(0, commentItem);
        isAddCommented = true;
        addComment();
        
        // The 150 ms delay lets the rebuilt section lay out before getTop is read for the scroll.
        mScrollView.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0, mArticleCommentLayout.getTop());
            }
        }, 150);
    }
    
    /**
     * 评论失败时调用的回调函数
     */
    @Override
    public void onFailure(String errorMsg) {
        CustomToast.getInstance(this).showToast("发布失败");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Forwards results to the Tencent SDK so its share flow can report back to the registered
        // IUiListener.
        mTencent.onActivityResult(requestCode, resultCode, data);
        DEBUG.i("share qq result");
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Only a finished share is logged; cancel and error are ignored.
     */
    private class BaseUiListener implements IUiListener {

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
    
}

/*
 * Renders one post in a list: it binds an ArticleItem's title, time, summary, comment and praise
 * counts, author or site name, type icon, tag and up to three latest comments. onFinishInflate
 * collects the child views that setArticleItem fills, and loadImage then fetches the avatars.
 * playAnimation starts a timed loop in which mRunCommentAnim calls playCommentsAnimation; each
 * step slides the shown comment out, slides the next one in, and moves an arrow under the matching
 * avatar, then schedules the next step when the arrow animation ends. resetAnimation stops that
 * loop. Taps on praise, comment count and tag send praise requests or open dialog fragments, so
 * the Context must be a FragmentActivity.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.ImageLoader.ImageLoaderListener;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.widget.ListItemTextView;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.fragment.MoreCommentFragment;
import net.valvato.retie.fragment.MyAtInputFragment;
import net.valvato.retie.fragment.SearchTagViewFragment;
import net.valvato.retie.listener.OnCommentListener;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.retie.model.submodel.CommentItem;

/**
 * 帖子列表AdapterView的ItemView
 *
 */
public class ArticleBaseItemView extends FrameLayout {

    /**
     * Values for setListType; only LIST_TYPE_SITE changes anything there, so any other value
     * leaves the layout as inflated.
     */
    public final static int LIST_TYPE_HOT = 0;
    public final static int LIST_TYPE_SITE = 1;

    protected Context mContext;
    protected ArticleItem mArticleItem;

    protected TextView mTitle;
    private ImageView mAuthorAvatar; // 作者头像
    private TextView mSiteName;
    private TextView mPosted;
    private TextView mSummary;

    /**
     * Fixed at three slots, so getLatestCommentsCount must not exceed three wherever it bounds a
     * loop over this array.
     */
    private ImageView[] mCommentAvatars = new ImageView[3];
    private View mCommentLineArrow;
    private int mArrowOrgLeft;// 箭头原位置的left
    /**
     * Wraps modulo the latest-comment count as the carousel advances, and is reset to 0 by each
     * setArticleItem.
     */
    private int mCommentIndex;// TextView 对应的CommentItem
    private TextView mComment1_name;
    private TextView mComment1_content;
    private TextView mComment2_name;
    private TextView mComment2_content;
    private TextView mComment0_name;
    private TextView mComment0_content;

    private ListItemTextView mCommentNum;
    private ListItemTextView mPraisesBtn;
    private View mCommentsDock; // 评论底下的虚线
    private View mCommentsSplits; //评论和评论按钮中间的虚线
    private ImageView mArticleTypeTag;
    private TextView mTagText;
    private View mArticleContainer;
    /**
     * Bottom padding as inflated, kept so setArticleItem can put it back after adding 6 when the
     * comment block is hidden.
     */
    private int mArticleContainerPaddingBottom;

    /**
     * Pause in milliseconds between carousel steps, counted from the end of each arrow move.
     */
    private final static int ANIMATION_SPAN = 6000;
    /**
     * Duration in milliseconds of every slide, fade and arrow move.
     */
    private final static int ANIMATION_INTERVAL = 1500;

    private View mCommentsContainer;
    private View mComment1;
    private View mComment2;
    private AnimationSet mAnimForComment1;
    private AnimationSet mAnimForComment2;
    private TranslateAnimation mAnimArrowFrom1to2;
    private TranslateAnimation mAnimArrowFrom2to3;
    private TranslateAnimation mAnimArrowFrom3to0;
    private TranslateAnimation mAnimArrowFrom2to0;
    /**
     * The arrow move chosen for the current step; resetAnimation swaps its listener before
     * clearing it.
     */
    private TranslateAnimation mCurrentAnimArrow;
    /**
     * Half an avatar's width, used to centre the arrow under an avatar.
     */
    private int mArrowCenterOffset;
    private int mArrowPaddingOffset;
    /**
     * Arrow left edge under each of the three avatars, filled by onMeasure and read when the arrow
     * animations are built.
     */
    private int[] mArrowLeftPos = new int[3];

    /**
     * Working copy of the praise count, changed by the praise button and written back to the item.
     */
    private int mPraises;

    /**
     * An instance built in code is not inflated from XML, so onFinishInflate is called here to
     * build the children that every other method relies on.
     */
    public ArticleBaseItemView(Context context) {
        this(context, null);
        onFinishInflate();
    }

    public ArticleBaseItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArticleBaseItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        // The base layout is inflated into this view, so all findViewById lookups below search
        // inside it; this must run before setArticleItem or the fields stay null.
        View base_layout = LayoutInflater.from(mContext).inflate(R.layout.article_item_type_base, null);
        addView(base_layout);

        mArticleContainer = findViewById(R.id.article_item_container);
        mArticleContainerPaddingBottom = mArticleContainer.getPaddingBottom();
        mTitle = (TextView) findViewById(R.id.title);
        mSiteName = (TextView) findViewById(R.id.sitename);
        mPosted = (TextView) findViewById(R.id.posted);
        mSummary = (TextView) findViewById(R.id.summary);

        mCommentNum = (ListItemTextView) findViewById(R.id.comment_num);
        mCommentNum.setSelector(R.drawable.comment_btn_selector);
        mCommentNum.setOnClickListener(onCommentNumButtonClick);

        mPraisesBtn = (ListItemTextView) findViewById(R.id.praises_btn);
        mPraisesBtn.setOnClickListener(onPraiseButtonClick);

        mCommentsContainer = findViewById(R.id.comments_container);

        mCommentsSplits = findViewById(R.id.comment_splits);
        mCommentsDock = findViewById(R.id.comments_dock);

        mCommentAvatars[0] = (ImageView) findViewById(R.id.comment_avatar1);
        mCommentAvatars[1] = (ImageView) findViewById(R.id.comment_avatar2);
        mCommentAvatars[2] = (ImageView) findViewById(R.id.comment_avatar3);
        mCommentLineArrow = findViewById(R.id.comment_line_arrow);
        mArrowOrgLeft = mCommentLineArrow.getLeft();

        mComment1 = findViewById(R.id.comment1);
        mComment1_name = (TextView) findViewById(R.id.comment1_name);
        mComment1_content = (TextView) findViewById(R.id.comment1_content);

        mComment2 = findViewById(R.id.comment2);
        mComment2_name = (TextView) findViewById(R.id.comment2_name);
        mComment2_content = (TextView) findViewById(R.id.comment2_content);

        // The arrow's offset under an avatar is derived from the avatar width and the item's left
        // padding dimension.
        mArrowCenterOffset = (int) (getResources().getDimension(R.dimen.article_comments_avatar_width) / 2);
        mArrowPaddingOffset = (int) getResources().getDimension(R.dimen.hot_item_padding_left);

        mTagText = (TextView) findViewById(R.id.article_tag);
        mAuthorAvatar = (ImageView) findViewById(R.id.author_avatar);
        mArticleTypeTag = (ImageView) findViewById(R.id.article_type_tag);
        // The type icon starts hidden and is only shown once onIconLoaded receives a bitmap.
        mArticleTypeTag.setVisibility(View.GONE);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Arrow positions depend on the avatars' laid-out left edges, so they are recomputed on
        // every measure after the default pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < 3; i++) {
            // Padding plus avatar left plus half the avatar width, minus half the arrow width,
            // e.g. padding 10, avatar left 60, avatar width 40 and arrow width 12 give 10 + 60 +
            // 20 - 6 = 84.
            mArrowLeftPos[i] = (int) (mArrowPaddingOffset + mCommentAvatars[i].getLeft() + mArrowCenterOffset - mCommentLineArrow
                    .getWidth() / 2.0f);
        }
    }

    /**
     * The site list hides the site name and limits the summary to two lines ending in an ellipsis;
     * other list types change nothing.
     */
    public void setListType(int listType) {
        if (listType == LIST_TYPE_SITE) {
            mSiteName.setVisibility(View.GONE);
            // 摘要最多显示两行
            mSummary.setEllipsize(TextUtils.TruncateAt.END);
            mSummary.setMaxLines(2);
        }
    }

    public ArticleItem getArticleModel() {
        return mArticleItem;
    }

    /**
     * Binds every visible field from the item and resets the comment carousel to its first
     * comment, so it can be called again to rebind the same or another item.
     */
    public void setArticleItem(ArticleItem articleItem) {
        mArticleItem = articleItem;

        setTitle(articleItem.getSubject());
        mPosted.setText(Tools.calculateLastTime(articleItem.getPosted()));

        // 摘要
        mSummary.setVisibility(View.GONE);
        String summary = articleItem.getSummary();
        // getSummary must not return null here; an empty summary leaves the summary view gone.
        if (!summary.equals("")) {
            mSummary.setVisibility(View.VISIBLE);
            mSummary.setText(summary);
        }
        // 评论
        if (articleItem.getCommentNum() == 0) {
            // Zero shows the word for comment, counts above 999 show 999+, e.g. 1200 gives 999+
            // and 37 gives 37.
            mCommentNum.setText("评论");
        } else if (articleItem.getCommentNum() > 999) {
            mCommentNum.setText("999+");
        } else {
            mCommentNum.setText(String.valueOf(articleItem.getCommentNum()));
        }
        // 作者头像 || 子站名
        if (mArticleItem.getSort() == 2) {
            // Items with sort 2 show the author's name and avatar in the site-name row; others
            // show the site name and hide the avatar.
            mSiteName.setText(articleItem.getAuthor());
            mAuthorAvatar.setVisibility(View.VISIBLE);
            mAuthorAvatar.setBackgroundResource(R.drawable.avatar);
            ImageLoader.loadImageForce(mContext, mArticleItem.getAuthorQLogo(), mAuthorAvatar, onAvatarLoaded);
        } else {
            mSiteName.setText(articleItem.getSName());
            mAuthorAvatar.setVisibility(View.GONE);
        }
        // 赞
        mPraises = articleItem.getPraises();
        mPraisesBtn.setText(getPraiseText());
        setPraisesBtnBackground();

        // 最新评论
        mCommentIndex = 0;
        // All avatars are hidden first so slots for missing comments stay blank when fewer than
        // three comments exist.
        for (int i = 0; i < 3; i++) {
            mCommentAvatars[i].setVisibility(View.INVISIBLE);
        }
        // With no latest comments the whole comment block and both dividers are hidden and 6 is
        // added to the bottom padding.
        if (mArticleItem.getLatestCommentsCount() == 0) {
            mCommentsContainer.setVisibility(View.GONE);
            mCommentsSplits.setVisibility(View.GONE);
            mCommentsDock.setVisibility(GONE);
            mArticleContainer.setPadding(mArticleContainer.getPaddingLeft(), mArticleContainer.getPaddingTop(),
                    mArticleContainer.getPaddingRight(), mArticleContainerPaddingBottom + 6);
        } else {
            mCommentsContainer.setVisibility(View.VISIBLE);
            mCommentsSplits.setVisibility(View.VISIBLE);
            mCommentsDock.setVisibility(VISIBLE);
            // Sort 2 items show a single comment in the comment0 views with no avatars or arrow,
            // so the carousel never runs for them.
            if (mArticleItem.getSort() == 2) {
                for (int i = 0; i < 3; i++) {
                    mCommentAvatars[i].setVisibility(View.GONE);
                }
                mCommentLineArrow.setVisibility(GONE);
                // The comment0 views are looked up lazily on the first sort 2 item and then
                // reused.
                if (mComment0_name == null) {
                    mComment0_name = (TextView) findViewById(R.id.comment0_name);
                    mComment0_content = (TextView) findViewById(R.id.comment0_content);
                }
                // mCommentIndex is 0 here, so this shows the first latest comment.
                mComment0_name.setText(mArticleItem.getLastComment(mCommentIndex).getCommentUser() + ": ");
                mComment0_content.setText(Html.fromHtml(mArticleItem.getLastComment(mCommentIndex).getCommentContent()));
            } else {
                mCommentLineArrow.setVisibility(VISIBLE);
                // One avatar is shown with the placeholder for each latest comment; loadImage
                // replaces the placeholders later.
                for (int i = 0; i < mArticleItem.getLatestCommentsCount(); i++) {
                    mCommentAvatars[i].setVisibility(View.VISIBLE);
                    mCommentAvatars[i].setBackgroundResource(R.drawable.avatar);
                }
                // Both slots start on the first comment; playCommentsAnimation refills them before
                // each slide.
                mComment1_name.setText(mArticleItem.getLastComment(mCommentIndex).getCommentUser() + ": ");
                mComment1_content.setText(Html.fromHtml(mArticleItem.getLastComment(mCommentIndex).getCommentContent()));
                mComment2_name.setText(mArticleItem.getLastComment(mCommentIndex).getCommentUser() + ": ");
                mComment2_content.setText(Html.fromHtml(mArticleItem.getLastComment(mCommentIndex).getCommentContent()));
            }
            // The inflated bottom padding is restored in case an earlier bind with no comments
            // added 6 to it.
            mArticleContainer.setPadding(mArticleContainer.getPaddingLeft(), mArticleContainer.getPaddingTop(),
                    mArticleContainer.getPaddingRight(), mArticleContainerPaddingBottom);
        }

        // The icon is loaded only when a URL exists; onIconLoaded makes it visible only if a
        // bitmap arrives.
        if (!Tools.stringIsNullOrEmpty(mArticleItem.getIconUrl())) {
            ImageLoader.loadImageForce(mContext, mArticleItem.getIconUrl(), mArticleTypeTag, onIconLoaded);
        } else {
            mArticleTypeTag.setVisibility(View.GONE);
        }

        // The tag is hidden when either the tag id is 0 or its name is empty.
        if (mArticleItem.getCnId() == 0 || mArticleItem.getCnName().equals("")) {
            mTagText.setVisibility(GONE);
        } else {
            mTagText.setVisibility(VISIBLE);
            mTagText.setText(mArticleItem.getCnName());
            mTagText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    SearchTagViewFragment fragment = SearchTagViewFragment.newInstance(mArticleItem.getCnId(),
                            mArticleItem.getCnName());
                    // The tag search dialog needs a FragmentActivity; any other Context fails this
                    // cast.
                    fragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "");
                    // The tag is disabled for one second after a tap so a quick second tap cannot
                    // open a second dialog.
                    v.setEnabled(false);
                    mTapedTagView = v;
                    v.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mTapedTagView.setEnabled(true);
                            mTapedTagView = null;
                        }
                    }, 1000L);
                    Tools.Statistics(mContext, "c_tag_from_list");
                }
            });
        }

    }

    /**
     * The tag view tapped last, held so the delayed runnable can re-enable it.
     */
    private View mTapedTagView;

    protected void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Starts avatar downloads for the bound item; sort 2 items with comments reload the author
     * avatar, all others load one avatar per latest comment.
     */
    public void loadImage() {
        if (mArticleItem.getSort() == 2 && mArticleItem.getLatestCommentsCount() != 0) {
            ImageLoader.loadImageForce(mContext, mArticleItem.getAuthorQLogo(), mAuthorAvatar, onAvatarLoaded);
        } else {
            for (int i = 0; i < mArticleItem.getLatestCommentsCount(); i++) {
                mCommentAvatars[i].setVisibility(View.VISIBLE);
                ImageLoader.loadImageForce(mContext, mArticleItem.getLastComment(i).getAvatar(), mCommentAvatars[i],
                        onAvatarLoaded);
            }
        }
    }

    /**
     * Shared by the author and comment avatar loads; a result is applied only if its URI matches
     * an avatar of the currently bound item.
     */
    private ImageLoaderListener onAvatarLoaded = new ImageLoaderListener() {

        @Override
        public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
            // A load started before setArticleItem bound a different item would carry another URI
            // and is ignored instead of overwriting this item's avatars.
            boolean isSelfImage = false;
            for (int i = 0; i < mArticleItem.getLatestCommentsCount(); i++) {
                if (imageUri != null && imageUri.equals(mArticleItem.getLastComment(i).getAvatar())) {
                    isSelfImage = true;
                    break;
                }
            }
            // The author logo counts as a match only for sort 2 items, the only ones that load it.
            if (mArticleItem.getSort() == 2 && imageUri != null && imageUri.equals(mArticleItem.getAuthorQLogo())) {
                isSelfImage = true;
            }
            // A matching load with no bitmap falls back to the placeholder avatar.
            if (isSelfImage) {
                if (loadedImage != null) {
                    ((ImageView) targetView).setBackgroundDrawable(new BitmapDrawable(loadedImage));
                } else {
                    ((ImageView) targetView).setBackgroundResource(R.drawable.avatar);
                }
                ((ImageView) targetView).invalidate();
            }
        }
    };

    /**
     * Makes the type icon visible only when a bitmap arrived; with no bitmap the icon keeps its
     * current state.
     */
    private ImageLoaderListener onIconLoaded = new ImageLoaderListener() {

        @Override
        public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
            // A null bitmap leaves the icon as it was.
            if (loadedImage != null) {
                ((ImageView) targetView).setBackgroundDrawable(new BitmapDrawable(loadedImage));
                targetView.setVisibility(View.VISIBLE);
                ((ImageView) targetView).invalidate();
            }
        }
    };

    /**
     * Toggles the praise state at once: the item's flag, count and button change before and apart
     * from the request's outcome.
     */
    private OnClickListener onPraiseButtonClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The item's flag decides the direction, so each tap alternates between unpraise and
            // praise.
            if (mArticleItem.isPraised()) {
                // 如果已经赞过，则取消赞。
                Tools.Statistics(mContext, "c_list_cancel_praise");
                // Sets the flag before setPraisesBtnBackground reads it to pick the button image.
                mArticleItem.setPraised(false);
                HashMap<String, Object> params = new HashMap<>();
                params.put("aId", mArticleItem.getAId());
                params.put("ext", mArticleItem.getExt());
                ApiTrustee
                        .getInstance()
                        .execute(ApiFactory.getInstance().getArticleUnPraiseApi(false, false), params, null, "article");
                // Decrements the local count and writes it back, e.g. 5 becomes 4 and the button
                // shows 4.
                mArticleItem.setPraises(--mPraises);
                mPraisesBtn.setText(getPraiseText());
                setPraisesBtnBackground();
            } else {
                Tools.Statistics(mContext, "c_list_praise");
                mArticleItem.setPraised(true);
                HashMap<String, Object> params = new HashMap<>();
                params.put("aId", mArticleItem.getAId());
                params.put("ext", mArticleItem.getExt());
                ApiTrustee
                        .getInstance()
                        .execute(ApiFactory.getInstance().getArticlePraiseApi(false, false), params, null, "article");
                // Increments the local count and writes it back, e.g. 0 becomes 1 and the button
                // text changes from the praise word to 1.
                mArticleItem.setPraises(++mPraises);
                mPraisesBtn.setText(getPraiseText());
                setPraisesBtnBackground();
            }
        }
    };

    /**
     * 评论按钮被点击了
     */
    private OnClickListener onCommentNumButtonClick = new OnClickListener() {
        // Blocks repeat taps while a comment dialog is opening; kept per listener, so per item
        // view.
        boolean isCommentClickLock = false;
        private MyAtInputFragment fragment = null;

        @Override
        public void onClick(View v) {
            // Taps while the lock is set are dropped.
            if (!isCommentClickLock) {
                isCommentClickLock = true;
                // Sort 2 items open an input dialog whose listener rebinds this view when a
                // comment is posted.
                if (mArticleItem.getSort() == 2) {// 个人哔哩
                    fragment = MyAtInputFragment.newInstance(mArticleItem.getAId(),
                            mArticleItem.getLatestCommentsCount());
                    fragment.setCommentListener(mCommentListener);
                    fragment.setExt(mArticleItem.getExt());
                    fragment.show(((FragmentActivity) mContext).getSupportFragmentManager(),
                            MyAtInputFragment.class.getName());
                    // The lock is released at once for the input dialog.
                    isCommentClickLock = false;
                } else {
                    // Other items open the full comment list, passing the total comment count.
                    MoreCommentFragment fragment = MoreCommentFragment.newInstance(mArticleItem.getAId(),
                            mArticleItem.getCommentNum(), mArticleItem.getExt());
                    fragment.setIsFromList();
                    fragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "");
                    // The lock is released one second later, so a double tap opens only one
                    // dialog.
                    mCommentNum.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            isCommentClickLock = false;
                        }
                    }, 1000);
                }
            }

        }
    };
    /**
     * After a successful post the new comment is stored as the latest one, then the view is
     * rebound and avatars reloaded so it shows at once.
     */
    private OnCommentListener mCommentListener = new OnCommentListener() {
        @Override
        public void onSuccess(boolean isReply, CommentItem commentItem) {
            // setLastComment comes before setArticleItem so the rebind sees the new comment.
            mArticleItem.setLastComment(commentItem);
            setArticleItem(mArticleItem);
            loadImage();
        }

        @Override
        public void onFailure(String errorMsg) {
        }
    };

    /**
     * Zero shows the praise word, counts above 999 show 999+, e.g. 1500 gives 999+ and 42 gives
     * 42.
     */
    private String getPraiseText() {
        return mPraises == 0 ? "赞" : (mPraises > 999 ? "999+" : String.valueOf(mPraises));
    }

    /**
     * Reads the item's praised flag, so the flag must be updated before this is called.
     */
    private void setPraisesBtnBackground() {
        mPraisesBtn
                .setBackgroundResource(mArticleItem.isPraised() ? R.drawable.praises_button_selected
                        : R.drawable.praises_button_unselect);
    }

    // Animation

    private Runnable mRunCommentAnim = new Runnable() {

        // Each run performs one carousel step; the step reposts this runnable when its arrow move
        // ends.
        @Override
        public void run() {
            playCommentsAnimation();
        }
    };

    /**
     * Built lazily on the first step, after layout, because it reads the comment container's width
     * and the measured arrow positions.
     */
    private void initAnimation() {
        // Slide distance for both comments, so the outgoing one leaves fully to the left and the
        // incoming one starts fully off the right.
        int width = mCommentsContainer.getWidth();
        // 评论1的进出动画，包括透明度和位移
        Animation mAnimItemDisFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mAnimItemDisFadeOut.setDuration(ANIMATION_INTERVAL);
        // The outgoing comment moves from 0 to minus the width while fading out; fill-after keeps
        // it at the end state.
        Animation mAnimItemDisMoveLeft = new TranslateAnimation(0, -width, 0, 0);
        mAnimItemDisMoveLeft.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                android.R.anim.accelerate_decelerate_interpolator));
        mAnimItemDisMoveLeft.setDuration(ANIMATION_INTERVAL);
        mAnimForComment1 = new AnimationSet(false);
        mAnimForComment1.addAnimation(mAnimItemDisFadeOut);
        mAnimForComment1.addAnimation(mAnimItemDisMoveLeft);
        mAnimForComment1.setFillAfter(true);
        // 评论2的进出动画，包括透明度和位移
        Animation mAnimItemAppFadeIn = new AlphaAnimation(0.0f, 1.0f);
        mAnimItemAppFadeIn.setDuration(ANIMATION_INTERVAL);
        // The incoming comment moves from plus the width to 0 while fading in.
        Animation mAnimItemAppMoveLeft = new TranslateAnimation(width, 0, 0, 0);
        mAnimItemAppMoveLeft.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                android.R.anim.accelerate_decelerate_interpolator));
        mAnimItemAppMoveLeft.setDuration(ANIMATION_INTERVAL);
        mAnimForComment2 = new AnimationSet(false);
        mAnimForComment2.addAnimation(mAnimItemAppFadeIn);
        mAnimForComment2.addAnimation(mAnimItemAppMoveLeft);
        mAnimForComment2.setFillAfter(true);
        // 箭头的位移动画，结束时修改箭头的left
        mAnimArrowFrom1to2 = new TranslateAnimation(0, mArrowLeftPos[1] - mArrowLeftPos[0], 0, 0);
        mAnimArrowFrom1to2.setFillEnabled(true);
        mAnimArrowFrom1to2.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                android.R.anim.accelerate_decelerate_interpolator));
        mAnimArrowFrom1to2.setDuration(ANIMATION_INTERVAL);
        mAnimArrowFrom1to2.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCommentLineArrow.layout(mArrowLeftPos[1], mCommentLineArrow.getTop(), mArrowLeftPos[1]
                        + mCommentLineArrow.getWidth(), mCommentLineArrow.getBottom());
            }
        });
        mAnimArrowFrom2to3 = new TranslateAnimation(mArrowLeftPos[1] - mArrowLeftPos[0], mArrowLeftPos[2]
                - mArrowLeftPos[0], 0, 0);
        mAnimArrowFrom2to3.setFillEnabled(true);
        mAnimArrowFrom2to3.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                android.R.anim.accelerate_decelerate_interpolator));
        mAnimArrowFrom2to3.setDuration(ANIMATION_INTERVAL);
        mAnimArrowFrom2to3.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCommentLineArrow.layout(mArrowLeftPos[2], mCommentLineArrow.getTop(), mArrowLeftPos[2]
                        + mCommentLineArrow.getWidth(), mCommentLineArrow.getBottom());
            }
        });

        mAnimArrowFrom2to0 = new TranslateAnimation(mArrowLeftPos[1] - mArrowLeftPos[0], 0, 0, 0);
        mAnimArrowFrom2to0.setFillEnabled(true);
        mAnimArrowFrom2to0.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                android.R.anim.accelerate_decelerate_interpolator));
        mAnimArrowFrom2to0.setDuration(ANIMATION_INTERVAL);
        mAnimArrowFrom2to0.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCommentLineArrow.layout(mArrowLeftPos[0], mCommentLineArrow.getTop(), mArrowLeftPos[2]
                        + mCommentLineArrow.getWidth(), mCommentLineArrow.getBottom());
            }
        });
        mAnimArrowFrom3to0 = new TranslateAnimation(mArrowLeftPos[2] - mArrowLeftPos[0], 0, 0, 0);
        mAnimArrowFrom3to0.setFillEnabled(true);
        mAnimArrowFrom3to0.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                android.R.anim.accelerate_decelerate_interpolator));
        mAnimArrowFrom3to0.setDuration(ANIMATION_INTERVAL);
        mAnimArrowFrom3to0.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCommentLineArrow.layout(mArrowLeftPos[0], mCommentLineArrow.getTop(), mArrowLeftPos[0]
                        + mCommentLineArrow.getWidth(), mCommentLineArrow.getBottom());
            }
        });
    }

    /**
     * Runs one step: fills slot one with the current comment and slot two with the next, starts
     * both slides and the arrow move, and advances mCommentIndex.
     */
    private void playCommentsAnimation() {
        // With three comments the index cycles 0, 1, 2, 0; with two it cycles 0, 1, 0.
        int commentsCount = mArticleItem.getLatestCommentsCount();
        // The step is skipped, and the loop ends since nothing reposts, for one comment or when
        // getLastComment returns null for the current or next index.
        if (commentsCount == 1 || mArticleItem.getLastComment(mCommentIndex) == null
                || mArticleItem.getLastComment(mCommentIndex + 1) == null) {
            // 只有一条评论，或当前及下一条评论不存在时不播放
            return;
        }
        // mAnimForComment1 doubles as the flag that all animations are built.
        if (mAnimForComment1 == null) {
            initAnimation();
        }
        // Listeners are set again on each step because resetAnimation replaces them with ones that
        // restore the resting layout.
        mAnimForComment1.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mComment1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mComment1.setVisibility(View.INVISIBLE);
            }
        });
        // Slot two is made visible as it starts sliding in; it stays at its end state through
        // fill-after.
        mAnimForComment2.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mComment2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // Slot one gets the current comment, which it slides out with.
        mComment1_name.setText(mArticleItem.getLastComment(mCommentIndex).getCommentUser() + ": ");
        mComment1_content.setText(Html.fromHtml(mArticleItem.getLastComment(mCommentIndex).getCommentContent()));
        // Picks the arrow move from the current index and count: index 0 uses 1to2, index 1 uses
        // 2to3 if a third comment exists or 2to0 if not, index 2 uses 3to0.
        if (mCommentIndex == 0) {
            mCurrentAnimArrow = mAnimArrowFrom1to2;
        } else if (mCommentIndex == 1 && mCommentIndex < commentsCount - 1) {
            mCurrentAnimArrow = mAnimArrowFrom2to3;
        } else if (mCommentIndex == 1 && mCommentIndex == commentsCount - 1) {
            mCurrentAnimArrow = mAnimArrowFrom2to0;
        } else if (mCommentIndex == 2) {
            mCurrentAnimArrow = mAnimArrowFrom3to0;
        }
        // Target avatar slot is the next index modulo the count, e.g. index 2 of 3 gives slot 0
        // and index 1 of 2 gives slot 0.
        final int arrowLeft = mArrowLeftPos[(mCommentIndex + 1) % commentsCount];
        // This listener replaces the one set in initAnimation and is what keeps the loop going.
        mCurrentAnimArrow.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The arrow is laid out at its target left so it stays there after the translate
                // ends.
                mCommentLineArrow.layout(arrowLeft, mCommentLineArrow.getTop(), arrowLeft
                        + mCommentLineArrow.getWidth(), mCommentLineArrow.getBottom());
                // The next step is scheduled only when this move ends, so steps are ANIMATION_SPAN
                // apart after each 1500 ms move.
                postDelayed(mRunCommentAnim, ANIMATION_SPAN);
            }
        });
        // The arrow starts before the index advances because the move was chosen from the current
        // index.
        mCommentLineArrow.startAnimation(mCurrentAnimArrow);
        // Advancing wraps to 0 after the last comment, e.g. 1 with two comments becomes 0.
        mCommentIndex++;
        mCommentIndex %= commentsCount;
        // Slot two now gets the next comment, which it slides in with.
        mComment2_name.setText(mArticleItem.getLastComment(mCommentIndex).getCommentUser() + ": ");
        mComment2_content.setText(Html.fromHtml(mArticleItem.getLastComment(mCommentIndex).getCommentContent()));
        mComment1.startAnimation(mAnimForComment1);
        mComment2.startAnimation(mAnimForComment2);
    }

    /**
     * Starts the carousel after one ANIMATION_SPAN, but only for non sort 2 items with more than
     * one latest comment.
     */
    public void playAnimation() {
        if (mArticleItem.getSort() != 2 && mArticleItem.getLatestCommentsCount() > 1) {
            // 进入播放
            postDelayed(mRunCommentAnim, ANIMATION_SPAN);
        }
    }

    /**
     * Stops the carousel: removes any pending step, then clears running animations so the arrow
     * and both slots return to rest.
     */
    public void resetAnimation() {
        // Removing the runnable first means no later step starts after the reset.
        removeCallbacks(mRunCommentAnim);
        if (mCurrentAnimArrow != null) {
            // The loop's listener is replaced so ending this move puts the arrow back at its
            // original left instead of scheduling another step.
            mCurrentAnimArrow.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCommentLineArrow.layout(mArrowOrgLeft, mCommentLineArrow.getTop(), mArrowOrgLeft
                            + mCommentLineArrow.getWidth(), mCommentLineArrow.getBottom());
                }
            });
        }
        if (mAnimForComment1 != null) {
            mAnimForComment1.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mComment1.setVisibility(View.VISIBLE);
                }
            });
        }
        if (mAnimForComment2 != null) {
            mAnimForComment2.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mComment2.setVisibility(View.GONE);
                }
            });
        }
        // Clearing comes last so any end callback fired by it runs the restoring listeners set
        // above.
        mCommentLineArrow.clearAnimation();
        mComment1.clearAnimation();
        mComment2.clearAnimation();
    }

}

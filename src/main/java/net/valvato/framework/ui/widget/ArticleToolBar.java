/*
 * Builds the bottom bar of the article screen: a reply box with a submit button, praise, favourite
 * and share buttons, and a login strip that shows the stored account. A global layout listener
 * compares the root view's height with the bar's bottom edge to detect the soft keyboard. It then
 * switches the bar between a collapsed state (action buttons shown, reply target reset, input
 * shrunk to one line) and an expanded state (buttons hidden, submit button, login strip and
 * optional shield view shown). Hosts set the activity with setOwnActivity and pass the article id
 * through showSoftInput before a submit. Submitting hands the comment to ApiTrustee and at once
 * reports a locally built CommentItem to the OnCommentListener.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.activity.QQLogin;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.api.CommentAddApi;
import net.valvato.retie.listener.OnCommentListener;
import net.valvato.retie.listener.OnInputFragmentListener;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.retie.receiver.MyTagReceiver;
import net.valvato.retie.receiver.ReplyLoginReceiver;
import net.valvato.retie.storage.GlobalDBHelper;

public class ArticleToolBar extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener, QQLogin.ILoginCallback<Object> {

    public static int MODE_NORMAL = 0;
    public static int MODE_INPUT = 1;

    private EditText mReplyInput;
    private OnInputFragmentListener mOnInputFragmentListener;
    /**
     * Stored by setOnInputFragmentListener and copied into mOnInputFragmentListener only by
     * onSoftInputShow, so a listener set while the keyboard is already open stays inactive until
     * the keyboard opens again.
     */
    private OnInputFragmentListener mPendingOnInputFragmentListener;
    private View mReplySubmitBtn;
    private View mPraisesBtn;
    private TextView mPraisesCounter;
    private ImageView mPraisesBtnIcon;
    private ImageView mFavBtn;
    private ImageView mShareBtn;
    private RelativeLayout mLoginFrame;
    private Button mLoginBtn;
    private ImageView mAvatarView;
    private TextView mNickNameText;
    private BaseActivity mActivity;
    private View.OnClickListener mOnReplyInputClickListener;

    private int mAId;
    /**
     * Id of the comment being answered; 0 means a top-level comment, which leaves commentId out of
     * the request, and onSoftInputHide resets it to 0.
     */
    private int mCommentId;
    private String mExt;
    private CommentAddApi mCommentAddApi;
    /**
     * Seconds since the epoch, taken when the last local comment was built.
     */
    private long mTime;

    private boolean mIsReply = false;
    private boolean isSoftInputShown = false;

    /**
     * Reply box line count saved when the keyboard hides; 0 means nothing has been saved, so
     * restoreReplyTextLines does nothing.
     */
    private int mLines = 0;
    private int mMode;
    private String mCommentContent;
    private String mCommentUser;

    private View mShieldView;

    public ArticleToolBar(Context context) {
        super(context);
    }

    public ArticleToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // The bar's children come from this inflated layout, so every findViewById below depends
        // on it being added first.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.article_tool_bar, null));
        mReplyInput = (EditText) findViewById(R.id.reply_input);
        mPraisesBtn = findViewById(R.id.praises_btn);
        mPraisesBtnIcon = (ImageView) findViewById(R.id.praises_btn_icon);
        mPraisesCounter = (TextView) findViewById(R.id.praises_counter);
        mFavBtn = (ImageView) findViewById(R.id.fav_btn);
        mShareBtn = (ImageView) findViewById(R.id.share_btn);
        mReplySubmitBtn = findViewById(R.id.reply_submit_btn);
        mLoginFrame = (RelativeLayout) findViewById(R.id.login_frame);
        mLoginBtn = (Button) findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(mOnLoginBtnClick);
        mAvatarView = (ImageView) findViewById(R.id.avatar);
        mNickNameText = (TextView) findViewById(R.id.nick_name_txt);

        setUserInfoStatus();

        mReplyInput.addTextChangedListener(mTextWatcher);
        mReplySubmitBtn.setOnClickListener(mOnReplySubmitBtnClick);

        mReplyInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The box is not focusable in touch mode at first, so the first tap turns that on,
                // focuses it and opens the keyboard; later taps skip this and only reach the host
                // listener.
                if (!mReplyInput.isFocusableInTouchMode()) {
                    mReplyInput.setFocusableInTouchMode(true);
                    mReplyInput.requestFocus();
                    Tools.showSoftInput(mActivity, mReplyInput);
                }

                if (mOnReplyInputClickListener != null) {
                    mOnReplyInputClickListener.onClick(v);
                }
            }
        });

        mReplyInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

                // Enables submit for any non-empty text, even whitespace only; submitComment
                // handles that case with its empty-comment toast.
                if (mReplyInput.getText().toString().length() > 0) {
                    mReplySubmitBtn.setEnabled(true);
                } else {
                    mReplySubmitBtn.setEnabled(false);
                }
            }
        });

        mReplySubmitBtn.setEnabled(false);

        getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Puts the bar in the collapsed state at start; no input listener is active yet, so no
        // cancel callback fires.
        onSoftInputHide();
    }

    public void setOwnActivity(BaseActivity activity) {
        mActivity = activity;
    }

    public void setExt(String ext) {
        mExt = ext;
    }

    public void onGlobalLayout() {
        // Space below the bar indicates whether the soft keyboard is open
        int heightDiff = getRootView().getHeight() - this.getBottom();

        // The gap between 100 and 150 pixels changes nothing, so small layout shifts don't flip
        // the state; for example, a root height of 1920 with the bar's bottom at 1100 gives 820
        // and opens the input state.
        if (heightDiff > 150 && !isSoftInputShown) {
            onSoftInputShow();
        } else if (heightDiff < 100 && isSoftInputShown) {
            onSoftInputHide();
        }
    }

    /**
     * MODE_INPUT keeps the action buttons hidden for good, since onSoftInputShow and
     * onSoftInputHide change their visibility only in MODE_NORMAL.
     */
    public void setMode(int mode) {
        mMode = mode;

        if (mMode == MODE_NORMAL) {
            mPraisesBtn.setVisibility(View.VISIBLE);
            mFavBtn.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.VISIBLE);
        } else if (mMode == MODE_INPUT) {
            mPraisesBtn.setVisibility(View.GONE);
            mFavBtn.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.GONE);

            MarginLayoutParams lp = (MarginLayoutParams) mReplyInput.getLayoutParams();
            // A right margin of 0 lets the input reach the bar's edge once the buttons beside it
            // are gone.
            lp.setMargins(lp.leftMargin, lp.topMargin, 0, lp.bottomMargin);
            mReplyInput.setLayoutParams(lp);
        }
    }

    public void setUserInfoStatus() {
        QQAccountModel model = GlobalDBHelper.getInstance().getQQAccount();

        // An account with no Uin counts as logged out and shows the login button instead of the
        // avatar and nickname.
        if (model == null || Tools.stringIsNullOrEmpty(model.Uin)) {
            mLoginBtn.setVisibility(View.VISIBLE);
            mAvatarView.setVisibility(View.GONE);
            mNickNameText.setVisibility(View.GONE);
        } else {
            mLoginBtn.setVisibility(View.GONE);
            mAvatarView.setVisibility(View.VISIBLE);
            mNickNameText.setVisibility(View.VISIBLE);
            mNickNameText.setText(model.Nick);
            String avatar;

            if (Tools.stringIsNullOrEmpty(model.ImageUrl)) {
                // When the account has no image URL, an avatar URL is built from the Uin, inserted
                // twice, plus a host number from Tools.getRandomInt(1, 4).
                avatar = String.format("http://qlogo%d.store.qq.com/qzone/%s/%s/30", Tools.getRandomInt(1, 4), model.Uin, model.Uin);
            } else {
                avatar = model.ImageUrl;
            }

            ImageLoader.loadImageForce(mActivity, avatar, mAvatarView, imageLoaderListener);
        }
    }

    private ImageLoader.ImageLoaderListener imageLoaderListener = new ImageLoader.ImageLoaderListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // The bitmap goes into the view's background, not its image source, and a null
                // bitmap leaves the view as it was.
                view.setBackgroundDrawable(new BitmapDrawable(loadedImage));
            }
        }
    };

    public void setOnReplyInputClick(View.OnClickListener l) {
        // A null listener is ignored, so the earlier listener and visibility remain.
        if (l != null) {
            mReplyInput.setVisibility(VISIBLE);
            mOnReplyInputClickListener = l;
        }
    }

    public void setOnPraisesBtnClick(View.OnClickListener l) {
        if (l != null) {
            mPraisesBtn.setVisibility(VISIBLE);
            mPraisesBtn.setOnClickListener(l);
        }
    }

    public void setOnFavBtnClickListener(View.OnClickListener l) {
        // Unlike the praise setter, null still reaches setOnClickListener and clears the old
        // handler, but the button is not hidden.
        if (l != null) {
            mFavBtn.setVisibility(VISIBLE);
        }

        mFavBtn.setOnClickListener(l);
    }

    public void setOnShareBtnClickListener(View.OnClickListener l) {
        if (l != null) {
            mShareBtn.setVisibility(VISIBLE);
        }

        mShareBtn.setOnClickListener(l);
    }

    public void setFavBtnState(boolean isFavorited) {
        if (isFavorited) {
            mFavBtn.setImageResource(R.drawable.icon_article_favorited);
        } else {
            mFavBtn.setImageResource(R.drawable.icon_article_favorite);
        }
    }

    public void setPraiseBtnState(boolean isPraised) {
        if (isPraised) {
            mPraisesBtnIcon.setImageResource(R.drawable.icon_article_praised);
        } else {
            mPraisesBtnIcon.setImageResource(R.drawable.icon_article_praise);
        }
    }

    public void setPraisesCounter(String counterText) {
        mPraisesCounter.setText(counterText);
    }

    /**
     * Login callback: refreshes the account strip, tells other screens about the login, and marks
     * the favourite and subscription data as changed.
     */
    public void onSuccess(Object result) {

        setUserInfoStatus();
        ReplyLoginReceiver.sendBroadcast();

        Config.FAVORITE_CHANGED = true;
        Config.SUBSCRIPTION_CHANGED = true;
        MyTagReceiver.sendBroadcast();
    }

    public void onFailure(Object errData) {

    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {

            if (s.length() > 0) {
                mReplySubmitBtn.setEnabled(true);
            } else {
                mReplySubmitBtn.setEnabled(false);
            }
        }
    };

    private View.OnClickListener mOnLoginBtnClick = new View.OnClickListener() {
        public void onClick(View v) {
            Tools.Statistics(mActivity, "c_reply_login");

            hideSoftInput();

            // The login screen opens 50 ms after the keyboard hide request, and the bar then
            // registers itself as the static login callback so onSuccess runs after login.
            mReplyInput.postDelayed(new Runnable() {
                public void run() {

                    Intent intent = new Intent();
                    intent.setClass(mActivity, QQLogin.class);
                    mActivity.startActivity(intent);
                    QQLogin.loginCallBack = ArticleToolBar.this;
                }
            }, 50);
        }
    };

    private View.OnClickListener mOnReplySubmitBtnClick = new View.OnClickListener() {

        public void onClick(View v) {
            submitComment();
        }
    };

    private void submitComment() {
        // The content is checked after trimming, so a reply of spaces only shows the empty-comment
        // toast and sends nothing.
        if (mReplyInput.getText().toString().trim().equals("")) {
            CustomToast.getInstance(mActivity).showToast(mActivity.getString(R.string.input_empty_comment_text));
        } else {
            Tools.Statistics(mActivity, "c_comment");

            HashMap<String, Object> getParameters = new HashMap<String, Object>();
            getParameters.put("aId", mAId);
            getParameters.put("ext", mExt);

            // commentId goes into the query only for replies; a value of 0 means a new top-level
            // comment.
            if (mCommentId != 0) {
                getParameters.put("commentId", mCommentId);
            }

            HashMap<String, Object> postParameters = new HashMap<String, Object>();
            postParameters.put("content", mReplyInput.getText().toString().trim());

            Tools.hideSoftInput(mActivity, mReplyInput);

            // The API object is created on the first submit and reused after that.
            if (mCommentAddApi == null) {
                mCommentAddApi = ApiFactory.getInstance().getCommentAddApi(false, false);
            }

            ApiTrustee.getInstance().execute(mCommentAddApi, getParameters, postParameters, "comment");

            // Runs right after the request is handed off, without waiting for a server reply, so
            // the list shows the comment at once.
            doAfterComment(mCommentId, mReplyInput.getText().toString().trim());
        }
    }

    private void doAfterComment(int replyCommentId, String content) {
        // Clearing the text fires both text watchers, which disable the submit button again.
        mTime = System.currentTimeMillis() / 1000;
        mReplyInput.setText("");
        mReplyInput.setHint(R.string.reply_hint);
        mActivity.dismissLoading();

        CommentItem commentItem = new CommentItem();
        commentItem.setCommentDigs(0);
        // The local item has comment id 0 and no digs, since the server has not assigned an id
        // yet.
        commentItem.setCommentId(0);
        commentItem.setReplyCommentId(replyCommentId);
        commentItem.setCommentTimestamp(mTime);
        commentItem.setOrgCommentContent(content);
        commentItem.setCommentUser(Config.USER_NICKNAME);
        commentItem.setAvatar(Config.USER_AVATAR_URL);
        commentItem.setMine(true);
        commentItem.setCommentContent(content);

        // mIsReply tells the listener whether this was a reply or a new comment.
        if (mOnCommentListener != null) {
            mOnCommentListener.onSuccess(mIsReply, commentItem);
        }

        CustomToast.getInstance(mActivity).showToast(
                mActivity.getString(R.string.addcomment_post_succeed));
    }

    private OnCommentListener mOnCommentListener;

    public void setOnCommentListener(OnCommentListener onCommentListener) {
        mOnCommentListener = onCommentListener;
    }

    public void showSoftInput(int aId, CommentItem commentItem, boolean forceShow) {
        // Sets the article id that submitComment sends; a null commentItem makes the next submit a
        // top-level comment.
        this.mAId = aId;

        if (commentItem != null) {
            mIsReply = true;

            mCommentId = commentItem.getCommentId();
            mCommentUser = commentItem.getCommentUser();
            mCommentContent = commentItem.getOrgCommentContent();

            // The reply hint is set 200 ms later; onSoftInputHide resets both the hint and
            // mCommentId, so the reply target lasts only while the keyboard stays open.
            postDelayed(new Runnable() {

                public void run() {
                    mReplyInput.setHint("回复" + mCommentUser);
                }
            }, 200);
        } else {
            mIsReply = false;
        }

        // Opening is skipped when the keyboard already counts as shown, but the reply target above
        // is still updated.
        if (forceShow && !isSoftInputShown) {

            if (!mReplyInput.isFocusableInTouchMode()) {
                mReplyInput.setFocusableInTouchMode(true);
            }
            mReplyInput.requestFocus();
            Tools.showSoftInput(mActivity, mReplyInput);
        }
    }

    public void hideSoftInput() {
        Tools.hideSoftInput(mActivity, mReplyInput);
    }

    private void restoreReplyTextLines() {
        if (mLines != 0) {
            // Brings back the saved height, capped at 4 lines; for example, 6 saved lines give 4
            // visible lines with scrolling past that.
            mReplyInput.setLines(mLines <= 4 ? mLines : 4);
            mReplyInput.setMaxLines(4);
        }
    }

    private void storeReplyTextLines() {
        // Saves the line count before collapsing the box to one line, so the next keyboard show
        // can restore the height.
        mLines = mReplyInput.getLineCount();

        if (mLines != 1) {
            mReplyInput.setLines(1);
        }
    }

    private void onSoftInputShow() {
        isSoftInputShown = true;

        restoreReplyTextLines();

        if (mMode == MODE_NORMAL) {
            mPraisesBtn.setVisibility(View.GONE);
            mFavBtn.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.GONE);

            MarginLayoutParams lp = (MarginLayoutParams) mReplyInput.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, 0, lp.bottomMargin);
            mReplyInput.setLayoutParams(lp);
        }

        mReplySubmitBtn.setVisibility(View.VISIBLE);
        mLoginFrame.setVisibility(VISIBLE);

        if (mShieldView != null) {
            mShieldView.setVisibility(VISIBLE);
            mShieldView.setOnClickListener(mOnShieldViewClick);
        }

        // The pending listener becomes active only here, when the keyboard opens.
        mOnInputFragmentListener = mPendingOnInputFragmentListener;
    }

    private void onSoftInputHide() {
        isSoftInputShown = false;

        if (mMode == MODE_NORMAL) {
            mPraisesBtn.setVisibility(View.VISIBLE);
            mFavBtn.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.VISIBLE);

            MarginLayoutParams lp = (MarginLayoutParams) mReplyInput.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, getResources().getDimensionPixelSize(R.dimen.tool_bar_input_box_to_btn_space), lp.bottomMargin);
            mReplyInput.setLayoutParams(lp);
        }

        // Closing the keyboard drops any reply target, so the next submit is a top-level comment
        // unless showSoftInput sets one again.
        mCommentId = 0;
        mIsReply = false;
        mReplyInput.setHint(R.string.reply_hint);
        mReplySubmitBtn.setVisibility(View.GONE);
        mLoginFrame.setVisibility(GONE);

        if (mShieldView != null) {
            mShieldView.setVisibility(GONE);
            mShieldView.setOnClickListener(null);
        }

        storeReplyTextLines();

        // Tells the host that input ended each time the keyboard is found closed, whatever closed
        // it.
        if (mOnInputFragmentListener != null) {
            mOnInputFragmentListener.OnInputCancel();
        }
    }

    private View.OnClickListener mOnShieldViewClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The cancel callback runs here and again from onSoftInputHide once the layout shows
            // the keyboard closed, so listeners can get two calls for one tap.
            mShieldView.setVisibility(GONE);
            mShieldView.setOnClickListener(null);
            hideSoftInput();

            if (mOnInputFragmentListener != null) {
                mOnInputFragmentListener.OnInputCancel();
            }
        }
    };

    public void setShieldView(View shieldView) {
        // An optional overlay that is shown and made clickable while the keyboard is open; a tap
        // on it closes the input.
        mShieldView = shieldView;
    }

    public void setOnInputFragmentListener(OnInputFragmentListener l) {
        mPendingOnInputFragmentListener = l;
    }
}

/*
 * Lets the user write and send a share of one article to QQ Zone or Tencent Weibo from a
 * full-screen dialog. The caller sets the article id, title, image URL and share type before the
 * view is created, because onCreateView reads them to build the title bar, headline and preview
 * image. Creating the view starts mA2TokenExpire, which checks the stored QQ account, and send
 * stays disabled until that check passes or the QQLogin callback reports success. Send hides the
 * keyboard and posts the trimmed text and optional image URL through the share API, and
 * shareAddListener then either closes the dialog or re-enables send and shows a failure view.
 */
package net.valvato.retie.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.dialog.ConfirmDialog;
import net.valvato.framework.ui.dialog.LoadingDialog;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.R;
import net.valvato.retie.activity.QQLogin;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.model.ShareAddModel;
import net.valvato.retie.storage.GlobalDBHelper;

/**
 * Acts as the QQLogin callback: when the stored account is missing or expired, it registers itself
 * on QQLogin, and the login result decides whether send is enabled or the dialog closes.
 */
public class ArticleShareEditFragment extends BaseFullScreenDialogFragment implements QQLogin.ILoginCallback<Object> {

    /**
     * Article id sent as the aId query parameter; it stays 0 if setAid is never called.
     */
    private int mAid;
    private String mShareTitle;
    private String mShareImageUrl;
    private ShareType mShareType;
    private TextView mShareTitleView;
    private ImageView mShareImage;
    private EditText mShareEditText;
    private LoadingDialog mLoadingDialog;
    private TextView mWordWatcherView;
    private TitleBar mTitleBar;

    private ImageLoader.ImageLoaderListener imageLoaderListener = new ImageLoader.ImageLoaderListener() {

        @Override
        public void onLoadingComplete(String imageUri, View targetView,
                Bitmap loadedImage) {
            // A null bitmap leaves the view as it was; a loaded one is set as the background of
            // the preview view, not its image source.
            if (loadedImage != null) {
                ((ImageView) targetView).setBackgroundDrawable(new BitmapDrawable(loadedImage));
            }
        }
    };

    private View.OnClickListener mOnBackBtnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Tools.hideSoftInput(mActivity, mShareEditText);
            // Dismissal waits 300 ms after asking the keyboard to hide, giving it time to close
            // before the dialog goes.
            mShareEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 300L);
        }
    };
    
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the current length over 140, so typing five characters shows 5/140字; the count
            // is only displayed, and nothing here stops longer text.
            mWordWatcherView.setText(new StringBuilder(String.valueOf(mShareEditText.length())).append("/140字").toString());
        }
    };
    
    private AsyncRunnable<Void, Boolean> mA2TokenExpire = new AsyncRunnable<Void, Boolean>(0) {

        // Read once, when the fragment object is built, because this runnable is created in a
        // field initializer; both the background check and onPostExecute use this same value.
        private QQAccountModel account = GlobalDBHelper.getInstance().getQQAccount();

        @Override
        protected void onPreExecute() {
            mLoadingDialog = new LoadingDialog();
            mLoadingDialog.setLoadingMsg("正在加载...");
            // Uses the child fragment manager, while the expired-account dialog below uses the
            // activity's manager.
            mLoadingDialog.show(getChildFragmentManager(), "");
        }

        @Override
        protected Boolean doInBackground() {
            // True means a login is needed: there is no stored account, the Uin is empty, or
            // Tools.testA2TokenExpire reports the token as expired.
            if (account == null || Tools.stringIsNullOrEmpty(account.Uin) || Tools.testA2TokenExpire(account)) {
                return true;
            }
            return false;
        }

        private void startLogin() {
            Intent intent = new Intent();
            intent.setClass(mActivity, QQLogin.class);
            mActivity.startActivity(intent);
            // The static callback points at this fragment so the login outcome reaches onSuccess
            // or onFailure below.
            QQLogin.loginCallBack = ArticleShareEditFragment.this;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLoadingDialog.dismiss();
            if (result) {
                // With no account at all, the login screen opens directly; an account that exists
                // but has expired gets a confirm dialog first.
                if (account == null || Tools.stringIsNullOrEmpty(account.Uin)) {
                    startLogin();
                } else {
                    final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
                    confirmDialog.setTitle("提示");
                    confirmDialog.setMessage("用户帐号过期，请重新登录");
                    confirmDialog.setPositiveBtn("登录", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            startLogin();
                        }
                    });
                    confirmDialog.setNegativeBtn("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            // Cancelling closes the confirm dialog and then this share dialog,
                            // since sending cannot go on without a valid login.
                            dismiss();
                        }
                    });
                    confirmDialog.show(mActivity.getSupportFragmentManager(), "confirm_dialog");
                }
            } else {
                mTitleBar.setRightViewEnable(true);
            }
        }
    };

    private View.OnClickListener mOnSendBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Tools.hideSoftInput(mActivity, mShareEditText);
            // Send is disabled at once, so a second tap cannot start another request while this
            // one is pending; every outcome in shareAddListener either re-enables it or closes the
            // dialog.
            mTitleBar.setRightViewEnable(false);
            mShareEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoading(getResources().getString(R.string.loading_text));
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("aId", mAid);
                    // Only QZONE adds synct=1; any other type, including null, is counted as a
                    // Tencent Weibo share.
                    if (mShareType == ShareType.QZONE) {
                        params.put("synct", 1);
                        Tools.Statistics(mActivity, "c_qqzone");
                    } else {
                        Tools.Statistics(mActivity, "c_tencent");
                    }

                    HashMap<String, Object> postParams = new HashMap<String, Object>();
                    // Leading and trailing whitespace is trimmed, and an empty message is still
                    // sent.
                    postParams.put("content", mShareEditText.getText().toString().trim());
                    if (!Tools.stringIsNullOrEmpty(mShareImageUrl)) {
                        // pic is sent only when an image URL was set.
                        postParams.put("pic", mShareImageUrl);
                    }
                    ApiFactory.getInstance().
                    getShareAddApi(false, false, mShareType).
                    asyncRequest(params, postParams, shareAddListener);
                }
            }, 300L);
        }
    };

    private AsyncListener<ShareAddModel> shareAddListener = new AsyncListener<ShareAddModel>() {

        @Override
        public void onSucceed(ShareAddModel result, boolean isCache) {
            // Success requires a returned aid that parses to a positive number; a null result, a
            // missing aid, or an aid of "0" takes the failure branch.
            if (result != null && result.getAid() != null && Tools.strToInt((result.getAid())) > 0) {
                dismiss();
                CustomToast.getInstance(mActivity).showToast("分享成功");
            } else {
                dismissLoading();
                mTitleBar.setRightViewEnable(true);
                showEmpty("发送失败", R.drawable.icon_loading_failed, R.id.fragment_base_layout);
            }
        }

        @Override
        public void onFailed(String error) {
            dismissLoading();
            // Send is enabled again and the failure view shown, so the user can retry. A non-empty
            // message is logged too.
            mTitleBar.setRightViewEnable(true);
            if (!Tools.stringIsNullOrEmpty(error)) {
                DEBUG.i("=====wrong==search======" + error);
            }
            showEmpty("发送失败", R.drawable.icon_loading_failed, R.id.fragment_base_layout);
        }

        @Override
        public void onProgressUpdate(ShareAddModel result, boolean isCache) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // The style is set before super.onAttach, so it is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light);
        super.onAttach(activity);
    }

    /**
     * Returns a bare instance; the setters must be called before the view is created, because
     * onCreateView reads the title, image URL and share type.
     */
    public static ArticleShareEditFragment newInstance() {
        final ArticleShareEditFragment fragment = new ArticleShareEditFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_share_edit_fragment, null);
        ((TitleBar)view.findViewById(R.id.left_side_title_bar)).setTitle("分享");
        // The title set just above is replaced below by the platform name.
        mTitleBar = (TitleBar)view.findViewById(R.id.left_side_title_bar);
        mTitleBar.setLeftBtn(R.drawable.back_btn_selector, mOnBackBtnClick);
        // Any type other than QZONE, including null, gets the Weibo title.
        mTitleBar.setTitle(mShareType == ShareType.QZONE ? "QQ空间" : "腾讯微博");
        mTitleBar.setRightView("发送", mOnSendBtnClick);
        // Send stays disabled until the account check or a successful login enables it.
        mTitleBar.setRightViewEnable(false);
        
        mShareTitleView = (TextView) view.findViewById(R.id.share_title);
        // mShareTitle is concatenated as is, so a null title shows as the text null after the tag.
        mShareTitleView.setText("#今日热帖#" + mShareTitle);
        view.setOnTouchListener(onTouchNormalListener);
        
        mShareEditText = (EditText) view.findViewById(R.id.edit_text);
        mShareEditText.addTextChangedListener(mTextWatcher);
        mWordWatcherView = (TextView) view.findViewById(R.id.edit_word_watcher_text);

        DEBUG.i("img url:" + mShareImageUrl);
        // Without an image URL, the whole preview dock is hidden and no image load is started.
        if (!Tools.stringIsNullOrEmpty(mShareImageUrl)) {
            mShareImage = (ImageView) view.findViewById(R.id.share_image);
            ImageLoader.loadImageForce(mActivity, mShareImageUrl, mShareImage, 0, 0, imageLoaderListener, false);
        } else {
            view.findViewById(R.id.share_image_dock).setVisibility(View.GONE);
        }

        // Opening the keyboard is posted with a 100 ms delay, so it runs after onCreateView has
        // returned the view.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Tools.showSoftInput(mActivity, mShareEditText);
            }
        }, 100L);
        
        // Starts the account check that decides whether send is enabled or a login is required.
        mA2TokenExpire.execute();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The id is read only when send is pressed, so it may be set any time before that.
     */
    public void setAid(int aId) {
        this.mAid = aId;
    }
    
    public int getAid() {
        return mAid;
    }

    public String getShareTitle() {
        return mShareTitle;
    }

    /**
     * The title is read only in onCreateView, so setting it later does not change the shown
     * headline.
     */
    public void setShareTitle(String title) {
        this.mShareTitle = title;
    }

    public String getShareImageUrl() {
        return mShareImageUrl;
    }

    /**
     * Read in onCreateView for the preview and again on send, where an empty value leaves out pic.
     */
    public void setShareImageUrl(String url) {
        this.mShareImageUrl = url;
    }

    public ShareType getShareType() {
        return mShareType;
    }

    /**
     * Read in onCreateView for the title, and again on send to choose the API, synct and the
     * statistics event.
     */
    public void setShareType(ShareType type) {
        mShareType = type;
    }

    @Override
    protected void onLoadData() {
    }

    @Override
    protected void onLoadCancelled() {
    }

    /**
     * QZONE is the only value tested by name; every check treats anything else as Weibo.
     */
    public static enum ShareType {
        QZONE, TWeibo;
    }

    @Override
    public void onSuccess(Object obj) {
        // A successful login only enables send; the account check is not run again.
        mTitleBar.setRightViewEnable(true);
    }
    
    @Override
    public void onFailure(Object obj) {
        // A failed login disables send and closes the share dialog.
        mTitleBar.setRightViewEnable(false);
        dismiss();
    }
}

/*
 * Builds a bottom share menu as a PopupWindow. The constructor inflates the layout, wires the
 * cancel button and a touch handler for the empty area, and fills a GridView adapter with platform
 * entries, each tied to a Runnable. Callers set the share text, URL, image bytes or URL,
 * description and article id through the setters before the user taps, since the Runnables read
 * these fields only when they run. Tapping a cell posts that entry's Runnable and dismisses the
 * popup shortly after. WeChat entries go through shareToWeChat, which builds a webpage message
 * with a thumbnail from createThumbBitmap or a bundled icon.
 */
package net.valvato.retie.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.io.ByteArrayOutputStream;

import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.adapter.ShareListAdapter;
import net.valvato.retie.fragment.ArticleShareEditFragment;

import org.json.JSONObject;

public class SharePopupWindow extends PopupWindow {

    private View mMenuView;
    private BaseActivity mActivity;

    /**
     * Share fields start as empty strings rather than null, so the concatenations in the Runnables
     * work before any setter has been called.
     */
    private String mShareUrl = "";
    private String mShareContent = "";
    private String mShareDescription = "";
    private String mShareTitle = "";
    private int mAid = 0;
    /**
     * When this is null, WeChat shares fall back to the bundled share_icon as the thumbnail, while
     * the Umeng Runnables pass it to UMImage unchanged.
     */
    private byte[] mImageBytes = null;
    private String mImageUrl = "";
    /**
     * Picks the thumbnail encoding in createThumbBitmap: exactly "jpg" gives JPEG, and any other
     * value gives PNG.
     */
    private String mImageType = "jpg";
    private ShareListAdapter shareAdapter;
    private GridView shareListView;
    private Button btn_share_cancel;
    /**
     * Supplied through setTencentSdk, or else created lazily by shareToQQ.
     */
    private Tencent mTencent;
    private IUiListener mQCallbackListener;

    /**
     * Edge length in pixels of the square WeChat thumbnail.
     */
    private final static int THUMB_SIZE = 150;
    /**
     * The timeline entry and timeline sends require the installed WeChat to report an API level at
     * least this value.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private IWXAPI wxApi;

    private AdapterView.OnItemClickListener onShareItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // post queues the entry's Runnable on the UI thread instead of running it inline. The
            // dismiss is queued 500 ms later, so the action starts while the popup is still
            // showing.
            view.post(shareAdapter.getShareItem(position).action);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 500);
        }
    };

    /**
     * Umeng direct share: the text is share_from_text, a colon, then content and URL joined with
     * no separator. For example, content "Hi" and URL "u?id=1" give "<share_from_text>:Hiu?id=1".
     * A statistics event is recorded before sharing.
     */
    public Runnable shareToSina = new Runnable() {

        @Override
        public void run() {
            Tools.Statistics(mActivity, "c_sina");
            UMSocialService mController = UMServiceFactory.getUMSocialService(SharePopupWindow.class.getName(),
                    RequestType.SOCIAL);
            mController.setShareContent(mActivity.getString(R.string.share_from_text) + ":" + mShareContent
                    + mShareUrl);
            UMImage umImage = new UMImage(mActivity, mImageBytes);
            mController.setShareMedia(umImage);
            mController.directShare(mActivity, SHARE_MEDIA.SINA, null);
        }
    };

    /**
     * Same flow as shareToSina, differing only in the statistics key and the SHARE_MEDIA.TENCENT
     * target.
     */
    public Runnable shareToTXWeibo = new Runnable() {

        @Override
        public void run() {
            Tools.Statistics(mActivity, "c_tencent");
            UMSocialService mController = UMServiceFactory.getUMSocialService(SharePopupWindow.class.getName(),
                    RequestType.SOCIAL);
            mController.setShareContent(mActivity.getString(R.string.share_from_text) + ":" + mShareContent
                    + mShareUrl);
            UMImage umImage = new UMImage(mActivity, mImageBytes);
            mController.setShareMedia(umImage);
            mController.directShare(mActivity, SHARE_MEDIA.TENCENT, null);
        }
    };

    /**
     * Same flow as shareToSina, differing only in the statistics key and the SHARE_MEDIA.QZONE
     * target.
     */
    public Runnable shareToQZone = new Runnable() {

        @Override
        public void run() {
            Tools.Statistics(mActivity, "c_qqzone");
            UMSocialService mController = UMServiceFactory.getUMSocialService(SharePopupWindow.class.getName(),
                    RequestType.SOCIAL);
            mController.setShareContent(mActivity.getString(R.string.share_from_text) + ":" + mShareContent
                    + mShareUrl);
            UMImage umImage = new UMImage(mActivity, mImageBytes);
            mController.setShareMedia(umImage);
            mController.directShare(mActivity, SHARE_MEDIA.QZONE, null);
        }
    };

    public Runnable shareToWXTimeLine = new Runnable() {

        @Override
        public void run() {
            // ShareStats runs after shareToWeChat whichever branch it took, including the
            // toast-only branches.
            shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
            Tools.ShareStats(mAid, "wxtimeline");
        }
    };
    public Runnable shareToWXChat = new Runnable() {

        @Override
        public void run() {
            shareToWeChat(SendMessageToWX.Req.WXSceneSession);
            Tools.ShareStats(mAid, "wxchat");
        }
    };
    public Runnable shareToQQ = new Runnable() {

        @Override
        public void run() {
            Tools.Statistics(mActivity, "c_qqfriend");
            Tools.ShareStats(mAid, "mq");
            Bundle params = new Bundle();
            params.putString("title", mShareTitle);
            params.putString("imageUrl", mImageUrl);
            // The "&sharefrom=mq" suffix tags the link with its channel. It reads as an extra
            // query parameter when mShareUrl already contains a '?'.
            params.putString("targetUrl", mShareUrl + "&sharefrom=mq");
            params.putString("summary", mShareDescription);
            params.putString("site", mActivity.getString(R.string.appname));
            // Lazy creation covers the case where setTencentSdk was never called, and later runs
            // reuse this instance.
            if (mTencent == null) {
                mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity.getApplicationContext());
            }
            // Results go to BaseUiListener, which only logs completion.
            mTencent.shareToQQ(mActivity, params, new BaseUiListener());
        }
    };
    
    public Runnable shareToNewFragmentZone = new Runnable() {

        @Override
        public void run() {
            // Opens an edit dialog fragment for a QZone post instead of sharing directly, handing
            // it the article id, title and image URL.
            ArticleShareEditFragment dialogFragment = ArticleShareEditFragment.newInstance();
            dialogFragment.setAid(mAid);
            dialogFragment.setShareTitle(mShareTitle);
            dialogFragment.setShareImageUrl(mImageUrl);
            dialogFragment.setShareType(ArticleShareEditFragment.ShareType.QZONE);
            dialogFragment.show(mActivity.getSupportFragmentManager(), "");
        }
    };
    
    public Runnable shareToNewFragmentT = new Runnable() {

        @Override
        public void run() {
            // Same as shareToNewFragmentZone, but with the Tencent Weibo share type.
            ArticleShareEditFragment dialogFragment = ArticleShareEditFragment.newInstance();
            dialogFragment.setAid(mAid);
            dialogFragment.setShareTitle(mShareTitle);
            dialogFragment.setShareImageUrl(mImageUrl);
            dialogFragment.setShareType(ArticleShareEditFragment.ShareType.TWeibo);
            dialogFragment.show(mActivity.getSupportFragmentManager(), "");
        }
    };
    
    private View.OnClickListener onBackBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public SharePopupWindow(BaseActivity context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMenuView = inflater.inflate(R.layout.share_popupwindow, null);
        mActivity = context;

        btn_share_cancel = (Button) mMenuView.findViewById(R.id.btn_share_cancel);
        btn_share_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.setContentView(mMenuView);

        // Full width and content height make the popup a strip sized by its own layout.
        this.setWidth(LayoutParams.FILL_PARENT);

        this.setHeight(LayoutParams.WRAP_CONTENT);

        // Focusable so the popup takes key events, letting the back key close it.
        this.setFocusable(true);

        this.setAnimationStyle(R.style.PopupAnimation);

        // A background drawable, even a fully transparent one, lets PopupWindow handle outside
        // touches and the back key on older Android versions.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // Dismiss when the touch is released above the popup content
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Top of pop_layout in mMenuView coordinates; a touch whose y is above it landed
                // in the empty area over the menu.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes each touch that reaches the root. Only an ACTION_UP
                // above the content dismisses the popup.
                return true;
            }
        });
        shareAdapter = new ShareListAdapter(mActivity);

        // The QZone and Tencent Weibo cells use the dialog Runnables, not the Umeng direct-share
        // ones.
        shareAdapter.addShareItem("QQ空间", R.drawable.share_qzone_btn, shareToNewFragmentZone);
        // wxApi is kept for shareToWeChat, which uses it for the install check, the version check
        // and the send.
        wxApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID", Const.WX_CHECK_SIG);
        // Checked once at construction, so the timeline cell depends on the WeChat version present
        // when the popup is built.
        if(wxApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION)
            shareAdapter.addShareItem("朋友圈", R.drawable.share_wxtimeline_btn, shareToWXTimeLine);
        shareAdapter.addShareItem("腾讯微博", R.drawable.share_txweibo_btn, shareToNewFragmentT);
        shareAdapter.addShareItem("QQ", R.drawable.share_qq_btn, shareToQQ);
        
        shareAdapter.addShareItem("微信", R.drawable.share_wx_btn, shareToWXChat);

        shareListView = (GridView) mMenuView.findViewById(R.id.share_list_view);
        shareListView.setOnItemClickListener(onShareItemClick);
        shareListView.setAdapter(shareAdapter);

    }

    public String getShareContent() {
        return mShareContent;
    }

    public void setShareContent(String shareContent) {
        this.mShareContent = shareContent;
    }

    public String getShareTitle() {
        return mShareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.mShareTitle = shareTitle;
    }

    public byte[] getImageBytes() {
        return mImageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.mImageBytes = imageBytes;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getShareUrl() {
        return mShareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.mShareUrl = shareUrl;
    }

    public void setAid(int aId) {
        this.mAid = aId;
    }

    public int getAid() {
        return mAid;
    }

    public String getImageType() {
        return mImageType;
    }

    public void setImageType(String imageType) {
        this.mImageType = imageType;
    }

    public void setTencentSdk(Tencent tencent) {
        this.mTencent = tencent;
    }

    public void setQCallbackListener(IUiListener mQCallbackListener) {
        this.mQCallbackListener = mQCallbackListener;
    }

    public String getShareDescription() {
        return mShareDescription;
    }

    public void setShareDescription(String mShareDescription) {
        // Keeps at most the first 70 chars, so a 100-char text becomes its first 70. A null
        // argument throws NullPointerException at length().
        this.mShareDescription = mShareDescription.length() > 70 ? mShareDescription.substring(0, 70)
                : mShareDescription;
    }

    public void shareToWeChat(int sendType) {
        // Checks run in order: not installed, then timeline unsupported. Either one shows a toast
        // and sends nothing; otherwise a webpage message goes to the scene sendType.
        if(!wxApi.isWXAppInstalled()) {
            CustomToast.getInstance(mActivity).showToast("目前没有安装微信客户端");
        } else if (sendType == SendMessageToWX.Req.WXSceneTimeline && wxApi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
            CustomToast.getInstance(mActivity).showToast("您的微信暂不支持朋友圈分享");
        } else {
            Tools.Statistics(mActivity, sendType == SendMessageToWX.Req.WXSceneTimeline ? "c_friend" : "c_weixin");
            WXWebpageObject webpage = new WXWebpageObject();
            // The channel tag follows the scene; for example, timeline gives mShareUrl +
            // "&sharefrom=wxtimeline".
            webpage.webpageUrl = mShareUrl + "&sharefrom=" + (sendType == SendMessageToWX.Req.WXSceneTimeline ? "wxtimeline" : "wxchat");
            WXMediaMessage msg = new WXMediaMessage(webpage);
            // The WeChat title uses mShareContent, not mShareTitle.
            msg.title = mShareContent;
            msg.description = mShareDescription;
            if(mImageBytes != null) {
                try {
                    // If decoding or cropping throws, the exception is swallowed and the message
                    // is sent without thumbData.
                    msg.thumbData = createThumbBitmap();
                } catch (Exception e) {
                }
            } else {
                Bitmap thumbBmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.share_icon);
                // The bundled icon is recycled after encoding and written as PNG, since isJPG is
                // false here.
                msg.thumbData = bmpToByteArray(thumbBmp, true, false);
            }
    
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is "webpage" followed by the current time in millis, so requests
            // sent in different milliseconds get distinct ids.
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = sendType;
            wxApi.sendReq(req);
        }
    }
    
    // Scales the image so its shorter side is 150px, then crops a centered 150x150 thumbnail
    public byte[] createThumbBitmap(){
        // Requires mImageBytes to be non-null and decodable. decodeByteArray returns null for
        // undecodable data, and the getWidth call below then throws.
        Bitmap bmp = BitmapFactory.decodeByteArray(mImageBytes, 0, mImageBytes.length);
        float width = THUMB_SIZE;
        float height = THUMB_SIZE;
        // Dividing by the shorter side's ratio to 150 scales that side to 150. For example, a
        // 300x600 image gives multiple 2, a scaled size of 150x300 and a crop origin of (0, 75).
        float multiple = Math.min(bmp.getWidth(), bmp.getHeight()) / 150f;
        int scaledWidth = (int)(bmp.getWidth() / multiple);
        // Truncating the float division can leave a side at 149. Clamping it back to 150 keeps the
        // 150x150 crop inside the scaled bitmap.
        if(scaledWidth < THUMB_SIZE){
            scaledWidth = THUMB_SIZE;
        }
        int scaledHeight = (int)(bmp.getHeight() / multiple);
        if(scaledHeight < THUMB_SIZE){
            scaledHeight = THUMB_SIZE;
        }
        Bitmap scaleBmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
        int x = (int)((scaleBmp.getWidth() - width) / 2);
        int y = (int)((scaleBmp.getHeight() - height) / 2);
                
        Bitmap thumbBmp = Bitmap.createBitmap(scaleBmp, x, y, THUMB_SIZE, THUMB_SIZE);
        // The source and scaled bitmaps are released here, while the cropped thumbnail is recycled
        // inside bmpToByteArray.
        bmp.recycle();
        scaleBmp.recycle();
        return bmpToByteArray(thumbBmp, true, mImageType.equals("jpg"));
    }
    
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle, boolean isJPG) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 60 is used by JPEG and ignored by PNG.
        bmp.compress(isJPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 60, output);
        // With needRecycle set, the bitmap is unusable after this call. Reading the stream
        // afterwards still works because compress has already written all bytes.
        if (needRecycle) {
            bmp.recycle();
        }
        
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Callback for shareToQQ: cancel and error do nothing, and completion only writes a debug log.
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
        public void onError(UiError error) {
        }
    }
}

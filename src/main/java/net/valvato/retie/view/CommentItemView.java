/*
 * Shows one comment row: user name, relative time, HTML-rendered content, avatar and a digg button
 * whose label and background follow the comment's digg count and state. The view is built with an
 * activity and an article id, then setCommentItem binds a comment model and paints every field.
 * Clicking the button toggles the model's digged flag and count locally, repaints the button, and
 * sends a comment digg or undigg request through the shared API trustee.
 */
package net.valvato.retie.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.ListItemTextView;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.model.submodel.CommentItem;

public class CommentItemView extends FrameLayout {

    /**
     * Set by setCommentItem; the click handler and digg/undigg read it, so setCommentItem must run
     * before the digg button can be clicked.
     */
    private CommentItem mCommentItem;
    /**
     * Sent as the aId parameter with every digg and undigg request, next to the comment's cId.
     */
    private int mAId;
    private BaseActivity mActivity;
    private TextView mCommentUser;
    private ImageView mAvatar;
    private TextView mCommentTimestamp;
    private TextView mCommentContent;
    private ListItemTextView mDiggBtn;

    private OnClickListener mOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.digg_btn:
                    // The model's current digged flag picks the action, so successive clicks
                    // alternate between digging and undigging.
                    if (mCommentItem.isDigged()) {
                        undigg();
                    } else {
                        digg();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    public CommentItemView(BaseActivity context, int aId) {
        super(context, null);
        mActivity = context;
        mAId = aId;

        addView(LayoutInflater.from(mActivity).inflate(R.layout.comment_item, null));

        mCommentUser = (TextView) findViewById(R.id.username);
        mAvatar = (ImageView) findViewById(R.id.avatar);
        mCommentTimestamp = (TextView) findViewById(R.id.time);
        mCommentContent = (TextView) findViewById(R.id.comment_content);
        mDiggBtn = (ListItemTextView) findViewById(R.id.digg_btn);
        mDiggBtn.setOnClickListener(mOnClick);
    }

    /**
     * Updates the model and the button first, then sends the request with a null callback, so the
     * new count shows at once and no server reply is applied back to the view.
     */
    private void digg() {
        Tools.Statistics(mActivity, "c_digg");
        mCommentItem.setDigged(true);
        mCommentItem.addDig();
        refreshDig(mCommentItem.getCommentDigs());

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("aId", mAId);
        params.put("cId", mCommentItem.getCommentId());
        ApiTrustee.getInstance().execute(ApiFactory.getInstance().getCommentDigApi(false, false), params, null, "comment");

    }

    /**
     * Mirror of digg: clears the flag, decrements the count, repaints, then sends the undigg
     * request with the same aId and cId parameters.
     */
    private void undigg() {
        mCommentItem.setDigged(false);
        mCommentItem.minusDig();
        refreshDig(mCommentItem.getCommentDigs());

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("aId", mAId);
        params.put("cId", mCommentItem.getCommentId());
        ApiTrustee.getInstance().execute(ApiFactory.getInstance().getCommentUnDigApi(false, false), params, null, "comment");

    }

    /**
     * Counts below 1 show a fixed label, 1 to 99 show the number itself, and 100 or more are
     * capped, so 150 shows "99+". The background follows the model's digged flag, not the count.
     */
    private void refreshDig(int digs) {
        if (digs < 1) {
            mDiggBtn.setText("顶");
        } else {
            if (digs < 100) {
                mDiggBtn.setText(digs + "");
            } else {
                mDiggBtn.setText("99+");
            }
        }

        if (mCommentItem.isDigged()) {
            mDiggBtn.setBackgroundResource(R.drawable.digg_btn_digged);
        } else {
            mDiggBtn.setBackgroundResource(R.drawable.digg_btn_selector);
        }
    }

    private ImageLoader.ImageLoaderListener onAvatarLoaded = new ImageLoader.ImageLoaderListener() {

        @Override
        public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
            // A null bitmap falls back to the default avatar drawable; either way the image is set
            // as the view's background rather than its image source.
            if (loadedImage != null) {
                ((ImageView) targetView).setBackgroundDrawable(new BitmapDrawable(loadedImage));
            } else {
                ((ImageView) targetView).setBackgroundResource(R.drawable.avatar);
            }
            targetView.invalidate();
        }
    };

    public void setCommentItem(CommentItem commentItem) {
        mCommentItem = commentItem;
        mCommentUser.setText(mCommentItem.getCommentUser() + ":");
        mCommentTimestamp.setText(Tools.calculateLastTime(mCommentItem.getCommentTimestamp()));
        // The content is parsed as HTML, so markup in a comment is rendered instead of shown as
        // raw text.
        mCommentContent.setText(Html.fromHtml(mCommentItem.getCommentContent()));

        refreshDig(mCommentItem.getCommentDigs());

        // Loading finishes in onAvatarLoaded, which paints the avatar or the fallback drawable.
        ImageLoader.loadImageForce(mActivity, mCommentItem.getAvatar(), mAvatar, onAvatarLoaded);
    }

}

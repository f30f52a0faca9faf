/*
 * Shows a one-line text banner pinned to the top of a given parent view, created once and added to
 * or removed from that parent on each show and dismiss. setAutoClose picks the style and the
 * delay: with a positive duration, show also schedules a dismiss. When the parent is null nothing
 * is inflated, and every method then does nothing except the debug log in dismiss.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.framework.tools.DEBUG;
import net.valvato.retie.R;

public class Banner {

    private View mBannerView;
    private View mBannerCloseBtn;
    private TextView mBannerText;
    private View.OnClickListener mOnBannerClickListener;
    private ViewGroup mParentView;
    private int mBannerTextDarkColor;
    private int mBannerTextOrangeColor;
    private long mDuration;
    private Context mContext;

    public Banner(Context context, ViewGroup parentView) {
        this.mContext = context;
        this.mParentView = parentView;
        init();
    }

    private void init() {
        if (mParentView != null) {
            mBannerView = LayoutInflater.from(mContext).inflate(R.layout.banner, null);
            mBannerText = (TextView) mBannerView.findViewById(R.id.banner_text);
            mBannerCloseBtn = mBannerView.findViewById(R.id.close_btn);

            // RelativeLayout parameters that pin the banner to the top edge of the parent.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mBannerView.setLayoutParams(lp);

            mBannerCloseBtn.setVisibility(View.GONE);
            mBannerView.setVisibility(View.GONE);

            mBannerCloseBtn.setOnClickListener(onCloseBtnClick);
            // The banner and its close button share one handler; both dismiss it, and only a click
            // on a view with id R.id.banner also calls the host's click listener.
            mBannerView.setOnClickListener(onCloseBtnClick);

            mBannerTextDarkColor = mContext.getResources().getColor(R.color.banner_text_dark_color);
            mBannerTextOrangeColor = mContext.getResources().getColor(R.color.banner_text_orange_color);
        }
    }

    private View.OnClickListener onCloseBtnClick = new View.OnClickListener() {

        public void onClick(View v) {

            if (v.getId() == R.id.banner) {
                if (mOnBannerClickListener != null) {
                    mOnBannerClickListener.onClick(v);
                }
            }

            dismiss();
        }
    };

    public void setAutoClose(boolean isAutoClose, long duration) {
        // The duration is kept even when nothing was inflated; show uses it, and 0 or less means
        // no automatic dismiss.
        this.mDuration = duration;
        if (mBannerView == null) {
            return;
        }

        if (isAutoClose) {
            mBannerText.setTextColor(mBannerTextOrangeColor);
            mBannerCloseBtn.setVisibility(View.GONE);
        } else {
            mBannerText.setTextColor(mBannerTextDarkColor);
            mBannerCloseBtn.setVisibility(View.VISIBLE);
        }
    }

    public void show(String text, View.OnClickListener onBannerClickListener) {
        if (text != null && mBannerView != null) {
            mBannerText.setText(text);
            mBannerView.setVisibility(View.VISIBLE);

            // Removing before adding keeps a single copy in the parent and moves it to the end of
            // the child list.
            mParentView.removeView(mBannerView);
            mParentView.addView(mBannerView);

            mOnBannerClickListener = onBannerClickListener;

            if (mDuration > 0) {
                // Each show with a duration posts its own dismiss, so an earlier timer can close a
                // banner that was shown again later.
                mBannerView.postDelayed(new Runnable() {

                    public void run() {
                        dismiss();
                    }
                }, mDuration);
            }
        }
    }

    public void dismiss() {

        // Only a banner that is visible on screen gets removed; other calls just write a debug
        // log.
        if (mBannerView != null && mBannerView.isShown()) {
            mBannerView.setVisibility(View.GONE);
            mParentView.removeView(mBannerView);
        } else {
            DEBUG.i("######dismissBanner用法不对######");
        }
    }

    public boolean isShown() {
        return mBannerView != null && mBannerView.isShown();
    }

    public void destroy() {
        // After this, show and isShown see a null view and do nothing.
        mBannerView = null;
        mBannerText = null;
    }
}

package net.valvato.framework.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valvato.framework.tools.DEBUG;
import net.valvato.retie.R;

/**
 * Loading overlay added to a parent view, using the same layout as LoadingDialog. It fills the
 * parent and takes its touches. With a null parent nothing is inflated and the calls only log.
 * View changes are posted to the main thread; isShown changes at once.
 */
public class Loading {

    private ViewGroup mParentView;
    private Handler mHandler;
    private View mLoadingView;
    private TextView mLoadingText;
    private boolean isShown = false;

    public Loading(Context context, ViewGroup parentView) {
        this.mParentView = parentView;
        mHandler = new Handler(Looper.getMainLooper());
        if (mParentView != null) {
            mLoadingView = LayoutInflater.from(context).inflate(R.layout.loading, null);
            mLoadingText = (TextView) mLoadingView.findViewById(R.id.loading_text);
            // Clickable, so touches stop here and the content below cannot be used.
            mLoadingView.setClickable(true);
            mLoadingView.setVisibility(View.GONE);
            mParentView.addView(mLoadingView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void showLoading(final String text) {
        isShown = true;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mLoadingView != null) {
                    mLoadingText.setText(text);
                    mLoadingView.setVisibility(View.VISIBLE);
                } else {
                    DEBUG.i("######showLoading用法不对######");
                }
            }
        });
    }

    /**
     * Hides and detaches the overlay; calling it again does nothing more.
     */
    public void dismissLoading() {
        isShown = false;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                    mParentView.removeView(mLoadingView);
                }
            }
        });
    }

    /**
     * True from showLoading until dismissLoading, and only when there is a parent.
     */
    public boolean isShown() {
        return mLoadingView != null && isShown;
    }
}

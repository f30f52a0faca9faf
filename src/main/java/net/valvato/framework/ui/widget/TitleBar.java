/*
 * A title bar that inflates R.layout.title_bar into itself once XML inflation finishes, and offers
 * setters for its title, loading indicators, left and right image buttons, left and right text
 * views and a tips view. Every setter uses views that are looked up in onFinishInflate, so a bar
 * must have been inflated from a layout before any setter is called. A tap on the title goes to
 * the OnTitleRefreshListener; other clicks go to the listener passed in with each button or text.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.valvato.retie.R;

public class TitleBar extends FrameLayout {

    /**
     * Called with the bar itself whenever the title text is tapped.
     */
    public interface OnTitleRefreshListener {
        void onTitleRefresh(TitleBar titleBar);
    }

    private TextView mTitle;
    private ProgressBar mTitleLoading;
    private View mTitleLoadingIcon;

    private ImageView mLeftBtn;
    private TextView mLeftView;

    private ImageView mRightBtn;
    private TextView mRightView;

    private View mTips;

    private OnTitleRefreshListener mOnTitleRefreshListener;

    private Context mContext;

    /**
     * Shared click handler for the title; it does nothing until a refresh listener is set.
     */
    private View.OnClickListener mOnTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnTitleRefreshListener != null) {
                mOnTitleRefreshListener.onTitleRefresh(TitleBar.this);
            }
        }
    };

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * No child views are created here; they exist only after onFinishInflate.
     */
    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        // Inflated with a null root, so the layout root's params are dropped and the content is
        // added as a child with default FrameLayout params.
        addView(LayoutInflater.from(mContext).inflate(R.layout.title_bar, null));

        mTitle = (TextView) findViewById(R.id.title);
        mTitleLoading = (ProgressBar) findViewById(R.id.title_loading);
        mTitleLoadingIcon = findViewById(R.id.title_loading_icon);
        mLeftBtn = (ImageView) findViewById(R.id.left_btn);
        mLeftView = (TextView) findViewById(R.id.left_view);
        mRightBtn = (ImageView) findViewById(R.id.right_btn);
        mRightView = (TextView) findViewById(R.id.right_view);
        mTips = findViewById(R.id.tips);

        mTitle.setOnClickListener(mOnTitleClick);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setTitle(int resid) {
        mTitle.setText(resid);
    }

    public void setTitleLoadingIconVisibility(boolean isVisible) {
        if (isVisible) {
            mTitleLoadingIcon.setVisibility(VISIBLE);
        } else {
            mTitleLoadingIcon.setVisibility(GONE);
        }
    }

    /**
     * The spinner and the static icon swap: showing the spinner hides the icon, and hiding the
     * spinner shows the icon.
     */
    public void setTitleLoadingVisibility(boolean isVisible) {
        if (isVisible) {
            mTitleLoading.setVisibility(VISIBLE);
            mTitleLoadingIcon.setVisibility(GONE);
        } else {
            mTitleLoading.setVisibility(GONE);
            mTitleLoadingIcon.setVisibility(VISIBLE);
        }
    }

    public void setLeftBtnVisibility(boolean isVisible) {
        if (isVisible) {
            mLeftBtn.setVisibility(VISIBLE);
        } else {
            mLeftBtn.setVisibility(GONE);
        }
    }

    /**
     * Ignored unless both a nonzero resource and a listener are given, so it cannot clear the
     * button; setLeftBtnVisibility hides it.
     */
    public void setLeftBtn(int resid, View.OnClickListener listener) {
        if (resid != 0 && listener != null) {
            mLeftBtn.setVisibility(VISIBLE);
            mLeftBtn.setImageResource(resid);
            mLeftBtn.setOnClickListener(listener);
        }
    }
    
    public void setLeftViewVisibility(boolean isVisible){
    	if(isVisible){
    		mLeftView.setVisibility(VISIBLE);
    	}else{
    		mLeftView.setVisibility(GONE);
    	}
    }

    public void setLeftView(CharSequence text, View.OnClickListener listener) {
        if (text != null && listener != null) {
            mLeftView.setVisibility(VISIBLE);
            mLeftView.setText(text);
            mLeftView.setOnClickListener(listener);
        }
    }
    
    /**
     * Same as setLeftView, but the current visibility is left unchanged.
     */
    public void setLeftViewWithoutVisibility(CharSequence text, View.OnClickListener listener) {
        if (text != null && listener != null) {
            mLeftView.setText(text);
            mLeftView.setOnClickListener(listener);
        }
    }

    public void setLeftViewText(CharSequence text) {
        if (text != null) {
            mLeftView.setText(text);
        }
    }

    public void setRightViewVisibility(boolean isVisible) {
        if (isVisible) {
            mRightView.setVisibility(VISIBLE);
        } else {
            mRightView.setVisibility(GONE);
        }
    }

    public void setRightBtnVisibility(boolean isVisible) {
        if (isVisible) {
            mRightBtn.setVisibility(VISIBLE);
        } else {
            mRightBtn.setVisibility(GONE);
        }
    }

    /**
     * The same rule as setLeftBtn applies: a zero resource or a null listener makes the call do
     * nothing.
     */
    public void setRightBtn(int resid, OnClickListener listener) {
        if (resid != 0 && listener != null) {
            mRightBtn.setVisibility(VISIBLE);
            mRightBtn.setImageResource(resid);
            mRightBtn.setOnClickListener(listener);
        }
    }

    /**
     * Only the click listener is removed; the image and visibility stay as they were.
     */
    public void cancelRightBtnListener() {
        mRightBtn.setOnClickListener(null);
    }

    /**
     * Hides the right button and fades in the right text. 3000 ms later, a runnable posted on the
     * text view fades it out and hides it, and each call posts one more such runnable.
     */
    public void setRightViewVisible() {
        mRightBtn.setVisibility(GONE);
        mRightView.setVisibility(VISIBLE);
        mRightView.setAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
        mRightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRightView.setAnimation(AnimationUtils
                        .loadAnimation(mContext, android.R.anim.fade_out));
                mRightView.setVisibility(GONE);
            }
        }, 3000);
    }

    /**
     * Redirects the background to the inner custom_title_bar view rather than this frame, so it
     * works only once the content has been inflated.
     */
    @Override
    public void setBackgroundResource(int resid) {
        findViewById(R.id.custom_title_bar).setBackgroundResource(resid);
    }

    /**
     * Same effect as setRightViewVisibility.
     */
    public void setRigthViewVisibility(boolean isVisible) {
        if (isVisible) {
            mRightView.setVisibility(VISIBLE);
        } else {
            mRightView.setVisibility(GONE);
        }
    }

    public void setRightView(CharSequence text, View.OnClickListener listener) {
        if (text != null && listener != null) {
            mRightView.setVisibility(VISIBLE);
            mRightView.setText(text);
            mRightView.setOnClickListener(listener);
        }
    }

    public void setRightViewWithoutVisibility(CharSequence text, View.OnClickListener listener) {
        if (text != null && listener != null) {
            mRightView.setText(text);
            mRightView.setOnClickListener(listener);
        }
    }

    public void setRightViewText(CharSequence text) {
        if (text != null) {
            mRightView.setText(text);
        }
    }

    /**
     * Enabled text is opaque white and disabled text is opaque light grey; the color and the
     * enabled state change together.
     */
    public void setRightViewEnable(boolean enabled) {
        mRightView.setTextColor(enabled ? 0xFFFFFFFF : 0xFFCCCCCC);
        mRightView.setEnabled(enabled);
    }

    public void setTipsVisibility(boolean isVisible) {
        if (isVisible) {
            mTips.setVisibility(VISIBLE);
        } else {
            mTips.setVisibility(GONE);
        }
    }

    public void setOnTitleRefreshListener(OnTitleRefreshListener l) {
        mOnTitleRefreshListener = l;
    }
}

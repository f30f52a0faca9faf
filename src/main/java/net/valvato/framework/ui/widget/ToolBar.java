/*
 * A bottom toolbar that inflates R.layout.tool_bar into itself after XML inflation, with a back
 * button, one optional custom button and background control of its inner bottom_bar view. Its
 * setters need onFinishInflate to have run.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.valvato.retie.R;

public class ToolBar extends FrameLayout {

    private ImageView mBackBtn;
    private ImageView mCustomBtn;

    private Context mContext;

    public ToolBar(Context context) {
        super(context);
        mContext = context;
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        addView(LayoutInflater.from(mContext).inflate(R.layout.tool_bar, null));

        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        mCustomBtn = (ImageView) findViewById(R.id.custom_btn);
    }

    public void setOnBackBtnClick(View.OnClickListener l) {
        mBackBtn.setOnClickListener(l);
    }

    public void setTransparentBackground() {
        findViewById(R.id.bottom_bar).setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Redirected to the inner bottom_bar view, like setTransparentBackground, rather than applied
     * to this frame.
     */
    @Override
    public void setBackgroundResource(int resid) {
        findViewById(R.id.bottom_bar).setBackgroundResource(resid);
    }

    /**
     * A zero resid keeps the current image and visibility, but the listener is always replaced, so
     * passing null clears it.
     */
    public void setCustomBtn(int resid, View.OnClickListener l) {
        if (resid != 0) {
            mCustomBtn.setImageResource(resid);
            mCustomBtn.setVisibility(View.VISIBLE);
        }
        mCustomBtn.setOnClickListener(l);
    }
}

/*
 * A frame view that inflates a fixed layout with a title bar, a main content area and a bottom
 * bar, then gives setters to fill the two areas and show or hide the bars. The areas exist only
 * after onFinishInflate, so the setters need it to have run first.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import net.valvato.retie.R;

public class BaseContentView extends FrameLayout {

    protected Context mContext;
    private TitleBar mTitleBar;
    private FrameLayout mMainLayout;
    private FrameLayout mBottomBar;

    public BaseContentView(Context context) {
        this(context, null);
        // A view built in code is never inflated from XML, so this constructor calls
        // onFinishInflate itself to create the child areas.
        onFinishInflate();
    }

    public BaseContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public BaseContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every reference below is looked up inside this inflated layout, so it must be added
        // first.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.base_content_view_layout, null));
        mTitleBar = (TitleBar) findViewById(R.id.left_side_title_bar);
        mMainLayout = (FrameLayout) findViewById(R.id.main_layout);
        mBottomBar = (FrameLayout) findViewById(R.id.bottom_bar);

    }

    public void setMainLayout(View view) {
        // Adds to any children already there instead of replacing them, so calling it twice stacks
        // both views.
        mMainLayout.addView(view);
    }

    public void setMainLayout(int layoutId) {
        mMainLayout.addView(LayoutInflater.from(getContext()).inflate(layoutId, null));
    }

    public void setTitleBarVisibility(boolean isVisible) {

        if (isVisible) {
            mTitleBar.setVisibility(View.VISIBLE);
        } else {
            mTitleBar.setVisibility(View.GONE);
        }
    }

    public TitleBar getTitleBar() {
        return mTitleBar;
    }

    public void setBottomBarVisibility(boolean isVisible) {

        if (isVisible) {
            mBottomBar.setVisibility(View.VISIBLE);
        } else {
            mBottomBar.setVisibility(View.GONE);
        }
    }

    public void setBottomBar(View view) {
        mBottomBar.addView(view);
    }

    public void setBottomBar(int layoutId) {
        mBottomBar.addView(LayoutInflater.from(getContext()).inflate(layoutId, null));
    }
}

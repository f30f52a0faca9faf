/*
 * Shows a FragmentPagerAdapter's page titles as a horizontally scrolling row of TextViews inside a
 * HorizontalScrollView, with one title highlighted. Each title's target width is kept as an
 * Integer in its view tag. refreshTitles and updateTitleStatus compute it from the painted text
 * width plus padding, and reLayout, run on every measure pass, copies the tags into the layout
 * params. mCurrentTitle holds the selected TextView and is shared by the click handler,
 * setSelection and updateTitleStatus, which styles the selection, resets the rest and scrolls the
 * selection into view.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valvato.retie.R;

public class SubNavbar extends FrameLayout {

    /**
     * Bar height in dp, used when XML gives no layout_height; the constructor multiplies it by
     * screen density, so density 2.0 gives 94 px.
     */
    private static final int DEFAULT_HEIGHT = 47;

    /**
     * In the TypedArray, index 0 is layout_height and index 1 is background.
     */
    private static final int[] ATTRS = {android.R.attr.layout_height, android.R.attr.background};

    private Context mContext;

    /**
     * Holds a height in pixels, or a negative LayoutParams constant, and is handed to the scroll
     * view in initWidget.
     */
    private float mLayoutHeight;
    private LinearLayout mTitleContainer;
    private HorizontalScrollView mScrollView;

    // Title数据
    private FragmentPagerAdapter mAdapter;
    /**
     * Holds the selected TextView itself; updateTitleStatus casts it, and the click handler
     * compares by identity.
     */
    private View mCurrentTitle;
    /**
     * Keyed by page position 0..n-1 and filled in that order, so a key also equals its index in
     * the array.
     */
    private SparseArray<TextView> mTitleViews;
    private int mWidth;
    private int mTitlePaddingLeft;
    private int mTitlePaddingRight;
    /**
     * This padding and the extra width apply only while a title is selected; the mTitlePadding
     * pair applies otherwise.
     */
    private int mTitleCurrentPaddingLeft;
    private int mTitleCurrentPaddingRight;
    private int mTitleCurrentPaddingTop;
    private int mTitleCurrentPaddingBottom;
    private int mTitleCurrentWidthOffset;
    private int mTitleTextColor;
    private int mTitleIndicatorColor;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private float mTitleTextSize;
    private float mTitleTextIndicatorSize;

    public SubNavbar(Context context) {
        this(context, null);
    }

    public SubNavbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubNavbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;

        //获取屏幕像素密度
        float screenDensity = mContext.getResources().getDisplayMetrics().density;

        //设置左右文字内边距
        mTitlePaddingLeft = context.getResources().getDimensionPixelSize(
                R.dimen.sub_nav_bar_text_padding) / 2;
        // Both sides share half of the padding dimension, so a 30 px dimension gives 15 px on each
        // side.
        mTitlePaddingRight = mTitlePaddingLeft;
        //文字高亮状态下的左右内边距
        mTitleCurrentPaddingLeft = context.getResources().getDimensionPixelSize(
                R.dimen.sub_nav_bar_text_current_padding_left_right);
        mTitleCurrentPaddingRight = mTitleCurrentPaddingLeft;
        //文字高亮状态下的上下内边距
        mTitleCurrentPaddingTop = context.getResources().getDimensionPixelSize(
                R.dimen.sub_nav_bar_text_current_padding_top_bottom);
        mTitleCurrentPaddingBottom = mTitleCurrentPaddingTop;
        //文字高亮状态下宽度增量
        mTitleCurrentWidthOffset = context.getResources().getDimensionPixelSize(
                R.dimen.sub_nav_bar_text_current_width_offset);

        mTitleTextColor = 0xFFFFFFFF;
        mTitleIndicatorColor = 0xFF0000FF;

        //从XML获取bar的height
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Index 0 of ATTRS is layout_height. The result sizes the scroll view in initWidget, so it
        // must be read first.
        // wrap_content and match_parent come back as their negative LayoutParams values.
        mLayoutHeight = a.getLayoutDimension(0, (int) (DEFAULT_HEIGHT * screenDensity));

        //设置bar的背景图
        Drawable background = this.getBackground();
        if (background == null) {
            // 获取背景色，默认为白色
            int bgcolor = a.getColor(1, -1);
            setBackgroundColor(bgcolor);
        } else {
            setBackgroundDrawable(background);
        }
        initWidget();

        // release the TypedArray so that it can be reused.
        a.recycle();
    }

    private void initWidget() {

        // The scroll view spans the bar's width and holds one horizontal LinearLayout of titles,
        // with fading edges and the scroll bar turned off.
        mScrollView = new HorizontalScrollView(mContext);
        mScrollView.setFadingEdgeLength(0);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mTitleContainer = new LinearLayout(mContext);
        mTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTitleContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        mScrollView.addView(mTitleContainer);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) mLayoutHeight);
        this.addView(mScrollView, lp);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every measure pass reapplies the tag widths. When updateTitleStatus changes tags and
        // layout params, the layout request that follows brings the new widths in here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = measureWidth(widthMeasureSpec);
        reLayout();
    }

    private int measureWidth(int measureSpec) {
        // 480 px is used only for UNSPECIFIED; AT_MOST and EXACTLY both take the spec size.
        int result = 480;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }

        return result;
    }

    private void reLayout() {
        int childCount = mTitleContainer.getChildCount();
        ViewGroup.LayoutParams titleContainerLP = mTitleContainer.getLayoutParams();
        // The container is made as wide as the bar times the title count, so 720 px and 5 titles
        // give 3600 px. Its layout params exist because initWidget added it to the scroll view.
        titleContainerLP.width = mWidth * childCount;
        mTitleContainer.setLayoutParams(titleContainerLP);
        for (int i = 0; i < childCount; ++i) {
            View child = mTitleContainer.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Every child must carry an Integer tag. refreshTitles tags each title before adding
            // it, and updateTitleStatus retags them.
            lp.width = (Integer) child.getTag();
            child.setLayoutParams(lp);
        }
        invalidate();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        mAdapter = adapter;
        // adapter must be non-null. Titles are built only here, so later changes to the adapter
        // show only after setAdapter is called again.
        mTitleViews = new SparseArray<TextView>(adapter.getCount());
        refreshTitles();
    }

    private void refreshTitles() {

        mTitleContainer.removeAllViews();
        if (mAdapter != null) {
            final int viewCount = mAdapter.getCount();
            for (int i = 0; i < viewCount; ++i) {
                // getPageTitle must not return null, since its text is measured through toString
                // below.
                CharSequence title = mAdapter.getPageTitle(i);
                TextView childView = mTitleViews.get(i);
                if (childView == null) {
                    childView = createTitle(i, title);
                    mTitleViews.append(i, childView);
                } else {
                    childView.setText(title);
                }
                // Target width is the painted text width plus both side paddings; text measuring
                // 120 px with 15 px per side gives 150.
                Integer width = (int) childView.getPaint().measureText(title.toString())
                        + mTitlePaddingLeft + mTitlePaddingRight;
                childView.setTag(width);
                LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(width,
                        LayoutParams.WRAP_CONTENT);
                // Only the outer edges get the bar padding: the first title on its left, the last
                // on its right, and a single title on both sides.
                if (i == 0) {
                    childLp.leftMargin = mContext.getResources().getDimensionPixelSize(
                            R.dimen.sub_nav_bar_padding);
                }
                if (i == viewCount - 1) {
                    childLp.rightMargin = mContext.getResources().getDimensionPixelSize(
                            R.dimen.sub_nav_bar_padding);
                }
                // Equal weights share out any width left over between the titles.
                childLp.weight = 1.0f;
                mTitleContainer.addView(childView, childLp);
            }

            // With no pages there is no child, and nothing to highlight.
            mCurrentTitle = mTitleContainer.getChildAt(0);

            if (mCurrentTitle != null) {
                updateTitleStatus();
            }
        }
    }

    /**
     * Builds a title in the unselected style; a long title is cut with an ellipsis at its end.
     */
    private TextView createTitle(final int index, final CharSequence title) {

        TextView titleView = new TextView(mContext);
        if (mTitleTextColor != 0) {
            titleView.setTextColor(mTitleTextColor);
        }
        if (mTitleTextSize != 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
        }
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(mTitlePaddingLeft, 0, mTitlePaddingRight, 0);
        titleView.setText(title);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the selected title does nothing. Otherwise the listener gets the view,
                // with the page index as both position and id, and then the styles are updated.
                if (mCurrentTitle != v) {
                    mCurrentTitle = v;
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(null, v, index, index);
                    }
                    updateTitleStatus();
                }
            }
        });

        return titleView;
    }

    private void updateTitleStatus() {

        // mCurrentTitle must be a TextView already in the container, because its layout params are
        // changed here.
        TextView currentTitle = (TextView) mCurrentTitle;
        currentTitle.setTextColor(mTitleIndicatorColor);
        currentTitle.setBackgroundResource(R.drawable.subnavbar_selected);
        ViewGroup.LayoutParams currentLp = currentTitle.getLayoutParams();
        // The selected title wraps its height so the highlight background and its top and bottom
        // padding hug the text, while the other titles fill the bar height.
        currentLp.height = LayoutParams.WRAP_CONTENT;
        currentTitle.setLayoutParams(currentLp);
        if (mTitleTextIndicatorSize != 0) {
            currentTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextIndicatorSize);
        }
        // Selected width is the text width at the indicator size, plus both selected paddings,
        // plus the width offset. It is measured after the size change so it uses the larger text.
        Integer currentWidth = (int) currentTitle.getPaint().measureText(
                currentTitle.getText().toString())
                + mTitleCurrentPaddingLeft
                + mTitleCurrentPaddingRight
                + mTitleCurrentWidthOffset;
        currentTitle.setTag(currentWidth);
        currentTitle.setPadding(mTitleCurrentPaddingLeft, mTitleCurrentPaddingTop,
                mTitleCurrentPaddingRight, mTitleCurrentPaddingBottom);

        // indexOfValue compares by identity, and because keys run 0..n-1 in order, this index
        // matches the loop position i.
        int currentIndex = mTitleViews.indexOfValue(currentTitle);
        int size = mTitleViews.size();
        for (int i = 0; i < size; i++) {
            if (i != currentIndex) {
                TextView tv = mTitleViews.get(i);
                tv.setTextColor(mTitleTextColor);
                tv.setBackgroundResource(0);
                ViewGroup.LayoutParams lp = tv.getLayoutParams();
                lp.height = LayoutParams.MATCH_PARENT;
                tv.setLayoutParams(lp);
                tv.setPadding(mTitlePaddingLeft, 0, mTitlePaddingRight, 0);
                if (mTitleTextSize != 0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
                }

               // Unselected titles get back the same width rule used in refreshTitles.
               Integer width = (int) tv.getPaint().measureText(tv.getText().toString())+ mTitlePaddingLeft + mTitlePaddingRight;
                tv.setTag(width);
            }
        }

        int[] location = new int[2];
        // The selected title's on-screen X position decides the scroll below.
        mCurrentTitle.getLocationOnScreen(location);
        //获取当前选中视图的X坐标
        int selectX = location[0];
        // Near the left edge, and not the first title, the view scrolls left by the shortfall, so
        // selectX 40 with currentWidth 150 scrolls by -110.
        if (selectX < currentWidth && currentIndex > 0) {
            mScrollView.smoothScrollBy(-(currentWidth - selectX), location[1]);
        } else if (mWidth - selectX < currentWidth * 2) {
            mScrollView.smoothScrollBy(currentWidth, location[1]);
        } else {
            // Otherwise only the first and last titles snap the view to its start or its end.
            if (currentIndex == 0) {
                mScrollView.smoothScrollTo(0, location[1]);
            } else if (currentIndex == size - 1) {
                mScrollView.smoothScrollTo(mWidth, location[1]);
            }
        }

    }

    /**
     * position must be a key in mTitleViews, that is 0..n-1 after setAdapter. Unlike a tap, no
     * listener is called, and the styles update even when the title is already selected.
     */
    public void setSelection(int position) {
        mCurrentTitle = mTitleViews.get(position);
        updateTitleStatus();
    }

    public int getTitleTextColor() {
        return mTitleTextColor;
    }

    /**
     * Colours every title, the selected one included, until the next updateTitleStatus restores
     * the indicator colour.
     */
    public void setTitleTextColor(int titleTextColor) {
        mTitleTextColor = titleTextColor;
        if (mTitleViews != null && mTitleViews.size() > 0) {
            int size = mTitleViews.size();
            for (int i = 0; i < size; i++) {
                mTitleViews.get(i).setTextColor(titleTextColor);
            }
        }
    }

    public float getTitleTextSize() {
        return mTitleTextSize;
    }

    /**
     * Text sizes change but width tags are not recomputed, so widths follow only at the next
     * refresh or selection update.
     */
    public void setTitleTextSize(float titleTextSize) {
        mTitleTextSize = titleTextSize;
        if (mTitleViews != null && mTitleViews.size() > 0) {
            int size = mTitleViews.size();
            for (int i = 0; i < size; i++) {
                mTitleViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            }
        }
    }

    /**
     * The value is only stored and takes effect at the next updateTitleStatus.
     */
    public void setTitleTextIndicatorSize(float titleTextIndicatorSize) {
        this.mTitleTextIndicatorSize = titleTextIndicatorSize;
    }

    public int getTitleIndicatorColor() {
        return mTitleIndicatorColor;
    }

    /**
     * The value is only stored and is applied to the selected title at the next updateTitleStatus.
     */
    public void setTitleIndicatorColor(int titleIndicatorColor) {
        mTitleIndicatorColor = titleIndicatorColor;
    }
}

/*
 * Lays out a horizontal row of tappable titles, one per MyNavbarModel, each a RelativeLayout
 * wrapping a TextView with a square icon drawn on its left, and marks one of them as selected.
 * setTitleItems builds the rows, and every measure pass gives each row a third of the measured
 * width and the bar that width times the row count. mCurrentTitle holds the selected row and is
 * shared by the click handler, setSelection and updateTitleStatus. updateTitleStatus recolours the
 * selected title, swaps in its selected icon and resets the rest. Selection changes go to a
 * RadioGroup.OnCheckedChangeListener with a null group and the row position as the id.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.retie.R;

public class MyTagSubNavbar extends LinearLayout {

    /**
     * Index order matters: in the TypedArray, index 0 is layout_height and index 1 is background.
     * The constructor reads only index 1.
     */
    private static final int[] ATTRS = {android.R.attr.layout_height, android.R.attr.background};
    /**
     * Each row gets the measured width divided by this value, so three rows fill the visible
     * width. As a float it keeps the division in floating point until the int cast.
     */
    private static final float MAX_TITLE_COUNT_ON_SIGHT = 3.0f;

    private Context mContext;
    // Title数据
    private MyNavbarModel[] mTitleItems;
    /**
     * Holds the selected row's RelativeLayout, not its TextView; updateTitleStatus reaches the
     * text through child 0, and the click handler compares rows by identity.
     */
    private View mCurrentTitle;
    /**
     * Both arrays are keyed by row position 0..n-1 and filled in that order, so a key also equals
     * its index inside the array.
     */
    private SparseArray<TextView> mTitleViews;
    private SparseArray<RelativeLayout> mLayouts;
    private int mWidth;
    private int mChildViewMaxWidth;
    private int mTitlePaddingLeft;
    private int mTitlePaddingRight;
    private int mTitleTextColor;
    private int mTitleIndicatorColor;
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Sizes are in pixels; 0 means unset and leaves a TextView's own text size in place.
     */
    private float mTitleTextSize;
    private float mTitleTextIndicatorSize;
    /**
     * Side length in pixels of the square bounds given to every title icon.
     */
    private int mTitleDrawableBound;

    public MyTagSubNavbar(Context context) {
        this(context, null);
    }

    public MyTagSubNavbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mTitlePaddingLeft = context.getResources().getDimensionPixelSize(
                R.dimen.my_nav_bar_text_left_padding);
        mTitlePaddingRight = context.getResources().getDimensionPixelSize(
                R.dimen.my_nav_bar_text_right_padding);

        mTitleTextColor = 0xFFFFFFFF;
        mTitleIndicatorColor = 0xFF0000FF;
        // The background colour read here only matters when the View constructor left no
        // background.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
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

        // Loaded in the constructor so the value is ready before setTitleItems reaches
        // createTitle, which sizes icons with it.
        mTitleDrawableBound = context.getResources().getDimensionPixelSize(
                R.dimen.my_nav_bar_drawable_bound);
    }

    private void initWidget() {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Every measure pass resizes the rows from the measured width; reLayout calls setLayoutParams,
     * which requests another layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = measureWidth(widthMeasureSpec);
        reLayout();
    }

    private int measureWidth(int measureSpec) {
        // 480 px is used only when the parent gives no bound (UNSPECIFIED); AT_MOST and EXACTLY
        // both take the spec size as is.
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
        // Example: a 720 px width gives rows of 240 px, and with 4 rows the bar itself is set to
        // 2880 px wide.
        mChildViewMaxWidth = (int) (mWidth / MAX_TITLE_COUNT_ON_SIGHT);
        int childCount = this.getChildCount();
        ViewGroup.LayoutParams titleContainerLP = this.getLayoutParams();
        titleContainerLP.width = mWidth * childCount;
        this.setLayoutParams(titleContainerLP);
        for (int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.width = mChildViewMaxWidth;
            child.setLayoutParams(lp);
        }
        invalidate();
    }

    public void setTitleItems(MyNavbarModel[] titleItems) {
        // titleItems must be non-null and hold at least one entry, because refreshTitles selects
        // row 0 and updateTitleStatus casts that row and reads its text.
        mTitleItems = titleItems;
        mTitleViews = new SparseArray<TextView>(titleItems.length);
        mLayouts = new SparseArray<RelativeLayout>(titleItems.length);
        refreshTitles();
    }

    private void refreshTitles() {
        // Old rows are detached first so a second call does not leave them in the bar.
        this.removeAllViews();

        if (mTitleItems != null) {
            final int viewCount = mTitleItems.length;
            for (int i = 0; i < viewCount; ++i) {
                MyNavbarModel title = mTitleItems[i];
                TextView childView = mTitleViews.get(i);
                RelativeLayout child = mLayouts.get(i);
                // Rows and titles are looked up by position and built only when missing; a title
                // that is found just takes the new text.
                if (child == null) {
                    child = createLayout(i);
                    mLayouts.append(i, child);
                }
                if (childView == null) {
                    childView = createTitle(i, title);
                    mTitleViews.append(i, childView);
                } else {
                    childView.setText(title.getTitle());
                }
                child.addView(childView);
                this.addView(child);
            }

            // Rebuilding resets the selection to the first row without notifying the listener.
            mCurrentTitle = this.getChildAt(0);

            updateTitleStatus();
        }
    }

    /**
     * The row fills its parent in both directions until reLayout overrides the width with its
     * fixed share. index is captured so a click reports the row's position.
     */
    private RelativeLayout createLayout(final int index) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.empty_layout,
                null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row that is already selected does nothing; otherwise the listener is
                // told before the views are restyled.
                if (mCurrentTitle != v) {
                    mCurrentTitle = v;
                    if (mOnCheckedChangeListener != null) {
                        // There is no RadioGroup here, so the group argument is null and checkedId
                        // carries the row position.
                        mOnCheckedChangeListener.onCheckedChanged(null, index);
                    }
                    updateTitleStatus();
                }
            }
        });
        return layout;
    }

    private TextView createTitle(final int index, final MyNavbarModel title) {

        TextView titleView = new TextView(mContext);

        // A colour or size of 0 means unset and keeps the TextView default; the constructor sets
        // the colour to opaque white.
        if (mTitleTextColor != 0) {
            titleView.setTextColor(mTitleTextColor);
        }
        if (mTitleTextSize != 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
        }
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setPadding(mTitlePaddingLeft, 0, mTitlePaddingRight, 0);
        // setCompoundDrawables uses the drawable's own bounds, so each icon gets a square of
        // mTitleDrawableBound pixels before it is attached on the left.
        Drawable drawable = this.getResources().getDrawable(title.getNormalPrefixResourceId());
        drawable.setBounds(0, 0, mTitleDrawableBound, mTitleDrawableBound);
        titleView.setCompoundDrawables(drawable, null, null, null);
        titleView.setCompoundDrawablePadding(this.getResources().getDimensionPixelSize(
                R.dimen.my_nav_bar_drawable_left_padding));
        titleView.setText(title.getTitle());

        return titleView;
    }

    private void updateTitleStatus() {

        // The selected row is resolved to its TextView and then to a position. indexOfValue
        // compares by identity, and because keys run 0..n-1 in order, that position also indexes
        // mTitleItems.
        TextView currentTitle = (TextView) ((RelativeLayout) mCurrentTitle).getChildAt(0);
        int currentIndex = mTitleViews.indexOfValue(currentTitle);
        currentTitle.setTextColor(mTitleIndicatorColor);
        MyNavbarModel title = mTitleItems[currentIndex];
        // A drawable is loaded again on every update, so resource ids changed through
        // MyNavbarModel setters appear at the next selection.
        Drawable drawable = this.getResources().getDrawable(title.getSelectedPrefixResourceId());
        drawable.setBounds(0, 0, mTitleDrawableBound, mTitleDrawableBound);
        currentTitle.setCompoundDrawables(drawable, null, null, null);

        // The selected title is sized with mTitleTextIndicatorSize in pixels; 0, never set, leaves
        // its size alone, as createTitle does.
        if (mTitleTextIndicatorSize != 0) {
            currentTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextIndicatorSize);
        }
        int size = mTitleViews.size();
        // Every other title goes back to its normal icon, colour and size, so only the current one
        // keeps the indicator style.
        for (int i = 0; i < size; i++) {
            if (i != currentIndex) {
                TextView tv = mTitleViews.get(i);
                MyNavbarModel item = mTitleItems[i];
                Drawable drawableState = this.getResources()
                        .getDrawable(item.getNormalPrefixResourceId());
                drawableState.setBounds(0, 0, mTitleDrawableBound, mTitleDrawableBound);
                tv.setCompoundDrawables(drawableState, null, null, null);
                tv.setTextColor(mTitleTextColor);
                if (mTitleTextSize != 0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
                }
            }
        }
    }

    /**
     * position must be a key in mLayouts, that is 0..n-1 after setTitleItems. Unlike a tap, this
     * notifies the listener even when the row is already selected.
     */
    public void setSelection(int position) {
        mCurrentTitle = mLayouts.get(position);
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(null, position);
        }
        updateTitleStatus();
    }

    public int getTitleTextColor() {
        return mTitleTextColor;
    }

    /**
     * Applies to every title, the selected one included, which keeps this colour until the next
     * updateTitleStatus restores the indicator colour.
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

    public void setTitleTextSize(float titleTextSize) {
        mTitleTextSize = titleTextSize;
        if (mTitleViews != null && mTitleViews.size() > 0) {
            int size = mTitleViews.size();
            for (int i = 0; i < size; i++) {
                mTitleViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                mTitleViews.get(i).setBackgroundColor(this.getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * The value is only stored; the indicator size and colour take effect at the next selection
     * change or setTitleItems.
     */
    public void setTitleTextIndicatorSize(float titleTextIndicatorSize) {
        this.mTitleTextIndicatorSize = titleTextIndicatorSize;
    }

    public int getTitleIndicatorColor() {
        return mTitleIndicatorColor;
    }

    public void setTitleIndicatorColor(int titleIndicatorColor) {
        mTitleIndicatorColor = titleIndicatorColor;
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * Data for one row: its text and two drawable resource ids, the normal icon for unselected
     * rows and the selected icon for the current one. Icon ids are read again on each selection
     * update, while the text is read only when titles are built.
     */
    public static class MyNavbarModel {

        private int mNormalPrefixResourceId;

        private int mSelectedPrefixResourceId;

        private String mTitle;

        public MyNavbarModel(int normalPrefixResourceId, int selectedPrefixResourceId, String title) {
            mNormalPrefixResourceId = normalPrefixResourceId;
            mSelectedPrefixResourceId = selectedPrefixResourceId;
            mTitle = title;
        }

        public int getNormalPrefixResourceId() {
            return mNormalPrefixResourceId;
        }

        public void setNormalPrefixResourceId(int normalPrefixResourceId) {
            this.mNormalPrefixResourceId = normalPrefixResourceId;
        }

        public int getSelectedPrefixResourceId() {
            return mSelectedPrefixResourceId;
        }

        public void setSelectedPrefixResourceId(int selectedPrefixResourceId) {
            this.mSelectedPrefixResourceId = selectedPrefixResourceId;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }
    }
}

/*
 * A horizontal tab strip: setTabs stores parallel lists of titles, normal icons and selected
 * icons, and refreshTabs builds one TabView per title, keyed by its position in mTabBtnViews. Each
 * measure pass splits the measured width into quarter-width slots and resizes the strip and its
 * tabs to match. A tap on a tab, or a call to setSelection, moves mCurrentTab, and updateTabStatus
 * then repaints each tab's text color and icon from the lists; the RadioGroup-style listener
 * receives the tab index. The icon lists must hold at least as many entries as there are titles,
 * because both are read by title position.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.retie.R;

public class TabBar extends LinearLayout {

    /**
     * Divisor for the slot width: a 1080 px measured width gives 270 px per tab, so four tabs span
     * the width and any further tabs extend past it.
     */
    private static final float MAX_TITLE_COUNT_ON_SIGHT = 4f;

    /**
     * Fallback strip height in dp when no layout_height is given; it is multiplied by density, so
     * 47 dp becomes 94 px at density 2.
     */
    private static final int DEFAULT_HEIGHT = 47;// dp

    /**
     * Read by position in the constructor, so this order must match the indexes passed to
     * getDimension (0, height) and getColor (1, background).
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.layout_height,
            android.R.attr.background,
            android.R.attr.paddingTop
    };

    /**
     * Its group argument is passed null in every call here; only the second argument, the tab
     * index, carries information.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener;

    private float mDensity;
    /**
     * Width of one tab slot, recomputed in reLayout; it stays 0 until the first measure pass, so
     * tabs added before then start with zero width.
     */
    private int mTabMaxWidth;

    /**
     * Strip height in pixels, from layout_height or the density-scaled default.
     */
    private float mLayoutHeight;
    /**
     * Subtracted, together with mTabPaddingBottom, from the strip height to get each tab's height.
     */
    private int mTabPaddingTop;
    private int mTabPaddingBottom;
    private float mTabTextSize;
    /**
     * Text color of unselected tabs; when nonzero, it takes precedence over mTabTextColors when a
     * tab is created.
     */
    private int mTabTextColor;
    private ColorStateList mTabTextColors;
    /**
     * Text color applied to the selected tab by updateTabStatus.
     */
    private int mTabTextIndicatorColor;

    private int mWidth;
    /**
     * The selected TabView: the first child after refreshTabs, then whatever a tap or setSelection
     * assigns.
     */
    private View mCurrentTab;

    /**
     * Tabs are appended under keys 0..n-1 in order, so a key equals its index within the array,
     * which updateTabStatus relies on when it mixes indexOfValue with get.
     */
    private SparseArray<TabView> mTabBtnViews;
    private ArrayList<String> mTabTitles;
    private ArrayList<Integer> mTabNormalIcons;
    /**
     * Icons for the selected state, indexed like the titles.
     */
    private ArrayList<Integer> mTabIndicatorIcons;

    private Context mContext;

    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
        mTabTextColor = Color.BLACK;
        mTabTextIndicatorColor = Color.BLUE;

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mLayoutHeight = a.getDimension(0, DEFAULT_HEIGHT * mDensity);

        // When the View constructor applied no background drawable, the color at index 1 is used,
        // with white as the fallback.
        Drawable bg = getBackground();
        if (bg == null) {
            int color = a.getColor(1, Color.WHITE);
            setBackgroundColor(color);
        } else {
            setBackgroundDrawable(bg);
        }
        // The top padding is reused as the vertical inset that is subtracted from each tab's
        // height.
        mTabPaddingTop = getPaddingTop();

        initWidget();
        a.recycle();
    }

    private void initWidget() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.LEFT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so that a measured dimension is set before reLayout resizes the strip
        // and its children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = measureWidth(widthMeasureSpec);
        reLayout();
    }

    /**
     * Uses the spec size for AT_MOST and EXACTLY, and 480 px for UNSPECIFIED, for example inside a
     * horizontally scrolling parent.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 480;
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    private void reLayout() {
        mTabMaxWidth = (int) (mWidth / MAX_TITLE_COUNT_ON_SIGHT);

        final int childCount = getChildCount();

        // getLayoutParams is expected to be non-null here, which holds once the strip sits in a
        // parent and is being measured.
        ViewGroup.LayoutParams titleContainerLP = getLayoutParams();
        // The container is as wide as its tabs, so four tabs fill the measured width.
        titleContainerLP.width = mTabMaxWidth * childCount;
        setLayoutParams(titleContainerLP);

        // Each existing child gets the slot width, which replaces the width set in refreshTabs.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.width = mTabMaxWidth;
            child.setLayoutParams(lp);
        }
        invalidate();
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
        this.mOnCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * The lists are kept by reference, not copied. A new SparseArray drops any earlier TabViews,
     * so each tab is rebuilt with the current color and size settings.
     */
    public void setTabs(ArrayList<String> tabTitles, ArrayList<Integer> tabNormalIcons, ArrayList<Integer> tabIndicatorIcons) {
        this.mTabTitles = tabTitles;
        this.mTabNormalIcons = tabNormalIcons;
        this.mTabIndicatorIcons = tabIndicatorIcons;

        mTabBtnViews = new SparseArray<TabView>(mTabTitles.size());
        refreshTabs();
    }

    private void refreshTabs() {
        // Clearing first keeps repeated refreshes from adding the same tabs twice.
        removeAllViews();

        if (mTabTitles == null) {
            return;
        }

        int viewCount = mTabTitles.size();
        for (int i = 0; i < viewCount; i++) {
            String title = mTabTitles.get(i);
            int iconResId = mTabNormalIcons.get(i);

            // A reused TabView keeps its click listener and its captured index; only its text and
            // icon are updated.
            TabView childView = mTabBtnViews.get(i);
            if (childView == null) {
                childView = createTab(i, title, iconResId);
                mTabBtnViews.append(i, childView);
            } else {
                childView.setTabText(title);
                childView.setIcon(iconResId);
            }
            // The height leaves out the vertical insets, so a 94 px strip with 10 px top padding
            // gives 84 px tabs. Weight 1 shares any leftover width evenly.
            LinearLayout.LayoutParams childLp = new LayoutParams(mTabMaxWidth, (int) (mLayoutHeight - mTabPaddingTop - mTabPaddingBottom));
            childLp.weight = 1;
            addView(childView, childLp);
        }
        // With an empty title list, getChildAt(0) is null and no status update runs.
        mCurrentTab = getChildAt(0);
        if (mCurrentTab != null) {
            updateTabStatus();
        }
    }

    /**
     * news follows TabView.showNews: 0 hides the badge, -1 shows a dot, and other values show a
     * count. An index at or above the tab count is ignored.
     */
    public void showTabNews(int index, int news){
        if(mTabBtnViews != null && index < mTabBtnViews.size()) {
            mTabBtnViews.get(index).showNews(news);
        }
    }

    /**
     * Text color: the int color wins when it is nonzero, otherwise the ColorStateList is used if
     * one is set. A zero text size keeps the layout's own size.
     */
    private TabView createTab(final int index, String title, int iconResId) {
        TabView tabView = new TabView(mContext);
        if (mTabTextColor != 0) {
            tabView.setTabTextColor(mTabTextColor);
        } else if (mTabTextColors != null) {
            tabView.setTabTextColor(mTabTextColors);
        }
        if (mTabTextSize != 0) {
            tabView.setTabTextSize(mTabTextSize);
        }
        tabView.setTabText(title);
        tabView.setIcon(iconResId);
        tabView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing, so the listener fires
                // only when the selection changes.
                if (mCurrentTab != v) {
                    mCurrentTab = v;
                    updateTabStatus();
                    if (mOnCheckedChangeListener != null) {
                        mOnCheckedChangeListener.onCheckedChanged(null, index);
                    }
                }
            }
        });
        return tabView;
    }

    /**
     * Example with four tabs and tab 2 selected: tab 2 gets the indicator color and
     * mTabIndicatorIcons[2], while tabs 0, 1 and 3 get mTabTextColor and their own entry in
     * mTabNormalIcons.
     */
    private void updateTabStatus() {
        TabView currentTab = (TabView) mCurrentTab;
        currentTab.setTabTextColor(mTabTextIndicatorColor);

        int currentIndex = mTabBtnViews.indexOfValue(currentTab);
        currentTab.setIcon(mTabIndicatorIcons.get(currentIndex));

        int size = mTabBtnViews.size();
        for (int i = 0; i < size; i++) {
            if (i != currentIndex) {
                TabView tab = mTabBtnViews.get(i);
                tab.setTabTextColor(mTabTextColor);
                tab.setIcon(mTabNormalIcons.get(i));
            }
        }
    }

    /**
     * Unlike a tap, this notifies the listener even when position is already selected, and it does
     * so before repainting the tabs.
     */
    public void setSelection(int position) {
        mCurrentTab = mTabBtnViews.get(position);
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(null, position);
        }
        updateTabStatus();
    }

    public int getTabTextColor() {
        return mTabTextColor;
    }

    /**
     * Repaints every tab, including the selected one, so the selected tab loses its indicator
     * color until the next updateTabStatus.
     */
    public void setTabTextColor(int tabTextColor) {
        this.mTabTextColor = tabTextColor;
        if (mTabBtnViews != null && mTabBtnViews.size() > 0) {
            int size = mTabBtnViews.size();
            for (int i = 0; i < size; i++) {
                mTabBtnViews.get(i).setTabTextColor(tabTextColor);
            }
        }
    }

    /**
     * Applies to existing tabs at once; tabs created later use it only when the int color is 0.
     */
    public void setTabTextColor(ColorStateList colorStateList) {
        this.mTabTextColors = colorStateList;
        if (mTabBtnViews != null && mTabBtnViews.size() > 0) {
            int size = mTabBtnViews.size();
            for (int i = 0; i < size; i++) {
                mTabBtnViews.get(i).setTabTextColor(colorStateList);
            }
        }
    }

    public float getTabTextSize() {
        return mTabTextSize;
    }

    /**
     * The size is in pixels, because TabView applies it with COMPLEX_UNIT_PX.
     */
    public void setTabTextSize(float titleTextSize) {
        this.mTabTextSize = titleTextSize;
        if (mTabBtnViews != null && mTabBtnViews.size() > 0) {
            int size = mTabBtnViews.size();
            for (int i = 0; i < size; i++) {
                mTabBtnViews.get(i).setTabTextSize(titleTextSize);
            }
        }
    }

    public int getTabTextIndicatorColor() {
        return mTabTextIndicatorColor;
    }

    /**
     * Only stored; it takes effect at the next selection change.
     */
    public void setTabTextIndicatorColor(int tabTextIndicatorColor) {
        this.mTabTextIndicatorColor = tabTextIndicatorColor;
    }

    /**
     * One tab from R.layout.tab_view: an icon and a title, plus an unread badge shown as either a
     * dot or a number.
     */
    public class TabView extends RelativeLayout {

        private ImageView mIcon;
        private TextView mTabText;
        private ImageView mPoint;
        private TextView mNumbers;

        public TabView(Context context) {
            this(context, null);
        }

        public TabView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Inflated with a null root, so the layout root's own params are ignored and it is
            // added with this RelativeLayout's default wrap-content params.
            addView(LayoutInflater.from(context).inflate(R.layout.tab_view, null));

            mIcon = (ImageView) findViewById(R.id.icon);
            mTabText = (TextView) findViewById(R.id.tabtext);
            mPoint = (ImageView) findViewById(R.id.point);
            mNumbers = (TextView) findViewById(R.id.number);
        }

        public void setTabTextSize(float titleTextSize) {
            mTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }

        public void setIcon(int iconResId) {
            mIcon.setImageResource(iconResId);
        }

        public void setTabTextColor(int tabTextColor) {
            mTabText.setTextColor(tabTextColor);
        }

        public void setTabTextColor(ColorStateList tabTextColor) {
            mTabText.setTextColor(tabTextColor);
        }

        public void setTabText(String title) {
            mTabText.setText(title);
        }

        /**
         * For example, 5 shows "5" and 150 shows "99+"; each branch hides the other badge form, so
         * only one form is ever visible.
         */
        public void showNews(int news) {
            if (news == 0) {
                mNumbers.setVisibility(GONE);
                mPoint.setVisibility(GONE);
            } else if (-1 == news) {
                mNumbers.setVisibility(GONE);
                mPoint.setVisibility(VISIBLE);
            } else {
                mPoint.setVisibility(GONE);
                mNumbers.setVisibility(VISIBLE);
                if (news > 99){
                    mNumbers.setText("99+");
                }else{
                    mNumbers.setText("" + news);
                }
                mNumbers.setGravity(Gravity.CENTER);
            }
        }

        public void hideNews() {
            mPoint.setVisibility(GONE);
            mNumbers.setVisibility(GONE);
        }
    }
}

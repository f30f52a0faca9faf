/*
 * Shows a carousel of up to five top articles in a ViewPager that wraps around. A copy of the last
 * article sits before the first and a copy of the first sits after the last, which gives viewSize
 * = size + 2 pages. The page change listener maps the pager position back to the article index
 * positionNow and recolors the five-item indicator bar. When a wrap copy is selected, the listener
 * jumps without animation to the matching real page on the next scroll state change. Tapping a
 * page opens ArticleActivity and passes the article's id under "aId".
 */
package net.valvato.retie.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.model.submodel.ArticleItem;

public class ArticleTopView extends FrameLayout {

    private PagerAdapter mPagerAdapter;
    private ArrayList<ArticleItem> mArticlesTop;
    private ViewPager mViewPager;
    private Context mContext;
    private ArrayList<View> pollingBarItems;
    private int viewSize;
    private int size;
    /**
     * Matches the five indicator views added in onFinishInflate; size is capped to this value.
     */
    private final int maxSize = 5;
    private int positionNow;
    /**
     * Set to true on ACTION_DOWN and false on ACTION_UP in onInterceptTouchEvent.
     */
    public boolean onTouch = false;
    /**
     * True while the selected page is one of the two wrap copies.
     */
    private boolean rolled = false;

    public ArticleTopView(Context context) {
        super(context);
    }

    public ArticleTopView(Context context, ArrayList<ArticleItem> articlesTop) {
        this(context);
        mArticlesTop = articlesTop;
        mContext = context;
        // A null or empty list gives size and viewSize 0, so the pager has no pages.
        if (mArticlesTop == null || mArticlesTop.isEmpty()) {
            size = 0;
            viewSize = 0;
        } else {
            size = mArticlesTop.size();
            // The two extra pages are the wrap copies. For example, with 3 articles the pages are
            // [copy of 2, 0, 1, 2, copy of 0], so viewSize is 5.
            viewSize = size + 2;
        }
        pollingBarItems = new ArrayList<View>();
        // With 8 articles, size becomes 5 and viewSize 7, and articles after index 4 are never
        // shown.
        if (size > maxSize) {
            size = maxSize;
            viewSize = size + 2;
        }
        // Depends on mContext and pollingBarItems, which are set above, so this call must stay
        // last.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        addView(LayoutInflater.from(mContext).inflate(R.layout.article_top_view, null));
        pollingBarItems.add(findViewById(R.id.polling_bar_item_0));
        pollingBarItems.add(findViewById(R.id.polling_bar_item_1));
        pollingBarItems.add(findViewById(R.id.polling_bar_item_2));
        pollingBarItems.add(findViewById(R.id.polling_bar_item_3));
        pollingBarItems.add(findViewById(R.id.polling_bar_item_4));
        // With one article or none, the single visible indicator is made transparent, so no dots
        // appear.
        pollingBarItems.get(0).setVisibility(View.VISIBLE);
        if (size > 1) {
            pollingBarItems.get(0).setBackgroundResource(R.color.polling_item_selected_color);
            for (int i = 1; i < size; i++) {
                pollingBarItems.get(i).setVisibility(View.VISIBLE);
                pollingBarItems.get(i).setBackgroundResource(R.color.polling_item_unselected_color);
            }
        } else {
            pollingBarItems.get(0).setBackgroundResource(R.color.transparent);
        }
        mViewPager = (ViewPager) findViewById(R.id.article_top_pager);
        mPagerAdapter = new TopPager();
        mViewPager.setAdapter(mPagerAdapter);
        positionNow = 0;
        // Page 1 is the first real article, so the leading wrap copy is not shown first.
        mViewPager.setCurrentItem(positionNow + 1, false);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            onTouch = true;
            break;
        case MotionEvent.ACTION_UP:
            onTouch = false;
            break;
        default:
            break;
        }        
        // The touch is only recorded; interception is still left to FrameLayout.
        return super.onInterceptTouchEvent(ev);
    }
    
    // Pages 0 and viewSize - 1 are wrap-around copies; jump back to the real page once scrolling settles
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // positionNow + 1 is the real page matching the wrap copy. Jumping there without
            // animation makes the loop look seamless.
            if (rolled) {
                mViewPager.setCurrentItem(positionNow + 1, false);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // For example, with size 3 and viewSize 5: position 0 gives positionNow 2, position 4
            // gives 0, and position 2 gives 1.
            if (position == 0) {
                positionNow = size - 1;
                rolled = true;
            } else {
                if ((viewSize - 1) == position) {
                    positionNow = 0;
                    rolled = true;
                } else {
                    positionNow = position - 1;
                    rolled = false;
                }
            }
            pollingBarItems.get(positionNow).setBackgroundResource(R.color.polling_item_selected_color);
            // Only the first size indicators are touched, which matches the ones made visible in
            // onFinishInflate.
            for (int i = 0; i < size; i++) {
                if (i != positionNow) {
                    pollingBarItems.get(i).setBackgroundResource(R.color.polling_item_unselected_color);
                }
            }
        }

    };

    public class TopPager extends PagerAdapter {

        @Override
        public int getCount() {
            return viewSize;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.article_top_item, null);
            TextView titleView = (TextView) view.findViewById(R.id.title_view);
            int articlePosition;
            // Uses the same wrap mapping as onPageSelected, so a copy page shows the same article
            // as its real page.
            if (position == 0) {
                articlePosition = size - 1;
            } else if ((viewSize - 1) == position) {
                articlePosition = 0;
            } else {
                articlePosition = position - 1;
            }
            ArticleItem articleItem = mArticlesTop.get(articlePosition);
            titleView.setText(articleItem.getSubject());
            ImageView thumbView = (ImageView) view.findViewById(R.id.top_thumb_view);
            ImageLoader.loadImage(mContext, articleItem.getImageUrl(), thumbView, onImageLoaderListener);
            // A final copy so the click listener opens the article this page shows.
            final int articleIndex = articlePosition;
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ArticleActivity.class);
                    intent.putExtra("aId", mArticlesTop.get(articleIndex).getAId());
                    mContext.startActivity(intent);
                }
            });
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        private ImageLoader.ImageLoaderListener onImageLoaderListener = new ImageLoader.ImageLoaderListener() {

            @Override
            public void onLoadingComplete(String imageUri, View targetView,
                    Bitmap loadedImage) {
                // A loaded bitmap is stretched to fill the view. On failure the scale type becomes
                // CENTER, so the existing drawable is left unscaled.
                if (loadedImage != null) {
                    ((ImageView) targetView).setScaleType(ImageView.ScaleType.FIT_XY);
                    ((ImageView) targetView).setImageBitmap(loadedImage);
                    targetView.invalidate();
                } else {
                    ((ImageView) targetView).setScaleType(ImageView.ScaleType.CENTER);
                }
            }
            
        };

    }

}

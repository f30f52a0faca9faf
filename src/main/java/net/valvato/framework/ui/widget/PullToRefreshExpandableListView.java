/*
 * Wraps an ExpandableListView in a FrameLayout that adds a pull-down refresh header above it and
 * an optional load-more footer inside it. The header sits above the list in layout and is hidden
 * by scrolling the frame's content by half of mRefreshCrossPostion. A GestureDetector fed from
 * dispatchTouchEvent turns vertical drags into frame scrolls, and releasing past the relax
 * threshold calls OnRefreshListener.onHeaderRefreshing. The list's scroll callbacks track whether
 * the top row is showing and start a footer load when the last row appears. Callers report results
 * through refreshFinish and getMoreFinish, which post their work to the UI thread and animate the
 * header back with SmoothScrollRunnable.
 */
package net.valvato.framework.ui.widget;

import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.retie.R;

public class PullToRefreshExpandableListView extends FrameLayout implements
		GestureDetector.OnGestureListener, AbsListView.OnScrollListener {

	// 表头部分工具组件
	private View mHeaderView;
	private ImageView mHeaderLoadingIcon;
	private TextView mHeaderTextView;
	private TextView mHeaderLastTime;
	private ImageView mPullArrow;
	// 表主体部分组件
	private ExpandableListView mListView;
	private BaseExpandableListAdapter mListViewAdapter;
	private AbsListView.OnScrollListener mOnScrollListener;
	// 表尾部分组件
	private View mFooterView;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterTextView;
	private boolean isExpandAll;
	private GestureDetector mGestureDetector;

	private OnRefreshListener mOnRefreshListener;
	// 刷新图标的旋转动画
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;

	private long mLastRefreshTime;
	private String mLastRefreshTimeStr;

	private float downY;
	/**
	 * Replaced in init by the refresh_cross_postion dimension. Half of it is the header height,
	 * the list's top offset and the resting scroll, so with 220 the rest position is scrollY 110.
	 */
	private int mRefreshCrossPostion = 220;
	/**
	 * Set in init to a tenth of mRefreshCrossPostion. A pull can scroll the frame at most this far
	 * below zero, so with 220 the limit is scrollY -22.
	 */
	private int mMaxDragHeight = 220;
	/**
	 * Half of mMaxDragHeight. Once scrollY reaches its negative (-11 for 220), a release starts a
	 * refresh.
	 */
	private int mMaxRelaxHeight = 0;
	/**
	 * Header states passed to refreshHeader.
	 */
	private final int HEADER_DRAGGING = 1;
	private final int HEADER_CAN_RELAX = 2;
	private final int HEADER_REFRESHING = 3;
	private final int HEADER_REFRESH_FINISH = 4;

	/**
	 * Footer states passed to refreshFooter.
	 */
	private final int FOOTER_MORE_LOADING = 5;
	private final int FOOTER_LOAD_FINISH = 6;
	private final int FOOTER_LOAD_DEFAULT = 7;
	private final int FOOTER_LOAD_FAILED = 8;
	private final int FOOTER_MANUAL_LOADING = 9;

	/**
	 * Only HEADER_MODE_NEED_REFRESH lets onScroll drag the header.
	 */
	private int mHeaderMode;
	/**
	 * Last state given to refreshHeader, with 0 meaning none. refreshHeader skips view updates for
	 * a repeated state and compares against this value to pick the arrow animation.
	 */
	private int mLastHeaderState;
	public final static int HEADER_MODE_NEED_REFRESH = 0;
	public final static int HEADER_MODE_DONT_REFRESH = 1;

	public final static int FOOTER_MODE_HAVE_MORE = 2;
	public final static int FOOTER_MODE_NO_MORE = 3;

	private int mArrowAnimationDuration = 300;
	/**
	 * Set from the list's scroll callback when row 0 is the first visible one. A pull drags the
	 * header only while this is true.
	 */
	private boolean isInFirstItem = false;
	private boolean isDragging = false;
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	private boolean isFooterShown = false;
	/**
	 * Set after a failed load-more, so reaching the list end does not load again automatically. It
	 * stays set until a load succeeds; meanwhile only a tap on the footer retries.
	 */
	private boolean isLoadMoreFailed = false;
	private boolean isFirstOnLayout = true;
	/**
	 * Set by refreshFinish so that when the current smooth scroll ends, OnSmoothScrollStop scrolls
	 * once more to the rest position.
	 */
	boolean isRefreshFinish = false;
	/**
	 * Sum of the detector's distanceY values since the last onDown, or since the last upward step
	 * applied in onScroll.
	 */
	private float totalDistanceY = 0;

	private SmoothScrollRunnable mSmoothScrollRunnable;
	private Interpolator mSmoothScrollInterpolator;
	private BaseActivity mActivity;

	private String mRefreshTxtDefault;
	private String mRefreshTxtRelax;
	private String mRefreshTxtLoading;
	private String mRefreshTxtForbidden;
	private String mLoadMoreTxtForbidden;
	private String mLoadMoreTxtLoading;
	private String mLoadMoreTxtDefault;
	private String mLoadFailedTxtRetry;
	private String mLoadManualLoading;

	/**
	 * Takes a BaseActivity because the header calls dismissBanner on it; it is also used for
	 * inflating views and showing toasts. All label strings are read once here, before init.
	 */
	public PullToRefreshExpandableListView(BaseActivity context,
			AttributeSet attrs) {
		super(context, attrs);
		mActivity = context;
		mRefreshTxtDefault = getResources().getString(
				R.string.refresh_text_default);
		mRefreshTxtRelax = getResources().getString(
				R.string.refresh_text_relax);
		mRefreshTxtLoading = getResources().getString(
				R.string.refresh_text_loading);
		mRefreshTxtForbidden = getResources().getString(
				R.string.refresh_text_forbidden);
		mLoadMoreTxtForbidden = getResources().getString(
				R.string.load_more_text_forbidden);
		mLoadMoreTxtLoading = getResources().getString(
				R.string.load_more_text_loading);
		mLoadMoreTxtDefault = getResources().getString(
				R.string.load_more_text_default);
		mLoadFailedTxtRetry = getResources().getString(
				R.string.load_failed_retry_text);
		mLoadManualLoading = getResources().getString(
				R.string.load_manual_loading_text);
		init();
	}

	public PullToRefreshExpandableListView(BaseActivity context) {
		this(context, null);
	}

	/**
	 * Derives the drag limits from the dimension, so with 220 px the header is 110 tall, the drag
	 * cap is 22 and the relax threshold is 11. mLastRefreshTime starts at construction, so the
	 * first label counts from then.
	 */
	private void init() {
		setBackgroundResource(R.color.pulltorefresh_bg_color);
		mGestureDetector = new GestureDetector(this);
		mRefreshCrossPostion = getResources().getDimensionPixelSize(
				R.dimen.refresh_cross_postion);
		mMaxDragHeight = mRefreshCrossPostion / 10;
		mMaxRelaxHeight = mMaxDragHeight / 2;
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutParams);
		initAnimation();
		mLastRefreshTime = System.currentTimeMillis();
	}

	/**
	 * Places the header in the top strip and offsets the list below it by the same amount. The
	 * list extends that far past the frame's bottom, so no gap shows when the content is scrolled
	 * to the rest position.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, getMeasuredWidth(),
					mRefreshCrossPostion / 2);
		}

		if (mListView != null) {
			mListView.layout(0, mRefreshCrossPostion / 2, getMeasuredWidth(),
					getMeasuredHeight() + mRefreshCrossPostion / 2);
		}
		// Hides the header on the first layout by scrolling to the resting position. This is
		// skipped when refreshFirst or a drag has already set the scroll.
		if (isFirstOnLayout && !isDragging && !isRefreshing) {
			DEBUG.i("jazz:scroll i isFirst=" + isFirstOnLayout);
			scrollTo(0, mRefreshCrossPostion / 2);
			isFirstOnLayout = false;
		}

	}

	/**
	 * Must be called once before any gesture or footer use, since most paths read mListView and
	 * mListViewAdapter. This view becomes the list's scroll listener; a listener registered with
	 * setOnScrollListener is forwarded to rather than installed on the list.
	 */
	public void setListView(ExpandableListView listView, BaseExpandableListAdapter adapter, boolean isExpandAll) {
		this.isExpandAll = isExpandAll;
		mListView = listView;
		mListViewAdapter = adapter;
		mListView.setAdapter(mListViewAdapter);
		if (isExpandAll) {
			for (int i = 0; i < mListViewAdapter.getGroupCount(); i++) {
				mListView.expandGroup(i);
			}
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mListView.setLayoutParams(layoutParams);
		this.addView(mListView);
		mListView.setOnScrollListener(this);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	/**
	 * Apart from storing the mode, only HEADER_MODE_NEED_REFRESH has an effect. It inflates and
	 * adds a header, and each such call adds another one. refreshFirst needs this to have run
	 * first, since it touches header views.
	 */
	public void setHeaderMode(int headerMode) {
		switch (headerMode) {
		case HEADER_MODE_NEED_REFRESH:
			addHeader();
			break;
		}
		mHeaderMode = headerMode;
	}

	private void addHeader() {
		mHeaderView = LayoutInflater.from(mActivity).inflate(
				R.layout.pulltorefresh_header, null);
		mHeaderLoadingIcon = (ImageView) mHeaderView
				.findViewById(R.id.pull_loading);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_text);
		mHeaderTextView.setText(mRefreshTxtDefault);
		mHeaderLastTime = (TextView) mHeaderView.findViewById(R.id.last_time);
		mHeaderLastTime.setText(calculateLastTime(mLastRefreshTime));
		mPullArrow = (ImageView) mHeaderView.findViewById(R.id.pull_arrow);
		mPullArrow.setVisibility(View.VISIBLE);
		this.addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT,
				mRefreshCrossPostion / 2));
	}

	/**
	 * Both rotations pivot on the arrow's center and keep their end angle. After mFlipAnimation
	 * the arrow therefore stays turned 180 degrees until mReverseFlipAnimation turns it back.
	 */
	public void initAnimation() {
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(mArrowAnimationDuration);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(mArrowAnimationDuration);
		mReverseFlipAnimation.setFillAfter(true);
	}

	/**
	 * FOOTER_MODE_HAVE_MORE adds the footer on a later UI pass. FOOTER_MODE_NO_MORE stops
	 * end-of-list loading at once, because onEndScrollItem checks isFooterShown. Other values are
	 * ignored.
	 */
	public void setFooterMode(int footerMode) {
		switch (footerMode) {
		case FOOTER_MODE_HAVE_MORE:
			addFooter();
			break;
		case FOOTER_MODE_NO_MORE:
			removeFooter();
			break;
		}
	}

	private void addFooter() {

		// The work is queued with post, so isFooterShown stays false until it runs. The footer
		// view is inflated only once and reused, and the isFooterShown check keeps it from being
		// added twice.
		post(new Runnable() {
			@Override
			public void run() {
				if (mFooterView == null) {
					mFooterView = LayoutInflater.from(mActivity).inflate(
							R.layout.pulltorefresh_footer, null);
					mFooterProgressBar = (ProgressBar) mFooterView
							.findViewById(R.id.pull_loading);
					mFooterTextView = (TextView) mFooterView
							.findViewById(R.id.pull_text);
					mFooterTextView.setText(mLoadMoreTxtDefault);
				}
				if (!isFooterShown && mListView != null) {
					mListView.addFooterView(mFooterView);
					// Setting the adapter again resets each group's expanded state, which is why
					// the groups are expanded again below when isExpandAll is set.
					mListView.setAdapter(mListViewAdapter);
					if (isExpandAll) {
						for (int i = 0; i < mListViewAdapter.getGroupCount(); i++) {
							mListView.expandGroup(i);
						}
					}
					isFooterShown = true;
				}
			}

		});
	}

	/**
	 * @return the isFooterShown
	 */
	public boolean isMoreShown() {
		return isFooterShown;
	}

	/**
	 * The flag is cleared at once while the view removal is queued. If the footer was never
	 * inflated, only the flag changes.
	 */
	private void removeFooter() {
		if (mFooterView != null) {
			post(new Runnable() {
				@Override
				public void run() {
					mListView.removeFooterView(mFooterView);
				}
			});
		}
		isFooterShown = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Updates the top and bottom checks before forwarding, so the outside listener sees the state
	 * already applied.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		onFirstScrollItem(firstVisibleItem);
		onEndScrollItem(firstVisibleItem, visibleItemCount, totalItemCount);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	private void onFirstScrollItem(int firstItemNum) {
		if (firstItemNum == 0) {
			isInFirstItem = true;
		} else {
			isInFirstItem = false;
		}
	}

	/**
	 * Fires when the last adapter position is visible, e.g. first 10 + 6 visible >= 16 total.
	 * During a header refresh it only resets the footer text and shows the forbidden toast;
	 * otherwise it starts a load unless the previous one failed. isLoadingMore stops repeats while
	 * a load is out.
	 */
	private void onEndScrollItem(int firstItemNum, int visibleItemCount,
			int totalItemCount) {
		if ((firstItemNum + visibleItemCount) >= totalItemCount
				&& !isLoadingMore && isFooterShown) {
			if (isRefreshing) {
				refreshFooter(FOOTER_LOAD_DEFAULT);
				CustomToast.getInstance(mActivity).showToast(
						mLoadMoreTxtForbidden);
			} else {
				if (!isLoadMoreFailed) {
					retryLoad();
				}
			}
		}

	}

	/**
	 * Sets isLoadingMore before calling out, so scroll callbacks fired during the call do not
	 * start a second load. A listener must be set, because it is called without a check.
	 */
	private void retryLoad() {
		isLoadingMore = true;
		refreshFooter(FOOTER_MORE_LOADING);
		mOnRefreshListener.onFooterLoading(this);
	}

	/**
	 * Ends a header refresh on the UI thread. It clears the drag and refresh flags, stamps the
	 * time used for the last-updated label and scrolls the header back to rest. If another smooth
	 * scroll is still running that request is dropped, and isRefreshFinish makes
	 * OnSmoothScrollStop repeat it. A toast appears only for a failure with a non-empty message;
	 * success notifies the adapter.
	 */
	public void refreshFinish(final boolean isSucceed,
			final String toastMsg) {
		post(new Runnable() {
			@Override
			public void run() {
				isDragging = false;
				isRefreshing = false;
				isRefreshFinish = true;
				// Cleared so the HEADER_REFRESH_FINISH update below is never skipped as a repeat.
				mLastHeaderState = 0;
				mLastRefreshTime = System.currentTimeMillis();
				refreshHeader(HEADER_REFRESH_FINISH);
				smoothScrollYTo(mRefreshCrossPostion / 2);
				mOnRefreshListener.onLoadingFinish();
				if (!isSucceed) {
					if (toastMsg != null && !"".equals(toastMsg)) {
						CustomToast.getInstance(mActivity).showToast(toastMsg);
					}
				} else {
					mListViewAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Skips all view work when the state equals mLastHeaderState or there is no header, but still
	 * records the state. Only DRAGGING to CAN_RELAX runs the flip, and only CAN_RELAX to DRAGGING
	 * runs it back; other entries clear the arrow animation.
	 */
	private void refreshHeader(int state) {
		if (mLastHeaderState != state && mHeaderView != null) {
			switch (state) {
			case HEADER_DRAGGING:
				mActivity.dismissBanner();
				// The width is set to the measured text before setText, so the label box fits the
				// new text.
				mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView
						.getPaint().measureText(mRefreshTxtDefault);
				mHeaderTextView.setText(mRefreshTxtDefault);
				mPullArrow.setVisibility(View.VISIBLE);
				mHeaderLoadingIcon.setVisibility(View.INVISIBLE);
				if (mLastHeaderState == HEADER_CAN_RELAX) {
					mPullArrow.startAnimation(mReverseFlipAnimation);
				} else {
					mPullArrow.setAnimation(null);
				}
				mHeaderLastTime.setVisibility(View.VISIBLE);
				// Uses the string cached in onDown, so the label stays fixed during a drag.
				mHeaderLastTime.setText(mLastRefreshTimeStr);
				break;
			case HEADER_CAN_RELAX:
				mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView
						.getPaint().measureText(mRefreshTxtRelax);
				mHeaderTextView.setText(mRefreshTxtRelax);
				if (mLastHeaderState == HEADER_DRAGGING) {
					mPullArrow.startAnimation(mFlipAnimation);
				} else {
					mPullArrow.setAnimation(null);
				}
				break;
			case HEADER_REFRESHING:
				mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView
						.getPaint().measureText(mRefreshTxtLoading);
				mPullArrow.setAnimation(null);
				mPullArrow.setVisibility(View.INVISIBLE);
				mHeaderLoadingIcon.setVisibility(View.VISIBLE);
				mHeaderTextView.setText(mRefreshTxtLoading);
				break;
			case HEADER_REFRESH_FINISH:
				mHeaderLoadingIcon.setVisibility(View.INVISIBLE);
				mPullArrow.setVisibility(View.VISIBLE);
				mPullArrow.startAnimation(mReverseFlipAnimation);
				mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView
						.getPaint().measureText(mRefreshTxtDefault);
				mHeaderTextView.setText(mRefreshTxtDefault);
				mHeaderLastTime.setText(calculateLastTime(mLastRefreshTime));
				break;
			}
		}
		mLastHeaderState = state;
	}

	/**
	 * Ends a footer load on the UI thread. A failure shows the optional toast and switches the
	 * footer to its tap-to-retry state, and isLoadMoreFailed then blocks automatic loading at the
	 * list end. Success restores the default footer and notifies the adapter.
	 */
	public void getMoreFinish(final boolean isSucceed, final String toastMsg) {
		post(new Runnable() {
			@Override
			public void run() {
				isLoadingMore = false;
				if (!isSucceed) {
					if (toastMsg != null && !"".equals(toastMsg)) {
						CustomToast.getInstance(mActivity).showToast(toastMsg);
					}
					refreshFooter(FOOTER_LOAD_FAILED);
					isLoadMoreFailed = true;
				} else {
					refreshFooter(FOOTER_LOAD_FINISH);
					isLoadMoreFailed = false;
					mListViewAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Needs the footer inflated by addFooter, as every branch touches its children. Only
	 * FOOTER_MORE_LOADING and FOOTER_LOAD_FINISH change isLoadingMore.
	 */
	private void refreshFooter(int state) {
		switch (state) {
		case FOOTER_MORE_LOADING:
			isLoadingMore = true;
			mFooterProgressBar.setVisibility(View.VISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView
					.getPaint().measureText(mLoadMoreTxtLoading);
			mFooterTextView.setText(mLoadMoreTxtLoading);
			break;
		case FOOTER_LOAD_FINISH:
			isLoadingMore = false;
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView
					.getPaint().measureText(mLoadMoreTxtDefault);
			mFooterTextView.setText(mLoadMoreTxtDefault);
			break;
		case FOOTER_LOAD_DEFAULT:
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView
					.getPaint().measureText(mLoadMoreTxtDefault);
			mFooterTextView.setText(mLoadMoreTxtDefault);
			break;
		case FOOTER_LOAD_FAILED:
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView
					.getPaint().measureText(mLoadFailedTxtRetry);
			mFooterTextView.setText(mLoadFailedTxtRetry);
			// The listener stays on the footer through later states, so a tap retries whenever no
			// load or refresh is running.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refresh and load-more stay exclusive, and a load runs once.
					if (!isLoadingMore && !isRefreshing) {
						retryLoad();
					}
				}
			});
			break;
		case FOOTER_MANUAL_LOADING:
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView
					.getPaint().measureText(mLoadManualLoading);
			mFooterTextView.setText(mLoadManualLoading);
			// This listener starts a load directly through refreshFooter and the listener, not
			// through retryLoad.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshFooter(FOOTER_MORE_LOADING);
					mOnRefreshListener.onFooterLoading(PullToRefreshExpandableListView.this);
				}
			});
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mOnRefreshListener = l;
	}

	/**
	 * Jumps to the first row and calls onHeaderRefreshing directly, without changing the header,
	 * the scroll or isRefreshing. It needs setListView and a listener to have been set.
	 */
	public void backToTopNRefresh() {
		mListView.setSelection(0);
		mOnRefreshListener.onHeaderRefreshing(this);
	}

	/**
	 * An UP that ends a header drag outside a refresh is consumed here: moveBack runs, and neither
	 * the gesture detector nor the children see it. Every other event, including an UP that fails
	 * that test, falls through to default, where the detector sees it before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean dispatch;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			if (isDragging && !isRefreshing) {
				moveBack();
				dispatch = true;
				break;
			}
		default:
			mGestureDetector.onTouchEvent(ev);
			dispatch = super.dispatchTouchEvent(ev);
			break;
		}
		return dispatch;
	}

	/**
	 * Decides what a release does from the last header state. Below the relax threshold, the
	 * header scrolls back to rest. From CAN_RELAX with a listener and no footer load running, it
	 * sets isRefreshing and calls onHeaderRefreshing, leaving the header in view until
	 * refreshFinish. Without a listener, the header shows the finished state at once; during a
	 * footer load, it scrolls back and shows the forbidden toast. From HEADER_REFRESHING, nothing
	 * moves.
	 */
	public void moveBack() {
		isDragging = false;
		if (mLastHeaderState != HEADER_CAN_RELAX
				&& mLastHeaderState != HEADER_REFRESHING) {
			DEBUG.i("jazz:scroll c");
			smoothScrollYTo(mRefreshCrossPostion / 2);
		} else {
			if (mLastHeaderState == HEADER_CAN_RELAX) {
				refreshHeader(HEADER_REFRESHING);
				if (!isLoadingMore) {
					if (mOnRefreshListener != null) {
						isRefreshing = true;
						mOnRefreshListener.onHeaderRefreshing(this);
					} else {
						refreshHeader(HEADER_REFRESH_FINISH);
					}
				} else {
					refreshHeader(HEADER_DRAGGING);
					DEBUG.i("jazz:scroll b");
					smoothScrollYTo(mRefreshCrossPostion / 2);
					CustomToast.getInstance(mActivity).showToast(
							mRefreshTxtForbidden);
				}
			}
		}
		// Reset so the next refreshHeader call applies even if it repeats the state just left.
		mLastHeaderState = 0;
	}

	/**
	 * Starts each gesture by caching the last-updated label and recording where the finger went
	 * down, for onScroll's 30 px threshold. Returning true lets the detector deliver the rest of
	 * the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		mLastRefreshTimeStr = calculateLastTime(mLastRefreshTime);
		downY = e.getY();
		// Each gesture sums its own scroll steps.
		totalDistanceY = 0;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Starts a refresh without a drag by scrolling the header fully into view (scrollY 0), hiding
	 * the time label and showing the refreshing state. Clearing isFirstOnLayout keeps onLayout
	 * from snapping the header away. It does not call the listener, and the caller ends the
	 * refresh with refreshFinish. setHeaderMode(HEADER_MODE_NEED_REFRESH) must run first.
	 */
	public boolean refreshFirst() {
		isRefreshing = true;
		isFirstOnLayout = false;
		// A return to rest left over from an earlier refreshFinish must not hide this refresh.
		isRefreshFinish = false;
		this.smoothScrollYTo(0);
		DEBUG.i("jazz:scroll d");
		mHeaderLastTime.setVisibility(View.GONE);
		// Any value other than HEADER_REFRESHING works here; it only keeps refreshHeader from
		// skipping the update below.
		mLastHeaderState = HEADER_DRAGGING;
		refreshHeader(HEADER_REFRESHING);
		return true;
	}

	/**
	 * distanceY is the previous y minus the current one, so it is negative while the finger moves
	 * down. A pull drags the header only when the finger is more than 30 px below its down point
	 * and the list is at its very top. Moves not taken by a drag or refresh go to the list. The
	 * method always returns true.
	 */
	@Override
	public boolean onScroll(MotionEvent e_history, MotionEvent e_now,
			float distanceX, float distanceY) {
		float moveY = e_now.getY() - downY;
		totalDistanceY = totalDistanceY + distanceY;
		if (mHeaderMode == HEADER_MODE_NEED_REFRESH) {
			if (distanceY < 0 && moveY > 30) { // pull down
				if (!isRefreshing && isInFirstItem && mListView != null
						&& mListView.getChildCount() > 0
						&& mListView.getChildAt(0).getTop() == 0) {
					isDragging = true;
					// Moves the frame by the step and caps it: with 220, scrollY runs from the
					// rest value 110 down to -22. At -11 or lower the header shows the release
					// text, above that the pull text.
					int scrollY = (int) (getScrollY() + distanceY);
					if (-scrollY >= mMaxDragHeight) {
						scrollY = -mMaxDragHeight;
					}
					DEBUG.i("jazz:scroll e");
					scrollTo(0, scrollY);
					if (-scrollY >= mMaxRelaxHeight) {
						refreshHeader(HEADER_CAN_RELAX);
					} else if (-scrollY <= mMaxDragHeight) {
						refreshHeader(HEADER_DRAGGING);
					}
				} else if (isRefreshing) {
					int viewTop = getScrollY();
					if (isInFirstItem && -viewTop < mMaxDragHeight) {
						DEBUG.i("jazz:scroll f");
						scrollTo(0, (int) (viewTop + distanceY));
					}
				} else if (!isDragging && !isRefreshing && mListView != null) {
					mListView.onTouchEvent(e_now);
				}
			} else { // pull up
				if (!isDragging && !isRefreshing) {
					if (!isDragging && !isRefreshing && mListView != null) {
						mListView.onTouchEvent(e_now);
					}
				} else {
					int scrollY = (int) (getScrollY() + totalDistanceY);
					if (scrollY < mRefreshCrossPostion / 2) {
						DEBUG.i("jazz:scroll g");
						scrollTo(0, (int) (getScrollY() + distanceY));
						totalDistanceY = 0;
						if (isDragging && !isRefreshing) {
							refreshHeader(HEADER_DRAGGING);
						}
					} else {
						DEBUG.i("jazz:scroll h");
						scrollTo(0, mRefreshCrossPostion / 2);
						isDragging = false;
					}
				}
			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * A fling ends a drag as a release would; during a refresh, only a downward fling (positive
	 * velocityY) does. && binds tighter than ||, so the test reads isDragging && (!isRefreshing ||
	 * velocityY > 0). Any negative scroll then snaps to 0. Returning false reports the fling as
	 * not consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (isDragging && (!isRefreshing || isRefreshing && velocityY > 0)) {
			moveBack();
		}
		if (getScrollY() < 0) {
			DEBUG.i("jazz:scroll j");
			scrollTo(0, 0);
		}
		return false;
	}

	/**
	 * Formats the time elapsed since lastTime as a relative label.
	 */
	private String calculateLastTime(long lastTime) {
		// Counts whole seconds, and each larger unit uses integer division. For example, 7300 s
		// gives 2 in the hour label and 90000 s gives 1 in the day label.
		long currentTime = System.currentTimeMillis();
		long diff = (currentTime - lastTime) / 1000;
		String result;
		if (diff < 60) { // less than 60s
			result = diff + "秒前更新";
		} else if (diff < 3600) { // less than 60min*60s
			result = diff / 60 + "分钟前更新";
		} else if (diff < 86400) { // less than 1day
			result = diff / 3600 + "小时前更新";
		} else {
			result = diff / 86400 + "天前更新";
		}
		return result;
	}

	/**
	 * While one animation runs, a new target is dropped rather than queued, and refreshFinish
	 * relies on OnSmoothScrollStop to retry. A runnable that was posted but has not run yet does
	 * not count as running, so it is stopped and replaced. Nothing is scheduled if the frame is
	 * already at y, and each animation lasts 200 ms.
	 */
	private void smoothScrollYTo(int y) {
		if (mSmoothScrollRunnable != null) {
			if (mSmoothScrollRunnable.isRunning()) {
				DEBUG.i("smooth:when running,return!");
				return;
			} else {
				mSmoothScrollRunnable.stop();
			}
		}

		if (mSmoothScrollInterpolator == null) {
			mSmoothScrollInterpolator = new DecelerateInterpolator();
		}

		int oriScrollY = getScrollY();
		if (oriScrollY != y) {
			mSmoothScrollRunnable = new SmoothScrollRunnable(getScrollY(), y,
					200);
			post(mSmoothScrollRunnable);
		}

	}

	/**
	 * Performs one eased scroll from mScrollFromY to mScrollToY, rescheduling itself about every
	 * 16 ms on this view's queue.
	 */
	final class SmoothScrollRunnable implements Runnable {

		private boolean mContinueRunning = true;
		private boolean mIsRunning = false;
		private long mStartTime = -1;
		private int mCurrentY = -1;

		private final int mScrollFromY;
		private final int mScrollToY;
		private final long mDuration;

		public SmoothScrollRunnable(int fromY, int toY, long duration) {
			mScrollFromY = fromY;
			mScrollToY = toY;
			mDuration = duration;
		}

		/**
		 * The first run only records the start time. Later runs turn elapsed time into thousandths
		 * of mDuration, clamped to 0..1000, and ease it. From 0 to 110 over 200 ms, 100 ms gives
		 * 500, the decelerate curve gives 0.75, deltaY = round(-82.5) = -82 and mCurrentY = 82. At
		 * 1000 the curve gives 1, so mCurrentY lands exactly on the target.
		 */
		@Override
		public void run() {
			mIsRunning = true;
			if (mStartTime == -1) {
				mStartTime = System.currentTimeMillis();
			} else {
				float normalizedTime = 1000l
						* (System.currentTimeMillis() - mStartTime)
						/ mDuration;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000f), 0f);
				DEBUG.i("smooth:normal time=" + normalizedTime);
				final int deltaY = Math.round((mScrollFromY - mScrollToY)
						* mSmoothScrollInterpolator
								.getInterpolation(normalizedTime / 1000f));
				mCurrentY = mScrollFromY - deltaY;
				DEBUG.i("smooth:mCurrentY=" + mCurrentY + " mScrollFromY="
						+ mScrollFromY + " deltaY" + deltaY);
				scrollTo(0, mCurrentY);
			}
			// Stops when stopped or at the target, then clears mIsRunning before
			// OnSmoothScrollStop, so a follow-up scroll started there is not dropped.
			if (mContinueRunning && mScrollToY != mCurrentY) {
				PullToRefreshExpandableListView.this.postDelayed(this, 16);
			} else {
				mIsRunning = false;
				OnSmoothScrollStop();
			}

		}

		/**
		 * Removes any pending repost from the queue and prevents further reposts if the runnable
		 * is mid-run.
		 */
		public void stop() {
			mContinueRunning = false;
			PullToRefreshExpandableListView.this.removeCallbacks(this);
		}

		public boolean isRunning() {
			return mIsRunning;
		}

	}

	/**
	 * Runs after each finished animation. When refreshFinish is pending, it scrolls to rest once
	 * more and clears the flag, so that scroll's own end stops the chain.
	 */
	private void OnSmoothScrollStop() {
		if (isRefreshFinish) {
			smoothScrollYTo(mRefreshCrossPostion / 2);
			isRefreshFinish = false;
		}
	}

	/**
	 * onHeaderRefreshing comes from a release past the threshold or from backToTopNRefresh.
	 * onFooterLoading comes from an automatic or tapped footer load, and onLoadingFinish from
	 * refreshFinish. The caller reports results back with refreshFinish or getMoreFinish.
	 */
	public interface OnRefreshListener {
		public void onHeaderRefreshing(
				PullToRefreshExpandableListView pullToRefreshHeaderView);

		public void onFooterLoading(
				PullToRefreshExpandableListView pullToRefreshFooterView);

		public void onLoadingFinish();

		public void onCancel();
	}

}

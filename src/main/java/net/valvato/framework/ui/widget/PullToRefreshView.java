/*
 * Wraps a ListView in a frame that adds a pull-down refresh header above the list and a load-more
 * footer below it. The header is hidden by scrolling the frame down by half of
 * mRefreshCrossPostion. Touch events pass through a GestureDetector whose scroll callback moves
 * the frame, and a release either returns it to rest or starts a refresh. The list's scroll
 * callbacks record when row 0 is visible, for pulling, and when the end is reached, to load more.
 * Callers report results through refreshFinish and getMoreFinish, which post to the UI thread, and
 * SmoothScrollRunnable animates the scrolls back to rest.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.retie.R;

/**
 * 下拉刷新View
 */
public class PullToRefreshView extends FrameLayout implements GestureDetector.OnGestureListener,
		AbsListView.OnScrollListener {

	private BaseActivity mActivity;

	/**
	 * 在滑动到ListView顶端后，下拉距离需要大 刷新需要的最小拉动距离
	 */
	private int mRefreshCrossPostion = 220;

	/** 最大下滑距离 */
	private int mMaxDragHeight = 220;

	/** 最大回弹距离 */
	private int mMaxRelaxHeight = 0;

	// 外部接口
	private OnRefreshListener mOnRefreshListener;
	/**
	 * Optional caller listener; each list scroll event is forwarded to it after this view has used
	 * it to track the first and last rows.
	 */
	private AbsListView.OnScrollListener mOnScrollListener;

	private GestureDetector mGestureDetector;

	private ListView mListView;
	private BaseAdapter mListViewAdapter;

	/**
	 * Y of the finger at onDown, used to measure the whole movement of the current gesture.
	 */
	private float downY;

	private View mFooterView;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterTextView;

	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	private TextView mHeaderTextView;
	private ImageView mHeaderLoadingIcon;
	private TextView mHeaderLastTime;
	private ImageView mPullArrow;

	private Interpolator mSmoothScrollInterpolator;
	/**
	 * Only one smooth scroll runs at a time; smoothScrollYTo checks this reference and drops
	 * requests that arrive while it is running.
	 */
	private SmoothScrollRunnable mSmoothScrollRunnable;

	/** 自己定义的不刷新和刷新两个值 */
	public static final int HEADER_MODE_NEED_REFRESH = 0;
	public static final int HEADER_MODE_DONT_REFRESH = 1;
	/**
	 * Defaults to 0, which equals HEADER_MODE_NEED_REFRESH, so dragging works even before
	 * setHeaderMode; refreshHeader then skips its view updates because mHeaderView is null.
	 */
	private int mHeaderMode;

	public static final int FOOTER_MODE_HAVE_MORE = 2;
	public static final int FOOTER_MODE_NO_MORE = 3;

	/**
	 * Values 1 to 4 are header states and 5 to 9 footer states; 0 in mLastHeaderState means no
	 * header state, so the next refreshHeader call always applies.
	 */
	private final int HEADER_DRAGGING = 1;
	private final int HEADER_CAN_RELAX = 2;
	private final int HEADER_REFRESHING = 3;
	private final int HEADER_REFRESH_FINISH = 4;
	private final int FOOTER_MORE_LOADING = 5;
	private final int FOOTER_LOAD_FINISH = 6;
	private final int FOOTER_LOAD_DEFAULT = 7;
	private final int FOOTER_LOAD_FAILED = 8;
	private final int FOOTER_MANUAL_LOADING = 9;

	/** 最后刷新时间 */
	private long mLastRefreshTime;
	private String mLastRefreshTimeStr;

	/** 刷新文本 */
	private String mRefreshTxtDefault;
	private String mRefreshTxtRelax;
	private String mRefreshTxtLoading;
	private String mRefreshTxtForbidden;

	private String mLoadMoreTxtForbidden;
	private String mLoadMoreTxtLoading;
	private String mLoadMoreTxtDefault;
	private String mLoadFailedTxtRetry;
	private String mLoadManualLoading;

	/** 动画时间 */
	private int mArrowAnimationDuration = 300;

	/** 上次拉动的状态，在{@link #HEADER_DRAGGING}，{@linkplain #HEADER_CAN_RELAX},{@linkplain #HEADER_REFRESHING}间变换 */
	private int mLastHeaderState;

	/**
	 * True while row 0 is the first visible row; a pull-down can start only then.
	 */
	private boolean isInFirstItem = false;
	private boolean isDragging = false;
	/**
	 * isRefreshing and isLoadingMore keep refresh and load-more apart: a release past the
	 * threshold during a page load is refused, and reaching the list end during a refresh shows a
	 * toast instead of loading.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	private boolean isFooterShown = false;
	/**
	 * Set after a failed page load; it stops the list end from loading again until a later load,
	 * started from the footer click, succeeds.
	 */
	private boolean isLoadMoreFailed = false;
	private boolean isFirstOnLayout = true;
	/**
	 * Set by refreshFinish so OnSmoothScrollStop repeats the scroll back to rest; needed because
	 * smoothScrollYTo drops a request made while another scroll runs.
	 */
	boolean isRefreshFinish = false;

	/** 滑动距离 */
	private float totalDistanceY = 0;

	/**
	 * onHeaderRefreshing is called when a pull is released past the threshold or by
	 * backToTopNRefresh, onFooterLoading when a page load starts, and onLoadingFinish when
	 * refreshFinish runs.
	 */
	public interface OnRefreshListener {
		void onFooterLoading(PullToRefreshView view);

		void onHeaderRefreshing(PullToRefreshView view);

		void onCancel();

		void onLoadingFinish();

	}

	public PullToRefreshView(BaseActivity context) {
		this(context, null);
	}

	/**
	 * All texts are read before init so they exist for the first header and footer updates.
	 */
	public PullToRefreshView(BaseActivity context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = context;
		mRefreshTxtDefault = getResources().getString(R.string.refresh_text_default);
		mRefreshTxtRelax = getResources().getString(R.string.refresh_text_relax);
		mRefreshTxtLoading = getResources().getString(R.string.refresh_text_loading);
		mRefreshTxtForbidden = getResources().getString(R.string.refresh_text_forbidden);
		mLoadMoreTxtForbidden = getResources().getString(R.string.load_more_text_forbidden);
		mLoadMoreTxtLoading = getResources().getString(R.string.load_more_text_loading);
		mLoadMoreTxtDefault = getResources().getString(R.string.load_more_text_default);
		mLoadFailedTxtRetry = getResources().getString(R.string.load_failed_retry_text);
		mLoadManualLoading = getResources().getString(R.string.load_manual_loading_text);
		init();
	}

	private void init() {

		setBackgroundResource(R.color.pulltorefresh_bg_color);
		mGestureDetector = new GestureDetector(this);

		// The dimension replaces the field defaults. Example: 220 px gives a rest scroll of 110,
		// an overscroll limit of 22 and a refresh threshold of 11 past the fully shown header.
		mRefreshCrossPostion = getResources().getDimensionPixelSize(R.dimen.refresh_cross_postion);
		mMaxDragHeight = mRefreshCrossPostion / 10;
		mMaxRelaxHeight = mMaxDragHeight / 2;

		FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		setLayoutParams(layoutParams);

		initAnimation();
		// Starts the age clock at construction, so the first header shows seconds since the view
		// was built.
		mLastRefreshTime = System.currentTimeMillis();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		// The header fills the top strip and the list sits right below it at the frame's full
		// height, so a scroll of that strip's height hides the header and fills the view with the
		// list.
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, getMeasuredWidth(), mRefreshCrossPostion / 2);
		}

		if (mListView != null) {
			mListView.layout(0, mRefreshCrossPostion / 2, getMeasuredWidth(), getMeasuredHeight() + mRefreshCrossPostion
					/ 2);
		}

		// Hides the header once, on the first layout; refreshFirst clears isFirstOnLayout so this
		// cannot undo its scroll to 0.
		if (isFirstOnLayout && !isDragging && !isRefreshing) {
			DEBUG.i("jazz:scroll i isFirst=" + isFirstOnLayout);
			scrollTo(0, mRefreshCrossPostion / 2);
			isFirstOnLayout = false;
		}
	}

	/**
	 * Call before the footer methods run, since they use mListView; registering this view as
	 * scroll listener drives the first-row and list-end checks.
	 */
	public void setListView(ListView listView, BaseAdapter adapter) {
		mListView = listView;
		mListViewAdapter = adapter;
		mListView.setAdapter(mListViewAdapter);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mListView.setLayoutParams(layoutParams);
		this.addView(mListView);

		mListView.setOnScrollListener(this);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	private View mHeaderView;

	/**
	 * Only HEADER_MODE_NEED_REFRESH creates the header; any other value just records the mode,
	 * which turns off drag handling in onScroll.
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
		mHeaderView = LayoutInflater.from(mActivity).inflate(R.layout.pulltorefresh_header, null);
		mHeaderLoadingIcon = (ImageView) mHeaderView.findViewById(R.id.pull_loading);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_text);
		mHeaderTextView.setText(mRefreshTxtDefault);
		mHeaderLastTime = (TextView) mHeaderView.findViewById(R.id.last_time);
		mHeaderLastTime.setText(calculateLastTime(mLastRefreshTime));
		mPullArrow = (ImageView) mHeaderView.findViewById(R.id.pull_arrow);
		mPullArrow.setVisibility(View.VISIBLE);

		// Its height matches the strip onLayout gives it and the rest scroll that hides it.
		addView(mHeaderView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, mRefreshCrossPostion / 2));
	}

	/**
	 * Both rotations turn about the icon centre and keep their end angle, so the arrow stays
	 * flipped between CAN_RELAX and DRAGGING updates.
	 */
	public void initAnimation() {
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(mArrowAnimationDuration);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(mArrowAnimationDuration);
		mReverseFlipAnimation.setFillAfter(true);
	}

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
		// Posted so it runs on the UI thread; the footer is inflated once and reused, and
		// isFooterShown keeps it from being added twice.
		post(new Runnable() {

			@Override
			public void run() {
				if (mFooterView == null) {
					mFooterView = LayoutInflater.from(mActivity).inflate(R.layout.pulltorefresh_footer, null);
					mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_loading);
					mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_text);
					mFooterTextView.setText(mLoadMoreTxtDefault);
				}

				if (!isFooterShown && mListView != null) {
					mListView.addFooterView(mFooterView);
					// Setting the adapter again after addFooterView lets the list wrap it with the
					// footer, which older ListView versions do only inside setAdapter.
					mListView.setAdapter(mListViewAdapter);
					isFooterShown = true;
				}
			}
		});

	}

	public boolean isMoreShown() {
		return isFooterShown;
	}

	/**
	 * isFooterShown is cleared at once, so list-end loading stops even before the posted removal
	 * runs.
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Both checks run before the caller's listener sees the event.
		onFirstScrollItem(firstVisibleItem);
		onEndScrollItem(firstVisibleItem, visibleItemCount, totalItemCount);

		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	private void onFirstScrollItem(int firstItemNum) {
		if (firstItemNum == 0) {
			isInFirstItem = true;
		} else {
			isInFirstItem = false;
		}
	}

	private void onEndScrollItem(int firstItemNum, int visibleItemCount, int totalItemCount) {
		// Example: first visible 10, 5 visible and 15 in total gives 15 >= 15, so the last row,
		// the footer when shown, is on screen.
		if (firstItemNum + visibleItemCount >= totalItemCount) {
			if (!isLoadingMore && isFooterShown) {
				// During a refresh no page load starts; the footer keeps its default text and a
				// toast explains why.
				if (isRefreshing) {
					refreshFooter(FOOTER_LOAD_DEFAULT);
					CustomToast.getInstance(mActivity).showToast(mLoadMoreTxtForbidden);
				} else {
					if (!isLoadMoreFailed) {
						retryLoad();
					}
				}
			}
		}
	}

	/**
	 * Marks loading before calling out, so further scroll callbacks at the list end do not start a
	 * second load; mOnRefreshListener must be set by then.
	 */
	private void retryLoad() {
		isLoadingMore = true;
		refreshFooter(FOOTER_MORE_LOADING);
		mOnRefreshListener.onFooterLoading(PullToRefreshView.this);
	}

	/**
	 * 通知无论成功失败
	 * 
	 * @param isSucceed
	 * @param toastMsg
	 *            失败显示的文字
	 */
	public void refreshFinish(final boolean isSucceed, final String toastMsg) {

		// Posted so callers may report from any thread. If the scroll from refreshFirst is still
		// running, the scroll back below is dropped, and isRefreshFinish makes OnSmoothScrollStop
		// repeat it.
		post(new Runnable() {
			@Override
			public void run() {
				isDragging = false;
				isRefreshing = false;
				isRefreshFinish = true;
				// Clearing the recorded state ensures the FINISH update below is not skipped as a
				// repeat.
				mLastHeaderState = 0;
				mLastRefreshTime = System.currentTimeMillis();
				refreshHeader(HEADER_REFRESH_FINISH);
				smoothScrollYTo(mRefreshCrossPostion / 2);
				mOnRefreshListener.onLoadingFinish();

				// A failure only shows toastMsg when it is non-empty; only a success refreshes the
				// list contents.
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

	private void refreshHeader(int state) {
		// A call naming the state already shown does nothing, so arrow animations do not restart
		// on every scroll step; the state is recorded even without a header.
		if (mLastHeaderState != state && mHeaderView != null) {
			switch (state) {
			case HEADER_DRAGGING:
				mActivity.dismissBanner();
				// Each case sizes the text view to the measured width of its new text before
				// setting it.
				mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView.getPaint().measureText(
						mRefreshTxtDefault);
				mHeaderTextView.setText(mRefreshTxtDefault);
				mPullArrow.setVisibility(View.VISIBLE);
				mHeaderLoadingIcon.setVisibility(View.INVISIBLE);
				// The arrow turns back only when coming from CAN_RELAX; otherwise any leftover
				// rotation is cleared.
				if (mLastHeaderState == HEADER_CAN_RELAX) {
					mPullArrow.startAnimation(mReverseFlipAnimation);
				} else {
					mPullArrow.setAnimation(null);
				}
				mHeaderLastTime.setVisibility(View.VISIBLE);
				// Uses the age computed at onDown, so it stays fixed during one drag.
				mHeaderLastTime.setText(mLastRefreshTimeStr);
				break;

			case HEADER_CAN_RELAX:
				mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView.getPaint().measureText(
						mRefreshTxtRelax);
				mHeaderTextView.setText(mRefreshTxtRelax);
				if (mLastHeaderState == HEADER_DRAGGING) {
					mPullArrow.startAnimation(mFlipAnimation);
				} else {
					mPullArrow.setAnimation(null);
				}
				break;

			case HEADER_REFRESHING:
				mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView.getPaint().measureText(
						mRefreshTxtLoading);
				mPullArrow.setAnimation(null);
				mPullArrow.setVisibility(View.INVISIBLE);
				mHeaderLoadingIcon.setVisibility(View.VISIBLE);
				mHeaderTextView.setText(mRefreshTxtLoading);
				break;

			case HEADER_REFRESH_FINISH:
				mHeaderLoadingIcon.setVisibility(View.INVISIBLE);
				mPullArrow.setVisibility(View.VISIBLE);
				mPullArrow.startAnimation(mReverseFlipAnimation);
				mHeaderTextView.getLayoutParams().width = (int) mHeaderTextView.getPaint().measureText(
						mRefreshTxtDefault);
				mHeaderTextView.setText(mRefreshTxtDefault);
				// When reached from refreshFinish, mLastRefreshTime was just reset, so the age
				// starts again from zero seconds.
				mHeaderLastTime.setText(calculateLastTime(mLastRefreshTime));
				break;
			}
		}

		mLastHeaderState = state;
	}

	/**
	 * 分页加载完成
	 * 
	 * @param isSucceed
	 * @param toastMsg
	 */
	public void getMoreFinish(final boolean isSucceed, final String toastMsg) {
		// Posted like refreshFinish. A failure shows the retry text, makes the footer clickable
		// and sets isLoadMoreFailed; a success clears the flag and notifies the adapter.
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
	 * Needs the footer views inflated by addFooter; only FOOTER_MORE_LOADING and
	 * FOOTER_LOAD_FINISH change isLoadingMore.
	 */
	private void refreshFooter(int state) {
		switch (state) {
		case FOOTER_MORE_LOADING:
			isLoadingMore = true;
			mFooterProgressBar.setVisibility(View.VISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint().measureText(mLoadMoreTxtLoading);
			mFooterTextView.setText(mLoadMoreTxtLoading);
			break;
		case FOOTER_LOAD_FINISH:
			isLoadingMore = false;
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint()
					.measureText(mLoadMoreTxtDefault);
			mFooterTextView.setText(mLoadMoreTxtDefault);
			break;
		case FOOTER_LOAD_DEFAULT:
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint()
					.measureText(mLoadMoreTxtDefault);
			mFooterTextView.setText(mLoadMoreTxtDefault);
			break;

		case FOOTER_LOAD_FAILED:
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint()
					.measureText(mLoadFailedTxtRetry);
			mFooterTextView.setText(mLoadFailedTxtRetry);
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
			mFooterTextView.getLayoutParams().width = (int) mFooterTextView.getPaint()
					.measureText(mLoadManualLoading);
			mFooterTextView.setText(mLoadManualLoading);
			// Unlike the retry click, this click calls out without checking the loading and
			// refreshing flags.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshFooter(FOOTER_MORE_LOADING);
					mOnRefreshListener.onFooterLoading(PullToRefreshView.this);
				}
			});
			break;
		default:
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mOnRefreshListener = l;
	}

	/**
	 * 返回顶部并刷新
	 */
	public void backToTopNRefresh() {
		// Jumps the list to row 0 and calls the listener directly; header state and isRefreshing
		// stay unchanged.
		mListView.setSelection(0);
		mOnRefreshListener.onHeaderRefreshing(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean dispatch = false;
		// Masking removes pointer index bits from the action code before the switch.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			// A release that ends a pull is consumed here: neither the gesture detector nor the
			// children see it, and moveBack chooses between rest and refresh.
			if (isDragging && !isRefreshing) {
				moveBack();
				dispatch = true;
				break;
			}
			// 非拖动状态下交给默认处理
		default:
			// Every other event, and an up that ends no pull, goes to the detector first so
			// onScroll can move the frame, then to the children.
			mGestureDetector.onTouchEvent(ev);
			dispatch = super.dispatchTouchEvent(ev);
		}
		return dispatch;
	}

	/**
	 * Called on release and on fling. Short of the threshold it scrolls back to rest; past it, it
	 * starts a refresh unless a page load runs, in which case it reverts the header, scrolls back
	 * and shows a toast.
	 */
	public void moveBack() {
		isDragging = false;
		if (mLastHeaderState != HEADER_CAN_RELAX && mLastHeaderState != HEADER_REFRESHING) {
			DEBUG.i("jazz:scroll c");
			smoothScrollYTo(mRefreshCrossPostion / 2);

		} else if (mLastHeaderState == HEADER_CAN_RELAX) {
			refreshHeader(HEADER_REFRESHING);
			if (isLoadingMore) {
				refreshHeader(HEADER_DRAGGING);
				DEBUG.i("jazz:scroll b");
				smoothScrollYTo(mRefreshCrossPostion / 2);
				CustomToast.getInstance(mActivity).showToast(mRefreshTxtForbidden);
			} else {
				// The header stays where it was released while refreshing; refreshFinish scrolls
				// it back.
				if (mOnRefreshListener != null) {
					isRefreshing = true;
					mOnRefreshListener.onHeaderRefreshing(this);
				} else {
					refreshHeader(HEADER_REFRESH_FINISH);
				}
			}
		}
		// Resetting to 0 makes the next header update apply, whatever state it names.
		mLastHeaderState = 0;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The age text is computed once per gesture. Returning true is needed for the detector to
		// deliver the scroll and fling callbacks that follow.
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
	 * Starts a refresh from code by scrolling the header fully into view; it does not call the
	 * listener. mLastHeaderState is set to DRAGGING first so the REFRESHING update is not skipped,
	 * and the header must exist since mHeaderLastTime is used directly.
	 */
	public boolean refreshFirst() {
		isRefreshing = true;
		isFirstOnLayout = false;
		// A return to rest left over from an earlier refreshFinish must not hide this refresh.
		isRefreshFinish = false;
		smoothScrollYTo(0);
		DEBUG.i("jazz:scroll d");
		mHeaderLastTime.setVisibility(View.GONE);

		mLastHeaderState = HEADER_DRAGGING;
		refreshHeader(HEADER_REFRESHING);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e_history, MotionEvent e_now, float distanceX, float distanceY) {
		// 行为分为上拉和下拉两种

		float moveY = e_now.getY() - downY;
		// The detector's distanceY is the previous minus the current Y, so it is negative while
		// the finger moves down; moveY is the whole movement since onDown.
		totalDistanceY += distanceY;

		if (HEADER_MODE_NEED_REFRESH == mHeaderMode) {
			// moveY>0表示该动作方向正下
			if (distanceY < 0 && moveY > 30) {
				// A pull starts only when row 0's top sits at the list edge, so a partly scrolled
				// list scrolls itself first; the 30 px of moveY keeps small jitters from starting
				// a drag.
				if (!isRefreshing && isInFirstItem && mListView != null && mListView.getChildCount() > 0
						&& mListView.getChildAt(0).getTop() == 0) {
					isDragging = true;
					// Example with a 220 px crossing: from a scroll of 5, a step of -20 gives -15,
					// within the -22 limit and past the 11 threshold, so the header turns to
					// CAN_RELAX.
					int scrollY = (int) (getScrollY() + distanceY);

					// 防止拉动过大

					if (-scrollY >= mMaxDragHeight) {
						scrollY = -mMaxDragHeight;
					}

					DEBUG.i("jazz:scroll e");
					scrollTo(0, scrollY);
					// 进入刷新状态
					if (-scrollY >= mMaxRelaxHeight) {
						refreshHeader(HEADER_CAN_RELAX);
						// 取消刷新状态
					} else if (-scrollY <= mMaxDragHeight) {
						// After the clamp this branch is taken whenever the threshold is not
						// passed, so the header drops back to DRAGGING.
						refreshHeader(HEADER_DRAGGING);
					}

				} else if (isRefreshing) {
					// While refreshing the header can still be pulled down, up to mMaxDragHeight
					// past fully shown.
					int viewTop = getScrollY();
					if (isInFirstItem && -viewTop < mMaxDragHeight) {
						DEBUG.i("jazz:scroll f");
						scrollTo(0, (int) (viewTop + distanceY));
					}

				} else if (!isDragging && !isRefreshing && mListView != null) {
					// Otherwise the move goes to the list so it keeps scrolling under a downward
					// swipe.
					mListView.onTouchEvent(e_now);
				}
			} else if (!isDragging && !isRefreshing) {
				if (!isDragging && !isRefreshing && mListView != null) {
					mListView.onTouchEvent(e_now);
				}
			} else {
				// totalDistanceY holds the steps since onDown or the last reset, so this estimates
				// where the frame would end. Example: at 105 with a rest of 110 and one step of 8
				// after a reset, 113 reaches rest, so the frame snaps to 110 and the drag ends.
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

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling ends a pull like a release; during a refresh only a downward fling, with
		// positive velocityY, does so.
		if (isDragging && (!isRefreshing || isRefreshing && velocityY > 0)) {
			moveBack();
		}

		// A scroll below 0 means the header was pulled past fully shown, so it snaps back to 0 at
		// once.
		if (getScrollY() < 0) {
			DEBUG.i("jazz:scroll j");
			scrollTo(0, 0);
		}
		return false;
	}

	/**
	 * 计算最后刷新时间
	 * 
	 * @param beforeTime
	 */
	private String calculateLastTime(final long beforeTime) {
		// Example: 7500 seconds falls in the hour range and 7500 / 3600 truncates to 2. A clock
		// set back gives a negative count in the seconds branch.
		long currentTime = System.currentTimeMillis();
		long diffTime = (currentTime - beforeTime) / 1000;

		StringBuilder sb = new StringBuilder();
		if (diffTime < 60) {
			// 秒
			sb.append(diffTime);
			sb.append("秒前更新");
		} else if (diffTime < 60 * 60) {
			// 分钟
			sb.append(diffTime / 60);
			sb.append("分钟前更新");
		} else if (diffTime < 60 * 60 * 24) {
			// 小时
			sb.append(diffTime / 3600);
			sb.append("小时前更新");
		} else {
			// 天
			sb.append(diffTime / (3600 * 24));
			sb.append("天前更新");
		}
		return sb.toString();
	}

	/**
	 * 滑动到指定位置
	 * 
	 * @param y
	 */
	private void smoothScrollYTo(int y) {
		// A request made while a scroll runs is dropped, not queued; a runnable posted but not yet
		// started is stopped and replaced. The interpolator must exist before posting because the
		// runnable reads it.
		if (null != mSmoothScrollRunnable) {
			if (mSmoothScrollRunnable.isRunning()) {
				DEBUG.i("smooth:when running,return!");
				return;
			}

			mSmoothScrollRunnable.stop();
		}

		if (mSmoothScrollInterpolator == null) {
			mSmoothScrollInterpolator = new DecelerateInterpolator();
		}

		int oriScrollY = getScrollY();

		// Nothing is posted when already at the target, so OnSmoothScrollStop is not called in
		// that case.
		if (oriScrollY != y) {
			mSmoothScrollRunnable = new SmoothScrollRunnable(getScrollY(), y, 200);
			post(mSmoothScrollRunnable);
		}

	}

	/**
	 * Runs when a smooth scroll reaches its target. After refreshFinish it repeats the scroll to
	 * rest, which posts nothing if the frame is already there, then clears the flag.
	 */
	private void OnSmoothScrollStop() {
		if (isRefreshFinish) {
			smoothScrollYTo(mRefreshCrossPostion / 2);
			isRefreshFinish = false;
		}

	}

	/**
	 * Animates the frame's scroll Y from one value to another over mDuration ms, posting itself
	 * every 16 ms until mCurrentY reaches the target.
	 */
	final class SmoothScrollRunnable implements Runnable {
		private final int mScrollFromY;
		private final int mScrollToY;
		private final long mDuration;
		// 连续运行标志
		private boolean mContinueRunning = true;

		private long mStartTime = -1;
		private int mCurrentY = -1;

		// 运行状态
		private boolean mIsRunning = false;

		public SmoothScrollRunnable(int fromY, int toY, long duration) {
			mScrollFromY = fromY;
			mScrollToY = toY;
			mDuration = duration;
		}

		@Override
		public void run() {
			mIsRunning = true;
			/**
			 * Only set mStartTime if this is the first time we're starting, else actually calculate the Y delta
			 */
			if (mStartTime == -1) {
				// The first step only records the start time; mCurrentY stays -1, so the loop goes
				// on to the next step.
				mStartTime = System.currentTimeMillis();
			} else {

				/**
				 * We do do all calculations in long to reduce software float calculations. We use 1000 as it gives us
				 * good accuracy and small rounding errors
				 */
				long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime));
				// Example: from 110 to 0 over 200 ms, after 100 ms the time is 500 of 1000; the
				// decelerate curve gives 0.75, deltaY rounds 82.5 to 83 and the frame goes to 27.
				normalizedTime = (normalizedTime / mDuration);
				// Clamping to 1000 makes the last step land exactly on mScrollToY, which ends the
				// loop.
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				DEBUG.i("smooth:normal time=" + normalizedTime * 1.0f);
				// 注意扩大倍数时，后面要相应缩小倍数了
				final int deltaY = Math.round((mScrollFromY - mScrollToY)
						* mSmoothScrollInterpolator.getInterpolation(normalizedTime / 1000f));
				mCurrentY = mScrollFromY - deltaY;
				DEBUG.i("smooth:mCurrentY=" + mCurrentY + " mScrollFromY=" + mScrollFromY + " deltaY" + deltaY);
				scrollTo(0, mCurrentY);
			}

			// If we're not at the target Y, keep going...
			if (mContinueRunning && mScrollToY != mCurrentY) {
				PullToRefreshView.this.postDelayed(this, 16);
			} else {
				// mIsRunning is cleared before OnSmoothScrollStop so the scroll it may request is
				// not dropped as overlapping.
				mIsRunning = false;
				OnSmoothScrollStop();
			}
		}

		/**
		 * Removes any pending step, so a stopped runnable does not reach OnSmoothScrollStop.
		 */
		public void stop() {
			mContinueRunning = false;
			PullToRefreshView.this.removeCallbacks(this);
		}

		public boolean isRunning() {
			return mIsRunning;
		}
	}

}

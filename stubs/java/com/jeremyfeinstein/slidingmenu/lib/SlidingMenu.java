// Working replacement for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no
// repository serves. Written from MainActivity's calls only: it takes over the activity's content, keeps
// a left menu and a right (secondary) menu under it, and slides the content aside to show one of them,
// leaving behindOffset pixels of the content in view.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlidingMenu extends ViewGroup {
	/** A menu on each side; the only mode here. */
	public static final int LEFT_RIGHT = 2;
	/**
	 * A horizontal swipe anywhere starts a slide, but over a view that can itself scroll that way; any
	 * other touch mode value turns swiping off.
	 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Only the activity's content slides, not the window decor; the only style here. */
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	// What is shown (or being slid to); also the sign of the content's offset.
	private static final int CONTENT = 0;
	private static final int LEFT = 1;
	private static final int RIGHT = -1;

	private static final int SLIDE_DURATION = 250;
	private static final int FRAME_DELAY = 16;

	private final FrameLayout mAbove;
	private View mMenu;
	private View mSecondaryMenu;

	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int mTouchModeBehind = TOUCHMODE_FULLSCREEN;
	private int mBehindOffset;
	private float mBehindScrollScale;
	private float mFadeDegree;
	private final Paint mFadePaint = new Paint();

	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	private int mShowing = CONTENT;
	/** Left edge of the content, in pixels. */
	private int mOffset;

	private final Scroller mScroller;
	private final Runnable mSlideStep = new Runnable() {
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			setOffset(mScroller.getCurrX());
			if (more && !mScroller.isFinished()) {
				postDelayed(this, FRAME_DELAY);
			} else {
				slideDone();
			}
		}
	};

	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	private int mDownOffset;
	private boolean mDragging;
	/** The gesture began on the strip of content beside an open menu. */
	private boolean mDownOnContent;
	/** The gesture began while a slide was running; it is swallowed. */
	private boolean mIgnoreGesture;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinFlingVelocity = conf.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = conf.getScaledMaximumFlingVelocity();
	}

	/** Both menus are always available: LEFT_RIGHT is the only mode. */
	public void setMode(int mode) {
	}

	/** Swipes that start on the content. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** Swipes that start on an open menu. */
	public void setTouchModeBehind(int mode) {
		mTouchModeBehind = mode;
	}

	/** No shadow drawable can be set, so no shadow is drawn whatever its width. */
	public void setShadowWidth(int width) {
	}

	/** Width of content that stays in view beside an open menu; each menu is the rest of the width. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/** How far a menu moves along with the content: 0 keeps it still, 1 moves it as far. */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		requestLayout();
	}

	/** Darkness over a menu while it is hidden, fading to none when it is fully open. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	/**
	 * Moves the activity's content views into this menu and puts the menu in their place, so they are
	 * still found through the activity.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			mAbove.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	/** The left menu. */
	public void setMenu(View view) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The right menu. */
	public void setSecondaryMenu(View view) {
		if (mSecondaryMenu != null) {
			removeView(mSecondaryMenu);
		}
		mSecondaryMenu = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		if (mMenu != null) {
			slideTo(LEFT);
		}
	}

	public void showSecondaryMenu() {
		if (mSecondaryMenu != null) {
			slideTo(RIGHT);
		}
	}

	public void showContent() {
		slideTo(CONTENT);
	}

	/** True while the right menu is open or opening. */
	public boolean isSecondaryMenuShowing() {
		return mShowing == RIGHT;
	}

	private int menuWidth() {
		return Math.max(0, getMeasuredWidth() - mBehindOffset);
	}

	/**
	 * Slides the content to show the given side, then tells the listeners. Without a size (not laid
	 * out yet) or a window the change is immediate.
	 */
	private void slideTo(int side) {
		mShowing = side;
		removeCallbacks(mSlideStep);
		mScroller.forceFinished(true);
		int target = side * menuWidth();
		if (getWidth() == 0 || getWindowToken() == null || target == mOffset) {
			setOffset(target);
			slideDone();
			return;
		}
		int dx = target - mOffset;
		int duration = Math.max(FRAME_DELAY, SLIDE_DURATION * Math.abs(dx) / Math.max(1, menuWidth()));
		mScroller.startScroll(mOffset, 0, dx, 0, duration);
		postDelayed(mSlideStep, FRAME_DELAY);
	}

	private void slideDone() {
		setOffset(mShowing * menuWidth());
		if (mShowing == CONTENT) {
			if (mClosedListener != null) {
				mClosedListener.onClosed();
			}
		} else if (mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}

	private void setOffset(int offset) {
		mOffset = offset;
		placeChildren();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuSpec = MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mMenu != null) {
			mMenu.measure(menuSpec, heightSpec);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.measure(menuSpec, heightSpec);
		}
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!mDragging && mScroller.isFinished()) {
			mOffset = mShowing * menuWidth();
		}
		int width = r - l;
		int height = b - t;
		int menuW = menuWidth();
		if (mMenu != null) {
			mMenu.layout(0, 0, menuW, height);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.layout(width - menuW, 0, width, height);
		}
		mAbove.layout(0, 0, width, height);
		placeChildren();
	}

	/**
	 * Moves the content to mOffset and shows only the menu it uncovers. The panels are only
	 * translated: a layout() call outside a layout pass would drop their children's pending layout
	 * requests.
	 */
	private void placeChildren() {
		int menuW = menuWidth();
		float hidden = menuW == 0 ? 1 : 1 - Math.min(1f, Math.abs(mOffset) / (float) menuW);
		if (mMenu != null) {
			mMenu.setTranslationX(-(mOffset > 0 ? hidden : 1) * menuW * mBehindScrollScale);
			mMenu.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.setTranslationX((mOffset < 0 ? hidden : 1) * menuW * mBehindScrollScale);
			mSecondaryMenu.setVisibility(mOffset < 0 ? VISIBLE : INVISIBLE);
		}
		mAbove.setTranslationX(mOffset);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		int menuW = menuWidth();
		if (child != mAbove && child.getVisibility() == VISIBLE && mFadeDegree > 0 && menuW > 0) {
			float hidden = 1 - Math.min(1f, Math.abs(mOffset) / (float) menuW);
			int alpha = (int) (255 * mFadeDegree * hidden);
			if (alpha > 0) {
				mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
				float x = child.getX();
				canvas.drawRect(x, child.getTop(), x + child.getWidth(), child.getBottom(), mFadePaint);
			}
		}
		return more;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			startGesture(ev);
			// A touch on the content beside an open menu is this menu's: a tap or drag there closes it.
			return mIgnoreGesture || mDownOnContent;
		}
		trackVelocity(ev);
		if (action == MotionEvent.ACTION_MOVE && !mDragging && canStartDrag(ev)) {
			startDrag(ev);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (mIgnoreGesture) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mIgnoreGesture = false;
			}
			return true;
		}
		if (action != MotionEvent.ACTION_DOWN) {
			trackVelocity(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && canStartDrag(ev)) {
				startDrag(ev);
			}
			if (mDragging) {
				setOffset(clampOffset(mDownOffset + (int) (ev.getX() - mDownX)));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				endDrag(mVelocityTracker.getXVelocity());
			} else if (mDownOnContent) {
				showContent();
			}
			endGesture();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				endDrag(0);
			}
			endGesture();
			break;
		}
		return true;
	}

	private void startGesture(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownOffset = mOffset;
		mDragging = false;
		mIgnoreGesture = !mScroller.isFinished();
		mDownOnContent = mShowing != CONTENT && mDownX >= mAbove.getX() && mDownX < mAbove.getX() + mAbove.getWidth();
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker != null) {
			mVelocityTracker.addMovement(ev);
		}
	}

	private void endGesture() {
		mDragging = false;
		mDownOnContent = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** A mostly horizontal move past the touch slop, allowed by the touch mode, towards a menu side. */
	private boolean canStartDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (mIgnoreGesture || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		// A move over a view that can itself scroll that way (a pager, say) stays that view's.
		if (!mDownOnContent && canScrollUnder(this, dx, mDownX, mDownY)) {
			return false;
		}
		if (mShowing == CONTENT) {
			return mTouchModeAbove == TOUCHMODE_FULLSCREEN
					&& (dx > 0 ? mMenu != null : mSecondaryMenu != null);
		}
		if (mDownOnContent) {
			return mTouchModeAbove == TOUCHMODE_FULLSCREEN;
		}
		// On an open menu only a move towards closing it is taken; the rest stays the menu's.
		return mTouchModeBehind == TOUCHMODE_FULLSCREEN && (mShowing == LEFT ? dx < 0 : dx > 0);
	}

	/** True when v, or a shown view of v under (x, y) in v's coordinates, can scroll the way a move of dx goes. */
	private static boolean canScrollUnder(View v, float dx, float x, float y) {
		if (v.canScrollHorizontally(dx > 0 ? -1 : 1)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				float cx = x + v.getScrollX() - child.getX();
				float cy = y + v.getScrollY() - child.getY();
				if (child.getVisibility() == VISIBLE && cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
						&& canScrollUnder(child, dx, cx, cy)) {
					return true;
				}
			}
		}
		return false;
	}

	private void startDrag(MotionEvent ev) {
		mDragging = true;
		mDownX = ev.getX();
		mDownOffset = mOffset;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private int clampOffset(int offset) {
		int menuW = menuWidth();
		int min = mShowing == LEFT || mSecondaryMenu == null ? 0 : -menuW;
		int max = mShowing == RIGHT || mMenu == null ? 0 : menuW;
		return Math.max(min, Math.min(max, offset));
	}

	/** Opens the uncovered side on a fling towards it or past half way, else closes. */
	private void endDrag(float velocityX) {
		if (mOffset == 0) {
			slideTo(CONTENT);
			return;
		}
		int side = mOffset > 0 ? LEFT : RIGHT;
		boolean open;
		if (Math.abs(velocityX) > mMinFlingVelocity) {
			open = (velocityX > 0) == (side == LEFT);
		} else {
			open = Math.abs(mOffset) * 2 > menuWidth();
		}
		slideTo(open ? side : CONTENT);
	}
}

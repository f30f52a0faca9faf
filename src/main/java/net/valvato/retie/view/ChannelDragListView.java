/*
 * A ListView that lets the user reorder channel rows by dragging while its ChannelDragListAdapter
 * is in edit mode. A touch down on a row's sort handle, at or after the adapter's public channel
 * count, takes a snapshot of the row with a shadow strip, floats it in a separate window through
 * WindowManager, and hides the original row. Each move repositions the floating image, tracks the
 * target row (never above the public channels), reports each step to the OnUpdateSortListener, and
 * auto-scrolls when the finger is in the top or bottom third. An up or any other action removes
 * the window and ends sorting on the adapter.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import net.valvato.retie.R;
import net.valvato.retie.adapter.ChannelDragListAdapter;
import net.valvato.retie.listener.OnUpdateSortListener;

public class ChannelDragListView extends ListView {

    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;
    private ImageView dragImageView;
    private int dragSrcPosition;
    private int dragPosition;
    private int dragPoint;
    private int dragOffset;
    private int lastY;
    private int lastChangePosition;

    /**
     * Vertical moves of this many pixels or fewer are ignored.
     */
    private int scaledTouchSlop = 1;
    private GradientDrawable mBackShadowDrawableLR;
    private static final int step = 1;
    private int current_Step;
    /**
     * Set when a drag starts to one third and two thirds of the list height; outside that band
     * doScroller scrolls.
     */
    private int upScrollBounce;
    private int downScrollBounce;

    private OnUpdateSortListener mOnUpdateSortListener;

    public ChannelDragListView(Context context) {
        super(context);
    }

    public ChannelDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelDragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // Clears any floating image left over from an earlier drag before a new one can start.
            stopDrag();
            dragSrcPosition = dragPosition = pointToPosition(x, y);
            lastChangePosition = dragPosition;
            ChannelDragListAdapter adapter = (ChannelDragListAdapter) getAdapter();
            // Positions below getPublicChannelNumber are fixed channels and cannot be dragged.
            if (adapter.getEditMode() && dragPosition >= adapter.getPublicChannelNumber() && dragPosition != INVALID_POSITION) {
                ViewGroup dragItem = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
                // dragPoint is the finger's offset inside the row, and dragOffset turns list
                // coordinates into screen coordinates. For example, a row top at 200, touch y 230
                // and raw y 430 give dragPoint 30, dragOffset 200 and a window y of 400.
                dragPoint = y - dragItem.getTop();
                dragOffset = (int) (ev.getRawY() - y);

                View dragger = dragItem.findViewById(R.id.sort_touch_area);

                // Dragging starts only when the touch lands to the right of the sort handle's left
                // edge.
                if (dragger != null && x > dragger.getLeft()) {
                    upScrollBounce = getHeight() / 3;
                    downScrollBounce = getHeight() * 2 / 3;

                    dragItem.setDrawingCacheEnabled(true);
                    Bitmap bm = Bitmap.createBitmap(dragItem.getDrawingCache());
                    bm = addShadow(bm);
                    startDrag(bm, y);
                    adapter.setSortingStatus(true);
                    // The original row is hidden while the floating copy stands in for it.
                    dragItem.setVisibility(View.GONE);
                }
            }

        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag active, the list behaves normally.
        if (dragImageView == null || dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            int moveY = (int) ev.getY();

            int dy = Math.abs(lastY - moveY);
            if (dy > scaledTouchSlop) {
                lastY = moveY;
                onDrag(moveY);
            }
            break;
        case MotionEvent.ACTION_UP:
            int me_up_y = (int) ev.getY();
            lastY = me_up_y;
            stopDrag();
            onDrop(me_up_y);
            break;
        default:
            int other_y = (int) ev.getY();
            stopDrag();
            onDrop(other_y);
            break;
        }
        // Every event is consumed during a drag, so the list does not scroll or click underneath.
        return true;
    }

    private void startDrag(Bitmap bm, int y) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = 0;
        windowParams.y = y - dragPoint + dragOffset;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches keep reaching the list under the
        // floating image.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.windowAnimations = 0;
        ImageView v = new ImageView(getContext());
        v.setImageBitmap(bm);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, windowParams);
        dragImageView = v;
    }

    public void onDrag(int y) {
        int drag_top = y - dragPoint;
        // When the row top would go above the list, the image stays where it is.
        if (dragImageView != null && drag_top >= 0) {
            windowParams.alpha = 1.0f;
            windowParams.y = y - dragPoint + dragOffset;
            windowManager.updateViewLayout(dragImageView, windowParams);
        }
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            ChannelDragListAdapter adapter = (ChannelDragListAdapter) getAdapter();
            // A target above the movable rows is clamped to the first movable position.
            if (tempPosition >= adapter.getPublicChannelNumber()) {
                dragPosition = tempPosition;
            } else {
                dragPosition = adapter.getPublicChannelNumber();
            }
        }

        onChange(y);
        doScroller(y);
    }

    public void doScroller(int y) {
        if (y < upScrollBounce) {
            // For example, with a height of 900 the bounds are 300 and 600. At y = 100 the step is
            // (300 - 100) / 10 + 1 = 21. At y = 800 it is -(201) / 10 = -20 with integer division.
            current_Step = (upScrollBounce - y) / 10 + step;
        } else if (y > downScrollBounce) {
            current_Step = -(y - downScrollBounce + step) / 10;
        } else {
            current_Step = 0;
        }
        View scrollView = getChildAt(dragPosition - getFirstVisiblePosition());
        // Keeps the dragged-to row at its current top shifted by the step, which scrolls the list
        // by that amount.
        setSelectionFromTop(dragPosition, scrollView.getTop() + current_Step);
    }

    public void stopDrag() {
        // Does nothing when no floating image is shown.
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    /**
     * Reports each position change once as a move from lastChangePosition to dragPosition, so the listener
     * sees a sequence of single-step moves as the finger crosses rows.
     */
    private void onChange(int y) {
        if (dragPosition < getAdapter().getCount()) {
            if (dragPosition != lastChangePosition) {
                if (mOnUpdateSortListener != null) {
                    mOnUpdateSortListener.onUpdateChange(lastChangePosition, dragPosition);
                }
                lastChangePosition = dragPosition;
            }
        }
        // Recomputes the target after reporting, so the next call compares against the updated
        // lastChangePosition.
        ChannelDragListAdapter adapter = (ChannelDragListAdapter) getAdapter();
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            if (tempPosition >= adapter.getPublicChannelNumber()) {
                dragPosition = tempPosition;
            } else {
                dragPosition = adapter.getPublicChannelNumber();
            }
        }
        // Above the first visible child snaps to the first movable position on screen; below the
        // last visible child snaps to the last item on screen.
        if (y < getChildAt(0).getTop()) {
            dragPosition = Math.max(adapter.getPublicChannelNumber(), getFirstVisiblePosition());
        } else if (y > getChildAt(getChildCount() - 1).getBottom()) {
            dragPosition = Math.min(adapter.getCount() - 1, getLastVisiblePosition());
        }
    }

    public void onDrop(int y) {
        ChannelDragListAdapter adapter = (ChannelDragListAdapter) getAdapter();
        // Sorting ends and the list is refreshed only when dragPosition is a valid adapter index.
        if (dragPosition < adapter.getCount()) {
            adapter.setSortingStatus(false);
            adapter.notifyDataSetChanged();
        }
    }

    public Bitmap addShadow(Bitmap bm) {
        int mBackShadowColors[] = new int[2];
        // The gradient fades from this color to the second entry, which stays 0, a fully
        // transparent value.
        mBackShadowColors[0] = 0x4F000000;
        mBackShadowDrawableLR = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mBackShadowColors);
        mBackShadowDrawableLR.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Covers only a 3 px strip along the bottom edge of the snapshot.
        mBackShadowDrawableLR.setBounds(0, bm.getHeight() - 3, bm.getWidth(), bm.getHeight());
        // Draws onto bm in place, so the same bitmap is returned.
        Canvas mCanvas = new Canvas(bm);
        mBackShadowDrawableLR.draw(mCanvas);

        return bm;
    }

    public void setOnUpdateSortListener(OnUpdateSortListener l) {
        this.mOnUpdateSortListener = l;
    }
}

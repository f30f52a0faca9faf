/*
 * A TextView that draws its pressed background from a state-list selector and fires its own click
 * logic from raw touch events. setSelector stores the state-list drawable, and onTouchEvent
 * switches its state between pressed and enabled. A click fires when the finger lifts within 5
 * pixels vertically of the down point and under 500 ms after it. For example, a press at y=100
 * released at y=103 after 200 ms clicks, while a drag to y=108 clears the pressed look and
 * suppresses the click.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 点击时显示选中状态背景的TextView
 */
public class ListItemTextView extends TextView {

	private StateListDrawable mStateDrawable;
	private OnClickListener mOnClickListener;
	/**
	 * Time and Y position of the last ACTION_DOWN, kept between events for the tap test.
	 */
	long timeStart;
    float yStart;
	public ListItemTextView(Context context) {
		super(context);
	}

	public ListItemTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListItemTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    boolean result = true;
	    int action = event.getAction();
	    // Measured against the last down position on every event, so ACTION_UP tests its own lift
	    // point.
	    float deltaY = Math.abs(event.getY() - yStart);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            timeStart = System.currentTimeMillis();
            yStart = event.getY();
            // 显示选中状态
            setDrawableState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed });
            result = true;
            break;
        case MotionEvent.ACTION_MOVE:
            deltaY = Math.abs(event.getY() - yStart);
            if (deltaY > 5) {
                // 取消选中状态，Cancel
                setDrawableState(new int[] { android.R.attr.state_enabled });
            }
            break;
        case MotionEvent.ACTION_UP:
            long time = System.currentTimeMillis() - timeStart;
            if (deltaY < 5 && time < 500) {
                // 触发点击事件
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(this);
                }
                result = true;
            }
            // 取消选中状态, Cancel
            setDrawableState(new int[] { android.R.attr.state_enabled });
            break;
        default:
            // 取消选中状态, Cancel
            setDrawableState(new int[] { android.R.attr.state_enabled });
            break;
        }
        // Every event is reported as consumed, so the view keeps receiving the rest of the
        // gesture.
        return result;
	}

	/**
	 * Does nothing until setSelector has stored a StateListDrawable; otherwise the background
	 * becomes the drawable matching the given state.
	 */
	private void setDrawableState(int[] state) {
		if (mStateDrawable != null) {
			mStateDrawable.setState(state);
			setBackgroundDrawable(mStateDrawable.getCurrent());
		}
	}

	/**
	 * Drawables that are not state lists are ignored, and any earlier selector is kept.
	 */
	public void setSelector(int id) {
		Drawable drawable = getResources().getDrawable(id);
		if (drawable instanceof StateListDrawable) {
			mStateDrawable = (StateListDrawable) drawable;
		}
	}

	/**
	 * The listener is kept here rather than passed to TextView, so clicks fire only through the
	 * tap test in onTouchEvent.
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}
}

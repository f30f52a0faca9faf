package net.valvato.retie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.valvato.framework.tools.DEBUG;

/**
 * Wraps children into rows and widens each child by an equal padding on both sides.
 */
public class LineBreakLayout1 extends ViewGroup {
	private static final int VIEW_MARGIN = 24;
	private static final String TAG = "LineBreakLayout";

	public LineBreakLayout1(Context context) {
		super(context);
	}

	public LineBreakLayout1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LineBreakLayout1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children are measured UNSPECIFIED so onLayout sees their natural sizes.
			child.measure(0, 0);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int childcount = getChildCount();
		int lengthX = 0;
		int lengthY = 0;
		DEBUG.d("changed = " + changed + " left = " + left + " top = " + top
				+ " right = " + right + " botom = " + bottom + ", childcount = "
				+ childcount);
		int row = 0;
		// Padding per side for the first row.
		int realPadding=calPadding(0, right-left);
		for (int i = 0; i < childcount; i++) {
			View child = getChildAt(i);
			child.measure(0, 0);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			// Each child takes its width, a padding on each side and one margin after it. lengthX
			// is the right edge of that margin, which may fall outside the row.
			lengthX += width + VIEW_MARGIN+realPadding*2;
			// Row bottoms are relative to this layout.
			lengthY = (height + VIEW_MARGIN) * row + VIEW_MARGIN + height;
			if (lengthX - VIEW_MARGIN > right-left) {
				lengthX = width+VIEW_MARGIN+realPadding*2;
				row++;
				// The padding is recomputed from child 0, so every row gets the first row's
				// padding.
				realPadding = calPadding(0, right-left);
				lengthY = (height + VIEW_MARGIN) * row + VIEW_MARGIN + height;
			}
			/**
			 * if it can't drawing on a same line , skip to next line
			 */
			child.layout(lengthX - VIEW_MARGIN - width-realPadding*2, lengthY - height, lengthX - VIEW_MARGIN, lengthY);
			DEBUG.d("child i = " + i + ", width = " + width + ", height = "
					+ height + ", realX = " + lengthX + ", lengthY = "
					+ lengthY);
		}
		LayoutParams lp = getLayoutParams();
		// A new height takes effect in the layout pass asked for here.
		if (lp.height != lengthY+VIEW_MARGIN) {
			lp.height = lengthY+VIEW_MARGIN;
			post(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * Splits the width left after the children and the gaps between them into padding on both
	 * sides of each child. For width 300 and three fitting 60px children: (300-180-2*24)/6 = 12.
	 */
	private int calPadding(int start, int width) {
		int totalWidth = 0;
		int childct = getChildCount();
		int length = 0;
		int cols = 0;
		int i = 0;
		for (i = start; i < childct; i++) {
			View child = getChildAt(i);
			child.measure(0, 0);
			int twidth = child.getMeasuredWidth();
			length += twidth + VIEW_MARGIN;
			if (length > width) {
				length = twidth + VIEW_MARGIN;
				break;
			}
			cols++;
			totalWidth += twidth;
		}
		int ct=cols*2;
		int gaps=cols-1;
		// no child fits in the row: nothing to spread
		if (ct == 0) {
			return 0;
		}
		int padding = (width - totalWidth-gaps*VIEW_MARGIN) / ct;
		return padding;
	}
}

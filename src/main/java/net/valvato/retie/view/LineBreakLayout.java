package net.valvato.retie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.valvato.framework.tools.DEBUG;

public class LineBreakLayout extends LinearLayout {
	private static final int VIEW_MARGIN = 24;
	private static final String TAG = "LineBreakLayout";

	public LineBreakLayout(Context context) {
		super(context);
	}

	public LineBreakLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}
	
	public LineBreakLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int childcount = getChildCount();
		int lengthX = 0;
		int lengthY = 0;
		int realX = 0;
		DEBUG.d("changed = " + changed + " left = " + left + " top = " + top + " right = " + right + " botom = " + bottom + ", childcount = " + childcount);
		int row = 0;
		// The first row's spacing is computed from child 0 across the full available width.
		int realMargin = calMargin(0, right-left);
		for (int i = 0; i < childcount; i++) {
			View child = getChildAt(i);
			
			// measure(0, 0) passes UNSPECIFIED for both axes, so each child reports its natural
			// size whatever the row width.
			child.measure(0, 0);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			lengthX += width + VIEW_MARGIN;
			// realX is the right edge of the current child: the first child ends at its width, and
			// later ones add their width plus the row's spacing.
			if (i >0) {
				realX+=width+realMargin;
			} else {
				realX=width;
			}
			// Bottom of this row. For example, height 40 and row 1 gives (40+24)*1+24+40 = 128.
			lengthY = (height+ VIEW_MARGIN) * row + VIEW_MARGIN + height;
			// The wrap test uses fixed 24px gaps. On a wrap, the spacing is recomputed from child
			// i, the first child of the new row.
			if (lengthX > right-left) {
				lengthX = width+VIEW_MARGIN;
				realMargin = calMargin(i, right-left);
				realX=width;
				row++;
				lengthY = (height+ VIEW_MARGIN) * row + VIEW_MARGIN + height;
			}
			/**
			 * if it can't drawing on a same line , skip to next line
			 */
			child.layout(realX-width, lengthY-height, realX, lengthY);
			DEBUG.d("child i = " + i + ", width = " + width + ", height = " + height + ", realX = " + realX + ", lengthY = " + lengthY);
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		// The layout height is set to the last row's bottom plus one margin, based on the last
		// child's height. A new height takes effect in the layout pass asked for here.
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
	 * Spreads a row's leftover width evenly between the children that fit, starting at start. For
	 * width 300 and four 60px children, three fit: (300-180)/2 = 60. A row that reaches the last
	 * child, or holds one child or none, keeps VIEW_MARGIN.
	 */
	private int calMargin(int start, int width) {
		int margin = VIEW_MARGIN;
		int totalWidth = 0;
		int childct = getChildCount();
		int length = 0;
		int cols = 0;
		int i=0;
		for (i = start; i <childct; i++) {
			View child = getChildAt(i);
			child.measure(0, 0);
			int twidth = child.getMeasuredWidth();
			length += twidth + VIEW_MARGIN;
			if (length > width) {
				length = twidth + VIEW_MARGIN;
				break;
			}
			cols++;
			totalWidth+=twidth;
		}
		int colspan = cols - 1;
		if (i > childct-1||colspan<=0) {
			return margin;
		} else {
			margin =(width-totalWidth)/colspan;
			return margin;
		}
	}
}

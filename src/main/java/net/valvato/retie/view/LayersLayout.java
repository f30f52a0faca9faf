/*
 * Routes touch gestures between this layout's children and an ArticleTopView. When that view's
 * onTouch flag is set, the first move of a gesture beyond a small distance is classed as
 * horizontal or vertical once; horizontal moves then go straight to the top view while vertical
 * ones reach the children as usual. Down and up events reset the judgement, and setTopView must be
 * called before any redirection can happen.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class LayersLayout extends RelativeLayout {

    private ArticleTopView articleTopView;

    /**
     * Per-gesture state, reset on every ACTION_DOWN; onHorizontal and isOrientationJudged are also
     * cleared on ACTION_UP.
     */
    boolean onHorizontal = false;
    float startX = 0, startY = 0;
    float slope = 1;

    boolean isOrientationJudged = false;

    public LayersLayout(Context context) {
        super(context);
    }

    public LayersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopView(ArticleTopView articleTopView) {
        this.articleTopView = articleTopView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                onHorizontal = false;
                isOrientationJudged = false;
                startX = ev.getX();
                startY = ev.getY();
                slope = 1;
                result = super.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (articleTopView != null && articleTopView.onTouch) {
                    float dx = Math.abs(ev.getX() - startX);
                    float dy = Math.abs(ev.getY() - startY);
                    // Distances are truncated to int before squaring; the direction is judged only
                    // once the squared distance exceeds 400, that is more than 20 px from the down
                    // point.
                    int dxInt = (int) dx, dyInt = (int) dy, moveDistanceInt = dxInt * dxInt + dyInt * dyInt;
                    // 运动方向的判断
                    if (!this.isOrientationJudged) {
                        if (moveDistanceInt > 400) {
                            if (0 == dx) {
                                // 避免出现除0
                                slope = 127;
                            } else {
                                // Example: dx 30 and dy 20 give slope 0.67, below 1.2, so
                                // horizontal; dx 0 takes slope 127 and is always vertical.
                                slope = dy / dx;
                            }
                            if (slope < 1.2) {
                                onHorizontal = true;
                            }
                            isOrientationJudged = true;
                        }
                    }
                    if (onHorizontal) {
                        // Horizontal moves bypass the children entirely, and result stays true so
                        // the event counts as consumed.
                        articleTopView.dispatchTouchEvent(ev);
                    } else {
                        result = super.dispatchTouchEvent(ev);
                    }
                } else {
                    result = super.dispatchTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                onHorizontal = false;
                isOrientationJudged = false;
                result = super.dispatchTouchEvent(ev);
                break;
            default:
                result = super.dispatchTouchEvent(ev);
                break;
        }
        return result;
    }

    /**
     * While the top view's onTouch flag is set, unconsumed events go to the top view instead of
     * this layout's own handling.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return (articleTopView != null && articleTopView.onTouch) ? articleTopView.onTouchEvent(event) : super.onTouchEvent(event);
    }

}

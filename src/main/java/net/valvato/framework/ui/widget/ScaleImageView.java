package net.valvato.framework.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image that fits the view, centred, and can be pinched up to MAX_SCALE times that size and
 * panned while enlarged. A tap is a click. The ZoomListener hears when a pinch or a pan of an
 * enlarged image starts and when that gesture ends, so a parent pager can stay out meanwhile.
 * Callers set ScaleType.MATRIX.
 */
public class ScaleImageView extends ImageView {

    public interface ZoomListener {
        public void startZoom(MotionEvent event);

        public void endZoom(MotionEvent event);
    }

    private static final float MAX_SCALE = 4.0f;

    private final Matrix mMatrix = new Matrix();
    /** Scale relative to the fitted size; 1 is fit-to-view. */
    private float mScale = 1.0f;
    private boolean isZooming = false;
    private ZoomListener mZoomListener;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ScaleImageView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = scale / mScale;
                mScale = scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScale > 1.0f) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setZoomListener(ZoomListener listener) {
        mZoomListener = listener;
    }

    /**
     * Sets the scale relative to the fitted size (1.0 = fit-to-view), centred.
     */
    public void zoomTo(float scale) {
        mScale = scale;
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // Without a size or an image this is applied later, by onSizeChanged or setImageDrawable.
        if (drawable == null || width == 0 || height == 0 || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float s = Math.min(width / dw, height / dh) * scale;
        mMatrix.setScale(s, s);
        mMatrix.postTranslate((width - dw * s) / 2, (height - dh * s) / 2);
        setImageMatrix(mMatrix);
    }

    /**
     * Every new image (setImageBitmap comes here too) is fitted to the view.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoomTo(1.0f);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        zoomTo(1.0f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        zoomTo(mScale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A pinch, or a touch on an enlarged image, keeps the parent from taking the gesture.
        if (action == MotionEvent.ACTION_POINTER_DOWN
                || (action == MotionEvent.ACTION_DOWN && mScale > 1.0f)) {
            startZoom(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isZooming) {
            isZooming = false;
            if (mZoomListener != null) {
                mZoomListener.endZoom(event);
            }
        }
        return true;
    }

    private void startZoom(MotionEvent event) {
        if (!isZooming) {
            isZooming = true;
            if (mZoomListener != null) {
                mZoomListener.startZoom(event);
            }
        }
    }

    /**
     * Keeps the image centred on an axis where it is smaller than the view, and keeps its edges
     * at or beyond the view's edges where it is larger.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()),
                offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}

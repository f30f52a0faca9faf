package net.valvato.framework.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Text that flows around a picture. The picture is drawn into a rectangle of the content area,
 * and each text line beside it uses the wider free side. The height fits the text and the
 * picture.
 */
public class FloatImageText extends View {

    /** Space between the picture and the text beside it. */
    private static final int IMAGE_GAP = 10;

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";
    private Bitmap mBitmap;
    private final Rect mImageRect = new Rect();
    private boolean isDefaultImg = false;

    /** Each line as {start, end, x, top}, for the width in mComputedWidth. */
    private final ArrayList<int[]> mLines = new ArrayList<int[]>();
    private int mComputedWidth = -1;
    private int mTextHeight;
    private boolean mNeedCompute = true;

    public FloatImageText(Context context) {
        this(context, null);
    }

    public FloatImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The size in pixels.
     */
    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        enableComputeText();
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * The line breaks are computed again at the next measure or draw.
     */
    public void enableComputeText() {
        mNeedCompute = true;
    }

    public void setText(CharSequence text) {
        mText = text == null ? "" : text.toString();
        enableComputeText();
        requestLayout();
        invalidate();
    }

    /**
     * The placeholder picture keeps its proportions and is centred in the rectangle; a real
     * picture fills it.
     */
    public void setIsDefaultImg(boolean isDefault) {
        isDefaultImg = isDefault;
    }

    /**
     * Draws bm into the rectangle (left, top, width, height) of the content area.
     */
    public void setImageBitmap(Bitmap bm, int left, int top, int width, int height) {
        mBitmap = bm;
        mImageRect.set(left, top, left + width, top + height);
        enableComputeText();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getPaddingLeft() + getPaddingRight()
                    + Math.max((int) Math.ceil(mPaint.measureText(mText)) + IMAGE_GAP + mImageRect.width(), mImageRect.right);
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        computeText(width - getPaddingLeft() - getPaddingRight());
        int height = Math.max(mTextHeight, mBitmap == null ? 0 : mImageRect.bottom)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * Breaks mText into lines for the content width. A line beside the picture uses the wider
     * free side; if neither side holds a character, the line is left empty.
     */
    private void computeText(int width) {
        if (!mNeedCompute && width == mComputedWidth) {
            return;
        }
        mLines.clear();
        Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
        // At least 1 px, so the loop always moves down, even with empty font metrics.
        int lineHeight = Math.max(fm.descent - fm.ascent, 1);
        int lineSpacing = Math.max(Math.round(mPaint.getFontSpacing()), lineHeight);
        int start = 0;
        int top = 0;
        while (start < mText.length()) {
            int x = 0;
            int lineWidth = width;
            boolean besideImage = mBitmap != null && top < mImageRect.bottom
                    && top + lineHeight > mImageRect.top;
            if (besideImage) {
                int leftSide = mImageRect.left - IMAGE_GAP;
                int rightSide = width - mImageRect.right - IMAGE_GAP;
                if (leftSide >= rightSide) {
                    lineWidth = leftSide;
                } else {
                    x = mImageRect.right + IMAGE_GAP;
                    lineWidth = rightSide;
                }
            }
            int count = lineWidth <= 0 ? 0
                    : mPaint.breakText(mText, start, mText.length(), true, lineWidth, null);
            if (count == 0 && !besideImage) {
                // Too narrow for one character: it goes on the line anyway.
                count = 1;
            }
            if (count > 0) {
                mLines.add(new int[] { start, start + count, x, top });
            }
            start += count;
            top += lineSpacing;
        }
        mTextHeight = mLines.isEmpty() ? 0 : mLines.get(mLines.size() - 1)[3] + lineHeight;
        mComputedWidth = width;
        mNeedCompute = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeText(getWidth() - getPaddingLeft() - getPaddingRight());
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int ascent = mPaint.getFontMetricsInt().ascent;
        for (int[] line : mLines) {
            canvas.drawText(mText, line[0], line[1], left + line[2], top + line[3] - ascent, mPaint);
        }
        if (mBitmap != null) {
            Rect dst = new Rect(mImageRect);
            if (isDefaultImg) {
                float scale = Math.min(1.0f, Math.min((float) dst.width() / mBitmap.getWidth(),
                        (float) dst.height() / mBitmap.getHeight()));
                int w = Math.round(mBitmap.getWidth() * scale);
                int h = Math.round(mBitmap.getHeight() * scale);
                dst.set(dst.centerX() - w / 2, dst.centerY() - h / 2, dst.centerX() - w / 2 + w,
                        dst.centerY() - h / 2 + h);
            }
            dst.offset(left, top);
            canvas.drawBitmap(mBitmap, null, dst, null);
        }
    }
}

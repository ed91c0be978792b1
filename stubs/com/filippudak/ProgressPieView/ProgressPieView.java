/*
 * Stand-in for the ProgressPieView library view (not served): a small View that draws its
 * progress (0..100) as a pie over a dark disc, with its image in the middle. Only the members the
 * app calls.
 */
package com.filippudak.ProgressPieView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ProgressPieView extends View {

    private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;
    private Drawable mImage;

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDiscPaint.setColor(0xFF37474F);
        mPiePaint.setColor(0xFF26A69A);
    }

    /**
     * Out-of-range progress is clamped to 0..100 in this stub, unlike the library, whose
     * setProgress throws IllegalArgumentException when progress is below 0 or above its max.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setImageResource(int resId) {
        mImage = getResources().getDrawable(resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawOval(mBounds, mDiscPaint);
        canvas.drawArc(mBounds, -90, 360f * mProgress / 100, true, mPiePaint);
        if (mImage != null) {
            int size = (int) (Math.min(mBounds.width(), mBounds.height()) / 2);
            int left = (int) (mBounds.centerX() - size / 2);
            int top = (int) (mBounds.centerY() - size / 2);
            mImage.setBounds(left, top, left + size, top + size);
            mImage.draw(canvas);
        }
    }
}

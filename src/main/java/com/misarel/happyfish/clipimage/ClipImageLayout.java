/*
 * Draws a bitmap through one Matrix that maps image pixels to view coordinates, beneath a dimmed
 * mask with a square hole. onSizeChanged sizes the frame, fitToFrame sets the matrix and the
 * minimum scale, and touches pan and pinch by editing the matrix. keepFrameCovered corrects the
 * matrix after each edit. clip inverts the same matrix to read the framed pixels back out of the
 * bitmap.
 */
package com.misarel.happyfish.clipimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows an image under a square clip frame. The user drags and pinches the image; it always covers
 * the frame. clip() returns the part of the image inside the frame.
 */
public class ClipImageLayout extends View {
    /**
     * Pinch zoom stops at four times the scale that just covers the frame.
     */
    private static final float MAX_SCALE_FACTOR = 4f;

    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private final RectF mClipRect = new RectF();
    private final Paint mMaskPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Focus point of the previous event and how many pointers it averaged; a change in count
     * restarts the drag from the new focus.
     */
    private float mLastX, mLastY;
    private int mLastPointerCount;
    /**
     * Lower bound for pinching, set by fitToFrame; staying at or above it keeps the image at least
     * as large as the frame, which keepFrameCovered relies on.
     */
    private float mMinScale = 1f;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setColor(0xAA000000);
        mBorderPaint.setColor(0xFFFFFFFF);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // Border width is 2 dp, converted to pixels with the screen density.
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Clamps the new scale into the range from mMinScale to 4 times it. Example: min
                // 0.5, current 1.8, factor 1.5 gives 2.7, clamped to 2.0, so the matrix is scaled
                // by 2.0/1.8.
                float target = Math.max(mMinScale, Math.min(mMinScale * MAX_SCALE_FACTOR, scale * factor));
                // Scaling about the pinch focus keeps the point under the fingers in place.
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                invalidate();
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // A new bitmap resets pan and zoom; before layout the frame is empty, and fitToFrame is
        // run again from onSizeChanged.
        fitToFrame();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Frame side is 80% of the shorter view side, centred. Example: a 1080x1920 view gives
        // side 864 and the rect 108,528 to 972,1392.
        float side = Math.min(w, h) * 0.8f;
        mClipRect.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        mMaskPath.reset();
        // Outer rect clockwise and frame counter-clockwise: under the path's default winding fill
        // they cancel inside the frame, so the mask paints everything but the hole.
        mMaskPath.addRect(0, 0, w, h, Path.Direction.CW);
        mMaskPath.addRect(mClipRect, Path.Direction.CCW);
        fitToFrame();
    }

    /** Scales the image to just cover the frame and centres it there. */
    private void fitToFrame() {
        if (mBitmap == null || mClipRect.isEmpty()) {
            return;
        }
        // The larger of the two ratios, so both sides cover the frame. Example: an 864 frame on a
        // 1250x750 bitmap gives max(0.691, 1.152) = 1.152, making the image 1440 wide and 864
        // high.
        mMinScale = Math.max(mClipRect.width() / mBitmap.getWidth(), mClipRect.height() / mBitmap.getHeight());
        mMatrix.reset();
        mMatrix.postScale(mMinScale, mMinScale);
        // Centres the scaled image on the frame; the extra width or height overhangs equally on
        // both sides.
        mMatrix.postTranslate(mClipRect.centerX() - mBitmap.getWidth() * mMinScale / 2,
                mClipRect.centerY() - mBitmap.getHeight() * mMinScale / 2);
    }

    private float getScale() {
        // MSCALE_X is the zoom because this matrix only ever gets uniform scales and translations,
        // never rotation or skew.
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getImageRect() {
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    /** Moves the image back so that no part of the frame is left uncovered. */
    private void keepFrameCovered() {
        RectF rect = getImageRect();
        float dx = 0, dy = 0;
        // With the image at least as big as the frame, only one side per axis can fall short, so
        // at most one of each pair of assignments applies.
        if (rect.left > mClipRect.left) dx = mClipRect.left - rect.left;
        if (rect.right < mClipRect.right) dx = mClipRect.right - rect.right;
        if (rect.top > mClipRect.top) dy = mClipRect.top - rect.top;
        if (rect.bottom < mClipRect.bottom) dy = mClipRect.bottom - rect.bottom;
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        // The scale detector sees every event first; the pan below still runs during a pinch and
        // follows the moving focus.
        mScaleDetector.onTouchEvent(event);
        // The focus of all pointers is dragged, so adding or lifting a finger does not jump.
        float x = 0, y = 0;
        int count = event.getPointerCount();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so it is skipped to get
        // the focus of the fingers that stay.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int used = 0;
        for (int i = 0; i < count; i++) {
            if (i == skip) continue;
            x += event.getX(i);
            y += event.getY(i);
            used++;
        }
        if (used > 0) {
            x /= used;
            y /= used;
        }
        // A new finger count or a fresh down only moves the base point, so that event pans by zero
        // instead of jumping.
        if (used != mLastPointerCount || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = x;
            mLastY = y;
            mLastPointerCount = used;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            keepFrameCovered();
            invalidate();
            mLastX = x;
            mLastY = y;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Cleared so the next gesture's first event resets the base point.
            mLastPointerCount = 0;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, mMatrix, null);
        }
        // Drawn after the bitmap so the dimming covers it, then the border on top.
        canvas.drawPath(mMaskPath, mMaskPaint);
        canvas.drawRect(mClipRect, mBorderPaint);
    }

    /**
     * The part of the image inside the frame, at most maxSide pixels a side, or null with no image.
     */
    public Bitmap clip(int maxSide) {
        if (mBitmap == null || mClipRect.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        // The inverse maps view coordinates back to bitmap pixels, so the frame becomes the source
        // rectangle.
        mMatrix.invert(inverse);
        RectF src = new RectF(mClipRect);
        inverse.mapRect(src);
        // Rounding can land a pixel outside the bitmap, so the rectangle is clamped to it.
        // Example: src left -0.4 rounds to 0; a width of 801 from left 200 on a 1000-wide bitmap
        // becomes 800.
        int left = Math.max(0, Math.round(src.left));
        int top = Math.max(0, Math.round(src.top));
        int width = Math.min(mBitmap.getWidth() - left, Math.round(src.width()));
        int height = Math.min(mBitmap.getHeight() - top, Math.round(src.height()));
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap clipped = Bitmap.createBitmap(mBitmap, left, top, width, height);
        if (width > maxSide || height > maxSide) {
            // Scaled to exactly maxSide by maxSide; the frame is square, so the crop is square up
            // to rounding. Example: 1000x1000 becomes 640x640.
            clipped = Bitmap.createScaledBitmap(clipped, maxSide, maxSide, true);
        }
        return clipped;
    }
}

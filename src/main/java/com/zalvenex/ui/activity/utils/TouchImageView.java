package com.zalvenex.ui.activity.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted to the view that can be zoomed with two fingers (up to 4x) and then moved with
 * one. While zoomed it tells a parent pager it can scroll, so the pager only turns the page once
 * the image's edge is reached.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix m_Matrix = new Matrix();
    private final RectF m_Bounds = new RectF();
    private ScaleGestureDetector m_ScaleDetector;
    private float m_Zoom = 1f;
    private float m_LastX, m_LastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        m_ScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, m_Zoom * detector.getScaleFactor()));
                m_Matrix.postScale(zoom / m_Zoom, zoom / m_Zoom, detector.getFocusX(), detector.getFocusY());
                m_Zoom = zoom;
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit the view, centred, and drops any zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The ImageView constructor may set a drawable before this class's fields exist.
        if (m_Matrix == null || drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
        float scale = Math.min(getWidth() / width, getHeight() / height);
        m_Matrix.setScale(scale, scale);
        m_Matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
        m_Zoom = 1f;
        setImageMatrix(m_Matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_ScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!m_ScaleDetector.isInProgress() && m_Zoom > 1f) {
                    m_Matrix.postTranslate(event.getX() - m_LastX, event.getY() - m_LastY);
                    keepInView();
                }
                m_LastX = event.getX();
                m_LastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on moving with the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                m_LastX = event.getX(index);
                m_LastY = event.getY(index);
                break;
            case MotionEvent.ACTION_DOWN:
                m_LastX = event.getX();
                m_LastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (m_Zoom <= 1f || !imageBounds()) {
            return false;
        }
        return direction < 0 ? m_Bounds.left < -1 : m_Bounds.right > getWidth() + 1;
    }

    private boolean imageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        m_Bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        m_Matrix.mapRect(m_Bounds);
        return true;
    }

    /** Centres the image on an axis where it is smaller than the view, else closes any gap at an edge. */
    private void keepInView() {
        if (imageBounds()) {
            m_Matrix.postTranslate(shift(m_Bounds.left, m_Bounds.right, getWidth()),
                    shift(m_Bounds.top, m_Bounds.bottom, getHeight()));
        }
        setImageMatrix(m_Matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}

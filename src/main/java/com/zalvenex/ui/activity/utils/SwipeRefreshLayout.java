package com.zalvenex.ui.activity.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

/**
 * Pull-to-refresh of the lists. On top of the androidx layout it tells its listener when a pull
 * starts and when it is let go short of the threshold, shows how far the pull has gone, and has a
 * thin bar along the top for loads that run without a pull (start/stopProgressBar).
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public interface OnRefreshListener extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
        /** A pull has started. */
        void onShowMessage();

        /** The pull was let go before it reached the threshold. */
        void onCancelRefresh();
    }

    // The androidx layout moves its spinner by half the finger's travel and refreshes once the
    // spinner has moved the trigger distance.
    private static final float DRAG_RATE = .5f;
    private static final int TRIGGER_DP = 64;
    private static final long SWEEP_MS = 1000;

    private OnRefreshListener m_Listener;
    private final int m_TouchSlop;
    private final int m_TriggerDistance;
    private final float m_BarHeight;
    private final Paint m_Paint = new Paint();
    private int[] m_Colors = {Color.GRAY};
    private float m_DownY;
    private boolean m_Pulling;
    private float m_PullFraction;
    private long m_ProgressStart;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_TriggerDistance = (int) (TRIGGER_DP * density);
        m_BarHeight = 4 * density;
        setDistanceToTriggerSync(m_TriggerDistance);
    }

    /**
     * Colour resource ids, used by the spinner and, in turn, by the top bar.
     */
    @Override
    public void setColorScheme(int... colorResIds) {
        setColorSchemeResources(colorResIds);
        m_Colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            m_Colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        m_Listener = listener;
        super.setOnRefreshListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The androidx layout handles the event first, so on release isRefreshing() already says
        // whether the pull reached the threshold.
        boolean handled = super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_DownY = ev.getY();
                m_Pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float travel = ev.getY() - m_DownY - m_TouchSlop;
                if (!m_Pulling && travel > 0 && isEnabled() && !isRefreshing() && !canChildScrollUp()) {
                    m_Pulling = true;
                    if (m_Listener != null) {
                        m_Listener.onShowMessage();
                    }
                }
                if (m_Pulling) {
                    m_PullFraction = Math.max(0, Math.min(1, travel * DRAG_RATE / m_TriggerDistance));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_Pulling) {
                    m_Pulling = false;
                    if (isRefreshing()) {
                        resetProgressBar();
                    } else if (m_Listener != null) {
                        m_Listener.onCancelRefresh();
                    }
                }
                break;
        }
        return handled;
    }

    /**
     * Clears what a pull left on the top bar.
     */
    public void resetProgressBar() {
        m_PullFraction = 0;
        invalidate();
    }

    /**
     * Runs the top bar until stopProgressBar, whatever the refresh state.
     */
    public void startProgressBar() {
        if (m_ProgressStart == 0) {
            m_ProgressStart = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stopProgressBar() {
        m_ProgressStart = 0;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int width = getWidth();
        if (m_ProgressStart != 0) {
            // Each colour in turn sweeps from left to right over the one before it.
            long elapsed = SystemClock.uptimeMillis() - m_ProgressStart;
            int turn = (int) (elapsed / SWEEP_MS);
            m_Paint.setColor(m_Colors[(turn + m_Colors.length - 1) % m_Colors.length]);
            canvas.drawRect(0, 0, width, m_BarHeight, m_Paint);
            m_Paint.setColor(m_Colors[turn % m_Colors.length]);
            canvas.drawRect(0, 0, width * (elapsed % SWEEP_MS) / (float) SWEEP_MS, m_BarHeight, m_Paint);
            postInvalidateOnAnimation();
        } else if (m_PullFraction > 0) {
            // Grows from the middle as the pull nears the threshold.
            float half = width * m_PullFraction / 2;
            m_Paint.setColor(m_Colors[0]);
            canvas.drawRect(width / 2f - half, 0, width / 2f + half, m_BarHeight, m_Paint);
        }
    }
}

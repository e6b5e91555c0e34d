/*
 * Stand-in for dinuscxj's RecyclerRefreshLayout: a pull-to-refresh container of one list. Pulling
 * the list down while it is at its top (it cannot scroll up) beyond the refresh view's height (at
 * least 64dp), then releasing, shows the refresh view and calls OnRefreshListener.onRefresh.
 * setRefreshing(false) hides the refresh view again. No animations: offsets change at once.
 */
package com.dinuscxj.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the list (its child from the layout) and the refresh view set by setRefreshView.
 */
public class RecyclerRefreshLayout extends ViewGroup {

    /** Pulled distance per finger distance. */
    private static final float DRAG_RATE = 0.5f;
    private static final int MIN_REFRESH_DISTANCE_DP = 64;

    /**
     * Called when a pull is released beyond the refresh distance.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Where the refresh view goes: PINNED, the one style the stand-in has, stays at the top while
     * the list slides down.
     */
    public enum RefreshStyle {
        PINNED
    }

    private final int touchSlop;
    private final int minRefreshDistance;

    private View target;
    private View refreshView;
    private OnRefreshListener onRefreshListener;

    private boolean refreshing;
    private boolean dragging;
    private float initialDownY;
    private float initialMotionY;
    /** Current pull, in pixels. */
    private int offset;

    public RecyclerRefreshLayout(Context context) {
        this(context, null);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minRefreshDistance = (int) (MIN_REFRESH_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /**
     * The style is ignored here; in the library it decides how the list and the refresh view move
     * during a pull.
     */
    public void setRefreshStyle(RefreshStyle refreshStyle) {
    }

    /**
     * Replaces the refresh view. If it implements IRefreshStatus it is told the pull progress and
     * the refreshing state.
     */
    public void setRefreshView(View view, ViewGroup.LayoutParams layoutParams) {
        if (refreshView != null) {
            removeView(refreshView);
        }
        refreshView = view;
        if (view == null) {
            return;
        }
        view.setVisibility(refreshing ? VISIBLE : INVISIBLE);
        addView(view, layoutParams);
        if (view instanceof IRefreshStatus) {
            if (refreshing) {
                ((IRefreshStatus) view).refreshing();
            } else {
                ((IRefreshStatus) view).reset();
            }
        }
    }

    /**
     * Shows (true) or hides (false) the refresh view. Does not call the OnRefreshListener.
     */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        dragging = false;
        if (refreshing) {
            setOffset(refreshDistance());
            if (refreshView instanceof IRefreshStatus) {
                ((IRefreshStatus) refreshView).refreshing();
            }
        } else {
            setOffset(0);
            if (refreshView instanceof IRefreshStatus) {
                ((IRefreshStatus) refreshView).reset();
            }
        }
    }

    private int refreshDistance() {
        int h = refreshView != null ? refreshView.getMeasuredHeight() : 0;
        return Math.max(h, minRefreshDistance);
    }

    private void setOffset(int newOffset) {
        offset = newOffset;
        if (refreshView != null) {
            refreshView.setVisibility(offset > 0 || refreshing ? VISIBLE : INVISIBLE);
        }
        requestLayout();
        invalidate();
    }

    private View target() {
        if (target == null || target.getParent() != this) {
            target = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != refreshView) {
                    target = child;
                    break;
                }
            }
        }
        return target;
    }

    private boolean canChildScrollUp() {
        View t = target();
        return t != null && t.canScrollVertically(-1);
    }

    // ----- layout -----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View t = target();
        if (t != null) {
            t.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
        if (refreshView != null) {
            measureChild(refreshView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        View list = target();
        if (list != null) {
            int top = getPaddingTop() + offset;
            list.layout(getPaddingLeft(), top, getPaddingLeft() + list.getMeasuredWidth(), top + list.getMeasuredHeight());
        }
        if (refreshView != null) {
            int w = refreshView.getMeasuredWidth();
            int h = refreshView.getMeasuredHeight();
            int left = (width - w) / 2;
            int top = getPaddingTop() + Math.max(0, (refreshDistance() - h) / 2);
            refreshView.layout(left, top, left + w, top + h);
        }
    }

    // ----- touch -----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || (!dragging && canChildScrollUp())) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                initialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || (!dragging && canChildScrollUp())) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                initialDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY());
                if (dragging) {
                    int pulled = (int) ((ev.getY() - initialMotionY) * DRAG_RATE);
                    int max = refreshDistance() * 2;
                    setOffset(Math.max(0, Math.min(max, pulled)));
                    if (refreshView instanceof IRefreshStatus) {
                        ((IRefreshStatus) refreshView).pullProgress(offset, offset / (float) refreshDistance());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (offset >= refreshDistance()) {
                        setRefreshing(true);
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        }
                    } else {
                        cancelPull();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                cancelPull();
                return true;
            default:
                return true;
        }
    }

    private void startDragIfPulled(float y) {
        if (!dragging && y - initialDownY > touchSlop) {
            dragging = true;
            initialMotionY = initialDownY + touchSlop;
        }
    }

    private void cancelPull() {
        setOffset(0);
        if (refreshView instanceof IRefreshStatus) {
            ((IRefreshStatus) refreshView).reset();
        }
    }
}

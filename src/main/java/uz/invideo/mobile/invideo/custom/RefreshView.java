/*
 * Draws one stroked arc whose sweep and start angle the pull-to-refresh layout drives through
 * IRefreshStatus. pullProgress sets both from the pull. refreshing fixes the sweep and starts a
 * spin runnable that reposts itself each frame and turns the arc by elapsed uptime. reset stops
 * the runnable and clears the arc. Detaching stops the loop while the refreshing flag stays set,
 * and attaching restarts it.
 */
package uz.invideo.mobile.invideo.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dinuscxj.refresh.IRefreshStatus;

import uz.invideo.mobile.invideo.R;

/**
 * Refresh indicator of the camera list's RecyclerRefreshLayout: an arc that grows and turns as the
 * list is pulled, and spins while refreshing.
 */
public class RefreshView extends View implements IRefreshStatus {

    /**
     * Largest sweep while pulling, reached at progress 1 or more.
     */
    private static final float MAX_SWEEP = 300f;
    private static final float REFRESH_SWEEP = 270f;
    /** Degrees per second while spinning. */
    private static final float SPIN_SPEED = 360f;
    /**
     * Delay between spin frames, about 60 per second.
     */
    private static final long FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private float sweep;
    private float rotation;
    private boolean refreshing;
    /**
     * Uptime of the last spin step. Elapsed time, not frame count, sets each turn, so late frames
     * don't slow the spin.
     */
    private long lastFrame;

    private final Runnable spin = new Runnable() {
        @Override
        public void run() {
            if (!refreshing) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // At 360 degrees a second, a 16 ms step adds 5.76 degrees. The modulo keeps rotation
            // below 360.
            rotation = (rotation + SPIN_SPEED * (now - lastFrame) / 1000f) % 360f;
            lastFrame = now;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public RefreshView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * density);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    @Override
    public void reset() {
        stopSpinning();
        sweep = 0;
        rotation = 0;
        invalidate();
    }

    @Override
    public void refreshing() {
        sweep = REFRESH_SWEEP;
        // Repeated calls while spinning only set the sweep. removeCallbacks before post keeps a
        // single spin loop queued.
        if (!refreshing) {
            refreshing = true;
            lastFrame = SystemClock.uptimeMillis();
            removeCallbacks(spin);
            post(spin);
        }
        invalidate();
    }

    @Override
    public void pullProgress(float pullDistance, float pullProgress) {
        // Only the sweep is clamped; rotation follows the raw progress. At 0.5 the sweep is 150
        // and rotation 90. At 1.5 the sweep stays 300 and rotation reaches 270.
        float progress = Math.max(0f, Math.min(1f, pullProgress));
        sweep = MAX_SWEEP * progress;
        rotation = 180f * pullProgress;
        invalidate();
    }

    private void stopSpinning() {
        refreshing = false;
        removeCallbacks(spin);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (refreshing) {
            // Reset so the time spent detached isn't added as one jump.
            lastFrame = SystemClock.uptimeMillis();
            removeCallbacks(spin);
            post(spin);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop without clearing refreshing, so onAttachedToWindow can restart it.
        removeCallbacks(spin);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn after reset or at zero pull.
        if (sweep <= 0) {
            return;
        }
        // The arc takes 60% of the view, centred.
        float size = Math.min(getWidth(), getHeight()) * 0.6f;
        // In a 100 by 80 view the box is 48 square with its corner at 26,16.
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        arcBounds.set(left, top, left + size, top + size);
        // Canvas angles start at three o'clock, so minus 90 puts the arc's start at twelve o'clock
        // when rotation is 0.
        canvas.drawArc(arcBounds, rotation - 90f, sweep, false, paint);
    }
}

/*
 * Shows and hides a panel by animating its vertical translation on the main thread. open and close
 * share one pending slide-up runnable and one current animator. open cancels both first, so an
 * open always wins over an earlier close. The slide-down waits for a pre-draw pass so the panel's
 * height is known. After the slide-up ends, translation is reset so the next open starts from
 * zero.
 */
package uz.invideo.mobile.invideo.custom.balance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A panel laid over the toolbar. open() makes it visible at once and slides it down from above;
 * close() leaves what it shows on screen for {@link #SHOW_TIME_MS}, then slides it up and hides it
 * (GONE once the slide ends). Built with {@link BalanceMenuBuilder}.
 */
public class BalanceMenu {

    /** How long a closing panel stays on screen before it slides up. */
    public static final long SHOW_TIME_MS = 3000;

    private final View mView;
    private final long mDuration;
    /**
     * Main-looper handler, so the delayed slide-up runs on the UI thread whichever thread calls
     * close.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The slide that is running or last ran; stop cancels it and sets this to null.
     */
    private ObjectAnimator mAnimator;

    private final Runnable mSlideUp = new Runnable() {
        @Override
        public void run() {
            // Starts from the current translation, so a panel caught mid slide-down goes up from
            // where it is. Minus the height places it just above its own spot.
            mAnimator = ObjectAnimator.ofFloat(mView, View.TRANSLATION_Y, mView.getTranslationY(), -mView.getHeight());
            mAnimator.setDuration(mDuration);
            mAnimator.addListener(new AnimatorListenerAdapter() {
                // Android's animator calls onAnimationEnd after a cancel too. This flag keeps a
                // cancelled slide-up from hiding a panel that open has just shown again.
                private boolean canceled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    canceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!canceled) {
                        mView.setVisibility(View.GONE);
                        mView.setTranslationY(0);
                    }
                }
            });
            mAnimator.start();
        }
    };

    private BalanceMenu(BalanceMenuBuilder builder) {
        this.mView = builder.view;
        // System short animation time, used for both slides.
        this.mDuration = builder.context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView.setVisibility(builder.closedOnStart ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the panel at once; if it was hidden it slides down from above its place once its
     * height is known. A pending close is dropped.
     */
    public void open() {
        // Also cancels a running slide, so only the steps below set the panel's translation and
        // visibility.
        stop();
        if (mView.getVisibility() == View.VISIBLE) {
            // Already visible: put it straight back in place, undoing a slide-up that was cut
            // short.
            mView.setTranslationY(0);
            return;
        }
        mView.setVisibility(View.VISIBLE);
        mView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once, so the slide runs only on the first draw after this open.
                mView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Skips the slide if the panel was hidden again, or another slide was set, before
                // this draw.
                if (mView.getVisibility() == View.VISIBLE && mAnimator == null) {
                    mAnimator = ObjectAnimator.ofFloat(mView, View.TRANSLATION_Y, -mView.getHeight(), 0);
                    mAnimator.setDuration(mDuration);
                    mAnimator.start();
                }
                // True lets this frame draw.
                return true;
            }
        });
    }

    /**
     * Hides the panel after {@link #SHOW_TIME_MS}, sliding it up. Nothing happens if it is
     * already hidden.
     */
    public void close() {
        if (mView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Calling close again restarts the 3-second wait instead of queueing a second slide.
        mHandler.removeCallbacks(mSlideUp);
        mHandler.postDelayed(mSlideUp, SHOW_TIME_MS);
    }

    private void stop() {
        mHandler.removeCallbacks(mSlideUp);
        if (mAnimator != null) {
            ObjectAnimator animator = mAnimator;
            // Cleared before cancel, so mAnimator is already null when the cancel callbacks run.
            mAnimator = null;
            animator.cancel();
        }
    }

    /**
     * Builds a {@link BalanceMenu} over the given panel view.
     */
    public static class BalanceMenuBuilder {
        private final Context context;
        private final View view;
        private boolean closedOnStart;

        public BalanceMenuBuilder(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        /**
         * Whether the panel starts hidden.
         */
        public BalanceMenuBuilder setClosedOnStart(boolean closedOnStart) {
            this.closedOnStart = closedOnStart;
            return this;
        }

        public BalanceMenu build() {
            return new BalanceMenu(this);
        }
    }
}

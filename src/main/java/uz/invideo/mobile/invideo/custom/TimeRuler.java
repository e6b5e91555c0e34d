/*
 * Draws a horizontally scrollable day timeline in four stacked bands: a thumb strip, a grid field,
 * a footer of clock labels, plus overlays for alert zones, a selected range and the indicator.
 * Gesture callbacks only set flags and positions and then call invalidate. onDraw renders from
 * that state and, when isNeedToSend is set, reports the change to ITimeSeekerListener and clears
 * the one-shot flags. So a gesture's effect reaches the listener only on the next draw.
 * mFieldOffset and mTextX hold how far the timeline is scrolled.
 */
package uz.invideo.mobile.invideo.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.api.pojo.Alert;
import uz.invideo.mobile.invideo.api.pojo.AlertList;

/**
 * A scrollable 24-hour time line. Positions are seconds of day (0..86400) mapped onto mTimeWidth
 * pixels. A background thread ticks once per second and the playback indicator advances on the UI
 * thread; the listener is told about seeks, ranges, alerts and speed taps.
 */
public class TimeRuler extends View {
    /**
     * Left and right x and baseline of the date label from the last draw that showed it;
     * drawAlertControls places the alert icons and arrows around these values.
     */
    private int timeLabelStart;
    private int timeLabelEnd;
    private int timeLabelY;

    /**
     * MAX is the number of seconds in a day (86400) and is the divisor or factor in every
     * pixel-to-time conversion; MAX_RESOLUTION is one hour in seconds and is used to turn hours
     * into seconds.
     */
    public static int MIN = 0;
    public static int MAX = 24 * 60 * 60;
    public static int MAX_RESOLUTION = 60 * 60;

    /**
     * Grid line spacing in pixels in each direction; GRIND_SIZE is each line's thickness.
     */
    public static double GRIND_WIDTH = 35;
    public static double GRIND_HEIGHT = 35;
    public static int GRIND_SIZE = 2;
    public static int THUMB_HEIGHT = 50;
    public static int FOOTER_HEIGHT = 70;
    public static int MAX_VISIBLE_ITEMS = 8;

    private int mMinTime = MIN;
    private int mMaxTime = MAX;
    private int mStep = 1;
    /**
     * Seconds of day under the indicator. It is derived from mIndicatorX in setIndicatorTime, or
     * from a timestamp in setStartTime, truncated to whole seconds.
     */
    private int mCurrentTime;
    /**
     * Seconds between adjacent footer labels; the default 1800 gives 86400 / 1800 = 48 labels over
     * the day.
     */
    private int mScaleResolution = 1800;
    private int mMaxItems = MAX / mScaleResolution;
    /**
     * Indicator position in whole-timeline pixels, not screen pixels; the on-screen x is
     * mIndicatorX - mFieldOffset. mIndicatorY is the bottom of the indicator bar, reset on each
     * draw.
     */
    private float mIndicatorX, mIndicatorY;
    /**
     * Scroll offset used when placing labels, alert zones and the range zone; every write in this
     * class sets it together with mFieldOffset to the same value.
     */
    private float mTextX;
    private int mTimeLineWidth;
    /**
     * Pixels of timeline scrolled past the left edge; a screen x plus this gives a timeline x.
     */
    private float mFieldOffset;
    /**
     * Full pixel width of the 24-hour timeline as computed by calculateTime.
     */
    private float mTimeWidth;
    private RectF mIndicatorRect = new RectF();
    private int mIndicatorWidth = 4;

    private Context mContext;
    private Paint mTimeLinePaint;
    private Paint mGridPaint;
    private Paint mTextPaint;
    private Paint mFooterPaint;
    private Paint mIndicatorPaint;
    private Paint mIndicatorOutterCircle;
    private Paint mIndicatorInnerCircle;
    private Paint mThumbPaint;
    private Paint mAlertPaint;
    private Paint mRangePaint;

    private boolean mEnabled = true;
    private boolean isIndicatorSelect;
    /**
     * One-shot flag: set by gestures, alert navigation and alert-zone detection, consumed and
     * cleared by the report block at the end of onDraw.
     */
    private boolean isNeedToSend;
    /**
     * True during a drag and for 2 s after the finger lifts, when mHandler clears it. While it is
     * set, ticks do not move the indicator and live mode does not re-place the viewport.
     */
    private boolean isScroll;
    /**
     * Set by onShowPress and cleared once onDraw reports the range, or on release when the drag
     * did not go right of its start.
     */
    private boolean isRangeSelect;
    /**
     * Once a range is reported, the viewport stays where the user left it and the range zone stays
     * drawn. A tap or release outside the range turns this off.
     */
    private boolean isCustomViewport;

    private RectF mTimeLineRect = new RectF();
    private RectF mGridRect = new RectF();
    private GestureDetector mGestureDetector;
    private float mTextSize = 36;
    private Rect mTextRect = new Rect();
    private RectF mFooterRect = new RectF();

    private RectF mThumbRect = new RectF();
    private ITimeSeekerListener mListener;
    private String[] mTimes;

    /**
     * Date of the last setStartTime, shown in the thumb strip outside live mode. drawTimeThumb
     * creates one for the current time if none was set.
     */
    private Calendar mCalendar;

    /**
     * Index into alertsData's list. It is set past the end by setAlertsData so the first zone the
     * indicator enters counts as a new selection.
     */
    private int selectedAlertIndex = -1;
    /**
     * One-shot: makes onDraw report onAlertSelect instead of onTimeTick.
     */
    private boolean isAlertSelect = false;
    /**
     * Enables playNextAlert and stops onScroll from dragging the indicator.
     */
    private boolean isAlertsAutoPlay = false;

    private RectF mAlertRect = new RectF();
    private AlertList alertsData;
    private boolean hasAlerts;
    private RectF mRangeZone = new RectF();
    private boolean isPlaybackEnable = false;

    /**
     * Speed multiplier shown as the speed label and applied by the tick thread to how far the
     * indicator moves each second.
     */
    private float mCurrentPlayback = 1.0f;
    private boolean isPlaybackChange = false;

    /**
     * Message 0 is sent 2000 ms after each ACTION_UP to end the scroll hold. onScroll removes
     * pending messages, so a new drag inside that window keeps isScroll set.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            isScroll = false;
            return false;
        }
    });
    private TimeThread thread;
    private boolean isLive;
    /**
     * Smallest and largest alert percent in the current list; percentDiff is a quarter of their
     * span, so setAlertColor can split it into four colour bands.
     */
    private float minZonePercent = 100;
    private float maxZonePercent = 0;
    private float percentDiff = 0;
    /**
     * Range start as a timeline pixel and as seconds, and the range end in seconds, which follows
     * the finger during the drag.
     */
    private float rangeStartX = 0;
    private int rangeStartTime = 0;
    private float rangeEndTime = 0;
    /**
     * Tap areas around the alert arrows, rebuilt on each draw that has alerts; onSingleTapUp tests
     * them.
     */
    private RectF rightArrowBound;
    private RectF leftArrowBound;

    public TimeRuler(Context context) {
        super(context);
        init(context, null);
    }

    public TimeRuler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setOnTimeSeekerListener(ITimeSeekerListener listener) {
        mListener = listener;
    }

    /**
     * Builds the paints and gesture detector, computes the timeline width, then starts the ticking
     * thread. The thread keeps running until onDestroy cancels it.
     */
    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
        mTimeLinePaint = new Paint();
        mTimeLinePaint.setColor(ContextCompat.getColor(context, R.color.colorWhite));
        mTimeLinePaint.setAntiAlias(true);
        mTimeLinePaint.setStyle(Paint.Style.FILL);
        mGridPaint = new Paint();
        mGridPaint.setColor(ContextCompat.getColor(context, R.color.color_grid));
        mGridPaint.setAntiAlias(true);
        mGridPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.colorWhite));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(mTextSize);

        mFooterPaint = new Paint();
        mFooterPaint.setColor(ContextCompat.getColor(context, R.color.color_footer));
        mFooterPaint.setAntiAlias(true);
        mFooterPaint.setStyle(Paint.Style.FILL);

        mIndicatorPaint = new Paint();
        mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.color_indicator));
        mIndicatorPaint.setAntiAlias(true);
        mIndicatorPaint.setStyle(Paint.Style.FILL);

        mIndicatorOutterCircle = new Paint();
        mIndicatorOutterCircle.setColor(ContextCompat.getColor(context, R.color.color_indicator));
        mIndicatorOutterCircle.setAntiAlias(true);
        mIndicatorOutterCircle.setStyle(Paint.Style.FILL);

        mIndicatorInnerCircle = new Paint();
        mIndicatorInnerCircle.setColor(ContextCompat.getColor(context, R.color.colorWhite));
        mIndicatorInnerCircle.setAntiAlias(true);
        mIndicatorInnerCircle.setStyle(Paint.Style.FILL);

        mThumbPaint = new Paint();
        mThumbPaint.setColor(ContextCompat.getColor(context, R.color.color_footer));
        mThumbPaint.setAntiAlias(true);
        mThumbPaint.setStyle(Paint.Style.FILL);

        mAlertPaint = new Paint();
        mAlertPaint.setColor(ContextCompat.getColor(context, R.color.Red_500));
        mAlertPaint.setAntiAlias(true);
        mAlertPaint.setStyle(Paint.Style.FILL);

        mRangePaint = new Paint();
        mRangePaint.setColor(ContextCompat.getColor(context, R.color.Yellow_500_Trans));
        mRangePaint.setAntiAlias(true);
        mRangePaint.setStyle(Paint.Style.FILL);

        // Must come after mTextPaint gets its text size, because the width is the sum of measured
        // label widths.
        calculateTime();
        thread = new TimeThread();
        thread.start();
    }

    /**
     * Going live drops any kept range and viewport. Then width and offset are recomputed, which in
     * live mode places the indicator 80 px from the right edge instead of centring it.
     */
    public void setLive(boolean live) {
        isLive = live;
        if (isLive) {
            isCustomViewport = false;
            resetRangeZone();
        }
        calculateTime();
        calculateViewport(isRangeSelect);
        invalidate();
    }

    public void enableAlertsAutoPlay(boolean isAutoPlay) {
        isAlertsAutoPlay = isAutoPlay;
    }

    /**
     * Steps forward only outside live mode with autoplay on, and stops at the last alert. When
     * both conditions hold, alertsData must be set, since its list is read.
     */
    public void playNextAlert() {
        if (!isLive && isAlertsAutoPlay) {
            if (selectedAlertIndex < alertsData.getAlerts().size() - 1) {
                selectedAlertIndex++;
                gotoAlert(selectedAlertIndex);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Bands split the height into quarters: with a height of 200, the thumb strip is 0-50, the
     * grid field 50-150 and the footer 150-200, and the indicator bar ends at 150. Drawing order
     * matters: the thumb sets the date-label bounds used by the alert arrows, and drawAlertsZones
     * may raise the alert flags read by the report block below.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int timeField = getMeasuredHeight() / 2;
        int thumbHeight = timeField / 2;
        int timeLabelHeight = timeField / 2;
        mIndicatorY = getMeasuredHeight() - timeLabelHeight;
        mTimeLineWidth = getMeasuredWidth();
        int timesWidth = getMeasuredWidth();
        int timesHeight = getMeasuredHeight();

        // The returned value is just the field height, so the footer starts right below the field.
        int horLines = drawTimeField(canvas, timesWidth, timeField, thumbHeight);

        mFooterRect.set(0, horLines + thumbHeight, timesWidth, timesHeight);
        canvas.drawRect(mFooterRect, mFooterPaint);

        if (hasAlerts) {
            drawAlertsZones(canvas, thumbHeight, timeField);
        }

        drawText(canvas, timeField + thumbHeight, timeLabelHeight);
        drawTimeThumb(canvas, thumbHeight);

        if (hasAlerts) {
            drawAlertControls(canvas, thumbHeight);
        }

        if (!isLive && !isRangeSelect) {
            drawSpeedLabelInThumb(canvas, thumbHeight);
        }

        if (isRangeSelect || isCustomViewport) {
            drawRangeZone(canvas, thumbHeight, timeField, getMeasuredHeight());
        }

        // drawIndicator rebuilds mIndicatorX from mCurrentTime. setIndicatorTime converts it back,
        // truncating to whole seconds, and in live mode re-places the viewport.
        drawIndicator(canvas, thumbHeight);
        setIndicatorTime();

        // Runs once per flagged change. It reports a speed-label tap first, then either the
        // finished range or a plain time tick, then the alert state.
        if (mListener != null && isNeedToSend) {
            if (isPlaybackChange) {
                mListener.onPlaybackSpeedClick(mCurrentPlayback);
            }
            if (isRangeSelect) {
                // Keeps the viewport on the range and moves the indicator and the tick thread's
                // offset to the range start, so playback continues from there.
                isCustomViewport = true;
                // The third argument is the duration: a range from 3600 to 7200 reports 3600.
                mListener.onRangeSelected(rangeStartTime, (int) rangeEndTime, (int) rangeEndTime - rangeStartTime);
                mIndicatorX = rangeStartX;
                if (thread != null) {
                    thread.setNewStartTime(mIndicatorX);
                }
                setIndicatorTime();
                isRangeSelect = false;
            } else if (!isAlertSelect) {
                mListener.onTimeTick(getHumanReadiableTime(mCurrentTime, false), mCurrentTime);
            }
            if (hasAlerts) {
                if (isAlertSelect) {
                    mListener.onAlertSelect(selectedAlertIndex);
                }
            } else {
                mListener.onAlertSelect(-1);
            }
            isPlaybackChange = false;
            isNeedToSend = false;
            isAlertSelect = false;
        }
    }

    //Draw Time Field with color GRID & Size
    private int drawTimeField(Canvas canvas, int timesWidth, int timesHeight, int offsetY) {
        double numOfVerLines = Math.floor(timesWidth / GRIND_WIDTH) + 4;
        double numOfHorLines = timesHeight / GRIND_HEIGHT;
        for (int i = 0; i < numOfVerLines; i++) {
            int k = (int) (i * GRIND_WIDTH);
            mGridRect.set(k, offsetY, k + GRIND_SIZE, timesHeight + offsetY);
            canvas.drawRect(mGridRect, mGridPaint);
        }

        for (int i = 0; i < numOfHorLines; i++) {
            int k = (int) (i * GRIND_HEIGHT);
            mGridRect.set(0, k + offsetY, timesWidth, k + offsetY + GRIND_SIZE);
            canvas.drawRect(mGridRect, mGridPaint);
        }
        return timesHeight;
    }

    /**
     * Fills the whole top strip. While the indicator is being dragged, a 150 px box centred on it
     * shows the dragged time. Otherwise, unless a range is being picked, the centred date label is
     * drawn and its bounds are stored.
     */
    private void drawTimeThumb(Canvas canvas, int thumbHeight) {
        int thumbWidth = 150;
        int offsetThumb = thumbHeight;
        mThumbRect.set(0, 0, getMeasuredWidth(), thumbHeight);
        canvas.drawRect(mThumbRect, mThumbPaint);
        if (isIndicatorSelect) {
            int x1 = (int) (mIndicatorX - mFieldOffset - thumbWidth / 2);
            mThumbRect.set(x1, 0, x1 + thumbWidth, offsetThumb);
            canvas.drawRect(mThumbRect, mThumbPaint);
            String currentTime = getHumanReadiableTime(mCurrentTime, false);
            mTextPaint.getTextBounds(currentTime, 0, currentTime.length(), mTextRect);
            int width = (int) mTextPaint.measureText(currentTime);
            int timeH = offsetThumb / 2 + mTextRect.height() / 2;
            int timeX = (int) (mIndicatorX - mFieldOffset - width / 2);
            canvas.drawText(currentTime, timeX, timeH, mTextPaint);
        } else {
            if (!isRangeSelect) {
                if (mCalendar == null) {
                    mCalendar = Calendar.getInstance();
                }
                SimpleDateFormat sdf = null;
                // The day's name, day and month are shown only when the stored date is not today;
                // today's date gets the localized today text instead.
                if (!DateUtils.isToday(mCalendar.getTimeInMillis())) {
                    sdf = new SimpleDateFormat("EEE, d MMM, HH:mm", Locale.getDefault());
                } else {
                    sdf = new SimpleDateFormat("'" + getResources().getString(R.string.today_text) + "', HH:mm", Locale.getDefault());
                }
                String dateTime;
                // Live mode shows the wall clock, not the stored start date.
                if (!isLive) {
                    dateTime = sdf.format(mCalendar.getTime());
                } else {
                    dateTime = sdf.format(System.currentTimeMillis());
                }
                mTextPaint.getTextBounds(dateTime, 0, dateTime.length(), mTextRect);
                int x = (int) (getMeasuredWidth() / 2 - mTextPaint.measureText(dateTime) / 2);
                // Baseline at half the strip plus half the text height centres the text
                // vertically.
                float y = offsetThumb / 2 + mTextRect.height() / 2;
                canvas.drawText(dateTime, x, y, mTextPaint);

                timeLabelStart = x;
                timeLabelEnd = (int)mTextPaint.measureText(dateTime) + x;
                timeLabelY = (int) y;
            }
        }
    }

    public void setPlaybackEnable(boolean enable) {
        isPlaybackEnable = enable;
    }

    /**
     * Right-aligns the speed label 10 px from the edge and records its tap area from the label
     * start to the right edge over the strip's height. The "%.02fx" pattern shows 1.0 as 1.00x,
     * using the locale's decimal separator.
     */
    private void drawSpeedLabelInThumb(Canvas canvas, int thumbHeight) {
        if (isPlaybackEnable) {
            String labelSpeed = String.format(Locale.getDefault(), "%.02fx", mCurrentPlayback);
            float dateWidth = mTextPaint.measureText(labelSpeed);
            int x = (int) (getMeasuredWidth() - dateWidth) - 10;
            // mTextRect still holds the bounds from the last getTextBounds call, the date label
            // drawn just before.
            int timeH = thumbHeight / 2 + mTextRect.height() / 2;
            canvas.drawText(labelSpeed, x, timeH, mTextPaint);
            playbackRect = new RectF(x, 0, getMeasuredWidth(), thumbHeight);
        }
    }

    private RectF playbackRect;

    /**
     * The thread picks up the new speed on its next tick; the label changes at the next draw.
     */
    public void setPlaybackSpeed(float speed) {
        mCurrentPlayback = speed;
        thread.changeSpeed(speed);

    }

    /**
     * Screen x is mTimeWidth * mCurrentTime / MAX - mFieldOffset. For a 6480 px timeline at noon
     * (43200 s) that is 3240, and with an offset of 2700 it lands at 540. Two circles, the inner
     * one 5 px smaller, form a ring centred in the field.
     */
    private void drawIndicator(Canvas canvas, int thumbHeight) {
        mIndicatorX = (mTimeWidth) * mCurrentTime / MAX;
        float offset = (mTimeWidth) * mCurrentTime / MAX - mFieldOffset;
        mIndicatorRect.set(offset, thumbHeight, mIndicatorWidth + offset, mIndicatorY);
        canvas.drawRect(mIndicatorRect, mIndicatorPaint);
        canvas.drawCircle((mIndicatorWidth / 2) + offset, (mIndicatorY + thumbHeight) / 2F, thumbHeight / 3, mIndicatorOutterCircle);
        canvas.drawCircle((mIndicatorWidth / 2) + offset, (mIndicatorY + thumbHeight) / 2F, thumbHeight / 3 - 5, mIndicatorInnerCircle);
    }

    /**
     * Width is labels-per-day times (label width + 45). At 1800 s per label with labels measuring
     * 90 px, that is 48 × 135 = 6480 px. This must be rerun whenever the resolution or text size
     * changes. drawText places label i at (width + 45) * i, which matches this total when all
     * labels measure the same.
     */
    private void calculateTime() {
        int viewportItems = MAX / mScaleResolution;
        mTimeWidth = 0;
        int n = 0;
        for (int i = 0; i < viewportItems; i++) {
            String tmp = getHumanReadiableTime(n, false);
            mTimeWidth += mTextPaint.measureText(tmp) + 45;
            n += mScaleResolution;
        }
    }

    /**
     * Recomputes the indicator pixel from mCurrentTime and syncs the tick thread to it, then
     * chooses the scroll offset. Outside live mode the indicator is centred, with the offset
     * clamped to 0..availableWidth. In live mode it sits 80 px from the right edge. In a kept
     * custom viewport the offset changes only when isAlignCustom asks for unclamped centring.
     */
    private void calculateViewport(boolean isAlignCustom) {
        // The largest offset, at which the timeline's end meets the right edge: 6480 - 1080 = 5400
        // for a 1080 px view.
        double availableWidth = Math.floor(Math.abs(mTimeWidth)) - getMeasuredWidth();
        mIndicatorX = mTimeWidth * mCurrentTime / MAX;
        if (thread != null) {
            thread.setNewStartTime(mIndicatorX);
        }
        if (!isCustomViewport) {
            if (!isLive) {
                if (mIndicatorX - getMeasuredWidth() / 2 < 0) {
                    mFieldOffset = 0;
                    mTextX = 0;
                } else if (mIndicatorX - getMeasuredWidth() / 2 >= availableWidth) {
                    mFieldOffset = (float) availableWidth;
                    mTextX = (float) availableWidth;
                } else {
                    // Example: indicator at 3000 in a 1080 px view gives offset 3000 - 540 = 2460.
                    mFieldOffset = mIndicatorX - getMeasuredWidth() / 2;
                    mTextX = mIndicatorX - getMeasuredWidth() / 2;
                }
            } else {
                if (mIndicatorX - (getMeasuredWidth() - 80) < 0) {
                    mFieldOffset = 0;
                    mTextX = 0;
                } else if (mIndicatorX - getMeasuredWidth() / 2 >= availableWidth) {
                    mFieldOffset = (float) availableWidth;
                    mTextX = (float) availableWidth;
                } else {
                    mFieldOffset = mIndicatorX - (getMeasuredWidth() - 80);
                    mTextX = mIndicatorX - (getMeasuredWidth() - 80);
                }
            }
        } else {
            if (isAlignCustom) {
                mFieldOffset = mIndicatorX - getMeasuredWidth() / 2;
                mTextX = mIndicatorX - getMeasuredWidth() / 2;
            }
        }
    }

    /**
     * Draws only the labels near the visible window: width / 120 + 2 of them, so 11 for a 1080 px
     * view. The scroll offset is turned into seconds, rounded up to a label index, and drawing
     * starts one label earlier so a partly visible label is drawn. With offset 2460, width 6480
     * and resolution 1800: 86400 × 2460 / 6360 ≈ 33419 s, then ceil(18.57) = 19, and the first
     * label is index 18 (09:00). At 90 px per label, that lands at x = 2430 - 2460 = -30.
     */
    private void drawText(Canvas canvas, int offset, int mTimeH) {

        int viewportItems = getMeasuredWidth() / 120 + 2;
        float leftOffset = mTextX;
        double availableLeft = MAX * leftOffset / (mTimeWidth - 120);
        int coeff = (int) Math.ceil(availableLeft / mScaleResolution);
        int m = coeff * mScaleResolution;
        int n = m == 0 ? 0 : m - mScaleResolution;
        int startIndex = m == 0 ? 0 : m / mScaleResolution - 1;
        for (int i = startIndex; i < startIndex + viewportItems; i++) {
            String tmp = getHumanReadiableTime(n, false);
            mTextPaint.getTextBounds(tmp, 0, tmp.length(), mTextRect);
            int width = (int) mTextPaint.measureText(tmp);
            // Baseline at the footer's vertical middle plus half the text height.
            float timeH = mTimeH / 2 + offset + mTextRect.height() / 2;
            float timeX = (width + 45) * i - leftOffset;
            canvas.drawText(tmp, timeX, timeH, mTextPaint);
            n += mScaleResolution;
        }
    }

    /**
     * Alert times are epoch milliseconds. Each is measured in seconds from local midnight of the
     * first alert's start date, then mapped to timeline pixels, so an alert at 10:30 gives 37800
     * s, which is 2835 px on a 6480 px timeline. Zones are drawn only within 240 px of the visible
     * window. The method also selects, as a side effect, the zone that contains the indicator.
     */
    private void drawAlertsZones(Canvas canvas, int thumbH, int timesH) {
        Calendar alertTimeRef = Calendar.getInstance();
        alertTimeRef.setTimeInMillis(alertsData.getAlerts().get(0).getStart_time());
        alertTimeRef.set(Calendar.HOUR_OF_DAY, 0);
        alertTimeRef.set(Calendar.MINUTE, 0);
        alertTimeRef.set(Calendar.SECOND, 0);
        int i = 0;
        for (Alert alert : alertsData.getAlerts()) {
            long start = (alert.getStart_time() / 1000) - (alertTimeRef.getTimeInMillis() / 1000);
            long end = (alert.getEnd_time() / 1000) - (alertTimeRef.getTimeInMillis() / 1000);
            float offsetStart = (mTimeWidth) * start / MAX;
            float offsetEnd = (mTimeWidth) * end / MAX;
            if (offsetStart - mTextX >= (-240) && offsetStart - mTextX <= getMeasuredWidth() + 240) {
                mAlertRect.set(offsetStart - mTextX, thumbH, offsetEnd - mTextX, timesH + thumbH);
                setAlertColor(mAlertPaint, alert);
                canvas.drawRect(mAlertRect, mAlertPaint);
            }
            // Entering a zone other than the selected one flags a report, so the listener hears
            // about each alert once as the indicator passes into it.
            if (mIndicatorX >= offsetStart && mIndicatorX <= offsetEnd) {
                if (selectedAlertIndex != i) {
                    isNeedToSend = true;
                    isAlertSelect = true;
                    selectedAlertIndex = i;
                }
            }
            i++;
        }
    }

    /**
     * Decodes the arrow and alert-icon resources on each draw and scales the icon to 36 px. Icons
     * go 76 px left of and 40 px right of the date label, with arrows outside them. Because
     * Options is passed, the left arrow's decoded size fills options.outWidth and outHeight, and
     * that size is used for both arrows' placement and tap areas.
     */
    private void drawAlertControls(Canvas canvas, int toolHeight){
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.Options aOptions = new BitmapFactory.Options();

        Bitmap leftArrow = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_keyboard_arrow_left_white_36dp,
                options);
        Bitmap rightArrow = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_keyboard_arrow_right_white_36dp);
        Bitmap alertIcon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_error_white_24dp,
                aOptions);
        int sizeAIcon = 36;
        Bitmap resizedAlertIcon = Bitmap.createScaledBitmap(alertIcon, sizeAIcon, sizeAIcon, true);

        int x1 = toolHeight / 2 - options.outHeight / 2;
        int ax1 = toolHeight / 2 - sizeAIcon / 2;
        int x2 = timeLabelStart - 76;
        int x3 = timeLabelEnd + 40;
        canvas.drawBitmap(resizedAlertIcon, x2, ax1, mIndicatorInnerCircle);
        canvas.drawBitmap(resizedAlertIcon, x3, ax1, mIndicatorInnerCircle);

        canvas.drawBitmap(leftArrow, x2 - options.outWidth, x1, mIndicatorInnerCircle);
        canvas.drawBitmap(rightArrow, x3 + sizeAIcon, x1, mIndicatorInnerCircle);

        // Each tap area covers an arrow plus its icon over the full strip height.
        leftArrowBound = new RectF(x2 - options.outWidth, 0, x2 + sizeAIcon, toolHeight);
        rightArrowBound = new RectF(x3, 0, x3 + sizeAIcon + options.outWidth, toolHeight);
    }

    /**
     * Four colour bands over the percent span. With percents from 10 to 90, percentDiff is 20: up
     * to 30 is the lightest, up to 50 the next, up to 70 the next, and above 70 the darkest. If
     * all percents are equal, percentDiff is 0 and every alert gets the lightest colour.
     */
    private void setAlertColor(Paint alertPaint, Alert alert) {
        if (alert.getPercent() <= minZonePercent + percentDiff) {
            alertPaint.setColor(ContextCompat.getColor(mContext, R.color.Blue_100_Trans));
        } else if (alert.getPercent() > minZonePercent + percentDiff
                && alert.getPercent() <= minZonePercent + percentDiff * 2) {
            alertPaint.setColor(ContextCompat.getColor(mContext, R.color.Blue_400_Trans));
        } else if (alert.getPercent() > minZonePercent + percentDiff * 2
                && alert.getPercent() <= minZonePercent + percentDiff * 3) {
            alertPaint.setColor(ContextCompat.getColor(mContext, R.color.Blue_700_Trans));
        } else {
            alertPaint.setColor(ContextCompat.getColor(mContext, R.color.Blue_900_Trans));
        }
    }


    /**
     * Treats the value as epoch seconds formatted in GMT, so seconds of day print as a clock time:
     * 5400 becomes "01:30", and 86400 wraps to "00:00". The postfix pattern adds unit letters and
     * is used for range durations. The long cast keeps time * 1000 from overflowing an int.
     */
    private String getHumanReadiableTime(int time, boolean isPostfixAdd) {
        SimpleDateFormat sm;
        if (!isPostfixAdd) {
            sm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            sm = new SimpleDateFormat("HH ч : mm м", Locale.getDefault());
        }

        sm.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date date = new Date((long)time * 1000);
        return sm.format(date);
    }

    /**
     * A null list clears hasAlerts but keeps the previous alertsData. With a list, the colour
     * range is recomputed from that list, and the index is placed one past the last alert so the
     * right arrow cannot advance until a zone or the left arrow selects one.
     */
    public void setAlertsData(AlertList alerts) {
        if (alerts != null) {
            hasAlerts = alerts.getAlerts().size() > 0;
            alertsData = alerts;
            selectedAlertIndex = alerts.getAlerts().size();
            // The range is that of this list alone.
            minZonePercent = 100;
            maxZonePercent = 0;
            for (Alert alert : alertsData.getAlerts()) {
                minZonePercent = alert.getPercent() < minZonePercent ? alert.getPercent() : minZonePercent;
                maxZonePercent = alert.getPercent() > maxZonePercent ? alert.getPercent() : maxZonePercent;
            }
            percentDiff = (maxZonePercent - minZonePercent) / 4;

        } else {
            hasAlerts = false;
        }
    }

    /**
     * Only stores the index; nothing is redrawn or reported.
     */
    public void setCurrentAlertIndex(int index) {
        selectedAlertIndex = index;
    }

    /**
     * Leaves live mode first, then jumps to the alert's start, to the minute, via setStartTime,
     * and flags an alert report for the next draw.
     */
    private void gotoAlert(int index) {
        setLive(false);
        Alert alert = alertsData.getAlerts().get(index);
        setStartTime(alert.getStart_time());
        isAlertSelect = true;
        isNeedToSend = true;
    }

    public void clearAlertsData() {
        hasAlerts = false;
        alertsData = null;
    }

    /**
     * Every event first goes to the gesture detector, which sets the drag and range flags. Release
     * is handled here because GestureDetector has no callback for the end of a scroll. Returning
     * true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // Releasing the indicator flags a time report. If a range viewport is kept and the
                // release point, converted to a timeline pixel, lies outside that range, the
                // viewport is dropped.
                if (isIndicatorSelect) {
                    isIndicatorSelect = false;
                    isNeedToSend = true;
                    if (isCustomViewport) {
                        if ((event.getX() + mFieldOffset > (mTimeWidth) * rangeEndTime / MAX) ||
                                (event.getX() + mFieldOffset < rangeStartX)) {
                            isCustomViewport = false;
                            resetRangeZone();
                        }
                    }
                    invalidate();
                }
                // A range counts only if its end lies right of its start. The indicator then moves
                // to the range start and onDraw reports the range; otherwise the selection is
                // dropped.
                if (isRangeSelect) {
                    if ((mTimeWidth) * rangeEndTime / MAX > rangeStartX) {
                        mIndicatorX = rangeStartX;
                        if (thread != null) {
                            thread.setNewStartTime(mIndicatorX);
                        }
                        setIndicatorTime();
                        isNeedToSend = true;
                        invalidate();
                    } else {
                        isRangeSelect = false;
                    }
                }
                mHandler.sendEmptyMessageDelayed(0, 2000);
                break;
        }
        return true;
    }

    /**
     * A changed resolution while a range viewport is kept re-centres on the indicator; otherwise
     * the normal placement rules apply. An unchanged value still recomputes width and offset.
     */
    public void setScaleResolution(int secs) {
        if (mScaleResolution != secs) {
            if (isCustomViewport) {
                setScaleResolution(secs, true);
            } else {
                mScaleResolution = secs;
                calculateTime();
                calculateViewport(false);
            }
        } else {
            mScaleResolution = secs;
            calculateTime();
            calculateViewport(false);
        }
        invalidate();
    }

    private ValueAnimator anim;

    private void setScaleResolution(int secs, boolean isCenterAlign) {
        mScaleResolution = secs;
        calculateTime();
        calculateViewport(isCenterAlign);
        invalidate();
    }

    public int getScaleResolution() {
        return mScaleResolution;
    }

    /**
     * Takes epoch milliseconds and keeps the full date for the thumb label. Only the local hour
     * and minute count: 14:25:40 gives 3600 × 14 + 25 × 60 = 51900 s. Reapplying the current
     * resolution then rebuilds the width, the indicator pixel and the thread offset.
     */
    public void setStartTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        mCalendar = cal;
        int h = mCalendar.get(Calendar.HOUR_OF_DAY);
        int m = mCalendar.get(Calendar.MINUTE);
        mCurrentTime = MAX_RESOLUTION * h + (m * 60);
        setScaleResolution(mScaleResolution);
    }

    /**
     * Inverse of the time-to-pixel mapping, truncated: 2835 px on a 6480 px timeline gives 37800
     * s.
     */
    private void setIndicatorTime() {
        mCurrentTime = (int) (mIndicatorX * MAX / mTimeWidth);
        if(isLive && !isScroll) {
            calculateViewport(isRangeSelect);
        }
    }

    /**
     * Drawn only when the end lies right of the start, within the field band. The duration box is
     * added only while the selection is active.
     */
    private void drawRangeZone(Canvas canvas, float thumbH, float timesH, float height) {
        float start = (mTimeWidth) * rangeStartTime / MAX;
        float end = (mTimeWidth) * rangeEndTime / MAX;
        if (end > start) {
            mRangeZone.set(start - mTextX, thumbH, end - mTextX, timesH + thumbH);
            canvas.drawRect(mRangeZone, mRangePaint);
            drawRangeTimeThumb(canvas, thumbH, end);
        }
    }

    private void resetRangeZone() {
        rangeStartX = 0;
        rangeStartTime = 0;
        rangeEndTime = 0;
    }

    /**
     * A 200 px box centred on the range end shows the duration with unit letters; a range of 3600
     * to 9000 shows 5400 s as 1 hour 30 minutes.
     */
    private void drawRangeTimeThumb(Canvas canvas, float thumbH, float end) {
        int thumbWidth = 200;
        int offsetThumb = (int) thumbH;
        if (isRangeSelect) {
            int x1 = (int) (end - mFieldOffset - thumbWidth / 2);
            mThumbRect.set(x1, 0, x1 + thumbWidth, offsetThumb);
            canvas.drawRect(mThumbRect, mThumbPaint);
            String currentTime = getHumanReadiableTime((int) rangeEndTime - rangeStartTime, true);
            mTextPaint.getTextBounds(currentTime, 0, currentTime.length(), mTextRect);
            int width = (int) mTextPaint.measureText(currentTime);
            int timeH = offsetThumb / 2 + mTextRect.height() / 2;
            int timeX = (int) (end - mFieldOffset - width / 2);
            canvas.drawText(currentTime, timeX, timeH, mTextPaint);
        }

    }

    /**
     * Bands by y: the top quarter is the thumb strip, h/4 to 3h/4 the grid field, and from 3h/4
     * down the footer. A long press in the footer sends the current resolution to the listener,
     * and any long press cancels range picking.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            float footerB = (getMeasuredHeight() / 2 + (getMeasuredHeight() / 2) / 2);
            isRangeSelect = false;
            if (event.getY() >= footerB && event.getY() <= getMeasuredHeight()) {
                mListener.onLongPress(mScaleResolution);
            }
        }

        /**
         * Arms an indicator drag when the press lands in the field within 40 timeline pixels of
         * either side of the indicator.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            float h = getMeasuredHeight();
            float timesH = h / 2;
            float timesY = h / 2 / 2;
            if (event.getY() >= timesY && event.getY() <= timesY + timesH) {
                if (event.getX() + mFieldOffset >= mIndicatorX - 40
                        && event.getX() + mFieldOffset <= mIndicatorX + 40) {
                    isIndicatorSelect = true;
                }
            }
            return true;
        }

        /**
         * A tap in the field moves the indicator there, syncs the thread and flags a time report.
         * Taps outside a kept range drop the range viewport unless they hit the speed label. The
         * alert arrows then step the selection within the list's bounds, and a tap on the speed
         * label flags a speed report.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            float h = getMeasuredHeight();
            float timesH = h / 2;
            float timesY = h / 2 / 2;
            if (event.getY() >= timesY && event.getY() <= timesY + timesH) {
                mIndicatorX = event.getX() + mFieldOffset;
                if (thread != null) {
                    thread.setNewStartTime(mIndicatorX);
                }
                setIndicatorTime();
                isNeedToSend = true;
                if (isCustomViewport) {
                    if ((event.getX() + mFieldOffset > (mTimeWidth) * rangeEndTime / MAX) ||
                            (event.getX() + mFieldOffset < (mTimeWidth) * rangeStartTime / MAX)) {
                        if (playbackRect == null || !playbackRect.contains(event.getX(), event.getY())) {
                            isCustomViewport = false;
                            resetRangeZone();
                        }
                    }
                }
                invalidate();
            } else {
                if (isCustomViewport) {
                    if (playbackRect == null || !playbackRect.contains(event.getX(), event.getY())) {
                        isCustomViewport = false;
                        resetRangeZone();
                    }
                    invalidate();
                }
            }
            if (hasAlerts) {
                float x = event.getX();
                float y = event.getY();
                if (leftArrowBound.contains(x, y)) {
                    if (selectedAlertIndex > 0) {
                        selectedAlertIndex--;
                        gotoAlert(selectedAlertIndex);
                    }
                }
                if (rightArrowBound.contains(x, y)) {
                    if (selectedAlertIndex < alertsData.getAlerts().size() - 1) {
                        selectedAlertIndex++;
                        gotoAlert(selectedAlertIndex);
                    }
                }
            }
            if (isPlaybackEnable) {
                if (playbackRect != null && playbackRect.contains(event.getX(), event.getY())) {
                    isPlaybackChange = true;
                    isNeedToSend = true;
                }
            }
            return true;
        }

        /**
         * GestureDetector calls this after a short hold without movement. Unless the indicator is
         * being dragged or a range viewport is kept, it starts a range at the press point, stored
         * both as a timeline pixel and as seconds.
         */
        @Override
        public void onShowPress(MotionEvent e) {
            float h = getMeasuredHeight();
            float timesH = h / 2;
            float timesY = h / 2 / 2;
            if (!isIndicatorSelect && !isCustomViewport) {
                if (e.getY() >= timesY && e.getY() <= timesY + timesH) {
                    isRangeSelect = true;
                    rangeStartX = e.getX() + mFieldOffset;
                    rangeStartTime = (int) (((e.getX() + mFieldOffset) * MAX / mTimeWidth));
                }
            }
        }

        /**
         * distanceX is the previous x minus the current x, so it is positive when the finger moves
         * left. A drag that began in the footer scrolls the timeline, clamped at 0 on the left.
         * The right limit is the timeline's end outside live mode, or in live mode the offset that
         * keeps the indicator 80 px from the right edge. A step past the right limit leaves the
         * offset unchanged.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float footerB = (getMeasuredHeight() / 2 + (getMeasuredHeight() / 2) / 2);

            mHandler.removeMessages(0);
            isScroll = true;
            if (e1.getY() >= footerB && e1.getY() <= getMeasuredHeight()) {
                if(!isLive) {
                    double availableRight = Math.floor(Math.abs(mTimeWidth)) - getMeasuredWidth();

                    if (mTextX + distanceX > 0 && mTextX + distanceX <= availableRight) {
                        mTextX = (mTextX + distanceX);
                        mFieldOffset += distanceX;
                    } else if (mTextX + distanceX < 0) {
                        mTextX = 0;
                        mFieldOffset = 0;
                    }
                } else {
                    double availableRight = mIndicatorX - (getMeasuredWidth() - 80);

                    if (mTextX + distanceX > 0 && mTextX + distanceX <= availableRight) {
                        mTextX = (mTextX + distanceX);
                        mFieldOffset += distanceX;
                    } else if (mTextX + distanceX < 0) {
                        mTextX = 0;
                        mFieldOffset = 0;
                    }
                }
            }

            // Subtracting distanceX makes the indicator follow the finger; the thread offset is
            // moved along with it.
            if (isIndicatorSelect && !isAlertsAutoPlay) {
                mIndicatorX = mIndicatorX - distanceX;
                if (thread != null) {
                    thread.setNewStartTime(mIndicatorX);
                }
                setIndicatorTime();
            }

            // The range end follows the finger's current timeline position in seconds.
            if (isRangeSelect) {
                rangeEndTime = (int) (((e2.getX() + mFieldOffset) * MAX / mTimeWidth));
            }
            invalidate();
            return true;
        }

        /**
         * A quarter of the fling velocity is used as the scroll distance, with the sign flipped to
         * match scroll direction. A flick left at -2000 px/s scrolls 500 px later in the day.
         * Overshoots are clamped to land exactly at 0 or at the right limit, and the offsets
         * animate there over 666 ms with deceleration. There is no band check, so a fling anywhere
         * scrolls.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float actualDistanceX = -(velocityX / 4);
            float hiddenPart = -mFieldOffset;
            float addPart = 0;
            double availableRight;
            if (!isLive) {
                availableRight = Math.floor(Math.abs(mTimeWidth)) - getMeasuredWidth();

                if (mTextX + actualDistanceX > 0 && mTextX + actualDistanceX <= availableRight) {
                    addPart = actualDistanceX;
                } else if (mTextX + actualDistanceX < 0) {
                    addPart = hiddenPart;
                } else {
                    addPart = ((float) availableRight - mFieldOffset);
                }
            } else {

                availableRight = mIndicatorX - (getMeasuredWidth() - 80);

                if (mTextX + actualDistanceX > 0 && mTextX + actualDistanceX <= availableRight) {
                    addPart = actualDistanceX;
                } else if (mTextX + actualDistanceX < 0) {
                    addPart = hiddenPart;
                } else {
                    addPart = ((float) availableRight - mFieldOffset);
                }
            }

            anim = ValueAnimator.ofFloat(mFieldOffset, mFieldOffset + addPart);
            anim.setDuration(666);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mFieldOffset = (float) animation.getAnimatedValue();
                    mTextX = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });


            return true;
        }
    }

    /**
     * Sets the stop flag; the thread exits after its current one-second sleep.
     */
    public void onDestroy() {
        if (thread != null) {
            thread.cancel();
        }
    }

    public void setPause(boolean paused) {
        thread.setPause(paused);
    }

    /**
     * Keeps its own copy of the indicator pixel in mOffset, moved by setNewStartTime whenever the
     * indicator is placed elsewhere, so ticks continue from the new spot. The posted runnable
     * reads and writes mOffset on the UI thread.
     */
    private class TimeThread extends Thread {
        private int timeout = 1;
        private volatile boolean isStopped;
        private float mOffset;
         private volatile boolean isPause;
         private float playback =  1;

        TimeThread() {
        }

        public void setNewStartTime(float x) {
            mOffset = x;
        }

        public void changeSpeed(float newSpeed) {
            playback = newSpeed;
        }

        public void cancel() {
            isStopped = true;
        }

        public void setPause(boolean pause) {
            isPause = pause;
        }

        @Override
        public void run() {
            while (!isStopped) {
                // While paused, no sleep runs and no tick is posted.
                if (!isPause) {
                    try {
                        TimeUnit.SECONDS.sleep(timeout);
                        // The tick runs on the UI thread, which owns the indicator and viewport.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // advance the indicator by one second times the playback speed
                                float minRes = (60 * mTimeWidth) / MAX;

                                float addOffset = (minRes/60) * playback;

                                mOffset += addOffset;
                                if (!isScroll) {
                                    mIndicatorX = mOffset;
                                    setIndicatorTime();
                                    invalidate();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for minibugdev drawablebadge's DrawableBadge: draws a drawable resource into a bitmap with a
 * count in a filled circle (optionally with a border) in one corner; counts above the maximum show as
 * "<maximum>+", and a count of 0 or less gives the drawable without a badge.
 */
package com.minibugdev.drawablebadge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Makes badged copies of one drawable; build it with {@link Builder}.
 */
public class DrawableBadge {

    /** Size used for a drawable that has no intrinsic size. */
    private static final int DEFAULT_SIZE_PX = 48;

    private final Context context;
    private final int drawableResId;
    private final int textColor;
    private final int badgeColor;
    private final int badgeBorderColor;
    private final boolean showBorder;
    private final BadgePosition badgePosition;
    private final int maximumCounter;

    private DrawableBadge(Builder builder) {
        this.context = builder.context;
        this.drawableResId = builder.drawableResId;
        this.textColor = builder.textColor;
        this.badgeColor = builder.badgeColor;
        this.badgeBorderColor = builder.badgeBorderColor;
        this.showBorder = builder.showBorder;
        this.badgePosition = builder.badgePosition;
        this.maximumCounter = builder.maximumCounter;
    }

    /**
     * The drawable with the count in its badge.
     */
    public Drawable get(int counter) {
        Drawable source = ContextCompat.getDrawable(context, drawableResId);
        if (source == null) {
            throw new IllegalArgumentException("No drawable with id " + drawableResId);
        }
        if (counter <= 0) {
            return source;
        }

        int width = source.getIntrinsicWidth() > 0 ? source.getIntrinsicWidth() : DEFAULT_SIZE_PX;
        int height = source.getIntrinsicHeight() > 0 ? source.getIntrinsicHeight() : DEFAULT_SIZE_PX;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        source.setBounds(0, 0, width, height);
        source.draw(canvas);

        // The badge here is always half the drawable's smaller side, and the border is a tenth of
        // that. The library's Builder instead takes the badge and border sizes as dimension
        // resources.
        float diameter = Math.min(width, height) / 2f;
        float radius = diameter / 2f;
        float cx = badgePosition == BadgePosition.TOP_LEFT || badgePosition == BadgePosition.BOTTOM_LEFT
                ? radius : width - radius;
        float cy = badgePosition == BadgePosition.TOP_LEFT || badgePosition == BadgePosition.TOP_RIGHT
                ? radius : height - radius;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        float fillRadius = radius;
        if (showBorder) {
            paint.setColor(badgeBorderColor);
            canvas.drawCircle(cx, cy, radius, paint);
            fillRadius = radius - Math.max(1f, diameter / 10f);
        }
        paint.setColor(badgeColor);
        canvas.drawCircle(cx, cy, fillRadius, paint);

        String text = counter > maximumCounter ? maximumCounter + "+" : String.valueOf(counter);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(fillRadius * 1.2f);
        float maxTextWidth = fillRadius * 1.7f;
        float measured = textPaint.measureText(text);
        if (measured > maxTextWidth) {
            textPaint.setTextSize(textPaint.getTextSize() * maxTextWidth / measured);
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, cx, cy + bounds.height() / 2f, textPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Colours are colour resource ids.
     */
    public static class Builder {
        private final Context context;
        private int drawableResId;
        private int textColor = Color.WHITE;
        private int badgeColor = Color.RED;
        private int badgeBorderColor = Color.WHITE;
        private boolean showBorder;
        private BadgePosition badgePosition = BadgePosition.TOP_RIGHT;
        private int maximumCounter = 99;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder drawableResId(int drawableResId) {
            this.drawableResId = drawableResId;
            return this;
        }

        public Builder textColor(int textColorRes) {
            this.textColor = ContextCompat.getColor(context, textColorRes);
            return this;
        }

        public Builder badgeColor(int badgeColorRes) {
            this.badgeColor = ContextCompat.getColor(context, badgeColorRes);
            return this;
        }

        public Builder badgeBorderColor(int badgeBorderColorRes) {
            this.badgeBorderColor = ContextCompat.getColor(context, badgeBorderColorRes);
            return this;
        }

        public Builder showBorder(boolean showBorder) {
            this.showBorder = showBorder;
            return this;
        }

        public Builder badgePosition(BadgePosition badgePosition) {
            this.badgePosition = badgePosition;
            return this;
        }

        public Builder maximumCounter(int maximumCounter) {
            this.maximumCounter = maximumCounter;
            return this;
        }

        public DrawableBadge build() {
            if (drawableResId == 0) {
                throw new IllegalStateException("drawableResId is required");
            }
            return new DrawableBadge(this);
        }
    }
}

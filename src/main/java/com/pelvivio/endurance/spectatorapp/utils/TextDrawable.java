package com.pelvivio.endurance.spectatorapp.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round badge with centred text, an optional border and an optional mask colour that is
 * multiplied over everything (white leaves it unchanged, grey greys it out). Made with builder().
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private final int mFontSize;
    private final int mBorderThickness;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        // No size of its own (a ShapeDrawable's is 0, which an ImageView does not draw): it fills its bounds.
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        getPaint().setColor(color);
        mText = builder.mToUpperCase ? text.toUpperCase() : text;
        mFontSize = builder.mFontSize;
        mBorderThickness = builder.mBorderThickness;

        mTextPaint.setColor(builder.mTextColor);
        mTextPaint.setFakeBoldText(builder.mIsBold);
        mTextPaint.setTypeface(builder.mFont);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mBorderPaint.setColor(builder.mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderThickness);

        if (builder.mMaskColor != null) {
            ColorFilter mask = new PorterDuffColorFilter(builder.mMaskColor, PorterDuff.Mode.MULTIPLY);
            getPaint().setColorFilter(mask);
            mTextPaint.setColorFilter(mask);
            mBorderPaint.setColorFilter(mask);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        if (mBorderThickness > 0) {
            RectF border = new RectF(bounds);
            border.inset(mBorderThickness / 2f, mBorderThickness / 2f);
            canvas.drawOval(border, mBorderPaint);
        }
        // Without a font size the text takes half the badge's height.
        mTextPaint.setTextSize(mFontSize > 0 ? mFontSize : Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
    }

    public static class Builder {
        private int mTextColor = Color.WHITE;
        private int mFontSize = -1;
        private boolean mToUpperCase;
        private int mBorderThickness;
        private int mBorderColor = Color.TRANSPARENT;
        private Integer mMaskColor;
        private Typeface mFont = Typeface.DEFAULT;
        private boolean mIsBold;

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            mTextColor = color;
            return this;
        }

        public Builder fontSize(int size) {
            mFontSize = size;
            return this;
        }

        public Builder toUpperCase() {
            mToUpperCase = true;
            return this;
        }

        public Builder withBorder(int thickness) {
            mBorderThickness = thickness;
            return this;
        }

        public Builder withBorderColor(int color) {
            mBorderColor = color;
            return this;
        }

        public Builder maskColor(int color) {
            mMaskColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            mFont = font;
            return this;
        }

        public Builder bold() {
            mIsBold = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}

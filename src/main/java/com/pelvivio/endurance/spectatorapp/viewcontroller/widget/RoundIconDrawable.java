/*
 * Draws an icon glyph on top of a filled circle. The circle uses a black anti-aliased fill paint
 * that background() can recolour. It is painted before the inherited icon, so the glyph sits on
 * top, and setState records only whether the enabled state is present.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;

public class RoundIconDrawable extends IconDrawable {

    protected Context mContext;

    protected Paint mPaint;

    private boolean mIsEnabled;

    public RoundIconDrawable(Context context, Icon icon) {
        super(context, icon);
        this.mContext = context;
        // getPaint is an overridable method called from the constructor, so a subclass override
        // runs before that subclass's own fields are set.
        mPaint = getPaint();
    }

    public RoundIconDrawable(Context context, String key) {
        super(context, key);
        this.mContext = context;
        mPaint = getPaint();
    }

    protected Paint getPaint() {
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        return strokePaint;
    }

    @Override
    public boolean setState(int[] stateSet) {
        boolean changed = false;
        boolean enabled = isEnabled(stateSet);
        if (mIsEnabled != enabled) {
            mIsEnabled = enabled;
            changed = true;
        }
        // True only when the enabled flag flips; other state changes report no change.
        return changed;
    }

    protected boolean isEnabled(int[] stateSet) {
        boolean enabled = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public RoundIconDrawable background(@ColorInt int color) {
        mPaint.setColor(color);
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        drawBackground(canvas);
        super.draw(canvas);
    }

    private void drawBackground(Canvas canvas) {
        Rect bounds = getBounds();
        int w = bounds.width();
        int h = bounds.height();
        // Integer halves: for 41 x 30 bounds the centre is (20, 15) and the radius min(20, 15) =
        // 15, so the circle fits the shorter side.
        int r = Math.min(w / 2, h / 2);
        canvas.drawCircle(w / 2, h / 2, r, mPaint);
    }
}

/*
 * Draws an icon glyph with an unread badge bitmap over its upper right area. Each draw paints the
 * inherited glyph first. It then paints a badge decoded from resources and scaled to a square of
 * the configured indicator size.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.pelvivio.endurance.spectatorapp.R;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;

public class UnreadIconDrawable extends IconDrawable {

    protected Context mContext;
    protected Paint mPaint;
    /**
     * Fractions of the bounds that place the badge's top left corner: on 48 x 48 bounds it sits at
     * x 36, y 1.44.
     */
    private final float WIDTH_RATE = 0.75f;
    private final float HEIGHT_RATE = 0.03f;

    public UnreadIconDrawable(Context context, Icon icon) {
        super(context, icon);
        this.mContext = context;
        mPaint = getPaint();
    }

    public UnreadIconDrawable(Context context, String key) {
        super(context, key);
        this.mContext = context;
        mPaint = getPaint();
    }

    /**
     * Called from the constructors, so a subclass override runs before that subclass's own fields
     * are set.
     */
    protected Paint getPaint() {
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setUnderlineText(false);
        textPaint.setAntiAlias(true);
        return textPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // Drawn after super.draw so the badge covers the glyph where they overlap.
        canvas.drawBitmap(getUnreadIcon(), bounds.width() * WIDTH_RATE, bounds.height() * HEIGHT_RATE, mPaint);
    }

    protected Bitmap getUnreadIcon() {
        Resources resource = mContext.getResources();
        Bitmap icon = BitmapFactory.decodeResource(resource, R.drawable.unread_indicator);
        // Size in pixels from the dimension resource; width and height both use it, so the badge
        // is square whatever the shape of the source bitmap.
        int size = resource.getDimensionPixelSize(R.dimen.favorite_unread_indicator_size);
        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, size, size, true);
        // A badge that already has the size comes back as the same bitmap, which is drawn.
        if (scaledIcon != icon) {
            icon.recycle();
        }
        return scaledIcon;
    }
}

/*
 * Builds the app's icon drawables and bitmaps. It downloads bitmaps over HTTP, draws round text
 * avatars and a check-mark avatar with TextDrawable in theme colours, and rasterises an avatar
 * into a square map-marker bitmap. It also creates Iconify font icons, registering the
 * ActivityCloudModule again when the glyph's font cannot be found. Avatar font sizes are converted
 * from dp using the display's scaled density, which only works when the Context passed in is an
 * Activity.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudModule;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.RoundIconDrawable;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.UnreadIconDrawable;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.internal.IconFontDescriptorWrapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IconUtils {
    private static final String TAG = IconUtils.class.getSimpleName();
    private static final int AVATAR_FONT_SIZE = 25;
    private static final int DEFAULT_BORDER_THICK = 2;
    private static final String ENDURANCE_APP = "fonts/endurance-app.ttf";

    /**
     * An invalid URL string yields null; the exception is only printed.
     */
    public static Bitmap fetchImageByUrl(String url) {
        Bitmap bmp = null;
        try {
            bmp = fetchImageByUrl(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Blocks on the network, so it must run off the main thread. The connection is disconnected in
     * finally on both paths. An IOException yields null, and BitmapFactory also returns null for
     * data it cannot decode.
     */
    public static Bitmap fetchImageByUrl(URL url) {
        Bitmap bmp = null;
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            bmp = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bmp;
    }

    public static Drawable buildAvatar(Context context, String text) {
        return buildAvatar(context, text, AVATAR_FONT_SIZE);
    }

    public static Drawable buildAvatar(Context context, String text, int fontDpSize) {
        return buildAvatar(context, text, fontDpSize, false);
    }

    /**
     * Draws a white circle with the text upper-cased in black and a 2 dp border in the theme
     * colour. A fontDpSize of 0 falls back to 25 dp.
     */
    public static Drawable buildAvatar(Context context, String text, int fontDpSize,
                                       boolean isDisabled) {
        int borderColor = Configuration.getThemeColor(context);
        int fontPxSize;
        if (fontDpSize == 0) {
            // The dp size is multiplied by the rounded scaled density. For example, 25 dp at
            // density 2.625 rounds the density to 3 and gives 75 px rather than about 66.
            fontPxSize = AVATAR_FONT_SIZE * getScaledDensity(context);
        } else {
            fontPxSize = fontDpSize * getScaledDensity(context);
        }
        int maskColor = Color.WHITE;
        if (isDisabled) {
            // Disabled avatars are masked with the disabled_mask_color resource instead of white.
            maskColor = context.getResources().getColor(R.color.disabled_mask_color);
        }
        return TextDrawable.builder()
                .beginConfig()
                .textColor(Color.BLACK)
                .fontSize(fontPxSize)
                .toUpperCase()
                .withBorder((int) DensityUtils.dip2px(context, DEFAULT_BORDER_THICK))
                .withBorderColor(borderColor)
                .maskColor(maskColor)
                .endConfig()
                .buildRound(text, Color.WHITE);
    }

    /**
     * Uses the same font sizing as buildAvatar, but fills the circle with the theme colour. It
     * draws the check glyph from the endurance-app asset font in the configured font colour, and
     * loads that typeface from assets on every call.
     */
    public static Drawable buildCheckedAvatar(Context context, int fontDpSize) {
        int borderColor = Configuration.getThemeColor(context);
        int backgroundColor = borderColor;
        int fontColor = Configuration.getFontColor(context);
        int fontPxSize;
        if (fontDpSize == 0) {
            fontPxSize = AVATAR_FONT_SIZE * getScaledDensity(context);
        } else {
            fontPxSize = fontDpSize * getScaledDensity(context);
        }

        return TextDrawable.builder()
                .beginConfig()
                .textColor(fontColor)
                .fontSize(fontPxSize)
                .toUpperCase()
                .useFont(Typeface.createFromAsset(context.getAssets(), ENDURANCE_APP))
                .withBorder((int) DensityUtils.dip2px(context, DEFAULT_BORDER_THICK))
                .withBorderColor(borderColor)
                .endConfig()
                .buildRound(String.valueOf(ActivityCloudIcons.ac_icon_check.character()), backgroundColor);
    }

    /**
     * Casts the context to Activity to read the default display's metrics, so a non-Activity
     * Context throws ClassCastException. The density is rounded to a whole number before use.
     */
    private static int getScaledDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return Math.round(dm.scaledDensity);
    }

    public static Bitmap buildAvatarImage(Context context, String text) {
        return buildAvatarImage(context, text, false);
    }

    public static Bitmap buildAvatarImage(Context context, String text,
                                          boolean isDisabled) {
        // Integer division makes the font size 25 / 2 = 12 dp.
        Drawable icon = buildAvatar(context, text, AVATAR_FONT_SIZE / 2, isDisabled);
        int size = context.getResources().getDimensionPixelSize(R.dimen
                .course_map_avatar_marker_size);
        // An opaque drawable can use the 16-bit RGB_565 config; any transparency needs ARGB_8888
        // to keep its alpha.
        Bitmap markerImage = Bitmap.createBitmap(
                size,
                size,
                icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config
                        .RGB_565
        );
        Canvas canvas = new Canvas(markerImage);
        // A Drawable's bounds start empty, so they must be set before draw or nothing is painted.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return markerImage;
    }

    public static IconDrawable buildMenuIcon(Context context, Icon iconifyIcon) {
        return buildMenuIcon(context, iconifyIcon, false);
    }

    public static IconDrawable buildMenuIcon(Context context, Icon iconifyIcon,
                                             boolean isRead) {
        // A colour of 1 is the marker that buildTextIcon turns into the configured font colour,
        // and a size of 0 selects action-bar size.
        return buildTextIcon(context, iconifyIcon, 1, 0, isRead);
    }

    public static IconDrawable buildMenuIcon(Context context, Icon iconifyIcon,
                                             @ColorInt Integer iconColor) {
        // A null iconColor leaves the drawable's own default colour.
        return buildTextIcon(context, iconifyIcon, iconColor, 0);
    }

    public static IconDrawable buildTextIcon(Context context, Icon iconifyIcon,
                                             int iconSizeDp) {
        // Passes 1 so that the icon takes the configured font colour.
        return buildTextIcon(context, iconifyIcon, 1, iconSizeDp);
    }

    public static IconDrawable buildTextIcon(Context context, Icon iconifyIcon,
                                             @ColorInt Integer iconColor, int iconSizeDp) {
        return buildTextIcon(context, iconifyIcon, iconColor, iconSizeDp, false);
    }

    /**
     * Makes sure the icon's font is registered, builds either an UnreadIconDrawable (when isRead)
     * or a plain IconDrawable, then applies colour and size.
     */
    public static IconDrawable buildTextIcon(Context context, Icon iconifyIcon,
                                             @ColorInt Integer iconColor, int iconSizeDp,
                                             boolean isRead) {
        IconDrawable icon;
        IconFontDescriptorWrapper iconFont = Iconify.findTypefaceOf(iconifyIcon);
        if (iconFont == null) {
            Iconify.with(new ActivityCloudModule());            // reattach the font module if the icon's font is unknown
        }
        try {
            if (isRead) {
                icon = new UnreadIconDrawable(context, iconifyIcon);
            } else {
                icon = new IconDrawable(context, iconifyIcon);
            }
        } catch (Exception ex) {
            // register the module again and retry by icon key
            Log.d(TAG, "build icon error: ", ex);
            // On any construction failure the module is registered again and the drawable is
            // rebuilt from the icon's key string. An exception from this retry propagates to the
            // caller.
            Iconify.with(new ActivityCloudModule());
            if (isRead) {
                icon = new UnreadIconDrawable(context, iconifyIcon.key());
            } else {
                icon = new IconDrawable(context, iconifyIcon.key());
            }
        }

        // Values below 1 are applied as real colours: 0, plus every colour whose alpha is 0x80 or
        // more, since those ints are negative. A value of 1 or more, including the marker 1 and
        // colours with lower alpha, switches to the configured font colour.
        if (iconColor != null) {
            if (iconColor < 1) {
                icon.color(iconColor);
            } else {
                icon.color(Configuration.getFontColor(context));
            }
        }
        // A positive size is applied in dp; 0 or less uses Iconify's action-bar size.
        if (iconSizeDp > 0) {
            icon.sizeDp(iconSizeDp);
        } else {
            icon.actionBarSize();
        }
        return icon;
    }

    /**
     * Draws the count as bold text on a round bgColor badge, sized by the
     * alert_icon_text_font_size dimension.
     */
    public static TextDrawable buildUnreadIcon(Context context, int count, @ColorInt int
            fontColor, @ColorInt int bgColor) {
        return TextDrawable.builder()
                .beginConfig()
                .fontSize(context.getResources()
                        .getDimensionPixelSize(R.dimen.alert_icon_text_font_size))
                .textColor(fontColor).bold()
                .endConfig()
                .buildRound(String.valueOf(count), bgColor);
    }

    public static IconDrawable buildRoundIcon(Context context, Icon icon,
                                              @ColorInt int fontColor, @ColorInt int bgColor) {
        // Sets the background and glyph colours on a RoundIconDrawable and sizes it for the action
        // bar.
        return new RoundIconDrawable(context, icon).background(bgColor).color(fontColor)
                .actionBarSize();
    }
}

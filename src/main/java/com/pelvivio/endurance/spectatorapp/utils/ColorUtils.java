/*
 * Colour helpers. They reorder KML colour strings into Android order, move RGB channels 10% toward
 * black or white, rebuild a colour with a new alpha, and parse colour strings with a fallback.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtils {
    private static final double COLOR_LEVEL = 0.1;
    private static final double TRANSPARENT_LEVEL = 0.2;
    private static final int MAX_VALUE = 255;

    public static String convertKmlToAndroid(String kmlColor) {
        String outputColor = kmlColor;

        // check --> colors in a kml file AABBGGRR and can only be in hex format raw AARRGGBB
        if (kmlColor.length() == 8) {
            String aa = kmlColor.substring(0, 2);
            String bb = kmlColor.substring(2, 4);
            String gg = kmlColor.substring(4, 6);
            String rr = kmlColor.substring(6, 8);

            // For example "ff0000ff" (alpha ff, blue 00, green 00, red ff) becomes "#ffff0000",
            // opaque red. Strings of any other length come back unchanged, without a "#".
            outputColor = "#" + aa + rr + gg + bb;
        }

        return outputColor;
    }

    public static int convertToDarker(int color) {
        int r = convertToDarkerValue(Color.red(color));
        int g = convertToDarkerValue(Color.green(color));
        int b = convertToDarkerValue(Color.blue(color));

        return Color.rgb(r, g, b);
    }

    private static int convertToDarkerValue(int value) {
        // Scales the channel by 0.9 and rounds down, so 200 becomes 180 and 0 stays 0.
        return (int) Math.floor(value * (1 - COLOR_LEVEL));
    }

    public static int convertToLighter(int color) {
        int r = convertToLighterValue(Color.red(color));
        int g = convertToLighterValue(Color.green(color));
        int b = convertToLighterValue(Color.blue(color));

        return Color.rgb(r, g, b);
    }

    private static int convertToLighterValue(int value) {
        // Moves the channel 10% of the way toward 255, rounding down: 100 gives 115 (100 + 15.5),
        // and 255 stays 255.
        return (int) Math.floor(value + (MAX_VALUE - value) * COLOR_LEVEL);
    }

    public static int convertToHighlight(int color) {
        // The alpha becomes 255 * 0.2, truncated to 51.
        return convertToTransparentValue(color, (int) (MAX_VALUE * TRANSPARENT_LEVEL));
    }

    private static int convertToTransparentValue(int color, int transparent) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(transparent, r, g, b);
    }

    public static int convertToTransparent(int color, float opacity) {
        // The absolute value of opacity is capped at 1 and scaled to 0..255, so 0.5 gives alpha
        // 127 and -2 gives 255.
        return convertToTransparentValue(color, (int) (Math.min(1, Math.abs(opacity)) * MAX_VALUE));
    }

    public static int parseColor(String color, int defaultColor) {
        int parsedColor = defaultColor;
        if (!TextUtils.isEmpty(color)) {
            // Color.parseColor needs the leading '#'. Null, empty or unparseable input leaves
            // defaultColor.
            String preparedColor = color.startsWith("#") ? color : "#" + color;

            try {
                parsedColor = Color.parseColor(preparedColor);
            } catch (IllegalArgumentException ex) {
                // keep the default color
            }
        }

        return parsedColor;
    }
}

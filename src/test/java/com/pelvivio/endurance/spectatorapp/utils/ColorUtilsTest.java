/*
 * Checks that KML alpha-blue-green-red colours convert to Android "#aarrggbb" strings, that "#123"
 * passes through unchanged, and that the converted string parses to blue.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void kmlColoursTurnFromAbgrToArgb() {
        // Alpha ff, blue ff, green 00, red 00 reorders to ff 00 00 ff, which is opaque blue.
        assertEquals("#ff0000ff", ColorUtils.convertKmlToAndroid("ffff0000"));
        assertEquals("#123", ColorUtils.convertKmlToAndroid("#123"));
        assertEquals(Color.BLUE, ColorUtils.parseColor(ColorUtils.convertKmlToAndroid("ffff0000"), Color.RED));
    }
}

/*
 * Static text helpers: first-letter case changes, Android spans that color or bold either a whole
 * CharSequence or the first match of a substring, pascal-case and space conversion to underscores,
 * and a hash of a contact joined to an application id. The four public span methods funnel through
 * the private style overloads, and every path ends in the four-argument one that builds the
 * SpannableString.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class StringUtils {
    /**
     * Joins contact and application id with a hyphen before hashing, e.g. contact "42" and id
     * "app" give "42-app".
     */
    private static final String CONTACTS_SCHEMA_FORMAT = "%s-%s";

    public static String capitalize(String value) {
        return changeFirstCharacterCase(value, true);
    }

    public static String uncapitalize(String value) {
        return changeFirstCharacterCase(value, false);
    }

    /**
     * Null and empty input come back unchanged; otherwise only the first char is case-mapped and
     * the rest is copied as is, so "hELLO" capitalized becomes "HELLO".
     */
    private static String changeFirstCharacterCase(String value, boolean capitalize) {
        if (value != null && value.length() != 0) {
            StringBuilder sb = new StringBuilder(value.length());
            if (capitalize) {
                sb.append(Character.toUpperCase(value.charAt(0)));
            } else {
                sb.append(Character.toLowerCase(value.charAt(0)));
            }

            sb.append(value.substring(1));
            value = sb.toString();
        }

        return value;
    }

    public static SpannableString highlight(CharSequence value, @ColorInt int colorId) {
        return style(value, new ForegroundColorSpan(colorId));
    }

    public static SpannableString highlight(CharSequence value, CharSequence highlight, @ColorInt int colorId) {
        return style(value, highlight, new ForegroundColorSpan(colorId));
    }

    public static SpannableString bold(CharSequence value) {
        return style(value, new StyleSpan(Typeface.BOLD));
    }

    public static SpannableString bold(CharSequence value, CharSequence bold) {
        return style(value, bold, new StyleSpan(Typeface.BOLD));
    }

    private static SpannableString style(CharSequence value, Object what) {
        return style(value, what, 0, value.length());
    }

    /**
     * Styles only the first occurrence of toStyle, found by plain indexOf; if it is absent, the
     * whole value gets the span instead. Example: value "Lap 3 of 3" and toStyle "3" give start 4
     * and end 5, so the later 3 stays plain.
     */
    private static SpannableString style(CharSequence value, CharSequence toStyle, Object what) {
        String content = value.toString();
        String style = toStyle.toString();

        int start = content.indexOf(style);
        SpannableString result;

        if (start == -1) {
            result = style(value, what);
        } else {
            int end = start + toStyle.length();
            result = style(value, what, start, end);
        }

        return result;
    }

    /**
     * A null value yields an empty SpannableString with no span; start and end must lie within
     * value, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking the
     * style.
     */
    private static SpannableString style(CharSequence value, Object what, int start, int end) {
        SpannableString result;

        if (value == null) {
            result = new SpannableString("");
        } else {
            result = new SpannableString(value);
            result.setSpan(what, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    /**
     * Converts a pascal case string to an underscore separated string. <br>
     * Example:
     *
     * <pre>
     * HelloWorld --> hello_world
     * MultiWordString --> multi_word_string
     * </pre>
     *
     * @param pascalCaseString A pascal case string to format
     * @return An underscore separated string
     */
    public static String pascalToUnderscore(String pascalCaseString) {
        // Inserts an underscore before every uppercase letter that has any character before it, so
        // a leading capital gets none and "camelCase" also becomes "camel_case".
        String replacedString = pascalCaseString.replaceAll("(.)(\\p{Upper})", "$1_$2");
        return replacedString.toLowerCase();
    }

    public static String spaceToUnderscore(String words) {
        // Only outer whitespace is trimmed; each inner space is replaced one for one, so " a  b "
        // becomes "a__b".
        return words.trim().replaceAll(" ", "_");
    }

    public static String encryptContact(String contact, String applicationId) {
        String schema = String.format(CONTACTS_SCHEMA_FORMAT, contact, applicationId);
        return HashUtils.md5(schema);
    }
}

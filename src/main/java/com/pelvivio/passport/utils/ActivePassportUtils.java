package com.pelvivio.passport.utils;

import android.app.AlertDialog;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Form helpers of the passport screens.
 */
public class ActivePassportUtils {
    private static final Pattern EMAIL = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).find();
    }

    /**
     * The date picker's "yyyy-M-d" text as the "dd/MM/yyyy" date of birth the API takes; other
     * text is passed on as it is.
     */
    public static String formatDobText(String dob) {
        try {
            SimpleDateFormat picker = new SimpleDateFormat("yyyy-M-d", Locale.US);
            picker.setLenient(false);
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(picker.parse(dob));
        } catch (ParseException e) {
            return dob;
        }
    }

    public static void showFormError(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

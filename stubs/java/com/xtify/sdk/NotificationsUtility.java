// Stand-in for the Xtify push SDK's NotificationsUtility (com.xtify.sdk): text helpers for notifications.
package com.xtify.sdk;

public final class NotificationsUtility {

    private NotificationsUtility() {
    }

    /**
     * Drops HTML tags (and the content of script and style elements) and decodes the common
     * character entities. Other text, whitespace included, is kept as it is.
     */
    public static String stripHtmlTags(String html) {
        if (html == null) {
            return null;
        }
        String text = html.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>", "")
                .replaceAll("(?s)<!--.*?-->", "")
                .replaceAll("(?s)<[^>]*>", "");
        return text.replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}

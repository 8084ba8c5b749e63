/*
 * Value object for one inbox message, built either by Gson from a JSON array in
 * getRnFronJsonString or by NotificationDBA from a table row through the full constructor. Only
 * content and the read flag have setters; NotificationDBA sets the read flag when it returns an
 * opened message.
 */
package com.pelvivio.endurance.spectatorapp.model.xtify;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * A rich push message of the Xtify inbox. Parsed with Gson, so the field names are the JSON keys;
 * dates use ISO8601.DATE_PATTERN. actionType is "PHN", "WEB" or "CST" with its actionData.
 */
public class RichNotification {
    private String mid;
    private String subject;
    private String date;
    private String content;
    private String actionType;
    private String actionData;
    private String actionLabel;
    private Boolean hasAction;
    private String expirationDate;
    /**
     * Boxed, so a JSON message without this key parses to null; isRead treats null as unread.
     */
    private Boolean read;

    public RichNotification(String mid, String subject, String date, String content, String actionType,
                            String actionData, String actionLabel, Boolean hasAction,
                            String expirationDate, Boolean read) {
        this.mid = mid;
        this.subject = subject;
        this.date = date;
        this.content = content;
        this.actionType = actionType;
        this.actionData = actionData;
        this.actionLabel = actionLabel;
        this.hasAction = hasAction;
        this.expirationDate = expirationDate;
        this.read = read;
    }

    /**
     * Reads a JSON array of messages. A blank text gives an empty list.
     */
    public static ArrayList<RichNotification> getRnFronJsonString(String json) {
        ArrayList<RichNotification> result = new ArrayList<>();
        // TextUtils.isEmpty covers null and "", and the trim check covers text of only spaces or
        // line breaks; each gives an empty list rather than a null from Gson.
        if (TextUtils.isEmpty(json) || json.trim().isEmpty()) {
            return result;
        }
        // The TypeToken keeps the element type, so Gson builds RichNotification objects rather
        // than maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<RichNotification>>() {}.getType());
    }

    public String getMid() {
        return mid;
    }

    public String getSubject() {
        return subject;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionData() {
        return actionData;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public boolean getHasAction() {
        return hasAction;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean isRead() {
        return read != null && read;
    }

    public void setIsRead(boolean isRead) {
        read = isRead;
    }

    /**
     * A message without a readable expiration date never expires.
     */
    public boolean isExpired() {
        try {
            Date expiration = ISO8601.toDate(expirationDate);
            // A null date counts as not expired; otherwise the message is expired once its date is
            // strictly before now, so at the exact millisecond it is still valid.
            return expiration != null && expiration.before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}

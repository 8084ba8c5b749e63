/*
 * Navigation entry for a live-bar config entity, with a target type chosen by the caller. It
 * carries an unread count and an unread flag set at construction. Its title is read straight from
 * the entity, and its icon text is built once in the constructor.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;

public class LiveBar<T> extends Navigation<ConfigEntity.LivebarsEntity, T> {
    private final String ICON_PREFIX = "icon-";
    private final String ICON_TEMPLATE = "{ac-%s}";

    private int mUnreadCount;
    private boolean mHasUnread;

    public LiveBar(ConfigEntity.LivebarsEntity entity) {
        this(entity, 0, false);
    }

    public LiveBar(ConfigEntity.LivebarsEntity entity, int unreadCount) {
        this(entity, unreadCount, false);
    }

    public LiveBar(ConfigEntity.LivebarsEntity entity, boolean hasUnread) {
        this(entity, 0, hasUnread);
    }

    /**
     * The shorter constructors default the count to 0 and the flag to false.
     */
    public LiveBar(ConfigEntity.LivebarsEntity entity, int unreadCount, boolean hasUnread) {
        super(entity);
        this.mUnreadCount = unreadCount;
        this.mHasUnread = hasUnread;
        mIcon = buildIcon();
    }

    @Override
    public String getTitle() {
        return mEntity.getTitle();
    }

    /**
     * A plain name such as "icon-star" with no URI scheme becomes "{ac-icon-star}". Values with a
     * scheme, names without the prefix, and empty values give "". A null icon makes `Uri.parse`
     * throw, which is caught, and the result is "".
     */
    private String buildIcon() {
        String icon = mEntity.getIcon();

        Uri uri = null;
        try {
            uri = Uri.parse(icon);
        }
        catch (Exception ex) {
            // Not a parsable URI; treated as a plain icon name
        }

        // Only icon names (no URI scheme) with the icon prefix become text icons
        if ((uri == null || uri.getScheme() == null) && !TextUtils.isEmpty(icon) && icon.startsWith(ICON_PREFIX)) {
            icon = String.format(ICON_TEMPLATE, icon);
        }
        else {
            icon = "";
        }
        return icon;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public boolean hasUnread() {
        return mHasUnread;
    }
}

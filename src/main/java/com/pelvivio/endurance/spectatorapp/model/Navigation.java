/*
 * Base for navigation entries that pair a source entity with a target such as an intent or a
 * fragment, plus a title and icon. Subclass constructors fill these in directly through the
 * protected fields.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.utils.ResourceUtils;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;

public class Navigation<Entity, Target> {
    protected static final String TITLE_RESOURCE_PREFIX = "module_title_";

    protected String mTitle;
    protected String mIcon;

    protected Entity mEntity;
    protected Target mTarget;

    public Navigation(Entity entity) {
        this.mEntity = entity;
    }

    public Target getTarget() {
        return mTarget;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Builds a resource key from the prefix plus the lower-cased title passed through
     * `StringUtils.spaceToUnderscore`. If the lookup gives an empty string, the plain title is
     * returned. A null title throws.
     */
    public String getTitle(Context context) {
        String title = getTitle();
        String titleKey = TITLE_RESOURCE_PREFIX + StringUtils.spaceToUnderscore(title.toLowerCase());
        String localizedTitle = ResourceUtils.getString(context, titleKey);

        if (!TextUtils.isEmpty(localizedTitle)) {
            title = localizedTitle;
        }

        return title;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setTarget(Target target) {
        this.mTarget = target;
    }
}

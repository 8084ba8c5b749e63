/*
 * Wraps a tile config entity as a navigation item, exposing its size, title and icon, and picks a
 * fallback drawable for the tile from the type of its target.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.pelvivio.endurance.spectatorapp.utils.ResourceUtils;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;

public class Tile<T> extends Navigation<ConfigEntity.TilesEntity, T> {
    private static final String TAG = Tile.class.getSimpleName();
    private static final String DEFAULT_PREFIX = "default_";
    private static final String LINK = "link";

    public Tile(ConfigEntity.TilesEntity entity) {
        super(entity);
    }

    public String getSize() {
        return mEntity.getSize();
    }

    @Override
    public String getTitle() {
        return mEntity.getTitle();
    }

    @Override
    public String getIcon() {
        return mEntity.getIcon();
    }

    /**
     * Builds the key "default_" plus a part chosen by target type. A Module adds its name passed
     * through pascalToUnderscore, and a Link adds "link", giving "default_link". Any other target,
     * null included, adds nothing, leaving just "default_". If the drawable lookup throws,
     * default_thumbnail is returned instead.
     */
    public int getPlaceholder(Context context) {
        T target = getTarget();
        String key = "";
        if (target instanceof Module) {
            String moduleName = ((Module) target).getName();
            key = StringUtils.pascalToUnderscore(moduleName);
        } else if (target instanceof Link) {
            key = LINK;
        }
        key = DEFAULT_PREFIX + key;
        int drawableId;
        try {
            drawableId = ResourceUtils.getDrawableId(context, key);
        } catch (Exception e) {
            Log.d(TAG, "Error key: " + key, e);
            drawableId = R.drawable.default_thumbnail;
        }
        return drawableId;
    }
}

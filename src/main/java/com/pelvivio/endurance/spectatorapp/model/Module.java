/*
 * Navigation entry for a configured module whose target is a Fragment created by reflection. The
 * fragment class name is built from a root-package string resource and the module's class name.
 * The fragment gets the whole module entity as JSON under "module", plus an analytics event name.
 * The title is the module's params title in upper case; the home module shows the app name
 * instead.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.FlurryManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.google.gson.Gson;

public class Module extends Navigation<ConfigEntity.ModulesEntity, Fragment> {
    public static final String HOME = "home";

    private static final String MODULE_CLASS_TEMPLATE = "%s.viewcontroller.fragments.modules.%sFragment";

    private Context mContext;

    public Module(ConfigEntity.ModulesEntity entity, Context context) {
        super(entity);
        this.mContext = context;
        mTitle = buildTitle();
        // May leave the target null when the fragment class cannot be found or created; the error
        // is only printed.
        mTarget = buildFragment(context);
    }

    public String getId() {
        return mEntity.getId();
    }

    public String getName() {
        return mEntity.getClassX();
    }

    public String buildTitle() {
        String title = "";
        if (mEntity.getParams() != null && mEntity.getParams().getTitle() != null) {
            title = mEntity.getParams().getTitle();
        }
        // A missing params object or title gives "".
        return title.toUpperCase();
    }

    private Fragment buildFragment(Context context) {
        Fragment fragment = null;

        try {
            // Instantiates the fragment class named after the module
            String rootName = context.getString(R.string.source_code_root);
            String moduleClassName = mEntity.getClassX();
            // For example, root "a.b" and class name "Map" give
            // "a.b.viewcontroller.fragments.modules.MapFragment".
            String moduleClass = String.format(MODULE_CLASS_TEMPLATE, rootName, moduleClassName);
            Class<?> clazz = Class.forName(moduleClass);
            // The class needs a public no-argument constructor and must be a Fragment. Any failure
            // is caught below.
            fragment = (Fragment) clazz.newInstance();

            Bundle arguments = new Bundle();
            arguments.putString("module", new Gson().toJson(mEntity));

            String flurryEvent = FlurryManager.getOpenEventByModule(moduleClassName);
            arguments.putString("flurry_event", flurryEvent);

            fragment.setArguments(arguments);
        }
        catch (Exception ex) {
           ex.printStackTrace();
        }

        return fragment;
    }

    @Override
    public String getTitle() {
        // Matching "home" ignores case.
        return HOME.equalsIgnoreCase(mEntity.getClassX()) ? mContext.getString(R.string.app_name).toUpperCase() : super.getTitle();
    }
}

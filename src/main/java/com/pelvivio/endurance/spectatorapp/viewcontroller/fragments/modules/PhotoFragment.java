/*
 * Builds one gallery tab per hashtag listed in the module configuration, which arrives as JSON in
 * the "module" argument. Each tab is titled with its hashtag and receives it under HASH_TAG. With
 * no hashtags, the pager has no pages.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.GalleryPagerItemFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.PagerTabsFragment;
import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;
import com.google.gson.Gson;

import java.util.List;

/**
 * Fragment for presenting Fragments in the ViewPager.
 *
 */
public class PhotoFragment extends PagerTabsFragment {

    /**
     * Argument key under which each GalleryPagerItemFragment receives its hashtag.
     */
    public static final String HASH_TAG = "hash_tag";

    @Override
    public ViewPagerHandler getViewPagerHandler() {

        ViewPagerHandler viewPagerHandler = new ViewPagerHandler(getActivity());
        String jsonString = getArguments().getString("module");
        Gson gson = new Gson();
        ConfigEntity.ModulesEntity module = gson.fromJson(jsonString, ConfigEntity.ModulesEntity.class);
        List<String> hashTagList = module.getParams().getHashTag();
        // A null or empty list yields an empty handler. A hashtag listed twice yields two tabs.
        if(hashTagList != null && !hashTagList.isEmpty()){
            for (String hashTag : hashTagList) {
                Fragment fragment = new GalleryPagerItemFragment();
                Bundle args = new Bundle();
                args.putString(HASH_TAG, hashTag);
                fragment.setArguments(args);
                viewPagerHandler.addPage(hashTag, fragment);

            }
        }
        return viewPagerHandler;

    }

}

/*
 * Builds a list of language choices in code from the LanguageList titles and codes, and marks the
 * entry that matches LanguageManager's current language. On the confirm menu action it passes the
 * selected language to LanguageManager and finishes the host activity. Each preference gets a
 * reference back to this fragment, and setSelectedPreference keeps a single selection by
 * unselecting the previous one. mContext is the activity captured in onCreate, and every later
 * step uses it.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageList;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageManager;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.LanguagePreference;

public class LanguagePreferenceFragment extends PreferenceFragment {

    private Context mContext;
    private LanguagePreference mSelectedPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // Without this, onCreateOptionsMenu is not called and the confirm action never appears.
        setHasOptionsMenu(true);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(mContext);
        buildPreferences(screen);
    }

    private LanguagePreference createPreference(final String title, final String code) {
        LanguagePreference preference = new LanguagePreference(mContext, code);
        preference.setTitle(title);
        preference.setFragment(this);
        return preference;
    }

    private void buildPreferences(PreferenceScreen screen) {
        String currentLanguage = LanguageManager.getLanguage(mContext);
        String[] languageTitles = LanguageList.getLanguageTitles(mContext);
        String[] languageCodes = LanguageList.getLanguageCodes(mContext);
        // Pairs titles and codes by index. If one array is longer, its extra entries are ignored.
        for (int i = 0; i < Math.min(languageTitles.length, languageCodes.length); i++) {
            String languageTitle = languageTitles[i];
            String languageCode = languageCodes[i];
            LanguagePreference languagePreference = createPreference(languageTitle, languageCode);
            // Only marks the entry as selected; mSelectedPreference changes only through
            // setSelectedPreference.
            if (LanguageManager.isSameLanguage(languageCode, currentLanguage)) {
                languagePreference.selected();
            }
            screen.addPreference(languagePreference);
        }
        setPreferenceScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            if (listView != null) {
                // Clears the default list padding so the rows reach the screen edges.
                listView.setPadding(0, 0, 0, 0);
            }
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean result;
        if (itemId == R.id.confirm) {
            // With nothing selected, confirm leaves the language unchanged but still closes the
            // screen.
            if (mSelectedPreference != null) {
                String language = mSelectedPreference.getLanguage();
                LanguageManager.chooseLanguage(mContext, language);
            }
            if (mContext != null && mContext instanceof Activity) {
                ((Activity) mContext).finish();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (menu != null) {
            inflater.inflate(R.menu.choose_language_menu, menu);
            MenuItem confirmItem = menu.findItem(R.id.confirm);
            confirmItem.setIcon(IconUtils.buildMenuIcon(mContext, ActivityCloudIcons.ac_icon_check));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setSelectedPreference(final LanguagePreference preference) {
        // Selecting the same preference again does nothing, so it is never unselected by its own
        // reselection.
        if (mSelectedPreference != preference) {
            if (mSelectedPreference != null) {
                mSelectedPreference.unSelected();
            }
            mSelectedPreference = preference;
        }
    }
}

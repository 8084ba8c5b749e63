/*
 * A preference row for one language code that shows selection by repainting itself. selected()
 * applies the theme colour as background and the font colour to the title. It then reports itself
 * to a LanguagePreferenceFragment so the fragment can track the current choice. unSelected()
 * restores a transparent background and black title, and a click selects the row.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.widget;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.LanguagePreferenceFragment;

public class LanguagePreference extends Preference {
    private Fragment mFragment;
    private String mLanguageCode;
    private int mFontColor;
    private int mThemeColor;
    /**
     * Start values match the default style, so the first setDefaultStyle call changes nothing
     * while the first setSelectedStyle does.
     */
    private int mBgColor = Color.TRANSPARENT;
    private int mTitleColor = Color.BLACK;

    public LanguagePreference(Context context) {
        super(context);
    }

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor reads the theme and font colours; the other constructors leave both at
     * 0, which the selected style then applies.
     */
    public LanguagePreference(Context context, String languageCode) {
        super(context);
        mLanguageCode = languageCode;
        mThemeColor = Configuration.getThemeColor(context);
        mFontColor = Configuration.getFontColor(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Reapplied on each bind; the notifyChanged call in setBackgoundColor is what leads to a
        // rebind with the new colour.
        view.setBackgroundColor(mBgColor);
    }

    @Override
    protected void onClick() {
        super.onClick();
        selected();
    }

    private void setBackgoundColor(@ColorInt int color) {
        // Skipping an equal colour avoids a needless notifyChanged.
        if (mBgColor != color) {
            mBgColor = color;
            notifyChanged();
        }
    }

    private void setTitleColor(@ColorInt int color) {
        if (mTitleColor != color) {
            mTitleColor = color;
            // The title is recoloured by passing the current title through StringUtils.highlight
            // with the new colour.
            setTitle(StringUtils.highlight(getTitle(), color));
        }
    }

    public void unSelected() {
        setDefaultStyle();
    }

    public void selected() {
        setSelectedStyle();
        // The fragment is told only after this row is styled; with no fragment set, selection is
        // purely visual.
        if (mFragment != null && mFragment instanceof LanguagePreferenceFragment) {
            ((LanguagePreferenceFragment) mFragment).setSelectedPreference(this);
        }
    }

    private void setDefaultStyle() {
        setBackgoundColor(Color.TRANSPARENT);
        setTitleColor(Color.BLACK);
    }

    private void setSelectedStyle() {
        setBackgoundColor(mThemeColor);
        setTitleColor(mFontColor);
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setLanguage(String language) {
        mLanguageCode = language;
    }

    public String getLanguage(){
        return mLanguageCode;
    }
}

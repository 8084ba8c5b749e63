/*
 * Bus message carrying a Locale; the no-argument constructor leaves it null until setLocale is
 * called.
 */
package com.pelvivio.endurance.spectatorapp.utils.events;

import java.util.Locale;

public class LanguageEvent {
    private Locale mLocale;

    public LanguageEvent() {
    }

    public LanguageEvent(Locale mLocale) {
        this.mLocale = mLocale;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public void setLocale(Locale mLocale) {
        this.mLocale = mLocale;
    }
}

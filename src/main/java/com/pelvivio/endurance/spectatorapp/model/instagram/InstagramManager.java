/*
 * Wraps the Instagram tag-search service call so that each result comes back paired with a page
 * type chosen by the caller. One subscriber can then tell an initial load from later pages. Every
 * request uses the same fixed token and page size of 33.
 */
package com.pelvivio.endurance.spectatorapp.model.instagram;

import android.support.v4.util.Pair;

import com.pelvivio.endurance.spectatorapp.model.instagram.pojo.Result;

import rx.Observable;
import rx.functions.Func1;

public class InstagramManager {
    private final static String ACCESS_TOKEN = "YOUR_INSTAGRAM_ACCESS_TOKEN";
    private final static int ONE_PAGE_CAPACITY = 33;

    /**
     * Overload that marks the result as the initial page.
     */
    public static Observable<Pair<PageType, Result>> searchTag(String tagName){
        return searchTag(tagName, PageType.Init);
    }

    public static Observable<Pair<PageType, Result>> searchTag(String tagName, final PageType pageType) {
        return InstagramServiceManager.getService().searchTag(tagName, ACCESS_TOKEN, ONE_PAGE_CAPACITY)
                .map(new Func1<Result, Pair<PageType, Result>>() {
                    @Override
                    public Pair<PageType, Result> call(Result result) {
                        // The page type is passed through unchanged, and the result is not
                        // inspected here.
                        return new Pair<>(pageType, result);
                    }
                });
    }
}

/*
 * One Robolectric test exercises the Photos module. It covers the tag tabs, paged loading of a
 * three-column grid, opening a photo in the pager, and pull to refresh on success and on failure.
 * It also covers an empty tag whose first load fails and is then retried. Server failures come
 * from setting the StubServer.DOWN system property, always cleared in a finally block. The helpers
 * count grid items including the footer, find a tag's page fragment by its "hash_tag" argument,
 * and click a view by its text.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.IntagramDetailsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.GalleryPagerItemFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Test
    public void tagTabsPageThroughPhotosAndOpenDetails() throws Exception {
        HomeActivity home = AppDriver.startHome();
        AppDriver.openFromDrawer(home, "Photos");
        // The decor view's texts include each tag tab title.
        assertTrue(AppDriver.texts(home.getWindow().getDecorView()).containsAll(
                Arrays.asList("marathon", "finishline", "nophotos")));

        // 25 photos: a page of 18, then the rest after the last photo's id, then nothing more.
        View marathon = page(home, "marathon").getView();
        RecyclerView grid = find(marathon, RecyclerView.class);
        // The grid lays photos out in three columns.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The adapter counts a footer, so 18 photos mean 19 items.
        waitForPhotos(grid, 18);
        for (int i = 0; i < 3; i++) {
            // Each large scroll with a one-second idle reaches the end of the grid so the next
            // page can load. 18 plus the remaining 7 gives the 25 awaited below.
            grid.scrollBy(0, 100000);
            AppDriver.idle(1000);
        }
        waitForPhotos(grid, 25);

        // A tapped photo opens the pager at it, titled with its owner.
        grid.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.instagram_thumbnail).performClick();
        IntagramDetailsActivity details = AppDriver.startNext(home, IntagramDetailsActivity.class);
        assertEquals("@harborrunner", details.getSupportActionBar().getTitle().toString());
        ViewPager pager = details.findViewById(R.id.instagram_details_pager);
        assertEquals(20, pager.getCurrentItem());
        // The pager's first child view is read as the photo page shown.
        View photo = pager.getChildAt(0);
        List<String> texts = AppDriver.texts(photo);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("177 VIEWS", "Harbor City 10K photo 21")));
        // The page's spinner goes GONE once the image has loaded.
        AppDriver.idleUntil("photo loaded", () -> photo.findViewById(R.id.spinner_progress).getVisibility() == View.GONE);

        // Pull to refresh (at the top of the grid) reloads the first page in place of the list.
        grid.scrollBy(0, -100000);
        AppDriver.idle(300);
        SwipeRefreshLayout swipe = marathon.findViewById(R.id.fragment_swipe_refresh);
        // SwipeRefreshLayout keeps its listener in the private mListener field with no getter, so
        // reflection fetches it. Calling onRefresh after setRefreshing(true) plays out a pull
        // gesture without touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // A refresh that fails (server down) stops the spinner and keeps the photos shown.
        System.setProperty(StubServer.DOWN, "true");
        try {
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            AppDriver.idleUntil("the failed refresh to end", () -> !swipe.isRefreshing());
        } finally {
            System.clearProperty(StubServer.DOWN);
        }
        // The failed refresh left all 25 photos in the grid.
        waitForPhotos(grid, 25);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A successful refresh swaps the whole list for the first page, so the count falls from 25
        // to 18.
        waitForPhotos(grid, 18);
        assertFalse(swipe.isRefreshing());

        // A tag without photos shows the empty view; when its first load fails (server down), a pull retries it.
        System.setProperty(StubServer.DOWN, "true");
        try {
            // clickText returns true only when a TextView with that exact text accepted the click.
            assertTrue(clickText(home.getWindow().getDecorView(), "nophotos"));
            // The test waits for the page's swipe layout to become enabled, which is expected
            // after the failed first load.
            AppDriver.idleUntil("pull to refresh after the failed load",
                    () -> page(home, "nophotos").getView().findViewById(R.id.fragment_swipe_refresh).isEnabled());
        } finally {
            System.clearProperty(StubServer.DOWN);
        }
        SwipeRefreshLayout retry = page(home, "nophotos").getView().findViewById(R.id.fragment_swipe_refresh);
        retry.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(retry)).onRefresh();
        AppDriver.idleUntil("the retry", () -> !retry.isRefreshing());
        AppDriver.idleUntil("empty view", () -> AppDriver.texts(page(home, "nophotos").getView()).contains("No photos yet"));
    }

    /** The grid holds count photos and its footer. */
    private static void waitForPhotos(RecyclerView grid, int count) {
        // Waits until the adapter holds count items plus its footer, for example 26 for 25 photos.
        AppDriver.idleUntil(count + " photos", () -> grid.getAdapter().getItemCount() == count + 1);
    }

    /**
     * Searches the child fragments of every top-level fragment for a GalleryPagerItemFragment
     * whose "hash_tag" argument equals the tag. It throws AssertionError when none matches.
     */
    private static GalleryPagerItemFragment page(HomeActivity home, String tag) {
        for (Fragment module : home.getSupportFragmentManager().getFragments()) {
            for (Fragment page : module.getChildFragmentManager().getFragments()) {
                if (page instanceof GalleryPagerItemFragment && tag.equals(page.getArguments().getString("hash_tag"))) {
                    return (GalleryPagerItemFragment) page;
                }
            }
        }
        throw new AssertionError("No page " + tag);
    }

    /**
     * A depth-first search in child order. It returns performClick's result for the first TextView
     * with that exact text; if that is false, the search carries on with the following siblings.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view.performClick();
        }
        // Testing instanceof in the loop condition means a plain view, which has no children, ends
        // the search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}

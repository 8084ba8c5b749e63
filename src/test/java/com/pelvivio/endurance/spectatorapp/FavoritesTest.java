/*
 * Tests the People module's favourites. The first test checks the sign-in bar for a signed-out
 * user and adds a participant found in the people finder. It waits for her to appear in the list
 * and on the small map, opens her details, then selects her with a long press and deletes her,
 * waiting for the list and map to empty. The second test adds eleven search results at once and
 * expects the limit toast and an empty list. The finder's result is handed back to the home screen
 * by hand, and the participant map is fetched from two fragment levels down.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.find;
import static com.pelvivio.endurance.spectatorapp.AppDriver.idle;
import static com.pelvivio.endurance.spectatorapp.AppDriver.idleUntil;
import static com.pelvivio.endurance.spectatorapp.AppDriver.startNext;
import static com.pelvivio.endurance.spectatorapp.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.adapters.NavigationDrawerAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.ParticipantDetailsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.PeopleFinderActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SignInActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.ParticipantFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void addFindOpenDeleteFavourite() {
        HomeActivity home = AppDriver.startHome();
        ListView list = openPeople(home);

        // A signed-out user is invited to sign in, and can close the invitation.
        View loginBar = home.findViewById(R.id.login_alert_bar);
        // The bar's link must start SignInActivity with FromPeople set; only the intent is
        // checked, and the activity is never launched.
        assertEquals(View.VISIBLE, loginBar.getVisibility());
        home.findViewById(R.id.jump_to_login).performClick();
        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("FromPeople", false));
        home.findViewById(R.id.close_login_alert_bar).performClick();
        assertEquals(View.GONE, loginBar.getVisibility());

        // Searches "Clara" and adds the first result.
        addFromFinder(home, "Clara", 1);
        idleUntil("Clara listed from the server", () -> texts(list).contains("Clara Diaz"));
        GoogleMap map = participantMap(home);
        idleUntil("Clara on the small map", () -> hasMarker(map, "Clara Diaz"));

        clickRow(list, "Clara Diaz");
        ParticipantDetailsActivity details = startNext(home, ParticipantDetailsActivity.class);
        // The details screen receives the participant's id through the ParticipantId extra.
        assertEquals("p103", details.getIntent().getStringExtra("ParticipantId"));
        details.onBackPressed();
        assertTrue(details.isFinishing());

        // A long press selects the row; Delete in the action bar removes it on the server too.
        View row = list.getChildAt(0);
        // Down and up are sent at the same point. The idle between them advances the main looper
        // clock by about a second, long enough for the list to take the press as a long click and
        // start selection.
        long t = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f;
        // The row's top is added because touch coordinates are in the list's space, not the row's.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
        // The Delete action is found among the action bar's item views by its menu item id.
        find(home.getWindow().getDecorView(), ActionMenuItemView.class,
                v -> v.getItemData().getItemId() == R.id.delete).performClick();
        idleUntil("Clara deleted", () -> list.getAdapter().getCount() == 0);
        // Deleting must also remove the accuracy circle drawn around the participant's marker.
        idleUntil("Clara and her accuracy circle off the small map",
                () -> !hasMarker(map, "Clara Diaz") && map.getCircles().isEmpty());
    }

    /** Over the server's limit of 10 favourites, the add fails with code 1001 and shows the limit message. */
    @Test
    public void addingOverTheLimitShowsTheLimitMessage() {
        HomeActivity home = AppDriver.startHome();
        ListView list = openPeople(home);
        // Eleven results is one over the limit of 10.
        addFromFinder(home, "a", 11);
        idleUntil("the limit message", () -> home.getString(R.string.participant_limit_description)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The failed add leaves the list empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    private static ListView openPeople(HomeActivity home) {
        // Picks the drawer's list by its adapter, a HeaderViewListAdapter wrapping the
        // NavigationDrawerAdapter, because the window holds other ListViews.
        clickRow(find(home.getWindow().getDecorView(), ListView.class, v -> v.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) v.getAdapter()).getWrappedAdapter() instanceof NavigationDrawerAdapter), "People");
        // The module is swapped in asynchronously, so the list may not exist right after the
        // click.
        idleUntil("the favourites list", () -> home.findViewById(R.id.favorite_list) != null);
        return home.findViewById(R.id.favorite_list);
    }

    /** Add, search keywords in the people finder, check the first count results and add them. */
    private static void addFromFinder(HomeActivity home, String keywords, int count) {
        shadowOf(home).clickMenuItem(R.id.add_favorite);
        // The for-result request is only peeked, not removed, before startNext consumes the
        // started activity; receiveResult later needs this same intent to route the result.
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        PeopleFinderActivity finder = startNext(home, PeopleFinderActivity.class);
        // The first AutoCompleteTextView in the finder's window is taken as the search box.
        AutoCompleteTextView search = find(finder.getWindow().getDecorView(), AutoCompleteTextView.class, v -> true);
        search.setText(keywords);
        // The IME search action starts the search as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = finder.findViewById(R.id.people_finder_list);
        // Waits for at least count results, so a shorter list times out.
        idleUntil("search results", () -> found.getAdapter().getCount() >= count);
        for (int i = 0; i < count; i++) {
            // Rows are checked through their avatar, so each is scrolled into view first.
            found.setSelection(i);
            idle(100);
            // getView builds a fresh row for each position, which is passed to performItemClick
            // with the position also used as the id.
            found.performItemClick(found.getAdapter().getView(i, null, found), i, i);
        }
        finder.findViewById(R.id.people_finder_add).performClick();
        assertTrue(finder.isFinishing());
        // Hands the finder's result code and intent back to the home screen, since Robolectric
        // does not deliver them itself.
        shadowOf(home).receiveResult(request, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
    }

    private static GoogleMap participantMap(HomeActivity home) {
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment module : home.getSupportFragmentManager().getFragments()) {
            // Each top-level module's child fragments are searched; a ParticipantFragment holds
            // favorite_map in its own child manager.
            for (Fragment tab : module.getChildFragmentManager().getFragments()) {
                if (tab instanceof ParticipantFragment) {
                    ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.favorite_map))
                            .getMapAsync(m -> map[0] = m);
                }
            }
        }
        // getMapAsync may call back later, so the main looper runs until the map arrives.
        idleUntil("the small map", () -> map[0] != null);
        return map[0];
    }

    private static boolean hasMarker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the first row of list that shows text. */
    private static void clickRow(ListView list, String text) {
        // Builds every row through the adapter, so rows that are not laid out are searched too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, TextView.class, t -> t.getText().toString().equals(text)) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle(500);
                return;
            }
        }
        // The failure message lists the list's visible texts to show what was there instead.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }
}

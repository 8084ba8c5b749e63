/*
 * Tests the Event Details module. With the server's details it shows their date, place,
 * description and hours, and it keeps showing them after the event id changes and the module is
 * reopened. With the event id changed before the first open, it shows the bundled
 * event_details.json instead. assertDetails waits for the date text, then checks the location text
 * and the HTML loaded into the two WebViews.
 */
package com.pelvivio.endurance.spectatorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {

    private static final String SERVER_DATE =
            "Start: Saturday, October 11 2025\nEnd: Saturday, October 11 2025";
    private static final String SERVER_PLACE =
            "Harbor Park Pavilion\n1 Harbor Road\nHarbor City\nCA\n94000\nUSA";

    /** The server's details, kept: when the server has none, the stored ones show. */
    @Test
    public void drawerShowsServerEventDetailsAndKeepsThem() {
        HomeActivity home = AppDriver.startHome();
        AppDriver.openFromDrawer(home, "Event Details");
        assertDetails(home, SERVER_DATE, SERVER_PLACE, "Marathon and 10K", "Friday 10:00-18:00");
        // The loading dialog must be gone once the details show.
        assertFalse("spinner hidden", ShadowDialog.getLatestDialog().isShowing());

        // Event id 99 is one the server has no details for. Reopening through Home makes the
        // module load again, and the unchanged expectations show the stored copy is used.
        ConfigurationManager.saveEventId(home, 99);
        AppDriver.openFromDrawer(home, "Home");
        AppDriver.openFromDrawer(home, "Event Details");
        assertDetails(home, SERVER_DATE, SERVER_PLACE, "Marathon and 10K", "Friday 10:00-18:00");
    }

    /** Without the server's details and with none stored: the bundled event_details.json. */
    @Test
    public void serverFailureShowsBundledDetails() {
        HomeActivity home = AppDriver.startHome();
        // Setting the id before the first open leaves nothing stored, so the bundled file's values
        // are expected.
        ConfigurationManager.saveEventId(home, 99);
        AppDriver.openFromDrawer(home, "Event Details");
        assertDetails(home, "Start: Sunday, October 12 2025\nEnd: Sunday, October 12 2025",
                "Harbor Park\n1 Harbor Road\nHarbor City\nCA\n94000\nUSA", "runs one loop", "Saturday 10:00-18:00");
    }

    private static void assertDetails(HomeActivity home, String date, String place, String description, String detail) {
        // Polls because the fragment and the server reply arrive asynchronously, and the date view
        // may not exist yet. Once the date matches, the other fields are checked a single time.
        AppDriver.idleUntil("event date " + date, () -> home.findViewById(R.id.event_date) != null
                && date.equals(((TextView) home.findViewById(R.id.event_date)).getText().toString()));
        assertEquals(place, ((TextView) home.findViewById(R.id.event_location)).getText().toString());
        // Description and details are HTML passed to loadData, so they are checked by substring
        // rather than equality.
        String desc = shadowOf((WebView) home.findViewById(R.id.event_desc)).getLastLoadData().data;
        assertTrue(desc, desc.contains(description));
        String details = shadowOf((WebView) home.findViewById(R.id.event_details)).getLastLoadData().data;
        assertTrue(details, details.contains(detail));
    }
}

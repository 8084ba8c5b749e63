/*
 * Tests the course map module and the offline map screen. The first test waits for the app to
 * download the course KML and rewrites one landmark description to contain '#' and '%'. It then
 * opens Course Map from the drawer and checks the markers, the landmark filter, the start and
 * finish camera jumps, the details panel, that the filter outlives reopening the module, and that
 * the toolbar's offline-map action starts OfflineMapActivity with the map URL. The second test
 * launches OfflineMapActivity directly, accepts the offered newer map, and checks that the stored
 * file matches the bundled asset in size and is then shown.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.find;
import static com.pelvivio.endurance.spectatorapp.AppDriver.idle;
import static com.pelvivio.endurance.spectatorapp.AppDriver.idleUntil;
import static com.pelvivio.endurance.spectatorapp.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvivio.endurance.spectatorapp.model.OfflineMap;
import com.pelvivio.endurance.spectatorapp.model.event.CourseMapManager;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.OfflineMapActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules.CourseMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CourseMapTest {

    /**
     * The same URL goes into the OfflineMapUri extra and into OfflineMap, so the intent check and
     * the hasNewMap check refer to one map.
     */
    private static final String OFFLINE_MAP_URL = "https://events.example/files/offline_map.jpg";

    @Test
    public void courseMapFromDrawer() throws Exception {
        HomeActivity home = AppDriver.startHome();
        // The downloaded course, with '#' and '%' in a landmark's description.
        File kml = new File(home.getFilesDir(), "sample_map.kml");
        byte[] bundled = Files.readAllBytes(Paths.get("src/main/assets/sample_map.kml"));
        idleUntil("the course KML downloaded", () -> kml.length() == bundled.length);
        // Editing the saved file rather than the asset makes the module read a description
        // containing '#' and '%', both of which have special meaning in URLs. The details check
        // further down confirms they reach the WebView unchanged.
        Files.write(kml.toPath(), new String(bundled, StandardCharsets.UTF_8)
                .replace("First aid.", "First aid at tent #1, 100% staffed.").getBytes(StandardCharsets.UTF_8));
        openModule(home, "Course Map");
        GoogleMap map = drawnMap(home);
        assertEquals(8, map.getMarkers().size());
        // Opening the module must store the course bounds, which loadCourseMapBounds reads back.
        assertNotNull("course bounds kept for the location upload", CourseMapManager.loadCourseMapBounds(home));

        // the "Water" landmark filter hides the water stations, and only them
        Menu options = optionsMenu(home);
        // performIdentifierAction toggles the filter through the same path as a user tap.
        // Afterwards each marker's visibility must equal "title does not start with Water". The
        // title is the assertion message, so a failure names the marker.
        options.performIdentifierAction(item(options, "Water").getItemId(), 0);
        assertFalse(item(options, "Water").isChecked());
        for (Marker marker : map.getMarkers()) {
            assertEquals(marker.getTitle(), !marker.getTitle().startsWith("Water"), marker.isVisible());
        }

        // Finish and start give different camera latitudes, so each check proves the camera moved.
        // The 1e-6 tolerance absorbs floating-point error.
        options.performIdentifierAction(R.id.finish, 0);
        assertEquals(37.7997, map.getCameraTarget().latitude, 1e-6);
        options.performIdentifierAction(R.id.start, 0);
        assertEquals(37.8003, map.getCameraTarget().latitude, 1e-6);

        // a tap on a landmark shows its details; a tap on the panel expands it; a map tap hides it
        map.performMarkerClick(marker(map, "Medical Tent 1"));
        // The marker tap must have shown the details panel with the landmark's category in
        // capitals and its name.
        View details = home.findViewById(R.id.details);
        assertTrue(details.isShown());
        assertEquals("MEDICAL", ((TextView) home.findViewById(R.id.details_category)).getText().toString());
        assertEquals("Medical Tent 1", ((TextView) home.findViewById(R.id.details_name)).getText().toString());
        WebView description = home.findViewById(R.id.details_description);
        // The description is loaded with loadDataWithBaseURL, and its data must still hold the
        // edited sentence with '#' and '%' intact.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("First aid at tent #1, 100% staffed."));
        // A click on the panel expands it, so its row of buttons becomes shown.
        details.performClick();
        assertTrue(home.findViewById(R.id.details_buttons).isShown());
        // A tap on the map rather than a marker hides the panel.
        map.performMapClick(new LatLng(37.81, -122.44));
        assertFalse(details.isShown());

        // the filter is remembered when the map is opened again
        openModule(home, "Event Details");
        openModule(home, "Course Map");
        map = drawnMap(home);
        for (Marker marker : map.getMarkers()) {
            assertEquals(marker.getTitle(), !marker.getTitle().startsWith("Water"), marker.isVisible());
        }
        options = optionsMenu(home);
        assertFalse(item(options, "Water").isChecked());
        // Cheer stays checked, which shows only the toggled filter changed.
        assertTrue(item(options, "Cheer").isChecked());

        // The offline map action sits on the toolbar's own menu, not in the options submenu.
        find(home.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(R.id.view_offline_map, 0);
        Intent offline = shadowOf(home).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals(OFFLINE_MAP_URL, offline.getStringExtra("OfflineMapUri"));
    }

    @Test
    public void offlineMapShowsBundledImageAndDownloadsNewer() {
        // This test never goes through the home screen, so it starts the server itself.
        StubServer.ensureStarted();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineMapActivity.class)
                .putExtra("OfflineMapUri", OFFLINE_MAP_URL);
        final OfflineMapActivity activity = Robolectric.buildActivity(OfflineMapActivity.class, intent).setup().get();
        final SubsamplingScaleImageView image = activity.findViewById(R.id.offline_map);
        // A nonzero source width means the image view has decoded an image; the bundled one
        // appears before any download.
        idleUntil("the bundled map shown", () -> image.getSWidth() > 0);

        // The newest AlertDialog must be the offer of a newer map; its positive button accepts it.
        final AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a newer map is offered", offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File stored = new File(activity.getFilesDir(), "offline_map.jpg");
        // The download counts as finished once the most recent dialog is no longer showing.
        idleUntil("the download", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The stored file must match the bundled asset's length, and hasNewMap must then report
        // nothing newer.
        assertEquals(new File("src/main/assets/offline_map.jpg").length(), stored.length());
        assertFalse(new OfflineMap(activity, OFFLINE_MAP_URL).hasNewMap());
        idleUntil("the stored map shown", () -> image.getSWidth() > 0);
    }

    /**
     * Opens the drawer without animation and searches only the ListView's attached child rows. It
     * turns a child index into an adapter position by adding getFirstVisiblePosition: child 2 with
     * first visible position 3 is position 5. A title in a row that is not laid out is not found.
     */
    private static void openModule(HomeActivity home, String title) {
        find(home.getWindow().getDecorView(), DrawerLayout.class).openDrawer(GravityCompat.START, false);
        idle(200);
        // find returns the first ListView in depth-first order, which is taken here to be the
        // drawer's list.
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(title)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
                idle(500);
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** The course map's map, once the KML's line is drawn on it. */
    private static GoogleMap drawnMap(final HomeActivity home) {
        // Both checks are needed because the container may hold another module, or the course map
        // fragment may not have its view yet.
        idleUntil("the course map", () -> courseMap(home) != null && courseMap(home).getView() != null);
        SupportMapFragment mapFragment = (SupportMapFragment) courseMap(home).getChildFragmentManager()
                .findFragmentById(R.id.endurance_map);
        // The one-element array lets the anonymous callback hand the map back out.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // A single polyline means the KML's course line has been drawn.
        idleUntil("the course drawn", () -> map[0] != null && map[0].getPolylines().size() == 1);
        return map[0];
    }

    private static CourseMapFragment courseMap(HomeActivity home) {
        // Returns null while the container holds another module, which keeps idleUntil polling.
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof CourseMapFragment ? (CourseMapFragment) fragment : null;
    }

    private static Menu optionsMenu(HomeActivity home) {
        // The Options item's submenu holds the landmark filters and the start and finish actions.
        return find(home.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.options).getSubMenu();
    }

    /**
     * Titles are compared as strings, exactly and case-sensitively, and the first match wins.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }
}

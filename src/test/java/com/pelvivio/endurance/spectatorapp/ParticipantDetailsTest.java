/*
 * Robolectric tests drive the participant details screen through AppDriver. They cover a finished
 * participant's times, places and splits, and sharing the results picture. They also cover a
 * camera photo stamped with the result in the gallery, following another participant by tracking
 * code, and uploading the signed-in user's own GPS position. Each test starts the home screen,
 * opens details through open() with the id and name extras, and then polls with idleUntil until
 * asynchronous loads land before it asserts. The map() and marker() helpers wait for the GoogleMap
 * and find markers by snippet. startedService() drains the application's queue of started services
 * so the test can run a service by hand with Robolectric.buildService.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.idleUntil;
import static com.pelvivio.endurance.spectatorapp.AppDriver.startNext;
import static com.pelvivio.endurance.spectatorapp.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvivio.endurance.spectatorapp.model.services.DeviceBindService;
import com.pelvivio.endurance.spectatorapp.model.services.UpdateLocationService;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.GalleryActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.ParticipantDetailsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParticipantDetailsTest {

    @Test
    public void finishedParticipantShowsTimesPlacesAndEverySplit() {
        AppDriver.startHome();
        final ParticipantDetailsActivity details = open("p101", "Anna Runner");
        final ViewGroup splits = details.findViewById(R.id.participant_details_split_list);
        // The splits load asynchronously, so the test polls until the list has children; asserting
        // at once would read an empty list.
        idleUntil("the splits", () -> splits.getChildCount() > 0);
        List<String> shown = texts(details.findViewById(R.id.participant_info_holder));
        // The list of every text shown is passed as the failure message, so a failure prints what
        // the header actually holds; the name is expected in upper case.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("ANNA RUNNER", "101", "Wave A", "F30-39", "Female")));
        assertEquals("00:50:00", text(details, R.id.participant_details_finish_time));
        assertEquals("00:50:00", text(details, R.id.participant_details_chip_time));
        // Header, then every split (start, 5K, finish) with its total time.
        assertEquals(4, splits.getChildCount());
        // total() takes a child index, so rows 1 to 3 are the splits and row 0, the header, is
        // skipped.
        assertEquals(Arrays.asList("00:00:00", "00:25:00", "00:50:00"), Arrays.asList(
                total(splits, 1), total(splits, 2), total(splits, 3)));
        List<String> places = texts(details.findViewById(R.id.participant_details_division_list));
        // containsAll ignores order and extra entries, so this checks only that the place labels
        // and the "of 1" count appear somewhere in the list.
        assertTrue(places.toString(), places.containsAll(Arrays.asList("gender", "division", "of 1")));

        // A sharing app takes the results picture.
        installApp(details, new Intent(Intent.ACTION_SEND).setType("image/jpeg"), "com.example.share");
        shadowOf(details).clickMenuItem(R.id.share_to_facebook);
        final Intent[] chooser = new Intent[1];
        // The lambda stores into a one-element array because it may only capture effectively final
        // locals. Polling stops at the first activity the screen starts.
        idleUntil("the shared picture", () -> (chooser[0] = shadowOf(details).getNextStartedActivity()) != null);
        // The started intent is a chooser; the real send intent sits inside it under EXTRA_INTENT.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A non-zero file length shows that the picture was written before it was shared.
        assertTrue(new File(picture.getPath()).length() > 0);
    }

    /** Finisher photo: a photo from the camera gets the result drawn on it and is shared. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void finisherPhotoGetsTheResultAndIsShared() throws Exception {
        AppDriver.startHome();
        ParticipantDetailsActivity details = open("p101", "Anna Runner");
        // The test waits for the finish time because the result text handed to the gallery is
        // expected to contain it.
        idleUntil("the finish time", () -> "00:50:00".equals(text(details, R.id.participant_details_finish_time)));
        details.findViewById(R.id.participant_details_take_photo).performClick();
        GalleryActivity gallery = startNext(details, GalleryActivity.class);
        // The result text travels to the gallery as the "ParticipantResult" string extra.
        assertTrue(gallery.getIntent().getStringExtra("ParticipantResult").contains("00:50:00"));
        AppDriver.answerPermissions(true);

        installApp(gallery, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        RecyclerView grid = gallery.findViewById(R.id.gallery_list);
        // Tapping grid position 0 is expected to launch the capture intent for a result, which the
        // next line reads back.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The camera app writes a white photo to the file it was given.
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // The path comes from the EXTRA_OUTPUT Uri that the app put on the capture intent. The
        // test writes a 400x300 white JPEG at quality 90 there, as the camera would.
        try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app has to read the photo from the file it
        // named in EXTRA_OUTPUT.
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
        ImageView edited = gallery.findViewById(R.id.gallery_photo);
        assertEquals(View.VISIBLE, edited.getVisibility());
        Bitmap shown = ((BitmapDrawable) edited.getDrawable()).getBitmap();
        // A dark band with the result at the bottom, the photo above it.
        assertTrue(Color.red(shown.getPixel(2, shown.getHeight() - 2)) < 128);
        assertTrue(Color.red(shown.getPixel(2, 2)) > 200);

        shadowOf(gallery).clickMenuItem(R.id.gallery_share_item);
        // As on the details screen, the share is a chooser wrapping the send intent in
        // EXTRA_INTENT.
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("00:50:00"));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void spectatorFollowsByCodeAndStops() {
        AppDriver.startHome();
        final ParticipantDetailsActivity details = open("p103", "Clara Diaz");
        // "Track by GPS" in the tracking bar marks a participant who is not the user's own; the
        // signed-in case further down shows "GPS off" instead.
        idleUntil("the tracking bar", () -> texts(details.findViewById(R.id.participant_tracking_bar)).contains("Track by GPS"));
        // Running: the estimated result instead of the finish times.
        assertEquals("01:00:00", text(details, R.id.participant_details_estimated_result));
        final SwitchCompat trackingSwitch = details.findViewById(R.id.participant_tracking_switch);

        // enterCode turns the switch on, types a code into the dialog and confirms it. This code
        // does not belong to the participant.
        enterCode(trackingSwitch, "TRK-999");
        // The refusal arrives as a new latest dialog whose text includes invalid_code_message.
        idleUntil("the wrong code refused", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(details.getString(R.string.invalid_code_message)));
        ShadowDialog.getLatestDialog().dismiss();
        // A refused code leaves the switch unchecked.
        assertFalse(trackingSwitch.isChecked());

        enterCode(trackingSwitch, "TRK-103");
        idleUntil("following", () -> "Tracking".equals(text(details, R.id.participant_tracking_label)));
        final GoogleMap map = map(details);
        // The marker is found by its "BIB: 103" snippet. The map follows the participant once the
        // camera target equals the marker's position.
        idleUntil("the followed marker", () -> marker(map, "BIB: 103") != null
                && marker(map, "BIB: 103").getPosition().equals(map.getCameraTarget()));

        trackingSwitch.setChecked(false);
        idleUntil("stopped following", () -> "Track by GPS".equals(text(details, R.id.participant_tracking_label)));
    }

    @Test
    public void myOwnGpsTrackingUploadsMyLocation() throws Exception {
        HomeActivity home = AppDriver.startHome();
        // Signing in as this participant makes p102 the user's own, so the details screen offers
        // own-GPS tracking.
        signIn(home, "ben.walker@example.com", "Spectate1");
        final ParticipantDetailsActivity details = open("p102", "Ben Walker");
        idleUntil("my tracking bar", () -> "GPS off".equals(text(details, R.id.participant_tracking_label)));
        final GoogleMap map = map(details);
        // One polyline on the map is the course; its points supply a position on it below.
        idleUntil("the course", () -> map.getPolylines().size() == 1);

        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the switch turns on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SwitchCompat trackingSwitch = details.findViewById(R.id.participant_tracking_switch);
        trackingSwitch.setChecked(true);
        idleUntil("my GPS on", () -> "GPS on".equals(text(details, R.id.participant_tracking_label)));
        // The user's own tracking code is shown in the bar and is what the share button sends.
        assertEquals("TRK-102", text(details, R.id.participant_tracking_code));
        details.findViewById(R.id.participant_tracking_share).performClick();
        Intent shared = shadowOf(details).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("TRK-102"));

        // The device reports a position on the course; the service the app started uploads it.
        Robolectric.buildService(UpdateLocationService.class, startedService(app, UpdateLocationService.class))
                .create().startCommand(0, 1);
        // Point 3 of the course polyline guarantees the reported fix lies on the course.
        LatLng point = map.getPolylines().get(0).getPoints().get(3);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        // Accuracy and a current timestamp are set as a real GPS fix would carry them.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners registered with the shadow LocationManager.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The server holds it: the screen's next poll moves my marker there.
        idleUntil("my marker at the uploaded position", () -> marker(map, "BIB: 102") != null
                && marker(map, "BIB: 102").getPosition().equals(point));

        trackingSwitch.setChecked(false);
        idleUntil("my GPS off", () -> "GPS off".equals(text(details, R.id.participant_tracking_label)));
    }

    /** Opens the details screen with the extras the course map passes. */
    private static ParticipantDetailsActivity open(String id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParticipantDetailsActivity.class)
                .putExtra("ParticipantId", id).putExtra("ParticipantName", name);
        return AppDriver.launch(ParticipantDetailsActivity.class, intent);
    }

    /**
     * Reads the latest dialog straight after setChecked(true) with no idling, so it relies on the
     * switch's listener showing the code dialog at once. The positive button submits the code.
     */
    private static void enterCode(SwitchCompat trackingSwitch, String code) {
        trackingSwitch.setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_tracking_code)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Clicks the drawer footer's sign-in row, fills the email and password fields, submits, runs
     * the device bind service by hand, then waits until the sign-in screen finishes.
     */
    private static void signIn(HomeActivity home, String email, String password) {
        home.findViewById(R.id.drawer_footer_sign_in).performClick();
        final SignInActivity signIn = startNext(home, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.signin_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.signin_password)).setText(password);
        signIn.findViewById(R.id.signin_submit).performClick();
        // The screen closes once the device bind that the sign-in starts has stored my participants.
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] bind = new Intent[1];
        // Each poll drains the started-service queue up to a DeviceBindService intent; intents for
        // other services read along the way are consumed.
        idleUntil("the device bind", () -> (bind[0] = startedService(app, DeviceBindService.class)) != null);
        Robolectric.buildService(DeviceBindService.class, bind[0]).create().startCommand(0, 1);
        idleUntil("signed in", signIn::isFinishing);
    }

    /** The next started service of that class, or null. */
    private static Intent startedService(Application app, Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component is skipped.
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * getMapAsync reports the map through a callback, so it is caught in a one-element array and
     * the test idles until the callback has run.
     */
    private static GoogleMap map(ParticipantDetailsActivity details) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.favorite_details_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        idleUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /**
     * Returns the first marker whose snippet equals the given text, or null. Calling equals on the
     * argument tolerates markers with a null snippet.
     */
    private static Marker marker(GoogleMap map, String snippet) {
        for (Marker marker : map.getMarkers()) {
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The row is a child index of the split list, where 0 is the header.
     */
    private static String total(ViewGroup splits, int row) {
        return ((TextView) splits.getChildAt(row).findViewById(R.id.participant_split_total_time)).getText().toString();
    }

    /** An installed app of packageName that handles intent. */
    private static void installApp(Activity screen, Intent intent, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = "Main";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(intent, app);
    }
}

/*
 * Drives the app under Robolectric through the friend finder. It opens the Friends tab, connects
 * through the login screen on the add screen, then sends and accepts friend requests. It also
 * turns location sharing off and on through the permission prompt and uploads the device location.
 * Each step is checked in the UI and also on the HTTP server the app uses, which the test queries
 * itself through post and get on the same base URL. A second test checks that a friend push
 * lacking a method and a friend lacking a status both come out as Unknown.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.find;
import static com.pelvivio.endurance.spectatorapp.AppDriver.idle;
import static com.pelvivio.endurance.spectatorapp.AppDriver.idleUntil;
import static com.pelvivio.endurance.spectatorapp.AppDriver.startNext;
import static com.pelvivio.endurance.spectatorapp.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.pelvivio.endurance.spectatorapp.model.EventNotification;
import com.pelvivio.endurance.spectatorapp.model.Friend;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderMethod;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.model.services.PollNotificationService;
import com.pelvivio.endurance.spectatorapp.model.services.UpdateLocationService;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.FacebookConnectionActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.FriendFinderAddActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.FriendFinderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FriendFinderTest {

    /**
     * Base of every request that post and get make, so the server-side assertions read the state
     * the app's own calls left there.
     */
    private static final String API = "https://events.example/api/v1/";
    /**
     * Service start intents keyed by class name, kept across calls because getNextStartedService
     * removes each intent it returns; without this map, a second lookup would miss a start that an
     * earlier lookup already drained.
     */
    private final Map<String, Intent> mStarted = new HashMap<>();

    @Test
    public void connectRequestAcceptShareAndUpload() throws Exception {
        final HomeActivity home = AppDriver.startHome();
        AppDriver.openFromDrawer(home, "People");
        // The tab label only appears once the People module has loaded, so the click has to wait
        // for it.
        idleUntil("the tabs", () -> text(home, "Friends") != null);
        text(home, "Friends").performClick();
        idle(500);
        final FriendFinderFragment tab = friendFinder(home);

        // Without a Facebook login the add screen connects through the Facebook stand-in.
        shadowOf(home).clickMenuItem(R.id.add_favorite);
        // The add screen was started for a result; Robolectric does not launch started activities,
        // so the test builds it from that intent and later answers the request with receiveResult.
        Intent addIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityController<FriendFinderAddActivity> addScreen =
                Robolectric.buildActivity(FriendFinderAddActivity.class, addIntent).setup();
        final FriendFinderAddActivity add = addScreen.get();
        // Peek leaves the request queued for startNext, and the intent is kept so that the login
        // screen's result can be routed back to the add screen.
        Intent fbIntent = shadowOf(add).peekNextStartedActivityForResult().intent;
        final FacebookConnectionActivity fb = startNext(add, FacebookConnectionActivity.class);
        fb.findViewById(R.id.login_button).performClick();
        idleUntil("the login to finish", fb::isFinishing);
        // Results do not travel between activities on their own here, so the login's result code
        // and data are delivered to the add screen by hand.
        shadowOf(add).receiveResult(fbIntent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        // The predicate accepts any ListView, so this takes the first list that find meets in the
        // add screen's view tree.
        final ListView friends = find(add.getWindow().getDecorView(), ListView.class, l -> true);
        idleUntil("the friends from the server", () -> texts(friends).contains("Available"));

        // Send a request to an available friend: the server holds it as pending.
        String requested = nameWithStatus(friends, "Available");
        // A row reused for a friend without an action (Riley Chen shares no location) shows none.
        ListAdapter rows = friends.getAdapter();
        // A null convertView makes the adapter inflate a fresh row, bound here to the requested
        // friend, whose action is visible.
        View reused = rows.getView(indexOf(friends, requested), null, friends);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.friend_action).getVisibility());
        // Handing that same row back as convertView rebinds it to a friend without an action; the
        // check below makes sure the adapter hides the action again rather than keeping it from
        // the earlier binding.
        rows.getView(indexOf(friends, "Riley Chen"), reused, friends);
        assertEquals(View.GONE, reused.findViewById(R.id.friend_action).getVisibility());
        clickAction(friends, requested);
        idleUntil("the request sent", () -> statusOf(friends, requested).equals("Request sent"));
        // (?s) lets .* cross line breaks, and [^}]* keeps the pending status inside the same JSON
        // object as the requested name.
        assertTrue(myFriends().matches("(?s).*\"name\":\"" + requested + "\"[^}]*\"status\":\"pending\".*"));

        // Accept the request the server's data holds; the notification poll started with the app tells of it too.
        String accepted = nameWithStatus(friends, "Wants to be your friend");
        // Only create() runs here, with the intent the app itself used when it started the poll
        // service.
        ServiceController<PollNotificationService> poll = Robolectric.buildService(PollNotificationService.class,
                startedService(PollNotificationService.class)).create();
        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) add.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits for at least one posted notification; only the first one's text is compared.
        idleUntil("the friend notification", () -> notifications.size() > 0);
        assertEquals(accepted + " sent you a friend request.",
                notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Destroying the service stops its polling before the rest of the test runs.
        poll.destroy();
        clickAction(friends, accepted);
        idleUntil("the request accepted", () -> statusOf(friends, accepted).equals("Connected"));
        // A friend whose sharing is off has no relationship to change: a tap there leaves no progress dialog.
        clickAction(friends, nameWithStatus(friends, "Location sharing off"));
        idle(300);
        // The latest dialog is whichever one the earlier taps opened; finding it hidden after this
        // tap shows the tap left no dialog up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        add.finish();
        // finish() alone runs no lifecycle callbacks under Robolectric, so the controller drives
        // pause, stop and destroy; home then receives RESULT_CANCELED for its request.
        addScreen.pause().stop().destroy();
        shadowOf(home).receiveResult(addIntent, Activity.RESULT_CANCELED, null);

        // Sharing, on from the server's data: turned off, then on, which asks for the location permission at once;
        // a denial leaves it off, an allowance turns it on and the friend is drawn with an accuracy circle.
        final ListView tabList = tab.getView().findViewById(R.id.favorite_list);
        idleUntil("the connected friend in the tab", () -> texts(tabList).contains(accepted));
        final SwitchCompat sharing = tab.getView().findViewById(R.id.friend_enable_button);
        final GoogleMap map = map(tab);
        // The switch comes up checked only after the server's data has been loaded.
        idleUntil("the friend finder shared", sharing::isChecked);
        // Shared since the server said so, friends' positions are polled: Alex Kim's move shows on the map.
        post("friendfinder/location", "{\"userId\":\"10002\",\"location\":[-122.44,37.815,12]}");
        idleUntil("Alex Kim moved", () -> map.getMarkers().stream()
                .anyMatch(m -> "Alex Kim".equals(m.getTitle()) && m.getPosition().latitude == 37.815));
        sharing.setChecked(false);
        // Turning sharing off must remove both the accepted friend's marker and every circle, and
        // the server record must then hold enabledLocation false.
        idleUntil("the friends off the map", () -> !markerTitles(map).contains(accepted) && map.getCircles().isEmpty());
        assertTrue(myFriends().contains("\"enabledLocation\":false"));
        sharing.setChecked(true);
        AppDriver.answerPermissions(false);
        assertFalse(sharing.isChecked());
        sharing.setChecked(true);
        AppDriver.answerPermissions(true);
        idleUntil("the accepted friend on the map", () -> markerTitles(map).contains(accepted));
        assertTrue(myFriends().contains("\"enabledLocation\":true"));
        // The marker is picked by its index in the title list, and the circle centred on it must
        // have a radius of 20 within 0.01.
        Marker friend = map.getMarkers().get(markerTitles(map).indexOf(accepted));
        assertEquals(20.0, circleAt(map, friend.getPosition()).getRadius(), 0.01);

        // The upload service sends the device location to the server.
        ServiceController<UpdateLocationService> service = Robolectric.buildService(UpdateLocationService.class,
                startedService(UpdateLocationService.class)).create().startCommand(0, 1);
        // The service is created and started before the location is simulated, so the fix arrives
        // while the service is running.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.8101);
        here.setLongitude(-122.4402);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        // Polls the server by this user's id; the check only needs the latitude text to appear in
        // the response.
        idleUntil("my location on the server", () -> get("friendfinder/location?id=10001").contains("37.8101"));
        service.destroy();
    }

    /**
     * The push carries an action and a friend id but no method; it must neither mark a friend
     * unread nor post a notification.
     */
    @Test
    public void friendPushWithoutMethodAndFriendWithoutStatusAreUnknown() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString("action", "facebookFriend");
        push.putString("friendId", "10004");
        new EventNotification(app, push).send();
        assertFalse(new FriendManager(app).hasUnreadFriend());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Gson fills only userId and enabledLocation, so every other field keeps its default
        // value.
        Friend friend = new Friend(new Gson().fromJson("{\"userId\":\"10004\",\"enabledLocation\":true}", FriendEntity.class));
        assertEquals("Unknown", friend.getStatus(app));
        assertEquals(FriendFinderMethod.Unknown, friend.getRalatedMethod());
    }

    /** The last start of service the app asked for. */
    private Intent startedService(Class<?> service) {
        // Drains every queued start; when a class was started more than once, put overwrites, so
        // its latest intent is the one kept.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            mStarted.put(started.getComponent().getClassName(), started);
        }
        // Fails with the class in the message instead of returning null when the app never started
        // that service.
        assertTrue(service + " started", mStarted.containsKey(service.getName()));
        return mStarted.get(service.getName());
    }

    /**
     * Relies on each name text directly preceding its status text in the list's texts, and takes
     * the first row with that status; if no row has the status, indexOf gives -1 and get(-2)
     * throws.
     */
    private static String nameWithStatus(ListView list, String status) {
        List<String> texts = texts(list);
        return texts.get(texts.indexOf(status) - 1);
    }

    /**
     * Relies on the same order: the status is the text right after the name's first appearance.
     */
    private static String statusOf(ListView list, String name) {
        List<String> texts = texts(list);
        return texts.get(texts.indexOf(name) + 1);
    }

    /** The position of the row that shows name. */
    private static int indexOf(ListView list, String name) {
        // Each row is inflated fresh with a null convertView rather than read from on-screen
        // children, so a row is found even when the list was never laid out; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), TextView.class, t -> name.contentEquals(t.getText())) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row's action (android:onClick="doAction" in the row layout). */
    private static void clickAction(ListView list, String name) {
        // Same row lookup as indexOf; performClick returns true only when a click listener ran,
        // which here comes from the layout's onClick.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, TextView.class, t -> name.contentEquals(t.getText())) != null) {
                assertTrue(row.findViewById(R.id.friend_action).performClick());
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Matches on exact LatLng equality, so the circle must sit precisely on the marker's position.
     */
    private static Circle circleAt(GoogleMap map, LatLng center) {
        for (Circle circle : map.getCircles()) {
            if (circle.getCenter().equals(center)) {
                return circle;
            }
        }
        throw new AssertionError("no accuracy circle at " + center);
    }

    private static GoogleMap map(FriendFinderFragment tab) {
        // getMapAsync hands the map over in a callback; the one-element array lets the lambda
        // store it, and the wait below lasts until that has happened.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.favorite_map)).getMapAsync(m -> map[0] = m);
        idleUntil("the map", () -> map[0] != null);
        return map[0];
    }

    private static TextView text(Activity activity, String text) {
        // Returns the first TextView in the window whose text equals the given text, or null when
        // there is none, which the caller at the tab wait relies on.
        return find(activity.getWindow().getDecorView(), TextView.class, t -> text.contentEquals(t.getText()));
    }

    /** The signed-in Facebook user's friends as the server holds them. */
    private static String myFriends() throws Exception {
        // Uses the same user id, 10001, that the location query at the end of the first test uses.
        return post("friendfinder/list", "{\"eventId\":\"1201\",\"userId\":\"10001\"}");
    }

    /**
     * setDoOutput must come before getOutputStream; the body stream is closed before the response
     * is read.
     */
    private static String post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private static String get(String path) throws Exception {
        return read((HttpURLConnection) new URL(API + path).openConnection());
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes hasNext false and yields "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private static FriendFinderFragment friendFinder(HomeActivity home) {
        // Searches only one level down, in the child managers of added top-level fragments, and
        // returns the first FriendFinderFragment found.
        for (Fragment module : home.getSupportFragmentManager().getFragments()) {
            if (module.isAdded()) {
                for (Fragment page : module.getChildFragmentManager().getFragments()) {
                    if (page instanceof FriendFinderFragment) {
                        return (FriendFinderFragment) page;
                    }
                }
            }
        }
        throw new AssertionError("no friend finder tab");
    }
}

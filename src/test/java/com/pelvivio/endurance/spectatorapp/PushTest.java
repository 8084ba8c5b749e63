/*
 * Tests cover push handling: the GCM token reaching the server with the device registration, a
 * participant push and a friend push, and matching phone contacts to participants. push() builds a
 * GCM message intent, runs GcmReceiveListenerService by hand, idles, then fetches the posted
 * notification by tag (the id) and notification id. Sending the notification's contentIntent
 * stands in for the user tapping it. The Contacts provider, registered under the contacts
 * authority, serves a fixed list of phones to the match service. mApp is the application context
 * shared by the checks and helpers.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.find;
import static com.pelvivio.endurance.spectatorapp.AppDriver.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.blunderer.materialdesignlibrary.models.ListItem;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopFragment;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.services.GcmReceiveListenerService;
import com.pelvivio.endurance.spectatorapp.model.services.GcmRegistrationService;
import com.pelvivio.endurance.spectatorapp.model.services.ParticipantSyncService;
import com.pelvivio.endurance.spectatorapp.model.services.ParticipantsMatchService;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.ParticipantDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Push: the device token on the server, participant and friend pushes shown and opened, contacts matched to participants. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void participantPushOpensDetailsAndMarksUnread() throws Exception {
        HomeActivity home = AppDriver.startHome();
        // The GCM token goes to the server with the device registration.
        runStartedService(GcmRegistrationService.class);
        // An anonymous Callable polls until the stored token is non-empty and the server's record
        // for this device's app UUID mentions it. The check calls isEmpty, so it expects
        // loadGcmToken to return a string, not null.
        AppDriver.idleUntil("the token on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String token = DeviceManager.loadGcmToken(mApp);
                return !token.isEmpty() && StubServer.events().device(ConfigurationManager.loadDeviceAppUuid(mApp))
                        .toString().contains(token);
            }
        });

        // The participant push is posted under tag "p101" with notification id 10000.
        Notification notification = push(home, "participantDetail", "participantId", "p101", null, 10000);
        assertTrue(ParticipantManager.loadUnreadParticipantIds(mApp).contains("p101"));
        // The unread mark shows both in storage and on the People drawer row.
        assertTrue(peopleRow(home).hasUnread());
        // Sending the PendingIntent makes Robolectric record the activity it starts, which
        // startNext then picks up.
        notification.contentIntent.send();
        final ParticipantDetailsActivity details = AppDriver.startNext(home, ParticipantDetailsActivity.class);
        AppDriver.idleUntil("the participant's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.texts(details.getWindow().getDecorView()).toString().contains("ANNA RUNNER");
            }
        });
    }

    @Test
    public void friendPushOpensFriendFinderTab() throws Exception {
        HomeActivity home = AppDriver.startHome();
        // The friend push carries method "accept" and is posted with notification id 20000 under
        // tag "10002".
        Notification notification = push(home, "facebookFriend", "friendId", "10002", "accept", 20000);
        assertTrue(peopleRow(home).hasUnread());
        notification.contentIntent.send();
        HomeActivity opened = AppDriver.startNext(home, HomeActivity.class);
        AppDriver.idle(500);
        ViewPager pager = find(opened.findViewById(R.id.fragment_container), ViewPager.class);
        // The opened home screen's pager must be on the friend-finder tab, compared by page title.
        assertEquals(mApp.getString(R.string.tab_friend_finder), pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
    }

    @Test
    public void contactOfParticipantBecomesFavouriteOnce() {
        // READ_CONTACTS is granted, and the Contacts provider is registered under the
        // com.android.contacts authority before home starts, so the contact queries reach the
        // provider below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        HomeActivity home = AppDriver.startHome();
        runStartedService(ParticipantsMatchService.class);
        AppDriver.idleUntil("the contact's participant among the favourites", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favourites().contains("p103");
            }
        });
        // A second match keeps one copy, which the server keeps among the favourites too; a later
        // start does not match again.
        Robolectric.buildService(ParticipantsMatchService.class).create().startCommand(0, 2);
        AppDriver.idle(2000);
        Robolectric.buildService(ParticipantSyncService.class).create().startCommand(0, 3);
        AppDriver.idle(2000);
        assertEquals("[p103]", favourites().toString());
        home.finish();
        AppDriver.startHome();
        Intent started;
        // Drains every service queued by the later start; none of them may be
        // ParticipantsMatchService. Each started intent is assumed to have a component.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertTrue(!ParticipantsMatchService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /** Hands a push to the GCM listener and returns the notification it posted. */
    private Notification push(HomeActivity home, String action, String idKey, String id, String method, int notificationId) {
        Intent message = new Intent(mApp, GcmReceiveListenerService.class)
                .putExtra("from", mApp.getString(R.string.gcm_sender_id))
                .putExtra("title", "Update").putExtra("message", "News about " + id)
                .putExtra("action", action).putExtra(idKey, id).putExtra("method", method);
        Robolectric.buildService(GcmReceiveListenerService.class, message).create().startCommand(0, 1);
        AppDriver.idle(300);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id, notificationId);
        assertEquals("News about " + id, shadowOf(notification).getContentText().toString());
        return notification;
    }

    /**
     * Lists the ids of the participants in storage, in storage order.
     */
    private List<String> favourites() {
        List<String> ids = new ArrayList<>();
        for (Participant participant : ParticipantManager.loadParticipantsFromStorage(mApp)) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    /**
     * Finds the first drawer bar titled "People", ignoring case, and throws AssertionError if
     * there is none.
     */
    private static NavigationDrawerListItemTopFragment peopleRow(HomeActivity home) {
        for (ListItem item : home.getLiveBars()) {
            if ("People".equalsIgnoreCase(item.getTitle())) {
                return (NavigationDrawerListItemTopFragment) item;
            }
        }
        throw new AssertionError("no People row");
    }

    /** The phone's contacts: Clara Diaz (bib 103) among others. */
    public static class Contacts extends ContentProvider {
        /**
         * Each entry pairs a contact id with that contact's phone number.
         */
        private static final String[][] PHONES = {{"1", "(555) 01-03"}, {"2", "555 0999"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (path.size() == 1) {
                MatrixCursor ids = new MatrixCursor(new String[]{"_id"});
                for (String[] phone : PHONES) {
                    ids.addRow(new Object[]{phone[0]});
                }
                return ids;
            }
            MatrixCursor data = new MatrixCursor(new String[]{"mimetype", "data1", "data2"});
            data.addRow(new Object[]{"vnd.android.cursor.item/name", "Someone", null});
            for (String[] phone : PHONES) {
                if (phone[0].equals(path.get(1))) {
                    data.addRow(new Object[]{"vnd.android.cursor.item/phone_v2", phone[1], "2"});
                }
            }
            return data;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

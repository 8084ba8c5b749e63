/*
 * Follows the Messages module from app start. Once registration has produced a non-empty id from
 * getXid, the inbox loads four messages, newest first. Opening one shows its subject, HTML content
 * and a link action, and returning lowers the drawer badge and greys the row. An expired message
 * shows an expiry page instead of its details. Long-press Delete removes rows down to the empty
 * view, and leaving Messages while the inbox load is held back closes the loading dialog.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.models.ListItem;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopFragment;
import com.pelvivio.endurance.spectatorapp.model.event.XtifyManager;
import com.pelvivio.endurance.spectatorapp.model.services.GcmRegistrationService;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.MessageDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The Messages module from the app's start: the inbox from the Xtify stand-in, a message opened and read, the unread count, deletion. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void inboxOpenReadAndDelete() throws Exception {
        final HomeActivity home = AppDriver.startHome();
        // GCM registration (started by the device registration) registers with Xtify: the inbox URL's xid.
        runStartedService(GcmRegistrationService.class);
        AppDriver.idleUntil("the Xtify id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !XtifyManager.getXid(RuntimeEnvironment.getApplication()).isEmpty();
            }
        });

        AppDriver.openFromDrawer(home, "Messages");
        final ListView list = inbox(home);
        AppDriver.idleUntil("the inbox", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 4;
            }
        });
        // Before anything is opened, the badge counts all four messages as unread.
        assertEquals(4, messagesBadge(home));
        // Newest first, none read yet.
        assertEquals("Track your runner", title(list, 0));
        assertEquals("Packet pickup hours", title(list, 3));
        // Unread rows share one indicator colour; a row that has been read turns LTGRAY.
        assertEquals(unreadColor(list, 0), unreadColor(list, 1));

        // A tap opens the message with its content and action, and marks it read.
        list.performItemClick(row(list, 2), 2, 2);
        // Peek keeps the request queued for startNext, and the intent is kept so that home's
        // startActivityForResult can be answered afterwards.
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        MessageDetailsActivity details = AppDriver.startNext(home, MessageDetailsActivity.class);
        assertEquals("Welcome to race weekend", text(details, R.id.notif_subject));
        assertTrue(text(details, R.id.notif_date).contains("2024"));
        WebView content = (WebView) details.findViewById(R.id.notif_content_webview);
        // The body is loaded through loadDataWithBaseURL, so the shadow's record of that call is
        // where the text is checked.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Open the event page for start times"));
        assertEquals("Open the event page", text(details, R.id.notif_action_description));
        // The action starts an ACTION_VIEW intent carrying the message's link.
        details.findViewById(R.id.notif_action_root).performClick();
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.vendor.example/events", web.getDataString());
        // After the canceled result and the idle, the badge goes from 4 to 3 and row 2 reads as
        // read.
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppDriver.idle(200);
        assertEquals(3, messagesBadge(home));
        assertEquals(Color.LTGRAY, unreadColor(list, 2));

        // The expired message shows the expiry page.
        list.performItemClick(row(list, 3), 3, 3);
        request = shadowOf(home).peekNextStartedActivityForResult().intent;
        MessageDetailsActivity expired = AppDriver.startNext(home, MessageDetailsActivity.class);
        // The expired message replaces the details layout: the first child of the content view is
        // a WebView loaded with loadData, and the expected text contains a double space.
        View page = ((ViewGroup) expired.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf((WebView) page).getLastLoadData().data.contains("Message  Expired."));
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppDriver.idle(200);

        // A long press offers Delete, which removes the message; an unread one leaves the drawer's count at once.
        int unread = messagesBadge(home);
        row(list, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.idle(200);
        // Deleting row 0 leaves 3 rows, with the former second message now at the top.
        assertEquals(3, list.getCount());
        assertEquals("Lost and found", title(list, 0));
        assertEquals(unread - 1, messagesBadge(home));
        // Deleting the rest shows the empty inbox.
        for (int left = list.getCount(); left > 0; left--) {
            row(list, 0).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        AppDriver.idle(200);
        assertTrue(list.getEmptyView().isShown());

        // Leaving Messages while the inbox still loads closes its spinner.
        AppDriver.openFromDrawer(home, "Event Details");
        List<Runnable> loads = new ArrayList<>();
        // Async tasks are collected into loads instead of being run, so the inbox stays in its
        // loading state while the spinner shows.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        try {
            AppDriver.openFromDrawer(home, "Messages");
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            AppDriver.openFromDrawer(home, "Event Details");
            assertFalse(spinner.isShowing());
        } finally {
            // The default executor is restored in finally, so later tasks run even if an assertion
            // fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held loads run only after Messages has been left, so no task stays pending when the
        // test ends.
        loads.forEach(Runnable::run);
        AppDriver.idle(200);
    }

    private static ListView inbox(HomeActivity home) {
        // Breadth-first search from the fragment container: views grows while the loop walks it,
        // and the first ListView met is returned.
        List<View> views = new ArrayList<>();
        views.add(home.findViewById(R.id.fragment_container));
        for (int v = 0; v < views.size(); v++) {
            if (views.get(v) instanceof ListView) {
                return (ListView) views.get(v);
            }
            if (views.get(v) instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) views.get(v)).getChildCount(); i++) {
                    views.add(((ViewGroup) views.get(v)).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no inbox list");
    }

    private static View row(ListView list, int position) {
        // Measure and layout at 480 by 2000 create the child views; the child index is offset by
        // the first visible position, and a row outside that range gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.rn_title)).getText().toString();
    }

    private static int unreadColor(ListView list, int position) {
        return ((ColorDrawable) row(list, position).findViewById(R.id.rn_read).getBackground()).getColor();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The number on the drawer's Messages badge, 0 without a badge. */
    private static int messagesBadge(HomeActivity home) throws Exception {
        for (ListItem item : home.getLiveBars()) {
            if ("Messages".equalsIgnoreCase(item.getTitle())) {
                Object badge = ((NavigationDrawerListItemTopFragment) item).getUnreadBadge();
                if (badge == null) {
                    return 0;
                }
                // An ImageView draws nothing of a drawable whose own size is 0.
                assertNotEquals(0, ((Drawable) badge).getIntrinsicWidth());
                Field text = badge.getClass().getDeclaredField("mText");
                text.setAccessible(true);
                return Integer.parseInt((String) text.get(badge));
            }
        }
        throw new AssertionError("no Messages row");
    }
}

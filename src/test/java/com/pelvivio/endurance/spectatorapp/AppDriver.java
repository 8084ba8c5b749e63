package com.pelvivio.endurance.spectatorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.models.ListItem;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SplashActivity;
import com.tbruyelle.rxpermissions.PermissionsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Drives the app as a user would under Robolectric: the start from the launcher activity, waiting
 * for replies from the stand-in server, and following the activities one screen starts.
 */
public final class AppDriver {

    private static final long TIMEOUT_MS = 20000;

    /** Activities launched here; the next test's start closes those still open. */
    private static final List<ActivityController<?>> sLaunched = new ArrayList<>();

    private AppDriver() {
    }

    /** Starts the stand-in server and the app from SplashActivity, and returns the HomeActivity it opens. */
    public static HomeActivity startHome() {
        // An earlier test's screens would go on polling and broadcasting into this one.
        for (ActivityController<?> controller : sLaunched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // finished by the app or the test
            }
        }
        sLaunched.clear();
        StubServer.ensureStarted();
        SplashActivity splash = launch(SplashActivity.class, null);
        HomeActivity home = startNext(splash, HomeActivity.class);
        idle(1500);
        return home;
    }

    /** Runs the main looper (and the clock) until condition holds; fails after a bounded wait. */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting for " + what);
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Lets background replies arrive and the main looper run for about the given time. */
    public static void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits for the activity that from starts, checks its class and creates it with that intent. */
    public static <T extends Activity> T startNext(final Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        idleUntil(expected.getSimpleName() + " to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return launch(expected, next[0]);
    }

    /** Creates, starts and resumes activity with intent, as Android does for a started activity. */
    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        sLaunched.add(controller);
        return controller.get();
    }

    /** The activity of type that a launch here shows now: a recreated screen is a new instance. */
    public static <T extends Activity> T current(Class<T> type) {
        for (int i = sLaunched.size() - 1; i >= 0; i--) {
            if (type.isInstance(sLaunched.get(i).get())) {
                return type.cast(sLaunched.get(i).get());
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the drawer with the toolbar's navigation button and taps the row titled title. */
    public static void openFromDrawer(HomeActivity home, String title) {
        openDrawer(home);
        assertTrue("drawer open", home.isNavigationDrawerOpen());
        List<View> views = new ArrayList<>(Collections.singletonList(home.getWindow().getDecorView()));
        for (int v = 0; v < views.size(); v++) {
            if (views.get(v) instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) views.get(v)).getChildCount(); i++) {
                    views.add(((ViewGroup) views.get(v)).getChildAt(i));
                }
            }
            if (views.get(v) instanceof ListView) {
                ListView list = (ListView) views.get(v);
                for (int position = 0; position < list.getCount(); position++) {
                    Object item = list.getItemAtPosition(position);
                    if (item instanceof ListItem && title.equalsIgnoreCase(((ListItem) item).getTitle())) {
                        list.performItemClick(null, position, list.getItemIdAtPosition(position));
                        idle(300);
                        return;
                    }
                }
            }
        }
        fail("No drawer row " + title);
    }

    /** Taps the toolbar's navigation button, which opens the drawer. */
    public static void openDrawer(HomeActivity home) {
        ViewGroup toolbar = home.getMaterialDesignActionBar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** The titles of the drawer's rows, in order. */
    public static List<String> drawerTitles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        for (ListItem item : home.getLiveBars()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Takes the services the app started up to the first of that class and runs it as Android would. */
    public static void runStartedService(Class<? extends Service> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** Answers the permission question that the app has just opened (the RxPermissions stand-in's screen). */
    public static void answerPermissions(boolean allow) {
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a permission question", ask);
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        PermissionsActivity question = launch(PermissionsActivity.class, ask);
        ShadowActivity.PermissionsRequest asked = shadowOf(question).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        question.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertTrue(question.isFinishing());
        idle(300);
    }

    /** The first view of type under view (depth first, view itself first), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, found -> true);
    }

    /** The first view of type under view (depth first, view itself first) that passes test, or null. */
    public static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

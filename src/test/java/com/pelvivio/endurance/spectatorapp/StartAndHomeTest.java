/*
 * Tests cover the app's start and the home screen. After startHome, the stored configuration
 * version comes from the server, and the drawer, module tiles, links, settings row, unread dot and
 * "module" extra drive the shown module. Back on the splash screen must open no home screen. The
 * splash image downloaded on the first start is shown, at half size, on the next start. With the
 * server down, the bundled configuration is used and screens show an offline notice. The helpers
 * read the current module fragment, open the drawer, find a drawer item by title and click a home
 * tile by its text.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.drawerTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopFragment;
import com.pelvivio.endurance.spectatorapp.model.applicationConfig.ApplicationConfigManager;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.BrowserActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SettingsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SplashActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules.EventDetailsFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules.HomeFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules.MessagesFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules.PhotoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import rx.Subscriber;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    @Test
    public void startShowsServerConfigurationAndModulesSwitch() {
        final HomeActivity home = AppDriver.startHome();
        // The configuration version stored is the stand-in server's (the bundled one is 3).
        assertEquals("4", StorageUtils.loadString(home, ConfigurationManager.CONFIGURATION_VERSION));
        assertTrue(current(home) instanceof HomeFragment);
        // The action bar title is the app name in upper case while the home module is shown.
        assertEquals(home.getString(R.string.app_name).toUpperCase(), home.getActionTitle().toString());

        // Drawer titles are listed in order; drawerItem relies on the same order to index
        // getLiveBars.
        assertEquals(Arrays.asList("Home", "Event Details", "Course Map", "Messages", "People", "Photos",
                "Register", "Results"), drawerTitles(home));
        assertEquals("Sign In", ((TextView) home.findViewById(R.id.drawer_footer_sign_in_title)).getText().toString());
        assertEquals("Settings", ((TextView) home.findViewById(R.id.drawer_footer_settings)).getText().toString());

        // A drawer item switches the module; Back returns to the home module.
        AppDriver.openFromDrawer(home, "Photos");
        assertTrue(current(home) instanceof PhotoFragment);
        assertEquals("PHOTOS", home.getActionTitle().toString());
        // Back returns from the Photos module to home; idling 200 ms lets the fragment change
        // settle before checking.
        home.onBackPressed();
        AppDriver.idle(200);
        assertTrue(current(home) instanceof HomeFragment);

        // A tile opens its module.
        clickTile(home, "Event Details");
        assertTrue(current(home) instanceof EventDetailsFragment);
        home.onBackPressed();
        AppDriver.idle(200);
        assertTrue(current(home) instanceof HomeFragment);

        // A drawer link opens the browser with its URL.
        AppDriver.openFromDrawer(home, "Results");
        Intent browser = shadowOf(home).getNextStartedActivity();
        // The Results drawer item starts BrowserActivity with its URL in the LOAD_URL extra.
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://events.example/results", browser.getStringExtra(BrowserActivity.LOAD_URL));

        // The footer's Settings row opens the settings.
        openDrawer(home);
        home.findViewById(R.id.drawer_footer_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // An unread participant puts the dot on People.
        ParticipantManager.saveUnreadParticipantId(home, "p101");
        // Saving an unread id alone is not checked; the local "update_participant" broadcast is
        // sent so the drawer refreshes and shows the dot.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.pelvivio.broadcast.update_participant"));
        AppDriver.idle(200);
        assertTrue(drawerItem(home, "People").hasUnread());

        // The "module" extra opens that module.
        HomeActivity messages = Robolectric.buildActivity(HomeActivity.class,
                new Intent(home, HomeActivity.class).putExtra("module", "Messages")).setup().get();
        AppDriver.idle(500);
        assertTrue(current(messages) instanceof MessagesFragment);
    }

    /** Back on the splash screen within its delay leaves the app: no home screen opens afterwards. */
    @Test
    public void backOnSplashOpensNoHome() {
        // The server is started directly because this test skips startHome.
        StubServer.ensureStarted();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        // Idling 5000 ms after destroy runs any delayed work the splash queued; none may have
        // started an activity.
        AppDriver.idle(5000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** The image that the first start downloaded shows on the next start's splash screen (decoded from the file). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nextStartShowsTheDownloadedSplashImage() {
        HomeActivity home = AppDriver.startHome();
        File stored = new File(home.getFilesDir(), ApplicationConfigManager.DEFAULT_SPLASH_IMAGE);
        AppDriver.idleUntil("the splash image stored", stored::exists);
        SplashActivity splash = AppDriver.launch(SplashActivity.class, null);
        ImageView shown = AppDriver.find(splash.getWindow().getDecorView(), ImageView.class);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the stored image's size into outWidth. For example, a
        // width of 800 must show as a 400-pixel-wide bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), size);
        // Decoded at half size.
        assertEquals(size.outWidth / 2, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // The splash still goes on to the home screen after showing the image.
        AppDriver.startNext(splash, HomeActivity.class);
    }

    @Test
    public void serverDownGivesBundledConfigurationAndOfflineNotice() {
        // As at a fresh start of the process: no configuration in memory yet.
        ReflectionHelpers.setStaticField(ApplicationConfigManager.class, "sInstance", null);
        StubServer.ensureStarted();
        System.setProperty(StubServer.DOWN, "true");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            HomeActivity home = AppDriver.startNext(splash, HomeActivity.class);
            AppDriver.idle(500);
            // With the server down, the stored version is the bundled "3", and the drawer still
            // has its 8 entries.
            assertEquals("3", StorageUtils.loadString(home, ConfigurationManager.CONFIGURATION_VERSION));
            assertEquals(8, drawerTitles(home).size());
            assertTrue(current(home) instanceof HomeFragment);
            failRequestAndSeeOfflineNotice(home, home.findViewById(R.id.fragment_container));

            // A back-button screen shows it too, also after it was paused once.
            openDrawer(home);
            home.findViewById(R.id.drawer_footer_settings).performClick();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().pause().resume().get();
            failRequestAndSeeOfflineNotice(settings, settings.findViewById(R.id.snack_bar_anchor));
        } finally {
            System.clearProperty(StubServer.DOWN);
        }
    }

    /** A request through the app's client fails while the server is down; the screen shows the offline notice. */
    private static void failRequestAndSeeOfflineNotice(final Activity screen, final View anchor) {
        ConfigurationManager.loadServerConfig(screen).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object o) {
            }
        });
        AppDriver.idleUntil("the offline notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.texts(anchor).contains(screen.getString(R.string.offline_info));
            }
        });
    }

    /**
     * The module shown is the fragment in fragment_container.
     */
    private static Fragment current(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Opens the drawer through AppDriver, idles 100 ms and asserts that it is open.
     */
    private static void openDrawer(HomeActivity home) {
        AppDriver.openDrawer(home);
        AppDriver.idle(100);
        assertTrue(home.isNavigationDrawerOpen());
    }

    private static NavigationDrawerListItemTopFragment drawerItem(HomeActivity home, String title) {
        // indexOf returns -1 for an unknown title, which makes get throw.
        return (NavigationDrawerListItemTopFragment) home.getLiveBars().get(drawerTitles(home).indexOf(title));
    }

    /**
     * Clicks the first tile whose texts contain the title, then idles 500 ms. If no tile matches,
     * it throws AssertionError listing every text in the grid.
     */
    private static void clickTile(HomeActivity home, String title) {
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_page_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppDriver.texts(grid.getChildAt(i)).contains(title)) {
                grid.getChildAt(i).performClick();
                AppDriver.idle(500);
                return;
            }
        }
        throw new AssertionError("No tile " + title + " in " + AppDriver.texts(grid));
    }
}

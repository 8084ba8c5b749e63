package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.drawerTitles;
import static com.pelvivio.endurance.spectatorapp.AppDriver.openDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.model.applicationConfig.ApplicationConfigManager;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.services.LanguageRegisterService;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SettingsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void chosenLanguageShowsSurvivesRestartAndIsRegistered() {
        ActivityController<HomeActivity> home = startHome();
        assertTrue(drawerTitles(home.get()).contains("Event Details"));

        // Drawer footer: Settings; the current language is marked; choose Español and confirm.
        openDrawer(home.get());
        home.get().findViewById(R.id.drawer_footer_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        AppDriver.idle(300);
        ListView languages = (ListView) settings.findViewById(android.R.id.list);
        assertEquals(3, languages.getCount());
        assertEquals("English", ((Preference) languages.getItemAtPosition(0)).getTitle().toString());
        View english = languages.getAdapter().getView(0, null, languages);
        assertEquals(com.pelvivio.endurance.spectatorapp.model.Configuration.getThemeColor(settings),
                ((ColorDrawable) english.getBackground()).getColor());
        languages.performItemClick(null, 2, languages.getItemIdAtPosition(2));
        shadowOf(settings).clickMenuItem(R.id.confirm);
        assertTrue(settings.isFinishing());
        AppDriver.idle(500);

        // The home screen was recreated in Spanish.
        List<String> titles = drawerTitles(home.get());
        assertEquals(titles.toString(), "Detalles del evento", titles.get(1));
        assertEquals("Ajustes", ((TextView) home.get().findViewById(R.id.drawer_footer_settings)).getText().toString());

        // Android runs the registration service the choice started; the server then holds es-ES.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && !LanguageRegisterService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(LanguageRegisterService.class, service).create().startCommand(0, 1);
        final String uuid = ConfigurationManager.loadDeviceAppUuid(home.get());
        AppDriver.idleUntil("the device language on the server", () ->
                StubServer.events().device(uuid) != null && "es-ES".equals(StubServer.events().device(uuid).get("locale").getAsString()));

        // A restart of the app (system locale English again) comes back in Spanish.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.US);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Locale.setDefault(Locale.US);
        ReflectionHelpers.setStaticField(ApplicationConfigManager.class, "sInstance", null);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("Detalles del evento", drawerTitles(startHome().get()).get(1));
    }

    private static ActivityController<HomeActivity> startHome() {
        StubServer.ensureStarted();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppDriver.idleUntil("HomeActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        AppDriver.idle(500);
        return home;
    }
}

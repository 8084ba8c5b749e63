/*
 * Chooses the third language in Settings and checks that the home screen comes back in Spanish,
 * for both drawer titles and layout texts. It also checks that the registration service the choice
 * started sends es-ES to the server. Finally, it resets the system locale to US and reruns the
 * application's onCreate, and a fresh home screen must still start in Spanish, so the choice has
 * to come from stored state.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void chosenLanguageShowsSurvivesRestartAndIsRegistered() {
        HomeActivity home = AppDriver.startHome();
        assertTrue(drawerTitles(home).contains("Event Details"));

        // Drawer footer: Settings; the current language is marked; choose Español and confirm.
        openDrawer(home);
        home.findViewById(R.id.drawer_footer_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        AppDriver.idle(300);
        ListView languages = (ListView) settings.findViewById(android.R.id.list);
        // Three language rows, English first, and the current language's row uses the theme colour
        // as its background.
        assertEquals(3, languages.getCount());
        assertEquals("English", ((Preference) languages.getItemAtPosition(0)).getTitle().toString());
        View english = languages.getAdapter().getView(0, null, languages);
        assertEquals(com.pelvivio.endurance.spectatorapp.model.Configuration.getThemeColor(settings),
                ((ColorDrawable) english.getBackground()).getColor());
        // Clicking position 2 only selects the language; the confirm menu item applies it and
        // finishes Settings.
        languages.performItemClick(null, 2, languages.getItemIdAtPosition(2));
        shadowOf(settings).clickMenuItem(R.id.confirm);
        assertTrue(settings.isFinishing());
        AppDriver.idle(500);

        // The home screen was recreated in Spanish.
        HomeActivity spanish = AppDriver.current(HomeActivity.class);
        List<String> titles = drawerTitles(spanish);
        // Index 1 of the drawer titles holds the event details entry; passing the whole title list
        // as the message shows every title if the check fails.
        assertEquals(titles.toString(), "Detalles del evento", titles.get(1));
        assertEquals("Ajustes", ((TextView) spanish.findViewById(R.id.drawer_footer_settings)).getText().toString());
        // Texts from the layouts too: the People module's sign-in bar.
        AppDriver.openFromDrawer(spanish, titles.get(4));
        AppDriver.idleUntil("the Spanish sign-in bar", () -> AppDriver.texts(spanish.getWindow().getDecorView())
                .contains("Inicia sesión para guardar tus favoritos"));

        // Android runs the registration service the choice started; the server then holds es-ES.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && !LanguageRegisterService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(LanguageRegisterService.class, service).create().startCommand(0, 1);
        // The server's device record, keyed by this uuid, must exist and carry the locale es-ES.
        final String uuid = ConfigurationManager.loadDeviceAppUuid(home);
        AppDriver.idleUntil("the device language on the server", () ->
                StubServer.events().device(uuid) != null && "es-ES".equals(StubServer.events().device(uuid).get("locale").getAsString()));

        // A restart of the app (system locale English again) comes back in Spanish.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.US);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Locale.setDefault(Locale.US);
        // Clearing the singleton makes onCreate build the config manager anew rather than reuse
        // the instance from before the restart.
        ReflectionHelpers.setStaticField(ApplicationConfigManager.class, "sInstance", null);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("Detalles del evento", drawerTitles(AppDriver.startHome()).get(1));
    }
}

/*
 * Robolectric tests that drive the app through its sign-in, join, forgot password and account
 * screens. Each test starts the home screen through AppDriver, opens SignInActivity from the
 * drawer footer, then waits with idleUntil or idle for answers handled on the main looper.
 * Robolectric only records service starts, so runService picks a started DeviceBindService or
 * DeviceUnbindService intent and runs it, while startedServices drains the rest to check that no
 * bind was started. Alert messages are read from the latest shown AlertDialog.
 */
package com.pelvivio.endurance.spectatorapp;

import static com.pelvivio.endurance.spectatorapp.AppDriver.idle;
import static com.pelvivio.endurance.spectatorapp.AppDriver.idleUntil;
import static com.pelvivio.endurance.spectatorapp.AppDriver.startNext;
import static com.pelvivio.endurance.spectatorapp.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.pelvivio.endurance.spectatorapp.model.services.DeviceBindService;
import com.pelvivio.endurance.spectatorapp.model.services.DeviceUnbindService;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.AccountActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SignInActivity;
import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserPrimitiveRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Full sign-in: the screen closes only after the bind service has run, then the drawer shows
     * the first name, the account screen shows full name and email, and the one passport card
     * shows its QR image and, turned over, its back with the detail text.
     */
    @Test
    public void signInShowsNameAndPassports() {
        HomeActivity home = AppDriver.startHome();
        SignInActivity signIn = openSignIn(home);
        submit(signIn, "anna.runner@example.com", "Marathon2024");
        runService(DeviceBindService.class);
        idleUntil("the sign-in screen to close", signIn::isFinishing);

        final TextView title = home.findViewById(R.id.drawer_footer_sign_in_title);
        idleUntil("the drawer name", () -> "Anna".contentEquals(title.getText()));
        home.findViewById(R.id.drawer_footer_sign_in).performClick();
        AccountActivity account = startNext(home, AccountActivity.class);
        List<String> info = texts(account.findViewById(android.R.id.content));
        assertTrue(info.toString(), info.contains("Anna Runner") && info.contains("anna.runner@example.com"));
        final ViewPager pager = account.findViewById(R.id.account_info_passports);
        // Both counts are awaited since the adapter may hold the card before the pager has created
        // its page view.
        idleUntil("the passport card", () -> pager.getAdapter().getCount() == 1 && pager.getChildCount() == 1);
        final ImageView qr = pager.findViewById(R.id.passport_qr_code);
        idleUntil("the QR image", () -> qr.getDrawable() != null);
        assertTrue(texts(pager).contains("Anna Runner"));
        pager.findViewById(R.id.passport_details_button).performClick();
        idleUntil("the card's back", () -> pager.findViewById(R.id.passport_view_back).isShown());
        assertTrue(texts(pager).contains("Early bird"));
    }

    /**
     * Form checks answer at once with a dialog; the wrong password needs the server's answer,
     * after which the screen stays open and no bind service was started.
     */
    @Test
    public void formAndServerRefuseSignIn() {
        HomeActivity home = AppDriver.startHome();
        SignInActivity signIn = openSignIn(home);
        submit(signIn, "", "Marathon2024");
        assertEquals("Please enter your email and password.", lastDialogMessage());
        submit(signIn, "anna.runner", "Marathon2024");
        assertEquals("Email is not valid.", lastDialogMessage());

        submit(signIn, "anna.runner@example.com", "wrong");
        idleUntil("the server's refusal",
                () -> "The email or password is incorrect.".equals(lastDialogMessage()));
        assertFalse(signIn.isFinishing());
        assertFalse(startedServices().contains(DeviceBindService.class.getName()));
    }

    /**
     * A Facebook sign-in first shows the user's first name; after the bind and unbind services
     * run, the bind error is shown and the drawer returns to its sign-in label, and the footer
     * then opens the sign-in screen again.
     */
    @Test
    public void facebookSignInWithoutRegistrationIsLoggedOut() {
        HomeActivity home = AppDriver.startHome();
        SignInActivity signIn = openSignIn(home);
        signIn.findViewById(R.id.signin_facebook_login).performClick();
        final TextView title = home.findViewById(R.id.drawer_footer_sign_in_title);
        idleUntil("the Facebook user's name", () -> "Sam".contentEquals(title.getText()));
        // The stand-in Facebook user has no registration for the event, so the bind fails.
        runService(DeviceBindService.class);
        runService(DeviceUnbindService.class);
        assertEquals(signIn.getString(R.string.signin_bind_error), lastDialogMessage());
        assertEquals(home.getString(R.string.signin_sign_in), title.getText().toString());
        home.findViewById(R.id.drawer_footer_sign_in).performClick();
        startNext(home, SignInActivity.class);
    }

    @Test
    public void leavingSignInMidwayStopsIt() throws InterruptedException {
        HomeActivity home = AppDriver.startHome();
        // Leaves after the token request, after the user request of an email sign-in and after the
        // user request of a Facebook sign-in; in none of them may a session be cached or a bind
        // start.
        leaveOnceSent(home, R.id.signin_submit, TokenRequest.class);
        leaveOnceSent(home, R.id.signin_submit, UserPrimitiveRequest.class);
        leaveOnceSent(home, R.id.signin_facebook_login, UserPrimitiveRequest.class);
        idle(300);
        assertNull(PassportSession.getSessionFromCache(home));
        assertFalse(startedServices().contains(DeviceBindService.class.getName()));
    }

    @Test
    public void joinSignsInOnceThenForgotPassword() {
        HomeActivity home = AppDriver.startHome();
        SignInActivity signIn = openSignIn(home);
        signIn.findViewById(R.id.signin_join).performClick();
        idle(300);
        // The nanoTime suffix gives each run an address that has not joined before.
        String email = "nora" + System.nanoTime() + "@example.com";
        ((EditText) signIn.findViewById(R.id.firstname_edtxt)).setText("Nora");
        ((EditText) signIn.findViewById(R.id.lastname_editxt)).setText("New");
        ((EditText) signIn.findViewById(R.id.email_editxt_signup)).setText(email);
        ((EditText) signIn.findViewById(R.id.pwd_editxt_signup)).setText("Secret12");
        ((EditText) signIn.findViewById(R.id.confirm_pwd_editxt)).setText("Secret12");
        // Thirteen years ago tomorrow: twelve years old.
        Calendar dob = Calendar.getInstance();
        // Thirteen years back, then one day forward: the thirteenth birthday is tomorrow. The
        // month gets 1 added as Calendar months start at 0, giving the yyyy-M-d form the date
        // picker writes.
        dob.add(Calendar.YEAR, -13);
        dob.add(Calendar.DAY_OF_MONTH, 1);
        ((EditText) signIn.findViewById(R.id.dob_editxt)).setText(
                dob.get(Calendar.YEAR) + "-" + (dob.get(Calendar.MONTH) + 1) + "-" + dob.get(Calendar.DAY_OF_MONTH));
        signIn.findViewById(R.id.signup_button).performClick();
        // The under-age date is refused on the form; the fixed date below passes.
        assertEquals("Date of birth " + signIn.getString(R.string.signup_overage_txt), lastDialogMessage());
        ((EditText) signIn.findViewById(R.id.dob_editxt)).setText("1990-5-17");
        signIn.findViewById(R.id.signup_button).performClick();
        // The new account signs in from the sign-in screen (it has no registration: the bind fails).
        runService(DeviceBindService.class);
        idle(1000);

        // The forgot password result replaces the form and names the address; its button returns
        // to the sign-in form, and no further bind start may follow.
        signIn.findViewById(R.id.signin_forgot).performClick();
        idle(300);
        ((EditText) signIn.findViewById(R.id.forgot_email)).setText(email);
        signIn.findViewById(R.id.forgot_submit).performClick();
        final View container = signIn.findViewById(R.id.sign_in_container);
        idleUntil("the reset mail result", () -> container.findViewById(R.id.forgot_result_desc) != null);
        assertTrue(texts(container).toString(), texts(container).get(0).contains(email));
        container.findViewById(R.id.forgot_result_submit).performClick();
        idle(1000);
        // Back on the sign-in screen, which does not sign in again.
        assertTrue(container.findViewById(R.id.signin_submit).isShown());
        // runService already consumed the earlier bind start, so only a later one would be found
        // here.
        assertFalse(startedServices().contains(DeviceBindService.class.getName()));
    }

    private static SignInActivity openSignIn(HomeActivity home) {
        home.findViewById(R.id.drawer_footer_sign_in).performClick();
        return startNext(home, SignInActivity.class);
    }

    /**
     * Opens the sign-in screen, taps button, leaves the screen as soon as a request of type is sent
     * and waits until the passport requests have ended.
     */
    private static void leaveOnceSent(HomeActivity home, int button, Class<?> type) throws InterruptedException {
        home.findViewById(R.id.drawer_footer_sign_in).performClick();
        // Held in an array so the lambda can set it.
        final Intent[] next = new Intent[1];
        idleUntil("the sign-in screen", () -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, next[0]).setup();
        final AtomicInteger inFlight = new AtomicInteger();
        final List<Request<?>> sent = new ArrayList<>();
        // Counts requests queued minus finished, and keeps each queued request of the awaited
        // type; added before the tap so the first request is seen.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                inFlight.incrementAndGet();
                if (type.isInstance(request)) {
                    sent.add(request);
                }
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                inFlight.decrementAndGet();
            }
        };
        ActivePassport.getQueue().addRequestEventListener(listener);
        ((EditText) controller.get().findViewById(R.id.signin_email)).setText("anna.runner@example.com");
        ((EditText) controller.get().findViewById(R.id.signin_password)).setText("Marathon2024");
        controller.get().findViewById(button).performClick();
        // One main-thread task at a time, so the screen closes right after the task that sent it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time, sleeping 10 ms when idle so Volley's threads
        // can answer, and fails after 20 s without a request of the type.
        for (long end = System.currentTimeMillis() + 20000; sent.isEmpty(); ) {
            assertTrue(type.getSimpleName() + " sent", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // Leaves the screen right after the request is sent, then waits for all counted requests
        // to finish before removing the listener, so the next call starts from zero.
        controller.pause().stop().destroy();
        idleUntil("the passport requests to end", () -> inFlight.get() == 0);
        ActivePassport.getQueue().removeRequestEventListener(listener);
    }

    private static void submit(SignInActivity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.signin_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.signin_password)).setText(password);
        signIn.findViewById(R.id.signin_submit).performClick();
        idle(100);
    }

    private static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown; the message is trimmed of surrounding whitespace.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString().trim();
    }

    /** Drains the services the app started, by class name. */
    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent started;
        // Each getNextStartedService call removes one recorded start, so a later call sees only
        // starts made since.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }

    /** Waits for the app to start service (others started are passed over), then runs it as the system would. */
    private static void runService(final Class<? extends Service> service) {
        final Intent[] started = new Intent[1];
        // Each poll consumes one recorded start, so starts of other services before the wanted one
        // are dropped.
        idleUntil(service.getSimpleName() + " to start", () -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return started[0] != null && service.getName().equals(started[0].getComponent().getClassName());
        });
        // Creates the service with the captured intent and calls onStartCommand with flags 0 and
        // start id 1, then idles a second for its work.
        Robolectric.buildService(service, started[0]).create().startCommand(0, 1);
        idle(1000);
    }
}

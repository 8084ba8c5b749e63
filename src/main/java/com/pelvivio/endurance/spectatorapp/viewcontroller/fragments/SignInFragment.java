/*
 * Specializes the passport library's sign-in screen for this app. It restyles the inherited inputs
 * and buttons with the configured colours and icons, sets the action bar's up arrow and title, and
 * logs each sign-in attempt to Flurry. When the superclass reports a signed-in session, onSignedIn
 * stores it and starts DeviceBindService. The bind result arrives later through DeviceManager's
 * event stream, which is subscribed in onCreate and cancelled in onDestroy. The observer on that
 * stream hides the loading indicator, shows a dialog if binding failed, and publishes a
 * SignInEvent built from the cached session with any error attached.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.services.DeviceBindService;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.BaseEventActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.fragments.AbsForgotPwdFragment;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.fragments.ActiveSignInFragment;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.joanzapata.iconify.Icon;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SignInFragment extends ActiveSignInFragment {

    private static final String TAG = SignInFragment.class.getSimpleName();

    /**
     * Built in initObservers. It must exist before registerDeviceBindEvent subscribes it, which is
     * why onCreate calls the two in that order.
     */
    private Observer<DeviceBindService.DeviceBindEvent> mDeviceBindObserver;
    /**
     * Size handed to IconUtils.buildTextIcon for the white Facebook glyph on the Facebook login
     * button.
     */
    private static final int FB_ICON_SIZE = 37;

    /**
     * Kept so onDestroy can cancel the device-bind stream. It stays null if registration never
     * ran.
     */
    private Subscription mSubscription;

    /**
     * When arguments are null, an empty Bundle is still set, so the fragment is never left without
     * an arguments bundle on that path.
     */
    public static SignInFragment newInstance(AbsSignInFragment.Arguments arguments) {
        SignInFragment fragment = new SignInFragment();
        if (arguments != null) {
            fragment.setArguments(arguments.get());
        } else {
            fragment.setArguments(new Bundle());
        }

        return fragment;
    }

    @Override
    protected void actionForgotPassword() {
        // Reuses a forgot-password fragment already held by the fragment manager under its tag
        // instead of pushing a second copy. Only when none exists is a new one built from the
        // arguments stored under "forgot_pwd_fragment_arguments".
        Fragment inStackFragment = this.getFragmentManager()
                .findFragmentByTag(AbsForgotPwdFragment.TAG);
        if (inStackFragment != null) {
            switchToFragmentInStack(inStackFragment);
        } else {
            AbsForgotPwdFragment.Arguments arguments = (AbsForgotPwdFragment.Arguments) this
                    .getSerializable("forgot_pwd_fragment_arguments");
            ForgotPasswordFragment forgotPwdFragment = ForgotPasswordFragment
                    .newInstance(arguments);
            pushFragment(forgotPwdFragment, AbsForgotPwdFragment.TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObservers();
        registerDeviceBindEvent();
        // The Flurry session spans the fragment's whole lifetime; onDestroy ends it.
        FlurryAgent.onStartSession(getContext());
    }

    @Override
    public void onDestroy() {
        FlurryAgent.onEndSession(getContext());
        // Cancelling the subscription before super.onDestroy stops bind events from reaching the
        // fragment after it is destroyed.
        unregisterDeviceBindEvent();
        super.onDestroy();
    }

    private void initObservers() {
        mDeviceBindObserver = new Observer<DeviceBindService.DeviceBindEvent>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A stream error only stops the spinner. No SignInEvent is published on this path.
                hideLoading();
            }

            @Override
            public void onNext(DeviceBindService.DeviceBindEvent deviceBindEvent) {
                hideLoading();

                // The error stays null for a successful bind or a null event, so the published
                // SignInEvent then carries no error.
                VolleyError error = null;
                if (deviceBindEvent != null && !deviceBindEvent.isBindSuccess()) {
                    String errorMessage = deviceBindEvent.getMessage();
                    showErrorDialog(getContext(), errorMessage);
                    error = new VolleyError(errorMessage);
                }
                // The session is read back from the cache, where onSignedIn stored it before
                // starting the bind service.
                PassportEvent event = PassportEvent
                        .SignInEvent(PassportSession
                                .getSessionFromCache(getContext()), error);
                publishEvent(event);
            }
        };
    }

    @Override
    protected void hideLoading() {
        // The bind observer calls this from an asynchronous stream. The superclass call is skipped
        // while the fragment has no activity.
        if (getActivity() != null) {
            super.hideLoading();
        }
    }

    private void registerDeviceBindEvent() {
        // Delivery is moved to the main thread because the observer updates the loading view and
        // shows a dialog.
        mSubscription = DeviceManager.receiveDeviceBindEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mDeviceBindObserver);
    }

    private void unregisterDeviceBindEvent() {
        // Accepts a subscription that is null or already cancelled without acting on it.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The superclass inflates the layout. Each lookup below is null-checked because a view may
        // be absent from it.
        View view = super.onCreateView(inflater, container, savedState);
        if (view != null) {
            TextView desc = (TextView) view.findViewById(R.id.signin_desc);
            if (desc != null) {
                String eventName = Configuration.getEventName(getActivity());
                // The intent's "FromPeople" flag picks the GPS or the plain summary text, and the
                // event name is substituted into the chosen string.
                desc.setText(getString(isFromPeople() ? R.string.signin_summary_gps : R.string
                        .signin_summary, eventName));
            }
            EditText email = (EditText) view.findViewById(R.id.signin_email);
            buildInput(email, ActivityCloudIcons.ac_icon_signin_email);
            EditText pwd = (EditText) view.findViewById(R.id.signin_password);
            buildInput(pwd, ActivityCloudIcons.ac_icon_signin_password);
            Context context = getActivity();
            final int fontColor = Configuration.getFontColor(context);
            final int themeColor = Configuration.getThemeColor(context);
            Button commit = (Button) view.findViewById(R.id.signin_submit);
            if (commit != null) {
                commit.setTextColor(fontColor);
                commit.setBackgroundColor(themeColor);
            }

            Button fbLogin = (Button) view.findViewById(R.id.signin_facebook_login);
            if (fbLogin != null) {
                Drawable fbLogo = IconUtils.buildTextIcon(context, ActivityCloudIcons.ac_icon_facebook,
                        Integer.valueOf(Color.WHITE), FB_ICON_SIZE);
                fbLogin.setCompoundDrawables(fbLogo, null, null, null);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The up arrow and the coloured title are re-applied on every resume, not only once at
        // creation.
        showBackAction();
        showTitle();
    }

    private void showBackAction() {
        // Both support-library and platform action bars get the up arrow. With no activity or no
        // action bar, nothing changes.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                android.app.ActionBar actionBar = activity.getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    private void showTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            // Only BaseEventActivity hosts get the coloured title. Other hosts keep their own
            // title.
            if (activity instanceof BaseEventActivity) {
                ((BaseEventActivity) activity).setColorTitle(R.string.signin_sign_in);
            }
        }
    }

    /**
     * The icon is tinted with the field's current hint colour so it matches the placeholder text.
     * A null field is skipped.
     */
    private void buildInput(EditText input, Icon icon) {
        if (input != null) {
            Drawable left = IconUtils.buildMenuIcon(getActivity(), icon,
                    Integer.valueOf(input.getCurrentHintTextColor()));
            input.setCompoundDrawables(left, null, null, null);
        }
    }

    @Override
    protected void showErrorDialog(Context context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage);
        builder.setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false when the fragment is detached, the activity has no intent, or the extra is
     * absent.
     */
    private boolean isFromPeople() {
        boolean isFromPeople = false;
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                isFromPeople = intent.getBooleanExtra("FromPeople", false);
            }
        }
        return isFromPeople;
    }

    @Override
    public void onSignedIn(PassportSession signedInSession) {
        Log.d(TAG, "onSignedIn " + signedInSession);
        Context ctx = getContext();
        if (signedInSession != null && ctx != null) {
            if (!signedInSession.isAuthExpired()) {
                RxBus.send(PassportEvent.SignInEvent(signedInSession, null));
            }
            signedInSession.storeSession(ctx);
            ctx.startService(new Intent(ctx, DeviceBindService.class));
        }
    }

    @Override
    protected void actionFacebookSignIn() {
        super.actionFacebookSignIn();
        // The two log names tell Facebook sign-in apart from the standard path in analytics. Each
        // is logged after the superclass has started its flow.
        FlurryAgent.logEvent("Sign in with ACTIVE Passport - Facebook");
    }

    @Override
    protected void actionSignIn() {
        super.actionSignIn();
        FlurryAgent.logEvent("Sign in with ACTIVE Passport - Standard");
    }
}

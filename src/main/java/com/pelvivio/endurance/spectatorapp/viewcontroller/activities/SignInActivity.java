package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.ForgotPasswordResultFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.SignInFragment;
import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.event.PassportEventUtils;
import com.pelvivio.passport.fragments.AbsForgotPwdFragment;
import com.pelvivio.passport.fragments.AbsJoinFragment;
import com.pelvivio.passport.fragments.AbsSignInFragment;

/**
 * Active Passport screens: sign in, join and forgot password, one at a time in
 * R.id.sign_in_container. The passport fragments report to this activity; it closes after a
 * sign-in and shows the result screen after a reset mail was sent.
 */
public class SignInActivity extends BackActionBarActivity implements ActivePassport.PassportEventListener {

    private static final String ACCOUNT = "account";
    private static final String TAG_FORGOT_RESULT = ForgotPasswordResultFragment.class.getSimpleName();

    /**
     * The email typed on the forgot password screen, shown by the result screen.
     */
    private String mAccount = "";

    @Override
    protected int getContentView() {
        return R.layout.activity_sign_in;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The passport client (request queue and environment) must exist before any passport
        // fragment, restored ones included, sends a request.
        ActivePassportManager.initActivePassport(getApplicationContext());
        super.onCreate(savedInstanceState);

        // The navigation button goes back one passport screen, and leaves from the first one.
        getMaterialDesignActionBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.sign_in_container, SignInFragment.newInstance(buildArguments()),
                            AbsSignInFragment.TAG)
                    .commit();
        } else {
            mAccount = savedInstanceState.getString(ACCOUNT, "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ACCOUNT, mAccount);
    }

    /**
     * Links the sign-in form, the join form (the passport's own layout) and the forgot password
     * form, so each screen can open the others.
     */
    private AbsSignInFragment.Arguments buildArguments() {
        AbsSignInFragment.Arguments signIn = new AbsSignInFragment.Arguments(R.layout.activity_sign_in_form)
                .addEmailEditText(R.id.signin_email)
                .addPasswordEditText(R.id.signin_password)
                .addSignInButton(R.id.signin_submit)
                .addSignInWithFbButton(R.id.signin_facebook_login)
                .addForgotPwdButton(R.id.signin_forgot)
                .addJoinButton(R.id.signin_join);
        AbsJoinFragment.Arguments join = new AbsJoinFragment.Arguments(-1);
        AbsForgotPwdFragment.Arguments forgotPwd = new AbsForgotPwdFragment.Arguments(R.layout.activity_sign_in_forgot)
                .addEmailEditText(R.id.forgot_email)
                .addResetPwdButton(R.id.forgot_submit);
        return new ActivePassport.UiBinding(signIn, join, forgotPwd).bindWithSignIn();
    }

    @Override
    public void onPassportEvent(PassportEvent event) {
        if (event.hasError()) {
            // The fragment that failed has already shown the error.
            return;
        }

        if (PassportEventUtils.isSignIn(event)) {
            finish();
        } else if (PassportEventUtils.isForgotPassword(event)) {
            showForgotPasswordResult();
        }
    }

    /**
     * Replaces the forgot password screen with the result, so that leaving the result returns to
     * the sign-in screen.
     */
    private void showForgotPasswordResult() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        fragmentManager.beginTransaction()
                .replace(R.id.sign_in_container, new ForgotPasswordResultFragment(), TAG_FORGOT_RESULT)
                .addToBackStack(TAG_FORGOT_RESULT)
                .commit();
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getAccount() {
        return mAccount;
    }
}

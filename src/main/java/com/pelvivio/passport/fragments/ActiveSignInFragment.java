/*
 * Sign-in screen that binds an email and password form, validates it and moves between the
 * sign-in, join and forgot-password screens. onCreateView inflates a layout whose ids can be
 * overridden and wires the optional buttons, and the keyboard's Done action on the password field
 * submits. onResume takes credentials left in the arguments, for instance by ActiveJoinFragment,
 * fills the fields and calls actionSignIn. The join and forgot-password actions reuse a fragment
 * already held by the fragment manager under its tag, or push a new one built from the serialized
 * argument sets.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.utils.ActivePassportUtils;

public class ActiveSignInFragment extends AbsSignInFragment {
    private static final String LOGTAG = ActiveSignInFragment.class.getSimpleName();

    /**
     * The keyboard is hidden before signing in. Other editor actions return false, so the system's
     * default handling still applies to them. This listener is attached only to the password
     * field.
     */
    protected TextView.OnEditorActionListener inputEnterListener = new TextView.OnEditorActionListener () {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Dismiss the keyboard before signing in
                closeKeyboard(v);

                actionSignIn();
                handled = true;
            }
            return handled;
        }
    };

    public static ActiveSignInFragment newInstance(Arguments arguments) {
        ActiveSignInFragment fragment = new ActiveSignInFragment();

        if (arguments != null) { fragment.setArguments(arguments.get()); }
        else { fragment.setArguments(new Bundle()); }
        return fragment;
    }

    public static ActiveSignInFragment newInstance() {
        return newInstance(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final int layoutId = getResourceId("bundle_layout_id", DEFAULT_LAYOUT_ID);
        final int emailId = getResourceId("email_edit_text_res_id", DEFAULT_EMAIL_ID);
        final int passwordId = getResourceId("pwd_edit_text_res_id", DEFAULT_PWD_ID);
        final int signInId = getResourceId("sign_in_button_res_id", DEFAULT_SIGN_IN_BTN_ID);
        final int fbSignInId = getResourceId("facebook_sign_in_button_res_id", DEFAULT_FB_SIGN_IN_BTN_ID);
        final int forgotPwdId = getResourceId("forgot_pwd_button_res_id", DEFAULT_FORGOT_PWD_BTN_ID);
        final int joinId = getResourceId("join_button_res_id", DEFAULT_JOIN_BTN_ID);
        final int privacyPolicyId = getResourceId("privacy_policy_id", DEFAULT_PRIVACY_POLICY_ID);

        View v = inflater.inflate(layoutId, container, false);

        // Email and password are required views: mPwdEditText is dereferenced on the next lines
        // and both fields are read in isFormValidate without null checks.
        mEmailEditText = (EditText) findViewById(v, emailId);
        mPwdEditText = (EditText) findViewById(v, passwordId);
        mPwdEditText.setOnEditorActionListener(inputEnterListener);

        View signInButton = findViewById(v, signInId);
        if (signInButton != null) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionSignIn(); }
            });
        }

        View facebookButton = findViewById(v, fbSignInId);
        if (facebookButton != null) {
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionFacebookSignIn(); }
            });
        }

        View forgotPwdButton = findViewById(v, forgotPwdId);
        if (forgotPwdButton != null) {
            forgotPwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionForgotPassword(); }
            });
        }

        View joinButton= findViewById(v, joinId);
        if (joinButton != null) {
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionJoin(); }
            });
        }

        // Unlike the other buttons, the privacy id must also be positive, so a zero id skips the
        // lookup entirely rather than searching for it.
        if (privacyPolicyId > 0) {
            View privacyPolicy= findViewById(v, privacyPolicyId);
            if (privacyPolicy != null) {
                privacyPolicy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { actionOpenPrivacyPolicy(); }
                });
            }
        }

        return v;
    }

    /**
     * Auto sign-in from credentials placed in the arguments, for example by the join screen's
     * actionAutoSignIn. It runs only when both values are non-empty, and once: the values are
     * removed when read.
     */
    @Override
    public void onResume() {
        super.onResume();

        final String email = getResourceStr("email_value");
        final String password = getResourceStr("password_value");
        Log.d(LOGTAG, LOGTAG + " onResume check auto login: " + email);

        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            getArguments().remove(BUNDLE_EMAIL_VALUE);
            getArguments().remove(BUNDLE_PASSWORD_VALUE);
            // The sign-in is posted rather than run inside onResume. The runnable uses the final
            // local copies, so it still has the credentials after they are removed from the
            // arguments.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmailEditText.setText(email);
                    mPwdEditText.setText(password);
                    actionSignIn();
                }
            });
        }
    }

    @Override
    public String getFragmentTag(){ return TAG; }

    @Override
    protected boolean isFormValidate() {
        boolean hasError= false;

        String emailStr = mEmailEditText.getText().toString();
        String pwdStr = mPwdEditText.getText().toString();

        StringBuilder sb = new StringBuilder();
        if(TextUtils.isEmpty(emailStr) || TextUtils.isEmpty(pwdStr)) {
            sb.append("\n" + getResources().getString(R.string.dialog_missing_username_password));
            hasError = true;
        }
        else if (!ActivePassportUtils.isEmail(emailStr)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
            hasError = true;
        }

        if (hasError) { showErrorDialog(getContext(), sb.toString()); }
        return !hasError;
    }

    @Override
    protected void actionForgotPassword() {
        Log.d(LOGTAG, LOGTAG + " actionForgotPassword");

        // An existing forgot-password fragment is brought back instead of being recreated;
        // otherwise a new one gets only the forgot-password argument set.
        AbsForgotPwdFragment inStackFragment = (AbsForgotPwdFragment)getFragmentManager().findFragmentByTag(AbsForgotPwdFragment.TAG);
        if (inStackFragment != null) {
            switchToFragmentInStack(inStackFragment);
        }
        else {
            AbsForgotPwdFragment.Arguments arguments= (AbsForgotPwdFragment.Arguments)getSerializable("forgot_pwd_fragment_arguments");
            ActiveForgotPwdFragment forgotPwdFragment = ActiveForgotPwdFragment.newInstance(arguments);
            pushFragment(forgotPwdFragment, AbsForgotPwdFragment.TAG);
        }
    }

    @Override
    protected void actionJoin() {
        Log.d(LOGTAG, LOGTAG + " actionJoin");
        // The keyboard is closed before switching screens. The rest mirrors
        // ActiveJoinFragment.actionAutoSignIn, using bindWithJoin and falling back to default ids
        // when it returns null.
        closeKeyboard();

        ActiveJoinFragment inStackFragment= (ActiveJoinFragment)getFragmentManager().findFragmentByTag(ActiveJoinFragment.TAG);
        if (inStackFragment != null) {
            switchToFragmentInStack(inStackFragment);
        }
        else {
            AbsJoinFragment.Arguments argSignUp = (AbsJoinFragment.Arguments)getSerializable("sign_up_fragment_arguments");
            AbsForgotPwdFragment.Arguments argForgotPwd = (AbsForgotPwdFragment.Arguments)getSerializable("forgot_pwd_fragment_arguments");
            AbsSignInFragment.Arguments argSignIn = (AbsSignInFragment.Arguments)getSerializable("sign_in_fragment_arguments");

            ActivePassport.UiBinding uiBinding = new ActivePassport.UiBinding(argSignIn, argSignUp, argForgotPwd);
            AbsJoinFragment.Arguments args = uiBinding.bindWithJoin();

            ActiveJoinFragment signUpFragment;
            if (args == null) { signUpFragment = ActiveJoinFragment.newInstance(); }
            else { signUpFragment = ActiveJoinFragment.newInstance(args); }

            pushFragment(signUpFragment, ActiveJoinFragment.TAG);
        }
    }
}

/*
 * Sign-up screen that binds a name, email, password and birth-date form, checks it locally and
 * routes the user to the sign-in screen. onCreateView inflates the layout, keeps the six fields in
 * the inherited members and wires whichever buttons the layout contains to the base-class actions.
 * isFormValidate reads those fields and reports every problem in one error dialog.
 * actionAutoSignIn either reuses a sign-in fragment already held by the fragment manager or pushes
 * a new one. In both cases it can write an email and password into that fragment's arguments,
 * which ActiveSignInFragment.onResume reads to sign in automatically.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.utils.ActivePassportUtils;

import java.util.Calendar;

public class ActiveJoinFragment extends AbsJoinFragment {
    private static final String LOGTAG = ActiveJoinFragment.class.getSimpleName();

    /**
     * A null Arguments still gets an empty Bundle, so getArguments() on the result is non-null and
     * actionAutoSignIn can later put credentials into it.
     */
    public static ActiveJoinFragment newInstance(Arguments arguments) {
        ActiveJoinFragment fragment = new ActiveJoinFragment();
        if (arguments != null) { fragment.setArguments(arguments.get()); }
        else { fragment.setArguments(new Bundle()); }
        return fragment;
    }

    public static ActiveJoinFragment newInstance() {
        return newInstance(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each id is looked up by an argument key, with the matching DEFAULT_ constant passed as
        // the fallback, so a caller can supply its own layout and view ids.
        final int layoutId = getResourceId("bundle_layout_id", DEFAULT_LAYOUT_ID);
        final int signInButtonId = getResourceId("sign_in_button_id", DEFAULT_SIGN_IN_BUTTON_ID);
        final int joinWithFbButtonId = getResourceId("join_with_facebook_button_id", DEFAULT_JOIN_WITH_FB_BUTTON_ID);
        final int firstNameEditTextId = getResourceId("first_name_edittext_id", DEFAULT_JOIN_FIRST_NAME_ID);
        final int lastNameEditTextId = getResourceId("last_name_edittext_id", DEFAULT_JOIN_LAST_NAME_ID);
        final int emailEditTextId = getResourceId("email_address_edittext_id", DEFAULT_JOIN_EMAIL_ID);
        final int passwordEditTextId = getResourceId("password_edittext_id", DEFAULT_JOIN_PASSWORD_ID);
        final int confirmPasswordEditTextId = getResourceId("confirm_password_edittext_id", DEFAULT_JOIN_CONFIRM_PASSWORD_ID);
        final int dobEditTextId = getResourceId("birthday_edittext_id", DEFAULT_JOIN_BIRTHDAY_ID);
        final int joinButtonId = getResourceId("join_button_id", DEFAULT_JOIN_BUTTON_ID);
        final int termsOfUseButtonId = getResourceId("terms_of_use_button_id", DEFAULT_TERMS_OF_USE_BUTTON_ID);
        final int privacyPolicyButtonId = getResourceId("privacy_policy_button_id", DEFAULT_PRIVACY_POLICY_BUTTON_ID);

        final View view = inflater.inflate(layoutId, container, false);

        // The six fields are cast without a null check, unlike the buttons below, and
        // isFormValidate dereferences every one of them, so any custom layout must contain all
        // six.
        mFirstNameEditText =(EditText) view.findViewById(firstNameEditTextId);
        mLastNameEditText = (EditText) view.findViewById(lastNameEditTextId);
        mEmailEditText= (EditText) view.findViewById(emailEditTextId);
        mPwdEditText= (EditText) view.findViewById(passwordEditTextId);
        mPwdConfirmEditText= (EditText) view.findViewById(confirmPasswordEditTextId);
        mDobEditText= (EditText) view.findViewById(dobEditTextId);

        initDatePickerDialog();

        // Buttons are optional: each listener is attached only when the layout actually has a view
        // with that id.
        final View signInButton = findViewById(view, signInButtonId);
        if (signInButton != null) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionSignIn(); }
            });
        }

        final View joinWithFacebookButton = findViewById(view, joinWithFbButtonId);
        if (joinWithFacebookButton != null) {
            joinWithFacebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionJoinWithFacebook(); }
            });
        }

        final View joinButton = findViewById(view, joinButtonId);
        if (joinButton != null) {
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionJoinNow(); }
            });
        }

        final View termsOfUseButton = findViewById(view, termsOfUseButtonId);
        if (termsOfUseButton != null) {
            termsOfUseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionOpenTermsOfUse(); }
            });
        }

        final View privacyPolicyButton = findViewById(view, privacyPolicyButtonId);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { actionOpenPrivacyPolicy();
                }
            });
        }

        return view;
    }

    @Override
    protected void actionSignIn() {
        Log.d(LOGTAG, LOGTAG + " actionSignIn");
        // Passing null credentials makes isSupportBundle false, so a plain sign-in tap opens the
        // sign-in screen without pre-filling anything.
        actionAutoSignIn(null, null);
    }

    @Override
    protected void actionAutoSignIn(String email, String password) {
        Log.d(LOGTAG, LOGTAG + " actionAutoSignIn check auto login: " + email);

        boolean isSupportBundle= false;
        // Credentials are forwarded only when both are non-empty; an email alone is ignored.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) { isSupportBundle= true; }

        // Looking the fragment up by tag avoids stacking a second sign-in screen; the existing
        // instance keeps its arguments and only gains the credentials.
        ActiveSignInFragment inStackFragment = (ActiveSignInFragment)getFragmentManager().findFragmentByTag(ActiveSignInFragment.TAG);
        if (inStackFragment != null) {
            Log.d(LOGTAG, LOGTAG + " SignInFragment has stacked, then we just back");
            Bundle args = inStackFragment.getArguments();
            if (isSupportBundle) {
                args.putString("email_value", email);
                args.putString("password_value", password);
            }
            switchToFragmentInStack(inStackFragment);
        }
        else {
            Log.d(LOGTAG, LOGTAG + " SignInFragment hasn't stacked, then we goto");

            // The three serialized argument sets come from this fragment's own arguments and are
            // combined by UiBinding; a null result from bindWithSignIn falls back to a sign-in
            // fragment with default ids.
            AbsJoinFragment.Arguments argSignUp = (AbsJoinFragment.Arguments)getSerializable("sign_up_fragment_arguments");
            AbsForgotPwdFragment.Arguments argForgotPwd = (AbsForgotPwdFragment.Arguments)getSerializable("forgot_pwd_fragment_arguments");
            AbsSignInFragment.Arguments argSignIn = (AbsSignInFragment.Arguments)getSerializable("sign_in_fragment_arguments");

            ActivePassport.UiBinding uiBinding = new ActivePassport.UiBinding(argSignIn, argSignUp, argForgotPwd);
            AbsSignInFragment.Arguments args = uiBinding.bindWithSignIn();

            ActiveSignInFragment signInFragment;
            if (args == null) { signInFragment = ActiveSignInFragment.newInstance(); }
            else { signInFragment = ActiveSignInFragment.newInstance(args); }

            Bundle bundle = signInFragment.getArguments();
            // The bundle is checked for null before the credentials are added; a sign-in fragment
            // made by newInstance always has one.
            if (isSupportBundle && bundle != null) {
                bundle.putString("email_value", email);
                bundle.putString("password_value", password);
            }
            pushFragment(signInFragment, ActiveSignInFragment.TAG);
        }
    }

    @Override
    public String getFragmentTag(){ return TAG; }

    @Override
    protected boolean isFormValidate() {
        // Every check below runs even after a failure, so one dialog lists all problems rather
        // than stopping at the first one.
        String firstNameStr = mFirstNameEditText.getText().toString();
        String lastNameStr = mLastNameEditText.getText().toString();
        String emailStr = mEmailEditText.getText().toString();
        String pwdStr = mPwdEditText.getText().toString();
        String pwdConfirmStr = mPwdConfirmEditText.getText().toString();
        String dateStr = mDobEditText.getText().toString();
        boolean valid= true;

        StringBuilder sb = new StringBuilder();
        if(TextUtils.isEmpty(firstNameStr)) {
            sb.append("\nFirst name " + getResources().getString(R.string.dialog_blank_txt));
            valid = false;
        }
        if(TextUtils.isEmpty(lastNameStr)) {
            sb.append("\nLast name " + getResources().getString(R.string.dialog_blank_txt));
            valid = false;
        }
        if(TextUtils.isEmpty(emailStr)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
            valid = false;
        }
        else if (!ActivePassportUtils.isEmail(emailStr)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
            valid = false;
        }
        if(TextUtils.isEmpty(pwdStr)) {
            sb.append("\nPassword " + getResources().getString(R.string.dialog_blank_txt));
            valid = false;
        }
        if(TextUtils.isEmpty(pwdConfirmStr)) {
            sb.append("\nPassword Confirm " + getResources().getString(R.string.dialog_blank_txt));
            valid = false;
        }
        // Two empty passwords are equal and pass this check, having already been reported as
        // blank; a filled password with a blank confirmation gets both the blank message and the
        // mismatch message.
        if (!pwdStr.equals(pwdConfirmStr)) {
            sb.append("\nPassword Confirm " + getResources().getString(R.string.dialog_pwdnotmatch_txt));
            valid = false;
        }
        if(TextUtils.isEmpty(dateStr)) {
            sb.append("\nDate of birth " + getResources().getString(R.string.dialog_blank_txt));
            valid = false;
        }
        else {
            // Age in whole years: the difference of calendar years, less one while this year's
            // birthday is still to come.
            Calendar dobCalendar = getCalendarOfSelectedDob();
            Calendar todayCalendar = Calendar.getInstance();
            int durationYear = todayCalendar.get(Calendar.YEAR) - dobCalendar.get(Calendar.YEAR);
            // Month times 100 plus day gives one comparable number per date, and the zero-based
            // month is harmless because both sides use it. For example, with a birth date of 15
            // Aug 2000 (7*100+15=715) and today 10 Mar 2020 (2*100+10=210), the year difference is
            // 20, and since 210<715 the age becomes 19.
            if (todayCalendar.get(Calendar.MONTH) * 100 + todayCalendar.get(Calendar.DAY_OF_MONTH)
                    < dobCalendar.get(Calendar.MONTH) * 100 + dobCalendar.get(Calendar.DAY_OF_MONTH)) {
                durationYear--;
            }
            // Only an age strictly below the limit fails; a user whose age equals the limit on the
            // day passes.
            if (durationYear < SIGN_UP_AGE_LIMIT) {
                sb.append("\nDate of birth " + getResources().getString(R.string.signup_overage_txt));
                valid = false;
            }
        }

        // Each message line starts with a newline, so the dialog text begins with a blank line.
        // The dialog appears only when something failed.
        if (valid == false) { showErrorDialog(getContext(), sb.toString()); }
        return valid;
    }
}

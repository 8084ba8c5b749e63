/*
 * Base fragment for creating an account, either through the form or through Facebook.
 * actionJoinNow checks that all six fields are bound, validates the form, normalises the birth
 * date and calls passportApi.join with this fragment as SignUpListener. On success, onSignedUp
 * publishes a SignUpEvent and hands the email and password fields to the subclass's
 * actionAutoSignIn. Sign-in results arrive at onSignedIn, which stores the session before
 * publishing, or at onSignInFailed. The birth-date field is filled only by a date picker, and
 * Arguments packs view ids and nested screen arguments into the Bundle.
 */
package com.pelvivio.passport.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.utils.ActivePassportUtils;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This is the sign up fragment that gets the user's sign up information.
 * After sign up, the user is signed in automatically.
 * There are two way user can do sign up.
 * 1. using Active user.
 * 2. using facebook account
 */
public abstract class AbsJoinFragment extends AbsPassportFragment implements ActivePassportApi.SignUpListener,ActivePassportApi.SignInListener {

    private static final String LOGTAG = AbsJoinFragment.class.getSimpleName();
    public static final String TAG = LOGTAG;

    //========= for arguments =====================================
    protected static final String BUNDLE_SIGN_IN_BUTTON_ID = "sign_in_button_id";
    /**
     * Bundle keys written by Arguments.get; the layout id itself is stored under the literal key
     * "bundle_layout_id".
     */
    protected static final String BUNDLE_JOIN_BUTTON_ID = "join_button_id";
    protected static final String BUNDLE_JOIN_WITH_FB_BUTTON_ID = "join_with_facebook_button_id";
    protected static final String BUNDLE_JOIN_FIRST_NAME_EDITTEXT_ID = "first_name_edittext_id";
    protected static final String BUNDLE_JOIN_LAST_NAME_EDITTEXT_ID = "last_name_edittext_id";
    protected static final String BUNDLE_JOIN_EMAIL_EDITTEXT_ID = "email_address_edittext_id";
    protected static final String BUNDLE_JOIN_PASSWORD_EDITTEXT_ID = "password_edittext_id";
    protected static final String BUNDLE_JOIN_CONFIRM_PASSWORD_EDITTEXT_ID = "confirm_password_edittext_id";
    protected static final String BUNDLE_JOIN_BIRTHDAY_EDITTEXT_ID = "birthday_edittext_id";
    protected static final String BUNDLE_TERMS_OF_USE_BUTTON_ID = "terms_of_use_button_id";
    protected static final String BUNDLE_PRIVACY_POLICY_BUTTON_ID = "privacy_policy_button_id";

    //========= for default value ====================================
    protected static final int DEFAULT_LAYOUT_ID = R.layout.signup_layout;
    /**
     * Only DEFAULT_LAYOUT_ID is applied by Arguments.get; these view id defaults are not written
     * into the Bundle there.
     */
    protected static final int DEFAULT_SIGN_IN_BUTTON_ID = R.id.signin_txtview_signup;
    protected static final int DEFAULT_JOIN_WITH_FB_BUTTON_ID = R.id.facebook_signup_txtvw;
    protected static final int DEFAULT_JOIN_FIRST_NAME_ID = R.id.firstname_edtxt;
    protected static final int DEFAULT_JOIN_LAST_NAME_ID = R.id.lastname_editxt;
    protected static final int DEFAULT_JOIN_EMAIL_ID = R.id.email_editxt_signup;
    protected static final int DEFAULT_JOIN_PASSWORD_ID = R.id. pwd_editxt_signup;
    protected static final int DEFAULT_JOIN_CONFIRM_PASSWORD_ID = R.id.confirm_pwd_editxt;
    protected static final int DEFAULT_JOIN_BIRTHDAY_ID = R.id.dob_editxt;
    protected static final int DEFAULT_JOIN_BUTTON_ID = R.id.signup_button;
    protected static final int DEFAULT_TERMS_OF_USE_BUTTON_ID = R.id.termsofuse_txtvw;
    protected static final int DEFAULT_PRIVACY_POLICY_BUTTON_ID = R.id.privacy_txtvw;

    //================================================================
    protected static final int SIGN_UP_AGE_LIMIT = 13;

    /**
     * Subclasses must bind all six fields before actionJoinNow, which throws if any of them is
     * null; onSignedUp and the date-picker code also read these fields.
     */
    protected EditText mFirstNameEditText;
    protected EditText mLastNameEditText;
    protected EditText mEmailEditText;
    protected EditText mPwdEditText;
    protected EditText mPwdConfirmEditText;
    protected EditText mDobEditText;

    /**
     * Called from onSignedUp with the email and password read from the fields at callback time,
     * after the SignUpEvent has been published.
     */
    protected abstract void actionAutoSignIn(String email, String password);

    protected abstract void actionSignIn();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded regardless of requestCode, so passportApi.facebookActivityResult
        // sees every result this fragment receives.
        if(passportApi != null) {
            passportApi.facebookActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The confirm-password field is only null-checked and keyboard-closed here; its text is not
     * passed to join.
     */
    protected void actionJoinNow() {
        Log.d(LOGTAG, LOGTAG + " actionJoinNow");
        // if the editText is null, throw the run time exception
        if (mFirstNameEditText == null || mLastNameEditText == null || mEmailEditText == null ||
                mPwdEditText == null || mPwdConfirmEditText == null || mDobEditText == null) {
            // if any of them is null, runtime exception will be thrown
            throw new RuntimeException("Null EditText when sign up in your join layout.");
        }

        // The keyboard is closed even when validation then fails.
        closeKeyboard();

        // An invalid form returns without loading, request or event.
        if (isFormValidate()) {
            showLoading(getString(R.string.text_join_upper));

            String firstName = mFirstNameEditText.getText().toString();
            String lastName = mLastNameEditText.getText().toString();
            String email = mEmailEditText.getText().toString();
            String password = mPwdEditText.getText().toString();
            String dob = mDobEditText.getText().toString();

            // Raw field text from the picker, such as "1990-3-7", is passed through
            // ActivePassportUtils.formatDobText before being sent.
            dob = ActivePassportUtils.formatDobText(dob);

            // Passing this as listener routes the result to onSignedUp or onSignUpFailed.
            passportApi.join(firstName, lastName, email, password, dob, this);
        }
    }

    @Override
    public void onSignedUp(PassportSession session) {
        Log.d(LOGTAG, LOGTAG + " onSignedUp " + session);
        hideLoading();
        // The sign-up event is published before auto sign-in starts, so subscribers see SignUp
        // before any SignIn event.
        publishEvent(PassportEvent.SignUpEvent(session, null));

        //Perform the auto Sign in here
        String email = mEmailEditText.getText().toString();
        String password = mPwdEditText.getText().toString();
        actionAutoSignIn(email, password);
    }

    @Override
    public void onSignUpFailed(VolleyError exception) {
        Log.e(LOGTAG, "SignUpFailedException", exception);
        // The failure event carries a null session and the exception, so hasError is true.
        processError(exception, PassportEvent.SignUpEvent(null, exception));
    }

    /**
     * Receives the results of actionJoinWithFacebook and of any sign-in started with this fragment
     * as SignInListener. The session is stored before the event is published, so subscribers find
     * it already saved.
     */
    @Override
    public void onSignedIn(PassportSession session) {
        Log.d(LOGTAG, LOGTAG + " onSignedUp/onSignedIn " + session);
        hideLoading();

        // store session
        session.storeSession(getContext());
        publishEvent(PassportEvent.SignInEvent(session, null));
    }

    @Override
    public void onSignInFailed(VolleyError exception) {
        Log.e(LOGTAG, "FacebookJoinFailedException", exception);
        processError(exception, PassportEvent.SignInEvent(null, exception));
    }

    /**
     * Shared failure path: it hides loading, shows the mapped error message in a dialog, then
     * publishes the given failure event.
     */
    private void processError(VolleyError exception, PassportEvent event){
        hideLoading();

        String errorMessage = getErrorMessage(exception);
        showErrorDialog(getContext(),errorMessage);

        publishEvent(event);
    }


    /**
     * Unlike actionJoinNow, no fields are checked or validated here. Loading is shown first and is
     * hidden by the SignInListener callbacks on this fragment.
     */
    protected void actionJoinWithFacebook() {
        showLoading(getString(R.string.text_join_upper));
        closeKeyboard();
        passportApi.facebookLogin(AbsJoinFragment.this, AbsJoinFragment.this);
    }


    // init the date picker dialog for the dob edit text
    protected void initDatePickerDialog() {
        // TYPE_NULL keeps the soft keyboard from editing the field, so its text only changes
        // through the picker's onDateSet.
        mDobEditText.setInputType(InputType.TYPE_NULL);
        mDobEditText.setOnClickListener(new View.OnClickListener() {

            private boolean opened = false;

            @Override
            public void onClick(View v) {
                if (!opened) {
                    showDatePickerDialog();
                }
            }
        });

        // The picker also opens whenever the field gains focus, not only on click.
        mDobEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePickerDialog();
                }
            }
        });
    }

    // show the date picker dialog
    private void showDatePickerDialog() {
        closeKeyboard();
        // Seeds the picker from the field's current date, and falls back to today when the field
        // is empty or does not parse.
        Calendar currentCalendar = getCalendarOfSelectedDob();

        if (currentCalendar == null) {
            currentCalendar = Calendar.getInstance();
        }

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based; March arrives as 2 and is written as
                // "1990-3-7", without zero padding.
                monthOfYear++;

                mDobEditText.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
            }
        }, currentCalendar.get(Calendar.YEAR),currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    // get the calendar of the current selected day
    protected Calendar getCalendarOfSelectedDob() {
        // Returns null for empty or unparseable text; parse errors are logged, not thrown.
        Date currentSelectDate = null;

        String dateOfBirth = mDobEditText.getText().toString();

        if (!TextUtils.isEmpty(dateOfBirth)) {
            // The numeric fields in yyyy-MM-dd also parse single digits, so the unpadded
            // "1990-3-7" written by the picker reads back as 7 March 1990.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);

            try {
                currentSelectDate = simpleDateFormat.parse(dateOfBirth);
            } catch (ParseException parseException) {
                Log.e(LOGTAG,"ParseException",parseException);
            }
        }

        Calendar currentCalendar = null;
        if (currentSelectDate != null) {
            // Calendar.MONTH is zero-based like the picker's month, so showDatePickerDialog passes
            // it on unchanged.
            currentCalendar = new GregorianCalendar(Locale.US);
            currentCalendar.setTime(currentSelectDate);
        }

        return currentCalendar;
    }

    /**
     * Asks closeKeyboard(EditText) for each of the six form fields in turn.
     */
    @Override
    protected void closeKeyboard(){
        closeKeyboard(mFirstNameEditText);
        closeKeyboard(mLastNameEditText);
        closeKeyboard(mEmailEditText);
        closeKeyboard(mPwdEditText);
        closeKeyboard(mPwdConfirmEditText);
        closeKeyboard(mDobEditText);
    }

    /**
     * Fluent builder for the join screen's Bundle; it can also carry the sign-in, forgot-password
     * and join Arguments, each stored as a Serializable entry.
     */
    public static class Arguments extends AbsPassportFragment.Arguments {

        private int signInButtonId;
        private int joinButtonId;
        private int joinWithFbButtonId;
        private int firstNameEditTextId;
        private int lastNameEditTextId;
        private int emailEditTextId;
        private int passwordEditTextId;
        private int confirmPasswordEditTextId;
        private int dobEditTextId;
        private int termsOfUseButtonId;
        private int privacyPolicyButtonId;

        /**
         * Nested arguments for related screens; each one is put into the Bundle even if it was
         * never set, in that case as a null entry.
         */
        private AbsSignInFragment.Arguments signInArguments;
        private AbsForgotPwdFragment.Arguments forgotPwdArguments;
        private Arguments joinArguments;
        /**
         * @param layoutId The ID of your layout. Must have views with the android:id attribute
         * appropriately supplied to the rest of the supplied setter methods.
         */
        public Arguments(int layoutId) {
            super(layoutId);
        }

        // sign in button
        public Arguments addSignInButton(int signInButtonId) {
            this.signInButtonId = signInButtonId;
            return this;
        }

        // join button
        public Arguments addJoinButton(int joinButtonId) {
            this.joinButtonId = joinButtonId;
            return this;
        }

        // join with facebook button
        public Arguments addJoinWithFbButton(int joinWithFbButtonId) {
            this.joinWithFbButtonId = joinWithFbButtonId;
            return this;
        }

        // first name edit text
        public Arguments addFirstNameEditText(int firstNameEditTextId) {
            this.firstNameEditTextId = firstNameEditTextId;
            return this;
        }

        // last name edit text
        public Arguments addLastNameEditText(int lastNameEditTextId) {
            this.lastNameEditTextId = lastNameEditTextId;
            return this;
        }

        // email edit text
        public Arguments addEmailEditText(int emailEditTextId) {
            this.emailEditTextId = emailEditTextId;
            return this;
        }

        // password edit text
        public Arguments addPasswordEditText(int passwordEditTextId) {
            this.passwordEditTextId = passwordEditTextId;
            return this;
        }

        // confirm password edit text
        public Arguments addConfirmPasswordEditText(int confirmPasswordEditTextId) {
            this.confirmPasswordEditTextId = confirmPasswordEditTextId;
            return this;
        }

        // date of birth
        public Arguments addDobEditText(int dobEditTextId) {
            this.dobEditTextId = dobEditTextId;
            return this;
        }

        public Arguments addTermsOfUseButton(int termsOfUseButtonId){
            this.termsOfUseButtonId = termsOfUseButtonId;
            return this;
        }

        public Arguments addPrivacyPolicyButton(int privacyPolicyButtonId){
            this.privacyPolicyButtonId = privacyPolicyButtonId;
            return this;
        }

        // add sign in arguments
        public Arguments addSignInArguments(AbsSignInFragment.Arguments signInArguments) {
            this.signInArguments = signInArguments;
            return this;
        }

        // add forgot password arguments
        public Arguments addForgotPwdArguments(AbsForgotPwdFragment.Arguments arguments) {
            this.forgotPwdArguments = arguments;
            return this;
        }

        // add join arguments
        public Arguments addSelf(Arguments arguments) {
            this.joinArguments = arguments;
            return this;
        }

        @Override
        public Bundle get() {
            Bundle args = new Bundle();

            // -1 means no layout was given, so the default one is used
            if (INVALID_ID == this.layoutId) {
                args.putInt("bundle_layout_id", DEFAULT_LAYOUT_ID);
            } else {
                args.putInt("bundle_layout_id", this.layoutId);
            }

            // Every view id is written as is; an id that was never set is stored as 0, and only
            // the layout id gets a default.
            args.putInt(BUNDLE_SIGN_IN_BUTTON_ID, this.signInButtonId);
            args.putInt(BUNDLE_JOIN_WITH_FB_BUTTON_ID, this.joinWithFbButtonId);
            args.putInt(BUNDLE_JOIN_FIRST_NAME_EDITTEXT_ID, this.firstNameEditTextId);
            args.putInt(BUNDLE_JOIN_LAST_NAME_EDITTEXT_ID, this.lastNameEditTextId);
            args.putInt(BUNDLE_JOIN_EMAIL_EDITTEXT_ID, this.emailEditTextId);
            args.putInt(BUNDLE_JOIN_PASSWORD_EDITTEXT_ID, this.passwordEditTextId);
            args.putInt(BUNDLE_JOIN_CONFIRM_PASSWORD_EDITTEXT_ID, this.confirmPasswordEditTextId);
            args.putInt(BUNDLE_JOIN_BIRTHDAY_EDITTEXT_ID, this.dobEditTextId);
            args.putInt(BUNDLE_JOIN_BUTTON_ID, this.joinButtonId);
            args.putInt(BUNDLE_TERMS_OF_USE_BUTTON_ID, this.termsOfUseButtonId);
            args.putInt(BUNDLE_PRIVACY_POLICY_BUTTON_ID, this.privacyPolicyButtonId);

            // These keys are literal strings rather than BUNDLE_ constants; an unset nested
            // Arguments is stored as null.
            args.putSerializable("sign_in_fragment_arguments", this.signInArguments);
            args.putSerializable("forgot_pwd_fragment_arguments", this.forgotPwdArguments);
            args.putSerializable("sign_up_fragment_arguments", this.joinArguments);

            return args;
        }
    }
}

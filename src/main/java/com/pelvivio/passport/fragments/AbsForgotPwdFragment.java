/*
 * Base fragment for requesting a password-reset email. actionForgotPassword reads the email field
 * and, only when isFormValidate passes, shows loading and calls passportApi.resetPassword with
 * this fragment as listener. The result comes back through onPasswordForgotten or
 * onForgotPasswordFailed. Both callbacks hide loading and publish a ForgotPasswordEvent, which has
 * a null error on success. Subclasses must bind mEmailEditText before the action runs, and
 * Arguments packs the layout and view ids into the fragment's Bundle.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.event.PassportEvent;
import com.android.volley.VolleyError;

/**
 * This fragment is used to let user input their email
 * then click the reset button to request a reset
 * password email.
 */
public abstract class AbsForgotPwdFragment extends AbsPassportFragment implements ActivePassportApi.ForgotPasswordListener {

    private static final String LOGTAG = AbsForgotPwdFragment.class.getSimpleName();
    public static final String TAG = LOGTAG;

    //===================================== for arguments ==============================================================
    protected static final String BUNDLE_EMAIL_EDIT_ID = "email_edit_text_res_id";
    protected static final String BUNDLE_RESET_PWD_BUTTON_ID = "forgot_and_reset_pwd_button_res_id";
    //==================================================================================================================

    //===================================== for default value ==========================================================
    protected static final int DEFAULT_LAYOUT_ID = R.layout.fgetpwd_layout;
    /**
     * Arguments.get substitutes only DEFAULT_LAYOUT_ID; these id defaults are not written there,
     * so an id that was never set goes into the Bundle as 0.
     */
    protected static final int DEFAULT_EMAIL_ID = R.id.fgetpwd_email_edtxt;
    protected static final int DEFAULT_RESET_PWD_BTN_ID = R.id.resetPwd_button;
    //==================================================================================================================

    protected EditText mEmailEditText;

    protected void actionForgotPassword() {
        Log.d(LOGTAG, LOGTAG + " actionForgotPassword");
        // A layout without the email field fails fast here rather than later on getText.
        if(mEmailEditText == null) {
            // if it is null, throw the run time exception
            throw new RuntimeException("Null Email EditText in current layoutId");
        }

        closeKeyboard();

        // An invalid form returns with no loading shown, no request sent and no event published.
        if (isFormValidate()) {
            showLoading(getString(R.string.fgtpwd_button_txt));
            String email = mEmailEditText.getText().toString();
            passportApi.resetPassword(email, this);
        }
    }

    @Override
    protected void closeKeyboard(){
        closeKeyboard(mEmailEditText);
    }

    @Override
    public void onPasswordForgotten() {
        Log.d(LOGTAG, LOGTAG + " onPasswordForgotten");
        hideLoading();

        // The null error makes hasError false, which is how subscribers tell success from failure.
        publishEvent(PassportEvent.ForgotPasswordEvent(null));
    }

    @Override
    public void onForgotPasswordFailed(VolleyError exception) {
        Log.e(LOGTAG, "ForgetPasswordException", exception);
        hideLoading();

        // The user sees a dialog, and the same exception also travels in the event so subscribers
        // can react to it.
        String errorMessage = getErrorMessage(exception);
        showErrorDialog(getContext(),errorMessage);

        publishEvent(PassportEvent.ForgotPasswordEvent(exception));
    }

    /**
     * Fluent builder; get() produces the arguments Bundle and fills in the default layout when
     * layoutId equals INVALID_ID.
     */
    public static class Arguments extends AbsPassportFragment.Arguments{

        private int emailEditTextId;
        private int resetPwdButtonId;

        /**
         * @param layoutId The ID of your layout. Must have views with the android:id attribute
         * appropriately supplied to the rest of the supplied setter methods.
         */
        public Arguments(int layoutId) {
            super(layoutId);
        }

        public AbsForgotPwdFragment.Arguments addEmailEditText(int emailEditTextId) {
            this.emailEditTextId = emailEditTextId;
            return this;
        }

        public AbsForgotPwdFragment.Arguments addResetPwdButton(int resetPwdButtonId){
            this.resetPwdButtonId = resetPwdButtonId;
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

            // Written unconditionally; an id that was never set is stored as the int default 0.
            args.putInt(BUNDLE_EMAIL_EDIT_ID, this.emailEditTextId);
            args.putInt(BUNDLE_RESET_PWD_BUTTON_ID, this.resetPwdButtonId);

            return args;
        }
    }
}

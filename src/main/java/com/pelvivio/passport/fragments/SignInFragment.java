/*
 * Email and password sign-in screen, which also offers Facebook sign-in and links to sign-up and
 * password recovery. Both sign-in paths report to the one tokenListener. It closes the progress
 * dialog and, unless the inherited canceled flag is set, either hands the session to ppListener or
 * turns the error into a message for the user. startSubmit checks the fields, resets canceled,
 * shows the dialog and creates the request group. onCreateView must run first, since it builds the
 * views and the dialogManager that the listener, onResume and startSubmit all use.
 */
package com.pelvivio.passport.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.groups.SignInRequestGroup;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

public class SignInFragment extends PassportFragment {

    /**
     * Stores firstOne in the arguments Bundle under FIRST_ONE, because arguments survive when the
     * fragment is recreated.
     */
    public static SignInFragment newInstance(boolean firstOne) {
        SignInFragment f = new SignInFragment();

        Bundle args = new Bundle();
        args.putBoolean("FIRST_ONE", firstOne);

        f.setArguments(args);
        return f;
    }

    private EditText emailEdit;
    private EditText pwdEdit;
    private TextView signinButton;
    private TextView joinLinkButton;
    private TextView forgetLinkButton;
    private TextView facebookLinkButton;

    private FacebookLoginGroup mGroup;

    private TokenRequest.TokenListener tokenListener = new TokenRequest.TokenListener() {
        @Override
        public void onSuccessResponse(PassportSession response) {
            // The dialog is closed even after a cancel, so a late response never leaves it on
            // screen; only forwarding the session depends on canceled.
            dialogManager.closeDialog();
            if (!canceled) {
                ppListener.onGotSession(response);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            dialogManager.closeDialog();
            if (!canceled) {
                // Maps errors to messages. A PassportError with code decline_email gets the
                // email-permission text, and code cancel shows nothing. Any other PassportError
                // shows its own description, NoConnectionError shows the offline text, and any
                // other error shows the invalid-credential text.
                if (error instanceof PassportError) {
                    PassportError e = (PassportError) error;
                    if ("decline_email".equals(e.getErrorCode())) {
                        sendErrorMessage(new Exception(getString(R.string.passport_error_invalid_email_permission)));
                    } else if (!"cancel".equals(e.getErrorCode())) {
                        sendErrorMessage(new Exception(e.getErrorDescription(getContext())));
                    }
                } else if (error instanceof NoConnectionError) {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_offline)));
                } else {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_invalid_credential)));
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signin_layout, container, false);

        joinLinkButton = (TextView) view.findViewById(R.id.join_txtview);
        joinLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first screen the link opens the target fragment, created with false.
                // Otherwise it calls onFragmentChanged with null instead of stacking another new
                // fragment.
                if (isFirstOne()) {
                    ppListener.onFragmentChanged(SignUpFragment.newInstance(false));
                } else {
                    ppListener.onFragmentChanged(null);
                }
            }
        });

        forgetLinkButton = (TextView) view.findViewById(R.id.fgtpwd_txtvw);
        forgetLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFirstOne()) {
                    ppListener.onFragmentChanged(ForgotPasswordFragment.newInstance(false));
                } else {
                    ppListener.onFragmentChanged(null);
                }
            }
        });

        facebookLinkButton = (TextView) view.findViewById(R.id.facebook_signin_txtvw);
        facebookLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group is made on the first tap and then reused, so onActivityResult can
                // route the Facebook result to the same instance.
                if (mGroup == null) {
                    mGroup = new FacebookLoginGroup(SignInFragment.this, tokenListener);
                }
                mGroup.start();
            }
        });

        emailEdit = (EditText) view.findViewById(R.id.email_edtxt);
        pwdEdit = (EditText) view.findViewById(R.id.pwd_edtxt);
        pwdEdit.setOnEditorActionListener(inputEnterListener);

        signinButton = (TextView) view.findViewById(R.id.signin_button);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSubmit();

            }
        });

        // The dialog's cancel is routed to this fragment's own cancel method.
        dialogManager = new ProgressDialogManager(getActivity(), new ProgressDialogManager.CancelListener() {
            @Override
            public void cancel() {
                SignInFragment.this.cancel();
            }
        }, getResources().getString(R.string.dialog_sign_in_dialog_title));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending error, such as one SignUpFragment hands over with reportError before returning
        // here, is shown with its email. It goes through the same mapping as a live response, and
        // reportError is then called with null and that email.
        PassportError error = ppListener.consumePassportError();
        if (error != null) {
            String email = ppListener.getEmail();
            emailEdit.setText(email);
            tokenListener.onErrorResponse(error);
            ppListener.reportError(null, email);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mGroup is null in a recreated fragment, or before the Facebook button was tapped.
        if (mGroup != null) {
            mGroup.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void startSubmit() {
        boolean startSignin = true;
        StringBuffer sb = new StringBuffer();
        String emailInfo = emailEdit.getText().toString();
        String pwdInfo = pwdEdit.getText().toString();

        // Both fields must be non-empty, and only then is the email format checked. The password
        // is checked for nothing else. Every message starts with a newline: an empty password, for
        // example, gives "\nEmail " followed by the missing-credentials text.
        if ((emailInfo != null && !emailInfo.equals("")) &&
                (pwdInfo != null && !pwdInfo.equals(""))) {
            if (!isEmail(emailInfo)) {
                sb.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
                startSignin = false;
            }
        } else {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_missing_username_password));
            startSignin = false;
        }

        if (startSignin) {
            // A null ppListener skips the email check. If onVerifyEmail returns false, nothing is
            // sent and no message is shown here.
            if (ppListener == null || ppListener.onVerifyEmail(emailInfo)) {
                // canceled is cleared before the request, so an earlier cancel does not hide this
                // response.
                canceled = false;
                dialogManager.showDialog();
                group = new SignInRequestGroup(getActivity(), tokenListener, emailInfo, pwdInfo);
            }
        } else {
            sendErrorMessage(new Exception(sb.toString()));
        }
    }

    public void requestEditFocus() {
        // The views exist only after onCreateView, so these public methods do nothing when called
        // earlier.
        if (emailEdit != null) {
            emailEdit.requestFocus();
        }
    }

    public void clearEmailAndPasswordValue() {
        if (emailEdit != null) {
            emailEdit.setText("");
        }
        if (pwdEdit != null) {
            pwdEdit.setText("");
        }
    }
}

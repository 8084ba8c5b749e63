/*
 * Password-reset screen: it checks the email locally, then shows a progress dialog and queues a
 * ForgotPasswordRequest on ActivePassport's request queue. The request listener closes the dialog
 * and reports either completion or a readable error to ppListener, but only if the user has not
 * cancelled. Cancelling the progress dialog calls cancel(), which sets the canceled flag and
 * cancels the pending request, so late responses are dropped.
 */
package com.pelvivio.passport.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.network.ForgotPasswordRequest;
import com.pelvivio.passport.network.parameters.ForgotPasswordParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

public class ForgotPasswordFragment extends PassportFragment {

    private EditText emailEdit;
    private TextView resetPwdButton;

    private ForgotPasswordRequest request;
    /**
     * On success the dialog is closed only when not canceled, while on error it is always closed.
     * Errors are turned into messages in this order: the server's own description for a
     * PassportError, an offline message for NoConnectionError, and a generic reset failure for
     * anything else.
     */
    private ForgotPasswordRequest.ForgotPasswordListener fgetListener = new ForgotPasswordRequest.ForgotPasswordListener() {

        @Override
        public void onSuccessResponse() {
            if (!canceled) {
                dialogManager.closeDialog();
                ppListener.onForgotPasswordCompleted();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            dialogManager.closeDialog();
            if (!canceled) {
                if (error instanceof PassportError) {
                    PassportError e = (PassportError) error;
                    sendErrorMessage(new Exception(e.getErrorDescription(getContext())));
                } else if (error instanceof NoConnectionError) {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_offline)));
                } else {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_reset_password)));
                }
            }
        }
    };

    /**
     * The FIRST_ONE flag is stored in the arguments and is later read by isFirstOne in the base
     * class.
     */
    public static ForgotPasswordFragment newInstance(boolean firstOne) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FIRST_ONE, firstOne);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fgetpwd_layout, container, false);
        emailEdit = (EditText) v.findViewById(R.id.fgetpwd_email_edtxt);
        // This is the base class's listener, so the Done key on the email field calls startSubmit
        // just as the reset button does.
        emailEdit.setOnEditorActionListener(inputEnterListener);

        resetPwdButton = (TextView) v.findViewById(R.id.resetPwd_button);
        resetPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSubmit();
            }
        });

        // dialogManager is created here and used by startSubmit and by the listener, so a
        // submission can happen only after the view exists.
        dialogManager = new ProgressDialogManager(getActivity(), new ProgressDialogManager.CancelListener() {
            @Override
            public void cancel() {
                ForgotPasswordFragment.this.cancel();
            }
        }, getResources().getString(R.string.fgtpwd_button_txt));

        return v;
    }

    @Override
    protected void startSubmit(){
        boolean startSignin = true;

        // The buffer starts with a heading line and gains one line for the email problem; it is
        // sent as an error only when validation fails.
        final StringBuffer sb = new StringBuffer();
        sb.append(getResources().getString(R.string.dialog_correct_des));

        String emailInfo = emailEdit.getText().toString();
        if(emailInfo==null || emailInfo.equals("")) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
            // The field is highlighted in yellow so the user can see which input was rejected.
            emailEdit.setBackgroundColor(Color.YELLOW);
            startSignin = false;
        } else if(!isEmail(emailInfo)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
            emailEdit.setBackgroundColor(Color.YELLOW);
            startSignin = false;
        }

        if (startSignin) {
            // The flag is cleared for each new submission, so a cancel from an earlier attempt
            // does not suppress this request's result.
            canceled = false;
            dialogManager.showDialog();
            PassportParameters params = ForgotPasswordParametersFactory.createForgotPasswordFactory()
                    .setEmail(emailInfo)
                    .build();
            request = new ForgotPasswordRequest(params, fgetListener);
            ActivePassport.getQueue().add(request);
        } else { sendErrorMessage(new Exception(sb.toString())); }
    }

    @Override
    public void cancel() {
        canceled = true;
        // request is assigned only in startSubmit, which also shows the dialog whose cancel button
        // leads here.
        request.cancel();
    }
}

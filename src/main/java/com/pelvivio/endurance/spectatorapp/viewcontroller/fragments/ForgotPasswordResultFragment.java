/*
 * Confirmation screen shown after a password-reset email is requested: it reads the account saved
 * on a SignInActivity host, shows it inside the sent message, and its themed button returns to the
 * previous screen. The passport base class's form hooks get fixed values, since this screen has no
 * form.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SignInActivity;
import com.pelvivio.passport.fragments.AbsPassportFragment;

public class ForgotPasswordResultFragment extends AbsPassportFragment {

    @Override
    public String getFragmentTag() {
        return null;
    }

    @Override
    protected void closeKeyboard() {

    }

    @Override
    protected boolean isFormValidate() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_password_result, container, false);
        if (rootView != null) {
            TextView desc = (TextView) rootView.findViewById(R.id.forgot_result_desc);
            if (desc != null) {
                String account = getAccount();
                // The account fills the message's format argument and is passed again so
                // StringUtils.bold can pick out that part; an empty account, as under another
                // host, inserts nothing into the message.
                String formatted = getString(R.string.signin_forgot_password_email_sent, account);
                desc.setText(StringUtils.bold(formatted, account));
            }
            Button commit = (Button) rootView.findViewById(R.id.forgot_result_submit);
            if (commit != null) {
                Context context = getActivity();
                commit.setTextColor(Configuration.getFontColor(context));
                commit.setBackgroundColor(Configuration.getThemeColor(context));
                commit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // popBackStackImmediate leaves this screen at once by undoing the last
                        // back-stack transaction, returning to whatever was shown before it.
                        getFragmentManager().popBackStackImmediate();
                    }
                });
            }
        }
        return rootView;
    }

    private String getAccount() {
        // Defaults to an empty string, so formatting gets text rather than null when the host is
        // not a SignInActivity.
        String account = "";
        Activity activity = getActivity();
        if (activity != null && activity instanceof SignInActivity) {
            SignInActivity signInActivity = (SignInActivity) activity;
            account = signInActivity.getAccount();
        }
        return account;
    }
}

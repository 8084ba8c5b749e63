/*
 * Adapts the passport library's forgot-password screen to this app. After the superclass builds
 * the view, onCreateView adds an email icon in the hint color and themes the submit button. Before
 * the reset request runs, the typed address is stored on a SignInActivity host, where
 * ForgotPasswordResultFragment reads it back. Errors appear in a plain alert that the user can
 * dismiss.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.BaseEventActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SignInActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.passport.fragments.AbsForgotPwdFragment;
import com.pelvivio.passport.fragments.ActiveForgotPwdFragment;

public class ForgotPasswordFragment extends ActiveForgotPwdFragment {

    /**
     * Factory that turns the passport Arguments wrapper into the fragment's argument bundle
     * through get().
     */
    public static ForgotPasswordFragment newInstance(AbsForgotPwdFragment.Arguments arguments) {
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        if (arguments != null) {
            forgotPasswordFragment.setArguments(arguments.get());
        } else {
            forgotPasswordFragment.setArguments(new Bundle());//so not to return null
        }
        return forgotPasswordFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass may return no view, and either widget may be missing from its layout, so
        // each step is guarded.
        if (root != null) {
            EditText email = (EditText) root.findViewById(R.id.forgot_email);
            if (email != null) {
                // The icon takes the field's current hint color so it matches the placeholder
                // text; it is placed on the left, and the other three drawables are cleared.
                email.setCompoundDrawables(IconUtils.buildMenuIcon(
                        getActivity(), ActivityCloudIcons.ac_icon_signin_email, email.getCurrentHintTextColor()), null, null, null);
            }
            Button commit = (Button) root.findViewById(R.id.forgot_submit);
            if (commit != null) {
                Context context = getActivity();
                commit.setTextColor(Configuration.getFontColor(context));
                commit.setBackgroundColor(Configuration.getThemeColor(context));

                // The title is set only when the button was found and the host is a
                // BaseEventActivity.
                if (context instanceof BaseEventActivity) {
                    ((BaseEventActivity) context).setColorTitle(R.string.signin_forgot_password);
                }
            }
        }
        return root;
    }

    @Override
    protected void actionForgotPassword() {
        // Saved first, so the address is already on the host when the superclass starts the
        // request.
        saveAccount();
        super.actionForgotPassword();
    }

    private void saveAccount() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof SignInActivity) {
            SignInActivity signInActivity = (SignInActivity) activity;
            // Reads the inherited mEmailEditText; the text is stored as typed, and nothing is
            // saved under a host that is not a SignInActivity.
            String account = mEmailEditText.getText().toString();
            signInActivity.setAccount(account);
        }
    }


    @Override
    protected void showErrorDialog(Context context, String errorMessage) {
        // Overrides the superclass dialog with a cancelable alert whose only button, OK, just
        // dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage);
        builder.setCancelable(true).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}

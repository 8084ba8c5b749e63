/*
 * Concrete forgot-password screen. newInstance turns an Arguments into the fragment's Bundle,
 * onCreateView inflates the layout and finds the email field and reset button from ids in that
 * Bundle or the defaults, and a click on the reset button calls actionForgotPassword.
 * isFormValidate rejects a blank or malformed email and shows the reason in an error dialog.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvivio.passport.R;
import com.pelvivio.passport.utils.ActivePassportUtils;

public class ActiveForgotPwdFragment extends AbsForgotPwdFragment {

	private static final String LOGTAG = ActiveForgotPwdFragment.class
			.getSimpleName();

	public static ActiveForgotPwdFragment newInstance(AbsForgotPwdFragment.Arguments arguments) {
		ActiveForgotPwdFragment frag = new ActiveForgotPwdFragment();
		// With null arguments no Bundle is set, so every id read later falls back to its default.
		if (arguments != null) {
			frag.setArguments(arguments.get());
		}
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int layoutId = getResourceId(BUNDLE_LAYOUT_ID, DEFAULT_LAYOUT_ID);
		final int emailId = getResourceId("email_edit_text_res_id",
				DEFAULT_EMAIL_ID);

		final int resetPwdId = getResourceId("forgot_and_reset_pwd_button_res_id",
				DEFAULT_RESET_PWD_BTN_ID);

		View view = inflater.inflate(layoutId, container, false);
		// Unlike the reset button, the email field is looked up only in the inflated view, not in
		// the activity.
		mEmailEditText = (EditText) view.findViewById(emailId);

		// The button may be missing from both the view and the activity; then no click listener is
		// attached.
		View resetPwdButton = findViewById(view, resetPwdId);
		if (resetPwdButton != null) {
			resetPwdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actionForgotPassword();
				}
			});
		}

		return view;
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	protected boolean isFormValidate() {
		// A blank email adds "Email" plus the blank text, and a non-blank one failing isEmail adds
		// "Email" plus the invalid text; each line starts with a newline. The method returns true
		// only when neither applies.
		boolean hasError = false;
		StringBuilder sb = new StringBuilder();
		String errorMessage;
		String email = mEmailEditText.getText().toString();

		if (TextUtils.isEmpty(email)) {
			sb.append("\nEmail "
					+ this.getResources().getString(R.string.dialog_blank_txt));
			hasError = true;
		} else {
			if (!ActivePassportUtils.isEmail(email)) {
				sb.append("\nEmail "
						+ this.getResources().getString(
								R.string.dialog_novalid_txt));
				hasError = true;
			}
		}

		if (hasError) {
			errorMessage = sb.toString();
			showErrorDialog(getContext(), errorMessage);
		}
		return !hasError;
	}
}

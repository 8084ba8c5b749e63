/*
 * Base sign-in screen. actionSignIn reads the email and password fields, checks them with the
 * subclass's isFormValidate, and calls one of two API sign-in methods chosen by a global flag,
 * with this fragment as the listener. The result callbacks post to mHandler, which hides the
 * loading indicator and either stores the session or shows an error, then publishes a SignInEvent.
 * Facebook login goes through the same listener, and activity results are forwarded to the API for
 * it. The nested Arguments builder packs view ids and the arguments of related screens into the
 * fragment's Bundle.
 */
package com.pelvivio.passport.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.android.volley.VolleyError;

/**
 * Implementing SignInListener lets this fragment receive the results of both the email and the
 * Facebook sign-in calls.
 */
public abstract class AbsSignInFragment extends AbsPassportFragment implements
		ActivePassportApi.SignInListener {
	private static final String LOGTAG = AbsSignInFragment.class
			.getSimpleName();
	public static final String TAG = LOGTAG;

	/**
	 * Keys for view ids that subclasses read through getResourceId; when the stored value is 0,
	 * the matching DEFAULT_* id below is used instead.
	 */
	protected static final String BUNDLE_EMAIL_EDIT_ID = "email_edit_text_res_id";
	protected static final String BUNDLE_PWD_EDIT_ID = "pwd_edit_text_res_id";
	protected static final String BUNDLE_SIGN_IN_BUTTON_ID = "sign_in_button_res_id";
	protected static final String BUNDLE_FB_SIGN_IN_BUTTON_ID = "facebook_sign_in_button_res_id";
	protected static final String BUNDLE_JOIN_BUTTON_ID = "join_button_res_id";
	protected static final String BUNDLE_FORGOT_PWD_BUTTON_ID = "forgot_pwd_button_res_id";
	protected static final String BUNDLE_PRIVACY_POLICY_ID = "privacy_policy_id";
	protected static final int DEFAULT_LAYOUT_ID = R.layout.signin_layout;
	protected static final int DEFAULT_EMAIL_ID = R.id.email_edtxt;
	protected static final int DEFAULT_PWD_ID = R.id.pwd_edtxt;
	protected static final int DEFAULT_SIGN_IN_BTN_ID = R.id.signin_button;
	protected static final int DEFAULT_FB_SIGN_IN_BTN_ID = R.id.facebook_signin_txtvw;
	protected static final int DEFAULT_JOIN_BTN_ID = R.id.join_txtview;
	protected static final int DEFAULT_FORGOT_PWD_BTN_ID = R.id.fgtpwd_txtvw;

	protected static final String BUNDLE_EMAIL_VALUE = "email_value";
	protected static final String BUNDLE_PASSWORD_VALUE = "password_value";

	protected EditText mEmailEditText;
	protected EditText mPwdEditText;

	/**
	 * Created on the thread running onCreate; the callbacks post to it so that UI work runs there,
	 * whatever thread the API calls back on.
	 */
	protected Handler mHandler;

	protected static final int DEFAULT_PRIVACY_POLICY_ID = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
	}

	/**
	 * Forwarding lets the API finish the Facebook login flow; it is skipped once onDestroy has
	 * nulled passportApi.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != passportApi) {
			passportApi.facebookActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The loading indicator appears before validation. It is hidden here if validation fails and
	 * by onSignedIn or onSignInFailed otherwise. Throws if the subclass has not assigned both edit
	 * texts.
	 */
	protected void actionSignIn() {
		showLoading(this
				.getString(R.string.dialog_sign_in_dialog_title));
		Log.d(LOGTAG, LOGTAG + " actionSignIn");
		if (!(mEmailEditText != null && mPwdEditText != null)) {
			throw new RuntimeException(
					"Null email edit text or password edit text in your sign in layout.");
		}
		closeKeyboard();
		if (isFormValidate()) {
			String email = mEmailEditText.getText().toString();
			String pwd = mPwdEditText.getText().toString();
			// The global flag picks between two API calls; both report back to this fragment as
			// the listener.
			if (ActivePassport.isNeedsUserInfo()) {
				passportApi.signInWithinUserInfo(getContext(), email, pwd, this);
			} else {
				passportApi.signIn(getContext(), email, pwd, this);
			}

		} else {
			hideLoading();
		}
	}

	@Override
	protected void closeKeyboard() {
		closeKeyboard(mEmailEditText);
		closeKeyboard(mPwdEditText);
	}

	@Override
	public void onSignedIn(final PassportSession session) {
		Log.d(LOGTAG, LOGTAG + " onSignedIn " + session);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				session.storeSession(getContext());
				publishEvent(PassportEvent.SignInEvent(session, null));
			}
		});
	}

	@Override
	public void onSignInFailed(final VolleyError error) {
		Log.e(LOGTAG, LOGTAG + "onSignInFailed", error);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				String errorMessage = getErrorMessage(error);
				showErrorDialog(getContext(), errorMessage);
				publishEvent(PassportEvent.SignInEvent(null, error));
			}
		});
	}

	/**
	 * Skips form validation; the loading indicator stays up until a sign-in callback hides it.
	 */
	protected void actionFacebookSignIn() {
		Log.d(LOGTAG, LOGTAG + " actionFacebookSignIn");
		closeKeyboard(mEmailEditText);
		closeKeyboard(mPwdEditText);
		showLoading(this.getString(R.string.dialog_sign_in_dialog_title));
		passportApi.facebookLogin(this, this);
	}

	protected abstract void actionForgotPassword();

	protected abstract void actionJoin();

	/**
	 * Any id not set stays 0 and so falls back to the subclass default when read through
	 * getResourceId.
	 */
	public static class Arguments extends AbsPassportFragment.Arguments {

		private int emailEditTextId;
		private int passwordEditTextId;
		private int signInButtonId;
		private int signInWithFbButtonId;
		private int joinButtonId;
		private int forgotPwdButtonId;
		private int privacyPolicyId;

		private AbsJoinFragment.Arguments joinArguments;
		private AbsForgotPwdFragment.Arguments forgotPwdArguments;
		private Arguments signInArguments;

		public Arguments(int layoutId) {
			super(layoutId);
		}

		public Arguments addJoinButton(int joinButtonId) {
			this.joinButtonId = joinButtonId;
			return this;
		}

		public Arguments addSignInWithFbButton(int signInWithFbButtonId) {
			this.signInWithFbButtonId = signInWithFbButtonId;
			return this;
		}

		public Arguments addEmailEditText(int editTextId) {
			this.emailEditTextId = editTextId;
			return this;
		}

		public Arguments addPasswordEditText(int editTextId) {
			this.passwordEditTextId = editTextId;
			return this;
		}

		public Arguments addSignInButton(int signInButtonId) {
			this.signInButtonId = signInButtonId;
			return this;
		}

		public Arguments addForgotPwdButton(int forgotPwdButtonId) {
			this.forgotPwdButtonId = forgotPwdButtonId;
			return this;
		}

		public Arguments addPrivacyPolicy(int privacyPolicyId) {
			this.privacyPolicyId = privacyPolicyId;
			return this;
		}

		public Arguments addJoinArguments(AbsJoinFragment.Arguments arguments) {
			this.joinArguments = arguments;
			return this;
		}

		public Arguments addForgotPwdArguments(
				AbsForgotPwdFragment.Arguments arguments) {
			this.forgotPwdArguments = arguments;
			return this;
		}

		/**
		 * Stores another sign-in Arguments, written under BUNDLE_SIGN_IN_ARGUMENTS so a later
		 * screen can rebuild this one.
		 */
		public Arguments addSelf(Arguments arguments) {
			this.signInArguments = arguments;
			return this;
		}

		/**
		 * INVALID_ID maps to DEFAULT_LAYOUT_ID. Every id is written even when it is 0, and nested
		 * arguments are written even when null.
		 */
		public Bundle get() {
			Bundle args = new Bundle();
			if (INVALID_ID == layoutId) {
				args.putInt(BUNDLE_LAYOUT_ID, DEFAULT_LAYOUT_ID);
			} else {
				args.putInt(BUNDLE_LAYOUT_ID, layoutId);
			}

			args.putInt(BUNDLE_EMAIL_EDIT_ID, emailEditTextId);

			args.putInt(BUNDLE_PWD_EDIT_ID, passwordEditTextId);

			args.putInt(BUNDLE_SIGN_IN_BUTTON_ID, signInButtonId);

			args.putInt(BUNDLE_FB_SIGN_IN_BUTTON_ID, signInWithFbButtonId);

			args.putInt(BUNDLE_JOIN_BUTTON_ID, joinButtonId);

			args.putInt(BUNDLE_FORGOT_PWD_BUTTON_ID, forgotPwdButtonId);

			args.putInt(BUNDLE_PRIVACY_POLICY_ID, privacyPolicyId);

			args.putSerializable(BUNDLE_FORGOT_PWD_ARGUMENTS,
					forgotPwdArguments);
			args.putSerializable(BUNDLE_JOIN_ARGUMENTS, joinArguments);
			args.putSerializable(BUNDLE_SIGN_IN_ARGUMENTS, signInArguments);
			return args;
		}
	}
}

/*
 * Drives a Facebook sign-in and exchanges the Facebook access token for a passport token. login()
 * and start() first check whether the current Facebook token is unexpired and already holds the
 * wanted permissions. If it does, the token goes straight to the server; otherwise the Facebook
 * login opens from the fragment. The login result comes back through onActivityResult into the
 * callback registered in the constructor, which reports an error, reruns the permission check, or
 * sends the token. Every outcome reaches the caller through the one TokenListener.
 */
package com.pelvivio.passport.groups;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.network.FacebookLoginRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.parameters.FacebookLoginParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class FacebookLoginGroup extends PassportGroup {

	private static final String TAG = "FacebookLoginGroup";
	/**
	 * Permissions every login asks for; the success callback also requires the current token to
	 * hold all of them before it sends the token.
	 */
	private static final List<String> BASIC_PERMISSIONS = new ArrayList<>(Arrays.asList("public_profile", "email"));
	/**
	 * Static, so a list set through setOptionalPermissions applies to later start calls on every
	 * instance; null means only the basic permissions are requested.
	 */
	private static List<String> optionalPermissions = null;
	CallbackManager callbackManager;

	private TokenRequest.TokenListener mListener;
	private Fragment mFragment;

	public FacebookLoginGroup(Fragment fragment, TokenRequest.TokenListener listener){
		super(fragment.getActivity());
		mListener = listener;
		mFragment = fragment;

		callbackManager = CallbackManager.Factory.create();

		// The callback is registered on the shared LoginManager, but results only reach it when
		// the host forwards them through onActivityResult.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// A declined email permission ends the flow with a "decline_email" error
						// instead of asking again.
						if (loginResult.getRecentlyDeniedPermissions().contains("email")) {
							mListener.onErrorResponse(new PassportError("decline_email", null));
						} else
						// check if exist other permissions need to verify
						if (loginResult.getAccessToken().isExpired() ||
								!isSubset(BASIC_PERMISSIONS, AccessToken.getCurrentAccessToken().getPermissions())) {
							// An expired token or a missing basic permission reruns the permission
							// check, which opens the Facebook login again.
							start();
						} else {
							startFacebookRequest(loginResult.getAccessToken());
						}
					}

					@Override
					public void onCancel() {
						mListener.onErrorResponse(new PassportError("cancel", null));
					}

					@Override
					public void onError(FacebookException exception) {
						if(mFragment != null){
							mListener.onErrorResponse(
									new VolleyError(mFragment.getString(R.string.passport_error_facebook_cannot_login), exception));
						}else{
							mListener.onErrorResponse(new VolleyError("Facebook error! Can not login", exception));
						}
					}
				});
	}


	public static void setOptionalPermissions(List<String> permissions){
		optionalPermissions = permissions;
	}

	// =========================================
    //		FLOW
	// =========================================

	public void login(){
		// The flag is true only when no optional permissions are set, so optional permissions are
		// added whenever they exist.
		start(optionalPermissions == null);
	}

	// === START ====================================================
	public void start(){
		start(optionalPermissions == null);
	}

	private void start(boolean ignoreOptionalPermission) {
		List<String> permissions = new ArrayList<>(BASIC_PERMISSIONS);
		if(!ignoreOptionalPermission && optionalPermissions != null){
			// add permissions to requested permissions
			permissions.addAll(optionalPermissions);
		}
		// if oAuth_token exist go to next step - else verify permission
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired() &&
				isSubset(permissions, AccessToken.getCurrentAccessToken().getPermissions())) {
			startFacebookRequest(AccessToken.getCurrentAccessToken());
		} else {
			LoginManager.getInstance().logInWithReadPermissions(mFragment, permissions);
		}
	}

	/**
	 * Sends the Facebook token string to the server through FacebookLoginRequest; the server's
	 * success or error goes to mListener.
	 */
	private void startFacebookRequest(AccessToken accessToken){
		PassportParameters parameters = FacebookLoginParametersFactory.createTokenFactory()
				.setFbat(accessToken.getToken())
				.build();

		ActivePassport.getQueue().add(
				new FacebookLoginRequest(parameters, accessToken.getToken(), mListener)
		);
	}

	// NEED to be include in fragments or activities for collect response and call it on fragment !!!
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Returns true when every element of subset is in superset. A null or empty superset contains
	 * only a null or empty subset. For example, subset [public_profile, email] against granted
	 * {public_profile} finds email missing and returns false.
	 */
	public static <T> boolean isSubset(Collection<T> subset, Collection<T> superset) {
		if (superset == null || superset.size() == 0) {
			// nothing is contained in (nothing)
			return (subset == null || subset.size() == 0);
		}
		// Copying into a hash set makes each membership check constant time instead of a scan of
		// the superset.
		HashSet<T> hash = new HashSet<>(superset);
		for (T e : subset) {
			if (!hash.contains(e)) { return false; }
		}
		return true;
	}

}

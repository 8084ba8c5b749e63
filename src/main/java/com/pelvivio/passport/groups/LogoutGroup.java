/*
 * Logs the user out by queuing a logout request as soon as a group is constructed. On success it
 * clears the cached session and then notifies whichever listeners are set. On failure it passes
 * the error on and leaves the cache alone. Both outcomes are dropped once cancel() has set the
 * canceled flag.
 */
package com.pelvivio.passport.groups;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.network.LogoutRequest;
import com.pelvivio.passport.network.parameters.LogoutParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.android.volley.VolleyError;

public class LogoutGroup extends PassportGroup {

	private static final String TAG = "LogoutGroup";
	private ActivePassport.PassportListener ppListener;
	private ActivePassport.PassportEventListener eventListener;

	/**
	 * Field initializers run before any constructor body, so this listener already exists when the
	 * constructors hand it to the LogoutRequest.
	 */
	private LogoutRequest.LogoutListener logoutListener = new LogoutRequest.LogoutListener() {
		@Override
		public void onSuccessResponse(String response) {
			if (!canceled) {
				Log.d(TAG, "log out response = " + response);
				// The session is cleared before the listeners are called, so they already see the
				// logged-out state.
				PassportSession.clearSessionFromCache(context);

				if(ppListener != null){
					ppListener.onFinishedLogout();
				}

				if(eventListener != null){
					eventListener.onPassportEvent(PassportEvent.LogoutEvent(null));
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (!canceled) {
				if(ppListener != null){
					ppListener.onErrorResponse(error);
				}

				if(eventListener != null){
					eventListener.onPassportEvent(PassportEvent.LogoutEvent(error));
				}
			}
		}
	};

	@Deprecated
	public LogoutGroup(Activity activity) {
		super(activity);
		try {
			// The activity itself must be the listener; a failed cast is rethrown with a message
			// naming the activity.
			ppListener = (ActivePassport.PassportListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement PassportListener");
		}
		PassportParameters parameters = LogoutParametersFactory.createACFactory()
				.build();

		request = new LogoutRequest(parameters, logoutListener);
		ActivePassport.getQueue().add(request);
	}

	@Deprecated
	public LogoutGroup(Context appContext, ActivePassport.PassportListener ppListener) {
		super(appContext);
		this.ppListener = ppListener;
		PassportParameters parameters = LogoutParametersFactory.createACFactory()
				.build();

		request = new LogoutRequest(parameters, logoutListener);
		ActivePassport.getQueue().add(request);
	}

	/**
	 * Only eventListener is set here; ppListener stays null and the null checks skip it.
	 */
	public LogoutGroup(Context context, ActivePassport.PassportEventListener eventListener){
		super(context);
		this.eventListener = eventListener;

		PassportParameters parameters = LogoutParametersFactory.createACFactory()
				.build();

		request = new LogoutRequest(parameters, logoutListener);
		ActivePassport.getQueue().add(request);

	}

}

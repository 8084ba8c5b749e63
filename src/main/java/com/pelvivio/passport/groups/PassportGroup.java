/*
 * Base for the request groups: keeps the context, the request currently in flight, and a canceled
 * flag their listeners check before reporting.
 */
package com.pelvivio.passport.groups;

import android.content.Context;

import com.pelvivio.passport.network.PassportRequest;

public class PassportGroup {

	protected Context context;
	protected PassportRequest request;
	protected boolean canceled;

	public PassportGroup(Context appContext) {
		context = appContext;
		canceled = false;
	}

	public void cancel() {
		if (request != null) {
			request.cancel();
		}
		canceled = true;
	}

}

package com.pelvivio.passport.server;

import android.content.Context;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to process passport server error.
 *
 */
public class PassportError extends VolleyError {

	public static final String ERROR_DATEISINVALID = "DATE_IS_INVALID";
	public static final String ERROR_EMAIL_NOT_FOUND = "EMAIL_ADDRESS_NOT_FOUND";
    public static final String ERROR_FB_EMAIL_CANNOT_BE_EMPTY = "EMAIL_CANNOT_BE_EMPTY";
	public static final String ERROR_AUTHCODE_NOT_FOUND = "ERROR_AUTHCODE_NOT_FOUND";
	
	// server error messages
	public static final String ERROR_LOGIN = "Login";

	// pseudo error
	public static final String ERROR_CANCEL = "cancel";
	public static final String ERROR_DECLINE_EMAIL_PERMISSION = "decline_email";


	private String errorCode;
	private String errorDescription;
	private int errorDescriptionRes;

	/**
	 * @throws JSONException
	 *            Creates a new PassportError, which extends VolleyError. The server error code will be
	 *            stored and the message generated from the json payload.
	 * 
	 * @param errorPayload
	 *            JSONObject with error+error_description fields
	 */

	public PassportError(JSONObject errorPayload) throws JSONException {
		// The payload constructor leaves errorDescriptionRes at 0, so getErrorDescription returns
		// the payload text. A missing "error" or "error_description" key leaves that field null.
		super();
		if (errorPayload.has("error"))
			errorCode = errorPayload.getString("error");
		if (errorPayload.has("error_description"))
			errorDescription = errorPayload.getString("error_description");
	}

	public PassportError(ServerResponseParser errorPayload) {
		this(errorPayload.getError(), errorPayload.getError_description());
	}

	/**
	 * Creates a new PassportError, which extends VolleyError, with the given server error code and
	 * description.
	 * 
	 * @param errorCode
	 *            server error code
	 * @param errorDescription
	 *            error description
	 */
	public PassportError(String errorCode, String errorDescription) {
		super();
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
		// Any non-positive resource id marks "no resource", so the plain description is used.
		errorDescriptionRes = -1;
	}

	public PassportError(String errorCode, int errorDescriptionRes) {
		super();
		this.errorCode = errorCode;
		errorDescription = null;
		this.errorDescriptionRes = errorDescriptionRes;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * A resource id is used only when a context is given and the id is positive. Otherwise the
	 * plain description is returned, which is always null for a PassportError built from a
	 * resource id.
	 */
	public String getErrorDescription(Context context) {
		return (context != null && errorDescriptionRes > 0) ? context.getString(errorDescriptionRes)
		        : errorDescription;
	}

	@Override
	public String toString() {
		// Only the plain description is printed, so resource-based errors show null here.
		return super.toString() + " : server_error_code = " + errorCode + ", error_description = " + errorDescription;
	}

}

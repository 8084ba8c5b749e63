/*
 * Reads a Passport server JSON reply into fields, taking each key only when it is present, so
 * absent keys leave strings null and success false. Callers then query the success flag, the error
 * code and description, and the pending-account flag and key. The PassportError constructor that
 * takes this parser uses its error and description getters.
 */
package com.pelvivio.passport.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for Passport server responses.
 */
public class ServerResponseParser {
        private boolean success;
        private String error;
        private String error_description;
        private String account_pending;
        private String pendingKey;

        public ServerResponseParser(JSONObject response) throws JSONException {
                // A null response leaves every field at its default: success false and all strings
                // null.
                if (response != null) {
	                if (response.has("success"))
	                	success = response.getString("success").equals("true");
	                if (response.has("error"))
	                    error = response.getString("error");
	                if (response.has("error_description"))
	                        error_description = response.getString("error_description");
	                if (response.has("account_pending"))
	                        account_pending = response.getString("account_pending");
	                if (response.has("pendingKey"))
	                        pendingKey = response.getString("pendingKey");
                }
        }

        public String getError_description() {
                return error_description;
        }

        public String getError() {
                return error;
        }

        public boolean isSuccess() {
    		return success;
    	}

        public boolean isAccontPending() {
                // Null-safe check: a missing key or any string other than exactly "true" reports
                // not pending.
                return (account_pending != null && account_pending.equals("true"));
        }

        public String getAccount_pending() {
                return account_pending;
        }

        public String getPendingKey() {
                return pendingKey;
        }
}

/*
 * Jackson bean for the logged-in-user answer; unknown keys are ignored at both levels, and absent
 * keys leave success false and the objects null.
 */
package com.pelvivio.passport.network.results;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelvivio.passport.data.MobileUser;

/**
 * Answer of getLoggedInUser: {"success", "results": {"mobileUser"}, "errorString"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileUserResults {
    private boolean success;
    private Results results;
    private String errorString;

    public boolean isSuccess() {
        return success;
    }

    public Results getResults() {
        return results;
    }

    public String getErrorString() {
        return errorString;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Results {
        /**
         * Null when the results object has no mobileUser key.
         */
        private MobileUser mobileUser;

        public MobileUser getMobileUser() {
            return mobileUser;
        }
    }
}

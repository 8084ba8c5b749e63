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

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Results {
        private MobileUser mobileUser;

        public MobileUser getMobileUser() {
            return mobileUser;
        }

        public void setMobileUser(MobileUser mobileUser) {
            this.mobileUser = mobileUser;
        }
    }
}

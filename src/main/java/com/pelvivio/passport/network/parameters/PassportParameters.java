/*
 * Holds an ordered list of name/value pairs, stored as given, and renders it as a form-encoded
 * query string.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class PassportParameters {

    protected ArrayList<NameValuePair> list;

    public PassportParameters(ArrayList<NameValuePair> paramsLst) {
        this.list = paramsLst;
    }

    /**
     * Encodes the pairs as UTF-8 in list order, so [("a","x y"),("b","1")] gives "a=x+y&b=1".
     */
    public String getUrl() {
        return URLEncodedUtils.format(list, "utf-8");
    }

    /**
     * Returns the value of the first pair whose name matches the key, or null when no pair
     * matches.
     */
    protected String getValue(String key) {
        String value = null;
        for (NameValuePair nvp : list) {
            if (nvp.getName().equals(key)) {
                value = nvp.getValue();
                break;
            }
        }
        return value;
    }
}

package com.pelvivio.endurance.spectatorapp.model.xtify;

/**
 * Plain blocking HTTP GET for the rich message pages (the Xtify SDK's helper); call it off the main
 * thread.
 */
public class HttpHelper extends com.xtify.sdk.util.HttpHelper {
}

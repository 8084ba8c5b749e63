// Stand-in for the Xtify SDK's MetricAction (com.xtify.sdk.metrics): the user actions the SDK counts.
package com.xtify.sdk.metrics;

public enum MetricAction {
    NOTIF_DISP,
    NOTIF_RICH_ACTION,
    RN_INBOX_CLICKED
}

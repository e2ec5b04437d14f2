package com.evtelin.sdk.events;

/**
 * The app's own identifiers, handed to EventTracker.Builder and sent with every event.
 */
public interface AppInfo {
    String pubId();

    String subId();

    String placement();

    String productId();

    /**
     * Sent twice, as both the appname and src query parameters.
     */
    String appName();

    String advertisingId();
}

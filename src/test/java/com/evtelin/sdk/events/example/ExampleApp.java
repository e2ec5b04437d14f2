/*
 * Builds one tracker in onCreate with fixed identifiers aimed at a server on localhost port 8080.
 * It then sends an app_open event, followed by a purchase event whose item and price go out as
 * extra query parameters.
 */
package com.evtelin.sdk.events.example;

import android.app.Application;

import com.evtelin.sdk.events.AppInfo;
import com.evtelin.sdk.events.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * An app that uses the SDK: it sends app_open and purchase events to the local stand-in server.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EventTracker tracker = new EventTracker.Builder(this, new AppInfo() {
            public String pubId() { return "examplePub"; }
            public String subId() { return "exampleSub"; }
            public String placement() { return "launcher"; }
            public String productId() { return "example"; }
            public String appName() { return "ExampleApp"; }
            public String advertisingId() { return "example-adv-id"; }
        }).eventUrl("http://localhost:8080/app/launcher/event").build();

        tracker.track("app_open");
        // Keys given here join the default parameters and, where a name matches, replace them.
        Map<String, String> params = new HashMap<>();
        params.put("item", "coins_100");
        params.put("price", "0.99");
        tracker.trackWithParams("purchase", params);
    }
}

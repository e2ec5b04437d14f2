/*
 * Robolectric tests that build an EventTracker aimed at a MockWebServer, trigger events, and then
 * check the GET requests the server recorded: their path, their query parameters, the identifiers
 * kept in SharedPreferences, and the day-based retention events. setUp makes RxJava io work run on
 * the test thread, so each request has already been recorded when track returns. The helpers sent
 * and events then read those requests back. tearDown undoes the scheduler change and stops the
 * server.
 */
package com.evtelin.sdk.events;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    private final AppInfo appInfo = new AppInfo() {
        public String pubId() { return "pub1"; }
        public String subId() { return "sub1"; }
        public String placement() { return "home"; }
        public String productId() { return "prod1"; }
        public String appName() { return "demo"; }
        public String advertisingId() { return "adv1"; }
    };

    @Before
    public void setUp() throws Exception {
        // Work put on the io scheduler now runs at once on the calling thread; without this,
        // sent() could drain the queue before any request arrived.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the default schedulers so the trampoline override doesn't leak into other tests
        // that run in the same JVM.
        RxJavaPlugins.reset();
        server.shutdown();
    }

    private EventTracker tracker() {
        // A new tracker on each call, aimed at the mock server's /event path, which
        // trackSendsEventWithAppAndDeviceParameters checks as the encoded path.
        return new EventTracker.Builder(application, appInfo).eventUrl(server.url("/event").toString()).build();
    }

    private List<HttpUrl> sent() throws InterruptedException {
        List<HttpUrl> urls = new ArrayList<>();
        RecordedRequest request;
        // A zero timeout returns null as soon as the queue is empty, so this reads only requests
        // already made and removes them, and the next call starts empty.
        while ((request = server.takeRequest(0, TimeUnit.SECONDS)) != null) {
            assertEquals("GET", request.getMethod());
            // A closed response frees its connection for the next event.
            assertEquals(urls.size(), request.getSequenceNumber());
            urls.add(request.getRequestUrl());
        }
        return urls;
    }

    private List<String> events() throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (HttpUrl url : sent()) {
            // Null where a request had no event parameter.
            names.add(url.queryParameter("event"));
        }
        return names;
    }

    @Test
    public void trackSendsEventWithAppAndDeviceParameters() throws Exception {
        ShadowBuild.setModel("Pixel 7");
        tracker().track("app_open");

        List<HttpUrl> urls = sent();
        assertEquals(1, urls.size());
        HttpUrl url = urls.get(0);
        assertEquals("/event", url.encodedPath());
        assertEquals("app_open", url.queryParameter("event"));
        assertEquals("pub1", url.queryParameter("pubid"));
        assertEquals("sub1", url.queryParameter("subid"));
        assertEquals("home", url.queryParameter("placement"));
        assertEquals("prod1", url.queryParameter("productid"));
        assertEquals("demo", url.queryParameter("appname"));
        assertEquals("demo", url.queryParameter("src"));
        assertEquals("adv1", url.queryParameter("advId"));
        // Only the shape is checked: 32 lowercase hex characters, because the value is generated
        // per install.
        assertTrue(url.queryParameter("uuid").matches("[0-9a-f]{32}"));
        SimpleDateFormat today = new SimpleDateFormat("yyyyMMdd", Locale.US);
        today.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Expects the date in UTC formatted as yyyyMMdd, so the test could fail if it runs across
        // midnight UTC.
        assertEquals(today.format(new Date()), url.queryParameter("userclass"));
        assertEquals("35", url.queryParameter("OS_API_Level"));
        assertEquals("Pixel 7", url.queryParameter("deviceModel"));
        assertEquals(Integer.toString(application.getResources().getDisplayMetrics().heightPixels),
                url.queryParameter("screenHeight"));
        assertEquals(Integer.toString(application.getResources().getDisplayMetrics().widthPixels),
                url.queryParameter("screenWidth"));
        // Only presence is checked, since the address depends on the interfaces of the machine
        // running the test.
        assertNotNull(url.queryParameter("remoteIp"));
    }

    @Test
    public void trackWithParamsAddsAndOverridesParameters() throws Exception {
        Map<String, String> params = new HashMap<>();
        // This key also comes from AppInfo, so sending it checks that a caller's value replaces
        // the default, while level checks that new keys are added.
        params.put("pubid", "pub2");
        params.put("level", "3");
        tracker().trackWithParams("level_up", params);

        HttpUrl url = sent().get(0);
        assertEquals("level_up", url.queryParameter("event"));
        assertEquals("pub2", url.queryParameter("pubid"));
        assertEquals("3", url.queryParameter("level"));
        // An untouched default stays, so the two sets of parameters are merged, not swapped.
        assertEquals("sub1", url.queryParameter("subid"));
    }

    @Test
    public void deviceParamsAreStoredOnce() {
        String uuid = new DeviceInfo(application).getParams().get("uuid");

        // The generated uuid must be written to rm_tracking_prefs under "uuid", and a second
        // DeviceInfo must read it back rather than make a new one.
        assertEquals(uuid, application.getSharedPreferences("rm_tracking_prefs", Context.MODE_PRIVATE)
                .getString("uuid", null));
        assertEquals(uuid, new DeviceInfo(application).getParams().get("uuid"));
    }

    @Test
    public void legacyIdentifiersAreSentWithoutOverwritingStoredOnes() throws Exception {
        // Legacy values sit in the default preferences under key_ names; commit() writes them at
        // once, before the tracker reads.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("key_uuid", "legacyuuid").putString("key_userclass", "20200101").commit();
        application.getSharedPreferences("rm_tracking_prefs", Context.MODE_PRIVATE).edit()
                .putString("key_uuid", "storeduuid").commit();

        tracker().track("app_open");

        HttpUrl url = sent().get(0);
        // The key_uuid in rm_tracking_prefs wins over the legacy one, but userclass, which has no
        // stored value there, comes from the legacy entry.
        assertEquals("storeduuid", url.queryParameter("uuid"));
        assertEquals("20200101", url.queryParameter("userclass"));
    }

    @Test
    public void retentionEventsFireOnceOnTheirDay() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        long day = TimeUnit.DAYS.toMillis(1);
        // The install time is now minus the offset: 0 and a future install (-day) fire nothing,
        // while, for example, day + 1000 ms is just past one day and gives day_1_retention.
        long[] offsets = {0, -day, day + 1000, 7 * day + 1000, 30 * day + 1000};
        String[] expected = {null, null, "day_1_retention", "day_7_retention", "day_30_retention"};
        for (int i = 0; i < offsets.length; i++) {
            // Clearing the default preferences first stops anything stored there in one case from
            // carrying over into the next.
            prefs.edit().clear().putLong("pref_install_timestamp", System.currentTimeMillis() - offsets[i]).commit();
            EventTracker tracker = tracker();
            tracker.track("app_open");
            tracker.track("app_open");

            List<String> events = events();
            // Two app_open calls but at most one retention event, so a day event gives 3 requests
            // and none gives 2; for the null cases, frequency counts requests with no event
            // parameter, which must be none.
            assertEquals(expected[i] == null ? 0 : 1, Collections.frequency(events, expected[i]));
            assertEquals(expected[i] == null ? 2 : 3, events.size());
        }
    }

    @Test
    public void failedSendIsLoggedNotThrown() throws Exception {
        EventTracker tracker = tracker();
        // The server stops after the tracker has its URL, so the send fails to connect.
        server.shutdown();

        tracker.track("app_open");

        boolean logged = false;
        // The send failure must reach Logger's Throwable overload, which logs under the "Logger"
        // tag, and must not come out of track as an exception.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logger")) {
            logged |= item.throwable instanceof IOException;
        }
        assertTrue(logged);
    }
}

/*
 * Sends named analytics events as HTTP GET requests whose query string merges stored device
 * parameters, app identity values and caller-supplied extras. trackWithParams runs sendEvent on an
 * RxJava io thread. sendEvent builds the map, lets RetentionTracker fire its own milestone event
 * through this same tracker, and then hands the map to execute. Instances come only from Builder,
 * which supplies default URLs and builds an OkHttpClient when none is given.
 */
package com.evtelin.sdk.events;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.evtelin.sdk.events.network.RequestInterceptor;
import app.logging.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

public class EventTracker {

    private final String eventUrl;
    private final String backupUrl;
    private final Context context;
    private final AppInfo appInfo;
    private final OkHttpClient client;
    private final DeviceInfo deviceInfo;
    private final RetentionTracker retentionTracker;

    private EventTracker(Context context, AppInfo appInfo,
                    OkHttpClient client, String eventUrl, String backupUrl) {
        this.context = context;
        this.appInfo = appInfo;
        this.client = client;
        this.eventUrl = eventUrl;
        this.backupUrl = backupUrl;
        this.deviceInfo = new DeviceInfo(context);
        this.retentionTracker = new RetentionTracker(context);
    }

    /**
     * Runs after getParams, so these keys replace any same-named device entries.
     */
    private void addAppParams(Map<String, String> params) {
        params.put("pubid", appInfo.pubId());
        params.put("subid", appInfo.subId());
        params.put("placement", appInfo.placement());
        params.put("productid", appInfo.productId());
        params.put("appname", appInfo.appName());
        params.put("src", appInfo.appName());
        params.put("advId", appInfo.advertisingId());
    }

    private Response sendEvent(String eventName, Map<String, String> params) throws IOException {
        // getParams returns a new map on each call, so adding to it leaves the stored preferences
        // untouched.
        Map<String, String> map = deviceInfo.getParams();
        map.put("event", eventName);
        addAppParams(map);
        // custom parameters - can overwrite default parameters and app parameters
        if (params != null) {
            map.putAll(params);
        }
        // Runs before this event's request. A milestone fired here calls track, which sends its
        // own request on another io thread. Because the milestone flag is committed before firing,
        // that nested sendEvent finds it set and does not fire again.
        retentionTracker.trackRetention(this);
        return execute(eventUrl, map);
    }

    // Perform HTTP GET request
    private Response execute(String eventUrl, Map<String, String> params) throws IOException {
        // appendQueryParameter percent-encodes each key and value, so map values are stored
        // unencoded.
        Uri.Builder uriBuilder = Uri.parse(eventUrl).buildUpon();
        for (String key : params.keySet()) {
            uriBuilder.appendQueryParameter(key, params.get(key));
        }
        Uri uri = uriBuilder.build();
        Request request = new Request.Builder()
                .url(uri.toString())
                .build();
        // OkHttp's execute throws only on transport failures. An HTTP error status still returns a
        // Response, which the subscriber simply closes.
        Call call = client.newCall(request);
        // The response is returned open. The subscriber closes it.
        return call.execute();
    }

    public void track(final String eventName) {
        trackWithParams(eventName, null);
    }

    public void trackWithParams(final String eventName, final Map<String, String> params) {
        // Fire and forget: the returned Disposable is dropped, the callable runs on
        // Schedulers.io(), a successful response is closed to free its connection, and any
        // exception from building or sending is logged, not rethrown.
        Observable.fromCallable(new Callable<Response>() {
                    @Override
                    public Response call() throws IOException {
                        return sendEvent(eventName, params);
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) {
                        response.close();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.log(throwable);
                    }
                });
    }

    public static class Builder {
        private String eventUrl;
        private String backupUrl;
        private Context context;
        private AppInfo appInfo;
        private OkHttpClient client;
        private Interceptor interceptor;

        public Builder(Application application, AppInfo appInfo) {
            // This default interceptor matters only when no client is supplied; see build.
            this.interceptor = new RequestInterceptor();
            this.eventUrl = "https://events.tracker.example/app/launcher/event";
            this.backupUrl = "https://events.tracker.example/app/launcher/event";
            this.context = application.getApplicationContext();
            this.appInfo = appInfo;
        }

        public Builder eventUrl(String eventUrl) {
            this.eventUrl = eventUrl;
            return this;
        }

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder interceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public EventTracker build() {
            // A client passed through client() is used as is, so this builder's interceptor is
            // then not added.
            if (this.client == null) {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                if (this.interceptor != null) {
                    clientBuilder.addInterceptor(this.interceptor);
                }
                this.client = clientBuilder.build();
            }
            return new EventTracker(context, appInfo, client, eventUrl, backupUrl);
        }
    }
}

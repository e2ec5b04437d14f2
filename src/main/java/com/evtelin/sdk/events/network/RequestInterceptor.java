package com.evtelin.sdk.events.network;

import app.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Logs each outgoing request's URL and the response's code, and passes the request on unchanged.
 */
public class RequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger.log("Sending %s", request.url());
        // proceed throws IOException when the request fails, so a failed request never reaches the
        // response log line.
        Response response = chain.proceed(request);
        Logger.log("Response %d for %s", response.code(), request.url());
        return response;
    }
}

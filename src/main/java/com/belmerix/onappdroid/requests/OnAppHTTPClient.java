/*
 * Builds a fresh OkHttpClient on each call that shares the default connection pool, waits up to 60
 * seconds to connect and to read, and caches responses in the app's cache directory.
 */
package com.belmerix.onappdroid.requests;

import android.content.Context;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.HttpResponseCache;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class OnAppHTTPClient {
    public static final int ONAPP_READ_TIMEOUT = 60; //seconds
    public static final int ONAPP_CONNECT_TIMEOUT = 60; //seconds

    public static OkHttpClient getHTTPClient(Context c) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectionPool(ConnectionPool.getDefault());

        client.setConnectTimeout(ONAPP_CONNECT_TIMEOUT * 1000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(ONAPP_READ_TIMEOUT * 1000, TimeUnit.MILLISECONDS);

        try {
            // The 1048576-byte limit is a 1 MiB cap. If the cache cannot be created, the client is
            // still returned, just without caching.
            client.setResponseCache(new HttpResponseCache(c.getCacheDir(), 1048576));
        } catch (Exception e) {
            // Not critical - proceed
        }

        return client;
    }
}

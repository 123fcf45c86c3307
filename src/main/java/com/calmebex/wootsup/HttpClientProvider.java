/*
 * Lazily builds one shared OkHttp client with a 50 MiB response cache in the app cache directory,
 * 20-second connect and read timeouts, and an interceptor that re-sends unsuccessful requests. On
 * that first call it also installs a Picasso singleton that downloads through the same client, so
 * image loads share the cache and the retry rule. Later calls return the stored client, and their
 * context is not used.
 */
package com.calmebex.wootsup;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import logging.debug.AppLog;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class HttpClientProvider {

    private static OkHttpClient client;

    /**
     * The first caller's context fixes the cache directory, and the Picasso singleton is installed
     * only on that call, because the block runs only while client is null.
     */
    static OkHttpClient getClient(Context context) {
        if (client == null) {
            File httpCacheDirectory = new File(context.getCacheDir(), "HttpResponseCache");
            Cache cache = new Cache(httpCacheDirectory, 50L * 1024L * 1024L); // 50MiB
            client = new OkHttpClient.Builder()
                    .connectTimeout(20L, TimeUnit.SECONDS)
                    .readTimeout(20L, TimeUnit.SECONDS)
                    .cache(cache)
                    .addInterceptor(
                            new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    Request request = chain.request();

                                    Response response = chain.proceed(request);
                                    int tryCount = 0;
                                    // isSuccessful means a 2xx code, so any other status is
                                    // retried; tryCount goes 0, 1, 2, giving at most 3 retries and
                                    // 4 attempts in all. The last response is returned even if it
                                    // still failed, and an IOException from proceed is thrown, not
                                    // retried.
                                    while (!response.isSuccessful() && tryCount < 3) {
                                        AppLog.debug("Request is not successful - " + tryCount);
                                        tryCount++;
                                        // Each discarded response is closed before the next
                                        // proceed so its body and connection are released; only
                                        // the returned response stays open for the caller.
                                        response.close();
                                        response = chain.proceed(request); // retry
                                    }
                                    return response;
                                }
                            }
                    )
                    .build();

            Picasso.Builder builder = new Picasso.Builder(context);
            builder.downloader(new com.jakewharton.picasso.OkHttp3Downloader(client));
            Picasso.setSingletonInstance(builder.build());
        }
        return client;
    }

}

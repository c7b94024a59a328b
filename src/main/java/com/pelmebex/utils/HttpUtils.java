package com.pelmebex.utils;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The one OkHttp client the app talks to its services with.
 * <p>
 * Setting: when the Java system property {@value #API_BASE_PROPERTY} holds a base address such as
 * "http://127.0.0.1:8085", every request made through this class goes to that scheme, host and
 * port instead, with its own path and query kept. When it is unset the code's own addresses stand.
 */
public class HttpUtils {

    public static final String API_BASE_PROPERTY = "pelmebex.api.base";

    private static OkHttpClient okHttpClient;

    /**
     * Returns the shared client, built on first use.
     */
    public static synchronized OkHttpClient initOkHttpClient(Context context) {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            HttpUrl url = withApiBase(request.url());
                            if (url != request.url()) {
                                request = request.newBuilder().url(url).build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Synchronous GET of a JSON array. Returns null when the server answers with an error code
     * or an empty body.
     */
    public static JSONArray getJSONArrayFromURL(String url) throws IOException, JSONException {
        Request request = new Request.Builder().url(url).get().build();
        Response response = initOkHttpClient(null).newCall(request).execute();
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            String text = body.string();
            if (text.trim().isEmpty()) {
                return null;
            }
            return new JSONArray(text);
        } finally {
            response.close();
        }
    }

    /**
     * The url with scheme, host and port taken from the {@value #API_BASE_PROPERTY} property, or
     * the url itself when the property is unset.
     */
    private static HttpUrl withApiBase(HttpUrl url) {
        String base = System.getProperty(API_BASE_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        HttpUrl baseUrl = HttpUrl.parse(base);
        if (baseUrl == null) {
            return url;
        }
        return url.newBuilder()
                .scheme(baseUrl.scheme())
                .host(baseUrl.host())
                .port(baseUrl.port())
                .build();
    }
}

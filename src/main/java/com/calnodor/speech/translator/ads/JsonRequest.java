/*
 * Sends one asynchronous HTTP request described by a RequestConfig and passes the outcome to its
 * onResult. Callers construct it, call configure to set the config and pick a client by
 * shouldCache, optionally call setParams, then call send. send goes through enqueue to
 * buildRequest and hands the request to OkHttp. The response is read on OkHttp's worker thread:
 * 2xx and 302 count as success, with header-only results for requests named GDRequestHelper and
 * manual gzip decoding when the header is still present.
 */
package com.calnodor.speech.translator.ads;

import android.content.Context;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class JsonRequest {
    /**
     * Used as the content type of every POST body.
     */
    public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private final String TAG = "JsonRequest";
    /**
     * Every entry is sent as an HTTP header, not as a query or body parameter, for both GET and
     * POST.
     */
    private HashMap<String, String> params;
    private OkHttpClient client;
    private RequestConfig callback = null;
    private String requestName = null;
    private final Context context;

    public JsonRequest(Context context) {
        this.context = context;
    }

    /**
     * callback must not be null, since shouldCache is called on it right away. The choice decides
     * whether redirects are followed: the cached client follows them and the default client does
     * not.
     */
    public void configure(RequestConfig callback, String requestName) {
        this.callback = callback;
        this.requestName = requestName;

        if (!this.callback.shouldCache()) {
            client = CommonUtils.getDefaultClient();
        } else {
            client = CommonUtils.getCachedClient();
        }
    }

    /**
     * Returns at once. The result arrives later through onResult on an OkHttp thread.
     */
    public void send() {
        enqueue();
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public interface RequestConfig {
        enum HttpMethod {
            GET,
            POST,
        }

        HttpMethod getHttpMethod();

        String getUrl();

        String getBody();

        /**
         * On success, error is null. On failure, ok is false and responseAsString is null.
         * response is null for transport errors and exceptions, and set for non-2xx status codes.
         */
        void onResult(Response response, String responseAsString, boolean ok, String error);

        boolean shouldCache();
    }


    /**
     * The GET branch never calls getBody, and any method other than GET is sent as POST.
     */
    public Request buildRequest(String baseUrl) {
        Request.Builder builder = new Request.Builder();
        if (callback.getHttpMethod() == RequestConfig.HttpMethod.GET) {
            builder.url(baseUrl).tag(requestName);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    builder.addHeader(key, value);
                }

            }
        } else {
            // getBody is sent as it is, as UTF-8 JSON.
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, callback.getBody());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    builder.addHeader(key, value);
                }
            }
            builder.url(baseUrl)
                    .tag(requestName)
                    .post(requestBody);
        }
        return builder.build();
    }

    /**
     * A send() before configure() does nothing. On failure, onResult gets the error text.
     */
    private void enqueue() {
        if (callback == null) return;

        String url = callback.getUrl();
        // The callback gets an error instead of the request failing later inside OkHttp.
        if (url == null) {
            callback.onResult(null, null, false, "error: url is null");
            return;
        }

        Request request = buildRequest(url);
        // Both callbacks run on an OkHttp background thread, so onResult must not touch views
        // directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    callback.onResult(null, null, false, e.toString());
                } catch (Exception ex) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                    callback.onResult(null, null, false, e.toString());
                }
            }

            @Override
            public void onResponse(Call call, final Response response) {
                Log.d(TAG, "response.code() = " + response.code());
                try {
                    // 302 is accepted because the non-caching client does not follow redirects.
                    // Other 3xx codes, such as 301, are reported as errors.
                    if (response.code() >= 200 && response.code() < 300 || response.code() == 302) {
                        Log.d(TAG, "[okhttp.success] " + requestName + ":" + response.code());
                        Headers headers = response.headers();
                        String result = "";
                        // For requests named GDRequestHelper the body is not read. A 302 yields
                        // its Location value, and a 200 yields the first Set-Cookie value. Without
                        // that header, the response falls through to normal body reading.
                        if (requestName.equals("GDRequestHelper") && response.code() == 302 && headers.get("location") != null) {
                            callback.onResult(response, headers.get("location"), true, null);
                        } else if (requestName.equals("GDRequestHelper") && response.code() == 200 && headers.get("set-cookie") != null) {
                            callback.onResult(response, headers.values("set-cookie").get(0), true, null);
                        } else {
                            // OkHttp decompresses and removes Content-Encoding itself when it
                            // added Accept-Encoding. This branch is reached only when the caller's
                            // own headers asked for gzip.
                            if (headers.get("Content-Encoding") != null && headers.get("Content-Encoding").equals("gzip")) {
                                try {
                                    ByteArrayInputStream is = new ByteArrayInputStream(response.body().bytes());
                                    GZIPInputStream gis = new GZIPInputStream(is);
                                    InputStreamReader reader = new InputStreamReader(gis);
                                    BufferedReader in = new BufferedReader(reader);
                                    String read;
                                    // readLine drops line terminators, so a body of "a\nb" becomes
                                    // "ab".
                                    while ((read = in.readLine()) != null) {
                                        result += read;
                                    }
                                    reader.close();
                                    in.close();
                                    gis.close();
                                } catch (IOException e) {
                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                    callback.onResult(response, null, false, e.toString());
                                    return;
                                }
                            } else {
                                result = response.body().string();
                            }
                            callback.onResult(response, result, true, null);
                        }
                    } else {
                        // For example, a 404 is reported as "error:404" together with the
                        // response.
                        callback.onResult(response, null, false, "error:" + response.code());
                    }
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    // Any exception while reading, including in onResult itself, is reported with
                    // a null response.
                    callback.onResult(null, null, false, e.toString());
                }
            }
        });
    }


}

package com.calnodor.speech.translator.ads;

import android.content.Context;
import android.util.Log;

import b.f;
import b.q;
import b.t;
import b.u;
import b.x;
import b.y;
import b.z;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Typical use: configure(), optionally setParams(), then send(). Results come back through
 * RequestConfig.onResult on the client's callback thread.
 */
public class JsonRequest {
    public final static t JSON_MEDIA_TYPE = t.a("application/json; charset=utf-8");
    private final String TAG = "JsonRequest";
    private HashMap<String, String> params;
    private u client;
    private RequestConfig callback = null;
    private String requestName = null;
    private final Context context;

    public JsonRequest(Context context) {
        this.context = context;
    }

    /**
     * callback must be non-null here. shouldCache() picks the shared cached client or the shared
     * default one.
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

    public void send() {
        enqueue();
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * buildRequest takes the method from isAdReady(), the URL from initRemoteConfig() and the POST
     * body from destroy().
     */
    public interface RequestConfig {
        enum HttpMethod {
            GET,
            POST,
        }

        HttpMethod isAdReady();

        String initRemoteConfig();

        String destroy(); //body

        void onResult(z response, String responseAsString, boolean ok, String requestName);

        boolean shouldCache();
    }


    public x buildRequest(String baseUrl) {
        x.a_2 builder = new x.a_2();
        x request;
        // params entries are applied the same way in both branches; a null map adds nothing.
        if (callback.isAdReady() == RequestConfig.HttpMethod.GET) {
            builder.a(baseUrl).a((Object) requestName);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    builder.b(key, value);
                }

            }
        } else {
            y requestBody = y.a(JSON_MEDIA_TYPE, callback.destroy());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    builder.b(key, value);
                }
            }
            builder.a(baseUrl)
                    .a((Object) requestName)
                    .a(requestBody)
                    .a();
        }
        request = builder.a();
        return request;
    }

    /**
     * A send() before configure() does nothing. On failure, onResult gets the error text in the
     * requestName slot.
     */
    private void enqueue() {
        if (callback == null) return;

        String url = callback.initRemoteConfig();
        if (url == null) {
            callback.onResult(null, null, false, "error: url is null");
            return;
        }

        x request = buildRequest(url);
        client.a(request).a(new f() {
            @Override
            public void a(b.e call, IOException e) {
                try {
                    callback.onResult(null, null, false, e.toString());
                } catch (Exception ex) {
                    com.google.a.a.a.a.a.a_2.a(ex);
                    callback.onResult(null, null, false, e.toString());
                }
            }

            @Override
            public void a(b.e call, final z response) {
                Log.d(TAG, "response.code() = " + response.c());
                try {
                    // 302 counts as success along with every 2xx code.
                    if (response.c() >= 200 && response.c() < 300 || response.c() == 302) {
                        Log.d(TAG, "[okhttp.success] " + requestName + ":" + response.c());
                        q headers = response.f();
                        String result = "";
                        // For GDRequestHelper only, a 302 returns the location value and a 200
                        // returns the first set-cookie value instead of the body.
                        if (requestName.equals("GDRequestHelper") && response.c() == 302 && headers.a("location") != null) {
                            callback.onResult(response, headers.a("location"), true, null);
                        } else if (requestName.equals("GDRequestHelper") && response.c() == 200 && headers.a("set-cookie") != null) {
                            callback.onResult(response, headers.c("set-cookie").get(0), true, null);
                        } else {
                            // Gzip is decoded here only when Content-Encoding is exactly "gzip".
                            // Lines are joined without separators, so newlines are dropped.
                            if (headers.a("Content-Encoding") != null && headers.a("Content-Encoding").equals("gzip")) {
                                try {
                                    ByteArrayInputStream is = new ByteArrayInputStream(response.g().d());
                                    GZIPInputStream gis = new GZIPInputStream(is);
                                    InputStreamReader reader = new InputStreamReader(gis);
                                    BufferedReader in = new BufferedReader(reader);
                                    String read;
                                    while ((read = in.readLine()) != null) {
                                        result += read;
                                    }
                                    reader.close();
                                    in.close();
                                    gis.close();
                                } catch (IOException e) {
                                    com.google.a.a.a.a.a.a_2.a(e);
                                    callback.onResult(response, null, false, e.toString());
                                }
                            } else {
                                result = response.g().e();
                            }
                            callback.onResult(response, result, true, null);
                        }
                    } else {
                        // Non-success codes report "error:" plus the code, e.g. "error:404".
                        callback.onResult(response, null, false, "error:" + response.c());
                    }
                } catch (Exception e) {
                    com.google.a.a.a.a.a.a_2.a(e);
                    callback.onResult(null, null, false, e.toString());
                }
            }
        });
    }


}

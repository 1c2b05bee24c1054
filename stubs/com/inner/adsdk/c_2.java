/*
 * Stand-in for the inner ad SDK's ad manager (no ad service here), under its shrunk names:
 * a(context) the instance, b() start, a(referrer, extra) the install referrer, a(id, config,
 * listener) load a native ad, which is answered at once, and a(id, container) show it, which
 * inflates the config's layout into the container.
 */
package com.inner.adsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private static c_2 instance;
    private final Map<String, a_2> loaded = new HashMap<>();

    public static c_2 a(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    public void b() {
    }

    public void a(String referrer, String extra) {
    }

    public void a(String placementId, a_2 config, com.inner.adsdk.e.c_2 listener) {
        loaded.put(placementId, config);
        listener.a(placementId, placementId, "");
    }

    public void a(String placementId, ViewGroup container) {
        a_2 config = loaded.get(placementId);
        if (config == null || config.layout == 0) {
            return;
        }
        container.removeAllViews();
        container.addView(LayoutInflater.from(container.getContext()).inflate(config.layout, container, false));
    }
}

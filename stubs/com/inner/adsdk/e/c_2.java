/* Stand-in for the inner ad SDK's load listener (see com.inner.adsdk.c_2): a(id, key, data) on load. */
package com.inner.adsdk.e;

public abstract class c_2 {
    public abstract void a(String placementId, String adKey, String rawAdData);
}

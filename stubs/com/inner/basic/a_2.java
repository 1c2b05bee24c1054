/* Stand-in for the inner basic SDK's start call (no service here); does nothing. */
package com.inner.basic;

import android.app.Application;

public class a_2 {
    public static void a(Application application) {
    }
}

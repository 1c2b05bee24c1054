/* Stand-in for the account-sync library's start calls (no service here); they do nothing. */
package com.syncacc.lib;

import android.content.Context;

public class b_2 {
    public static void a(boolean debug) {
    }

    public static void a(Context context, boolean enabled) {
    }
}

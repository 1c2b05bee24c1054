/* Stand-in for an ad SDK's full-screen ad activity (no ad service here): an empty screen that closes on back. */
package com.appub.ads.a;

import android.app.Activity;

public class FSA extends Activity {
}

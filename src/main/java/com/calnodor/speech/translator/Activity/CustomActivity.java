/*
 * Declares no members of its own; its behavior is entirely that of FSA.
 */
package com.calnodor.speech.translator.Activity;

import com.appub.ads.a.FSA;

public class CustomActivity extends FSA {
}

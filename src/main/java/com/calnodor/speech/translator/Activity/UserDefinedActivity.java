/*
 * Subclasses FSA and adds no members of its own.
 */
package com.calnodor.speech.translator.Activity;

import com.appub.ads.activity.FSA;

public class UserDefinedActivity extends FSA {
}

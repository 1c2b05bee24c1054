/*
 * Base activity that reports each pause and resume to CrabSDK before handing the lifecycle call on
 * to AppCompatActivity.
 */
package com.calnodor.speech.translator.Activity;

import android.support.v7.app.AppCompatActivity;

import com.baidu.crabsdk.CrabSDK;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void onPause() {
        CrabSDK.onPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        CrabSDK.onResume(this);
        super.onResume();
    }
}

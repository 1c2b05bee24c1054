/*
 * Holds the settings screen for the copy-translate feature. The switch stores the on/off flag in
 * CommonUtils and starts or stops CopyTranslateService to match. Tapping the target-language row
 * opens LanguageActivity. The label is refreshed in onResume, so a choice made there shows up once
 * this screen is back in front.
 */
package com.calnodor.speech.translator.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.Service.CopyTranslateService;
import com.calnodor.speech.translator.ads.AdManager;
import com.calnodor.speech.translator.ads.CommonUtils;
import com.calnodor.speech.translator.manager.LanguageManager;

public class SettingActivity extends BaseActivity {

    private SwitchCompat copyTransSwitch;
    private RelativeLayout copyTargetLangLayout;
    private TextView copyTargetLangText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        copyTransSwitch = (SwitchCompat) findViewById(R.id.copy_trans_switch);
        // The switch gets its stored state before its listener is attached, so restoring the state
        // on create neither starts nor stops the service.
        copyTransSwitch.setChecked(CommonUtils.isShowCopyOoa());
        copyTransSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved before the service call, so the stored setting follows the
                // switch even if starting or stopping the service has no effect.
                CommonUtils.setShowCopyOoa(isChecked);
                if (isChecked) {
                    Intent intent = new Intent(SettingActivity.this, CopyTranslateService.class);
                    startService(intent);
                } else {
                    Intent intent = new Intent(SettingActivity.this, CopyTranslateService.class);
                    stopService(intent);
                }
            }
        });
        copyTargetLangLayout = (RelativeLayout) findViewById(R.id.copy_target_lang);
        copyTargetLangText = (TextView) findViewById(R.id.copy_target_lang_text);
        copyTargetLangLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, LanguageActivity.class)
                        .putExtra("KEY_LANGUAGE_PICK_TYPE", 603);
                startActivity(intent);
            }
        });
        AdManager.resumeAds(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The empty-list guard avoids calling get on an empty list. The stored copy-target value
        // is used as an index into the language list, so it must lie within the list's range.
        if (LanguageManager.getInstance().getLanguages().size() > 0) {
            copyTargetLangText.setText(LanguageManager.getInstance().getLanguages().get(LanguageManager.getInstance().getCopyTargetLanguage()).getEnglishName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so each menu selection counts as handled, even when it is
        // not the home button.
        return true;
    }
}

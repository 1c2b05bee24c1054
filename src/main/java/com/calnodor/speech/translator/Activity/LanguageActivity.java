/*
 * Lets the user pick one language from LanguageManager's list for one of three stored settings,
 * chosen by the KEY_LANGUAGE_PICK_TYPE extra: 601 for source, 602 for target and 603 for copy
 * target. onCreate copies the list and takes selectedIndex from the matching setting. Tapping a
 * row only moves selectedIndex and redraws the list, so the check mark follows the tap. The choice
 * is written back to LanguageManager only when OK is tapped, after which ads resume and the screen
 * closes. The up button closes the screen without saving.
 */
package com.calnodor.speech.translator.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnodor.speech.translator.R;
import com.calnodor.speech.translator.ads.AdManager;
import com.calnodor.speech.translator.manager.LanguageManager;
import com.calnodor.speech.translator.Widget.NestedListView;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends BaseActivity {

    private NestedListView languageList;
    private List<LanguageManager.LanguageItem> languages;
    /**
     * Index into languages, which matches LanguageManager's indices because the list is copied in
     * order.
     */
    private int selectedIndex;
    private LanguageListAdapter listAdapter;
    private LayoutInflater inflater;
    /**
     * Stays 600 when the extra is missing, and 0 when there is no intent; then no case matches,
     * selectedIndex stays 0, no title is set and OK saves nothing.
     */
    private int pickType;
    private TextView okButton;
    private RelativeLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        okButton = (TextView) findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (pickType) {
                    case 601:
                        // Written only when it changed, so an unchanged pick does not call the
                        // setter.
                        if (selectedIndex != LanguageManager.getInstance().getSourceLanguage()) {
                            LanguageManager.getInstance().setSourceLanguage(selectedIndex);
                        }
                        break;
                    case 602:
                        if (selectedIndex != LanguageManager.getInstance().getTargetLanguage()) {
                            LanguageManager.getInstance().setTargetLanguage(selectedIndex);
                        }
                        break;
                    case 603:
                        if (selectedIndex != LanguageManager.getInstance().getCopyTargetLanguage()) {
                            LanguageManager.getInstance().setCopyTargetLanguage(selectedIndex);
                        }
                        break;
                }
                // Ads resume on every OK, whether or not anything was saved.
                AdManager.resumeAds(LanguageActivity.this);
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            pickType = intent.getIntExtra("KEY_LANGUAGE_PICK_TYPE", 600);
        }

        languages = new ArrayList<>();
        languages.addAll(LanguageManager.getInstance().getLanguages());

        switch (pickType) {
            case 601:
                selectedIndex = LanguageManager.getInstance().getSourceLanguage();
                getSupportActionBar().setTitle(R.string.translate_from);
                break;
            case 602:
                selectedIndex = LanguageManager.getInstance().getTargetLanguage();
                getSupportActionBar().setTitle(R.string.translate_to);
                break;
            case 603:
                selectedIndex = LanguageManager.getInstance().getCopyTargetLanguage();
                getSupportActionBar().setTitle(R.string.translate_to);
                break;
        }


        languageList = (NestedListView) findViewById(R.id.language_list);
        listAdapter = new LanguageListAdapter(this);
        languageList.setAdapter(listAdapter);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // Makes every visible row rebind, so the old row loses its check mark and the
                // tapped row gains it.
                listAdapter.notifyDataSetChanged();
            }
        });

        adContainer = (RelativeLayout)findViewById(R.id.ad_container);
        AdManager.loadNativeAd(this, "new_pl", 3, adContainer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so the menu event always counts as handled; only home finishes,
        // and it saves nothing.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    private class LanguageListAdapter extends BaseAdapter {

        public LanguageListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return languages == null ? 0 : languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so the icon is set both ways below; for example, a row that
            // showed index 3 as selected and is reused for index 7 must hide the icon.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_language_item, null);
            }

            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            nameView.setText(languages.get(position).getEnglishName());

            ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.selected);
            if (selectedIndex == position) {
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setVisibility(View.GONE);
            }
            return convertView;

        }
    }
}

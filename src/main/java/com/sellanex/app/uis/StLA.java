/*
 * Presents a fixed list of 14 languages and applies the tapped one at once. The static fromStartup
 * flag, set by whichever factory method ran last, decides both the initial layout in onCreate and
 * what a tap does. From settings a tap rebuilds the task on HmA. From startup the screen stays
 * open, relabels itself and waits for the got button, which goes through an interstitial before
 * opening HmA.
 */
package com.sellanex.app.uis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellanex.app.R;

import ads.cache.AdManager;
import app.adapter.LanguageAdapter;
import app.adapter.listener.OnItemClickListener;
import app.listeners.ConnectionStateAdapter;
import app.model.Language;
import app.model2.FeatureFlag;
import app.model2.LanguageManager;
import app.strings.StringTable;
import app.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class StLA extends BaseActivity {
    /**
     * Starts empty; loadLanguages fills it in initViews and again after each startup-mode
     * selection.
     */
    LanguageAdapter adapter = new LanguageAdapter(this, new ArrayList<>());
    protected RecyclerView languageList;
    protected Button gotButton;
    /**
     * Static, so it is shared by all instances and must be set by createIntent or
     * startFromSettings before the activity is created; onCreate and the item click read it.
     */
    static boolean fromStartup;

    private void initViews() {
        gotButton = findViewById(R.id.buttonGot);
        languageList = findViewById(R.id.recyclerView);
        languageList.setLayoutManager(new LinearLayoutManager(activeContext));
        languageList.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                LanguageManager.setLanguageIndex(position);
                applySavedLocale();
                if (!fromStartup) {
                    finish();
                    Intent intent = new Intent(activeContext, HmA.class);
                    // Clearing the task removes the existing screens, leaving HmA as the only one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activeContext.startActivity(intent);
                    overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
                } else {
                    // In startup mode the toolbar title and button label are set again and the
                    // list is rebuilt, so the check mark follows the chosen language.
                    setupToolbarWithOptions(getString(R.string.string_language), false);
                    gotButton.setText(getString(R.string.string_next));
                    loadLanguages();
                }
            }
        });
        gotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HmA opens only from onAdDone, after the interstitial step calls back.
                AdManager.interstitial1.showIfLoaded(new ConnectionStateAdapter() {
                    @Override
                    public void onAdDone(boolean isLoading) {
                        finish();
                        replaceWith(HmA.class);
                    }
                });
            }
        });
        loadLanguages();
    }

    /**
     * Only sets fromStartup and returns the intent; the caller starts it, as SpA does after
     * finishing itself.
     */
    public static Intent createIntent(Context caller) {
        Intent intent = new Intent(caller, StLA.class);
        fromStartup = true;
        return intent;
    }

    public static void startFromSettings(Context caller) {
        Intent intent = new Intent(caller, StLA.class);
        fromStartup = false;
        caller.startActivity(intent);
    }

    /**
     * Rebuilds the list on each call and marks the entry whose Language equals the current one; a
     * tap's adapter position indexes this list, so the order here decides what setLanguageIndex
     * receives.
     */
    private void loadLanguages() {
        List<FeatureFlag> langs = new ArrayList<>();
        Language current = LanguageManager.getLanguage();
        langs.add(new FeatureFlag(StringTable.lookup(-9359858579802L), getString(R.string.string_english), current == Language.en));
        langs.add(new FeatureFlag(StringTable.lookup(-9372743481690L), getString(R.string.string_english_uk), current == Language.en_uk));
        langs.add(new FeatureFlag(StringTable.lookup(-9385628383578L), getString(R.string.string_arabic), current == Language.ar));
        langs.add(new FeatureFlag(StringTable.lookup(-9398513285466L), getString(R.string.string_russian), current == Language.ru));
        langs.add(new FeatureFlag(StringTable.lookup(-9411398187354L), getString(R.string.string_turkish), current == Language.tr));
        langs.add(new FeatureFlag(StringTable.lookup(-9424283089242L), getString(R.string.string_persian), current == Language.ir));
        langs.add(new FeatureFlag(StringTable.lookup(-9437167991130L), getString(R.string.string_chinese), current == Language.cn));
        langs.add(new FeatureFlag(StringTable.lookup(-9450052893018L), getString(R.string.string_french), current == Language.fr));
        langs.add(new FeatureFlag(StringTable.lookup(-9462937794906L), getString(R.string.string_hindi), current == Language.hi));
        langs.add(new FeatureFlag(StringTable.lookup(-9475822696794L), getString(R.string.string_urdu), current == Language.pk));
        langs.add(new FeatureFlag(StringTable.lookup(-9488707598682L), getString(R.string.string_indonesian), current == Language.id));
        langs.add(new FeatureFlag(StringTable.lookup(-9501592500570L), getString(R.string.string_malayalam), current == Language.ml));
        langs.add(new FeatureFlag(StringTable.lookup(-9514477402458L), getString(R.string.string_filipino), current == Language.tl));
        langs.add(new FeatureFlag(StringTable.lookup(-9527362304346L), getString(R.string.string_turkmen), current == Language.tm));

        adapter.setItems(langs);
    }

    @Override
    protected void applyFadeTransition() {
        overridePendingTransition(R.anim.top_in, R.anim.anim_null);
    }

    @Override
    public void applySavedTheme() {
        setTheme(R.style.AppTheme_NoActionBar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_language);
        // Settings mode hides the got button and uses the plain toolbar; startup mode shows the
        // button.
        if (!fromStartup) {
            setupToolbar(getString(R.string.string_language));
            findViewById(R.id.buttonGot).setVisibility(View.GONE);
        } else {
            setupToolbarWithOptions(getString(R.string.string_language), false);
            findViewById(R.id.buttonGot).setVisibility(View.VISIBLE);
        }
        initViews();
    }
}

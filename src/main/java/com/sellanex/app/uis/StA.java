/*
 * Shows the settings screen: a row with the current language name, a row that clears the cache,
 * and a banner in slot 3. Clearing the cache replaces this screen with SpA, which runs the startup
 * flow again. The language row opens the picker in settings mode, where choosing a language
 * rebuilds the task with HmA.
 */
package com.sellanex.app.uis;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.sellanex.app.R;

import ads.cache.BannerAdWrapper;
import app.model.AdType;
import app.model2.AdUnitStore;
import app.model2.LanguageManager;
import app.settings2.CacheUtil;
import app.ui.base.BaseActivity;

public class StA extends BaseActivity implements View.OnClickListener {
    private LinearLayout languageRow;
    private LinearLayout clearCacheRow;
    private TextView languageText;
    private BannerAdWrapper bannerAd;

    private void initBanner() {
        bannerAd = new BannerAdWrapper(activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 3), AdSize.SMART_BANNER);
        bannerAd.setContainer(findViewById(R.id.banner));
        bannerAd.load();
    }

    private void initViews() {
        languageRow = findViewById(R.id.li_language);
        clearCacheRow = findViewById(R.id.li_clearCache);
        languageText = findViewById(R.id.textLanguage);
        languageRow.setOnClickListener(this);
        clearCacheRow.setOnClickListener(this);
        updateLanguageText();
    }

    public void updateLanguageText() {
        languageText.setText(LanguageManager.getLanguageName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.li_clearCache:
                // The cache is cleared first, so the restarted splash starts from the cleared
                // state.
                CacheUtil.clearCache(activeContext);
                replaceWith(SpA.class);
                break;
            case R.id.li_language:
                // startFromSettings sets the picker's static fromStartup flag to false, so
                // choosing a language there returns to HmA.
                StLA.startFromSettings(activeContext);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySavedTheme();
        super.setContentView(R.layout.activity_setting);
        setupToolbar(getString(R.string.setting_a));
        initViews();
        initBanner();
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed before super.onResume.
        if (bannerAd != null) bannerAd.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (bannerAd != null) bannerAd.resume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) bannerAd.destroy();
    }
}

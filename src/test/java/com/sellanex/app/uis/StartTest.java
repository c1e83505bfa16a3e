/*
 * Walks the start paths through the SpA splash, the StLA language picker and HmA. AppDriver's
 * launch and run let simulated time pass and return the activity in front. The terms flag in
 * AppSettings picks the branch: when unset the splash shows the terms and Agree leads to the
 * picker in startup mode; when set the splash goes on to HmA. The language tests check that a pick
 * is stored in LanguageManager and applied to the default Locale, and that picking from settings
 * restarts HmA with a cleared task.
 */
package com.sellanex.app.uis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellanex.app.R;

import app.model2.LanguageManager;
import app.settings2.AppSettings;

import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppDriver;
import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    @Before
    public void fresh() {
        StaticCaches.resetApp();
    }

    @Test
    public void firstRunShowsTheTermsThenAgreeOpensTheLanguagePickerAndNextOpensHome() {
        Activity splash = driver.launch();
        driver.run(1000);
        // Until the logo animation stops, the splash stays even though the data is loaded.
        assertTrue(driver.current() instanceof SpA);
        // By 8000 ms the splash is still in front and shows the terms, because they have not been
        // agreed yet.
        driver.run(7000);
        assertTrue(driver.current() instanceof SpA);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layoutTerms).getVisibility());

        splash.findViewById(R.id.buttonAgree).performClick();
        Activity picker = driver.run(500);
        assertTrue(picker instanceof StLA);
        // Agreeing both finishes the splash and stores the agreement.
        assertTrue(splash.isFinishing());
        assertTrue(AppSettings.isTermsAgreed());
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // 14 languages are offered. Next is visible here because the picker was opened at startup.
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.buttonGot).getVisibility());

        picker.findViewById(R.id.buttonGot).performClick();
        Activity home = driver.run(500);
        assertTrue(home instanceof HmA);
        assertEquals(home.getString(R.string.string_connect), ((TextView) home.findViewById(R.id.buttonConnect)).getText().toString());
        // With no server chosen yet, the home label shows the best-choice text.
        assertEquals(home.getString(R.string.string_best_choice), ((TextView) home.findViewById(R.id.textServerName)).getText().toString());
    }

    @Test
    public void laterStartGoesHomeWithoutTheTerms() {
        AppSettings.setTermsAgreed(true);
        Activity splash = driver.launch();
        // With the terms already agreed, the splash moves on to HmA by itself and keeps the terms
        // layout hidden.
        driver.run(8000);
        assertEquals(View.GONE, splash.findViewById(R.id.layoutTerms).getVisibility());
        assertTrue(driver.current() instanceof HmA);
    }

    @Test
    public void termsTextOpensThePolicyPage() {
        Activity splash = driver.launch();
        splash.findViewById(R.id.textTerms).performClick();
        Activity page = driver.run(100);
        // WbA shows the privacy text from the app's resources.
        assertTrue(page instanceof WbA);
        assertEquals(page.getString(R.string.text_privacy), ((TextView) page.findViewById(R.id.textContent)).getText().toString());
    }

    @Test
    public void aPickInTheStartupPickerIsStoredAndItsLocaleApplied() {
        Activity splash = driver.launch();
        driver.run(8000);
        splash.findViewById(R.id.buttonAgree).performClick();
        Activity picker = driver.run(500);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Position 3 stores index 3 and switches the default locale to ru.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(3, LanguageManager.getLanguageIndex());
        assertEquals("ru", Locale.getDefault().getLanguage());
        // In startup mode the picker stays open, now in the picked language, and Next goes home in it.
        assertTrue(driver.run(100) instanceof StLA);
        assertEquals("Далее", ((TextView) picker.findViewById(R.id.buttonGot)).getText().toString());
        picker.findViewById(R.id.buttonGot).performClick();
        // HmA then opens with its connect label in the picked language.
        assertEquals("Подключить", ((TextView) driver.run(500).findViewById(R.id.buttonConnect)).getText().toString());
    }

    @Test
    public void homeDrawerSettingsPickRestartsHomeInTheNewLanguage() {
        AppSettings.setTermsAgreed(true);
        driver.launch();
        Activity home = driver.run(8000);
        ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.nav_setting, 0);
        Activity settings = driver.run(500);
        assertTrue(settings instanceof StA);
        settings.findViewById(R.id.li_language).performClick();
        Activity picker = driver.run(100);
        assertTrue(picker instanceof StLA);
        // When opened from settings, the picker hides Next.
        assertEquals(View.GONE, picker.findViewById(R.id.buttonGot).getVisibility());
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Position 7 stores fr and at once starts HmA with CLEAR_TASK, without waiting for any
        // Next.
        list.findViewHolderForAdapterPosition(7).itemView.performClick();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(HmA.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("fr", LanguageManager.getLanguageCode());
        // The picker may still be alive or may be finishing, but it must not be destroyed without
        // finishing.
        assertFalse(picker.isDestroyed() && !picker.isFinishing());
        Activity restarted = driver.run(100);
        assertTrue(restarted instanceof HmA);
        // The restarted HmA shows its connect label in French.
        assertEquals("Se connecter", ((TextView) restarted.findViewById(R.id.buttonConnect)).getText().toString());
    }
}

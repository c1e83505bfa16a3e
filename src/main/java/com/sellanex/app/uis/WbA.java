/*
 * Shows the terms of use or the privacy policy as plain text, chosen by the boolean extra that
 * newIntent sets.
 */
package com.sellanex.app.uis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sellanex.app.R;

import app.ui.base.BaseActivity;

/**
 * The terms of use or the privacy policy.
 */
public class WbA extends BaseActivity {
    private static final String EXTRA_TERMS = "terms";

    public static Intent newIntent(Context context, boolean terms) {
        return new Intent(context, WbA.class).putExtra(EXTRA_TERMS, terms);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // A missing extra reads false, so the privacy policy is the default for both the title and
        // the text.
        boolean terms = getIntent().getBooleanExtra(EXTRA_TERMS, false);
        setupToolbar(getString(terms ? R.string.string_terms : R.string.string_privacy));
        ((TextView) findViewById(R.id.textContent)).setText(terms ? R.string.text_terms : R.string.text_privacy);
    }
}

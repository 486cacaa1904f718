/*
 * Shows a static credits layout with an up arrow that closes the page.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.belmerix.onappdroid.R;

/**
 * Credits page opened from Settings: names the libraries the app is built on.
 */
public class CreditsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        setTitle(R.string.settings_credits);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow finishes this screen. Every other menu item returns false without
            // reaching the superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }
}

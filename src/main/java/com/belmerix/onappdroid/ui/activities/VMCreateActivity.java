package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMCreateFragment;

/**
 * Hosts VMCreateFragment; the fragment finishes this activity after a successful create.
 */
public class VMCreateActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow is handled in onOptionsItemSelected by finishing, the same as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only added on first creation; after a restore the fragment manager already holds it.
        if (savedInstanceState == null) {
            Fragment fragment = new VMCreateFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        // Returning false lets the fragment's own menu handlers receive the item.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishes the activity when it is destroyed without already finishing.
        if (!isFinishing()) {
            finish();
        }
    }
}

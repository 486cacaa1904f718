package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belmerix.onappdroid.ui.fragments.AccountsFragment;

/**
 * Hosts AccountsFragment (list, select, add and delete accounts). The fragment finishes this
 * activity when it opens the sign-in or the drawer screen.
 */
public class AccountsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only added on first creation; after a restore the fragment manager already holds it.
        if (savedInstanceState == null) {
            // android.R.id.content makes the fragment fill the window, so this activity needs no
            // layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AccountsFragment())
                    .commit();
        }
    }
}

/*
 * Reads a load balancer and the user from the launching intent and titles the screen with the
 * balancer's cluster name. On first creation it passes both to a new detail fragment under the
 * fragment's own argument keys. The up arrow closes the screen.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.fragments.LoadBalancersDetailFragment;

/**
 * Hosts LoadBalancersDetailFragment for the load balancer passed in the intent.
 */
public class LoadBalancersDetailActivity extends AppCompatActivity {

    public static final String LOAD_BALANCER = "LOAD_BALANCER";
    public static final String USER = "USER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry a load balancer that has a cluster, because the cluster's name is
        // read with no null check. The user may be absent, in which case it is passed on as null.
        OnAppLoadBalancers balancer = (OnAppLoadBalancers) getIntent().getSerializableExtra(LOAD_BALANCER);
        OnAppProfile.OnAppUser user = (OnAppProfile.OnAppUser) getIntent().getSerializableExtra(USER);

        setTitle(balancer.getLoadBalancingCluster().getName());

        // Only added on first creation; after a restore the fragment manager already holds it.
        if (savedInstanceState == null) {
            // The list sends "LOAD_BALANCER" and "USER"; the fragment reads these two keys.
            Bundle args = new Bundle(2);
            args.putSerializable(OnAppLoadBalancers.BALANCER_KEY, balancer);
            args.putSerializable(OnAppLoadBalancers.USER_KEY, user);

            Fragment fragment = new LoadBalancersDetailFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Only the up arrow is handled here. Other items return false without reaching the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            finish();
        }
    }
}

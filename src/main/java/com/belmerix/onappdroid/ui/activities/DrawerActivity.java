package com.belmerix.onappdroid.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.adapters.DrawerAdapter;
import com.belmerix.onappdroid.ui.adapters.listitem.DrawerItem;
import com.belmerix.onappdroid.ui.fragments.DashboardFragment;
import com.belmerix.onappdroid.ui.fragments.LoadBalancersFragment;
import com.belmerix.onappdroid.ui.fragments.LogsFragment;
import com.belmerix.onappdroid.ui.fragments.SettingsFragment;
import com.belmerix.onappdroid.ui.fragments.VirtualMachinesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen of a signed-in account: a navigation drawer whose entries swap the content
 * fragment (dashboard first). The fragments read the account from the preferences themselves and
 * report the loaded user through setUser.
 */
public class DrawerActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);

        // final so the click listener below can reach it.
        final DrawerAdapter adapter = new DrawerAdapter(this, getDrawerItems());
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each item runs its own listener, so the list needs no switch on position.
                adapter.onClick(position);
            }
        });

        // Must exist before onPostCreate and onConfigurationChanged, which both call into it.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        // Registers the toggle so the home icon follows the drawer as it opens and closes.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // After a restore the fragment manager has already recreated the shown fragment.
        if (savedInstanceState == null) {
            showFragment(DashboardFragment.class);
        }
    }

    private List<DrawerItem> getDrawerItems() {
        List<DrawerItem> items = new ArrayList<>();
        // The icons reuse the app's drawables, one distinct shape per entry.
        items.add(fragmentItem(R.string.drawer_dashboard, R.drawable.user_placeholder, DashboardFragment.class));
        items.add(fragmentItem(R.string.vm_list_title, R.drawable.virtual_machine_on, VirtualMachinesFragment.class));
        items.add(fragmentItem(R.string.load_balancers_list_title, R.drawable.virtual_machine_off, LoadBalancersFragment.class));
        items.add(fragmentItem(R.string.logs_list_title, R.drawable.virtual_machine_locked, LogsFragment.class));
        items.add(fragmentItem(R.string.drawer_settings, R.drawable.virtual_machine_building, SettingsFragment.class));

        // The account list is reachable only from here once an account is active: the start
        // screen opens this screen for it. AccountsFragment reopens this screen on a selection.
        items.add(new DrawerItem(this, getString(R.string.accounts_title),
                getResources().getDrawable(R.drawable.ic_action_new),
                new DrawerItem.OnDrawerItemClickListener() {
                    @Override
                    public void onClick() {
                        startActivity(new Intent(DrawerActivity.this, AccountsActivity.class));
                        // Finished so that this screen, showing the old account, does not stay
                        // behind the accounts screen.
                        finish();
                    }
                }));
        return items;
    }

    /**
     * label and icon are resource ids. A new fragment is built on every click, so none keeps its
     * state across switches.
     */
    private DrawerItem fragmentItem(int label, int icon, final Class<? extends Fragment> fragmentClass) {
        return new DrawerItem(this, getString(label), getResources().getDrawable(icon),
                new DrawerItem.OnDrawerItemClickListener() {
                    @Override
                    public void onClick() {
                        showFragment(fragmentClass);
                        // The replace is committed asynchronously, so the new content arrives
                        // while the drawer slides shut.
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                });
    }

    /**
     * Replaces the content with a new fragment of the given class, created without arguments.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass) {
        // The previous fragment is replaced and nothing is added to the back stack, so back leaves
        // the screen instead of stepping through the entries.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawer_content, Fragment.instantiate(this, fragmentClass.getName()))
                .commit();
    }

    /**
     * Shows who is signed in as the action bar subtitle. Called by each drawer fragment as it
     * loads; it only sets the text, so the fragment is not reloaded.
     */
    public void setUser(OnAppProfile.OnAppUser user) {
        // A null user leaves the current subtitle as it is.
        if (user == null) {
            return;
        }
        getSupportActionBar().setSubtitle(user.getEmail());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon once the restored drawer state is known.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes, such as rotation, to the toggle so its icon stays correct.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer; other items go to the fragments.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}

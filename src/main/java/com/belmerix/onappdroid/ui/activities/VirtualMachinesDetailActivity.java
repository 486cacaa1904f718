/*
 * Shows a virtual machine's details as swipeable tabs, with one fragment class per page. The VM
 * wrapper (SERIALIZED_VM) and the user ("USER") both come from the intent extras. The user's
 * permissions decide which classes getFragments lists. VMDetailedAdapter then receives that list
 * together with the user and the VM.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.VMDetailedAdapter;
import com.belmerix.onappdroid.ui.extras.ZoomOutPageTransformer;
import com.belmerix.onappdroid.ui.fragments.LogsFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedBackupsFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedConsoleFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedDisksFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedInfoFragment;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMDetailedNetworksFragment;

import java.util.ArrayList;

public class VirtualMachinesDetailActivity extends AppCompatActivity {

    public final static String SERIALIZED_VM = "serialized_virtual_machine";

    private ViewPager mPager;
    private PagerTabStrip mTabStrip;
    private OnAppProfile.OnAppUser mUser;
    private OnAppVirtualMachines.OnAppVirtualMachine mVirtualMachine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vm_detailed);

        mPager = (ViewPager) findViewById(R.id.viewpager);
        mTabStrip = (PagerTabStrip) findViewById(R.id.tab_strip);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        OnAppVirtualMachines virtualMachines = (OnAppVirtualMachines) getIntent().getSerializableExtra(SERIALIZED_VM);
        // The user is read under the literal key "USER", so callers must use that exact key.
        mUser = (OnAppProfile.OnAppUser) getIntent().getSerializableExtra("USER");

        mVirtualMachine = virtualMachines.getVirtualMachine();
        String title = getResources().getString(R.string.vm_detailed_short);

        // For example, a machine labelled web01 gives the short title string followed by " -
        // web01".
        setTitle(String.format("%s - %s", title, mVirtualMachine.getLabel()));

        // getFragments reads mUser, so mUser must be set before this call.
        mPager.setAdapter(new VMDetailedAdapter(getSupportFragmentManager(),
                getBaseContext(),
                mUser, mVirtualMachine,
                getFragments()));

        // Page transformers need API 11 (Honeycomb) or later; older devices keep the default
        // swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        }

        mTabStrip.setDrawFullUnderline(true);
        mTabStrip.setTabIndicatorColor(getResources().getColor(R.color.vm_detailed_pager_underline));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    /**
     * The order here is the tab order. Info is always first and Networks is always present. Logs
     * and Disks sit between them, and Console and Backups come after, each only with its
     * permission. For example, a user with only SEE_BACKUPS gets Info, Networks, Backups.
     */
    private ArrayList<Class<?>> getFragments() {
        ArrayList<Class<?>> out = new ArrayList<>();

        out.add(VMDetailedInfoFragment.class);
        if (mUser.hasPermission(OnAppPermissionRequest.SEE_LOGS))
            out.add(LogsFragment.class);
        if (mUser.hasPermission(OnAppPermissionRequest.SEE_DISKS))
            out.add(VMDetailedDisksFragment.class);

        out.add(VMDetailedNetworksFragment.class);

        if (mUser.hasPermission(OnAppPermissionRequest.SEE_VM_CONSOLE))
            out.add(VMDetailedConsoleFragment.class);
        if (mUser.hasPermission(OnAppPermissionRequest.SEE_BACKUPS))
            out.add(VMDetailedBackupsFragment.class);

        return out;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Even when destroyed without finishing, the activity calls finish.
        if (!isFinishing()) {
            finish();
        }
    }
}

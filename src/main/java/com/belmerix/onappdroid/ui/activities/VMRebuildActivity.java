/*
 * Hosts VMRebuildFragment full-screen for the virtual machine in the SERIALIZED_VM_MACHINE extra.
 * The machine is passed on to the fragment under the VM_KEY argument.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.fragments.virtualmachine.VMRebuildFragment;

public class VMRebuildActivity extends AppCompatActivity {

    public final static String SERIALIZED_VM_MACHINE = "serialized_virtual_machine_machine";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        OnAppVirtualMachines.OnAppVirtualMachine vm = (OnAppVirtualMachines.OnAppVirtualMachine) getIntent().getSerializableExtra(SERIALIZED_VM_MACHINE);

        // A saved state means the fragment manager restores the fragment it already holds, so a
        // new one is added only on first creation.
        if (savedInstanceState == null) {
            Bundle args = new Bundle(2);
            // The fragment looks the machine up under OnAppVirtualMachines.VM_KEY, not the
            // intent's key.
            args.putSerializable(OnAppVirtualMachines.VM_KEY, vm);

            Fragment fragment = new VMRebuildFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen instead of navigating to a parent activity.
                finish();
                return true;
        }

        return false;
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

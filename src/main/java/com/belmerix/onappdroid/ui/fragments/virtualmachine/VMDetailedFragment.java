/*
 * Abstract base for the per-machine detail tabs. onCreate copies the virtual machine (stored under
 * OnAppVirtualMachines.VM_KEY) and the user (stored under "USER") out of the fragment arguments.
 * Subclasses read them through the getters once onCreate has run.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belmerix.onappdroid.models.OnAppProfile.OnAppUser;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.models.OnAppVirtualMachines.OnAppVirtualMachine;
import com.belmerix.onappdroid.util.TitleProvider;

public abstract class VMDetailedFragment extends Fragment implements TitleProvider{

    private OnAppVirtualMachine mVirtualMachine;
    private OnAppUser mUser;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without an arguments bundle both fields stay null, so both getters return null.
        if(args != null) {
            mVirtualMachine = (OnAppVirtualMachine) args.getSerializable(OnAppVirtualMachines.VM_KEY);
            mUser = (OnAppUser) args.getSerializable("USER");
        }
    }

    public OnAppVirtualMachine getVirtualMachine()
    {
        return mVirtualMachine;
    }

    public OnAppUser getUser()
    {
        return mUser;
    }
}

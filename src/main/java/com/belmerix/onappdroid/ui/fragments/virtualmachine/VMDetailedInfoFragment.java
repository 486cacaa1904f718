/*
 * Shows one virtual machine as a single-row list built by VMDetailedInfoAdapter, with this
 * fragment acting as the listener for the row's buttons. Reboot, shutdown and startup each build
 * an action that reports back through onActionCompleted, which redraws the list. Edit and rebuild
 * open their own activities and pass the machine as a serializable extra. The fragment instance is
 * retained across activity recreation, so its adapter and last action fields survive.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVirtualMachines.OnAppVirtualMachine;
import com.belmerix.onappdroid.ui.activities.VMEditActivity;
import com.belmerix.onappdroid.ui.activities.VMRebuildActivity;
import com.belmerix.onappdroid.ui.adapters.VMDetailedInfoAdapter;
import com.belmerix.onappdroid.ui.adapters.VirtualMachinesAdapter.VirtualMachineListener;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction.ActionNotifier;
import com.belmerix.onappdroid.ui.fragments.actions.RebootVirtualMachineAction;
import com.belmerix.onappdroid.ui.fragments.actions.ShutdownVirtualMachineAction;
import com.belmerix.onappdroid.ui.fragments.actions.StartupVirtualMachineAction;
import com.belmerix.onappdroid.util.ViewUtils;

public class VMDetailedInfoFragment extends VMDetailedFragment implements VirtualMachineListener, ActionNotifier{

    /**
     * Holds the most recently started action; each new reboot, shutdown or startup replaces it.
     */
    private BaseAction mActiveAction;
    private VMDetailedInfoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps this object, and so mActiveAction and adapter, when the activity is recreated, for
        // example on rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final Context context = getActivity();

        View root = inflater.inflate(R.layout.progress_list_view, container, false);
        View progressView = root.findViewById(R.id.progress_view);
        // The machine already came in the arguments and nothing is loaded here, so the progress
        // indicator is hidden at once.
        ViewUtils.setGone(progressView, true);

        // The adapter takes an array, so wrapping the one machine gives a list with exactly one
        // row.
        OnAppVirtualMachine[] vms = {getVirtualMachine()};
        ListView detailedList = (ListView) root.findViewById(R.id.progress_list_view);
        adapter = new VMDetailedInfoAdapter(context, getUser(), R.id.progress_list_view, vms, this);
        detailedList.setAdapter(adapter);

        Resources resources = context.getResources();
        // The list's top padding is reduced by the header dimension; for example, 48px of padding
        // with a 16px dimension leaves 32px.
        int shiftStatusBar = resources.getDimensionPixelOffset(R.dimen.list_header_top_padding);
        detailedList.setPadding(detailedList.getPaddingLeft(),
                        detailedList.getPaddingTop() - shiftStatusBar,
                        detailedList.getPaddingRight(),
                        detailedList.getPaddingBottom());

        return root;
    }

    @Override
    public void rebootVirtualMachine(OnAppVirtualMachine vm)
    {
        // Passing this as the notifier is what routes completion back to onActionCompleted.
        mActiveAction = new RebootVirtualMachineAction(this, vm);

        mActiveAction.executeAction();
    }

    @Override
    public void shutdownVirtualMachine(OnAppVirtualMachine vm)
    {
        mActiveAction = new ShutdownVirtualMachineAction(this, vm);

        mActiveAction.executeAction();
    }

    @Override
    public void startupVirtualMachine(OnAppVirtualMachine vm)
    {
        mActiveAction = new StartupVirtualMachineAction(this, vm);

        mActiveAction.executeAction();
    }

    @Override
    public void editVirtualMachine(OnAppVirtualMachine vm)
    {
        Intent intent = new Intent(getActivity(), VMEditActivity.class);
        intent.putExtra(VMEditActivity.SERIALIZED_VM_MACHINE, vm);
        startActivity(intent);
    }

    @Override
    public void rebuildVirtualMachine(OnAppVirtualMachine vm)
    {
        Intent intent = new Intent(getActivity(), VMRebuildActivity.class);
        intent.putExtra(VMRebuildActivity.SERIALIZED_VM_MACHINE, vm);
        startActivity(intent);
    }
    
    @Override
    public String getTitle(Context context)
    {
        return context.getResources().getString(R.string.vm_detailed_title_info);
    }

    @Override
    public void onActionCompleted()
    {
        // Called by a finished action; asks the list to redraw its row from the adapter's current
        // data.
        adapter.notifyDataSetChanged();
    }
}

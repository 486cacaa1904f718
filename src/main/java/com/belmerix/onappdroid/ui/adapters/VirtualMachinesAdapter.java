/*
 * Shows the user's virtual machines, one summary row each, and narrows them with a text filter
 * matched against label and hostname. setupListView rebuilds the row list from a list of machines.
 * The constructor calls it with the full list, and the filter calls it again with its results
 * before notifying the view. The full list stays in machines, while the last published filter
 * result maps a displayed position back to its machine through getFilteredItemAtPos. A static
 * helper picks a state icon for a machine.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachinesItem;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachinesAdapter extends ArrayAdapter<OnAppVirtualMachines> {

    private ArrayList<ListItem> items;
    private VirtualMachineListener listener;
    private OnAppProfile.OnAppUser user;
    /**
     * The complete list from the constructor; filtering always reads from it, so narrowing never
     * drops machines from it.
     */
    private List<OnAppVirtualMachines> machines;
    private VirtualMachinesFilter filter;

    public VirtualMachinesAdapter(Context context, OnAppProfile.OnAppUser user, int textViewResourceId, List<OnAppVirtualMachines> objects, VirtualMachineListener listener) {
        super(context, textViewResourceId, objects);

        this.user = user;
        this.filter = new VirtualMachinesFilter();
        this.machines = objects;
        this.listener = listener;

        setupListView(machines);
    }

    /**
     * Replaces the whole row list; for the view to redraw, callers must then call
     * notifyDataSetChanged, as publishResults does.
     */
    public void setupListView(List<OnAppVirtualMachines> objects) {
        items = new ArrayList<ListItem>();
        // A null or empty list shows a single placeholder row, so getCount never returns zero.
        if (objects == null || objects.size() == 0) {
            items.add(new NoObjectsItem(LayoutInflater.from(getContext()), getContext().getResources().getString(R.string.vm_none)));
            return;
        }

        VirtualMachinesItem vmItem;
        for (OnAppVirtualMachines vm : objects) {
            vmItem = new VirtualMachinesItem(getContext(), user, vm.getVirtualMachine());
            vmItem.setListener(listener);
            items.add(vmItem);
        }
    }

    public OnAppVirtualMachines getFilteredItemAtPos(int position) {
        // When the last published filter list is non-empty, positions index into it, matching the
        // rows it produced; otherwise they index the full list.
        if (filter.hasItems()) {
            return filter.getFilteredItemAtPosition(position);
        } else {
            return machines.get(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    public static Drawable getVMImage(Context context, OnAppVirtualMachines.OnAppVirtualMachine vm) {
        // Build state wins over lock, and lock wins over power. A built, locked, booted machine
        // shows the locked icon, and a built, unlocked, stopped one shows the off icon.
        if (!vm.isBuilt()) {
            return context.getResources().getDrawable(R.drawable.virtual_machine_building);
        } else if (vm.isLocked()) {
            return context.getResources().getDrawable(R.drawable.virtual_machine_locked);
        } else if (vm.isBooted()) {
            return context.getResources().getDrawable(R.drawable.virtual_machine_on);
        } else {
            return context.getResources().getDrawable(R.drawable.virtual_machine_off);
        }
    }

    private class VirtualMachinesFilter extends Filter {

        /**
         * Set only in publishResults on the UI thread; null until the first filter pass completes.
         */
        private FilterResults filterResults;

        public boolean hasItems() {
            if (filterResults != null) {
                return ((List) filterResults.values).size() > 0;
            }
            return false;
        }

        public OnAppVirtualMachines getFilteredItemAtPosition(int position) {
            return (OnAppVirtualMachines) ((List) filterResults.values).get(position);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a worker thread, so it fills its own results; publishResults hands them to
            // the shared filterResults on the UI thread, together with the rows they show.
            FilterResults filterResults = new FilterResults();
            // Matching is a case-insensitive substring test. The constraint Web becomes web and
            // matches the label WebServer, or else a hostname containing web.
            if (!TextUtils.isEmpty(constraint)) {
                List<OnAppVirtualMachines> filteredValues = new ArrayList<OnAppVirtualMachines>();
                String filterString = constraint.toString().toLowerCase();

                for (OnAppVirtualMachines obj : machines) {
                    final OnAppVirtualMachines.OnAppVirtualMachine vm = obj.getVirtualMachine();
                    // The else-if adds each machine at most once even when both label and hostname
                    // match; a null label or hostname just skips that field.
                    if (vm.getLabel() != null && vm.getLabel().toLowerCase().contains(filterString)) {
                        filteredValues.add(obj);
                    } else if (vm.getHostname() != null && vm.getHostname().toLowerCase().contains(filterString)) {
                        filteredValues.add(obj);
                    }
                }

                filterResults.values = filteredValues;
            } else {
                // An empty constraint publishes the full list itself, not a copy.
                filterResults.values = machines;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<OnAppVirtualMachines> values = (List<OnAppVirtualMachines>) results.values;
            filterResults = results;

            // Storing the results and rebuilding the rows happen together, so the displayed
            // positions and getFilteredItemAtPos stay aligned.
            setupListView(values);
            VirtualMachinesAdapter.this.notifyDataSetChanged();
        }

    }

    /**
     * Implemented by the screen and handed to each summary row; each action passes the affected
     * machine.
     */
    public interface VirtualMachineListener {

        public void startupVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);

        public void shutdownVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);

        public void rebootVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);

        public void rebuildVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);

        public void editVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine vm);
    }

}

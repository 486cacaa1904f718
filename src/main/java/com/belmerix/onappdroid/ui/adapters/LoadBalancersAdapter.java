/*
 * Lists load balancers with text filtering, and with a placeholder row when there are none.
 * setupListView turns a list of balancers into ListItem rows, each given the shared listener for
 * start, stop and reboot actions. The constructor runs it on the full list, and the filter runs it
 * again on each result. Hooks such as getView and getCount read only those rows.
 * getFilteredItemAtPos maps a tapped position back to a balancer: it uses the last filter result
 * when that result is non-empty, and the full list otherwise.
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
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.LoadBalancersItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;

import java.util.ArrayList;
import java.util.List;

public class LoadBalancersAdapter extends ArrayAdapter<OnAppLoadBalancers> {

    private ArrayList<ListItem> items;
    private OnAppProfile.OnAppUser user;
    private LoadBalancersFilter filter;
    /**
     * Kept as the unfiltered source that every filter pass searches, so narrowing the text never
     * loses entries.
     */
    private List<OnAppLoadBalancers> balancers;
    private LoadBalancersListener listener;

    public LoadBalancersAdapter(Context context, OnAppProfile.OnAppUser user,
                                int textViewResourceId, List<OnAppLoadBalancers> objects,
                                LoadBalancersListener listener) {
        super(context, textViewResourceId, objects);
        this.user = user;
        filter = new LoadBalancersFilter();
        balancers = objects;
        this.listener = listener;
        // Builds the first set of rows from the full list, before any filtering has run.
        setupListView(balancers);
    }

    public void setupListView(List<OnAppLoadBalancers> balancerList) {
        items = new ArrayList<ListItem>();
        // An empty list still produces one row, the "no load balancers" message, so the list never
        // shows as blank.
        if (balancerList.size() == 0) {
            items.add(new NoObjectsItem(LayoutInflater.from(getContext()), getContext().getResources().getString(R.string.load_balancers_none)));
        }
        for (OnAppLoadBalancers b : balancerList) {
            LoadBalancersItem item = new LoadBalancersItem(getContext(), user, b);
            // Every balancer row gets the same listener, which receives the start, stop and reboot
            // requests.
            item.setListener(listener);
            items.add(item);
        }
    }

    public OnAppLoadBalancers getFilteredItemAtPos(int pos) {
        // Before any filtering, or when the last filter matched nothing, positions are looked up
        // in the full list instead.
        if (filter.hasItems()) return filter.getFilteredItemAtPosition(pos);
        else return balancers.get(pos);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() { return 3; }

    @Override
    public int getCount() {
        return items.size();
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

    public static Drawable getBalancerImage(Context context, OnAppLoadBalancers.OnAppLoadBalancer b) {
        OnAppVirtualMachines.OnAppVirtualMachine vm = b.getLoadBalancer();
        // The checks run in priority order: not built, then locked, then booted. A built, locked
        // and booted machine therefore shows the locked icon.
        if (!vm.isBuilt()) return context.getResources().getDrawable(R.drawable.virtual_machine_building);
        if (vm.isLocked()) return context.getResources().getDrawable(R.drawable.virtual_machine_locked);
        if (vm.isBooted()) return context.getResources().getDrawable(R.drawable.virtual_machine_on);
        else return context.getResources().getDrawable(R.drawable.virtual_machine_off);
    }

    private class LoadBalancersFilter extends Filter {

        private FilterResults filterResults;

        public OnAppLoadBalancers getFilteredItemAtPosition(int pos) {
            // Reads the result last published on the UI thread, so positions match the rows
            // currently shown.
            return ((List<OnAppLoadBalancers>) filterResults.values).get(pos);
        }

        public boolean hasItems() {
            // Returns false both before the first filter pass and after a pass that matched
            // nothing.
            return filterResults != null ? ((List<OnAppLoadBalancers>) filterResults.values).size() > 0 : false;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Filled on the worker thread; publishResults makes them the results that position
            // lookups use, on the UI thread, when it rebuilds the rows.
            FilterResults filterResults = new FilterResults();

            if (TextUtils.isEmpty(constraint)) {
                // An empty or null constraint restores the full list.
                filterResults.values = balancers;
                return filterResults;
            }

            List<OnAppLoadBalancers> matchesList = new ArrayList<OnAppLoadBalancers>();

            // Matching is a case-insensitive substring test on the cluster name. For example,
            // "web" matches a cluster named "Prod-WEB-01".
            String filterAgainst = constraint.toString().toLowerCase();
            for (OnAppLoadBalancers d : balancers) {
                if (d.getLoadBalancingCluster().getName().toLowerCase().contains(filterAgainst)) matchesList.add(d);
            }

            filterResults.values = matchesList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<OnAppLoadBalancers> values = (List<OnAppLoadBalancers>) results.values;
            // Stored before the rows are rebuilt, so getFilteredItemAtPos and the new rows
            // describe the same list once notifyDataSetChanged redraws.
            filterResults = results;
            setupListView(values);
            notifyDataSetChanged();
        }
    }

    public interface LoadBalancersListener {
        public void startupLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer);
        public void shutdownLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer);
        public void rebootLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer);
    }

}

/*
 * Lists the IP addresses of the machine taken from the base class arguments, using
 * VMDetailedNetworkAdapter in the shared progress-list layout. Nothing is loaded, so the progress
 * view is hidden and the list is shown at once. The fragment is retained across activity
 * recreation, and its title comes from a string resource.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.ui.adapters.VMDetailedNetworkAdapter;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class VMDetailedNetworksFragment extends VMDetailedFragment{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retains the fragment object when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final Context context = getActivity();

        /*
         * Setup list view
         * ListView network
         */
        View root = inflater.inflate(R.layout.progress_list_view, container, false);
        View progressView = root.findViewById(R.id.progress_view);
        ViewUtils.setGone(progressView, true);
        // Requires the machine from the arguments to be non-null. The list is final because the
        // click listener below captures it.
        final List addresses = getVirtualMachine().getIpAddresses();

        ListView networkList = (ListView) root.findViewById(R.id.progress_list_view);        
        networkList.setAdapter(new VMDetailedNetworkAdapter(context, R.id.progress_list_view, addresses));

        Resources resources = context.getResources();
        int shiftStatusBar = resources.getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // Shifts the list up by the header dimension, for example 48px top padding minus 16px
        // gives 32px.
        networkList.setPadding(networkList.getPaddingLeft(),
                        networkList.getPaddingTop() - shiftStatusBar,
                        networkList.getPaddingRight(),
                        networkList.getPaddingBottom());

        ProgressBar progress = (ProgressBar) root.findViewById(R.id.progress_view);
        ViewUtils.setGone(progress, true);

        networkList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // With no addresses a click does nothing more.
                if(addresses.size() == 0)
                    return;

                view.setClickable(true);
            }
        });

        return root;
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getResources().getString(R.string.vm_detailed_title_network);
    }
}

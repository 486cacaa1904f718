/*
 * Builds a fixed list of rows for one load balancer and renders each row through its own ListItem.
 * The constructor does all the work once: a header and a disabled load balancer row that passes
 * the listener on, a header with one memory and disk row, then a header followed by one disabled
 * row per IP address, or a single "none" row when there are no addresses. Every adapter query
 * afterwards just indexes into that list, so the rows never change after construction. Clicks
 * reach the adapter only through rows whose isEnabled returns true.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVMIPAddresses;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.LoadBalancersItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.ui.adapters.listitem.TwoInfoDetailItem;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachineIPAddressItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only adapter over rows built from the balancer's cluster; the user field is kept but is not
 * read here after construction.
 */
public class LoadBalancersDetailedAdapter extends BaseAdapter implements ListAdapter {
	private ArrayList<ListItem> items;
	private OnAppLoadBalancers balancer;
	private OnAppProfile.OnAppUser user;
	private Context context;
	
	public LoadBalancersDetailedAdapter(Context context, OnAppProfile.OnAppUser user, OnAppLoadBalancers balancer, LoadBalancersAdapter.LoadBalancersListener listener) {
		this.context = context;
		this.user = user;
		this.balancer = balancer;
		
		// The cluster's inner load balancer supplies the memory, disk and addresses shown below,
		// so it must not be null.
		OnAppLoadBalancers.OnAppLoadBalancer load_balancer = balancer.getLoadBalancingCluster();
		
		items = new ArrayList<ListItem>();
		
		//Load Balancer info
		LoadBalancersItem item;
		
		items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.load_balancers_detailed_name)));
		item = new LoadBalancersItem(getContext(), user, balancer);
		item.setListener(listener);
		// Disabled so the list does not treat the summary row as clickable, even though it still
		// carries the listener.
		item.setEnabled(false);
		items.add(item);
		
		//Memory & Disk Size
		items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_info)));
		// Memory and disk are joined to fixed unit suffixes, so a memory of 512 shows as "512 MB"
		// and a disk of 20 shows as "20 GB".
		items.add(new TwoInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_ram), load_balancer.getLoadBalancer().getMemory() + " MB", getString(R.string.vm_detailed_info_disk), load_balancer.getLoadBalancer().getTotalDiskSize() + " GB"));

		// IP Addresses
		List<OnAppVMIPAddresses> address_list = load_balancer.getLoadBalancer().getIpAddresses();

		items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.load_balancers_ip_addresses)));

		// An empty address list gets a placeholder row; the loop below then adds nothing, so the
		// section never shows a bare header.
		if(address_list.size() == 0) {
			items.add(new NoObjectsItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_addresses_none)));
		}
		
		for(OnAppVMIPAddresses ip_object : address_list) {
			OnAppVMIPAddresses.OnAppVMIPAddress ip = ip_object.getIpAddress();
			
			// The second line of each row reads "<gateway label>: <gateway>", built from the
			// localized label and the address's gateway value.
			VirtualMachineIPAddressItem virtual_machine_item = new VirtualMachineIPAddressItem(getContext(), null, ip.getAddress(), String.format("%s: %s", context.getResources().getString(R.string.vm_detailed_address_gateway), ip.getGateway()), ip_object);
			virtual_machine_item.setEnabled(false);
			items.add(virtual_machine_item);
		}
	}
	
	private String getString(int res) {
		return getContext().getResources().getString(res);
	}
	
	private Context getContext() {
		return context;
	}
	
	@Override
	public int getViewTypeCount() {
		// Header (0), load balancer (1), no addresses (2) and memory and disk (3); the IP row
		// returns 1 like the load balancer row but has another layout, so it gets 4.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		ListItem item = items.get(position);
		return item instanceof VirtualMachineIPAddressItem ? 4 : item.getViewType();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the row's view type rather than its position.
		return items.get(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent is not passed on, so each row inflates or reuses its view by itself.
		return items.get(position).getView(convertView);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return items.get(position).isEnabled();
	}
}

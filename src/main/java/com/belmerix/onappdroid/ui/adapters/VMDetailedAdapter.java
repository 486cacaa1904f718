/*
 * Pages through the detail fragments of one virtual machine; each page's class comes from the list
 * given to the constructor. Every fragment is created by class name from one shared bundle that
 * holds the machine and the user. Page titles come from the fragment itself, through
 * TitleProvider.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.util.TitleProvider;

import java.util.List;

public class VMDetailedAdapter extends FragmentPagerAdapter {
	private List<Class<?>> mFragments;
	private OnAppProfile.OnAppUser user;
	private Context context;
	private OnAppVirtualMachines.OnAppVirtualMachine mVirtualMachine;
	private Bundle mMachineBundle;
	
	public VMDetailedAdapter(FragmentManager fragmentManager, Context context, OnAppProfile.OnAppUser user, OnAppVirtualMachines.OnAppVirtualMachine machine, List<Class<?>> fragments) {
		super(fragmentManager);
		this.context = context;
		this.user = user;
		this.mFragments = fragments;
		this.mVirtualMachine = machine;
		
		// Built once and passed to each created fragment, which reads the machine under VM_KEY and
		// the user under "USER".
		mMachineBundle = new Bundle();
		mMachineBundle.putSerializable(OnAppVirtualMachines.VM_KEY, mVirtualMachine);
		mMachineBundle.putSerializable("USER", user);
	}

	@Override
	public Fragment getItem(int position) {
		// The page count and the class at each position both come from mFragments, so pages follow
		// the list's order.
		return Fragment.instantiate(context, mFragments.get(position).getName(), mMachineBundle);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Creates a new fragment just to ask for its title, so every listed class must implement
		// TitleProvider or the cast throws ClassCastException.
		Fragment fragment = getItem(position);
		return ((TitleProvider)fragment).getTitle(context);
	}
}

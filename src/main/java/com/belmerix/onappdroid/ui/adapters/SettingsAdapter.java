/*
 * Lists a fixed "about" section: a header, a plain row with the app version, and a clickable
 * credits row. The constructor builds the three rows once. The hosting list must pass clicks to
 * onClick, which sends a click on the credits row to the registered SettingsCallback.
 * SettingsInfoItem renders both info rows from one layout and decides whether each one is enabled.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
	private SettingsCallback callback;
	private ArrayList<ListItem> items;
	private Context context;
	
	public SettingsAdapter(Context context) {
		this.context = context;
		
		items = new ArrayList<ListItem>();
		
		items.add(new HeaderItem(LayoutInflater.from(context), context.getResources().getString(R.string.settings_about)));
		
		// Stays "?" when the package lookup fails for any reason, so the version row always shows.
		String version = "?";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch(Exception e) {
			//ignore
		}
		
		// The version row is not selectable, and the credits row is; isEnabled reports this flag
		// for each position.
		items.add(new SettingsInfoItem(LayoutInflater.from(context), String.format("%s: %s", context.getResources().getString(R.string.settings_version), version), false));
		items.add(new SettingsInfoItem(LayoutInflater.from(context), context.getResources().getString(R.string.settings_credits), true));
	}
	
	public SettingsCallback getCallback() {
		return callback;
	}
	
	public void setCallback(SettingsCallback callback) {
		this.callback = callback;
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
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getViewType();
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).getView(convertView);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return items.get(position).isEnabled();
	}
	
	/**
	 * Position 2 is the credits row, after the header (0) and version (1); the check must change
	 * if rows are added or moved. With no callback set, the click is ignored.
	 */
	public void onClick(int position, View view) {
		if(position == 2 && callback != null) {
			callback.onSelectCredits();
		}
	}
	
	public interface SettingsCallback {
		public void onSelectCredits();
	}
	
	private class SettingsInfoItem implements ListItem {
		private LayoutInflater inflater;
		private boolean selectable;
		private String title;
		
		public SettingsInfoItem(LayoutInflater inflater, String title, boolean selectable) {
			this.inflater = inflater;
			this.selectable = selectable;
			this.title = title;
		}
		
		@Override
		public int getViewType() {
			// Both info rows share type 1 so their views can be recycled for each other, and
			// getViewTypeCount allows for 2 types.
			return 1;
		}
		
		@Override
		public boolean isEnabled() {
			return selectable;
		}
		
		@Override
		public View getView(View convertView) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.settings_list_item, null);
			}
			
			((TextView)convertView.findViewById(R.id.settings_info_title)).setText(title);
			
			return convertView;
		}
	}
}

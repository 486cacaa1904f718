/*
 * Feeds a spinner with one row per template, showing its label and its minimum disk and memory
 * sizes. The closed spinner and its drop-down use the same row layout and binding, because
 * getDropDownView hands off to getView. Rows read straight from the list given to the constructor,
 * so changes to that list only show after the spinner is told to redraw.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppTemplates;

import java.util.List;

public class TemplateSpinnerAdapter extends BaseAdapter implements ListAdapter {
	private Context mContext;
	private List<OnAppTemplates> mTemplates;

	public TemplateSpinnerAdapter(Context context, List<OnAppTemplates> templates) {
		mContext = context;
		mTemplates = templates;
	}

	@Override
	public int getCount() {
		return mTemplates.size();
	}

	@Override
	public Object getItem(int position) {
		return mTemplates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Reusing getView makes the drop-down rows look the same as the selected item.
		return getView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = View.inflate(mContext, R.layout.template_spinner_item, null);
		}
		
		OnAppTemplates.OnAppTemplate template = mTemplates.get(position).getImageTemplate();
		
		TextView template_title = (TextView)convertView.findViewById(R.id.template_title);
		TextView template_stat = (TextView)convertView.findViewById(R.id.template_stat);
		
		template_title.setText(template.getLabel());
		// The format resource takes the minimum disk size first and the minimum memory size
		// second, in that order.
		template_stat.setText(String.format(mContext.getResources().getString(R.string.template_spinner_format), template.getMinDiskSize(), template.getMinMemorySize()));
		
		return convertView;
	}
}

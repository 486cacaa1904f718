/*
 * Shows a list of transactions that can be filtered by text, with a placeholder row when there is
 * nothing to show. The constructor keeps the full list and builds rows from it through
 * setupListView. LogsFilter matches the full list against the typed text and, on publish, rebuilds
 * the rows from the matches and notifies the list. Each LogsItem renders one transaction with a
 * color bar and a status line whose color comes from getColorForLogStatusCode.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppTransactions;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LogsAdapter extends BaseAdapter implements ListAdapter {
	private Context mContext;
	/**
	 * The unfiltered source list; filtering only reads it, so clearing the text always brings back
	 * every transaction.
	 */
	private List<OnAppTransactions> mTransactions;
	/**
	 * The rows currently shown, replaced as a whole on each rebuild.
	 */
	private ArrayList<ListItem> items;
	private LogsFilter mFilter;

	public LogsAdapter(Context context, List<OnAppTransactions> transactions) {
		mContext = context;
		mTransactions = transactions;
		mFilter = new LogsFilter();
		setupListView(transactions);
	}
	
	/**
	 * Rebuilds the rows from scratch, so callers must call notifyDataSetChanged afterwards, as
	 * publishResults does; an empty list yields only the "no logs" row.
	 */
	public void setupListView(List<OnAppTransactions> transactions) {
		items = new ArrayList<ListItem>();
		
		if(transactions.size() == 0) {
			items.add(new NoObjectsItem(LayoutInflater.from(mContext), mContext.getResources().getString(R.string.logs_none)));
		}
		
		for(OnAppTransactions transaction : transactions) {
			LogsItem item = new LogsItem(transaction);
			items.add(item);
		}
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
		// Ids are positions, so they change whenever the filter changes the rows.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getViewType();
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	/**
	 * The transaction of the shown row; null for the "no logs" row.
	 */
	public OnAppTransactions getFilteredItemAtPos(int position) {
		ListItem item = items.get(position);
		return item instanceof LogsItem ? ((LogsItem) item).transaction : null;
	}

	public Filter getFilter() {
		return mFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).getView(convertView);
	}
	
	/**
	 * Status codes without a case, including TRANSACTION_UNKNOWN, fall back to the unknown color.
	 */
	public static int getColorForLogStatusCode(int code) {
		switch(code) {
			case OnAppTransactions.TRANSACTION_COMPLETE: return R.color.logs_status_complete;
			case OnAppTransactions.TRANSACTION_FAILED: return R.color.logs_status_failed;
			case OnAppTransactions.TRANSACTION_PENDING: return R.color.logs_status_pending;
			case OnAppTransactions.TRANSACTION_RUNNING: return R.color.logs_status_running;
		}

		return R.color.logs_status_unknown;
	}
	
	private class LogsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			
			// An empty or null constraint publishes the full list unchanged.
			if(TextUtils.isEmpty(constraint)) {
				results.values = mTransactions;
				return results;
			}
			
			List<OnAppTransactions> filtered_transactions = new ArrayList<OnAppTransactions>();
			// Both sides are lowercased, so the match ignores case: typing "FAIL" keeps a
			// transaction whose action or status contains "fail", "Failed" or "failure".
			constraint = constraint.toString().toLowerCase();
			
			for(OnAppTransactions transaction : mTransactions) {
				OnAppTransactions.OnAppTransaction t = transaction.getTransaction();
				
				if(t.getAction().toLowerCase().contains(constraint) || t.getStatus().toLowerCase().contains(constraint)) {
					filtered_transactions.add(transaction);
				}
			}
			
			results.values = filtered_transactions;
			
			return results;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The cast holds because performFiltering above only stores lists of transactions in
			// results.values.
			List<OnAppTransactions> filtered_values = (List<OnAppTransactions>) results.values;
			setupListView(filtered_values);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Row for one transaction, of view type 1 and always clickable; getFilteredItemAtPos reads its
	 * transaction back.
	 */
	private class LogsItem implements ListItem {
		private OnAppTransactions transaction;
		
		public LogsItem(OnAppTransactions transaction) {
			this.transaction = transaction;
		}
		
		@Override
		public View getView(View convertView) {
			if(convertView == null) {
				convertView = View.inflate(mContext, R.layout.logs_list_item, null);
			}
			
			View color_bar = convertView.findViewById(R.id.logs_colour);
			TextView logs_title = (TextView)convertView.findViewById(R.id.logs_title);
			TextView logs_date = (TextView)convertView.findViewById(R.id.logs_date);
			
			// The title is the readable action followed by the id, for example "Action(#42)".
			logs_title.setText(transaction.getTransaction().getNiceAction() + "(#" + transaction.getTransaction().getId() + ")");
			// The quoted parts wrap the date and the time in bold tags joined by " at ", and
			// Html.fromHtml below renders them.
			SimpleDateFormat format = new SimpleDateFormat("'<b>'dd/MM/yyyy'</b> at <b>'HH:mm'</b>'");
			
			int color_id = getColorForLogStatusCode(transaction.getTransaction().getStatusCode());
			// The same color resource both tints the side bar and, as a string, colors the status
			// text.
			color_bar.setBackgroundColor(mContext.getResources().getColor(color_id));
			
			// Drops the hash and the alpha of the color string resource, e.g. "#ffcc0000"
			// becomes "#cc0000", so it fits a font tag's color.
			String color = "#" + mContext.getResources().getString(color_id).substring(3);
			String html = String.format("<font color=\"%s\"><b>%s</b></font> | %s", color, transaction.getTransaction().getNiceStatus(), format.format(transaction.getTransaction().getCreatedAt()));
			logs_date.setText(Html.fromHtml(html));
			
			return convertView;
		}
		
		@Override
		public int getViewType() {
			return 1;
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
	}
}

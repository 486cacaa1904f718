/*
 * Lists a virtual machine's backups under a header and offers actions on them. The constructor
 * turns the backups into rows: a header, then one row per backup, or a "none" row when there are
 * none. The adapter counts and renders these rows instead of the ArrayAdapter's own objects. A
 * click passed to onClick either warns that the backup is not built yet or opens a dialog of
 * restore, convert and delete actions. Each action is shown only when the user's permission and a
 * resource flag both allow it, and it reports to the listener set through setListener.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;
import com.belmerix.onappdroid.util.GenericDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The backups also go to the ArrayAdapter, but getCount, getView and the other overrides use the
 * items rows, which include the header.
 */
public class VMDetailedBackupsAdapter extends ArrayAdapter<OnAppVMBackups> {
	private ArrayList<ListItem> items;
	private VMDetailedBackupsListener listener;
	private OnAppProfile.OnAppUser user;
	
	public VMDetailedBackupsAdapter(Context context, OnAppProfile.OnAppUser user, int textViewResourceId, List<OnAppVMBackups> objects) {
		super(context, textViewResourceId, objects);
		
		this.user = user;
		items = new ArrayList<ListItem>();
		
		items.add(new HeaderItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_backups)));
		
		if(objects.size() == 0) {
			items.add(new NoObjectsItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_backups_none)));
		}
		
		for(OnAppVMBackups backup : objects) {
			items.add(new VirtualMachineBackupItem(LayoutInflater.from(context), backup));
		}
	}
	
	public void setListener(VMDetailedBackupsListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getViewType();
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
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
	 * Counts rows rather than backups, so with three backups it returns 4 (header plus three), and
	 * with none it returns 2 (header plus placeholder).
	 */
	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * The caller must pass the position of a backup row; the header or placeholder row fails the
	 * cast with ClassCastException.
	 */
	public void onClick(int position) {
		VirtualMachineBackupItem item = (VirtualMachineBackupItem)items.get(position);
		item.onClick();
	}
	
	public interface VMDetailedBackupsListener {
		public void onBackupConvert(OnAppVMBackups.OnAppVMBackup backup);
		public void onBackupDelete(OnAppVMBackups.OnAppVMBackup backup);
		public void onBackupRestore(OnAppVMBackups.OnAppVMBackup backup);
	}
	
	private class VirtualMachineBackupItem implements ListItem {
		private LayoutInflater inflater;
		private OnAppVMBackups backups;
		private OnAppVMBackups.OnAppVMBackup backup;
		
		/**
		 * Keeps both the wrapper and the inner backup, and reads getBackup once at construction.
		 */
		public VirtualMachineBackupItem(LayoutInflater inflater, OnAppVMBackups backups) {
			this.inflater = inflater;
			this.backup = backups.getBackup();
			this.backups = backups;
		}
		
		@Override
		public int getViewType() {
			return 1;
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
		
		@Override
		public View getView(View convertView) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.vm_detailed_backups_item, null);
			}
			
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm");
			String date = format.format(backup.getCreatedAt());
			// The state word is the built label or the pending label, depending on isBuilt.
			String backup_state = backup.isBuilt() ? getContext().getResources().getString(R.string.vm_detailed_backups_built) : getContext().getResources().getString(R.string.vm_detailed_backups_pending);
			TextView backup_label = (TextView)convertView.findViewById(R.id.vm_backups_label);
			TextView backup_desc = (TextView)convertView.findViewById(R.id.vm_backups_desc);
			
			// The size is cut to a whole number, not rounded, so 1023.9 MB shows as "1023 MB".
			backup_label.setText(date + " (" + (int)backup.getMBBackupSize() + " MB)");
			
			String html = String.format("<b>%s</b> | %s: %s", backup_state, getContext().getResources().getString(R.string.vm_detailed_backups_type), backup.getBackupType());
			backup_desc.setText(Html.fromHtml(html));
			
			return convertView;
		}
		
		public void onClick() {
			// A backup that is not built only gets an informational dialog titled with its
			// creation time, and no actions are offered.
			if(!backup.isBuilt()) {
				Context context = getContext();
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm");
				GenericDialog.showDialog(context, format.format(backup.getCreatedAt()), context.getResources().getString(R.string.locked_vm), context.getResources().getString(R.string.okay));
			} else {
				AlertDialog dialog = buildDialog();
				
				// buildDialog returns null when no action is allowed, and then a click does
				// nothing.
				if(dialog != null) {
					dialog.show();
				}
			}
		}
		
		public AlertDialog buildDialog() {
			final DialogActionList list = new DialogActionList();
			
			// Each action needs both the user's permission and its resource flag to be true; one
			// of them alone is not enough.
			boolean enabled = getContext().getResources().getBoolean(R.bool.enable_virtual_machine_backup_restore);
			
			if(user.hasPermission(OnAppPermissionRequest.BACKUP_RESTORE) && enabled) {
				list.addAction(new DialogAction(getContext().getResources().getString(R.string.vm_detailed_backup_restore), new DialogActionListener() {
					@Override
					public void onClick() {
						// The listener is read when the action is clicked, so a listener set after
						// the dialog was built still gets the call; with none set the click is
						// dropped.
						if(listener != null) {
							listener.onBackupRestore(backup);
						}
					}
				}));
			}
			
			enabled = getContext().getResources().getBoolean(R.bool.enable_virtual_machine_backup_convert);
			
			if(user.hasPermission(OnAppPermissionRequest.BACKUP_CONVERT) && enabled) {
				list.addAction(new DialogAction(getContext().getResources().getString(R.string.vm_detailed_backup_convert), new DialogActionListener() {
					@Override
					public void onClick() {
						if(listener != null) {
							listener.onBackupConvert(backup);
						}
					}
				}));
			}
			
			enabled = getContext().getResources().getBoolean(R.bool.enable_virtual_machine_backup_delete);
			
			if(user.hasPermission(OnAppPermissionRequest.BACKUP_DELETE) && enabled) {
				list.addAction(new DialogAction(getContext().getResources().getString(R.string.vm_detailed_backup_delete), new DialogActionListener() {
					@Override
					public void onClick() {
						if(listener != null) {
							listener.onBackupDelete(backup);
						}
					}
				}));
			}
			
			// An empty list would give a dialog without any choices, so no dialog is built.
			if(list.size() == 0) {
				return null;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm");
				builder.setTitle(format.format(backup.getCreatedAt()));
				
				// The titles are added in the order restore, convert, delete, skipping any that
				// are not allowed. The same list maps the tapped index back, so index 0 is
				// whichever action came first, for example convert when restore is not allowed.
				builder.setItems(list.getActionTitles(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						list.onClick(which);
					}
				});
				
				return builder.create();
			}
		}
	}
}

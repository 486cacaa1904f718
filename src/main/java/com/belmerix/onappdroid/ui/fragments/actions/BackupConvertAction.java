/*
 * Shows a form asking for a label, a minimum disk size and a minimum RAM size, checks the three
 * fields, and sends a request that converts the chosen backup using those values. The dialog's
 * positive button gets its own View listener after show(). A failed check therefore shows an error
 * dialog while the form stays open, and a passing check closes the form and hands the built model
 * to doConvertBackup. The background task looks up the active account from stored preferences,
 * refreshes the user, then calls the service. Its callbacks hide the loading dialog, show a result
 * dialog and, on success, notify the fragment through ActionNotifier.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMBackupConvert;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class BackupConvertAction extends BaseAction {

	private OnAppVMBackups.OnAppVMBackup mBackup;
	private Fragment mFragment;
	/**
	 * Holds the running conversion task; the task's onFinally sets it back to null once the task
	 * ends.
	 */
	private SafeAsyncTask<Void> mBackupConvertTask;
	/**
	 * The inflated form is kept in a field so the button listener can read the three EditText
	 * fields after the dialog is built.
	 */
	private View inputDialogBox;

	public BackupConvertAction(Fragment fragment, OnAppVMBackups.OnAppVMBackup backup) {
		super(fragment);
		this.mFragment = fragment;
		this.mBackup = backup;
	}

	@Override
	public void executeAction() {
		getConvertDetails();
	}

	public void getConvertDetails() {
		final Fragment fragment = mFragment;
		final Context context = fragment.getActivity();
		inputDialogBox =
				LayoutInflater.from(mFragment.getActivity())
					.inflate(R.layout.vm_detailed_backups_convert_dialog, null);
		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(context);
		alertDialogBuilder
			.setTitle(R.string.vm_detailed_backup_convert)
			.setView(inputDialogBox)
			.setPositiveButton(R.string.vm_detailed_backup_convert_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Left empty; the click is handled on the button below
						}
					})
			.setNegativeButton(R.string.vm_detailed_backup_convert_cancel,
					null);

		// create alert dialog
		final AlertDialog dialog = alertDialogBuilder.create();
		// show() must run before getButton, because an AlertDialog's buttons only exist once it
		// has been shown. The View listener set below replaces the default click handling, which
		// would otherwise close the dialog on every press.
		dialog.show();

		// Do Validation Checks
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					EditText label =
							(EditText) inputDialogBox.findViewById(R.id.backups_convert_label);
					EditText disk =
							(EditText) inputDialogBox.findViewById(R.id.backups_convert_disk);
					EditText ram =
							(EditText) inputDialogBox.findViewById(R.id.backups_convert_ram);
					OnAppVMBackupConvert model =
							validateInputAndModel(
									label.getText().toString(),
									disk.getText().toString(),
									ram.getText().toString()
							);
					// A null model means some field failed a check, so the form is left open for
					// the user to correct.
					if (model != null) {
						dialog.dismiss();
						doConvertBackup(model);
					} else {
						Context fragmentContext =
								BackupConvertAction.this.mFragment.getActivity();
						GenericDialog.showDialog(fragmentContext,
								fragmentContext.getResources().getString(
										R.string.vm_detailed_backup_convert_failed),
								fragmentContext.getResources().getString(
										R.string.vm_detailed_backup_convert_validate),
								fragmentContext.getResources().getString(R.string.okay));
					}
				}
			});
	}

	/**
	 * Returns null at the first rule that fails. The label must not be blank, and disk and RAM
	 * must each parse as a long greater than zero. For example, label "web", disk "20" and RAM
	 * "1024" give a model with those values, while a disk of "0", "-5", "2.5" or " 20" gives null.
	 */
	public OnAppVMBackupConvert validateInputAndModel(
			String label, String disk, String ram) {

		if (label.trim().equals("")) {
			return null;
		}

		if (disk.trim().equals("")) {
			return null;
		}

		long minDisk;
		try {
			// Parsing uses the untrimmed text. Surrounding spaces make Long.valueOf throw, so that
			// input is rejected even though the blank check above passed.
			minDisk = Long.valueOf(disk);
		} catch (Exception e) {
			return null;
		}

		if (minDisk <= 0) {
			return null;
		}

		if (ram.trim().equals("")) {
			return null;
		}

		long minRam;
		try {
			minRam = Long.valueOf(ram);
		} catch (Exception e) {
			return null;
		}

		if (minRam <= 0) {
			return null;
		}

		// If we get here, we must be valid!
		OnAppVMBackupConvert convert = new OnAppVMBackupConvert();
		// The label is stored as typed, spaces included; it was trimmed only for the blank check.
		convert.getBackup().setLabel(label);
		convert.getBackup().setMinDiskSize(minDisk);
		convert.getBackup().setMinMemorySize(minRam);
		return convert;
	}

	/**
	 * The loading dialog is shown before the task starts, and both the success path and the
	 * failure path hide it again.
	 */
	public void doConvertBackup(OnAppVMBackupConvert model) {
		showLoadingDialog();
		mBackupConvertTask = new OnAppBackupConvertTask(model);
		mBackupConvertTask.execute();
	}

	/**
	 * Runs on success. If the fragment does not implement BaseAction.ActionNotifier, the cast at
	 * the end throws ClassCastException, and onSuccess then reports that exception as a failure.
	 */
	public void onBackupConvertCompleted() {
		hideLoadingDialog();
		Context context = mFragment.getActivity();
		GenericDialog.showDialog(context, context.getResources()
				.getString(R.string.vm_detailed_backup_convert_scheduled),
				context.getResources().getString(R.string.vm_detailed_backup_convert_completed_detailed),
				context.getResources().getString(R.string.okay));
		((BaseAction.ActionNotifier) mFragment).onActionCompleted();
	}

	/**
	 * Prints the cause, or the exception itself when it has no cause. Auth errors go to the
	 * application's failedAuthentication handler and show no dialog. Every other error shows a
	 * failure dialog with the text OnAppLoginUtil derives from the exception.
	 */
	@Override
	public void onActionFailed(Exception e) {
		hideLoadingDialog();
		Throwable error = e.getCause() != null ? e.getCause() : e;
        error.printStackTrace();
        if (OnAppLoginUtil.isAuthError(e)) {
            ((OnApp) mFragment.getActivity().getApplication()).failedAuthentication();
            return;
        }

		Context context = mFragment.getActivity();
		GenericDialog
				.showDialog(
						context,
						context.getResources().getString(
								R.string.vm_detailed_backup_convert_failed),
						OnAppLoginUtil.getErrorMessage(context, e),
						context.getResources().getString(R.string.okay));
	}

	/**
	 * Performs the request off the UI thread and sends its outcome to the outer action's
	 * completion and failure handlers.
	 */
	private class OnAppBackupConvertTask extends SafeAsyncTask<Void> {

		private OnAppVMBackupConvert convertModel;

		public OnAppBackupConvertTask(OnAppVMBackupConvert model) {
			this.convertModel = model;
		}

		@Override
		public Void call() throws Exception {
			// Do the ConvertBackup call
			final Context context = mFragment.getActivity();
			SharedPreferences settings = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
			// -1 is the fallback when no active account id has been stored.
			int accountID = settings.getInt("activeAccountID", -1);
			OnAppAccount activeAccount = OnAppAccountManager.getInstance(context).getSetActiveAccount(accountID);
            OnAppUserManager.getInstance(context).getUser(true, activeAccount);
            // The backup id is sent as a string together with the checked model.
            OnAppRequester.provideService(context, activeAccount)
					.convertBackup(String.valueOf(mBackup.getId()), convertModel);
			return null;
		}

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // An exception thrown by the failure handler itself is swallowed, so it cannot escape
            // the task callback.
            try {
                onActionFailed(e);
            } catch (Exception ex) {
                // Nothing can be done here
            }
        }

        @Override
		public void onSuccess(Void t) {
            // If the completion handler throws, the exception is reported through the same failure
            // path as a failed request.
            try {
                onBackupConvertCompleted();
            } catch (Exception e) {
                onActionFailed(e);
            }
		}

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the reference whether the task succeeded or failed.
            mBackupConvertTask = null;
        }
	}

}

/*
 * Asks the user to confirm deleting a backup, naming the backup by its creation time, and on
 * confirmation sends the delete request from a background task. The confirm button calls
 * doDeleteBackup, which shows a loading dialog and starts the task. The task reads the active
 * account from stored preferences, refreshes the user, then calls the service with the backup id.
 * Success shows a scheduled message and notifies the fragment. A failure hides the loading dialog
 * and either reports an auth failure to the application or shows an error dialog.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

import java.text.SimpleDateFormat;

public class BackupDeleteAction extends BaseAction {

	private OnAppVMBackups.OnAppVMBackup mBackup;
	private Fragment mFragment;
	private SafeAsyncTask<Void> mBackupDeleteTask;

	public BackupDeleteAction(Fragment fragment, OnAppVMBackups.OnAppVMBackup backup) {
		super(fragment);
		this.mFragment = fragment;
		this.mBackup = backup;
	}

	@Override
	public void executeAction() {
		confirmAction();
	}

	public void confirmAction() {
		final Context context = mFragment.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.vm_detailed_backup_delete);
		// The creation time is formatted as day/month/year, the literal word "at", then 24-hour
		// hours and minutes, using the default locale and time zone. The result fills the confirm
		// string's format argument.
		String message = context.getResources().getString(R.string.vm_detailed_backup_delete_confirm,
				new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm").format(mBackup.getCreatedAt()));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.vm_detailed_backup_delete_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDeleteBackup();
			}

		});
		// The cancel button has no listener, so it only closes the dialog and no request is sent.
		builder.setNegativeButton(R.string.vm_detailed_backup_delete_no, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs only from the confirm button; the loading dialog stays up until the completion or
	 * failure handler hides it.
	 */
	public void doDeleteBackup() {
		showLoadingDialog();
		mBackupDeleteTask = new OnAppBackupDeleteTask();
		mBackupDeleteTask.execute();
	}

	/**
	 * Completion handler for the delete request; it casts the fragment to ActionNotifier.
	 */
	public void onBackupDeleteCompleted() {
		// Hides the loading dialog before the result dialog appears. hideLoadingDialog does
		// nothing if no loading dialog is held.
		hideLoadingDialog();
		Context context = mFragment.getActivity();
		GenericDialog.showDialog(context, context.getResources()
				.getString(R.string.vm_detailed_backup_delete_scheduled),
				context.getResources().getString(R.string.vm_detailed_backup_delete_completed_detailed),
				context.getResources().getString(R.string.okay));
		((BaseAction.ActionNotifier) mFragment).onActionCompleted();
	}

	@Override
	public void onActionFailed(Exception e) {
		hideLoadingDialog();
		// Only the cause is printed when one exists, but the auth check and the message below
		// still use the outer exception.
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
								R.string.vm_detailed_backup_delete_failed),
						OnAppLoginUtil.getErrorMessage(context, e),
						context.getResources().getString(R.string.okay));
	}

	/**
	 * Sends the delete request off the UI thread; it uses mBackup from the outer action, so the
	 * backup given to the constructor decides which id is deleted.
	 */
	private class OnAppBackupDeleteTask extends SafeAsyncTask<Void> {

		@Override
		public Void call() throws Exception {
			// Do the DeleteBackup call
			final Context context = mFragment.getActivity();
			SharedPreferences settings = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
			// -1 is used when no active account id is stored.
			int accountID = settings.getInt("activeAccountID", -1);
			OnAppAccount activeAccount = OnAppAccountManager.getInstance(context).getSetActiveAccount(accountID);
            OnAppUserManager.getInstance(context).getUser(true, activeAccount);
            OnAppRequester.provideService(context, activeAccount)
					.deleteBackup(String.valueOf(mBackup.getId()));
			return null;
		}

        @Override
        protected void onException(Exception e) throws RuntimeException {
            try {
                // Any exception thrown while reporting the failure is dropped here.
                onActionFailed(e);
            } catch (Exception ex) {
                // Nothing can be done here
            }
        }

        @Override
		public void onSuccess(Void t) {
            try {
                // An exception from the completion handler, such as the ActionNotifier cast
                // failing, is treated as a failed delete.
                onBackupDeleteCompleted();
            } catch (Exception e) {
                onActionFailed(e);
            }
		}

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after success or failure and drops the task reference.
            mBackupDeleteTask = null;
        }
	}

}

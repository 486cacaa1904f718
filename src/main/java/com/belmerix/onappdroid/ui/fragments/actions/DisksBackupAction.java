/*
 * Requests a backup of one disk with no confirmation step. executeAction shows the loading dialog
 * and starts the task. The task reads the active account id from the "OnAppLogin" preferences,
 * resolves that account and loads its user. Then it sends the backup request with the disk id and
 * default backup parameters. On success, a completion dialog is shown. On failure, the root cause
 * is logged, and the code either reports failed authentication to the application or shows an
 * error dialog built from the exception.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMBackupParams;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class DisksBackupAction extends BaseAction {

	private SafeAsyncTask<Void> mBackupTask;

    private Fragment mFragment;
    private OnAppVMDisks.OnAppVMDisk mDisk;
    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;

	public DisksBackupAction(Fragment fragment, OnAppVMDisks.OnAppVMDisk disk,
			OnAppVirtualMachines.OnAppVirtualMachine machine) {
		super(fragment);
        this.mFragment = fragment;
        this.mDisk = disk;
        this.mMachine = machine;
	}

	@Override
	public void executeAction() {
		// The loading dialog is shown before the task starts; onBackupCompleted and onActionFailed
		// each hide it again.
		showLoadingDialog();

		mBackupTask = new OnAppVMDiskBackupTask();
		mBackupTask.execute();
	}

	public void onBackupCompleted() {
		hideLoadingDialog();

		Context context = mFragment.getActivity();
		GenericDialog.showDialog(
				context,
				context.getResources().getString(
						R.string.vm_detailed_disk_backup),
				context.getResources().getString(
						R.string.vm_detailed_disk_backup_completed_detailed),
				context.getResources().getString(R.string.okay));
	}

	@Override
	public void onActionFailed(final Exception e) {
		hideLoadingDialog();

		// Logs the wrapped cause when one exists. For example, if an exception wraps an
		// IOException, the IOException's trace is printed.
		Throwable exception = e.getCause() != null ? e.getCause() : e;
		exception.printStackTrace();

		// The auth check is given the original exception, not the unwrapped cause used for
		// logging.
		if (OnAppLoginUtil.isAuthError(e)) {
			((OnApp) mFragment.getActivity().getApplication())
					.failedAuthentication();
		} else {
			Context context =  mFragment.getActivity();
			GenericDialog.showDialog(context, context.getResources().getString(
					R.string.vm_detailed_disk_backup_failed),
					OnAppLoginUtil.getErrorMessage(context, e), context.getResources()
							.getString(R.string.okay));
		}
	}

	private class OnAppVMDiskBackupTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            Context context = mFragment.getActivity();
			SharedPreferences preferences = context.getSharedPreferences(
					"OnAppLogin", Context.MODE_PRIVATE);
			// If no active account has been saved, the default -1 is passed straight to
			// getSetActiveAccount.
			int activeAccountId = preferences.getInt("activeAccountID",
					-1);
			OnAppAccount account = OnAppAccountManager.getInstance(context)
					.getSetActiveAccount(activeAccountId);
			// The user lookup runs on the same background thread before the backup request, so if
			// it throws, no backup is requested.
			OnAppUserManager.getInstance(context).getUser(true, account);

			// The numeric disk id goes out as a string, so id 42 is sent as "42".
			OnAppRequester.provideService(context, account).backupDisk(
					String.valueOf(mDisk.getId()),
					new OnAppVMBackupParams());

            return null;
        }

        @Override
		protected void onException(Exception e) throws RuntimeException {
			// onActionFailed needs the fragment's activity for the auth callback and the dialog,
			// so this call can itself throw.
			try {
                onActionFailed(e);
			} catch (Exception nestedException) {
				// the fragment may be gone; nothing left to report to
			}
		}

		@Override
		public void onSuccess(Void nothing) {
			// If the completion dialog throws, onActionFailed runs and calls hideLoadingDialog a
			// second time.
			try {
                onBackupCompleted();
			} catch (Exception e) {
                onActionFailed(e);
            }
        }

        @Override
		protected void onFinally() throws RuntimeException {
			mBackupTask = null;
		}
	}
}

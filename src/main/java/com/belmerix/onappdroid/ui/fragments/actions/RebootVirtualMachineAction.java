/*
 * Reboots one virtual machine after the user confirms it. The confirm button starts a background
 * task that looks up the active account from the "OnAppLogin" preferences and loads that account's
 * user. The task then sends the reboot request using the machine's identifier. On success, the
 * machine is marked locked, a "reboot scheduled" dialog is shown and the fragment is notified
 * through ActionNotifier. On failure, the loading dialog is hidden and the cause is logged. An
 * auth error goes to the application; any other error appears in a dialog whose text comes from
 * OnAppLoginUtil.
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
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class RebootVirtualMachineAction extends BaseAction {

	private SafeAsyncTask<Void> mRebootTask;

	private Fragment mFragment;
	/**
	 * The machine supplies the label for the confirm message and the identifier for the request,
	 * and is marked locked after success.
	 */
	private OnAppVirtualMachines.OnAppVirtualMachine mMachine;

	public RebootVirtualMachineAction(Fragment fragment,
			OnAppVirtualMachines.OnAppVirtualMachine machine) {
		super(fragment);
		this.mFragment = fragment;
		this.mMachine = machine;
	}

	@Override
	public void executeAction() {
		confirmAction();
	}

	public void confirmAction() {
		Context context = mFragment.getActivity();

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.reboot_vm);
		alertDialog.setMessage(context.getResources().getString(
				R.string.reboot_confirm, mMachine.getLabel()));
		alertDialog.setPositiveButton(R.string.reboot_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doReboot();
					}
				});
		alertDialog.setNegativeButton(R.string.reboot_no, null);
		alertDialog.create().show();
	}

	public void doReboot() {
		// The loading dialog shown here is hidden by onRebootCompleted or onActionFailed,
		// whichever one runs.
		showLoadingDialog();

		mRebootTask = new OnAppVirtualMachineRebootTask();
		mRebootTask.execute();
	}

	public void onRebootCompleted() {
		hideLoadingDialog();
		// The lock is set before the dialog is built, so it stays set even if the dialog or the
		// notifier cast then throws.
		mMachine.setLocked(true);

		Context context = mFragment.getActivity();
		GenericDialog.showDialog(
				context,
				context.getResources().getString(R.string.reboot_scheduled),
				context.getResources().getString(
						R.string.reboot_completed_detailed),
				context.getResources().getString(R.string.okay));

		((ActionNotifier) mFragment).onActionCompleted();
	}

	@Override
	public void onActionFailed(final Exception e) {
		hideLoadingDialog();

		// Prefers the cause when one is present; e itself is still what isAuthError and
		// getErrorMessage receive.
		Throwable exception = e.getCause() != null ? e.getCause() : e;
		exception.printStackTrace();

		if (OnAppLoginUtil.isAuthError(e)) {
			((OnApp) mFragment.getActivity().getApplication())
					.failedAuthentication();
		} else {
			Context context = mFragment.getActivity();
			GenericDialog.showDialog(context, context.getResources().getString(
					R.string.reboot_failed),
					OnAppLoginUtil.getErrorMessage(context, e), context
							.getResources().getString(R.string.okay));
		}
	}

	private class OnAppVirtualMachineRebootTask extends SafeAsyncTask<Void> {
		@Override
		public Void call() throws Exception {
			Context context = mFragment.getActivity();
			SharedPreferences preferences = context.getSharedPreferences(
					"OnAppLogin", Context.MODE_PRIVATE);
			// The key is absent before any account has been made active, so -1 is passed on as the
			// account id.
			int activeAccountId = preferences.getInt("activeAccountID",
					-1);
			OnAppAccount account = OnAppAccountManager.getInstance(context)
					.getSetActiveAccount(activeAccountId);
			// The user is loaded before the reboot call; a throw here skips the request and goes
			// to onException.
			OnAppUserManager.getInstance(context).getUser(true, account);

			// The machine is addressed by getIdentifier() on the wrapper passed to the
			// constructor.
			OnAppRequester.provideService(context, account)
					.rebootVirtualMachine(mMachine.getIdentifier());
			return null;
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			try {
				// Reporting touches the fragment's activity and resources, so a second throw is
				// possible and is dropped.
				onActionFailed(e);
			} catch (Exception nestedException) {
				// the fragment may be gone; nothing left to report to
			}
		}

		@Override
		public void onSuccess(Void nothing) {
			try {
				// A failure inside onRebootCompleted goes to onActionFailed, which hides the
				// loading dialog again and shows an error dialog.
				onRebootCompleted();
			} catch (Exception e) {
				onActionFailed(e);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Drops the task reference once the task has finished, whether it succeeded or failed.
			mRebootTask = null;
		}
	}
}

/*
 * Sends an edit of a virtual machine after the user confirms it. Confirming runs a background
 * task. The task resolves the active account from the "OnAppLogin" preferences, loads its user,
 * forces two allow flags on the edit model, and sends the edit by the machine's identifier. On
 * success, the machine is marked locked locally and the fragment is notified through
 * ActionNotifier. On failure, an auth error is handed to the application. Any other error is shown
 * in a dialog, which tries to show the server's first error text from the response body.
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
import com.belmerix.onappdroid.models.OnAppErrors;
import com.belmerix.onappdroid.models.OnAppVMEdit;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppHTTPError;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class EditVirtualMachineAction extends BaseAction {

	private SafeAsyncTask<Void> mEditTask;

	private Fragment mFragment;
	private OnAppVirtualMachines.OnAppVirtualMachine mMachine;
	/**
	 * This is the caller's edit model; the task changes flags on it in place before sending it.
	 */
	private OnAppVMEdit mEditModel;

	public EditVirtualMachineAction(Fragment fragment,
			OnAppVirtualMachines.OnAppVirtualMachine machine, OnAppVMEdit editModel) {
		super(fragment);
		this.mFragment = fragment;
		this.mMachine = machine;
		this.mEditModel = editModel;
	}

	@Override
	public void executeAction() {
		confirmAction();
	}

	public void confirmAction() {
		Context context = mFragment.getActivity();

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.edit_vm);
		alertDialog.setMessage(context.getResources().getString(
				R.string.edit_vm_confirm, mMachine.getLabel()));
		alertDialog.setPositiveButton(R.string.edit_vm_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doEdit();
					}
				});
		alertDialog.setNegativeButton(R.string.edit_vm_no, null);
		alertDialog.create().show();
	}

	public void doEdit() {
		showLoadingDialog();
		mEditTask = new OnAppVirtualMachineEditTask();
		mEditTask.execute();
	}

	public void onEditCompleted() {
		hideLoadingDialog();
		// The local machine is marked locked only after the request returns, and before the
		// fragment is told to refresh.
		mMachine.setLocked(true);
		((ActionNotifier) mFragment).onActionCompleted();
	}

	@Override
	public void onActionFailed(final Exception e) {
		hideLoadingDialog();

		Throwable exception = e.getCause() != null ? e.getCause() : e;
		exception.printStackTrace();

		// Returning here skips the error dialog, so an auth failure produces only the
		// application-level handling.
		if (OnAppLoginUtil.isAuthError(e)) {
			((OnApp) mFragment.getActivity().getApplication())
					.failedAuthentication();
			return;
		}

		Context context = mFragment.getActivity();
		String dialogTitle = context.getResources().getString(
				R.string.edit_vm_failed);
		// This is the default message, with edit_vm_generic_failure passed as the fallback text.
		// It stays in place unless the error body below can be parsed.
		String dialogMessage = OnAppLoginUtil.getErrorMessageWithGeneric(
				context, e, context.getResources().getString(
						R.string.edit_vm_generic_failure));

		// The cast below reads e.getCause(), not e. If the cause has another type, the resulting
		// ClassCastException is caught and the default message stays.
		if (OnAppLoginUtil.isTypeOfException(e,
				OnAppHTTPError.OnAppRetrofitErrorException.class)) {
			try {
				OnAppHTTPError.OnAppRetrofitErrorException retrofitException = (OnAppHTTPError.OnAppRetrofitErrorException) e
						.getCause();
				// A null body, non-JSON text or a body that does not match OnAppErrors throws here
				// and ends in the empty catch.
				OnAppErrors errors = OnAppRequester.getGSONInstance().fromJson(
						(String) retrofitException.getError().getBody(),
						OnAppErrors.class);

				if (errors != null) {
					// Only the first entry of getErrors() is shown. An empty list makes get(0)
					// throw, which also keeps the default message.
					dialogMessage = String.format(context.getResources()
							.getString(R.string.edit_vm_generic_failure_return),
							errors.getErrors().get(0));
				}
			} catch (Exception genericShit) {
				// unparsable error body; keep the generic message
			}
		}

		GenericDialog.showDialog(context, dialogTitle, dialogMessage, context
				.getResources().getString(R.string.okay));
	}

	private class OnAppVirtualMachineEditTask extends SafeAsyncTask<Void> {
		@Override
		public Void call() throws Exception {
			Context context = mFragment.getActivity();
			SharedPreferences preferences = context.getSharedPreferences(
					"OnAppLogin", Context.MODE_PRIVATE);
			int activeAccountId = preferences.getInt("activeAccountID",
					-1);
			OnAppAccount account = OnAppAccountManager.getInstance(context)
					.getSetActiveAccount(activeAccountId);
			OnAppUserManager.getInstance(context).getUser(true, account);

			// Every request is sent with both flags set to 1, whatever values the caller placed in
			// the model.
			mEditModel.getVirtualMachine().setAllowColdResize(1);
			mEditModel.getVirtualMachine().setAllowMigration(1);
			// The edit is addressed by getIdentifier() and carries the whole mEditModel as its
			// body.
			OnAppRequester.provideService(context, account)
					.editVirtualMachine(mMachine.getIdentifier(), mEditModel);
			return null;
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			try {
				// The failure handler can throw, for example if the fragment has no activity; the
				// catch stops that from escaping.
				onActionFailed(e);
			} catch (Exception nestedException) {
				// the fragment may be gone; nothing left to report to
			}
		}

		@Override
		public void onSuccess(Void nothing) {
			try {
				// If notifying the fragment throws, a failure dialog is shown even though the
				// server has already accepted the edit.
				onEditCompleted();
			} catch (Exception e) {
				onActionFailed(e);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Drops the finished task so the next doEdit creates a new one.
			mEditTask = null;
		}
	}
}

/*
 * Sends a request to create a virtual machine from a model supplied by the caller, with a loading
 * dialog shown while a background task runs. There is no confirmation step: executeAction starts
 * the task at once. On success the fragment is notified through ActionNotifier and no message is
 * shown. On failure, auth errors go to the application; other errors show a dialog whose text,
 * when it can be extracted, is the first error string parsed from the server's JSON response body.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppErrors;
import com.belmerix.onappdroid.models.OnAppVMCreate;
import com.belmerix.onappdroid.requests.OnAppHTTPError;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class CreateVirtualMachineAction extends BaseAction {

	private OnAppVMCreate mCreateModel;
	private Fragment mFragment;
	private SafeAsyncTask<Void> mCreateTask;

	public CreateVirtualMachineAction(Fragment fragment, OnAppVMCreate model) {
		super(fragment);
		this.mFragment = fragment;
		this.mCreateModel = model;
	}

	@Override
	public void executeAction() {
		showLoadingDialog();
		mCreateTask = new OnAppVirtualMachineCreateTask();
		mCreateTask.execute();
	}

	/**
	 * No result dialog is shown here; what follows is up to the fragment's onActionCompleted.
	 */
	public void onCreateCompleted() {
		hideLoadingDialog();
		((BaseAction.ActionNotifier) mFragment).onActionCompleted();
	}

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
		String primaryMessage =
				context.getResources().getString(R.string.create_vm_failed);
		// Starts from the message OnAppLoginUtil derives from the exception, with
		// create_vm_generic_failure as its fallback; the block below may replace it.
		String message =
				OnAppLoginUtil
					.getErrorMessageWithGeneric(
							context,
							e,
							context.getResources().getString(
									R.string.create_vm_generic_failure
							)
					);

		// If thrown by the OnApp core, attempt to extract a real message
		if (OnAppLoginUtil.isTypeOfException(
				e,
				OnAppHTTPError.OnAppRetrofitErrorException.class
		)) {
			// The exception object is taken from e.getCause(). If it is not of that type, its body
			// is not a String, or the JSON cannot be parsed, the catch below keeps the earlier
			// message.
			try {
				OnAppHTTPError.OnAppRetrofitErrorException oex =
						(OnAppHTTPError.OnAppRetrofitErrorException) e.getCause();
				// The error body is parsed with the shared Gson instance. Only the first entry of
				// the error list is used, and an empty list makes get(0) throw, which the catch
				// absorbs.
				OnAppErrors errors =
						OnAppRequester
							.getGSONInstance()
							.fromJson(
									(String) oex.getError().getBody(),
									OnAppErrors.class
							);
				if (errors != null) {
					// String.format puts that first server error into the
					// create_vm_generic_failure_return text.
					message =
							String.format(context.getResources().getString(
									R.string.create_vm_generic_failure_return
							), errors.getErrors().get(0));
				}
			} catch (Exception ex) {
				// Failed to extract it, so just use the generic message
			}
		}

		GenericDialog.showDialog(
				context,
				primaryMessage,
				message,
				context.getResources().getString(R.string.okay)
		);
	}

	/**
	 * Sends the create request off the UI thread using the model passed to the action's
	 * constructor.
	 */
	private class OnAppVirtualMachineCreateTask extends SafeAsyncTask<Void> {

		@Override
		public Void call() throws Exception {
			final Context context = mFragment.getActivity();
			SharedPreferences settings =
					context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
			// -1 is the fallback when no active account id has been stored.
			int accountID = settings.getInt("activeAccountID", -1);
			OnAppAccount activeAccount =
					OnAppAccountManager
						.getInstance(context)
						.getSetActiveAccount(accountID);
            OnAppUserManager.getInstance(context).getUser(true, activeAccount);
			OnAppRequester
				.provideService(context, activeAccount)
				.createVirtualMachine(mCreateModel);
			return null;
		}

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Exceptions thrown while reporting the failure are swallowed here.
            try {
                onActionFailed(e);
            } catch (Exception ex) {
                // Nothing can be done here
            }
        }

        @Override
		public void onSuccess(Void t) {
            // If notifying the fragment throws, the exception is shown as a creation failure.
            try {
                onCreateCompleted();
            } catch (Exception e) {
                onActionFailed(e);
            }
		}

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the task reference once the task has finished, whatever the outcome.
            mCreateTask = null;
        }
	}

}

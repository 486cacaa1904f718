/*
 * Removes a saved account after the user confirms it in a dialog. The positive button calls
 * doDelete, which shows the loading dialog and starts a background task. That task deletes the
 * account through OnAppAccountManager and then invalidates the shared cache. On success,
 * onAccountDeleted hides the loading dialog and notifies the fragment, which must implement
 * ActionNotifier. onActionFailed does nothing here.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class DeleteAccountAction extends BaseAction {

	/**
	 * Holds the running delete task; onFinally sets it back to null.
	 */
	private SafeAsyncTask<OnAppAccount> mAccountDeleteTask;

    private Fragment mFragment;
	private OnAppAccount mAccount;

	public DeleteAccountAction(Fragment fragment, OnAppAccount account) {
		super(fragment);
        this.mFragment = fragment;
        this.mAccount = account;
	}

	@Override
	public void executeAction() {
		confirmAction();
	}

	/**
	 * Both strings come from mAccount, so the message names the exact user and server being
	 * removed. The negative button has no listener, so choosing it only closes the dialog.
	 */
	public void confirmAction() {
		Context context = mFragment.getActivity();

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.accounts_delete);
		alertDialog.setMessage(context.getResources().getString(
				R.string.accounts_delete_confirm, mAccount.getUsername(),
				mAccount.getServerAddress()));
		alertDialog.setPositiveButton(R.string.accounts_delete_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doDelete();
					}
				});
		alertDialog.setNegativeButton(R.string.accounts_delete_no, null);
		alertDialog.create().show();
	}

	public void doDelete() {
		showLoadingDialog();
		this.mAccountDeleteTask = new OnAppAccountDeleteTask();
		mAccountDeleteTask.execute();
	}

	/**
	 * If the fragment does not implement ActionNotifier, the cast throws; onSuccess catches that
	 * and passes it to onActionFailed.
	 */
	public void onAccountDeleted() {
		hideLoadingDialog();
		((ActionNotifier) mFragment).onActionCompleted();
	}

	@Override
	public void onActionFailed(final Exception e) {

	}

	private class OnAppAccountDeleteTask extends SafeAsyncTask<OnAppAccount> {
        @Override
        public OnAppAccount call() throws Exception {
            Context context = mFragment.getActivity();
            OnAppAccountManager.getInstance(context).deleteAccount(mAccount);
            // This line runs only if deleteAccount returned without throwing, so a failed delete
            // leaves the cache untouched.
            CacheManager.getInstance(context).invalidateCache();
            // The returned account is not used by onSuccess, which relies on the fields instead.
            return mAccount;
        }

		@Override
		protected void onException(Exception e) throws RuntimeException {
			onActionFailed(e);
		}

		@Override
		public void onSuccess(OnAppAccount account) {
			try {
                onAccountDeleted();
			} catch (Exception e) {
                onActionFailed(e);
            }
        }

        @Override
		protected void onFinally() throws RuntimeException {
			// Clearing the field lets a later doDelete create a new task instead of reusing this
			// one.
			mAccountDeleteTask = null;
		}
	}
}

/*
 * Reboots a load balancer after the user confirms it in a dialog. Confirming shows the loading
 * dialog and runs a background task. The task resolves the active account from the "OnAppLogin"
 * preferences, loads its user, and asks the service to reboot the load balancer by identifier. On
 * success, the load balancer is marked locked, a "scheduled" dialog is shown and the fragment is
 * notified. On failure, the loading dialog is hidden, the cause is logged, and either failed
 * authentication is reported or an error dialog is shown.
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
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class RebootLoadBalancerAction extends BaseAction {

	private SafeAsyncTask<Void> mRebootTask;

	private Fragment mFragment;
	/**
	 * This wrapper is read in two ways: getName() for the confirm text, and getLoadBalancer() for
	 * the locked flag and the identifier sent in the request.
	 */
	private OnAppLoadBalancers.OnAppLoadBalancer mMachine;

	public RebootLoadBalancerAction(Fragment fragment, OnAppLoadBalancers.OnAppLoadBalancer machine) {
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
		alertDialog.setTitle(R.string.reboot_lb);
		alertDialog.setMessage(context.getResources().getString(
				R.string.reboot_lb_confirm, mMachine.getName()));
		alertDialog.setPositiveButton(R.string.reboot_lb_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doReboot();
					}
				});
		alertDialog.setNegativeButton(R.string.reboot_lb_no, null);
		alertDialog.create().show();
	}

	public void doReboot() {
		showLoadingDialog();
		mRebootTask = new OnAppLoadBalancerRebootTask();
		mRebootTask.execute();
	}

	public void onRebootCompleted() {
		hideLoadingDialog();
		// The locked flag is set on the inner load balancer object before the dialog and the
		// fragment notification.
		mMachine.getLoadBalancer().setLocked(true);

		Context context = mFragment.getActivity();
		GenericDialog.showDialog(context, context.getResources().getString(
				R.string.reboot_lb_scheduled), context.getResources()
				.getString(R.string.reboot_lb_completed_detailed), context
				.getResources().getString(R.string.okay));

		((ActionNotifier) mFragment).onActionCompleted();
	}

	@Override
	public void onActionFailed(final Exception e) {
		hideLoadingDialog();

		// Prints the cause if there is one, otherwise the exception itself; the auth check below
		// still inspects e.
		Throwable exception = e.getCause() != null ? e.getCause() : e;
		exception.printStackTrace();

		// Auth errors skip the dialog entirely and go to the application's failedAuthentication.
		if (OnAppLoginUtil.isAuthError(e)) {
			((OnApp) mFragment.getActivity().getApplication())
					.failedAuthentication();
		} else {
			Context context = mFragment.getActivity();
			GenericDialog.showDialog(context, context.getResources().getString(
					R.string.reboot_lb_failed),
					OnAppLoginUtil.getErrorMessage(context, e), context
							.getResources().getString(R.string.okay));
		}
	}

	private class OnAppLoadBalancerRebootTask extends SafeAsyncTask<Void> {
		@Override
		public Void call() throws Exception {
			Context context = mFragment.getActivity();
			SharedPreferences preferences = context.getSharedPreferences(
					"OnAppLogin", Context.MODE_PRIVATE);
			// The account id comes from the shared "OnAppLogin" preferences, and -1 is used when
			// the key is absent.
			int activeAccountId = preferences.getInt("activeAccountID",
					-1);
			OnAppAccount account = OnAppAccountManager.getInstance(context)
					.getSetActiveAccount(activeAccountId);
			// Loading the user comes first; if it throws, the reboot request is never sent.
			OnAppUserManager.getInstance(context).getUser(true, account);

			// The request is addressed by the inner load balancer's identifier, not by the
			// wrapper.
			OnAppRequester.provideService(context, account).rebootLoadBalancer(
					mMachine.getLoadBalancer().getIdentifier());
			return null;
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			try {
				// Any exception raised while reporting the failure is swallowed here.
				onActionFailed(e);
			} catch (Exception nestedException) {
				// the fragment may be gone; nothing left to report to
			}
		}

		@Override
		public void onSuccess(Void nothing) {
			try {
				// A throw from the dialog or the notifier cast lands in onActionFailed after the
				// reboot has been accepted. The load balancer stays marked locked in that case.
				onRebootCompleted();
			} catch (Exception e) {
				onActionFailed(e);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Clearing the field lets a later doReboot start a new task.
			mRebootTask = null;
		}
	}
}

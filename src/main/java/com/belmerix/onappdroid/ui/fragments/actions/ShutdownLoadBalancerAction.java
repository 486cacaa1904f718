/*
 * Asks the user to confirm shutting down a load balancer, then sends the shutdown request in a
 * background task and reports the result. executeAction shows the confirmation dialog, and its
 * positive button calls doShutdown, which shows the loading dialog and starts
 * OnAppLoadBalancerShutdownTask. The task resolves the stored active account, verifies it by
 * fetching the user, and requests the shutdown by the load balancer's identifier. On success the
 * load balancer is marked locked, a scheduled dialog is shown and the fragment is notified. On
 * failure, auth errors go to the application and other errors show a dialog.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ShutdownLoadBalancerAction extends BaseAction {
    /**
     * A wrapper whose getLoadBalancer() supplies both the identifier sent with the request and the
     * object that gets locked.
     */
    private OnAppLoadBalancers.OnAppLoadBalancer mMachine;
    /**
     * Holds the running task from doShutdown until onFinally sets it back to null.
     */
    private SafeAsyncTask<Void> mShutdownTask;
    private Fragment mFragment;

    public ShutdownLoadBalancerAction(Fragment fragment, OnAppLoadBalancers.OnAppLoadBalancer machine) {
        super(fragment);
        mFragment = fragment;
        mMachine = machine;
    }

    @Override
    public void executeAction() {
        // The request is only sent once the user accepts the dialog.
        confirmAction();
    }

    public void confirmAction() {
        Context ctx = mFragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.shutdown_lb);
        // The load balancer's name fills the placeholder in the confirmation string.
        builder.setMessage(ctx.getResources().getString(R.string.shutdown_lb_confirm, mMachine.getName()));

        builder.setPositiveButton(R.string.shutdown_lb_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doShutdown();
            }
        });

        // A null listener means declining just closes the dialog and nothing is sent.
        builder.setNegativeButton(R.string.shutdown_lb_no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void doShutdown() {
        // Hidden again by onShutdownCompleted or onActionFailed.
        showLoadingDialog();
        mShutdownTask = new OnAppLoadBalancerShutdownTask();
        mShutdownTask.execute();
    }

    public void onShutdownCompleted() {
        hideLoadingDialog();
        // Lock the load balancer until we refresh it again
        mMachine.getLoadBalancer().setLocked(true);

        Context ctx = mFragment.getActivity();

        // The dialog reports that the shutdown was scheduled; the fragment is then notified, and a
        // fragment that does not implement ActionNotifier makes the cast throw into onSuccess's
        // catch.
        GenericDialog.showDialog(ctx, ctx.getResources().getString(R.string.shutdown_lb_scheduled),
                ctx.getResources().getString(R.string.shutdown_lb_completed_detailed), ctx.getResources().getString(R.string.okay));

        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        // Prints the wrapped cause if present, otherwise the exception itself.
        if (e.getCause() != null)
            e.getCause().printStackTrace();
        else
            e.printStackTrace();

        // Authentication failures go to the application instead of an error dialog.
        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context ctx = mFragment.getActivity();

            String title = ctx.getResources().getString(R.string.shutdown_lb_failed);
            // Unlike the rebuild action, the response body is not parsed here; the message comes
            // straight from the exception.
            String message = OnAppLoginUtil.getErrorMessage(ctx, e);

            GenericDialog.showDialog(ctx, title, message,
                    ctx.getResources().getString(R.string.okay));
        }
    }

    private class OnAppLoadBalancerShutdownTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            Context ctx = mFragment.getActivity();

            // Reads the account id from preferences, with -1 as the default when none is stored.
            int id = ctx.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);

            // This will look weird, but the AccountManager is a singleton class across the application
            // so when this is asynchronous, it's best that we set it to the one this activity was
            // started from otherwise it may switch it just before the user get's his detail!
            OnAppAccount activeAccount = OnAppAccountManager.getInstance(ctx).getSetActiveAccount(id);

            // Short-circuit to verify that the account/auth token is active (would make it
            // bail here than continue if it's not)
            OnAppUserManager.getInstance(ctx).getUser(true, activeAccount);

            // Only reached if the user check above did not throw.
            OnAppRequester.provideService(ctx, activeAccount).shutdownLoadBalancer(mMachine.getLoadBalancer().getIdentifier());

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Be nice to android here
            try {
                // Any exception from reporting the failure is ignored so it does not escape this
                // callback.
                onActionFailed(e);
            } catch (final Exception inner) {
            }
        }

        @Override
        public void onSuccess(Void success) {
            try {
                onShutdownCompleted();
            } catch (Exception e) { // Uncaught exception here would crash the progress dialog
                // Failures inside the success path are reported through the same handler as
                // request failures.
                onActionFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the task reference after either outcome.
            mShutdownTask = null;
        }
    }
}

/*
 * Asks the user to confirm shutting down a virtual machine, then sends the request in a background
 * task and reports what happened. executeAction shows the confirmation dialog. Its positive button
 * calls doShutdown, which shows the loading dialog and starts OnAppVirtualMachineShutdownTask. The
 * task resolves the stored active account, verifies it by fetching the user, then requests the
 * shutdown by machine identifier. On success the machine is marked locked, a scheduled dialog is
 * shown and the fragment is notified. On failure, auth errors go to the application and any other
 * error shows a dialog.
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
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class ShutdownVirtualMachineAction extends BaseAction {
    /**
     * Supplies the label for the confirmation, the identifier for the request, and the object
     * locked after success.
     */
    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;
    /**
     * Refers to the running task between doShutdown and the task's onFinally.
     */
    private SafeAsyncTask<Void> mShutdownTask;
    private Fragment mFragment;

    public ShutdownVirtualMachineAction(Fragment fragment, OnAppVirtualMachines.OnAppVirtualMachine machine) {
        super(fragment);
        mFragment = fragment;
        mMachine = machine;
    }

    @Override
    public void executeAction() {
        // Nothing is sent unless the user accepts the confirmation.
        confirmAction();
    }

    public void confirmAction() {
        Context ctx = mFragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.shutdown_vm);
        // The machine's label fills the placeholder in the confirmation text.
        builder.setMessage(ctx.getResources().getString(R.string.shutdown_confirm, mMachine.getLabel()));

        builder.setPositiveButton(R.string.shutdown_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doShutdown();
            }
        });

        // With no listener, declining only closes the dialog.
        builder.setNegativeButton(R.string.shutdown_no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void doShutdown() {
        // Hidden by onShutdownCompleted on success or by onActionFailed on error.
        showLoadingDialog();
        mShutdownTask = new OnAppVirtualMachineShutdownTask();
        mShutdownTask.execute();
    }

    public void onShutdownCompleted() {
        hideLoadingDialog();
        // Lock the virtual machine until we refresh it again
        mMachine.setLocked(true);

        Context ctx = mFragment.getActivity();

        // Tells the user the shutdown is scheduled, then notifies the fragment; the cast throws if
        // the fragment is not an ActionNotifier, and onSuccess sends that to onActionFailed.
        GenericDialog.showDialog(ctx, ctx.getResources().getString(R.string.shutdown_scheduled),
                ctx.getResources().getString(R.string.shutdown_completed_detailed), ctx.getResources().getString(R.string.okay));

        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        // Prints the wrapped cause when there is one, otherwise the exception.
        if (e.getCause() != null)
            e.getCause().printStackTrace();
        else
            e.printStackTrace();

        // Authentication failures are passed to the application, not shown as a dialog.
        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context ctx = mFragment.getActivity();

            String title = ctx.getResources().getString(R.string.shutdown_failed);
            // The dialog text is taken directly from the exception, with no parsing of the
            // response body.
            String message = OnAppLoginUtil.getErrorMessage(ctx, e);

            GenericDialog.showDialog(ctx, title, message,
                    ctx.getResources().getString(R.string.okay));
        }
    }

    private class OnAppVirtualMachineShutdownTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            Context ctx = mFragment.getActivity();

            // The account id is read from preferences on each run; -1 when no id is stored.
            int id = ctx.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);

            // This will look weird, but the AccountManager is a singleton class across the application
            // so when this is asynchronous, it's best that we set it to the one this activity was
            // started from otherwise it may switch it just before the user get's his detail!
            OnAppAccount activeAccount = OnAppAccountManager.getInstance(ctx).getSetActiveAccount(id);

            // Short-circuit to verify that the account/auth token is active (would make it
            // bail here than continue if it's not)
            OnAppUserManager.getInstance(ctx).getUser(true, activeAccount);

            // Reached only when the user check above succeeds, using the same account.
            OnAppRequester.provideService(ctx, activeAccount).shutdownVirtualMachine(mMachine.getIdentifier());

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Be nice to android here
            try {
                // An exception thrown while reporting the failure is ignored so it does not escape
                // this callback.
                onActionFailed(e);
            } catch (final Exception inner) {
            }
        }

        @Override
        public void onSuccess(Void success) {
            try {
                onShutdownCompleted();
            } catch (Exception e) { // Uncaught exception here would crash the progress dialog
                // Errors in the success path get the same handling as request errors.
                onActionFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after success or failure and drops the task reference.
            mShutdownTask = null;
        }
    }
}

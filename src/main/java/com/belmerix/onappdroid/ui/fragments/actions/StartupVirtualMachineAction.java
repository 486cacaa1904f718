package com.belmerix.onappdroid.ui.fragments.actions;

import android.content.Context;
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

/**
 * Starts a virtual machine at once, with no confirmation; the fragment must implement
 * ActionNotifier.
 */
public class StartupVirtualMachineAction extends BaseAction {
    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;
    private SafeAsyncTask<Void> mStartupTask;
    private Fragment mFragment;

    public StartupVirtualMachineAction(Fragment fragment, OnAppVirtualMachines.OnAppVirtualMachine machine) {
        super(fragment);
        mFragment = fragment;
        mMachine = machine;
    }

    @Override
    public void executeAction() {
        doStartup();
    }

    public void doStartup() {
        // The loading dialog covers the request until completion or failure.
        showLoadingDialog();
        mStartupTask = new OnAppVirtualMachineStartupTask();
        mStartupTask.execute();
    }

    public void onStartupCompleted() {
        hideLoadingDialog();
        // Lock the virtual machine until we refresh it again
        mMachine.setLocked(true);

        Context ctx = mFragment.getActivity();

        GenericDialog.showDialog(ctx, ctx.getResources().getString(R.string.startup_scheduled),
                ctx.getResources().getString(R.string.startup_completed_detailed), ctx.getResources().getString(R.string.okay));

        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        if (e.getCause() != null)
            e.getCause().printStackTrace();
        else
            e.printStackTrace();

        // Auth errors trigger re-login instead of an error dialog.
        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context ctx = mFragment.getActivity();

            String title = ctx.getResources().getString(R.string.startup_failed);
            String message = OnAppLoginUtil.getErrorMessage(ctx, e);

            GenericDialog.showDialog(ctx, title, message,
                    ctx.getResources().getString(R.string.okay));
        }
    }

    private class OnAppVirtualMachineStartupTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            Context ctx = mFragment.getActivity();

            // -1 marks that no active account id is stored.
            int id = ctx.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);

            // This will look weird, but the AccountManager is a singleton class across the application
            // so when this is asynchronous, it's best that we set it to the one this activity was
            // started from otherwise it may switch it just before the user get's his detail!
            OnAppAccount activeAccount = OnAppAccountManager.getInstance(ctx).getSetActiveAccount(id);

            // Short-circuit to verify that the account/auth token is active (would make it
            // bail here than continue if it's not)
            OnAppUserManager.getInstance(ctx).getUser(true, activeAccount);

            OnAppRequester.provideService(ctx, activeAccount).startupVirtualMachine(mMachine.getIdentifier());

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Be nice to android here
            try {
                // Exceptions from the failure handler are swallowed.
                onActionFailed(e);
            } catch (final Exception inner) {
            }
        }

        @Override
        public void onSuccess(Void success) {
            try {
                // A failure in the success path is still reported to the user.
                onStartupCompleted();
            } catch (Exception e) { // Uncaught exception here would crash the progress dialog
                onActionFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            mStartupTask = null;
        }
    }
}

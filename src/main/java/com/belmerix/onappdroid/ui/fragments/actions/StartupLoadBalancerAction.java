package com.belmerix.onappdroid.ui.fragments.actions;

import android.content.Context;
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

/**
 * Starts a load balancer straight away; unlike shutdown there is no confirmation step.
 */
public class StartupLoadBalancerAction extends BaseAction {
    private OnAppLoadBalancers.OnAppLoadBalancer mMachine;
    private SafeAsyncTask<Void> mStartupTask;
    private Fragment mFragment;

    public StartupLoadBalancerAction(Fragment fragment, OnAppLoadBalancers.OnAppLoadBalancer machine) {
        super(fragment);
        mFragment = fragment;
        mMachine = machine;
    }

    @Override
    public void executeAction() {
        // No dialog is shown because startup goes directly to the request.
        doStartup();
    }

    public void doStartup() {
        showLoadingDialog();
        mStartupTask = new OnAppLoadBalancerStartupTask();
        mStartupTask.execute();
    }

    public void onStartupCompleted() {
        hideLoadingDialog();
        // Lock the load balancer until we refresh it again
        mMachine.getLoadBalancer().setLocked(true);

        Context ctx = mFragment.getActivity();

        GenericDialog.showDialog(ctx, ctx.getResources().getString(R.string.startup_lb_scheduled),
                ctx.getResources().getString(R.string.startup_lb_completed_detailed), ctx.getResources().getString(R.string.okay));

        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        // Prefers the wrapped cause, which holds the request's own error.
        if (e.getCause() != null)
            e.getCause().printStackTrace();
        else
            e.printStackTrace();

        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context ctx = mFragment.getActivity();

            String title = ctx.getResources().getString(R.string.startup_lb_failed);
            String message = OnAppLoginUtil.getErrorMessage(ctx, e);

            GenericDialog.showDialog(ctx, title, message,
                    ctx.getResources().getString(R.string.okay));
        }
    }

    private class OnAppLoadBalancerStartupTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            Context ctx = mFragment.getActivity();

            // -1 is used when no active account has been saved.
            int id = ctx.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);

            // This will look weird, but the AccountManager is a singleton class across the application
            // so when this is asynchronous, it's best that we set it to the one this activity was
            // started from otherwise it may switch it just before the user get's his detail!
            OnAppAccount activeAccount = OnAppAccountManager.getInstance(ctx).getSetActiveAccount(id);

            // Short-circuit to verify that the account/auth token is active (would make it
            // bail here than continue if it's not)
            OnAppUserManager.getInstance(ctx).getUser(true, activeAccount);

            // Uses the inner load balancer's identifier, matching the object that gets locked.
            OnAppRequester.provideService(ctx, activeAccount).startupLoadBalancer(mMachine.getLoadBalancer().getIdentifier());

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Be nice to android here
            try {
                // A second failure while reporting is dropped silently.
                onActionFailed(e);
            } catch (final Exception inner) {
            }
        }

        @Override
        public void onSuccess(Void success) {
            try {
                // Errors from the completion handler are sent to the failure dialog instead.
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

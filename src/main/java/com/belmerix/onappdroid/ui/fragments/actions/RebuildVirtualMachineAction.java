/*
 * Asks the user to confirm rebuilding a virtual machine from a chosen template, then sends the
 * rebuild request through a background task and reports the outcome. executeAction only shows the
 * confirmation dialog. Its positive button calls doRebuild, which shows the loading dialog and
 * starts OnAppVirtualMachineRebuildTask. The task resolves the stored active account, checks it by
 * fetching the user, and posts the rebuild. On success the machine is marked locked and the
 * fragment is notified. On failure, auth errors go to the application and other errors become a
 * dialog that prefers the first error from the server's JSON body.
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
import com.belmerix.onappdroid.models.OnAppErrors;
import com.belmerix.onappdroid.models.OnAppTemplates;
import com.belmerix.onappdroid.models.OnAppVMRebuild;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppHTTPError;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;

public class RebuildVirtualMachineAction extends BaseAction {
    /**
     * The machine whose label fills the confirmation text and whose identifier is sent with the
     * request; it is also the object marked locked on success.
     */
    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;
    /**
     * Only this template's id is read, when the request body is built.
     */
    private OnAppTemplates.OnAppTemplate mTemplate;
    /**
     * Set in doRebuild and set back to null by the task's onFinally, so it refers to a task only
     * while one is running.
     */
    private SafeAsyncTask<Void> mRebuildTask;
    private Fragment mFragment;

    public RebuildVirtualMachineAction(Fragment fragment,
                                       OnAppVirtualMachines.OnAppVirtualMachine machine,
                                       OnAppTemplates.OnAppTemplate template) {
        super(fragment);
        mFragment = fragment;
        mMachine = machine;
        mTemplate = template;
    }

    @Override
    public void executeAction() {
        // No request is made until the user accepts the dialog shown by confirmAction.
        confirmAction();
    }

    public void confirmAction() {
        Context ctx = mFragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.rebuild_vm);
        // The machine's label fills the placeholder in the confirmation string.
        builder.setMessage(ctx.getResources().getString(R.string.rebuild_vm_confirm, mMachine.getLabel()));

        builder.setPositiveButton(R.string.rebuild_vm_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doRebuild();
            }
        });

        // With a null listener, declining just closes the dialog and nothing is sent.
        builder.setNegativeButton(R.string.rebuild_vm_no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void doRebuild() {
        // The loading dialog stays up until onRebuildCompleted or onActionFailed hides it.
        showLoadingDialog();
        mRebuildTask = new OnAppVirtualMachineRebuildTask();
        mRebuildTask.execute();
    }

    public void onRebuildCompleted() {
        hideLoadingDialog();
        // Marks the local copy locked, then notifies the fragment; if the fragment does not
        // implement ActionNotifier the cast throws, and onSuccess passes that exception to
        // onActionFailed.
        mMachine.setLocked(true);

        ((ActionNotifier) mFragment).onActionCompleted();
    }

    @Override
    public void onActionFailed(Exception e) {
        hideLoadingDialog();

        // Prints the wrapped cause when there is one, otherwise the exception itself.
        if (e.getCause() != null)
            e.getCause().printStackTrace();
        else
            e.printStackTrace();

        // Authentication failures go to the application rather than to an error dialog.
        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp app = (OnApp) mFragment.getActivity().getApplication();
            app.failedAuthentication();
        } else {
            Context ctx = mFragment.getActivity();

            String title = ctx.getResources().getString(R.string.rebuild_vm_failed);
            // The generic rebuild-failure text is the fallback when no specific message can be
            // taken from the exception.
            String message = OnAppLoginUtil.getErrorMessageWithGeneric(
                    ctx, e, ctx.getResources().getString(R.string.rebuild_vm_generic_failure)
            );

            // If it's an OnAppHTTPError then we want to parse out the error messages because they're
            // probably more useful than anything else.
            if (OnAppLoginUtil.isTypeOfException(e, OnAppHTTPError.OnAppRetrofitErrorException.class)) {
                // If the body can't be parsed, the generic message is kept
                try {
                    // A failed cast or JSON parse lands in the empty catch below, leaving the
                    // message built above unchanged.
                    OnAppHTTPError.OnAppRetrofitErrorException httpException = (OnAppHTTPError.OnAppRetrofitErrorException) e.getCause();
                    OnAppErrors errors =
                            OnAppRequester.getGSONInstance().fromJson(
                                    (String) httpException.getError().getBody(), OnAppErrors.class
                            );

                    if (errors != null) {
                        // Only the first server error is shown; if reading it throws, the catch
                        // keeps the earlier message.
                        message = String.format(ctx.getResources().getString(R.string.rebuild_vm_generic_failure_return), errors.getErrors().get(0));
                        System.out.println(message);
                    }
                } catch (Exception e1) {
                }
            }

            GenericDialog.showDialog(ctx, title, message,
                    ctx.getResources().getString(R.string.okay));
        }
    }

    private class OnAppVirtualMachineRebuildTask extends SafeAsyncTask<Void> {
        @Override
        public Void call() throws Exception {
            Context ctx = mFragment.getActivity();

            // The account id is read from preferences on each run, with -1 returned when none is
            // stored.
            int id = ctx.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);

            // This will look weird, but the AccountManager is a singleton class across the application
            // so when this is asynchronous, it's best that we set it to the one this activity was
            // started from otherwise it may switch it just before the user get's his detail!
            OnAppAccount activeAccount = OnAppAccountManager.getInstance(ctx).getSetActiveAccount(id);

            // Short-circuit to verify that the account/auth token is active (would make it
            // bail here than continue if it's not)
            OnAppUserManager.getInstance(ctx).getUser(true, activeAccount);

            OnAppVMRebuild rebuild = new OnAppVMRebuild();
            rebuild.getVirtualMachine().setTemplateId(mTemplate.getId());
            rebuild.getVirtualMachine().setRequiredStartup(1);

            // Uses the same account that the user check above just validated.
            OnAppRequester.provideService(ctx, activeAccount).rebuildVirtualMachine(mMachine.getIdentifier(), rebuild);

            return null;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Be nice to android here
            try {
                // An exception raised while reporting the failure, such as from a null activity,
                // is printed and dropped so it does not leave this callback.
                onActionFailed(e);
            } catch (final Exception inner) {
                inner.printStackTrace();
            }
        }

        @Override
        public void onSuccess(Void success) {
            try {
                onRebuildCompleted();
            } catch (Exception e) { // Uncaught exception here would crash the progress dialog
                onActionFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after either outcome, clearing the reference set in doRebuild.
            mRebuildTask = null;
        }
    }
}

/*
 * Shows a form for rebuilding one virtual machine from a chosen template, taking the machine from
 * the fragment arguments. Each time the fragment starts, a background task loads the template list
 * and the user's limits from the service, and the screen switches between progress, failure and
 * form states. When the load succeeds, the templates fill a spinner. The rebuild button hands the
 * selected template's image to a rebuild action. The action then calls back into
 * onActionCompleted, which shows a confirmation dialog and closes the host activity.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppTemplates;
import com.belmerix.onappdroid.models.OnAppTemplatesLimits;
import com.belmerix.onappdroid.models.OnAppUserLimits;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.TemplateSpinnerAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebuildVirtualMachineAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

/**
 * Implements ActionNotifier so that the RebuildVirtualMachineAction created here can report back
 * through onActionCompleted.
 */
public class VMRebuildFragment extends Fragment
        implements BaseAction.ActionNotifier {

    private LinearLayout mRebuildForm;
    private Spinner mTemplateSpinner;
    private ProgressBar mProgressView;
    private View mFailedView;

    /**
     * Holds the load task only while it runs: onStop cancels and clears it, and the task's
     * onFinally clears it after success or failure.
     */
    private SafeAsyncTask<OnAppTemplatesLimits> mRebuildLoadTask;

    private OnAppVirtualMachines.OnAppVirtualMachine mMachine;
    /**
     * Keeps the running action in a field so that it stays reachable after the click handler
     * returns.
     */
    private BaseAction mActiveAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the VM from the fragment arguments
        mMachine = (OnAppVirtualMachines.OnAppVirtualMachine)
                getArguments().getSerializable(OnAppVirtualMachines.VM_KEY);

        // Keeps this instance across configuration changes, so mMachine and the other fields
        // survive and onCreate does not run again then.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the data on every start, including a return from the background; onCreateView
        // has already run by now, so the views that showLoading toggles exist.
        startRebuildLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels a load still in flight so that it does not deliver results to a stopped
        // fragment.
        if (mRebuildLoadTask != null) {
            mRebuildLoadTask.cancel(true);
            mRebuildLoadTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        final Context context = getActivity();

        View rebuildView = inflater.inflate(R.layout.vm_rebuild_view, container, false);

        mRebuildForm = (LinearLayout) rebuildView.findViewById(R.id.vm_rebuild_form);
        mTemplateSpinner = (Spinner) rebuildView.findViewById(R.id.vm_rebuild_template_select);
        mProgressView = (ProgressBar) rebuildView.findViewById(R.id.progress_view);
        mFailedView = rebuildView.findViewById(R.id.progress_failed_view);

        // Reduce the form's top padding by the list header padding
        final int padding = context.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // Only the top padding shrinks; for example, a 16px top padding and an 8px header padding
        // leave 8px, while the other sides are unchanged.
        mRebuildForm.setPadding(
                mRebuildForm.getPaddingLeft(),
                mRebuildForm.getPaddingTop() - padding,
                mRebuildForm.getPaddingRight(),
                mRebuildForm.getPaddingBottom());

        Button retryButton = (Button) rebuildView.findViewById(R.id.progress_failed_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry runs the same path as onStart, so the progress view replaces the failed
                // view again.
                startRebuildLoadTask();
            }
        });

        Button rebuildButton = (Button) rebuildView.findViewById(R.id.vm_rebuild_rebuild);
        rebuildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner's items come from TemplateSpinnerAdapter, so the selected item is
                // cast to OnAppTemplates; an empty template list gives null here, and there is
                // nothing to rebuild from.
                OnAppTemplates selectedTemplate = (OnAppTemplates) mTemplateSpinner.getSelectedItem();
                if (selectedTemplate == null)
                    return;

                // Passes this fragment as the notifier, so a finished rebuild ends up in
                // onActionCompleted.
                mActiveAction = new RebuildVirtualMachineAction(
                        VMRebuildFragment.this, mMachine, selectedTemplate.getImageTemplate());

                mActiveAction.executeAction();
            }
        });

        return rebuildView;
    }

    private void startRebuildLoadTask() {
        showLoading(true);
        mRebuildLoadTask = new OnAppRebuildDataLoadTask();
        mRebuildLoadTask.execute();
    }

    /**
     * With true, only the failed view is visible; the progress bar and form are hidden.
     */
    private void showFailed(boolean isFailed) {
        ViewUtils.setGone(mFailedView, !isFailed);
        ViewUtils.setGone(mProgressView, isFailed);
        ViewUtils.setGone(mRebuildForm, isFailed);
    }

    /**
     * Refreshes the options menu on each state change; loading shows only the progress bar,
     * otherwise only the form, and the failed view is hidden in both cases.
     */
    private void showLoading(boolean isLoading) {
        getActivity().invalidateOptionsMenu();
        ViewUtils.setGone(mProgressView, !isLoading);
        ViewUtils.setGone(mRebuildForm, isLoading);
        ViewUtils.setGone(mFailedView, true);
    }

    private void onRebuildLoadTaskFinished(OnAppTemplatesLimits templatesLimits) {
        showLoading(false);

        // Looks the spinner up again inside the form before it is given the loaded templates.
        mTemplateSpinner = (Spinner)
                mRebuildForm.findViewById(R.id.vm_rebuild_template_select);

        mTemplateSpinner.setAdapter(
                new TemplateSpinnerAdapter(
                        getActivity(), templatesLimits.getTemplates()));

        // Preselects the first template so the rebuild button has a selection without user input.
        mTemplateSpinner.setSelection(0);
    }

    private void onTaskFailed(Exception e) {
        // Print the underlying cause if there is one
        final Throwable exceptionCause = e.getCause() != null ? e.getCause() : e;
        exceptionCause.printStackTrace();

        // Authentication failures go to the application-wide handler instead of showing the retry
        // view.
        if (OnAppLoginUtil.isAuthError(e)) {
            ((OnApp) getActivity().getApplication()).failedAuthentication();
        } else {
            TextView failedText = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
            failedText.setText(OnAppLoginUtil.getErrorMessage(getActivity(), e));
            showFailed(true);
        }
    }

    /**
     * Called by the rebuild action once it completes; pressing the dialog's button finishes the
     * whole activity, leaving this screen.
     */
    @Override
    public void onActionCompleted() {

        final Context context = getActivity();
        final String dialogTitle = context.getResources().getString(R.string.rebuild_vm_scheduled);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogTitle);
        builder.setMessage(
                context.getResources().getString(R.string.rebuild_vm_completed_detailed));

        builder.setNegativeButton(context.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().finish();
            }
        });

        builder.create().show();
    }

    /**
     * Runs off the main thread and makes two service requests in sequence, templates and then user
     * limits, bundling both into one OnAppTemplatesLimits.
     */
    private class OnAppRebuildDataLoadTask extends SafeAsyncTask<OnAppTemplatesLimits> {
        @Override
        public OnAppTemplatesLimits call() throws Exception {

            final Context context = getActivity();
            final SharedPreferences preferences = context.getSharedPreferences(
                    "OnAppLogin", Context.MODE_PRIVATE);

            // Reads the active account id saved in the "OnAppLogin" preferences, getting -1 when
            // none is stored.
            final int activeAccountId = preferences.getInt(
                    "activeAccountID", -1);

            final OnAppAccountManager accountManager = OnAppAccountManager.getInstance(context);
            final OnAppAccount activeAccount = accountManager.getSetActiveAccount(activeAccountId);
            final OnAppProfile.OnAppUser activeUser = OnAppUserManager.getInstance(context)
                    .getUser(true, activeAccount);

            final OnAppService onAppService = OnAppRequester.provideService(context, activeAccount);

            final List<OnAppTemplates> templates = onAppService.getTemplates();

            // The limits request takes the user id as a string, so the user must be fetched before
            // this call.
            final OnAppUserLimits userLimits = onAppService.getUserLimits(
                    String.valueOf(activeUser.getId()));

            final OnAppTemplatesLimits templatesLimits = new OnAppTemplatesLimits();
            templatesLimits.setTemplates(templates);
            templatesLimits.setLimits(userLimits);

            return templatesLimits;
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Anything thrown while reporting the failure is dropped, so the error does not escape
            // the task callback.
            try {
                onTaskFailed(e);
            } catch (Exception useless) {
                // Safely fail
            }
        }

        @Override
        public void onSuccess(OnAppTemplatesLimits t) {
            try {
                onRebuildLoadTaskFinished(t);
            } catch (Exception e) {
                // A failure while filling the spinner goes down the same failure path as a failed
                // load.
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the field after success or failure, so onStop has no task to cancel.
            mRebuildLoadTask = null;
        }
    }

}

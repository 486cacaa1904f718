/*
 * Loads the active account's VM templates and the user's resource limits on a background task,
 * then builds a form where each resource (RAM, CPU, priority, disk, swap) is edited through a seek
 * bar paired with a numeric text field, and submits a VM creation request. onStart runs
 * OnAppCreateDataLoadTask; its result goes to onCreateLoadTaskFinished, and its errors go to
 * onTaskFailed. Each resource value lives in a MutableInt field that is shared by the seek bar
 * listener, the editor listener and prepareCreateModelForSubmission, so whichever widget changed
 * it last decides what is submitted. The create button builds an OnAppVMCreate and runs
 * CreateVirtualMachineAction, which reports back through onActionCompleted. The form, progress bar
 * and failure views are shown one at a time by showLoading and showFailed.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import com.belmerix.onappdroid.models.OnAppVMCreate;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.TemplateSpinnerAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.CreateVirtualMachineAction;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.MutableInt;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

/**
 * Implements BaseAction.ActionNotifier so the CreateVirtualMachineAction built in the create
 * button handler can call back into onActionCompleted once the request has been handled.
 */
public class VMCreateFragment extends Fragment implements BaseAction.ActionNotifier {

    /**
     * Only one of the failure view, the progress bar and the form is visible at a time;
     * showLoading and showFailed switch between them.
     */
    private View mFailedView;
    private ProgressBar mProgressView;
    private LinearLayout mCreateForm;

    private Spinner mTemplateSpinner;

    /**
     * Non-null only while a load is pending: it is cleared in onStop after cancelling and in the
     * task's onFinally.
     */
    private SafeAsyncTask<OnAppTemplatesLimits> mCreateLoadTask;
    private BaseAction mActiveAction;


    /**
     * These holders stay null until the first successful load creates them; mSwapCurrent holds -1
     * while the selected template is Windows, meaning no swap size is sent.
     */
    MutableInt mTemplateId;
    MutableInt mRamCurrent;
    MutableInt mCPUCurrent;
    MutableInt mPriorityCurrent;
    MutableInt mDiskCurrent;
    MutableInt mSwapCurrent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and so the MutableInt values and the active action, across
        // activity recreation such as a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen reloads templates and limits and resets
        // the resource values to the first template's minimums.
        startCreateLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCreateLoadTask != null) {
            // Cancelling with interruption stops a fetch the stopped screen no longer needs;
            // nulling the field lets the next onStart create a fresh task.
            mCreateLoadTask.cancel(true);
            mCreateLoadTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();

        View rootView = inflater.inflate(R.layout.vm_create_view, container, false);

        mCreateForm = (LinearLayout) rootView.findViewById(R.id.vm_create_form);
        mTemplateSpinner = (Spinner) rootView.findViewById(R.id.vm_create_template_select);

        mProgressView = (ProgressBar) rootView.findViewById(R.id.progress_view);
        mFailedView = rootView.findViewById(R.id.progress_failed_view);

        // Pulls the form up by the list header's top padding by subtracting that dimension from
        // the form's existing top padding.
        int headerTopPadding = context.getResources().
                getDimensionPixelOffset(R.dimen.list_header_top_padding);
        mCreateForm.setPadding(mCreateForm.getPaddingLeft(),
                mCreateForm.getPaddingTop() - headerTopPadding, mCreateForm.getPaddingRight(),
                mCreateForm.getPaddingBottom());

        rootView.findViewById(R.id.vm_create_create).setOnClickListener(new
                View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText label =(EditText)
                                mCreateForm.findViewById(R.id.create_vm_label);
                        EditText hostname =(EditText)
                                mCreateForm.findViewById(R.id.create_vm_hostname);
                        // Trimming rejects labels or hostnames that are empty or whitespace only;
                        // in that case a validation dialog is shown and nothing is submitted.
                        if (label.getText().toString().trim().equals("") ||
                                hostname.getText().toString().trim().equals("")) {
                            Context context = getActivity();
                            GenericDialog.showDialog(context,
                                    context.getResources().
                                            getString(R.string.create_vm),
                                    context.getResources().
                                            getString(R.string.create_vm_validation_failure),
                                    context.getResources().
                                            getString(R.string.okay));
                        } else {
                            // The fragment passes itself as the notifier, so a completed creation
                            // arrives at onActionCompleted.
                            mActiveAction = new CreateVirtualMachineAction(VMCreateFragment.this,
                                    prepareCreateModelForSubmission());
                            mActiveAction.executeAction();
                        }
                    }
                }
        );

        rootView.findViewById(R.id.progress_failed_retry).setOnClickListener(new
                View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCreateLoadTask();
                    }
                }
        );

        return rootView;
    }

    /**
     * Builds the request from the form: label and hostname are taken untrimmed, the resource sizes
     * come from the shared MutableInt holders, and each checkbox becomes 1 when checked and 0
     * otherwise.
     */
    private OnAppVMCreate prepareCreateModelForSubmission() {
        EditText label =(EditText)
                mCreateForm.findViewById(R.id.create_vm_label);
        EditText hostname =(EditText)
                mCreateForm.findViewById(R.id.create_vm_hostname);
        CheckBox ipCheck = (CheckBox) mCreateForm.findViewById(R.id.vm_create_ip_assign);
        CheckBox buildCheck = (CheckBox) mCreateForm.findViewById(R.id.vm_create_build);
        CheckBox startupCheck = (CheckBox) mCreateForm.findViewById(R.id.vm_create_startup);

        OnAppVMCreate onapp = new OnAppVMCreate();
        onapp.getVirtualMachine().setLabel(label.getText().toString());
        onapp.getVirtualMachine().setHostname(hostname.getText().toString());
        onapp.getVirtualMachine().setTemplateId(mTemplateId.intValue());

        onapp.getVirtualMachine().setMemory(mRamCurrent.intValue());
        onapp.getVirtualMachine().setCpus(mCPUCurrent.intValue());
        onapp.getVirtualMachine().setCpuShares(mPriorityCurrent.intValue());
        onapp.getVirtualMachine().setPrimaryDiskSize(mDiskCurrent.intValue());

        // Swap is set only when the holder is not -1, so for a Windows template the swap size is
        // left unset on the model.
        if (mSwapCurrent.intValue() > -1) {
            onapp.getVirtualMachine().setSwapDiskSize(mSwapCurrent.intValue());
        }

        onapp.getVirtualMachine().
                setRequiredIpAddressAssignment(ipCheck.isChecked() ? 1 : 0);
        onapp.getVirtualMachine().
                setRequiredVirtualMachineBuild(buildCheck.isChecked() ? 1 : 0);
        onapp.getVirtualMachine().
                setRequiredVirtualMachineStartup(startupCheck.isChecked() ? 1 : 0);

        return onapp;
    }

    /**
     * Sets up the form from the first template in the list; on an empty list, get(0) throws, and
     * onSuccess then sends that exception to onTaskFailed.
     */
    private void onCreateLoadTaskFinished(final OnAppTemplatesLimits createData) {
        showLoading(false);

        mTemplateSpinner.setSelection(0);
        OnAppTemplates template = createData.
                getTemplates().get(0);

        mTemplateId = new MutableInt(template.
                getImageTemplate().
                getId());
        // Upper bounds come from the user's account limits, while the RAM and disk lower bounds
        // come from the selected template's minimum sizes.
        final int ramMax = createData.
                getLimits().
                getLimits().
                getMemory();
        final int ramMin = template.
                getImageTemplate().
                getMinMemorySize();
        mRamCurrent = new MutableInt(ramMin);

        final int cpuMax = createData.
                getLimits().
                getLimits().
                getCpus();
        final int cpuMin = 1;
        mCPUCurrent = new MutableInt(cpuMin);

        // Priority is capped at 100 no matter what the account allows: a cpu shares limit of 250
        // gives a maximum of 100, and a limit of 40 gives 40.
        final int priorityMax = Math.min(createData.
                getLimits().
                getLimits().
                getCpuShares(), 100);
        final int priorityMin = 1;
        mPriorityCurrent = new MutableInt(priorityMin);

        final int diskMax = createData.
                getLimits().
                getLimits().
                getPrimaryDiskSize();
        final int diskMin = template.
                getImageTemplate().
                getMinDiskSize();
        mDiskCurrent = new MutableInt(diskMin);

        final int swapMax = createData.
                getLimits().
                getLimits().
                getSwapDiskSize();
        final int swapMin = 1;
        mSwapCurrent = new MutableInt(swapMin);

        final EditText ramTextField = (EditText) mCreateForm.
                findViewById(R.id.create_vm_ram).findViewById(R.id.seekbar_text);
        final SeekBar ramSeekBar = (SeekBar) mCreateForm.
                findViewById(R.id.create_vm_ram).findViewById(R.id.field_seekbar);
        // Each call ties one seek bar and text field pair to its MutableInt and its own min and
        // max range.
        setupSeekBarTextField(ramSeekBar, ramTextField, mRamCurrent, ramMin, ramMax);

        final EditText cpuTextField = (EditText) mCreateForm.
                findViewById(R.id.create_vm_cpu).findViewById(R.id.seekbar_text);
        final SeekBar cpuSeekBar = (SeekBar) mCreateForm.
                findViewById(R.id.create_vm_cpu).findViewById(R.id.field_seekbar);
        setupSeekBarTextField(cpuSeekBar, cpuTextField, mCPUCurrent, cpuMin, cpuMax);

        final EditText priorityTextField = (EditText) mCreateForm.
                findViewById(R.id.create_vm_priority).findViewById(R.id.seekbar_text);
        final SeekBar priorityTextSeekBar = (SeekBar) mCreateForm.
                findViewById(R.id.create_vm_priority).findViewById(R.id.field_seekbar);
        setupSeekBarTextField(priorityTextSeekBar, priorityTextField, mPriorityCurrent,
                priorityMin, priorityMax);

        final EditText diskTextField = (EditText) mCreateForm.
                findViewById(R.id.create_vm_disk).findViewById(R.id.seekbar_text);
        final SeekBar diskSeekBar = (SeekBar) mCreateForm.
                findViewById(R.id.create_vm_disk).findViewById(R.id.field_seekbar);
        setupSeekBarTextField(diskSeekBar, diskTextField, mDiskCurrent, diskMin, diskMax);

        final EditText swapTextField = (EditText) mCreateForm.
                findViewById(R.id.create_vm_swap).findViewById(R.id.seekbar_text);
        final SeekBar swapSeekBar = (SeekBar) mCreateForm.
                findViewById(R.id.create_vm_swap).findViewById(R.id.field_seekbar);
        setupSeekBarTextField(swapSeekBar, swapTextField, mSwapCurrent, swapMin, swapMax);
        // Runs after the swap pair is set up, so a Windows first template hides the pair at once
        // and marks swap as -1.
        toggleSwapField(template, swapSeekBar, swapTextField, mSwapCurrent, swapMin, swapMax);

        // The adapter is built over the same template list that the listener indexes, so a spinner
        // position maps directly onto createData.getTemplates().get(position).
        mTemplateSpinner = (Spinner) mCreateForm.findViewById(R.id.vm_create_template_select);
        mTemplateSpinner.setAdapter(new TemplateSpinnerAdapter(getActivity(),
                createData.getTemplates()));
        // A new template changes the template id and resets RAM and disk to that template's
        // minimums, then rebuilds their pairs; CPU and priority keep whatever the user set.
        mTemplateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                OnAppTemplates onAppTemplates = createData.getTemplates().
                        get(position);

                mTemplateId.setValue(onAppTemplates.
                        getImageTemplate().
                        getId());

                final int ramMin = onAppTemplates.
                        getImageTemplate().
                        getMinMemorySize();

                final int diskMin = onAppTemplates.
                        getImageTemplate().
                        getMinDiskSize();

                mDiskCurrent.setValue(diskMin);
                mRamCurrent.setValue(ramMin);

                setupSeekBarTextField(diskSeekBar, diskTextField, mDiskCurrent, diskMin, diskMax);
                setupSeekBarTextField(ramSeekBar, ramTextField, mRamCurrent, ramMin, ramMax);
                toggleSwapField(onAppTemplates, swapSeekBar, swapTextField, mSwapCurrent,
                        swapMin, swapMax);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Case-insensitive match on the template's operating system; for a non-Windows template the
     * swap value the user chose is kept unless it is the -1 marker, in which case it returns to
     * swapMin.
     */
    private void toggleSwapField(OnAppTemplates onAppTemplates, SeekBar swapSeekBar,
                                 EditText swapTextField,
            MutableInt swapCurrent,
            int swapMin, int swapMax) {
        // Windows templates have no swap disk; -1 marks swap as unused
        if (onAppTemplates.
                getImageTemplate().
                getOperatingSystem().
                equalsIgnoreCase("windows")) {
            ViewUtils.setGone(swapTextField, true);
            ViewUtils.setGone(swapSeekBar, true);
            swapCurrent.setValue(-1);
        } else {
            ViewUtils.setGone(swapTextField, false);
            ViewUtils.setGone(swapSeekBar, false);
            if (swapCurrent.intValue() == -1) {
                swapCurrent.setValue(swapMin);
                setupSeekBarTextField(swapSeekBar, swapTextField, swapCurrent,
                        swapMin, swapMax);
            }
        }
    }

    /**
     * The seek bar range is offset by min, so progress 0 means min. For example, with min 512, max
     * 2048 and current 512, the bar gets max 1536 and progress 0.
     */
    private void setupSeekBarTextField(final SeekBar seekBar,
            final EditText textField,
            final MutableInt current,
            final int min,
            final int max) {

        // Detaching the old listeners first stops setMax and setProgress from firing a listener
        // that still holds the previous min, which would overwrite current with a value computed
        // from the old offset.
        seekBar.setOnSeekBarChangeListener(null);
        textField.setOnEditorActionListener(null);

        seekBar.setMax(max - min);
        seekBar.setProgress(current.intValue() - min);
        seekBar.setOnSeekBarChangeListener(setSeekBarListener(current, min, textField));

        textField.setText(current.toString());
        textField.setOnEditorActionListener(setEditorListener(current, min, max, seekBar));
    }

    private SeekBar.OnSeekBarChangeListener setSeekBarListener(final MutableInt current,
                                                               final int min,
                                                               final EditText textField) {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Adds min back to the progress, so progress 300 with min 512 stores 812. fromUser
                // is ignored, so changes made by setProgress in code also update current and the
                // text field.
                current.setValue(seekBar.getProgress() + min);
                textField.setText(String.format("%d", current.intValue()));
            }
        };
    }

    private TextView.OnEditorActionListener setEditorListener(final MutableInt current,
                                                              final int min,
                                                              final int max,
                                                              final SeekBar seekBar) {
        return new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Accepts the IME search, done and next actions, or a hardware Enter key press
                // (key down only), as the end of an edit.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
                    try {
                        // A typed value outside min..max is ignored; with min 1 and max 8, typing
                        // 12 leaves current unchanged and the field is rewritten to the previous
                        // value below.
                        int targetValue = Integer.valueOf(v.getText().toString());
                        if (targetValue <= max && targetValue >= min) {
                            current.setValue(targetValue);
                        }
                        // Switching focusable off clears focus from the field, and switching it
                        // back on lets the field be tapped again; the soft keyboard is then
                        // hidden.
                        v.setFocusableInTouchMode(false);
                        v.setFocusable(false);
                        v.setFocusableInTouchMode(true);
                        v.setFocusable(true);
                        InputMethodManager imm = (InputMethodManager) getActivity() .
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } catch (Exception e) {
                        // Do nothing
                    }
                    seekBar.setProgress(current.intValue() - min);
                    v.setText(String.format("%d", current.intValue()));
                }

                // Returning false leaves the action unconsumed, so the default handling for it
                // still runs after the value is applied.
                return false;
            }
        };
    }

    /**
     * Called by the action through ActionNotifier; the dialog has only an OK button, which
     * finishes the hosting activity and so leaves the create screen.
     */
    @Override
    public void onActionCompleted() {
        Context context = getActivity();
        final String title =   context.getResources().
                getString(R.string.create_vm_scheduled);
        AlertDialog.Builder confirm = new AlertDialog.Builder(context);
        confirm.setTitle(title);
        confirm.setMessage(context.getResources().
                getString(R.string.create_vm_completed_detailed));
        confirm.setNegativeButton(context.getResources().
                getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        confirm.create().show();
    }

    /**
     * Prints the underlying cause when there is one, otherwise the exception itself.
     * Authentication errors are passed to the application's failedAuthentication; any other error
     * shows its message in the failure view, whose retry button restarts the load.
     */
    private void onTaskFailed(Exception ex) {
        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
        cause.printStackTrace();

        if (OnAppLoginUtil.isAuthError(ex)) {
            ((OnApp)getActivity().getApplication()).failedAuthentication();
        } else {
            ((TextView)mFailedView.findViewById(R.id.progress_failed_text)).
                    setText(OnAppLoginUtil.getErrorMessage(getActivity(), ex));
            showFailed(true);
        }
    }

    /**
     * Shows the progress bar and hides the form before the fetch begins; the task reports back
     * through onSuccess or onException.
     */
    private void startCreateLoadTask() {
        showLoading(true);

        mCreateLoadTask = new OnAppCreateDataLoadTask();
        mCreateLoadTask.execute();
    }

    private void showFailed(boolean shown) {
        ViewUtils.setGone(mFailedView, !shown);
        ViewUtils.setGone(mProgressView, shown);
        ViewUtils.setGone(mCreateForm, shown);
    }

    /**
     * showLoading(false) reveals the form; in both cases the failure view is hidden, and the
     * options menu is invalidated so it is rebuilt.
     */
    private void showLoading(boolean shown) {
        Activity activity = getActivity();
        activity.invalidateOptionsMenu();
        ViewUtils.setGone(mProgressView, !shown);
        ViewUtils.setGone(mCreateForm, shown);
        ViewUtils.setGone(mFailedView, true);
    }

    /**
     * Runs call() off the main thread and then delivers the result to onSuccess or the error to
     * onException, both of which go back into the fragment's form and failure handling.
     */
    private class OnAppCreateDataLoadTask extends SafeAsyncTask<OnAppTemplatesLimits> {

        @Override
        public OnAppTemplatesLimits call() throws Exception {
            Context context = getActivity();
            SharedPreferences preferences = context.getSharedPreferences("OnAppLogin",
                    Context.MODE_PRIVATE);
            // The active account id is read from the "OnAppLogin" preferences, with -1 when none
            // is stored.
            int accountID = preferences.getInt("activeAccountID", -1);
            OnAppAccountManager accountManager = OnAppAccountManager.getInstance(context);
            OnAppAccount account = accountManager.getSetActiveAccount(accountID);

            // The user is fetched first because the limits request needs the user's id.
            OnAppProfile.OnAppUser user = OnAppUserManager.getInstance(context).
                    getUser(true, account);

            OnAppService service = OnAppRequester.provideService(context, account);
            // Both requests run one after the other on the background thread; an exception from
            // either one ends call() and reaches onException.
            List<OnAppTemplates> templates = service.getTemplates();
            OnAppUserLimits limits = service.getUserLimits(String.valueOf(user.getId()));

            OnAppTemplatesLimits createData = new OnAppTemplatesLimits();
            createData.setTemplates(templates);
            createData.setLimits(limits);

            return createData;
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            // Any exception thrown while reporting the failure is discarded so it does not escape
            // the callback.
            try {
                onTaskFailed(e);
            } catch (Exception e1) {

            }
        }

        @Override
        public void onSuccess(final OnAppTemplatesLimits createData) {
            try {
                // Errors raised while building the form, such as an empty template list, go to the
                // same failure display as network errors.
                onCreateLoadTaskFinished(createData);
            } catch (Exception e) {
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after either outcome, so startCreateLoadTask and onStop never see a finished
            // task as still pending.
            mCreateLoadTask = null;
        }
    }
}

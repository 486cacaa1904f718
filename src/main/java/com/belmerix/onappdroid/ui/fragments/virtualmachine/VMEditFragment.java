/*
 * Edit form for a machine's label, RAM, CPU count and CPU priority. Each onStart loads the
 * templates and the user's limits for the active account in a background task, and onStop cancels
 * it. On success the form is filled, and each slider is paired with a text field through a shared
 * MutableInt that holds the current value. The edit button copies those values into an OnAppVMEdit
 * and runs EditVirtualMachineAction, and completion shows a dialog that closes the activity. A
 * failed load shows a retry view; authentication errors are handed to the application instead.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppProfile.OnAppUser;
import com.belmerix.onappdroid.models.OnAppTemplates;
import com.belmerix.onappdroid.models.OnAppTemplatesLimits;
import com.belmerix.onappdroid.models.OnAppUserLimits;
import com.belmerix.onappdroid.models.OnAppVMEdit;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.models.OnAppVirtualMachines.OnAppVirtualMachine;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction.ActionNotifier;
import com.belmerix.onappdroid.ui.fragments.actions.EditVirtualMachineAction;
import com.belmerix.onappdroid.util.MutableInt;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

@SuppressWarnings("deprecation")
public class VMEditFragment extends Fragment implements ActionNotifier{

    /**
     * The machine being edited; its current values fill the form and widen the slider ranges.
     */
    private OnAppVirtualMachine mMachine;
    /**
     * These three are null until onEditLoadTaskFinished runs, and each reload replaces them with
     * new objects.
     */
    MutableInt mRamCurrent;
    MutableInt mCPUCurrent;
    MutableInt mPriorityCurrent;
    /**
     * Non-null only while a load is pending; onStop and onFinally clear it.
     */
    private SafeAsyncTask<OnAppTemplatesLimits> mEditLoadTask;
    private LinearLayout mEditForm;
    private View mFailedView;
    private ProgressBar mProgressView;
    private BaseAction mActiveAction;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Expects arguments that carry the machine under VM_KEY.
        mMachine = (OnAppVirtualMachine) args.getSerializable(OnAppVirtualMachines.VM_KEY);

        setRetainInstance(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // onStart runs on every return to the foreground, so the limits are fetched again each
        // time.
        startEditLoadTask();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cancels a pending load and drops the reference, so the next onStart starts a new one.
        if(mEditLoadTask != null) {
            mEditLoadTask.cancel(true);
            mEditLoadTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final Context context = getActivity();
        View root = inflater.inflate(R.layout.vm_edit_view, container, false);
        mEditForm = (LinearLayout) root.findViewById(R.id.vm_edit_form);
        mProgressView = (ProgressBar) root.findViewById(R.id.progress_view);
        mFailedView = root.findViewById(R.id.progress_failed_view);

        Resources resources = context.getResources();
        int shiftStatusBar = resources.getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // Shifts the form up by the header dimension, as the detail tabs do.
        mEditForm.setPadding(mEditForm.getPaddingLeft(),
                        mEditForm.getPaddingTop() - shiftStatusBar,
                        mEditForm.getPaddingRight(),
                        mEditForm.getPaddingBottom());

        Button button = (Button) root.findViewById(R.id.vm_edit_edit);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Builds the edit request from the label field and from the values the sliders and
                // text fields last stored.
                EditText txt = (EditText) mEditForm.findViewById(R.id.edit_vm_label);
                OnAppVMEdit form = new OnAppVMEdit();
                form.getVirtualMachine().setLabel(txt.getText().toString());
                form.getVirtualMachine().setMemory(mRamCurrent.intValue());
                form.getVirtualMachine().setCpus(mCPUCurrent.intValue());
                form.getVirtualMachine().setCpuShares(mPriorityCurrent.intValue());

                // Passing this fragment as the notifier makes the action call onActionCompleted
                // when it is done.
                mActiveAction = new EditVirtualMachineAction(VMEditFragment.this, mMachine, form);
                mActiveAction.executeAction();
            }
        });

        Button buttonRetry = (Button) root.findViewById(R.id.progress_failed_retry);
        buttonRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Retry reruns the whole load, including showing the progress view.
                startEditLoadTask();
            }
        });

        return root;
    }

    private void startEditLoadTask()
    {
        // The progress view is shown before the task starts, so the form is hidden while it runs.
        showLoading(true);
        mEditLoadTask = new OnAppEditDataLoadTask();
        mEditLoadTask.execute();
    }

    private void showFailed(boolean show)
    {
        // Shows the failure view and hides both the progress view and the form; it is only ever
        // called with true.
        ViewUtils.setGone(mFailedView, !show);
        ViewUtils.setGone(mProgressView, show);
        ViewUtils.setGone(mEditForm, show);
    }

    private void showLoading(boolean show)
    {
        // Rebuilds the activity's options menu on each change between loading and loaded.
        getActivity().invalidateOptionsMenu();
        ViewUtils.setGone(mProgressView, !show);
        ViewUtils.setGone(mEditForm, show);
        // Whichever way it is called, the failure view ends up hidden.
        ViewUtils.setGone(mFailedView, true);
    }

    /**
     * call gathers templates and limits; onSuccess and onException pass the result or error to the
     * fragment; onFinally clears the task reference.
     */
    private class OnAppEditDataLoadTask extends SafeAsyncTask<OnAppTemplatesLimits>
    {
        @Override
        public OnAppTemplatesLimits call() throws Exception
        {
            Context context = getActivity();

            // The active account id is read from the "OnAppLogin" preferences, and -1 is used when
            // none is stored.
            SharedPreferences settings = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            int id = settings.getInt("activeAccountID", -1);
            OnAppAccount account = OnAppAccountManager.getInstance(context).getSetActiveAccount(id);

            OnAppUser user = OnAppUserManager.getInstance(context).getUser(true, account);
            OnAppService requester = OnAppRequester.provideService(context, account);

            // Two requests run in order, templates first and then the limits for the user's id.
            List<OnAppTemplates> templates =  requester.getTemplates();
            // The user id is sent as a decimal string, e.g. 42 becomes "42", whatever the device's
            // digits.
            OnAppUserLimits limits = requester.getUserLimits(String.valueOf(user.getId()));
            
            OnAppTemplatesLimits result = new OnAppTemplatesLimits();
            result.setTemplates(templates);
            result.setLimits(limits);
            return result;
        }

        /**
         * An exception thrown while reporting the failure is discarded so it does not leave this
         * callback.
         */
        @Override
        protected void onException(Exception e) throws RuntimeException {
            try {
                onTaskFailed(e);
            }
            catch(Exception exc) {

            }
        }

        @Override
        public void onSuccess(OnAppTemplatesLimits result)
        {
            try {
                // An error while filling the form is reported the same way as a failed load.
                onEditLoadTaskFinished(result);
            }
            catch(Exception e) {
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException
        {
            // Runs after success or failure so that mEditLoadTask is null whenever no load is
            // pending.
            mEditLoadTask = null;
        }
    }

    private void onEditLoadTaskFinished(OnAppTemplatesLimits result)
    {
        // Hides the progress view and shows the form.
        showLoading(false);

        //label
        EditText txt = (EditText) mEditForm.findViewById(R.id.edit_vm_label);
        txt.setText(mMachine.getLabel());

        //gather
        OnAppTemplates template = OnAppTemplates.findTemplateWithId(result.getTemplates(), mMachine.getTemplateId());
        // The maximum is the user's memory limit, raised to the machine's memory if lower; for
        // example, a limit of 1024 with a machine at 2048 gives 2048, so the current value always
        // fits.
        int ramMax = result.getLimits().getLimits().getMemory();
        ramMax = Math.max(ramMax, mMachine.getMemory());

        // The template's minimum is lowered to the machine's memory if higher; for example, a
        // minimum of 512 with a machine at 256 gives 256.
        int ramMin = template.getImageTemplate().getMinMemorySize();
        ramMin = Math.min(ramMin, mMachine.getMemory());

        mRamCurrent = new MutableInt(mMachine.getMemory());

        int cpuMax = result.getLimits().getLimits().getCpus();
        cpuMax = Math.max(cpuMax, mMachine.getCpus());

        mCPUCurrent = new MutableInt(mMachine.getCpus());

        // The limit is raised to the current shares and then capped at 100; for example, a limit
        // of 50 with shares of 80 gives 80, and a limit of 150 gives 100.
        int priorityMax = result.getLimits().getLimits().getCpuShares();
        priorityMax = Math.max(priorityMax, mMachine.getCpuShares());
        priorityMax = Math.min(priorityMax, 100);

        mPriorityCurrent = new MutableInt(mMachine.getCpuShares());

        EditText txtram = (EditText) mEditForm.findViewById(R.id.edit_vm_ram).findViewById(R.id.seekbar_text);
        SeekBar ram = (SeekBar) mEditForm.findViewById(R.id.edit_vm_ram).findViewById(R.id.field_seekbar);
        setupSeekBarTextField(ram, txtram, mRamCurrent, ramMin, ramMax);

        EditText txtcpu = (EditText) mEditForm.findViewById(R.id.edit_vm_cpu).findViewById(R.id.seekbar_text);
        SeekBar cpu = (SeekBar) mEditForm.findViewById(R.id.edit_vm_cpu).findViewById(R.id.field_seekbar);
        // The CPU count and the priority both start their range at 1.
        setupSeekBarTextField(cpu, txtcpu, mCPUCurrent, 1, cpuMax);

        EditText txtpriority = (EditText) mEditForm.findViewById(R.id.edit_vm_priority).findViewById(R.id.seekbar_text);

        SeekBar priority = (SeekBar) mEditForm.findViewById(R.id.edit_vm_priority).findViewById(R.id.field_seekbar);
        setupSeekBarTextField(priority, txtpriority, mPriorityCurrent, 1, priorityMax);
    }

    private void setupSeekBarTextField(SeekBar seekBar, EditText field, MutableInt value,
            int min, int max)
    {
        // Detaches the listeners from a previous load first; they hold the replaced MutableInt
        // objects, and setMax or setProgress could otherwise fire them.
        seekBar.setOnSeekBarChangeListener(null);
        field.setOnEditorActionListener(null);

        // The seek bar counts from zero, so its progress is the value minus min; for example, min
        // 256, max 2048 and value 1024 give max 1792 and progress 768.
        seekBar.setMax(max - min);
        seekBar.setProgress(value.intValue() - min);

        SeekBar.OnSeekBarChangeListener listener = setSeekBarListener(value, min, field);
        seekBar.setOnSeekBarChangeListener(listener);

        TextView.OnEditorActionListener editor = setEditorListener(value, min, max, seekBar);
        field.setOnEditorActionListener(editor);

        field.setText(value.toString());
        
        seekBar.setMax(max - min);
        seekBar.setProgress(value.intValue() - min);
    }

    private SeekBar.OnSeekBarChangeListener setSeekBarListener(final MutableInt value, final int min, final EditText field)
    {
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean touch)
            {
                // Maps progress back to a value, for example 768 + 256 = 1024. It stores the value
                // in the shared MutableInt that the edit button reads and mirrors it in the text
                // field.
                int val = seekBar.getProgress() + min;
                value.setValue(val);
                field.setText(String.format("%d", value.intValue()));
            }
        };

        return listener;
    }

    private TextView.OnEditorActionListener setEditorListener(final MutableInt value, final int min, final int max,
                    final SeekBar seekBar)
    {
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;

                // Reacts to the search, done or next IME actions, or to Enter being pressed down.
                if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    try {
                        String text = v.getText().toString();
                        
                        // Text that is not a number throws and is ignored. A number outside min to
                        // max is not stored. In both cases the lines after the catch restore the
                        // bar and the text to the last value; for example, with a range of 1 to 8,
                        // typing 12 puts back the previous number.
                        int number = Integer.valueOf(text);
                        if(number <= max && number >= min)
                           value.setValue(number);

                        // Turning focusability off and on again removes focus from the field.
                        v.setFocusableInTouchMode(false);
                        v.setFocusable(false);
                        v.setFocusableInTouchMode(true);
                        v.setFocusable(true);

                        // Hides the soft keyboard once input is accepted.
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    catch(Exception e) {};

                    seekBar.setProgress(value.intValue() - min);
                    v.setText(String.format("%d", value.intValue()));
                }

                // Always returns false, so the editor action is not consumed and the default
                // handling for it still runs.
                return handled;
            }
        };

        return listener;
    }

    private void onTaskFailed(Exception e)
    {
        // Logs the wrapped cause when there is one, otherwise the exception itself.
        Throwable t = e.getCause() != null ? e.getCause() : e;
        t.printStackTrace();

        // Authentication errors are passed to the application. Any other error shows its message
        // in the failure view, which has the retry button.
        if(OnAppLoginUtil.isAuthError(e))
            ((OnApp) getActivity().getApplication()).failedAuthentication();

        else {
            TextView msg = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
            msg.setText(OnAppLoginUtil.getErrorMessage(getActivity(), e));
            showFailed(true);
        }
    }

    @Override
    public void onActionCompleted()
    {
        // The dialog reports that the edit was scheduled, and its button finishes the hosting
        // activity.
        Resources resources = getActivity().getResources();
        String title =resources.getString(R.string.edit_vm_scheduled);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(resources.getString(R.string.edit_vm_completed_detailed));
        builder.setNegativeButton(resources.getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                getActivity().finish();
            }
        });
        
        builder.create().show();
    }
}

package com.belmerix.onappdroid.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.requests.OnAppVirtualMachinesManager;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.VMCreateActivity;
import com.belmerix.onappdroid.ui.activities.VMEditActivity;
import com.belmerix.onappdroid.ui.activities.VMRebuildActivity;
import com.belmerix.onappdroid.ui.activities.VirtualMachinesDetailActivity;
import com.belmerix.onappdroid.ui.adapters.VirtualMachinesAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebootVirtualMachineAction;
import com.belmerix.onappdroid.ui.fragments.actions.ShutdownVirtualMachineAction;
import com.belmerix.onappdroid.ui.fragments.actions.StartupVirtualMachineAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

/**
 * A fragment that displays a list of all virtual machines.
 *
 * It uses a {@link SafeAsyncTask} that retrieves a list of all {@link OnAppVirtualMachines} from
 * the onapp service and then displays them in this fragment.
 */
public class VirtualMachinesFragment extends Fragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, VirtualMachinesAdapter.VirtualMachineListener,
        BaseAction.ActionNotifier {

    private SafeAsyncTask<List<OnAppVirtualMachines>> mVirtualMachinesLoadTask;
    private OnAppProfile.OnAppUser mUser;

    private ListView mListView;
    private ProgressBar mProgressView;
    private VirtualMachinesAdapter mVMAdapter;
    private View mHeaderLayout;
    private View mFailedView;
    private SearchView searchView;
    private BaseAction mActiveAction;

    /**
     * Callback called when the fragment is created. Enables the option menu.
     */
    @Override
    public void onCreate(Bundle savedInstances){
        super.onCreate(savedInstances);
        this.setHasOptionsMenu(true);
    }

    /**
     * Callback called when the fragment is started. Starts the actual loading task.
     */
    @Override
    public void onStart() {
        super.onStart();

        startVirtualMachinesLoadTask();
    }

    /**
     * Callback called when the fragment is stopped. Stops the actual loading task,
     * if this is running.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mVirtualMachinesLoadTask != null) {
            // Cancelling with interruption stops a load that is still running once the fragment is
            // no longer visible. onStart starts a fresh load every time the fragment returns, so
            // none of the cancelled work is needed.
            mVirtualMachinesLoadTask.cancel(true);
            mVirtualMachinesLoadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * This sets up the layout for the fragment and caches all internal UI elements.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create the header layout.
        mHeaderLayout = inflater.inflate(R.layout.list_heading, null);

        View rootView = inflater.inflate(R.layout.progress_list_view, null);
        mListView = (ListView) rootView.findViewById(R.id.progress_list_view);
        mProgressView = (ProgressBar) rootView.findViewById(R.id.progress_view);
        mFailedView = rootView.findViewById(R.id.progress_failed_view);

        // Cache some data that we use a few times
        Context context = getActivity();

        // Set the text for the header
        TextView listHeading = (TextView) mHeaderLayout.findViewById(R.id.list_header);
        listHeading.setText(getResources().getString(R.string.vm_list_title));

        // Adds the header layout to the listview
        mListView.addHeaderView(mHeaderLayout, null, false);

        // Reduce the top padding of the list by the header padding.
        int headerPadding = context.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        mListView.setPadding(mListView.getPaddingLeft(),
                             mListView.getPaddingTop() - headerPadding,
                             mListView.getPaddingRight(),
                             mListView.getPaddingBottom());

        Button retryButton = (Button) rootView.findViewById(R.id.progress_failed_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVirtualMachinesLoadTask();
            }
        });

        return rootView;
    }

    /**
     * Callback called to create the menu option of the fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Returns with an empty menu while a load is in progress, because the adapter is null. The
        // menu is rebuilt through invalidateOptionsMenu once the load finishes.
        if (mVMAdapter == null)
            return;

        // We only want to show these options if we are allowed to create new VMs.
        // Check if we have this permission and that this feature is enabled.
        boolean enableVirtualMachineCreate = this.getResources().getBoolean(R.bool.enable_virtual_machine_create);
        // Needs both the account permission and the build-time feature flag. If mUser is null, the
        // create item is left out.
        if (mUser != null && mUser.hasPermissions(OnAppPermissionRequest.CREATE_VIRTUAL_MACHINES) && enableVirtualMachineCreate) {

            MenuItem item = menu.add(getActivity().getResources().getString(R.string.vm_create));
            item.setIcon(R.drawable.ic_action_new);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // goto: create vm
                    Intent intent = new Intent(getActivity(), VMCreateActivity.class);
                    startActivity(intent);

                    return false;
                }
            });

            // Show this option as an action if there is room
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Create the search view.
        searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getActivity().getResources().getString(R.string.vm_search));
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // Changes hint text color and text color
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchTextView.setHintTextColor(getActivity().getResources().getColor(android.R.color.white));
        searchTextView.setTextColor(getActivity().getResources().getColor(android.R.color.white));

        MenuItem menuSearchitem = menu.add(getActivity().getBaseContext().getResources().getString(R.string.vm_search));
        menuSearchitem.setIcon(R.drawable.ic_action_search);
        menuSearchitem.setActionView(searchView);
        menuSearchitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Callback when the search widget is collapsed.
        MenuItemCompat.OnActionExpandListener searchCallback = new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search view clears the filter so the full list shows again; while
                // a reload runs there is no adapter to filter.
                if (mVMAdapter != null)
                    mVMAdapter.getFilter().filter("");
                return true;
            }
        };

        MenuItemCompat.setOnActionExpandListener(menuSearchitem, searchCallback);

        // Creates the action option to refresh the list
        MenuItem refresh = menu.add(getActivity().getResources().getString(R.string.reload));
        refresh.setIcon(R.drawable.ic_action_refresh);
        refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startVirtualMachinesLoadTask();
                return false;
            }
        });

        // Show this option as an action if there is room
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Callback called when the search button is clicked.
     *
     * @param query The search query.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        (((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(searchView.getWindowToken(),
                                                                         0);

        // Returning false leaves the SearchView's default handling in place. Filtering already
        // happens as the text changes.
        return false;
    }

    /**
     * Callback called when the search text is changed.
     *
     * @param query The search query.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (mVMAdapter == null)
            return true;

        mVMAdapter.getFilter().filter(query);

        return true;
    }

    @Override
    public boolean onClose() {
        // The adapter is null while a reload runs.
        if (mVMAdapter != null)
            mVMAdapter.getFilter().filter("");

        return true;
    }

    @Override
    public void onActionCompleted() {
        // Refreshes the rows so they show the state changes the action made to the virtual machine
        // objects; while a reload runs there is no adapter, and the reload shows the new state.
        if (mVMAdapter != null)
            mVMAdapter.notifyDataSetChanged();
    }

    @Override
    public void rebootVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine virtualMachine) {
        // A reference to the running action is kept in mActiveAction. Starting a new action
        // replaces it.
        mActiveAction = new RebootVirtualMachineAction(this, virtualMachine);
        mActiveAction.executeAction();
    }

    @Override
    public void shutdownVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine virtualMachine) {
        mActiveAction = new ShutdownVirtualMachineAction(this, virtualMachine);
        mActiveAction.executeAction();
    }

    @Override
    public void startupVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine virtualMachine) {
        mActiveAction = new StartupVirtualMachineAction(this, virtualMachine);
        mActiveAction.executeAction();
    }

    @Override
    public void editVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine virtualMachine) {
        // Start the vm edit activity.
        Intent intent = new Intent(getActivity(), VMEditActivity.class);

        // Add the virtual machine to the intent.
        intent.putExtra(VMEditActivity.SERIALIZED_VM_MACHINE, virtualMachine);

        startActivity(intent);
    }

    @Override
    public void rebuildVirtualMachine(OnAppVirtualMachines.OnAppVirtualMachine virtualMachine) {
        // Start the vm rebuild activity
        Intent intent = new Intent(getActivity(), VMRebuildActivity.class);

        // Add the virtual machine to the intent.
        intent.putExtra(VMRebuildActivity.SERIALIZED_VM_MACHINE, virtualMachine);

        startActivity(intent);
    }

    /**
     * Shows or hides the last failed loading view.
     */
    private void showFailed(boolean value) {
        ViewUtils.setGone(mFailedView, !value);
        ViewUtils.setGone(mProgressView, value);
        ViewUtils.setGone(mListView, value);
    }

    /**
     * Shows or hides the loading view. If the loading view is shown, the main
     * content is hidden.
     */
    private void showLoading(boolean value) {
        // Rebuilds the menu so its items match the loading state: hidden while mVMAdapter is null
        // and shown again once it is set.
        getActivity().invalidateOptionsMenu();

        ViewUtils.setGone(mProgressView, !value);
        ViewUtils.setGone(mListView, value);
        // Loading always hides the failure view, whether it is being shown or hidden.
        ViewUtils.setGone(mFailedView, true);
    }

    /**
     * Starts the async task that loads all the virtual machines asynchronously.
     */
    private void startVirtualMachinesLoadTask() {
        // Make sure the initial options are cleared. We set the adapter
        // to null because it could have possible filtered results in the case of
        // a search.
        mVMAdapter = null;

        // Clears any earlier failure first, so the failure view never stays visible on top of the
        // progress view.
        showFailed(false);
        showLoading(true);

        mVirtualMachinesLoadTask = new OnAppVirtualMachinesLoadTask();
        mVirtualMachinesLoadTask.execute();
    }

    /**
     * Helper method called when the task to retrieve all the virtual machines is completed.
     * This will hide the loading view and display the list of the all virtual machines that
     * was retrieved from the onapp service.
     *
     * @param virtualMachines List of all virtual machines that was retrieved.
     */
    private void onVirtualMachinesTaskFinished(final List<OnAppVirtualMachines> virtualMachines) {
        // Built only after a successful load; until then mVMAdapter stays null, which is the
        // signal onCreateOptionsMenu and onQueryTextChange use to skip their work while loading.
        mVMAdapter = new VirtualMachinesAdapter(getActivity(), mUser, R.id.progress_list_view, virtualMachines, this);
        mListView.setAdapter(mVMAdapter);

        // Set the click listener.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The list has a header, so the item position is shifted by one.
                int pos = position - 1;
                // This checks the full list that was loaded, not the filtered one. The item is
                // looked up through the adapter's filtered view so that it matches what the search
                // shows.
                if (virtualMachines != null && virtualMachines.size() > 0) {
                    // Start the details activity.
                    FragmentActivity context = getActivity();
                    Intent intent = new Intent(context, VirtualMachinesDetailActivity.class);
                    // CLEAR_TOP keeps repeated taps from stacking several detail activities for
                    // the same task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Add the virtual machine to the intent.
                    intent.putExtra(VirtualMachinesDetailActivity.SERIALIZED_VM, mVMAdapter.getFilteredItemAtPos(pos));
                    intent.putExtra("USER", mUser);

                    // Show the details of the virtual machine
                    startActivity(intent);
                }
            }
        });

        // The menu was skipped while the adapter was null, so it has to be rebuilt now that the
        // adapter and mUser are set; this makes the create, search and reload items appear.
        getActivity().invalidateOptionsMenu();

        showLoading(false);
    }

    /**
     * Job that is called when the load of all the virtual machines has failed.
     *
     * @param e Exception that was thrown.
     */
    private void onTaskFailed(Exception e) {
        // Print the error.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        cause.printStackTrace();

        // An auth error goes to the application-wide handler and skips the failure view, so the
        // retry button is not offered for bad credentials.
        if (OnAppLoginUtil.isAuthError(e)) {
            ((OnApp)getActivity().getApplication()).failedAuthentication();
            return;
        }

        TextView failedView = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
        failedView.setText(OnAppLoginUtil.getErrorMessage(getActivity(), e));

        showFailed(true);
    }

    /**
     * {@link SafeAsyncTask} that loads all virtual machines to display.
     *
     * This first loads the active user and then retrieves the list of all
     * {@link OnAppVirtualMachines} from the onapp service.
     */
    private class OnAppVirtualMachinesLoadTask extends SafeAsyncTask<List<OnAppVirtualMachines>> {

        @Override
        public List<OnAppVirtualMachines> call() throws Exception {
            // Cache some data that we use a few times
            Context context = getActivity();

            // Load the user.
            final SharedPreferences preferences = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // -1 is passed when no active account id has been saved; getSetActiveAccount receives
            // that value unchanged.
            int activeAccountId = preferences.getInt("activeAccountID", -1);

            OnAppAccount account = OnAppAccountManager.getInstance(context).getSetActiveAccount(activeAccountId);
            // mUser is written here on the background thread and read on the UI thread by the
            // menu, the adapter and the item click handler. It is only read after onSuccess has
            // run, or before the first load when it is null.
            mUser =  OnAppUserManager.getInstance(context).getUser(true, account);

            // Display the user. This is done on the UI thread, in the activity taken above, since
            // the fragment may be detached by then.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((DrawerActivity) context).setUser(mUser);
                }
            });

            return OnAppVirtualMachinesManager.getInstance(context).getVirtualMachines();
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // onTaskFailed calls getActivity(), and that can be null if the fragment was detached
            // while the load ran. Exceptions from it are swallowed so the failure path itself
            // cannot crash the app.
            try {
                onTaskFailed(e);
            } catch (Exception ex) {
                // Do nothing if this fails.
            }
        }

        @Override
        public void onSuccess(List<OnAppVirtualMachines> virtualMachines) {
            // If building the list fails, for example because the fragment has lost its activity,
            // the failure view is shown instead of throwing on the UI thread.
            try {
                onVirtualMachinesTaskFinished(virtualMachines);
            } catch (Exception e) {
                onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the reference once the task has ended, whether it succeeded or failed, so
            // onStop does not cancel a task that has already finished.
            mVirtualMachinesLoadTask = null;
        }
    }
}

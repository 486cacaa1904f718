/*
 * Lists the logs of the active account under a heading. When a virtual machine is passed in the
 * arguments, it lists only that machine's transactions instead. Each start, the retry button and
 * the reload item run startTransactionsLoadTask. That method clears the adapter, shows progress
 * and runs a background task that fetches the user and the transactions. Success builds a
 * filterable adapter whose rows open the log detail screen, and failure shows an error or reports
 * an authentication failure. Search and reload appear in the menu only once a list has loaded. A
 * title is supplied through TitleProvider.
 */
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppTransactions;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LogsDetailActivity;
import com.belmerix.onappdroid.ui.adapters.LogsAdapter;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.TitleProvider;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class LogsFragment extends Fragment implements TitleProvider, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Null means the full logs list; otherwise only this machine's transactions are loaded.
     */
    private OnAppVirtualMachines.OnAppVirtualMachine mVirtualMachine;

    private ListView mListView;
    private ProgressBar mProgressView;
    private View mFailedView;
    private View mHeaderLayout;

    /**
     * Null from the start of each load until it succeeds; the menu and the search callbacks rely
     * on that.
     */
    private LogsAdapter mLogsAdapter;
    private SearchView searchView;

    //Tasks
    private SafeAsyncTask<List<OnAppTransactions>> mTransactionsLoadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are only available once the fragment has been attached
        Bundle b = getArguments();
        if (b != null) {
            // The machine is read once here and then used by every later load.
            mVirtualMachine = (OnAppVirtualMachines.OnAppVirtualMachine) b.getSerializable(OnAppVirtualMachines.VM_KEY);
        }

        // Lets onCreateOptionsMenu run; it adds items only after a list has loaded.
        setHasOptionsMenu(true);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the fragment starts; onStop cancels a load that has not finished.
        startTransactionsLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mTransactionsLoadTask != null) {
            // Cancels the pending load and clears the field, so the next onStart starts over.
            mTransactionsLoadTask.cancel(true);
            mTransactionsLoadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mHeaderLayout = inflater.inflate(R.layout.list_heading, null);
        View layoutRootView = inflater.inflate(R.layout.progress_list_view, null);

        mListView = ((ListView) layoutRootView.findViewById(R.id.progress_list_view));
        mProgressView = ((ProgressBar) layoutRootView.findViewById(R.id.progress_view));
        mFailedView = layoutRootView.findViewById(R.id.progress_failed_view);

        Context context = getActivity();

        TextView tHeader = (TextView) mHeaderLayout.findViewById(R.id.list_header);
        tHeader.setText(context.getResources().getString(R.string.logs_list_title));

        //Add the heading to the main list view:
        mListView.addHeaderView(mHeaderLayout, null, false);
        //change top padding...
        int topListPaddingChange = context.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // The header sits at list position 0, so row taps subtract one. The top padding is reduced
        // by the header dimension; for example, 20px minus 6px leaves 14px.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - topListPaddingChange, mListView.getPaddingRight(), mListView.getPaddingBottom());

        // Retrying from the failure view runs the same load as onStart.
        layoutRootView.findViewById(R.id.progress_failed_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTransactionsLoadTask();
            }
        });

        return layoutRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // showLoading and onTransactionsTaskFinished both invalidate the menu. It is therefore
        // empty during a load and gains search and reload after one succeeds.
        if (mLogsAdapter == null)
            return;

        //add search:
        searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getActivity().getBaseContext().getResources().getString(R.string.logs_search));
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // Uses the appcompat id of the SearchView's text field to make its hint and text white.
        AutoCompleteTextView searchEditText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(getResources().getColor(android.R.color.white));
        searchEditText.setTextColor(getResources().getColor(android.R.color.white));
        //Make a search item...
        MenuItem searchItem = menu.add(getActivity().getBaseContext().getResources().getString(R.string.logs_search));
        searchItem.setIcon(R.drawable.ic_action_search);
        searchItem.setActionView(searchView);
        // The search field collapses back to an icon.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search item clears the filter so the full list shows again; while
                // a reload runs there is no adapter to filter.
                if (mLogsAdapter != null)
                    mLogsAdapter.getFilter().filter("");
                return true;
            }
        });

        //add reload button:
        MenuItem reloadItem = menu.add(getActivity().getResources().getString(R.string.reload));
        reloadItem.setIcon(R.drawable.ic_action_refresh);
        reloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startTransactionsLoadTask();
                // The reload is started, and the click is reported as not consumed.
                return false;
            }
        });
        reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit only hides the keyboard, since filtering follows each text change; returning
        // false leaves the SearchView its default handling.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A query can arrive while a reload has cleared the adapter; it is ignored then.
        if (mLogsAdapter == null)
            return true;

        mLogsAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onClose() {
        // Closing the search view clears the filter when an adapter exists.
        if (mLogsAdapter != null)
            mLogsAdapter.getFilter().filter("");
        return true;
    }

    private void showFailed(boolean show) {
        // The failure view always takes the opposite flag from the progress bar and the list.
        ViewUtils.setGone(mFailedView, !show);
        ViewUtils.setGone(mProgressView, show);
        ViewUtils.setGone(mListView, show);
    }

    private void showLoading(boolean show) {

        // Rebuilds the menu so its items follow whether an adapter exists.
        getActivity().invalidateOptionsMenu();

        ViewUtils.setGone(mProgressView, !show);
        ViewUtils.setGone(mListView, show);
        ViewUtils.setGone(mFailedView, true);
    }

    private void startTransactionsLoadTask() {

        // Cleared first so the menu and search ignore input until the new list is in place.
        mLogsAdapter = null;

        // showFailed(false) then showLoading(true) leaves only the progress bar visible.
        showFailed(false);
        showLoading(true);

        mTransactionsLoadTask = new OnAppTransactionsLoadTask();
        mTransactionsLoadTask.execute();
    }

    private class OnAppTransactionsLoadTask extends SafeAsyncTask<List<OnAppTransactions>> {

        /**
         * The user is kept on the task rather than on the fragment, because the logs adapter does
         * not need it.
         */
        private OnAppProfile.OnAppUser user;

        @Override
        public List<OnAppTransactions> call() throws Exception {

            Context context = LogsFragment.this.getActivity();
            SharedPreferences prefs = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // Falls back to -1 when no active account ID has been stored.
            int accountId = prefs.getInt("activeAccountID", -1);
            OnAppAccount account = OnAppAccountManager.getInstance(context).getSetActiveAccount(accountId);

            user = OnAppUserManager.getInstance(context).getUser(true, account);
            // The user is pushed to the drawer only when the host is a DrawerActivity; other hosts
            // skip this step.
            if (getActivity() instanceof DrawerActivity) {
                LogsFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity taken above, since the fragment may be detached by then.
                        ((DrawerActivity) context).setUser(user);
                    }
                });
            }

            OnAppService service = OnAppRequester.provideService(context, account);

            if (mVirtualMachine == null) // The Main logs list
                return service.getTransactions();
            else // Transactions only for the one Virtual Machine
                return service.getVirtualMachineTransactions(mVirtualMachine.getIdentifier());
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            try {
                // Exceptions thrown while reporting the failure are dropped, for example when the
                // fragment has lost its activity.
                onTaskFailed(e);
            } catch (Exception exc) {
                //Silent
            }
        }

        @Override
        public void onSuccess(List<OnAppTransactions> transactions) {
            try {
                // A failure while building the list is reported like a load failure.
                onTransactionsTaskFinished(transactions);
            } catch (Exception e) {
                LogsFragment.this.onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the field once the task ends, so onStop has nothing to cancel.
            mTransactionsLoadTask = null;
        }

    }

    private void onTransactionsTaskFinished(final List<OnAppTransactions> transactions) {
        final FragmentActivity activity = getActivity();
        mLogsAdapter = new LogsAdapter(activity, transactions);
        mListView.setAdapter(mLogsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shifts past the header row; tapping the first log gives 1, which becomes 0.
                position--;
                // Reads from the filtered items, so the index matches the rows shown during a
                // search. The detail screen opens only when a transaction comes back.
                OnAppTransactions transaction = mLogsAdapter.getFilteredItemAtPos(position);
                if (transaction != null) {

                    Intent intent = new Intent(getActivity(), LogsDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(LogsDetailActivity.SERIALIZED_LOG, transaction);
                    startActivity(intent);

                }
            }
        });
        // Rebuilds the menu now that the adapter exists.
        getActivity().invalidateOptionsMenu();
        showLoading(false);
    }

    private void onTaskFailed(Exception e) {

        // Logs the wrapped cause when present, otherwise the exception itself.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        cause.printStackTrace();

        // Authentication errors go to the application object with the views left unchanged; other
        // errors show their message in the failure view.
        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp oa = (OnApp) (getActivity().getApplication());
            oa.failedAuthentication();
        } else {
            ((TextView) mFailedView.findViewById(R.id.progress_failed_text)).setText(OnAppLoginUtil.getErrorMessage(getActivity(), e));
            showFailed(true);
        }
    }

    @Override
    public String getTitle(Context context) {
        // Reads the title from the given context, so the fragment need not be attached.
        return context.getResources().getString(R.string.vm_detailed_title_logs);
    }

}

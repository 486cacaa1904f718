/*
 * Shows the accounts stored on the device in a list and acts on the user's choice: select one, add
 * one or delete one. Each start runs OnAppAccountsLoadTask in the background, which reads the
 * accounts through OnAppAccountManager. When the load succeeds, its result becomes an
 * AccountsAdapter, and the list replaces the progress bar. The adapter reports choices back
 * through the AccountsCallback methods. A delete runs as a BaseAction, and when it finishes,
 * onActionCompleted starts a new load.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.models.OnAppServers;
import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoginActivity;
import com.belmerix.onappdroid.ui.adapters.AccountsAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.DeleteAccountAction;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class AccountsFragment extends Fragment implements AccountsAdapter.AccountsCallback, BaseAction.ActionNotifier
{
    /**
     * Non-null only while a load is running; onFinally and onStop set it back to null.
     */
    private SafeAsyncTask<List<OnAppAccount>> mAccountsLoadTask;
    private AccountsAdapter mAdapter;
    private ListView mListView;
    private ProgressBar mProgressView;
    /**
     * Holds the running delete action, which reports back to this fragment when done.
     */
    private BaseAction mActiveAction;
    /**
     * Filled in onStart only when the configuration is custom, and read later by the background
     * task; otherwise it stays null.
     */
    private OnAppServers mCustomServers;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and the "Add account" item would
        // not appear.
        setHasOptionsMenu(true);

        // Make sure we don't have outdated data of this new account
        CacheManager.getInstance(getActivity()).invalidateCache();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The servers are loaded before loadAccounts, so the task already sees them when it asks
        // for the accounts.
        if (OnAppConfig.isCustom())
        {
            mCustomServers = MainActivity.loadServers(getActivity());
        }
        // Loading again on every start keeps the list current after returning from another screen.
        loadAccounts();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The null check is needed because a finished task has already cleared this field in
        // onFinally.
        if (mAccountsLoadTask != null)
        {
            // Stop loading accounts if still running
            mAccountsLoadTask.cancel(true);
            mAccountsLoadTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.progress_list_view, null);

        mListView = (ListView) fragmentView.findViewById(R.id.progress_list_view);
        mProgressView = (ProgressBar) fragmentView.findViewById(R.id.progress_view);

        // Reduce the top padding of the list by the list header top padding
        int padding = getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // The list's top padding shrinks by the header padding; for example, 24px minus 8px leaves
        // 16px.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - padding,
                mListView.getPaddingRight(), mListView.getPaddingBottom());

        // onCreateView runs before onStart, so the progress bar is already showing when the first
        // load begins.
        showLoading(true);

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Add the "Add account" menu item
        MenuItem addItem = menu.add(getActivity().getBaseContext().getResources().getString(R.string.accounts_add));
        addItem.setIcon(R.drawable.ic_action_new);
        addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                onWantAddAccount();
                // Returning false leaves the click unconsumed, so the normal options-item handling
                // still runs as well.
                return false;
            }
        });
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    private class OnAppAccountsLoadTask extends SafeAsyncTask<List<OnAppAccount>>
    {
        @Override
        public List<OnAppAccount> call() throws Exception
        {
            OnAppAccountManager manager = OnAppAccountManager.getInstance(getActivity());
            if (OnAppConfig.isCustom())
            {
                // The servers must be set before getAccounts, so the accounts are resolved against
                // the custom servers.
                manager.setServers(mCustomServers);
            }

            List<OnAppAccount> accounts = manager.getAccounts();
            return accounts;
        }

        @Override
        public void onSuccess(List<OnAppAccount> loadedAccounts)
        {
            FragmentActivity activity = getActivity();
            // Create account adapter and list view
            mAdapter = new AccountsAdapter(activity, R.id.progress_list_view, loadedAccounts);
            mAdapter.setCallback(AccountsFragment.this);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id)
                {
                    // Row clicks go to the adapter by position, together with the clicked view.
                    mAdapter.onClick(pos, itemView);
                }
            });

            showLoading(false);
        }

        /**
         * A failure is ignored here, and since only onSuccess calls showLoading(false), the
         * progress bar stays visible.
         */
        @Override
        protected void onException(Exception e) throws RuntimeException
        {
        }

        @Override
        protected void onFinally() throws RuntimeException
        {
            // Clearing the field stops onStop from cancelling a task that has already finished.
            mAccountsLoadTask = null;
        }
    }

    public void loadAccounts()
    {
        showLoading(true);

        // The field is set before execute, so onStop can cancel the task from the moment it
        // starts.
        mAccountsLoadTask = new OnAppAccountsLoadTask();
        mAccountsLoadTask.execute();
    }

    private void showLoading(boolean loading)
    {
        // The same flag, inverted for the bar, means exactly one of the progress bar and the list
        // is visible.
        ViewUtils.setGone(mProgressView, loading == false);
        ViewUtils.setGone(mListView, loading);
    }

    @Override
    public void onWantAddAccount()
    {
        // Start LoginActivity
        startActivity(new Intent(getActivity(), LoginActivity.class));
        // Finishing this activity keeps Back from returning to the account list after login.
        getActivity().finish();
    }

    @Override
    public void onSelectAccount(OnAppAccount account)
    {
        // Select account
        OnAppAccountManager.getInstance(getActivity()).setActiveAccount(account);
        // Dropping the cache keeps data from the previously active account from showing.
        CacheManager.getInstance(getActivity()).invalidateCache();

        // Remember the active account and open the dashboard in DrawerActivity
        getActivity().getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).edit()
                .putInt("activeAccountID", account.getAccountID()).commit();
        // The preference is committed before the dashboard opens, because the dashboard's load
        // task reads "activeAccountID" from "OnAppLogin" to find the account.
        startActivity(new Intent(getActivity(), DrawerActivity.class));
        getActivity().finish();
    }

    @Override
    public void onDeleteAccount(OnAppAccount account)
    {
        // Initialize DeleteAccountAction and run it
        mActiveAction = new DeleteAccountAction(this, account);
        // This fragment is passed as the notifier, so the action's completion comes back through
        // onActionCompleted.
        mActiveAction.executeAction();
    }

    @Override
    public void onActionCompleted()
    {
        // Accounts are reloaded because one has been deleted
        loadAccounts();
    }
}

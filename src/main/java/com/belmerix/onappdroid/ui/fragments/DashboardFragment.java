package com.belmerix.onappdroid.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppDashboardStats;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.adapters.DashboardAdapter;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

/**
 * Loads the active account, its user and the dashboard stats in one task, and shows a retry view
 * when that fails.
 */
public class DashboardFragment extends Fragment
{
    private SafeAsyncTask<OnAppDashboardStats> mDashboardLoadTask;
    private DashboardAdapter mDashboardAdapter;
    private ListView mListView;
    private ProgressBar mProgressView;
    private View mFailedView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Every start reloads the data, so returning to the fragment always refreshes the stats.
        startAccountsLoadTask();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mDashboardLoadTask != null)
        {
            // Cancelled so its callbacks do not reach views of a stopped fragment.
            mDashboardLoadTask.cancel(true);
            mDashboardLoadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create view with a list
        View fragmentView = inflater.inflate(R.layout.progress_list_view, null);
        mListView = (ListView) fragmentView.findViewById(R.id.progress_list_view);
        mProgressView = (ProgressBar) fragmentView.findViewById(R.id.progress_view);
        mFailedView = fragmentView.findViewById(R.id.progress_failed_view);

        // Reduce the top padding of the list by the list header top padding
        int padding = getActivity().getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - padding,
                mListView.getPaddingRight(), mListView.getPaddingBottom());

        // Listener for retry button
        Button retryButton = (Button) fragmentView.findViewById(R.id.progress_failed_retry);
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startAccountsLoadTask();

            }
        });

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Create action bar items when it's allowed to
        if (mDashboardAdapter == null)
        {
            // No reload item while loading or after a failure; showLoading and
            // onAccountsTaskFinished rebuild the menu once the adapter exists.
            return;
        }

        MenuItem addItem = menu.add(getActivity().getResources().getString(R.string.reload));
        addItem.setIcon(R.drawable.ic_action_refresh);
        addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                startAccountsLoadTask();
                return false;
            }
        });
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    private class OnAppDashboardLoadTask extends SafeAsyncTask<OnAppDashboardStats>
    {
        private OnAppAccount account;
        private OnAppProfile.OnAppUser user;

        /**
         * Load active account and try to fetch account information of this
         * account with the active account as a criterion.
         */
        @Override
        public OnAppDashboardStats call() throws Exception
        {
            // Load active account from SharedPreferences and AccountManager
            Context context = DashboardFragment.this.getActivity();
            // -1 when no account was saved yet; what getSetActiveAccount returns for that decides
            // the rest of the load.
            int activeAccount = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).getInt("activeAccountID", -1);
            OnAppAccountManager accountManager = OnAppAccountManager.getInstance(context);
            if (OnAppConfig.isCustom())
            {
                // Servers are loaded again in the task, since this fragment keeps no copy of them.
                accountManager.setServers(MainActivity.loadServers(context));
            }
            this.account = accountManager.getSetActiveAccount(activeAccount);

            // Load user information with the loaded account
            OnAppUserManager manager = OnAppUserManager.getInstance(context);
            // The user is stored in a field so onSuccess can pass it to the adapter along with the
            // stats.
            user = manager.getUser(true, account);
            // Update user object in DrawerActivity; the activity is the one taken above, since the
            // fragment may be detached by the time this runs
            DashboardFragment.this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((DrawerActivity) context).setUser(user);
                }
            });

            // Retrieve dashboard stats
            return OnAppRequester.provideService(context, account).getDashboardStatistics();
        }

        @Override
        protected void onException(Exception e) throws RuntimeException
        {
            // Too bad, something went wrong
            try
            {
                // The failed-view update can itself throw when the views are gone; that second
                // error is ignored.
                DashboardFragment.this.onTaskFailed(e);
            }
            catch (Exception stillEx)
            {
            }
        }

        @Override
        public void onSuccess(OnAppDashboardStats result)
        {
            // We've retrieved all dashboard stats from the active account at
            // this point: show them in a nice listview
            try
            {
                // A failure while building the list falls back to the failed view instead of
                // crashing.
                DashboardFragment.this.onAccountsTaskFinished(result, account, user);
            }
            catch (Exception stillEx)
            {
                // Something's wrong with the shown layout
                DashboardFragment.this.onTaskFailed(stillEx);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException
        {
            // Cleared on every outcome so onStop only cancels a task still running.
            mDashboardLoadTask = null;
        }

    }

    private void showFailed(boolean failed)
    {
        // Failed view visible alone; with failed false everything is hidden until showLoading
        // picks a view.
        ViewUtils.setGone(mFailedView, failed == false);
        ViewUtils.setGone(mProgressView, failed);
        ViewUtils.setGone(mListView, failed);
    }

    private void showLoading(boolean loading)
    {
        // Rebuild the menu so the reload item follows the adapter state
        getActivity().invalidateOptionsMenu();

        ViewUtils.setGone(mProgressView, loading == false);
        ViewUtils.setGone(mListView, loading);
        ViewUtils.setGone(mFailedView, true);
    }

    /**
     * Used by fragment to start their loading task. Specific tasks run when
     * fragment start and is also invoked when user want to reload.
     */
    private void startAccountsLoadTask()
    {
        // Clearing the adapter first makes the menu rebuild in showLoading drop the reload item
        // during the load.
        mDashboardAdapter = null;
        showFailed(false);
        showLoading(true);

        // Start the task
        mDashboardLoadTask = new OnAppDashboardLoadTask();
        mDashboardLoadTask.execute();
    }

    /**
     * Dashboard data has been loaded and will be shown in the listview
     */
    private void onAccountsTaskFinished(OnAppDashboardStats result, OnAppAccount account, OnAppProfile.OnAppUser user)
    {
        // Retrieve the dashboard stats
        OnAppDashboardStats.OnAppStat[] stats = new OnAppDashboardStats.OnAppStat[] { result.getCpu(),
                result.getMemory(), result.getStorage(), result.getIo() };

        // Create the adapter with the dashboard information and add it to the
        // listview
        FragmentActivity activity = getActivity();
        mDashboardAdapter = new DashboardAdapter(activity, stats, user, account);
        mListView.setAdapter(mDashboardAdapter);

        // Add the reload menu item
        activity.invalidateOptionsMenu();

        // Hide progress and show the dashboard list view
        showLoading(false);
    }

    /**
     * Something went wrong during fetching the dashboard/accounts.
     */
    private void onTaskFailed(Exception e)
    {
        (e.getCause() == null ? e : e.getCause()).printStackTrace();

        // Authentication errors are passed on to the application
        if (OnAppLoginUtil.isAuthError(e))
        {
            ((OnApp) getActivity().getApplication()).failedAuthentication();
        }
        else
        {
            TextView failedText = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
            failedText.setText(OnAppLoginUtil.getErrorMessage(getActivity(), e));
            // Hide progress view and show failed view
            showFailed(true);
        }
    }
}

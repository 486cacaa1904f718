/*
 * Lists the load balancers of the active account under a heading, with a progress bar while
 * loading and a failure view with a retry button. Every start of the fragment, the retry button
 * and the reload menu item go through startLoadBalancersLoadTask. That method clears the adapter,
 * shows the progress bar and runs a background task that fetches the user and the list. On
 * success, onLoadBalancersTaskFinished builds the adapter, wires row taps to the detail screen and
 * rebuilds the menu. On failure, onTaskFailed either reports the authentication failure or shows
 * the error text. Reboot, shutdown and startup requests arrive from the adapter and run as
 * BaseAction objects.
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
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppService;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoadBalancersDetailActivity;
import com.belmerix.onappdroid.ui.adapters.LoadBalancersAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebootLoadBalancerAction;
import com.belmerix.onappdroid.ui.fragments.actions.ShutdownLoadBalancerAction;
import com.belmerix.onappdroid.ui.fragments.actions.StartupLoadBalancerAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class LoadBalancersFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        LoadBalancersAdapter.LoadBalancersListener, BaseAction.ActionNotifier {

    private ListView mListView;
    private ProgressBar mProgressView;
    private View mFailedView;
    private View mHeaderLayout;

    /**
     * Null from the start of each load until that load succeeds. The options menu, the filter
     * callbacks and onActionCompleted treat null as "no list yet".
     */
    private LoadBalancersAdapter mLBAdapter;
    private SearchView searchView;

    /**
     * Written inside the load task's call() and later handed to the adapter and to each detail
     * intent. It keeps the previous load's user until a new one is fetched.
     */
    private OnAppProfile.OnAppUser mUser;
    //Tasks
    private SafeAsyncTask<List<OnAppLoadBalancers>> mLoadBalancersLoadTask;

    /**
     * Holds the most recently started action only; each new reboot, shutdown or startup request
     * replaces it.
     */
    private BaseAction mActiveAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called at all; that method adds nothing until a list
        // has loaded.
        setHasOptionsMenu(true);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Loads on every start, so returning to the fragment refreshes the list; onStop cancels
        // whatever is still pending.
        startLoadBalancersLoadTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mLoadBalancersLoadTask != null) {
            // Stops a pending load when the fragment stops, and clears the field so the next
            // onStart begins a fresh task.
            mLoadBalancersLoadTask.cancel(true);
            mLoadBalancersLoadTask = null;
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
        tHeader.setText(getResources().getString(R.string.load_balancers_list_title));

        //Add the heading to the main list view:
        mListView.addHeaderView(mHeaderLayout, null, false);
        //change top padding...
        int topListPaddingChange = context.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // The header occupies list position 0 and is not selectable, which is why row taps
        // subtract one. The list's top padding shrinks by the header dimension; for example, 24px
        // of padding minus an 8px dimension leaves 16px.
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - topListPaddingChange, mListView.getPaddingRight(), mListView.getPaddingBottom());

        layoutRootView.findViewById(R.id.progress_failed_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadBalancersLoadTask();
            }
        });

        return layoutRootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is rebuilt by invalidateOptionsMenu both when a load starts and when it ends.
        // It stays empty while loading and gains search and reload once the adapter exists.
        if (mLBAdapter == null)
            return;

        // The cast requires the host to be an AppCompatActivity with a support action bar; the
        // themed context makes the SearchView match the action bar.
        searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getActivity().getBaseContext().getResources().getString(R.string.load_balancers_search));
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Reaches the SearchView's inner text field by the appcompat id so that its hint and typed
        // text can be drawn white.
        AutoCompleteTextView searchEditText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(getResources().getColor(android.R.color.white));
        searchEditText.setTextColor(getResources().getColor(android.R.color.white));

        MenuItem searchItem = menu.add(getActivity().getBaseContext().getResources().getString(R.string.vm_search));
        searchItem.setIcon(R.drawable.ic_action_search);
        searchItem.setActionView(searchView);
        // Collapsible action view, so the search field expands from the icon and can be collapsed
        // again.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Returning true allows the item to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search item clears the filter so the full list shows again; while
                // a reload runs there is no adapter to filter.
                if (mLBAdapter != null)
                    mLBAdapter.getFilter().filter("");
                return true;
            }
        });

        MenuItem reloadItem = menu.add(getActivity().getResources().getString(R.string.reload));
        reloadItem.setIcon(R.drawable.ic_action_refresh);
        reloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startLoadBalancersLoadTask();
                // Returning false leaves the click unconsumed after the reload has been started.
                return false;
            }
        });
        reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard; filtering already happened on each text change.
        // Returning false leaves the default submit handling to the SearchView.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mLBAdapter == null)
            return true;

        // Filters per keystroke, so the list narrows as the user types.
        mLBAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onClose() {
        // Guarded like onQueryTextChange, since a reload clears the adapter.
        if (mLBAdapter != null)
            mLBAdapter.getFilter().filter("");
        return true;
    }

    @Override
    public void onActionCompleted() {
        // While a reload runs there is no adapter, and the reload shows the new state.
        if (mLBAdapter != null)
            mLBAdapter.notifyDataSetChanged();
    }

    @Override
    public void rebootLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer) {
        // The fragment passes itself to the action, and the action starts immediately;
        // shutdownLoadBalancer and startupLoadBalancer follow the same pattern.
        mActiveAction = new RebootLoadBalancerAction(this, balancer);
        mActiveAction.executeAction();
    }

    @Override
    public void shutdownLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer) {
        mActiveAction = new ShutdownLoadBalancerAction(this, balancer);
        mActiveAction.executeAction();
    }

    @Override
    public void startupLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer balancer) {
        mActiveAction = new StartupLoadBalancerAction(this, balancer);
        mActiveAction.executeAction();
    }

    /**
     * The failed view always gets the opposite flag from the progress bar and the list.
     * showFailed(true) shows only the failure view, and showFailed(false) hides it while un-hiding
     * the other two.
     */
    private void showFailed(boolean show) {
        ViewUtils.setGone(mFailedView, !show);
        ViewUtils.setGone(mProgressView, show);
        ViewUtils.setGone(mListView, show);
    }

    private void showLoading(boolean show) {

        // Rebuilds the options menu, so its items reflect whether an adapter currently exists.
        getActivity().invalidateOptionsMenu();

        ViewUtils.setGone(mProgressView, !show);
        ViewUtils.setGone(mListView, show);
        ViewUtils.setGone(mFailedView, true);
    }

    private void startLoadBalancersLoadTask() {

        // Clearing the adapter first makes the rebuilt menu empty and makes search input be
        // ignored until the new list arrives.
        mLBAdapter = null;

        // Order matters. showFailed(false) un-hides the progress bar and list, and
        // showLoading(true) then hides the list and failed view again, leaving only the progress
        // bar visible.
        showFailed(false);
        showLoading(true);

        mLoadBalancersLoadTask = new OnAppLoadBalancersLoadTask();
        mLoadBalancersLoadTask.execute();
    }

    private class OnAppLoadBalancersLoadTask extends SafeAsyncTask<List<OnAppLoadBalancers>> {

        @Override
        public List<OnAppLoadBalancers> call() throws Exception {

            Context context = LoadBalancersFragment.this.getActivity();
            SharedPreferences prefs = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
            // Defaults to -1 when no active account ID has been stored.
            int accountId = prefs.getInt("activeAccountID", -1);
            OnAppAccount account = OnAppAccountManager.getInstance(context).getSetActiveAccount(accountId);
            mUser = OnAppUserManager.getInstance(context).getUser(true, account);
            // setUser touches views, so it is posted to the UI thread; the cast assumes the host
            // is a DrawerActivity. The activity is the one taken above, since the fragment may be
            // detached by then.
            LoadBalancersFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((DrawerActivity) context).setUser(mUser);
                }
            });

            OnAppService service = OnAppRequester.provideService(context, account);
            // The returned list reaches onSuccess and from there onLoadBalancersTaskFinished.
            return service.getLoadBalancers();
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Any exception thrown while reporting the failure is dropped, for example when the
            // fragment no longer has an activity.
            try {
                onTaskFailed(e);
            } catch (Exception exc) {
                //Silent
            }
        }

        @Override
        public void onSuccess(List<OnAppLoadBalancers> lbList) {
            try {
                // An exception while building the list is shown as a load failure; unlike in
                // onException, a second exception inside onTaskFailed is not caught here.
                onLoadBalancersTaskFinished(lbList);
            } catch (Exception e) {
                LoadBalancersFragment.this.onTaskFailed(e);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Clears the field once the task ends, so onStop has nothing left to cancel.
            mLoadBalancersLoadTask = null;
        }

    }

    private void onLoadBalancersTaskFinished(final List<OnAppLoadBalancers> loadBalancers) {
        // The fragment is passed as the adapter's listener, which is how row actions reach
        // rebootLoadBalancer, shutdownLoadBalancer and startupLoadBalancer.
        mLBAdapter = new LoadBalancersAdapter(getActivity(), mUser, R.id.progress_list_view, loadBalancers, this);
        mListView.setAdapter(mLBAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shifts past the header row; tapping the first load balancer gives position 1,
                // which becomes 0.
                position--;
                if (loadBalancers != null && loadBalancers.size() > 0) {

                    FragmentActivity activity = getActivity();
                    // Looks the row up in the filtered items, so while a search is active the
                    // index matches what is shown.
                    OnAppLoadBalancers loadBalancer = mLBAdapter.getFilteredItemAtPos(position);
                    Intent intent = new Intent(activity, LoadBalancersDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(LoadBalancersDetailActivity.LOAD_BALANCER, loadBalancer);
                    intent.putExtra(LoadBalancersDetailActivity.USER, mUser);
                    startActivity(intent);
                }
            }
        });
        // Rebuilds the menu now that the adapter exists, which adds search and reload.
        getActivity().invalidateOptionsMenu();
        showLoading(false);
    }

    private void onTaskFailed(Exception e) {

        // Logs the wrapped cause when there is one, or the exception itself otherwise.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        cause.printStackTrace();

        // Authentication errors go to the application object and leave the views unchanged here;
        // all other errors put their message into the failure view and show it.
        if (OnAppLoginUtil.isAuthError(e)) {
            OnApp oa = (OnApp) (getActivity().getApplication());
            oa.failedAuthentication();
        } else {
            ((TextView) mFailedView.findViewById(R.id.progress_failed_text)).setText(OnAppLoginUtil.getErrorMessage(getActivity(), e));
            showFailed(true);
        }
    }

}

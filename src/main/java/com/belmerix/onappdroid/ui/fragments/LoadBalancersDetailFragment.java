/*
 * Shows the details of one load balancer group from the fragment's arguments, and runs reboot,
 * shutdown or startup on a single balancer when the adapter asks. The list is filled at once from
 * the arguments, with no background loading. Each power action reports back through
 * onActionCompleted, which redraws the rows.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.adapters.LoadBalancersAdapter;
import com.belmerix.onappdroid.ui.adapters.LoadBalancersDetailedAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.RebootLoadBalancerAction;
import com.belmerix.onappdroid.ui.fragments.actions.ShutdownLoadBalancerAction;
import com.belmerix.onappdroid.ui.fragments.actions.StartupLoadBalancerAction;
import com.belmerix.onappdroid.util.ViewUtils;

public class LoadBalancersDetailFragment extends Fragment implements LoadBalancersAdapter.LoadBalancersListener,
        BaseAction.ActionNotifier
{
    /**
     * Both objects come from the arguments in onCreate and are handed to the adapter.
     */
    private OnAppProfile.OnAppUser user;
    private OnAppLoadBalancers mBalancer;
    private LoadBalancersDetailedAdapter adapter;
    private ListView mListView;
    private ProgressBar mProgressView;
    /**
     * Holds only the most recent action; a new request replaces the reference.
     */
    private BaseAction mActiveAction;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments must contain both keys; a missing key gives null, which is then passed to
        // the adapter.
        mBalancer = (OnAppLoadBalancers) getArguments().getSerializable(OnAppLoadBalancers.BALANCER_KEY);
        user = (OnAppProfile.OnAppUser) getArguments().getSerializable(OnAppLoadBalancers.USER_KEY);
        // A retained instance keeps its fields across configuration changes, so onCreate and these
        // argument reads run only once.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create view with a list
        View fragmentView = inflater.inflate(R.layout.progress_list_view, container, false);
        mListView = (ListView) fragmentView.findViewById(R.id.progress_list_view);
        mProgressView = (ProgressBar) fragmentView.findViewById(R.id.progress_view);
        // The data is already present, so the progress bar is hidden straight away.
        ViewUtils.setGone(fragmentView.findViewById(R.id.progress_view), true);

        // Reduce the top padding of the list by the list header top padding
        int padding = getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() - padding,
                mListView.getPaddingRight(), mListView.getPaddingBottom());

        // The fragment is passed as listener, so the adapter's rows call the three power methods
        // below.
        adapter = new LoadBalancersDetailedAdapter(getActivity(), user, mBalancer, this);
        mListView.setAdapter(adapter);
        return fragmentView;
    }

    @Override
    public void onActionCompleted()
    {
        // Data in adapter is refreshed
        adapter.notifyDataSetChanged();
    }

    @Override
    public void rebootLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer loadBalancer)
    {
        // Initialize RebootLoadBalancerAction and run it
        mActiveAction = new RebootLoadBalancerAction(this, loadBalancer);
        mActiveAction.executeAction();
    }

    @Override
    public void shutdownLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer loadBalancer)
    {
        // Initialize ShutdownLoadBalancerAction and run it
        mActiveAction = new ShutdownLoadBalancerAction(this, loadBalancer);
        mActiveAction.executeAction();
    }

    @Override
    public void startupLoadBalancer(OnAppLoadBalancers.OnAppLoadBalancer loadBalancer)
    {
        // Initialize StartupLoadBalancerAction and run it
        mActiveAction = new StartupLoadBalancerAction(this, loadBalancer);
        mActiveAction.executeAction();
    }
}

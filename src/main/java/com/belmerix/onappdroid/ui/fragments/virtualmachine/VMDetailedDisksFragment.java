/*
 * Lists the disks of the current virtual machine, with a progress bar while loading and a failure
 * panel with a retry button. startDisksLoadTask nulls the adapter, shows the loading view and runs
 * OnAppDisksLoadTask, which resolves the active account and fetches the disks. A result builds an
 * adapter that passes row clicks back to this fragment. onDiskBackup then starts a backup of the
 * chosen disk through a DisksBackupAction. No action completion is handled here, so the list
 * changes only on start, retry or the reload menu item.
 */
package com.belmerix.onappdroid.ui.fragments.virtualmachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.VMDetailedDisksAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.ui.fragments.actions.DisksBackupAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class VMDetailedDisksFragment extends VMDetailedFragment implements VMDetailedDisksAdapter.VMDetailedDisksListener {

	/**
	 * The load in flight, or null once finished or stopped.
	 */
	private SafeAsyncTask<List<OnAppVMDisks>> mDisksLoadTask;
	private VMDetailedDisksAdapter mDisksAdapter;
	private ListView mListView;
	private ProgressBar mProgressView;
	private View mFailedView;
	
	/**
	 * Holds the last backup action started from a row.
	 */
	private BaseAction mActiveAction; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retained across activity recreation; onCreateView rebinds the view fields on each call.
		setRetainInstance(true);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Every start refetches the disks.
		startDisksLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancelling here keeps a load from reporting into a stopped fragment.
		if (mDisksLoadTask != null) {
			mDisksLoadTask.cancel(true);
			mDisksLoadTask = null;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.progress_list_view, null);
		
		mListView = (ListView) v.findViewById(R.id.progress_list_view);
		mProgressView = (ProgressBar) v.findViewById(R.id.progress_view);
		mFailedView = v.findViewById(R.id.progress_failed_view);

		int listHeaderTopPadding = getActivity().getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);

		// Top padding shrinks by the header dimension, e.g. 16 px minus 8 px gives 8 px.
		mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop()
            - listHeaderTopPadding, mListView.getPaddingRight(), mListView.getPaddingBottom());

		Button retry = (Button) v.findViewById(R.id.progress_failed_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDisksLoadTask();
			}
		});
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The reload item appears only after a successful load has set the adapter.
		if (mDisksAdapter == null) {
			return;
		}
		
		MenuItem reloadItem = menu.add(getActivity().getResources().getString(R.string.reload));
		
		reloadItem.setIcon(R.drawable.ic_action_refresh);
		reloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startDisksLoadTask();
				return false;
			}
		});
		reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public void onDiskBackup(OnAppVMDisks.OnAppVMDisk vmDisk) {
		// The action gets the chosen disk and the current virtual machine.
		mActiveAction = new DisksBackupAction(this, vmDisk, getVirtualMachine());

		mActiveAction.executeAction();
	}

	@Override
	public String getTitle(Context context) {
		return context.getResources().getString(R.string.vm_detailed_title_disks);
	}

	private void startDisksLoadTask() {
		// Must be cleared before showLoading invalidates the menu, so the reload item disappears
		// during the load.
		mDisksAdapter = null;

		showFailed(false);
		showLoading(true);

		mDisksLoadTask = new OnAppDisksLoadTask();
		mDisksLoadTask.execute();
	}

	private void onDisksTaskFinished(List<OnAppVMDisks> disks) {
		FragmentActivity activity = getActivity();

		// Built with the user and the fetched disks; this fragment receives its disk callbacks.
		mDisksAdapter = new VMDetailedDisksAdapter(activity, getUser(), R.id.progress_list_view, disks);
		mDisksAdapter.setListener(this);

		mListView.setAdapter(mDisksAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Row clicks go to the adapter by position.
				mDisksAdapter.onClick(position);
			}
		});

		// Shows the reload item now that the adapter is set; showLoading invalidates once more.
		getActivity().invalidateOptionsMenu();
		
		showLoading(false);
	}
	
	private void showFailed(boolean showFailed) {
		ViewUtils.setGone(mFailedView, !showFailed);
		ViewUtils.setGone(mProgressView, showFailed);
		ViewUtils.setGone(mListView, showFailed);
	}

	private void showLoading(boolean showLoading) {
		getActivity().invalidateOptionsMenu();
		
		ViewUtils.setGone(mProgressView, !showLoading);
		ViewUtils.setGone(mListView, showLoading);
		ViewUtils.setGone(mFailedView, true);
	}

	private void onTaskFailed(Exception ex) {
		// Only the logged trace uses the unwrapped cause; the auth check and message get the
		// original exception.
		Throwable cause = ex.getCause() != null ? ex.getCause() : ex;

		cause.printStackTrace();
		
		// Authentication failures go to the application, not to the retry panel.
		if (OnAppLoginUtil.isAuthError(ex)) {
			((OnApp) getActivity().getApplication()).failedAuthentication();
		} else {
			TextView failedMessage = (TextView) mFailedView.findViewById(R.id.progress_failed_text);

			failedMessage.setText(OnAppLoginUtil.getErrorMessage(getActivity(), ex));
			showFailed(true);
		}
	}

	private class OnAppDisksLoadTask extends SafeAsyncTask<List<OnAppVMDisks>> {
		@Override
		public List<OnAppVMDisks> call() throws Exception {
			Context context = getActivity();
			SharedPreferences prefs = context.getSharedPreferences("OnAppLogin",
					Context.MODE_PRIVATE);

			// Falls back to -1 when no active account ID has been stored.
			int activeAccountID = prefs.getInt("activeAccountID", -1);

			OnAppAccountManager accountManager = OnAppAccountManager.getInstance(context);
			OnAppAccount account = accountManager.getSetActiveAccount(activeAccountID);

			OnAppUserManager userManager = OnAppUserManager.getInstance(context);
			// The user is fetched for the account before the disks request.
			userManager.getUser(true, account);

			return OnAppRequester.provideService(context, account)
					.getVirtualMachineDisks(getVirtualMachine().getIdentifier());
		}

		@Override
		protected void onException(Exception ex) throws RuntimeException {
			// Errors while showing the failure are swallowed so they do not escape the callback.
			try {
				onTaskFailed(ex);
			} catch (Exception ex2) {
				// Ignore.
			}
		}

		@Override
		public void onSuccess(List<OnAppVMDisks> disks) {
			try {
				// An error while building the list ends in the failure panel.
				onDisksTaskFinished(disks);
			} catch (Exception ex) {
				onTaskFailed(ex);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Clears the field so later cancellation in onStop skips a finished task.
			mDisksLoadTask = null;
		}
	}
}

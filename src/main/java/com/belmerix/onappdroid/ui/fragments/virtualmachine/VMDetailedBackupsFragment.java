/*
 * Shows the current virtual machine's backups as a list, with a progress bar while they load and a
 * failure panel with a retry button if loading fails. Each start, retry or menu reload goes
 * through startBackupsLoadTask. That method clears the adapter, switches to the loading view and
 * runs OnAppBackupsLoadTask, whose result or error reaches onBackupsTaskFinished or onTaskFailed.
 * The adapter gets this fragment as its listener for restore, convert and delete requests. Each
 * request builds and runs an action, and a completed delete starts a fresh load.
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
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.VMDetailedBackupsAdapter;
import com.belmerix.onappdroid.ui.fragments.actions.BackupConvertAction;
import com.belmerix.onappdroid.ui.fragments.actions.BackupDeleteAction;
import com.belmerix.onappdroid.ui.fragments.actions.BackupRestoreAction;
import com.belmerix.onappdroid.ui.fragments.actions.BaseAction;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

import java.util.List;

public class VMDetailedBackupsFragment extends VMDetailedFragment
		implements VMDetailedBackupsAdapter.VMDetailedBackupsListener, BaseAction.ActionNotifier {

	/**
	 * The load in flight, or null; onStop, onFinally and startBackupsLoadTask all depend on it
	 * being cleared or replaced.
	 */
	private SafeAsyncTask<List<OnAppVMBackups>> mBackupsLoadTask;
	private VMDetailedBackupsAdapter mBackupsAdapter;
	private ListView mListView;
	private ProgressBar mProgressView;
	private View mFailedView;

	/**
	 * Last action started from a row; onActionCompleted inspects its exact class to decide whether
	 * to reload.
	 */
	private BaseAction mActiveAction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance, with its adapter and task fields, is kept across activity recreation, so
		// onCreateView must rebind every view field each time.
		setRetainInstance(true);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Every return to the started state reloads, so the list is refetched after the fragment
		// comes back into view.
		startBackupsLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancelling and nulling here stops a load finishing while the fragment is stopped and
		// keeps the next onStart from cancelling a dead task.
		if (mBackupsLoadTask != null) {
			mBackupsLoadTask.cancel(true);
			mBackupsLoadTask = null;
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

		// The list's top padding is reduced by this dimension, e.g. a top padding of 16 px with an
		// offset of 8 px leaves 8 px.
		int listHeaderTopPadding = getActivity().getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);

		mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop()
            - listHeaderTopPadding, mListView.getPaddingRight(), mListView.getPaddingBottom());

		Button retry = (Button) v.findViewById(R.id.progress_failed_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBackupsLoadTask();
			}
		});
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The reload item appears only once a load has succeeded; startBackupsLoadTask nulls the
		// adapter and invalidates the menu, so the item is hidden while loading or after a
		// failure.
		if (mBackupsAdapter == null) {
			return;
		}
		
		MenuItem reloadItem = menu.add(getActivity().getResources().getString(R.string.reload));
		
		reloadItem.setIcon(R.drawable.ic_action_refresh);
		reloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startBackupsLoadTask();
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
		reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public void onBackupRestore(OnAppVMBackups.OnAppVMBackup vmBackup) {
		mActiveAction = new BackupRestoreAction(this, vmBackup);

		mActiveAction.executeAction();
	}
	
	@Override
	public void onBackupConvert(OnAppVMBackups.OnAppVMBackup vmBackup) {
		mActiveAction = new BackupConvertAction(this, vmBackup);

		mActiveAction.executeAction();
	}

	@Override
	public void onBackupDelete(OnAppVMBackups.OnAppVMBackup vmBackup) {
		mActiveAction = new BackupDeleteAction(this, vmBackup);

		mActiveAction.executeAction();
	}

	@Override
	public void onActionCompleted() {
		// Uses exact class equality, so only BackupDeleteAction itself (not a subclass) reloads;
		// restore and convert leave the list as is.
		if (BackupDeleteAction.class.equals(mActiveAction.getClass())) {
			startBackupsLoadTask();
		}
	}

	@Override
	public String getTitle(Context context) {
		return context.getResources().getString(R.string.vm_detailed_title_backups);
	}

	/**
	 * showFailed(true) reveals only the failure panel; showFailed(false) hides the panel and
	 * unhides both progress and list, and showLoading then settles which one stays.
	 */
	private void showFailed(boolean showFailed) {
		ViewUtils.setGone(mFailedView, !showFailed);
		ViewUtils.setGone(mProgressView, showFailed);
		ViewUtils.setGone(mListView, showFailed);
	}

	private void showLoading(boolean showLoading) {
		// Rebuilds the options menu so the reload item follows the current adapter state.
		getActivity().invalidateOptionsMenu();

		ViewUtils.setGone(mProgressView, !showLoading);
		ViewUtils.setGone(mListView, showLoading);
		ViewUtils.setGone(mFailedView, true);
	}

	private void startBackupsLoadTask() {
		// Must precede showLoading, whose menu invalidation reads this field to drop the reload
		// item.
		mBackupsAdapter = null;

		showFailed(false);
		showLoading(true);

		// A load still running, as when a delete completes mid-load, is cancelled so that its
		// results and its onFinally cannot reach the new load.
		if (mBackupsLoadTask != null) {
			mBackupsLoadTask.cancel(true);
		}
		mBackupsLoadTask = new OnAppBackupsLoadTask();
		mBackupsLoadTask.execute();
	}

	private void onBackupsTaskFinished(List<OnAppVMBackups> backups) {
		FragmentActivity activity = getActivity();

		// The adapter is built from the fetched backups and the user, and receives row clicks
		// through the item listener below.
		mBackupsAdapter = new VMDetailedBackupsAdapter(activity, getUser(), R.id.progress_list_view, backups);
		mBackupsAdapter.setListener(this);

		mListView.setAdapter(mBackupsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				mBackupsAdapter.onClick(position);
			}
		});

		// Invalidates the menu now that the adapter exists so the reload item shows; showLoading
		// invalidates once more.
		getActivity().invalidateOptionsMenu();
		showLoading(false);
	}

	private void onTaskFailed(Exception ex) {
		// Only the stack trace uses the unwrapped cause; the auth check and message still receive
		// the original exception.
		Throwable cause = ex.getCause() != null ? ex.getCause() : ex;

		cause.printStackTrace();
		
		// Authentication failures go to the application instead of the failure panel, so no retry
		// button is shown for them.
		if (OnAppLoginUtil.isAuthError(ex)) {
			((OnApp) getActivity().getApplication()).failedAuthentication();
		} else {
			TextView failedMessage = (TextView) mFailedView.findViewById(R.id.progress_failed_text);

			failedMessage.setText(OnAppLoginUtil.getErrorMessage(getActivity(), ex));
			showFailed(true);
		}
	}

	/**
	 * call fetches the data; onSuccess, onException and onFinally turn the outcome into view state
	 * on this fragment.
	 */
	private class OnAppBackupsLoadTask extends SafeAsyncTask<List<OnAppVMBackups>> {
		@Override
		public List<OnAppVMBackups> call() throws Exception {
			Context context = getActivity();
			SharedPreferences prefs = context.getSharedPreferences("OnAppLogin",
					Context.MODE_PRIVATE);

			// -1 is passed on when no account ID has been stored.
			int activeAccountID = prefs.getInt("activeAccountID", -1);

			OnAppAccountManager accountManager = OnAppAccountManager.getInstance(context);
			OnAppAccount account = accountManager.getSetActiveAccount(activeAccountID);

			OnAppUserManager userManager = OnAppUserManager.getInstance(context);
			// The user is fetched for the account before the backups request.
			userManager.getUser(true, account);

			return OnAppRequester.provideService(context, account)
					.getVirtualMachineBackups(getVirtualMachine().getIdentifier());
		}

		@Override
		protected void onException(Exception ex) throws RuntimeException {
			// Errors raised while showing the failure, such as a missing activity, are swallowed
			// so they do not escape the callback.
			try {
				onTaskFailed(ex);
			} catch (Exception ex2) {
				// Ignore.
			}
		}

		@Override
		public void onSuccess(List<OnAppVMBackups> backups) {
			// An error while building the list is shown the same way as a failed request.
			try {
				onBackupsTaskFinished(backups);
			} catch (Exception ex) {
				onTaskFailed(ex);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Clearing marks no load as running, so onStop and the next start do not cancel a
			// finished task.
			mBackupsLoadTask = null;
		}
	}
}

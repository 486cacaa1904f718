/*
 * Fetches the remote access console details of the current virtual machine and shows them in a
 * list, with loading and failure states and a retry button. startConsoleLoadTask clears the
 * adapter, shows the progress view and runs OnAppConsoleLoadTask. Its call fills the session with
 * the account's server address and the machine's remote access password, then rejects sessions
 * that cannot be used. A result builds the adapter and restores the reload menu item; an error
 * goes to onTaskFailed. That method gives a fixed message for console rejections and the service's
 * error text otherwise.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmerix.onappdroid.OnApp;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVMConsole;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.VMDetailedConsoleAdapter;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

public class VMDetailedConsoleFragment extends VMDetailedFragment {

	/**
	 * Thrown by the load task for an unusable console; onTaskFailed recognises it by type to show
	 * the console-specific message.
	 */
	public class OnAppVMConsoleFailedException extends Exception {

	}
	
	/**
	 * The load in flight, or null once it finishes or the fragment stops.
	 */
	private SafeAsyncTask<OnAppVMConsole> mConsoleLoadTask;
	private VMDetailedConsoleAdapter mConsoleAdapter;
	private ListView mListView;
	private ProgressBar mProgressView;
	private View mFailedView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retained across activity recreation, so onCreateView rebinds the view fields each time
		// it runs.
		setRetainInstance(true);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Reloads on every start so the console details are fetched again when the fragment
		// returns.
		startConsoleLoadTask();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Cancels a running load so it cannot report into a stopped fragment.
		if (mConsoleLoadTask != null) {
			mConsoleLoadTask.cancel(true);
			mConsoleLoadTask = null;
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

		// Reduces the list's top padding by the header dimension, e.g. 16 px minus 8 px leaves 8
		// px.
		mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop()
            - listHeaderTopPadding, mListView.getPaddingRight(), mListView.getPaddingBottom());
		
		Button retry = (Button) v.findViewById(R.id.progress_failed_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startConsoleLoadTask();
			}
		});
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No reload item until a load succeeds, because starting a load nulls the adapter and
		// invalidates the menu.
		if (mConsoleAdapter == null) {
			return;
		}
		
		MenuItem reloadItem = menu.add(getActivity().getResources().getString(R.string.reload));
		
		reloadItem.setIcon(R.drawable.ic_action_refresh);
		reloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startConsoleLoadTask();
				return false;
			}
		});
		reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public String getTitle(Context context) {
		return context.getResources().getString(R.string.vm_detailed_title_console);
	}

	private void showFailed(boolean showFailed) {
		ViewUtils.setGone(mFailedView, !showFailed);
		ViewUtils.setGone(mProgressView, showFailed);
		ViewUtils.setGone(mListView, showFailed);
	}

	/**
	 * Also invalidates the menu so the reload item tracks whether an adapter exists.
	 */
	private void showLoading(boolean showLoading) {
		getActivity().invalidateOptionsMenu();
		
		ViewUtils.setGone(mProgressView, !showLoading);
		ViewUtils.setGone(mListView, showLoading);
		ViewUtils.setGone(mFailedView, true);
	}

	private void startConsoleLoadTask() {
		// Cleared before showLoading invalidates the menu, so the reload item is hidden during the
		// load.
		mConsoleAdapter = null;
		
		showFailed(false);
		showLoading(true);
		
		mConsoleLoadTask = new OnAppConsoleLoadTask();
		mConsoleLoadTask.execute();
	}
	
	private void onConsoleTaskFinished(OnAppVMConsole console) {
		FragmentActivity activity = getActivity();
		
		// Unlike the other detail lists, the rows here take no click listener.
		mConsoleAdapter = new VMDetailedConsoleAdapter(activity, R.id.progress_list_view, console);
		
		mListView.setAdapter(mConsoleAdapter);
		
		getActivity().invalidateOptionsMenu();
		
		showLoading(false);
	}
	
	private class OnAppConsoleLoadTask extends SafeAsyncTask<OnAppVMConsole> {
		@Override
		public OnAppVMConsole call() throws Exception {
			Context context = getActivity();
			SharedPreferences prefs = context.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE);
			
			int activeAccountID = prefs.getInt("activeAccountID", -1);
			
			OnAppAccountManager accountManager = OnAppAccountManager.getInstance(context);
			OnAppAccount account = accountManager.getSetActiveAccount(activeAccountID);
			
			OnAppUserManager userManager = OnAppUserManager.getInstance(context);
			userManager.getUser(true, account);
			
			OnAppVMConsole console = OnAppRequester.provideService(context, account)
					.getVirtualMachineConsole(getVirtualMachine().getIdentifier());

			// A missing console or session means there is nothing to connect to, so it is reported
			// with the console-specific message.
			if (console == null || console.getRemoteAccessSession() == null) {
				throw new OnAppVMConsoleFailedException();
			}
			
			// Address and password are set before the checks below, so a rejected session has
			// already been filled in.
			console.getRemoteAccessSession().setAddress(account.getServerAddress());
			console.getRemoteAccessSession().setPassword(getVirtualMachine().getRemoteAccessPassword());

			// An empty or null password, or port 0, fails the load, e.g. a session with port 0 is
			// rejected even when an address is set.
			if (getVirtualMachine().getRemoteAccessPassword() == null ||
					getVirtualMachine().getRemoteAccessPassword().isEmpty() ||
					console.getRemoteAccessSession().getPort() == 0) {
				throw new OnAppVMConsoleFailedException();
			}
			
			return console;
		}
		
		@Override
		protected void onException(Exception ex) throws RuntimeException {
			// Any error while reporting the failure is swallowed so it does not escape the
			// callback.
			try {
				onTaskFailed(ex);
			} catch (Exception ex2) {
				// Ignore.
			}
		}

		@Override
		public void onSuccess(OnAppVMConsole console) {
			try {
				// Errors while building the adapter show the failure panel as a failed fetch
				// would.
				onConsoleTaskFinished(console);
			} catch (Exception ex) {
				onTaskFailed(ex);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Marks no load as running, so onStop does not cancel a finished task.
			mConsoleLoadTask = null;
		}
	}
	
	private void onTaskFailed(Exception ex) {
		// The unwrapped cause is only logged; the checks below use the original exception.
		Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
		
		cause.printStackTrace();
		
		// Auth errors go to the application instead of the in-fragment failure panel.
		if (OnAppLoginUtil.isAuthError(ex)) {
			((OnApp) getActivity().getApplication()).failedAuthentication();
		} else {
			TextView failedMessage = (TextView) mFailedView.findViewById(R.id.progress_failed_text);
		
			// A console rejection shows a fixed string; every other error uses the message derived
			// from the exception.
			if (OnAppLoginUtil.isTypeOfException(ex, OnAppVMConsoleFailedException.class)) {	
				failedMessage.setText(this.getActivity().getResources().getString(R.string.vm_detailed_console_failed));
			} else {
				failedMessage.setText(OnAppLoginUtil.getErrorMessage(getActivity(), ex));
			}

			showFailed(true);
		}
	}
}

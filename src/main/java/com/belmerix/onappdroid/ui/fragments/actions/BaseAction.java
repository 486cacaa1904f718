/*
 * Base for UI actions started from a fragment. Subclasses supply executeAction and onActionFailed,
 * and call showLoadingDialog and hideLoadingDialog to cover the fragment's activity with a
 * progress dialog while their work runs.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belmerix.onappdroid.ui.fragments.ProgressDialogFragment;

public abstract class BaseAction {

	/*
	 * The fragment given to an action must implement the
	 * ActionNotifier interface.
	 */
	public interface ActionNotifier {

		public void onActionCompleted();

	}

	private Fragment fragment;
	/**
	 * Only the most recently shown progress dialog is kept here, and that is the one
	 * hideLoadingDialog dismisses.
	 */
	private ProgressDialogFragment dialogFragment;

	public BaseAction(Fragment fragment) {
		this.fragment = fragment;
	}

	public abstract void executeAction();

	public abstract void onActionFailed(Exception e);

	public void showLoadingDialog() {
		// The fragment must be attached to an activity, since the dialog is shown through that
		// activity's support fragment manager.
		FragmentManager manager = fragment.getActivity()
				.getSupportFragmentManager();
		dialogFragment = new ProgressDialogFragment();
		dialogFragment.show(manager, "dialog");
	}

	public void hideLoadingDialog() {
		// Does nothing when no dialog is held, and the field is cleared after dismissal, so a
		// second call has no effect.
		if (dialogFragment != null) {
			dialogFragment.dismiss();
			dialogFragment = null;
		}
	}

}

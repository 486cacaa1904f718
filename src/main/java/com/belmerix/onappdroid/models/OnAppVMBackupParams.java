package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * Parameters for the add VM backup action
 */
public class OnAppVMBackupParams implements Cacheable, Serializable {
	/**
	 * Created up front, so getBackup is not null unless it is replaced with null.
	 */
	private OnAppVMBackup backup = new OnAppVMBackup();

	/**
	 * Gets the backup details
	 * @return
	 */
	public OnAppVMBackup getBackup() {
		return backup;
	}

	public void setBackup(OnAppVMBackup backup) {
		this.backup = backup;
	}

	
	public class OnAppVMBackup implements Cacheable, Serializable {
		private String note = "Android backup"; // Default note
		/**
		 * Kept as the string "0" rather than a boolean.
		 */
		private String forceWindows = "0";

		/**
		 * Gets the note for the backup action
		 * @return
		 */
		public String getNote() {
			return note;
		}

		/**
		 * Sets the note for the backup action
		 * @param note
		 */
		public void setNote(String note) {
			this.note = note;
		}
		
		/**
		 * Gets whether to force windows virtual machines to backup or not.
		 * @return
		 */
		public String getForceWindows() {
			return forceWindows;
		}

		/**
		 * Sets whether to backup windows virtual machines or not
		 * @param forceWindows
		 */
		public void setForceWindows(String forceWindows) {
			this.forceWindows = forceWindows;
		}
	}
}

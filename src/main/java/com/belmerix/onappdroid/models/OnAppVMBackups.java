/*
 * Model for one VM backup record inside a holder, exposing its size in KB and MB, its type and
 * build state, and a creation time kept as text.
 */
package com.belmerix.onappdroid.models;

import com.belmerix.onappdroid.util.OnAppUtils;

import java.io.Serializable;
import java.util.Date;

public class OnAppVMBackups implements Cacheable, Serializable {
	private OnAppVMBackup backup;
	
	/**
	 * @return the backup
	 */
	public OnAppVMBackup getBackup() {
		return backup;
	}
	
	public void setBackup(OnAppVMBackup backup) {
		this.backup = backup;
	}

	public class OnAppVMBackup implements Cacheable, Serializable {
		private int id;
		private int backupSize;
		private String backupType;
		private String createdAt;
		private boolean built;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		/**
		 * In KB
		 * @return
		 */
		public int getBackupSize() {
			return backupSize;
		}

		/**
		 * Divides by 1024.0 so the fraction is kept: 1536 KB gives 1.5.
		 */
		public double getMBBackupSize() {
			return getBackupSize() / 1024.0D;
		}

		/**
		 * In KB
		 * @param backupSize
		 */
		public void setBackupSize(int backupSize) {
			this.backupSize = backupSize;
		}

		/**
		 * @return the backupType
		 */
		public String getBackupType() {
			return backupType;
		}

		public void setBackupType(String backupType) {
			this.backupType = backupType;
		}

		/**
		 * @return the built
		 */
		public boolean isBuilt() {
			return built;
		}

		public void setBuilt(boolean built) {
			this.built = built;
		}

		/**
		 * @return the createdAt
		 */
		public Date getCreatedAt() {
			// Converts the stored text through OnAppUtils.dateFromString on each call;
			// setCreatedAt stores Date.toString() and throws on a null date.
			return OnAppUtils.dateFromString(createdAt);
		}

		public void setCreatedAt(Date createdAt) {
			this.createdAt = createdAt.toString();
		}
	}
}

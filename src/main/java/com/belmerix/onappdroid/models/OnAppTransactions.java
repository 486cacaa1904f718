/*
 * Model for one transaction record inside a holder, with helpers that turn the raw action and
 * status text into display labels and a numeric code. The integer constants are the codes
 * getStatusCode returns, and setStatus lower-cases its input so the code lookup can use exact
 * matches.
 */
package com.belmerix.onappdroid.models;

import com.belmerix.onappdroid.util.OnAppUtils;

import java.io.Serializable;
import java.util.Date;

public class OnAppTransactions implements Cacheable, Serializable {

	public static final int TRANSACTION_COMPLETE = 0;
	public static final int TRANSACTION_FAILED = 1;
	public static final int TRANSACTION_PENDING = 2;
	public static final int TRANSACTION_UNKNOWN = 3;
	public static final int TRANSACTION_RUNNING = 4;

	private OnAppTransaction transaction;
	
	/**
	 * @return the transaction
	 */
	public OnAppTransaction getTransaction() {
		return transaction;
	}
	
	public void setTransaction(OnAppTransaction transaction) {
		this.transaction = transaction;
	}

	public class OnAppTransaction implements Cacheable, Serializable {
		private String id;
		private String action;
		private String createdAt;
		private String logOutput;
		private String parentType;
		private String status;
		private String niceAction;
		private String updatedAt;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getAction() {
			return action;
		}

		/**
		 * Builds a title-cased label on first call and returns the stored label afterwards:
		 * "start_virtual_machine" becomes "Start Virtual Machine " with a trailing space. A null
		 * action throws, and so does an empty segment from a doubled underscore, since charAt(0)
		 * has no character to read.
		 */
		public String getNiceAction() {
			if (niceAction != null) {
				return niceAction;
			}
			String[] wordArray = getAction().toLowerCase().split("_");
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < wordArray.length; i++) {
				buff.append(Character.toUpperCase(wordArray[i].charAt(0)));
				buff.append(wordArray[i].substring(1));
				buff.append(" ");
			}
			niceAction = buff.toString();
			return niceAction;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public Date getCreatedAt() {
			return OnAppUtils.dateFromString(createdAt);
		}

		public void setCreatedAt(Date date) {
			this.createdAt = date.toString();
		}

		public String getLogOutput() {
			return logOutput;
		}

		public void setLogOutput(String logOutput) {
			this.logOutput = logOutput;
		}

		public String getParentType() {
			return parentType;
		}

		public void setParentType(String parentType) {
			this.parentType = parentType;
		}

		/**
		 * @return the status
		 */
		public String getStatus() {
			return status;
		}

		/**
		 * Upper-cases only the first letter, so "pending" gives "Pending"; a null or empty status
		 * throws.
		 */
		public String getNiceStatus() {
			String stat = getStatus();
			stat = Character.toUpperCase(stat.charAt(0)) + stat.substring(1);
			return stat;
		}
		
		/**
		 * Any other text, including mixed-case text not passed through setStatus, maps to
		 * TRANSACTION_UNKNOWN.
		 */
		public int getStatusCode() {
			if (getStatus().equals("complete")) {
				return TRANSACTION_COMPLETE;
			}
			if (getStatus().equals("failed")) {
				return TRANSACTION_FAILED;
			}
			if (getStatus().equals("pending")) {
				return TRANSACTION_PENDING;
			}
			if (getStatus().equals("running")) {
				return TRANSACTION_RUNNING;
			}
			return TRANSACTION_UNKNOWN;
		}

		/**
		 * @param status
		 *            the status to set
		 */
		public void setStatus(String status) {
			this.status = status.toLowerCase();
		}

	}

}

/*
 * Holds one stored login: its database row id, server address, protocol, username, plain-text
 * password, and the key that links it to an entry in the server list. Once matched, it also holds
 * that server's details. The account manager builds these objects from database rows and fills in
 * the server details.
 */
package com.belmerix.onappdroid.auth;

import com.belmerix.onappdroid.models.Cacheable;
import com.belmerix.onappdroid.models.OnAppServers;

import java.io.Serializable;

public class OnAppAccount implements Cacheable, Serializable {
	/**
	 * Row id from the accounts table; the manager picks the active account by matching this value.
	 */
	private int accountID;
	/**
	 * The password is kept decrypted here; the manager encrypts it on save and decrypts it on
	 * load.
	 */
	private String mServerAddress, mProtocol, mUsername, mPassword, mServerKey;
	/**
	 * Stays null until the manager finds a server whose key equals mServerKey.
	 */
	private OnAppServers.OnAppServer mServerDetails;

	public OnAppAccount(int accountID, String address, String protocol, String username, String password, String servKey) {
		this.accountID = accountID;
		this.mServerAddress = address;
		this.mProtocol = protocol;
		this.mUsername = username;
		this.mPassword = password;
		this.mServerKey = servKey;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public String getServerAddress() {
		return this.mServerAddress;
	}

	public void setServerAddress(String address) {
		this.mServerAddress = address;
	}

	public String getProtocol() {
		return this.mProtocol;
	}

	public void setProtocol(String protocol) {
		this.mProtocol = protocol;
	}

	public String getUsername() {
		return this.mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getPassword() {
		return this.mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getServerKey() {
		return this.mServerKey;
	}
	
	public void setServerKey(String key) {
		this.mServerKey = key;
	}
	
	public OnAppServers.OnAppServer getServerDetails() {
		return mServerDetails;
	}
	
	public void setServerDetails(OnAppServers.OnAppServer deets) {
		mServerDetails = deets;
	}
}

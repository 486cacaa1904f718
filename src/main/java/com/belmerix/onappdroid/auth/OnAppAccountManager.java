package com.belmerix.onappdroid.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belmerix.onappdroid.models.OnAppServers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps login accounts both in a SQLite table and in an in-memory list, through one app-wide
 * instance. Accounts load lazily on the first call to getAccounts or getSetActiveAccount. Adding
 * or deleting an account rewrites the database and then reloads the whole list. While a server
 * list is set, each reload keeps only accounts whose server key matches a known server and
 * attaches that server's details. The active account is a reference to one object in the list,
 * chosen by row id.
 */
public final class OnAppAccountManager extends SQLiteOpenHelper {

	/* Simple Database Constants */
	private static final int ACCOUNTS_DB_VERSION = 2; // DB version
	private static final String ACCOUNTS_DB_FILENAME = "accounts.db"; // Filename for DB file

	/* Table: accounts */
	private static final String TABLE = "accounts";
	private static final String FIELD_ACCID = "account_id", FIELD_SERVER = "server_address", FIELD_PROTOCOL = "protocol", FIELD_USERNAME = "username", FIELD_PASSWORD = "auth_token", FIELD_SERVKEY = "server_key";

	/* Variables */
	private static OnAppAccountManager singleton;
	private final Context context;

	private List<OnAppAccount> accounts = null;
	private OnAppAccount activeAccount = null;
	private OnAppServers servers;

	/* Constructors */
	private OnAppAccountManager(Context context) {
		// The application context is used because this single instance lives as long as the
		// process and must not hold on to an Activity.
		super(context.getApplicationContext(), ACCOUNTS_DB_FILENAME, null, ACCOUNTS_DB_VERSION);
		this.context = context.getApplicationContext();
	}

	/**
	 * The static synchronized method locks on the class, so two threads racing here still create
	 * only one instance.
	 */
	public synchronized static OnAppAccountManager getInstance(Context context) {
		if (singleton == null) {
			singleton = new OnAppAccountManager(context.getApplicationContext());
		}
		return singleton;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Builds the version-2 schema directly. The server key column may be null, unlike the
		// others, matching the column the upgrade adds. The password column is named auth_token
		// and stores the encrypted value.
		String create_account_table = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s TEXT NOT NULL,%s TEXT NOT NULL,%s TEXT NOT NULL,%s TEXT NOT NULL,%s TEXT)", TABLE, FIELD_ACCID, FIELD_SERVER, FIELD_PROTOCOL, FIELD_USERNAME, FIELD_PASSWORD, FIELD_SERVKEY);
		sqLiteDatabase.execSQL(create_account_table);
	}
	
	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1→2 migration is handled; any other version pair leaves the schema as it was.
		if (oldVersion == 1 && newVersion == 2) {
			String add_column = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE, FIELD_SERVKEY);
			db.execSQL(add_column);
		}
	}

	public OnAppServers getServers() {
		return servers;
	}
	
	public void setServers(OnAppServers servs) {
		servers = servs;

		// If the accounts are not loaded yet, labelling waits until the next reload, which runs it
		// itself.
		if (servers != null && accounts != null) {
			labelAccounts();
		}
	}
	
	synchronized private void initializeAccounts() {
		// Open the database if not already
		SQLiteDatabase database = this.getReadableDatabase();
		
		// Load accounts from the database
		reloadAccounts(database);

		// Close database.
		database.close();
	}


	synchronized public List<OnAppAccount> getAccounts() {
		if(accounts == null) {
			initializeAccounts();
		}
		
		// Callers get a copy of the list, so adding to or removing from it leaves the manager's
		// list unchanged; the account objects inside are shared.
		return new ArrayList<OnAppAccount>(accounts);
	}


	// Attaches server details to each account and drops accounts whose server is unknown
	private void labelAccounts() {
		Map<String, OnAppServers.OnAppServer> serverMap = new HashMap<String, OnAppServers.OnAppServer>();
		for (OnAppServers.OnAppServer server : servers.getServers()) {
			// If two servers share a key, the later one replaces the earlier one in the map.
			serverMap.put(server.getKey(), server);
		}
		List<OnAppAccount> newAccounts = new ArrayList<OnAppAccount>();
		for (OnAppAccount account : accounts) {
			// Example: with servers keyed A and B, and accounts keyed A and C, only the A account
			// survives, carrying server A's details.
			if (serverMap.get(account.getServerKey()) != null) {
				account.setServerDetails(serverMap.get(account.getServerKey()));
				newAccounts.add(account);
			}
		}
		
		accounts = newAccounts;
	}
	
	
	synchronized public OnAppAccount getActiveAccount() {
		return activeAccount;
	}

	/**
	 * An existing active account is returned whatever id is passed. Only when there is none is the
	 * list loaded and the id looked up; if no account matches, this returns null.
	 */
	synchronized public OnAppAccount getSetActiveAccount(int activeID) {
		if(activeAccount != null) {
			return activeAccount;
		}
		
		if(accounts == null) {
			initializeAccounts();
		}
		
		setActiveAccountID(activeID);
		
		return activeAccount;
	}
	
	synchronized public void setActiveAccount(OnAppAccount account) {
		activeAccount = account;
	}

	synchronized public void addAccount(OnAppAccount account) {
		// Open the database
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(FIELD_SERVER, account.getServerAddress());
		values.put(FIELD_PROTOCOL, account.getProtocol());
		values.put(FIELD_USERNAME, account.getUsername());
		// The password is encrypted before storage, using the device-dependent parameters of
		// OnAppKeychain.
		values.put(FIELD_PASSWORD, OnAppKeychain.encrypt(account.getPassword(), context));
		values.put(FIELD_SERVKEY, account.getServerKey());
		//Check if exists already
		long accId;
		// Matching is on server address plus username, ignoring case, so logging in again updates
		// the row instead of adding a duplicate. If the list has not been loaded, no match is
		// found and a new row is inserted.
		OnAppAccount existingAcc = accountExists(account.getServerAddress(), account.getUsername());
		if(existingAcc != null) {
			// Update
			database.update(TABLE, values, FIELD_ACCID+"=?",new String[] {String.valueOf(existingAcc.getAccountID())});
			accId = existingAcc.getAccountID();
		} else {
			// Insert
			accId = database.insert(TABLE, null, values);
		}
		
		// The reload must come before selection, because a newly inserted row only appears in the
		// list after reloading.
		reloadAccounts(database);
		
		//Set active account
		setActiveAccountID((int)accId);
		
		// Close database
		database.close();
	}
	
	synchronized private OnAppAccount accountExists(String serverAddress, String username) {
		if(accounts == null) {
			return null;
		}
		
		for(OnAppAccount account : accounts) {
			if(account.getServerAddress().equalsIgnoreCase(serverAddress) && account.getUsername().equalsIgnoreCase(username)) {
				return account;
			}
		}
		
		// Not found
		return null;
	}

	synchronized private void reloadAccounts(SQLiteDatabase database) {
		// Get all accounts
		Cursor cursor = database.query(TABLE, new String[] { FIELD_ACCID, FIELD_SERVER, FIELD_PROTOCOL, FIELD_USERNAME, FIELD_PASSWORD, FIELD_SERVKEY }, null, null, null, null, null, null);

		// Empty accounts array
		accounts = new LinkedList<OnAppAccount>();

		// Add to list
		try {
			while (cursor.moveToNext()) {
				OnAppAccount account;
				// Indices 0–5 follow the column order of the projection in the query above.
				account = new OnAppAccount(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), OnAppKeychain.decrypt(cursor.getString(4),context), cursor.getString(5));
				accounts.add(account);
			}
		} finally {
			// Close cursor
			cursor.close();
		}

		// Attach server details, dropping accounts of unknown servers, after every reload
		if (servers != null) {
			// Without servers set, accounts keep whatever server details they had, which is null
			// for freshly loaded objects.
			labelAccounts();
		}
	}

	synchronized public void setActiveAccountID(int accID) {
		// A negative id, such as the -1 that insert returns on failure, leaves the active account
		// unchanged.
		if (accID < 0)
			return;

		// Search for accID
		for (OnAppAccount account : this.accounts) {
			// If no account has this id, the previous active account stays selected.
			if (account.getAccountID() == accID) {
				this.setActiveAccount(account);
				break;
			}
		}
	}

	synchronized public void clearActiveAccount() {
		this.setActiveAccount(null);
	}	

	/**
	 * The row is removed by id, and the active account is cleared even when a different account
	 * was deleted.
	 */
	synchronized public void deleteAccount(OnAppAccount account) {
		// SQLDatabase
		SQLiteDatabase database = this.getWritableDatabase();
		
		// Delete
		database.delete(TABLE, FIELD_ACCID + "=?", new String[] {String.valueOf(account.getAccountID())});
		
		// Reload
		reloadAccounts(database);
		
		// Close
		database.close();
		
		// Clear active account
		this.setActiveAccount(null);
	}
}

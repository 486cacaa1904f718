/*
 * Reads the server list shipped with the app and checks that handing it to the account manager
 * keeps only accounts whose server key is in that list.
 */
package com.belmerix.onappdroid;

import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppServers;
import com.belmerix.onappdroid.ui.MainActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A rebranded build (no BuildConfig) hands the shipped list to the account manager at its start. */
public class PresetServersTest extends AppRun {

    @Test
    public void shippedListIsReadAndOnlyAccountsOfItsServersAreKept() {
        OnAppServers servers = MainActivity.loadServers(app);
        assertEquals(1, servers.getServers().size());
        OnAppServers.OnAppServer cloud = servers.getServers().get(0);
        assertEquals("default", cloud.getKey());
        assertEquals("cloud.example.com", cloud.getUrl());
        assertTrue(cloud.isHttps());

        // Of these three, only ada's key "default" is in the list; the "retired" key and the null
        // key are dropped by setServers.
        OnAppAccountManager manager = OnAppAccountManager.getInstance(app);
        manager.addAccount(new OnAppAccount(-1, "cloud.example.com", "https", "ada", "pw", "default"));
        manager.addAccount(new OnAppAccount(-1, "old.example.com", "https", "bob", "pw", "retired"));
        manager.addAccount(new OnAppAccount(-1, "free.example.com", "https", "cy", "pw", null));
        manager.setServers(servers);

        List<OnAppAccount> kept = manager.getAccounts();
        assertEquals(1, kept.size());
        assertEquals("ada", kept.get(0).getUsername());
        // The kept account's server details come from the list, which names that server Cloud.
        assertEquals("Cloud", kept.get(0).getServerDetails().getName());
    }
}

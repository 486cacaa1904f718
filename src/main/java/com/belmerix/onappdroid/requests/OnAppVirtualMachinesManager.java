/*
 * Fetches the virtual machine list for the account whose id is stored in the OnAppLogin
 * preferences. The id is resolved through OnAppAccountManager, and the request goes through the
 * shared service from OnAppRequester.
 */
package com.belmerix.onappdroid.requests;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;

import java.util.List;

public class OnAppVirtualMachinesManager {
    private static OnAppVirtualMachinesManager singleton;

    private Context context;

    public static synchronized OnAppVirtualMachinesManager getInstance(Context context) {
        if (singleton == null) {
            singleton = new OnAppVirtualMachinesManager(context.getApplicationContext());
        }

        return singleton;
    }

    private OnAppVirtualMachinesManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public List<OnAppVirtualMachines> getVirtualMachines() {
        SharedPreferences prefs = context.getSharedPreferences(
                "OnAppLogin",
                Context.MODE_PRIVATE
        );

        // -1 is passed on when no id has been stored.
        int activeAccountId = prefs.getInt("activeAccountID", -1);

        OnAppAccount account = OnAppAccountManager.getInstance(this.context).getSetActiveAccount(activeAccountId);
        OnAppService service = OnAppRequester.provideService(context, account);
        List<OnAppVirtualMachines> vms = null;

        // Only the request is guarded: a failure here is printed and null is returned. Exceptions
        // from the account lookup or provideService still reach the caller.
        try{
            vms = service.getVirtualMachines();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vms;
    }
}

/*
 * Process-wide holder that returns the current user's profile record. The record is served from
 * CacheManager under the key USER unless the caller asks for fresh data or nothing is cached yet.
 */
package com.belmerix.onappdroid.requests;

import android.content.Context;

import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.models.OnAppProfile;

public class OnAppUserManager {
    private static OnAppUserManager singleton;

    private Context context;

    public static synchronized OnAppUserManager getInstance(Context context) {
        if (singleton == null) {
            singleton = new OnAppUserManager(context.getApplicationContext());
        }

        return singleton;
    }

    private OnAppUserManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized OnAppProfile.OnAppUser getUser(boolean use_cache, OnAppAccount account) {
        CacheManager cs = CacheManager.getInstance(context);
        OnAppProfile.OnAppUser user = cs.request("USER", OnAppProfile.OnAppUser.class);

        // The cache key ignores the account, so a cached user is returned for any account passed
        // in. A failed fetch throws and leaves the cache untouched.
        if (!use_cache || user == null) {
            OnAppProfile profile = OnAppRequester.provideService(context, account).getProfile();
            user = profile.getUser();
            cs.insert("USER", user);
        }

        return user;
    }
}

/*
 * Keeps one process-wide Retrofit service bound to a single account and rebuilds it when a
 * different account object is requested. provideService creates the singleton on first use, then
 * getService compares accounts. On a change, setActiveAccount calls createService, which assembles
 * an OkHttp client, a Basic-auth interceptor, the Gson converter and OnAppHTTPError into a new
 * OnAppService.
 */
package com.belmerix.onappdroid.requests;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.squareup.okhttp.internal.Base64;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class OnAppRequester {
    private static OnAppRequester instance;

    private OnAppService service;
    private OnAppAccount activeAccount;
    private Context context;

    /**
     * Synchronized, so a caller gets the service of its own account even while another thread
     * asks for another; the context of the first call is kept for the life of the instance and
     * later contexts are ignored.
     */
    public static synchronized OnAppService provideService(Context context, OnAppAccount account) {
        if (instance == null) {
            instance = new OnAppRequester(context, account);
        }

        return instance.getService(account);
    }

    private OnAppRequester(Context c, OnAppAccount account) {
        this.context = c;
        this.setActiveAccount(account);
    }

    private void createService() {
        String api_url = String.format(
                "%s://%s", activeAccount.getProtocol(), activeAccount.getServerAddress());

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setServer(api_url);
        builder.setClient(new OkClient(OnAppHTTPClient.getHTTPClient(context)));
        builder.setRequestInterceptor(new OnAppInterceptor(activeAccount));
        builder.setConverter(new GsonConverter(getGSONInstance()));
        builder.setErrorHandler(new OnAppHTTPError());
        RestAdapter restAdapter = builder.build();
        service = restAdapter.create(OnAppService.class);
    }

    public OnAppService getService(OnAppAccount account) {
        // Compares references, not equality, so an equal account held in a new object still
        // triggers a rebuild. Each rebuild also makes a new OkHttpClient.
        if (account != activeAccount) {
            setActiveAccount(account);
        }

        return service;
    }

    public OnAppAccount getActiveAccount() {
        return this.activeAccount;
    }

    public void setActiveAccount(OnAppAccount account) {
        activeAccount = account;
        createService();
    }

    public static Gson getGSONInstance() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        // Applies to Date fields only. The ZZZZ part handles a numeric zone offset in the RFC 822
        // form, such as -0800.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        return gsonBuilder.create();
    }

    public class OnAppInterceptor implements RequestInterceptor {
        public String authString;

        public OnAppInterceptor(OnAppAccount account) {
            // The header value is computed once here, so a changed password takes effect only
            // after setActiveAccount builds a new interceptor. getBytes uses the platform default
            // charset.
            String userpass = account.getUsername() + ":" + account.getPassword();
            authString = "Basic " + Base64.encode(userpass.getBytes());
        }

        @Override public void intercept(RequestInterceptor.RequestFacade request) {
            request.addHeader("Authorization", authString);
        }
    }
}

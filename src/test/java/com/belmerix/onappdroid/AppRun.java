package com.belmerix.onappdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.requests.OnAppUserManager;
import com.belmerix.onappdroid.ui.adapters.DashboardAdapter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.concurrent.Callable;

import stubs.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app on its Robolectric device, with the stand-in control panel of
 * stubs/ on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected static final String USER = "admin";
    protected static final String PASSWORD = "secret";

    protected StubServer server;
    protected Context app;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Comes first, since the keychain needs the salt and the provider before any account is
        // used.
        prepareDevice(app);
        resetSingletons();
        // Port 0 takes a free port. address() reads back the one it got.
        server = new StubServer(0, USER, PASSWORD);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Cleared again so that no test's state reaches the next.
        resetSingletons();
    }

    /**
     * A device has its ANDROID_ID, and the keychain salts with it; Android's own provider for
     * PBEWithMD5AndDES is Bouncy Castle, which takes that 16-character salt.
     */
    static void prepareDevice(Context app) {
        // Removed first because insertProviderAt does nothing when a provider of that name is
        // already installed. Position 1 puts Bouncy Castle ahead of the JDK's own providers.
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Fixed, so the salt, and with it every stored password, is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** The app's singletons outlive a test in Robolectric's class loader. */
    private static void resetSingletons() throws Exception {
        clear(OnAppAccountManager.class, "singleton");
        clear(CacheManager.class, "singleton");
        clear(OnAppUserManager.class, "singleton");
        clear(OnAppRequester.class, "instance");
        clear(DashboardAdapter.class, "picasso");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        // Each name must match a declared field, or NoSuchFieldException fails every test.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the fields are static.
        field.set(null, null);
    }

    protected String address() {
        return "127.0.0.1:" + server.getPort();
    }

    /** Stores an account for the stand-in and makes it the active one, as signing in does. */
    protected OnAppAccount signedIn(String password) {
        OnAppAccountManager manager = OnAppAccountManager.getInstance(app);
        manager.getAccounts();
        // The id used later is read back from the active account, not this -1.
        manager.addAccount(new OnAppAccount(-1, address(), "http", USER, password, null));
        OnAppAccount account = manager.getActiveAccount();
        // commit rather than apply, so the preference is written before the test goes on.
        app.getSharedPreferences("OnAppLogin", Context.MODE_PRIVATE).edit()
                .putInt("activeAccountID", account.getAccountID()).commit();
        return account;
    }

    /** Runs the main looper, letting background tasks post their results, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 15-second limit, checked between 20 ms sleeps that give background threads time to
        // post.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle() runs whatever has been posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
            // A null result counts as not yet.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // Class names are compared so that a wrong screen fails with the name of the one that was
        // started.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        // setup() takes the activity through create, start and resume, as the system would.
        return controller.setup().get();
    }
}

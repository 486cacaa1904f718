/*
 * Turns exceptions into user-facing message strings, with one set for login failures and one for
 * general failures. Each check matches the exception itself or its direct cause, and the first
 * matching branch wins. isAuthError uses the same check to detect an unauthorized response.
 */
package com.belmerix.onappdroid.util;

import android.content.Context;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.requests.OnAppHTTPError;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;

public class OnAppLoginUtil {

    /**
     * Every message lookup passes the exception here before choosing a string.
     */
    @SuppressWarnings("unused")
    public static void sendException(Throwable e) {

    }

    public static String getLoginErrorMessage(Context context, Exception ex) {
        sendException(ex);
        // The order matters: an exception matching several checks gets the message of the first
        // one.
        if (isTypeOfException(ex, OnAppHTTPError.OnAppNetworkErrorException.class)) {
            return context.getResources().getString(R.string.failed_login_network);

        } else if (isTypeOfException(ex, SocketTimeoutException.class) ||
                isTypeOfException(ex, UnknownHostException.class) ||
                isTypeOfException(ex, ConnectException.class)) {
            return context.getResources().getString(R.string.failed_login_timeout);

        } else if (isTypeOfException(ex, SSLKeyException.class) ||
                isTypeOfException(ex, SSLHandshakeException.class)) {
            return context.getResources().getString(R.string.failed_login_ssl);

        } else if (isTypeOfException(ex, OnAppHTTPError.OnAppUnauthorizedException.class)) {
            return context.getResources().getString(R.string.failed_login_wrong);

        } else if (isTypeOfException(ex, OnAppHTTPError.OnAppNotFoundException.class)) {
            // At login, a not-found response shows the same message as a timeout or unreachable
            // host.
            return context.getResources().getString(R.string.failed_login_timeout);

        }
        return context.getResources().getString(R.string.failed_login_generic);
    }

    public static String getErrorMessage(Context context, Exception ex) {
        return getErrorMessageWithGeneric(
                context, ex, context.getResources().getString(R.string.failed_generic));
    }

    public static String getErrorMessageWithGeneric(Context context, Exception ex, String generic) {
        sendException(ex);
        if (isTypeOfException(ex, OnAppHTTPError.OnAppNetworkErrorException.class)) {
            return context.getResources().getString(R.string.failed_network);

        } else if (isTypeOfException(ex, SocketTimeoutException.class)) {
            return context.getResources().getString(R.string.failed_timeout);

        } else if (isTypeOfException(ex, OnAppHTTPError.OnAppNotFoundException.class) ||
                isTypeOfException(ex, UnknownHostException.class) ||
                isTypeOfException(ex, ConnectException.class)) {
            return context.getResources().getString(R.string.failed_connection);
        } else if (isTypeOfException(ex, NullPointerException.class)) {
            return context.getResources().getString(R.string.failed_null);
        }

        return generic;
    }

    public static boolean isAuthError(Exception ex) {
        return isTypeOfException(ex, OnAppHTTPError.OnAppUnauthorizedException.class);
    }

    public static boolean isTypeOfException(Exception ex, Class<?> subject) {
        // Only one level of cause is checked; a null cause is never an instance, so exceptions
        // without a cause match only on themselves.
        return subject.isInstance(ex) || subject.isInstance(ex.getCause());
    }

}

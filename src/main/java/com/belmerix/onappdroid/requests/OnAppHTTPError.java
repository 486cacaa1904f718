/*
 * Turns Retrofit failures into app-specific exceptions, which OnAppService calls then throw in
 * place of the raw error. The choice depends on whether a response exists and on its status code.
 */
package com.belmerix.onappdroid.requests;

import android.util.Log;

import com.belmerix.onappdroid.OnApp;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnAppHTTPError implements ErrorHandler {
    public class OnAppUnauthorizedException extends RuntimeException { }
    public class OnAppNetworkErrorException extends RuntimeException { }
    public class OnAppNotFoundException extends RuntimeException { }
    public class OnAppRetrofitErrorException extends RuntimeException {
        private RetrofitError error;

        public OnAppRetrofitErrorException(RetrofitError e) {
            super();
            this.error = e;
        }

        public RetrofitError getError() {
            return this.error;
        }
    }

    @Override public Throwable handleError(RetrofitError cause) {
        Response response = cause.getResponse();
        // Checked before isNetworkError, so a failure without a response returns the original
        // RetrofitError unchanged.
        if (response == null) {
            Log.d(OnApp.ONAPP_LOG_NAME, String.format("Response was null (URL: %s)", cause.getUrl()));
            return cause;
        }

        if (cause.isNetworkError()) {
            return new OnAppNetworkErrorException();
        }

        int statusCode = response.getStatus();

        Log.d(OnApp.ONAPP_LOG_NAME, String.format("Response code was %d (URL: %s)", statusCode, cause.getUrl()));

        // 301 and 302 are treated like 401 and 402. Any other status except 404, such as 500,
        // falls through to the wrapper below, which keeps the RetrofitError for getError.
        if (statusCode == 401 || statusCode == 402 || statusCode == 301 || statusCode == 302) {
            return new OnAppUnauthorizedException();
        } else if (statusCode == 404) {
            return new OnAppNotFoundException();
        }

        return new OnAppRetrofitErrorException(cause);
    }
}

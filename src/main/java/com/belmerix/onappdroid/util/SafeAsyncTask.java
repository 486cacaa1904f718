package com.belmerix.onappdroid.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs call() on a background thread, then reports on the main thread: onSuccess with the result,
 * or onException with the exception exactly as call() threw it, and onFinally after either. Once
 * cancelled, none of the three hooks runs.
 */
public abstract class SafeAsyncTask<T> implements Callable<T> {

    private volatile boolean cancelled = false;
    private Thread thread;

    public void execute() {
        // Bound to the main looper, so execute() may be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each execute() starts a new thread. A second call starts a second run, and cancel can
        // only interrupt the latest one.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    result = call();
                } catch (Exception e) {
                    error = e;
                }

                final T fResult = result;
                final Exception fError = error;
                // Posted through the handler so the hooks always run on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(fResult, fError);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Stops any later hook from running; the running call() is interrupted when asked.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // thread is null before execute(), so then only the flag is set.
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
    }

    private void finish(T result, Exception error) {
        // Checked on the main thread, so a cancel that lands before the posted runnable runs
        // suppresses every hook.
        if (cancelled) {
            return;
        }

        try {
            if (error != null) {
                onException(error);
            } else {
                try {
                    onSuccess(result);
                } catch (Exception e) {
                    // A failing onSuccess is reported like a failing call().
                    onException(e);
                }
            }
        } finally {
            // Runs even when onException throws, and that exception still propagates afterwards.
            onFinally();
        }
    }

    protected void onSuccess(T t) throws Exception {
    }

    protected void onException(Exception e) throws RuntimeException {
    }

    protected void onFinally() throws RuntimeException {
    }
}

/*
 * Installs itself as the process-wide handler for uncaught exceptions. Each crash's stack trace is
 * written to a uniquely named text file, and the crash is then handed on to whichever handler was
 * installed before. It also offers a way to return to the main screen, flagged as a failed
 * authentication.
 */
package com.belmerix.onappdroid;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.belmerix.onappdroid.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.UUID;

public class OnApp extends Application implements Thread.UncaughtExceptionHandler {
	public static final String ONAPP_LOG_NAME = "OnApp";

	// Handler that was installed before this one; crashes are passed on to it
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous handler must be read before replacing it; read afterwards, it would be this
		// object, and delegating would recurse forever.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void failedAuthentication() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK is required when an activity is started from an Application context rather than
		// an Activity. CLEAR_TOP removes any screens above an existing MainActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra(MainActivity.FAILED_AUTH, true);
		startActivity(intent);
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			ex.printStackTrace();
			File writeDir = Environment.getExternalStorageDirectory();
			if (writeDir == null) {
				writeDir = Environment.getDataDirectory();
			}
			// A random UUID gives each crash its own file, so earlier reports are never
			// overwritten.
			File outputFile = new File(writeDir, "onapp_crash_" + UUID.randomUUID().toString() + ".txt");
			FileOutputStream fos = new FileOutputStream(outputFile);
			PrintWriter pw = new PrintWriter(fos);
			ex.printStackTrace(pw);
			pw.flush();
			pw.close();
		} catch(Throwable t) { }

		// Because the catch above swallows everything, the crash still reaches the earlier handler
		// even when writing the file failed.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}

/*
 * Process-wide crash hook: init saves the previous default uncaught-exception handler and installs
 * this singleton in its place. On an uncaught throwable it notifies the optional callback and
 * writes the stack trace and each cause to the log. When the stored CollapseLog flag is on, which
 * is the default, it also appends the flattened trace through CrashLogBuilder. It then waits a
 * second and either passes the throwable to the saved handler or kills the process.
 * collectDeviceInfo separately fills a map with the app version and Build fields.
 */
package com.transsion.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String LOG_TAG = "transacme_carsh";

	private static CrashHandler instance;

	private Context context;

	private Thread.UncaughtExceptionHandler systemHandler;

	MyCallback callback;

	/**
	 * Filled only by collectDeviceInfo, with string values keyed by version names and Build field
	 * names.
	 */
	private Map infoMap = new HashMap();

	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	private CrashHandler() {
	}

	/**
	 * Creates the single instance lazily on the first call; init must run before a crash reaches
	 * it so that context and systemHandler are set.
	 */
	public static CrashHandler getInstance() {
		if(instance == null) {
			instance = new CrashHandler();
		}
		
		return instance;
	}

	public void setCallback(MyCallback callback) {
		this.callback = callback;
	}

	public void init(Context context) {
		this.context = context;
		// Saved so that crashes still reach whatever default handler was installed before this
		// one.
		this.systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException is false only for a null throwable; that case goes to the saved handler
		// when there is one, and every other case takes the else branch.
		if(!handleException(ex) && this.systemHandler != null) {
			this.systemHandler.uncaughtException(thread, ex);
		} else {
			try {
				// Waits one second after the crash log is written, before handing off or killing
				// the process.
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "error : ", e);
			}
			// From API 24 (N) on, the saved handler finishes the crash; on older versions the
			// process kills itself and exits with status 1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				this.systemHandler.uncaughtException(thread, ex);
			} else {
				Process.killProcess(Process.myPid());
				System.exit(1);
			}
		}
	}

	private boolean handleException(Throwable ex) {
		if(ex == null) 
			return false; 
		
		if(this.callback != null)
			this.callback.findException();
		saveCrashLog(ex);
		return true;
	}

	public void collectDeviceInfo(Context context) {
		try {
			// If the package is not found, the error is logged and the Build fields are still
			// collected.
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if(pkgInfo != null) {
				String versionName = pkgInfo.versionName == null?"null":pkgInfo.versionName;
				String versionCode = pkgInfo.versionCode + "";
				this.infoMap.put("versionName", versionName);
				this.infoMap.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "an error occured when collect package info", e);
		}

		// Reads each field declared on Build by reflection and stores its string form under the
		// field name; a field whose value is null or unreadable throws inside the loop and is
		// logged and skipped.
		Field[] fields = Build.class.getDeclaredFields();

		for(int i = 0; i < fields.length; ++i) {
			Field field = fields[i];

			try {
				field.setAccessible(true);
				this.infoMap.put(field.getName(), field.get(null).toString());
				Log.d(LOG_TAG, field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e(LOG_TAG, "an error occured when collect crash info", e);
			}
		}

		
	}

	private String saveCrashLog(Throwable throwable) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);

		Throwable cause;
		for(cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
			// Each cause in the chain is printed again as its own full trace after the outer one.
			cause.printStackTrace(printWriter);
		}

		printWriter.close();
		String result = stringWriter.toString();

		if (result != null) {
			Log.e(LOG_TAG, "exception_log--" + result);
		}

		Log.e(LOG_TAG, "CollapseLog--" + CrashPrefs.getBoolean2(context, CrashStore.OPEN_CRASH_KEY, true));
		// The flag defaults to true, so logs are appended unless setOpenCrash has stored false; a
		// null context skips the append.
		if (context != null && CrashPrefs.getBoolean2(context, CrashStore.OPEN_CRASH_KEY, true)) {
			StringBuffer errorLog = new StringBuffer();
			// Newlines become the marker !@# and tabs are dropped, so the trace fits on one line:
			// "X: msg\n\tat A.b" becomes "X: msg!@#at A.b".
			errorLog.append(result.replace("\n", "!@#").replace("\t", ""));
			CrashLogBuilder.appendCrashLog(context, errorLog.toString());
		}

		// Always returns null; callers rely only on the side effects.
		return null;
	}
}

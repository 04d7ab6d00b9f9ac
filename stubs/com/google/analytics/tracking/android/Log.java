// Stand-in for the analytics library's logger: writes to android.util.Log.
package com.google.analytics.tracking.android;

public class Log {
	public static void i(String msg) {
		android.util.Log.i("Analytics", msg);
	}
}

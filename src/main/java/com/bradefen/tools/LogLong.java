package com.bradefen.tools;

import android.util.Log;

public class LogLong {

	// Logcat truncates long messages, so log them in chunks of 4000 characters
	public static void logLong(String logcatID, String msg) {
	    // Recurses per chunk, e.g. 9,000 characters log as 4,000, 4,000 and 1,000.
	    if(msg.length() > 4000) {
	        Log.i(logcatID, msg.substring(0,4000));
	        logLong(logcatID, msg.substring(4000));
	    } else {
	        Log.i(logcatID, msg);
	    }
	}
}

/*
 * Turns an hour and minute into today's epoch milliseconds or a 12-hour clock string, and formats
 * a millisecond duration as H:MM:SS, or as MM:SS when it is under an hour.
 */
package com.bradefen.tools.time;

import java.util.Calendar;

public class TimeFormatter {

	public static long getTimeInMillis(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// Date and time zone come from Calendar.getInstance(), so the result is on the current day
		// in the default zone; the lenient calendar rolls out-of-range values, e.g. hour 24
		// becomes midnight of the next day.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/***
	 * Returns formatted time with given hour and minutes in H[:MM] AM/PM format,
	 * e.g. 8:05 AM or 8 AM
	 */
	public static String toTimeString(int hour, int minute) {
		boolean isAm = hour < 12;
		String amPm = isAm ? "AM" : "PM";
		// Through the zero check below, hour 0 gives 12 AM and hour 12 gives 12 PM; e.g. (13, 5)
		// yields "1:05 PM".
		int hour12 = isAm ? hour : hour - 12;
		String h = String.valueOf(hour12 == 0 ? 12 : hour12);
		String m = "";
		if(minute != 0) {
			String tempM = String.valueOf(minute);
			m = ":" + (minute < 10 ? "0" + tempM : tempM);
		}
		
		return h + m + " " + amPm;
	}


	public static String MsToHourMinSec(long milliseconds) {
		// Only exactly zero takes this shortcut; any value under one second also ends as "00:00"
		// through the branches below.
		if(milliseconds == 0) return "00:00";
		
		long seconds = (milliseconds / 1000) % 60L;
		// Holds total minutes, not wrapped at 60; e.g. 3,725,000 ms gives seconds 5, minutes 62
		// and hours 1, printed as "1:02:05".
		long minutes = milliseconds / (1000 * 60);
		long hours = minutes / 60;

		StringBuilder stringBuilder = new StringBuilder();
		if(hours > 0){
			stringBuilder.append(hours).append(':');
		}

		if(minutes > 0){
			long mod = minutes % 60;
			if(mod >= 10){
				stringBuilder.append(mod);
			}
			else{
				stringBuilder.append(0).append(mod);
			}
		}
		else{
			stringBuilder.append("00");
		}


		stringBuilder.append(':');

		if(seconds > 0){
			if(seconds >= 10){
				stringBuilder.append(seconds);
			}
			else{
				stringBuilder.append(0).append(seconds);
			}
		}
		else{
			stringBuilder.append("00");
		}

		return stringBuilder.toString();
	}
}

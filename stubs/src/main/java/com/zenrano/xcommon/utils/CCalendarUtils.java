// Stand-in for the test automation agent's SDK: date utilities.
package com.zenrano.xcommon.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CCalendarUtils
{
	public static String calendarToStringForFileName (Calendar calendar)
	{
		return new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss").format (calendar.getTime());
	}
}

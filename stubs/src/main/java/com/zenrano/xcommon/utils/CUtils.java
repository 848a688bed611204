// Stand-in for the test automation agent's SDK: utilities.
package com.zenrano.xcommon.utils;

import java.awt.Component;

public class CUtils
{
	public static String getExecutableName (String name)
	{
		return System.getProperty ("os.name").startsWith ("Windows") ? name + ".exe" : name;
	}

	/**
	 * Shows an error to the user, here on the console.
	 */
	public static void showErrorMessage (Component parent, String title, String message, String solution, int messageType)
	{
		System.out.println ((title + "\n" + message + "\n" + solution).replace ("<br/>", "\n").replaceAll ("<[^>]*>", ""));
	}

	public static void sleep (long milliseconds)
	{
		try
		{
			Thread.sleep (milliseconds);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}

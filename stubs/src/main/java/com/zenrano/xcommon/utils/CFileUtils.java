// Stand-in for the test automation agent's SDK: file utilities.
package com.zenrano.xcommon.utils;

public class CFileUtils
{
	public static String quoteFilePath (String path)
	{
		return "\"" + path + "\"";
	}
}

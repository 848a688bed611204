// Stand-in for the test automation agent's SDK: the base class of a launcher, with the
// configuration that the agent hands over, the traces and the attachments.
package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public abstract class CLauncher
{
	private final String traceHeader;
	private final Map<String, String> configuration = new LinkedHashMap<String, String>();
	private final Vector<File> attachments = new Vector<File>();

	public CLauncher (String traceHeader)
	{
		this.traceHeader = traceHeader;
	}

	public abstract CReturnStatus initialize (int idSut, String sutName, String sutDetails);

	public abstract CReturnStatus preRun (int idTest, String testReference, String testDetails,
		Vector<CAttribute> testAttributes, String testSetReference);

	public abstract CReturnStatus run (int idTest, String testReference, String testDetails, int idTestSet,
		int idTestCase, String testSetReference, Vector<CParam> testCaseParams, String testCaseLabel);

	public abstract CReturnStatus postRun (int idTest, String testReference, String testDetails);

	public abstract CReturnStatus terminate();

	/**
	 * Loads the configuration that the agent hands over: "[Category]" lines, each followed by
	 * "Name=value" lines.
	 */
	public void loadConfiguration (File file) throws IOException
	{
		String category = "";
		for (String line : Files.readAllLines (file.toPath()))
		{
			line = line.trim();
			if (line.startsWith ("[") && line.endsWith ("]"))
			{
				category = line.substring (1, line.length() - 1);
			}
			else if (line.contains ("="))
			{
				configuration.put (category + "/" + line.substring (0, line.indexOf ("=")).trim(),
					line.substring (line.indexOf ("=") + 1).trim());
			}
		}
	}

	public String getStringParamValue (String category, String name) throws CParamParsingException
	{
		String value = configuration.get (category + "/" + name);
		if (value == null)
		{
			throw new CParamParsingException ("missing parameter " + category + "/" + name);
		}
		return value;
	}

	public int getIntegerParamValue (String category, String name) throws CParamParsingException
	{
		try
		{
			return Integer.parseInt (getStringParamValue (category, name));
		}
		catch (NumberFormatException e)
		{
			throw new CParamParsingException ("parameter " + category + "/" + name + " is not a number");
		}
	}

	public void setSutDetails (int idSut, String sutName, String sutDetails)
	{
		traceln ((short) 3, "SUT " + idSut + " " + sutName + " [" + sutDetails + "]");
	}

	public void printConfiguration()
	{
		for (Map.Entry<String, String> parameter : configuration.entrySet())
		{
			traceln ((short) 3, parameter.getKey() + " = " + parameter.getValue());
		}
	}

	public void traceln (short level, String text)
	{
		System.out.println (traceHeader + text);
	}

	/**
	 * Keeps a file for the agent to collect with the results.
	 */
	public void addAttachment (File file)
	{
		attachments.add (file);
	}

	public Vector<File> getAttachments()
	{
		return attachments;
	}
}

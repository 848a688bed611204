// Stand-in for the test automation agent's SDK: starts a command line for a launcher.
package com.zenrano.xagent.launcher.runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class CRunner
{
	private final String name;
	private final String command;
	private final File directory;
	private Process process;

	public CRunner (String name, String command, File directory)
	{
		this.name = name;
		this.command = command;
		this.directory = directory;
	}

	public short requestAction (short action, short timeout)
	{
		return requestAction (action, timeout, null);
	}

	/**
	 * Action 0 starts the command in the directory. With timeout -1 it returns 1 as soon as the
	 * command started; otherwise it waits for its end and returns 1 when it exited with 0. A
	 * command that cannot start, or fails, gives 2. The output goes to traceFile when one is given.
	 */
	public short requestAction (short action, short timeout, File traceFile)
	{
		// Split on blanks outside double quotes, and remove the quotes
		Vector<String> arguments = new Vector<String>();
		StringBuilder argument = new StringBuilder();
		boolean quoted = false;
		for (char c : (command + " ").toCharArray())
		{
			if (c == '"')
			{
				quoted = !quoted;
			}
			else if (c == ' ' && !quoted)
			{
				if (argument.length() > 0)
				{
					arguments.add (argument.toString());
				}
				argument.setLength (0);
			}
			else
			{
				argument.append (c);
			}
		}

		ProcessBuilder builder = new ProcessBuilder (arguments).directory (directory).redirectErrorStream (true);
		if (traceFile != null)
		{
			builder.redirectOutput (ProcessBuilder.Redirect.appendTo (traceFile));
		}
		try
		{
			process = builder.start();
			if (timeout == -1)
			{
				return 1;
			}
			BufferedReader output = new BufferedReader (new InputStreamReader (process.getInputStream()));
			for (String line = output.readLine(); line != null; line = output.readLine())
			{
				System.out.println (name + " " + line);
			}
			return (short) (process.waitFor() == 0 ? 1 : 2);
		}
		catch (IOException | InterruptedException e)
		{
			System.out.println (name + " couldn't run " + command + ": " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Ends the process that was started, and waits for it to be gone.
	 */
	public void killProcess()
	{
		if (process != null)
		{
			process.destroy();
			try
			{
				process.waitFor();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}
}

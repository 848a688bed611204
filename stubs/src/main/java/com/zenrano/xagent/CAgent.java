// Stand-in for the test automation agent that loads the launcher: it hands over a configuration
// file, calls the five jobs in order for one test and prints what each returns.
package com.zenrano.xagent;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xlauncher.jmeter_web.CLauncherImpl;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class CAgent
{
	public static void main (String[] args) throws IOException
	{
		if (args.length != 3)
		{
			System.out.println ("usage: CAgent <configuration file> <test reference> <test details>");
			System.exit (2);
		}
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.loadConfiguration (new File (args[0]));

		if (print ("initialize", launcher.initialize (1, "sample", "web site on this machine")) != 1)
		{
			return;
		}
		print ("preRun", launcher.preRun (1, args[1], args[2], new Vector<CAttribute>(), "sample"));
		print ("run", launcher.run (1, args[1], args[2], 1, 1, "sample", new Vector<CParam>(), args[2]));
		for (File attachment : launcher.getAttachments())
		{
			System.out.println ("  attachment " + attachment + " (" + attachment.length() + " bytes)");
		}
		print ("postRun", launcher.postRun (1, args[1], args[2]));
		print ("terminate", launcher.terminate());
	}

	private static short print (String job, CReturnStatus status)
	{
		System.out.println (job + ": status " + status.getStatus());
		for (CExecutionStep step : status.getSteps())
		{
			System.out.println ("  step " + step.getStatus() + ": " + step.getMessage());
		}
		return status.getStatus();
	}
}

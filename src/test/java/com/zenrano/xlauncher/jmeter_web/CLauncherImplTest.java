package com.zenrano.xlauncher.jmeter_web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls CLauncherImpl as the agent does: configuration, then initialize, preRun, run, postRun and
 * terminate. Tests and .web files live in the temporary folder; the JMeter install is either the
 * one the build assembles in target/jmeter or a folder of the test's own.
 */
class CLauncherImplTest
{
	static final File JMETER_HOME = new File ("target/jmeter").getAbsoluteFile();

	@TempDir
	File folder;

	// =====================================================
	// initialize
	// =====================================================
	@Test
	void initializeWithAMissingParameterReturns6() throws Exception
	{
		CReturnStatus status = launcher (JMETER_HOME, "Nb simulated users").initialize (1, "sut", "");
		assertEquals (6, status.getStatus());
		assertTrue (status.getSteps().get (0).getMessage().contains ("Nb simulated users"));
	}

	// =====================================================
	// preRun
	// =====================================================
	@Test
	void preRunWritesASamplerForEachPage() throws Exception
	{
		CLauncherImpl launcher = initialized (folder);
		web ("pages",
			"url=http://127.0.0.1/index.html sampler=http server=127.0.0.1 port=8080",
			"method=GET",
			"param=lang value=en",
			"comment lines are ignored",
			"url=http://localhost/shop/find.jsp sampler=http server=localhost port=81",
			"method=POST",
			"param=q value=a|b",
			"param=page value=2");
		assertEquals (1, preRun (launcher, "pages").getStatus());

		String[] samplers = jmx ("pages").split ("<HTTPSampler ");
		assertEquals (3, samplers.length);
		assertSampler (samplers[1], "127.0.0.1", "8080", "/index.html", "GET");
		assertTrue (samplers[1].contains ("<stringProp name=\"Argument.name\">lang</stringProp>"));
		assertTrue (samplers[1].contains ("<stringProp name=\"Argument.value\">en</stringProp>"));
		assertSampler (samplers[2], "localhost", "81", "/shop/find.jsp", "POST");
		assertTrue (samplers[2].contains ("<stringProp name=\"Argument.name\">q</stringProp>"));
		assertTrue (samplers[2].contains ("<stringProp name=\"Argument.value\">a|b</stringProp>"));
		assertTrue (samplers[2].contains ("<stringProp name=\"Argument.value\">2</stringProp>"));

		assertEquals (6, preRun (launcher, "absent").getStatus());
	}

	// =================================================================================================================
	// Helpers

	/**
	 * A launcher with the test configuration loaded, less the parameter named by omitted.
	 */
	private CLauncherImpl launcher (File jmeterHome, String omitted) throws IOException
	{
		String configuration = "[General]\n"
			+ "Java install path=" + System.getProperty ("java.home") + "\n"
			+ "Test root path=" + folder + "\n"
			+ "Connection timeout (seconds)=5\n"
			+ "Request timeout (seconds)=10\n"
			+ "Acceptable failure rate (%)=30\n"
			+ "Nb simulated users=2\n"
			+ "Time to reach max load (seconds)=0\n"
			+ "Nb requests per user=2\n"
			+ "Nb values to compute max time=2\n"
			+ "[JMeter]\n"
			+ "Temporary folder=" + folder + "\n"
			+ "JMeter install directory=" + jmeterHome + "\n";
		File file = new File (folder, "launcher.cfg");
		Files.writeString (file.toPath(), configuration.replace ("\n" + omitted + "=", "\n#"));
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.loadConfiguration (file);
		return launcher;
	}

	/**
	 * An initialized launcher on a JMeter install without JMeter, whose server cannot start.
	 */
	private CLauncherImpl initialized (File jmeterHome) throws IOException
	{
		CLauncherImpl launcher = launcher (jmeterHome, "");
		launcher.initialize (1, "sut", "");
		return launcher;
	}

	private void web (String testDetails, String... lines) throws IOException
	{
		new File (folder, "tests").mkdir();
		Files.write (new File (folder, "tests/" + testDetails + ".web").toPath(), List.of (lines));
	}

	private CReturnStatus preRun (CLauncherImpl launcher, String testDetails)
	{
		return launcher.preRun (7, "tests", testDetails, new Vector<CAttribute>(), "set");
	}

	private String jmx (String testDetails) throws IOException
	{
		return Files.readString (new File (folder, testDetails + "_7.jmx").toPath());
	}

	private void assertSampler (String sampler, String domain, String port, String path, String method)
	{
		assertTrue (sampler.contains ("<stringProp name=\"HTTPSampler.domain\">" + domain + "</stringProp>"));
		assertTrue (sampler.contains ("<stringProp name=\"HTTPSampler.port\">" + port + "</stringProp>"));
		assertTrue (sampler.contains ("<stringProp name=\"HTTPSampler.path\">" + path + "</stringProp>"));
		assertTrue (sampler.contains ("<stringProp name=\"HTTPSampler.method\">" + method + "</stringProp>"));
	}
}

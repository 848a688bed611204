/*
 * Runs CLauncherImpl end to end against files the test writes into a fresh temporary folder:
 * launcher.cfg from launcher(), tests/<name>.web from web(), and, where needed, a fake client
 * script under bin. Every preRun and run call goes through helpers that pass test id 7 and
 * reference "tests", so the generated files are named <name>_7.jmx, .jtl and .log in that folder.
 * The .jmx is checked as plain text, split per HTTPSampler element. Two tests need the JMeter
 * install assembled in target/jmeter and a local HTTP server; the others use the temporary folder
 * as a JMeter home.
 */
package com.zenrano.xlauncher.jmeter_web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.type.CParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls CLauncherImpl as the agent does: configuration, then initialize, preRun, run, postRun and
 * terminate. Tests and .web files live in the temporary folder; the JMeter install is either the
 * one the build assembles in target/jmeter or a folder of the test's own.
 */
class CLauncherImplTest
{
	/**
	 * Resolved against the working directory, so the JMeter tests pass only when run from the
	 * project root after the build has filled target/jmeter.
	 */
	static final File JMETER_HOME = new File ("target/jmeter").getAbsoluteFile();

	/**
	 * JUnit gives each test its own empty folder and deletes it afterwards; it serves as test
	 * root, temporary folder and, for initialized(), the JMeter home.
	 */
	@TempDir
	File folder;

	// =====================================================
	// initialize
	// =====================================================
	@Test
	void initializeWithAMissingOrWrongParameterReturns6() throws Exception
	{
		// Only the simulated-users line is commented out, so the 6 must come from that one
		// parameter, and the first step's message is expected to name it.
		CLauncherImpl launcher = launcher (JMETER_HOME, "Nb simulated users");
		CReturnStatus status = launcher.initialize (1, "sut", "");
		assertEquals (6, status.getStatus());
		assertTrue (status.getSteps().get (0).getMessage().contains ("Nb simulated users"));
		// The test expects terminate to return 1 even after initialize failed.
		assertEquals (1, launcher.terminate().getStatus());

		// A rate that is not a number
		launcher = launcher (JMETER_HOME, "");
		// "5,5" does not parse as a number; the second loadConfiguration replaces only this one
		// entry of the full configuration, so the rate alone causes the 6.
		Files.writeString (new File (folder, "rate.cfg").toPath(), "[General]\nAcceptable failure rate (%)=5,5\n");
		launcher.loadConfiguration (new File (folder, "rate.cfg"));
		assertEquals (6, launcher.initialize (1, "sut", "").getStatus());
	}

	// =====================================================
	// preRun
	// =====================================================
	@Test
	void preRunWritesASamplerForEachPage() throws Exception
	{
		CLauncherImpl launcher = initialized (folder);
		// Each page is a url line giving sampler, server and port, then a method line and any
		// param lines; the test expects other lines to be skipped.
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

		// Splitting on the element start gives one piece before the first sampler plus one per
		// sampler, so two pages make 3 pieces.
		String[] samplers = jmx ("pages").split ("<HTTPSampler ");
		assertEquals (3, samplers.length);
		assertSampler (samplers[1], "127.0.0.1", "8080", "/index.html", "GET");
		assertTrue (samplers[1].contains ("<stringProp name=\"Argument.name\">lang</stringProp>"));
		assertTrue (samplers[1].contains ("<stringProp name=\"Argument.value\">en</stringProp>"));
		assertSampler (samplers[2], "localhost", "81", "/shop/find.jsp", "POST");
		assertTrue (samplers[2].contains ("<stringProp name=\"Argument.name\">q</stringProp>"));
		// The pipe must reach the .jmx unchanged, not be taken as a separator.
		assertTrue (samplers[2].contains ("<stringProp name=\"Argument.value\">a|b</stringProp>"));
		assertTrue (samplers[2].contains ("<stringProp name=\"Argument.value\">2</stringProp>"));

		// A second test after the same initialize holds only its own pages
		assertEquals (1, preRun (launcher, "pages").getStatus());
		// Still 3 pieces, so the rewritten pages_7.jmx holds no samplers left from the first
		// preRun.
		assertEquals (3, jmx ("pages").split ("<HTTPSampler ").length);
		// No tests/absent.web exists, and preRun is expected to return 6.
		assertEquals (6, preRun (launcher, "absent").getStatus());
	}

	@Test
	void preRunKeepsThePortOfAUrlOutOfTheDomain() throws Exception
	{
		CLauncherImpl launcher = initialized (folder);
		// The domain must come out without ":8765", and a URL with no path must give the path "/".
		web ("port", "url=http://127.0.0.1:8765/index.html sampler=http server=127.0.0.1 port=8765", "method=GET", "param=a value=b",
			"url=http://127.0.0.1:8765 sampler=http server=127.0.0.1 port=8765", "method=GET");
		assertEquals (1, preRun (launcher, "port").getStatus());
		String[] samplers = jmx ("port").split ("<HTTPSampler ");
		assertSampler (samplers[1], "127.0.0.1", "8765", "/index.html", "GET");
		assertSampler (samplers[2], "127.0.0.1", "8765", "/", "GET");
	}

	@Test
	void preRunAddsALastPageWithoutParams() throws Exception
	{
		CLauncherImpl launcher = initialized (folder);
		web ("plain",
			"url=http://127.0.0.1/a.html sampler=http server=127.0.0.1 port=80",
			"method=GET",
			"url=http://127.0.0.1/b.html sampler=http server=127.0.0.1 port=80",
			"method=GET");
		// The second page has no param line after its method, so it can only be written when the
		// end of the file is reached.
		preRun (launcher, "plain");
		String[] samplers = jmx ("plain").split ("<HTTPSampler ");
		assertEquals (3, samplers.length);
		assertSampler (samplers[2], "127.0.0.1", "80", "/b.html", "GET");
	}

	// =====================================================
	// run, postRun and terminate with JMeter
	// =====================================================
	@Test
	void wholeCycleLoadsTheSiteAndPasses() throws Exception
	{
		// The server's handler threads add entries while the test thread reads them, hence a
		// thread-safe list.
		List<String> requests = new CopyOnWriteArrayList<String>();
		HttpServer site = site (requests);
		web ("home",
			"url=http://127.0.0.1/index.html sampler=http server=127.0.0.1 port=" + site.getAddress().getPort(),
			"method=GET",
			"param=lang value=en",
			"url=http://127.0.0.1/search.html sampler=http server=127.0.0.1 port=" + site.getAddress().getPort(),
			"method=GET",
			"param=q value=load");
		CLauncherImpl launcher = launcher (JMETER_HOME, "");
		try
		{
			assertEquals (1, launcher.initialize (1, "sut", "").getStatus());
			assertEquals (1, preRun (launcher, "home").getStatus());
			assertEquals (1, run (launcher, "home").getStatus());

			// 2 users x 2 requests each x 2 pages
			assertEquals (8, requests.size());
			assertTrue (requests.contains ("/search.html?q=load"));
			// The test expects the chart to be the first attachment, a PNG 1024 pixels wide;
			// ImageIO.read returns null for a file it cannot decode, which fails here.
			File chart = launcher.getAttachments().get (0);
			assertTrue (chart.getName().endsWith (".png"));
			assertEquals (1024, ImageIO.read (chart).getWidth());
			// File.equals compares paths, so the exact folder/home_7.jtl path must be attached.
			assertTrue (launcher.getAttachments().contains (new File (folder, "home_7.jtl")));

			assertEquals (1, launcher.postRun (7, "tests", "home").getStatus());
			for (String extension : new String[] {".jmx", ".jtl", ".log"})
			{
				// postRun is expected to delete all three files of test 7.
				assertFalse (new File (folder, "home_7" + extension).exists());
			}
		}
		finally
		{
			assertEquals (1, launcher.terminate().getStatus());
			site.stop (0);
		}
		// The server's port is free again
		new ServerSocket (1099).close();
	}

	@Test
	void aPageNotFoundExceedsTheFailureRate() throws Exception
	{
		HttpServer site = site (new CopyOnWriteArrayList<String>());
		web ("broken",
			"url=http://127.0.0.1/index.html sampler=http server=127.0.0.1 port=" + site.getAddress().getPort(),
			"method=GET",
			"url=http://127.0.0.1/missing.html sampler=http server=127.0.0.1 port=" + site.getAddress().getPort(),
			"method=GET",
			"param=lang value=en");
		CLauncherImpl launcher = launcher (JMETER_HOME, "");
		try
		{
			launcher.initialize (1, "sut", "");
			preRun (launcher, "broken");
			CReturnStatus status = run (launcher, "broken");
			// 2 users x 2 requests x 2 pages give 8 samples, 4 of them answered 404, so 50.0% is
			// above the configured 30%.
			assertEquals (2, status.getStatus());
			assertTrue (status.getSteps().lastElement().getMessage().startsWith ("Failure rate exceeded: 50.0%"));
		}
		finally
		{
			launcher.terminate();
			site.stop (0);
		}
	}

	/**
	 * The client script of a JMeter install of the test's own writes a fixed .jtl, so that run's
	 * figures and verdicts can be checked exactly.
	 */
	@Test
	void runDecidesFromTheClientAndItsResults() throws Exception
	{
		// The temporary folder is also the JMeter home, so the launcher looks for its client
		// script in this bin folder.
		File bin = new File (folder, "bin");
		bin.mkdir();
		CLauncherImpl launcher = initialized (folder);
		web ("fixed", "url=http://127.0.0.1/index.html sampler=http server=127.0.0.1 port=8080", "method=GET", "param=a value=b");
		preRun (launcher, "fixed");

		// No client script exists yet.
		assertEquals (6, run (launcher, "fixed").getStatus());

		clientScript (bin, "exit 0");
		// The script succeeds but writes no .jtl, and the test expects 2.
		assertEquals (2, run (launcher, "fixed").getStatus());

		// A result file without any sample
		clientScript (bin, "echo '<testResults version=\"1.2\">\n</testResults>' > \"${1%.jmx}.jtl\"");
		assertEquals (6, run (launcher, "fixed").getStatus());

		// Times 10, 50, 30 (failed) and 90 ms, for 2 users x 2 requests each
		String results = "cat > \"${1%.jmx}.jtl\" <<EOF\n<testResults version=\"1.2\">\n"
			+ "<httpSample t=\"10\" lt=\"9\" s=\"true\" rm=\"OK\" tn=\"1\"/>\n"
			+ "<httpSample t=\"50\" lt=\"9\" s=\"true\" rm=\"OK\" tn=\"1\"/>\n"
			+ "<httpSample t=\"30\" lt=\"9\" s=\"false\" rm=\"Not Found\" tn=\"2\"/>\n"
			+ "<httpSample t=\"90\" lt=\"9\" s=\"true\" rm=\"OK\" tn=\"2\"/>\n</testResults>\nEOF\n";
		// 1 failure in 4 samples is 25.0%, under the 30% limit; the average is (10+50+30+90)/4 =
		// 45.0 ms.
		clientScript (bin, results + "exit 0");
		PrintStream console = System.out;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		// The launcher's traces go to System.out, so they are captured here; the finally block
		// restores the console even if run throws.
		System.setOut (new PrintStream (traces, true));
		CReturnStatus status;
		try
		{
			status = run (launcher, "fixed");
		}
		finally
		{
			System.setOut (console);
		}
		assertEquals (1, status.getStatus());
		assertEquals ("Acceptable failure rate: 25.0% - average time to execute a request: 45.0ms",
			status.getSteps().lastElement().getMessage());
		// The mean of the 2 biggest times
		assertTrue (traces.toString().contains ("Maximum = 70.0"));

		clientScript (bin, results + "exit 1");
		// Same results as before, but the script exits with 1; the exit code alone is expected to
		// make the run fail with 6.
		status = run (launcher, "fixed");
		assertEquals (6, status.getStatus());
		assertEquals ("Execution failed", status.getSteps().lastElement().getMessage());
	}

	// =================================================================================================================
	// Helpers

	/**
	 * A launcher with the test configuration loaded, less the parameter named by omitted.
	 */
	private CLauncherImpl launcher (File jmeterHome, String omitted) throws IOException
	{
		// 2 users making 2 requests each with no ramp-up keep the JMeter runs short; the maximum
		// is taken over 2 values.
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
		// With omitted empty nothing matches, since no line starts with "="; otherwise "Nb
		// simulated users=2" becomes "#2", which holds no "=" and so sets no parameter.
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
		// The "tests" subfolder matches the test reference that the preRun and run helpers pass.
		Files.write (new File (folder, "tests/" + testDetails + ".web").toPath(), List.of (lines));
	}

	private CReturnStatus preRun (CLauncherImpl launcher, String testDetails)
	{
		// Id 7 fixes the file names that jmx() and the other tests read back.
		return launcher.preRun (7, "tests", testDetails, new Vector<CAttribute>(), "set");
	}

	private CReturnStatus run (CLauncherImpl launcher, String testDetails)
	{
		return launcher.run (7, "tests", testDetails, 1, 1, "set", new Vector<CParam>(), "case");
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

	private void clientScript (File bin, String body) throws IOException
	{
		// Marked executable and started with a shebang, so the launcher can start it directly as a
		// command.
		File script = new File (bin, "jmeter-n-r.cmd");
		Files.writeString (script.toPath(), "#!/bin/sh\n" + body + "\n");
		script.setExecutable (true);
	}

	/**
	 * A web site on 127.0.0.1 that records each request; paths starting with /missing answer 404.
	 */
	private HttpServer site (List<String> requests) throws IOException
	{
		// Port 0 lets the system pick a free port; the tests read it back from getAddress().
		HttpServer site = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
		site.createContext ("/", exchange ->
		{
			requests.add (exchange.getRequestURI().toString());
			byte[] page = "<html><body>page</body></html>".getBytes();
			// The fixed length sent in the headers must match the bytes written next.
			exchange.sendResponseHeaders (exchange.getRequestURI().getPath().startsWith ("/missing") ? 404 : 200, page.length);
			exchange.getResponseBody().write (page);
			exchange.close();
		});
		site.start();
		return site;
	}
}

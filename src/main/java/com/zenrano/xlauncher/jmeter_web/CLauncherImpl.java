package com.zenrano.xlauncher.jmeter_web;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.imagemap.ImageMapUtils;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Align;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * This launcher runs 1 global file of test. <br>
 * This file contains a configurable number of URLs out of a web site.<br>
 * It generates a jmeter-compatible .jmx script.
 * The lifecycle spans calls. initialize starts one JMeter server, preRun builds the .jmx, run
 * drives the client, postRun deletes temporary files and terminate kills the server.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults
{
	static final String TRACE_HEADER = "{jmeter_web    }  ";

	// Names used for files and commands, according to the O.S.
	static final String JAVA_INTERPRETER_EXE = CUtils.getExecutableName ("java");
	static final String JMETER_SERVER_LOG_NAME = "jmeter-server.log";
	/**
	 * The server writes its log under this name, relative to its working directory. It is launched
	 * with execDir, which matches serverLogFile in JMeter/bin.
	 */
	static final String JMETER_SERVER_ARGUMENTS =
		"-XX:+HeapDumpOnOutOfMemoryError -Xms512m -Xmx512m -XX:NewSize=128m -XX:MaxNewSize=128m -XX:SurvivorRatio=8 -XX:TargetSurvivorRatio=50 -XX:MaxTenuringThreshold=2 -XX:MaxLiveObjectEvacuationRatio=20 -Dsun.rmi.dgc.client.gcInterval=600000 -Dsun.rmi.dgc.server.gcInterval=600000 -XX:PermSize=64m -XX:MaxPermSize=64m "
			+ "-jar \"ApacheJMeter.jar\" -s -j " + JMETER_SERVER_LOG_NAME;
	static final String JMETER_CLIENT_CMD_NAME = "jmeter-n-r.cmd";

	// Parameters of the configuration
	private String jmeterServerCommand; // commande d'exécution du Jmeter server
	private String javaInstallPath;
	private String testRootPath;
	private int timeoutRequest;
	private int timeoutConnection;
	private Float acceptableFailureRate;
	private int timeToReachMaxLoad;
	private int nbSimulatedUsers;
	private int nbRequestsPerUser;
	private int nbValuesToComputeMaxTime;

	/**
	 * Contient toutes les informations d'une http request (1 = 1 ligne par page web)
	 */
	private Vector<Vector<String>> httpRequestVector;

	private String uniqueIdentifier;
	private File workingDir;
	private File serverLogFile;
	private File execFile; // .cmd dans lequel la commande d'exécution de JMeter est écrite

	private File execDir; // le répertoire JMeter/bin

	// Different values used to display the Pass/Fail
	private float average = 0.0F;

	private float maximum = 0.0F;
	private float measuredFailureRate = 0.0F;

	// 1 JmeterServer is ran per launcher, it will be killed by terminate()
	private CRunner jmeterServer = null;
	private File jmeterServerTraceFile;

	// =================================================================================================================

	// =====================================================
	// CONSTRUCTOR
	// =====================================================
	/**
	 * Constructor.
	 */
	public CLauncherImpl()
	{
		super (TRACE_HEADER);
	}

	// =================================================================================================================
	// Inherited methods

	// =====================================================
	// initialize
	// =====================================================
	/**
	 * Initialize launcher settings from automation software.
	 * 
	 * @param idSut
	 * @param sutName
	 * @param sutDetails
	 * @return
	 */
	public CReturnStatus initialize (int idSut, String sutName, String sutDetails)
	{
		setSutDetails (idSut, sutName, sutDetails);
		printConfiguration();

		// Created once per initialize. preRun empties it for each test and then appends to it, and
		// generateJmxFile emits a sampler for every record it holds.
		httpRequestVector = new Vector<Vector<String>>();

		// Initialization of the result
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		// Getting the launcher configuration.
		try
		{
			javaInstallPath = getStringParamValue ("General", "Java install path");
			testRootPath = getStringParamValue ("General", "Test root path");
			timeoutConnection = getIntegerParamValue ("General", "Connection timeout (seconds)");
			timeoutRequest = getIntegerParamValue ("General", "Request timeout (seconds)");
			// A percentage on the same scale as measuredFailureRate, so 5 means 5%.
			acceptableFailureRate = Float.parseFloat (getStringParamValue ("General", "Acceptable failure rate (%)"));
			nbSimulatedUsers = getIntegerParamValue ("General", "Nb simulated users");
			timeToReachMaxLoad = getIntegerParamValue ("General", "Time to reach max load (seconds)");
			nbRequestsPerUser = getIntegerParamValue ("General", "Nb requests per user");
			nbValuesToComputeMaxTime = getIntegerParamValue ("General", "Nb values to compute max time");

			workingDir = new File (getStringParamValue ("JMeter", "Temporary folder"));
			execDir = new File (getStringParamValue ("JMeter", "JMeter install directory")
				+ "/" + "bin");
			serverLogFile = new File (getStringParamValue ("JMeter", "JMeter install directory")
				+ "/" + "bin/" + JMETER_SERVER_LOG_NAME);
			execFile = new File (getStringParamValue ("JMeter", "JMeter install directory")
				+ "/" + "bin/" + JMETER_CLIENT_CMD_NAME);

			// Compose the command to Java with the java installation path and the options of call
			jmeterServerCommand = CFileUtils.quoteFilePath (javaInstallPath + "/" + "bin/" + JAVA_INTERPRETER_EXE) + " " +
				JMETER_SERVER_ARGUMENTS;
		}
		catch (CParamParsingException | NumberFormatException e)
		{
			traceln ((short) 1, "parsing error during initialization");
			steps.add (new CExecutionStep ((short) 2, "Exception during initialize: " + e.getMessage()));

			CUtils.showErrorMessage (null, 
				"Error: Outdated configuration", 
				"At least one launcher is requiring some missing configuration parameters." +
				"<br/>" + "This may happen when a launcher is updated and needs " +
					"new or modified parameters.", 
				"Please go to the <b>Configuration</b> tab and create a new configuration " +
					"for the indicated category" + "<br/>" + "(and of course select this new configuration)", 
				0);
			return new CReturnStatus ((short) 6, steps);
		}

		
		// Redirect the outputs of the JMeter server to a trace file
		jmeterServerTraceFile = new File ("jmeter_server_traces.txt");
		// The trace file path is relative to the process working directory and is recreated empty
		// on every initialize.
		if (jmeterServerTraceFile.exists())
		{
			jmeterServerTraceFile.delete();
		}
		try
		{
			jmeterServerTraceFile.createNewFile();
		}
		catch (IOException e)
		{
			traceln ((short) 1, "Could not create file " + jmeterServerTraceFile);
			steps.add (new CExecutionStep ((short) 6, "Could not create file " + jmeterServerTraceFile));
			return new CReturnStatus ((short) 6, steps);
		}
		if (serverLogFile.exists())
		{
			serverLogFile.delete();
		}

		// Launching Jmeter server
		jmeterServer = new CRunner (
			"[JMeter Server] ",
			jmeterServerCommand,
			execDir);
		// Only a return of 1 counts as a launched server. Any other value ends initialize with
		// status 6.
		if (jmeterServer.requestAction (
			(short) 0,
			(short) -1,
			jmeterServerTraceFile) == 1)
		{
			traceln ((short) 3, "jmeter server launched successfully");
			steps.add (new CExecutionStep ((short) 1, "initialize: jmeter server successfully launched!"));

			// This fixed 3-second pause comes before initialize returns, so the server has started
			// before any run connects to it.
			CUtils.sleep (3000L); // Let time to Jmeter server for launching

			return new CReturnStatus ((short) 1, steps);
		}
		else
		{
			traceln ((short) 1, "couldn't run jmeter server!");
			steps.add (new CExecutionStep ((short) 2, "initialize: couldn't run jmeter server! " +
				"Maybe a server is already running"));
			return new CReturnStatus ((short) 6, steps);
		}
	}

	// =====================================================
	// preRun
	// =====================================================
	/**
	 * Prerun treatment.
	 * 
	 * @param idTest
	 * @param testReference
	 * @param testDetails
	 * @param testAttributes
	 * @param testSetReference
	 * @return
	 */
	public CReturnStatus preRun (int idTest,
		String testReference,
		String testDetails,
		Vector<CAttribute> testAttributes,
		String testSetReference)
	{
		traceln ((short) 3, "preRun testId=" + idTest
			+ " testPath=" + testReference
			+ " [" + testDetails + "]" + "...");

		// This identifier names the .jmx, .jtl, .log and .png files. For example, testDetails
		// "home" and idTest 42 give "home_42". postRun rebuilds the same name from its own
		// arguments, so the scheme must stay in step.
		uniqueIdentifier = testDetails + "_" + idTest;

		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		// Delete temporary file of the current test
		if (workingDir.isDirectory())
		{
			File[] files = workingDir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				// Any file whose name merely contains testDetails is removed, including earlier
				// charts of the same test.
				if (files[i].getName().contains (testDetails))
				{
					traceln ((short) 3, "deleting file " + files[i] + "...");
					files[i].delete();
				}
			}
		}

		// Get the http request vector from the file (=read the file .web)
		File testFile = new File (testRootPath + "/" + testReference + "/" + testDetails + ".web");
		traceln ((short) 3, "reading test " + testFile + "...");
		httpRequestVector.clear();

		try
		{
			BufferedReader file = new BufferedReader (new FileReader (testFile));
			Vector<String> oneHttpRequest = new Vector<String>();

			String lineRead = file.readLine();

			while (lineRead != null)
			{
				if (lineRead.contains ("url="))
				{
					// New url => complete 1 http request
					if (oneHttpRequest.size() > 1)
					{
						httpRequestVector.add (oneHttpRequest); // A http request has just been completed
						oneHttpRequest = new Vector<String>(); // Start of a new one
					}
					traceln ((short) 3, "> url: " + lineRead);

					// Extraction of the server address and the path from the url
					String serverAddress = lineRead.replaceAll ("^url=(.*?) .*?$", "$1");	// ex : url=http://xxx.xxx.xxx.xxx:81/index.jsp sampler=http server=xxx.xxx.xxx.xxx port=81
					serverAddress = serverAddress.replaceAll ("^http://(.*?)$", "$1");
					serverAddress = serverAddress.replaceAll ("^http://(.*?) .*?$", "$1"); // case of host, domain and port on 1 line
					if (!serverAddress.contains ("/")) // a bare host has the root path
					{
						serverAddress += "/";
					}
					if (serverAddress.contains ("/")) // managing the case of a "/" in the path
					{
						// The domain is the host alone: the port comes from " port="
						final String server = serverAddress.substring (0, serverAddress.indexOf ("/")).replaceAll (":.*$", "");
						oneHttpRequest.add (server);
						traceln ((short) 3, "   - server: " + server);
						
						final String path = serverAddress.substring (serverAddress.indexOf ("/"), serverAddress.length());
						oneHttpRequest.add (path);						
						traceln ((short) 3, "   - path  : " + path);
					}

					// Extraction of the port from the url
					// If the line has no " port=", replaceAll finds no match and the whole url
					// line is stored as the port.
					String port = lineRead.replaceAll ("^.*? port=(.*?)$", "$1");
					oneHttpRequest.add (port);
					traceln ((short) 3, "   - port  : " + port);

					lineRead = file.readLine();
				}
				else if (lineRead.contains ("method="))
				{
					// A line where "method=" is not at the start does not match, and the whole
					// line is kept as the method.
					final String method = lineRead.replaceAll ("^method=(.*?)$", "$1");
					oneHttpRequest.add (method);					
					traceln ((short) 3, "   - method: " + method);

					lineRead = file.readLine();
				}
				else if (lineRead.contains ("param="))
				{
					while (lineRead != null && lineRead.contains ("param="))
					{
						// Extraction of each param
						// For "param=q value=abc" this stores "q|abc". generateJmxFile splits on
						// the first "|".
						String param = lineRead.replaceAll ("^param=(.*?) value=(.*?)$", "$1|$2");
						oneHttpRequest.add (param);							
						traceln ((short) 3, "      * param: " + param);

						lineRead = file.readLine();
					}

					// The record is closed after its last consecutive param line. Its url and
					// method lines must therefore come before the params.
					if (oneHttpRequest.size() > 1)
					{
						httpRequestVector.add (oneHttpRequest); // A http request has just been completed
						oneHttpRequest = new Vector<String>(); // Start of a new one
					}
				}
				else
				{
					// Other lines are ignored
					lineRead = file.readLine();
				} // type de ligne
			} // ligne
			file.close();

			// The end of the file completes the last http request
			if (oneHttpRequest.size() > 1)
			{
				httpRequestVector.add (oneHttpRequest);
			}
		}
		catch (Exception e)
		{
			traceln ((short) 1, "couldn't find the test script : " + e.getMessage());
			return new CReturnStatus ((short) 6, steps);
		}

		traceln ((short) 3, "http request vector = " + httpRequestVector);

		// Generate the jmx file from the content of the httpRequestVector
		try
		{
			boolean jmxFileSuccessfullyGenerated = generateJmxFile (steps);

			if (jmxFileSuccessfullyGenerated)
			{
				return new CReturnStatus ((short) 1, steps);
			}
			else
			{
				return new CReturnStatus ((short) 6, steps);
			}
		}
		catch (Exception e)
		{
			return new CReturnStatus ((short) 6, steps);
		}
	}

	// =====================================================
	// run
	// =====================================================
	/**
	 * Launches the test.
	 * 
	 * @param idTest
	 * @param testReference
	 * @param testDetails
	 * @param idTestSet
	 * @param idTestCase
	 * @param testSetReference
	 * @param testCaseParams
	 * @param testCaseLabel
	 * @return
	 */
	public CReturnStatus run (int idTest,
		String testReference,
		String testDetails,
		int idTestSet,
		int idTestCase,
		String testSetReference,
		Vector<CParam> testCaseParams,
		String testCaseLabel)
	{
		traceln ((short) 3, "run testId=" + idTest + " Test:"
			+ testReference + "/" + testDetails
			+ " testcaseIndex=" + idTestCase + "...");

		// Removed before each run. parseResults attaches this same file once the client finishes.
		if (serverLogFile.exists())
		{
			serverLogFile.delete();
		}

		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();

		if (execFile.exists())
		{
			// Run JMeter for launching the jmeter client
			CRunner jmeterRunner = new CRunner (
				"[" + idTest + "] " + testReference + ":" + testDetails + "." + idTestCase,
				execFile + " \"" + workingDir.getPath() + "/" + uniqueIdentifier + ".jmx" + "\"",
				execDir);
			short end = jmeterRunner.requestAction (
				(short) 0,
				(short) -2);

			try
			{
				// parseResults catches a missing .jtl itself and only adds a step. The existence
				// check below is what turns that case into status 2.
				parseResults (steps);

				File jtlFile = new File (workingDir.getPath() + "/"
					+ uniqueIdentifier + ".jtl");
				if (!jtlFile.exists())
				{
					return new CReturnStatus ((short) 2, steps);
				}
			}
			catch (FileNotFoundException e)
			{
				traceln ((short) 1, "couldn't find the result file");
				steps.add (new CExecutionStep ((short) 6, "Couldn't find the result file"));
				return new CReturnStatus ((short) 6, steps);
			}
			catch (IOException e)
			{
				traceln ((short) 1, "couldn't read the result file");
				steps.add (new CExecutionStep ((short) 6, "Couldn't read the result file"));
				return new CReturnStatus ((short) 6, steps);
			}

			// Decide between PASSED and FAILED
			// Failed due to the execution
			if (end == 2 ||
				
				// Failed due to failure rate
				(acceptableFailureRate < this.measuredFailureRate))
			{
				if (end != 2)
				{
					steps.add(new CExecutionStep (
						(short) 2, 
						"Failure rate exceeded: " + measuredFailureRate + "% - " +
							"acceptable failure rate: " + acceptableFailureRate + "%"));
					return new CReturnStatus ((short) 2, steps);
				}
				else
				{
					steps.add(new CExecutionStep ((short) 6, "Execution failed"));
					return new CReturnStatus ((short) 6, steps);
				}
			}

			// Passed
			else
			{
				steps.add (new CExecutionStep ((short) 1, "Acceptable failure rate: " +
					measuredFailureRate + "% - " + "average time to execute a request: " +
					average + "ms"));
				return new CReturnStatus ((short) 1, steps);
			}
		} // file .cmd existe
		else
		{
			traceln ((short) 1, "Could not find JMeter binary. " +
				"Please, check it is correctly installed in " +
				execDir.toString());
			steps.add (new CExecutionStep ((short) 6, "Could not find JMeter binary. " +
				"Please, check it is correctly installed in " +
				execDir.toString()));
			return new CReturnStatus ((short) 6, steps);
		}
	}

	// =====================================================
	// postRun
	// =====================================================
	/**
	 * Postrun treatment.
	 * 
	 * @param idTest
	 * @param testReference
	 * @param testDetails
	 * @return
	 */
	@Override
	public CReturnStatus postRun (int idTest,
		String testReference,
		String testDetails)
	{
		
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		
		// Temporary files are only removed when the JMeter client script exists. A failed delete
		// is traced but does not change the status.
		if (execFile.exists())
		{
			traceln ((short) 3, "Suppression des fichiers temporaires...");
			File jmxFile = new File (workingDir.getPath() + "/" + testDetails + "_"
				+ idTest + ".jmx");
			if (!jmxFile.delete())
			{
				traceln ((short) 1, "Couldn't delete file " + jmxFile);
			}
			File jtlFile = new File (workingDir.getPath() + "/" + testDetails + "_"
				+ idTest + ".jtl");
			if (!jtlFile.delete())
			{
				traceln ((short) 1, "Couldn't delete file " + jtlFile);
			}
			File logFile = new File (workingDir.getPath() + "/" + testDetails + "_"
				+ idTest + ".log");
			if (!logFile.delete())
			{
				traceln ((short) 1, "Couldn't delete file " + logFile);
			}
		}
		return new CReturnStatus ((short) 1, steps);
	}

	// =====================================================
	// terminate
	// =====================================================
	/**
	 * Terminate JmeterServer.
	 * 
	 * @return
	 */
	@Override
	public CReturnStatus terminate()
	{
		traceln ((short) 3, "terminate killing jmeter server...");
		// jmeterServer is only set once initialize gets past configuration parsing and trace-file
		// creation.
		if (jmeterServer != null)
		{
			jmeterServer.killProcess();
		}

		// Clean results
		Vector<CExecutionStep> steps = new Vector<CExecutionStep>();
		steps.add (new CExecutionStep ((short) 1, "Terminate"));
		return new CReturnStatus ((short) 1, steps);
	}

	// =================================================================================================================
	// Other methods

	// =====================================================
	// generateJMXFile
	// =====================================================
	/**
	 * Generates the Jmeter .jmx file.
	 * @param steps 
	 * 
	 * @return true if no problem occurred
	 */
	private boolean generateJmxFile (Vector<CExecutionStep> steps)
	{
		System.out.println ("- - - - - generateJMXFile");
		StringBuffer content = new StringBuffer();

		content.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		content.append ("<jmeterTestPlan version=\"1.2\" properties=\"2.1\">");
		content.append ("  <hashTree>");
		content.append ("    <TestPlan guiclass=\"TestPlanGui\" testclass=\"TestPlan\" testname=\"Test plan\" enabled=\"true\">");
		content.append ("      <stringProp name=\"TestPlan.comments\"></stringProp>");
		content.append ("      <boolProp name=\"TestPlan.functional_mode\">false</boolProp>");
		content.append ("      <boolProp name=\"TestPlan.serialize_threadgroups\">false</boolProp>");
		content.append ("      <elementProp name=\"TestPlan.user_defined_variables\" elementType=\"Arguments\" guiclass=\"ArgumentsPanel\" testclass=\"Arguments\" testname=\"Predefined variables\" enabled=\"true\">");
		content.append ("        <collectionProp name=\"Arguments.arguments\"/>");
		content.append ("      </elementProp>");
		content.append ("      <stringProp name=\"TestPlan.user_define_classpath\"></stringProp>");
		content.append ("    </TestPlan>");
		content.append ("    <hashTree>");
		content.append ("      <ThreadGroup guiclass=\"ThreadGroupGui\" testclass=\"ThreadGroup\" testname=\"Groupe d&apos;unit\u00c3\u00a9s\" enabled=\"true\">");		
		content.append ("        <elementProp name=\"ThreadGroup.main_controller\" elementType=\"LoopController\" guiclass=\"LoopControlPanel\" testclass=\"LoopController\" testname=\"Loop controller\" enabled=\"true\">");		
		content.append ("          <boolProp name=\"LoopController.continue_forever\">false</boolProp>");		
		// Each simulated user loops this many times over every page, so users times loops times
		// pages is the planned sample count used for the failure rate.
		content.append ("          <stringProp name=\"LoopController.loops\">" + nbRequestsPerUser + "</stringProp>");		
		content.append ("        </elementProp>");
		content.append ("        <stringProp name=\"ThreadGroup.num_threads\">" + nbSimulatedUsers + "</stringProp>");		
		content.append ("        <stringProp name=\"ThreadGroup.ramp_time\">" + timeToReachMaxLoad + "</stringProp>");	
		content.append ("        <longProp name=\"ThreadGroup.start_time\">1272958113000</longProp>");
		content.append ("        <longProp name=\"ThreadGroup.end_time\">1272958113000</longProp>");
		content.append ("        <boolProp name=\"ThreadGroup.scheduler\">false</boolProp>");
		content.append ("        <stringProp name=\"ThreadGroup.on_sample_error\">continue</stringProp>");
		content.append ("        <stringProp name=\"ThreadGroup.duration\"></stringProp>");
		content.append ("        <stringProp name=\"ThreadGroup.delay\"></stringProp>");
		content.append ("      </ThreadGroup>");
		content.append ("      <hashTree>");

		// Loop on each request : domain, path and port may all be different
		for (int i = 0; i < httpRequestVector.size(); i++)
		{
			// Each record is laid out as server, path, port, method, then "name|value" params from
			// index 4 on. That is the order in which preRun appends them. Text from the .web file
			// is escaped for the XML of the .jmx.
			String domain = ImageMapUtils.htmlEscape (httpRequestVector.get (i).get (0));
			String path = ImageMapUtils.htmlEscape (httpRequestVector.get (i).get (1));
			String port = httpRequestVector.get (i).get (2);
			String method = httpRequestVector.get (i).get (3);

			System.out.println ("\n");
			System.out.println ("- - - - - domain = " + domain);
			System.out.println ("- - - - - path   = " + path);
			System.out.println ("- - - - - port   = " + port);
			System.out.println ("- - - - - method = " + method);

			content.append ("        <HTTPSampler guiclass=\"HttpTestSampleGui\" testclass=\"HTTPSampler\" testname=\"Page Web\" enabled=\"true\">");
			content.append ("          <elementProp name=\"HTTPsampler.Arguments\" elementType=\"Arguments\" guiclass=\"HTTPArgumentsPanel\" testclass=\"Arguments\" " + "testname=\"Predefined variables\" enabled=\"true\">");
			content.append ("            <collectionProp name=\"Arguments.arguments\">");

			// Looking for all params for one query
			for (int j = 4; j < httpRequestVector.get (i).size(); j++) // j=4 : params begin at 4th element
			{
				// The split is on the first "|", so a value may itself contain "|" but a name may
				// not. A param line that did not match the regex has no "|", and the substring
				// call then throws. preRun catches this and returns status 6.
				String paramName = ImageMapUtils.htmlEscape (httpRequestVector.get (i).get (j).substring (0,
					httpRequestVector.get (i).get (j).indexOf ("|")));
				String paramValue = ImageMapUtils.htmlEscape (httpRequestVector.get (i).get (j).substring (httpRequestVector.get (
					i).get (j).indexOf ("|") + 1, httpRequestVector.get (i).get (j).length()));

				traceln ((short) 4, "size=" + httpRequestVector.get (i).size()
					+ " param=" + paramName + " value=" + paramValue);

				content.append ("              <elementProp name=\"" + paramName + "\" elementType=\"HTTPArgument\">");
				content.append ("                <boolProp name=\"HTTPArgument.always_encode\">false</boolProp>");
				content.append ("                <stringProp name=\"Argument.value\">" + paramValue + "</stringProp>");
				content.append ("                <stringProp name=\"Argument.metadata\">=</stringProp>");
				content.append ("                <boolProp name=\"HTTPArgument.use_equals\">true</boolProp>");
				content.append ("                <stringProp name=\"Argument.name\">" + paramName + "</stringProp>");
				content.append ("              </elementProp>");
			} // params

			content.append ("            </collectionProp>");
			content.append ("          </elementProp>");
			content.append ("          <stringProp name=\"HTTPSampler.domain\">" + domain + "</stringProp>");
			content.append ("          <stringProp name=\"HTTPSampler.port\">" + port + "</stringProp>");
			// Timeouts are configured in seconds and written in milliseconds. For example, 30
			// becomes 30000.
			content.append ("          <stringProp name=\"HTTPSampler.connect_timeout\">"
				+ timeoutConnection * 1000 + "</stringProp>");						
			content.append ("          <stringProp name=\"HTTPSampler.response_timeout\">"
				+ timeoutRequest * 1000 + "</stringProp>");
			content.append ("          <stringProp name=\"HTTPSampler.protocol\"></stringProp>");
			content.append ("          <stringProp name=\"HTTPSampler.contentEncoding\"></stringProp>");
			content.append ("          <stringProp name=\"HTTPSampler.path\">" + path + "</stringProp>");
			content.append ("          <stringProp name=\"HTTPSampler.method\">" + method + "</stringProp>");
			content.append ("          <boolProp name=\"HTTPSampler.follow_redirects\">false</boolProp>");
			content.append ("          <boolProp name=\"HTTPSampler.auto_redirects\">true</boolProp>");
			content.append ("          <boolProp name=\"HTTPSampler.use_keepalive\">true</boolProp>");
			content.append ("          <boolProp name=\"HTTPSampler.DO_MULTIPART_POST\">false</boolProp>");
			content.append ("          <stringProp name=\"HTTPSampler.FILE_NAME\"></stringProp>");
			content.append ("          <stringProp name=\"HTTPSampler.FILE_FIELD\"></stringProp>");
			content.append ("          <stringProp name=\"HTTPSampler.mimetype\"></stringProp>");
			content.append ("          <boolProp name=\"HTTPSampler.monitor\">false</boolProp>");
			content.append ("          <stringProp name=\"HTTPSampler.embedded_url_re\"></stringProp>");
			content.append ("        </HTTPSampler>");
			content.append ("        <hashTree/>");
		} // pages web

		content.append ("        <ResultCollector guiclass=\"GraphVisualizer\" testclass=\"ResultCollector\" testname=\"Results Chart\" enabled=\"true\">");
		content.append ("          <boolProp name=\"ResultCollector.error_logging\">false</boolProp>");
		content.append ("          <objProp>");
		content.append ("            <name>saveConfig</name>");
		content.append ("            <value class=\"SampleSaveConfiguration\">");
		content.append ("              <time>true</time>");
		content.append ("              <latency>true</latency>");
		content.append ("              <timestamp>true</timestamp>");
		content.append ("              <success>true</success>");
		content.append ("              <label>true</label>");
		content.append ("              <code>true</code>");
		content.append ("              <message>true</message>");
		content.append ("              <threadName>true</threadName>");
		content.append ("              <dataType>true</dataType>");
		content.append ("              <encoding>false</encoding>");
		content.append ("              <assertions>true</assertions>");
		content.append ("              <subresults>true</subresults>");
		content.append ("              <responseData>false</responseData>");
		content.append ("              <samplerData>false</samplerData>");
		content.append ("              <xml>true</xml>");
		content.append ("              <fieldNames>false</fieldNames>");
		content.append ("              <responseHeaders>false</responseHeaders>");
		content.append ("              <requestHeaders>false</requestHeaders>");
		content.append ("              <responseDataOnError>false</responseDataOnError>");
		content.append ("              <saveAssertionResultsFailureMessage>false</saveAssertionResultsFailureMessage>");
		content.append ("              <assertionsResultsToSave>0</assertionsResultsToSave>");
		content.append ("              <bytes>true</bytes>");
		content.append ("            </value>");
		content.append ("          </objProp>");
		content.append ("          <stringProp name=\"filename\"></stringProp>");
		content.append ("        </ResultCollector>");
		content.append ("        <hashTree/>");
		content.append ("      </hashTree>");
		content.append ("    </hashTree>");
		content.append ("  </hashTree>");
		content.append ("</jmeterTestPlan>");

		// Write jmx file
		String jmxFileName = workingDir.getPath() + "/" + uniqueIdentifier + ".jmx";
		try
		{
			FileWriter jmxFile = new FileWriter (jmxFileName);
			BufferedWriter fileWriter = new BufferedWriter (jmxFile);
			fileWriter.write (content.toString());
			fileWriter.close();
			jmxFile.close();

			traceln ((short) 3, jmxFileName + " successfully generated");
			steps.add (new CExecutionStep ((short) 1, jmxFileName + " successfully generated"));
			traceln ((short) 3, content.toString());
			return true;
		}
		catch (Exception e)
		{
			traceln ((short) 1, "couldn't write " + jmxFileName);
			steps.add (new CExecutionStep ((short) 6, "couldn't write " + jmxFileName));
			return false;
		}
	}

	// =====================================================
	// parseResults
	// =====================================================
	/**
	 * Get results :
	 * - Failure rate
	 * - Jmeter graphic
	 * - Average time of a request
	 * - Maximum of the serie of values
	 * 
	 * @param steps 
	 * 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	private void parseResults (Vector<CExecutionStep> steps) throws FileNotFoundException, IOException
	{
		int numberOfRequest = 0;
		int numberOfRequestFailed = 0;
		int executionTimeTotal = 0;
		int thresholdTime = 0;

		Vector<Double> times = new Vector<Double>(); // Contains the list of times and is sent to JFree chart
		Vector<Float> averages = new Vector<Float>(); // Contains the list of averages and is sent to JFree chart
		Vector<Float> slowResults = new Vector<Float>(); // Contains the list of slow times above a certain
															// threshold

		// Read result file
		File jtlFile = new File (workingDir.getPath() + "/" + uniqueIdentifier
			+ ".jtl");
		if (jtlFile.exists())
		{
			traceln ((short) 3, "Result file " + jtlFile + " opened");
		}
		try
		{
			FileReader file = new FileReader (jtlFile);
			BufferedReader jtlFileBuffered = new BufferedReader (file);
			String jtlLineRead = jtlFileBuffered.readLine();

			// traitement fichier
			while (jtlLineRead != null)
			{
				// Le but de cette ligne est d'éviter un pb avec accent
				jtlLineRead = new String (jtlLineRead.getBytes(), "UTF-8");
				if (jtlLineRead.contains ("<httpSample"))
				{
					numberOfRequest++;

					// Fetch if success or not
					String failedOrNot = jtlLineRead.replaceAll ("^.*?rm=\"(.*?)\" .*?$", "$1");
					if (!failedOrNot.equals ("OK"))
					{
						numberOfRequestFailed++;
					}

					// Isolate execution time (= duration) in the line
					// ex :
					// <httpSample t="63" rtc="200" rc="200" lt="51" by="20135" s="true" rm="OK"/>
					String executionTimeString = jtlLineRead.replaceAll ("^.*?t=\"(.*?)\" .*?$", "$1");

					// If execution time > threshold, put the value in a vector of the slow ones
					if (Double.parseDouble (executionTimeString) > thresholdTime)
					{
						slowResults.add (Float.parseFloat (executionTimeString));
					}
					// Create the value containing all durations
					times.add (Double.parseDouble (executionTimeString));

					// Compute the average time
					executionTimeTotal += Integer.parseInt (executionTimeString);
					// This is a running average after each sample, plotted as the trend line.
					// Times 60 then 40 give 60 then 50.
					averages.add ((float) executionTimeTotal / numberOfRequest);
				}

				jtlLineRead = jtlFileBuffered.readLine();
			}

			// Compute the maximum = mean of the X biggest values

			// Order the durations' vector
			float[] valuesOrdered = new float[times.size()];
			for (int i = 0; i < times.size(); i++)
			{
				valuesOrdered[i] = times.get (i).floatValue();
			}
			Arrays.sort (valuesOrdered);

			// Compute the mean of the last X numbers in the ordered vector
			float sum = 0;
			// Maximum is the mean of the N largest times, where N is nbValuesToComputeMaxTime, or
			// fewer if fewer samples were read. For example, times 10, 50, 30, 90 with N = 2 give
			// (90 + 50) / 2 = 70.
			int numberOfTimes = valuesOrdered.length > nbValuesToComputeMaxTime ?
				nbValuesToComputeMaxTime : valuesOrdered.length;
				// Edge condition if less values than expected are received
			for (int j = valuesOrdered.length - 1; j > valuesOrdered.length - 1 - numberOfTimes; j--)
			{
				sum += valuesOrdered[j];
			}
			maximum = sum / numberOfTimes;

			traceln ((short) 3, "Maximum = " + maximum);

			jtlFileBuffered.close();
			file.close();

			// A result file without any sample, as an empty or aborted plan leaves it, is no result
			if (numberOfRequest == 0)
			{
				throw new IOException ("no sample in " + jtlFile);
			}

			// Create the values and reference into the XYSeries structure
			XYSeries serie = new XYSeries ("Execution time per request (1 dot = 1 request)");
			// Series from which are interpolated the lines
			XYSeries serieAverage = new XYSeries ("Trend of the average execution time of 1 request");

			// Dispatch times and averages
			for (int h = 0; h < times.size(); h++)
			{
				serie.add (h, times.get (h));
				serieAverage.add (h, averages.get (h));
			}

			// Create the structure for 2 plots
			XYSeriesCollection collection = new XYSeriesCollection();

			// The plot containing the average is the first series !
			collection.addSeries (serieAverage);
			// List of the times per request
			collection.addSeries (serie);

			// Define scaling
			NumberAxis rangeAxis = new NumberAxis ("Time (ms)");
			NumberAxis domainAxis = new NumberAxis ("Requests (#)");
			StandardXYItemRenderer render = new StandardXYItemRenderer();

			// Plot creation
			XYPlot plot = new XYPlot (collection,
				domainAxis,
				rangeAxis,
				render);

			// Range axis location
			plot.setRangeAxisLocation (AxisLocation.BOTTOM_OR_LEFT);

			// Create the chart
			JFreeChart chart = ChartFactory.createXYLineChart ("Trend of the duration and averages for the test "
				+ uniqueIdentifier,
				"Requests #",
				"Time (ms)",
				collection,
				PlotOrientation.VERTICAL,
				true,
				true,
				true);

			chart.setBackgroundPaint (Color.white);

			// Get the chart :
			plot = chart.getXYPlot();

			// Define clearer renderer for the plot
			XYLineAndShapeRenderer r = new XYLineAndShapeRenderer();
			// Index 0 is serieAverage and index 1 is the raw times, following the addSeries order
			// above. Changing that order swaps these styles.
			r.setSeriesLinesVisible (0, true); // show lines
			// on serieAverage
			// Hide shape on serieAverage
			r.setSeriesShapesVisible (0, false);
			// Set color of the average : in red
			r.setSeriesPaint (0, Color.red);

			// Show shape on serie2
			r.setSeriesLinesVisible (1, false);
			r.setSeriesShape (1, new Ellipse2D.Float (0, 0, 1, 2));
			r.setSeriesShapesVisible (1, true);
			// Set color of the slow to very slow values (serie2) : in
			// blue
			r.setSeriesPaint (1, Color.blue);

			// Create the texts giving the values of the average and the maximum
			String finalAverage = averages.lastElement().toString();
			// Float text like "52.5" yields "Average = 52ms". The "." is appended so that indexOf
			// always finds one.
			if (!finalAverage.contains ("."))
			{
				finalAverage += ".";
			}
			// The label sits at 90% of the request count on x and 110% of the average on y. With
			// 50 requests and an average of 52.5 that is (45, 57.75).
			XYTextAnnotation averageAnnotation = new XYTextAnnotation (
				"Average = "
					+ Integer.parseInt (finalAverage.substring (0, finalAverage.indexOf (".")))
					+ "ms",
				numberOfRequest * 0.9,
				Float.parseFloat (finalAverage) * 1.1);
			plot.addAnnotation (averageAnnotation);
			XYTextAnnotation maximumAnnotation = new XYTextAnnotation (
				"Max (" + nbValuesToComputeMaxTime + " biggest values) = " +
					maximum + "ms", numberOfRequest * 0.9, maximum * 1.02);
			plot.addAnnotation (maximumAnnotation);

			// Background transparency
			plot.setBackgroundAlpha (0.2F);

			// Add ZenraNo logo
			try
			{
				// A missing or unreadable logo is ignored, and the chart is still produced. The
				// path is relative to the process working directory.
				chart.setBackgroundImage (ImageIO.read (new File (
					"export/resources/images" + "/" + "zenrano_thumbnail_graphics.gif"
					)));
				chart.setBackgroundImageAlpha (0.8F);
				chart.setBackgroundImageAlignment (Align.TOP_LEFT);
			}
			catch (Exception e)
			{}

			// Affectation of the renderer
			plot.setRenderer (r);

			// Create an image
			BufferedImage image = chart.createBufferedImage (1024, 768);

			Calendar calendar = Calendar.getInstance();
			// The timestamp in the name keeps repeated runs of the same test from reusing one
			// chart file.
			final String resultFilename = uniqueIdentifier + "_"
				+ CCalendarUtils.calendarToStringForFileName (calendar) + ".png";
			File graphicsFile=null;

			// Save the image
			try
			{
				// All attachments share one try, so if writing the PNG fails, none of the later
				// files are attached.
				graphicsFile = new File (workingDir + "/" + resultFilename);
				ImageIO.write (image, "png", graphicsFile);
				addAttachment(graphicsFile);
				
				// Save other files
				addAttachment (serverLogFile);
				File attachedFile = new File (workingDir.getPath() + "/" + uniqueIdentifier
					+ ".jmx"); // JMX
				addAttachment(attachedFile);
				
				attachedFile = new File (workingDir.getPath() + "/" + uniqueIdentifier + ".jtl"); // JTL
				addAttachment(attachedFile);
				
				attachedFile = new File (workingDir.getPath() + "/" + uniqueIdentifier + ".log"); // LOG
				addAttachment(attachedFile);
			}

			catch (Exception e)
			{
				traceln ((short) 1, "Couldn't save " + graphicsFile);
				steps.add(new CExecutionStep ((short) 6, "Couldn't save " + graphicsFile));
			}
		}
		catch (FileNotFoundException e)
		{
			traceln ((short) 1, "Couldn't find " + jtlFile);
			steps.add(new CExecutionStep ((short) 6, "Couldn't find " + jtlFile));
		}

		// Compute the final average time
		if (numberOfRequest > 0)
		{
			average = ((float) executionTimeTotal) / numberOfRequest;
		}
		else
		{
			average = 0.0F;
		}

		// Compute failure rate
		measuredFailureRate = (numberOfRequestFailed * 100f) / (nbRequestsPerUser * nbSimulatedUsers * httpRequestVector.size());
	}
}

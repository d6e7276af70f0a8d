package com.liferay.tools.patching.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgentAction {

	/**
	 * JVM options used to launch the patching tool when none are provided.
	 */
	public static final String DEFAULT_JVM_OPTS = "-Xmx1024m -Xms512m";

	private static boolean _debug;

	private static boolean _haltOnFailure;

	public static void premain(String agentArgs, Instrumentation instrumentation) {
		System.out.println("=======================================");
		System.out.println("Liferay Patching Startup Agent starts");
		System.out.println();

		// Retrieving agent properties

		_parseProperties();

		// Determining the path of the patching tool

		String patchingToolPath = System.getProperty("patching.tool.home", "");

		_debug("patching.tool.home system property: " + patchingToolPath);

		if (patchingToolPath.length() == 0) {
			try {
				URL root = AgentAction.class.getProtectionDomain().getCodeSource().getLocation();

				_debug("patching-tool-agent.jar URL: " + root);

				File patchingToolJar = new File(root.getFile());

				if (!patchingToolJar.exists()) {
					_debug("Couldn't find patching tool jar file here: " + root.getFile());
				}

				// Assumes the agent jar sits one folder below the tool home, e.g.
				// home/lib/patching-tool-agent.jar gives home.
				File home = patchingToolJar.getParentFile().getParentFile();

				if (!home.exists() || !home.isDirectory()) {
					_debug("Home folder doesn't seem to be a directory.");
				} else {
					patchingToolPath = home.getCanonicalPath();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		_debug("Base path: " + patchingToolPath);

		String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

		_debug("Java binary: " + javaBin);

		// Launch the patching tool in a separate JVM

		int exit = 0;
		try {
			String jvmOpts = System.getProperty(AgentConstants.PATCHING_TOOL_AGENT_JVM_OPTS, DEFAULT_JVM_OPTS);

			// javaBin stays one argument, so a Java path with spaces still launches; the options are
			// split on whitespace.
			List<String> command = new ArrayList<String>();
			command.add(javaBin);
			command.addAll(Arrays.asList(
				(jvmOpts + " -jar lib/patching-tool.jar agent-install").trim().split("\\s+")));

			_debug("Command to execute: " + command);

			System.out.println("Executing Patching Tool in a separate JVM:");

			// The child starts with no inherited environment variables. Its stderr is merged into
			// its stdout, so a child that writes much to either never blocks on a full pipe.
			ProcessBuilder processBuilder = new ProcessBuilder(command).directory(
				new File(patchingToolPath)).redirectErrorStream(true);
			processBuilder.environment().clear();
			Process p = processBuilder.start();

			p.getOutputStream().close();

			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

			try {
				int c;
				while ((c = input.read()) != -1) {
					System.out.print((char) c);
				}
			} finally {
				input.close();
			}

			exit = p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
			// Launch failures map to exit 2 and interruption to 3, so any nonzero result reaches
			// _exit.
			exit = 2;
		} catch (InterruptedException e) {
			e.printStackTrace();
			exit = 3;
		}
		if (exit > 0) {
			_exit(exit);
		}

		System.out.println("=======================================");
	}

	private static void _debug(String message) {
		if (_debug) System.out.println("DEBUG: " + message);
	}

	/**
	 * Without nohalt the whole JVM stops; with it, startup continues after a failed patch run.
	 */
	private static void _exit(int exit) {
		if (_haltOnFailure) {
			System.out.println("Patching Tool agent halts the VM with exit value " + exit);
			System.out.println("If you wish to continue, add nohalt to the patching.tool.agent.properties system properties.");

			System.exit(exit);
		}
	}

	private static void _parseProperties() {
		// Flags are matched case-insensitively as whole comma-separated tokens, so spaces around a
		// comma prevent a match.
		String properties = System.getProperty(AgentConstants.PATCHING_TOOL_AGENT_PROPERTIES, "").toLowerCase();

		String[] props = properties.split(",");

		// binarySearch requires a sorted array
		Arrays.sort(props);

		_debug = Arrays.binarySearch(props, "debug") >= 0;
		// Halting is the default; only an explicit nohalt token disables it.
		_haltOnFailure = Arrays.binarySearch(props, "nohalt") < 0;
	}

}

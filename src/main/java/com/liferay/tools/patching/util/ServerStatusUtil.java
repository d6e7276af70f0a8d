/*
 * Runs the configured status script to learn whether the server is stopped. An exit code of 0
 * means down; any other code means running, and then the script's output is logged.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ServerStatusUtil {

	/**
	 * The script counts as configured unless StringUtil.isNull accepts the property value.
	 */
	public static boolean isConfigured() {
		String serverStatusScript = Configuration.getProperty(
			ConfigurationKeys.SERVER_STATUS_SCRIPT);

		if (StringUtil.isNull(serverStatusScript)) {
			return false;
		}

		return true;
	}

	public static boolean isServerDown() {
		try {
			// The command line is split on whitespace into program and arguments, with no quoting.
			// A null property makes trim throw, which the catch turns into false.
			String serverStatusScript = Configuration.getProperty(
				ConfigurationKeys.SERVER_STATUS_SCRIPT);

			// The error stream is merged into the output, which is read before waiting for the
			// exit, so a script that writes more than a pipe buffer holds never blocks.
			Process p = new ProcessBuilder(
				serverStatusScript.trim().split("\\s+")).redirectErrorStream(
					true).start();

			// Closing stdin tells the script that no input will arrive.
			p.getOutputStream().close();

			BufferedReader input =
				new BufferedReader(
					new InputStreamReader(p.getInputStream()));

			List<String> output = new ArrayList<String>();

			try {
				String line;

				while ((line = input.readLine()) != null) {
					output.add(line);
				}
			}
			finally {
				input.close();
			}

			// Called only after the output is fully read, so exitValue below is defined.
			p.waitFor();

			if (p.exitValue() == 0) {
				return true;
			}

			_log.info("The server is running, script output:");

			for (String line : output) {
				_log.info(line);
			}

			return false;
		}
		catch (Exception e) {
			_log.error(
				"Problem with running the script: " + e.getMessage());
			_log.debug(e);
		}

		// Any failure to run the script counts as the server not being down.
		return false;
	}

	private static Logger _log = Logger.getLogger(ServerStatusAction.class);

}

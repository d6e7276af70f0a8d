package com.liferay.tools.patching.util;

import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.configuration.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ServerStatusUtil {

	public static boolean isConfigured() {
		String serverStatusScript = Configuration.getProperty(
			"server.status.script");

		if (StringUtil.isNull(serverStatusScript)) {
			return false;
		}

		return true;
	}

	/**
	 * Exit code 0 from the status script means the server is down. Any other code logs the script
	 * output and returns false, and so does any failure to run the script.
	 */
	public static boolean isServerDown() {
		try {
			String serverStatusScript = Configuration.getProperty(
				"server.status.script");

			Process p = Runtime.getRuntime().exec(serverStatusScript);

			// The output is read only after the process exits, so a script that writes more than
			// the pipe buffer can block here.
			p.waitFor();

			if (p.exitValue() == 0) {
				return true;
			}

			_log.info("The server is running, script output:");

			BufferedReader input =
				new BufferedReader(
					new InputStreamReader(p.getInputStream()));

			String line;

			while ((line = input.readLine()) != null) {
				_log.info(line);
			}

			input.close();

			return false;
		}
		catch (Exception e) {
			_log.error(
				"Problem with running the script: " + e.getMessage());
			_log.debug(e);
		}

		return false;
	}

	private static Logger _log = Logger.getLogger(ServerStatusAction.class);

}

package com.liferay.tools.patching.configuration;

/**
 * Checked exception for a profile or installation that cannot be used as configured.
 */
public class ConfigurationException extends Exception{
	
	/**
	 * Checked, so any method that reads a profile must declare or handle it.
	 */
	public ConfigurationException() {
		super();
	}
	
	public ConfigurationException(String message) {
		super(message);
	}
	
	public ConfigurationException(Throwable cause) {
		super(cause);
	}
	
	public ConfigurationException(String message, Throwable cause) {
		super(message,cause);
	}

}

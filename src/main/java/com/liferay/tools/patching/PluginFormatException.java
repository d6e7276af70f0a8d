/*
 * Subclass of PatchFormatException, so a handler catching PatchFormatException also receives it;
 * its constructors only forward message and cause.
 */
package com.liferay.tools.patching;

public class PluginFormatException extends PatchFormatException {
	
	public PluginFormatException() {
		super();
	}
	
	public PluginFormatException(String message) {
		super(message);
	}
	
	public PluginFormatException(Throwable cause) {
		super(cause);
	}
	
	public PluginFormatException(String message, Throwable cause) {
		super(message,cause);
	}
}

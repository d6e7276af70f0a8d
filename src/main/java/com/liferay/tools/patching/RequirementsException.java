/*
 * Subclass of PatchFormatException, so any handler for PatchFormatException also catches it; each
 * constructor just forwards message and cause.
 */
package com.liferay.tools.patching;

public class RequirementsException extends PatchFormatException {
	
	public RequirementsException() {
		super();
	}
	
	public RequirementsException(String message) {
		super(message);
	}
	
	public RequirementsException(Throwable cause) {
		super(cause);
	}
	
	public RequirementsException(String message, Throwable cause) {
		super(message,cause);
	}
}

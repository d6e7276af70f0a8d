/*
 * Checked exception carrying an optional message and cause; each constructor passes its arguments
 * unchanged to Exception.
 */
package com.liferay.tools.patching;

public class ParameterException extends Exception{
	
	public ParameterException() {
		super();
	}
	
	public ParameterException(String message) {
		super(message);
	}
	
	public ParameterException(Throwable cause) {
		super(cause);
	}
	
	public ParameterException(String message, Throwable cause) {
		super(message,cause);
	}

}

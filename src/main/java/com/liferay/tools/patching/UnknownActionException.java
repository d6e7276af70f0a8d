package com.liferay.tools.patching;

/**
 * Raised when the command given on the command line is not a known one.
 */
public class UnknownActionException extends Exception{
	
	/**
	 * A checked exception, so every caller must declare or handle an unknown command.
	 */
	public UnknownActionException() {
		super();
	}
	
	public UnknownActionException(String message) {
		super(message);
	}
	
	public UnknownActionException(Throwable cause) {
		super(cause);
	}
	
	public UnknownActionException(String message, Throwable cause) {
		super(message,cause);
	}

}

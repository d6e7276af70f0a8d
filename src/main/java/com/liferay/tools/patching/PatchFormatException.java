/*
 * Checked exception Patch throws when a descriptor field is missing, duplicated or not a number;
 * two subclasses extend it.
 */
package com.liferay.tools.patching;

public class PatchFormatException extends Exception{
	
	public PatchFormatException() {
		super();
	}
	
	public PatchFormatException(String message) {
		super(message);
	}
	
	public PatchFormatException(Throwable cause) {
		super(cause);
	}
	
	public PatchFormatException(String message, Throwable cause) {
		super(message,cause);
	}

}

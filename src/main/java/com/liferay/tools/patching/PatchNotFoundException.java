package com.liferay.tools.patching;

/**
 * Raised when a command needs a patch file that has not been downloaded.
 */
public class PatchNotFoundException extends Exception{
	
	/**
	 * Thrown without a message when the install-service-pack argument is missing or is not a file.
	 */
	public PatchNotFoundException() {
		super();
	}
	
	public PatchNotFoundException(String message) {
		super(message);
	}
	
	public PatchNotFoundException(Throwable cause) {
		super(cause);
	}
	
	public PatchNotFoundException(String message, Throwable cause) {
		super(message,cause);
	}

}

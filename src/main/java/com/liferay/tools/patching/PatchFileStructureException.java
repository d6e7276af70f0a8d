/*
 * Checked exception that Patch.buildFileList throws, wrapping any error met while walking a patch
 * folder, with the failing file's path as message.
 */
package com.liferay.tools.patching;

public class PatchFileStructureException extends Exception{
	
	public PatchFileStructureException() {
		super();
	}
	
	public PatchFileStructureException(String message) {
		super(message);
	}
	
	public PatchFileStructureException(Throwable cause) {
		super(cause);
	}
	
	public PatchFileStructureException(String message, Throwable cause) {
		super(message,cause);
	}

}

/*
 * Checked exception Patch.parseFile throws when a patch's descriptor asks for a newer
 * patching-tool version than the running tool reports.
 */
package com.liferay.tools.patching;

public class PatchingToolIsOutDatedException extends Exception{
	
	public PatchingToolIsOutDatedException() {
		super();
	}
	
	public PatchingToolIsOutDatedException(String message) {
		super(message);
	}
	
	public PatchingToolIsOutDatedException(Throwable cause) {
		super(cause);
	}
	
	public PatchingToolIsOutDatedException(String message, Throwable cause) {
		super(message,cause);
	}
}

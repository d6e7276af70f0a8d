/*
 * Maps a file name as stored in a patch to its location in the product.
 */
package com.liferay.tools.patching.product;

public interface PathTranslator {

	public String patcherToPortal(String patcherName);

}

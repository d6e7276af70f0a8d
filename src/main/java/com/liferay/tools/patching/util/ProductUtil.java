/*
 * Builds the product for the configured patching mode on the first call and caches it in a static
 * field. Later calls return that same instance, even if the configuration has changed since.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.ParameterException;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationConstants;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.product.SourceProduct;

public class ProductUtil {

	public static Product getProduct()
		throws ParameterException, ConfigurationException {

		if (_product != null) {
			return _product;
		}

		String patchingType = Configuration.getProperty(ConfigurationKeys.PATCHING_MODE);

		// The binary product also receives the configured JDK version. A mode other than binary or
		// source, including a missing one, throws ParameterException and leaves the cache empty.
		if (ConfigurationConstants.PATCHING_MODE_BINARY.equals(patchingType)) {
			_product = new BinaryProduct();

			((BinaryProduct)_product).setJDKVersion(
				Configuration.getProperty(ConfigurationKeys.JDK_VERSION));
		}
		else if (ConfigurationConstants.PATCHING_MODE_SOURCE.equals(patchingType)) {
			// SourceProduct reads its build number in its constructor, so a bad source path fails
			// here with ConfigurationException.
			_product = new SourceProduct();
		}
		else {
			throw new ParameterException
				("Problem with the product type: " + patchingType);
		}

		return _product;
	}

	/**
	 * Stays null until the first successful call.
	 */
	private static Product _product;

}

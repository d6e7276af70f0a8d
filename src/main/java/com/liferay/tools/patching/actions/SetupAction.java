/*
 * Readies the configured profile by making sure its patches folder exists, creating any missing
 * parents. It then loads the product and logs its type and build number. Returns 1 when the folder
 * is missing and cannot be created, and otherwise 0, unless loading the product throws.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.ProductUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Prepares a configured profile for patching: creates its patches folder and checks that the
 * product it points at can be read.
 */
public class SetupAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        File patchesFolder = new File( Configuration.getProperty( ConfigurationKeys.PATCHES_FOLDER ) );

        // An existing folder is left as it is. mkdirs returns false on failure, which stops setup
        // before the product is read.
        if ( !patchesFolder.exists() )
        {
            if ( !patchesFolder.mkdirs() )
            {
                _log.error( "The patches folder cannot be created: " + patchesFolder.getAbsolutePath() );
                return 1;
            }
            _log.info( "The patches folder has been created: " + patchesFolder.getAbsolutePath() );
        }

        // Loading the product serves as the readability check, and any exception it throws passes
        // to the caller.
        Product product = ProductUtil.getProduct();

        _log.info( "Product: " + product.getProductType() + " installation, build number " + product.getBuildNumber() + "." );
        _log.info( "The '" + profile + "' profile is ready for patching." );

        return 0;
    }

    private static Logger _log = Logger.getLogger( SetupAction.class );
}

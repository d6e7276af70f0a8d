/*
 * Installs a service pack file named by the first argument, but only if the pack was built for the
 * product's build number. The file is copied into the configured patches folder, and the regular
 * install command then runs with no arguments. A build number mismatch logs both numbers and
 * returns 1 before anything is copied.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchNotFoundException;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.ProductUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * Installs a downloaded service pack: the patch file given as argument is copied into the patches
 * folder and the installation runs as with the install command.
 */
public class InstallServicePackAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        // A missing argument and a path that is not a regular file both raise
        // PatchNotFoundException.
        if ( args.length == 0 || !new File( args[0] ).isFile() )
            throw new PatchNotFoundException();

        File servicePackFile = new File( args[0] );

        Product product = ProductUtil.getProduct();
        Patch servicePack = new Patch( servicePackFile.getAbsolutePath() );

        if ( !product.getBuildNumber().equals( servicePack.getProductVersion() ) )
        {
            _log.error( "The service pack is built for build number " + servicePack.getProductVersion() + ", but the product's build number is " + product.getBuildNumber() + "." );
            return 1;
        }

        // REPLACE_EXISTING lets the same pack be copied again over a file of the same name.
        Files.copy( servicePackFile.toPath(), new File( Configuration.getProperty( ConfigurationKeys.PATCHES_FOLDER ), servicePackFile.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );

        _log.info( "The service pack has been copied to the patches folder." );

        // The install runs with an empty argument array, like a plain install command, and its
        // exit code is returned unchanged.
        return new InstallAction().run( profile, new String[0] );
    }

    private static Logger _log = Logger.getLogger( InstallServicePackAction.class );
}

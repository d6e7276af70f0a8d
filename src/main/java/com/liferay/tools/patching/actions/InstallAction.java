/*
 * Installs patches. run first refuses when a server status check is configured and reports the
 * server still running. It then lists the patches in the patches folder, limited to the names
 * given as arguments when there are any, and keeps only the installable ones. When a forced list
 * is given and fewer installable patches than requested names are found, it aborts with 1.
 * Otherwise installPatches reverts the product and installs the chosen set.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.ServerStatusUtil;
import com.liferay.tools.patching.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Installation action. Reverts the previous patches and installs the installable ones.
 */
public class InstallAction implements PatchingAction
{

    @Override
    public int run( final String profile, final String[] args ) throws Exception
    {
        // Without a configured status check the server state is not checked at all and
        // installation goes ahead.
        if ( ServerStatusUtil.isConfigured() )
        {
            _log.info( "Checking server status." );
            if ( !ServerStatusUtil.isServerDown() )
            {
                _log.info( "Installation is cancelled." );
                return 1;
            }
            _log.info( "Server is down, installation continues." );
        }

        Product product = ProductUtil.getProduct();

        // if arguments were given, they form the forced list of patches
        String[] forcedList = null;
        // No arguments leave forcedList null, which means every patch in the folder is considered.
        if ( args.length > 0 )
            forcedList = StringUtil.concatParameters( args );

        Patch[] patches = PatchUtil.getInstallablePatches( PatchUtil.getPatchList( Configuration.getProperty( ConfigurationKeys.PATCHES_FOLDER ), product, forcedList ) );

        // For example, three requested names with only two installable patches logs those two and
        // returns 1 without touching the product.
        if ( forcedList != null && patches.length < forcedList.length )
        {
            String availablePatchList = StringUtil.merge( patches, ", " );
            _log.error( "The selected patches cannot be installed due to some restrictions, please check the info output for more information." );
            _log.info( "These patches could be installed from the specified list: '" + availablePatchList + "'" );
            return 1;
        }

        installPatches( product, patches );

        return 0;
    }

    /**
     * Reverts the product and installs the given patches, as install does after its checks.
     */
    static void installPatches( Product product, Patch[] patches ) throws Exception
    {
        if ( _log.isDebugEnabled() )
            _log.debug( "Reverting previous patches before installing" );

        // Reverting first makes the install start from the default state, so patches installed
        // before but missing from the new set are removed.
        product.revertPatches();

        if ( _log.isDebugEnabled() )
            _log.debug( "Reverting done, installing patches." );

        product.installPatches( patches );

        // An empty array still ran the revert, so the product ends up with no patches.
        if ( patches.length == 0 )
            _log.info( "0 patch was available, the product is successfully reverted to default state." );
        else if ( patches.length == 1 )
            _log.info( "The installation was successful. One patch is installed on the system." );
        else
            _log.info( "The installation was successful. " + patches.length + " patches are installed on the system." );
    }

    private static Logger _log = Logger.getLogger( InstallAction.class );
}

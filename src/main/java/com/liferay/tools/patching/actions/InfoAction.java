/*
 * Prints product and patch state to the log. It loads the product, its plugins and the patch list
 * from the configured patches folder, with no forced list. It reports installation type, build
 * number, tool version, plugins and installed patches, then one line per available patch and a
 * legend. A missing product type or build number aborts with a NullPointerException. An empty
 * patch list returns 0 before any per-patch output or legend.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * This action contains all info about the current product. It displays all info about the system and patches.
 */
public class InfoAction implements PatchingAction
{

    @Override
    public int run( final String profile, final String[] args ) throws Exception
    {
        _log.info( "Loading product and patch information..." );

        final Product product = ProductUtil.getProduct();
        final Plugin[] plugins = product.listPlugins();
        // A null forced list asks for every patch in the folder, as opposed to the subset install
        // accepts from arguments.
        final Patch[] patches = PatchUtil.getPatchList( Configuration.getProperty( ConfigurationKeys.PATCHES_FOLDER ), product, null );

        // product information
        _log.info( "Product information:" );

        // A null value aborts the whole action rather than printing "null"; the message then shows
        // null, since it concatenates the checked value.
        if ( product.getProductType() == null )
            throw new NullPointerException( "Problem with the product type: " + product.getProductType() );

        _log.info( " * installation type: " + product.getProductType() );

        if ( product.getBuildNumber() == null )
            throw new NullPointerException( "Problem with the build number: " + product.getBuildNumber() );

        _log.info( " * build number: " + product.getBuildNumber() );

        _log.info( " * patching-tool version: " + PatchUtil.getPatchingToolVersion() );

        // StringUtil.merge joins the array with ", "; an empty array gets the explicit fallback
        // text instead.
        if ( plugins.length > 0 )
            _log.info( " * plugins: " + StringUtil.merge( plugins, ", " ) );
        else
            _log.info( " * plugins: no plugins detected" );

        _log.info( "" );
        // The installed list is read once and reused for each patch's installed check below.
        final String[] installedPatches = product.getInstalledPatches();
        if ( installedPatches.length > 0 )
            _log.info( "Currently installed patches: " + StringUtil.merge( installedPatches, ", " ) );
        else
            _log.info( "Currently installed patches: -" );

        _log.info( "" );

        // patch information
        if ( patches.length == 0 )
        {
            _log.info( "There is no patch to collect info about. Please check your 'patches' folder." );
            return 0;
        }

        _log.info( "Available patches: " );
        for ( final Patch patch : patches )
        {
            // Drives both the "*" marker and the installed text, so the two always agree for one
            // patch.
            final boolean isInstalled = PatchUtil.isPatchInstalled( patch, installedPatches );

            // 22 is only an initial capacity; the builder grows. An installed, installable patch
            // prints "  [*" + short state name + "] " + manifest id + " :: Installed; Will be
            // installed.", with a space in place of "*" when the patch is not installed.
            final StringBuilder sb = new StringBuilder( 22 );
            sb.append( "  [" );
            if ( isInstalled )
                sb.append( "*" );
            else
                sb.append( " " );
            sb.append( PatcherConstants.getStateShortName( patch.getStatus() ) );
            sb.append( "] " );
            sb.append( patch.getManifestId() );
            sb.append( " " );
            sb.append( "::" );
            sb.append( " " );
            if ( isInstalled )
                sb.append( "Installed; " );
            else
                sb.append( "Currently not installed; " );

            // An installable patch will be installed; any other state is explained by its status
            // message.
            switch ( patch.getStatus() )
            {
                case PatcherConstants.STATE_INSTALLABLE:
                {
                    sb.append( "Will be installed." );
                    break;
                }
                // Any state other than STATE_INSTALLABLE, so the patch's own status message
                // carries the reason.
                default:
                {
                    sb.append( "Won't be installed: " + patch.getStatusMessage() );
                    break;
                }
            }

            _log.info( sb.toString() );
        }
        _log.info( "" );
        // Describes the marker and the short state names used in the bracket of each line above.
        _log.info( "State description: " );
        _log.info( " *: The patch is installed" );
        _log.info( " I: The patch can be installed on the system" );
        _log.info( " -: The patch won't be installed because there is a newer version of this patch." );
        _log.info( " D: The patch won't be installed as there's a newer patch which fixes the same problem." );
        _log.info( " x: The patch won't be installed unless the dependency requirements are met." );
        _log.info( " p: patch won't be installed as it contains fixes for a plugin which was not found" );

        return 0;
    }

    private static Logger _log = Logger.getLogger( InfoAction.class );
}

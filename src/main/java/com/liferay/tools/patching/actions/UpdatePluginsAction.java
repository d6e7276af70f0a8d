/*
 * Installs the plugin patches among the installable patches in the patches folder and skips portal
 * patches. If every plugin patch is already installed, nothing is done. Otherwise the whole list
 * of plugin patches goes to the product in one call, not only the missing ones.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Installs the installable plugin patches on the deployed plugins; the portal is neither reverted
 * nor touched.
 */
public class UpdatePluginsAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        Product product = ProductUtil.getProduct();
        String[] installedPatches = product.getInstalledPatches();

        List<Patch> pluginPatches = new ArrayList<Patch>();
        // The flag starts true, so an empty plugin list counts as up to date and installs nothing.
        boolean upToDate = true;
        for ( Patch patch : PatchUtil.getInstallablePatches( PatchUtil.getPatchList( Configuration.getProperty( ConfigurationKeys.PATCHES_FOLDER ), product, null ) ) )
        {
            if ( !patch.isPortalPatch() )
            {
                pluginPatches.add( patch );
                // A single plugin patch that is not installed turns the flag false for good.
                upToDate &= PatchUtil.isPatchInstalled( patch, installedPatches );
            }
        }

        if ( upToDate )
        {
            _log.info( "The plugins are up to date." );
            return 0;
        }

        // Patches that are already installed are passed too, so the count logged below covers all
        // plugin patches, not just new ones.
        product.installPatches( pluginPatches.toArray( new Patch[pluginPatches.size()] ) );

        _log.info( "The plugins have been updated. " + pluginPatches.size() + " plugin patch(es) are installed." );

        return 0;
    }

    private static Logger _log = Logger.getLogger( UpdatePluginsAction.class );
}

package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Run by the patching agent while the server JVM starts: brings the installed patches in line with
 * the installable ones. The server status is not checked, as the server is the JVM that starts.
 */
public class AgentInstallAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        Product product = ProductUtil.getProduct();

        // Only installable patches count toward the comparison below.
        Patch[] patches = PatchUtil.getInstallablePatches( PatchUtil.getPatchList( Configuration.getProperty( ConfigurationKeys.PATCHES_FOLDER ), product, null ) );

        Set<String> patchIds = new HashSet<String>();
        for ( Patch patch : patches )
            patchIds.add( patch.getManifestId() );

        // Set comparison ignores order and duplicates. Any added or removed patch triggers an
        // install. Otherwise nothing is touched, even files changed by hand.
        if ( patchIds.equals( new HashSet<String>( Arrays.asList( product.getInstalledPatches() ) ) ) )
        {
            _log.info( "The installed patches are up to date." );
            return 0;
        }

        // The full installable set is passed, not only the patches that are missing.
        InstallAction.installPatches( product, patches );

        return 0;
    }

    private static Logger _log = Logger.getLogger( AgentInstallAction.class );
}

/*
 * Builds and logs an index from each issue that an available patch says it fixes to the patches
 * fixing it, each marked as installed or not. The patches come from the configured patches folder,
 * and the product's installed list decides each mark. The index is printed in key order, one line
 * per issue. When no patch lists any issue, a single message is logged instead. Both paths return
 * 0.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Prints the index of the issues that the available patches fix, with the patches that fix each.
 */
public class IndexInfoAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        Product product = ProductUtil.getProduct();
        Patch[] patches = PatchUtil.getAvailablePatches( Configuration.getProperty( ConfigurationKeys.PATCHES_FOLDER ), product );
        String[] installedPatches = product.getInstalledPatches();

        // A TreeMap keeps the issues in String order, so "ISSUE-1" is printed before "ISSUE-2".
        Map<String, List<String>> index = new TreeMap<String, List<String>>();
        for ( Patch patch : patches )
        {
            // The entry is built once per patch, so every issue that one patch lists gets the same
            // text, e.g. "hotfix-1 (installed)".
            String entry = patch.getManifestId() + ( PatchUtil.isPatchInstalled( patch, installedPatches ) ? " (installed)" : " (not installed)" );

            for ( String issue : patch.getFixedIssues() )
            {
                // The list is created the first time an issue appears, and later patches are
                // appended in the order getAvailablePatches returns them.
                if ( !index.containsKey( issue ) )
                    index.put( issue, new ArrayList<String>() );
                index.get( issue ).add( entry );
            }
        }

        if ( index.isEmpty() )
        {
            _log.info( "None of the available patches lists the issues it fixes." );
            return 0;
        }

        _log.info( "Fixed issues:" );
        for ( Map.Entry<String, List<String>> issue : index.entrySet() )
            _log.info( "  " + issue.getKey() + " :: " + StringUtil.merge( issue.getValue().toArray(), ", " ) );

        return 0;
    }

    private static Logger _log = Logger.getLogger( IndexInfoAction.class );
}

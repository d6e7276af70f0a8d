/*
 * Logs the tool version read by PatchUtil from a manifest attribute and always returns 0.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.util.PatchUtil;

import org.apache.log4j.Logger;

/**
 * This class displays the version of the patching tool.
 */
public class VersionAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        _log.info( "Patching-tool version: " + PatchUtil.getPatchingToolVersionManifestAttribute() );

        return 0;
    }

    private static Logger _log = Logger.getLogger( VersionAction.class );
}

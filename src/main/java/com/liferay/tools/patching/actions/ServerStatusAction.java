/*
 * Reports server state as an exit code using ServerStatusUtil. It returns 1 when no status script
 * is configured or the server is running, and 0 when the server is down.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.util.ServerStatusUtil;

import org.apache.log4j.Logger;

public class ServerStatusAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        if ( !ServerStatusUtil.isConfigured() )
        {
            _log.error( "Please set the server.status.script in the " + profile + ".properties file to make this function work." );
            return 1;
        }
        else
        {
            if ( ServerStatusUtil.isServerDown() )
            {
                _log.info( "Server is not running." );
                return 0;
            }
            else
            {
                // Nothing is logged here; the running state is shown only by the exit code.
                return 1;
            }
        }
    }

    private static Logger _log = Logger.getLogger( ServerStatusAction.class );
}

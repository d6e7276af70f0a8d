/*
 * Reverts installed patches after the same server-down check that install uses. When "--force" is
 * the first argument, a normal revert is attempted, any failure is logged and ignored, and
 * forcedRevert runs anyway. Otherwise only revertPatches runs, and its exceptions reach the
 * caller.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.ServerStatusUtil;

import org.apache.log4j.Logger;

/**
 * Revert action.
 */
public class RevertAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        if ( ServerStatusUtil.isConfigured() )
        {
            _log.info( "Checking server status." );
            if ( !ServerStatusUtil.isServerDown() )
            {
                _log.info( "Reverting is cancelled." );
                return 1;
            }
            _log.info( "Server is down, revert process continues." );
        }

        Product product = ProductUtil.getProduct();
        // Only the first argument is checked; any later arguments are ignored.
        if ( args.length >= 1 && "--force".equals( args[0] ) )
        {
            _log.info( "Overwriting portal files with the original ones." );
            try
            {
                product.revertPatches();
            }
            catch ( Exception e )
            {
                // The failure is logged at warn level and the stack trace only at debug, so the
                // forced path continues.
                _log.warn( "There was a problem during normal revert: " + e.getMessage() + "." );
                _log.warn( "Continuing with the forced rollback." );
                _log.debug( e );
            }

            product.forcedRevert();
        }
        else
            product.revertPatches();

        _log.info( "Revert has been executed successfully. There is no patch installed on the system." );

        return 0;
    }

    private static Logger _log = Logger.getLogger( RevertAction.class );
}

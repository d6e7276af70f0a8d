/*
 * Scans a directory tree for files that mark a portal installation and writes the found locations
 * into a properties profile. run takes the root directory (default "../") and the mode ("binary"
 * by default) from up to two arguments, then hands them to autoDiscovery. autoDiscovery seeds a
 * map from marker suffix to a list of found prefixes, and findPath and checkPath fill it by a
 * recursive walk. It then checks the counts and writes "<profile>.properties" only when that file
 * does not exist yet. The result is 0 on success and 1 on any failure, including when the
 * configuration can only be logged.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.configuration.ConfigurationConstants;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.filter.FindingPortalSegmentsFileNameFilter;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AutoDiscoveryAction implements PatchingAction
{
    public static final String PATCHING_DEFAULT_MODE = "binary";
    /**
     * Marker suffixes are matched against every visited path by checkPath; the part of the path
     * before the suffix is recorded as the location.
     */
    public static final String DEPENDENCIES_INCLUDED_FILE = "portal-service.jar";
    public static final String SOURCE_INCLUDED_FILE = "portal-impl/src/com/liferay/portal/util/PortalImpl.java";

    @Override
    public int run(String profile, String[] args) throws Exception
    {
        String path = "../";
        String mode = PATCHING_DEFAULT_MODE;

        // More than two arguments match no case, so the defaults "../" and "binary" stay in force.
        switch ( args.length )
        {
            case 0:
            {
                _log.info( "Directory is not set in command line, using " + path );
                break;
            }
            case 1:
            {
                path = args[0];
                break;
            }
            case 2:
            {
                path = args[0];
                mode = args[1];
                break;
            }
        }

        return autoDiscovery( path, mode, profile );
    }

    private static int autoDiscovery( String path, String mode, String profileName ) throws Exception
    {
        File directory = new File( path );
        if ( !directory.exists() )
        {
            _log.warn( "The selected directory doesn't exist: " + path );
            return 1;
        }

        _log.info( "Auto discovery looks for portal segments. The selected directory is \"" + path + "\"." );

        // configurationOk means enough markers were found; writeConfiguration is cleared when the
        // result is ambiguous; writeSucceeded becomes true only after the bytes reach the file.
        StringBuffer configuration = new StringBuffer();
        boolean configurationOk = false;
        boolean writeConfiguration = true;
        boolean writeSucceeded = false;

        String propertiesFile = profileName + ".properties";

        Map<String, List<String>> includedFilesPaths = new HashMap<>();

        // Only keys present in the map are matched during the walk, so the mode decides what is
        // searched for: two suffixes in binary mode, one in source mode.
        if ( mode.equals( PATCHING_DEFAULT_MODE ) )
        {
            includedFilesPaths.put( PatcherConstants.PORTAL_LIB_PATH, new ArrayList<String>() );
            includedFilesPaths.put( DEPENDENCIES_INCLUDED_FILE, new ArrayList<String>() );
        }
        else if ( mode.equals( "source" ) )
        {
            includedFilesPaths.put( SOURCE_INCLUDED_FILE, new ArrayList<String>() );
        }
        else
        {
            _log.warn( "You can choose 'binary' or 'source' mode only." );
            return 1;
        }

        try
        {
            // Fills each list in place; any exception from the walk ends the action with 1.
            findPath( path, includedFilesPaths );
        }
        catch ( Exception e )
        {
            _log.error( "Problem finding paths: " + PatcherConstants.PORTAL_LIB_PATH + " :: " + DEPENDENCIES_INCLUDED_FILE + " :: " + SOURCE_INCLUDED_FILE, e );
            return 1;
        }

        if ( mode.equals( PATCHING_DEFAULT_MODE ) )
        {
            // An empty list means the suffix was never found under the root, so binary mode cannot
            // proceed.
            if ( includedFilesPaths.get( PatcherConstants.PORTAL_LIB_PATH ).size() <= 0 )
            {
                _log.warn( "The " + PatcherConstants.PORTAL_LIB_PATH + " has not been detected in the given directory tree." );
                return 1;
            }
            else
            {
                _log.debug( "The " + PatcherConstants.PORTAL_LIB_PATH + " has been detected for patching." );
            }

            if ( includedFilesPaths.get( DEPENDENCIES_INCLUDED_FILE ).size() <= 0 )
            {
                _log.warn( "The " + DEPENDENCIES_INCLUDED_FILE + " has not been detected in the given directory tree." );
                return 1;
            }
            else
            {
                _log.debug( "The " + DEPENDENCIES_INCLUDED_FILE + " has been detected for patching." );
            }

            configuration.append( "patching.mode=" + PATCHING_DEFAULT_MODE + StringPool.LINE_SEPARATOR );

            // Every found location becomes its own line. For example, two library folders give two
            // war.path lines, and the ambiguity check below then blocks the write.
            List<String> explodedWars = includedFilesPaths.get( PatcherConstants.PORTAL_LIB_PATH );
            configuration.append( "jdk.version=" + ConfigurationConstants.DEFAULT_JDK_VERSION + StringPool.LINE_SEPARATOR );

            for ( String explodedPath : explodedWars )
                configuration.append( "war.path=" + explodedPath + StringPool.LINE_SEPARATOR );

            List<String> globalClasspaths = includedFilesPaths.get( DEPENDENCIES_INCLUDED_FILE );
            for ( String globalPath : globalClasspaths )
                configuration.append( "global.lib.path=" + globalPath + StringPool.LINE_SEPARATOR );

            // Empty lists returned earlier, so this branch is taken whenever execution gets here.
            if ( globalClasspaths.size() > 0 )
            {
                configurationOk = true;

                // More than one location for either key leaves the file unwritten; the lines are
                // still logged for manual editing, and the result is 1.
                if ( explodedWars.size() > 1 || globalClasspaths.size() > 1 )
                {
                    _log.info( "The system found more possible locations. Please include only one line per property in your configuration. If you need to patch more Liferay instances, please use profiles." );
                    writeConfiguration = false;
                }
            }
        }

        // In source mode the binary block was skipped, so configurationOk is still false here.
        if ( mode.equals( "source" ) && !configurationOk )
        {
            List<String> sourcePaths = includedFilesPaths.get( SOURCE_INCLUDED_FILE );

            // A null list is possible only if the map was not seeded with this key.
            if ( sourcePaths == null || sourcePaths.size() <= 0 )
            {
                _log.error( "The " + SOURCE_INCLUDED_FILE + " has not been detected in the given directory tree." );
                return 1;
            }
            else
            {
                _log.debug( "The " + SOURCE_INCLUDED_FILE + " has been detected for patching." );
            }

            // Exactly one source tree is required; two matches give 1 with no output.
            if ( sourcePaths.size() != 1 )
            {
                _log.error( "Multiple sources are found, please specify a path which contains only one source folder." );
                return 1;
            }

            configurationOk = true;
            writeConfiguration = true;

            configuration.append( "patching.mode=source" + StringPool.LINE_SEPARATOR );
            configuration.append( "source.path=" + sourcePaths.get( 0 ) + StringPool.LINE_SEPARATOR );
        }

        if ( configurationOk )
        {
            if ( writeConfiguration )
            {
                // A relative name, so the file is resolved against the current working directory.
                File output = new File( propertiesFile );

                // An existing profile is never overwritten. writeSucceeded stays false, so the
                // configuration is logged and 1 is returned.
                if ( !output.exists() )
                {
                    try
                    {
                        FileOutputStream fos = new FileOutputStream( output );
                        try
                        {
                            // getBytes encodes with the platform default charset.
                            fos.write( configuration.toString().getBytes() );
                        }
                        finally
                        {
                            fos.close();
                        }

                        writeSucceeded = true;

                        _log.info( "Configuration has been written into the " + propertiesFile );
                    }
                    catch ( Exception e )
                    {
                        _log.error( "Problem writing configuration to file: " + propertiesFile + ".", e );
                        return 1;
                    }
                }
            }

            // Reached both when writing was blocked as ambiguous and when the file already
            // existed.
            if ( !writeSucceeded )
            {
                _log.warn( "The configuration hasn't been saved. Please save this to the " + propertiesFile + " file:" );
                _log.warn( configuration );
                _log.warn( "The configuration hasn't been saved. Please save this to the " + propertiesFile + " file." );
                return 1;
            }
        }
        else
        {
            _log.error( "Auto discovery has not succeeded. Please specify a directory which contains Liferay binaries or sources." );
            return 1;
        }

        return 0;
    }

    /**
     * Plain string suffix test for each key; one path can be added to several lists. For example,
     * "../a/lib/portal-service.jar" records "../a/lib/" under the portal-service.jar key.
     */
    private static void checkPath( String filePath, Map<String, List<String>> matches ) throws IOException
    {
        for ( Map.Entry<String, List<String>> matchEntry : matches.entrySet() )
        {
            if ( filePath.endsWith( matchEntry.getKey() ) )
            {
                matchEntry.getValue().add( filePath.substring( 0, filePath.length() - matchEntry.getKey().length() ) );
            }
        }
    }

    /**
     * Depth first: each child that passes the filter is checked first, then walked if it is a
     * directory, so matches come out in listing order.
     */
    private static void findPath( String fileName, Map<String, List<String>> matches ) throws IOException
    {
        File file = new File( fileName );
        for ( String child : file.list( new FindingPortalSegmentsFileNameFilter() ) )
        {
            // The child name is joined onto the parent path, so recorded prefixes keep the root as
            // given, relative or absolute.
            String childFileName = StringUtil.concatPathSeparator( fileName ) + child;

            checkPath( childFileName, matches );

            File childFile = new File( childFileName );
            if ( childFile.isDirectory() )
                findPath( childFileName, matches );
        }
    }

    private static Logger _log = Logger.getLogger( AutoDiscoveryAction.class );
}

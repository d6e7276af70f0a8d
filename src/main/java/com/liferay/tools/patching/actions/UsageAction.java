/*
 * Prints the bundled classpath resource content/usage.txt to standard output line by line, then
 * returns 0.
 */
package com.liferay.tools.patching.actions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class UsageAction implements PatchingAction
{

    @Override
    public int run( String profile, String[] args ) throws Exception
    {
        // getResource returns null when the resource is absent, and the getContent call below then
        // throws.
        URL resource = getClass().getClassLoader().getResource( "content/usage.txt" );

        BufferedReader contentReader = null;
        try
        {
            // InputStreamReader decodes with the platform default charset; the finally block
            // closes the reader even if reading fails.
            contentReader = new BufferedReader( new InputStreamReader( ( InputStream ) resource.getContent() ) );
            String line = null;
            while ( ( line = contentReader.readLine() ) != null )
            {
                System.out.println( line );
            }
        }
        finally
        {
            if ( contentReader != null )
                contentReader.close();
        }
        return 0;
    }
}

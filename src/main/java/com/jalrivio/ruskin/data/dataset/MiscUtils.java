/*
 * Builds suggested file names from a serial number and a time stamp formatted by TimeUtils, with
 * an optional suffix from the download properties or a start-end range taken from a region.
 * getSuggestedRealtimeFile turns such a name into a path for a realtime RSK file that does not
 * exist yet, trying numbered variants before falling back to a temp file.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MiscUtils
{
    public static String getSuggestedFilename( String serialnumber )
    {
        return serialnumber + "_" + TimeUtils.formatInstantForFilename();
    }

    public static String getSuggestedFilename( String serialnumber, DownloadProperties properties )
    {
        // The properties object supplies the text appended after the time stamp.
        return serialnumber + "_" + TimeUtils.formatInstantForFilename() + properties.getSuggestedFilenameSuffix();
    }

    public static String getSuggestedFilename( String serialnumber, Region region )
    {
        // The name spans the region, formatting its start and its end separated by a hyphen.
        return serialnumber + "_" + TimeUtils.formatInstantForFilename( region.getStart() ) + "-" + TimeUtils.formatInstantForFilename( region.getEnd() );
    }

    public static Path getSuggestedRealtimeFile( String serial ) throws IOException
    {
        String suggestion = MiscUtils.getSuggestedFilename( serial );

        // The %s slot takes either nothing or a " (n)" counter, giving for serial S names like
        // S_<time>_realtime.rsk, then S_<time>_realtime (1).rsk.
        String pattern = suggestion + "_realtime%s." + RBRFileTypeID.RSK.getExtension();
        String saveLocation = RBRPreferences.getRealtimeDirectory();

        // use saved realtime directory if possible
        if( Paths.get( saveLocation ).toFile().isDirectory() == false )
        {
            // The user's home directory is used when the saved realtime directory is not an
            // existing directory.
            saveLocation = System.getProperty( "user.home" );
        }

        // no suffix (i.e. file not exists)
        Path saveName = Paths.get( saveLocation, String.format( pattern, "" ) ).toAbsolutePath().normalize();
        if( saveName.toFile().exists() == false )
        {
            return saveName;
        }

        // add a number and keep incrementing until it works
        for( int number = 1; number < 100000; number++ )
        {
            String suffix = String.format( " (%d)", number );
            saveName = Paths.get( saveLocation, String.format( pattern, suffix ) ).toAbsolutePath().normalize();

            // does not exist
            if( Files.exists( saveName ) == false )
            {
                return saveName;
            }
        }

        // fallback to just letting the system pick the temp directory
        return File.createTempFile( suggestion, "rsk" ).toPath();
    }
}

package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Provides methods that return a RskFile instance. The RskFile instance returned is of the correct type,
 * depending on the operation required and the file version
 */
public class RskFileOpener
{

    /**
     * Creates a new rsk file; versions earlier than 3.0.0 use the legacy dataset manager
     * @param datasourcePath
     * @return the new RskFile
     * */
    public static RskFile		openNew( String datasourcePath, DBType type, IDBVersion version, final int[] indexesOfRangingChannels )
    {
        RskFile	theFile;

        // Versions 3.0.0 and later go through RskFileManager; anything earlier falls to the legacy
        // SQLiteDatasetManager below, which also receives the ranging channel indexes.
        if ( !version.isEarlierThan(DBVersion.V_3_0_0) )
        {
            theFile = RskFileManager.create(datasourcePath);
            theFile.insertDBInfo(type.getName());
            // The Ruskin version is stored against dataset 1, so the new file must already treat 1
            // as its first dataset id.
            theFile.saveRuskinVersion(1, "2.21.0");
        }
        else
        {
            final Path					p = Path.of( datasourcePath );
            final RskFile	sqDatasetManager = SQLiteDatasetManager.openNewDatabaseForDownload( datasourcePath, p.getFileName().toString(), indexesOfRangingChannels );
            ((SQLiteDatasetManager) sqDatasetManager).updateDbInfo( type );

            theFile = sqDatasetManager;
        }

        return theFile;
    }

    /**
     * @param datasourcePath - path the rsk file with an inserted dbinfo object
     * @return a new SkinnyFile
     * @implNote - passive; Does not auto close out
     */
    public static SkinnyFile openSkinny( final String datasourcePath )
    {
        final DBInfo	dbInfo = SQLiteDatasetManager.peekDbInfo( datasourcePath );
        final IDBVersion version = dbInfo.getVersion();

        // Cervello files use the legacy skinny manager whatever their version
        return !version.isEarlierThan(DBVersion.V_3_0_0) &&  !dbInfo.getType().equals(DBType.CERVELLO) ? SkinnyRskFile.open(datasourcePath) : LegacySkinnyDatasetManager.open( datasourcePath, dbInfo );
    }

    /**
     * Creates a multi-schedule live rsk file
     *
     */
    public static RskFile createMultiScheduleLive(String filepath) throws IOException
        {
        try
        {
            RskFile db = RskFileManager.create( filepath );
            // A null from create is turned into the same IOException as a runtime failure, so
            // callers see one error type for both.
            if ( db == null )
            {
                throw new IOException( String.format( Messages.RskFileOpener_OPEN_LIVE_DATABASE_ERROR, filepath ) );
            }
            db.insertDBInfo(DBType.LIVE.name());
            return db;
        }
        catch ( RuntimeException  e )
        {
            throw new IOException( String.format( Messages.RskFileOpener_OPEN_LIVE_DATABASE_ERROR, filepath ), e );
        }

    }

    /**
     * Creates a single schedule rsk file
     * @param filepath -  path of the rsk file
     * @param indexesOfRangingChannels - channel indices for the data table
     * @return a new RskFile for a single schedule dataset
     * @throws IOException - when the single schedule rsk file can't be created
     * @implNote - passive; Does not auto close out
     */
    public static RskFile createSingleScheduleLive(final String filepath, final List<Integer> indexesOfRangingChannels) throws IOException
    {
        final Path					p = Path.of( filepath );
        // The boxed list is unboxed to an int array; a null element in the list throws a
        // NullPointerException here, before any file is opened.
        final RskFile	sqDatasetManager = SQLiteDatasetManager.openNewDatabaseForDownload( filepath, p.getFileName().toString(), indexesOfRangingChannels.stream().mapToInt(Integer::intValue).toArray());

        if ( sqDatasetManager == null )
            throw new IOException( String.format( Messages.RskFileOpener_OPEN_LIVE_DATABASE_ERROR, filepath ) );

        ((SQLiteDatasetManager) sqDatasetManager).updateDbInfo( DBType.LIVE );

        return sqDatasetManager;
    }
}

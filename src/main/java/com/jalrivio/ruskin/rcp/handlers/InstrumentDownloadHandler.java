package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Downloads every instrument selected in the navigator, choosing the download path by instrument
 * type. Only instruments that are neither ClientLoggerModel nor Gen4ClientModel need a save
 * location chosen here.
 */
public class InstrumentDownloadHandler extends AbstractHandler
{
    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();
        if( instruments.isEmpty() )
        {
            return null; // nothing to download here
        }

        // instruments that are neither gen1 nor gen4 need a save location
        List<IInstrument> legacyInstruments = instruments.stream()
                .filter( i -> !( i instanceof Gen4ClientModel || i instanceof ClientLoggerModel ) )
                .collect( Collectors.toList() );

        // Only the first legacy instrument is used, to suggest a file name when exactly one needs
        // saving.
        Optional<IInstrument> firstLegacy = legacyInstruments.stream().findFirst();
        // With two or more legacy instruments the user picks a folder and each gets its own file.
        // With one, the user picks a single file.
        boolean downloadToFolder = legacyInstruments.size() > 1;

        String path = null;
        if( firstLegacy.isPresent() )
        {
            if( downloadToFolder )
            {
                // several instruments: ask for a folder and remember it as the data store directory
                path = FileUtilities.getFolderNameDialogPrompt( RBRPreferences.getDataStoreDirectory() );
                // The folder choice is stored only when the dialog returned a path, so a cancel
                // leaves the preference unchanged.
                Optional.ofNullable( path ).ifPresent( RBRPreferences::setDataStoreDirectory );
            }
            else
            {
                path = getFilename( getSuggestedName( firstLegacy.get() ), RBRFileTypeID.RSK );
            }

            // A cancelled dialog aborts the whole batch, including gen1 and gen4 instruments that
            // needed no path.
            if( path == null )
            {
                return null; // user canceled
            }
        }

        // A failure on one instrument is reported and the loop moves on to the next one.
        for( IInstrument instrument : instruments )
        {
            try
            {
                if( instrument instanceof ClientLoggerModel )
                {
                    downloadGen1( instrument );
                }
                else if( instrument instanceof Gen4ClientModel )
                {
                    downloadGen4( ( Gen4ClientModel )instrument );
                }
                else
                {
                    downloadGen2( instrument, path, downloadToFolder );
                }
            }
            catch( RBRInstrumentException e )
            {
                UserNotification.error( Messages.L2ProcessDownload_ERROR_DIALOG_TITLE_DOWNLOAD_FAILED, e.getMessage() );
            }
        }

        return null;
    }

    /**
     * Starts a gen1 download into a fresh, empty dataset.
     */
    private void downloadGen1( IInstrument instrument ) throws RBRInstrumentException
    {
        instrument.startDownload( new RuskinDataset(), true, false, true );
    }

    /**
     * Starts an RSK download that opens the file when finished. In single-file mode path is the
     * full file name, so it is used both as the file path and as the file name.
     */
    private void downloadGen2( IInstrument instrument, String path, boolean downloadToFolder ) throws RBRInstrumentException
    {
        // dataset rsk
        DownloadProperties properties = new DownloadProperties();
        properties.setOpenFileWhenFinished( true );

        // in folder mode every instrument gets its own file name inside the chosen folder
        if( downloadToFolder )
        {
            String name = getSuggestedName( instrument ) + "." + RBRFileTypeID.RSK.getExtension();
            // For example, a suggested name "123456" joined to folder "/data" gives
            // "/data/123456.rsk" plus the extension of RBRFileTypeID.RSK.
            properties.setFilePath( Paths.get( path, name ).normalize().toString() );
            properties.setFileName( name );
        }
        else
        {
            properties.setFilePath( path );
            properties.setFileName( path );
        }

        instrument.startDownload( properties );
    }

    /**
     * Gen4 instruments fetch their latest dataset themselves and need no path.
     */
    private void downloadGen4( Gen4ClientModel instrument )
    {
        instrument.downloadLatestDataset();
    }

    private String getFilename( String suggestedName, RBRFileTypeID fileTypeID )
    {
        return FileUtilities.saveAsDialog( fileTypeID, suggestedName, RBRPreferences.getDataStoreDirectory() );
    }

    /**
     * The extension is stripped so that each caller can append its own.
     */
    private String getSuggestedName( IInstrument instrument )
    {
        return FileUtilities.stripExtension( FilenameUtils.getSuggestedFilename( instrument.getSerialID() ) );
    }
}

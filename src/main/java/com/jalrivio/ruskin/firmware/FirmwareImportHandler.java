package com.jalrivio.ruskin.firmware;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

/**
 * Handler that handles importing firmware files.
 */
public final class FirmwareImportHandler
{
    private FirmwareImportHandler()
    {
        // Do nothing.
    }

    /**
     * Imports a new firmware file located at the given path.  The file must exist and use the .rbrfw, .rbrfw4 or .bin file
     * extension. If a file with the same name already exists, it is updated.
     * 
     * @param firmwareFilePath path to the file being saved.
     * @throws FirmwareException Exception that can occur when trying to import the file.
     * @throws IOException If the firmware file cannot be read.
     */
    public static FirmwareMeta importFile(final String firmwareFilePath) throws FirmwareException, IOException
    {
        // A null path yields a null result instead of an exception, so callers must handle null.
        if (firmwareFilePath == null)
        {
            return null;
        }
        final String ext = FileUtilities.getFileExtension(firmwareFilePath);
        FirmwareMeta meta = null;
        // The extension picks the importer, and any other type fails with IllegalArgumentException
        // rather than returning null.
        switch (RBRFileTypeID.get(ext))
        {
            case RBRFW:
                meta = importRbrfw(firmwareFilePath);
                break;
            case BIN:
                meta = importBin(firmwareFilePath);
                break;
            case RBRFW4:
                // Unlike the other branches, this one only extracts the metadata and does not save
                // the file through FirmwareService here.
                meta = Rbrfw4Extractor.extract(firmwareFilePath);
                break;
                
            //$CASES-OMITTED$
            default:
                throw new IllegalArgumentException("Attempted to import unexpected file type: " + ext);
        }

        return meta;
    }

    private static String getFirmwareName(final String firmwareFilePath)
    {
        final File file = new File(firmwareFilePath);
        return file.getName();
    }

    /*
	 Imports a .bin file and creates a firmware with it.
     */
    private static FirmwareMeta importBin(String firmwareFilePath) throws FirmwareException, IOException
    {
        final File file = new File(firmwareFilePath);
        final String firmwareName = file.getName();
        // A .bin file carries no metadata, so the type, version and notes are all fixed values
        // rather than read from the file.
        final FirmwareType fwType = FirmwareType.SL4;
        final String feFwType = null;
        final FirmwareVersion version = FirmwareVersion.of("0.0.13");
        // The release date is the import day, not a date from the file, so importing the same file
        // again gives a different date.
        final LocalDate releaseDate = LocalDate.now();
        final String relaseNotes = "# Version 0.0.13 - ##/##/2025\n"
                + "Requires Ruskin 2.24.0\n\n"
                + "RBR SL4 Firmware Image\n\n** This template is fake metadata, to be added in future formats **\n\n"
                + "__New Features__\n\n__Bug Fixes__\n";
        FirmwareDescription metadata;
        // The parse error is wrapped in a new FirmwareException that keeps the message and cause.
        try
        {
        	// Fixed SL4 description
        	metadata = FirmwareDescriptionParser.parse("{\"content\":{\"criticalversion\":\"0.0.13\",\"releasedate\":\"04/07/2025\",\"fwtype\":130,\"version\":\"0.0.13\"},\"targets\":[{\"pcbs\":[\"L\"],\"fwtypes\":[130],\"fefwtypes\":[],\"fehw\":[],\"serialnumbers\":[]}],\"firmwareranges\":[]}");
		}
        catch (FirmwareException e)
        {
        	throw new FirmwareException(e.getMessage(), e);
        }

        FirmwareMeta meta = new FirmwareMeta(firmwareName, fwType, feFwType, version, releaseDate, relaseNotes, metadata);

        // ISO_8859_1 maps each byte to exactly one char, so binary content survives the round trip
        // through a String unchanged.
        final String raw = new String(Files.readAllBytes(Path.of(file.getAbsolutePath())), StandardCharsets.ISO_8859_1);
       
        FirmwareImportHandler.importFirmware(firmwareName, meta, raw);

        return meta;
    }

    /* 
	 Saves or updates a firmware image read from an .rbrfw file
    */ 
    private static void importFirmware(String name, FirmwareImage firmware) throws FirmwareException
    {
        // The name decides between update and save, so two different files with the same file name
        // replace each other.
        if (FirmwareService.firmwareExists(name))
        {
            FirmwareService.updateFirmware(name, firmware);
        }
        else
        {
            FirmwareService.saveFirmware(name, firmware);
        }
    }

    /*
	 Saves or updates a firmware from its metadata and raw content (used for .bin files)
     */
    private static void importFirmware(String name, FirmwareMeta meta, String raw) throws FirmwareException
    {

        // The check and the write are two separate calls, so the outcome depends on nothing else
        // saving the same name in between.
        if (FirmwareService.firmwareExists(name))
        {
            FirmwareService.updateFirmware(meta, raw);
        }
        else
        {
            FirmwareService.saveFirmware(meta, raw);
        }
    }

    private static FirmwareMeta importRbrfw(String firmwareFilePath) throws FirmwareException
    {
        if (firmwareFilePath == null)
        {
            return null;
        }

        // The result is used without a null check, so this relies on the service throwing rather
        // than returning null for an unreadable file.
        final FirmwareImage image = FirmwareService.getFirmwareImageFromPath(firmwareFilePath);
        final String firmwareName = getFirmwareName(firmwareFilePath);
        // An image without a description is rejected before anything is saved, so an incompatible
        // file never reaches the store.
        if (image.getDescription() == null)
        {
            throw new FirmwareException(String.format(Messages.FirmwareUpdateDialog_ERROR_MESSAGE_FW_IMAGE_INCOMPATIBLE, firmwareName));
        }

        importFirmware(firmwareName, image);

        // The meta is read back from the service after saving, so it reflects what was stored
        // rather than the parsed image.
        return FirmwareService.getFirmwareMetaByName(firmwareName);
    }
}

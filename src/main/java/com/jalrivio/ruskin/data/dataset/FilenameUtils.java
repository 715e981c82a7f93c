package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Static helpers for building, parsing and de-duplicating data file and dataset names.
 */
public class FilenameUtils
{
    private FilenameUtils()
    {}

    /**
     * Given a file path, if the parent directory of the file path does not exist,
     * all the necessary folder structure for the path to exist, will be created.
     *
     * @param filePath the full file path
     */
    public static void createParentDirectories(String filePath) throws IOException
    {
        Path parent = Paths.get(filePath).getParent();
        if (parent != null)
        {
            Files.createDirectories(parent);
        }
    }

    /**
     * Gets the full parent directory from the supplied path, or an empty string if null.
     *
     * @param path the path to scan
     * @return the containing directory
     */
    public static String getDirectoryFromPath(String path)
    {
        // Path.of never returns null, so the Optional only guards the parent; a bare file name
        // yields "".
        return Optional.ofNullable(Path.of(path)).map(Path::getParent).map(Path::toString).orElse("");
    }

    /**
     * Gets the file name from the supplied path, or an empty string if null.
     *
     * @param path the path to scan
     * @return the file name
     */
    public static String getFileNameFromPath(String path)
    {
        // For a root-only path getFileName is null, so "" is returned.
        return Optional.ofNullable(Path.of(path)).map(Path::getFileName).map(Path::toString).orElse("");
    }

    public static String getFilename(String serialId, long timestampInMillis)
    {
        return String.format("%s_%s", serialId, TimeUtils.formatInstantForFilename(timestampInMillis));
    }

    /**
     * Returns the suggested name for an auto-saved data file for the given dataset label.
     *
     * @param datasetLabel the dataset label
     * @return the suggested AUTO file name
     */
    public static String getSuggestedAutoFilename(String datasetLabel)
    {
        // Example: label "cast1" gives "AUTO_cast1." followed by the RSK extension.
        return String.format("AUTO_%s.", datasetLabel) + RBRFileTypeID.RSK.getExtension();
    }

    public static String getSuggestedAutoFilename(String serialId, String dateTime)
    {
        return String.format("AUTO_%s_%s.", serialId, dateTime) + RBRFileTypeID.RSK.getExtension();
    }

    /**
     * Return a suggested filename, using the current time for {@parameter serialnumber}, using the
     * serialnumber of the supplied instrument.
     *
     * @param serialnumber the serial number of the instrument
     * @return the suggested filename
     */
    public static String getSuggestedFilename(String serialnumber)
    {
        return serialnumber + "_" + TimeUtils.formatInstantForFilename();
    }

    /**
     * Return a suggested filename, using the current time for {@parameter serialnumber}, using the
     * serialnumber of the supplied instrument. This version will apply the additional suffix as part of the call.
     *
     * @param serialnumber the serial number of the instrument
     * @param properties   the a {@link DownloadProperties}
     * @return the suggested filename
     */
    public static String getSuggestedFilename(String serialnumber, DownloadProperties properties)
    {
        return serialnumber + "_" + TimeUtils.formatInstantForFilename() + properties.getSuggestedFilenameSuffix();
    }

    /**
     * Return a suggested filename for multiple cast download.
     *
     * @param serialnumber serial number of the instrument
     * @param region       the logger memory region
     * @return filename
     */
    public static String getSuggestedFilename(String serialnumber, Region region)
    {
        return serialnumber + "_" + TimeUtils.formatInstantForFilename(region.getStart()) + "-" + TimeUtils.formatInstantForFilename(region.getEnd());
    }

    /**
     * @param serialnumber serial number of the instrument
     * @param startTime    the log start time
     * @param startOffset  the log start offset time
     * @return filename
     */
    public static String getSuggestedFilenameForStartTime(String serialnumber, long startTime, double startOffset)
    {
        return serialnumber + "_" + TimeUtils.formatInstantForFilename(startTime, startOffset);
    }

    /**
     * Gets the Instant for a file in the valid Auto cast file format.
     *
     * @param datasetName The autosave file name
     * @return The Instant (epoch milliseconds.) A return of -1 indicates an invalid file name.
     */
    public static long getInstantFromDatasetFileName(String datasetName)
    {
        // The last extension is dropped first, so "AUTO_20230101_1200.rsk" splits into "AUTO",
        // "20230101" and "1200".
        final String root = datasetName.replaceFirst("[.][^./]+$", "");
        final String[] sections = root.split("_");
        // The second and third sections must both be whole numbers; other names return -1.
        if (sections.length >= 3 && StringUtilities.isLongValue(sections[1]) && StringUtilities.isLongValue(sections[2]))
        {
            // "00" is added for seconds, since the name only carries time down to the minute.
            return TimeUtils.parseInstantFromFileDescription(sections[1] + sections[2] + SECONDS);
        }
        else
        {
            return -1L;
        }
    }

    private static final String SECONDS = "00";

    /**
     * Returns the suggested file path, considering the current date.
     *
     * @return the suggested file path
     */
    public static Path getSuggestedRealtimeFile(String serial) throws IOException
    {
        String suggestion = getSuggestedFilename(serial);
        String baseName = suggestion + "_realtime." + RBRFileTypeID.RSK.getExtension();
        String saveLocation = RBRPreferences.getRealtimeDirectory();
        // Falls back to the user's home directory when the realtime folder preference does not
        // name an existing directory.
        if (!Paths.get(saveLocation).toFile().isDirectory())
        {
            saveLocation = System.getProperty("user.home");
        }
        return getFirstUniqueFilename(saveLocation, baseName);
    }

    /**
     * This method takes a full file path, and returns a unique version so
     * that the path does not clash with an existing file. It extracts the directory
     * and filename parts and uses getFirstUniqueFilename to retrieve a unique file path.
     * <p>
     * For example: the file path 'C:/Users/user/Documents/rbr_logger_42.csv' would be incremented
     * 'rbr_logger_42(x).csv' where x is the lowest possible positive integer that will
     * generate a unique name in the given directory.
     *
     * @param fullFilePath the full file path to start name incrementing from
     * @return the unique filename
     */
    public static Path getFirstUniqueFilename(String fullFilePath)
    {
        return getFirstUniqueFilename(getDirectoryFromPath(fullFilePath), getFileNameFromPath(fullFilePath));
    }

    /**
     * Returns the first available/unique file path in the given directory.
     * For example: the first call to getFirstUniqueFileName("/", "mydatafile.csv") will return
     * "/mydatafile.csv" but if that file exists, it returns the first non-existent path
     * of the format "/mydatafile(x).csv" where x is the first positive integer not clashing with
     * an existing filename. If the name already ends in an index, counting continues after it.
     *
     * @param directory Directory path.
     * @param fileName  filename: the basename + optional extension - not null or empty.
     * @return the unique file path, or the bare file name if no free index was found.
     */
    public static Path getFirstUniqueFilename(String directory, String fileName)
    {
        // An empty directory is refused, so a name without a parent from getDirectoryFromPath
        // cannot be used here.
        if (directory == null || directory.isEmpty())
        {
            throw new IllegalArgumentException("directory cannot be null or empty");
        }

        if (fileName == null || fileName.isEmpty())
        {
            throw new IllegalArgumentException("fileName cannot be null or empty");
        }

        Path dirPath = Paths.get(directory).toAbsolutePath().normalize();
        Path candidate = dirPath.resolve(fileName);

        // The unchanged name is returned when nothing exists at that path yet.
        if (!Files.exists(candidate))
        {
            return candidate;
        }

        String baseFileName = FileUtilities.stripExtension(fileName);
        final String extension = FileUtilities.getFileExtension(fileName);

        int startIndex = 1; //assume default value
        int existingIndex = extractIndex(baseFileName);

        // Example: "data(3).csv" restarts numbering at 4 with the base "data".
        if (existingIndex > 0)
        {
            // strip the existing index, using the last '('
            String basenameWithoutIndex = baseFileName.substring(0, baseFileName.lastIndexOf('('));
            baseFileName = basenameWithoutIndex;
            startIndex = existingIndex + 1; //get the next unique index
        }

        // Searches at most up to index 99999; Files.exists is checked one at a time, so another
        // writer can still take the name between the check and its use.
        for (int i = startIndex; i < 100_000; ++i)
        {
            // include the extension only if not empty
            final String filename = ( !extension.equals("") )
                    ? String.format("%s(%d).%s", baseFileName, i, extension)
                    : String.format("%s(%d)", baseFileName, i);

            Path numberedPath = Paths.get(directory, filename).toAbsolutePath().normalize();

            if (!Files.exists(numberedPath))
            {
                return numberedPath;
            }
        }

        // This fallback is relative and not unique, so callers may still hit an existing file.
        return Path.of(fileName); // fallback to the bare file name
    }

    /**
     * Return the iteration of a filepath, this will be 0 for filepaths which do not end in an iteration
     * and 1-n for filepaths that do.
     *
     * @param filePath the filepath to examine.
     * @return the iteration value.
     */
    private static int getIteration(String filePath)
    {
        // Returns 0 unless the path ends with ")" and the text inside the last brackets is an
        // integer.
        if (!filePath.endsWith(")"))
        {
            return 0;
        }

        String iteration = filePath.substring(filePath.lastIndexOf("(") + 1, filePath.lastIndexOf(")"));
        try
        {
            return Integer.parseInt(iteration);
        }
        catch (NumberFormatException nfe)
        {
            return 0; // has a non-integer iteration
        }
    }

    /**
     * Return the filepath to a form that will be common across all instances
     * of the filename.
     *
     * @param filePath the filepath to examine.
     * @return returns the base filepath
     */
    private static String stripFileIteration(String filePath)
    {
        // Cuts at the last "(", so "a(b)(2)" becomes "a(b)".
        if (!filePath.endsWith(")"))
        {
            return filePath;
        }

        return filePath.substring(0, filePath.lastIndexOf("("));
    }

    /**
     * Returns the portion before the iteration value.
     *
     * @param datasetName The dataset name
     * @return The new name.
     */
    private static String stripDatasetIteration(String datasetName)
    {
        // Removes only a trailing "_" followed by one or two digits, so "cast_123" is left
        // unchanged.
        return datasetName.replaceFirst("_(\\d{1,2})$", "");
    }

    /**
     * @param datasetName the desired dataset name.
     * @return The dataset name, appended with an iteration value if present.
     */
    public static String getNextAvailableDatasetName(String datasetName, List<String> existingDatasetNames)
    {
        // Tries "_1", "_2" and so on until a name is unused; with an empty list the name comes
        // back unchanged.
        int iteration = 1;

        while (existingDatasetNames.contains(datasetName))
        {
            datasetName = String.format("%s_%d", stripDatasetIteration(datasetName), iteration);
            iteration++;
        }

        return datasetName;
    }

    public static String getSuggestedRSKFilenameFromBinFile(RSKDataset dataset)
    {
        // Cuts at the last case-insensitive match of the BIN extension, so the dot before it is
        // kept and the RSK extension follows it. A name without that extension gives an index of
        // -1 and substring throws.
        return dataset.getFilename().substring(0, dataset.getFilename().toLowerCase(Locale.ROOT).lastIndexOf(RBRFileTypeID.BIN.getExtension().toLowerCase(Locale.ROOT))) + RBRFileTypeID.RSK.getExtension();
    }

    public static Path getSuggestedRSKFilePathFromBinFile(RSKDataset dataset)
    {
        final String fileName = getSuggestedRSKFilenameFromBinFile(dataset);
        final String location = getDirectoryFromPath(dataset.getFileFullPath());

        return getFirstUniqueFilename(location, fileName);
    }

    /**
     * Returns 0 when there is no "(...)" pair or its text is not an integer; a negative number
     * inside is returned as is, and the caller ignores it.
     */
    private static int extractIndex(String baseFileName)
    {
        int start = baseFileName.lastIndexOf('(');
        int end = baseFileName.lastIndexOf(')');
        if( 0 <= start && end > start)
        {
            String inside = baseFileName.substring(start+1, end);
            try
            {
                return Integer.parseInt(inside);
            }
            catch(NumberFormatException nfe)
            {
                return 0;
            }
        }
        return 0;
    }
}

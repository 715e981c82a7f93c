package com.jalrivio.ruskin.common.events.handlers;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.ui.widgets.RuskinClipboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Abstract listener to capture calibration information on the clipboard and
 * parse it. To make the listener specific, {@link #parse(String)} must be
 * implemented to parse the clipboard to a number format and
 * {@link #update()} must be implemented to transcribe the
 * parsed numbers into the module set being edited.
 *
 */
public abstract class PasteCalibrationListener extends SelectionAdapter
{
    /**
     * Parse errors are logged here and also reported to the user.
     */
    private static final Logger LOG = Logger.getLogger(PasteCalibrationListener.class);
    /**
     * Used as the delimiter when none of the known ones appears on the first line.
     */
    protected static final Character EMPTY_CHARACTER = (char)0x00;
    /**
     * Order sets priority: a tab wins over a comma, and a space is chosen only when no other
     * delimiter appears.
     */
    private static final Character DELIMITERS[] = new Character[]{'\t', ',', ';', '|', ' '};
    /**
     * Set on every paste from the first line of the clipboard; empty until then.
     */
    private String delimiter = "";

    @Override
    public void widgetSelected(SelectionEvent ev)
    {
        // Parse must finish before update, so update only sees fully parsed numbers; either
        // failing shows one notice.
        try
        {
            parse(getContents());
            update();
        }
        catch (IOException | NumberFormatException e)
        {
            LOG.error(e);
            UserNotification.info("Pasting issue", String.format("%s%n%n " +
                    "There was an issue with the formatting of the copied text. Please copy & paste again.", e.getMessage()));
        }
    }

    /**
     * Reads the clipboard information. Requires that the clipboard
     * was not empty. Also determines the delimiter character contained.
     *
     * @return the clipboard contents or throws an exception if empty.
     * @throws IOException thrown if the clipboard is empty.
     */
    protected String getContents() throws IOException
    {
        String contents = RuskinClipboard.getContents();

        // A null or empty clipboard becomes an IOException, which the caller reports to the user.
        if (contents != null && !contents.isEmpty())
        {
            // The delimiter is recomputed before parsing so getKey and getValue use this paste's
            // format.
            setDelimiter(contents);
            return contents;
        }
        else
        {
            throw new IOException("Clipboard was empty.");
        }
    }

    /**
     * Gets the delimiter as determined from studying the first line of the
     * clipboard data.
     *
     * @return the delimiter as a string.
     */
    public String getDelimiter()
    {
        return delimiter;
    }

    /**
     * Looks at a key-value pair and returns the key. The key is the string
     * before the delimiter and the value is the string after the delimiter.
     *
     * @param keyValuePair the key-value pair string.
     * @return the key contained in the key-value pair.
     */
    public String getKey(String keyValuePair)
    {
        // Lines without the delimiter give an empty key; so does a line that starts with the
        // delimiter.
        if (keyValuePair != null && !keyValuePair.isEmpty() && keyValuePair.contains(delimiter))
        {
            // The delimiter is quoted because characters like the pipe are regex operators.
            String[] subString = keyValuePair.split(Pattern.quote(delimiter));
            return (subString.length > 0) ? subString[0] : "";
        }
        return "";
    }

    /**
     * Looks at a key-value pair and returns the value. The key is the string
     * before the delimiter and the value is the string after the delimiter.
     *
     * @param keyValuePair the key-value pair string.
     * @return the value contained in the key-value pair.
     */
    public String getValue(String keyValuePair)
    {
        // Only the second field is returned; for "a,1,2" the value is "1" and the rest is dropped.
        if (keyValuePair != null && !keyValuePair.isEmpty() && keyValuePair.contains(delimiter))
        {
            String[] subString = keyValuePair.split(Pattern.quote(delimiter));
            return (subString.length > 1) ? subString[1] : "";
        }
        return "";
    }

    /**
     * Checks to see if the key-value pair is a standard core coefficient in
     * the calibration set.
     *
     * @param keyValuePair the pasted key-value pair string.
     * @return <code>true</code> if the coefficient is a core value and
     * <code>false</code> if it is not.
     */
    public boolean isCoreCoefficient(String keyValuePair)
    {
        return isGroup(keyValuePair, CoefficientGroup.CORE);
    }

    /**
     * Checks to see if the key-value pair is a correction coefficient
     * in the calibration set.
     *
     * @param keyValuePair the pasted key-value pair string.
     * @return <code>true</code> if the coefficient is a correction value and
     * <code>false</code> if it is not.
     */
    public boolean isCorrectionCoefficient(String keyValuePair)
    {
        return (isGroup(keyValuePair, CoefficientGroup.CORRECTION));
    }

    /**
     * Check to see if the key-value pair is a dependent channel coefficient in
     * the calibration set.
     *
     * @param keyValuePair the pasted key-value pair string.
     * @return <code>true</code> if the coefficient is for a dependent channel
     * and <code>false</code> if it is not.
     */
    public boolean isDependentChannelCoefficient(String keyValuePair)
    {
        return (isGroup(keyValuePair, CoefficientGroup.DEPENDENT_CHANNEL));
    }

    /**
     * Looks at the text on the clipboard and assesses whether its key
     * identifies with the coefficient group supplied as a parameter.
     *
     * @param text the key-value pair on the clipboard.
     * @param group the coefficient group that the key must correspond to.
     * @return <code>true</code> if the key matches the supplied group and
     * <code>false</code> otherwise.
     */
    private boolean isGroup(String text, CoefficientGroup group)
    {
        // Keys with no known prefix count as belonging to no group.
        return CoefficientNaming.groupForPrefix(getKey(text)).map(cg -> cg == group).orElse(false);
    }

    /**
     * Scans the initial line of the clipboard data and determines the delimiter
     * to use when parsing each line. This assumes that the delimiter will not
     * change mid-stream.
     *
     * @param text the clipboard contents.
     * @throws IOException should the contents string be empty.
     */
    private void setDelimiter(String text) throws IOException
    {
        try (StringReader stringReader = new StringReader(text);
             BufferedReader buffer = new BufferedReader(stringReader))
        {
            // Only the first line is checked; later lines must use the same delimiter.
            String line = buffer.readLine();

            if (line == null)
            {
                throw new IOException("Contents was empty");
            }

            // search through the line text for the first occurring delimiter.
            delimiter = Arrays.stream(DELIMITERS).
                    filter(c -> line.indexOf(c) != -1).
                    findFirst().orElse(EMPTY_CHARACTER).
                    toString();
        }
    }

    /**
     * Parses the data in the string to get the required coefficients in the
     * correct format.
     *
     * @param text the clipboard contents to be parsed.
     * @throws NumberFormatException should the key-value data format not parse.
     */
    public abstract void parse(String text) throws NumberFormatException;

    /**
     * Updates the calibration suite with the parsed coefficient data.
     */
    public abstract void update();
}

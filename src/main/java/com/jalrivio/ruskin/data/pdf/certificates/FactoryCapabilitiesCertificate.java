/*
 * Builds a PDF certificate that lists a device's factory-configured capabilities, taken from a
 * FactoryDescription. The create(filePath, description) overload opens the output file and calls
 * create(description) to add the content. It then calls renderContent and write.
 * create(description) adds, in order, a footer, logo, title, identity line, a capability text
 * block from getLoggerCapabilities, an optional ranging table from createRangingTable, and an
 * operator signature line. testBit decodes the RS command mask bits for the capability text.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.FactoryDescription;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.PdfUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * A certificate document that communicates the capabilities of a Factory.
 */
public class FactoryCapabilitiesCertificate extends PdfDocument {

    /** Logger. */
    private static final Logger LOG = Logger.getLogger(FactoryCapabilitiesCertificate.class);

    /** Title String. */
    private static final String TITLE = "Capabilities Shipping Certificate";

    /** Spacer String */
    private static final String SPACER = "               ";

    /** Channel String. */
    private static final String CHANNEL_TITLE = "Channel";

    /** Type String. */
    private static final String TYPE_TITLE = "Type";

    /** Mode String. */
    private static final String MODE_TITLE = "Mode";

    /** Gain String. */
    private static final String GAIN_TITLE = "Gain";

    /**
     * Return the value of a bit at a specific bit position of a 32-bit integer
     */
    public static boolean testBit(int n, int pos){

        // Builds a single-bit mask and reports whether that bit is set in n, e.g. n = 0x05, pos =
        // 2 gives mask 4 and 5 & 4 = 4, so true, while pos = 1 gives mask 2 and 5 & 2 = 0, so
        // false. Java uses only the low five bits of the shift count, so pos 32 acts as pos 0, and
        // pos 31 gives a negative mask that the equality test still handles.
        int mask = 1 << pos;

        if ((n & mask) == mask) {
            return true;
        }
        return false;

    }

    /**
     * Constructor.
     */
    public FactoryCapabilitiesCertificate() {

        // The page size is read from runtime options once, at construction, so changing that
        // option later does not affect an existing certificate.
        super(RuntimeOptions.getFacilityDocumentSize(), 10, 10, 10, 10);
    }

    /**
     * Manufacture the certificate document.
     *
     * @throws IOException
     */
    public void create(FactoryDescription description) throws IOException {

        // Footer
        setFooter(PdfUtils.getStandardFooter());

        // Logo
        add(getFacilityLogo());

        // Title
        PdfParagraph title = new PdfParagraph(TITLE, HELVETICA_20_BOLD, 1, 5);
        // Only the title gets an absolute position; the remaining content is added without
        // positions, in the order of these add calls.
        title.setAbsolutePosition(10, 760);
        add(title);

        // Model, firmware version and serial number are separated by spaces, followed by the
        // software version in parentheses; a null object part appears as the text "null".
        String loggerInfo = description.getModel() + " " + description.getFirmwareVersion() + " " + description.getSerialNumber() + " (Ruskin " + description.getRuskinVersion() + ")";
        PdfParagraph loggerInfoParagraph = new PdfParagraph(loggerInfo, HELVETICA_12_BOLD, 1, 20);
        add(loggerInfoParagraph);

        // Logger Capabilities
        String capabilities = getLoggerCapabilities(description);

        // A single paragraph carries all capability lines; the CRLF breaks inside the string, not
        // separate paragraphs, split it into lines.
        PdfParagraph loggerCapsParagraph = new PdfParagraph(capabilities, HELVETICA_12_NORMAL);
        loggerCapsParagraph.setAlignment(0);
        loggerCapsParagraph.setIndentationLeft(10);
        loggerCapsParagraph.setSpacingAfter(10);
        add(loggerCapsParagraph);

        // optional table of rangeing channels
        if(description.getRangeChannelDetails().length>0)
            add(createRangingTable(description));

        // Operator signature line
        String operator = "Operator: _________________________________________" + TimeUtils.formatInstantForSignature(System.currentTimeMillis()) + "\r\n" + description.getOperator();
        // The first line holds the blank signature rule and the current time, and the operator
        // name goes on a second line after the CRLF; the time is taken while the content is built.
        PdfParagraph operatorParagraph = new PdfParagraph(operator, HELVETICA_12_BOLD);
        operatorParagraph.setAlignment(1);
        operatorParagraph.setSpacingBefore(10);
        operatorParagraph.setSpacingAfter(10);
        add(operatorParagraph);
    }

    /**
     * Convenience method to combine/perform multiple tasks in the create method.
     *
     * @param description
     * The loggers description
     *
     * @return true, if creation was successful
     */
    public boolean create(String filePath, FactoryDescription description) {

        // Opening the stream creates or truncates the file before any content is built, so a later
        // failure can leave an empty or partial file; try-with-resources closes the stream on
        // success and on failure.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            // Content is added first, then rendered and written to the open stream; only
            // IOException is caught here, so any other exception thrown while building reaches the
            // caller.
            create(description);
            renderContent();
            write(fos);
            return true;
        } catch (IOException ioe) {
            // Only the exception message is logged, and the caller learns of the failure only
            // through the false result.
            LOG.error(ioe.getMessage());
        }
        return false;
    }

    /**
     * Creates the table details
     *
     * @param description
     * The loggers description
     *
     * @return a PDF Table containing all the ranging details.
     */
    private PdfTable createRangingTable(FactoryDescription description) {


        // The header cells are added in the same order the data rows fill their columns: channel,
        // type, mode, gain.
        PdfParagraph tableHeading1 = new PdfParagraph(CHANNEL_TITLE, HELVETICA_12_BOLD);
        PdfParagraph tableHeading2 = new PdfParagraph(TYPE_TITLE, HELVETICA_12_BOLD);
        PdfParagraph tableHeading3 = new PdfParagraph(MODE_TITLE, HELVETICA_12_BOLD);
        PdfParagraph tableHeading4 = new PdfParagraph(GAIN_TITLE, HELVETICA_12_BOLD);


        // Widths are relative, so the type column gets 3/9 of the table width and each other
        // column gets 2/9; the table spans 65 percent of the available width.
        float[] colsWidth = {2.0f, 3.0f, 2.0f, 2.0f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(65);
        table.addCell(PdfTableCell.getLeftMiddleCell(tableHeading1, 2.0f));
        table.addCell(PdfTableCell.getLeftMiddleCell(tableHeading2, 2.0f));
        table.addCell(PdfTableCell.getLeftMiddleCell(tableHeading3, 2.0f));
        table.addCell(PdfTableCell.getLeftMiddleCell(tableHeading4, 2.0f));

        Object[] details;
        String loggerCaps = null;

        // Each entry must be an Object[] of at least four elements: [0] the channel, shown through
        // toString, [1] type and [2] mode as Strings, and [3] a nested Object[] for the gain.
        // Another shape throws ClassCastException or ArrayIndexOutOfBoundsException. Each entry
        // adds exactly four cells, which makes one full row.
        for (Object range : description.getRangeChannelDetails()) {

            details = (Object[]) range;
            loggerCaps = details[0].toString();

            // Unlike the other data cells, the channel cell is borderless with zero padding and
            // its own alignment settings instead of the left-middle helper.
            PdfTableCell cell = new PdfTableCell(new PdfParagraph(loggerCaps, HELVETICA_10_NORMAL), Border.NONE);
            cell.setPadding(0);
            cell.setHorizontalAlignment(1);
            cell.setVerticalAlignment(1);
            table.addCell(cell);

            table.addCell(PdfTableCell.getLeftMiddleCell(new PdfParagraph(((String) details[1]), HELVETICA_10_NORMAL), 2.0f));
            table.addCell(PdfTableCell.getLeftMiddleCell(new PdfParagraph(((String) details[2]), HELVETICA_10_NORMAL), 2.0f));

            // details is reused for the nested gain array, whose [0] and [1] form the gain text,
            // e.g. {1, "x4"} becomes "(1) x4".
            details = (Object[]) details[3];
            loggerCaps = "(" + details[0].toString() + ") " + (String) details[1];
            table.addCell(PdfTableCell.getLeftMiddleCell(new PdfParagraph(loggerCaps, HELVETICA_10_NORMAL), 2.0f));

        }

        return table;
    }


    /**
     * Gets the logger capabilities as a string.
     *
     * @param description
     * The loggers description
     *
     * @return a string containing the logger capabilities
     */
    private String getLoggerCapabilities(FactoryDescription description) {

        // Every capability line ends with CRLF; most features print ON or OFF from a boolean,
        // while the numeric levels print OFF at zero and details otherwise.
        StringBuilder sb = new StringBuilder();

        sb.append("CPU : ").append(description.getCPUType()).append(" \r\n");

        sb.append("Averaging ");
        if (description.getAveragingLevel() == 0) {
            sb.append(": OFF\r\n");
        } else {
            sb.append("(level ").append(description.getAveragingLevel()).append(") : ON\r\n");
        }

        sb.append("Thresholding ");
        if (description.getThresholdingLevel() == 0) {
            sb.append(": OFF\r\n");
        } else {
            // Masks are shown as uppercase hex padded to at least two digits, e.g. level 10 gives
            // "a", then "0A", so "mask 0x0A"; values of 256 or more keep all their digits
            // unpadded.
            String hexString = Integer.toHexString(description.getThresholdingLevel());
            if (hexString.length() < 2) {
                hexString = "0" + hexString;
            }
            sb.append("(mask 0x").append(hexString.toUpperCase(Locale.ENGLISH)).append(") : ON, ");

            // Levels 1, 2 and 3 name the mode: after ": ON, " level 1 adds " conventional", 2 adds
            // " powersave", and 3 adds " conventional, powersave"; any other nonzero level shows
            // only the mask.
            if (description.getThresholdingLevel() == 1 || description.getThresholdingLevel() == 3) {
                sb.append(" conventional");
            }
            if (description.getThresholdingLevel() == 3) {
                sb.append(",");
            }
            if (description.getThresholdingLevel() == 2 || description.getThresholdingLevel() == 3) {
                sb.append(" powersave");
            }
            sb.append("\r\n");


        }

        sb.append("Hysteresis : ");
        if (description.hasHysteresis()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("6Hz profiling : ");
        if (description.hasProfiling()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("Subsecond sampling : ");
        if (description.isHiRateSamplingSupported()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("Waves : ");
        if (description.isWavesSupported()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("External data connector : ");
        if (description.hasRealtimeOutput()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("External power connector : ");
        if (description.hasExternalPowerConnector()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("Battery voltage : ");
        if (description.hasBatteryReadout()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        // A zero start-char level prints OFF; any other value is printed as a padded hex mask in
        // the same way as the thresholding mask.
        if (description.getStartCharLevel() == 0) {
            sb.append("Advanced features : OFF\r\n");

        } else {
            String hexString = Integer.toHexString(description.getStartCharLevel());

            if (hexString.length() < 2) {
                hexString = "0" + hexString;
            }
            sb.append("Advanced features (mask 0x").append(hexString.toUpperCase(Locale.ENGLISH)).append(") : ON");
            sb.append("\r\n");
        }

        // The engineering-units level is printed whether or not the feature is enabled; ON or OFF
        // comes from a separate flag.
        sb.append("Engineering units (level ").append(description.getEngUnitsLevel()).append(") : ");

        if (description.isEngUnitsEnabled()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("Frontend transparent communications : ");
        if (description.hasFrontEndComms()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("Modem control ");
        // A nonzero modem level adds four indented lines, for the front and back porch times in ms
        // and the active and inactive levels; at zero none of them are printed.
        if (description.getModemLevel() == 0) {
            sb.append(" : OFF\r\n");
        } else {
            sb.append("(level ").append(description.getModemLevel()).append(") : ON\r\n");
            sb.append(SPACER).append("Front porch: ").append(description.getModemFrontPorch()).append("ms\r\n");
            sb.append(SPACER).append("Back porch: ").append(description.getModemBackPorch()).append("ms\r\n");
            sb.append(SPACER).append("Active level: ").append(description.getModemActiveLevel()).append("\r\n");
            sb.append(SPACER).append("Inactive level: ").append(description.getModemInactiveLevel()).append("\r\n");
        }

        sb.append("Memory Test : ");
        if (description.isMemoryTestSupported()) {
            sb.append("ON - not yet passed\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("PUCK : ");
        if (description.isMBARIPuckSupported()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("Multidrop RS-485 : ");
        if (description.isMultiDrop485Supported()) {
            sb.append("ON\r\n");
        } else {
            sb.append("OFF\r\n");
        }

        sb.append("Format : ");

        // Generic Channel Indicates an ASCII output
        Boolean hasGenericCard = false;
        // The scan stops at the first channel key equal to the generic key; an empty channel array
        // leaves the flag false.
        String channels[] = description.getChannels();
        for (String channel : channels) {
            if (channel.equals(ChannelKeyEnum.GENERIC.getKey())) {
                hasGenericCard = true;
                break;
            }
        }
        // The output is ASCII only when front-end communications and a generic channel are both
        // present; either one alone still gives Binary.
        if (description.hasFrontEndComms() && hasGenericCard) {
            sb.append("ASCII\r\n");
        } else {
            sb.append("Binary\r\n");
        }

        sb.append("Minimum RBRWS version : ").append(description.getMinWindowsVersion()).append("\r\n");

        // In MB
        Double mem = description.getMemorySize() / 1024D / 1024D;
        // The size is divided by 1024 twice and rounded half up, so 1572864 gives 1.5 and prints
        // 2, and any value under 524288 prints 0.
        Integer memorySize = Long.valueOf(Math.round(mem)).intValue();
        sb.append("Memory size : ").append(memorySize).append(" MB, type: ").append(description.getMemoryType()).append("\r\n");
        sb.append("Default baud : ").append(description.getDefaultBaud()).append(" baud\r\n");
        sb.append("Maximum baud : ").append(description.getTempBaudRates()).append(" baud\r\n");

        // The RS command line always reads ON, even for a zero mask. Bits 0 to 5 each add one
        // indented description line, and higher bits appear only in the hex mask; e.g. mask 0x05
        // lists basic functions and range switching.
        Integer mask = description.getRSCommLevel();
        String hexString = Integer.toHexString(mask);
        if (hexString.length() < 2) {
            hexString = "0" + hexString;
        }
        sb.append("RS Commands (mask 0x").append(hexString.toUpperCase(Locale.ENGLISH)).append(") : ON\r\n");
        if (testBit(mask, 0)) {
            sb.append(SPACER).append("Basic functions\r\n");
        }
        if (testBit(mask, 1)) {
            sb.append(SPACER).append("Basic functions debugged\r\n");
        }
        if (testBit(mask, 2)) {
            sb.append(SPACER).append("Range switching supported\r\n");
        }
        if (testBit(mask, 3)) {
            sb.append(SPACER).append("Spare storage supported\r\n");
        }
        if (testBit(mask, 4)) {
            sb.append(SPACER).append("Some advanced features supported\r\n");
        }
        if (testBit(mask, 5)) {
            sb.append(SPACER).append("Configurable modem parameters supported\r\n");
        }

        // Addresses are paired with channels by index, so the address array needs at least
        // numOfChannels entries.
        Integer numOfChannels = description.getChannels().length;
        Integer addresses[] = description.getChannelAddresses();

        sb.append("Number of channels of data: ").append(numOfChannels).append("\r\n");
        sb.append("Channel types: ");
        // Each channel prints as the first character of its key, then its two-digit uppercase hex
        // address and a space, e.g. a key starting with T at address 10 prints "T0A "; every key
        // must be non-empty.
        for (int i = 0; i < numOfChannels; i++) {
            sb.append(channels[i].charAt(0));

            String address = Integer.toHexString(addresses[i]);
            if (address.length() < 2) {
                address = "0" + address;
            }
            address = address.toUpperCase(Locale.ENGLISH);
            sb.append(address).append(" ");
        }
        sb.append("\r\n");

        sb.append("Latency: ").append(description.getLatency()).append(" ms\r\n");
        sb.append("Readingtime: ").append(description.getReadingTime()).append(" ms\r\n");
        sb.append(description.isRS485() ? "RS-485\r\n" : "RS-232\r\n");

        // This uses the same empty-array test that decides in create whether the ranging table is
        // added, so this text and the table agree.
        if (description.getRangeChannelDetails().length == 0) {
            sb.append("Range switching channels : OFF\r\n");
        } else {
            sb.append("Range switching channels : ON\r\n");
        }

        return sb.toString();
    }
}

/*
 * Builds a PDF certificate listing an instrument's factory capabilities from a FactoryDescription.
 * create sizes the page from runtime options, attaches a writer and a centred footer, and then
 * adds, in order: a logo, the title, a line with model, firmware and serial, a plain-text
 * capability list from getLoggerCapabilities, an optional range-switching channel table from
 * createRangingTable, and an operator signature line. The capability text is built as
 * CRLF-separated lines, with feature masks printed as two-digit uppercase hex and some decoded bit
 * by bit through testBit. Success or failure comes back as the boolean result rather than as an
 * exception.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.FactoryDescription;
import com.jalrivio.ruskin.images.Activator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class FactoryCapabilitiesCertificate
{
    private final static Logger LOG = Logger.getLogger(FactoryCapabilitiesCertificate.class);
    private static final String TITLE = "Capabilities Shipping Certificate";
    private static final String SPACER = "               ";
    private static final String CHANNEL_TITLE = "Channel";
    private static final String TYPE_TITLE = "Type";
    private static final String MODE_TITLE = "Mode";
    private static final String GAIN_TITLE = "Gain";

    /**
     * Returns true when bit pos of n is set, by masking with 1 shifted left pos places; for
     * example n = 0x05, pos = 2 gives mask 4 and 5 & 4 = 4, so true. Java uses only the low five
     * bits of the shift count, so pos is meant to be in 0..31.
     */
    public static boolean testBit(int n, int pos)
    {
        int mask = 1 << pos;
        if ((n & mask) == mask)
        {
            return true;
        }
        return false;
    }

    /**
     * Shared fonts: 10pt for table rows, 12pt normal for the capability list, 12pt bold for
     * headings and the info and signature lines, 20pt bold for the title.
     */
    private static final Font HELVETICA_10_NORMAL = new Font(Font.HELVETICA, 10.0F, Font.NORMAL);
    private static final Font HELVETICA_12_NORMAL = new Font(Font.HELVETICA, 12.0F, Font.NORMAL);
    private static final Font HELVETICA_12_BOLD = new Font(Font.HELVETICA, 12.0F, Font.BOLD);
    private static final Font HELVETICA_20_BOLD = new Font(Font.HELVETICA, 20.0F, Font.BOLD);
    /**
     * Reassigned on every call to create and holds the writer of the most recent document.
     */
    PdfWriter docWriter;

    /**
     * Writes the whole certificate to filePath and returns true, or logs the exception message and
     * returns false on a DocumentException or IOException; other runtime exceptions are not caught
     * here. The stream is opened with try-with-resources, so it is closed after document.close()
     * has flushed the PDF.
     */
    public boolean create(String filePath, FactoryDescription description)
    {
        // Page size comes from a named size in runtime options, with 10pt margins on every side.
        Document document = new Document(PageSize.getRectangle(RuntimeOptions.getFacilityDocumentSize()), 10.0F, 10.0F, 10.0F, 10.0F);
        try
        {
            try (FileOutputStream fos = new FileOutputStream(filePath))
            {

                // The writer has to be bound to the document before open(), or nothing gets
                // written to the stream.
                docWriter = PdfWriter.getInstance(document, fos);

                // The footer is set before open() so that it also applies to the first page; the
                // false argument turns off page numbering.
                HeaderFooter footer = new HeaderFooter(new Phrase(RuntimeOptions.getFacilityFooterText()), false);
                footer.setAlignment(Element.ALIGN_CENTER);
                footer.setBorder(Rectangle.NO_BORDER);
                document.setFooter(footer);

                document.open();

                // ********** write the main title *****************

                Bundle bundle = Activator.getDefault().getBundle();
                // The logo is loaded as a resource of the images bundle through FileLocator, so it
                // is found both in a workspace and in a packaged bundle.
                org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path("icons/factory/certificate/RBR_logo.png");
                URL url = FileLocator.find(bundle, path, Collections.emptyMap());
                final com.lowagie.text.Image rbrLogo = com.lowagie.text.Image.getInstance(url);
                rbrLogo.scalePercent(15.0F);
                rbrLogo.setAlignment(8);
                rbrLogo.setIndentationLeft(10.0F);

                Paragraph title = new Paragraph(TITLE, HELVETICA_20_BOLD);
                title.setAlignment(Element.ALIGN_CENTER);
                title.setSpacingAfter(5.0F);

                document.add(rbrLogo);
                document.add(title);

                // ********** write logger Information ***********

                String loggerInfo = description.getModel() + " " + description.getFirmwareVersion() + " "
                    + description.getSerialNumber() + " (Ruskin " + description.getRuskinVersion() + ")";

                Paragraph loggerInfoParagraph = new Paragraph(loggerInfo, HELVETICA_12_BOLD);
                loggerInfoParagraph.setAlignment(Element.ALIGN_CENTER);
                loggerInfoParagraph.setSpacingAfter(10.0F);
                document.add(loggerInfoParagraph);

                // ********** write logger capabilities ***********

                String capabilities = getLoggerCapabilities(description);
                // 14pt leading spaces out the CRLF-separated lines, and keepTogether stops the
                // capability block from splitting across pages.
                Paragraph loggerCapsParagraph = new Paragraph(14.0F, capabilities, HELVETICA_12_NORMAL);
                loggerCapsParagraph.setAlignment(Element.ALIGN_LEFT);
                loggerCapsParagraph.setKeepTogether(true);
                loggerCapsParagraph.setIndentationLeft(20.0F);
                loggerCapsParagraph.setSpacingAfter(10.0F);
                document.add(loggerCapsParagraph);

                // ********** write ranging channels (if any) ********

                if (description.getRangeChannelDetails().length > 0)
                {
                    // The table is added only when there is at least one range detail;
                    // getLoggerCapabilities checks the same length to print the range-switching
                    // ON/OFF line.
                    PdfPTable rangingChannelTable = createRangingTable(description);

                    document.add(rangingChannelTable);
                }

                // ********** write signature ***********

                String operator = "Operator: _________________________________________" + TimeUtils.formatInstantForSignature(System.currentTimeMillis()) + "\r\n" + description.getOperator();

                // The text holds an underscore line followed by the current time formatted for
                // signatures, then a CRLF and the operator's name on a second line.
                Paragraph operatorParagraph = new Paragraph(operator, HELVETICA_12_BOLD);
                operatorParagraph.setAlignment(Element.ALIGN_CENTER);
                operatorParagraph.setKeepTogether(true);
                operatorParagraph.setSpacingBefore(10.0F);
                operatorParagraph.setSpacingAfter(10.0F);

                document.add(operatorParagraph);
                // Closing the document writes the final PDF structure; this must happen before the
                // stream is closed at the end of the try block.
                document.close();
            }
        }
        catch (DocumentException de)
        {
            // Only the message is logged, and the partly written file is left on disk.
            LOG.error(de.getMessage());
            document.close();
            return false;
        }
        catch (IOException ioe)
        {
            LOG.error(ioe.getMessage());
            document.close();
            return false;
        }
        // Reached only when every element was added and the document closed without an exception.
        return true;
    }

    /**
     * Builds a four-column table with a header row (Channel, Type, Mode, Gain) followed by one
     * borderless row for each range detail.
     */
    private PdfPTable createRangingTable(FactoryDescription description)
    {
        // Create the table
        final Paragraph tableHeading1 = new Paragraph(CHANNEL_TITLE, HELVETICA_12_BOLD);
        final Paragraph tableHeading2 = new Paragraph(TYPE_TITLE, HELVETICA_12_BOLD);
        final Paragraph tableHeading3 = new Paragraph(MODE_TITLE, HELVETICA_12_BOLD);
        final Paragraph tableHeading4 = new Paragraph(GAIN_TITLE, HELVETICA_12_BOLD);

        // Relative column widths, so Type gets 3/9 of the table width and each other column gets
        // 2/9.
        float[] colsWidth =
        {
                2f, 3f, 2f, 2f
        };

        // The table spans 65% of the usable page width.
        PdfPTable table = new PdfPTable(colsWidth);
        table.setWidthPercentage(65f);

        // Each header cell has no border, is left and middle aligned, and has 2pt of bottom
        // padding to separate it from the data rows.
        final PdfPCell title1 = new PdfPCell(tableHeading1);
        title1.setBorderWidth(0.0F);
        title1.setHorizontalAlignment(Element.ALIGN_LEFT);
        title1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        title1.setPaddingBottom(2.0F);

        final PdfPCell title2 = new PdfPCell(tableHeading2);
        title2.setBorderWidth(0.0F);
        title2.setHorizontalAlignment(Element.ALIGN_LEFT);
        title2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        title2.setPaddingBottom(2.0F);

        final PdfPCell title3 = new PdfPCell(tableHeading3);
        title3.setBorderWidth(0.0F);
        title3.setHorizontalAlignment(Element.ALIGN_LEFT);
        title3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        title3.setPaddingBottom(2.0F);

        final PdfPCell title4 = new PdfPCell(tableHeading4);
        title4.setBorderWidth(0.0F);
        title4.setHorizontalAlignment(Element.ALIGN_LEFT);
        title4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        title4.setPaddingBottom(2.0F);

        // PdfPTable fills cells row by row and wraps after four, so the cells must be added in
        // column order.
        table.addCell(title1);
        table.addCell(title2);
        table.addCell(title3);
        table.addCell(title4);

        String cellText = null;
        // Each element is expected to be an Object[] of at least four entries: [0] any object
        // shown with toString, [1] and [2] Strings, and [3] an Object[] pair for the gain; any
        // other shape throws ClassCastException or ArrayIndexOutOfBoundsException.
        final Object[] rangeDetails = description.getRangeChannelDetails();

        for (Object rangeDetail : rangeDetails)
        {
            final Object[] details = (Object[]) rangeDetail;

            // The channel cell is the only centred cell in a row; the other three are
            // left-aligned.
            cellText = details[0].toString();
            Paragraph p = new Paragraph(cellText, HELVETICA_10_NORMAL);
            PdfPCell cell = new PdfPCell(p);


            cell.setBorderWidth(0.0F);
            cell.setPadding(0.0F);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            // Casting a null entry gives a null cell text rather than an exception.
            cellText = (String) details[1];
            p = new Paragraph(cellText, HELVETICA_10_NORMAL);
            cell = new PdfPCell(p);
            cell.setBorderWidth(0.0F);
            cell.setPadding(0.0F);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            cellText = (String) details[2];
            p = new Paragraph(cellText, HELVETICA_10_NORMAL);
            cell = new PdfPCell(p);
            cell.setBorderWidth(0.0F);
            cell.setPadding(0.0F);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            // The gain cell joins the pair as "(value) label", so a pair {2, "high"} shows as "(2)
            // high".
            final Object[] gain = (Object[]) details[3];
            cellText = "(" + gain[0].toString() + ") " + (String) gain[1];
            p = new Paragraph(cellText, HELVETICA_10_NORMAL);
            cell = new PdfPCell(p);
            cell.setBorderWidth(0.0F);
            cell.setPadding(0.0F);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
        }
        return table;
    }


    /**
     * Returns the multi-line capability text: each line is a feature name followed by ON or OFF,
     * or by a level or mask, and every line ends with CRLF.
     */
    private String getLoggerCapabilities(FactoryDescription description)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("CPU : ").append(description.getCPUType()).append(" \r\n");

        sb.append("Averaging ");
        // A level of 0 means off; any other value is printed, so level 4 gives "Averaging (level
        // 4) : ON".
        if (description.getAveragingLevel() == 0)
        {
            sb.append(": OFF\r\n");
        } else
        {
            sb.append("(level ").append(description.getAveragingLevel()).append(") : ON\r\n");
        }

        sb.append("Thresholding ");
        if (description.getThresholdingLevel() == 0)
        {
            sb.append(": OFF\r\n");
        } else
        {
            // Integer.toHexString gives no leading zeros, so single digits are padded to two; 5
            // becomes "05" and 26 becomes "1A" after upper-casing. Values above 0xFF keep their
            // full length.
            String hexString = Integer.toHexString(description.getThresholdingLevel());

            if (hexString.length() < 2)
            {
                hexString = "0" + hexString;
            }

            sb.append("(mask 0x").append(hexString.toUpperCase(Locale.ENGLISH)).append(") : ON, ");
            // Only values 1, 2 and 3 are spelled out: 1 adds " conventional", 2 adds " powersave",
            // and 3 adds " conventional, powersave". Any other non-zero mask leaves the line
            // ending in "ON, ".
            if (description.getThresholdingLevel() == 1 || description.getThresholdingLevel() == 3)
            {
                sb.append(" conventional");
            }
            if (description.getThresholdingLevel() == 3)
            {
                sb.append(",");
            }
            if (description.getThresholdingLevel() == 2 || description.getThresholdingLevel() == 3)
            {
                sb.append(" powersave");
            }
            sb.append("\r\n");
        }

        sb.append("Hysteresis : ");
        if (description.hasHysteresis())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("6Hz profiling : ");
        if (description.hasProfiling())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("Subsecond sampling : ");
        if (description.isHiRateSamplingSupported())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("Waves : ");
        if (description.isWavesSupported())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("External data connector : ");
        if (description.hasRealtimeOutput())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("External power connector : ");
        if (description.hasExternalPowerConnector())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("Battery voltage : ");
        if (description.hasBatteryReadout())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }


        // A zero start-char level prints OFF; otherwise the value is shown as a padded hex mask in
        // the same way as thresholding.
        if (description.getStartCharLevel() == 0)
        {
            sb.append("Advanced features : OFF\r\n");
        } else
        {
            String hexString = Integer.toHexString(description.getStartCharLevel());

            if (hexString.length() < 2)
            {
                hexString = "0" + hexString;
            }

            sb.append("Advanced features (mask 0x").append(hexString.toUpperCase(Locale.ENGLISH)).append(") : ON\r\n");
        }

        sb.append("Engineering units (level ").append(description.getEngUnitsLevel()).append(") : ");
        if (description.isEngUnitsEnabled())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("Frontend transparent communications : ");
        if (description.hasFrontEndComms())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("Modem control ");
        if (description.getModemLevel() == 0)
        {
            sb.append(" : OFF\r\n");
        } else
        {
            // A non-zero modem level adds four indented lines: front and back porch in
            // milliseconds, and the active and inactive levels.
            sb.append("(level ").append(description.getModemLevel()).append(") : ON\r\n");

            sb.append("               ").append("Front porch: ").append(description.getModemFrontPorch()).append("ms\r\n");
            sb.append("               ").append("Back porch: ").append(description.getModemBackPorch()).append("ms\r\n");
            sb.append("               ").append("Active level: ").append(description.getModemActiveLevel()).append("\r\n");
            sb.append("               ").append("Inactive level: ").append(description.getModemInactiveLevel()).append("\r\n");
        }

        sb.append("Memory Test : ");
        if (description.isMemoryTestSupported())
        {
            // A supported memory test is always printed as not yet passed; this text does not
            // record any test result.
            sb.append("ON - not yet passed\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }
        
        sb.append("PUCK : ");
        if (description.isMBARIPuckSupported())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("Multidrop RS-485 : ");
        if (description.isMultiDrop485Supported())
        {
            sb.append("ON\r\n");
        } else
        {
            sb.append("OFF\r\n");
        }

        sb.append("Format : ");
        // ASCII is reported only when front-end comms are present and at least one channel key
        // equals the GENERIC key; every other case prints Binary.
        Boolean hasGenericCard = false;
        String[] channels = description.getChannels();

        for (String channel : channels)
        {
            if (channel.equals(ChannelKeyEnum.GENERIC.getKey()))
            {
                hasGenericCard = true;
                break;
            }
        }

        if ( description.hasFrontEndComms() && hasGenericCard )
        {
            sb.append("ASCII\r\n");
        }
        else
        {
            sb.append("Binary\r\n");
        }
            
        sb.append("Minimum RBRWS version : ").append(description.getMinWindowsVersion()).append("\r\n");

        // Converts the memory size to megabytes by dividing by 1024 twice; for example 134217728
        // gives 128.0.
        Double mem = description.getMemorySize() / 1024.00 / 1024.00;
        // Math.round of a double returns a long, which is boxed and narrowed to int; 1.5 MB rounds
        // up to 2.
        Integer memorySize = ((Long) (Math.round(mem.doubleValue()))).intValue();

        sb.append("Memory size : ").append(memorySize).append(" MB, type: ").append(description.getMemoryType()).append("\r\n");
        sb.append("Default baud : ").append(description.getDefaultBaud()).append(" baud\r\n");
        sb.append("Maximum baud : ").append(description.getTempBaudRates()).append(" baud\r\n");

        // Unlike the masks above, this line always prints ON, even when the mask is 0, and then
        // lists one indented line for each of bits 0 to 5 that is set.
        Integer mask = description.getRSCommLevel();
        String hexString = Integer.toHexString(mask);

        if (hexString.length() < 2)
        {
            hexString = "0" + hexString;
        }

        sb.append("RS Commands (mask 0x").append(hexString.toUpperCase(Locale.ENGLISH)).append(") : ON\r\n");

        // For example, mask 0x05 lists "Basic functions" and "Range switching supported"; bits
        // above 5 are shown only in the hex value.
        if (testBit(mask, 0))
        {
            sb.append("               ").append("Basic functions\r\n");
        }
        if (testBit(mask, 1))
        {
            sb.append("               ").append("Basic functions debugged\r\n");
        }
        if (testBit(mask, 2))
        {
            sb.append("               ").append("Range switching supported\r\n");
        }
        if (testBit(mask, 3))
        {
            sb.append("               ").append("Spare storage supported\r\n");
        }
        if (testBit(mask, 4))
        {
            sb.append("               ").append("Some advanced features supported\r\n");
        }
        if (testBit(mask, 5))
        {
            sb.append("               ").append("Configurable modem parameters supported\r\n");
        }

        // The count comes from the channel names; addresses must have at least as many entries, or
        // the loop below runs past the end of that array.
        Integer numOfChannels = description.getChannels().length;
        Integer[] addresses = description.getChannelAddresses();

        sb.append("Number of channels of data: ").append(numOfChannels).append("\r\n");

        sb.append("Channel types: ");
        for (int i = 0; i < numOfChannels; i++)
        {
            // Each entry is the first character of the channel key followed by its two-digit hex
            // address; a key starting with C at address 10 prints "C0A ".
            sb.append(channels[i].charAt(0));

            String address = Integer.toHexString(addresses[i]);

            if (address.length() < 2)
            {
                address = "0" + address;
            }

            address = address.toUpperCase(Locale.ENGLISH);

            sb.append(address).append(" ");
        }
        sb.append("\r\n");

        sb.append("Latency: ").append(description.getLatency()).append(" ms\r\n");
        sb.append("Readingtime: ").append(description.getReadingTime()).append(" ms\r\n");
        // The serial line type is printed with no label, as RS-485 or RS-232.
        sb.append(description.isRS485() ? "RS-485\r\n" : "RS-232\r\n");
        // This checks the same range-detail length that create uses to decide whether to add the
        // ranging table.
        if (description.getRangeChannelDetails().length == 0)
        {
            sb.append("Range switching channels : OFF\r\n");
        } else
        {
            sb.append("Range switching channels : ON\r\n");
        }

        return sb.toString();
    }
}

/*
 * Builds the product configuration report as a PDF from a BomConfigurationSchema2.
 * populateDocument creates a fresh document and adds, in order, the logo, the title, the
 * description, the channel table and the instrument configuration table. It then adds the shipping
 * deployment, configs, groups and schedule tables, and the mechanical section when there is one.
 * Each helper is static and builds a PdfTable whose first cell is usually a section header
 * spanning every column, followed by key/value cells. Many helpers hand row filling to
 * PdfDataGenerator. No state is shared between calls, and getBytes renders the document before
 * reading its bytes.
 */
package com.jalrivio.ruskin.data.pdf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.ProductType;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.ChannelTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.Instrument;
import com.jalrivio.ruskin.data.configuration.json.model.Sampling;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Product Configuration Report Section
 */

public class OEMProductConfigurationSchema2 extends OEMProductConfiguration {

    /**
     * The document is rendered before getByteArray is read. A configuration whose file is not
     * released gets the draft watermark on those rendered bytes, and a released one returns the
     * plain bytes.
     */
    public static byte[] getBytes(BomConfigurationSchema2 configuration) throws IOException {

        PdfDocument document = getPdfDocument(configuration);
        document.renderContent();

        if (!configuration.getFile().isReleased()) {
            return addDraftWatermark(document.getByteArray());
        } else {
            return document.getByteArray();
        }
    }

    /**
     * Returns the populated document without calling renderContent, so a caller that needs bytes
     * must render it first, as getBytes does.
     */
    public static PdfDocument getPdfDocument(BomConfigurationSchema2 configuration) throws IOException {
        return populateDocument(configuration);
    }

    /**
     * The calibration's "n0" value is treated as the label of the channel this statistic is
     * derived from and is looked up among all channels. Without "n0", or with no matching label,
     * the parent is UNKNOWN. The result has the form "<calibration name>(<parent factory option
     * name>)".
     */
    private static String addStatisticsChannelName(L2ChannelKeyEnum channelKey, ChannelTemplate channel, ChannelTemplate[] channels) {
        String correctionChannelLabel = channel.getCalibration().has("n0") ? channel.getCalibration().get("n0").asText(): null;
        ChannelTemplate correctionChannel = getChannelByLabel(correctionChannelLabel, channels);
        L2ChannelKeyEnum parentChannel = (correctionChannel == null) ? L2ChannelKeyEnum.UNKNOWN : L2ChannelKeyEnum.get(correctionChannel.getType());
        return String.format("%s(%s)", channelKey.getCalibrationName(), parentChannel.getFactoryChannelOptionName());
    }

    private static PdfTable createChannelGroupsTable(Deployment deployment) {

        // A 1:5 width ratio gives a narrow key column and a wide value column, and the header
        // spans both columns.
        float[] colsWidth = {1f, 5f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Groups", 2f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        return PdfDataGenerator.addChannelGroupData(table, deployment.getGroups());
    }

    /**
     * The five column names must match the five cells that populateTableWithChannels adds for each
     * visible channel, or the rows would shift across columns.
     */
    private static PdfTable createChannelTable(Instrument instrument) {

        float[] colsWidth = {0.2f, 0.4f, 2f, 1.6f, 0.4f};
        String[] colNames = {"", "Key", "Name", "Label", "Fw"};

        PdfTable table = PdfDataGenerator.createTable("Channels", colsWidth, colNames, 0f);

        populateTableWithChannels(table, instrument);

        return table;
    }

    /**
     * Only channels whose calibration has "kOrigin" are listed, and the "Calibration" header is
     * added once, before the first such channel. If no channel qualifies, the table is returned
     * empty with no header. Each listed channel gets a channel-number row, a kOrigin row, then one
     * row for every calibration field whose key starts with "c" or "x".
     */
    private static PdfTable createCoefficientsTable(ChannelTemplate[] channels) {

        boolean headerAdded = false;

        float[] colsWidth = {1f, 1f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        for (int i = 0; i < channels.length; i++) {

            JsonNode calibration = channels[i].getCalibration();

            if (calibration != null && calibration.has("kOrigin")) {
                if (!headerAdded) {
                    PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Calibration", 2f, 5f);
                    section.setColspan(colsWidth.length);
                    table.addCell(section);
                    headerAdded = true;
                }

                table.addCell(addRecord("channel"));
                // The number is the channel's 1-based position in the full array, so a qualifying
                // channel at index 2 shows "3" even if the channels before it had no calibration.
                table.addCell(addRecord(Integer.toString(i + 1)));

                table.addCell(addRecord("kOrigin"));
                table.addCell(addRecord(calibration.get("kOrigin").asText()));

                // The calibration is converted to a Map so that its fields can be walked by key.
                // Each value is printed with String.valueOf, so a nested object shows as the map's
                // text form.
                Map<String, Object> coefficients = new ObjectMapper().convertValue(calibration, Map.class);
                for (Map.Entry<String, Object> entry : coefficients.entrySet()) {
                    if (!entry.getKey().startsWith("c") && !entry.getKey().startsWith("x")) {
                        continue;
                    }

                    table.addCell(addRecord(entry.getKey()));
                    table.addCell(addRecord(String.valueOf(entry.getValue())));
                }
            }
        }

        return table;
    }

    /**
     * In this two-column layout, the coefficients table and the sampling-mode table each take a
     * left cell followed by an empty filler cell, so each sits on its own row. The capabilities
     * table is then added as an element of the next cell.
     */
    private static PdfTable createConfigurationTable(Instrument instrument) {

        PdfTableCell cell;

        float[] colsWidth = {1f, 1f};
        PdfTable table = new PdfTable(colsWidth);

        PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Configuration", 5);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        cell = new PdfTableCell(createCoefficientsTable(instrument.getChannels()));
        table.addCell(cell);
        table.addCell(new PdfTableCell());

        cell = new PdfTableCell(createSamplingModePermissionsTable(instrument.getSchedule()));
        table.addCell(cell);
        table.addCell(new PdfTableCell());

        cell = new PdfTableCell();
        cell.addElement(createPermissionsTable(instrument));
        table.addCell(cell);

        return table;
    }

    /**
     * Returns an empty table with no "Configs" header when the deployment has no configs, so the
     * wrapping table shows nothing for that section.
     */
    private static PdfTable createConfigurationTable(Deployment deployment) {

        float[] colsWidth = {1f, 5f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        if (deployment.getConfigs() == null) {
            return table;
        }
        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Configs", 2f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        return PdfDataGenerator.addConfigurationData(table, deployment.getConfigs());
    }

    /**
     * Cells fill the two-column grid in pairs: realtime next to settings, then output format next
     * to parameters. Power and sampling share the third row when power is present. Without power,
     * the sampling table moves into the left cell of that row.
     */
    private static PdfTable createDeploymentStandardOptionsTable(Deployment deployment) {

        PdfTableCell cell;

        float[] colsWidth = {1f, 1f};
        PdfTable table = new PdfTable(colsWidth);

        cell = new PdfTableCell(createRealtimeTable(deployment));
        table.addCell(cell);

        cell = new PdfTableCell(createSettingsTable(deployment));
        table.addCell(cell);

        cell = new PdfTableCell(createRealtimeOutputFormatTable(deployment));
        table.addCell(cell);

        cell = new PdfTableCell(createParametersTable(deployment));
        table.addCell(cell);

        if (deployment.getPower() != null) {
            cell = new PdfTableCell(createPowerTable(deployment));
            table.addCell(cell);
        }

        cell = new PdfTableCell(createSamplingTable(deployment));
        table.addCell(cell);

        table.setSpacingAfter(5);

        return table;
    }

    /**
     * Wraps the free-form mechanical tree in one cell of a 90% wide table, with "Mechanical" as
     * the top header in 14pt bold and an indent of 0.
     */
    private static PdfContent getMechanicalTable(JsonNode mechanical) {

        PdfTable table = new PdfTable(1);
        table.setWidthPercentage(90);
        table.setSpacingAfter(5);

        PdfTableCell mechanicalCell = new PdfTableCell();
        mechanicalCell.addElement(createMechanicalFreeFormTable(mechanical, "Mechanical", 0, HELVETICA_14_BOLD));
        table.addCell(mechanicalCell);

        return table;
    }

    /**
     * Walks the JSON object recursively. A value field becomes a name/value row, and any other
     * node recurses with its field name as a 10pt bold header, wrapped by
     * formatMechanicalTableCell. The same indent is passed down, so nested levels are not indented
     * further. An array node has no field names, so it renders as its header only.
     */
    private static PdfTable createMechanicalFreeFormTable(JsonNode section, String category, int indent, PdfFont headerFont) {

        PdfTableCell cell;

        float[] colsWidth = {1f, 2f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        // A null category leaves out the header row, so the table starts directly with the fields.
        if (category != null) {
            cell = new PdfTableCell(new PdfParagraph(category, headerFont));
            cell.setHorizontalAlignment(0);
            cell.setVerticalAlignment(1);
            cell.setPaddingBottom(5);
            cell.setColspan(colsWidth.length);
            cell.setIndent(indent);
            table.addCell(cell);
        }

        Iterator<String> iterator = section.fieldNames();
        while (iterator.hasNext()) {
            String name = iterator.next();

            // Fields whose name starts with "**" are left out of the report, along with everything
            // nested under them.
            if (name.startsWith("**"))
                continue;

            JsonNode subSection = section.get(name);

            if (subSection.isValueNode()) {
                cell = new PdfTableCell(new PdfParagraph(name, HELVETICA_10_NORMAL));
                cell.setIndent(indent);
                table.addCell(cell);
                cell = new PdfTableCell(new PdfParagraph(subSection.asText(), HELVETICA_10_NORMAL));
                cell.setIndent(indent);
                table.addCell(cell);
            } else {
                cell = formatMechanicalTableCell(createMechanicalFreeFormTable(subSection, name, indent, HELVETICA_10_BOLD));
                cell.setIndent(indent);
                table.addCell(cell);
            }
        }

        return table;
    }

    private static PdfTable createParametersTable(Deployment deployment) {

        float[] colsWidth = {1f, 1f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        table.setSpacingBefore(10f);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Parameters", 2f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        return PdfDataGenerator.addParameterData(table, deployment.getParameters());
    }

    /**
     * Builds a one-column capability list. It holds each schedule gate except "none" and "time",
     * capitalized, then each communication link by display string, with " streaming" added for
     * serial and USB links. Confirmation, prompt, Pause/Resume and storage follow only when their
     * flags are set. For example, gates ["none", "twist"] give a single "Twist" row.
     */
    private static PdfTable createPermissionsTable(Instrument instrument) {

        float[] colsWidth = {2f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Capabilities", 2f, 5f);
        table.addCell(section);
        table.setSpacingBefore(10f);

        Arrays.stream(instrument.getSchedule().getGates())
                .filter(g -> !g.equals("none") && !g.equals("time"))
                .forEach(g -> table.addCell(addRecord(StringUtilities.capitalize(g))));

        Arrays.stream(instrument.getCommunications())
                .map(c -> Link.getLink(c))
                .forEach(c -> table.addCell(addRecord(c.isSerial() || c.isUSB()
                        ? c.getDisplayString() + " streaming"
                        : c.getDisplayString())));

        if (instrument.isConfirmationEnabled()) table.addCell(addRecord(StringUtilities.capitalize("confirmation")));
        if (instrument.isPromptEnabled()) table.addCell(addRecord(StringUtilities.capitalize("prompt")));
        if (instrument.getSchedule().isPauseResumeEnabled()) table.addCell(addRecord("Pause/Resume"));
        if (instrument.getSchedule().isStorageEnabled()) table.addCell(addRecord(StringUtilities.capitalize("storage")));

        return table;
    }

    private static PdfTable createPowerTable(Deployment deployment) {

        float[] colsWidth = {2f, 1f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        table.setSpacingBefore(20f);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Power", 2f, 5f);
        section.setColspan(table.getAbsoluteWidths().length);
        table.addCell(section);

        return PdfDataGenerator.addPowerData(table, deployment.getPower());
    }

    /**
     * Only a header row is produced when the deployment has no serial communication settings.
     * Otherwise the baud rate and mode are written as text.
     */
    private static PdfTable createRealtimeTable(Deployment deployment) {

        float[] colsWidth = {2f, 1f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Realtime", 2f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);


        if (deployment.getCommunications().getSerial() != null) {
            table.addCell(addRecord("serial baudrate"));
            table.addCell(addRecord(String.valueOf(deployment.getCommunications().getSerial().getBaudRate())));
            table.addCell(addRecord("serial mode"));
            table.addCell(addRecord(String.valueOf(deployment.getCommunications().getSerial().getMode())));
        }

        return table;
    }

    /**
     * Always writes the same seven key/value rows. The four boolean flags show as "true" or
     * "false", and the three text fields are passed as they are.
     */
    private static PdfTable createRealtimeOutputFormatTable(Deployment deployment) {

        float[] colsWidth = {2f, 1f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        table.setSpacingBefore(10f);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Output format", 2f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        table.addCell(addRecord("sn"));
        table.addCell(addRecord(Boolean.toString(deployment.getData().getOutputFormat().isSerialNumberEnabled())));

        table.addCell(addRecord("schedule"));
        table.addCell(addRecord(Boolean.toString(deployment.getData().getOutputFormat().isScheduleEnabled())));

        table.addCell(addRecord("time"));
        table.addCell(addRecord(Boolean.toString(deployment.getData().getOutputFormat().isTimeEnabled())));

        table.addCell(addRecord("crc"));
        table.addCell(addRecord(Boolean.toString(deployment.getData().getOutputFormat().isCrcEnabled())));

        table.addCell(addRecord("datatype"));
        table.addCell(addRecord(deployment.getData().getOutputFormat().getDataType()));

        table.addCell(addRecord("encoding"));
        table.addCell(addRecord(deployment.getData().getOutputFormat().getEncoding()));

        table.addCell(addRecord("datetimeformat"));
        table.addCell(addRecord(deployment.getData().getOutputFormat().getDateTimeFormat()));

        return table;
    }

    /**
     * Each supported mode gets a row paired with "up to " plus the name of the maximum sampling
     * period, which is the same text for every mode.
     */
    private static PdfTable createSamplingModePermissionsTable(Sampling sampling) {

        float[] colsWidth = {2f, 2f};
        PdfTable table = new PdfTable(colsWidth);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Supported sampling modes", 1f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        String maxSamplingRate = sampling.getMaxSamplingPeriod().getName();

        Arrays.stream(sampling.getModes())
                .forEach(m -> {
                    table.addCell(addRecord(SamplingMode.getSampleMode(m).toString()));
                    table.addCell(addRecord(String.format("up to %s", maxSamplingRate)));
                });

        // The fast periods row appears only when periods are set. Arrays.toString renders them in
        // bracketed, comma-separated form such as "[a, b]".
        if (sampling.getPeriods() != null) {
            table.addCell(addRecord("Available fast periods"));
            table.addCell(addRecord(Arrays.toString(sampling.getPeriods())));
        }

        return table;
    }

    private static PdfTable createSamplingTable(Deployment deployment) {

        float[] colsWidth = {1f, 1f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        table.setSpacingBefore(20f);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Sampling", 2f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        return PdfDataGenerator.addSamplingData(table, deployment);
    }

    private static PdfTable createScheduleTable(Deployment deployment) {

        float[] colsWidth = {1f, 5f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);
        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Schedules", 2f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        return PdfDataGenerator.addScheduleData(table, deployment);
    }

    private static PdfTable createSettingsTable(Deployment deployment) {

        float[] colsWidth = {1f, 1f};
        PdfTable table = new PdfTable(colsWidth, 100, 0);

        PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Settings", 2f, 5f);
        section.setColspan(colsWidth.length);
        table.addCell(section);

        return PdfDataGenerator.addSettingsData(table, deployment.getSettings());
    }

    /**
     * Returns the first channel whose label equals the given one, or null when none does. A null
     * label matches nothing here, so the caller falls back to UNKNOWN.
     */
    private static ChannelTemplate getChannelByLabel(String channelLabel, ChannelTemplate[] channels) {
        return Arrays.stream(channels)
                .filter(c -> c.getLabel().equals(channelLabel))
                .findFirst()
                .orElse(null);
    }

    /**
     * A single-column 90% wide table with 30pt of spacing before and after sets the shipping
     * deployment apart from the instrument section above it. Its section header and the grid of
     * standard options are stacked inside it.
     */
    private static PdfContent getShippingDeploymentConfigurationTable(Deployment deployment) {

        PdfTable table = new PdfTable(1);
        table.setWidthPercentage(90);
        table.setSpacingBefore(30f);
        table.setSpacingAfter(30);

        table.addCell(PdfTableCell.getLeftMiddleSectionCell("Shipping deployment configuration", 5f));

        PdfTableCell leftColumn = new PdfTableCell(createDeploymentStandardOptionsTable(deployment));
        table.addCell(leftColumn);

        return table;
    }

    private static PdfContent getDeploymentConfigTable(Deployment deployment) {

        PdfTable table = new PdfTable(1);
        table.setWidthPercentage(90);
        table.setSpacingAfter(5);

        PdfTableCell leftColumn = new PdfTableCell(createConfigurationTable(deployment));
        table.addCell(leftColumn);

        return table;
    }

    private static PdfContent getDeploymentGroupTable(Deployment deployment) {

        PdfTable table = new PdfTable(1);
        table.setWidthPercentage(90);
        table.setSpacingAfter(5);

        PdfTableCell leftColumn = new PdfTableCell(createChannelGroupsTable(deployment));
        table.addCell(leftColumn);

        return table;
    }

    private static PdfContent getDeploymentScheduleTable(Deployment deployment){

        PdfTable table = new PdfTable(1);
        table.setWidthPercentage(90);

        PdfTableCell leftColumn = new PdfTableCell(createScheduleTable(deployment));
        table.addCell(leftColumn);

        return table;
    }

    /**
     * Returns null when the instrument has no CPU PCBA. Otherwise it returns text such as "fwtype:
     * A, fwversion: B", taken from that PCBA's firmware.
     */
    private static String getFirmwareInfo(Instrument instrument) {
        if (instrument.getCpuPcba() == null) return null;

        return String.format("fwtype: %s, fwversion: %s",
                instrument.getCpuPcba().getFirmware().getType(),
                instrument.getCpuPcba().getFirmware().getVersion());
    }

    /**
     * Only LOGGER produces text, and any other type returns an empty string. With a CPU PCBA the
     * result is "fwtype: A, fwversion: B, model: M". Without one it is just "model: M".
     */
    private static String getFirmwareStringForDescription(ProductType type, Instrument instrument) {
        String firmwareString = "";
        if (ProductType.LOGGER.equals(type)) {
            String firmware = getFirmwareInfo(instrument);
            firmwareString = ((firmware == null) ? "" : firmware + ", ") +
                    String.format("model: %s", instrument.getModel());
        }
        return firmwareString;
    }

    /**
     * The order of the add calls sets the order of the content in the report. The title is placed
     * at a fixed absolute position, while the other content follows in sequence.
     */
    private static PdfDocument populateDocument(BomConfigurationSchema2 config) throws IOException {

        PdfDocument document = new OEMProductConfigurationSchema2();

        Deployment deployment = config.getShipmentDeployment();
        JsonNode mechanical = config.getMechanical();

        document.setFooter(getFooter(config.getFile()));
        document.add(document.getFacilityLogo());

        //Draw product configuration title
        PdfParagraph title = new PdfParagraph("Product configuration", HELVETICA_20_BOLD, 1, 1f);
        title.setAbsolutePosition(10, 760);
        document.add(title);

        // The type is fixed to LOGGER, so the description always carries the model and, when
        // available, the firmware.
        ProductType type = ProductType.LOGGER;
        String firmwareString = getFirmwareStringForDescription(type, config.getInstrument());
        document.add(getDescriptionParagraph(config.getPart(), firmwareString));

        //Draw channels table
        PdfTable table = new PdfTable(1);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(1);

        PdfTableCell channels = new PdfTableCell(createChannelTable(config.getInstrument()));
        table.addCell(channels);
        document.add(table);

        //Draw configuration table
        table = new PdfTable(1);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(1);
        table.setSpacingBefore(30f);

        PdfTableCell configuration = new PdfTableCell(createConfigurationTable(config.getInstrument()));
        table.addCell(configuration);

        document.add(table);

        //Draw deployment configuration table
        document.add(getShippingDeploymentConfigurationTable(deployment));

        //Draw deployment configs table
        document.add(getDeploymentConfigTable(deployment));

        //Draw deployment groups table
        document.add(getDeploymentGroupTable(deployment));

        //Draw deployment schedules table
        document.add(getDeploymentScheduleTable(deployment));

        //Add mechanical section
        if (config.getMechanical() != null) {
            // Starting a new page makes the mechanical section begin on its own page, after all
            // the deployment tables.
            document.addNewPage();
            document.add(getMechanicalTable(mechanical));
        }

        return document;
    }

    /**
     * Adds five cells per visible channel: number, key, name, label and PCBA firmware. Hidden
     * channels are skipped, but the numbering still uses the position in the full array, so
     * numbers can have gaps.
     */
    private static void populateTableWithChannels(PdfTable table, Instrument instrument) {

        for (int i = 0; i < instrument.getChannels().length; i++) {

            ChannelTemplate channel = instrument.getChannels()[i];

            if (channel.isVisible()) {

                L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get(channel.getType());

                // If the first channel is hidden and the second is visible, the visible one is
                // still numbered "2".
                table.addCell(addRecord(Integer.toString(i + 1)));
                table.addCell(addRecord(channelKey.getKey()));

                // Statistics channels are named after their parent channel through
                // addStatisticsChannelName. Other channels use the factory option name, with the
                // wavelength added in parentheses when set, for example " (470)".
                table.addCell(addRecord(channelKey.isStatisticsChannel() ?
                        addStatisticsChannelName(channelKey, channel, instrument.getChannels()) :
                        channelKey.getFactoryChannelOptionName() + (channel.getWavelength() == null ? "" : " (" + channel.getWavelength() + ")")));

                table.addCell(addRecord(channel.getLabel()));
                // Firmware is looked up by the channel's label among the instrument's PCBAs.
                table.addCell(addRecord(PdfDataGenerator.getPcbaFirmwareForChannel(channel.getLabel(), instrument.getPcbas())));
            }
        }
    }
}

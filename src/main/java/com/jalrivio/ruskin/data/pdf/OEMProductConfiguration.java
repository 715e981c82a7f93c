/*
 * Builds a PDF product-configuration report for one BomConfiguration by turning its configuration,
 * deployment and mechanical JSON trees into nested PdfTable cells. getBytes and getPdfDocument
 * both go through populateDocument. It adds the footer, logo, title, description line and channel
 * table, then a page of capabilities and factory defaults for logger products only, and, when
 * mechanical JSON exists, a page built by walking that tree recursively. Deployment values come
 * from getDeploymentOrConfiguration, so a missing or JSON-null deployment makes every
 * deployment-based table read the configuration tree instead. Every helper is static and keeps no
 * state; each builds and returns its own table or appends label and value cells to a table it is
 * given.
 */
package com.jalrivio.ruskin.data.pdf;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.ProductType;
import com.jalrivio.ruskin.data.configuration.json.model.File;
import com.jalrivio.ruskin.data.configuration.json.model.Part;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Only populateDocument creates an instance in this file; callers receive either the rendered
 * bytes from getBytes or the filled document from getPdfDocument.
 */
public class OEMProductConfiguration extends PdfDocument {
    protected static final String TITLE = "Product configuration";

    protected static final String SETTINGS_TITLE = "Settings";
    /**
     * Compared ignoring case against permission strings by writePermission and both
     * writeSamplingModeSpeed overloads, so "allowed" or "ALLOWED" also match.
     */
    protected static final String FACTORY_ALLOW = "Allowed";
    protected static final String CHANNEL_TITLE = "Channels";
    protected static final String INDEX_TITLE = "Index";
    protected static final String KEY_TITLE = "Key";
    protected static final String LABEL_TITLE = "Label";
    protected static final String NAME_TITLE = "Name";
    protected static final String STATUS_TITLE = "Status";
    protected static final String FIRMWARE_TITLE = "Fw";
    /**
     * Used as the width percentage of the top-level wrapper tables in populateDocument,
     * getConfigurationFactoryTable and getMechanicalTable.
     */
    protected static final int MAX_PAGE_WIDTH = 90;
    /**
     * Mechanical JSON fields whose names begin with this prefix are skipped by
     * createMechanicalFreeFormTable, together with their whole subtree.
     */
    protected static final String HIDDEN_TEXT_PREFIX = "**";

    protected OEMProductConfiguration() {
        // Page size comes from the runtime facility options; the four 30 values are passed
        // straight to the PdfDocument constructor.
        super(RuntimeOptions.getFacilityDocumentSize(), 30, 30, 30, 30);
    }

    /**
     * Calls renderContent on the filled document before taking its bytes. For an unreleased file
     * the bytes then go through addDraftWatermark, which pairs with the " - DRAFT" suffix that
     * getFooter adds to the footer.
     */
    public static byte[] getBytes(BomConfiguration configuration) throws IOException {
        PdfDocument document = getPdfDocument(configuration);
        document.renderContent();
        if (!configuration.getFile().isReleased()) {
            return addDraftWatermark(document.getByteArray());
        }
        return document.getByteArray();
    }

    /**
     * Returns the populated document without calling renderContent and without any watermark,
     * unlike getBytes.
     */
    public static PdfDocument getPdfDocument(BomConfiguration configuration) throws IOException {
        return populateDocument(configuration);
    }

    /**
     * Each addXSetting helper follows one pattern: when node has the key, it appends a key cell
     * and a value cell through addCellToSettingsTable, and otherwise adds nothing. Numeric
     * settings pass through asDouble and Double.toString, so a value of 12.5 prints as "12.5" and
     * a whole number 5 prints as "5.0".
     */
    private static void addAltitudeSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("altitude")) {
            addCellToSettingsTable(table, font, "altitude", Double.toString(node.get("altitude").asDouble()));
        }
    }

    private static void addAtmPressureSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("atmosphere")) {
            addCellToSettingsTable(table, font, "atmosphere", Double.toString(node.get("atmosphere").asDouble()));
        }
    }

    private static void addAverageSoundSpeedSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("avgsoundspeed")) {
            addCellToSettingsTable(table, font, "avgsoundspeed", Double.toString(node.get("avgsoundspeed").asDouble()));
        }
    }

    /**
     * Text-valued settings use asText, so a JSON boolean true prints as "true".
     */
    private static void addCastDetectionSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("castdetection")) {
            addCellToSettingsTable(table, font, "castdetection", node.get("castdetection").asText());
        }
    }

    /**
     * Always adds two cells, one key and one value, so callers keep the row pairing of their
     * two-column settings tables.
     */
    private static void addCellToSettingsTable(PdfTable table, PdfFont font, String key, String value) {
        table.addCell(new PdfParagraph(key, font));
        table.addCell(new PdfParagraph(value, font));
    }

    /**
     * The addChannel helpers only wrap a value in a paragraph; populateTableWithChannels adds the
     * results as cells in column order.
     */
    private static PdfParagraph addChannelIndex(int index, PdfFont font) {
        return new PdfParagraph(Integer.toString(index), font);
    }

    private static PdfParagraph addChannelKey(L2ChannelKeyEnum channelKey, PdfFont font) {
        return new PdfParagraph(channelKey.getKey(), font);
    }

    private static PdfParagraph addChannelName(L2ChannelKeyEnum channelKey, PdfFont font) {
        return new PdfParagraph(channelKey.getFactoryChannelOptionName(), font);
    }

    private static PdfParagraph addChannelStatus(String status, PdfFont font) {
        return new PdfParagraph(status, font);
    }

    private static void addConductivitySetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("conductivity")) {
            addCellToSettingsTable(table, font, "conductivity", Double.toString(node.get("conductivity").asDouble()));
        }
    }

    /**
     * Confirmation and prompt hold an object, and only its nested state text is printed.
     */
    private static void addConfirmationSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("confirmation")) {
            addCellToSettingsTable(table, font, "confirmation", node.get("confirmation").get("state").asText());
        }
    }

    private static void addDensitySetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("density")) {
            addCellToSettingsTable(table, font, "density", Double.toString(node.get("density").asDouble()));
        }
    }

    /**
     * Integer settings go through asInt, so a stored 2.9 prints as "2".
     */
    private static void addFetchPowerOffDelaySetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("fetchpoweroffdelay")) {
            addCellToSettingsTable(table, font, "fetchpoweroffdelay", Integer.toString(node.get("fetchpoweroffdelay").asInt()));
        }
    }

    private static void addInputTimeoutSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("inputtimeout")) {
            addCellToSettingsTable(table, font, "inputtimeout", Integer.toString(node.get("inputtimeout").asInt()));
        }
    }

    /**
     * A channel gets firmware text only when its type is not derived and its configuration has
     * firmware; otherwise an empty paragraph still fills the cell so the row keeps its column
     * count. The version uses three decimals with English grouping, so 1.2 becomes "1.200" and
     * 1234.5 becomes "1,234.500".
     */
    private static PdfParagraph addModuleFirmwareVersion(L2ChannelKeyEnum channelKey, JsonNode configChannel, PdfFont contentFont) {
        L2ChannelType channelType = new L2ChannelType(channelKey);
        if (!channelType.isDerived() && configChannel.has("firmware")) {
            String fwString = String.format(Locale.ENGLISH, "%,.3f", configChannel.get("firmware").asDouble());
            return new PdfParagraph(fwString, contentFont);
        } else {
            return new PdfParagraph("", contentFont);
        }
    }

    private static void addPressureSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("pressure")) {
            addCellToSettingsTable(table, font, "pressure", Double.toString(node.get("pressure").asDouble()));
        }
    }

    private static void addPromptSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("prompt")) {
            addCellToSettingsTable(table, font, "prompt", node.get("prompt").get("state").asText());
        }
    }

    private static void addSalinitySetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("salinity")) {
            addCellToSettingsTable(table, font, "salinity", Double.toString(node.get("salinity").asDouble()));
        }
    }

    private static void addSensorPowerOnSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("sensorpoweralwayson")) {
            addCellToSettingsTable(table, font, "sensorpoweralwayson", node.get("sensorpoweralwayson").asText());
        }
    }

    /**
     * Like every settings row, the label is the raw JSON key, here speccondtempco.
     */
    private static void addSpecificConductivitySetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("speccondtempco")) {
            addCellToSettingsTable(table, font, "speccondtempco", Double.toString(node.get("speccondtempco").asDouble()));
        }
    }

    /**
     * Names a statistics channel after the channel it is derived from. calibration.n0 holds the
     * module value of that parent, the channel in configChannels with a matching module field
     * supplies its type, and the text reads as this channel's calibration name followed by the
     * parent's factory option name in parentheses. When no channel matches,
     * L2ChannelKeyEnum.UNKNOWN fills the parentheses.
     */
    private static PdfParagraph addStatisticsChannelName(L2ChannelKeyEnum channelKey, JsonNode configChannel, JsonNode configChannels, PdfFont contentFont) {
        String correctionChannel = JsonUtils.get(JsonUtils.get(configChannel, "calibration"), "n0").asText();
        L2ChannelKeyEnum parentChannelKey = JsonUtils.getNodeWithFieldValue("module", correctionChannel, configChannels)
                .map(t -> JsonUtils.get(t, "type"))
                .map(JsonNode::asText)
                .map(L2ChannelKeyEnum::get)
                .orElse(L2ChannelKeyEnum.UNKNOWN);
        return new PdfParagraph(String.format("%s(%s)", channelKey.getCalibrationName(), parentChannelKey.getFactoryChannelOptionName()), contentFont);
    }

    private static void addTemperatureSetting(JsonNode node, PdfTable table, PdfFont font) {
        if (node.has("temperature")) {
            addCellToSettingsTable(table, font, "temperature", Double.toString(node.get("temperature").asDouble()));
        }
    }

    /**
     * One-column stack: the Configuration heading, then the calibration coefficients,
     * sampling-mode and capabilities tables, each nested in its own cell. The same empty spacer
     * cell object is added twice to separate the three sections.
     */
    private static PdfTable createCapabilitiesTable(JsonNode configuration) {
        PdfTable table = new PdfTable(1);
        table.setHorizontalAlignment(0);
        table.setSpacingAfter(10);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Configuration", HELVETICA_14_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(5);
        table.addCell(cell);

        cell = new PdfTableCell();
        cell.addElement(createCoefficientsTable(configuration));
        table.addCell(cell);

        PdfTableCell spacer = new PdfTableCell();
        table.addCell(spacer);

        cell = new PdfTableCell();
        cell.addElement(createSamplingModePermissionsTable(configuration));
        table.addCell(cell);

        table.addCell(spacer);

        cell = new PdfTableCell();
        cell.addElement(createPermissionsTable(configuration));
        table.addCell(cell);

        return table;
    }

    /**
     * Chooses the channel layout from the configuration id's fwtype: generation-3 firmware gets
     * the six-column table with a Label column, anything else the five-column table with an Index
     * heading. The id object and its fwtype are read without checks, so both must exist.
     */
    private static PdfTable createChannelTable(BomConfiguration config) {
        JsonNode configuration = config.getConfiguration();
        JsonNode id = configuration.get("id");
        int fwtype = id.get("fwtype").asInt();
        FirmwareType firmwareType = FirmwareType.getFirmwareType(fwtype);
        if (firmwareType.isGeneration3()) {
            return createChannelTableWithLabels(config);
        } else {
            return createChannelTableWithoutLabels(config);
        }
    }

    private static PdfTable createChannelTableWithLabels(BomConfiguration config) {
        // Six widths match the six cells populateTableWithChannels adds per row when showLabel is
        // true; in this layout the index column has a blank heading.
        float[] colsWidth = {0.2f, 0.4f, 2f, 1.6f, 0.4f, 0.4f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);

        ArrayList<PdfParagraph> headings = new ArrayList<>();
        headings.add(new PdfParagraph("", HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(KEY_TITLE, HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(NAME_TITLE, HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(LABEL_TITLE, HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(STATUS_TITLE, HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(FIRMWARE_TITLE, HELVETICA_10_BOLD));

        // Headings form the first row, one cell per width entry, before any channel rows are
        // added.
        for (PdfParagraph heading : headings) {
            PdfTableCell cell = new PdfTableCell(heading);
            cell.setHorizontalAlignment(0);
            cell.setVerticalAlignment(1);
            cell.setPaddingBottom(2);
            table.addCell(cell);
        }

        populateTableWithChannels(true, table, HELVETICA_10_NORMAL, config);
        return table;
    }

    private static PdfTable createChannelTableWithoutLabels(BomConfiguration config) {
        // Five widths match the five cells per row that populateTableWithChannels adds when
        // showLabel is false.
        float[] colsWidth = {0.4f, 0.5f, 2.2f, 0.5f, 0.6f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);

        ArrayList<PdfParagraph> headings = new ArrayList<>();
        headings.add(new PdfParagraph(INDEX_TITLE, HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(KEY_TITLE, HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(NAME_TITLE, HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(STATUS_TITLE, HELVETICA_10_BOLD));
        headings.add(new PdfParagraph(FIRMWARE_TITLE, HELVETICA_10_BOLD));

        for (PdfParagraph heading : headings) {
            PdfTableCell cell = new PdfTableCell(heading);
            cell.setHorizontalAlignment(0);
            cell.setVerticalAlignment(1);
            cell.setPaddingBottom(2);
            table.addCell(cell);
        }

        populateTableWithChannels(false, table, HELVETICA_10_NORMAL, config);
        return table;
    }

    /**
     * Lists calibration coefficients only for channels whose calibration object has kOrigin; other
     * channels are skipped. The bold header is added on the first such channel only, so a
     * configuration with none produces an empty table. Each listed channel gets a "channel" and
     * number pair, the kOrigin pair, then every calibration field whose name starts with c or x,
     * in the JSON field order.
     */
    private static PdfTable createCoefficientsTable(JsonNode configuration) {
        JsonNode configChannels = configuration.get("channel");
        boolean headerAdded = false;
        int index = 1;
        float[] colsWidth = {1, 1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);
        for (JsonNode configChannel : configChannels) {
            JsonNode calibration = configChannel.get("calibration");
            if (calibration != null && calibration.has("kOrigin")) {
                if (!headerAdded) {
                    PdfTableCell cell = new PdfTableCell(new PdfParagraph("Calibration", HELVETICA_10_BOLD));
                    cell.setHorizontalAlignment(0);
                    cell.setVerticalAlignment(1);
                    cell.setPaddingBottom(2);
                    // Spanning colsWidth.length lets the header fill the whole row of this
                    // two-column table.
                    cell.setColspan(colsWidth.length);
                    table.addCell(cell);

                    headerAdded = true;
                }
                table.addCell(new PdfParagraph("channel", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(Integer.toString(index), HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph("kOrigin", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(calibration.get("kOrigin").asText(), HELVETICA_10_NORMAL));
                Iterator<Map.Entry<String, JsonNode>> entrys = calibration.fields();
                while (entrys.hasNext()) {
                    Map.Entry<String, JsonNode> entry = entrys.next();
                    String key = entry.getKey();
                    // kOrigin starts with k, so this loop does not repeat it after the explicit
                    // kOrigin row.
                    if (key.startsWith("c") || key.startsWith("x")) {
                        table.addCell(new PdfParagraph(key, HELVETICA_10_NORMAL));
                        table.addCell(new PdfParagraph(entry.getValue().asText(), HELVETICA_10_NORMAL));
                    }
                }
                // Incremented only for listed channels, so calibrated channels at positions 1 and
                // 3 appear as channel 1 and channel 2.
                index += 1;
            }
        }
        return table;
    }

    /**
     * Stacks the factory default sections in one column: heading, realtime table, an empty cell,
     * settings table and power table. All of them read from the node that
     * getDeploymentOrConfiguration returned.
     */
    private static PdfTable createDefaultsTable(JsonNode deployment) {
        PdfTable table = new PdfTable(1);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Factory default setup", HELVETICA_14_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(5);
        table.addCell(cell);

        cell = new PdfTableCell();
        cell.addElement(createRealtimeTable(deployment));
        table.addCell(cell);

        cell = new PdfTableCell();
        table.addCell(cell);

        cell = new PdfTableCell();
        cell.addElement(createSettingsTable(deployment));
        table.addCell(cell);

        cell = new PdfTableCell();
        cell.addElement(createPowerTable(deployment));
        table.addCell(cell);

        return table;
    }

    /**
     * Shows a single Drawing row; the drawing field of the assembly node is read without a check.
     */
    private static PdfTable createMechanicalAssemblyTable(JsonNode assembly) {
        float[] colsWidth = {1, 2};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Assembly", HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(5);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        table.addCell(new PdfParagraph("Drawing", HELVETICA_10_NORMAL));
        table.addCell(new PdfParagraph(assembly.get("drawing").asText(), HELVETICA_10_NORMAL));

        return table;
    }

    /**
     * Cable drawings: an optional Data/power row from interface.drawing, then one row per channel
     * cable that has a drawing. Cables and configuration channels are walked in lockstep, so cable
     * i is labelled with the calibration name of channel i. channels must have at least as many
     * entries as the cable array, otherwise channelIterator.next throws NoSuchElementException.
     * Without a channel field the table holds only the header and any interface row.
     */
    private static PdfTable createMechanicalCableTable(JsonNode cableNode, JsonNode channels) {
        float[] colsWidth = {1, 2};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Cable drawing", HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(5);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);
        if (cableNode.has("interface")) {
            table.addCell(new PdfParagraph("Data/power", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(cableNode.get("interface").get("drawing").asText(), HELVETICA_10_NORMAL));
        }
        if (!cableNode.has("channel")) {
            return table;
        }
        JsonNode channelCables = cableNode.get("channel");
        Iterator<JsonNode> channelCableIterator = channelCables.iterator();
        Iterator<JsonNode> channelIterator = channels.iterator();

        while (channelCableIterator.hasNext()) {
            // The configuration channel advances even when this cable has no drawing, so the
            // positions stay paired.
            JsonNode channel = channelIterator.next();
            JsonNode channelCable = channelCableIterator.next();
            L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get(channel.get("type").asText());
            if (channelCable.has("drawing")) {
                table.addCell(new PdfParagraph(channelKey.getCalibrationName() + " drawing", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(channelCable.get("drawing").asText(), HELVETICA_10_NORMAL));
            }
        }

        return table;
    }

    /**
     * Recursively renders a mechanical JSON object as two-column rows. Hidden-prefixed fields are
     * dropped; cable, channel and assembly get their dedicated tables wherever they occur in the
     * tree; scalar values become name and value rows; any other object or array recurses with the
     * field name as a bold heading and the same indent. Each nested table sits in a cell spanning
     * both columns. The top call from getMechanicalTable passes the Mechanical heading, indent 0
     * and the configuration channels.
     */
    private static PdfTable createMechanicalFreeFormTable(JsonNode mechanicalNode, String category, int indent, JsonNode channels, PdfFont headerFont) {
        float[] colsWidth = {1, 2};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        if (category != null) {
            PdfTableCell cell = new PdfTableCell(new PdfParagraph(category, headerFont));
            cell.setHorizontalAlignment(0);
            cell.setVerticalAlignment(1);
            cell.setPaddingBottom(5);
            cell.setColspan(colsWidth.length);
            cell.setIndent(indent);
            table.addCell(cell);
        }

        Iterator<String> iterator = mechanicalNode.fieldNames();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (name.startsWith(HIDDEN_TEXT_PREFIX)) {
                continue;
            }

            PdfTableCell cell;
            if ("cable".equals(name)) {
                cell = formatMechanicalTableCell(createMechanicalCableTable(mechanicalNode.get("cable"), channels));
                table.addCell(cell);
            } else if ("channel".equals(name)) {
                cell = formatMechanicalTableCell(createMechanicalSensorTable(mechanicalNode.get("channel"), channels));
                table.addCell(cell);
            } else if ("assembly".equals(name)) {
                cell = formatMechanicalTableCell(createMechanicalAssemblyTable(mechanicalNode.get("assembly")));
                table.addCell(cell);
            } else {
                JsonNode value = mechanicalNode.get(name);
                // isValueNode is true for text, number, boolean and JSON null values, and each of
                // them prints through asText.
                if (value.isValueNode()) {
                    cell = new PdfTableCell(new PdfParagraph(name, HELVETICA_10_NORMAL));
                    cell.setIndent(indent);
                    table.addCell(cell);
                    cell = new PdfTableCell(new PdfParagraph(value.asText(), HELVETICA_10_NORMAL));
                    cell.setIndent(indent);
                    table.addCell(cell);
                } else {
                    // Arrays recurse too, but an array has no field names, so it produces only its
                    // heading row.
                    cell = formatMechanicalTableCell(createMechanicalFreeFormTable(value, name, indent, channels, HELVETICA_10_BOLD));
                    cell.setIndent(indent);
                    table.addCell(cell);
                }
            }
        }

        return table;
    }

    /**
     * Wraps a nested table in a padded cell spanning both columns of the parent free-form table,
     * so each nested section takes a full row.
     */
    protected static PdfTableCell formatMechanicalTableCell(PdfTable table) {
        PdfTableCell cell = new PdfTableCell(table);
        cell.setPaddingBottom(5);
        cell.setPaddingTop(5);
        cell.setColspan(2);
        return cell;
    }

    /**
     * Pairs each sensor entry with the configuration channel at the same position and writes type,
     * guard and rating rows labelled with that channel's calibration name. A sensor with none of
     * these fields adds no rows but still consumes a channel. As with cables, channels must be at
     * least as long as the sensor array.
     */
    private static PdfTable createMechanicalSensorTable(JsonNode sensors, JsonNode channels) {
        float[] colsWidth = {1, 2};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph(CHANNEL_TITLE, HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(5);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        Iterator<JsonNode> sensorIterator = sensors.iterator();
        Iterator<JsonNode> channelIterator = channels.iterator();
        while (sensorIterator.hasNext()) {
            JsonNode sensor = sensorIterator.next();
            JsonNode channel = channelIterator.next();
            L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get(channel.get("type").asText());
            if (sensor.has("type")) {
                table.addCell(new PdfParagraph(channelKey.getCalibrationName() + " type", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(sensor.get("type").asText(), HELVETICA_10_NORMAL));
            }
            if (sensor.has("guard")) {
                table.addCell(new PdfParagraph(channelKey.getCalibrationName() + " guard", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(sensor.get("guard").asText(), HELVETICA_10_NORMAL));
            }
            if (sensor.has("rating")) {
                table.addCell(new PdfParagraph(channelKey.getCalibrationName() + " rating", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(sensor.get("rating").asText(), HELVETICA_10_NORMAL));
            }
        }

        return table;
    }

    /**
     * One-column list: a title for each allowed permission via writePermission, then memory, cell
     * count, power and serial lines when their fields exist.
     */
    private static PdfTable createPermissionsTable(JsonNode configuration) {
        float[] colsWidth = {1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Capabilities", HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(2);
        table.addCell(cell);

        writePermission("Twist activation", "twistactivation", configuration, table);
        writePermission("Thresholding", "thresholding", configuration, table);
        writePermission("USB streaming", "streamusb", configuration, table);
        writePermission("Serial streaming", "streamserial", configuration, table);
        writePermission("Pause/Resume", "pauseresume", configuration, table);
        writePermission("WiFi", "wifi", configuration, table);
        if (configuration.has("meminfo") && configuration.get("meminfo").has("memoryusersize")) {
            int sizeInGigaBits = configuration.get("meminfo").get("memoryusersize").asInt();
            // The memory line multiplies memoryusersize by 30, so a value of 4 prints "Memory:
            // ~120M readings".
            int sizeInSamples = 30 * sizeInGigaBits;
            table.addCell(new PdfParagraph("Memory: ~" + sizeInSamples + "M readings", HELVETICA_10_NORMAL));
        }
        if (configuration.has("power")) {
            JsonNode power = configuration.get("power");
            if (power.has("cellcount")) {
                int cellCount = power.get("cellcount").asInt();
                table.addCell(new PdfParagraph("Cell count:" + cellCount, HELVETICA_10_NORMAL));
            }
            // Internal and external power are printed here as text only when they carry no
            // batterytype; batterytype values are listed instead by createPowerTable from the
            // deployment node.
            if (power.has("internal")) {
                JsonNode internal = power.get("internal");
                if (!internal.has("batterytype")) {
                    String internalPower = power.get("internal").asText();
                    table.addCell(new PdfParagraph(internalPower + " int power", HELVETICA_10_NORMAL));
                }
            }
            if (power.has("external")) {
                JsonNode external = power.get("external");
                if (!external.has("batterytype")) {
                    String externalPower = power.get("external").asText();
                    table.addCell(new PdfParagraph(externalPower + " ext power", HELVETICA_10_NORMAL));
                }
            }
        }
        if (configuration.has("serial") && configuration.get("serial").has("mode")) {
            String modeString = configuration.get("serial").get("mode").asText();
            // The raw mode string is mapped through L2SerialMode, and its UI text is printed
            // instead of the JSON value.
            L2SerialMode mode = L2SerialMode.getMode(modeString);
            table.addCell(new PdfParagraph(mode.getUIText() + " logic levels", HELVETICA_10_NORMAL));
        }

        return table;
    }

    /**
     * Unlike the other section tables, no Power header is added when deployment lacks power, so
     * the result is a table with no cells.
     */
    private static PdfTable createPowerTable(JsonNode deployment) {
        float[] colsWidth = {1, 1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        if (!deployment.has("power")) {
            return table;
        }

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Power", HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(2);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        JsonNode power = deployment.get("power");

        if (power.has("internal")) {
            JsonNode internal = power.get("internal");
            if (internal.has("batterytype")) {
                table.addCell(new PdfParagraph("internal batterytype", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(internal.get("batterytype").asText(), HELVETICA_10_NORMAL));
            }
            if (internal.has("cellcount")) {
                table.addCell(new PdfParagraph("internal cellcount", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(internal.get("cellcount").asText(), HELVETICA_10_NORMAL));
            }
        }
        if (power.has("external")) {
            JsonNode external = power.get("external");
            if (external.has("batterytype")) {
                table.addCell(new PdfParagraph("external batterytype", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(external.get("batterytype").asText(), HELVETICA_10_NORMAL));
            }
        }
        // hasPermission reads power.qi.permission, so a qi object whose permission is enabled adds
        // the Qi charging row.
        if (hasPermission("qi", power)) {
            table.addCell(new PdfParagraph("Qi charging", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph("allowed", HELVETICA_10_NORMAL));
        }

        return table;
    }

    /**
     * The Realtime header is always present; each row appears only when its entry has the nested
     * state, type or baudrate field.
     */
    private static PdfTable createRealtimeTable(JsonNode deployment) {
        float[] colsWidth = {1, 1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Realtime", HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(2);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        if (deployment.has("streamserial") && deployment.get("streamserial").has("state")) {
            table.addCell(new PdfParagraph("streamserial", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(deployment.get("streamserial").get("state").asText(), HELVETICA_10_NORMAL));
        }
        if (deployment.has("streamusb") && deployment.get("streamusb").has("state")) {
            table.addCell(new PdfParagraph("streamusb", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(deployment.get("streamusb").get("state").asText(), HELVETICA_10_NORMAL));
        }
        if (deployment.has("outputformat") && deployment.get("outputformat").has("type")) {
            table.addCell(new PdfParagraph("outputformat", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(deployment.get("outputformat").get("type").asText(), HELVETICA_10_NORMAL));
        }
        if (deployment.has("serial") && deployment.get("serial").has("baudrate")) {
            table.addCell(new PdfParagraph("serial baudrate", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(Integer.toString(deployment.get("serial").get("baudrate").asInt()), HELVETICA_10_NORMAL));
        }

        return table;
    }

    /**
     * Builds the Sampling section. The header is added before the sampling check, so a deployment
     * without sampling still shows the heading alone. Once sampling exists the enable row is
     * always written; the other rows depend on their fields, taken from both the sampling object
     * and top-level deployment fields such as memformat, starttime and thresholding.
     */
    private static PdfTable createSamplingDefaultsTable(JsonNode configuration, JsonNode deployment) {
        float[] colsWidth = {1, 1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Sampling", HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(2);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        if (!deployment.has("sampling")) {
            return table;
        }
        JsonNode sampling = deployment.get("sampling");

        table.addCell(new PdfParagraph("enable", HELVETICA_10_NORMAL));
        // getEnableState gives "off" when enable is missing, otherwise the text State provides for
        // the boolean.
        table.addCell(new PdfParagraph(getEnableState(sampling), HELVETICA_10_NORMAL));
        if (deployment.has("memformat") && deployment.get("memformat").has("type")) {
            table.addCell(new PdfParagraph("memformat", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(deployment.get("memformat").get("type").asText(), HELVETICA_10_NORMAL));
        }
        if (deployment.has("starttime")) {
            table.addCell(new PdfParagraph("starttime", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(deployment.get("starttime").asText(), HELVETICA_10_NORMAL));
        }
        if (deployment.has("endtime")) {
            table.addCell(new PdfParagraph("endtime", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(deployment.get("endtime").asText(), HELVETICA_10_NORMAL));
        }
        if (deployment.has("thresholding") && deployment.get("thresholding").has("state")) {
            table.addCell(new PdfParagraph("thresholding", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(deployment.get("thresholding").get("state").asText(), HELVETICA_10_NORMAL));
        }
        if (deployment.has("twistactivation") && deployment.get("twistactivation").has("state")) {
            table.addCell(new PdfParagraph("twistactivation", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(deployment.get("twistactivation").get("state").asText(), HELVETICA_10_NORMAL));
        }
        if (sampling.has("mode")) {
            table.addCell(new PdfParagraph("mode", HELVETICA_10_NORMAL));
            String modeString = sampling.get("mode").asText();
            table.addCell(new PdfParagraph(modeString, HELVETICA_10_NORMAL));
        }
        if (sampling.has("period")) {
            table.addCell(new PdfParagraph("period", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(sampling.get("period").asText(), HELVETICA_10_NORMAL));
        }
        if (sampling.has("burstinterval")) {
            table.addCell(new PdfParagraph("burstinterval", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(Integer.toString(sampling.get("burstinterval").asInt()), HELVETICA_10_NORMAL));
        }
        if (sampling.has("burstlength")) {
            table.addCell(new PdfParagraph("burstlength", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(Integer.toString(sampling.get("burstlength").asInt()), HELVETICA_10_NORMAL));
        }
        if (sampling.has("measurementcount")) {
            table.addCell(new PdfParagraph("measurementcount", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(Integer.toString(sampling.get("measurementcount").asInt()), HELVETICA_10_NORMAL));
        }
        if (sampling.has("measurementperiod")) {
            table.addCell(new PdfParagraph("measurementperiod", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(Integer.toString(sampling.get("measurementperiod").asInt()), HELVETICA_10_NORMAL));
        }
        // The permission for regimes comes from the configuration, but the values come from
        // deployment, which must then contain a regimes object.
        if (hasPermission("regimes", configuration)) {
            PdfTableCell regimesTitleCell = new PdfTableCell(new PdfParagraph("Regimes", HELVETICA_10_BOLD));
            regimesTitleCell.setHorizontalAlignment(0);
            regimesTitleCell.setVerticalAlignment(1);
            regimesTitleCell.setPaddingBottom(2);
            regimesTitleCell.setColspan(colsWidth.length);
            table.addCell(regimesTitleCell);

            JsonNode regimes = deployment.get("regimes");
            if (regimes.has("direction")) {
                table.addCell(new PdfParagraph("direction", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(regimes.get("direction").asText(), HELVETICA_10_NORMAL));
            }
            if (regimes.has("reference")) {
                table.addCell(new PdfParagraph("reference", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(regimes.get("reference").asText(), HELVETICA_10_NORMAL));
            }
            if (regimes.has("count")) {
                table.addCell(new PdfParagraph("count", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(regimes.get("count").asText(), HELVETICA_10_NORMAL));
            }
            // A top-level deployment regime array takes priority; otherwise the list nested in
            // regimes.regime is used.
            JsonNode regimeArray = deployment.has("regime") ? deployment.get("regime") : regimes.get("regime");
            // index counts every regime entry, even one without any printed field, so the second
            // entry is always labelled regime 2.
            int index = 1;
            for (JsonNode regime : regimeArray) {
                if (regime.has("binsize")) {
                    table.addCell(new PdfParagraph("regime " + index + " binsize", HELVETICA_10_NORMAL));
                    table.addCell(new PdfParagraph(Double.toString(regime.get("binsize").asDouble()), HELVETICA_10_NORMAL));
                }
                if (regime.has("samplingperiod")) {
                    table.addCell(new PdfParagraph("regime " + index + " period", HELVETICA_10_NORMAL));
                    table.addCell(new PdfParagraph(Integer.toString(regime.get("samplingperiod").asInt()), HELVETICA_10_NORMAL));
                }
                if (regime.has("boundary")) {
                    table.addCell(new PdfParagraph("regime " + index + " boundary", HELVETICA_10_NORMAL));
                    table.addCell(new PdfParagraph(Integer.toString(regime.get("boundary").asInt()), HELVETICA_10_NORMAL));
                }
                index++;
            }
        }

        // Directional sampling follows the same pattern: permission from the configuration, values
        // from deployment.ddsampling. Periods print as whole longs and thresholds through
        // Double.toString, so 5 becomes "5.0".
        if (hasPermission("ddsampling", configuration)) {
            PdfTableCell ddsamplingTitleCell = new PdfTableCell(new PdfParagraph("Directional", HELVETICA_10_BOLD));
            ddsamplingTitleCell.setHorizontalAlignment(0);
            ddsamplingTitleCell.setVerticalAlignment(1);
            ddsamplingTitleCell.setPaddingBottom(2);
            ddsamplingTitleCell.setColspan(colsWidth.length);
            table.addCell(ddsamplingTitleCell);

            JsonNode ddsampling = deployment.get("ddsampling");
            if (ddsampling.has("direction")) {
                table.addCell(new PdfParagraph("direction", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(ddsampling.get("direction").asText(), HELVETICA_10_NORMAL));
            }
            if (ddsampling.has("fastperiod")) {
                table.addCell(new PdfParagraph("fastperiod", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(Long.toString(ddsampling.get("fastperiod").asLong()), HELVETICA_10_NORMAL));
            }
            if (ddsampling.has("slowperiod")) {
                table.addCell(new PdfParagraph("slowperiod", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(Long.toString(ddsampling.get("slowperiod").asLong()), HELVETICA_10_NORMAL));
            }
            if (ddsampling.has("fastthreshold")) {
                table.addCell(new PdfParagraph("fastthreshold", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(Double.toString(ddsampling.get("fastthreshold").asDouble()), HELVETICA_10_NORMAL));
            }
            if (ddsampling.has("slowthreshold")) {
                table.addCell(new PdfParagraph("slowthreshold", HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(Double.toString(ddsampling.get("slowthreshold").asDouble()), HELVETICA_10_NORMAL));
            }
        }
        return table;
    }

    /**
     * Wraps the Sampling table under its own Factory default setup heading;
     * getConfigurationFactoryTable places it in the right-hand column.
     */
    private static PdfTable createSamplingFactoryDefaultsTable(JsonNode configuration, JsonNode deployment) {
        float[] colsWidth = {1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Factory default setup", HELVETICA_14_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(5);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        cell = new PdfTableCell();
        cell.addElement(createSamplingDefaultsTable(configuration, deployment));
        table.addCell(cell);

        return table;
    }

    /**
     * Continuous is always listed with the speed name SubSecondPeriod derives from
     * sampling.userperiodlimit; each other mode is listed with the same speed text when
     * writeSamplingModeSpeed finds it allowed. sampling.userperiodlimit is read without checks, so
     * the configuration must contain it.
     */
    private static PdfTable createSamplingModePermissionsTable(JsonNode configuration) {
        float[] colsWidth = {1, 1.2f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph("Supported sampling modes", HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(2);
        cell.setColspan(2);
        table.addCell(cell);

        int userPeriodLimit = configuration.get("sampling").get("userperiodlimit").asInt();
        String speed = SubSecondPeriod.getRate(userPeriodLimit).getName();
        table.addCell(new PdfParagraph("Continuous", HELVETICA_10_NORMAL));
        table.addCell(new PdfParagraph(speed, HELVETICA_10_NORMAL));

        // Modes with a fast variant use the six-argument overload, which consults the fast
        // property first; Regimes and DDsampling use the five-argument overload directly.
        writeSamplingModeSpeed("Aggregation", speed, "aggregate", "", configuration, table);
        writeSamplingModeSpeed("Averaging", speed, "average", "fastaverage", configuration, table);
        writeSamplingModeSpeed("Bursting", speed, "burst", "fastburst", configuration, table);
        writeSamplingModeSpeed("Tides", speed, "tide", "fasttide", configuration, table);
        writeSamplingModeSpeed("Waves", speed, "wave", "fastwave", configuration, table);
        writeSamplingModeSpeed("Regimes", speed, "regimes", configuration, table);
        writeSamplingModeSpeed("DDsampling", speed, "ddsampling", configuration, table);

        // Fast periods are joined with commas: [1, 2, 4] builds "1 2 4 ", trims to "1 2 4" and
        // becomes "1,2,4".
        if (configuration.get("sampling").has("availablefastperiods")) {
            JsonNode sampling = configuration.get("sampling");
            JsonNode array = sampling.get("availablefastperiods");
            StringBuilder periods = new StringBuilder();
            for (JsonNode item : array) {
                periods.append(item.asInt()).append(" ");
            }
            String availableString = periods.toString().trim().replace(" ", ",");
            table.addCell(new PdfParagraph("Available periods", HELVETICA_10_NORMAL));
            table.addCell(new PdfParagraph(availableString, HELVETICA_10_NORMAL));
        }

        return table;
    }

    /**
     * Altitude, prompt and confirmation are read from the top level of the deployment, then the
     * remaining settings from deployment.settings. Altitude is checked at both levels, so it can
     * appear twice.
     */
    private static PdfTable createSettingsTable(JsonNode deployment) {
        float[] colsWidth = {1, 1};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        PdfTableCell cell = new PdfTableCell(new PdfParagraph(SETTINGS_TITLE, HELVETICA_10_BOLD));
        cell.setHorizontalAlignment(0);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(2);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);

        addAltitudeSetting(deployment, table, HELVETICA_10_NORMAL);
        addPromptSetting(deployment, table, HELVETICA_10_NORMAL);
        addConfirmationSetting(deployment, table, HELVETICA_10_NORMAL);

        if (deployment.has("settings")) {
            JsonNode settings = deployment.get("settings");
            addCastDetectionSetting(settings, table, HELVETICA_10_NORMAL);
            addSensorPowerOnSetting(settings, table, HELVETICA_10_NORMAL);
            addFetchPowerOffDelaySetting(settings, table, HELVETICA_10_NORMAL);
            addInputTimeoutSetting(settings, table, HELVETICA_10_NORMAL);
            addAltitudeSetting(settings, table, HELVETICA_10_NORMAL);
            addConductivitySetting(settings, table, HELVETICA_10_NORMAL);
            addDensitySetting(settings, table, HELVETICA_10_NORMAL);
            addPressureSetting(settings, table, HELVETICA_10_NORMAL);
            addAtmPressureSetting(settings, table, HELVETICA_10_NORMAL);
            addTemperatureSetting(settings, table, HELVETICA_10_NORMAL);
            addSalinitySetting(settings, table, HELVETICA_10_NORMAL);
            addSpecificConductivitySetting(settings, table, HELVETICA_10_NORMAL);
            addAverageSoundSpeedSetting(settings, table, HELVETICA_10_NORMAL);
        }

        return table;
    }

    /**
     * Returns the deployment tree when it exists and is not JSON null; otherwise the configuration
     * tree takes its place, so deployment-reading tables always get one of the two.
     */
    static JsonNode getDeploymentOrConfiguration(BomConfiguration config) {
        JsonNode deployment = config.getDeployment();
        if (deployment == null || deployment.isNull()) {
            return config.getConfiguration();
        }
        return deployment;
    }

    private static String getEnableState(JsonNode sampling) {
        if (!sampling.has("enable")) {
            return "off";
        }
        return State.getState(sampling.get("enable").asBoolean());
    }

    /**
     * Returns null when id has no firmware, which getFirmwareStringForDescription turns into no
     * firmware prefix. Otherwise fwtype 3 and firmware 1.2 give "fwtype: 3, fwversion: 1.200".
     */
    private static String getFirmwareInfo(JsonNode configuration) {
        JsonNode id = configuration.get("id");
        if (!id.has("firmware")) {
            return null;
        }
        int fwtype = id.get("fwtype").asInt();
        String fwString = String.format(Locale.ENGLISH, "%,.3f", id.get("firmware").asDouble());
        return "fwtype: " + fwtype + ", fwversion: " + fwString;
    }

    /**
     * Without a model field this returns an empty string, so the description gets no model text.
     */
    private static String getModelInfo(JsonNode configuration) {
        JsonNode id = configuration.get("id");
        if (!id.has("model")) {
            return "";
        }
        return "model: " + id.get("model").asText();
    }

    /**
     * A configuration id without type counts as a logger, which turns on the firmware text and the
     * capabilities page.
     */
    private static ProductType getProductType(JsonNode configuration) {
        JsonNode id = configuration.get("id");
        if (id.has("type")) {
            return ProductType.get(id.get("type").asText());
        } else {
            return ProductType.LOGGER;
        }
    }

    /**
     * True only when the property exists and Permission.isEnabled accepts its permission text;
     * that property object must then have a permission field.
     */
    private static boolean hasPermission(String property, JsonNode json) {
        if (!json.has(property)) {
            return false;
        }
        String permission = json.get(property).get("permission").asText();
        return Permission.isEnabled(permission);
    }

    /**
     * Content is added in reading order: footer and logo, the title at a fixed absolute position,
     * the description, the Channels heading and the channel table. Logger products then get a page
     * break and the capabilities and defaults page; a non-null mechanical tree adds another page
     * break and its table.
     */
    private static PdfDocument populateDocument(BomConfiguration config) throws IOException {
        PdfDocument document = new OEMProductConfiguration();
        File file = config.getFile();
        Part part = config.getPart();
        JsonNode configuration = config.getConfiguration();
        JsonNode deployment = getDeploymentOrConfiguration(config);
        JsonNode mechanical = config.getMechanical();

        document.setFooter(getFooter(file));
        document.add(document.getFacilityLogo());

        PdfParagraph titleParagraph = new PdfParagraph(TITLE, HELVETICA_20_BOLD, 1, 1.0F);
        titleParagraph.setAbsolutePosition(10, 760);
        document.add(titleParagraph);

        ProductType type = getProductType(configuration);
        String firmwareString = getFirmwareStringForDescription(type, configuration);
        document.add(getDescriptionParagraph(part, firmwareString));

        PdfTableCell channelTitleCell = new PdfTableCell(new PdfParagraph(CHANNEL_TITLE, HELVETICA_14_BOLD));
        channelTitleCell.setHorizontalAlignment(0);
        channelTitleCell.setVerticalAlignment(1);
        document.add(channelTitleCell);

        PdfTable table = new PdfTable(new float[]{1});
        // The channel table sits inside a single-cell wrapper at MAX_PAGE_WIDTH percent, while the
        // inner table fills 100 percent of that cell.
        table.setWidthPercentage(MAX_PAGE_WIDTH);
        table.setHorizontalAlignment(1);
        table.setSpacingAfter(5);
        PdfTableCell channelCell = new PdfTableCell();
        channelCell.addElement(createChannelTable(config));
        table.addCell(channelCell);
        document.add(table);

        // Only loggers get the capabilities and factory defaults page; other product types go
        // straight to the mechanical section, if any.
        if (ProductType.LOGGER.equals(type)) {
            document.add(new PdfPageBreak());
            document.add(getConfigurationFactoryTable(configuration, deployment));
        }

        // Only a Java null mechanical tree skips this page.
        if (mechanical != null) {
            document.add(new PdfPageBreak());
            document.add(getMechanicalTable(configuration, mechanical));
        }

        return document;
    }

    /**
     * Two-column page with one row: the left cell stacks capabilities, built from the
     * configuration, and factory defaults, built from the deployment; the right cell holds the
     * sampling factory defaults.
     */
    private static PdfContent getConfigurationFactoryTable(JsonNode configuration, JsonNode deployment) {
        PdfTable table = new PdfTable(2);
        table.setWidthPercentage(MAX_PAGE_WIDTH);
        table.setSpacingAfter(5);
        PdfTableCell cell = new PdfTableCell();
        cell.addElement(createCapabilitiesTable(configuration));
        cell.addElement(createDefaultsTable(deployment));
        table.addCell(cell);
        cell = new PdfTableCell();
        cell.addElement(createSamplingFactoryDefaultsTable(configuration, deployment));
        table.addCell(cell);
        return table;
    }

    /**
     * Only loggers get firmware text. With both firmware and model it reads "fwtype: …, fwversion:
     * …, model: X"; without firmware only the model part remains; other product types get an empty
     * string.
     */
    private static String getFirmwareStringForDescription(ProductType type, JsonNode configuration) {
        String firmwareString = "";
        if (ProductType.LOGGER.equals(type)) {
            String firmware = getFirmwareInfo(configuration);
            firmwareString = (firmware == null ? "" : firmware + ", ") + getModelInfo(configuration);
        }
        return firmwareString;
    }

    /**
     * Starts the recursive mechanical walk with configuration.channel so cable and sensor rows can
     * be labelled by channel position.
     */
    private static PdfContent getMechanicalTable(JsonNode configuration, JsonNode mechanical) {
        PdfTable table = new PdfTable(new float[]{1});
        table.setWidthPercentage(MAX_PAGE_WIDTH);
        table.setHorizontalAlignment(1);
        PdfTableCell mechanicalCell = new PdfTableCell();
        mechanicalCell.addElement(createMechanicalFreeFormTable(mechanical, "Mechanical", 0, configuration.get("channel"), HELVETICA_14_BOLD));
        table.addCell(mechanicalCell);
        return table;
    }

    /**
     * Builds three lines: the part description, the BOM number and revision string, and the
     * firmware string. A customer part number is appended to the second line when the customer is
     * non-null and non-empty and the customer part is non-null.
     */
    protected static PdfContent getDescriptionParagraph(Part part, String firmwareString) {
        StringBuilder sb = new StringBuilder(part.getDescription());
        sb.append("\n");
        String partString = String.format("RBR#%srev%s", part.getBomNumber(), part.getBomRevision());
        sb.append(partString);
        if (part.getCustomer() != null && (!part.getCustomer().isEmpty()) && part.getCustomerPart() != null) {
            String customerPartString = String.format("%s#%s", part.getCustomer(), part.getCustomerPart());
            // The length test uses the customer string before any comma is prepended: 22 + 40 = 62
            // reaches 60 and moves it to a new line, while 22 + 30 = 52 keeps it inline after ",
            // ".
            if (partString.length() + customerPartString.length() >= 60) {
                sb.append("\n");
            } else {
                customerPartString = ", " + customerPartString;
            }
            sb.append(customerPartString);
        }
        sb.append("\n");
        sb.append(firmwareString);
        PdfParagraph descriptionParagraph = new PdfParagraph(sb.toString(), HELVETICA_10_BOLD);
        descriptionParagraph.setAlignment(1);
        descriptionParagraph.setSpacingAfter(10);
        return descriptionParagraph;
    }

    /**
     * The footer is the BOM number and revision, followed by " - DRAFT" for unreleased files, then
     * the facility footer text on a second line.
     */
    protected static PdfFooter getFooter(File file) {
        String footerPart = "RBR#" + file.getBomNumber() + "rev" + file.getBomRevision();
        if (!file.isReleased()) {
            footerPart += " - DRAFT";
        }
        return new PdfFooter(new PdfParagraph(footerPart + "\n" + RuntimeOptions.getFacilityFooterText(), HELVETICA_10_NORMAL));
    }

    /**
     * Adds one row per visible channel. Configuration and deployment channels are walked in
     * lockstep, so deployment channel i supplies the status of configuration channel i, and the
     * deployment array must be at least as long. Statistics channels are named by
     * addStatisticsChannelName and all others by addChannelName.
     */
    private static void populateTableWithChannels(boolean showLabel, PdfTable table, PdfFont contentFont, BomConfiguration config) {
        JsonNode configuration = config.getConfiguration();
        JsonNode deployment = getDeploymentOrConfiguration(config);

        JsonNode configChannels = configuration.get("channel");
        JsonNode deploymentChannels = deployment.get("channel");
        Iterator<JsonNode> configChannelIterator = configChannels.iterator();
        Iterator<JsonNode> deployChannelIterator = deploymentChannels.iterator();
        int index = 1;

        while (configChannelIterator.hasNext()) {
            String visibility;
            JsonNode configChannel = configChannelIterator.next();
            // The deployment iterator advances before the hidden check, so skipping a channel
            // keeps the two arrays paired.
            JsonNode deployChannel =  deployChannelIterator.next();
            // Visibility falls back to the configuration status field when no visibility field
            // exists, so one of the two must be present.
            if (configChannel.has("visibility")) {
                visibility = configChannel.get("visibility").asText();
            } else {
                visibility = configChannel.get("status").asText();
            }
            // Any capitalization of hidden drops the row. index does not advance for skipped
            // channels, so visible rows are numbered without gaps: with channels A, hidden B and
            // C, C is shown as 2.
            if (visibility.toLowerCase(Locale.ROOT).equalsIgnoreCase("hidden")) {
                continue;
            }
            L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get(configChannel.get("type").asText());
            table.addCell(addChannelIndex(index, contentFont));
            table.addCell(addChannelKey(channelKey, contentFont));
            table.addCell(channelKey.isStatisticsChannel() ? addStatisticsChannelName(channelKey, configChannel, configChannels, contentFont) : addChannelName(channelKey, contentFont));
            // When showLabel is true the table has six columns; a channel with no label gets an
            // empty label cell so the row keeps six cells.
            if (showLabel) {
                // A missing label gives an empty cell; labels that are present are lowercased.
                String label = configChannel.get("label") != null ? configChannel.get("label").asText().toLowerCase(Locale.ROOT) : "";
                table.addCell(new PdfParagraph(label, contentFont));
            }
            // Status comes from the deployment channel, not the configuration, and is lowercased.
            table.addCell(addChannelStatus(deployChannel.get("status").asText().toLowerCase(Locale.ROOT), contentFont));
            table.addCell(addModuleFirmwareVersion(channelKey, configChannel, contentFont));
            index += 1;
        }
    }

    /**
     * Adds only the title, one cell in the one-column capabilities table, when the property's
     * permission equals Allowed ignoring case; any other value or a missing property adds nothing.
     */
    private static void writePermission(String title, String property, JsonNode json, PdfTable table) {
        if (json.has(property)) {
            String permission = json.get(property).get("permission").asText();
            if (permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT))) {
                table.addCell(new PdfParagraph(title, HELVETICA_10_NORMAL));
            }
        }
    }

    /**
     * Adds a title and speed pair when the property's permission equals Allowed ignoring case; the
     * same speed text is used for every mode.
     */
    private static void writeSamplingModeSpeed(String title, String fastrate, String property, JsonNode json, PdfTable table) {
        if (json.has(property)) {
            String speedPermission = json.get(property).get("permission").asText();
            if (speedPermission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT))) {
                table.addCell(new PdfParagraph(title, HELVETICA_10_NORMAL));
                table.addCell(new PdfParagraph(fastrate, HELVETICA_10_NORMAL));
            }
        }
    }

    /**
     * When the fast property exists it must be allowed before the base property is checked, so a
     * fast property that is present but not allowed omits the mode even if the base mode is
     * allowed. When the fast property is absent, only the base property decides. Example: burst
     * allowed with fastburst absent lists Bursting; with fastburst present but not allowed,
     * Bursting is not listed.
     */
    private static void writeSamplingModeSpeed(String title, String fastrate, String property, String fastproperty, JsonNode json,
                                               PdfTable table) {
        if (json.has(fastproperty)) {
            String permission = json.get(fastproperty).get("permission").asText();
            if (permission.toLowerCase(Locale.ROOT).equals(FACTORY_ALLOW.toLowerCase(Locale.ROOT))) {
                writeSamplingModeSpeed(title, fastrate, property, json, table);
            }
        } else {
            writeSamplingModeSpeed(title, fastrate, property, json, table);
        }
    }

}

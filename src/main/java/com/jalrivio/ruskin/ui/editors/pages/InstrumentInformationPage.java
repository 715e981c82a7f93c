/*
 * Builds and refreshes a form page for one instrument. The page has a details group (model,
 * serial, firmware, baud), an optional battery group, a channel table, and a row for an outgoing
 * data socket with a manual disconnect button. createFormContent builds the widgets in order and
 * then calls populate, which fills them from the instrument model and sizes the channel column.
 * update later re-reads channel ranging modes and calibration, then posts the table refresh and
 * the button state to the display thread. populate stores the channel array and calibration flag
 * in fields that update reads afterwards, and a nested listener accepts only digits, backspace and
 * delete in the port field.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.CalibrationCoefficientProvider;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.ChannelColumn;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.ChannelNameProvider;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Form page bound to the ClientLoggerModel passed to the constructor (referenced as instrument);
 * it owns every widget below and refreshes them through populate and update.
 */
public class InstrumentInformationPage extends RBRInstrumentFormPage {

    private static final Logger LOG = Logger.getLogger(InstrumentInformationPage.class);
    private static final String CHANNELS = Messages.CHANNELS;
    private static final String MANUAL_DISCONNECT = Messages.InstrumentInformationPage_MANUAL_DISCONNECT;
    private static final String MANUAL_DISCONNECT_TOOLTIP = Messages.InstrumentInformationPage_MANUAL_DISCONNECT_TOOLTIP;

    private static final String FW_UNSUPPORTED = Messages.InstrumentInformationPage_FW_UNSUPPORTED;



    /**
     * Platform check used here for explicit white backgrounds on labels and groups and for the
     * pixel sizes of the channel table.
     */
    public static boolean isWindows() {
        return RuntimeOptions.isWindows();
    }

    /**
     * Channel array written by populate; update indexes it alongside a freshly read array, and a
     * null value makes both methods skip their channel work.
     */
    RuskinChannel[] measuredChannels=null;

    private TableViewer channelTableViewer;
    private Table channelTable;
    private Text baudText;
    private FirmwareVersion firmwareVersion;

    private FormToolkit ftk;
    private Composite parent;
    private Composite loggerSectionComposite;

    private Label updateRuskinLabel;
    private Label isNotCalibratedLabel;
    private Text socket;
    private Button socketButton;
    private Label socketOpenMessageLabel;
    private Button manualDisconnectButton;
    private SocketTextBoxListener socketTextBoxListener;
    /**
     * Last known calibration state: populate sets it either way, while update only ever changes it
     * from false to true and then hides the warning label.
     */
    private boolean isCalibrated;

    /* Top */
    private Group detailsGroup;
    private Group powerGroup;
    private Text nameText;
    private Text serialText;
    private Text firmwareVersionText;

    /* Power */
    private Text intPowerText;


    /**
     * Exists only when the instrument reports a battery voltage; each press starts a new
     * BatteryVoltageUpdateThread.
     */
    protected Button internalVoltageButton;


    public InstrumentInformationPage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
        super(editor, id, title, instrument);
    }

    /**
     * Builds the channel table inside the fixed-height scrolled composite from
     * getTableControlComposite, attaching a TableViewer whose content and label providers supply
     * the rows and cell text.
     */
    private void createChannelSection(final Composite composite_parent) {
        Composite composite = this.getTableControlComposite(composite_parent);

        Section channelSection = this.ftk.createSection(composite, Section.NO_TITLE);

        channelSection.setText(CHANNELS);

        GridLayout channelSectionFL = new GridLayout();
        channelSectionFL.marginWidth = 0;

        channelSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        channelSection.setLayout(channelSectionFL);

        this.channelTable = ftk.createTable(channelSection, SWT.H_SCROLL | SWT.V_SCROLL);

        channelSection.setClient(this.channelTable);

        this.channelTableViewer = new TableViewer(this.channelTable);
        channelTableViewer.setContentProvider(new ChannelNameProvider());
        channelTableViewer.setLabelProvider(new CalibrationCoefficientProvider());

        // The columns must exist before populate looks up and resizes columns 1 and 2.
        layoutChannelDescriptionTable(this.channelTable);

        // Shows the full text of the cell under the pointer as the table tooltip, so text cut off
        // by a narrow column can still be read; when the pointer is not over a row and cell, the
        // tooltip is cleared.
        this.channelTable.addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
            Point pt = new Point(event.x, event.y);
            TableItem item = channelTableViewer.getTable().getItem(pt);
            ViewerCell vcell = channelTableViewer.getCell(pt);

            if ((item != null) && (vcell != null)) {
                channelTable.setToolTipText(vcell.getText());
            } else {
                channelTable.setToolTipText(null);
            }
        });
    }

    /**
     * Builds the page in a fixed order: property section, channel table, socket and disconnect
     * row, then populate. populate writes to widgets from all three sections and reads the
     * firmwareVersion cached by the property section, so it must stay last.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        this.ftk = managedForm.getToolkit();
        GridLayout formGL = new GridLayout();
        formGL.marginWidth = 0;
        formGL.verticalSpacing = 0;
        formGL.marginHeight = 0;

        // Zero margins and spacing on both the form body and its parent keep the page flush with
        // the editor edges.
        form.getBody().setLayout(formGL);
        form.getParent().setLayout(formGL);
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        this.parent = ftk.createComposite(form.getBody());
        GridLayout parentLayout = new GridLayout();
        parentLayout.marginTop = 0;
        this.parent.setLayout(parentLayout);

        this.parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        this.createLoggerPopertySection(parent);
        this.createChannelSection(parent);

        this.createLoggerDisconnectSection(parent);

        populate();
    }


    /**
     * Builds two rows. The first is a socket row (checkbox, port field, red error label) that
     * opens or closes the instrument's outgoing data stream. The second holds the manual
     * disconnect button and, in factory runtime mode with a real instrument, a factory-mode
     * switch.
     */
    private void createLoggerDisconnectSection(Composite composite_parent) {
        // Port saved in preferences under this instrument's serial ID; a null value leaves the
        // port field empty.
        Integer port = RBRPreferences.getOutgoingSocketDataStream(instrument.getSerialID());

        Composite socketComp = new Composite(composite_parent, SWT.NONE);
        GridLayout socketCompGL = new GridLayout();
        socketCompGL.numColumns = 4;
        socketCompGL.makeColumnsEqualWidth = false;
        socketCompGL.marginHeight = 0;
        socketCompGL.marginTop = 0;
        socketCompGL.marginWidth = 0;
        GridData socketCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        socketComp.setLayout(socketCompGL);
        socketComp.setLayoutData(socketCompGD);
        socketComp.setBackground(Colours.WHITE);

        this.socketButton = new Button(socketComp, SWT.CHECK);
        socketButton.setBackground(Colours.WHITE);
        socketButton.setText(Messages.InstrumentInformationPage_SOCKET_LABEL);
        // The checkbox mirrors the current socket state, so a page opened while the socket is
        // already open shows it checked.
        socketButton.setSelection(instrument.isDataSocketOpen());
        // Unchecking closes the socket and unlocks the port field. Checking parses the field,
        // tries to open the socket and confirms with isDataSocketOpen. On success the port is
        // saved for this serial ID and the field is locked; on failure the box is unchecked again
        // and the instrument's error message appears in the label.
        socketButton.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
            if (!socketButton.getSelection()) {
                instrument.closeDataStreamSocket();
                socket.setEnabled(true);
            } else {
                // Get the port number from the textfield
                Integer port1 = Integer.parseInt(socket.getText());
                instrument.openDataStreamSocket(port1);

                if (instrument.isDataSocketOpen()) {
                    RBRPreferences.setOutgoingSocketDataStream(instrument.getSerialID(), port1);
                    socket.setEnabled(false);
                    socketOpenMessageLabel.setText("");
                } else {
                    // Failed to open.
                    socketButton.setSelection(false);
                    socketOpenMessageLabel.setText(Messages.InstrumentInformationPage_SOCKET_OPEN_ERROR_LABEL + ": " +
                            instrument
                            .getOutgoingSocketErrorMessage());
                }
            }
        });
        this.socket = new Text(socketComp, SWT.BORDER);
        if (port == null || port == 0) {
                port = RBRPreferences.getOutgoingSocketDataStream(instrument.getSerialID());
        }
        // The text is set before the verify and modify listeners are attached below, so the saved
        // port is shown without passing through the keystroke filter and without toggling the
        // checkbox.
        this.socket.setText(port == null ? "" : port.toString());
        // Locked while the socket is open; the checkbox handler unlocks it when the socket is
        // closed.
        this.socket.setEnabled(!instrument.isDataSocketOpen());
        GridData socketTextGD = new GridData();
        socketTextGD.widthHint = 40;
        socket.setLayoutData(socketTextGD);
        // One listener object serves as both the modify and the verify listener for the port
        // field.
        socketTextBoxListener = new SocketTextBoxListener(this);
        socket.addModifyListener(socketTextBoxListener);
        socket.addVerifyListener(socketTextBoxListener);

        /* Label */
        socketOpenMessageLabel = new Label(socketComp, SWT.NONE);
        socketOpenMessageLabel.setBackground(Colours.WHITE);
        socketOpenMessageLabel.setForeground(Colours.RED);
        GridData messageGD = new GridData();
        messageGD.widthHint = 330;
        socketOpenMessageLabel.setLayoutData(messageGD);

        /* disconnect button section */
        Composite buttonComp= new Composite(composite_parent, SWT.NONE);
        GridLayout buttonCompGL = new GridLayout();
        buttonCompGL.numColumns = 2;
        buttonCompGL.makeColumnsEqualWidth = false;
        GridData buttonCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        buttonComp.setLayout(buttonCompGL);
        buttonComp.setLayoutData(buttonCompGD);
        buttonComp.setBackground(Colours.WHITE);

        manualDisconnectButton = new Button(buttonComp, SWT.PUSH);
        manualDisconnectButton.setText(MANUAL_DISCONNECT);
        manualDisconnectButton.setToolTipText(MANUAL_DISCONNECT_TOOLTIP);
        // Starts disabled; updateDisconnectButton enables it once the instrument is streaming
        // under the allowed profiling settings.
        manualDisconnectButton.setEnabled(false);
        manualDisconnectButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                LOG.info("Manual disconnect button pressed.");
                try {
                    // A failed disconnect is only logged at info level; the button state is left
                    // to the next updateDisconnectButton call.
                    instrument.manualDisconnect();
                } catch (RBRInstrumentException e1) {
                    LOG.info(e1.getMessage());
                }
            }
        });


        // The factory-mode button appears only in factory runtime mode and never for a simulated
        // instrument.
        if (RuntimeOptions.isFactory() && !instrument.isSimulated()) {

            Button switchToFactoryMode = new Button(buttonComp, SWT.PUSH);
            switchToFactoryMode.setText("Switch to factory mode");
            switchToFactoryMode.setToolTipText("Press to switch to factory mode to change a firmware setting");
            switchToFactoryMode.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    LOG.info("Manual disconnect button pressed.");
                    try {
                        instrument.switchToFactoryMode();
                    } catch (RBRInstrumentException e1) {
                        LOG.error(e1.getMessage());
                    }
                }

            });
        }



    }

    /**
     * Builds the three-column property row: details group, optional power group and a hidden
     * uncalibrated warning. When the firmware check passes, it also adds an orange warning label
     * to the outer parent.
     */
    private void createLoggerPopertySection(Composite composite_parent) {
        // Cached here for populate and for the firmware check further down.
        this.firmwareVersion = instrument.getFirmwareVersion();

        loggerSectionComposite = new Composite(composite_parent, SWT.NONE);
        loggerSectionComposite.setBackground(Colours.WHITE);
        loggerSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout gl = new GridLayout(3, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        loggerSectionComposite.setLayout(gl);

        // DETAILS
        detailsGroup = new Group(loggerSectionComposite, SWT.NONE);
        detailsGroup.setText(Messages.L2InformationPage_DETAILS_GROUP);
        // Spans three rows of the grid so the details and power groups sit side by side.
        detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3));
        detailsGroup.setLayout(new GridLayout(4, false));
        detailsGroup.setBackground(Colours.WHITE);

        Label name = new Label(detailsGroup, SWT.NONE);
        name.setText(Messages.L2InformationPage_MODEL + ":");
        this.nameText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
        this.nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        Label serial = new Label(detailsGroup, SWT.NONE);
        serial.setText(Messages.L2InformationPage_SERIAL + ":");
        this.serialText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
        this.serialText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        Label firmware = new Label(detailsGroup, SWT.NONE);
        firmware.setText(Messages.L2InformationPage_FIRMWARE + ": ");
        this.firmwareVersionText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
        this.firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        Label connectionSpeedLabel = new Label(detailsGroup, SWT.NONE);
        connectionSpeedLabel.setText(Messages.L2InformationPage_BAUD +  ":");
        this.baudText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
        this.baudText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        baudText.setText("115200"); /* default until populate() reads the connection speed */

        // Power
        try {
            // If hasBatteryVoltage throws, the whole power group is skipped and only logged,
            // leaving intPowerText and internalVoltageButton null; populate repeats the same check
            // before touching them.
            if (this.instrument.hasBatteryVoltage()) {
                this.powerGroup = new Group(loggerSectionComposite, SWT.NONE);
                this.powerGroup.setText(Messages.L2InformationPage_POWER_GROUP);
                this.powerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3));
                this.powerGroup.setLayout(new GridLayout(3, false));
                this.powerGroup.setBackground(Colours.WHITE);

                Label intPower = new Label(this.powerGroup, SWT.NONE);
                intPower.setText(Messages.L2InformationPage_INTERNAL + ":");
                this.intPowerText = ftk.createText(this.powerGroup, "", SWT.READ_ONLY);
                GridData powerTextGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
                powerTextGD.widthHint = 50;
                powerTextGD.minimumWidth = 50;
                this.intPowerText.setLayoutData(powerTextGD);
                this.internalVoltageButton  = new Button(this.powerGroup, SWT.PUSH);
                this.internalVoltageButton.setImage(Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png"));
                GridData voltageButtonGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                this.internalVoltageButton.setLayoutData(voltageButtonGD);

                if (isWindows()) {
                    intPower.setBackground(Colours.WHITE);
                }

                this.internalVoltageButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // The voltage is read off the UI thread, so a slow reply from the
                        // instrument does not freeze the page.
                        Thread thread = new BatteryVoltageUpdateThread();
                        thread.start();
                    }
                });
            }
        } catch (RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }

        // Created with white text on white, so the label takes its 400-pixel slot but stays
        // invisible until populate turns the text red for an uncalibrated instrument.
        isNotCalibratedLabel = new Label(loggerSectionComposite, SWT.NONE);
        GridData gd = new GridData();
        gd.minimumWidth = 400;
        gd.widthHint = 400;
        isNotCalibratedLabel.setLayoutData(gd);
        isNotCalibratedLabel.setText(Messages.InstrumentInformationPage_INSTRUMENT_UNCALIBRATED);
        isNotCalibratedLabel.setForeground(Colours.WHITE);
        isNotCalibratedLabel.setBackground(Colours.WHITE);

        // Same test populate uses to paint the firmware field orange; here the label goes in the
        // outer parent and spans two columns.
        if (Version.MAX_SUPPORTED_FIRMWARE_VERSION.isOlderThan(firmwareVersion)) {
            updateRuskinLabel = this.ftk.createLabel(composite_parent, FW_UNSUPPORTED);
            updateRuskinLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
            // Of the two foreground assignments the later one wins, so the text shows orange on
            // white.
            updateRuskinLabel.setForeground(Colours.WHITE);
            updateRuskinLabel.setBackground(Colours.WHITE);
            updateRuskinLabel.setForeground(Colours.ORANGE);
            updateRuskinLabel.setText(Messages.InstrumentInformationPage_FW_UNSUPPORTED);
        }

        // On Windows the group and its labels get an explicit white background to match the form.
        if (isWindows()) {
            detailsGroup.setBackground(Colours.WHITE);
            name.setBackground(Colours.WHITE);
            serial.setBackground(Colours.WHITE);
            firmware.setBackground(Colours.WHITE);
            connectionSpeedLabel.setBackground(Colours.WHITE);
        }
    }


    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Wraps the channel table in its own scrolled form. The inner composite has a fixed height
     * hint, 150 pixels on Windows and 190 elsewhere, so the table scrolls inside that band instead
     * of growing the page. The same zero-margin GridLayout is applied to the form, its body and
     * the composite.
     */
    @SuppressWarnings("restriction")
    private Composite getTableControlComposite(final Composite parent) {
        ScrolledForm temp_form = this.ftk.createScrolledForm(parent);

        GridLayout compositeGL = new GridLayout();
        compositeGL.marginWidth = 0;
        compositeGL.marginHeight = 0;
        temp_form.setLayout(compositeGL);
        temp_form.setLayoutData(new GridData(GridData.FILL_BOTH));
        temp_form.getBody().setLayout(compositeGL);
        temp_form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        GridData temp_composite_data = new GridData(SWT.FILL, SWT.FILL, true, false);
        if (isWindows()) {
            temp_composite_data.heightHint = 150;
        } else {
            temp_composite_data.heightHint = 190;
        }
        Composite temp_composite = this.ftk.createComposite(temp_form.getBody());
        temp_composite.setLayout(compositeGL);
        temp_composite.setLayoutData(temp_composite_data);
        temp_form.setContent(temp_composite);

        return temp_composite;
    }

    /**
     * Builds five left-aligned columns. Index 0 is created with no text or width, so NUMBER,
     * CHANNEL, SENSOR and RANGING land at indexes 1 to 4; populate relies on this when it fetches
     * columns 1 and 2.
     */
    private void layoutChannelDescriptionTable(Table table) {
        table.setFont(FontConstants.getDefaultUnicodeFont());

        TableColumn column = new TableColumn(table, SWT.LEFT);
        column = new TableColumn(table, SWT.LEFT);
        column.setText(ChannelColumn.NUMBER.getLabel());
        column.setWidth(ChannelColumn.NUMBER.getWidth());

        column = new TableColumn(table, SWT.LEFT);
        column.setText(ChannelColumn.CHANNEL.getLabel());
        column.setWidth(ChannelColumn.CHANNEL.getWidth());

        column = new TableColumn(table, SWT.LEFT);
        column.setText(ChannelColumn.SENSOR.getLabel());
        column.setWidth(ChannelColumn.SENSOR.getWidth());

        column = new TableColumn(table, SWT.LEFT);
        column.setText(ChannelColumn.RANGING.getLabel());
        column.setWidth(ChannelColumn.RANGING.getWidth());

        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /*
     * This method populates the data in the info page
     */
    @Override
    public void populate() {
        // If parent is disposed or the page is inactive, just return
        if (parent.isDisposed() || !isActive()) {
            return;
        }

        // The early return above keeps an inactive or disposed page from writing to widgets. From
        // here each widget is filled from the instrument; a check that throws
        // RBRInstrumentException is logged and the rest of the page still fills.
        String loggerName = this.instrument.getModel();


        this.nameText.setText(loggerName);


        this.serialText.setText(instrument.getSerialID());
        try {
            // isCalibrated is set in both branches so update can later hide the warning; if the
            // check throws, the field and the label keep their previous state.
            if (this.instrument.isCalibrated()) {
                this.isCalibrated = true;
                this.isNotCalibratedLabel.setForeground(Colours.WHITE);
            } else {
                this.isNotCalibratedLabel.setForeground(Colours.RED);
                this.isCalibrated = false;
            }
        } catch (RBRInstrumentException e1) {
            LOG.warn(e1.getMessage());
        }
        this.firmwareVersionText.setText(firmwareVersion.toString());
        // Firmware that fails the supported-version test gets an orange background; otherwise a
        // developer build gets orange text. Only one of the two marks is applied.
        if (Version.MAX_SUPPORTED_FIRMWARE_VERSION.isOlderThan(firmwareVersion)) {
            this.firmwareVersionText.setBackground(Colours.ORANGE);
        } else if (instrument.isDeveloperVersion()) {
            this.firmwareVersionText.setForeground(Colours.ORANGE);
        }

        try {
            if (this.instrument.hasBatteryVoltage()) {
                try {
                    // The reading is truncated to an int and divided by 1000.0; for example 3612
                    // is shown as 3.612V.
                    Double voltage = this.instrument.getBatteryVoltage().intValue() / 1000.0;
                    this.intPowerText.setText(voltage.toString() + "V");
                } catch (RBRInstrumentException e1) {
                    LOG.error(e1.getMessage());
                }
            }
        } catch (RBRInstrumentException e) {
           LOG.error(e.getMessage());
        }
        // A null speed keeps whatever text the field already holds, such as the 115200 default.
        Integer connectionSpeed = instrument.getConnectionSpeed();
        if (connectionSpeed != null) {
            this.baudText.setText(connectionSpeed.toString());
        }
        // The input is set before the channel fetch, so the table gets its rows even if the width
        // pass below returns early.
        this.channelTableViewer.setInput(instrument);
        // adjust column widths
        int columnWidth = 13;
        try {
            // Stored in the field that update also reads. If the fetch throws, the previous array
            // is kept, and a null array ends populate before any column is resized.
            this.measuredChannels = this.instrument.getInstrumentChannels();
        } catch (RBRInstrumentException e) {
            e.printStackTrace();
        }
        if (this.measuredChannels == null) {
            return;
        }

        TableColumn channelColumn = this.channelTableViewer.getTable().getColumn(2);
        TableColumn numberColumn = this.channelTableViewer.getTable().getColumn(1);
        // Width is first counted in characters, with 13 as the floor, and the widest calibration
        // name plus unit wins; null entries are skipped. A 16-character name with a 4-character
        // unit gives 20.
        for (RuskinChannel measuredChannel: this.measuredChannels) {
            if (measuredChannel==null) {
                continue;
            }
            String channel = measuredChannel.getType().getCalibrationName();
            channel+= measuredChannel.getType().getUnit();

            columnWidth = Math.max(columnWidth, channel.length());
        }

        // Ten or more channels need two-digit numbers, so the number column is widened to 30
        // pixels.
        if (this.measuredChannels.length > 9) {
            numberColumn.setWidth(30);
        }

        // Converts characters to pixels: 8 per character capped at 200 on Windows, 9 capped at 220
        // elsewhere. The 20-character example gives 160 or 180; 30 characters would give 240 or
        // 270, cut to 200 or 220.
        if (isWindows()) {
            columnWidth *= 8;
            if (columnWidth > 200) {
                columnWidth = 200;
            }
        } else {
            columnWidth *= 9;
            if (columnWidth > 220) {
                columnWidth = 220;
            }
        }
        channelColumn.setWidth(columnWidth);
    }

    /**
     * Re-reads the channels, their ranging modes and the calibration flag on the calling thread,
     * then posts the table refresh and the disconnect button check to the display thread through
     * asyncExec.
     */
    @Override
    protected void update() {
        // If parent is disposed, just return
        if (this.parent.isDisposed()) {
            return;
        }

        try {
            MeasuredChannel[] channels = instrument.getInstrumentChannels();

            // Walks the fresh array by index alongside measuredChannels; a null entry in either
            // array, or a null stored array, skips that index.
            for (int i = 0; i < channels.length; i++) {
                if (measuredChannels == null || measuredChannels[i] == null || channels[i] == null) {
                    continue;
                }
                String channelShortName = measuredChannels[i].getType().getShortName();
                // Modes 1 and 2 set the fresh channel's ranging to MANUAL and mode 3 sets it to
                // AUTO; any other mode leaves ranging and name untouched. The mode is fetched
                // again for each comparison.
                if ((instrument.getAutoRangingGainSwitchingMode(i).equals(1))
                        || (instrument.getAutoRangingGainSwitchingMode(i).equals(2))) {
                    channels[i].getType().setRanging(ChannelType.Ranging.MANUAL);
                    // Adds the -a suffix to the stored channel's short name at most once: Temp
                    // becomes Temp-a, and later calls see -a and leave it alone.
                    if (!channelShortName.contains("-a")) {
                        ((ChannelType) measuredChannels[i].getType()).setShortName(channelShortName + "-a");
                    }
                } else if (instrument.getAutoRangingGainSwitchingMode(i).equals(3)) {
                    channels[i].getType().setRanging(ChannelType.Ranging.AUTO);
                    if (!channelShortName.contains("-a")) {
                        ((ChannelType) measuredChannels[i].getType()).setShortName(channelShortName + "-a");
                    }
                }

            }
            // Calibration only flips from false to true here, so update can clear the red warning
            // but never raises it.
            if (!isCalibrated) {
                if (instrument.isCalibrated()) {
                    isCalibrated = true;
                }
            }
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }

        // Without a live display there is nothing to post to, so both the refresh and the button
        // update are skipped.
        if (Display.getDefault() == null || Display.getDefault().isDisposed()) {
            return;
        }

        // Runs later on the UI thread; the disposed check is repeated because the page may close
        // before the queued code runs.
        Display.getDefault().asyncExec(() -> {
            if (this.parent.isDisposed()) {
                return;
            }

            if (isCalibrated) {
                isNotCalibratedLabel.setForeground(Colours.WHITE);
            }
            this.channelTableViewer.refresh();
        });

        // Reached even when the channel read above failed, because that exception is caught before
        // this point.
        updateDisconnectButton();
    }

    /**
     * Reads streaming state, 6Hz profiling and the sampling period from the instrument on the
     * calling thread, then posts only the enable decision to the UI thread.
     */
    private void updateDisconnectButton() {
        if (this.manualDisconnectButton.isDisposed()) {
            return;
        }

        try {
            boolean isHWStreaming = instrument.isHWCurrentlyStreaming();
            boolean is6hzProfilingEnabled = instrument.is6HzProfilingEnabled();
            long samplingPeriod = instrument.getLoggingSamplingPeriod();
            // Integer division truncates milliseconds to whole seconds: with 6Hz profiling on,
            // 5999 ms gives 5 and keeps the button disabled, while 6000 ms gives 6 and enables it
            // during streaming.
            Long seconds = samplingPeriod / 1000;
            if (Display.getDefault() == null || Display.getDefault().isDisposed()) {
                return;
            }

            Display.getDefault().asyncExec(() -> {
                if (this.parent.isDisposed()) {
                    return;
                }

                // Enable the button only while streaming, unless 6Hz profiling is on with a sampling period of 5 seconds or less
                if ((isHWStreaming) && (is6hzProfilingEnabled == false || seconds > 5)) {
                    this.manualDisconnectButton.setEnabled(true);
                } else {
                    this.manualDisconnectButton.setEnabled(false);
                }
            });
        } catch (Exception e) {
            // Any failure in the reads is logged with its stack trace, and the button keeps its
            // current state.
            LOG.error(e.getMessage(), e);
        }
    }


    /*
     * Background thread that get the battery voltage and updates the UI.
     */
    private class BatteryVoltageUpdateThread extends Thread {
        /**
         * Reads the voltage off the UI thread with the same int-over-1000.0 conversion as
         * populate, then posts the text back with asyncExec. A failed read is logged and the field
         * keeps its old value.
         */
        @Override
        public void run() {
            String batteryVoltage;
            try {
                Double voltage = InstrumentInformationPage.this.instrument.getBatteryVoltage().intValue() / 1000.0;
                batteryVoltage = voltage.toString();
                Display.getDefault().asyncExec(() -> {
                    // The page may be closed before the posted update runs.
                    if (InstrumentInformationPage.this.intPowerText.isDisposed()) {
                        return;
                    }
                    InstrumentInformationPage.this.intPowerText.setText(batteryVoltage + "V");
                });
            } catch (RBRInstrumentException e) {
                LOG.error("Failed to read voltage: " + e.getMessage());
            }
        }
    }

    /**
     * Port field filter. modifyText enables the socket checkbox only while the field holds text,
     * and verifyText decides for each keystroke whether the edit goes through. As a nested class
     * it can reach the page's private socketButton.
     */
    public static class SocketTextBoxListener implements ModifyListener, VerifyListener {

        private InstrumentInformationPage page;

        public SocketTextBoxListener(InstrumentInformationPage page) {
            this.page = page;
        }

        @Override
        public void modifyText(ModifyEvent event) {
            // An empty field disables the checkbox, so the socket cannot be opened with no port
            // typed in.
            this.page.socketButton.setEnabled(((Text) event.widget).getText().length() > 0);
        }

        @Override
        public void verifyText(VerifyEvent event) {
            // Temporarily remove ourself while verifying
            ((Text) event.widget).removeModifyListener(this);
            // Each edit is rejected by default; the checks below switch acceptance on or off in
            // order, so a later check overrides an earlier one.
            event.doit = false;

            char newchar = event.character;
            String string = ((Text) event.widget).getText();
            if (Character.isDigit(newchar)) {
                event.doit = true;
            }

            // The five-character cap comes before the backspace and delete checks. With 12345 and
            // nothing selected, a new digit is refused but deleting still works. With a selection,
            // the typed digit replaces it and the length does not grow.
            String selectedText = ((Text) event.widget).getSelectionText();

            // if there are already 5 digits (the most a port needs), and if we're not highlighting anything, fail.
            if (string.length() >= 5 && selectedText.length() == 0) {
                event.doit = false;
            }

            if (newchar == '\b') { // backspace
                event.doit = true;
            }

            if (newchar == '\b' || newchar == '\u007f') { // this
                // is
                // backspace
                // or
                // delete
                event.doit = true;
            }

            // A typed point is never accepted: it is not a digit, and this branch refuses it again
            // when the field holds no point.
            if (!string.contains(".")) { // if already no decimal
                // point
                if (newchar == '.') { // and new char is decimal point
                    event.doit = false;
                }
            }

            ((Text) event.widget).addModifyListener(this);
        }
    }
}

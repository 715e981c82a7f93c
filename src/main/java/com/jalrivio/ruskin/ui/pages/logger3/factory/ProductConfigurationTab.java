/*
 * Builds and refreshes an SWT tab that shows a factory instrument's model details, subassemblies,
 * channel and module tables, and the selected module's channel and sensor properties. The
 * constructor lays the widgets out and fills them once through populate. It then registers the tab
 * as a property-change listener on the factory model, so any model change redraws the
 * selected-module panels. Committing a new serial number writes it to the model and starts a
 * background job that reloads SF details; on success that job chains a second job that configures
 * the product. Each job hands its result back to the UI thread through asyncExec, which updates
 * the page's error state and message, refreshes the labels and rechecks dirty status. The factory
 * model is the single data source, and the page is the sink for status and the populated flag.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.editor.FactoryPreferencesChangedEvent;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.listeners.SerialNumberTraverseListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Implements IPropertyChangeListener so the factory model can notify it; every property change is
 * handled the same way, by refreshing the selected module's panels.
 */
public class ProductConfigurationTab implements IPropertyChangeListener
{
    /**
     * White background for everything.
     */
    private final Color                                 WHITE                              = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

    private static final String                         SETTINGS_GROUP_HEADING_LABEL       = "Model details";
    private static final String                         SUBASSEMBLY_GROUP_LABEL            = "Subassemblies";

    /**
     * Created with this tab as its owner and released in dispose.
     */
    private final EventManager                          eventManager                       = new EventManager(this);

    /**
     * Model that every label reads from and the serial box writes into; the tab registers on it as
     * a listener and must unregister in dispose.
     */
    private final L2FactoryModel                        factoryInstrument;
    /**
     * Receives error, warning and store-button state, status messages, dirty checks and the
     * populated flag.
     */
    private final ProductConfigurationPage              factoryPage;
    /**
     * Supplies the instrument firmware string and its developer flag.
     */
    private final ClientL2Model         clientInstrument;
    private final Composite                             instrumentTabComp;

    private Group                                       modelGroup;
    private Text                                        serialNumberTextBox;
    private Label                                       firmwareLabel;
    private Label                                       loggerModelLabel;
    private Label                                       partLabel;
    private Label                                       arenaPartLabel;
    private Label                                       partRevisionLabel;

    private Group                                       subAssembliesGroup;

    private Group                                       moduleGroup;
    private Group                                       moduleDetailsGroup;
    private Label                                       moduleType;
    private Label                                       moduleAddress;
    private Label                                       moduleHardwareRevision;
    private Label                                       moduleFirmware;
    private Label                                       moduleFirmwareSVNTag;
    private Label                                       modulePartNumber;
    private Label                                       moduleSerialNumber;
    private Label                                       channelSettlingTime;
    private Label                                       channelReadTime;
    private Text                                        moduleConfigurationLabel;
    private Composite                                   moduleBottomComposite;

    private Group                                       channelComp;
    private Composite                                   channelTableComp;
    private ProductChannelTable                                 channelTable;
    private ModuleTable                                 moduleTable;
    private Label                                       channelKey;
    private Label                                       channelCalibrationEquation;
    private Label                                       channelRangingMode;
    private Label                                       sensorType;
    private Group                                       correctionComp;
    private Label                                       channelDependencyList;
    private Text                                        partNumberDescriptionLabel;
    private Group                                       sensorComp;
    private Label                                       sensorSerialNumber;
    private Label                                       sensorModel;
    private Label                                       sensorWavelengthLabel;
    private ProductPCBATable                          pcbaTable;

    /**
     * Taken from the English locale so the decimal separator stays a dot whatever the user's
     * locale; its pattern is set in the constructor.
     */
    private final DecimalFormat                         threeDec                           = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

    /**
     * Constructor.
     * 
     * @param parent
     *            The instrument's tab folder
     * @param style
     *            The style of this composite
     * @param instrument
     *            the instrument view model
     */
    public ProductConfigurationTab(final ProductConfigurationPage factoryPage, final L2FactoryModel instrument, final ClientL2Model clientInstrument, final Composite parent, final int style)
    {
        this.factoryInstrument = instrument;
        this.factoryPage = factoryPage;
        this.clientInstrument = clientInstrument;
        // Three fixed decimals, so for example 1.5 is formatted as 1.500; with the English locale
        // the localized pattern symbols match the standard ones.
        this.threeDec.applyLocalizedPattern("0.000");

        // Build the composite
        this.instrumentTabComp = CompositeBuilder.getBuilder(parent).//
                withStyle(style).//
                withBackground(this.WHITE).//
                withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).//
                withGL(new GridLayout(3, false)).//
                withMarginHeight(1).//
                withMarginTop(5).//
                withVerticalSpacing(2).//
                build();

        // Builds every widget and immediately runs populate, which reads the model and page, so
        // the three fields above must be assigned before this call.
        createTabContent(this.instrumentTabComp);

        // Registered only after the widgets exist, so propertyChange cannot reach
        // updateModuleProperties while the labels are still null.
        this.factoryInstrument.addPropertyChangeListener(this);
    }

    /**
     * Runs factoryInstrument.configureProduct on a background job. While it runs, the page shows
     * an error-state "please hold" message, and the job's outcome replaces that message when it
     * finishes.
     */
    private void configure()
    {
        final Job job = new Job("Configure product")
        {
            @Override
            protected IStatus run(final IProgressMonitor monitor)
            {
                // run executes off the UI thread, and SWT widgets may only be touched on the
                // display thread, so the page updates are queued there; the page stays in error
                // state until configuration finishes.
                Display.getDefault().asyncExec(() -> {
                    ProductConfigurationTab.this.factoryPage.setIsInErrorState(true);
                    ProductConfigurationTab.this.factoryPage.setIsInWarningState(false);
                    ProductConfigurationTab.this.factoryPage.setErrorMessage("Configuring instrument description......please hold");
                    ProductConfigurationTab.this.factoryPage.updateStoreButton(true);
                });

                // A RuntimeException is turned into an ERROR status that carries the exception, so
                // the done handler can show its message instead of the job failing silently.
                try
                {
                    ProductConfigurationTab.this.factoryInstrument.configureProduct();
                }
                catch (final RuntimeException e)
                {
                    return new Status(IStatus.ERROR, "com.jalrivio.ruskin.rcp", e.getMessage(), e);
                }

                return Status.OK_STATUS;
            }
        };

        job.addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(final IJobChangeEvent event)
            {
                // done is called on a job thread, so the result handling is moved onto the display
                // thread as well.
                Display.getDefault().asyncExec(() -> {
                    // A non-OK result that comes from the catch block carries the caught
                    // exception, and its message becomes the page error; an OK result clears the
                    // error state and message.
                    if (!event.getResult().isOK())
                    {
                        ProductConfigurationTab.this.factoryPage.setIsInErrorState(true);
                        ProductConfigurationTab.this.factoryPage.setErrorMessage(event.getResult().getException().getMessage());
                    }
                    else
                    {
                        ProductConfigurationTab.this.factoryPage.setIsInErrorState(false);
                        ProductConfigurationTab.this.factoryPage.setErrorMessage(null);
                    }

                    // Runs on both outcomes, so the labels reflect whatever the model holds after
                    // the attempt.
                    finishPopulate();
                    ProductConfigurationTab.this.factoryPage.checkDirtyStatus();
                });
            }
        });
        // A system job is kept out of the progress views; the status is shown on the page instead.
        job.setSystem(true);
        job.schedule();
    }

    /**
     * Build and format the channel details group.
     * 
     * @param parent
     *            the parent composite
     */
    private void createChannelGroup(final Composite parent)
    {
        // Two-column group of caption and value pairs; the value labels start empty and are filled
        // by updateChannelDetails and updateSensorDisplay.
        this.channelComp = GroupBuilder.getBuilder(parent).//
                withNumColumns(2).//
                withVerticalSpacing(1).//
                withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).//
                withText("Channel").//
                build();

        LabelBuilder.getBuilder(this.channelComp).withText("Key:").build();
        this.channelKey = LabelBuilder.getBuilder(this.channelComp).build();

        LabelBuilder.getBuilder(this.channelComp).withText("Calibration:").build();
        this.channelCalibrationEquation = LabelBuilder.getBuilder(this.channelComp).build();

        LabelBuilder.getBuilder(this.channelComp).withText("Latency:").build();
        // The Latency caption's value label is stored as channelSettlingTime and is filled from
        // channel.getLatency.
        this.channelSettlingTime = LabelBuilder.getBuilder(this.channelComp).build();

        LabelBuilder.getBuilder(this.channelComp).withText("Readtime:").build();
        this.channelReadTime = LabelBuilder.getBuilder(this.channelComp).build();

        LabelBuilder.getBuilder(this.channelComp).withText("Type:").build();
        // Sits in the channel group but is written by updateSensorDisplay from the channel's
        // sensor option.
        this.sensorType = LabelBuilder.getBuilder(this.channelComp).build();

        LabelBuilder.getBuilder(this.channelComp).withText("Ranging:").build();
        this.channelRangingMode = LabelBuilder.getBuilder(this.channelComp).build();

        // Spans both columns of the channel group, and its single label lists the correction
        // channel addresses.
        this.correctionComp = GroupBuilder.getBuilder(this.channelComp).//
                withVerticalSpacing(1).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1)).//
                withText("Correction channels").//
                build();
        this.channelDependencyList = LabelBuilder.getBuilder(this.correctionComp).build();
    }

    /**
     * Create the group where full PN details are displayed.
     * 
     * @param parent
     *            the parent composite
     */
    private void createDetailsDisplay(final Composite parent)
    {
        // Spans two columns of the model group and grabs extra vertical space, so the description
        // fills the lower part of the left column.
        final Group group = GroupBuilder.getBuilder(parent).//
                withGL(new GridLayout(1, false)).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1)).//
                withText("PN Details").//
                build();

        // A read-only Text is used instead of a Label so that long descriptions wrap and scroll
        // within the 300-pixel height hint.
        this.partNumberDescriptionLabel = TextBuilder.getBuilder(group).//
                withStyle(SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL).//
                withGD(new GridData(SWT.FILL, SWT.FILL, true, true)).//
                withHeightHint(300).//
                build();
    }

    /**
     * Build and format the series of labels containing general logger details.
     * 
     * @param parent
     *            The parent composite
     */
    private void createLoggerDetailsDisplay(final Composite parent)
    {
        // Left-hand group with caption and value rows; columns are not forced to equal width, so
        // captions stay narrow.
        this.modelGroup = GroupBuilder.getBuilder(parent).//
                withColumnsEqualWidth(false).//
                withNumColumns(2).//
                withVerticalSpacing(1).//
                withMarginHeight(2).//
                withMarginWidth(0).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                withText(SETTINGS_GROUP_HEADING_LABEL).//
                build();

        LabelBuilder.getBuilder(this.modelGroup).withText("Serial:").build();
        // Starts with the model's serial ID at build time; it is the only editable field on the
        // tab.
        this.serialNumberTextBox = TextBuilder.getBuilder(this.modelGroup).//
                withWidthHint(50).//
                withText(this.factoryInstrument.getSerialID()).//
                build();
        // The listener callback stores the committed serial in the model first and then starts the
        // reload and configure job chain, so that chain always works on the new serial.
        this.serialNumberTextBox.addTraverseListener(new SerialNumberTraverseListener(this.serialNumberTextBox, (serial) -> {
            this.factoryInstrument.setSerialID(serial);
            reloadSFDetails();
        }));

        LabelBuilder.getBuilder(this.modelGroup).withText("FW:").build();
        this.firmwareLabel = LabelBuilder.getBuilder(this.modelGroup).//
                withWidthHint(150).//
                build();

        LabelBuilder.getBuilder(this.modelGroup).withText("Type:").build();
        this.loggerModelLabel = LabelBuilder.getBuilder(this.modelGroup).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                withWidthHint(300).//
                build();

        LabelBuilder.getBuilder(this.modelGroup).withText("Part:").build();
        // Wraps long part numbers; finishPopulate rewrites this text from the model later.
        this.partLabel = LabelBuilder.getBuilder(this.modelGroup).//
                withStyle(SWT.WRAP).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                withText(this.factoryInstrument.getPartNumber()).//
                build();

        LabelBuilder.getBuilder(this.modelGroup).withText("Arena part:").build();
        this.arenaPartLabel = LabelBuilder.getBuilder(this.modelGroup).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).build();

        LabelBuilder.getBuilder(this.modelGroup).withText("Revision:").build();
        this.partRevisionLabel = LabelBuilder.getBuilder(this.modelGroup).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).build();

        // Subassembly table and PN details are built inside the model group, so they appear below
        // the model rows in the left column.
        createSubAssemblyDisplay(this.modelGroup);

        createDetailsDisplay(this.modelGroup);

        // Building this section also records the technician from RuntimeOptions on the model, so
        // the technician is set before populate runs.
        this.factoryInstrument.setProgrammingTechnician(RuntimeOptions.getTechnician());
    }

    /**
     * Builds the right-hand area: channel and module tables on top, then a two-column bottom
     * composite whose left column stacks module details over sensor details and whose right column
     * holds the channel group.
     */
    private void createModuleConfigurationDisplay(final Composite parent)
    {
        // Construct the group where all the module details are displayed.
        this.moduleGroup = GroupBuilder.getBuilder(parent).//
                withNumColumns(1).//
                withVerticalSpacing(1).//
                withMarginHeight(0).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                withText("Channel configuration").//
                build();

        // Build the channel and module tables
        this.channelTableComp = CompositeBuilder.getBuilder(this.moduleGroup).//
                withNumColumns(1).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                build();
        // Both tables share the factory model and are stacked in creation order; finishPopulate
        // refreshes them through updateTable.
        this.channelTable = new ProductChannelTable(this.channelTableComp, this.factoryInstrument);
        this.moduleTable = new ModuleTable(this.channelTableComp, this.factoryInstrument);

        // Build the module details composite
        this.moduleBottomComposite = CompositeBuilder.getBuilder(this.moduleGroup).//
                withGL(new GridLayout(2, false)).//
                withMarginWidth(0).//
                withMarginHeight(0).//
                withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).//
                build();

        final Composite moduleBottomLeftComposite = CompositeBuilder.getBuilder(this.moduleBottomComposite).//
                withGL(new GridLayout(1, false)).//
                withMarginHeight(0).//
                withMarginWidth(0).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                build();

        createModuleDetailsGroup(moduleBottomLeftComposite);
        createSensorGroup(moduleBottomLeftComposite);
        // Placed directly in the bottom composite, so it becomes that composite's second column
        // beside the stacked left composite.
        createChannelGroup(this.moduleBottomComposite);
    }

    /**
     * Holds the selected module's configuration text in a read-only scrollable Text, constrained
     * by a 100-pixel height hint on its composite.
     */
    private void createModuleConfigurationWidgets(final Composite parent)
    {
        final Composite composite = CompositeBuilder.getBuilder(parent).//
                withGL(new GridLayout(1, false)).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                withHeightHint(100).//
                build();

        this.moduleConfigurationLabel = TextBuilder.getBuilder(composite).//
                withStyle(SWT.READ_ONLY | SWT.V_SCROLL).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).//
                build();
    }

    /**
     * Build and format the series of labels representing information about the currently selected module.
     * 
     * @param parent
     *            the parent composite
     */
    private void createModuleDetailsGroup(final Composite parent)
    {
        // Details composite
        this.moduleDetailsGroup = GroupBuilder.getBuilder(parent).//
                withNumColumns(2).//
                withVerticalSpacing(3).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                withText("Module details").//
                build();

        // Detail rows go in the first column of the two-column group, and the configuration text
        // in the second.
        createModuleDetailWidgets(this.moduleDetailsGroup);

        createModuleConfigurationWidgets(this.moduleDetailsGroup);
    }

    /**
     * Caption and value label pairs in two columns; the values are written by updateModuleDetails.
     */
    private void createModuleDetailWidgets(final Composite parent)
    {
        final Composite composite = CompositeBuilder.getBuilder(parent).//
                withGL(new GridLayout(2, false)).//
                withGD(new GridData(SWT.FILL, SWT.FILL, true, true)).//
                build();

        LabelBuilder.getBuilder(composite).withText("Type").build();
        this.moduleType = LabelBuilder.getBuilder(composite).build();

        LabelBuilder.getBuilder(composite).withText("Addr:").build();
        this.moduleAddress = LabelBuilder.getBuilder(composite).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                build();

        LabelBuilder.getBuilder(composite).withText("Rev:").build();
        this.moduleHardwareRevision = LabelBuilder.getBuilder(composite).build();

        LabelBuilder.getBuilder(composite).withText("Fw:").build();
        this.moduleFirmware = LabelBuilder.getBuilder(composite).build();

        LabelBuilder.getBuilder(composite).withText("SVN:").build();
        this.moduleFirmwareSVNTag = LabelBuilder.getBuilder(composite).build();

        LabelBuilder.getBuilder(composite).withText("Part:").build();
        this.modulePartNumber = LabelBuilder.getBuilder(composite).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                build();

        LabelBuilder.getBuilder(composite).withText("Serial:").build();
        this.moduleSerialNumber = LabelBuilder.getBuilder(composite).//
                withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false)).//
                build();
    }

    /**
     * Construct and format the sensor details section.
     * 
     * @param parent
     *            the parent composite
     */
    private void createSensorGroup(final Composite parent)
    {
        // Model, serial and wavelength rows; updateSensorDisplay packs each child and then the
        // group after every update.
        this.sensorComp = GroupBuilder.getBuilder(parent).//
                withGL(new GridLayout(2, false)).//
                withVerticalSpacing(1).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                withText("Sensor").//
                build();

        LabelBuilder.getBuilder(this.sensorComp).withText("Model:").build();
        this.sensorModel = LabelBuilder.getBuilder(this.sensorComp).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                build();

        LabelBuilder.getBuilder(this.sensorComp).withText("Serial:").build();
        this.sensorSerialNumber = LabelBuilder.getBuilder(this.sensorComp).build();

        LabelBuilder.getBuilder(this.sensorComp).withText("Wavelength:").build();
        this.sensorWavelengthLabel = LabelBuilder.getBuilder(this.sensorComp).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).//
                build();
    }

    /**
     * Construct and format the subassembly section.
     * 
     * @param parent
     *            the parent composite
     */
    private void createSubAssemblyDisplay(final Composite parent)
    {
        // The PCBA table lives here and is refreshed through its own finishPopulate at the end of
        // this tab's finishPopulate.
        this.subAssembliesGroup = GroupBuilder.getBuilder(parent).//
                withNumColumns(1).//
                withGD(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1)).//
                withText(SUBASSEMBLY_GROUP_LABEL).//
                build();

        // Shares the factory model with the channel and module tables.
        this.pcbaTable = new ProductPCBATable(this.subAssembliesGroup, this.factoryInstrument);
    }

    /**
     * Main method for constructing the product configuration composite.
     * 
     * @param parent
     *            the parent composite
     */
    public void createTabContent(final Composite parent)
    {
        // Left side label details
        createLoggerDetailsDisplay(parent);

        // Module details and channel widgets
        createModuleConfigurationDisplay(parent);

        // Refresh this tab
        populate();
    }

    /**
     * Release the event manager and stop listening to the factory model.
     */
    public void dispose()
    {
        // Unregistering stops the model from calling updateModuleProperties after the labels are
        // disposed.
        this.eventManager.dispose();

        this.factoryInstrument.removePropertyChangeListener(this);
    }

    /**
     * Update the GUI after a populate operation.
     */
    public void finishPopulate()
    {
        // With no part number, the page is put into error state and every label keeps its previous
        // text; nothing below runs.
        if (this.factoryInstrument.getPartNumber() == null)
        {
            this.factoryPage.setIsInErrorState(true);
            return;
        }

        this.partLabel.setText(this.factoryInstrument.getPartNumber() == null ? "" : this.factoryInstrument.getPartNumber());

        // A missing SF record leaves both the recorded part number and the revision labels blank
        // rather than failing.
        final SFInstrument record = this.factoryInstrument.getSFDescription();      
        final String arenaPartNumber = record == null ? null : record.getRecordedArenaPartNumber();
        final String partRevision = record == null ? null : record.getPartNumberRevision();

        this.arenaPartLabel.setText(arenaPartNumber == null ? "" : arenaPartNumber);
        this.partRevisionLabel.setText(partRevision == null ? "" : partRevision);

        this.loggerModelLabel.setText(this.factoryInstrument.getMarketingName() == null ? "" : this.factoryInstrument.getMarketingName());

        this.partNumberDescriptionLabel.setText(this.factoryInstrument.getProductDescription());

        // Tables are redrawn from the model before the module panels, so the selected module
        // reflects the refreshed data.
        this.channelTable.updateTable();
        this.moduleTable.updateTable();

        // Developer firmware is shown in orange.
        if (this.clientInstrument.isDeveloperVersion())
        {
            this.firmwareLabel.setForeground(Colours.ORANGE);
        }
        this.firmwareLabel.setText(this.clientInstrument.getFirmwareString());

        // Refreshes the selected module's details, channel and sensor panels, or does nothing when
        // no module is selected.
        updateModuleProperties();

        // Refreshes the subassembly table last, after the model-level labels.
        this.pcbaTable.finishPopulate();
    }

    @Subscribe
    public void handleFactoryChange(final FactoryPreferencesChangedEvent event)
    {

    }

    /**
     * Construct the display and populate the channel table
     */
    public void populate()
    {
        // While FE modules are still being interrogated, nothing is changed and the populated flag
        // is left as it is. Otherwise, in order: set up interrogated modules, resolve the memory
        // user size from the memory type, sync SF info with those modules, then redraw. The sync
        // and redraw need the modules that the first step sets up.
        if (this.factoryInstrument.isInterrogatingFEModules())
        {
            return;
        }

        // This sets up the module interrogation
        this.factoryInstrument.setupInterrogatedModules();

        // And this is where memory size is resolved
        this.factoryInstrument.setMemoryUserSize(this.factoryInstrument.getMemoryType().getSize());

        // Sync the Salesforce info with the interrogated modules
        this.factoryInstrument.syncSalesforceInfoWithInterrogatedModules();

        // And finally we can populate the table
        finishPopulate();

        // Focusing and selecting the serial means the next typed serial replaces the old one
        // entirely.
        this.serialNumberTextBox.setFocus();
        this.serialNumberTextBox.selectAll();
        // Written directly on the page; revert clears it again.
        this.factoryPage.populated = true;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event)
    {
        // The event's property name and values are ignored; any change redraws the selected
        // module.
        updateModuleProperties();
    }

    /**
     * Reload the Salesforce details of the instrument, then configure the product.
     */
    private void reloadSFDetails()
    {
        // Calls the model's reloadSFDetails off the UI thread. When the job finishes with an OK
        // result, its done handler schedules configure, so configuration only follows a reload
        // that ends OK.
        final Job job = new Job("Check SalesForce for instrument info")
        {
            @Override
            protected IStatus run(final IProgressMonitor monitor)
            {
                ProductConfigurationTab.this.factoryInstrument.reloadSFDetails();
                return Status.OK_STATUS;
            }
        };
        job.addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(final IJobChangeEvent event)
            {
                // Switches to the display thread before touching page state or scheduling
                // configure.
                Display.getDefault().asyncExec(() -> {
                    if (!event.getResult().isOK())
                    {
                        ProductConfigurationTab.this.factoryPage.setIsInErrorState(true);
                        ProductConfigurationTab.this.factoryPage.setErrorMessage(event.getResult().getException().getMessage());
                    }
                    else
                    {
                        // Starts the second background job; the dirty check below runs now, and
                        // configure's own handler checks again when it completes.
                        configure();
                    }
                    ProductConfigurationTab.this.factoryPage.checkDirtyStatus();
                });
            }
        });
        job.setSystem(true);
        job.schedule();
    }

    /**
     * Revert to previous settings
     */
    public void revert()
    {
        // Clears the populated flag and reverts only the channel table; the labels keep their text
        // until the next populate.
        this.factoryPage.populated = false;
        this.channelTable.revertTable();
    }

    /**
     * A module without a channel blanks every channel field. The ranging mode comes from the
     * module, not the channel: AUTOMATIC when it is capable of ranging, NON_SWITCHING otherwise.
     */
    private void updateChannelDetails(final AbstractFEModule selectedModule)
    {
        final L2FactoryChannel channel = selectedModule.getChannel();

        this.channelKey.setText(channel == null ? "" : channel.getChannel().getKey());
        this.channelCalibrationEquation.setText(channel == null ? "" : channel.getChannel().getCalibrationEquation());

        this.channelSettlingTime.setText(channel == null ? "" : Integer.toString(channel.getLatency()));
        this.channelReadTime.setText(channel == null ? "" : Integer.toString(channel.getReadTime()));

        this.channelRangingMode.setText(channel == null ? "" : selectedModule.isCapableRanging() ? L2RangingInformation.RangingMode.AUTOMATIC.getName() : L2RangingInformation.RangingMode.NON_SWITCHING.getName());

        // Addresses are shown in Arrays.toString form, so two addresses 3 and 5 appear as [3, 5].
        this.channelDependencyList.setText(channel == null ? "" : Arrays.toString(channel.getCorrectionChannelAddress()));
        // Packing resizes the label to its new text, which may be longer or shorter than before.
        this.channelDependencyList.pack(true);

    }

    /**
     * Has no null check of its own; updateModuleProperties returns early when no module is
     * selected, so selectedModule is non-null here.
     */
    private void updateModuleDetails(final AbstractFEModule selectedModule)
    {
        // Module Details
        this.moduleType.setText(selectedModule.getType().getTypeString());
        // Address and hardware revision are shown in plain decimal through String.valueOf.
        this.moduleAddress.setText(String.valueOf(selectedModule.getAddress()));
        this.moduleHardwareRevision.setText(String.valueOf(selectedModule.getHardwareVersion()));

        this.moduleFirmware.setText(selectedModule.getFirmwareVersionString());
        // Orange marks developer firmware on the module, as for the instrument firmware label.
        if (selectedModule.isDeveloperVersion())
        {
            this.moduleFirmware.setForeground(Colours.ORANGE);
        }

        this.moduleFirmwareSVNTag.setText(Integer.toString(selectedModule.getSVNRev()));

        this.modulePartNumber.setText(selectedModule.getPartNumberWithRevision());
        this.moduleSerialNumber.setText(selectedModule.getSerialNumber());

        // A null configuration shows as empty text instead of the string null.
        this.moduleConfigurationLabel.setText(selectedModule.getConfiguration() == null ? "" : selectedModule.getConfiguration().toString());
        // Resizes the details group to fit the new values before the caller re-lays the outer
        // composites.
        this.moduleDetailsGroup.pack(true);

    }

    /**
     * Refresh the details of the selected module, if there is one.
     */
    public void updateModuleProperties()
    {   
        // With no selection, the previous module's values stay on screen unchanged.
        final AbstractFEModule selectedModule = this.factoryInstrument.getSelectedModule();
        if (selectedModule == null)
        {
            return;
        }

        // Module Details
        updateModuleDetails(selectedModule);
        updateChannelDetails(selectedModule);
        updateSensorDisplay(selectedModule);

        // Resized labels only take effect once each enclosing composite is re-laid out, so the
        // layout passes run from the bottom composite outwards, ending with the tab's parent.
        this.moduleBottomComposite.pack(true);
        this.channelComp.layout();
        this.moduleDetailsGroup.getParent().layout();
        this.instrumentTabComp.layout();
        this.instrumentTabComp.getParent().layout();

    }

    /**
     * No sensor blanks the model and serial labels. No channel, or a channel whose sensor option
     * is null, shows NA as the type. No channel, or no wavelength, blanks the wavelength label.
     */
    private void updateSensorDisplay(final AbstractFEModule selectedModule)
    {
        final L2FactoryChannel channel = selectedModule.getChannel();
        
        this.sensorModel.setText(selectedModule.getSensor() == null ? "" : selectedModule.getSensor().getModel());
        this.sensorSerialNumber.setText(selectedModule.getSensor() == null ? "" : selectedModule.getSensor().getSerialNumber());

        final String option = channel == null ? null : channel.getSensorProperty().getOption();

        this.sensorType.setText((option == null ? "NA" : option));
        this.sensorType.pack(true);

        this.sensorWavelengthLabel.setText(channel == null || channel.getSensorWavelength() == null ? "" : channel.getSensorWavelength());
        // Each child is packed before the group, so the group's own pack measures the children's
        // new sizes.
        for (final Control c : this.sensorComp.getChildren())
        {
            c.pack(true);
        }
        this.sensorComp.pack(true);
    }

}

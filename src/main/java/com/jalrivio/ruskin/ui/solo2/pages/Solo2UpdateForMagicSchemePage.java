/*
 * Presents a firmware update offer that compares the instrument's estimated deployment life under
 * its present settings with the life it would have under the MAGIC power scheme. During form
 * creation the metrics sections temporarily reconfigure the instrument model, read memory- and
 * battery-limited schedule lengths, and store them in fields. The model is then restored, and
 * populate turns the stored lengths into day counts and a percentage message. The button section
 * decides from the logging state captured at construction whether an upgrade is offered at all.
 * The upgrade path confirms any memory erase before opening the firmware update dialog.
 */
package com.jalrivio.ruskin.ui.solo2.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.solo2.Solo2ClientModel;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class Solo2UpdateForMagicSchemePage extends L2FormPage
{
    private static final Logger LOG = Logger.getLogger(Solo2UpdateForMagicSchemePage.class);

    private static final String MEMORY_ERASE_ON_UPDATE_WARNING_LABEL = Messages.L2SoloInformationPage_MEMORY_ERASE_ON_UPDATE_WARNING_LABEL;
    private static final String MEMORY_ERASE_ON_UPDATE_UPDATE_BUTTON_LABEL = Messages.L2SoloInformationPage_MEMORY_ERASE_ON_UPDATE_UPDATE_BUTTON_LABEL;

    private static final String UPDATE_INTRO_TITLE = "A new firmware version is available for your instrument!";
    private static final String UPDATE_INTRO_DESCRIPTION = "This update is recomended as it can dramatically improve the deployment life of your logger.";
    private static final String DISABLE_CHECK_FOR_TWO_WEEKS_OPTION = "Remind me again in two weeks";
    private static final String MESSAGE = "Based on the current sampling regime of %s you will see a %d%s increase in deployment life.";

    private static final String METRICS_GROUP = "Deployment metrics";
    private static final String CURRENT_METRICS_GROUP = "Current";
    private static final String NEW_METRICS_GROUP = "New";

    private static final String UPGRADE_BUTTON_LABEL = "Upgrade";
    private static final String NOT_NOW_BUTTON_LABEL = "Not now";
    private static final String CANNOTUPDATE_LOGGING_MESSAGE = "The logger must be stopped before an update can be performed";

    private Composite parent;
    private Button upgradeButton;
    private Button showIn2WeeksButton;
    private Button notNowButton;
    private Label deploymentMessage;
    private Label cannotUpdateMessage;

    /**
     * Day counts derived in populate from the four schedule lengths below, each the smaller of the
     * memory and battery limits.
     */
    private int currentDays;
    private int newDays;

    /**
     * Written while the metrics groups are built and read later by populate, so they must be
     * filled before populate runs.
     */
    private long current_endTimeMemoryDriven;
    private long current_endTimeBatteryDriven;
    private long new_endTimeMemoryDriven;
    private long new_endTimeBatteryDriven;
    /**
     * Captured once in the constructor, so later changes to the instrument's logging state do not
     * change which buttons this page builds.
     */
    private boolean isLoggingEnabled = false;
    private final UpdateListener updateListener = new UpdateListener();

    public Solo2UpdateForMagicSchemePage(FormEditor editor, String id, String title,
            Solo2ClientModel instrument)
    {
        super(editor, id, title, instrument);
        isLoggingEnabled = instrument.isLoggingEnabled();
    }

    /**
     * The shorter limit wins: memory 40.7 days and battery 30.2 days give 30, fractions are
     * truncated by the int cast, and a negative estimate is clamped to 0.
     */
    private int calculateNumberOfDays(long memoryScheduleDuration,
            long batteryScheduleDuration)
    {
        final double memoryDays = TimeUtils.calculateScheduleNumberOfDays(memoryScheduleDuration);
        final double batteryDays = TimeUtils.calculateScheduleNumberOfDays(batteryScheduleDuration);
        return Math.max((int) (memoryDays < batteryDays ? memoryDays : batteryDays), 0);
    }

    /**
     * The caller only invokes this in the logging-enabled branch, so the text check always passes
     * there; the label spans both columns of the button grid.
     */
    private void craeteUpdateMessage(Composite parent)
    {
        cannotUpdateMessage = new Label(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);

        cannotUpdateMessage.setLayoutData(gd);
        cannotUpdateMessage.setForeground(Colours.ORANGE);
        if (isLoggingEnabled)
        {
            cannotUpdateMessage.setText(CANNOTUPDATE_LOGGING_MESSAGE);
        }
    }

    private void createButtonSection(Composite parent)
    {
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayout(new GridLayout(2, false));
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        buttonComposite.setBackground(Colours.WHITE);

        // Checking this box disables Upgrade and moves focus to Not now; unchecking re-enables
        // Upgrade. The null check covers the logging-enabled layout, where no Upgrade button
        // exists.
        showIn2WeeksButton = new Button(buttonComposite, SWT.CHECK);
        showIn2WeeksButton.setText(DISABLE_CHECK_FOR_TWO_WEEKS_OPTION);
        showIn2WeeksButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        showIn2WeeksButton.setBackground(Colours.WHITE);
        showIn2WeeksButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent ev)
            {
                if (upgradeButton != null)
                {
                    if (showIn2WeeksButton.getSelection())
                    {
                        upgradeButton.setEnabled(false);
                        notNowButton.setFocus();
                    }
                    else
                    {
                        upgradeButton.setEnabled(true);
                        upgradeButton.setFocus();
                    }
                }
            }
        });
        // While the logger is running, only Not now is offered, followed by an orange notice that
        // the logger must be stopped first.
        if (!isLoggingEnabled)
        {
            createUpgradeButton(buttonComposite);
            createNotNowButton(buttonComposite);
        }
        else
        {
            createNotNowButton(buttonComposite);
            craeteUpdateMessage(buttonComposite);
        }
    }

    private void createCurrentMetricsSection(Composite parent)
    {
        Group deploymentLifeGroup = new Group(parent, SWT.NONE);
        GridLayout deploymentLifeGroupGL = new GridLayout(1, false);
        deploymentLifeGroup.setLayout(deploymentLifeGroupGL);
        GridData deploymentLifeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        deploymentLifeGroup.setLayoutData(deploymentLifeGroupGD);
        deploymentLifeGroup.setText(CURRENT_METRICS_GROUP);

        // Ensures the current figures are computed under the REGULAR scheme and the default memory
        // capacity, whatever earlier code left on the model.
        resetValues();
        current_endTimeMemoryDriven = instrument.maximizeScheduleLengthForMemory();
        current_endTimeBatteryDriven = instrument.maximizeScheduleLengthForBattery();

        new Label(deploymentLifeGroup, SWT.NONE).setText(getEndTimeEstimateLabelText(current_endTimeMemoryDriven,
                current_endTimeBatteryDriven));
    }

    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        // Section order matters: createMetricsSection fills the schedule-length fields and leaves
        // the model in the MAGIC state, so resetValues must run afterwards to restore it, and
        // populate must come after both.
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        GridLayout formGL = new GridLayout();
        form.getBody().setLayout(formGL);
        form.getParent().setLayout(formGL);
        form.getBody().setLayoutData(new GridData());

        parent = new Composite(form.getBody(), SWT.NONE);
        parent.setLayout(new GridLayout(1, false));
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        parent.setBackground(Colours.WHITE);

        createLoggerInfoSection(parent);
        createMetricsSection(parent);
        createButtonSection(parent);
        resetValues();
        populate();

        // Background colouring is applied recursively on Windows only.
        if (RuntimeOptions.isWindows())
        {
            setBackground(parent, Colours.WHITE);
        }
    }

    private void createLoggerInfoSection(Composite parent)
    {
        FontData fontData = parent.getFont().getFontData()[0];
        // Title font is the parent's first font, two points larger and bold.
        Font font = new Font(PlatformUI.getWorkbench().getDisplay(), new FontData(fontData.getName(), fontData.getHeight() + 2, SWT.BOLD));

        Label introLabel = new Label(parent, SWT.NONE);
        GridData introLabelGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        introLabel.setLayoutData(introLabelGD);
        introLabel.setText(UPDATE_INTRO_TITLE);
        introLabel.setFont(font);
        introLabel.setBackground(Colours.WHITE);

        Label introDescriptionLabel = new Label(parent, SWT.WRAP);
        GridData introDescriptionLabelGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
        // Caps the wrapping description at 500 pixels so it breaks into lines instead of widening
        // the page.
        introDescriptionLabelGD.widthHint = 500;
        introDescriptionLabel.setLayoutData(introDescriptionLabelGD);
        introDescriptionLabel.setText(UPDATE_INTRO_DESCRIPTION);
        introDescriptionLabel.setBackground(Colours.WHITE);
    }

    private void createMetricsSection(Composite parent)
    {
        Group metricsComposite = new Group(parent, SWT.NONE);
        metricsComposite.setLayout(new GridLayout(2, true));
        metricsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        metricsComposite.setText(METRICS_GROUP);

        // Text is set later by populate, once both estimates exist.
        deploymentMessage = new Label(metricsComposite, SWT.WRAP);
        GridData deploymentMessageGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        deploymentMessage.setLayoutData(deploymentMessageGD);

        // Current must be built before New, because the New section switches the model to MAGIC
        // and that state would otherwise skew the current figures.
        createCurrentMetricsSection(metricsComposite);
        createNewMetricsSection(metricsComposite);
    }

    private void createNewMetricsSection(Composite parent)
    {
        Group deploymentLifeGroup = new Group(parent, SWT.NONE);
        GridLayout deploymentLifeGroupGL = new GridLayout(1, false);
        deploymentLifeGroup.setLayout(deploymentLifeGroupGL);
        GridData deploymentLifeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        deploymentLifeGroup.setLayoutData(deploymentLifeGroupGD);
        deploymentLifeGroup.setText(NEW_METRICS_GROUP);

        // Mutates the shared instrument model; the change persists until resetValues is called by
        // createFormContent.
        instrument.setPowerScheme(PowerScheme.MAGIC);
        instrument.setMemoryCapacity(0x20000000);
        new_endTimeMemoryDriven = instrument.maximizeScheduleLengthForMemory();
        new_endTimeBatteryDriven = instrument.maximizeScheduleLengthForBattery();

        new Label(deploymentLifeGroup, SWT.NONE).setText(getEndTimeEstimateLabelText(new_endTimeMemoryDriven,
                new_endTimeBatteryDriven));
    }

    private void createNotNowButton(Composite parent)
    {
        notNowButton = new Button(parent, SWT.PUSH);
        notNowButton.setText(NOT_NOW_BUTTON_LABEL);
        notNowButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent ev)
            {
                // Stores a timestamp per serial ID. Checked stores the current time; unchecked
                // stores a time 13 days in the past.
                RBRPreferences.setDisableUpdateMessageForTwoWeeksDate(instrument.getSerialID(), showIn2WeeksButton.getSelection() ? System
                        .currentTimeMillis() : System.currentTimeMillis() - TimeUtils.convertDaysToMillis(13L));
                // Clears the instrument's initialising flag after the choice is recorded.
                instrument.setisInitialising(false);
            }
        });
    }

    private void createUpgradeButton(Composite parent)
    {
        upgradeButton = new Button(parent, SWT.PUSH);
        upgradeButton.setText(UPGRADE_BUTTON_LABEL);
        // Gives Upgrade the initial focus, since it is created before Not now in the normal
        // layout.
        upgradeButton.setFocus();
        upgradeButton.addSelectionListener(updateListener);
    }

    /**
     * Formats the limiting duration as an approximate day count, for example "~30 days".
     */
    private String getEndTimeEstimateLabelText(long memoryScheduleDuration, long batteryScheduleDuration)
    {
        final int days = calculateNumberOfDays(memoryScheduleDuration, batteryScheduleDuration);
        return "~" + days + " days";
    }

    @Override
    protected void populate()
    {
        currentDays = calculateNumberOfDays(current_endTimeMemoryDriven, current_endTimeBatteryDriven);
        newDays = calculateNumberOfDays(new_endTimeMemoryDriven, new_endTimeBatteryDriven);
        final int increaseInDays = newDays - currentDays;
        // With current 30 days and new 75 days the increase is 45, giving 150.0 percent. If
        // currentDays is 0, the double division yields Infinity or NaN, which the int cast turns
        // into Integer.MAX_VALUE or 0.
        final double increaseInPercent = increaseInDays * 100.0 / currentDays;
        SubSecondPeriod period = SubSecondPeriod.getRate(instrument.getLoggingSamplingPeriod());
        String samplingRate = period.getName();
        // For the ONE_HZ rate the period's name is replaced by whole seconds; 10000 ms shows as
        // "10s", and integer division turns 1500 ms into "1s".
        if (period.equals(SubSecondPeriod.ONE_HZ))
        {
            samplingRate = (instrument.getLoggingSamplingPeriod() / 1000L) + "s";
        }
        // The percent sign is passed as an argument so the format string's %s prints it literally;
        // the percentage is truncated to an int.
        deploymentMessage.setText(String.format(MESSAGE, samplingRate, (int) (increaseInPercent), "%"));
    }

    /**
     * Returns the model to the REGULAR scheme and its default memory capacity, undoing the changes
     * createNewMetricsSection makes.
     */
    private void resetValues()
    {
        instrument.setPowerScheme(PowerScheme.REGULAR);
        instrument.resetMemoryCapacity();
    }

    /**
     * Recurses depth-first, colouring every child before its composite, so nested groups and
     * labels match the page background.
     */
    private void setBackground(Control control, Color color)
    {
        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                setBackground(child, color);
            }
            control.setBackground(color);
        }
        else
        {
            control.setBackground(color);
        }
    }

    @Override
    protected void update()
    {
    }

    /**
     * Before the update dialog opens, asks the user to confirm when the instrument holds data,
     * because updating erases memory.
     */
    private class UpdateListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            try
            {
                // An instrument with no stored data skips the confirmation and goes straight to
                // the update dialog.
                if (instrument.getMemoryUsed() > 0L)
                {
                    String[] dialogButtonLabels = { MEMORY_ERASE_ON_UPDATE_UPDATE_BUTTON_LABEL, Messages.L2EnableListener_CANCEL_LABEL };
                    // Default button index 0 is the update label. open returns the pressed
                    // button's index, so only that first button matches Window.OK (0); Cancel or
                    // closing the dialog aborts.
                    MessageDialog msgDialog = new MessageDialog(parent.getShell(), Messages.L2EnableListener_WARNING_LABEL, null,
                            MEMORY_ERASE_ON_UPDATE_WARNING_LABEL, MessageDialog.NONE, dialogButtonLabels, 0);
                    if (msgDialog.open() != Window.OK)
                    {
                        LOG.info("cancelled");
                        return;
                    }
                }
            }
            catch (RBRInstrumentException e1)
            {
                // If the used-memory query fails, the error is logged and no update is started.
                LOG.error(e1);
                return;
            }

            // Parented to the workbench's modal dialog shell rather than this page's shell.
            new FirmwareUpdateDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instrument).open();
        }
    }
}

/*
 * Shows a page for a logger that could not be set up normally. It states the reason: either no
 * channels are configured, or interrogation failed. Below that it shows the logger's name, serial
 * identifier and firmware version in read-only fields. When FirmwareService recommends a firmware
 * update, an extra section offers a button that opens FirmwareUpdateDialog. All content is built
 * once in createFormContent, and populate and update do nothing.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class UnconfiguredInstrumentPage extends L2FormPage
{

    /**
     * Opens the firmware update dialog on the workbench's modal dialog shell for this page's
     * instrument.
     */
    private class UpdateListener extends SelectionAdapter
    {

        @Override
        public void widgetSelected(SelectionEvent e)
        {
            new FirmwareUpdateDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instrument).open();
        }
    }

    private static final String LOGGER_NAME = Messages.InstrumentInformationPage_LOGGER_NAME;

    private static final String FIRMWARE_LABEL = Messages.InstrumentInformationPage_FIRMWARE_VERSION;

    private FormToolkit ftk;

    private Section infoSection;

    private Composite parent;

    private Label message;

    private Composite updateSectionComposite;

    private Button updateButton;

    /**
     * Holds the same instrument object that is passed to the superclass constructor.
     */
    private final ClientL2Model instrument;

    /**
     * Read once in the constructor, so the version shown does not change while this page exists.
     */
    private final FirmwareVersion firmwareVersion;

    public static boolean isWindows()
    {
        return RuntimeOptions.isWindows();
    }

    public UnconfiguredInstrumentPage(FormEditor editor, String id, String title, ClientL2Model instrument)
    {
        super(editor, id, title, instrument);
        this.instrument = instrument;
        firmwareVersion = instrument.getFirmwareVersion();
    }

    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        // Manage the scrolled form with this page
        ScrolledForm form = managedForm.getForm();
        ftk = managedForm.getToolkit();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        // Create an untitled section to hold the page content
        infoSection = ftk.createSection(form.getBody(), Section.NO_TITLE);
        infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // The section becomes the form's content, and the parent composite created next becomes
        // the section's client, so every widget below hangs off parent.
        form.setContent(infoSection);
        // Create layout
        parent = ftk.createComposite(infoSection);
        infoSection.setClient(parent);
        parent.setLayout(new GridLayout());
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label unconfiguredLabel = new Label(parent, SWT.NONE);

        // A channel count of zero gives the no-channels text; any other count gives the
        // interrogation failure text.
        if (instrument.getInstrumentChannels().length == 0)
        {
            unconfiguredLabel.setText("There are no channels configured on this logger.");
        } else
        {
            unconfiguredLabel.setText(
                "We have failed to successfully interrogate your instrument. Please disconnect and reconnect to try again.");
        }
        unconfiguredLabel.setBackground(Colours.WHITE);

        Composite loggerSectionComposite = new Composite(parent, SWT.NONE);
        // Four columns: each caption label takes one column and its read-only text field spans the
        // other three.
        loggerSectionComposite.setLayout(new GridLayout(4, false));
        loggerSectionComposite.setBackground(Colours.WHITE);

        Label loggerName = new Label(loggerSectionComposite, SWT.NONE);
        loggerName.setText(LOGGER_NAME + ":");
        loggerName.setBackground(Colours.WHITE);

        Text loggerText = new Text(loggerSectionComposite, SWT.BORDER | SWT.READ_ONLY);
        String loggerNameString = instrument.getInstrumentNameSerialNumberIdentifier();

        loggerText.setText(loggerNameString);
        loggerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // FIRMWARE VERSION
        Label firmwareLabel = new Label(loggerSectionComposite, SWT.NONE);
        firmwareLabel.setText(FIRMWARE_LABEL + ":");
        firmwareLabel.setBackground(Colours.WHITE);
        Text firmwareVersionText = new Text(loggerSectionComposite, SWT.BORDER | SWT.READ_ONLY);
        firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        firmwareVersionText.setText(firmwareVersion.toString());

        // The recommendation is based on the serial ID, the firmware type integer, the PCB version
        // and the firmware version. The update section is only added when it returns true.
        if (FirmwareService.isUpdateRecommended(
            instrument.getSerialID(), instrument.getFirmwareType().getTypeInteger(), instrument.getPCBVersion(),
            instrument.getFirmwareVersion()))
        {
            createUpdateSection(parent);
        }

    }

    /**
     * The only place message and updateButton are assigned, so both stay null when no update is
     * recommended.
     */
    private void createUpdateSection(Composite parent)
    {

        updateSectionComposite = new Composite(parent, SWT.NONE);
        updateSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        updateSectionComposite.setLayout(new GridLayout(1, false));
        updateSectionComposite.setBackground(Colours.WHITE);

        message = new Label(updateSectionComposite, SWT.NONE);
        message.setBackground(Colours.WHITE);
        message.setText(Messages.L2InformationPage_OUTDATED_FW);

        updateButton = new Button(updateSectionComposite, SWT.PUSH);
        updateButton.setText("Update firmware");
        updateButton.addSelectionListener(new UpdateListener());
        updateButton.setBackground(Colours.WHITE);

        updateButton.setToolTipText(Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP);
        message.setForeground(Colours.ORANGE);
    }

    /**
     * Nothing to refresh: the page content is fixed once createFormContent has run.
     */
    @Override
    protected void populate()
    {

    }

    @Override
    protected void update()
    {

    }

}

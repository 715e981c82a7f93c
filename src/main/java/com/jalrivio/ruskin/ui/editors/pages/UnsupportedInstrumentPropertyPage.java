/*
 * Builds a read-only form page for an instrument that cannot be handled, showing its name and
 * serial identifier, firmware version and connection speed beside the minimum supported firmware
 * version. The constructor only stores the instrument model; every widget is created and filled
 * later in createFormContent, so the Text fields stay null until the editor builds the page.
 * Inside an outer section titled with the instrument identifier and an unsupported reason, a
 * nested section lays out label and value pairs in two columns, followed by an orange warning
 * line.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * <p>
 * FormPage containing an instrument's information</p>
 * <p>
 * The page used when the instrument is not supported
 * </p>
 * <ul>
 * <li>Displays instrument name, serial number, firmware version and connection speed.</li>
 * <li>Shows the instrument listed as a section in the form content panel.</li>
 * </ul>
 * 
 */
public class UnsupportedInstrumentPropertyPage extends FormPage
{
    /**
     * Section heading and name label come from localized messages, read once when the class loads.
     */
    private static final String LOGGER = Messages.InstrumentInformationPage_LOGGER;

    private static final String LOGGER_NAME = Messages.InstrumentInformationPage_LOGGER_NAME;

    private Section infoSection;

    private Text loggerText;

    private Text firmwareVersionText;

    private Text connectionSpeedText;

    /**
     * Read only in createFormContent, where toString is called on its firmware version and
     * connection speed, so those getters must not return null by then.
     */
    private final ClientLoggerModel instrument;


    public UnsupportedInstrumentPropertyPage(FormEditor editor, String id, String title, ClientLoggerModel instrument)
    {
        super(editor, id, title);
        this.instrument = instrument;
    }

    /**
     * <p>
     * The page appearance is implemented in this method.
     * </p>
     */
    @Override
    protected void createFormContent(final IManagedForm managedForm)
    {

        // Lets FormPage set up the managed form before the body gets its own grid layout below.
        super.createFormContent(managedForm);

        final FormToolkit ftk = managedForm.getToolkit();
        final ScrolledForm form = managedForm.getForm();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        //Info section
        infoSection = ftk.createSection(form.getBody(), Section.EXPANDED);
        infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The info section becomes the scrolled form's content, and everything else is built
        // inside its client composite.
        form.setContent(infoSection);

        final Composite composite = ftk.createComposite(infoSection);

        infoSection.setClient(composite);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        //Logger section
        Section loggerSection = ftk.createSection(composite, Section.EXPANDED);
        loggerSection.setText(LOGGER);
        loggerSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        loggerSection.setLayout(new FillLayout());

        final Composite loggerSectionComposite = ftk.createComposite(loggerSection);
        // Two columns pair each label with its value field, so widgets below must be added label
        // first, then value; adding one without its partner shifts every later row.
        loggerSectionComposite.setLayout(new GridLayout(2, false));
        loggerSection.setClient(loggerSectionComposite);

        //Logger Name display
        ftk.createLabel(loggerSectionComposite, LOGGER_NAME + ": ");
        loggerText = ftk.createText(loggerSectionComposite, "", SWT.READ_ONLY);
        loggerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        //Firmware display
        ftk.createLabel(loggerSectionComposite, Messages.UnsupportedInstrumentPropertyPage_FIREMWARE_VERSION);
        firmwareVersionText = ftk.createText(loggerSectionComposite, "", SWT.READ_ONLY);
        firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        //Connection speed
        Label l_connectionSpeedLabel = new Label(loggerSectionComposite, SWT.NONE);
        ftk.adapt(l_connectionSpeedLabel, true, true);
        l_connectionSpeedLabel.setText(Messages.UnsupportedInstrumentPropertyPage_CONNECTIONSPEED_LABEL);
        
        // Unlike the other two fields, this one is a plain bordered SWT Text adapted to the
        // toolkit and made non-editable afterwards rather than created with SWT.READ_ONLY.
        connectionSpeedText = new Text(loggerSectionComposite, SWT.BORDER);
        connectionSpeedText.setEditable(false);
        ftk.adapt(connectionSpeedText, true, true);
        GridData gd_connectionSpeedText = new GridData(SWT.FILL, SWT.FILL, true, false);
        connectionSpeedText.setLayoutData(gd_connectionSpeedText);

        new Label(loggerSectionComposite, SWT.NONE); //empty label for aligning text below
        
        Label warning = new Label(loggerSectionComposite, SWT.NONE);
        // Puts the minimum supported firmware version after the localized message, separated by
        // one space, spanning both columns.
        warning.setText(Messages.UnsupportedInstrumentPropertyPage_MIN_FW_SUPPORTED + " " + Version.MIN_SUPPORTED_FIRMWARE_VERSION);
        warning.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        warning.setForeground(Colours.ORANGE);

        //Init section using instruments information
        String loggerName = instrument.getInstrumentNameSerialNumberIdentifier();

        // Fields are filled only after all widgets exist, since setText needs the created Text
        // controls.
        loggerText.setText(loggerName);
        firmwareVersionText.setText(instrument.getFirmwareVersion().toString());
        connectionSpeedText.setText(instrument.getConnectionSpeed().toString());
        
        // The title suffix depends on the model type: a micro salinometer gets its own unsupported
        // message, any other instrument the firmware message, both after the same identifier shown
        // in the name field.
        if(instrument.isMicroSalinometer())
        {
            infoSection.setText(instrument.getInstrumentNameSerialNumberIdentifier() + Messages.UnsupportedInstrumentPropertyPage_UNSUPPORTED_MS310);
        }
        else
        {
            infoSection.setText(instrument.getInstrumentNameSerialNumberIdentifier() + Messages.UnsupportedInstrumentPropertyPage_UNSUPPORTED_FW);    
        }
        
        // Repaints the section so the title set just above is shown.
        infoSection.redraw();
    }
}

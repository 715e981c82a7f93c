/*
 * Shows a form page for an L2 instrument whose details could not be read in full. It lists the
 * model, serial and firmware version, then shows an orange feedback message and action buttons
 * chosen by comparing the instrument's firmware type and version with the supported range.
 * createFormContent builds the widgets first and then calls populate, which fills the fields,
 * builds the message and adds the buttons. Each button runs an inner listener that opens the
 * firmware update dialog, runs the update handler or runs the comment handler.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.handlers.CommentOnRuskinHandler;
import com.jalrivio.ruskin.rcp.handlers.UpdateHandler;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * This class represents a form page that is used to show details of an unsupported L2 logger. Unlike normal
 * information page, this page itself is not the editor
 *
 */
public class UnsupportedInstrumentPage extends FormPage {
	/**
	 * CRLF is used to separate the parts of the feedback label on every platform.
	 */
	private static final String STRING_NEW_LINE = "\r\n";
	
	/**
	 * Delegates to RuntimeOptions; createLoggerPopertySection uses it to give the group and its
	 * labels a white background on Windows.
	 */
	public static boolean isWindows() {
        return RuntimeOptions.isWindows();
    }
    
    DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
    /**
     * Supplies every value shown on the page and is passed to the firmware update dialog; it is
     * fixed by the constructor.
     */
    private final ClientL2Model instrument;
    private FormToolkit ftk;
    private Composite parent;
    private Text nameText;
    private Text serialText;
    private Text firmwareVersionText;
    private Group detailsGroup;
    private Composite feedbackSectionComposite;
    /**
     * One orange label holds the whole feedback text, which populateFeedback builds by appending
     * to its current text.
     */
    private Label feedbackMessage;
    
    /**
     * Opens the firmware update dialog for this page's instrument, parented to the workbench's
     * modal dialog shell.
     */
    private class FirmwareUpdateListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            new FirmwareUpdateDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    instrument).open();
        }   
    }
    
    /**
     * Runs the update handler with an empty ExecutionEvent, so the handler gets no parameters or
     * context from the event.
     */
    private class RuskinUpdateListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            new UpdateHandler().execute(new ExecutionEvent());
        }
    }
    
    private class CommentOnRuskinListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Any ExecutionException from the handler is printed to standard error, and nothing is
            // shown to the user.
            try {
                new CommentOnRuskinHandler().execute(new ExecutionEvent());
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    public UnsupportedInstrumentPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
        super(editor, id, title);
        this.instrument = instrument;
        
    }
    
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        ftk = managedForm.getToolkit();
        // The form body gets a two-column grid with no margins or vertical spacing, but all
        // content goes into the single-column composite created below, which fills the body.
        GridLayout formGL = new GridLayout(2, false);
        formGL.marginWidth = 0;
        formGL.verticalSpacing = 0;
        formGL.marginHeight = 0;
        form.getBody().setLayout(formGL);
        form.getBody().setLayout(formGL);
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        parent = ftk.createComposite(form.getBody());
        parent.setLayout(new GridLayout(1, false));
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        threeDec.applyLocalizedPattern("0.000"); //$NON-NLS-1$
        // The sections must exist before populate runs, because populate writes into their text
        // fields and adds buttons to the feedback composite.
        createLoggerPopertySection(parent);
        createFeedbackSection(parent);
        populate();
    }

    private void createLoggerPopertySection(Composite parent) {
        detailsGroup = new Group(parent, SWT.NONE);
        detailsGroup.setText(Messages.L2InformationPage_DETAILS_GROUP);
        // The group does not grab extra space, so it keeps the width of its labels and fields.
        detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        detailsGroup.setLayout(new GridLayout(2, false));
        detailsGroup.setBackground(Colours.WHITE);
        
        Label name = new Label(detailsGroup, SWT.NONE);
        name.setText(Messages.L2InformationPage_MODEL + ":");
        // The fields are read-only and start blank; populateInstrumentProperties fills them later.
        nameText = ftk.createText(detailsGroup, "", SWT.READ_ONLY); // Blank initial //$NON-NLS-1$
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        
        Label serial = new Label(detailsGroup, SWT.NONE);
        serial.setText(Messages.L2InformationPage_SERIAL + ":");
        serialText = ftk.createText(detailsGroup, "", SWT.READ_ONLY); // Blank initial //$NON-NLS-1$
        serialText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        
        Label firmware = new Label(detailsGroup, SWT.NONE);
        firmware.setText(Messages.L2InformationPage_FIRMWARE + ": "); //$NON-NLS-1$
        firmwareVersionText = ftk.createText(detailsGroup, "", SWT.READ_ONLY); // Blank initial //$NON-NLS-1$
        firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        
        if (isWindows()) {
            detailsGroup.setBackground(Colours.WHITE);
            name.setBackground(Colours.WHITE);
            serial.setBackground(Colours.WHITE);
            firmware.setBackground(Colours.WHITE);
        }
    }
   
    private void createFeedbackSection(Composite parent) {
        feedbackSectionComposite = new Composite(parent, SWT.NONE);
        feedbackSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // The two-column grid lets the buttons added by populateButtons sit side by side below the
        // message.
        feedbackSectionComposite.setLayout(new GridLayout(2, false));
        feedbackSectionComposite.setBackground(Colours.WHITE);
        
        feedbackMessage = new Label(feedbackSectionComposite, SWT.NONE);
        // The message spans both columns and two rows, so buttons added later start on the row
        // after it and fill it two per row.
        feedbackMessage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2));
        feedbackMessage.setBackground(Colours.WHITE);
        feedbackMessage.setForeground(Colours.ORANGE);
    }
    
    private boolean isFirmwareTypeUnknown() {
        // The check is done with equals against UNKNOWN, and it decides both the message branch
        // and whether the update-Ruskin button is shown.
        return instrument.getFirmwareType().equals(FirmwareType.UNKNOWN);
    }
    
    private void configureRuskinUpdateButton() {
        Button button = new Button(feedbackSectionComposite, SWT.PUSH);
        button.setText(Messages.CHECK_FOR_UPDATES);
        button.addSelectionListener(new RuskinUpdateListener());
        button.setBackground(Colours.WHITE);
        button.setToolTipText(Messages.CHECK_FOR_UPDATES);
        button.setVisible(true);
    }
    
    private void configureFirmwareUpdateButton() {
        Button button = new Button(feedbackSectionComposite, SWT.PUSH);
        button.setText(Messages.InformationPage_UPDATE_BUTTON_LABEL);
        button.addSelectionListener(new FirmwareUpdateListener());
        button.setBackground(Colours.WHITE);
        button.setToolTipText(Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP);
        button.setVisible(true);
    }
    
    private void configureCommentOnRuskinButton() {
    	Button button = new Button(feedbackSectionComposite, SWT.PUSH);
    	button.setText(Messages.UserFeedbackAction_COMMENT_ON_RUSKIN_TITLE);
    	button.addSelectionListener(new CommentOnRuskinListener());
        button.setBackground(Colours.WHITE);
        button.setVisible(true);
    }
    
    private boolean isFirmwareTooNew() {
        // True when the firmware type's maximum supported version is older than the instrument's
        // version, meaning the instrument runs firmware newer than this type allows.
        return instrument.getFirmwareType().getMaximumSupportedVersion().isOlderThan(instrument.getFirmwareVersion());
    }
    
    private boolean isFirmwareTooOld() {
        // True when the instrument's version is older than the firmware type's minimum supported
        // version.
        return instrument.getFirmwareVersion().isOlderThan(instrument.getFirmwareType().getMinimumSupportedVersion());
    }
    
    private void populateInstrumentProperties() {
    	String loggerName = instrument.getModel();
        // The model name, serial ID and firmware version text are copied straight from the
        // instrument with no formatting.
        nameText.setText(loggerName); 
        serialText.setText(instrument.getSerialID());
        firmwareVersionText.setText(instrument.getFirmwareVersion().toString());
    }
    
    private void populateFeedback() {
    	String errorMessage = instrument.getErrorMessage();
        // The base failure message always comes first. With a blank error message the text is the
        // base message plus one CRLF; with an error message "E" it becomes base, CRLF, CRLF, "E",
        // CRLF.
        feedbackMessage.setText(Messages.Unsupported_INSTRUMENT_FAILURE_TO_INTERROGATE + STRING_NEW_LINE + 
        		(errorMessage.isBlank() ? "" : STRING_NEW_LINE + errorMessage + STRING_NEW_LINE));
        
        // The branches are checked in order and only the first match adds text. An unknown type
        // adds the update-Ruskin message with the version plus a closing line. If no branch
        // matches, only the base message and any error message are shown.
        if(isFirmwareTypeUnknown()) {
        	feedbackMessage.setText(feedbackMessage.getText() + 
        			String.format(Locale.ENGLISH,
                            Messages.Unsupported_INSTRUMENT_UPDATE_RUSKIN, 
                            instrument.getFirmwareVersion().toString()) + STRING_NEW_LINE +
        			Messages.PhysicalL3_UPGRADE_MESSAGE_END);
            
        }
        else if (isFirmwareTooNew()) {
            feedbackMessage.setText(feedbackMessage.getText() + 
            		String.format(Locale.ENGLISH,
                            Messages.UnsupportedL2PropertyPage_UNSUPPORTED_FW_UPDATE_RUSKIN, 
                            instrument.getFirmwareVersion().toString()));
                
            
        }
        else if (isFirmwareTooOld()) {
            feedbackMessage.setText(feedbackMessage.getText() + 
            		String.format(Locale.ENGLISH,
                            Messages.UnsupportedL2PropertyPage_UNSUPPORTED_FW,
                            instrument.getFirmwareVersion().toString()));
            
        }
    }
   
    private void populateButtons() {
        // These checks are independent, unlike the chain in populateFeedback, so the firmware
        // button and the Ruskin update button can both appear. The comment button is always added
        // last.
        if(isFirmwareTooOld()) {
            configureFirmwareUpdateButton();
        }
        if( isFirmwareTypeUnknown() || isFirmwareTooNew()) {
            configureRuskinUpdateButton();
        }
        configureCommentOnRuskinButton();
    }
    
    /**
     * This method populates the components of the editor
     */
    public void populate() {
        // Nothing is filled or added if the composite is disposed or this page is not the editor's
        // active page. When createFormContent calls it in that state, the fields stay blank and no
        // buttons are added.
        if (parent.isDisposed() || !isActive()) {
            return;
        }
        populateInstrumentProperties();
        populateFeedback();
        populateButtons();
    }
}

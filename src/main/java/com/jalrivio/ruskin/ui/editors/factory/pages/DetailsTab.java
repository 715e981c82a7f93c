/*
 * Builds a "Details" tab that shows one SFInstrument's fields as caption and value label pairs in
 * a two-column group, with a button row beneath it. fillTab lays out a two-column composite, then
 * fills it by calling createLoggerDetailsDisplay followed by createButtonGroup. When the
 * CERVATA_INTEGRATION feature is enabled and the instrument's marketing name contains the
 * RBRCERVATA model name, the row gets a button. That button's listener generates a personality
 * record PDF for the instrument, writes it to a temporary file and opens it. Null optional fields
 * are shown as empty labels.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.data.configuration.json.PersonalityRecord;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * fillTab must be called once after construction; the labels copy the instrument's values at that
 * moment, so later changes to the instrument are not shown.
 */
public class DetailsTab {
    private static final Logger  LOG                           = Logger.getLogger(DetailsTab.class);

    private static final String  PART                          = "Part #:";
    private static final String  SETTINGS_GROUP_HEADING_LABEL  = "Instrument2";

    private final Display                       display;

    /**
     * A single listener instance, created with the tab, backs the personality record button.
     */
    private final PersonalityRecordGenerationListener personalityRecordGenerationListener
            = new PersonalityRecordGenerationListener();

    private SFInstrument         instrument;
    /**
     * Holds the label with the part number value, not its caption; it is assigned in
     * createLoggerDetailsDisplay.
     */
    private Label                partNumberLabel;

    private final FactoryInstrument2RecordPage page;
    private final TabFolder            folder;
    private Composite            tabComp;
    private Composite            main;

    public DetailsTab(final FactoryInstrument2RecordPage page, final SFInstrument instrument, final TabFolder folder, final int style) {
        super();
        this.page = page;
        this.folder = folder;
        this.instrument = instrument;
        this.display = PlatformUI.getWorkbench().getDisplay();
    }

    protected void checkSubclass() {

    }

    private void createButtonGroup(final Composite parent) {
        final Composite buttonComposite = new Composite(parent, SWT.NONE);
        // Six columns let several buttons share one row; marginWidth 0 removes the horizontal
        // inset around them.
        final GridLayout layout = new GridLayout(6,false);
        layout.marginWidth = 0;
        buttonComposite.setLayout(layout);
        // Spanning two columns gives the button row a full row of main's grid, below the details
        // group.
        final GridData buttonCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        buttonComposite.setLayoutData(buttonCompositeGD);

        // The composite is created even with the feature disabled, and then stays empty.
        if (Features.CERVATA_INTEGRATION.isEnabled()) {
            createCervataPersonalityRecordButton(buttonComposite);
        }
    }

    private void createCervataPersonalityRecordButton(final Composite parent) {
        // The null check comes first so contains is never called on null; the button appears only
        // when the model name occurs anywhere in the marketing name.
        if (instrument.getMarketingName() != null
                && instrument.getMarketingName().contains(Model.RBRCERVATA.getName())) {
            ButtonFactory.getPushButton(parent,
                                        "Create personality record",
                                        personalityRecordGenerationListener,
                                        true);
        }
    }

    private class PersonalityRecordGenerationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            try {
                // The PDF bytes come from the instrument, and the file name starts with its
                // serial, e.g. serial "12345" gives "12345_Personality_record" with a ".pdf"
                // suffix.
                byte[] bytes = PersonalityRecord.getPdfBytes(instrument);
                final String fileName = String.format("%s_Personality_record", instrument.getSerialNumber());
                File file = FileUtilities.createTemporaryFile(fileName, ".pdf", bytes);
                FileUtilities.openPDF(file);
            } catch (IOException | PartInitException e) {
                // Failures are logged with their stack trace; this method shows nothing else to
                // the user.
                LOG.error(e.getMessage(), e);
            }
        }
    }

    private void createLoggerDetailsDisplay(final Composite parent) {
        final Group settingsComp = new Group(parent, SWT.NONE);
        final GridLayout modelGroupGL = new GridLayout();
        modelGroupGL.makeColumnsEqualWidth = false;
        // Two columns pair each caption with its value, so every caption label below must be
        // created directly before its value label to stay on one row.
        modelGroupGL.numColumns = 2;
        modelGroupGL.verticalSpacing = 1;
        modelGroupGL.marginHeight = 2;
        modelGroupGL.marginWidth = 0;
        settingsComp.setLayout(modelGroupGL);
        final GridData modelGroupGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
        settingsComp.setLayoutData(modelGroupGD);
        settingsComp.setText(SETTINGS_GROUP_HEADING_LABEL);

        //////////////////////////////////// SERIAL NUMBER ///////////////////////////////
        final Label serialNumberLabel = new Label(settingsComp, SWT.NONE);
        serialNumberLabel.setText("Serial:");

        final Label serialNumberTextBox = new Label(settingsComp, SWT.NONE);
        serialNumberTextBox.setText(instrument.getSerialNumber());

        /////////////////////////////////// TYPE /////////////////////////////////
        final Label recordTypeLabel = new Label(settingsComp, SWT.NONE);
        recordTypeLabel.setText("Type:");
        final Label recordType = new Label(settingsComp, SWT.NONE);
        if (instrument.getRecordTypeID() != null) {
            // This is a reverse lookup in a map from record-type name to ID: the name whose ID
            // equals the instrument's ID is shown, e.g. an entry "Logger" with ID "X" displays
            // "Logger" when the instrument's ID is "X". If two names share an ID, the first one
            // reached in the map's iteration wins.
            for (final String key : SalesforceManager.getInstrument2RecordTypeIds().keySet()) {
                if (SalesforceManager.getInstrument2RecordTypeIds().get(key).equals(instrument.getRecordTypeID())) {
                    recordType.setText(key);
                    break;
                }
            }
            // With no matching ID the label keeps its initial empty text.
            if (recordType.getText().length() == 0) {
                recordType.setText("");
            }
        } else {
            recordType.setText("");
        }

        //////////////////////////////// MODEL NAME ///////////////////////////
        final Label loggerLabel = new Label(settingsComp, SWT.NONE);
        loggerLabel.setText("Name:");

        final Label loggerModelLabel = new Label(settingsComp, SWT.NONE);
        // SWT's Label.setText rejects null, so each optional field is mapped to an empty string
        // first.
        if (instrument.getMarketingName() == null) {
            loggerModelLabel.setText("");
        } else {
            loggerModelLabel.setText(instrument.getMarketingName());
        }

        //////////////////////////////// Part Number Label ///////////////////////////
        final Label partNumberLabel = new Label(settingsComp, SWT.NONE);
        partNumberLabel.setText(PART);

        this.partNumberLabel = new Label(settingsComp, SWT.NONE);
        if (instrument.getPartNumber() == null) {
            this.partNumberLabel.setText("");
        } else {
            this.partNumberLabel.setText(instrument.getPartNumber());
        }

        /////////////////////////////// FIRMWARE //////////////////////////////////
        final Label firmwareLabel = new Label(settingsComp, SWT.NONE);
        firmwareLabel.setText("FW:");

        final Label firmwareTextBox = new Label(settingsComp, SWT.NONE);
        if (instrument.getFirmwareVersion() == null) {
            firmwareTextBox.setText("");
        } else {
            firmwareTextBox.setText(instrument.getFirmwareVersion());
        }

        //////////////////////////////// BODY ///////////////////////////
        final Label bodyLabel = new Label(settingsComp, SWT.NONE);
        bodyLabel.setText("Body:");

        final Label bodyDropDown = new Label(settingsComp, SWT.NONE);
        if (instrument.getBodyType() == null) {
            bodyDropDown.setText("");
        } else {
            bodyDropDown.setText(instrument.getBodyType());
        }

        final Label separator = new Label(settingsComp, SWT.SEPARATOR | SWT.HORIZONTAL);
        // The separator spans both columns so it takes a whole row and the owner and contact pairs
        // stay aligned caption-to-value.
        separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

        final Label ownerLabel = new Label(settingsComp, SWT.NONE);
        ownerLabel.setText("Owner:");

        final Label owner = new Label(settingsComp, SWT.NONE);
        if (instrument.getOwner() == null) {
            owner.setText("");
        } else {
            owner.setText(instrument.getOwner());
        }

        final Label contactLabel = new Label(settingsComp, SWT.NONE);
        contactLabel.setText("Contact:");

        final Label contact = new Label(settingsComp, SWT.NONE);
        if (instrument.getContact() == null) {
            contact.setText("");
        } else {
            contact.setText(instrument.getContact());
        }
    }

    public void fillTab() {

        final TabItem tab = new TabItem(folder, SWT.NONE);
        tab.setText("Details");

        tabComp = new Composite(folder, SWT.NONE);
        // A default GridData leaves tabComp at its preferred size; tabComp.pack at the end sizes
        // it to its contents.
        final GridData tabCompGD = new GridData();
        final GridLayout tabCompGL = new GridLayout();
        tabComp.setLayoutData(tabCompGD);
        tabComp.setLayout(tabCompGL);

        tab.setControl(tabComp);

        main = new Composite(tabComp, SWT.NONE);
        // The details group takes the first column, and the button composite, which spans two
        // columns, wraps onto the next row.
        main.setLayout(new GridLayout(2, false));
        final GridData mainGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        main.setLayoutData(mainGD);

        // The details group must be created before the button group, because grid cells fill in
        // creation order.
        createLoggerDetailsDisplay(main);
        createButtonGroup(main);

        tabComp.pack();
    }
}

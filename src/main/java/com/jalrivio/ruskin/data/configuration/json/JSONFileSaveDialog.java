/*
 * Collects a customer, a description and a BOM number, and saves the logger's configuration as a
 * template JSON file. BOMListener checks the BOM text on every edit and sets or clears the
 * dialog's error message. okPressed builds a default file name from the serial ID and the two
 * combos, and asks for a path. It then splits the BOM into number and revision and hands them, in
 * a new FileDescription, to JsonCreator. The dialog closes only after a successful write.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class JSONFileSaveDialog extends RBRTitleAreaDialog {

    private static final Logger LOG = Logger.getLogger(JSONFileSaveDialog.class);

    private static final String TITLE = "Configuration file";
    private static final String INFORMATION_FACTORY = "Stores a factory configuration to disk";
    private static final String INFORMATION_DEPLOYMENT = "Stores a deployment configuration to disk";

    private static final String ERROR_INVALID_BOM = "BOM number is not valid";
    private static final String ERROR_WRITE_FAILED = "Configuration file could not be saved";

    /**
     * Checks that the BOM text has the form of an integer, then "rev", then at most one character.
     * An empty text counts as valid.
     */
    class BOMListener implements ModifyListener {

        private void clearError(){
            setErrorMessage(null);
            bomNumber.addModifyListener(this);
        }

        @Override
        public void modifyText(ModifyEvent e) {
            // The listener takes itself off the field while it runs. Every return path goes
            // through clearError or setError, which add it back, so any new return path must do
            // the same or validation stops for the rest of the dialog.
            bomNumber.removeModifyListener(this);
            
            if (bomNumber.getText().length() == 0) {
                clearError();
                return;
            }

            // The split is case-sensitive. "12345rev2" gives ["12345", "2"] and passes. "12345rev"
            // gives one part, because split drops trailing empty strings. "1rev2rev3" gives three
            // parts. Both of these fail.
            String[] bomValues = bomNumber.getText().split("rev");   
            if (bomValues.length != 2) {
                setError();
                return;
            }
            
            try {
                // The number part must parse as an int. "12a", an empty part from "rev2", or
                // anything above Integer.MAX_VALUE (for example "99999999999rev1") throws and is
                // reported as invalid.
                Integer.parseInt(bomValues[0]);
                // The revision may be at most one character, so "12345rev10" is rejected.
                if (bomValues[1].length() > 1){
                    setError();
                    return;
                }
            } catch (NumberFormatException ex) {
                setError();
                return;
            }
            clearError();
        }

        private void setError(){
            setErrorMessage(ERROR_INVALID_BOM);
            bomNumber.addModifyListener(this);
        }
    }

    /**
     * Fills the description combo with the descriptions mapped to the selected customer, then
     * selects the first item. If the customer has no entry, the existing items stay in place.
     */
    public class CustomerComboListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            ArrayList<String> list = descriptions.get(customerCombo.getText());
            if (list != null) {
                descriptionCombo.setItems(list.toArray(new String[list.size()]));
            }
            descriptionCombo.select(0);
        }
    }

    // Local widgets
    private Combo descriptionCombo;
    private Text bomNumber;

    private final String[] customers = {};

    // Maps the customer names to the config descriptions.
    private final HashMap<String, ArrayList<String>> descriptions = new HashMap<>();

    // Customer combo listener for when the customer is changed.
    private final CustomerComboListener customerComboListener = new CustomerComboListener();
    private final BOMListener bomListener = new BOMListener();

    private final InstrumentDescription factoryDescription;

    private final InstrumentDescription loggerDescription;

    private final SFInstrument sfInstrument;

    private Combo customerCombo;
    
    public JSONFileSaveDialog(
        Shell parentShell,
        InstrumentDescription loggerDescription,
        InstrumentDescription factoryDescription,
        SFInstrument sfInstrument) {

        // A null factoryDescription selects the deployment information message. Any non-null value
        // selects the factory message.
        super(parentShell, TITLE, (factoryDescription != null) ? INFORMATION_FACTORY : INFORMATION_DEPLOYMENT, 350, 250);
        this.factoryDescription = factoryDescription;
        this.loggerDescription = loggerDescription;
        this.sfInstrument = sfInstrument;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Set the dialog to use the grid layout
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        area.setLayout(gridLayout);
        createWidgets(area);
        return area;
    }

    private void createWidgets(Composite parent) {
        /*
         * Create a composite with 2 columns
         * The first column holding labels, and the second for text boxes
         */
        final Composite mainComposite = CompositeBuilder.getBuilder(parent)
                                                  .withGL(new GridLayout(2, false))
                                                  .withGD(new GridData(GridData.FILL, GridData.FILL, true, true))
                                                  .withBackground(null)
                                                  .build();
        
        LabelBuilder.getBuilder(mainComposite)
                    .withBackground(null)
                    .withText("Customer")
                    .build();
        
        customerCombo = ComboBuilder.getBuilder(mainComposite)
                                    .withBackground(null)
                                    .withItems(customers)
                                    .withGD(new GridData(GridData.FILL, GridData.FILL, true, false))
                                    .withMinimumWidth(100)
                                    .withMinimumHeight(100)
                                    .withSelectionListener(customerComboListener)
                                    .withSelectionIndex(0)
                                    .build();
        
        LabelBuilder.getBuilder(mainComposite)
                    .withBackground(null)
                    .withText("Description")
                    .build();
        
        descriptionCombo = ComboBuilder.getBuilder(mainComposite)
                                       .withBackground(null)
                                       .withGD(new GridData(GridData.FILL, GridData.FILL, true, false))
                                       .withMinimumHeight(100)
                                       .withMinimumWidth(100).build();
        
        // Fills the description combo for the initial customer selection, in the same way as
        // CustomerComboListener does on later selections.
        ArrayList<String> list = descriptions.get(customerCombo.getText());
        if (list != null) {
            descriptionCombo.setItems(list.toArray(new String[list.size()]));
        }
        descriptionCombo.select(0);
        
        LabelBuilder.getBuilder(mainComposite)
                    .withBackground(null)
                    .withText("BOM #")
                    .build();
        
        bomNumber = TextBuilder.getBuilder(mainComposite)
                               .withBackground(null)
                               .withGD(new GridData(GridData.FILL, GridData.FILL, true, false))
                               .withMinimumHeight(100)
                               .withMinimumWidth(100)
                               .withModifyListener(bomListener)
                               .build();
    }

    @Override
    public void okPressed() {
        // The default name is the serial ID, then the customer and the description when they are
        // non-empty, each followed by "_", then the template type string. For example, serial
        // 123456, no customer and description "Ctd" give "123456_Ctd_template".
        StringBuilder sb = new StringBuilder(loggerDescription.getSerialID());
        sb.append("_");
        if (!customerCombo.getText().isEmpty()) {
            sb.append(customerCombo.getText());
            sb.append("_");
        }
        if (!descriptionCombo.getText().isEmpty()) {
            sb.append(descriptionCombo.getText());
            sb.append("_");
        }
        sb.append(FileDescription.FileType.TEMPLATE.getTypeString());
        String filename = FileUtilities.saveAsDialog(RBRFileTypeID.JSON,
                sb.toString(),
                RBRPreferences.getFactoryConfigurationFileDirectory());
        // Cancelling the save prompt returns without closing, so the user can change the fields
        // and press OK again.
        if (filename == null || filename.isEmpty()) return;

        // The file is always typed TEMPLATE, whichever information message the dialog shows. Its
        // version and date come from FileDescription's field defaults: CURRENT_VERSION and the
        // current time in milliseconds.
        FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.TEMPLATE);
        jsonFileDescription.setCustomer(customerCombo.getText());
        jsonFileDescription.setDescription(descriptionCombo.getText());
        if (!bomNumber.getText().isEmpty()) {
            // Text that lacks "rev" or a revision after it leaves no second part, so the save is
            // refused.
            String[] bom = bomNumber.getText().split("rev");
            // Only the presence of a second part is checked here, not the integer and
            // one-character rules that BOMListener applies.
            if (bom.length < 2) {
                setErrorMessage(ERROR_INVALID_BOM);
                return;
            }
            // For "12345rev2" the top-level part number becomes "12345" and its revision "2". With
            // an empty BOM field, both keep FileDescription's empty defaults.
            jsonFileDescription.setTopLevelPartNumber(bom[0]);
            jsonFileDescription.setTopLevelPartNumberRevision(bom[1]);
        }

        try {
            JsonCreator.write(Paths.get(filename), factoryDescription, sfInstrument, jsonFileDescription);
        } catch (IOException e) {
            // A failed write is logged and shown to the user; the dialog stays open.
            LOG.error(e.getMessage(), e);
            setErrorMessage(ERROR_WRITE_FAILED);
            return;
        }
        this.close();
    }

}

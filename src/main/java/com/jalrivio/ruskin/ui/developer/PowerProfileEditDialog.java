/*
 * Dialog that creates or edits a named power profile: an ID, a description and three non-negative
 * float values for energy per sample, idle power and inrush energy. A null profile ID selects add
 * mode, which changes only the window and title text, and a non-null profile prefills the fields.
 * okPressed trims and checks the inputs, builds a new PowerDescription and closes the dialog only
 * when every check passes. The caller then reads the ID and the profile through the two getters,
 * and both stay null after Cancel.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.ruskin.data.gen4.PowerDescription;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PowerProfileEditDialog extends TitleAreaDialog {
    private final String originalProfileId;
    /**
     * Read only to prefill the fields. A null value leaves the description and all three numeric
     * fields blank, even in edit mode.
     */
    private final PowerDescription originalProfile;
    
    private Text profileIdText;
    private Text descriptionText;
    private Text energyPerSampleText;
    private Text idlePowerText;
    private Text inrushEnergyText;
    
    private String resultProfileId;
    private PowerDescription resultProfile;

    public PowerProfileEditDialog(Shell parentShell, String profileId, PowerDescription profile) {
        super(parentShell);
        this.originalProfileId = profileId;
        this.originalProfile = profile;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(originalProfileId == null ? "Add Power Profile" : "Edit Power Profile");
        newShell.setSize(500, 400);
    }

    @Override
    public void create() {
        super.create();
        // The title is set once at create, so in edit mode it keeps showing the original ID even
        // if the user changes the ID field.
        setTitle(originalProfileId == null ? "Add Power Profile" : "Edit Power Profile: " + originalProfileId);
        setMessage("Enter the power profile details. Values are in mJ/mW.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        // Profile ID
        Label idLabel = new Label(container, SWT.NONE);
        idLabel.setText("Profile ID:");
        profileIdText = new Text(container, SWT.BORDER);
        profileIdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (originalProfileId != null) {
            profileIdText.setText(originalProfileId);
        }

        // Description
        Label descLabel = new Label(container, SWT.NONE);
        descLabel.setText("Description:");
        descriptionText = new Text(container, SWT.BORDER);
        descriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (originalProfile != null && originalProfile.getDescription() != null) {
            descriptionText.setText(originalProfile.getDescription());
        }

        // Energy Per Sample
        Label energyLabel = new Label(container, SWT.NONE);
        energyLabel.setText("Energy/Sample (mJ):");
        energyPerSampleText = new Text(container, SWT.BORDER);
        energyPerSampleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (originalProfile != null) {
            // String.valueOf renders a stored 2.5f as "2.5" and 0 as "0.0". These strings parse
            // back to the same float on Save, so an unchanged field keeps its value.
            energyPerSampleText.setText(String.valueOf(originalProfile.getEnergyPerSample()));
        }

        // Idle Power
        Label idleLabel = new Label(container, SWT.NONE);
        idleLabel.setText("Idle Power (mW):");
        idlePowerText = new Text(container, SWT.BORDER);
        idlePowerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (originalProfile != null) {
            idlePowerText.setText(String.valueOf(originalProfile.getIdlePower()));
        }

        // Inrush Energy
        Label inrushLabel = new Label(container, SWT.NONE);
        inrushLabel.setText("Inrush Energy (mJ):");
        inrushEnergyText = new Text(container, SWT.BORDER);
        inrushEnergyText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (originalProfile != null) {
            inrushEnergyText.setText(String.valueOf(originalProfile.getInrushEnergy()));
        }

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // Validate inputs
        String profileId = profileIdText.getText().trim();
        String description = descriptionText.getText().trim();
        
        // The ID is required but may differ from the original in edit mode; the caller gets the
        // new value from getProfileId. The description may stay empty and is passed on as an empty
        // string, not null.
        if (profileId.isEmpty()) {
            setErrorMessage("Profile ID cannot be empty.");
            return;
        }

        // Parse numeric values
        float energyPerSample;
        float idlePower;
        float inrushEnergy;
        
        // All three fields must parse. An empty field throws NumberFormatException, so in add mode
        // every numeric field must be filled before Save works. Exponent forms such as "1e3" are
        // accepted and give 1000.0.
        try {
            energyPerSample = Float.parseFloat(energyPerSampleText.getText().trim());
            idlePower = Float.parseFloat(idlePowerText.getText().trim());
            inrushEnergy = Float.parseFloat(inrushEnergyText.getText().trim());
        } catch (NumberFormatException e) {
            setErrorMessage("All power values must be valid numbers.");
            return;
        }

        // Validate non-negative values
        if (energyPerSample < 0 || idlePower < 0 || inrushEnergy < 0) {
            setErrorMessage("Power values cannot be negative.");
            return;
        }

        // Create result objects
        resultProfileId = profileId;
        resultProfile = new PowerDescription(profileId, description, 
                                           energyPerSample, idlePower, inrushEnergy);
        
        // The base implementation sets the OK return code and closes the dialog. Each earlier
        // return leaves it open with its error message.
        super.okPressed();
    }

    /**
     * Null until Save succeeds.
     */
    public String getProfileId() {
        return resultProfileId;
    }

    public PowerDescription getPowerProfile() {
        return resultProfile;
    }
}

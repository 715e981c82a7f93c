/*
 * Presents a form for adding or editing a sensor profile rule: a multi-select list of every
 * FirmwareType name, optional minimum and maximum version strings, and a read-only combo of the
 * supplied profile IDs. A null rule passed to the constructor means add mode, which sets the shell
 * and title texts. A non-null rule is only read, to prefill the widgets in createDialogArea.
 * okPressed checks the selections and builds a new SensorProfileRule before closing, so getRule
 * returns null unless Save passed validation.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.ruskin.data.gen4.SensorProfileRule;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SensorProfileRuleEditDialog extends RBRTitleAreaDialog {

    /**
     * The rule being edited, or null in add mode; it is read only to prefill the widgets and to
     * pick the titles.
     */
    private final SensorProfileRule originalRule;
    /**
     * The profile IDs offered in the combo; createDialogArea copies and sorts them, so the
     * caller's set order has no effect, but the set itself must not be null.
     */
    private final Set<String> availableProfileIds;

    private List firmwareTypesList;
    private Text minVersionText;
    private Text maxVersionText;
    private Combo profileIdCombo;

    /**
     * Remains null until okPressed passes validation, so a cancelled or closed dialog leaves it
     * null.
     */
    private SensorProfileRule resultRule;

    public SensorProfileRuleEditDialog(Shell parentShell, SensorProfileRule rule, Set<String> availableProfileIds) {
        super(parentShell);
        this.availableProfileIds = availableProfileIds;
        this.originalRule = rule;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(originalRule == null ? "Add Profile Rule" : "Edit Profile Rule");
        newShell.setSize(500, 350);
    }

    @Override
    public void create() {
        super.create();
        setTitle(originalRule == null ? "Add Profile Rule" : "Edit Profile Rule");
        setMessage("Define firmware types, version range, and power profile for this rule.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(2, false));

        // Firmware types
        Label fwLabel = new Label(container, SWT.NONE);
        fwLabel.setText("Firmware Types:");
        // The label is top-aligned with a small indent so it sits beside the first row of the tall
        // list instead of being centred against it.
        GridData labelData = new GridData(SWT.RIGHT, SWT.TOP, false, false);
        labelData.verticalIndent = 5;
        fwLabel.setLayoutData(labelData);

        Composite fwComp = new Composite(container, SWT.NONE);
        fwComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fwComp.setLayout(new GridLayout(1, false));

        firmwareTypesList = new List(fwComp, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
        listData.heightHint = 120;
        firmwareTypesList.setLayoutData(listData);

        // Populate firmware type list
        for (FirmwareType type : FirmwareType.values()) {
            firmwareTypesList.add(type.name());
        }

        // Select existing firmware types if editing
        if (originalRule != null && originalRule.getFirmwareTypes() != null) {
            // Names in the rule that are not FirmwareType constants give indexOf -1 and are
            // skipped; if none match, nothing is selected and Save will be refused until the user
            // picks a type.
            java.util.List<Integer> indices = new ArrayList<>();
            for (String type : originalRule.getFirmwareTypes()) {
                int index = firmwareTypesList.indexOf(type);
                if (index >= 0) {
                    indices.add(index);
                }
            }
            if (!indices.isEmpty()) {
                // List.select takes a primitive int array, so the boxed indices are unboxed here.
                int[] indexArray = indices.stream().mapToInt(Integer::intValue).toArray();
                firmwareTypesList.select(indexArray);
            }
        }

        Label fwHint = new Label(fwComp, SWT.NONE);
        fwHint.setText("(Hold Ctrl/Cmd to select multiple types)");
        fwHint.setForeground(fwHint.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

        // Min version
        Label minLabel = new Label(container, SWT.NONE);
        minLabel.setText("Min Version:");

        minVersionText = new Text(container, SWT.BORDER);
        minVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null version leaves the field empty, and okPressed turns an empty field back into
        // null, so an open-ended rule keeps its open end after an edit.
        if (originalRule != null && originalRule.getMinVersion() != null) {
            minVersionText.setText(originalRule.getMinVersion());
        }
        minVersionText.setMessage("e.g., 1.0.0 (leave empty for no minimum)");

        // Max version
        Label maxLabel = new Label(container, SWT.NONE);
        maxLabel.setText("Max Version:");

        maxVersionText = new Text(container, SWT.BORDER);
        maxVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (originalRule != null && originalRule.getMaxVersion() != null) {
            maxVersionText.setText(originalRule.getMaxVersion());
        }
        maxVersionText.setMessage("e.g., 1.9.9 (leave empty for no maximum)");

        // Profile ID
        Label profileLabel = new Label(container, SWT.NONE);
        profileLabel.setText("Power Profile:");

        // READ_ONLY limits getText to one of the listed profile IDs.
        profileIdCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        profileIdCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Populate profile list
        java.util.List<String> sortedProfiles = new ArrayList<>(availableProfileIds);
        // Plain string order, so for example "p10" sorts before "p2".
        Collections.sort(sortedProfiles);
        profileIdCombo.setItems(sortedProfiles.toArray(new String[0]));

        // Select existing profile if editing
        if (originalRule != null && originalRule.getProfileId() != null) {
            // A stored profile ID that is not among the available ones leaves the combo
            // unselected, and okPressed then refuses to save until one is chosen.
            int index = profileIdCombo.indexOf(originalRule.getProfileId());
            if (index >= 0) {
                profileIdCombo.select(index);
            }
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
        // Versions are only trimmed, not checked for format; a whitespace-only entry becomes an
        // empty string and is stored as null.
        String minVersion = minVersionText.getText().trim();
        String maxVersion = maxVersionText.getText().trim();

        // Validate firmware types
        String[] selectedTypes = firmwareTypesList.getSelection();
        if (selectedTypes.length == 0) {
            setErrorMessage("Please select at least one firmware type.");
            return;
        }

        // Validate profile ID
        if (profileIdCombo.getSelectionIndex() < 0) {
            setErrorMessage("Please select a power profile.");
            return;
        }

        // Create result rule
        java.util.List<String> firmwareTypes = Arrays.asList(selectedTypes);
        resultRule = new SensorProfileRule(
            firmwareTypes,
            minVersion.isEmpty() ? null : minVersion,
            maxVersion.isEmpty() ? null : maxVersion,
            profileIdCombo.getText()
        );

        // The dialog closes with OK only after resultRule has been set.
        super.okPressed();
    }

    /**
     * Returns the edited rule, or null if cancelled.
     */
    public SensorProfileRule getRule() {
        return resultRule;
    }
}

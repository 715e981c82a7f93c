/*
 * Dialog that collects one PCBA profile rule: a minimum version, a maximum version and a power
 * profile ID chosen from a fixed set. A null rule passed to the constructor selects add mode,
 * which changes only the window and title text and leaves the fields blank. Otherwise the fields
 * are prefilled from that rule, which is only read. Save validates in okPressed, builds a new rule
 * and closes the dialog, after which the caller reads it through getRule.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.ruskin.data.gen4.PcbaProfileRule;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PcbaProfileRuleEditDialog extends RBRTitleAreaDialog {
    /**
     * Source of the prefilled values; null selects add mode.
     */
    private final PcbaProfileRule originalRule;
    /**
     * The only profile IDs the saved rule can point at.
     */
    private final Set<String> availableProfileIds;
    private Text minVersionText;
    private Text maxVersionText;
    private Combo profileIdCombo;
    
    /**
     * Set only by a successful Save, so it stays null after Cancel, closing the window or a failed
     * check.
     */
    private PcbaProfileRule resultRule;

    public PcbaProfileRuleEditDialog(Shell parentShell, PcbaProfileRule rule, Set<String> availableProfileIds) {
        super(parentShell);
        this.originalRule = rule;
        this.availableProfileIds = availableProfileIds;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(originalRule == null ? "Add Profile Rule" : "Edit Profile Rule");
        newShell.setSize(500, 250);
    }

    @Override
    public void create() {
        super.create();
        setTitle(originalRule == null ? "Add Profile Rule" : "Edit Profile Rule");
        setMessage("Define version range and power profile for this rule.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        Label minLabel = new Label(container, SWT.NONE);
        minLabel.setText("Min Version:");
        minVersionText = new Text(container, SWT.BORDER);
        minVersionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // A null bound leaves the field empty, and okPressed turns empty back into null, so an
        // open bound survives an edit unchanged.
        if (originalRule != null && originalRule.getMinVersion() != null) {
            minVersionText.setText(originalRule.getMinVersion());
        }
        minVersionText.setMessage("e.g., 1.0.0 (leave empty for no minimum)");

        Label maxLabel = new Label(container, SWT.NONE);
        maxLabel.setText("Max Version:");
        maxVersionText = new Text(container, SWT.BORDER);
        maxVersionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (originalRule != null && originalRule.getMaxVersion() != null) {
            maxVersionText.setText(originalRule.getMaxVersion());
        }
        maxVersionText.setMessage("e.g., 1.9.9 (leave empty for no maximum)");

        Label profileLabel = new Label(container, SWT.NONE);
        profileLabel.setText("Power Profile:");
        profileIdCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        profileIdCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // Populate combo with available profile IDs
        List<String> sortedProfiles = new ArrayList<>(availableProfileIds);
        // Natural String order is case-sensitive and character by character, so "p10" sorts before
        // "p2" and "Z" before "a".
        Collections.sort(sortedProfiles);
        profileIdCombo.setItems(sortedProfiles.toArray(new String[0]));
        
        // If the rule's profile ID is not in the available set, indexOf returns -1 and nothing is
        // selected, so the user must pick a profile before Save is accepted.
        if (originalRule != null && originalRule.getProfileId() != null) {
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
        // Trimming makes whitespace-only input count as empty, and an empty field becomes null,
        // meaning no bound, in the rule built below.
        String minVersion = minVersionText.getText().trim();
        String maxVersion = maxVersionText.getText().trim();
        
        // The read-only combo only holds listed values, so an index of at least 0 is the only
        // check needed. Returning here keeps the dialog open with the error shown.
        if (profileIdCombo.getSelectionIndex() < 0) {
            setErrorMessage("Please select a power profile.");
            return;
        }

        // Create result rule
        resultRule = new PcbaProfileRule(
            minVersion.isEmpty() ? null : minVersion,
            maxVersion.isEmpty() ? null : maxVersion,
            profileIdCombo.getText()
        );

        // Reached only with valid input; the base implementation sets the OK return code and
        // closes the dialog.
        super.okPressed();
    }

    /**
     * Returns the rule built on Save, or null if the dialog did not close through Save.
     */
    public PcbaProfileRule getRule() {
        return resultRule;
    }
}

/*
 * Dialog that creates or edits one sensor mapping: a sensor identifier, a description and an
 * ordered list of firmware-specific profile rules. Rules are edited in a private copy of the list,
 * held in rules, which is also the input of a TableViewer. The toolbar's add, edit and delete
 * actions change that list, open SensorProfileRuleEditDialog for a single rule, and refresh the
 * viewer afterwards. Save in okPressed needs a non-empty identifier and at least one rule, then
 * wraps another copy of the list in a new SensorMappingEntry. Changes to the list never reach the
 * mapping passed in.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.ruskin.data.gen4.SensorMappingEntry;
import com.jalrivio.ruskin.data.gen4.SensorProfileRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SensorMappingEditDialog extends TitleAreaDialog {
    private final String originalSensorId;
    private final SensorMappingEntry originalMapping;
    /**
     * Passed on unchanged to every SensorProfileRuleEditDialog opened from the toolbar.
     */
    private final Set<String> availableProfileIds;
    
    private Text sensorIdText;
    private Text descriptionText;
    private TableViewer rulesViewer;
    /**
     * Working list shown by the table. Because it is the viewer's input, the viewer must be
     * refreshed after each change to it.
     */
    private List<SensorProfileRule> rules;
    
    private String resultSensorId;
    private SensorMappingEntry resultMapping;

    /**
     * A null mapping, or one whose getProfiles returns null, starts with an empty rule list, which
     * okPressed rejects until a rule is added. A non-null list is copied into a new ArrayList, so
     * adding, replacing or removing rows never changes the mapping's own list.
     */
    public SensorMappingEditDialog(Shell parentShell, String sensorId, SensorMappingEntry mapping, 
                                 Set<String> availableProfileIds) {
        super(parentShell);
        this.originalSensorId = sensorId;
        this.originalMapping = mapping;
        this.availableProfileIds = availableProfileIds;
        
        // Create a copy of the rules list
        this.rules = mapping != null && mapping.getProfiles() != null 
            ? new ArrayList<>(mapping.getProfiles()) 
            : new ArrayList<>();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(originalSensorId == null ? "Add Sensor Mapping" : "Edit Sensor Mapping");
        newShell.setSize(800, 600);
    }

    @Override
    public void create() {
        super.create();
        // The title is fixed at create, so in edit mode it names the original identifier even if
        // the identifier field is changed.
        setTitle(originalSensorId == null ? "Add Sensor Mapping" : "Edit Sensor Mapping: " + originalSensorId);
        setMessage("Define sensor identifier, description, and firmware-specific power profile rules.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        // Sensor ID and Description section
        Composite idComp = new Composite(container, SWT.NONE);
        // Identifier and description sit in separate two-column composites inside a one-column
        // container. Each label therefore sizes only its own row, and the two text fields need not
        // line up.
        idComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        idComp.setLayout(new GridLayout(2, false));
        
        Label idLabel = new Label(idComp, SWT.NONE);
        idLabel.setText("Sensor Identifier:");
        sensorIdText = new Text(idComp, SWT.BORDER);
        sensorIdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (originalSensorId != null) {
            sensorIdText.setText(originalSensorId);
        }

        Composite descComp = new Composite(container, SWT.NONE);
        descComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        descComp.setLayout(new GridLayout(2, false));
        
        Label descLabel = new Label(descComp, SWT.NONE);
        descLabel.setText("Description:");
        descriptionText = new Text(descComp, SWT.BORDER);
        descriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (originalMapping != null && originalMapping.getDescription() != null) {
            descriptionText.setText(originalMapping.getDescription());
        }

        // Profile rules section
        Label rulesLabel = new Label(container, SWT.NONE);
        rulesLabel.setText("Profile Rules (firmware type/version \u2192 power profile):");
        
        // Toolbar for rule actions
        createRulesToolbar(container);
        
        // Table for rules
        createRulesTable(container);

        return area;
    }

    private void createRulesToolbar(Composite parent) {
        // The toolbar actions act on the table's current selection. The listeners only fire on
        // user clicks, by which time createRulesTable has built the viewer.
        ToolBar bar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        ToolItem add = new ToolItem(bar, SWT.PUSH);
        add.setText("Add Rule...");
        add.addListener(SWT.Selection, e -> addRule());
        
        ToolItem edit = new ToolItem(bar, SWT.PUSH);
        edit.setText("Edit Rule...");
        edit.addListener(SWT.Selection, e -> editRule());
        
        ToolItem delete = new ToolItem(bar, SWT.PUSH);
        delete.setText("Delete Rule");
        delete.addListener(SWT.Selection, e -> deleteRule());
    }

    private void createRulesTable(Composite parent) {
        // Without SWT.MULTI at most one row can be selected, so taking the first selected element
        // in edit and delete means taking the only one.
        rulesViewer = new TableViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        rulesViewer.getTable().setHeaderVisible(true);
        rulesViewer.getTable().setLinesVisible(true);
        rulesViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

        createRuleColumn("Firmware Types", 200, 0);
        createRuleColumn("Min Version", 100, 1);
        createRuleColumn("Max Version", 100, 2);
        createRuleColumn("Profile ID", 200, 3);

        // ArrayContentProvider shows the list's elements in list order, so the table shows the
        // same order the saved mapping will have.
        rulesViewer.setContentProvider(ArrayContentProvider.getInstance());
        rulesViewer.setInput(rules);
    }

    /**
     * Each column gets its own label provider that captures columnIndex and picks one rule field
     * by it. Index 0 joins the firmware types with ", ", so ["A","B"] becomes "A, B". Indexes 1
     * and 2 show "(any)" for a null version bound, and 3 shows the profile ID as stored. The
     * indexes are fixed by the four createRuleColumn calls above.
     */
    private void createRuleColumn(String title, int width, int columnIndex) {
        TableViewerColumn col = new TableViewerColumn(rulesViewer, SWT.NONE);
        col.getColumn().setText(title);
        col.getColumn().setWidth(width);
        col.getColumn().setResizable(true);
        
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Elements that are not rules render as empty cells in every column.
                if (element instanceof SensorProfileRule) {
                    SensorProfileRule rule = (SensorProfileRule) element;
                    switch (columnIndex) {
                        case 0: return rule.getFirmwareTypes() != null ? String.join(", ", rule.getFirmwareTypes()) : "";
                        case 1: return rule.getMinVersion() != null ? rule.getMinVersion() : "(any)";
                        case 2: return rule.getMaxVersion() != null ? rule.getMaxVersion() : "(any)";
                        case 3: return rule.getProfileId();
                        default: return "";
                    }
                }
                return "";
            }
        });
    }

    private void addRule() {
        // A null rule opens the rule dialog in add mode. The result is appended to the end of the
        // list only when that dialog closes with OK.
        SensorProfileRuleEditDialog dialog = new SensorProfileRuleEditDialog(getShell(), null, availableProfileIds);
        if (dialog.open() == Dialog.OK) {
            rules.add(dialog.getRule());
            rulesViewer.refresh();
        }
    }

    private void editRule() {
        // With nothing selected, an information box is shown and nothing changes.
        if (rulesViewer.getStructuredSelection().isEmpty()) {
            MessageDialog.openInformation(getShell(), "No Selection", "Please select a rule to edit.");
            return;
        }
        
        Object selected = rulesViewer.getStructuredSelection().getFirstElement();
        if (selected instanceof SensorProfileRule) {
            SensorProfileRule rule = (SensorProfileRule) selected;
            SensorProfileRuleEditDialog dialog = new SensorProfileRuleEditDialog(getShell(), rule, availableProfileIds);
            if (dialog.open() == Dialog.OK) {
                SensorProfileRule updatedRule = dialog.getRule();
                // indexOf matches by equals, so the first entry equal to the selected rule is
                // replaced. If none matches, the edited rule is dropped and the table stays as it
                // was.
                int index = rules.indexOf(rule);
                if (index >= 0) {
                    rules.set(index, updatedRule);
                    rulesViewer.refresh();
                }
            }
        }
    }

    private void deleteRule() {
        if (rulesViewer.getStructuredSelection().isEmpty()) {
            MessageDialog.openInformation(getShell(), "No Selection", "Please select a rule to delete.");
            return;
        }
        
        Object selected = rulesViewer.getStructuredSelection().getFirstElement();
        if (selected instanceof SensorProfileRule) {
            // The rule is removed only after the user confirms. remove also matches by equals and
            // deletes only the first equal entry.
            boolean confirm = MessageDialog.openConfirm(getShell(), "Delete Rule", 
                "Are you sure you want to delete this rule?");
            if (confirm) {
                rules.remove(selected);
                rulesViewer.refresh();
            }
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // Validate inputs
        String sensorId = sensorIdText.getText().trim();
        String description = descriptionText.getText().trim();
        
        // Only the identifier and the presence of rules are checked. The description may be empty
        // and is passed on as an empty string.
        if (sensorId.isEmpty()) {
            setErrorMessage("Sensor Identifier cannot be empty.");
            return;
        }

        // Rejecting an empty list means a mapping saved through this dialog always carries at
        // least one rule.
        if (rules.isEmpty()) {
            setErrorMessage("At least one profile rule is required.");
            return;
        }

        // Create result objects
        resultSensorId = sensorId;
        // Copying again keeps the saved entry from sharing the dialog's working list.
        resultMapping = new SensorMappingEntry(description, new ArrayList<>(rules));
        
        super.okPressed();
    }

    /**
     * Null unless Save succeeded. It may differ from the identifier passed in if the user changed
     * it.
     */
    public String getSensorId() {
        return resultSensorId;
    }

    public SensorMappingEntry getSensorMapping() {
        return resultMapping;
    }
}

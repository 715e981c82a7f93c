/*
 * Dialog for adding or editing one PCBA mapping: an identifier, a description, and a list of rules
 * that each tie a firmware version range to a power profile ID. The constructor copies the
 * mapping's rules into a working list, and the table displays that list. The toolbar's add, edit
 * and delete actions change the list through a rule edit dialog or a confirmation prompt, then
 * refresh the table. okPressed requires a non-blank identifier and at least one rule, then builds
 * a new entry from a copy of the list. getPcbaId and getPcbaMapping return null until that
 * succeeds.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.ruskin.data.gen4.PcbaMappingEntry;
import com.jalrivio.ruskin.data.gen4.PcbaProfileRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

public class PcbaMappingEditDialog extends TitleAreaDialog {
    /**
     * Null in add mode. It chooses the shell and header wording and pre-fills the identifier
     * field.
     */
    private final String originalPcbaId;
    private final PcbaMappingEntry originalMapping;
    private Text pcbaIdText;
    private Text descriptionText;
    private TableViewer rulesViewer;
    /**
     * Working list owned by the dialog. Adding, replacing or removing rules here leaves the
     * original mapping's list as it was, even if the user cancels.
     */
    private List<PcbaProfileRule> rules;
    private String resultPcbaId;
    private PcbaMappingEntry resultMapping;
    /**
     * Passed unchanged to every rule edit dialog opened from the toolbar.
     */
    private final Set<String> availableProfileIds;

    public PcbaMappingEditDialog(final Shell parentShell, final String pcbaId,
                                  final PcbaMappingEntry mapping, final Set<String> availableProfileIds) {
        super(parentShell);
        this.originalPcbaId = pcbaId;
        this.originalMapping = mapping;
        this.availableProfileIds = availableProfileIds;
        // A null mapping and a mapping with null profiles both start with an empty list, so later
        // add and remove calls never hit null.
        if (mapping != null && mapping.getProfiles() != null) {
            this.rules = new ArrayList<>(mapping.getProfiles());
        } else {
            this.rules = new ArrayList<>();
        }
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(this.originalPcbaId == null ? "Add PCBA Mapping" : "Edit PCBA Mapping");
        newShell.setSize(800, 600);
    }

    @Override
    public void create() {
        super.create();
        this.setTitle(this.originalPcbaId == null ? "Add PCBA Mapping" : "Edit PCBA Mapping: " + this.originalPcbaId);
        this.setMessage("Define PCBA identifier, description, and firmware version-specific power profile rules.");
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);

        final Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Single column, so the identifier row, description row, rules label, toolbar and table
        // stack vertically. The first two rows use their own two-column composites.
        container.setLayout(new GridLayout(1, false));

        // PCBA ID row
        final Composite idComp = new Composite(container, SWT.NONE);
        idComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        idComp.setLayout(new GridLayout(2, false));
        final Label idLabel = new Label(idComp, SWT.NONE);
        idLabel.setText("PCBA Identifier:");
        pcbaIdText = new Text(idComp, SWT.BORDER);
        pcbaIdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (this.originalPcbaId != null) {
            pcbaIdText.setText(this.originalPcbaId);
        }

        // Description row
        final Composite descComp = new Composite(container, SWT.NONE);
        descComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        descComp.setLayout(new GridLayout(2, false));
        final Label descLabel = new Label(descComp, SWT.NONE);
        descLabel.setText("Description:");
        descriptionText = new Text(descComp, SWT.BORDER);
        descriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The description is optional. A missing one leaves the field empty, and okPressed saves
        // it trimmed, possibly as an empty string.
        if (this.originalMapping != null && this.originalMapping.getDescription() != null) {
            descriptionText.setText(this.originalMapping.getDescription());
        }

        // Profile Rules section label
        final Label rulesLabel = new Label(container, SWT.NONE);
        rulesLabel.setText("Profile Rules (firmware version range → power profile):");

        // Rules toolbar
        createRulesToolbar(container);

        // Rules table
        createRulesTable(container);

        return area;
    }

    /**
     * The listeners run only on click, after createRulesTable has assigned rulesViewer. That is
     * why the toolbar can be built before the table.
     */
    private void createRulesToolbar(final Composite parent) {
        final ToolBar bar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        final ToolItem add = new ToolItem(bar, SWT.PUSH);
        add.setText("Add Rule...");
        add.addListener(SWT.Selection, e -> addRule());

        final ToolItem edit = new ToolItem(bar, SWT.PUSH);
        edit.setText("Edit Rule...");
        edit.addListener(SWT.Selection, e -> editRule());

        final ToolItem delete = new ToolItem(bar, SWT.PUSH);
        delete.setText("Delete Rule");
        delete.addListener(SWT.Selection, e -> deleteRule());
    }

    private void createRulesTable(final Composite parent) {
        // FULL_SELECTION highlights whole rows. Edit and delete act only on the first selected
        // element.
        rulesViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        rulesViewer.getTable().setHeaderVisible(true);
        rulesViewer.getTable().setLinesVisible(true);

        final GridData gridData = new GridData(GridData.FILL_BOTH);
        rulesViewer.getTable().setLayoutData(gridData);

        createRuleColumn("Min Version", 150, 0);
        createRuleColumn("Max Version", 150, 1);
        createRuleColumn("Profile ID", 250, 2);

        rulesViewer.setContentProvider(ArrayContentProvider.getInstance());
        // The viewer holds this same list object, so calling refresh after any change to rules is
        // enough to show it, without calling setInput again.
        rulesViewer.setInput(rules);
    }

    private void createRuleColumn(final String title, final int width, final int columnIndex) {
        final TableViewerColumn col = new TableViewerColumn(rulesViewer, SWT.NONE);
        col.getColumn().setText(title);
        col.getColumn().setWidth(width);
        col.getColumn().setResizable(true);
        // Each column's provider captures its own columnIndex, so one anonymous class serves all
        // three columns.
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                if (element instanceof PcbaProfileRule) {
                    final PcbaProfileRule rule = (PcbaProfileRule) element;
                    switch (columnIndex) {
                        // A null version bound is displayed as "(any)". For example, a rule with
                        // min "1.0" and max null shows "1.0" and "(any)".
                        case 0: return rule.getMinVersion() != null ? rule.getMinVersion() : "(any)";
                        case 1: return rule.getMaxVersion() != null ? rule.getMaxVersion() : "(any)";
                        case 2: return rule.getProfileId();
                        default: return "";
                    }
                }
                return "";
            }
        });
    }

    private void addRule() {
        // Passes null as the rule to edit. The rule it returns is appended only when that dialog
        // closes with OK, and cancel leaves the list unchanged.
        final PcbaProfileRuleEditDialog dialog = new PcbaProfileRuleEditDialog(getShell(), null, availableProfileIds);
        if (dialog.open() == IDialogConstants.OK_ID) {
            rules.add(dialog.getRule());
            rulesViewer.refresh();
        }
    }

    private void editRule() {
        if (rulesViewer.getStructuredSelection().isEmpty()) {
            MessageDialog.openInformation(getShell(), "No Selection", "Please select a rule to edit.");
            return;
        }

        final Object selected = rulesViewer.getStructuredSelection().getFirstElement();
        if (selected instanceof PcbaProfileRule) {
            final PcbaProfileRule rule = (PcbaProfileRule) selected;
            final PcbaProfileRuleEditDialog dialog = new PcbaProfileRuleEditDialog(getShell(), rule, availableProfileIds);
            if (dialog.open() == IDialogConstants.OK_ID) {
                final PcbaProfileRule updatedRule = dialog.getRule();
                // indexOf finds the first element equal to the selected rule. set replaces it in
                // place, so the rule keeps its row position. An index of -1 changes nothing.
                final int index = rules.indexOf(rule);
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

        final Object selected = rulesViewer.getStructuredSelection().getFirstElement();
        if (selected instanceof PcbaProfileRule) {
            // The confirmation is asked only when the selection really is a rule. remove(Object)
            // then drops the first element equal to it.
            final boolean confirm = MessageDialog.openConfirm(getShell(), "Delete Rule",
                "Are you sure you want to delete this rule?");
            if (confirm) {
                rules.remove(selected);
                rulesViewer.refresh();
            }
        }
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        this.createButton(parent, IDialogConstants.OK_ID, "Save", true);
        this.createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        final String pcbaId = pcbaIdText.getText().trim();
        final String description = descriptionText.getText().trim();

        // The identifier is checked before the rules, so when both are missing only the identifier
        // message is shown.
        if (pcbaId.isEmpty()) {
            this.setErrorMessage("PCBA Identifier cannot be empty.");
            return;
        }

        if (rules.isEmpty()) {
            this.setErrorMessage("At least one profile rule is required.");
            return;
        }

        this.resultPcbaId = pcbaId;
        // Copies the working list again, so the returned entry does not share the list the table
        // is bound to.
        this.resultMapping = new PcbaMappingEntry(description, new ArrayList<>(rules));
        super.okPressed();
    }

    /**
     * Null unless okPressed passed validation, so it stays null after cancel.
     */
    public String getPcbaId() {
        return resultPcbaId;
    }

    public PcbaMappingEntry getPcbaMapping() {
        return resultMapping;
    }
}

/*
 * Lists Gen4 sensor pack definitions in a filterable table and opens an editor dialog that steps
 * through them. The outer dialog reads the configuration JSON as a list of nodes, wraps each node
 * that has a "key" in a SensorPackEntry, and gives that list to the table. The search text filters
 * rows by a case-insensitive substring match on key, component key or description. The editor gets
 * the same list and an index, edits a deep copy of one node, and writes the copy back into the
 * shared entry on navigation, on Save & Close, and before export. When the editor closes, the
 * outer dialog rebuilds every entry from its node so the table columns show the edits.
 */
package com.jalrivio.ruskin.ui.developer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Dialog window for viewing and searching sensor pack definitions
 */
public class SensorPackDialog extends RBRTitleAreaDialog {
    
    /**
     * Table row model. The three strings are read from fullNode once, in the constructor, and are
     * not updated later. Replacing fullNode alone leaves the columns stale until the entry is
     * rebuilt.
     */
    private static class SensorPackEntry {
        String key;
        String description;
        String componentKey;
        JsonNode fullNode;
        
        SensorPackEntry(String key, JsonNode node) {
            this.key = key;
            this.fullNode = node;
            // A missing field becomes "" rather than null, so the filter and the label provider
            // can call toLowerCase and return text without null checks.
            this.description = node.has("description") ? node.get("description").asText() : "";
            this.componentKey = node.has("componentkey") ? node.get("componentkey").asText() : "";
        }
    }
    
    /**
     * Serves as both the viewer input and the list the editor navigates and exports. Reloading
     * clears and refills this same instance.
     */
    private List<SensorPackEntry> sensorPacks = new ArrayList<>();
    private TableViewer viewer;
    private Text searchText;
    /**
     * Built in createSearchField and attached in createTable, so the search field must be created
     * before the table.
     */
    private ViewerFilter searchFilter;
    
    public SensorPackDialog(Shell parentShell) {
        super(parentShell);
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Sensor Pack Viewer");
        newShell.setSize(900, 600);
    }
    
    @Override
    public void create() {
        // super.create builds the dialog area and loads the data, which sets a "Loaded N" message.
        // The message set next replaces it, so the count appears only after Refresh.
        super.create();
        setTitle("Sensor Pack Viewer");
        setMessage("Search and view Gen4 sensor pack definitions from sensorPackGen4.json");
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Create toolbar
        createToolbar(container);
        
        // Create search field
        createSearchField(container);
        
        // Create table viewer
        createTable(container);
        
        // Load sensor pack data
        loadSensorPackData();
        
        return area;
    }
    
    private void createToolbar(Composite parent) {
        ToolBar bar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        ToolItem refresh = new ToolItem(bar, SWT.PUSH);
        refresh.setText("Refresh");
        // Reloading re-reads the file into the cleared list, so any edits held only in memory from
        // the editor are dropped.
        refresh.addListener(SWT.Selection, e -> {
            loadSensorPackData();
            viewer.refresh();
        });
        
        new ToolItem(bar, SWT.SEPARATOR);
        
        ToolItem viewJson = new ToolItem(bar, SWT.PUSH);
        viewJson.setText("View JSON");
        viewJson.addListener(SWT.Selection, e -> viewSelectedJson());
    }
    
    private void createSearchField(Composite parent) {
        Composite cmp = new Composite(parent, SWT.NONE);
        cmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cmp.setLayout(new GridLayout(2, false));
        
        Label lbl = new Label(cmp, SWT.NONE);
        lbl.setText("Search by Key:");
        
        // The search and cancel icon styles only add decorations; each text change, including a
        // cancel that clears the field, reaches the modify listener below.
        searchText = new Text(cmp, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Create filter
        searchFilter = new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parent, Object element) {
                // The pattern is read from the widget on every call rather than cached, so a
                // viewer refresh is enough to apply new text. For example, typing " CTD " trims to
                // "ctd" and matches a key such as "xctd1".
                String pattern = searchText.getText().trim().toLowerCase();
                if (pattern.isEmpty()) {
                    return true;
                }
                if (element instanceof SensorPackEntry entry) {
                    return entry.key.toLowerCase().contains(pattern) ||
                           entry.description.toLowerCase().contains(pattern) ||
                           entry.componentKey.toLowerCase().contains(pattern);
                }
                // Elements that are not entries are never hidden.
                return true;
            }
        };
        
        searchText.addModifyListener(e -> {
            // The listener is registered before createTable assigns the viewer, so the null guard
            // covers any modify event fired before the table exists.
            if (viewer != null) {
                viewer.refresh();
            }
        });
    }
    
    /**
     * Rows are the SensorPackEntry objects themselves, via ArrayContentProvider. Selection and
     * double-click hand those same instances to viewSelectedJson.
     */
    private void createTable(Composite parent) {
        viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Create columns
        createColumn("Key", 150, 0);
        createColumn("Component Key", 150, 1);
        createColumn("Description", 400, 2);
        
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        
        // Add the search filter to the viewer
        viewer.addFilter(searchFilter);
        
        // Add double-click listener
        viewer.getTable().addListener(SWT.MouseDoubleClick, e -> viewSelectedJson());
    }
    
    /**
     * The label provider captures columnIndex, so each column reads its own entry field: 0 is key,
     * 1 is component key, 2 is description. Any other index shows "".
     */
    private void createColumn(String title, int width, int columnIndex) {
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(title);
        col.getColumn().setWidth(width);
        col.getColumn().setResizable(true);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof SensorPackEntry entry) {
                    return switch(columnIndex) {
                        case 0 -> entry.key;
                        case 1 -> entry.componentKey;
                        case 2 -> entry.description;
                        default -> "";
                    };
                }
                return "";
            }
        });
    }
    
    /**
     * Clearing first means a reload never duplicates rows. A null result from the loader leaves an
     * empty list and reports 0 packs.
     */
    private void loadSensorPackData() {
        sensorPacks.clear();
        try {
            // Load sensor pack configuration using JsonUtils
            List<JsonNode> nodes = JsonUtils.loadConfigurationJson("sensorPackGen4.json", 
                new TypeReference<List<JsonNode>>() {});
            
            if (nodes != null) {
                for (JsonNode node : nodes) {
                    // Only JSON objects can report a field, so every stored node is an ObjectNode.
                    // The editor relies on this when it casts its deep copy.
                    if (node.has("key")) {
                        String key = node.get("key").asText();
                        sensorPacks.add(new SensorPackEntry(key, node));
                    }
                }
            }
            
            viewer.setInput(sensorPacks);
            setMessage("Loaded " + sensorPacks.size() + " sensor packs from sensorPackGen4.json");
        } catch (Exception e) {
            // On failure, setInput and the success message are skipped. The error text appears in
            // the title area, and the stack trace goes to standard error.
            setErrorMessage("Error loading sensor pack data: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void viewSelectedJson() {
        // Covers both the toolbar button and a double-click on empty space.
        if (viewer.getStructuredSelection().isEmpty()) {
            MessageDialog.openInformation(getShell(), 
                "No Selection", 
                "Please select a sensor pack to view.");
            return;
        }
        
        Object selected = viewer.getStructuredSelection().getFirstElement();
        if (selected instanceof SensorPackEntry entry) {
            // SensorPackEntry does not override equals, so indexOf finds this exact instance and
            // the editor opens on the selected row.
            int currentIndex = sensorPacks.indexOf(entry);
            // JFace dialogs block on open by default, so the rebuild loop below runs only after
            // the editor has closed.
            SensorPackDetailDialog detailDialog = 
                new SensorPackDetailDialog(getShell(), sensorPacks, currentIndex);
            detailDialog.open();
            
            // Refresh the table in case data was changed
            for (int i = 0; i < sensorPacks.size(); i++) {
                JsonNode node = sensorPacks.get(i).fullNode;
                // Re-deriving each entry picks up a fullNode replaced by the editor, including a
                // changed key. An entry whose key field was cleared gets "" as its key.
                sensorPacks.set(i, new SensorPackEntry(node.has("key") ? node.get("key").asText() : "", node));
            }
            viewer.refresh();
        }
    }
    
    /**
     * Dialog for viewing and editing sensor pack JSON details
     */
    private static class SensorPackDetailDialog extends TitleAreaDialog {
        /**
         * Shared with the outer dialog and never copied. Writes through currentEntry are seen by
         * the table and by export.
         */
        private final List<SensorPackEntry> allEntries;
        private int currentIndex;
        private SensorPackEntry currentEntry;
        /**
         * Edits land only here. They reach the shared entry when saveCurrentChanges swaps the
         * reference, so Cancel drops only the edits to the current entry; entries already left via
         * Previous/Next stay changed.
         */
        private ObjectNode workingNode; // Working copy of JSON
        private Text keyText;
        private Text descriptionText;
        private Text componentKeyText;
        private Text pressureRatingText;
        private Text tauText;
        private Text isSerialText;
        private Text sensorFwTypeText;
        private Text sensorProductNumberText;
        private Text jsonText; // JSON preview area
        private Button prevButton;
        private Button nextButton;
        /**
         * Set true while loadEntry fills the fields, so the modify listeners skip those
         * programmatic setText calls.
         */
        private boolean loading;
        
        /**
         * startIndex must be a valid index into entries, or get throws before the dialog is shown.
         */
        public SensorPackDetailDialog(Shell parentShell, List<SensorPackEntry> entries, int startIndex) {
            super(parentShell);
            this.allEntries = entries;
            this.currentIndex = startIndex;
            this.currentEntry = entries.get(currentIndex);
            // The cast holds because the outer dialog keeps only nodes that have a "key" field,
            // and those are always objects.
            this.workingNode = (ObjectNode) currentEntry.fullNode.deepCopy();
        }
        
        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Sensor Pack Details: " + currentEntry.key);
            newShell.setSize(1000, 700);
        }
        
        @Override
        public void create() {
            super.create();
            updateTitleAndMessage();
        }
        
        private void updateTitleAndMessage() {
            setTitle("Sensor Pack Details: " + currentEntry.key);
            // Shows a 1-based position, for example "Editing sensor pack 3 of 40" when
            // currentIndex is 2.
            setMessage(String.format("Editing sensor pack %d of %d (sorted alphabetically by key)", 
                currentIndex + 1, allEntries.size()));
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            Composite container = new Composite(area, SWT.NONE);
            container.setLayoutData(new GridData(GridData.FILL_BOTH));
            container.setLayout(new GridLayout(1, false));
            
            // Navigation bar at top
            createNavigationBar(container);
            
            // Main content area - two columns
            Composite mainContent = new Composite(container, SWT.NONE);
            mainContent.setLayoutData(new GridData(GridData.FILL_BOTH));
            mainContent.setLayout(new GridLayout(2, true));
            
            // Left side - Form fields
            Composite leftPanel = new Composite(mainContent, SWT.NONE);
            leftPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
            leftPanel.setLayout(new GridLayout(2, false));
            
            // Add styled fields for the sensor pack properties
            keyText = createFieldWithListener(leftPanel, "Key:", 
                workingNode.has("key") ? workingNode.get("key").asText() : "", "key");
            // Each field's value is set before its listener is added in createFieldWithListener,
            // so building the form does not rewrite workingNode.
            descriptionText = createFieldWithListener(leftPanel, "Description:", 
                workingNode.has("description") ? workingNode.get("description").asText() : "", "description");
            componentKeyText = createFieldWithListener(leftPanel, "Component Key:", 
                workingNode.has("componentkey") ? workingNode.get("componentkey").asText() : "", "componentkey");
            pressureRatingText = createFieldWithListener(leftPanel, "Pressure Rating:", 
                workingNode.has("pressurerating") ? workingNode.get("pressurerating").asText() : "", "pressurerating");
            tauText = createFieldWithListener(leftPanel, "Tau:", 
                workingNode.has("tau") ? workingNode.get("tau").asText() : "", "tau");
            isSerialText = createFieldWithListener(leftPanel, "Is Serial:", 
                workingNode.has("isSerial") ? workingNode.get("isSerial").asText() : "", "isSerial");
            sensorFwTypeText = createFieldWithListener(leftPanel, "Sensor FW Type:", 
                workingNode.has("sensorFwType") ? workingNode.get("sensorFwType").asText() : "", "sensorFwType");
            sensorProductNumberText = createFieldWithListener(leftPanel, "Sensor Product Number:", 
                workingNode.has("sensorProductNumber") ? workingNode.get("sensorProductNumber").asText() : "", "sensorProductNumber");
                
            // Right side - JSON preview
            Composite rightPanel = new Composite(mainContent, SWT.NONE);
            rightPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
            rightPanel.setLayout(new GridLayout(1, false));
            
            // Display formatted JSON
            Label jsonLabel = new Label(rightPanel, SWT.NONE);
            jsonLabel.setText("JSON View:");
            
            // Read-only. The preview is always regenerated from workingNode and never parsed back.
            jsonText = new Text(rightPanel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
            jsonText.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            // Fills the preview once. After this, the field listeners and loadEntry keep it
            // current.
            updateJsonDisplay();
            
            return area;
        }
        
        private void createNavigationBar(Composite parent) {
            Composite navBar = new Composite(parent, SWT.NONE);
            navBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            navBar.setLayout(new GridLayout(3, false));
            
            // Previous button
            prevButton = new Button(navBar, SWT.PUSH);
            prevButton.setText("< Previous");
            // Enabled state is set here and again after each loadEntry; the navigate methods also
            // check bounds themselves.
            prevButton.setEnabled(currentIndex > 0);
            prevButton.addListener(SWT.Selection, e -> navigateToPrevious());
            
            // Spacer
            Label spacer = new Label(navBar, SWT.NONE);
            spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            
            // Next button
            nextButton = new Button(navBar, SWT.PUSH);
            nextButton.setText("Next >");
            nextButton.setEnabled(currentIndex < allEntries.size() - 1);
            nextButton.addListener(SWT.Selection, e -> navigateToNext());
        }
        
        /**
         * The current edits are committed before the index moves, so stepping away never loses
         * them.
         */
        private void navigateToPrevious() {
            if (currentIndex > 0) {
                saveCurrentChanges();
                currentIndex--;
                loadEntry(currentIndex);
            }
        }
        
        private void navigateToNext() {
            if (currentIndex < allEntries.size() - 1) {
                saveCurrentChanges();
                currentIndex++;
                loadEntry(currentIndex);
            }
        }
        
        private void saveCurrentChanges() {
            // Store working node to current entry
            currentEntry.fullNode = workingNode;
        }
        
        /**
         * Takes a fresh deep copy each time, so editing the newly shown entry cannot alter its
         * stored node until the next save.
         */
        private void loadEntry(int index) {
            currentEntry = allEntries.get(index);
            workingNode = (ObjectNode) currentEntry.fullNode.deepCopy();
            
            // Update field values
            loading = true;
            // Without the loading flag, each setText would run updateJsonField and convert values.
            // For example, a stored tau of 0.5 would fail parseInt and be rewritten as the string
            // "0.5".
            keyText.setText(workingNode.has("key") ? workingNode.get("key").asText() : "");
            descriptionText.setText(workingNode.has("description") ? workingNode.get("description").asText() : "");
            componentKeyText.setText(workingNode.has("componentkey") ? workingNode.get("componentkey").asText() : "");
            pressureRatingText.setText(workingNode.has("pressurerating") ? workingNode.get("pressurerating").asText() : "");
            tauText.setText(workingNode.has("tau") ? workingNode.get("tau").asText() : "");
            isSerialText.setText(workingNode.has("isSerial") ? workingNode.get("isSerial").asText() : "");
            sensorFwTypeText.setText(workingNode.has("sensorFwType") ? workingNode.get("sensorFwType").asText() : "");
            sensorProductNumberText.setText(workingNode.has("sensorProductNumber") ? workingNode.get("sensorProductNumber").asText() : "");
            // Cleared before updateJsonDisplay, so later typing updates the JSON again.
            loading = false;
            
            updateJsonDisplay();
            
            // Update navigation buttons
            prevButton.setEnabled(currentIndex > 0);
            // With 40 entries, Next is disabled at index 39.
            nextButton.setEnabled(currentIndex < allEntries.size() - 1);
            
            // Update title and message
            updateTitleAndMessage();
            // configureShell set the shell text only once, so it is updated here to follow
            // navigation.
            getShell().setText("Sensor Pack Details: " + currentEntry.key);
        }
        
        /**
         * jsonFieldName ties the text box to one JSON field, and each change rewrites that field
         * and refreshes the preview.
         */
        private Text createFieldWithListener(Composite parent, String labelText, String value, String jsonFieldName) {
            Label label = new Label(parent, SWT.NONE);
            label.setText(labelText);
            GridData labelData = new GridData(SWT.END, SWT.CENTER, false, false);
            labelData.widthHint = 150;
            label.setLayoutData(labelData);
            
            Text text = new Text(parent, SWT.BORDER);
            text.setText(value);
            text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            
            // Add listener to update JSON when field changes
            text.addModifyListener(e -> {
                // Edits made while loadEntry fills the form are ignored; only user typing changes
                // workingNode.
                if (loading) {
                    return;
                }
                updateJsonField(jsonFieldName, text.getText());
                updateJsonDisplay();
            });
            
            return text;
        }
        
        /**
         * Blank or whitespace-only input removes the field rather than storing "", so clearing a
         * box deletes that property from the node.
         */
        private void updateJsonField(String fieldName, String value) {
            // Update the JSON node with the new value
            if (value == null || value.trim().isEmpty()) {
                // When the field is absent, remove does nothing.
                workingNode.remove(fieldName);
            } else {
                // Handle numeric fields
                if ("sensorFwType".equals(fieldName) || "pressurerating".equals(fieldName) || "tau".equals(fieldName)) {
                    // The three numeric fields accept only integers. For example, " 42 " is
                    // trimmed and stored as the number 42, while "4.5" fails parsing and is stored
                    // as the untrimmed string "4.5".
                    try {
                        int intValue = Integer.parseInt(value.trim());
                        workingNode.put(fieldName, intValue);
                    } catch (NumberFormatException e) {
                        // If not a valid integer, store as string
                        workingNode.put(fieldName, value);
                    }
                }
                // Handle boolean fields
                else if ("isSerial".equals(fieldName)) {
                    // Either spelling in any case, such as "TRUE", becomes a JSON boolean. Other
                    // text, such as "yes", is kept as a string.
                    if ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
                        workingNode.put(fieldName, Boolean.parseBoolean(value.trim()));
                    } else {
                        workingNode.put(fieldName, value);
                    }
                }
                // Store as string for other fields
                else {
                    workingNode.put(fieldName, value);
                }
            }
        }
        
        /**
         * A new mapper is built on each call, so formatting settings are not shared with export. A
         * serialization error is shown in the preview pane instead of being thrown.
         */
        private void updateJsonDisplay() {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.enable(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT);
                mapper.enable(com.fasterxml.jackson.databind.SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
                String prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(workingNode);
                jsonText.setText(prettyJson);
            } catch (Exception e) {
                jsonText.setText("Error formatting JSON: " + e.getMessage());
            }
        }
        
        /**
         * Export uses CLIENT_ID so buttonPressed can handle it without closing the dialog.
         */
        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Export button
            createButton(parent, IDialogConstants.CLIENT_ID, "Export All...", false);
            
            // OK and Cancel buttons
            createButton(parent, IDialogConstants.OK_ID, "Save & Close", true);
            createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
        }
        
        @Override
        protected void buttonPressed(int buttonId) {
            // Every other button goes to the default handling, which calls okPressed or
            // cancelPressed and closes the dialog.
            if (buttonId == IDialogConstants.CLIENT_ID) {
                exportAllToFile();
            } else {
                super.buttonPressed(buttonId);
            }
        }
        
        @Override
        protected void okPressed() {
            // Save working changes to the entry
            saveCurrentChanges();
            // Saving here only updates the in-memory entries; nothing is written to a file unless
            // Export All is used.
            super.okPressed();
        }
        
        /**
         * Writes every entry, not just the open one. The current edits are committed first so the
         * export includes them.
         */
        private void exportAllToFile() {
            // Save current changes first
            saveCurrentChanges();
            
            // Show save dialog
            FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
            // The default name matches the configuration file, but the file is written only to the
            // path chosen here.
            dialog.setText("Export All Sensor Packs");
            dialog.setFilterNames(new String[] { "JSON Files (*.json)", "All Files (*.*)" });
            dialog.setFilterExtensions(new String[] { "*.json", "*.*" });
            dialog.setFileName("sensorPackGen4.json");
            
            // open returns null when the user cancels, and then nothing is written.
            String selectedPath = dialog.open();
            if (selectedPath != null) {
                try {
                    // Create sorted list by key
                    List<SensorPackEntry> sortedEntries = new ArrayList<>(allEntries);
                    // Sorts a copy, so the shared list's order and the editor's indices stay
                    // unchanged. String.compareTo is case-sensitive, so "B" sorts before "a".
                    sortedEntries.sort((a, b) -> a.key.compareTo(b.key));
                    
                    // Create array node and add all entries in sorted order
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.enable(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT);
                    
                    // Create the array node
                    com.fasterxml.jackson.databind.node.ArrayNode arrayNode = mapper.createArrayNode();
                    
                    // Add each entry with proper field ordering
                    for (SensorPackEntry entry : sortedEntries) {
                        // Create a new ObjectNode with specific field order
                        ObjectNode orderedNode = createOrderedNode(mapper, entry.fullNode);
                        // Entries are written in key order, each with its fields rearranged by
                        // createOrderedNode.
                        arrayNode.add(orderedNode);
                    }
                    
                    // Write the array
                    mapper.writeValue(new File(selectedPath), arrayNode);
                    
                    // The count comes from sortedEntries, which has the same size as allEntries.
                    MessageDialog.openInformation(getShell(),
                        "Export Complete",
                        String.format("Successfully exported %d sensor packs to:%n%s", 
                            sortedEntries.size(), selectedPath));
                            
                } catch (Exception e) {
                    // A failure is reported and the dialog stays open, so the export can be
                    // retried.
                    MessageDialog.openError(getShell(),
                        "Export Failed",
                        "Failed to export file: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Builds a new object whose fields follow a fixed order; the source node itself is not
         * changed. Fields whose value is JSON null are dropped.
         */
        private ObjectNode createOrderedNode(ObjectMapper mapper, JsonNode source) {
            ObjectNode ordered = mapper.createObjectNode();
            
            // Define the typical field order for sensor pack entries
            String[] fieldOrder = {
                "key",
                "description",
                "componentkey",
                "channels",
                "sensors",
                "sensorFwType",
                "sensorProductNumber",
                "sensorpacks",
                "pressurerating",
                "isrbrpar",
                "isSerial",
                "isTodoSensorPack",
                "tau",
                "wavelength"
            };
            
            // First add fields in the defined order
            for (String fieldName : fieldOrder) {
                // Listed fields come first, in list order, and only when present and not null.
                if (source.has(fieldName) && !source.get(fieldName).isNull()) {
                    ordered.set(fieldName, source.get(fieldName));
                }
            }
            
            // Then add any remaining fields not in our predefined order
            source.fieldNames().forEachRemaining(fieldName -> {
                // Fields not in the list are appended in their source order. For example,
                // {"tau":1,"key":"A","gone":null,"x":2} becomes {"key":"A","tau":1,"x":2}.
                if (!ordered.has(fieldName) && !source.get(fieldName).isNull()) {
                    ordered.set(fieldName, source.get(fieldName));
                }
            });
            
            return ordered;
        }
    }
    
    /**
     * The outer dialog has a single Close button. Any saving happens inside the editor dialog,
     * which holds its changes in memory until Export All writes them to a file.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only show Close button
        createButton(parent, IDialogConstants.OK_ID, "Close", true);
    }
}

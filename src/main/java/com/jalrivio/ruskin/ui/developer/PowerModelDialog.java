/*
 * Shows a power model in an editor dialog with metadata fields and four tabbed tables: power
 * profiles, board (PCBA) mappings, sensor mappings and link power entries. The model is loaded
 * once when the dialog area is built and stays in the `model` field; every add, edit, delete and
 * CSV import changes that object in place and then reloads the affected table. Profiles are keyed
 * by ID and referenced by rules inside the PCBA and sensor mappings, so renaming a profile
 * rewrites those rules and deleting one is refused while any rule still names it. The Export
 * button writes the whole model to a JSON file.
 */
package com.jalrivio.ruskin.ui.developer;

import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.LinkPowerDescription;
import com.jalrivio.ruskin.data.gen4.PcbaMappingEntry;
import com.jalrivio.ruskin.data.gen4.PcbaProfileRule;
import com.jalrivio.ruskin.data.gen4.PowerDescription;
import com.jalrivio.ruskin.data.gen4.PowerModel;
import com.jalrivio.ruskin.data.gen4.PowerModelMetadata;
import com.jalrivio.ruskin.data.gen4.SensorMappingEntry;
import com.jalrivio.ruskin.data.gen4.SensorProfileRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A title-area dialog whose only action buttons are Export and Close; all editing happens through
 * the tab toolbars and the smaller edit dialogs they open.
 */
public class PowerModelDialog extends TitleAreaDialog {
	
	/**
	 * The single in-memory model shared by all tabs; it is never null once createDialogArea has
	 * run, because loadModel falls back to an empty model with empty metadata.
	 */
	private PowerModel model;
	/**
	 * Filled once from the model metadata when the dialog area is built; left blank when the
	 * metadata or the value is null.
	 */
	private Text schemaVersionText;
	private Text releaseDateText;
	/**
	 * Tab indexes follow the creation order in createTabs (0 profiles, 1 PCBA, 2 sensor, 3 link),
	 * and refreshCurrentTab depends on that order.
	 */
	private CTabFolder tabFolder;
	/**
	 * Each viewer is kept so the load, edit and delete methods can reset its input or read its
	 * current selection.
	 */
	private TableViewer profilesViewer;
	private TableViewer pcbaMappingViewer;
	private TableViewer sensorMappingViewer;
	private TableViewer linkPowerViewer;

	public PowerModelDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Power Model Editor");
		// A fixed starting size that leaves room for the widest table, the sensor tab, whose
		// columns add up to 800 pixels.
		newShell.setSize(1200, 800);
	}

	@Override
	public void create() {
		// The title and message can only be set after super.create(), because the title area is
		// built during that call.
		super.create();
		setTitle("Power Model Editor");
		setMessage("View and edit the normalized PowerModel definition with profiles and mappings.");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The model must be loaded before the metadata section and the tabs are built, because
		// both read from `model` while their widgets are being filled.
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Load model from Gen4Description
		loadModel();
		
		// Create metadata section
		createMetadataSection(container);
		
		// Create tabs for different sections
		createTabs(container);
		
		return area;
	}

	/**
	 * Takes the model from a new Gen4Description; a null result or any exception leaves an empty
	 * model with empty metadata, so the rest of the dialog can still open.
	 */
	private void loadModel() {
		try {
			Gen4Description gen4 = new Gen4Description();
			model = gen4.getPowerModel();
			// Placing empty metadata on the fallback model keeps the null checks in
			// createMetadataSection simple and gives Export a metadata object to write.
			if (model == null) {
				// Create empty model if none exists
				model = new PowerModel();
				model.setMetadata(new PowerModelMetadata());
			}
		} catch (Exception e) {
			// The error appears while the dialog area is still being built; the dialog then opens
			// anyway with the empty fallback model.
			MessageDialog.openError(getShell(), "Load Error", "Failed to load PowerModel: " + e.getMessage());
			model = new PowerModel();
			model.setMetadata(new PowerModelMetadata());
		}
	}

	/**
	 * Builds one row with a label and text field for the schema version, then the same for the
	 * release date.
	 */
	private void createMetadataSection(Composite parent) {
		Composite metadataComp = new Composite(parent, SWT.NONE);
		metadataComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Four grid columns put both label and text pairs on a single line.
		metadataComp.setLayout(new GridLayout(4, false));
		
		// Schema Version
		Label label = new Label(metadataComp, SWT.NONE);
		label.setText("Schema Version:");
		schemaVersionText = new Text(metadataComp, SWT.BORDER);
		schemaVersionText.setLayoutData(new GridData(150, SWT.DEFAULT));
		// Both the metadata object and its value are checked, since Text.setText does not accept
		// null.
		if (model.getMetadata() != null && model.getMetadata().getSchemaVersion() != null) {
			schemaVersionText.setText(model.getMetadata().getSchemaVersion());
		}
		
		// Release Date
		label = new Label(metadataComp, SWT.NONE);
		label.setText("Release Date:");
		releaseDateText = new Text(metadataComp, SWT.BORDER);
		releaseDateText.setLayoutData(new GridData(150, SWT.DEFAULT));
		if (model.getMetadata() != null && model.getMetadata().getReleaseDate() != null) {
			releaseDateText.setText(model.getMetadata().getReleaseDate());
		}
	}

	/**
	 * Creates the four tabs in a fixed order and selects the first, so the Power Profiles tab is
	 * visible when the dialog opens.
	 */
	private void createTabs(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Power Profiles tab
		createProfilesTab();
		
		// PCBA Mappings tab
		createPcbaMappingTab();
		
		// Sensor Mappings tab
		createSensorMappingTab();
		
		// Link Power tab
		createLinkPowerTab();
		
		// Without an explicit selection a CTabFolder may show no tab, and refreshCurrentTab would
		// then get index -1 and do nothing.
		tabFolder.setSelection(0);
	}

	/**
	 * Each tab follows the same pattern: a composite set as the tab control, a toolbar tagged with
	 * a context string, a table, its columns, then the first load of data.
	 */
	private void createProfilesTab() {
		CTabItem tab = new CTabItem(tabFolder, SWT.NONE);
		tab.setText("Power Profiles");
		
		Composite comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		tab.setControl(comp);
		
		// Create toolbar
		createToolbar(comp, "Profiles");
		
		// Create table
		profilesViewer = new TableViewer(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		profilesViewer.getTable().setHeaderVisible(true);
		profilesViewer.getTable().setLinesVisible(true);
		profilesViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create columns
		createColumn(profilesViewer, "Profile ID", 150, 0);
		createColumn(profilesViewer, "Description", 250, 1);
		createColumn(profilesViewer, "Energy/Sample (mJ)", 150, 2);
		createColumn(profilesViewer, "Idle Power (mW)", 150, 3);
		createColumn(profilesViewer, "Inrush Energy (mJ)", 150, 4);
		
		// ArrayContentProvider treats the List passed to setInput as the table rows, one
		// ProfileEntry per row.
		profilesViewer.setContentProvider(ArrayContentProvider.getInstance());
		
		// Load data
		loadProfilesData();
	}

	/**
	 * Column 2 shows the number of profile rules in each mapping, taken from
	 * PcbaMappingEntryDisplay.ruleCount, not the rules themselves.
	 */
	private void createPcbaMappingTab() {
		CTabItem tab = new CTabItem(tabFolder, SWT.NONE);
		tab.setText("PCBA Mappings");
		
		Composite comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		tab.setControl(comp);
		
		// Create toolbar
		createToolbar(comp, "PCBA");
		
		// Create table
		pcbaMappingViewer = new TableViewer(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		pcbaMappingViewer.getTable().setHeaderVisible(true);
		pcbaMappingViewer.getTable().setLinesVisible(true);
		pcbaMappingViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create columns
		createColumn(pcbaMappingViewer, "PCBA Identifier", 200, 0);
		createColumn(pcbaMappingViewer, "Description", 300, 1);
		// The column index passed here must match a case in the PcbaMappingEntryDisplay branch of
		// createColumn's label provider.
		createColumn(pcbaMappingViewer, "Rules", 200, 2);
		
		pcbaMappingViewer.setContentProvider(ArrayContentProvider.getInstance());
		
		// Load data
		loadPcbaMappingData();
	}

	/**
	 * Besides the common toolbar, this tab gets CSV import and help buttons (added by
	 * createToolbar for the "Sensor" context) and also opens the edit dialog on double-click.
	 */
	private void createSensorMappingTab() {
		CTabItem tab = new CTabItem(tabFolder, SWT.NONE);
		tab.setText("Sensor Mappings");
		
		Composite comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		tab.setControl(comp);
		
		// Create toolbar
		createToolbar(comp, "Sensor");
		
		// Create table
		sensorMappingViewer = new TableViewer(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		sensorMappingViewer.getTable().setHeaderVisible(true);
		sensorMappingViewer.getTable().setLinesVisible(true);
		sensorMappingViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create columns
		createColumn(sensorMappingViewer, "Sensor Identifier", 300, 0);
		createColumn(sensorMappingViewer, "Description", 400, 1);
		createColumn(sensorMappingViewer, "# Rules", 100, 2);
		
		// A double-click calls editSensorMapping, which reads the current selection; clicking
		// empty table space with nothing selected shows the no-selection message.
		sensorMappingViewer.setContentProvider(ArrayContentProvider.getInstance());
		
		// Handle double-click for editing
		sensorMappingViewer.getTable().addListener(SWT.MouseDoubleClick, event -> editSensorMapping());
		
		// Load data
		loadSensorMappingData();
	}

	/**
	 * Unlike the other tabs, this table is bound directly to the model's List of
	 * LinkPowerDescription objects, so the selected rows are the model objects themselves.
	 */
	private void createLinkPowerTab() {
		CTabItem tab = new CTabItem(tabFolder, SWT.NONE);
		tab.setText("Link Power");
		
		Composite comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(new GridLayout(1, false));
		tab.setControl(comp);
		
		// Create toolbar
		createToolbar(comp, "Link");
		
		// Create table
		linkPowerViewer = new TableViewer(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		linkPowerViewer.getTable().setHeaderVisible(true);
		linkPowerViewer.getTable().setLinesVisible(true);
		linkPowerViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create columns
		createColumn(linkPowerViewer, "Identifier", 200, 0);
		createColumn(linkPowerViewer, "Energy/Byte (mJ)", 150, 1);
		createColumn(linkPowerViewer, "Idle Power (mW)", 150, 2);
		createColumn(linkPowerViewer, "Inrush Energy (mJ)", 150, 3);
		
		// The columns read values straight from each LinkPowerDescription through the matching
		// branch in createColumn.
		linkPowerViewer.setContentProvider(ArrayContentProvider.getInstance());
		
		// Load data
		loadLinkPowerData();
	}
	
	/**
	 * The context string is captured by the Add, Edit and Delete listeners and later chosen on in
	 * addEntry, editEntry and deleteEntry; it must equal one of their case labels ("Profiles",
	 * "PCBA", "Sensor", "Link") or the button does nothing.
	 */
	private void createToolbar(Composite parent, String context) {
		ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		ToolItem itemRefresh = new ToolItem(toolbar, SWT.PUSH);
		itemRefresh.setText("Refresh");
		// Refresh reloads whichever tab is selected, which is the tab holding this toolbar since
		// only the visible tab's buttons can be clicked.
		itemRefresh.addListener(SWT.Selection, event -> refreshCurrentTab());
		
		new ToolItem(toolbar, SWT.SEPARATOR);
		
		ToolItem itemAdd = new ToolItem(toolbar, SWT.PUSH);
		itemAdd.setText("Add...");
		itemAdd.addListener(SWT.Selection, event -> addEntry(context));
		
		ToolItem itemEdit = new ToolItem(toolbar, SWT.PUSH);
		itemEdit.setText("Edit...");
		itemEdit.addListener(SWT.Selection, event -> editEntry(context));
		
		ToolItem itemDelete = new ToolItem(toolbar, SWT.PUSH);
		itemDelete.setText("Delete");
		itemDelete.addListener(SWT.Selection, event -> deleteEntry(context));
		
		// Add CSV import for Sensor Mappings
		if ("Sensor".equals(context)) {
			// Only the sensor toolbar gets the import and help items; the other three contexts
			// stop after Delete.
			new ToolItem(toolbar, SWT.SEPARATOR);
			
			ToolItem itemImportCsv = new ToolItem(toolbar, SWT.PUSH);
			itemImportCsv.setText("Import CSV...");
			itemImportCsv.addListener(SWT.Selection, event -> importSensorMappingsFromCsv());
			
			ToolItem itemCsvHelp = new ToolItem(toolbar, SWT.PUSH);
			itemCsvHelp.setText("CSV Format Help");
			itemCsvHelp.addListener(SWT.Selection, event -> showCsvFormatHelp());
		}
	}
	
	/**
	 * One label provider is created per column and keeps its columnIndex; the provider handles all
	 * four row types, so the same method works for every table.
	 */
	private void createColumn(TableViewer viewer, String title, int width, int columnIndex) {
		TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
		col.getColumn().setText(title);
		col.getColumn().setWidth(width);
		col.getColumn().setResizable(true);
		
		// Rows are dispatched by instanceof on the element type, and a column index not handled
		// for that type shows an empty string.
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// For profiles the ID comes from the wrapper and the remaining columns read the
				// live PowerDescription, so edits to that object show up on the next refresh.
				if (element instanceof ProfileEntry pe) {
					return switch (columnIndex) {
						case 0 -> pe.profileId;
						case 1 -> pe.profile.getDescription() != null ? pe.profile.getDescription() : "";
						// Numbers are shown with three decimals, e.g. 0.5 becomes "0.500" and
						// 12.34567 becomes "12.346"; String.format uses the default locale, so the
						// decimal separator can be a comma.
						case 2 -> String.format("%.3f", pe.profile.getEnergyPerSample());
						case 3 -> String.format("%.3f", pe.profile.getIdlePower());
						case 4 -> String.format("%.3f", pe.profile.getInrushEnergy());
						default -> "";
					};
				} else if (element instanceof PcbaMappingEntryDisplay pme) {
					return switch (columnIndex) {
						case 0 -> pme.pcbaIdentifier;
						case 1 -> pme.description != null ? pme.description : "";
						case 2 -> String.valueOf(pme.ruleCount);
						default -> "";
					};
				} else if (element instanceof SensorMappingEntryDisplay sme) {
					return switch (columnIndex) {
						case 0 -> sme.sensorIdentifier;
						case 1 -> sme.description;
						case 2 -> String.valueOf(sme.ruleCount);
						default -> "";
					};
				} else if (element instanceof LinkPowerDescription lpd) {
					// Link rows are the model's LinkPowerDescription objects, not a wrapper, so
					// the identifier and numbers are read directly.
					return switch (columnIndex) {
						case 0 -> lpd.getIdentifier();
						case 1 -> String.format("%.3f", lpd.getEnergyPerByte());
						case 2 -> String.format("%.3f", lpd.getIdlePower());
						case 3 -> String.format("%.3f", lpd.getInrushEnergy());
						default -> "";
					};
				}
				// Reached for any element type not matched above.
				return "";
			}
		});
	}
	
	/**
	 * Rebuilds the profile rows from the model map each time it is called; with a null map the
	 * table is cleared to an empty list.
	 */
	private void loadProfilesData() {
		List<ProfileEntry> entries = new ArrayList<>();
		if (model.getPowerProfiles() != null) {
			// Sort profile IDs for better readability
			List<String> sortedKeys = new ArrayList<>(model.getPowerProfiles().keySet());
			// The keys are copied into a list and sorted by natural String order, so the row order
			// does not depend on the map's own iteration order.
			Collections.sort(sortedKeys);
			
			for (String profileId : sortedKeys) {
				PowerDescription profile = model.getPowerProfiles().get(profileId);
				entries.add(new ProfileEntry(profileId, profile));
			}
		}
		// Passing a new list each time makes the viewer rebuild all rows, which drops the current
		// selection.
		profilesViewer.setInput(entries);
	}
	
	/**
	 * Creates one display snapshot per mapping in sorted key order; because the snapshots copy the
	 * description and rule count, this method must run again after any change for the table to
	 * show it.
	 */
	private void loadPcbaMappingData() {
		List<PcbaMappingEntryDisplay> entries = new ArrayList<>();
		if (model.getPcbaMappings() != null) {
			// Sort PCBA identifiers for better readability
			List<String> sortedKeys = new ArrayList<>(model.getPcbaMappings().keySet());
			Collections.sort(sortedKeys);
			
			for (String pcbaIdentifier : sortedKeys) {
				PcbaMappingEntry entry = model.getPcbaMappings().get(pcbaIdentifier);
				entries.add(new PcbaMappingEntryDisplay(pcbaIdentifier, entry));
			}
		}
		pcbaMappingViewer.setInput(entries);
	}
	
	/**
	 * Same approach as the PCBA load: sorted keys, one SensorMappingEntryDisplay snapshot per key,
	 * and an empty table when the map is null.
	 */
	private void loadSensorMappingData() {
		List<SensorMappingEntryDisplay> entries = new ArrayList<>();
		if (model.getSensorMapping() != null) {
			// Sort sensor identifiers for better readability
			List<String> sortedKeys = new ArrayList<>(model.getSensorMapping().keySet());
			Collections.sort(sortedKeys);
			
			for (String sensorIdentifier : sortedKeys) {
				SensorMappingEntry entry = model.getSensorMapping().get(sensorIdentifier);
				entries.add(new SensorMappingEntryDisplay(sensorIdentifier, entry));
			}
		}
		sensorMappingViewer.setInput(entries);
	}
	
	/**
	 * Sets the model's own list as input; when that list is null the previous input is left in
	 * place rather than cleared.
	 */
	private void loadLinkPowerData() {
		if (model.getLinkPower() != null) {
			linkPowerViewer.setInput(model.getLinkPower());
		}
	}
	
	/**
	 * Maps the selected tab index to its loader; an index outside 0–3, such as -1 with no
	 * selection, matches no case and nothing happens.
	 */
	private void refreshCurrentTab() {
		int selection = tabFolder.getSelectionIndex();
		switch (selection) {
			case 0: loadProfilesData(); break;
			case 1: loadPcbaMappingData(); break;
			case 2: loadSensorMappingData(); break;
			case 3: loadLinkPowerData(); break;
		}
	}
	
	/**
	 * Routes a toolbar action to the add method for its tab; an unknown context matches no case
	 * and is ignored.
	 */
	private void addEntry(String context) {
		switch (context) {
			case "Profiles" -> addPowerProfile();
			case "PCBA" -> addPcbaMapping();
			case "Sensor" -> addSensorMapping();
			case "Link" -> addLinkPower();
		}
	}

	private void editEntry(String context) {
		switch (context) {
			case "Profiles" -> editPowerProfile();
			case "PCBA" -> editPcbaMapping();
			case "Sensor" -> editSensorMapping();
			case "Link" -> editLinkPower();
		}
	}

	private void deleteEntry(String context) {
		switch (context) {
			case "Profiles" -> deletePowerProfile();
			case "PCBA" -> deletePcbaMapping();
			case "Sensor" -> deleteSensorMapping();
			case "Link" -> deleteLinkPower();
		}
	}
	
	/**
	 * Opens the profile dialog with no ID and no profile, which puts it in add mode, and adds the
	 * result only if OK was pressed and the ID is not already used.
	 */
	private void addPowerProfile() {
		// Create and open the profile dialog
		PowerProfileEditDialog dialog = new PowerProfileEditDialog(getShell(), null, null);
		
		// OK here is the Window return code; Cancel or closing the dialog leaves the model
		// untouched.
		if (dialog.open() == OK) {
			String profileId = dialog.getProfileId();
			PowerDescription profile = dialog.getPowerProfile();
			
			// Check if profile ID already exists
			if (model.getPowerProfiles().containsKey(profileId)) {
				// On a duplicate ID nothing is added and the values entered in the dialog are not
				// kept; the user has to open Add again.
				MessageDialog.openError(getShell(), "Duplicate Profile ID",
						"A profile with ID '" + profileId + "' already exists. Please use a different ID.");
				return;
			}
			
			// Add the new profile
			model.getPowerProfiles().put(profileId, profile);
			
			// Refresh the view
			loadProfilesData();
		}
	}

	/**
	 * Only the first selected row is edited; the dialog gets the current ID and profile so it can
	 * show them.
	 */
	private void editPowerProfile() {
		// Get the selected entry
		if (profilesViewer.getStructuredSelection().isEmpty()) {
			MessageDialog.openInformation(getShell(), "No Selection", "Please select a profile to edit.");
			return;
		}
		
		Object selected = profilesViewer.getStructuredSelection().getFirstElement();
		// The instanceof check also binds the selected wrapper, whose profileId is the key under
		// which the profile is stored in the map.
		if (selected instanceof ProfileEntry entry) {
			
			// Create and open the profile dialog with existing data
			PowerProfileEditDialog dialog = new PowerProfileEditDialog(getShell(), entry.profileId, entry.profile);
			
			if (dialog.open() == OK) {
				String newProfileId = dialog.getProfileId();
				PowerDescription newProfile = dialog.getPowerProfile();
				
				// If ID changed, update all references
				if (!entry.profileId.equals(newProfileId)) {
					// A changed ID goes through updateProfile so that mapping rules still point at
					// the renamed profile; an unchanged ID just replaces the value under the same
					// key.
					updateProfile(newProfileId, newProfile, entry);
				} else {
					model.getPowerProfiles().put(entry.profileId, newProfile);
				}
				
				loadProfilesData();
			}
		}
	}
	
	/**
	 * Moves the profile to its new key and rewrites every PCBA and sensor rule whose profileId
	 * equals the old ID, e.g. renaming "p1" to "p2" turns each rule naming "p1" into one naming
	 * "p2".
	 */
	private void updateProfile(String newProfileId, PowerDescription newProfile, ProfileEntry entry) {
		// The old key is removed before the new one is added; the caller only comes here when the
		// IDs differ, so the put never overwrites the entry just removed.
		model.getPowerProfiles().remove(entry.profileId);
		model.getPowerProfiles().put(newProfileId, newProfile);
		
		// Update all references in PCBA mappings
		if (model.getPcbaMappings() != null) {
			// Rules are changed in place through their setters, so the mapping entries themselves
			// stay in their maps; mappings with a null rule list are skipped.
			model.getPcbaMappings().values().stream()
				.filter(pcbaEntry -> pcbaEntry.getProfiles() != null)
				.flatMap(pcbaEntry -> pcbaEntry.getProfiles().stream())
				.filter(rule -> rule.getProfileId().equals(entry.profileId))
				.forEach(rule -> rule.setProfileId(newProfileId));
		}
		
		// Update all references in Sensor mappings
		if (model.getSensorMapping() != null) {
			// The same rewrite for sensor mapping rules, which reference profiles by ID in the
			// same way as PCBA rules.
			model.getSensorMapping().values().stream()
				.filter(sensorEntry -> sensorEntry.getProfiles() != null)
				.flatMap(sensorEntry -> sensorEntry.getProfiles().stream())
				.filter(rule -> rule.getProfileId().equals(entry.profileId))
				.forEach(rule -> rule.setProfileId(newProfileId));
		}
	}

	/**
	 * Refuses to delete a profile that any PCBA or sensor rule still names, and otherwise asks for
	 * confirmation before removing it.
	 */
	private void deletePowerProfile() {
		// Get the selected entry
		if (profilesViewer.getStructuredSelection().isEmpty()) {
			MessageDialog.openInformation(getShell(), "No Selection", "Please select a profile to delete.");
			return;
		}
		
		Object selected = profilesViewer.getStructuredSelection().getFirstElement();
		if (selected instanceof ProfileEntry entry) {
			
			// Check if profile is in use
			boolean isInUse = false;
			
			// Check PCBA mappings
			if (model.getPcbaMappings() != null) {
				// Scans the PCBA rules first and stops at the first match; the sensor scan further
				// down runs only if no PCBA rule matched.
				for (PcbaMappingEntry pcbaEntry : model.getPcbaMappings().values()) {
					if (pcbaEntry.getProfiles() != null) {
						for (PcbaProfileRule rule : pcbaEntry.getProfiles()) {
							if (rule.getProfileId().equals(entry.profileId)) {
								isInUse = true;
								break;
							}
						}
					}
					if (isInUse) break;
				}
			}
			
			// Check Sensor mappings
			if (!isInUse && model.getSensorMapping() != null) {
				// Same search over sensor mapping rules, with the same early exit once a reference
				// is found.
				for (SensorMappingEntry sensorEntry : model.getSensorMapping().values()) {
					if (sensorEntry.getProfiles() != null) {
						for (SensorProfileRule rule : sensorEntry.getProfiles()) {
							if (rule.getProfileId().equals(entry.profileId)) {
								isInUse = true;
								break;
							}
						}
					}
					if (isInUse) break;
				}
			}
			
			// If in use, show error and return
			if (isInUse) {
				// The profile stays in the model; the user must first change or remove every rule
				// that names it.
				MessageDialog.openError(getShell(), "Profile In Use", 
					"Cannot delete profile '" + entry.profileId + "' because it is referenced by mappings.\n" +
					"Remove all references first.");
				return;
			}
			
			// Confirm deletion
			boolean confirm = MessageDialog.openConfirm(getShell(), "Delete Profile", 
				"Are you sure you want to delete profile '" + entry.profileId + "'?");
			
			// Only a confirmed delete changes the model; a cancel leaves both the model and the
			// table as they were.
			if (confirm) {
				model.getPowerProfiles().remove(entry.profileId);
				loadProfilesData();
			}
		}
	}

	/**
	 * Opens the PCBA mapping dialog in add mode and hands it the current set of profile IDs, then
	 * stores the result under the entered PCBA ID.
	 */
	private void addPcbaMapping() {
		// Create and open the PCBA mapping dialog
		PcbaMappingEditDialog dialog = new PcbaMappingEditDialog(getShell(), null, null, model.getPowerProfiles().keySet());
		
		if (dialog.open() == OK) {
			String pcbaId = dialog.getPcbaId();
			PcbaMappingEntry entry = dialog.getPcbaMapping();
			
			// Ensure pcbaMappings map exists
			if (model.getPcbaMappings() == null) {
				// The map is created on first use so that a model loaded without PCBA mappings can
				// still receive one.
				model.setPcbaMappings(new HashMap<>());
			}
			
			// Check if PCBA ID already exists
			if (model.getPcbaMappings().containsKey(pcbaId)) {
				MessageDialog.openError(getShell(), "Duplicate PCBA ID",
					"A PCBA mapping with ID '" + pcbaId + "' already exists. Please use a different ID.");
				return;
			}
			
			// Add the new PCBA mapping
			model.getPcbaMappings().put(pcbaId, entry);
			
			// Refresh the view
			loadPcbaMappingData();
		}
	}

	/**
	 * Because the table row is a snapshot, the live entry is looked up again in the model by its
	 * key before the dialog opens.
	 */
	private void editPcbaMapping() {
		// Get the selected entry
		if (pcbaMappingViewer.getStructuredSelection().isEmpty()) {
			MessageDialog.openInformation(getShell(), "No Selection", "Please select a PCBA mapping to edit.");
			return;
		}
		
		Object selected = pcbaMappingViewer.getStructuredSelection().getFirstElement();
		if (selected instanceof PcbaMappingEntryDisplay display) {
			
			// Get the actual entry from the model
			PcbaMappingEntry existingEntry = model.getPcbaMappings().get(display.pcbaIdentifier);
			// If the key is no longer in the model, the edit is silently skipped.
			if (existingEntry != null) {
				
				// Open the edit dialog
				PcbaMappingEditDialog dialog = new PcbaMappingEditDialog(getShell(), 
					display.pcbaIdentifier, existingEntry, model.getPowerProfiles().keySet());
				
				if (dialog.open() == OK) {
					String newPcbaId = dialog.getPcbaId();
					PcbaMappingEntry updatedEntry = dialog.getPcbaMapping();
					
					// If ID changed, remove old and add new
					if (!display.pcbaIdentifier.equals(newPcbaId)) {
						// On a rename the old key is removed first, so the mapping ends up stored
						// only under the new ID.
						model.getPcbaMappings().remove(display.pcbaIdentifier);
					}
					
					// Update the entry
					model.getPcbaMappings().put(newPcbaId, updatedEntry);
					
					// Refresh the view
					loadPcbaMappingData();
				}
			}
		}
	}

	/**
	 * Removes the selected mapping by its key after confirmation; a profile referenced by it is
	 * left in place.
	 */
	private void deletePcbaMapping() {
		// Get the selected entry
		if (pcbaMappingViewer.getStructuredSelection().isEmpty()) {
			MessageDialog.openInformation(getShell(), "No Selection", "Please select a PCBA mapping to delete.");
			return;
		}
		
		Object selected = pcbaMappingViewer.getStructuredSelection().getFirstElement();
		if (selected instanceof PcbaMappingEntryDisplay display) {
			
			// Confirm deletion
			boolean confirm = MessageDialog.openConfirm(getShell(), "Delete PCBA Mapping", 
				"Are you sure you want to delete the mapping for PCBA '" + display.pcbaIdentifier + "'?");
			
			if (confirm) {
				model.getPcbaMappings().remove(display.pcbaIdentifier);
				loadPcbaMappingData();
			}
		}
	}

	/**
	 * Opens the link dialog in add mode and appends the result, unless an existing entry has the
	 * same identifier.
	 */
	private void addLinkPower() {
		// Create and open the link power dialog
		LinkPowerEditDialog dialog = new LinkPowerEditDialog(getShell(), null);
		
		if (dialog.open() == OK) {
			LinkPowerDescription linkPower = dialog.getLinkPower();
			
			// Check if identifier already exists
			if (model.getLinkPower() != null) {
				// A linear scan comparing identifiers with equals; the first match stops the add
				// and shows an error.
				for (LinkPowerDescription existing : model.getLinkPower()) {
					if (existing.getIdentifier().equals(linkPower.getIdentifier())) {
						MessageDialog.openError(getShell(), "Duplicate Link ID",
							"A link power entry with identifier '" + linkPower.getIdentifier() + "' already exists.");
						return;
					}
				}
			}
			
			// Ensure linkPower list exists
			if (model.getLinkPower() == null) {
				// The list is created on first use so that a model without link entries can
				// receive one.
				model.setLinkPower(new ArrayList<>());
			}
			
			// Add the new link power entry
			model.getLinkPower().add(linkPower);
			
			// Refresh the view
			loadLinkPowerData();
		}
	}

	/**
	 * Gives the dialog the selected model object and, on OK, puts the object the dialog returns at
	 * the same position in the list.
	 */
	private void editLinkPower() {
		// Get the selected entry
		if (linkPowerViewer.getStructuredSelection().isEmpty()) {
			MessageDialog.openInformation(getShell(), "No Selection", "Please select a link power entry to edit.");
			return;
		}
		
		Object selected = linkPowerViewer.getStructuredSelection().getFirstElement();
		if (selected instanceof LinkPowerDescription originalEntry) {
			
			// Open the edit dialog
			LinkPowerEditDialog dialog = new LinkPowerEditDialog(getShell(), originalEntry);
			
			if (dialog.open() == OK) {
				LinkPowerDescription updatedEntry = dialog.getLinkPower();
				
				// Find and replace the entry in the list
				int index = model.getLinkPower().indexOf(originalEntry);
				// indexOf locates the original object in the model list; replacing it at that
				// index keeps the list order, and if it is not found (-1) nothing changes and the
				// table is not reloaded.
				if (index >= 0) {
					model.getLinkPower().set(index, updatedEntry);
					
					// Refresh the view
					loadLinkPowerData();
				}
			}
		}
	}

	/**
	 * Because the link table rows are the model objects, the selected object can be removed from
	 * the list directly.
	 */
	private void deleteLinkPower() {
		// Get the selected entry
		if (linkPowerViewer.getStructuredSelection().isEmpty()) {
			MessageDialog.openInformation(getShell(), "No Selection", "Please select a link power entry to delete.");
			return;
		}
		
		Object selected = linkPowerViewer.getStructuredSelection().getFirstElement();
		if (selected instanceof LinkPowerDescription linkPower) {
			
			// Confirm deletion
			boolean confirm = MessageDialog.openConfirm(getShell(), "Delete Link Power", 
				"Are you sure you want to delete link power entry '" + linkPower.getIdentifier() + "'?");
			
			if (confirm) {
				// List.remove(Object) removes the first element equal to the selection.
				model.getLinkPower().remove(linkPower);
				loadLinkPowerData();
			}
		}
	}
	
	/**
	 * Opens the sensor dialog in add mode with the current profile IDs and stores the result under
	 * the entered sensor ID unless that ID is taken.
	 */
	private void addSensorMapping() {
		// Create and open the sensor mapping dialog
		SensorMappingEditDialog dialog = new SensorMappingEditDialog(getShell(), null, null, model.getPowerProfiles().keySet());
		
		if (dialog.open() == OK) {
			String sensorId = dialog.getSensorId();
			SensorMappingEntry entry = dialog.getSensorMapping();
			
			// Check if sensor ID already exists
			if (model.getSensorMapping().containsKey(sensorId)) {
				// A duplicate ID discards the dialog result and leaves the existing mapping
				// unchanged.
				MessageDialog.openError(getShell(), "Duplicate Sensor ID",
					"A sensor mapping with ID '" + sensorId + "' already exists. Please use a different ID.");
				return;
			}
			
			// Add the new sensor mapping
			model.getSensorMapping().put(sensorId, entry);
			
			// Refresh the view
			loadSensorMappingData();
		}
	}

	/**
	 * Called from the toolbar Edit button and from a double-click in the table; it works on the
	 * first selected row only.
	 */
	private void editSensorMapping() {
		// Get the selected entry
		if (sensorMappingViewer.getStructuredSelection().isEmpty()) {
			MessageDialog.openInformation(getShell(), "No Selection", "Please select a sensor mapping to edit.");
			return;
		}
		
		Object selected = sensorMappingViewer.getStructuredSelection().getFirstElement();
		if (selected instanceof SensorMappingEntryDisplay display) {
			
			// Get the actual entry from the model
			SensorMappingEntry existingEntry = model.getSensorMapping().get(display.sensorIdentifier);
			// A key that has gone from the model means the dialog is not opened at all.
			if (existingEntry != null) {
				
				// Open the edit dialog
				SensorMappingEditDialog dialog = new SensorMappingEditDialog(getShell(), 
					display.sensorIdentifier, existingEntry, model.getPowerProfiles().keySet());
				
				if (dialog.open() == OK) {
					String newSensorId = dialog.getSensorId();
					SensorMappingEntry updatedEntry = dialog.getSensorMapping();
					
					// If ID changed, remove old and add new
					if (!display.sensorIdentifier.equals(newSensorId)) {
						// The old key is dropped before the put so a renamed mapping is not left
						// under both IDs.
						model.getSensorMapping().remove(display.sensorIdentifier);
					}
					
					// Update the entry
					model.getSensorMapping().put(newSensorId, updatedEntry);
					
					// Refresh the view
					loadSensorMappingData();
				}
			}
		}
	}

	/**
	 * Removes the mapping for the selected sensor ID after confirmation; profiles are never
	 * touched here.
	 */
	private void deleteSensorMapping() {
		// Get the selected entry
		if (sensorMappingViewer.getStructuredSelection().isEmpty()) {
			MessageDialog.openInformation(getShell(), "No Selection", "Please select a sensor mapping to delete.");
			return;
		}
		
		Object selected = sensorMappingViewer.getStructuredSelection().getFirstElement();
		if (selected instanceof SensorMappingEntryDisplay display) {
			
			// Confirm deletion
			boolean confirm = MessageDialog.openConfirm(getShell(), "Delete Sensor Mapping", 
				"Are you sure you want to delete the mapping for sensor '" + display.sensorIdentifier + "'?");
			
			if (confirm) {
				model.getSensorMapping().remove(display.sensorIdentifier);
				loadSensorMappingData();
			}
		}
	}
	
	/**
	 * Reads a UTF-8 CSV file in which each data row becomes a new sensor mapping with exactly one
	 * profile rule; bad, duplicate or unknown-profile rows are skipped and reported, and the table
	 * reloads once after the whole file has been read.
	 */
	private void importSensorMappingsFromCsv() {
		// Show file open dialog
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
		fileDialog.setText("Import Sensor Mappings from CSV");
		fileDialog.setFilterNames(new String[] { "CSV Files (*.csv)", "All Files (*.*)" });
		fileDialog.setFilterExtensions(new String[] { "*.csv", "*.*" });
		
		// FileDialog.open returns null when the user cancels, and in that case nothing is read.
		String selectedFile = fileDialog.open();
		if (selectedFile == null) {
			return; // User cancelled
		}
		
		// Errors from a single row are caught inside the loop, so only failures outside it, such
		// as opening the file, reach the outer catch.
		try {
			// Read CSV file
			java.io.BufferedReader reader = new java.io.BufferedReader(
				new java.io.FileReader(selectedFile, java.nio.charset.StandardCharsets.UTF_8));
			
			String line;
			int lineNumber = 0;
			int imported = 0;
			int skipped = 0;
			List<String> errors = new ArrayList<>();
			
			// Read header row
			line = reader.readLine();
			lineNumber++;
			
			// Validate header
			if (line == null || !line.toLowerCase().contains("sensoridentifier")) {
				// The header is only checked to contain "sensoridentifier" in any case; column
				// order is not checked, and the fields are later read by position.
				reader.close();
				MessageDialog.openError(getShell(), "Invalid CSV", 
					"CSV file must have a header row with columns:\n" +
					"sensorIdentifier,description,profileId,firmwareTypes,minVersion,maxVersion");
				return;
			}
			
			// Process data rows
			while ((line = reader.readLine()) != null) {
				// Counted before the skip checks so that blank and comment lines still move the
				// line number forward.
				lineNumber++;
				// Trimming first means indented comment lines are also skipped and whitespace-only
				// lines count as empty.
				line = line.trim();
				
				// Skip empty lines and comments
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				
				try {
					// Parse CSV line (handle quoted values with commas)
					String[] parts = parseCsvLine(line);
					
					// Four columns are the minimum because sensor ID, description, profile ID and
					// firmware types are read by position; columns 5 and 6 are optional.
					if (parts.length < 4) {
						errors.add("Line " + lineNumber + ": Not enough columns (need at least 4)");
						skipped++;
						continue;
					}
					
					String sensorId = parts[0].trim();
					String description = parts[1].trim();
					String profileId = parts[2].trim();
					String firmwareTypesStr = parts[3].trim();
					// A missing or blank version column becomes null, e.g. the row
					// `S1,d,p1,A,1.0,` gives minVersion "1.0" and maxVersion null.
					String minVersion = parts.length > 4 && !parts[4].trim().isEmpty() ? parts[4].trim() : null;
					String maxVersion = parts.length > 5 && !parts[5].trim().isEmpty() ? parts[5].trim() : null;
					
					// Validate required fields
					if (sensorId.isEmpty() || profileId.isEmpty() || firmwareTypesStr.isEmpty()) {
						// The description may be blank, but sensor ID, profile ID and firmware
						// types may not.
						errors.add("Line " + lineNumber + ": Missing required fields (sensorIdentifier, profileId, firmwareTypes)");
						skipped++;
						continue;
					}
					
					// Check if profile exists
					if (!model.getPowerProfiles().containsKey(profileId)) {
						// A rule may only name a profile that already exists in the model, so
						// profiles have to be created before the import.
						errors.add("Line " + lineNumber + ": Profile '" + profileId + "' does not exist");
						skipped++;
						continue;
					}
					
					// Parse firmware types (comma or semicolon separated)
					List<String> firmwareTypes = new ArrayList<>();
					// Firmware types may be separated by commas or semicolons; a quoted field
					// `"A;B,C"` arrives here as `A;B,C` and yields [A, B, C], with empty pieces
					// dropped.
					for (String ft : firmwareTypesStr.split("[,;]")) {
						String trimmed = ft.trim();
						if (!trimmed.isEmpty()) {
							firmwareTypes.add(trimmed);
						}
					}
					
					if (firmwareTypes.isEmpty()) {
						errors.add("Line " + lineNumber + ": No valid firmware types found");
						skipped++;
						continue;
					}
					
					// Create profile rule
					SensorProfileRule rule = new SensorProfileRule(firmwareTypes, minVersion, maxVersion, profileId);
					// Each row produces a single rule, so several rows for the same sensor do not
					// merge; the first row is kept and the later ones are reported as duplicates.
					List<SensorProfileRule> rules = new ArrayList<>();
					rules.add(rule);
					
					// Create sensor mapping entry
					SensorMappingEntry entry = new SensorMappingEntry(description, rules);
					
					// Check for duplicates
					if (model.getSensorMapping().containsKey(sensorId)) {
						// The duplicate check covers sensors already in the model and those added
						// earlier in the same file.
						errors.add("Line " + lineNumber + ": Sensor '" + sensorId + "' already exists (skipped)");
						skipped++;
						continue;
					}
					
					// Add to model
					model.getSensorMapping().put(sensorId, entry);
					// Each error message is paired with a skipped++ and each success with an
					// imported++, so skipped always equals the number of errors.
					imported++;
					
				} catch (Exception e) {
					// Any exception from a single row is recorded with its line number and the
					// import goes on with the next row.
					errors.add("Line " + lineNumber + ": " + e.getMessage());
					skipped++;
				}
			}
			
			// Rows added before a failure stay in the model; the table is reloaded once here
			// rather than after each row.
			reader.close();
			
			// Refresh the view
			loadSensorMappingData();
			
			// Show results
			StringBuilder message = new StringBuilder();
			// %n gives the platform line separator in the summary, e.g. "Imported: 3" and
			// "Skipped: 1".
			message.append(String.format("Import complete!%n%nImported: %d%nSkipped: %d", imported, skipped));
			
			// Up to 10 errors are shown as a bulleted list; more than 10 are all listed plainly
			// after their count.
			if (!errors.isEmpty() && errors.size() <= 10) {
				message.append("\n\nErrors:\n");
				for (String error : errors) {
					message.append("  • ").append(error).append("\n");
				}
			} else if (!errors.isEmpty()) {
				message.append("\n\n").append(errors.size()).append(" errors occurred:\n\n");
				for (String error : errors) {
					message.append(error + "\n");
				}
			}
			
			MessageDialog.openInformation(getShell(), "CSV Import Complete", message.toString());
			
		} catch (Exception e) {
			MessageDialog.openError(getShell(), "Import Failed", 
				"Failed to import CSV: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the CSV format in a message dialog with a second button that copies a sample CSV to
	 * the system clipboard.
	 */
	private void showCsvFormatHelp() {
		String helpText = 
			"CSV Format for Sensor Mapping Import\n" +
			"=====================================\n\n" +
			"Required Columns:\n" +
			"  1. sensorIdentifier - Unique sensor part number (required)\n" +
			"  2. description - Human-readable description (optional)\n" +
			"  3. profileId - Must match existing power profile, e.g., profile_001 (required)\n" +
			"  4. firmwareTypes - Comma or semicolon-separated, e.g., \"SL4,SL4_1MB,L4\" (required)\n" +
			"  5. minVersion - Minimum firmware version, e.g., 1.0.0 (optional)\n" +
			"  6. maxVersion - Maximum firmware version, e.g., 2.0.0 (optional)\n\n" +
			"Example CSV:\n" +
			"-------------\n" +
			"sensorIdentifier,description,profileId,firmwareTypes,minVersion,maxVersion\n" +
			"0002376revB,Temperature Sensor B,profile_004,\"SL4,SL4_1MB\",1.0.0,2.0.0\n" +
			"0002376revC,Temperature Sensor C,profile_004,\"SL4,SL4_1MB\",1.0.0,2.0.0\n" +
			"0002376revD,Temperature Sensor D,profile_004,\"SL4,SL4_1MB\",1.0.0,\n\n" +
			"Notes:\n" +
			"  • Lines starting with # are treated as comments\n" +
			"  • Empty lines are ignored\n" +
			"  • Use quotes around firmware types if comma-separated\n" +
			"  • Leave version fields empty for no version restriction\n" +
			"  • Duplicate sensor IDs will be skipped\n" +
			"  • Profile ID must exist before import";
		
		// The button labels are indexed in order, so index 0 is Close (the default) and index 1 is
		// the copy button.
		org.eclipse.jface.dialogs.MessageDialog dialog = new org.eclipse.jface.dialogs.MessageDialog(
			getShell(),
			"CSV Import Format Help",
			null,
			helpText,
			org.eclipse.jface.dialogs.MessageDialog.INFORMATION,
			new String[] { "Close", "Copy Template to Clipboard" },
			0);
		
		int result = dialog.open();
		
		// Only the copy button returns 1; Close and other ways of dismissing the dialog skip the
		// copy.
		if (result == 1) { // Copy Template button
			String template = "sensorIdentifier,description,profileId,firmwareTypes,minVersion,maxVersion\n" +
							"0002376revB,Temperature Sensor B,profile_004,\"SL4,SL4_1MB\",1.0.0,2.0.0\n" +
							"0002376revC,Temperature Sensor C,profile_004,\"SL4,SL4_1MB\",1.0.0,2.0.0\n" +
							"0002376revD,Temperature Sensor D,profile_004,\"SL4,SL4_1MB\",1.0.0,\n";
			
			// The SWT Clipboard holds native resources, so it is disposed right after the text has
			// been set.
			org.eclipse.swt.dnd.Clipboard clipboard = new org.eclipse.swt.dnd.Clipboard(getShell().getDisplay());
			clipboard.setContents(new Object[] { template }, 
								new org.eclipse.swt.dnd.Transfer[] { org.eclipse.swt.dnd.TextTransfer.getInstance() });
			clipboard.dispose();
			
			MessageDialog.openInformation(getShell(), "Copied", 
				"CSV template copied to clipboard. Paste into Excel or text editor.");
		}
	}
	
	/**
	 * Splits a line on commas outside double quotes; the quote characters are dropped, e.g.
	 * `a,"x,y",b` gives [a, x,y, b] and `a,` gives [a, ""].
	 */
	private String[] parseCsvLine(String line) {
		List<String> result = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			
			// Every quote flips the state, so a doubled quote `""` inside a field adds nothing and
			// leaves the state unchanged.
			if (c == '"') {
				inQuotes = !inQuotes;
			} else if (c == ',' && !inQuotes) {
				result.add(current.toString());
				current = new StringBuilder();
			} else {
				current.append(c);
			}
		}
		
		// The last field is added after the loop because no comma follows it; this is also why a
		// trailing comma yields a final empty field.
		result.add(current.toString());
		return result.toArray(new String[0]);
	}

	/**
	 * Replaces the default OK and Cancel buttons with Export and Close; Close is the default
	 * button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLIENT_ID, "Export...", false);
		// Close uses CANCEL_ID, so it goes through the normal cancel handling and closes the
		// dialog with the CANCEL return code.
		createButton(parent, IDialogConstants.CANCEL_ID, "Close", true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Export uses CLIENT_ID and is handled here, so the dialog stays open after exporting;
		// every other button falls through to the superclass.
		if (buttonId == IDialogConstants.CLIENT_ID) {
			exportToFile();
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Serializes the current in-memory model, including any unsaved edits and imports, to the JSON
	 * file the user picks.
	 */
	private void exportToFile() {
		// Show file save dialog
		FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
		fileDialog.setText("Export Power Model");
		fileDialog.setFilterNames(new String[] { "JSON Files (*.json)", "All Files (*.*)" });
		fileDialog.setFilterExtensions(new String[] { "*.json", "*.*" });
		// The save dialog starts with a default file name; a cancel returns null and nothing is
		// written.
		fileDialog.setFileName("powerModel.json");
		
		String selectedFile = fileDialog.open();
		if (selectedFile != null) {
			try {
				// Write JSON to file
				com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
				// INDENT_OUTPUT makes Jackson pretty-print the JSON.
				objectMapper.enable(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT);
				// Jackson writes whatever it can serialize from PowerModel and its nested objects;
				// a failure is shown to the user and its stack trace printed.
				objectMapper.writeValue(new java.io.File(selectedFile), model);
				
				MessageDialog.openInformation(getShell(), "Export Complete", 
					"Power model exported to:\n" + selectedFile);
			} catch (Exception e) {
				MessageDialog.openError(getShell(), "Export Failed",
					"Failed to export file: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	// Helper classes to display data in tables
	private static class ProfileEntry {
		/**
		 * Pairs a profile map key with its PowerDescription, because the table needs the ID and
		 * the profile object does not carry it.
		 */
		String profileId;
		PowerDescription profile;
		
		ProfileEntry(String profileId, PowerDescription profile) {
			this.profileId = profileId;
			this.profile = profile;
		}
	}
	
	/**
	 * Snapshot of one PCBA mapping for display: the key, the description and the rule count,
	 * copied at load time.
	 */
	private static class PcbaMappingEntryDisplay {
		String pcbaIdentifier;
		String description;
		int ruleCount;
		
		PcbaMappingEntryDisplay(String pcbaIdentifier, PcbaMappingEntry entry) {
			this.pcbaIdentifier = pcbaIdentifier;
			this.description = entry.getDescription();
			// A null rule list shows as 0 rules.
			this.ruleCount = entry.getProfiles() != null ? entry.getProfiles().size() : 0;
		}
	}
	
	/**
	 * Same snapshot as the PCBA display class, but for a sensor mapping.
	 */
	private static class SensorMappingEntryDisplay {
		String sensorIdentifier;
		String description;
		int ruleCount;
		
		SensorMappingEntryDisplay(String sensorIdentifier, SensorMappingEntry entry) {
			this.sensorIdentifier = sensorIdentifier;
			this.description = entry.getDescription();
			// Counts rules in the same way, so a null rule list also shows 0.
			this.ruleCount = entry.getProfiles() != null ? entry.getProfiles().size() : 0;
		}
	}
}

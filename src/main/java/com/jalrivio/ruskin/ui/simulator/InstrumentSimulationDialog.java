/*
 * Shows a modal dialog that picks one instrument model to simulate and registers it. The outer
 * folder holds Gen4, Gen3 and Legacy items, each wrapping an inner folder of model tabs, plus a
 * systems tab; every tab also goes into one flat list. The selected tab is the first tab in that
 * list whose type matches the outer folder's chosen item and which is shown in its own folder. On
 * OK, the systems tab builds its own simulation. Otherwise the selected tab's description gets a
 * random serial and is passed to RBRManager as a simulated transport. One listener on every folder
 * copies the shown tab's message and error into the dialog header, and the error also toggles the
 * OK button.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.instruments.Description;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class InstrumentSimulationDialog extends RBRTitleAreaDialog {

    /**
     * Attached to the outer folder and to each inner folder, so switching at either level
     * refreshes the header from whichever tab is now shown.
     */
    private class UpdateMessageListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            updateDialogMessage();
        }

        private void updateDialogMessage() {
            SimulationTab tab = getSelectedTab();
            // No tab is found when no tab in the chosen generation reports itself as selected, and
            // the header is then left unchanged.
            if (Objects.isNull(tab)) {
                return;
            }
            setMessage(tab.getTitleMessage());
            // Goes through the override below, so a non-null error also disables OK.
            setErrorMessage(tab.getErrorMessage());
        }
    }

    private static final Logger LOG = Logger.getLogger(InstrumentSimulationDialog.class);
    private static final String GEN4 = "Gen4";
    private static final String GEN3 = "Gen3";
    private static final String LEGACY = "Legacy";

    private Button okButton;

    private TabFolder generationFolder;

    /**
     * Holds the tabs of every generation in creation order; getSelectedTab searches only this
     * list, so a tab missing from it can never be chosen.
     */
    private final List<SimulationTab> tabs = new ArrayList<>();
    private final UpdateMessageListener updateMessageListener = new UpdateMessageListener();

    private SystemsSimulationTab systemsTab;

    public InstrumentSimulationDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
    }

    public SimulationTab getSelectedTab() {
        // Each inner folder keeps its own selection, so several tabs may report isSelected at
        // once; the generation filter keeps only the one under the outer folder's chosen item. For
        // example, with Legacy chosen and the inner legacy folder on its 1050 item, the
        // L1_1050SimulationTab is returned.
        return Stream.of(tabs).flatMap(Collection::stream).filter(this::isGenerationSelected).filter(SimulationTab::isSelected).findFirst().orElse(null);
    }

    @Override
    public void okPressed() {
        LOG.debug("Simulate Instrument pressed. Starting to create the simulated instrument");
    	// In this branch the dialog closes before the systems tab creates its simulation, and it
    	// is closed once more after the branch.
    	if (systemsTab.isSelected()) {
            close();
            systemsTab.createSimulation();
        } else {
            SimulationTab tab = getSelectedTab();
            Description description = tab.getDescription();
            // A null description is ignored by createSimulatedInstrument, so nothing is
            // registered.
            createSimulatedInstrument(description);
        }
        close();

    }

    @Override
    public void setErrorMessage(String newErrorMessage) {
        super.setErrorMessage(newErrorMessage);
        // enable or disable the button based on the new error message.
        // may be null
        if (this.okButton != null) {
            // OK is enabled only while the error is null; before the button bar exists okButton is
            // null and only the header text changes.
            this.okButton.setEnabled(newErrorMessage == null);

        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Kept in a field so setErrorMessage can enable or disable it.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);
        getShell().setText(Messages.ConfigureSimulatedInstrumentAction_CONFIGURE_INSTRUMENT_TITLE);
        setTitle(Messages.SimulateInstrumentDialog_TITLE);
        return control;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite area = (Composite) super.createDialogArea(parent);
        Composite dialogArea = RBRComposite.getBackground(area);
        // The outer folder; the text of its selected item decides which generation
        // isGenerationSelected accepts.
        generationFolder = RBRTabFolder.get(dialogArea, updateMessageListener);
        // Builds the generation items in the order Gen4, Gen3, Legacy, then the systems tab.
        createGenerationTabs(generationFolder);

        return area;
    }

    /**
     * The three overloads do the same work and are chosen by the argument's static type: each
     * fills the tab's widgets before listing it, so every tab added through them has its TabItem
     * before it can be searched.
     */
    private void addTab(IL2SimulationTab tab, List<SimulationTab> list) {
        tab.fillTab();
        list.add(tab);
    }

    private void addTab(SimulationTab tab, List<SimulationTab> list) {
        tab.fillTab();
        list.add(tab);
    }

    private void addTab(IL1SimulationTab tab, List<SimulationTab> list) {
        tab.fillTab();
        list.add(tab);
    }

    protected void createGenerationTabs(TabFolder folder) {
        createGen4Tabs(folder);
        createGen3Tabs(folder);
        createLegacyTabs(folder);
        addSystemsTabs(folder);
    }

    private void createGen3Area(TabFolder folder) {
        addTab(new Sl3SimulationTab(this, folder), tabs);
        addTab(new L3SimulationTab(this, folder), tabs);
        addTab(new BPR3SimulationTab(this, folder), tabs);
        addTab(new Sen3SimulationTab(this, folder), tabs);
    }

    private void createGen3Tabs(TabFolder folder) {
        // The inner folder is filled first and then wrapped as an outer item whose text must equal
        // GEN3 for isGenerationSelected to match it.
        TabFolder gen3Folder = RBRTabFolder.get(folder, updateMessageListener);
        createGen3Area(gen3Folder);
        RBRTabItem.get(folder, GEN3, gen3Folder);
    }

    private void createGen4Area(TabFolder folder) {
        addTab(new Sl4SimulationTab(this, folder), tabs);
        addTab(new L4SimulationTab(this, folder), tabs);
		// The Asn tab exists only in developer runtime and receives the message listener instead
		// of the dialog.
		if (RuntimeOptions.isDeveloper()) {
            addTab(new AsnSimulationTab(folder, updateMessageListener), tabs);
        }
    }

    private void createGen4Tabs(TabFolder folder) {
        TabFolder gen4Folder = RBRTabFolder.get(folder, updateMessageListener);
        createGen4Area(gen4Folder);
        RBRTabItem.get(folder, GEN4, gen4Folder);
    }

    private Composite createLegacyArea(TabFolder folder) {
        // The legacy inner folder gets the three L2 tabs first and then the four L1 tabs.
        TabFolder legacyFolder = RBRTabFolder.get(folder, updateMessageListener);
        createLegacyL2Tabs(legacyFolder);
        createLegacyL1Tabs(legacyFolder);
        return legacyFolder;
    }

    private void createLegacyL1Tabs(TabFolder folder) {
        addTab(new L1_1060SimulationTab(this, folder), tabs);
        addTab(new L1_1050SimulationTab(this, folder), tabs);
        addTab(new L1_2050SimulationTab(this, folder), tabs);
        addTab(new L1_XRSimulationTab(this, folder), tabs);
    }

    private void createLegacyL2Tabs(TabFolder folder) {
        addTab(new SoloSimulationTab(this, folder), tabs);
        addTab(new L2SimulationTab(this, folder), tabs);
        addTab(new SensorSimulationTab(this, folder), tabs);
    }

    private void createLegacyTabs(TabFolder folder) {
        Composite legacyArea = createLegacyArea(folder);
        RBRTabItem.get(folder, LEGACY, legacyArea);
    }

    private void addSystemsTabs(TabFolder folder) {
    	// The systems tab sits directly in the outer folder and is listed without a fillTab call;
    	// the field lets okPressed take its own branch.
    	this.systemsTab = new SystemsSimulationTab(this, folder);
    	this.tabs.add(systemsTab);
    }


    private void createSimulatedInstrument(Description description) {

        if (description == null) {
            return;
        }
        // The serial is a random developer number, set on the description before it is handed to
        // the manager.
        description.setSerialID(generateSerialID());
        RBRManager.getInstance().addSimulatedTransport(description);
    }

    private String generateSerialID() {
        return MathUtils.getRandomDeveloperSerialNumber();
    }

    private boolean isGenerationSelected(SimulationTab tab) {
        // Compares by the item label, so the item texts used in the create methods and these
        // constants must stay identical.
        String generation = generationFolder.getItem(generationFolder.getSelectionIndex()).getText();

        // Gen4 accepts Gen4SimulationTab, Gen3 accepts any IL2SimulationTab, Legacy accepts the
        // three L2 classes or any IL1SimulationTab, and the systems item accepts only
        // SystemsSimulationTab.
        if ((generation.equals(GEN4) && tab instanceof Gen4SimulationTab) ||
            (generation.equals(GEN3) && tab instanceof IL2SimulationTab) ||
            (generation.equals(LEGACY) && (isLegacyL2Tab(tab) || tab instanceof IL1SimulationTab))||
            (generation.equals(SystemsSimulationTab.SYSTEMS) && tab instanceof SystemsSimulationTab)) {
            return true;
        }

        return false;
    }

    /**
     * Matches legacy L2 tabs by concrete class rather than by interface.
     */
    private boolean isLegacyL2Tab(SimulationTab tab) {
        return (tab instanceof SoloSimulationTab || tab instanceof L2SimulationTab || tab instanceof SensorSimulationTab);
    }
}

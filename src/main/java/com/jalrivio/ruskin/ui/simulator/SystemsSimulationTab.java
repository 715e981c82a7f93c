/*
 * Adds a "Systems" tab to a simulation dialog in which radio buttons choose between simulating an
 * MLM-1000 instrument and an RBRglissando winch. The constructor builds the tab, its buttons and
 * the default choice, and the shared selection field records the current choice. The selection
 * listener keeps that field and the dialog message up to date. createSimulation then reads the
 * field to either register a simulated MLM with RBRManager or start a local winch simulator and
 * announce a winch connected to it.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.winch.WinchAddedEvent;
import com.jalrivio.ruskin.data.instruments.Description;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.SimulateMLM;
import com.jalrivio.ruskin.data.winch.DotOceanWinch;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;
import com.jalrivio.ruskin.winch.sim.WinchSimulator;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SystemsSimulationTab implements SimulationTab {

    public class ModelSelectionListener extends SelectionAdapter {
        @Override
        @SuppressWarnings("nls")
        public void widgetSelected(SelectionEvent e) {
            // Stops before reading button state once the tab's widgets are disposed, since SWT
            // throws when a disposed widget is queried.
            if (tabComp.isDisposed()) {
                return;
            }
            // Radio groups also fire for the button being deselected, so the choice is derived
            // from the MLM button's state rather than from which button raised the event.
            if (mlmButton.getSelection()) {
                selection = MLM_1000;
            } else {
                selection = GLISSANDO;
            }

            dialog.setMessage(getTitleMessage());
        }

    }

    public static final String SYSTEMS = Messages.SystemsSimulationTab_Systems;
    private static final Logger LOG = Logger.getLogger(SystemsSimulationTab.class);

    private Button glissandoButton;
    private Button mlmButton;
    /**
     * Starts as MLM_1000; initialize switches it to GLISSANDO when the glissando feature is
     * enabled.
     */
    private String selection = MLM_1000;
    private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
    private final TitleAreaDialog dialog;
    private final TabFolder folder;
    private Composite tabComp;
    private TabItem tab;

    private static final String MLM_1000 = "MLM-1000";
    private static final String GLISSANDO = "RBRglissando";

    public SystemsSimulationTab(TitleAreaDialog dialog, TabFolder folder) {
        this.dialog = dialog;
        this.folder = folder;
        fillTab();
    }

    public void createSimulation() {
        // The default branch can only be reached if selection holds a value other than the two
        // constants the listener and initialize assign.
        switch (selection) {
        case GLISSANDO:
            simulateWinch();
            break;
        case MLM_1000:
            createSimulatedInstrument(SimulateMLM.simulateMLMD_MLM1000());
            break;
        default:
            // not supposed to happen
            throw new IllegalArgumentException(String.format("Unknown selection state for simulation: %s", //$NON-NLS-1$
                    selection));
        }
    }

    @Override
    public void fillTab() {
        // The composite must exist before the tab item and buttons are placed in it, and
        // initialize needs the buttons that createTabContent creates.
        tabComp = RBRComposite.get(folder);
        tab = RBRTabItem.get(folder, SYSTEMS, tabComp);
        createTabContent();
        initialize();
    }

    @Override
    public Description getDescription() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public TabItem getTabItem() {
        return tab;
    }

    @Override
    public String getTitle() {
        return Messages.SystemsSimulationTab_SimulateSystem;
    }

    @Override
    public String getTitleMessage() {
        return selection;
    }

    @Override
    public boolean isSelected() {
        // True when the folder's currently selected item is this tab's item.
        return tab.equals(folder.getItem(folder.getSelectionIndex()));
    }

    /**
     * Simulate a winch object
     * <p>
     * NOTE: The simulator object is passed to the Glissando.
     * </p>
     */
    public void simulateWinch() {
        try {
            // The simulator listens on port 2000, and the winch below connects to loopback on that
            // same port, so the two numbers must match.
            WinchSimulator simulator = new WinchSimulator(2000);
            simulator.run();
            Winch winch = new DotOceanWinch("127.0.0.1", 2000, simulator, //$NON-NLS-1$
                                        WinchPreferences.getSimulatedPingPeriodMillis());
            // Runtime failures here are only logged, so createSimulation returns normally even if
            // no winch was added.
            new EventManager().post(new WinchAddedEvent(winch));
        } catch (RuntimeException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Create the simulated MLM instrument
     */
    private boolean createSimulatedInstrument(HEMDescription mlmID) {
        // A null description registers nothing and returns false; createSimulation ignores this
        // result.
        if (mlmID == null) {
            return false;
        }

        mlmID.setSerialID(Integer.toString(SimulationUtilities.generateSerial()));
        RBRManager.getInstance().addSimulatedMLMTransport(mlmID);
        return true;
    }

    private void createTabContent() {
        Group group = RBRGroup.get(tabComp, SYSTEMS);
        mlmButton = ButtonFactory.getRadioButton(group, MLM_1000, modelSelectionListener);

        // glissandoButton stays null when the feature is off, which is why initialize checks the
        // same flag before touching it.
        if (Features.GLISSANDO_V1.isEnabled()) {
            glissandoButton = ButtonFactory.getRadioButton(group, GLISSANDO, modelSelectionListener);
        }
    }

    private void initialize() {
        if (Features.GLISSANDO_V1.isEnabled()) {
            glissandoButton.setSelection(true);
            selection = GLISSANDO;
        } else {
            mlmButton.setSelection(true);
        }
    }

}

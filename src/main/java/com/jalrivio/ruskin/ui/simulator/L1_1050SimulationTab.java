/*
 * Builds a tab titled "1050" with three model radios, two display-only channel checkboxes that
 * follow the chosen model, and two option checkboxes. getDescription maps the chosen model to its
 * description class, stores the external data and sampling LED choices, and always stores
 * streaming as disabled. fillTab must run before any other method, because it creates the TabItem
 * and the widgets and sets the default model. Changing the model radio updates the channels and,
 * while the tab is shown, the dialog message.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.data.instruments.ID_DR1050;
import com.jalrivio.ruskin.data.instruments.ID_TGR1050HT;
import com.jalrivio.ruskin.data.instruments.ID_TR1050;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Simulation tab for the 1050 series loggers.
 */
public class L1_1050SimulationTab implements IL1SimulationTab {

    /**
     * Each label appears on its radio and becomes the dialog message when that model is chosen.
     */
    enum Model {
        T("TR-1050"), D("DR-1050"), HT("TGR-1050-HT");

        private String label;

        Model(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    }

    /**
     * Reads whichever radio is now on rather than the event source, so both the deselect and
     * select events of one change end in the same state. It clears both channels, then checks
     * temperature for T or pressure for D and HT.
     */
    public class ModelSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            deselectAllChannels();
            if (TButton.getSelection()) {
                temperatureButton.setSelection(true);
                selection = Model.T;
            } else if (DButton.getSelection()) {
                pressureGeneralButton.setSelection(true);
                selection = Model.D;
            } else if (HTButton.getSelection()) {
                pressureGeneralButton.setSelection(true);
                selection = Model.HT;
            }
            setDialogMessage();
        }
    }

    /**
     * Resolved once when the class loads, from channel calibration names and the message bundle.
     */
    private static String TEMP = ChannelKeyEnum.TEMPERATURE.getCalibrationName();
    private static String PRESS_GENERIC = ChannelKeyEnum.PRESSURE.getCalibrationName();
    private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
    private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
    private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;

    private final TabFolder folder;
    private TabItem tab;

    private Composite tabComp;

    private final TitleAreaDialog dialog;

    private Button TButton;
    private Button DButton;
    private Button HTButton;

    /**
     * Disabled after creation, so only the model listener and initialize change their state.
     */
    private Button temperatureButton;
    private Button pressureGeneralButton;

    private Button samplingLEDButton;
    private Button externalDataButton;

    private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

    /**
     * Null until initialize runs; getDescription switches on it and getTitleMessage dereferences
     * it, so both need fillTab first.
     */
    private Model selection;

    /**
     * Only stores its collaborators; no widget exists until fillTab.
     */
    public L1_1050SimulationTab(TitleAreaDialog dialog, TabFolder folder) {
        this.folder = folder;
        this.dialog = dialog;
    }

    private void createTabContent() {

        // Top level layout for tab
        Composite topComposite = new Composite(tabComp, SWT.NONE);
        GridLayout topGL = new GridLayout();
        topGL.numColumns = 2;
        topGL.makeColumnsEqualWidth = false;
        GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        topComposite.setLayout(topGL);
        topComposite.setLayoutData(topCompGD);

        // Model type group and selection buttons
        Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
        GridLayout loggerTypeGroupGL = new GridLayout();
        loggerTypeGroupGL.numColumns = 1;
        loggerTypeGroupGL.makeColumnsEqualWidth = false;
        GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        loggerTypeGroup.setLayout(loggerTypeGroupGL);
        loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
        loggerTypeGroup.setText("Model");

        TButton = new Button(loggerTypeGroup, SWT.RADIO);
        TButton.setEnabled(true);
        TButton.addSelectionListener(modelSelectionListener);
        TButton.setText(Model.T.getLabel());

        DButton = new Button(loggerTypeGroup, SWT.RADIO);
        DButton.setEnabled(true);
        DButton.addSelectionListener(modelSelectionListener);
        DButton.setText(Model.D.getLabel());

        HTButton = new Button(loggerTypeGroup, SWT.RADIO);
        HTButton.setEnabled(true);
        HTButton.addSelectionListener(modelSelectionListener);
        HTButton.setText(Model.HT.getLabel());

        // Channels group and selection options
        Group loggerChannelsGroup = new Group(topComposite, SWT.NONE);
        GridLayout loggerChannelsGroupGL = new GridLayout();
        loggerChannelsGroupGL.numColumns = 1;
        loggerChannelsGroupGL.makeColumnsEqualWidth = false;
        GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
        loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
        loggerChannelsGroup.setText("Channels");

        // Channel check boxes are display only; they follow the selected model
        temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        temperatureButton.setText(TEMP);
        temperatureButton.setEnabled(false);

        pressureGeneralButton = new Button(loggerChannelsGroup, SWT.CHECK);
        pressureGeneralButton.setText(PRESS_GENERIC);
        pressureGeneralButton.setEnabled(false);

        // Options group
        Group groupOptions = new Group(topComposite, SWT.NONE);
        GridLayout selectionGrid = new GridLayout();
        selectionGrid.numColumns = 1;
        groupOptions.setLayout(selectionGrid);
        groupOptions.setText(OPTIONS);
        // Spans both columns of the top grid, so the options sit on their own row under the model
        // and channel groups.
        GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        groupOptions.setLayoutData(gridDataOptions);

        externalDataButton = new Button(groupOptions, SWT.CHECK);
        externalDataButton.setSelection(false);
        externalDataButton.setText(EXTERNAL_DATA);

        samplingLEDButton = new Button(groupOptions, SWT.CHECK);
        samplingLEDButton.setSelection(false);
        samplingLEDButton.setText(SAMPLING_LED);

        groupOptions.pack();

        // Must come after every button exists, since it sets selection on them.
        initialize();
    }

    /**
     * Deselect all possibly checked channels
     */
    public void deselectAllChannels() {
        temperatureButton.setSelection(false);
        pressureGeneralButton.setSelection(false);
    }

    @Override
    public void fillTab() {
        // Creates the content composite and a "1050" item in the given folder, which isSelected
        // later compares against.
        tabComp = RBRComposite.get(folder);
        tab = RBRTabItem.get(folder, "1050", tabComp);
        createTabContent();
    }

    @Override
    public LoggerDescription getDescription() {
        LoggerDescription description = null;
        // All three Model constants have a case, so the default is reached only by a constant
        // without one.
        switch (selection) {
            case T:
                description = new ID_TR1050(false);
                break;
            case D:
                description = new ID_DR1050(false);
                break;
            case HT:
                description = new ID_TGR1050HT(false);
                break;
            default:
                description = new CreateGenericInstrument();
                break;
        }
        // handle external data
        description.store(LoggerDescriptionKey.HASSTREAMING, Boolean.valueOf(externalDataButton.getSelection()));

        // handle sampling led
        description.store(LoggerDescriptionKey.ISSAMPLINGLEDENABLED, Boolean.valueOf(samplingLEDButton.getSelection()));

        description.store(LoggerDescriptionKey.ISSTREAMINGENABLED, Boolean.valueOf(false));

        return description;
    }

    @Override
    public TabItem getTabItem() {
        return tab;
    }

    @Override
    public String getTitleMessage() {
        // For example, with the DR radio chosen this returns "DR-1050".
        return selection.getLabel();
    }

    private void initialize() {

        // default to TR
        selection = Model.T;
        temperatureButton.setSelection(true);
        TButton.setSelection(true);

    }

    @Override
    public boolean isSelected() {
        // Compares this tab's item with the item its own folder currently shows, independent of
        // which generation the outer folder shows.
        return tab.equals(folder.getItem(folder.getSelectionIndex()));
    }

    private void setDialogMessage() {
        // Leaves the header alone when another tab is showing, so a model change here cannot
        // overwrite that tab's message.
        if (!isSelected()) {
            return; // not showing?  Don't change things
        }
        dialog.setMessage(getTitleMessage());
    }
}

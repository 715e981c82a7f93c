/*
 * Builds the Solo tab of a simulated-instrument dialog and turns the user's choices into an
 * L2Description. fillTab creates the widgets and then initialize selects the temperature model.
 * After that, three selection listeners keep several things in step with the model radios and, in
 * developer mode, the generation combo: the shared fields selection and generationLabel, the
 * read-only channel checkboxes, and the mutually exclusive fast, tide and wave options. Each
 * change ends in setDialogMessage, which updates the dialog's message only while this tab is the
 * folder's selected item. getDescription reads the same state to pick a description class and
 * channel keys, then applies at most one sampling option.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.L2D_Duet;
import com.jalrivio.ruskin.simulator.description.L2D_SoloD;
import com.jalrivio.ruskin.simulator.description.L2D_SoloDO;
import com.jalrivio.ruskin.simulator.description.L2D_SoloPAR;
import com.jalrivio.ruskin.simulator.description.L2D_SoloT;
import com.jalrivio.ruskin.simulator.description.L2D_SoloTide;
import com.jalrivio.ruskin.simulator.description.L2D_SoloTu;
import com.jalrivio.ruskin.simulator.description.L2D_SoloWave;
import com.jalrivio.ruskin.simulator.description.Solo2Description;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Widget fields stay null until fillTab runs. The developer widgets (generation combo, 4x memory,
 * magic scheme, old channels) stay null unless RuntimeOptions.isDeveloper() was true when the
 * content was built, which is why code outside GenerationSelectionListener checks
 * generationButton, magicSchemeButton or oldChannels for null before using them.
 */
public class SoloSimulationTab implements IL2SimulationTab
{
    private static String TEMP               = "Temperature";
    private static String PRESS_GENERIC      = "Pressure";
    private static String DISOLVEDO2_OXYGUARD = "Dissolved O\u2082 - Oxyguard";
    private static String TURBIDITY = "Turbidity";
    private static String PAR_LICOR = "PAR - Licor";
    private static String OPTIONS            = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
    /**
     * These three strings start with a bar because each serves twice: as the text of its checkbox,
     * and as the suffix getFeature appends to the title message, so a D model with tide checked
     * reads "RBRsolo D|tide".
     */
    private static String TIDE               = "|tide";
    private static String WAVE               = "|wave";
    private static String FAST               = "|fast";
    private static String MEMORY4X_ToolTip   = Messages.ConfigureSimulatedInstrumentAction_MEMORY4XToolTip;
    private final TabFolder                    folder;
    private TabItem                            tab;
    private Composite                          tabComp;
    private final TitleAreaDialog              dialog;
    private Button                             TButton;
    private Button                             DOButton;
    private Button                             DButton;
    private Button                             duetTDButton;
    private Button                             soloTUButton;
    private Button                             soloPARButton;
    private Button                             temperatureButton;
    private Button                             pressureGeneralButton;
    private Button                             dissolvedO2OxyguardButton;
    private Button turbidityButton;
    private Button parButton;
    /**
     * Generation text shown first in the title message and compared with "Late 2014" in
     * getDescription; initialize and every listener reassign it, and when the combo exists the
     * model listener overwrites it with the combo's text.
     */
    private String                             generationLabel;
    private Button                             tideButton;
    private Button                             waveButton;
    private Button                             fastButton;
    private Combo                              generationButton;
    private Button				               memory4x;
    private Button                             magicSchemeButton;
    private Button oldChannels;
    private final ModelSelectionListener       modelSelectionListener         = new ModelSelectionListener();
    private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();
    private final GenerationSelectionListener  generationSelectionListener    = new GenerationSelectionListener();
    /**
     * Currently chosen model; null until initialize runs, so getDescription and getTitleMessage
     * need fillTab to have been called first, or the switch and getLabel calls would fail on null.
     */
    private Model                              selection;

    public SoloSimulationTab(final TitleAreaDialog dialog, final TabFolder folder)
    {
        this.folder = folder;
        this.dialog = dialog;
    }

    /**
     * Adds the developer-only row; it runs only from createTabContent when the developer runtime
     * option is set, and it creates the widgets that the rest of the class treats as possibly
     * null.
     */
    private void createDeveloperOptions(Composite parent)
    {
        Group optionsGroup = new Group(parent, SWT.NONE);
        GridLayout optionsGroupGL = new GridLayout();
        optionsGroupGL.numColumns = 2;
        optionsGroupGL.marginLeft = 0;
        optionsGroupGL.marginHeight = 0;
        optionsGroupGL.makeColumnsEqualWidth = false;
        // Spanning both columns of the two-column parent puts this group on its own row below the
        // Model and Channels groups.
        GridData optionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false,
                false, 2, 1);
        optionsGroup.setLayout(optionsGroupGL);
        optionsGroup.setLayoutData(optionsGroupGD);
        optionsGroup.setText("DEVELOPER");
        
        Label generationLabe = new Label(optionsGroup, SWT.NONE);
        generationLabe.setText("Generation");
        
        // Read-only combo whose items are replaced on each model change; picking an entry runs
        // GenerationSelectionListener, which also adjusts the sampling options.
        generationButton = new Combo(optionsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        generationButton.addSelectionListener(generationSelectionListener);
        
        memory4x = new Button(optionsGroup, SWT.CHECK);
        memory4x.setText("4x memory");
        memory4x.setSelection(false);
        memory4x.setToolTipText(MEMORY4X_ToolTip);
        
        magicSchemeButton = new Button(optionsGroup, SWT.CHECK);
        magicSchemeButton.setText("Magic scheme");

        oldChannels = new Button(optionsGroup, SWT.CHECK);
        oldChannels.setText("Old channels");
    }

    /**
     * Lays out the Model radios and Channels checkboxes side by side in a two-column composite,
     * with the Options row and the optional developer row under them; it must run before
     * initialize, which sets selections on these widgets.
     */
    private void createTabContent()
    {
        Composite topComposite = new Composite(tabComp, SWT.NONE);
        GridLayout topGL = new GridLayout();
        topGL.numColumns = 2;
        topGL.makeColumnsEqualWidth = false;
        GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        topComposite.setLayout(topGL);
        topComposite.setLayoutData(topCompGD);

        //Logger type
        Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
        GridLayout loggerTypeGroupGL = new GridLayout();
        loggerTypeGroupGL.numColumns = 1;
        loggerTypeGroupGL.makeColumnsEqualWidth = false;
        GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        loggerTypeGroup.setLayout(loggerTypeGroupGL);
        loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
        loggerTypeGroup.setText("Model");

        // All six radios share one Group, so SWT lets only one be selected at a time, and all
        // share modelSelectionListener, which works out the model by polling every radio.
        TButton = new Button(loggerTypeGroup, SWT.RADIO);
        TButton.setEnabled(true);
        TButton.addSelectionListener(modelSelectionListener);
        TButton.setText(Model.T.getLabel());
        
        DButton = new Button(loggerTypeGroup, SWT.RADIO);
        DButton.setEnabled(true);
        DButton.addSelectionListener(modelSelectionListener);
        DButton.setText(Model.D.getLabel());

        DOButton = new Button(loggerTypeGroup, SWT.RADIO);
        DOButton.setEnabled(true);
        DOButton.addSelectionListener(modelSelectionListener);
        DOButton.setText(Model.DO.getLabel());

        duetTDButton = new Button(loggerTypeGroup, SWT.RADIO);
        duetTDButton.setEnabled(true);
        duetTDButton.addSelectionListener(modelSelectionListener);
        duetTDButton.setText(Model.DUET_TD.getLabel());
        
        soloTUButton = new Button(loggerTypeGroup, SWT.RADIO);
        soloTUButton.setEnabled(true);
        soloTUButton.addSelectionListener(modelSelectionListener);
        soloTUButton.setText(Model.SOLO_TU.getLabel());
        
        soloPARButton = new Button(loggerTypeGroup, SWT.RADIO);
        soloPARButton.setEnabled(true);
        soloPARButton.addSelectionListener(modelSelectionListener);
        soloPARButton.setText(Model.SOLO_PAR.getLabel());
        
        // Channels

        Group loggerChannelsGroup = new Group(topComposite, SWT.NONE);
        GridLayout loggerChannelsGroupGL = new GridLayout();
        loggerChannelsGroupGL.numColumns = 1;
        loggerChannelsGroupGL.makeColumnsEqualWidth = false;
        GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL,
                false, false);
        loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
        loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
        loggerChannelsGroup.setText("Channels");

        // Channel checkboxes are disabled because they only display the channels of the chosen
        // model: the model listener checks them, and getDescription never reads them.
        temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        temperatureButton.setText(TEMP);
        temperatureButton.setEnabled(false);

        pressureGeneralButton = new Button(loggerChannelsGroup, SWT.CHECK);
        pressureGeneralButton.setText(PRESS_GENERIC);
        pressureGeneralButton.setEnabled(false);
        
        dissolvedO2OxyguardButton = new Button(loggerChannelsGroup, SWT.CHECK);
        dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
        dissolvedO2OxyguardButton.setEnabled(false);
        
        turbidityButton = new Button(loggerChannelsGroup, SWT.CHECK);
        turbidityButton.setText(TURBIDITY);
        turbidityButton.setEnabled(false);
        
        parButton = new Button(loggerChannelsGroup, SWT.CHECK);
        parButton.setText(PAR_LICOR);
        parButton.setEnabled(false);
        
        // Options
        Group optionsGroup = new Group(topComposite, SWT.NONE);
        GridLayout optionsGroupGL = new GridLayout();
        optionsGroupGL.numColumns = 2;
        optionsGroupGL.marginLeft = 0;
        optionsGroupGL.marginHeight = 0;
        optionsGroupGL.makeColumnsEqualWidth = false;
        GridData optionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false,
                false, 2, 1);
        optionsGroup.setLayout(optionsGroupGL);
        optionsGroup.setLayoutData(optionsGroupGD);
        optionsGroup.setText(OPTIONS);

        // The nested four-column composite keeps fast, tide and wave on a single row inside the
        // Options group.
        Composite samplingOptions = new Composite(optionsGroup, SWT.NONE);

        GridLayout selectionGrid = new GridLayout();
        selectionGrid.numColumns = 4;
        samplingOptions.setLayout(selectionGrid);
        GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false,
                false, 2, 1);
        samplingOptions.setLayoutData(gridDataOptions);

        fastButton = new Button(samplingOptions, SWT.CHECK);
        fastButton.setText(FAST);
        fastButton.setSelection(false);
        fastButton.addSelectionListener(samplingOptionSelectionListener);

        tideButton = new Button(samplingOptions, SWT.CHECK);
        tideButton.setText(TIDE);
        tideButton.setSelection(false);
        tideButton.addSelectionListener(samplingOptionSelectionListener);

        waveButton = new Button(samplingOptions, SWT.CHECK);
        waveButton.setText(WAVE);
        waveButton.setSelection(false);
        waveButton.addSelectionListener(samplingOptionSelectionListener);
        
        // The flag is read once here, so the developer widgets either exist for the whole life of
        // the tab or not at all.
        if (RuntimeOptions.isDeveloper()) {
        	createDeveloperOptions(topComposite);
        }
    }

    /**
     * Clears every channel checkbox so the model listener can then check only the channels of the
     * newly chosen model.
     */
    public void deselectAllChannels()
    {
        temperatureButton.setSelection(false);
        pressureGeneralButton.setSelection(false);
        dissolvedO2OxyguardButton.setSelection(false);
        turbidityButton.setSelection(false);
        parButton.setSelection(false);
    }

    /**
     * Unchecks an option before disabling it, because getDescription and getFeature read
     * getSelection whether or not the box is enabled, and a disabled but checked option would
     * otherwise still change the description and title.
     */
    private void enableSamplingOptions(boolean enableTide, boolean enableWave, boolean enableFast, boolean enableRealtime) {
        if (!enableTide) {
            tideButton.setSelection(false);
        }
        tideButton.setEnabled(enableTide);

        if (!enableWave) {
            waveButton.setSelection(false);
        }
        waveButton.setEnabled(enableWave);

        if (!enableFast) {
            fastButton.setSelection(false);
        }
        fastButton.setEnabled(enableFast);
    }

    @Override
    public void fillTab()
    {
        tabComp = RBRComposite.get(folder);
        tab = RBRTabItem.get(folder,Messages.ConfigureSimulatedInstrumentAction_SOLO, tabComp);
        createTabContent();
        initialize();
    }

    @Override
    public L2Description getDescription() 
    {
        List<List<L2ChannelKeyEnum>> modules = new ArrayList<>();
        Solo2Description description = null;
        switch (selection)
        {
            case T:
                modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.TEMPERATURE_SOLO)));
                // With fast checked, T becomes an L2D_Duet that gets setupFastOption below;
                // without it, L2D_SoloT is returned at once and the option block is skipped.
                if (fastButton.getSelection())
                {
                    description = new L2D_Duet(modules);
                } else {
                    return new L2D_SoloT(modules);
                }
                break;
            case D:
                // The "Late 2014" generation goes through L2D_Duet. The pressure key depends on
                // the developer Old channels box, and when that box does not exist the corrected
                // key is used.
                if (generationLabel.equals("Late 2014"))
                {
                    if (oldChannels != null && oldChannels.getSelection()) {
                        modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_SOLO2_D)));
                        description = new L2D_Duet(modules);
                    } else {
                        modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_CORRECTED2_SOLO)));
                        description = new L2D_Duet(modules);
                    }                     
                }
                else 
                {
                    // Every other generation returns its own description type, tide taking
                    // precedence over wave; fast is not looked at on this path.
                    if (tideButton.getSelection())
                    {
                        modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_SOLO_TIDE)));
                        return new L2D_SoloTide(modules);
                    }
                    else if (waveButton.getSelection())
                    {
                        modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_SOLO_WAVE)));
                        return new L2D_SoloWave(modules);
                    }
                    modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_SOLO)));
                    return new L2D_SoloD(modules);
                }
                break;
            case DO:
                if (generationLabel.equals("Late 2014"))
                {
                    modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.DISSOLVED_O2_SOLO2)));
                    description = new L2D_Duet(modules);
                }
                else
                {
                    modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.DISSOLVED_O2_SOLO)));
                    return new L2D_SoloDO(modules);
                }
                break;
            case DUET_TD:
                // DUET_TD always becomes one module with a temperature and a pressure key; the old
                // or newer pair depends on the developer Old channels box.
                if (oldChannels != null && oldChannels.getSelection()) {
                    modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.TEMPERATURE_SOLO2_TD, L2ChannelKeyEnum.PRESSURE_SOLO2_TD)));
                    description = new L2D_Duet(modules);
                } else {
                    modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260, L2ChannelKeyEnum.PRESSURE_CORRECTED2_DUET)));
                    description = new L2D_Duet(modules);
                }
                break;
            case SOLO_TU:
                modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.TURBIDITY_SOLO2_SEAPOINT)));
                description = new L2D_SoloTu(modules);
                break;
            case SOLO_PAR:
                modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.PAR_LICOR_SOLO2)));
                description = new L2D_SoloPAR(modules);
                break;
            default:
                modules.add(new ArrayList<>(Arrays.asList(L2ChannelKeyEnum.TEMPERATURE_SOLO)));
                description = new L2D_Duet(modules);
                break;           
        }

        // Only one option is applied, in the order fast, tide, wave. For example, DUET_TD with
        // wave checked yields an L2D_Duet on which only setupWaveOption is called.
        if (fastButton.getSelection())
        {
            description.setupFastOption();
        }
        else if (tideButton.getSelection())
        {
            description.setupTideOption();
        }
        else if (waveButton.getSelection())
        {
            description.setupWaveOption();
        }
        return description;
    }

    /**
     * Uses the same fast, tide, wave precedence as getDescription, so the title suffix names the
     * option the description applies; it returns an empty string when none is checked.
     */
    private String getFeature()
    {
        if (fastButton.getSelection())
        {
            return FAST;
        }
        else if (tideButton.getSelection())
        {
            return TIDE;
        }
        else if (waveButton.getSelection())
        {
            return WAVE;
        }
        return "";
    }

    @Override
    public TabItem getTabItem()
    {
        return tab;
    }

    @Override
    public String getTitleMessage()
    {
        // Joins generation, a spaced dash, the model label and the option suffix, e.g. the SOLO_2
        // vintage text, then "  -  RBRsolo T|fast".
        return generationLabel + "  -  " + selection.getLabel() + getFeature();
    }

    private void initialize()
    {
        // Sets the starting state to match a T radio click: temperature channel checked, T model,
        // and the SOLO_T vintage as generation even when no combo exists.
        selection = Model.T;
        temperatureButton.setSelection(true);
        temperatureButton.setFocus();
        TButton.setSelection(true);
        generationLabel = FirmwareType.SOLO_T.getVintage(null);
        if (generationButton != null) {
        	generationButton.setItems(new String[] { FirmwareType.SOLO_T.getVintage(null) });
        	generationButton.select(0);
        	// With one item the combo is disabled, so the user sees the generation but cannot
        	// change it.
        	generationButton.setEnabled(generationButton.getItemCount() > 1);
        	magicSchemeButton.setEnabled(false);
        	magicSchemeButton.setSelection(false);
        }
        // T starts with only fast available; tide and wave are unchecked and disabled.
        enableSamplingOptions(false, false, true, true);
    }

    @Override
    public boolean isSelected()
    {
        // Compares this tab's item with the folder's currently selected item, so only the visible
        // tab updates the shared dialog message.
        return tab.equals(folder.getItem(this.folder.getSelectionIndex()));
    }

    private void setDialogMessage()
    {
        // Several tabs share one dialog, so a hidden tab must not overwrite the message of the
        // visible one.
        if (isSelected())
        {
            dialog.setMessage(getTitleMessage());
        }
    }

    /**
     * Runs on both check and uncheck; clearing the other two boxes each time keeps at most one of
     * fast, tide and wave checked.
     */
    public class SamplingOptionSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            if (e.widget.equals(fastButton))
            {
                tideButton.setSelection(false);
                waveButton.setSelection(false);
                // Only for T does fast change the generation: checked, it switches to the SOLO_2
                // vintage and enables magic scheme; unchecked, it goes back to the SOLO_T vintage
                // and clears magic scheme. This matches getDescription, which picks L2D_Duet or
                // L2D_SoloT from the same box. The combo items are not changed here.
                switch (selection)
                {
                    case T:
                        if (fastButton.getSelection()) {
                            generationLabel = FirmwareType.SOLO_2.getVintage(null);
                            if (magicSchemeButton != null) {
                            	magicSchemeButton.setEnabled(true);
                            }
                        } else {
                        	if (magicSchemeButton != null) {
	                        	magicSchemeButton.setEnabled(false);
	                        	magicSchemeButton.setSelection(false);
                        	}
                            generationLabel = FirmwareType.SOLO_T.getVintage(null);
                        }
                    default:
                        break;
                }

            }
            else if (e.widget.equals(tideButton))
            {
                waveButton.setSelection(false);
                fastButton.setSelection(false);
            }
            else if (e.widget.equals(waveButton))
            {
                tideButton.setSelection(false);
                fastButton.setSelection(false);
            }
            setDialogMessage();
        }
    }

    /**
     * SWT fires a selection event both for the radio losing selection and for the one gaining it.
     * Because the handler polls every radio rather than reading e.widget, both events produce the
     * same final state.
     */
    public class ModelSelectionListener extends SelectionAdapter 
    {
        @Override
        public void widgetSelected(final SelectionEvent e)
        {
            // Skips all widget updates once the tab's composite is disposed.
            if (tabComp.isDisposed())
            {
                return;
            }
            // Clearing first means only the channels of the model found below stay checked.
            deselectAllChannels();
            
            if (TButton.getSelection())
            {
                temperatureButton.setSelection(true);
                selection = Model.T;
                if (generationButton != null) {
	                generationButton.setItems(new String[] { FirmwareType.SOLO_T.getVintage(null) });
	                magicSchemeButton.setEnabled(false);
                	magicSchemeButton.setSelection(false);
                }
                generationLabel = FirmwareType.SOLO_T.getVintage(null);
                // Each branch enables the options its model supports: T, DO and PAR allow only
                // fast, D and DUET_TD allow all three, TU allows none. Options that stay enabled
                // keep whatever checked state they had.
                enableSamplingOptions(false, false, true, true);
            } 
            else if (DButton.getSelection())
            {
                pressureGeneralButton.setSelection(true);
                selection = Model.D;
                if (generationButton != null) {
	                generationButton.setItems(new String[] { FirmwareType.SOLO_2.getVintage(null),
	                                                         FirmwareType.SOLO_D.getVintage(null) });
                	magicSchemeButton.setEnabled(true);
                	magicSchemeButton.setSelection(false);
                }
                generationLabel = FirmwareType.SOLO_2.getVintage(null);
                enableSamplingOptions(true, true, true, true);
            }
            else if (DOButton.getSelection())
            {
                dissolvedO2OxyguardButton.setSelection(true);
                selection = Model.DO;
                if (generationButton != null) {
	                generationButton.setItems(new String[] { FirmwareType.SOLO_2.getVintage(null),
	                                                         FirmwareType.SOLO_DO.getVintage(null) });
                    magicSchemeButton.setEnabled(true);
                	magicSchemeButton.setSelection(false);
                }
                generationLabel = FirmwareType.SOLO_2.getVintage(null);
                enableSamplingOptions(false, false, true, true);
            } 
            else if (duetTDButton.getSelection())
            {
                temperatureButton.setSelection(true);
                pressureGeneralButton.setSelection(true);
                selection = Model.DUET_TD;
                if (generationButton != null) {
	                generationButton.setItems(new String[] { FirmwareType.SOLO_2.getVintage(null) });
                	magicSchemeButton.setEnabled(true);
                	magicSchemeButton.setSelection(false);
                }
                generationLabel = FirmwareType.SOLO_2.getVintage(null);
                enableSamplingOptions(true, true, true, true);
            }
            else if (soloTUButton.getSelection())
            {
                turbidityButton.setSelection(true);
                selection = Model.SOLO_TU;
                if (generationButton != null) {
	                generationButton.setItems(new String[] { FirmwareType.SOLO_2.getVintage(null) });
                	magicSchemeButton.setEnabled(true);
                	magicSchemeButton.setSelection(false);
                }
                generationLabel = FirmwareType.SOLO_2.getVintage(null);
                // TU disables all three options, so getDescription builds a plain L2D_SoloTu with
                // no option setup.
                enableSamplingOptions(false, false, false, false);
            }
            else if (soloPARButton.getSelection())
            {
                parButton.setSelection(true);
                selection = Model.SOLO_PAR;
                if (generationButton != null) {
	                generationButton.setItems(new String[] { FirmwareType.SOLO_2.getVintage(null) });
                	magicSchemeButton.setEnabled(true);
                	magicSchemeButton.setSelection(false);
                }
                generationLabel = FirmwareType.SOLO_2.getVintage(null);
                enableSamplingOptions(false, false, true, false);
            } 
            // Shared tail: the combo is enabled only when the model offers more than one
            // generation (D and DO). Its first entry is selected and its text becomes the
            // generation label, so the label always matches what the combo shows.
            if (generationButton != null) {
	            generationButton.setEnabled(generationButton.getItemCount() > 1);
	            generationButton.select(0);
	            generationLabel = generationButton.getText();
            }
            setDialogMessage();
        }
    }

    /**
     * Models offered by the radios; each label is both radio text and the middle part of the title
     * message.
     */
    enum Model
    {
        T("RBRsolo T"),
        D("RBRsolo D"), 
        DO("RBRsolo DO"),
        DUET_TD("RBRduet T.D"),
        SOLO_TU("RBRsolo Tu"),
        SOLO_PAR("RBRsolo PAR");
                
        private String label;

        private Model(String label)
        {
            this.label = label;
        }

        String getLabel()
        {
            return label;
        }
    }

    /**
     * Registered only on the developer combo, so generationButton and magicSchemeButton always
     * exist when it runs; it re-derives the sampling options for the chosen generation.
     */
    public class GenerationSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            if (duetTDButton.getSelection())
            {
                // For DUET_TD, all three options are re-enabled only if fast is currently
                // disabled; otherwise control reaches the shared tail at the end.
                if (!fastButton.isEnabled())
                {
                    enableSamplingOptions(true, true, true, true);
                    generationLabel = generationButton.getText();
                    setDialogMessage();
                    return;
                } 
            }  
            else if (DButton.getSelection())
            {
                // For D, "Late 2014" enables fast and magic scheme, matching the L2D_Duet path in
                // getDescription. Any other generation disables fast, since that getDescription
                // path returns SoloD, SoloTide or SoloWave without looking at fast.
                if (generationButton.getText().equals("Late 2014"))
                {
                    enableSamplingOptions(true, true, true, true);
                    generationLabel = generationButton.getText();
                    magicSchemeButton.setEnabled(true);
                    magicSchemeButton.setSelection(false);
                    setDialogMessage();
                    return;
                }
                else 
                {
                    enableSamplingOptions(true, true, false, false);
                    generationLabel = generationButton.getText();
                    magicSchemeButton.setEnabled(false);
                    magicSchemeButton.setSelection(false);
                    setDialogMessage();
                    return;
                }
            }
            // Any other model enables fast, disables and unchecks tide and wave, takes the combo
            // text as generation and refreshes the message.
            enableSamplingOptions(false, false, true, true);
            generationLabel = generationButton.getText();
            setDialogMessage();
        }
    }
}

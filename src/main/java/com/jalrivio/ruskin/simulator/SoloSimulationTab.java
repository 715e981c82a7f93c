/*
 * Builds the Solo tab of the simulated-instrument dialog and turns the user's choices into an
 * L2Description for the simulator. fillTab creates the widgets and then calls initialize, which
 * selects the T model, so every other method assumes fillTab has already run. Three listeners keep
 * the shared state consistent: selection, generationLabel, the channel checkboxes and which
 * sampling options are enabled. getDescription and getTitleMessage then read that state to build
 * the instrument description and the dialog message. Developer-only widgets are created only when
 * RuntimeOptions.isDeveloper() is true at build time; otherwise those fields stay null and the
 * code checks for that.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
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
 * One tab per instance. The radio buttons pick a Model, and getDescription maps that model plus
 * the generation and sampling options to a concrete description class.
 */
public class SoloSimulationTab implements IL2SimulationTab {

  /**
   * Localized texts for the tab title, the channel checkboxes, the Options group and the sampling
   * options, read once when the class loads. FAST, TIDE and WAVE are also appended to the title
   * message by getFeature.
   */
  private static String                  SOLO                    = Messages.ConfigureSimulatedInstrumentAction_SOLO;
  private static String                  TEMP                    = Messages.ConfigureSimulatedInstrumentAction_TEMP;
  private static String                  PRESS_GENERIC           = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
  private static String                  DISOLVEDO2_OXYGUARD     = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
  private static String                  TURBIDITY               = Messages.ConfigureSimulatedInstrumentAction_TURBIDITY;
  private static String                  PAR_LICOR               = Messages.ConfigureSimulatedInstrumentAction_PAR_LICOR;
  private static String                  OPTIONS                 = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
  private static String                  TIDE                    = Messages.ConfigureSimulatedInstrumentAction_TIDE;
  private static String                  WAVE                    = Messages.ConfigureSimulatedInstrumentAction_WAVE;
  private static String                  FAST                    = Messages.ConfigureSimulatedInstrumentAction_FAST;
  private static String                  MEMORY4X_ToolTip        = Messages.ConfigureSimulatedInstrumentAction_MEMORY4XToolTip;

  /**
   * folder and style are kept for fillTab, which creates the TabItem and its composite. dialog
   * receives the message from setDialogMessage.
   */
  private final TabFolder                folder;
  private final int                      style;
  private TabItem                        tab;
  private Composite                      tabComp;
  private final TitleAreaDialog          dialog;

  /**
   * Model radio buttons. ModelSelectionListener reads which one is selected to decide the new
   * state.
   */
  private Button                         TButton;
  private Button                         DOButton;
  private Button                         DButton;
  private Button                         duetTDButton;
  private Button                         soloTUButton;
  private Button                         soloPARButton;

  /**
   * Channel checkboxes are created disabled. They only show which channels the chosen model
   * records, and ModelSelectionListener sets their checked state.
   */
  private Button                         temperatureButton;
  private Button                         pressureGeneralButton;
  private Button                         dissolvedO2OxyguardButton;
  private Button                         turbidityButton;
  private Button                         parButton;
  
  /**
   * Generation string used in the title and compared with "Late 2014" in getDescription.
   * initialize, the three listeners and the combo text all overwrite it.
   */
  private String                         generationLabel;
  private Button                         tideButton;
  private Button                         waveButton;
  private Button                         fastButton;
  /**
   * Developer-only widgets: these four stay null unless createDeveloperOptions ran.
   */
  private Combo                          generationButton;
  private Button                         memory4x;
  private Button                         magicSchemeButton;
  private Button                         oldChannels;
  /**
   * One shared instance of each listener is attached to every widget of its kind, so the handlers
   * work out the source from widget state or e.widget.
   */
  private final ModelSelectionListener   modelSelectionListener          = new ModelSelectionListener();
  private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();
  private final GenerationSelectionListener generationSelectionListener  = new GenerationSelectionListener();
  /**
   * Current model, read by getDescription and getTitleMessage. It is set to T in initialize and
   * changed only by ModelSelectionListener.
   */
  private Model            selection;

  /**
   * Only stores its arguments. No widget exists until fillTab is called.
   */
  public SoloSimulationTab(TitleAreaDialog dialog, TabFolder folder, int style) {
    this.folder = folder;
    this.style = style;
    this.dialog = dialog;
  }
  
  /**
   * Adds the DEVELOPER group, spanning both columns of parent, with the generation combo and three
   * checkboxes. Only GenerationSelectionListener is attached here; the checkboxes are read
   * elsewhere.
   */
  private void createDeveloperOptions(Composite parent){

    Group optionsGroup = new Group(parent, SWT.NONE);
    GridLayout optionsGroupGL = new GridLayout();
    optionsGroupGL.numColumns = 2;
    optionsGroupGL.marginLeft = 0;
    optionsGroupGL.marginHeight = 0;
    optionsGroupGL.makeColumnsEqualWidth = false;
    GridData optionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
    optionsGroup.setLayout(optionsGroupGL);
    optionsGroup.setLayoutData(optionsGroupGD);
    optionsGroup.setText("DEVELOPER");

    // This local Label has the same name as the generationLabel field and hides it inside this
    // method, so the field is not touched here.
    Label generationLabel = new Label(optionsGroup, SWT.NONE);
    generationLabel.setText("Generation");
    // Read-only combo, so its text is always one of the items set by initialize or
    // ModelSelectionListener.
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
   * Lays out the model radios and the channel checkboxes side by side in a two-column grid. The
   * Options group spans both columns below them, and the developer group follows when enabled.
   */
  private void createTabContent() {
    Composite topComposite = new Composite(tabComp, SWT.NONE);
    GridLayout topGL = new GridLayout();
    topGL.numColumns = 2;
    topGL.makeColumnsEqualWidth = false;
    GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
    topComposite.setLayout(topGL);
    topComposite.setLayoutData(topCompGD);

    // creates the group for the Logger types
    Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
    GridLayout loggerTypeGroupGL = new GridLayout();
    loggerTypeGroupGL.numColumns = 1;
    loggerTypeGroupGL.makeColumnsEqualWidth = false;
    GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    loggerTypeGroup.setLayout(loggerTypeGroupGL);
    loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
    loggerTypeGroup.setText("Model");

    // creates the button for logger Solo T
    TButton = new Button(loggerTypeGroup, SWT.RADIO);
    TButton.setEnabled(true);
    TButton.addSelectionListener(modelSelectionListener);
    TButton.setText(Model.T.getLabel());

    // creates the button for logger Solo D
    DButton = new Button(loggerTypeGroup, SWT.RADIO);
    DButton.setEnabled(true);
    DButton.addSelectionListener(modelSelectionListener);
    DButton.setText(Model.D.getLabel());

    // creates the button for logger Solo DO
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

    // creates the group for the Channels option
    Group loggerChannelsGroup = new Group(topComposite, SWT.NONE);
    GridLayout loggerChannelsGroupGL = new GridLayout();
    loggerChannelsGroupGL.numColumns = 1;
    loggerChannelsGroupGL.makeColumnsEqualWidth = false;
    GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
    loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
    loggerChannelsGroup.setText("Channels");

    // creates the Temperature button
    temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
    temperatureButton.setText(TEMP);
    temperatureButton.setEnabled(false);

    // creates the Pressure button
    pressureGeneralButton = new Button(loggerChannelsGroup, SWT.CHECK);
    pressureGeneralButton.setText(PRESS_GENERIC);
    pressureGeneralButton.setEnabled(false);

    // creates the Dissolved O2/Oxyguard button
    dissolvedO2OxyguardButton = new Button(loggerChannelsGroup, SWT.CHECK);
    dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
    dissolvedO2OxyguardButton.setEnabled(false);
    
    // creates the Turbidity button
    turbidityButton = new Button(loggerChannelsGroup, SWT.CHECK);
    turbidityButton.setText(TURBIDITY);
    turbidityButton.setEnabled(false);
    
    // creates the PAR LI-COR button
    parButton = new Button(loggerChannelsGroup, SWT.CHECK);
    parButton.setText(PAR_LICOR);
    parButton.setEnabled(false);

    // Group option
    Group optionsGroup = new Group(topComposite, SWT.NONE);
    GridLayout optionsGroupGL = new GridLayout();
    optionsGroupGL.numColumns = 2;
    optionsGroupGL.marginLeft = 0;
    optionsGroupGL.marginHeight = 0;
    optionsGroupGL.makeColumnsEqualWidth = false;
    GridData optionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
    optionsGroup.setLayout(optionsGroupGL);
    optionsGroup.setLayoutData(optionsGroupGD);
    optionsGroup.setText(OPTIONS);

    // optionsComposite
    Composite samplingOptions = new Composite(optionsGroup, SWT.NONE);
    GridLayout selectionGrid = new GridLayout();
    selectionGrid.numColumns = 4;
    samplingOptions.setLayout(selectionGrid);
    GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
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

    // Developer options are decided once, when the tab is built; changing the runtime option later
    // does not add or remove them.
    if (RuntimeOptions.isDeveloper())
      createDeveloperOptions(topComposite);
  }

  /**
   * Clears every channel checkbox. ModelSelectionListener calls it first, so only the new model's
   * channels end up checked.
   */
  public void deselectAllChannels() {
    temperatureButton.setSelection(false);
    pressureGeneralButton.setSelection(false);
    dissolvedO2OxyguardButton.setSelection(false);
    turbidityButton.setSelection(false);
    parButton.setSelection(false);
  }

  /**
   * Enables or disables tide, wave and fast. A disabled option is also unchecked first, so a
   * hidden choice can never reach getDescription or the title. For example,
   * enableSamplingOptions(false, false, true, true) clears and greys out tide and wave, while
   * leaving fast usable and its check state unchanged. The last argument is not read.
   */
  private void enableSamplingOptions(boolean enableTide, boolean enableWave, boolean enableFast, boolean enableRealtime) {
    if (!enableTide)
      tideButton.setSelection(false);
    tideButton.setEnabled(enableTide);
    if (!enableWave)
      waveButton.setSelection(false);
    waveButton.setEnabled(enableWave);
    if (!enableFast)
      fastButton.setSelection(false);
    fastButton.setEnabled(enableFast);
  }

  /**
   * Entry point called by the dialog. It must run before any other method because it creates every
   * widget, then calls initialize to set the default T state.
   */
  @Override
  public void fillTab() {
    tab = new TabItem(folder, style);
    tab.setText(SOLO);

    tabComp = new Composite(folder, style);
    GridData tabCompGD = new GridData();
    GridLayout tabCompGL = new GridLayout();
    tabCompGL.marginHeight = 0;
    tabCompGL.marginTop = 5;
    tabCompGL.marginBottom = 0;
    tabCompGL.verticalSpacing = 0;
    tabCompGL.numColumns = 1;
    tabComp.setLayoutData(tabCompGD);
    tabComp.setLayout(tabCompGL);
    // The composite is attached as the tab's control before its contents are created;
    // createTabContent puts its children into tabComp.
    tab.setControl(tabComp);

    // initialize must follow createTabContent because it dereferences the buttons and the optional
    // combo created there.
    createTabContent();
    initialize();
    tabComp.pack();
  }

  /**
   * Builds the description in two stages: the switch picks the channel list and the class from
   * selection, generationLabel and oldChannels, then the checked sampling option is applied. Paths
   * that return from inside the switch skip the second stage.
   */
  @Override
  public L2Description getDescription() {

    // Each inner list holds the channel keys of one module. For example, the Duet T.D path adds a
    // single module holding a temperature key and a pressure key.
    List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();
    Solo2Description description = null;

    // selection is set to T by initialize before the user can act, so it is not null after
    // fillTab.
    switch (selection) {
    case T:
      // initialize temperature
      modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.TEMPERATURE_SOLO)));
      // the fast option uses the Duet description
      if (fastButton.getSelection())
        description = new L2D_Duet(modules);
      else
        return new L2D_SoloT(modules);
      // Only the T+fast path breaks here. It reaches the option step below and gets
      // setupFastOption. Without fast, the L2D_SoloT returned above never has an option applied.
      break;

    case D:
      // Initialize Solo D
      if (generationLabel.equals("Late 2014")) {
          // oldChannels is null without developer options, so a non-developer session always gets
          // the corrected pressure key.
          if (oldChannels != null && oldChannels.getSelection()) 
            modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_SOLO2_D)));
          else 
            modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_CORRECTED2_SOLO)));
          description = new L2D_Duet(modules);
          break;       
      } else {
        // Tide is checked before wave. The listener keeps them exclusive, so at most one of these
        // branches matches.
        if (tideButton.getSelection()) {
          modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_SOLO_TIDE)));
          return new L2D_SoloTide(modules);
        }
        if (waveButton.getSelection()) {
          modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_SOLO_WAVE)));
          return new L2D_SoloWave(modules);
        }
        // Plain Solo D: any checked fast box is ignored on this path, because the return skips the
        // option step.
        modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.PRESSURE_SOLO)));
        return new L2D_SoloD(modules);
      }

      // Initialize Solo DO
    case DO:
      // Same split as Solo D: "Late 2014" gives a Duet description with the newer dissolved-oxygen
      // key and goes through the option step; otherwise L2D_SoloDO is returned directly.
      if (generationLabel.equals("Late 2014")) {
          modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.DISSOLVED_O2_SOLO2)));
          description = new L2D_Duet(modules);
          break;       
      } 
      modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.DISSOLVED_O2_SOLO)));
      return new L2D_SoloDO(modules);

    // Duet T.D always uses L2D_Duet. oldChannels only chooses between the older and newer pair of
    // temperature and pressure keys.
    case DUET_TD:
      // initialize Duet T and Duet D channels
    	if (oldChannels != null && oldChannels.getSelection())
    		modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.TEMPERATURE_SOLO2_TD, L2ChannelKeyEnum.PRESSURE_SOLO2_TD)));
    	else
    		modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260, L2ChannelKeyEnum.PRESSURE_CORRECTED2_DUET)));
    	description = new L2D_Duet(modules);
    	break;
      
    case SOLO_TU:
      // initialize Solo turbidity channel
      modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.TURBIDITY_SOLO2_SEAPOINT)));
      description = new L2D_SoloTu(modules);
      break;
      
    case SOLO_PAR:
      // initialize PAR LI-COR channel
      modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.PAR_LICOR_SOLO2)));
      description = new L2D_SoloPAR(modules);
      break;   
      
    // Only reached for a Model constant without a case of its own: a single temperature module
    // with a Duet description.
    default:
      // fall back to temperature
      modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(L2ChannelKeyEnum.TEMPERATURE_SOLO)));
      description = new L2D_Duet(modules);
    }

    // apply the selected sampling option
    if (fastButton.getSelection())
        description.setupFastOption(); 
    else if (tideButton.getSelection())
      description.setupTideOption();
    else if (waveButton.getSelection())
      description.setupWaveOption();

    // Fast takes priority over tide, then wave, matching getFeature. Because the sampling listener
    // keeps the boxes exclusive, the order only matters if several were set some other way.
    return description;
  }

  /**
   * Returns the label of the checked sampling option, using the same priority as getDescription,
   * or an empty string when none is checked.
   */
  private String getFeature() {
    if (fastButton.getSelection())
      return FAST;
    else if (tideButton.getSelection())
      return TIDE;
    else if (waveButton.getSelection())
      return WAVE;
    else
      return "";
  }

  @Override
  public String getTitleMessage() {
    // String.valueOf makes a null generationLabel print as "null" instead of throwing. The feature
    // text is appended with no separator; for example, model D with tide checked gives the
    // generation, "  -  ", "RBRsolo D", then the TIDE text.
    return new StringBuilder(String.valueOf(generationLabel)).append("  -  ").append(selection.getLabel()).append(getFeature()).toString();
  }

  /**
   * Sets the default state: model T, temperature channel checked and focused, and the Solo T
   * vintage as the generation. It mirrors the T branch of ModelSelectionListener but sets the
   * radio by hand, since setSelection fires no selection event.
   */
  private void initialize() {
    selection = Model.T;
    temperatureButton.setSelection(true);
    temperatureButton.setFocus(); // sets the focus on the temperature channel as default
    TButton.setSelection(true);
    generationLabel = L2FirmwareType.SOLO_T.getVintage(null);

    // With one item the combo is disabled, because getItemCount() > 1 is false. Magic scheme
    // starts off for T.
    if (generationButton != null) {
      generationButton.setItems(new String[]{L2FirmwareType.SOLO_T.getVintage(null)});
      generationButton.select(0);
      generationButton.setEnabled(generationButton.getItemCount() > 1);
      magicSchemeButton.setEnabled(false);
      magicSchemeButton.setSelection(false);
    }

    // For T only fast is offered; tide and wave are cleared and disabled.
    enableSamplingOptions(false, false, true, true);
  }

  /**
   * True when this tab's item is the folder's current item. setDialogMessage uses it so that a
   * hidden tab never writes the dialog message.
   */
  @Override
  public boolean isSelected() {
    return tab.equals(folder.getItem(folder.getSelectionIndex()));
  }

  /**
   * Pushes getTitleMessage to the dialog, but only while this tab is showing, so another tab's
   * message is not overwritten.
   */
  private void setDialogMessage() {
    if (!isSelected())
      return;
    dialog.setMessage(getTitleMessage());
  }

  /**
   * Runs when the developer generation combo changes. It copies the combo text into
   * generationLabel and resets which sampling options are allowed for that model and generation.
   */
  public class GenerationSelectionListener extends SelectionAdapter {
    public void widgetSelected(SelectionEvent e) {
      // For Duet T.D, all options are re-enabled only when fast is currently disabled. Since
      // selecting Duet enables fast, a later generation change usually falls through to the final
      // block, which disables tide and wave.
      if (duetTDButton.getSelection()) {
        if (!fastButton.isEnabled()) {
          enableSamplingOptions(true, true, true, true);
          generationLabel = generationButton.getText();
          setDialogMessage();
          return;
        }
      } else {
        if (DButton.getSelection()) {
          // Solo D "Late 2014" gets every option plus the magic scheme box. Any other Solo D
          // generation gets tide and wave only, with fast cleared and disabled, which matches the
          // direct-return paths in getDescription.
          if (generationButton.getText().equals("Late 2014")) {
            enableSamplingOptions(true, true, true, true);
            generationLabel = generationButton.getText();
            magicSchemeButton.setEnabled(true);
            magicSchemeButton.setSelection(false);
            setDialogMessage();
            return;
          } else {
            enableSamplingOptions(true, true, false, false);
            generationLabel = generationButton.getText();
            magicSchemeButton.setEnabled(false);
            magicSchemeButton.setSelection(false);
            setDialogMessage();
            return;
          }
        }
      }
      // Default for every other model: fast only. It also clears any tide or wave check.
      enableSamplingOptions(false, false, true, true);
      generationLabel = generationButton.getText();
      setDialogMessage();
    }
  }

  /**
   * Supported simulated models. Each label is shown on its radio button and in the title message.
   */
  enum Model {
    T("RBRsolo T"),
    D("RBRsolo D"),
    DO("RBRsolo DO"),
    DUET_TD("RBRduet T.D"),
    SOLO_TU("RBRsolo Tu"),
    SOLO_PAR("RBRsolo PAR");

    private String label;

    Model(String label) {
      this.label = label;
    }

    String getLabel() {
      return label;
    }
  }

  /**
   * Handles a click on any model radio. It reads which radio is now selected rather than the event
   * source, so several events for one change leave the same state.
   */
  public class ModelSelectionListener extends SelectionAdapter {
    public void widgetSelected(SelectionEvent e) {
      // Events can still arrive after the tab's composite is disposed; this guard stops the
      // handler from touching disposed widgets.
      if (tabComp.isDisposed())
        return;

      // Channels are cleared first so that switching models never leaves the previous model's
      // channel checked.
      deselectAllChannels();

      // Initialize Solo T
      if (TButton.getSelection()) {
        temperatureButton.setSelection(true);
        selection = Model.T;
        if (generationButton != null) {
          generationButton.setItems(new String[]{L2FirmwareType.SOLO_T.getVintage(null)});
          magicSchemeButton.setEnabled(false);
          magicSchemeButton.setSelection(false);
        }
        generationLabel = L2FirmwareType.SOLO_T.getVintage(null);
        enableSamplingOptions(false, false, true, true);
      } else if (DButton.getSelection()) {
        pressureGeneralButton.setSelection(true);
        selection = Model.D;
        if (generationButton != null) {
          // Solo D is the only model here whose combo gets two generations, so it is the only case
          // where the combo is enabled below. Its sampling options are all enabled.
          generationButton.setItems(new String[]{L2FirmwareType.SOLO_2.getVintage(null), L2FirmwareType.SOLO_D.getVintage(null)});
          magicSchemeButton.setEnabled(true);
          magicSchemeButton.setSelection(false);
        }
        generationLabel = L2FirmwareType.SOLO_2.getVintage(null);
        enableSamplingOptions(true, true, true, true);
      } else if (DOButton.getSelection()) {
        dissolvedO2OxyguardButton.setSelection(true);
        selection = Model.DO;
        if (generationButton != null) {
          generationButton.setItems(new String[]{L2FirmwareType.SOLO_2.getVintage(null), L2FirmwareType.SOLO_DO.getVintage(null)});
          magicSchemeButton.setEnabled(true);
          magicSchemeButton.setSelection(false);
        }
        generationLabel = L2FirmwareType.SOLO_2.getVintage(null);
        enableSamplingOptions(false, false, true, true);
      } else if (duetTDButton.getSelection()) {
        temperatureButton.setSelection(true);
        pressureGeneralButton.setSelection(true);
        selection = Model.DUET_TD;
        if (generationButton != null) {
          generationButton.setItems(new String[]{L2FirmwareType.SOLO_2.getVintage(null)});
          magicSchemeButton.setEnabled(true);
          magicSchemeButton.setSelection(false);
        }
        generationLabel = L2FirmwareType.SOLO_2.getVintage(null);
        enableSamplingOptions(true, true, true, true);
      } else if (soloTUButton.getSelection()) {
        turbidityButton.setSelection(true);
        selection = Model.SOLO_TU;
        if (generationButton != null) {
          generationButton.setItems(new String[]{L2FirmwareType.SOLO_2.getVintage(null)});
          magicSchemeButton.setEnabled(true);
          magicSchemeButton.setSelection(false);
        }
        generationLabel = L2FirmwareType.SOLO_2.getVintage(null);
        // Solo Tu offers no sampling option; all three are cleared and disabled.
        enableSamplingOptions(false, false, false, false);
      } else if (soloPARButton.getSelection()) {
        parButton.setSelection(true);
        selection = Model.SOLO_PAR;
        if (generationButton != null) {
          generationButton.setItems(new String[]{L2FirmwareType.SOLO_2.getVintage(null)});
          magicSchemeButton.setEnabled(true);
          magicSchemeButton.setSelection(false);
        }
        generationLabel = L2FirmwareType.SOLO_2.getVintage(null);
        enableSamplingOptions(false, false, true, false);
      }
      
      // When the combo exists, its first item becomes the generation and overrides the label set
      // above. Without it, the label from the branch stays. For example, with D the combo gets two
      // items, so it is enabled and generationLabel becomes the first item, the SOLO_2 vintage.
      if (generationButton != null) {
        generationButton.setEnabled(generationButton.getItemCount() > 1);
        generationButton.select(0);
        generationLabel = generationButton.getText();
      }

      setDialogMessage();
    }
  }

  /**
   * Makes fast, tide and wave mutually exclusive. For model T, fast also switches the generation
   * label, because getDescription builds T+fast as a Duet description.
   */
  public class SamplingOptionSelectionListener extends SelectionAdapter {
    public void widgetSelected(SelectionEvent e) {
      // Any click on fast clears tide and wave, even when the click unchecks fast.
      if (e.widget.equals(fastButton)) {
        tideButton.setSelection(false);
        waveButton.setSelection(false);
        // Only T changes the generation here; for other models fast just affects the exclusivity
        // and the title.
        switch (selection) {
        case T:
          if (fastButton.getSelection()) {
            generationLabel = L2FirmwareType.SOLO_2.getVintage(null);
            // magicSchemeButton is null without developer options, so it is checked before use.
            // The combo items are not changed, only generationLabel.
            if (magicSchemeButton != null)
              magicSchemeButton.setEnabled(true);
          } else {
            if (magicSchemeButton != null) {
              magicSchemeButton.setEnabled(false);
              magicSchemeButton.setSelection(false);
            }
            generationLabel = L2FirmwareType.SOLO_T.getVintage(null);
          }
          break;        
        default:
        }
      }
      else if (e.widget.equals(tideButton)) {
        waveButton.setSelection(false);
        fastButton.setSelection(false);
      } else if (e.widget.equals(waveButton)) {
        tideButton.setSelection(false);
        fastButton.setSelection(false);
      }

      setDialogMessage();
    }

  }

}

package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.GenericL2Description;
import com.jalrivio.ruskin.simulator.description.L2D_Concerto;
import com.jalrivio.ruskin.simulator.description.L2D_Duo;
import com.jalrivio.ruskin.simulator.description.L2D_Maestro;
import com.jalrivio.ruskin.simulator.description.L2D_Virtuoso;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.ArrayList;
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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * <p>
 * Tab for L2 configuration simulation.
 * </p>
 * 
 */
public class L2SimulationTab implements IL2SimulationTab
{

	// ===========================================================
	// Constants
	// ===========================================================
	/** Label for virtuoso. */
	private static final String VIRTUOSO = "RBRvirtuoso";
	/** Label for duo. */
	private static final String DUO = "RBRduo";
	/** Label for concerto. */
	private static final String CONCERTO = "RBRconcerto";
	/** Label for maestro. */
	private static final String MAESTRO = "RBRmaestro";
	/** Title of the sampling options group. */
	private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	/**
	 * Labels for the single and dual carriage housing options.
	 */
	private static final String DUAL_CARRIAGE = Messages.ConfigureSimulatedInstrumentAction_DUAL_CARRIAGE;
	private static final String SINGLE_CARRIAGE = Messages.ConfigureSimulatedInstrumentAction_SINGLE_CARRIAGE;
	private static final String HOUSING = Messages.ConfigureSimulatedInstrumentAction_HOUSING;

	/** Label for normal sampling. */
	private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
	private static final String TIDE = SamplingFeature.TIDE.getName();
	private static final String WAVE = SamplingFeature.WAVE.getName();
	private static final String FAST6 = SamplingFeature.FAST6.getName();
	private static final String FAST12 = SamplingFeature.FAST12.getName();
	/** Tool tip for the sampling options group. */
	private static final String FEATURE_TOOLTIP = Messages.ConfigureSimulatedInstrumentAction_FEATURE_TOOLTIP;
	/** Title of the standard configurations group. */
	private static final String STANDARD_CONFIG = Messages.ConfigureSimulatedInstrumentAction_STANDARD_CONFIG;
	/** Title of the memory options group. */
	private static final String MEMORY = Messages.ConfigureSimulatedInstrumentAction_MEMORY;
	/** Label for 1X memory size. */
	private static final String MEMORY1X = Messages.ConfigureSimulatedInstrumentAction_MEMORY1X;
	/** Label for 2X memory size. */
	private static final String MEMORY2X = Messages.ConfigureSimulatedInstrumentAction_MEMORY2X;
	/** Label for 4X memory size. */
	private static final String MEMORY4X = Messages.ConfigureSimulatedInstrumentAction_MEMORY4X;
	/** Tool tip for 1X memory size. */
	private static final String MEMORY1X_ToolTip = Messages.ConfigureSimulatedInstrumentAction_MEMORY1XToolTip;
	/** Tool tip for 2X memory size. */
	private static final String MEMORY2X_ToolTip = Messages.ConfigureSimulatedInstrumentAction_MEMORY2XToolTip;
	/** Tool tip for 4X memory size. */
	private static final String MEMORY4X_ToolTip = Messages.ConfigureSimulatedInstrumentAction_MEMORY4XToolTip;

	// ===========================================================
	// Fields
	// ===========================================================

	/** Combo item for an unused channel. */
	private static final String EMPTY = "------";
	/**
	 * Number of channel combo boxes; each one selects one channel or module.
	 */
	private static final int MAX_NUMBER_OF_CHANNELS = 13;
	/** Reference to the parent dialog. */
	private final TitleAreaDialog dialog;
	/** Reference to parent window. */
	private final TabFolder folder;
	/** Reference to parent tabItem. */
	private TabItem tab;
	/** Top level composite for tab widget. */
	private Composite tabComp;
	private Composite topComposite;
	/** The model that fits the current channel combination. */
	private String model;
	/** Select combos for the selection of logger specification. */
	private Combo[] channels;
	/** List of all possible available channels. */
	private final List<L2ChannelKeyEnum> allChannels = L2ChannelKeyEnum.getL2SimulationChannels();
	/** Radio buttons for dual carriage. */
	private Button dualCarriageButton;
	/** Radio buttons for single carriage. */
	private Button singleCarriageButton;
	/** Radio button for normal sampling. */
	private Button regularButton;
	/** Radio buttons for tide profile. */
	private Button tideButton;
	/** Radio buttons for wave profile. */
	private Button waveButton;
	/** Radio buttons for fast6 sampling. */
	private Button fast6Button;
	/** Radio buttons for fast12 profile. */
	private Button fast12Button;
	/** Radio buttons for memory: 1X size. */
	private Button memory1x;
	/** Radio buttons for memory: 2X size. */
	private Button memory2x;
	/** Radio buttons for memory: 4X size. */
	private Button memory4x;
	/**
	 * Generation label shown before the model in the dialog message.
	 */
	private String generationLabel;
	/** The channel selection listener. */
	private final ChannelSelectionListener channelSelectionListener = new ChannelSelectionListener();

	/** The features selection listener. */
	private final FeatureSelectionListener featureSelectionListener = new FeatureSelectionListener();
	/** Number of channels currently selected in the simulator. */
	private int numberOfChannels = 0;
	/**
	 * Number of T-string channels, counted as twelve per T-string module.
	 */
	private int numberOfTStringChannels = 0;

	// ===========================================================
	// Constructors
	// ===========================================================
	public L2SimulationTab(final TitleAreaDialog dialog, final TabFolder folder)
	{
		this.folder = folder;
		this.dialog = dialog;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	/**
	 * Creates the tabs' content.
	 */
	private void createTabContent()
	{
		// Builds the static part of the composite
		topComposite = new Composite(tabComp, SWT.NONE);
		GridLayout topGL = new GridLayout();
		topGL.verticalSpacing = 0;
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);
		setupStandardConfigurations(topComposite);

		// Creates the group that has the channel combo boxes.
		Group loggerChannelsGroup = new Group(topComposite, SWT.NONE);
		GridLayout loggerChannelsGroupGL = new GridLayout();
		loggerChannelsGroupGL.numColumns = 1;
		loggerChannelsGroupGL.makeColumnsEqualWidth = false;
		loggerChannelsGroupGL.verticalSpacing = 2;
		GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
		loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
		loggerChannelsGroup.setText("Channels");
		// Creates total of the MAX_NUMBER_OF_CHANNELS combo boxes.
		channels = new Combo[MAX_NUMBER_OF_CHANNELS];

		ArrayList<String> options = new ArrayList<String>();

		// Every combo gets the same item list in allChannels order, with EMPTY first in all combos
		// but the first.
		for (int i = 0; i < channels.length; ++i)
		{
			options.clear();
			channels[i] = new Combo(loggerChannelsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData channelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
			channels[i].setLayoutData(channelGD);

			if (i != 0)
			{
				options.add(EMPTY);
			}
			options.addAll(generateSortedChannelList());
			channels[i].setItems(options.toArray(new String[options.size()]));
			channels[i].addSelectionListener(channelSelectionListener);
		}

		// Create the group that has the single or dual carriage radio buttons.
		Group housingOptionsGroup = new Group(topComposite, SWT.NONE);
		GridLayout housingOptionsGroupGL = new GridLayout();
		housingOptionsGroupGL.numColumns = 2;
		housingOptionsGroup.setLayout(housingOptionsGroupGL);
		housingOptionsGroup.setText(HOUSING);
		GridData housingOptionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		housingOptionsGroup.setLayoutData(housingOptionsGroupGD);

		// First carriage radio button.
		singleCarriageButton = new Button(housingOptionsGroup, SWT.RADIO);

		singleCarriageButton.setText(SINGLE_CARRIAGE);
		singleCarriageButton.setSelection(true);

		// Second carriage radio button.
		dualCarriageButton = new Button(housingOptionsGroup, SWT.RADIO);
		dualCarriageButton.setSelection(false);
		dualCarriageButton.setText(DUAL_CARRIAGE);

		// Create the group for the sampling features radio buttons.
		Group groupOptions = new Group(topComposite, SWT.NONE);
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 4;
		groupOptions.setLayout(selectionGrid);
		groupOptions.setText(OPTIONS);

		GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false);
		groupOptions.setLayoutData(gridDataOptions);
		groupOptions.setToolTipText(FEATURE_TOOLTIP);

		// Regular sampling.
		regularButton = new Button(groupOptions, SWT.RADIO);
		regularButton.setText(NORMAL);
		regularButton.setSelection(true);
		regularButton.addSelectionListener(featureSelectionListener);

		// Fast6 Sampling
		fast6Button = new Button(groupOptions, SWT.RADIO);
		fast6Button.setText(FAST6);
		fast6Button.setSelection(false);
		fast6Button.addSelectionListener(featureSelectionListener);

		// Fast12 Sampling
		fast12Button = new Button(groupOptions, SWT.RADIO);
		fast12Button.setText(FAST12);
		fast12Button.setSelection(false);
		fast12Button.addSelectionListener(featureSelectionListener);

		// Tide sampling.
		tideButton = new Button(groupOptions, SWT.RADIO);
		tideButton.setText(TIDE);
		tideButton.setSelection(false);
		tideButton.addSelectionListener(featureSelectionListener);

		// Wave sampling.
		waveButton = new Button(groupOptions, SWT.RADIO);
		waveButton.setText(WAVE);
		waveButton.setSelection(false);
		waveButton.addSelectionListener(featureSelectionListener);

		// Create the group for the memory size radio buttons.
		Group memoryOptionsGroup = new Group(topComposite, SWT.NONE);
		GridLayout memoryOptionsGroupGL = new GridLayout();
		memoryOptionsGroupGL.numColumns = 3;
		memoryOptionsGroup.setLayout(memoryOptionsGroupGL);
		memoryOptionsGroup.setText(MEMORY);

		GridData memoryOptionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		memoryOptionsGroup.setLayoutData(memoryOptionsGroupGD);

		// 1X Memory
		memory1x = new Button(memoryOptionsGroup, SWT.RADIO);
		memory1x.setText(MEMORY1X);
		memory1x.setSelection(true);
		memory1x.setToolTipText(MEMORY1X_ToolTip);

		// 2X Memory
		memory2x = new Button(memoryOptionsGroup, SWT.RADIO);
		memory2x.setText(MEMORY2X);
		memory2x.setSelection(false);
		memory2x.setToolTipText(MEMORY2X_ToolTip);

		// 4X Memory
		memory4x = new Button(memoryOptionsGroup, SWT.RADIO);
		memory4x.setText(MEMORY4X);
		memory4x.setSelection(false);
		memory4x.setToolTipText(MEMORY4X_ToolTip);
		initialize();
	}

	/**
	 * Disables and resets the channel combo boxes from the given index on.
	 * 
	 * @param channelIndex
	 *            index of an combo box.
	 */
	private void disableChannels(final int channelIndex)
	{
		for (int j = channelIndex; j < channels.length; ++j)
		{
			channels[j].setEnabled(false);
			channels[j].select(0);
		}
	}

	/**
	 * Selects the given channel for the given index and enables the next combo.
	 * 
	 * @param channelArrayIndex
	 *            The index for the channel array in the GUI.
	 * @param selectedChannel
	 *            The list index to be selected.
	 */

	private void enableChannel(final int channelArrayIndex, final int selectedChannel)
	{
		// Combos after the first hold the EMPTY item at position 0, so list entry j sits at combo
		// index j + 1 there. The next combo is opened and reset to its first item; arrayIndex must
		// therefore be below MAX_NUMBER_OF_CHANNELS - 1, or the next-combo access runs past the
		// array.
		channels[channelArrayIndex].select(channelArrayIndex == 0 ? selectedChannel : selectedChannel + 1);
		channels[channelArrayIndex].setEnabled(true);
		channels[channelArrayIndex + 1].setEnabled(true);
		channels[channelArrayIndex + 1].select(0);
	}

	/**
	 * Fills the content of the tab.
	 */
	@Override
	public void fillTab()
	{
		tabComp = RBRComposite.get(this.folder);
		tab = RBRTabItem.get(this.folder, Messages.ConfigureSimulatedInstrumentAction_LOGGER2, tabComp);
		createTabContent();
	}

	/**
	 * @return a list of all the combo box options in channel order.
	 */
	private List<String> generateSortedChannelList()
	{
		List<String> list = new ArrayList<String>();

		for (final L2ChannelKeyEnum channel : this.allChannels)
		{
			// Labels must stay in allChannels order, because selection indices are mapped back
			// into that list.
			if (channel.getKey().startsWith("fluo"))
			{
				list.add("Fluorometer  -   " + channel.getSensorModel());
			}
			else if (channel.getKey().startsWith("par"))
			{
				list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
			}
			else if (channel.getKey().startsWith("turb"))
			{
				list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
			}
			else if (channel.getKey().startsWith("doxy"))
			{
				list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
			}
			else if (channel.equals(L2ChannelKeyEnum.PERIOD_BPR_PRES))
			{
				list.add("BPR");
			}
			else if (channel.equals(L2ChannelKeyEnum.TEMPERATURE_STRING))
			{
				list.add(channel.getCalibrationName() + " string  - T12");
			}
			else if (channel.equals(L2ChannelKeyEnum.ATTITUDE_ACCELERATION))
			{
				list.add("Tilt");
			}
			else if (channel.equals(L2ChannelKeyEnum.ALTIMETER_ECHO_L2))
			{
				list.add("Altimeter");
			}
			else
			{
				list.add(channel.getCalibrationName());
			}

		}

		return list;
	}

	/**
	 * Get the description from current logger simulation configuration.
	 * 
	 * @return L2Description of current logger configuration
	 */
	@Override
	public L2Description getDescription()
	{

		boolean hasPressure = false;
		boolean hasDO = false;
		int countOxyguardChannels = 0;
		GenericL2Description description = null;
		List<L2ChannelKeyEnum> channelList = new ArrayList<L2ChannelKeyEnum>();
		List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();
		for (int i = 0; i < this.channels.length; ++i)
		{
			ArrayList<L2ChannelKeyEnum> moduleChannels = new ArrayList<L2ChannelKeyEnum>();
			// Skips combos where the empty item is selected; the first combo has no empty item.
			if (i == 0 || this.channels[i].getSelectionIndex() != 0)
			{
				// Combos after the first carry a leading EMPTY item, so their selection index is
				// one past the matching allChannels entry; the first combo has no such item and
				// maps directly. Example: index 3 in combo 2 is allChannels entry 2.
				int index = this.channels[i].getSelectionIndex() - ((i != 0 && this.channels[i].getSelectionIndex() != 0) ? 1 : 0);
				L2ChannelKeyEnum selection = this.allChannels.get(index);

				if (selection.equals(L2ChannelKeyEnum.PERIOD_BPR_PRES))
				{
					moduleChannels.add(L2ChannelKeyEnum.PERIOD_BPR_PRES);
					moduleChannels.add(L2ChannelKeyEnum.PERIOD_BPR_TEMP);
					moduleChannels.add(L2ChannelKeyEnum.BPR_PRESSURE_DERIVED);
					moduleChannels.add(L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED);
					// Expanded modules add their extra channels to numberOfChannels here.
					// updateLoggerType resets this count to zero, but this method does not, so
					// repeated calls keep increasing it.
					numberOfChannels += 3;

				}
				else if (selection.equals(L2ChannelKeyEnum.BPR_PRESSURE_CPU_G))
				{
					moduleChannels.add(L2ChannelKeyEnum.BPR_PRESSURE_PERIOD_CPU_G);
					moduleChannels.add(L2ChannelKeyEnum.BPR_TEMPERATURE_PERIOD_CPU_G);
					moduleChannels.add(L2ChannelKeyEnum.BPR_PRESSURE_CPU_G);
					moduleChannels.add(L2ChannelKeyEnum.BPR_TEMPERATURE_CPU_G);
					numberOfChannels += 3;
				}
				else if (selection.equals(L2ChannelKeyEnum.ATTITUDE_ACCELERATION))
				{
					moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_HEADING);
					moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_ROLL);
					moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_PITCH);

					numberOfChannels += 2;
				}
				else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO))
				{
					moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_ODO);
					moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_L2_ODO);
					moduleChannels.add(L2ChannelKeyEnum.L2_ODO_CORRECTED_PHASE);
					numberOfChannels += 2;
				}
				else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO_LOWLIGHT))
				{
					moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_ODO_LOWLIGHT);
					moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_L2_ODO_LOWLIGHT);
					moduleChannels.add(L2ChannelKeyEnum.L2_ODO_CORRECTED_PHASE);
					numberOfChannels += 2;
				}
				else if (selection.getModuleType().equals(ModuleType.FE_T12))
				{
					// A T-string module lists its one selected key twelve times, which agrees with
					// the twelve channels counted for FE_T12 in updateLoggerType.
					for (int j = 0; j < 12; j++)
					{
						moduleChannels.add(selection);
					}
				}
				else
				{
					moduleChannels.add(selection);
				}
				modules.add(moduleChannels);
				channelList.addAll(moduleChannels);
			}
		}
		// These checks scan the expanded channel list, so channels added during module expansion
		// count too.
		hasPressure = channelList.stream().filter(s -> ((L2ChannelKeyEnum)s).isPressureChannel()).count() > 0;
		countOxyguardChannels = (int) channelList.stream().filter(s -> s.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I)).count();
		hasDO = countOxyguardChannels > 0;

		// The altimeter is moved to the end of the channel list.
		int echoChannel = channelList.indexOf(L2ChannelKeyEnum.ALTIMETER_ECHO_L2);
		if (echoChannel >= 0)
		{
			channelList.remove(echoChannel);
			channelList.add(L2ChannelKeyEnum.ALTIMETER_ECHO_L2);
		}

		L2ChannelKeyEnum[] channelKeys = channelList.toArray(new L2ChannelKeyEnum[channelList.size()]);

		// When pressure and an Oxyguard DO channel are both present, every CPU_I Oxyguard key in
		// modules becomes the FE variant. Otherwise, if there are several, all but the first are
		// switched. channelKeys was built before this step and keeps the CPU_I keys.
		if (hasPressure && hasDO)
		{
			for (List<L2ChannelKeyEnum> module : modules)
			{
				for (L2ChannelKeyEnum key : module)
				{
					if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I))
					{
						module.remove(key);
						key = L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_FE;
						module.add(key);
					}

				}
			}

		}
		else if (countOxyguardChannels > 1)
		{
			boolean foundFirst = false;
			for (List<L2ChannelKeyEnum> module : modules)
			{
				for (L2ChannelKeyEnum key : module)
				{
					if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I))
					{
						if (foundFirst)
						{
							module.remove(key);
							key = L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_FE;
							module.add(key);
						}
						foundFirst = true;
					}

				}
			}
		}

		// The model follows the expanded key count: 1 gives Virtuoso, 2 gives Duo, more than 5
		// gives Maestro, and anything else gives Concerto. Example: a BPR selection expands to 4
		// keys, so it gives Concerto.
		switch (channelKeys.length)
		{
		case 1:
			description = new L2D_Virtuoso(modules);
			break;
		case 2:
			description = new L2D_Duo(modules);
			break;
		default:
			description = ((channelKeys.length - 0) > 5) ? new L2D_Maestro(modules) : new L2D_Concerto(modules);
			break;
		}

		// Update values
		description.setLink(Link.USB.toString());
		// These are defaults for every mode. Wave mode overrides them with 1024 samples every
		// 1800000 ms.
		description.setBurstingCount(20L);
		description.setBurstingInterval(300000L);

		// Pressure sensor inside!
		if (hasPressure)
		{
			description.addDirectionDependentSamplingFeature();
		}
		if (tideButton.getSelection())
		{
			description.setHasAveraging(false);
			description.setHasTides(true);
			description.setHasFastTide(true);
			description.setSamplingMode(SamplingMode.TIDE);
			description.setUserPeriodLimit(SubSecondPeriod.SIX_HZ.getPeriod());
			description.setUIPeriods(SubSecondPeriod.getFast6Rates());
			description.removeDirectionDependentSamplingFeature();
		}
		else if (waveButton.getSelection())
		{
			description.setHasAveraging(false);
			description.setHasWaves(true);
			description.setHasTides(true);
			description.setHasFastTide(true);
			description.setHasFastWave(true);
			description.setHasFastContinuous(true);
			description.setBurstingCount(1024L);
			description.setBurstingInterval(1800000L);
			description.setLoggingSamplingPeriod(250L);
			description.setHasInstrumentAltitude(true);
			description.setInstrumentAltitude(1.0);
			description.setSamplingMode(SamplingMode.WAVE);
			description.setUserPeriodLimit(SubSecondPeriod.SIX_HZ.getPeriod());
			description.setUIPeriods(SubSecondPeriod.getFast6Rates());
			description.removeDirectionDependentSamplingFeature();
		}
		else if (fast6Button.getSelection())
		{
			description.setHasFastContinuous(true);
			description.setSamplingMode(SamplingMode.CONTINUOUS);
			description.setHasAveraging(true);
			description.setHasFastAverage(true);
			description.setThresholdingInformation(new L2ThresholdingInformation(true));
			description.setUserPeriodLimit(SubSecondPeriod.SIX_HZ.getPeriod());
			description.setUIPeriods(SubSecondPeriod.getFast6Rates());
			description.setHasBursting(true);
			description.setHasFastBurst(true);
		}
		else if (fast12Button.getSelection())
		{
			description.setHasFastContinuous(true);
			description.setSamplingMode(SamplingMode.CONTINUOUS);
			description.setHasAveraging(true);
			description.setHasFastAverage(true);
			description.setThresholdingInformation(new L2ThresholdingInformation(true));
			description.setUserPeriodLimit(SubSecondPeriod.TWELVE_HZ.getPeriod());
			description.setUIPeriods(SubSecondPeriod.getFast12Rates());
			description.setHasBursting(true);
			description.setHasFastBurst(true);
		}
		else
		{
			// Normal sampling
			description.removeDirectionDependentSamplingFeature();
		}
		// Each value here is picked by the housing: dual carriage takes the first value, single
		// carriage takes the second.
		description.setPowerSupply(dualCarriageButton.getSelection() ? "24i12e" : "12i12e");
		description.setPowerCapacity(dualCarriageButton.getSelection() ? L2Power.Capacity.cap48WH : L2Power.Capacity.cap24WH);
		description.setRemainingBatteryCapacity(dualCarriageButton.getSelection() ? 224640000L : 112320000L);
		description.setInternalPower(dualCarriageButton.getSelection() ? 24.0 : 12.0);

		// Memory
		if (memory2x.getSelection())
		{
			description.setMemoryCapacity(254 * 1024 * 1024); // 266338304 bytes
		}
		else if (memory4x.getSelection())
		{
			description.setMemoryCapacity(504 * 1024 * 1024); // 528482304 bytes
		}
		else
		{
			description.setMemoryCapacity(128 * 1024 * 1024); // 134217728 bytes
		}

		description.setSerialAux1(new StreamSerialAuxilarySettings(true));

		return description;
	}

	/**
	 * Gets the tab item or <code>null</code>.
	 * 
	 * @return tab item or <code>null</code>
	 */
	@Override
	public TabItem getTabItem()
	{
		return this.tab;
	}

	/**
	 * @return The dialog message text for this instrument tab.
	 */
	@Override
	public String getTitleMessage()
	{
		return this.generationLabel + "  -  " + this.model;
	}

	/**
	 * updateLoggerType runs before generationLabel is set, so it must not use that label here.
	 * setupConcertoCTD then sets the default channels but does not refresh the model itself.
	 */
	private void initialize()
	{
		updateLoggerType();
		generationLabel = FirmwareType.L2_REVG.getVintage("G");
		setupConcertoCTD();
	}

	/**
	 * @return <code>true</code> if the tab is selected in the tab folder, <code>false</code> if not.
	 */
	@Override
	public boolean isSelected()
	{
		// This assumes the tab has been filled and the folder has a selected item.
		return this.tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	/**
	 * Selects given channel index to be a conductivity channel.
	 * 
	 * @param channelIndex
	 *            index of the channel (starting from 1).
	 */
	private void setConductivityChannel(final int channelIndex)
	{
		// channelIndex counts from 1; the combo array counts from 0.
		int arrayIndex = channelIndex - 1;
		for (int j = 0; j < this.allChannels.size(); ++j)
		{
			if (new L2ChannelType(this.allChannels.get(j)).isConductivityChannel())
			{
				enableChannel(arrayIndex, j);
				break;
			}
		}
	}

	/**
	 * Sets dialog messages when this tab is selected.
	 */
	private void setDialogMessage()
	{
		if (!this.isSelected())
		{
			return;
		}

		this.dialog.setMessage(this.getTitleMessage());
	}

	/**
	 * Selects given channel index to be a dissolved oxygen L2ChannelType.
	 * 
	 * @param channelIndex
	 *            index of the channel (starting from 1).
	 */
	private void setDissolvedOxygenChannel(final int channelIndex)
	{
		int arrayIndex = channelIndex - 1;
		for (int j = 0; j < this.allChannels.size(); ++j)
		{
			// Only dissolved oxygen channels from the L2_PRES module type are picked; the first
			// match in list order is used.
			if (new L2ChannelType(this.allChannels.get(j)).isDissolvedOxygenChannel() && this.allChannels.get(j).getModuleType().equals(ModuleType.L2_PRES))
			{
				enableChannel(arrayIndex, j);
				break;
			}
		}
	}

	/**
	 * Selects given channel index to be a pressure channel.
	 * 
	 * @param channelIndex
	 *            index of the channel (starting from 1).
	 */
	private void setPressureChannel(final int channelIndex)
	{
		int arrayIndex = channelIndex - 1;
		for (int j = 0; j < this.allChannels.size(); ++j)
		{
			if (new L2ChannelType(this.allChannels.get(j)).isPressureChannel() && this.allChannels.get(j).getModuleType().equals(ModuleType.L2_PRES))
			{
				enableChannel(arrayIndex, j);
				break;
			}
		}
	}

	/**
	 * Selects given channel index to be a temperature channel.
	 * 
	 * @param channelIndex
	 *            index of the channel (starting from 1).
	 */
	private void setTemperatureChannel(final int channelIndex)
	{
		int arrayIndex = channelIndex - 1;
		for (int j = 0; j < this.allChannels.size(); ++j)
		{
			if (new L2ChannelType(this.allChannels.get(j)).isTemperatureChannel() && this.allChannels.get(j).getModuleType().equals(ModuleType.L2_TEMP))
			{
				enableChannel(arrayIndex, j);
				break;
			}
		}
	}

	/**
	 * Sets CTD to predefined channel settings.
	 */
	private void setupConcertoCTD()
	{
		setConductivityChannel(1);
		setTemperatureChannel(2);
		setPressureChannel(3);
		disableChannels(4);
		tideButton.setEnabled(true);
		waveButton.setEnabled(true);
	}

	/**
	 * Sets DuoCT to predefined channel settings.
	 */
	private void setupDuoCT()
	{
		setConductivityChannel(1);
		setTemperatureChannel(2);
		disableChannels(3);

		tideButton.setEnabled(false);
		tideButton.setSelection(false);
		waveButton.setEnabled(false);
		waveButton.setSelection(false);

	}

	/**
	 * Sets DuoTD to predefined channel settings.
	 */
	private void setupDuoTD()
	{
		setTemperatureChannel(1);
		setPressureChannel(2);
		disableChannels(3);

		tideButton.setEnabled(true);
		waveButton.setEnabled(true);
	}

	/**
	 * Sets DuoTDO to predefined channel settings.
	 */
	private void setupDuoTDO()
	{
		setTemperatureChannel(1);
		setDissolvedOxygenChannel(2);
		disableChannels(3);

		tideButton.setEnabled(false);
		tideButton.setSelection(false);
		waveButton.setEnabled(false);
		waveButton.setSelection(false);
	}

	/**
	 * Creates the standard configurations part of the instrument tab.
	 * 
	 * @param parent
	 *            composite to hold the part
	 */
	private void setupStandardConfigurations(final Composite parent)
	{
		Group standardConfigurationsGroup = new Group(parent, SWT.NONE);
		GridLayout standardConfigurationsGroupGL = new GridLayout();
		standardConfigurationsGroupGL.verticalSpacing = 5;
		standardConfigurationsGroupGL.numColumns = 1;

		standardConfigurationsGroup.setLayout(standardConfigurationsGroupGL);
		standardConfigurationsGroup.setText(STANDARD_CONFIG);

		GridData standardConfigurationsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		standardConfigurationsGroup.setLayoutData(standardConfigurationsGroupGD);

		GridData buttonGD = new GridData(SWT.LEFT, SWT.FILL, true, false);

		Button tButton = new Button(standardConfigurationsGroup, SWT.PUSH);
		tButton.setText(VIRTUOSO + " T");
		tButton.setLayoutData(buttonGD);
		tButton.addSelectionListener(new SelectionAdapter()
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setupVirtuosoT();
				updateLoggerType();
			}

		});

		Button dButton = new Button(standardConfigurationsGroup, SWT.PUSH);
		dButton.setText(VIRTUOSO + " D");
		dButton.setLayoutData(buttonGD);
		dButton.addSelectionListener(new SelectionAdapter()
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setupVirtuosoD();
				updateLoggerType();
			}

		});

		Button doButton = new Button(standardConfigurationsGroup, SWT.PUSH);
		doButton.setText(VIRTUOSO + " DO");
		doButton.setLayoutData(buttonGD);
		doButton.addSelectionListener(new SelectionAdapter()
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setupVirtuosoDO();
				updateLoggerType();
			}

		});

		Button tdButton = new Button(standardConfigurationsGroup, SWT.PUSH);
		tdButton.setText(DUO + " T.D");
		tdButton.setLayoutData(buttonGD);
		tdButton.addSelectionListener(new SelectionAdapter()
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setupDuoTD();
				updateLoggerType();
			}

		});

		Button tdoButton = new Button(standardConfigurationsGroup, SWT.PUSH);
		tdoButton.setText(DUO + " T.DO");
		tdoButton.setLayoutData(buttonGD);
		tdoButton.addSelectionListener(new SelectionAdapter()
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setupDuoTDO();
				updateLoggerType();
			}

		});

		Button ctButton = new Button(standardConfigurationsGroup, SWT.PUSH);
		ctButton.setText(DUO + " C.T");
		ctButton.setLayoutData(buttonGD);
		ctButton.addSelectionListener(new SelectionAdapter()
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setupDuoCT();
				updateLoggerType();
			}

		});

		Button ctdButton = new Button(standardConfigurationsGroup, SWT.PUSH);
		ctdButton.setText(CONCERTO + " C.T.D");
		ctdButton.setLayoutData(buttonGD);
		ctdButton.addSelectionListener(new SelectionAdapter()
		{

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				setupConcertoCTD();
				updateLoggerType();
			}

		});
	}

	/**
	 * Sets instrument as Virtuoso D.
	 */
	private void setupVirtuosoD()
	{
		setPressureChannel(1);
		disableChannels(2);

		tideButton.setEnabled(true);
		waveButton.setEnabled(true);
	}

	/**
	 * Sets instrument as Virtuoso DO.
	 */
	private void setupVirtuosoDO()
	{
		setDissolvedOxygenChannel(1);
		disableChannels(2);
		tideButton.setEnabled(false);
		tideButton.setSelection(false);
		waveButton.setEnabled(false);
		waveButton.setSelection(false);
	}

	/**
	 * Sets instrument as Virtuoso T.
	 */
	private void setupVirtuosoT()
	{
		setTemperatureChannel(1);
		disableChannels(2);

		tideButton.setEnabled(false);
		tideButton.setSelection(false);
		waveButton.setEnabled(false);
		waveButton.setSelection(false);
	}

	/**
	 * Changes the logger label type with the current channel configuration (Virtuoso, Duo, Concerto or Maestro).
	 */
	private void updateLoggerType()
	{
		// The channel and T-string counts are rebuilt from the combos on every call, so they
		// always match the current selection.
		numberOfChannels = 0;
		numberOfTStringChannels = 0;
		String tstringMarketingLabel = "";
		String label = "";
        int nonCTDChannels = 0;
        boolean addLeadingDot = false;
        for (int i = 0; i < channels.length; i++)
        {
			// The first combo has no EMPTY item, so its selection index needs no offset.
			int offset = i == 0 ? 0 : 1;
            if (channels[i].isEnabled() && channels[i].getSelectionIndex() >= offset)
            {
                // The offset removes the EMPTY item that only combos after the first carry; the
                // isEnabled and ">= offset" checks above skip disabled combos and combos showing
                // EMPTY.
                L2ChannelKeyEnum channel = allChannels.get(channels[i].getSelectionIndex() - offset);
                // Temperature, pressure and conductivity do not count toward nonCTDChannels. More
                // than two non-CTD channels, with three or more channels in all, makes the logger
                // a Maestro.
                switch ((ModuleType) channel.getModuleType())
                {
                case L2_TEMP:
				case L2_PRES:
				case FE_COND:
                    break;
				case FE_PH:
					nonCTDChannels++;
					break;
				// A T-string counts as twelve channels and leaves the per-channel label loop
				// early. Its key is appended after the loop together with the count, for example a
				// key followed by 12.
				case FE_T12:
					tstringMarketingLabel = channel.getMarketingKey();
					numberOfChannels += 12;
					numberOfTStringChannels += 12;
					nonCTDChannels++;
					// T-string channels are appended to the label after the loop.
					continue;
				// Attitude adds two channels here and one more below, for three in all.
				case FE_ATTITUDE:
					numberOfChannels += 2;
					nonCTDChannels++;
					break;
				// A frequency module counts twice toward nonCTDChannels.
				case FE_FREQ:
					numberOfChannels++;
					nonCTDChannels += 2;
					break;
				default:
					nonCTDChannels++;
					break;
                }

                numberOfChannels++;
                label += addLeadingDot?".":"";
                label += channel.getMarketingKey();
            	addLeadingDot = true;
            }
        }
        if(numberOfTStringChannels > 0)
        {
        	// A separating dot is needed only when other channels come before the T-string.
        	if(numberOfChannels > numberOfTStringChannels)
        	{
        		label += ".";
        	}
    		label += tstringMarketingLabel + numberOfTStringChannels;
        }
		// Zero or one channel still gives the Virtuoso name, so an empty selection has a label.
		switch(numberOfChannels) {
			case 0:
			case 1:
				label = VIRTUOSO + " " + label;
				break;
			case 2:
				label = DUO + " " + label;
				break;
			default:
				if(nonCTDChannels > 2)
				{
					label = MAESTRO + " " + label;
					// A Maestro forces the dual carriage housing. Nothing in this method switches
					// it back when the selection later stops being a Maestro.
					singleCarriageButton.setSelection(false);
					dualCarriageButton.setSelection(true);
				}
				else
				{
					label = CONCERTO + " " + label;
				}
		}
		// The sampling feature name is appended to the label, and only one feature is taken, by
		// this order of checks.
		if (fast6Button.getSelection())
		{
			label += FAST6;
		}
		else if (fast12Button.getSelection())
		{
			label += FAST12;
		}
		else if (tideButton.getSelection())
		{
			label += TIDE;
		}
		else if (waveButton.getSelection())
		{
			label += WAVE;
		}
		// Update model
        model = label;

		// Update the dialog message
		setDialogMessage();
	}

	/**
	 * Listener for feature selection. Updates the logger type label and the dialog message.
	 */
	public class FeatureSelectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			updateLoggerType();
			setDialogMessage();
		}
	}

	/**
	 * Listener for selecting a channel in combo boxes. Enables and disables relative combo boxes based on a selected structure.
	 */
	public class ChannelSelectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			// Every combo after an EMPTY selection is reset and disabled, and the combo after a
			// real selection is enabled, so selections always form an unbroken run from the first
			// combo.
			channels[0].setEnabled(true);
			for (int i = 1; i < channels.length; ++i)
			{
				if (channels[i].getSelectionIndex() == 0)
				{
					for (int j = i + 1; j < channels.length; ++j)
					{
						channels[j].select(0);
						channels[j].setEnabled(false);
					}
				}
				else
				{
					if (i + 1 < channels.length)
					{
						channels[i + 1].setEnabled(true);
					}
				}
			}

			boolean foundPressureChannel = false;

			for (Combo channel : channels)
			{
				// A combo whose item count equals allChannels.size() has no EMPTY item, which here
				// means the first combo; its selection maps straight to allChannels. The other
				// branch subtracts one for the EMPTY item.
				if (channel.getItems().length == allChannels.size())
				{
					if (new L2ChannelType(allChannels.get(channel.getSelectionIndex())).isPressureChannel())
					{
						foundPressureChannel = true;
					}
				}
				else if (channel.getSelectionIndex() != 0 && new L2ChannelType(allChannels.get(channel.getSelectionIndex() - 1)).isPressureChannel())
				{
					foundPressureChannel = true;
					break;
				}
			}

			// Tide and wave sampling need a pressure channel; without one they are cleared as well
			// as disabled, so a hidden selection cannot carry into the label or the description.
			if (foundPressureChannel)
			{	if(!tideButton.getEnabled()) {
				tideButton.setEnabled(true);}
				if(!waveButton.getEnabled()) {
				waveButton.setEnabled(true);}
			}
			else
			{
				tideButton.setSelection(false);
				tideButton.setEnabled(false);
				waveButton.setSelection(false);
				waveButton.setEnabled(false);
			}

			setDialogMessage();
			// setDialogMessage runs before updateLoggerType here, so it shows the old model;
			// updateLoggerType sets the dialog message again once the model is updated.
			updateLoggerType();
		}

	}
}

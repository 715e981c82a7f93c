/*
 * Builds the SWT "Logger" tab of a factory configuration page and keeps its widgets and an
 * L2FactoryModel in step. fillTab creates the tab, and createTabContent builds the model-details,
 * features, defaults and channel-table areas before calling populate, which loads the model into
 * the widgets. Each listener copies one widget's state into the model and then asks the owning
 * page to re-check its dirty status. Choosing a logger type replaces the configured modules and
 * feature ticks with that standard configuration's defaults and recomputes latency and read time.
 * The page's populating and loadGenericCapabilites flags decide whether dirty checks run and
 * whether defaults or stored values are shown.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.logger2.factory.L2StandardConfigurations;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class L2FactoryInstrumentTab {

	private static final String SETTINGS_GROUP_HEADING_LABEL = "Model details";
	private static final String LATENCY_LABEL = "Latency (ms):";
	private static final String CONVERSION_LABEL = "Read time (ms):";
	private static final String AQUISITION_LABEL = "Acquisition (ms):";
	private static final String MEMORY_LABEL = "Memory type:";
	private static final String FEATURES_GROUP_LABEL = "Features";
	private static final String EXTERNAL_SERIAL_CHECK_LABEL = "Stream serial";
	private static final String EXTERNAL_USB_CHECK_LABEL = "Stream USB";
	private static final String DEFAULTS_GROUP_LABEL = "Default settings";
	private static final String BAUD_RATE_LABEL = "Serial connection speed:";
	private static final String AVERAGING_CHECK_LABEL = "Averaging";
	private static final String BURSTING_CHECK_LABEL = "Bursting";
	private static final String TIDE_CHECK_LABEL = "Tides";
	private static final String WAVE_CHECK_LABEL = "Waves";
	private static final String FASTSAMPLING_CHECK_LABEL = "Fast sampling";
	private static final String FASTAVERAGING_CHECK_LABEL = "Fast averaging";
	private static final String FASTBURST_CHECK_LABEL = "Fast bursting";
	private static final String FASTTIDE_CHECK_LABEL = "Fast tides";
	private static final String FASTWAVE_CHECK_LABEL = "Fast waves";

	/**
	 * Model that every listener writes into and that populate reads from; the channel table is
	 * given the same instance.
	 */
	private final L2FactoryModel factoryInstrument;
	private final TabFolder folder;
	/**
	 * Passed as the style bits to both the TabItem and its content Composite in fillTab.
	 */
	private final Integer style;
	/**
	 * Owning page: its populating flag suppresses dirty checks, its loadGenericCapabilites flag
	 * and isVirgin() choose between defaults and stored values, and checkDirtyStatus is called
	 * after each edit.
	 */
	private final L2PreConfiguredFactoryPage factoryPage;
	private final ClientL2Model clientInstrument;

	private Group settingsComp;

	private Label loggerLabel;
	private Combo loggerDropDown;

	private Label serialNumberLabel;
	private Text serialNumberTextBox;

	private Label firmwareLabel;
	private Label firmwareTextBox;

	private Label latencyLabel;
	private Label latencyTextBox;

	private Label conversionLabel;
	private Label conversionTextBox;

	private Label aquisitionLabel;
	private Label aquisitionTextBox;

	private Label memoryTypeLabel;
	private Label memoryTypeTextBox;

	private Label feBaudLabel;

	private Label powerCapacityLabel;
	private Combo powerCapacityCombo;

	private Group featureGroup;

	private Button externalSerialFeatureButton;
	private Button externalUSBFeatureButton;
	private Button averagingFeatureButton;
	private Button burstingFeatureButton;
	private Button tideFeatureButton;
	private Button waveFeatureButton;
	private Button fastSamplingFeatureButton;
	private Button fastAveragingFeatureButton;
	private Button fastBurstFeatureButton;
	private Button fastTideFeatureButton;
	private Button fastWaveFeatureButton;

	private Combo feBaudCombo;

	private Group sensorConfigurationGroup;
	private Group defaultsGroup;

	private Label baudRateLabel;
	private Combo baudRateDropDown;
	private Composite baudComp;

	private Composite channelComp;

	private L2FactoryInstrumentChannelTable channelTable;

	public class BaudDropDownListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			// Items are the decimal baud strings added in createDefaultsDisplay, so the selected
			// text parses directly to the speed stored in the model.
			final String selectedBaud = baudRateDropDown.getItem(baudRateDropDown.getSelectionIndex());
			factoryInstrument.setSerialConnectionSpeed(Integer.parseInt(selectedBaud));
			factoryPage.checkDirtyStatus();
		}
	}

	public class ExternalSerialFeatureButtonListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			factoryInstrument.allowSerialStreaming(externalSerialFeatureButton.getSelection());
			factoryPage.checkDirtyStatus();
		}
	}

	public class ExternalUSBFeatureButtonListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			factoryInstrument.allowUSBStreaming(externalUSBFeatureButton.getSelection());
			factoryPage.checkDirtyStatus();
		}
	}

	/**
	 * One listener serves every feature box. Toggling a base feature re-enables or disables its
	 * fast variant and copies the variant's current tick into the model. A disabled variant is
	 * unticked before its tick is copied, so the model no longer allows it either.
	 */
	public class FeatureListener extends SelectionAdapter {
		/**
		 * The event's widget picks the branch. A base box also recomputes its fast variant, while
		 * a fast box only writes its own flag.
		 */
		public void widgetSelected(SelectionEvent e) {

			if (e.widget.equals(averagingFeatureButton)) {
				factoryInstrument.allowAveraging(averagingFeatureButton.getSelection());
				fastAveragingFeatureButton
						.setEnabled(factoryInstrument.isCapableFastAveraging() && averagingFeatureButton.getSelection());
				if (!fastAveragingFeatureButton.isEnabled())
					fastAveragingFeatureButton.setSelection(false);
				factoryInstrument.allowFastAveraging(fastAveragingFeatureButton.getSelection());
			} else if (e.widget.equals(burstingFeatureButton)) {
				factoryInstrument.allowBursting(burstingFeatureButton.getSelection());
				fastBurstFeatureButton
						.setEnabled(factoryInstrument.isCapableFastBursting() && burstingFeatureButton.getSelection());
				if (!fastBurstFeatureButton.isEnabled())
					fastBurstFeatureButton.setSelection(false);
				factoryInstrument.allowFastBursting(fastBurstFeatureButton.getSelection());
			} else if (e.widget.equals(tideFeatureButton)) {
				factoryInstrument.allowTide(tideFeatureButton.getSelection());
				fastTideFeatureButton
						.setEnabled(factoryInstrument.isCapableFastTide() && tideFeatureButton.getSelection());
				if (!fastTideFeatureButton.isEnabled())
					fastTideFeatureButton.setSelection(false);
				factoryInstrument.allowFastTide(fastTideFeatureButton.getSelection());
			} else if (e.widget.equals(waveFeatureButton)) {
				factoryInstrument.allowWave(waveFeatureButton.getSelection());
				fastWaveFeatureButton
						.setEnabled(factoryInstrument.isCapableFastWave() && waveFeatureButton.getSelection());
				if (!fastWaveFeatureButton.isEnabled())
					fastWaveFeatureButton.setSelection(false);
				factoryInstrument.allowFastWave(fastWaveFeatureButton.getSelection());
			} else if (e.widget.equals(fastSamplingFeatureButton))
				factoryInstrument.allowFastSampling(fastSamplingFeatureButton.getSelection());
			else if (e.widget.equals(fastAveragingFeatureButton))
				factoryInstrument.allowFastAveraging(fastAveragingFeatureButton.getSelection());
			else if (e.widget.equals(fastBurstFeatureButton))
				factoryInstrument.allowFastBursting(fastBurstFeatureButton.getSelection());
			else if (e.widget.equals(fastTideFeatureButton))
				factoryInstrument.allowFastTide(fastTideFeatureButton.getSelection());
			else if (e.widget.equals(fastWaveFeatureButton))
				factoryInstrument.allowFastWave(fastWaveFeatureButton.getSelection());
			// Each event ends here, including one from a widget that matches no branch.
			factoryPage.checkDirtyStatus();
		}
	}

	public class FEBaudComboListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			// With FE baud support the items are "57600", "38400" and "19200". Without it the
			// single item is "NA" and the combo is disabled, so no selection reaches this parse.
			final String selectedBaud = feBaudCombo.getItem(feBaudCombo.getSelectionIndex());
			factoryInstrument.setFEBaud(Integer.parseInt(selectedBaud));
			factoryPage.checkDirtyStatus();

		}
	}

	/**
	 * One instance is attached to the serial box as both its verify and modify listener, and
	 * finishPopulate detaches and re-attaches it under that identity.
	 */
	public class InstrumentFactoryPageTextBoxListener implements ModifyListener, VerifyListener {
		public void modifyText(ModifyEvent event) {
			// The text is zero-padded to six digits before it is stored, so "42" becomes "000042".
			if (event.widget.equals(serialNumberTextBox)) {
				factoryInstrument.setSerialID(String.format("%06d",
						Integer.parseInt(serialNumberTextBox.getText())));
			}

			factoryPage.checkDirtyStatus();
		}

		@Override
		public void verifyText(VerifyEvent event) {
			((Text) event.widget).removeModifyListener(this);
			// Edits are refused by default, and the rules below can reverse that in order. Each
			// later rule overrides the earlier ones, so the backspace/delete allowance wins over
			// the length limit.
			event.doit = false;
			char myChar = event.character;
			String currentText = ((Text) event.widget).getText();

			// A paste carries its digits in event.text with no typed character.
			if (Character.isDigit(myChar) || (!event.text.isEmpty() && event.text.chars().allMatch(Character::isDigit)))
				event.doit = true;

			// A change that would leave more than six characters is refused. Backspace and delete
			// are re-allowed just below, so the box can still be shortened.
			if (currentText.length() - (event.end - event.start) + event.text.length() > 6)
				event.doit = false;

			if (myChar == '\b')
				event.doit = true;

			// Character 127 is the one carried by the delete key.
			if (myChar == '\b' || myChar == 127)
				event.doit = true;
			if (!currentText.contains(".") && myChar == '.')
				event.doit = false;
			((Text) event.widget).addModifyListener(this);

		}
	}

	public class LoggerModelDropDownListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {

			// Setting loadGenericCapabilites makes retreiveLoggerFeatures take its defaults
			// branch, so the feature ticks and model flags come from the chosen configuration
			// rather than from stored values.
			final String selectedLogger = loggerDropDown.getItem(loggerDropDown.getSelectionIndex());
			factoryPage.loadGenericCapabilites = true;
			retreiveLoggerFeatures(selectedLogger);
			// retreiveLoggerFeatures has already installed default modules, and this loop replaces
			// them with modules whose channels are also numbered from 1 and enabled. Latency and
			// read time are then computed from these replacements.
			AbstractFEModule[] modules = null;
			for (L2StandardConfigurations model : L2StandardConfigurations.values()) {
				if (model.getName().equals(selectedLogger)) {
					final int[] newAddress = model.getDefaultChannelAddresses();
					final String[] newChannel = model.getDefaultChannels();

					modules = new AbstractFEModule[newAddress.length];
					for (int index = 0; index < modules.length; index++) {
						modules[index] = new com.jalrivio.ruskin.data.sensors.Module(newAddress[index]);
						modules[index].setChannel(new L2FactoryChannel(newChannel[index]));
						modules[index].getChannel().setIndex(index + 1);
						modules[index].getChannel().setIsEnabled(true);
					}
					factoryInstrument.setConfiguredModules(modules);

					updateSystemLatency();
					updateSystemReadTime();
					aquisitionTextBox.setText(conversionTextBox.getText());
					factoryInstrument.setModelName(model.getModel());
					break;
				}

			}
			// The table is refreshed only after the model holds the new modules, so it shows the
			// chosen configuration.
			factoryPage.checkDirtyStatus();
			channelTable.updateTable();
			// The sensor configuration group is shown only when some new module carries a
			// PRESSURE_PARO channel. For a simulated instrument its visibility is left as it was.
			boolean hasParos = false;
			if (modules != null)
				for (AbstractFEModule mod : modules)
					if (mod.getChannel().getChannel().equals(L2ChannelKeyEnum.PRESSURE_PARO)) {
						hasParos = true;
						break;
					}
			if (!clientInstrument.isSimulated())
				sensorConfigurationGroup.setVisible(hasParos);

		}
	}

	public class PowerCapacityListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			// The combo was filled in L2Power.Capacity.values() order, so the selection index is
			// the enum ordinal. finishPopulate relies on the same mapping in reverse.
			factoryInstrument.setPowerCapacity(L2Power.Capacity.values()[powerCapacityCombo.getSelectionIndex()]);
			factoryPage.checkDirtyStatus();
		}
	}

	/**
	 * Listeners are created once and shared so that a remove call can find the same instance that
	 * an earlier add call registered.
	 */
	private final LoggerModelDropDownListener loggerModelDropDownListener = new LoggerModelDropDownListener();
	private final InstrumentFactoryPageTextBoxListener instrumentFactoryPageTextBoxListener;

	private final ExternalSerialFeatureButtonListener externalSerialFeatureButtonListener = new ExternalSerialFeatureButtonListener();
	private final ExternalUSBFeatureButtonListener externalUSBFeatureButtonListener = new ExternalUSBFeatureButtonListener();

	private final FeatureListener featureListener = new FeatureListener();

	private final BaudDropDownListener baudDropDownListener = new BaudDropDownListener();

	private final FEBaudComboListener feBaudComboListener = new FEBaudComboListener();
	private final PowerCapacityListener powerCapacityListener = new PowerCapacityListener();

	DecimalFormat threeDec = (DecimalFormat) NumberFormat
			.getInstance(new Locale("en"));

	/**
	 * Only stores its collaborators and builds no widgets. fillTab, or createTabContent with a
	 * parent, must run before populate or any listener can be used.
	 */
	public L2FactoryInstrumentTab(L2PreConfiguredFactoryPage tabFolder, L2FactoryModel factoryInstrument,
			ClientL2Model clientInstrument, TabFolder folder, int style) {

		this.factoryInstrument = factoryInstrument;
		this.folder = folder;
		this.style = style;
		this.factoryPage = tabFolder;
		this.clientInstrument = clientInstrument;

		instrumentFactoryPageTextBoxListener = new InstrumentFactoryPageTextBoxListener();

		threeDec.applyLocalizedPattern("0.000"); //$NON-NLS-1$

	}

	/**
	 * Spans three columns of the four-column tab grid. The table also gets this tab so it can
	 * reach the tab's methods.
	 */
	private void createChannelDisplay(Composite parent) {

		channelComp = new Composite(parent, SWT.NONE);
		GridLayout channelCompGL = new GridLayout();
		channelCompGL.numColumns = 1;
		channelComp.setLayout(channelCompGL);

		GridData channelCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		channelCompGD.horizontalSpan = 3;
		channelComp.setLayoutData(channelCompGD);
		channelTable = new L2FactoryInstrumentChannelTable(channelComp, factoryInstrument, this);
	}

	/**
	 * The two columns pair each base feature with its fast variant: averaging, bursting, tides and
	 * waves. Fast sampling is followed by an empty label, so serial and USB streaming share the
	 * last row.
	 */
	private void createConfigurationDisplay(Composite parent) {

		featureGroup = new Group(parent, SWT.NONE);
		GridLayout featureCompGL = new GridLayout();
		featureCompGL.numColumns = 2;
		featureCompGL.verticalSpacing = 1;
		featureCompGL.marginHeight = 0;
		featureGroup.setLayout(featureCompGL);

		GridData featureCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		featureGroup.setLayoutData(featureCompGD);

		featureGroup.setText(FEATURES_GROUP_LABEL);
		averagingFeatureButton = new Button(featureGroup, SWT.CHECK);
		averagingFeatureButton.setText(AVERAGING_CHECK_LABEL);
		averagingFeatureButton.addSelectionListener(featureListener);

		fastAveragingFeatureButton = new Button(featureGroup, SWT.CHECK);
		fastAveragingFeatureButton.setText(FASTAVERAGING_CHECK_LABEL);
		fastAveragingFeatureButton.addSelectionListener(featureListener);

		burstingFeatureButton = new Button(featureGroup, SWT.CHECK);
		burstingFeatureButton.setText(BURSTING_CHECK_LABEL);
		burstingFeatureButton.addSelectionListener(featureListener);

		fastBurstFeatureButton = new Button(featureGroup, SWT.CHECK);
		fastBurstFeatureButton.setText(FASTBURST_CHECK_LABEL);
		fastBurstFeatureButton.addSelectionListener(featureListener);

		tideFeatureButton = new Button(featureGroup, SWT.CHECK);
		tideFeatureButton.setText(TIDE_CHECK_LABEL);
		tideFeatureButton.addSelectionListener(featureListener);

		fastTideFeatureButton = new Button(featureGroup, SWT.CHECK);
		fastTideFeatureButton.setText(FASTTIDE_CHECK_LABEL);
		fastTideFeatureButton.addSelectionListener(featureListener);

		waveFeatureButton = new Button(featureGroup, SWT.CHECK);
		waveFeatureButton.setText(WAVE_CHECK_LABEL);
		waveFeatureButton.addSelectionListener(featureListener);

		fastWaveFeatureButton = new Button(featureGroup, SWT.CHECK);
		fastWaveFeatureButton.setText(FASTWAVE_CHECK_LABEL);
		fastWaveFeatureButton.addSelectionListener(featureListener);

		fastSamplingFeatureButton = new Button(featureGroup, SWT.CHECK);
		fastSamplingFeatureButton.setText(FASTSAMPLING_CHECK_LABEL);
		fastSamplingFeatureButton.addSelectionListener(featureListener);

		new Label(featureGroup, SWT.NONE);
		externalSerialFeatureButton = new Button(featureGroup, SWT.CHECK);
		externalSerialFeatureButton.setText(EXTERNAL_SERIAL_CHECK_LABEL);
		externalSerialFeatureButton.addSelectionListener(externalSerialFeatureButtonListener);
		externalUSBFeatureButton = new Button(featureGroup, SWT.CHECK);
		externalUSBFeatureButton.setText(EXTERNAL_USB_CHECK_LABEL);
		externalUSBFeatureButton.addSelectionListener(externalUSBFeatureButtonListener);
	}

	/**
	 * Holds the serial connection speed combo and the FE baud combo as two label/combo rows.
	 */
	private void createDefaultsDisplay(Composite parent) {

		defaultsGroup = new Group(parent, SWT.NONE);
		GridLayout defaultsGroupGL = new GridLayout();
		defaultsGroupGL.numColumns = 1;
		defaultsGroup.setLayout(defaultsGroupGL);
		GridData defaultsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		defaultsGroup.setLayoutData(defaultsGroupGD);
		defaultsGroup.setText(DEFAULTS_GROUP_LABEL);

		baudComp = new Composite(defaultsGroup, SWT.NONE);
		GridLayout baudCompGL = new GridLayout();
		baudCompGL.numColumns = 2;
		baudCompGL.marginHeight = 0;
		baudComp.setLayout(baudCompGL);

		baudRateLabel = new Label(baudComp, SWT.NONE);
		baudRateLabel.setText(BAUD_RATE_LABEL);

		baudRateDropDown = new Combo(baudComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		ArrayList<Integer> rates = new ArrayList<Integer>();

		boolean matched = false;
		// A rate is skipped when an equal rate is already in the list. The below-1200 test sits
		// inside the same scan, so it is reached only once the list already holds an entry.
		for (int supportedBaud : BaudUtility.BAUDS) {
			matched = false;
			for (int i = 0; i < rates.size(); i++) {
				if (rates.get(i).equals(supportedBaud) || supportedBaud < 1200) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				rates.add(Integer.valueOf(supportedBaud));
			}

		}
		// sort the rates in descending order
		Object[] rateArray = rates.toArray();
		// Bubble sort into descending order: for example, 9600, 115200, 19200 becomes 115200,
		// 19200, 9600, so the fastest speed is listed first.
		for (int i = 0; i < rateArray.length; i++) {
			for (int j = 0; j < rateArray.length - 1; j++) {
				if (((Integer) rateArray[j]) < ((Integer) rateArray[j + 1])) {
					Integer temp = (Integer) rateArray[j];
					rateArray[j] = rateArray[j + 1];
					rateArray[j + 1] = temp;
				}
			}
		}
		for (Object rate : rateArray) {
			baudRateDropDown.add(((Integer) rate).toString());
		}
		baudRateDropDown.pack();
		baudRateDropDown.addSelectionListener(baudDropDownListener);

		feBaudLabel = new Label(baudComp, SWT.NONE);
		feBaudLabel.setText("FE baud:");
		feBaudCombo = new Combo(baudComp, SWT.DROP_DOWN | SWT.READ_ONLY);

		// With FE baud support nothing is selected here, and finishPopulate later selects the
		// stored rate.
		if (factoryInstrument.hasFEBaud()) {
			feBaudCombo.setItems(new String[] { "57600", "38400", "19200" });

		} else {
			feBaudCombo.add("NA");
			feBaudCombo.select(0);
			feBaudCombo.setEnabled(false);
		}
		feBaudCombo.addSelectionListener(feBaudComboListener);
	}

	/**
	 * Builds the two-column label/value rows for logger type, serial number, firmware, timing
	 * figures, memory type and supply capacity.
	 */
	private void createLoggerDetailsDisplay(Composite parent) {

		settingsComp = new Group(parent, SWT.NONE);
		GridLayout settingsCompGL = new GridLayout();
		settingsCompGL.numColumns = 2;
		settingsCompGL.verticalSpacing = 1;
		settingsCompGL.marginHeight = 2;
		settingsComp.setLayout(settingsCompGL);

		GridData settingsCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		settingsComp.setLayoutData(settingsCompGD);
		settingsComp.setText(SETTINGS_GROUP_HEADING_LABEL);

		loggerLabel = new Label(settingsComp, SWT.NONE);
		loggerLabel.setText("Logger Type:");

		loggerDropDown = new Combo(settingsComp, SWT.READ_ONLY);
		loggerDropDown.addSelectionListener(loggerModelDropDownListener);

		// Items follow L2StandardConfigurations.values() order, so index 0 is the first constant,
		// which finishPopulate uses as the default and fallback model.
		for (L2StandardConfigurations model : L2StandardConfigurations.values()) {
			loggerDropDown.add(model.getName());

		}

		serialNumberLabel = new Label(settingsComp, SWT.NONE);
		serialNumberLabel.setText("Serial:");
		serialNumberTextBox = new Text(settingsComp, SWT.BORDER);
		GridData serialNumberTextBoxGD = new GridData();
		serialNumberTextBoxGD.widthHint = 50;
		serialNumberTextBox.setLayoutData(serialNumberTextBoxGD);
		// Created disabled, so the user cannot type in the serial box.
		serialNumberTextBox.setEnabled(false);
		serialNumberTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
		serialNumberTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);

		firmwareLabel = new Label(settingsComp, SWT.NONE);
		firmwareLabel.setText("Firmware:");
		// Firmware, latency, read time and acquisition are shown as labels, not text boxes, so
		// only code sets them.
		firmwareTextBox = new Label(settingsComp, SWT.SHADOW_OUT);
		GridData firmwareTextBoxGD = new GridData();
		firmwareTextBoxGD.widthHint = 50;
		firmwareTextBox.setLayoutData(firmwareTextBoxGD);

		latencyLabel = new Label(settingsComp, SWT.NONE);
		latencyLabel.setText(LATENCY_LABEL);
		latencyTextBox = new Label(settingsComp, SWT.SHADOW_OUT);
		GridData latencyTextBoxGD = new GridData();
		latencyTextBoxGD.widthHint = 50;
		latencyTextBox.setLayoutData(latencyTextBoxGD);
		latencyTextBox.setEnabled(true);

		conversionLabel = new Label(settingsComp, SWT.NONE);
		conversionLabel.setText(CONVERSION_LABEL);
		conversionTextBox = new Label(settingsComp, SWT.SHADOW_OUT);
		GridData conversionTextBoxGD = new GridData();
		conversionTextBoxGD.widthHint = 50;
		conversionTextBox.setLayoutData(conversionTextBoxGD);
		conversionTextBox.setEnabled(true);

		aquisitionLabel = new Label(settingsComp, SWT.NONE);
		aquisitionLabel.setText(AQUISITION_LABEL);
		aquisitionTextBox = new Label(settingsComp, SWT.SHADOW_OUT);
		GridData aquisitionTextBoxGD = new GridData();
		aquisitionTextBoxGD.widthHint = 50;
		aquisitionTextBox.setLayoutData(aquisitionTextBoxGD);
		aquisitionTextBox.setEnabled(true);
		memoryTypeLabel = new Label(settingsComp, SWT.SHADOW_OUT);
		memoryTypeLabel.setText(MEMORY_LABEL);
		// The memory type is read once when the widgets are built and is not refreshed by
		// populate.
		String memoryType = factoryInstrument.getMemoryType().getMemoryName();
		memoryTypeTextBox = new Label(settingsComp, SWT.NONE);
		memoryTypeTextBox.setText(memoryType);
		GridData memoryTypeTextBoxGD = new GridData();
		memoryTypeTextBox.setLayoutData(memoryTypeTextBoxGD);
		memoryTypeTextBox.setEnabled(true);

		powerCapacityLabel = new Label(settingsComp, SWT.NONE);
		powerCapacityLabel.setText("Supply capacity:");
		powerCapacityCombo = new Combo(settingsComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		powerCapacityCombo.addSelectionListener(powerCapacityListener);
		for (L2Power.Capacity capacity : L2Power.Capacity.values()) {
			powerCapacityCombo.add(capacity.getName());
		}
	}

	/**
	 * The widgets must exist before populate, because finishPopulate reads and writes every one of
	 * them.
	 */
	public void createTabContent(Composite parent) {
		createLoggerDetailsDisplay(parent);
		createConfigurationDisplay(parent);

		createDefaultsDisplay(parent);
		createChannelDisplay(parent);

		factoryPage.populating = true;
		populate();
	}

	/**
	 * The grid has four columns. The three groups fill the first three, so the channel display,
	 * which spans three columns, cannot fit in the remaining one and begins a new row.
	 */
	public void fillTab() {
		TabItem instrumentTab = new TabItem(folder, style);
		instrumentTab.setText("Logger");
		Composite instrumentTabComp = new Composite(folder, style);
		GridData salesForceTabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout instrumentTabCompGL = new GridLayout();
		instrumentTabCompGL.marginHeight = 1;
		instrumentTabCompGL.marginTop = 5;
		instrumentTabCompGL.verticalSpacing = 2;
		instrumentTabCompGL.numColumns = 4;
		instrumentTabComp.setLayoutData(salesForceTabCompGD);
		instrumentTabComp.setLayout(instrumentTabCompGL);
		instrumentTab.setControl(instrumentTabComp);
		createTabContent(instrumentTabComp);
		instrumentTabComp.pack();
	}

	protected void finishPopulate() {
		// The listener is detached so that the setText below neither passes through the digit
		// filter nor triggers modifyText, which would write back to the model and run a dirty
		// check.
		serialNumberTextBox.removeModifyListener(instrumentFactoryPageTextBoxListener);
		serialNumberTextBox.removeVerifyListener(instrumentFactoryPageTextBoxListener);

		// A virgin page with an unmodified model is treated as a new instrument and gets the first
		// configuration, the first power capacity, and that configuration's modules. These modules
		// do not get the channel numbering and enabling that the drop-down listener applies.
		if (factoryPage.isVirgin() && !factoryInstrument.isDirty()) // new instrument
		{
			loggerDropDown.select(0);
			powerCapacityCombo.select(0);
			factoryInstrument.setPowerCapacity(L2Power.Capacity.values()[0]);
			final int[] newAddress = L2StandardConfigurations.values()[0].getDefaultChannelAddresses();
			final String[] newChannel = L2StandardConfigurations.values()[0].getDefaultChannels();

			AbstractFEModule[] modules = new AbstractFEModule[newAddress.length];
			for (int index = 0; index < modules.length; index++) {
				modules[index] = new com.jalrivio.ruskin.data.sensors.Module(newAddress[index]);
				modules[index].setChannel(new L2FactoryChannel(newChannel[index]));
			}
			factoryInstrument.setConfiguredModules(modules);
			factoryInstrument.setModelName(L2StandardConfigurations.values()[0].getModel());
			updateSystemLatency();
			updateSystemReadTime();
			aquisitionTextBox.setText(conversionTextBox.getText());
		} else {
			// Builds the list of channel keys of the stored modules, in module order, so it can be
			// compared with each configuration's default channel list.
			AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();
			String[] channels = new String[modules.length];
			for (int idx = 0; idx < channels.length; idx++) {
				channels[idx] = modules[idx].getChannel().getChannel().getKey();
			}
			// Each configuration with the same channels overwrites selection, but the search stops
			// only at one whose nine default feature flags also equal the model's. If
			// configurations A and B share the channels and only B's flags match, B is chosen. If
			// neither matches, the later one, B, remains selected.
			String selection = null;
			for (L2StandardConfigurations model : L2StandardConfigurations.values()) {
				if (Arrays.equals(model.getDefaultChannels(), channels)) {
					selection = model.getName();
					if (model.getDefaultFastSamplingSelection() != factoryInstrument.isFastSamplingAllowed())
						continue;
					if (model.getDefaultBurstingSelection() != factoryInstrument.isBurstingAllowed())
						continue;
					if (model.getDefaultFastBurstingSelection() != factoryInstrument.isFastBurstingAllowed())
						continue;
					if (model.getDefaultAveragingSelection() != factoryInstrument.isAveragingAllowed())
						continue;
					if (model.getDefaultFastAveragingSelection() != factoryInstrument.isFastAveragingAllowed())
						continue;
					if (model.getDefaultTideSelection() != factoryInstrument.isTideAllowed())
						continue;
					if (model.getDefaultFastTideSelection() != factoryInstrument.isFastTideAllowed())
						continue;
					if (model.getDefaultWaveSelection() != factoryInstrument.isWaveAllowed())
						continue;
					if (model.getDefaultFastWaveSelection() != factoryInstrument.isFastWaveAllowed())
						continue;

					selection = model.getName();
					break;
				}
			}
			// When no configuration has these channels, the first one is selected and its default
			// modules replace the stored ones.
			if (selection != null) {
				for (int i = 0; i < loggerDropDown.getItemCount(); i++) {
					if (loggerDropDown.getItem(i).equals(selection)) {
						loggerDropDown.select(i);
						break;
					}
				}
			} else {
				loggerDropDown.select(0);
				final int[] newAddress = L2StandardConfigurations.values()[0].getDefaultChannelAddresses();
				final String[] newChannel = L2StandardConfigurations.values()[0].getDefaultChannels();
				modules = new AbstractFEModule[newAddress.length];
				for (int index = 0; index < modules.length; index++) {
					modules[index] = new com.jalrivio.ruskin.data.sensors.Module(newAddress[index]);
					modules[index].setChannel(new L2FactoryChannel(newChannel[index]));
				}
				factoryInstrument.setConfiguredModules(modules);
			}
			updateSystemLatency();
			updateSystemReadTime();
			aquisitionTextBox.setText(conversionTextBox.getText());
			String connectionSpeed = null;
			// Selects the entry equal to the stored speed, and leaves nothing selected if that
			// speed is not listed. Without a serial port, the list is replaced by a disabled "NA".
			if (clientInstrument.hasSerial()) {
				connectionSpeed = Integer.toString(factoryInstrument.getSerialConnectionSpeed());
				for (int i = 0; i < baudRateDropDown.getItemCount(); i++) {
					if (baudRateDropDown.getItem(i).equals(connectionSpeed)) {
						baudRateDropDown.select(i);
						break;
					}
				}
			} else {
				baudRateDropDown.setItems(new String[] { "NA" });
				baudRateDropDown.select(0);
				baudRateDropDown.setEnabled(false);
			}
			powerCapacityCombo.select(factoryInstrument.getPowerCapacity().ordinal());
		}
		serialNumberTextBox.setText(factoryInstrument.getSerialID());
		// Developer firmware versions are shown in orange.
		if (clientInstrument.isDeveloperVersion())
			firmwareTextBox.setForeground(Colours.ORANGE);
		firmwareTextBox.setText(clientInstrument.getFirmwareVersion().toString());

		serialNumberTextBox.addModifyListener(instrumentFactoryPageTextBoxListener);
		serialNumberTextBox.addVerifyListener(instrumentFactoryPageTextBoxListener);

		// Base features follow capability alone, while a fast variant also needs its base box
		// ticked. This must precede retreiveLoggerFeatures, which writes ticks only to enabled
		// boxes.
		averagingFeatureButton.setEnabled(factoryInstrument.isCapableAveraging());
		burstingFeatureButton.setEnabled(factoryInstrument.isCapableBursting());
		tideFeatureButton.setEnabled(factoryInstrument.isCapableTide());
		waveFeatureButton.setEnabled(factoryInstrument.isCapableWave());
		fastSamplingFeatureButton.setEnabled(factoryInstrument.isCapableFastSampling());
		fastAveragingFeatureButton
				.setEnabled(factoryInstrument.isCapableFastAveraging() && averagingFeatureButton.getSelection());
		fastBurstFeatureButton
				.setEnabled(factoryInstrument.isCapableFastBursting() && burstingFeatureButton.getSelection());
		fastTideFeatureButton.setEnabled(factoryInstrument.isCapableFastTide() && tideFeatureButton.getSelection());
		fastWaveFeatureButton.setEnabled(factoryInstrument.isCapableFastWave() && waveFeatureButton.getSelection());

		externalSerialFeatureButton.setEnabled(factoryInstrument.isCapableSerialStreaming());
		externalUSBFeatureButton.setEnabled(factoryInstrument.isCapableUSBStreaming());
		// Loads ticks for the selected logger type: its defaults on a virgin page or after a type
		// change, otherwise the model's stored flags.
		retreiveLoggerFeatures(loggerDropDown.getItem(loggerDropDown.getSelectionIndex()));

		if (factoryInstrument.hasFEBaud()) {

			// Selects the item equal to the stored FE baud. If no item matches, the combo keeps
			// whatever selection it had.
			int baud = factoryInstrument.getFEBaud();
			for (int i = 0; i < feBaudCombo.getItemCount(); i++) {
				if (baud == Integer.parseInt(feBaudCombo.getItem(i)))
					feBaudCombo.select(i);
			}
			feBaudCombo.setEnabled(true);

		} else {
			feBaudCombo.setEnabled(false);
		}
	}

	/**
	 * Applies the same six-digit zero padding as modifyText, for callers that need the model
	 * updated from the box's current text.
	 */
	public void updateSerialNumber() {
		factoryInstrument.setSerialID(String.format("%06d",
				Integer.parseInt(serialNumberTextBox.getText())));
	}

	/**
	 * Raises the populating flag so the latency and read-time updates skip dirty checks, then
	 * refreshes the table because finishPopulate may have replaced the modules.
	 */
	public void populate() {
		factoryPage.populating = true;
		finishPopulate();
		channelTable.updateTable();
	}

	/**
	 * Finds the configuration whose display name matches. The defaults branch below dereferences
	 * it, so the name must match one of them.
	 */
	private void retreiveLoggerFeatures(String selectedLogger) {
		L2StandardConfigurations logger = null;
		for (L2StandardConfigurations model : L2StandardConfigurations.values()) {
			if (model.getName().equals(selectedLogger)) {
				logger = model;
				break;
			}
		}
		// Defaults branch: installs the configuration's default modules and copies its default
		// ticks into the box and the model for each enabled base or streaming box. For disabled
		// boxes the model keeps its previous flag.
		if (factoryPage.isVirgin() || factoryPage.loadGenericCapabilites)
		{
			final int[] newAddress = logger.getDefaultChannelAddresses();
			final String[] newChannel = logger.getDefaultChannels();
			
			AbstractFEModule[] modules = new AbstractFEModule[newAddress.length];
			for(int index=0; index<modules.length;index++){
				modules[index] = new com.jalrivio.ruskin.data.sensors.Module(newAddress[index]);
				modules[index].setChannel(new L2FactoryChannel(newChannel[index]));
			}
			factoryInstrument.setConfiguredModules(modules);
			if (externalSerialFeatureButton.isEnabled())
			{
				externalSerialFeatureButton.setSelection(logger.getDefaultSerialstreamingSelection());
				factoryInstrument.allowSerialStreaming(logger.getDefaultSerialstreamingSelection());
			}
			if (externalUSBFeatureButton.isEnabled())
			{
				externalUSBFeatureButton.setSelection(logger.getDefaultUSBstreamingSelection());
				factoryInstrument.allowUSBStreaming(logger.getDefaultUSBstreamingSelection());
			}
			if (averagingFeatureButton.isEnabled())
			{
				averagingFeatureButton.setSelection(logger.getDefaultAveragingSelection());
				factoryInstrument.allowAveraging(logger.getDefaultAveragingSelection());

			}
			if (burstingFeatureButton.isEnabled())
			{
				burstingFeatureButton.setSelection(logger.getDefaultBurstingSelection());
				factoryInstrument.allowBursting(logger.getDefaultBurstingSelection());
			}
			if (tideFeatureButton.isEnabled())
			{
				tideFeatureButton.setSelection(logger.getDefaultTideSelection());
				factoryInstrument.allowTide(logger.getDefaultTideSelection());
			}
			if (waveFeatureButton.isEnabled())
			{
				waveFeatureButton.setSelection(logger.getDefaultWaveSelection());
				factoryInstrument.allowWave(logger.getDefaultWaveSelection());
			}
			if (fastSamplingFeatureButton.isEnabled())
			{
				fastSamplingFeatureButton.setSelection(logger.getDefaultFastSamplingSelection());
				factoryInstrument.allowFastSampling(logger.getDefaultFastSamplingSelection());
			}
			// Each fast box is enabled only when the instrument is capable and its base box is
			// ticked. Its tick and model flag, however, come from capability and the configuration
			// default alone.
			fastAveragingFeatureButton
					.setEnabled(factoryInstrument.isCapableFastAveraging() && averagingFeatureButton.getSelection());
			fastAveragingFeatureButton
					.setSelection(factoryInstrument.isCapableFastAveraging()
							&& logger.getDefaultFastAveragingSelection());
			factoryInstrument.allowFastAveraging(factoryInstrument.isCapableFastAveraging()
					&& logger.getDefaultFastAveragingSelection());
			fastBurstFeatureButton
					.setEnabled(factoryInstrument.isCapableFastBursting() && burstingFeatureButton.getSelection());
			fastBurstFeatureButton
					.setSelection(factoryInstrument.isCapableFastBursting()
							&& logger.getDefaultFastBurstingSelection());
			factoryInstrument.allowFastBursting(factoryInstrument.isCapableFastBursting()
					&& logger.getDefaultFastBurstingSelection());

			fastTideFeatureButton
					.setEnabled(factoryInstrument.isCapableFastTide() && tideFeatureButton.getSelection());
			fastTideFeatureButton.setSelection(
					factoryInstrument.isCapableFastTide() && logger.getDefaultFastTideSelection());
			factoryInstrument.allowFastTide(
					factoryInstrument.isCapableFastTide() && logger.getDefaultFastTideSelection());
			fastWaveFeatureButton
					.setEnabled(factoryInstrument.isCapableFastWave() && waveFeatureButton.getSelection());
			fastWaveFeatureButton.setSelection(
					factoryInstrument.isCapableFastWave() && logger.getDefaultFastWaveSelection());
			factoryInstrument.allowFastWave(
					factoryInstrument.isCapableFastWave() && logger.getDefaultFastWaveSelection());
		} else {
			// Stored-values branch: only enabled boxes receive the model's flags, and disabled
			// boxes keep their current tick.
			if (averagingFeatureButton.isEnabled())
				averagingFeatureButton.setSelection(factoryInstrument.isAveragingAllowed());
			if (burstingFeatureButton.isEnabled())
				burstingFeatureButton.setSelection(factoryInstrument.isBurstingAllowed());
			if (tideFeatureButton.isEnabled())
				tideFeatureButton.setSelection(factoryInstrument.isTideAllowed());
			if (waveFeatureButton.isEnabled())
				waveFeatureButton.setSelection(factoryInstrument.isWaveAllowed());
			if (fastAveragingFeatureButton.isEnabled())
				fastAveragingFeatureButton.setSelection(factoryInstrument.isFastAveragingAllowed());
			if (fastBurstFeatureButton.isEnabled())
				fastBurstFeatureButton.setSelection(factoryInstrument.isFastBurstingAllowed());
			if (fastTideFeatureButton.isEnabled())
				fastTideFeatureButton.setSelection(factoryInstrument.isFastTideAllowed());
			if (fastWaveFeatureButton.isEnabled())
				fastWaveFeatureButton.setSelection(factoryInstrument.isFastWaveAllowed());
			if (fastSamplingFeatureButton.isEnabled())
				fastSamplingFeatureButton.setSelection(factoryInstrument.isFastSamplingAllowed());
			if (externalSerialFeatureButton.isEnabled())
				externalSerialFeatureButton.setSelection(factoryInstrument.isSerialStreamingAllowed());
			if (externalUSBFeatureButton.isEnabled())
				externalUSBFeatureButton.setSelection(factoryInstrument.isUSBStreamingAllowed());
		}
	}

	/**
	 * System latency is the largest latency among the configured modules. For channel latencies
	 * 10, 250 and 40 it is 250, and with no modules it stays 0.
	 */
	public void updateSystemLatency() {
		int longestLatency = 0;
		AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();
		for (AbstractFEModule module : modules)
			longestLatency = Math.max(longestLatency, module.getChannel().getLatency());

		latencyTextBox.setText(Integer.toString(longestLatency));

		factoryInstrument.setSystemLatency(longestLatency);
		// While the page is populating, the model changes are not reported as dirty.
		if (!factoryPage.populating)
			factoryPage.checkDirtyStatus();
	}

	/**
	 * Read time is the largest channel read time across the modules and is shown as both the
	 * read-time and acquisition figure. For read times 30, 120 and 75 both show 120.
	 */
	public void updateSystemReadTime() {
		int longestReadTime = 0;
		AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();
		for (AbstractFEModule module : modules)
			longestReadTime = Math.max(longestReadTime, module.getChannel().getReadTime());
		conversionTextBox.setText(Integer.toString(longestReadTime));
		aquisitionTextBox.setText(Integer.toString(longestReadTime));
		factoryInstrument.setSystemReadTime(longestReadTime);
		if (!factoryPage.populating)
			factoryPage.checkDirtyStatus();
	}

}

package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.factory.product.Product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * <code>SensorPack</code>
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SensorPack {

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Channels {

		@JsonProperty("primary")
		private List<ChannelSpec> primaryChannels = new ArrayList<>();

		@JsonProperty("secondary")
		private List<ChannelSpec> secondaryChannels = new ArrayList<>();

		@JsonProperty("compensation")
		private List<ChannelSpec> compensationChannels = new ArrayList<>();

		@JsonProperty("minfw")
		private double minimumFirmwareVersion = -1.0;

		@JsonProperty("maxfw")
		private double maximumFirmwareVersion = -1.0;

		@JsonProperty("minhw")
		private int minimumHardwareVersion = -1;

		@JsonProperty("maxhw")
		private int maximumHardwareVersion = -1;

		@JsonProperty("visibility")
		private Map<String, Boolean> visibility = new HashMap<>();

		@JsonProperty("wavelength")
		private Map<String, String> wavelength = new HashMap<>();

		/**
		 * <code>keysOf</code> does something.
		 * 
		 * @param specs
		 * @return an instance of {@link List<String>}
		 */
		private static List<String> keysOf(List<ChannelSpec> specs) {
			return specs.stream()
				.map(ChannelSpec::getKey)
				.collect(Collectors.toList());
		}

		/**
		 * <code>getAllChannelSpecs</code> does something.
		 * 
		 * @return an instance of {@link List<ChannelSpec>}
		 */
		public List<ChannelSpec> getAllChannelSpecs() {
			// Order is primary, then secondary, then compensation; duplicates are kept.
			return Stream.of(primaryChannels, secondaryChannels, compensationChannels)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		}

		/**
		 * <code>getAllChannels</code> does something.
		 * 
		 * @return a {@link List<String>} object.
		 */
		public List<String> getAllChannels() {
			return keysOf(getAllChannelSpecs());
		}

		/**
		 * <code>getCompensationChannelSpecs</code> does something.
		 * 
		 * @return an instance of {@link List<ChannelSpec>}
		 */
		public List<ChannelSpec> getCompensationChannelSpecs() {
			return compensationChannels;
		}

		/**
		 * <code>getCompensationChannels</code> does something.
		 * 
		 * @return a {@link List<String>} object.
		 */
		public List<String> getCompensationChannels() {
			return keysOf(compensationChannels);
		}

		/**
		 * <code>getPrimaryChannelSpecs</code> does something.
		 * 
		 * @return an instance of {@link List<ChannelSpec>}
		 */
		public List<ChannelSpec> getPrimaryChannelSpecs() {
			return primaryChannels;
		}

		/**
		 * <code>getPrimaryChannels</code> does something.
		 * 
		 * @return a {@link List<String>} object.
		 */
		public List<String> getPrimaryChannels() {
			return keysOf(primaryChannels);
		}

		/**
		 * <code>getSecondaryChannelSpecs</code> does something.
		 *     
		 * @return an instance of {@link List<ChannelSpec>}
		 */
		public List<ChannelSpec> getSecondaryChannelSpecs() {
		    return secondaryChannels;
		}

		/**
		 * <code>getSecondaryChannels</code> does something.
		 * 
		 * @return a {@link List<String>} object.
		 */
		public List<String> getSecondaryChannels() {
			return keysOf(secondaryChannels);
		}

		/**
		 * <code>getVisibility</code> does something.
		 * 
		 * @param channelKey
		 * @return a boolean.
		 */
		public boolean getVisibility(String channelKey) {
			// A channel that has no entry in the visibility map is shown.
			return visibility.getOrDefault(channelKey, true);
		}

		/**
		 * <code>getWavelength</code> does something.
		 * 
		 * @param spec
		 * @return a {@link String} object.
		 */
		public String getWavelength(ChannelSpec spec) {
			// A wavelength on the spec wins over the set's map; if neither gives one, the result
			// is an empty string.
			if (!spec.getWavelength().isEmpty()) {
				return spec.getWavelength();
			}
			return wavelength.getOrDefault(spec.getKey(), "");
		}

		/**
		 * <code>isValid</code> does something.
		 * 
		 * @param hardwareVersion
		 * @param cpuFirmware
		 * @return a boolean.
		 */
		public boolean isValid(int hardwareVersion, FirmwareVersion cpuFirmware) {
			return isHardwareValid(hardwareVersion) && isFirmwareValid(cpuFirmware);
		}

		/**
		 * <code>isFirmwareValid</code> does something.
		 * 
		 * @param cpuFirmware
		 * @return a boolean.
		 */
		public boolean isFirmwareValid(FirmwareVersion cpuFirmware) {
			// Unknown (null) or developer firmware skips the version range entirely, so every
			// channel set counts as valid for it.
			if (cpuFirmware == null || cpuFirmware.isDeveloper()) {
				return true;
			}
			// A negative maxfw means there is no upper limit, so only the lower bound is checked;
			// a negative minfw becomes 0.000, which lets every release through.
			if (isMaximumFirmwareVersionOpenEnded()) {
				return !cpuFirmware.isOlderThan(getMinimumFirmwareVersion());
			}
			FirmwareVersion minFirmwareVersion = getMinimumFirmwareVersion();
			FirmwareVersion maxFirmwareVersion = getMaximumFirmwareVersion();
			// Both bounds are inclusive: with minfw 1.100 and maxfw 1.300, firmware 1.100 and
			// 1.300 both pass, while 1.301 fails.
			return (cpuFirmware.equals(minFirmwareVersion) || cpuFirmware.isNewerThan(minFirmwareVersion)) &&
					(cpuFirmware.equals(maxFirmwareVersion) || cpuFirmware.isOlderThan(maxFirmwareVersion));
		}

		/**
		 * <code>getMaximumFirmwareVersion</code> does something.
		 * 
		 * @return an instance of {@link FirmwareVersion}
		 */
		private FirmwareVersion getMaximumFirmwareVersion() {
			// The bound is formatted to three decimals before parsing, so a maxfw of 1.5 becomes
			// "1.500" and a double such as 1.1999999 rounds to "1.200".
			return FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", maximumFirmwareVersion));
		}

		/**
		 * <code>getMinimumFirmwareVersion</code> does something.
		 * 
		 * @return an instance of {@link FirmwareVersion}
		 */
		private FirmwareVersion getMinimumFirmwareVersion() {
			if (isMinimumFirmwareVersionOpenEnded()) {
				return FirmwareVersion.of("0.000");
			}
			return FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", minimumFirmwareVersion));
		}

		/**
		 * <code>isHardwareValid</code> does something.
		 * 
		 * @param hardwareVersion
		 * @return a boolean.
		 */
		public boolean isHardwareValid(int hardwareVersion) {
			// A negative hardware version means the version is unknown and matches every set;
			// getAllChannels(Product) passes -10 for this reason.
			if (hardwareVersion < 0) {
				return true;
			}
			if (isMaximumHardwareVersionOpenEnded()) {
				// A negative maxhw leaves the range open at the top. A negative minhw also passes
				// every non-negative version, because the comparison is a plain >=.
				return hardwareVersion >= minimumHardwareVersion;
			}
			return hardwareVersion >= minimumHardwareVersion && hardwareVersion <= maximumHardwareVersion;
		}

		/**
		 * <code>isMaximumFirmwareVersionOpenEnded</code> does something.
		 * 
		 * @return a boolean.
		 */
		private boolean isMaximumFirmwareVersionOpenEnded() {
			return maximumFirmwareVersion < 0;
		}

		/**
		 * <code>isMaximumHardwareVersionOpenEnded</code> does something.
		 * 
		 * @return a boolean.
		 */
		private boolean isMaximumHardwareVersionOpenEnded() {
			return maximumHardwareVersion < 0;
		}

		/**
		 * <code>isMinimumFirmwareVersionOpenEnded</code> does something.
		 * 
		 * @return a boolean.
		 */
		private boolean isMinimumFirmwareVersionOpenEnded() {
			return minimumFirmwareVersion < 0;
		}

		/**
		 * <code>supports</code> does something.
		 * 
		 * @param key
		 * @return a boolean.
		 */
		public boolean supports(String key) {
			return getPrimaryChannels().contains(key) ||
					getSecondaryChannels().contains(key) ||
					getCompensationChannels().contains(key);
		}

		/**
		 * <code>getSpecSensors</code> does something.
		 * 
		 * @return a {@link Map<String, String>} containing sensor name.
		 */
		public Map<String, String> getSpecSensors() {
			Map<String, String> specSensors = new HashMap<>();
			for (ChannelSpec spec : getAllChannelSpecs()) {
				if (!spec.getSensor().isEmpty()) {
					// putIfAbsent keeps the first spec, in primary, secondary, compensation order,
					// when a key appears more than once.
					specSensors.putIfAbsent(spec.getKey(), spec.getSensor());
				}
			}
			return specSensors;
		}

	}

	/**
	 * <code>ChannelSelectionDialog</code>
	 * 
	 */
	private static class ChannelSelectionDialog extends Dialog {

		SensorPack sensorPack;
		List<String> channelOptions;
		List<String> selection;

		private final List<Combo> combos = new ArrayList<>();

		/**
		 * Constructor.
		 * 
		 * @param options
		 * @param sensorPack
		 */
		public ChannelSelectionDialog(List<String> options, SensorPack sensorPack) {
			super(Display.getDefault().getActiveShell());
			setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE);
			this.channelOptions = options;
			this.sensorPack = sensorPack;
		}

		/** {@inheritDoc} */
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Select channels for " + sensorPack.getCode());
		}

		/**
		 * <code> createButtonsForButtonBar</code> does something.
		 * You're to override this.
		 * 
		 * @param parent
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		/** {@inheritDoc} */
		@Override
		protected Control createDialogArea(Composite parent) {

			Composite container = (Composite) super.createDialogArea(parent);

			// create a combo for each option
			for (String channels : channelOptions) {
				Combo combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
				// add combo options
				for (String option : channels.split("\\|")) {
					// Each '|' separated option must be a channel key that Channel.get can
					// resolve; the label combines its factory label and its key.
					Channel channel = Channel.get(option);
					String label = String.format("%s %s", channel.getFactoryLabel(), channel.getKey());
					combo.setData(label, channel);
					combo.add(label);
				}
				// default to first item
				combo.select(0);
				// track combo for later reference
				combos.add(combo);
			}

			return container;
		}

		/** {@inheritDoc} */
		@Override
		protected Point getInitialSize() {
			// The height grows by 50 pixels per combo, for example three entries give 400 by 250.
			return new Point(400, 100 + channelOptions.size() * 50);
		}

		/**
		 * Closing the shell (e.g. with Escape) is ignored, so the dialog only ends through OK.
		 */
		@Override
		protected void handleShellCloseEvent() {
			// Keep the dialog open until OK sets the selection.
		}

		/**
		 * <code>getSelection</code> does something.
		 * 
		 * @return an instance of {@link List<String>}
		 */
		public List<String> getSelection() {
			return selection;
		}

		/** {@inheritDoc} */
		@Override
		protected void okPressed() {
			List<String> selections = new ArrayList<>();
			for (Combo combo : combos) {
				// Each combo's text is its label, which maps back to the Channel through setData.
				// Selections come out in the same order as the primary entries.
				selections.add(((Channel)combo.getData(combo.getText())).getKey());
			}
			this.selection = selections;
			super.okPressed();
		}

	}

	/**
	 * <code>SensorPackSelectionDialog</code>
	 * 
	 */
	private static class SensorPackSelectionDialog extends Dialog {

		private SensorPack sensorPack;

		private SensorPack selection;
		private Combo sensorPackCombo;


		/**
		 * Constructor.
		 * 
		 * @param sensorPack
		 * 
		 */
		public SensorPackSelectionDialog(SensorPack sensorPack) {
			super(Display.getDefault().getActiveShell());
			setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE);
			this.sensorPack = sensorPack;
		}

		/** {@inheritDoc} */
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Select sensor pack substitution for " + sensorPack.getCode());
		}

		/**
		 * <code> createButtonsForButtonBar</code> does something.
		 * You're to override this.
		 * 
		 * @param parent
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		/** {@inheritDoc} */
		@Override
		protected Control createDialogArea(Composite parent) {

			Composite container = (Composite) super.createDialogArea(parent);

			// create a combo listing the substitution options
			sensorPackCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
			for (SensorPack option : sensorPack.getSensorPackSubstitutionOptions()) {
				String label = option.getCode() + ": " + option.getDescription();
				sensorPackCombo.setData(label, option);
				sensorPackCombo.add(label);
			}
			// default to first item
			sensorPackCombo.select(0);

			return container;
		}

		/** {@inheritDoc} */
		@Override
		protected Point getInitialSize() {
			return new Point(400, 200);
		}

		/**
		 * <code>getSelection</code> does something.
		 * 
		 * @return an instance of {@link SensorPack}
		 */
		public SensorPack getSelection() {
			return selection;
		}

		/** {@inheritDoc} */
		@Override
		protected void okPressed() {
			// The label is the key into the combo's data, so two options with the same code and
			// description map to whichever was stored last.
			this.selection = (SensorPack)sensorPackCombo.getData(sensorPackCombo.getText());
			super.okPressed();
		}

	}

	/** Internal **/
	private static final Map<String, SensorPack> map = new HashMap<>();

	/** Sensor pack always starts with prefix 'S' **/
	public static final String KEY = "S";

	/** Default hardware ID value: Applies to all hardware IDs. */
	public static final int DEFAULT_VALID_HARDWARD_ID = -1;

	/** Sensor firmware: code to name */
	private static final Map<String, String> SENSOR_NAMES;

	static {
		// The registry is filled once when the class loads. Gen4 entries go in second, so a code
		// present in both files takes the Gen4 definition.
		List<SensorPack> sensorPacks = JsonUtils.loadConfigurationJson("sensorPack.json", new TypeReference<List<SensorPack>>() {});
		List<SensorPack> gen4SensorPacks = JsonUtils.loadConfigurationJson("sensorPackGen4.json", new TypeReference<List<SensorPack>>() {});
		sensorPacks.forEach(s -> map.put(s.getCode(), s));
		gen4SensorPacks.forEach(s -> map.put(s.getCode(), s));

		SENSOR_NAMES = new HashMap<>();
		SENSOR_NAMES.put("chl-a", "RBRcoda chl-a");
		SENSOR_NAMES.put("D", "Pressure");
		SENSOR_NAMES.put("PAR", "RBRcoda PAR");
		SENSOR_NAMES.put("QUAD", "RBRquadrante");
		SENSOR_NAMES.put("rad", "RBRcoda rad");
		SENSOR_NAMES.put("T", "Temperature");
		SENSOR_NAMES.put("TRI", "RBRtridente");
		SENSOR_NAMES.put("Tu", "RBRcoda Tu");
		SENSOR_NAMES.put("T.ODO", "RBRcoda T.ODO");
	}

	/**
	 * <code>get</code> does something.
	 * 
	 * @param key
	 * @return an instance of {@link SensorPack}
	 */
	public static SensorPack get(String key) {
		return map.get(key);
	}

	/**
	 * <code>isValid</code> does something.
	 * 
	 * @param key
	 * @return a boolean.
	 */
	public static boolean isValid(String key) {
		return map.containsKey(key);
	}

	@JsonProperty("key")
	private String code;

	@JsonProperty("channels")
	private List<Channels> channels = new ArrayList<>();

	@JsonProperty("sensors")
	private Map<String, String> sensors = new HashMap<>();

	@JsonProperty("pressurerating")
	private int pressureRating = -1;

	@JsonProperty("isSerial")
	private boolean isSerial = false;

	@JsonProperty("module")
	private String module;

	@JsonProperty("componentkey")
	private String componentKey = "";

	// internal substitution key
	@JsonProperty("sensorpacks")
	private List<String> sensorPackSubstitutionKeys;

	@JsonProperty("description")
	private String description;

	@JsonProperty("wavelength")
	private String wavelength = "";

	@JsonProperty("istodosensorpack")
	private boolean isTodoSensorPack = false;

	@JsonProperty("isrbrpar")
	private boolean isrbrpar = false;

	@JsonProperty("sensorFwType")
	private int sensorFirmwareType = -1;

	@JsonProperty("sensorProductNumber")
	private String sensorProductNumber = "";

	@JsonProperty("tau")
	private Integer tau;

	private SensorPack substitutionPack;

	private static final String MOCK_CODA_OPH_PACK_JSON = 
			"{\n" + 
			"  \"key\" : \"SOPH71-MOCK\",\n" + 
			"  \"description\" : \"RBRcoda OpH (mock, not for production)\",\n" + 
			"  \"componentkey\" : \"OpH\",\n" + 
			"  \"channels\" : [ {\n" + 
			"    \"primary\" : [ \"ph__000\", \"ph__001\" ],\n" + 
			"    \"secondary\" : [ \"temp000\" ],\n" + 
			"    \"compensation\" : [ \"opt_001\" ]\n" + 
			"  } ],\n" + 
			"  \"sensors\" : {\n" + 
			"    \"ph__000\" : \"RBRcoda OpH\",\n" + 
			"    \"ph__001\" : \"RBRcoda OpH\",\n" + 
			"    \"temp000\" : \"RBRcoda OpH\",\n" + 
			"    \"opt_001\" : \"RBRcoda OpH\"\n" + 
			"  },\n" + 
			"  \"sensorFwType\" : 206,\n" + 
			"  \"sensorProductNumber\" : \"oph-mock\",\n" + 
			"  \"pressurerating\" : 6000,\n" + 
			"  \"isSerial\" : true\n" + 
			"}\n";
	
	/**
	 * Returns all channels for this sensor pack.
	 * 
	 * @param product product to check
	 * @return a {@link List} object.
	 */
	public List<String> getAllChannels(Product product) {
		return getAllChannels(product, -10, null);
	}

	/**
	 * Returns all channels for this sensor pack using a module's hardware and
	 * firmware requirements.
	 * 
	 * @param product product to check
	 * @param pcbVersion version of the module hardware
	 * @param firmwareVersion CPU firmware version
	 * @return a {@link List} object.
	 */
	public List<String> getAllChannels(Product product, int pcbVersion, FirmwareVersion firmwareVersion) {
		// Primary channels may open a selection dialog, so this can block on user input.
		List<String> channels = new ArrayList<>();
		channels.addAll(getPrimaryChannels(product, pcbVersion, firmwareVersion));
		channels.addAll(getSecondaryChannels(pcbVersion, firmwareVersion));
		channels.addAll(getCompensationChannels(pcbVersion, firmwareVersion));
		return channels;
	}

	/**
	 * <code>getChannels</code> does something.
	 * 
	 * @param hardwareVersion
	 * @param cpuFirmware
	 * 
	 * @return an instance of {@link Channels}
	 */
	public Channels getChannels(int hardwareVersion, FirmwareVersion cpuFirmware) {
		// Sets are tried in file order and the first one valid for this hardware and firmware
		// wins, so overlapping ranges depend on their order in the JSON.
		Optional<Channels> channel = channels.stream()
				.filter(c -> c.isValid(hardwareVersion, cpuFirmware))
				.findFirst();
		if (channel.isPresent()) {
			return channel.get();
		}
		// When no set matches, every caller that goes through getChannels throws instead of
		// getting an empty list.
		throw new IllegalArgumentException(
				String.format("Unable to map sensor pack %s to module hardware version %s", code, hardwareVersion));
	}

	/**
	 * Gets the code.
	 * 
	 * @return a {@link String} object value of the key.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * <code>getCompensationChannels</code> does something.
	 * 
	 * @param hardwareVersion
	 * @param cpuFirmware
	 * 
	 * @return a {@link List<String>} containing channel keys.
	 */
	public List<String> getCompensationChannels(int hardwareVersion, FirmwareVersion cpuFirmware) {
		return getChannels(hardwareVersion, cpuFirmware).getCompensationChannels();
	}

	/**
	 * <code>getCompensationChannelSpecs</code> does something.
	 * 
	 * @param hardwareVersion
	 * @param firmwareVersion
	 * @return an instance of {@link List<ChannelSpec>}
	 */
	public List<ChannelSpec> getCompensationChannelSpecs(int hardwareVersion, FirmwareVersion firmwareVersion) {
		return getChannels(hardwareVersion, firmwareVersion).getCompensationChannelSpecs();
	}

	/**
	 * Gets the component key for this sensor pack.
	 * 
	 * @return the component key
	 */
	public String getComponentKey() {
		return componentKey;
	}

	/**
	 * Gets the module in which this sensor is installed.
	 * 
	 * @return a {@link String} object.
	 */
	public String getModule() {
		return module;
	}

	/**
	 * <code>getSensorName</code> does something.
	 * 
	 * @return a {@link String} object.
	 */
	public String getSensorName() {
		// Any component key not listed in the table falls back to the generic name "Sensor".
		return SENSOR_NAMES.getOrDefault(componentKey, "Sensor");
	}

	/**
	 * <code>getOption</code> does something.
	 * 
	 * @param c
	 * @param index
	 * @return a {@link List<String>} of channel keys.
	 */
	private List<String> getOption(Channels c, int index) {
		List<String> list = new ArrayList<>();
		for (String option : c.getPrimaryChannels()) {
			String[] options = option.split("\\|");
			// Each primary entry may list alternatives split by '|'; index is 1-based. For "a|b"
			// with index 2 the result is "b". For "a" with index 2 only one option exists, so "a"
			// is used.
			list.add(options.length < index ? options[0] : options[index - 1]);
		}
		return list;
	}

	/**
	 * Gets the main pressure rating
	 * 
	 * @return an int containing the default pressure rating for the sensor pack.
	 */
	public int getPressureRating() {
		return pressureRating;
	}

	/**
	 * <code>specsOf</code> does something.
	 * 
	 * @param keys
	 * @return an instance of {@link List<ChannelSpec>}
	 */
	private static List<ChannelSpec> specsOf(List<String> keys) {
		return keys.stream().map(ChannelSpec::of).collect(Collectors.toList());
	}

	/**
	 * Returns primary channels for this sensor pack using a module's hardware and
	 * firmware requirements.
	 * 
	 * @param product product to check
	 * @param pcbVersion version of the module hardware
	 * @param firmwareVersion CPU firmware version
	 * @return a {@link List} object.
	 */
	public List<String> getPrimaryChannels(Product product, int pcbVersion, FirmwareVersion firmwareVersion) {
		return getPrimaryChannelSpecs(product, pcbVersion, firmwareVersion).stream()
				.map(ChannelSpec::getKey)
				.collect(Collectors.toList());
	}

	/**
	 * <code>getPrimaryChannelSpecs</code> does something.
	 * 
	 * @param product
	 * @param pcbVersion
	 * @param firmwareVersion
	 * @return an instance of {@link List<ChannelSpec>}
	 */
	public List<ChannelSpec> getPrimaryChannelSpecs(Product product, int pcbVersion, FirmwareVersion firmwareVersion) {
		Channels c = getChannels(pcbVersion, firmwareVersion);
		if (hasPrimaryChannelOptions(c)) {
			if (product.isSmallLogger()) {
				// When primary entries hold alternatives, small loggers take one automatically:
				// dual-channel loggers take the second alternative and others the first. All other
				// products ask the user.
				return specsOf(product.isSmallDualChannelLogger() ? getOption(c, 2) : getOption(c, 1));
			}
			return specsOf(getUserInput(c));
		}
		return c.getPrimaryChannelSpecs();
	}

	/**
	 * <code>getSecondaryChannels</code> does something.
	 * 
	 * @param hardwareVersion
	 * @param cpuFirmware
	 * 
	 * @return a {@link List<String>} containing channel keys.
	 */
	public List<String> getSecondaryChannels(int hardwareVersion, FirmwareVersion cpuFirmware) {
		return getChannels(hardwareVersion, cpuFirmware).getSecondaryChannels();
	}

	/**
	 * <code>getSecondaryChannelSpecs</code> does something.  
	 * 
	 * @param hardwareVersion
	 * @param firmwareVersion
	 * @return an instance of {@link List<ChannelSpec>}
	 */
	public List<ChannelSpec> getSecondaryChannelSpecs(int hardwareVersion, FirmwareVersion firmwareVersion) {
		return getChannels(hardwareVersion, firmwareVersion).getSecondaryChannelSpecs();
	}

	/**
	 * Gets the sensor name for the given channel key.
	 * 
	 * @param channelKey the channel to search for
	 * @return a {@link String}
	 */
	public String getSensor(String channelKey) {
		return getSensors().getOrDefault(channelKey, "");
	}

	/**
	 * Gets the user friendly description.
	 * 
	 * @return description of the sensor 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the map of channel keys to sensor names.
	 * 
	 * @return map of sensors
	 */
	public Map<String, String> getSensors() {
		// Top-level "sensors" entries win; per-spec sensor names only fill in keys that are
		// missing, and among several sets the first set that names a key wins.
		Map<String, String> merged = new HashMap<>(sensors);
		for (Channels c : channels) {
			c.getSpecSensors().forEach(merged::putIfAbsent);
		}
		return merged;
	}

	/**
	 * Gets the sensor firmware type.
	 * 
	 * @return sensor firmware type
	 */
	public int getSensorFirmwareType() {
		return sensorFirmwareType;
	}
	
	/**
	 * <code>getSensorPackSubstitutionOptions</code> does something.
	 * 
	 * @return an instance of {@link List<SensorPack>}
	 */
	public List<SensorPack> getSensorPackSubstitutionOptions() {
		List<SensorPack> options = new ArrayList<>();
		// Throws when no "sensorpacks" list was loaded; check requiresSubstitution first. A key
		// not in the registry adds null to the list.
		for (String key : sensorPackSubstitutionKeys) {
			options.add(SensorPack.get(key));
		}
		return options;
	}

	/**
	 * Gets the sensor product number.
	 * 
	 * @return sensor product number
	 */
	public String getSensorProductNumber() {
		return sensorProductNumber;
	}

	/**
	 * Gets the time constant tau.
	 * 
	 * @return time constant tau
	 */
	public Integer getTau() {
		return tau;
	}

	/**
	 * <code>getUserInput</code> does something.
	 * 
	 * @param c
	 * @return a {@link List<String>} of channel keys.
	 */
	private List<String> getUserInput(Channels c) {
		List<String> options = new ArrayList<>();
		// syncExec runs the dialog on the UI thread and blocks the caller until it closes, so
		// options is filled before it is returned.
		Display.getDefault().syncExec(() -> {
			ChannelSelectionDialog dialog = new ChannelSelectionDialog(c.getPrimaryChannels(), SensorPack.this);
			dialog.open();
			// The dialog has only an OK button and ignores a close, so okPressed has set the
			// selection when open returns.
			options.addAll(dialog.getSelection());
		});
		return options;
	}

	/**
	 * <code>hasPrimaryChannelOptions</code> does something.
	 * 
	 * @param c
	 * @return a boolean.
	 */
	private boolean hasPrimaryChannelOptions(Channels c) {
		for (String channel : c.getPrimaryChannels()) {
			if (channel.contains("|")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <code>isComponentKey</code> does something.
	 * 
	 * @param type
	 * @return a boolean.
	 */
	public boolean isComponentKey(String type) {
		// Returns false when either side is null.
		return (type != null && getComponentKey() != null) ? getComponentKey().equals(type) : false;
	}

	/**
	 * <code>isConductivity</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean isConductivity() {
		return isPart("SC") || isPart("SCT") || isPart("SCTD");
	}

	/**
	 * <code>isDissolvedOxygen</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean isDissolvedOxygen() {
		return isPart("SDOX");
	}

	/**
	 * <code>isPar</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean isPar() {
		return isPart("SPAR");
	}

	/**
	 * Determines whether this sensor pack is an RBRPar sensor or not.
	 * 
	 * @return true if the sensor pack is RBRPar, false otherwise.
	 */
	public boolean isRbrPar() {
		return isrbrpar;
	}

	/**
	 * Returns true if the provided part is at the beginning of the part number.
	 * 
	 * @param part of specified pattern
	 * @return true if the part is at the beginning, otherwise false
	 */
	private boolean isPart(String part) {
		// Takes the leading run of non-digits in the code, so "SCTD12" yields "SCTD". Matching is
		// exact, so "SCT" does not also match "SC". A code that starts with a digit gives an empty
		// prefix and matches none of the parts.
		Matcher matcher = Pattern.compile("\\D*").matcher(code);
		if (matcher.find()) {
			return matcher.group().equals(part);
		}
		return false;
	}

	/**
	 * <code>isPressure</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean isPressure() {
		return isPart("SP");
	}

	/**
	 * <code>isRadiometer</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean isRadiometer() {
		return isPart("SRAD");
	}

	/**
	 * <code>isSerial</code> does something.
	 * 
	 * @return
	 */
	public boolean isSerial() {
		return isSerial;
	}

	/**
	 * <code>isTurbidity</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean isTurbidity() {
		return isPart("STU");
	}

	/**
	 * <code>isTodoSensorPack</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean isTodoSensorPack() {
		return isTodoSensorPack;
	}

	/**
	 * <code>requiresSubstitution</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean requiresSubstitution() {
		// Both a missing and an empty "sensorpacks" list mean no substitution is offered.
		if (sensorPackSubstitutionKeys == null || sensorPackSubstitutionKeys.isEmpty()) {
			return false;
		}
		return true;
	}

	/** Asks the user to pick a substitution sensor pack. **/
	public SensorPack getSubstitution() {
		Display.getDefault()
				.syncExec(() -> {
					SensorPackSelectionDialog dialog = new SensorPackSelectionDialog(this);
					dialog.open();
					// substitutionPack keeps the last pick on this shared instance; it is null if
					// the dialog closes without OK.
					substitutionPack = dialog.getSelection();
				});
		return substitutionPack;
	}

	/**
	 * <code>hasPressureChannel</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean hasPressureChannel() {
		// This looks at every set, whatever its hardware and firmware range, so a pressure channel
		// in any set counts.
		return channels.stream()
				.map(Channels::getAllChannels)
				.flatMap(Collection::stream)
				.map(L2ChannelKeyEnum::get)
				.anyMatch(L2ChannelKeyEnum::isPressureChannel);
	}

	/**
	 * <code>hasWavelength</code> does something.
	 * 
	 * @return a boolean.
	 */
	public boolean hasWavelength() {
		return !wavelength.isEmpty();
	}

	/**
	 * <code>getWavelength</code> does something.
	 * 
	 * @return a {@link String} object.
	 */
	public String getWavelength() {
		return wavelength;
	}

	/**
	 * 
	 * <code>isQuarzAccelerometer</code> returns true if this is a quartz accelerometer pack.
	 * 
	 * @return a boolean.
	 */
	public boolean isQuarzAccelerometer() {
		return isPart("SACC");
	}

	/**
	 * <code>getMeasurementCountPack</code> does something.
	 * 
	 * @return an instance of {@link SensorPack}
	 */
	public static SensorPack getMeasurementCountPack() {
		return get("SCNT50");
	}

	/**
	 * <code>getMockCodaOpHPack</code> does something.
	 * 
	 * @return an instance of {@link SensorPack}
	 */
	public static SensorPack getMockCodaOpHPack() {
		// A new instance is parsed on every call; it is not added to the registry, so
		// get("SOPH71-MOCK") does not find it.
		return JsonUtils.fromString(MOCK_CODA_OPH_PACK_JSON, SensorPack.class);
	}

	/**
	 * <code>getTridenteTemperaturePack</code> does something.
	 * 
	 * @return an instance of {@link SensorPack}
	 */
	public static SensorPack getTridenteTemperaturePack() {
		return get("ST60");
	}

	/**
	 * <code>getQuadranteTemperaturePack</code> does something.
	 * 
	 * @return an instance of {@link SensorPack}
	 */
	public static SensorPack getQuadranteTemperaturePack() {
		return get("ST80");
	}

	/**
	 * <code>getChannelVisibility</code> does something.
	 * 
	 * @param moduleHardwareVersion
	 * @param channelKey
	 * @param cpuFirmware
	 * @return <code>true</code> if the {@code channelKey} should be visible
	 */
	public boolean getChannelVisibility(int moduleHardwareVersion, String channelKey, FirmwareVersion cpuFirmware) {
		return getChannels(moduleHardwareVersion, cpuFirmware).getVisibility(channelKey);
	}

	/**
	 * <code>resolveWavelength</code> does something.
	 * 
	 * @param spec
	 * @param moduleHardwareVersion
	 * @param firmwareVersion
	 * @return a {@link String} object.
	 */
	public String resolveWavelength(ChannelSpec spec, int moduleHardwareVersion, FirmwareVersion firmwareVersion) {
		return getChannels(moduleHardwareVersion, firmwareVersion).getWavelength(spec);
	}

	/**
	 * <code>resolveSensor</code> does something.
	 * spec sensor wins over pack default
	 * 
	 * @param spec
	 * @return {@link String} {@code sensor}
	 */
	public String resolveSensor(ChannelSpec spec) {
		// Unlike getSensors, this looks only at the pack-level map, so a sensor named on another
		// spec is not used.
		return spec.getSensor().isEmpty() ? sensors.getOrDefault(spec.getKey(), "") : spec.getSensor();
	}
	
	/**
	 * Determines whether the key is supported
	 * 
	 * @param hardwareVersion
	 * @param key
	 * @param cpuFirmware
	 * @return a boolean.
	 */
	public boolean supportsChannel(int hardwareVersion, String key, FirmwareVersion cpuFirmware) {
		return getChannels(hardwareVersion, cpuFirmware).supports(key);
	}

}

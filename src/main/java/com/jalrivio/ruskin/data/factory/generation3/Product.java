/*
 * Turns a product code string into product components and applies them to an L2Description so a
 * logger can be set up in the factory. Construction only classifies the code. It tests the
 * structured pattern and parses the dash-separated tokens without sensor packs, and separately
 * tests for a leading seven-digit custom part number. build then either copies a downloaded
 * configuration file onto the description for custom parts, or reparses the code including sensor
 * packs. It pushes features, interface, housing, material, options and model into the description
 * and lays each sensor pack's channels out on front-end modules, asking the user through a modal
 * SWT dialog when several modules fit. The static helpers each build a throwaway Product from a
 * code and query it.
 */
package com.jalrivio.ruskin.data.factory.generation3;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.configurations.json.ArenaManager;
import com.jalrivio.ruskin.data.configurations.json.ConfigurationFile;
import com.jalrivio.ruskin.data.configurations.json.FactoryDescriptionProcessor;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Product {
	
	/**
	 * Modal dialog shown by userSelectModuleFromList that lists candidate modules in a read-only
	 * drop-down and records the chosen one when OK is pressed; getSelection stays null if the
	 * dialog closes any other way.
	 */
	private static class ModuleSelectionDialog extends Dialog {
		
		private Channel                   channel;
		private Combo                     combo;
		private List<AbstractFEModule>    moduleOptions;
		private AbstractFEModule          selection;
		
		/**
		 * Parent is the default display's active shell; the dialog is application-modal and has
		 * only a title bar.
		 */
		public ModuleSelectionDialog(List<AbstractFEModule> options, Channel channel) {
			super(Display.getDefault().getActiveShell());
			setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE);
			moduleOptions = options;
			this.channel = channel;
		}
		
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			String title = String.format("Select module for %s (%s)", channel.getName(), channel.getKey());
			newShell.setText(title);
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite) super.createDialogArea(parent);
			
			combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
			
			for(AbstractFEModule module : moduleOptions) {
				// The label is the type and address, plus part and serial numbers when present,
				// e.g. a module at address 3 with serial 42 shows as "<type> 3 - sn: 42".
				String s = String.format("%s %d", module.getType().toString(), module.getAddress());
				StringBuilder sb = new StringBuilder(s);
				if(module.getPartNumber() != null && !module.getPartNumber().isEmpty()) {
					sb.append(" - part: ").append(module.getPartNumber());
				}
				if(module.getSerialNumber() != null && !module.getSerialNumber().isEmpty()) {
					sb.append(" - sn: ").append(module.getSerialNumber());
				}
				
				// The label text doubles as the data key, so okPressed can map the selected text
				// back to its module.
				combo.setData(sb.toString(), module);
				combo.add(sb.toString());
			}
			
			// Preselects the first entry so pressing OK straight away returns the first candidate
			// rather than null.
			combo.select(0);
			
			return container;
		}

		@Override
		protected Point getInitialSize() {
			return new Point(400, 200);
		}

		public AbstractFEModule getSelection() {
			return selection;
		}

		@Override
		protected void okPressed() {
			// Read before super.okPressed closes the dialog and the combo goes away with it.
			selection = (AbstractFEModule) combo.getData(combo.getText());
			super.okPressed();
		}
	}
	
	/**
	 * Matches codes that begin with seven digits, e.g. "1234567"; later characters are allowed
	 * because only find with a start anchor is used.
	 */
	private static final String                                                  CUSTOM_PART_FORMAT             = "^[0-9]{7}";
	private static final Pattern                                                 customPartPattern              = Pattern.compile(CUSTOM_PART_FORMAT, Pattern.DOTALL);
	//@formatter:off
    private static final String                                                  FORMAT                         = "^"                                       // Start of String
                                                                                                                + "(?<family>([A-Z]*\\d)|)"               // Family
                                                                                                                + "-"                                    // Separator
                                                                                                                + "((?<material>(M\\d+)?|)-)?"           // Material
                                                                                                                + "((?<feature>(F\\d+)?|)-)?"            // Feature
                                                                                                                + "((?<msi>(MS\\d+)?|)-)?"               // MSI
                                                                                                                + "((?<sec>(SEC\\d+)?|)-)?"              // Sensor End Cap
                                                                                                                + "((?<housing>(H\\d+)?|)-)?"            // Housing
                                                                                                                + "((?<bec>(BEC\\d+)?|)-)?"              // Battery End Cap
                                                                                                                + "((?<interface>(INT\\d+)?|)-)?"        // External Interface
                                                                                                                + "((?<option>(OP\\d+)?|)-)?"            // Options 
                                                                                                                + "((?<guard>(G\\d+)?|)-)?"              // Guard
                                                                                                                + "(?<sensorPacks>S(.*)|)";              // Sensors
    //@formatter:on
	private static final Logger                                                  LOG                            = Logger.getLogger(Product.class);
	/**
	 * Only used with find, so a code qualifies once it starts with either a run of capitals ending
	 * in a digit, or nothing, followed by a dash; every later group may be empty, e.g. "AB2-M1"
	 * and "-" both match. Component values are read by token splitting in parseProductCode, not
	 * from these groups.
	 */
	private static Pattern                                                       pattern                        = Pattern.compile(FORMAT, Pattern.DOTALL);
	/**
	 * Line separator between entries in getDescription and toString.
	 */
	private static final String                                                  TERMINATOR                     = "\r\n";
	/**
	 * Board part numbers checked by hasWindbondCpu; a board list containing any of them is treated
	 * as not having that CPU.
	 */
	private static final Collection<String>                                      NON_WINDBOND_CPUS              = new ArrayList<String>(Arrays.asList("0004477", "0005326", "0004309"));
	
	/**
	 * Each static helper parses the code into a new Product and discards it, so every call repeats
	 * the classification in the constructor; a structured code without an M token makes the
	 * constructor throw IllegalArgumentException.
	 */
	public static Carriage getCarriage(String productCode) {
		return getProduct(productCode).getCarriage();
	}
	
	private static Product getProduct(String productCode) {
		return new Product(productCode);
	}
	
	public static boolean hasFeatureCode(String productCode) {
		return getProduct(productCode).hasFeatureCode();
	}

	public static boolean hasWifi(String productCode) {
		return getProduct(productCode).hasWifi();
	}
	
	public static boolean isBPR3(String productCode) {
		return getProduct(productCode).isBPR3();
	}
	
	/**
	 * Null or empty codes answer false here without constructing a Product.
	 */
	public static boolean isBPR3zero(String productCode) {
		if (productCode != null && !productCode.isEmpty()) {
			Product product = getProduct(productCode);
			return product.isBPR3zero();
		} else {
			return false;
		}
	}
	
	public static boolean isPlusSize(String productCode) {
		if(productCode != null && !productCode.isEmpty()) {
			Product product = getProduct(productCode);
			return product.isPlusSize();
		}
		return false;
	}

	/**
	 * A code counts as custom here when its family is unknown or was never parsed; family is only
	 * set when the structured pattern matched, so a code that passes only the seven-digit test
	 * returns true.
	 */
	public static boolean isCustomProduct(String productCode) {
		return getProduct(productCode).isUnknown();
	}
	
	public static boolean isGen3Product(String productCode) {
		return getProduct(productCode).isGen3Product();
	}
	
	public static boolean isL3(String productCode) {
		return getProduct(productCode).isL3();
	}

	public static boolean isSmall(String productCode) {
		return getProduct(productCode).isSmallLogger();
	}

	/**
	 * Null or empty codes are rejected before any parsing; otherwise a code is valid when the
	 * custom check or the structured-pattern check accepts it.
	 */
	public static boolean isValid(String productCode) {
		return productCode != null && !productCode.isEmpty() && (isCustomProduct(productCode) || isGen3Product(productCode));
	}
	
	/**
	 * Set by validate during construction; a code can match both tests, and build then takes the
	 * custom path.
	 */
	private boolean                                                isCustomProduct      = false;
	private boolean                                                isGen3Product        = false;
	private boolean                                                isValid              = false;

	/**
	 * Kept from the structured-pattern test; only its find result is used.
	 */
	private Matcher                                                matcher;

	private ProductComponent.BEC                                   bec;
	/**
	 * Channel layout built by initializeChannelList: one single-entry map per channel key, each
	 * pointing at its sensor-pack wrapper, in primary, pressure, secondary, compensation order.
	 */
	private ArrayList<Map<String, SensorPackWrapper>>              channels;

	/**
	 * Loaded only for custom parts in build; stays null if the download fails.
	 */
	private ConfigurationFile configuration;

	/**
	 * Set at the start of the non-custom branch of build; the channel, pressure-rating,
	 * thresholding and ordering helpers read it and need build to have run first.
	 */
	private L2Description description;

	private ProductComponent.Interface                             external;

	private ProductComponent.Family                                family;

	private ProductComponent.Feature                               feature;

	private ProductComponent.Guard                                 guard;

	private ProductComponent.Housing                               housing;

	private ProductComponent.Material                              material;

	private ProductComponent.MSI                                   msi;

	private List<ProductComponent.Option>                          options;

	private final boolean orderSensorPacksBasedOnProductName = true;

	/**
	 * Cached result of description.getPressureRating(true); empty means not yet fetched.
	 */
	private String                                                 pressureRating       = "";

	private final String                                           productCode;

	private ProductComponent.SEC                                   sec;
	
	/**
	 * Records which modules each sensor pack's channels were placed on; filled by
	 * mapChannelsToModules and read by initializeChannelDependencies.
	 */
	private Map<SensorPackWrapper, ArrayList<AbstractFEModule>>    sensorPackModuleMap  = new HashMap<SensorPackWrapper, ArrayList<AbstractFEModule>>();

	/**
	 * Filled only by parseProductCode(true) in build; the constructor parses without sensor packs,
	 * so the list is empty until then.
	 */
	private final List<SensorPack>                                 sensorPacks          = new ArrayList<SensorPack>();

	private Map<String, String>                                    sensors;
	
	/**
	 * Classifies the code right away; an invalid code is logged rather than thrown, and isValid
	 * reports the outcome.
	 */
	public Product(String productCode) {
		this.productCode = productCode;
		validate();
	}
	
	/**
	 * Builds an enabled factory channel at the given running index and places it on the module.
	 * Non-pressure channels take the pack's sensor string as option. A non-derived module whose
	 * sensor has a configuration takes it; a single-voltage module then copies it to its sibling
	 * addresses, while a dual-voltage one gets a 500 read time unless the channel is a radiometer.
	 */
	private boolean addChannelToModule(String key, SensorPack sensorPack, int index, String wolPressureRating, AbstractFEModule module) {
		Sensor sensor = Sensor.get(sensorPack.getSensor(key));
		L2FactoryChannel channel = new L2FactoryChannel(key);
		channel.setIndex(index);
		channel.setIsEnabled(true);
		channel.getSensorProperty().setOption(channel.isPressureChannel() ? wolPressureRating : sensorPack.getSensor(key));
		// For pressure channels a non-empty wolPressureRating is kept; an empty one falls back to
		// this rating derived from the pack and the module's sensor.
		String channelPressureRating = getChannelPressureRating(sensorPack, module.getSensor());
		if (channel.isPressureChannel()) channel.getSensorProperty().setOption(wolPressureRating!=null && !wolPressureRating.isEmpty() ? wolPressureRating : channelPressureRating);
		module.setChannel(channel);
		if(!module.isDerived() && sensor.getConfiguration() != null) {
			module.setSensorConfigurationMap(sensor.getConfiguration());
			if(!module.isDualVoltageModule()) {
				updateOtherModules(module);
			}else if(!channel.isRadiometerChannel()) {
				channel.setReadTime(500);
			}
		}
		// The sensor type comes from the Sensor class in the product component package, a
		// different type from the Sensor used for the configuration lookup above.
		module.setSensorType(com.jalrivio.ruskin.factory.product.component.Sensor.get(sensorPack.getSensor(key)));
		// The default calibration depends on the module's type string and hardware version.
		channel.updateDefaultCalibration(module.getTypeString(), module.getHardwareVersion());
		return true;
	}
	
	/**
	 * Combines the pack rating with the module sensor's rating, using the lower when both are
	 * positive. Example: pack 100 and sensor 50.4, which rounds to 50, give the text for 50; a
	 * null sensor or NaN rating counts as -1 and leaves only the pack's 100; neither positive
	 * gives an empty string.
	 */
	private String getChannelPressureRating(SensorPack sensorPack, SFSensor sensor) {
		
		int sensorPackPressureRating = sensorPack.getPressureRating();
		int sensorPressureRating = sensor !=null && !Double.isNaN(sensor.getPressureRating())? (int) Math.round(sensor.getPressureRating()) : -1;
		boolean isSensorPackPressureRatingValid = isValidPressureRating(sensorPackPressureRating);
		boolean isSensorPressureRatingValid = isValidPressureRating(sensorPressureRating);
		
		if(isSensorPackPressureRatingValid && isSensorPressureRatingValid) {
			return description.getPressureRatingTextFromRating(Math.min(sensorPressureRating, sensorPackPressureRating));
		}
		
		if(isSensorPackPressureRatingValid) {
			return description.getPressureRatingTextFromRating(sensorPackPressureRating);
		}
		
		if(isSensorPressureRatingValid) {
			return description.getPressureRatingTextFromRating(sensorPressureRating);
		}
		
		return "";
		
	}
	
	private void addPackToMapList(SensorPackWrapper pack, String key, List<Map<String, SensorPackWrapper>> maps) {
		Map<String, SensorPackWrapper> map = new HashMap<>();
		map.put(key, pack);
		maps.add(map);
	}
	
	public boolean build(L2Description description) {
		// A custom part takes its whole setup from the downloaded configuration file; if loading
		// fails or the file is incompatible nothing is applied and false is returned.
		if (isCustomProduct) {
			loadConfigurationFile();
			return buildCustomPart(description);
		} else {
			// The description must be set first because every update step below reads it.
			this.description = description;
			// Reparses all components including sensor packs, which throws
			// IllegalArgumentException when the code has no sensor-pack token.
			parseProductCode(true);
			updateExternalInterface();
			updateFeatures();
			updateHousing();
			updateMaterial();
			updateOptions();
			// Also sets the model that getComponentKeysFromProductName reads, so it has to run
			// before updateChannels orders the sensor packs.
			updateSensorEndCap();
			// supporting modules are updated after the channels have been mapped to modules
			updateChannels();
			updateSupportingModules();
			description.allowPause(false);
			return true;
		}
	}

	/**
	 * Applies the file only when it exists and FactoryDescriptionProcessor accepts it for this
	 * description; part number, revision and template then come from the file's part entry.
	 */
	private boolean buildCustomPart(L2Description description) {
		if (configuration != null && FactoryDescriptionProcessor.isCompatible(description, configuration)) {
			FactoryDescriptionProcessor.updateDescription(description, description.getSFDescription(), configuration);
			description.getSFDescription().setPartNumber(configuration.getPart().getBomNumber());
			description.getSFDescription().setPartNumberRevision(configuration.getPart().getBomRevision());
			description.getSFDescription().setTemplate(configuration);
			return true;
		}
		return false;
	}
	
	/**
	 * With the Fast32 feature, channels whose template lacks Fast32 support are left out of the
	 * layout and use no channel index.
	 */
	private boolean canAddChannel(String key) {
		if(feature.hasFast32() && !Channel.get(key).supportsFeatureFast32()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Each key gets its own single-entry map, but all maps share the one pack wrapper, so the
	 * pack's channels collect under a single sensorPackModuleMap key.
	 */
	private List<Map<String, SensorPackWrapper>> createSensorPackMaps(SensorPackWrapper pack, List<String> keys) {
		List<Map<String, SensorPackWrapper>> maps = new ArrayList<>();
		for(String key : keys) {
			addPackToMapList(pack, key, maps);
		}
		return maps;
	}
	
	/**
	 * Example: with derived modules at 240 and 245 the next address is 246; with none it is 240.
	 */
	private int findNextDerivedModuleAddress() {
		// derived module addresses start above 239
		int address = 239;
		for(AbstractFEModule module : description.getDerivedModules()) {
			address = Math.max(address, module.getAddress());
		}
		return address + 1;
	}
		
	/**
	 * Creates a new derived module at the next free derived address each time and appends it to
	 * the configured modules.
	 */
	private AbstractFEModule findSuitableDerivedModuleForChannel(String key) {
		Module module = new Module(findNextDerivedModuleAddress(), ModuleType.LOGGER_DERIVED);
		ArrayList<AbstractFEModule> list = new ArrayList<AbstractFEModule>(Arrays.asList(description.getConfiguredModules()));
		list.add(module);
		description.setConfiguredModules(list.toArray(new AbstractFEModule[list.size()]));
		return module;
	}

	/**
	 * Derived channels get a new derived module. Otherwise candidates are configured modules
	 * allowed for the channel whose channel slot is still disabled; since addChannelToModule
	 * enables the slot, each module takes one channel. The scan stops at the first T-string
	 * candidate, no candidate throws IllegalArgumentException, and more than one asks the user.
	 */
	private AbstractFEModule findSuitableModuleForChannel(String key, SensorPack sensorPack) {
		Channel channelTemplate = Channel.get(key);
		List<AbstractFEModule> availableModuleList = new ArrayList<AbstractFEModule>();
		if (channelTemplate.isDerived()) {
			return findSuitableDerivedModuleForChannel(key);
		} else {
			for (AbstractFEModule m : description.getConfiguredModules()) {
				if (isChannelAllowedOnModule(key, sensorPack, m) && !m.getChannel().isEnabled()) {
					availableModuleList.add(m);
					if (m.isTStringModule()) {
						break;
					}
				}
			}
		}
		
		if(availableModuleList.isEmpty()) {
			String msg = String.format("No suitable module for channel %s on sensor pack %s", key, sensorPack.getCode());
			throw new IllegalArgumentException(msg);
		}
		
		if(availableModuleList.size() > 1 ) {
			return userSelectModuleFromList(availableModuleList, channelTemplate);
		}
		return availableModuleList.get(0);
	}
	
	/**
	 * Splits the part before any "rev" suffix on dashes and picks components by token prefix; a
	 * component without a token falls back to the family's default. Example: "AB2-M1-S5rev2" gives
	 * tokens AB2, M1 and S5, so material M1 is parsed, feature, housing and the rest use defaults,
	 * and S5 is the only sensor-pack candidate.
	 */
	private void parseProductCode(boolean parseSensorPacks) {

		int indexOfRev = productCode.indexOf("rev");
		List<String> tokens = Arrays.asList(productCode.substring(0, indexOfRev < 0 ? productCode.length() : indexOfRev).split("-"));
		//@formatter:off
        family = ProductComponent.getFamily(tokens.get(0));

		Optional<String> materialToken = tokens.stream().filter(c -> c.startsWith("M")).findFirst();
		// The material has no default, so a code without an M token is rejected.
		if (!materialToken.isPresent()) {
			throw new IllegalArgumentException("Failed to parse a Material token from the product code");
		}
		
		material = ProductComponent.getMaterial(materialToken.get());

		String featureToken = tokens.stream().filter(c -> c.startsWith("F")).findFirst().orElse(ProductComponent.getDefaultFeature(family).getKey());
		feature = ProductComponent.getFeature(featureToken);

		String msiToken = tokens.stream().filter(c -> c.startsWith("MS")).findFirst().orElse(ProductComponent.getDefaultMSI(family).getKey());
		msi = ProductComponent.getMSI(msiToken);

		String secToken = tokens.stream().filter(c -> c.startsWith("SEC")).findFirst().orElse(ProductComponent.getDefaultSensorEndCap(family).getKey());
		sec = ProductComponent.getSensorEndCap(secToken);

		String housingToken = tokens.stream().filter(c -> c.startsWith("H")).findFirst().orElse(ProductComponent.getDefaultHousing(family).getKey());
		housing = ProductComponent.getHousing(housingToken);

		String becToken = tokens.stream().filter(c -> c.startsWith("BEC")).findFirst().orElse(ProductComponent.getDefaultBatteryEndCap(family).getKey());
		bec = ProductComponent.getBatteryEndCap(becToken);

		String externalToken = tokens.stream().filter(c -> c.startsWith("INT")).findFirst()
		        .orElse(ProductComponent.getDefaultExternalInterface(family).getKey());
		external = ProductComponent.getExternalInterface(externalToken);

		// Several option tokens may be present; with none, the family's default option is used
		// alone.
		List<String> optionTokens = tokens.stream().filter(c -> c.startsWith("OP")).collect(Collectors.toList());
		if(optionTokens.isEmpty()) {
			optionTokens.add(ProductComponent.getDefaultOption(family).getKey());
		}
		options = ProductComponent.getOption(optionTokens);

		String guardToken = tokens.stream().filter(c -> c.startsWith("G")).findFirst().orElse(ProductComponent.getDefaultGuard(family).getKey());
		guard = ProductComponent.getGuard(guardToken);

		// Every token beginning with S is passed to parseSensorPacks, which keeps only those
		// SensorPack accepts.
		List<String> sensorPackTokens = tokens.stream().filter(c -> c.startsWith("S")).collect(Collectors.toList());
		if(parseSensorPacks)sensorPacks.addAll(parseSensorPacks(sensorPackTokens));
		//@formatter:on
	}
	
	/**
	 * The product name is the marketing name already stored on the description's SF record.
	 */
	private String generateProductName(L2Description description) {
		return description.getSFDescription().getMarketingName();
	}
	
	public Carriage getCarriage() {
		return housing.getCarriage();
	}
	
	/**
	 * Derives the sensor-pack order from the marketing name. Example: model name "X" and marketing
	 * name "X C.T.D|extra" leave "C.T.D"; with a C.T pack present this becomes "C_T.D", splits
	 * into C_T and D, and yields keys C.T and D.
	 */
	private List<String> getComponentKeysFromProductName() {
		List<String> list=new ArrayList<>();
		String model = description.getModel().getUnicodeName();
		String channeltypes = description.getSFDescription().getMarketingName().replace(model, "").trim();
		// names containing 'T|slow' are not cut at '|'
		int end = channeltypes.contains("T|slow") ? -1 : channeltypes.indexOf("|");
		// A '|' at position 0 does not cut the text, since only a positive end truncates.
		if(end>0) {
			channeltypes = channeltypes.substring(0, end);
		}
		
		// keep Tu.Tu together as one component key
		if(hasSTMSTu()){
			// replaceAll treats these patterns as regular expressions, so '.' matches any
			// character here.
			channeltypes = channeltypes.replaceAll("Tu.Tu","Tu_Tu");
		}
		
		// keep C.T together as one component key
		if(hasCTCell()){
			channeltypes = channeltypes.replaceAll("C.T","C_T");
		}
		
		// ODO is kept together with its preceding T
		channeltypes=channeltypes.replaceAll("T.ODO", "T_ODO").replaceAll(".ODO", ".T_ODO");
		// split on '.' and restore the joined keys
		for(String type : channeltypes.split("\\.")) {
			list.add(type.replace("_", "."));
		}
		return list;
	}
	
    /**
     * Custom parts have no component breakdown and return an empty string. Otherwise each
     * component description is one CRLF-terminated line, options one line each, followed by the
     * rating and product name.
     */
    public String getDescription(L2Description description) {

		if (isCustomProduct) { return ""; }
		
        StringBuilder sb = new StringBuilder(1000);
        sb.append(family.getDescription()).append(TERMINATOR);
        sb.append(material.getDescription()).append(TERMINATOR);
        sb.append(feature.getDescription()).append(TERMINATOR);
        sb.append("Rates: ").append(feature.getRatesDescription()).append(TERMINATOR);
        sb.append(sec.getDescription()).append(TERMINATOR);
        sb.append(bec.getDescription()).append(TERMINATOR);
        sb.append(external.getDescription()).append(TERMINATOR);
        sb.append(housing.getDescription()).append(TERMINATOR);
        sb.append(getDescriptionFromOptions());
        // Notes factory Wi-Fi when no option provides Wi-Fi but the description reports Wi-Fi
        // capability, matching what updateOptions enables.
        if (!hasWifi() && shouldAddWifiForFactoryUse()) {
            sb.append("(Enabling Wi-Fi for factory use)").append(TERMINATOR);
        }

        sb.append(guard.getDescription()).append(TERMINATOR);
        sb.append("Rating: ").append(getPressureRating()).append(TERMINATOR);
        sb.append("Product name: ").append(generateProductName(description)).append(TERMINATOR);
        return sb.toString();
    }

	private String getDescriptionFromOptions() {
		StringBuilder sb = new StringBuilder();
		options.stream().forEach(o -> sb.append(o.getDescription()).append(TERMINATOR));
		return sb.toString();
	}
	
	/**
	 * Needs the description and its model set, as build does, because the order is read from the
	 * marketing name.
	 */
	public List<SensorPack> getOrderedSensorPacks(){
		return orderSensorPacksBasedOnProductName();
	}
	
	/**
	 * Fetched lazily; an empty result is requested again on the next call.
	 */
	private String getPressureRating() {
		if (this.pressureRating.isEmpty()) {
			this.pressureRating = description.getPressureRating(true);
		}
		return this.pressureRating;
	}

	public Map<String, String> getSensors() {
		return sensors;
	}
	
	private boolean hasBPRzeroFeature() {		
		return feature.hasBPRzero();
	}
	
	private boolean hasPlusSizeOption() {
		return options.stream().anyMatch(o -> o.isPlusSize());
	}
	
	/**
	 * Component keys C, C.T and C.T.D count as a conductivity cell.
	 */
	private boolean hasConductivityCell() {
		return sensorPacks.stream().anyMatch(sp -> "C".equals(sp.getComponentKey())||"C.T".equals(sp.getComponentKey())||"C.T.D".equals(sp.getComponentKey()));
	}
	
	private boolean hasCTCell() {
		return sensorPacks.stream().anyMatch(sp -> "C.T".equals(sp.getComponentKey()));
	}

	/**
	 * True once parsing has set a feature, which includes the family default when the code has no
	 * F token.
	 */
	public boolean hasFeatureCode() {
		if(feature != null) {
			return true;
		}
		return false;
	}
	
	private boolean hasSTMSTu() {
		return sensorPacks.stream().anyMatch(sp -> "Tu.Tu".equals(sp.getComponentKey()));
	}
	
	/**
	 * Parses only the sensor-pack tokens without constructing a Product; throws
	 * IllegalArgumentException when no token starts with S.
	 */
	public static boolean hasSerialSensorPack(String productCode) {
		int indexOfRev = productCode.indexOf("rev");
		List<String> tokens = Arrays.asList(productCode.substring(0, indexOfRev < 0 ? productCode.length() : indexOfRev).split("-"));
		List<String> sensorPackTokens = tokens.stream().filter(c -> c.startsWith("S")).collect(Collectors.toList());
		List<SensorPack> sensorPacks = parseSensorPacks(sensorPackTokens);	
		return sensorPacks.stream().anyMatch(sp -> sp.isSerial());
	}
	
	/**
	 * Example: boards ["0001111"] give true, while any list containing one of the
	 * NON_WINDBOND_CPUS numbers gives false; null or empty lists give false.
	 */
	public static boolean hasWindbondCpu(List<String> boardPartNumbers) {
		if(boardPartNumbers == null || boardPartNumbers.isEmpty()) {
			return false;
		}
		return NON_WINDBOND_CPUS.stream().filter(boardPartNumbers::contains).collect(Collectors.toList()).isEmpty();
	}

	/**
	 * Wi-Fi is present when any option reports it.
	 */
	public boolean hasWifi() {
		return options.stream().anyMatch(o -> o.hasWifi());
	}
	
	/**
	 * For each enabled channel that needs correction addresses and dependent channels, dependent
	 * addresses are first looked up among the modules of the same sensor pack, and any slot still
	 * -1 is filled from all configured modules. Example: pack modules give [12, -1] and all
	 * modules give [12, 30], so the channel gets [12, 30].
	 */
	public void initializeChannelDependencies() {
		Channel channel;

		// Initialize all channel correction references.
		for (Map.Entry<SensorPackWrapper, ArrayList<AbstractFEModule>> entry : sensorPackModuleMap.entrySet()) {
			for (AbstractFEModule m : entry.getValue()) {

				if (!m.getChannel().isEnabled() || !m.getChannel().requiresCorrectionChannelAddressAssignment()) {
					continue;
				}

				channel = Channel.get(m.getChannel().getChannel().getKey());
				if (!channel.requiresDependentChannels()) {
					continue;
				}
				
				int[] coeffsFromModuleChannels = channel.getDependentChannelAddresses(entry.getValue().toArray(new AbstractFEModule[entry.getValue().size() ]));
				int[] coeffsFromAllChannels = channel.getDependentChannelAddresses(description.getConfiguredModules());
				for(int i=0; i<coeffsFromModuleChannels.length;++i) {
					if(coeffsFromModuleChannels[i] == -1 && coeffsFromAllChannels[i] != -1) {
						coeffsFromModuleChannels[i] = coeffsFromAllChannels[i];
					}
				}
				m.getChannel().setCorrectionChannelAddress(coeffsFromModuleChannels);
			}
		}
	}

	/**
	 * Needs the description set, since the PCB version and conductivity module come from it;
	 * toString calls this too.
	 */
	public void initializeChannelList() {
		List<Map<String, SensorPackWrapper>> primaryChannels = new ArrayList<>();
		List<Map<String, SensorPackWrapper>> secondaryChannels = new ArrayList<>();
		List<Map<String, SensorPackWrapper>> pressureChannels = new ArrayList<>();
		List<Map<String, SensorPackWrapper>> compensationChannels = new ArrayList<>();

		//get the correct sensor pack sequence based on product code
		for (SensorPack pack : getOrderedSensorPacks()) {
			SensorPackWrapper packWrapper = new SensorPackWrapper(pack);
			// Channel lists depend on a module version: the PCB version, or for conductivity packs
			// the conductivity module's hardware version when that module exists.
			String moduleVersion = description.getPCBVersion();
			if(pack.isConductivity()) {
				AbstractFEModule module = description.getConductivityModule();
				if(module != null) {
					moduleVersion = Integer.toString(module.getHardwareVersion());
				}
			}
			primaryChannels.addAll(createSensorPackMaps(packWrapper, pack.getPrimaryChannels(this, moduleVersion)));
			
			// Secondary channels of pressure packs form their own group so they come before other
			// packs' secondary channels in the final order.
			if(pack.isPressure()) {
				pressureChannels.addAll(createSensorPackMaps(packWrapper, pack.getSecondaryChannels(moduleVersion)));
			}else {
				secondaryChannels.addAll(createSensorPackMaps(packWrapper, pack.getSecondaryChannels(moduleVersion)));
			}
			compensationChannels.addAll(createSensorPackMaps(packWrapper, pack.getCompensationChannels(moduleVersion)));
			// Turbidity on a small family removes sub-second rates, sets a user period limit of
			// 10000 and a fastest storage rate of 0.1, replacing what updateFeatures set earlier
			// in build.
			if(pack.isTurbidity() &&  family.isSmall() ) {
				description.setSupportedSamplingRates(new SubSecondPeriod[] {});
				description.setUserPeriodLimit(10000);
				description.getSFDescription().setFastestStorageRate(0.1);
			}
		}

		// This order fixes the running channel index assigned in mapChannelsToModules: all primary
		// channels first, then pressure, secondary and compensation.
		channels = new ArrayList<>();
		channels.addAll(primaryChannels);
		channels.addAll(pressureChannels);
		channels.addAll(secondaryChannels);
		channels.addAll(compensationChannels);

		// Exceeding the family's channel limit throws IllegalArgumentException, which ends build.
		if (channels.size() > family.getMaxNumberOfChannels()) {
			throw new IllegalArgumentException(
			        String.format("There are too many channels to configure. Max = %d, used = %d", family.getMaxNumberOfChannels(), channels.size()));
		}
	}

	public boolean isBPR3() {
		if (family != null && family.isBPR3()) {
			return true;
		}
		return false;
	}
	
	public boolean isBPR3zero() {
		if(isBPR3() && hasBPRzeroFeature()) {
			return true;
		}
		return false;
	}
	
	public boolean isPlusSize() {
		if(isGen3Product() && hasPlusSizeOption())
		{
			return true;
		}
		return false;
	}

	/**
	 * A module named by the sensor pack must match the module type string exactly; without one the
	 * channel template decides which module types it supports.
	 */
	private boolean isChannelAllowedOnModule(String key, SensorPack sensorPack, AbstractFEModule module) {
		Channel channelTemplate = Channel.get(key);
		String spModule = sensorPack.getModule();
		return spModule != null && !spModule.isEmpty() ? spModule.equals(module.getTypeString()) : channelTemplate.isModuleSupported(module.getTypeString());
	}
	
	public boolean isCustomProduct() {
		return isCustomProduct;
	}
	
	public boolean isGen3Product() {
		return isGen3Product;
	}
	
	/**
	 * Any code starting with seven digits is custom, whether or not the structured pattern also
	 * matched.
	 */
	private void initializeCustomProduct() {
		isCustomProduct = customPartPattern.matcher(productCode).find();
	}

	/**
	 * Parsing here skips sensor packs, so codes without an S token can still be classified.
	 */
	private void initializeGen3product() {
		matcher = pattern.matcher(productCode);
		if (matcher.find()) {
			isGen3Product = true;
			parseProductCode(false);
		}
	}
	
	public boolean isL3() {
		if (family != null && family.isL3()) {
			return true;
		}
		return false;
	}
	
	/**
	 * True for small loggers whose sensor end cap is a duet or whose code contains one of three
	 * SDOX substrings.
	 */
	public boolean isSmallDualChannelLogger() {
		if(isSmallLogger() && (sec.isDuet() || 
				productCode.contains("SDOX21") || 
				productCode.contains("SDOX23") || 
				productCode.contains("SDOX25")) ) {
			return true;
		}
		return false;
	}
	
	public boolean isSmallLogger() {
		return family.isSmall();
	}

	/**
	 * Needs the description set; thresholding requires description capability, a conductivity pack
	 * and neither wave nor tide feature.
	 */
	public boolean isCapableThresholding() {
		if (description.isCapableThresholding() && hasConductivityCell() && !feature.hasWave() && !feature.hasTide()) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null family, as left for codes that failed the structured test, counts as unknown.
	 */
	public boolean isUnknown() {
		if (family == null || family.isUnknown()) {
			return true;
		}
		return false;
	}
	
	public boolean isValid() {
		return isValid;
	}
	
	private boolean isValidPressureRating(int rating) {
		if(rating>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * An IOException is logged and leaves configuration null, so buildCustomPart then returns
	 * false.
	 */
	private void loadConfigurationFile() {
		try {
			configuration = ArenaManager.getConfigurationFile(productCode);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		} 
	}
	
	/**
	 * initializeModules runs first so placement starts from the description's module set. The
	 * index starts at 1 and rises only for channels actually placed. The steps after the loop need
	 * the final layout: integration time uses the channel count and dependencies use the modules
	 * just assigned.
	 */
	private void mapChannelsToModules() {
		description.initializeModules();

		int index = 1;
		for (Map<String, SensorPackWrapper> channel : channels) {
			/*
			 * inner loop will look for a module that supports the channel and initialize it.
			 */
			for (Map.Entry<String, SensorPackWrapper> entry : channel.entrySet()) {
				if(canAddChannel(entry.getKey())) {
					AbstractFEModule module = findSuitableModuleForChannel(entry.getKey(), entry.getValue().getSensorPack());
					addChannelToModule(entry.getKey(), entry.getValue().getSensorPack(), index++, getPressureRating(), module);
					// getOrDefault plus put creates the list on a pack's first channel and appends
					// to it on later ones.
					ArrayList<AbstractFEModule> list = sensorPackModuleMap.getOrDefault(entry.getValue(), new ArrayList<AbstractFEModule>());
					list.add(module);
					sensorPackModuleMap.put(entry.getValue(), list);
				}
			}
		}
		
		updateIntegrationTimeForInstrumentConfiguration();
		description.sortConfiguredModules();
		initializeChannelDependencies();
		description.updateSystemLatencyAndSettling();
	}
	
	/**
	 * Each key from the marketing name takes the first remaining pack matching it, which is
	 * removed just before the break ends that scan; packs matching no key are appended in parse
	 * order. A repeated key picks the next matching pack.
	 */
	private List<SensorPack> orderSensorPacksBasedOnProductName(){
		List<SensorPack> orderedSensorPacks = new ArrayList<>();
		List<SensorPack> clonedSensorPacks = new ArrayList<>();
		clonedSensorPacks.addAll(sensorPacks);
		for (String type : getComponentKeysFromProductName()) {
			for(SensorPack sp : clonedSensorPacks) {
				if(sp.isComponentKey(type)) {
					orderedSensorPacks.add(sp);
					clonedSensorPacks.remove(sp);
					break;
				}
			}
		}
		orderedSensorPacks.addAll(clonedSensorPacks);
		return orderedSensorPacks;
	}
	
	/**
	 * Unknown tokens are skipped without error, so the result can be empty even for non-empty
	 * input; packs needing substitution are replaced by their substitute.
	 */
	private static List<SensorPack> parseSensorPacks(List<String> sensorPackTokens) {
		if (sensorPackTokens.isEmpty()) {
			throw new IllegalArgumentException("Cannot parse sensorpacks");
		}

		List<SensorPack> packs = new ArrayList<>();
		for (String key : sensorPackTokens) {
			if (SensorPack.isValid(key)) {
				SensorPack sp = SensorPack.get(key);
				if (sp.requiresSubstitution())
				{
					sp = sp.getSubstitution();
				}
				packs.add(sp);
			}
		}
		return packs;
	}
	
	/**
	 * Follows the description's Wi-Fi capability, independent of the product options.
	 */
	public boolean shouldAddWifiForFactoryUse() {
		return description.isCapableWifi();
	}
	
	/**
	 * Needs the description set because it rebuilds the channel list through
	 * initializeChannelList, which also replaces the channels field.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder(1000);
		sb.append(productCode).append(TERMINATOR);
		sb.append("Family: ").append(family.toString()).append(TERMINATOR);
		sb.append(bec.getDescription()).append(TERMINATOR);
		sb.append(sec.getDescription()).append(TERMINATOR);
		sb.append(feature.getDescription()).append(TERMINATOR);
		sb.append(housing.getDescription()).append(TERMINATOR);
		sb.append(material.getDescription()).append(TERMINATOR);
		sb.append(guard.getDescription()).append(TERMINATOR);
		sb.append(msi.getDescription()).append(TERMINATOR);
		sb.append(external.getDescription()).append(TERMINATOR);
		sb.append(getDescriptionFromOptions());
		sb.append(sensorPacks.stream().map(s -> s.toString() + TERMINATOR).collect(Collectors.joining()));

		initializeChannelList();
		sb.append(channels.toString());

		return sb.toString();
	}
	
	private void updateChannels() {
		initializeChannelList();
		mapChannelsToModules();
	}
	
	/**
	 * Small families stream serially only when capable and the interface has RS232 or RS485, never
	 * over USB, and return before the battery end cap and serial mode are set. Other families
	 * stream as capable; when both RS232 and RS485 are reported, RS485 full is set second and
	 * wins.
	 */
	private void updateExternalInterface() {
		boolean hasInterface = external.hasRS232() || external.hasRS485();
		if (family.isSmall()){
			description.allowSerialStreaming(description.isCapableSerialStreaming() && hasInterface);
			description.allowUSBStreaming(false);
			return;
		}else {
			description.allowSerialStreaming(description.isCapableSerialStreaming());
			description.allowUSBStreaming(description.isCapableUSBStreaming());
		}

		description.getSFDescription().setBatteryEndCap(external.getBEC());
		
		if (external.hasRS232()) {
			description.setSerialMode(L2SerialMode.RS232);
		}

		if (external.hasRS485()) {
			description.setSerialMode(L2SerialMode.RS485_FULL);
		}
	}

	/**
	 * Each sampling mode and its fast variant follow one feature flag, while fast continuous
	 * sampling is allowed for every product.
	 */
	private void updateFeatures() {
		description.allowFastContinuous(true);
		description.allowAveraging(feature.hasAveraging());
		description.allowFastAverage(feature.hasAveraging());
		description.allowBursting(feature.hasBursting());

		description.allowFastBurst(feature.hasBursting());
		description.allowTide(feature.hasTide());
		description.allowFastTide(feature.hasTide());
		description.allowWave(feature.hasWave());
		description.allowFastWave(feature.hasWave());
		description.allowRegimes(feature.hasRegime());
		description.allowDirectionalSampling(feature.hasDirectional());
		description.setSupportedSamplingRates(feature.getSupportedSubSeconPeriods());
		description.setUserPeriodLimit(feature.getUserPeriodLimit());
		description.getSFDescription().setFastestStorageRate(feature.getFastestStorageRate());
		description.allowThresholding(isCapableThresholding());
		description.allowTwistActivation(description.isCapableTwistActivation());
		description.setFirmwareLock(isBPR3zero());

		// With a front-end baud, instruments lacking fast support are set to 19200 and build is
		// stopped by the exception; otherwise BPR3 zero products use 57600 and the rest 38400.
		if (description.hasFEBaud()) {
			if(!description.supportsFastFEBaud()) {
				description.setFEBaud(19200);
				throw new IllegalArgumentException("Instrument does not support an FE baud rate faster than 19200. Check FE firmware versions.");
			}
			if(isBPR3zero()) {
				description.setFEBaud(57600);
			}else {
				description.setFEBaud(38400);
			}
		}
		//set the correct memory size on the description
		for(String s : SalesforceManager.getMemorySizeListOptions()) {
			if(s.startsWith(Long.toString(description.getMemoryPhysicalSize()))) {
				description.getSFDescription().setMemorySize(s);
				break;
			}
		}
	}
	
	/**
	 * A cell count of -1 from the housing leaves the description's value unchanged.
	 */
	private void updateHousing() {
		if(housing.getCellCount() != -1) {
			description.setInternalPowerCellCount(housing.getCellCount());
		}
	}

	/**
	 * Only for BPR3 zero products: each Paros module's integration time is sized for 1 Hz sampling
	 * across the number of channel entries in the layout.
	 */
	private void updateIntegrationTimeForInstrumentConfiguration() {
		if (!isBPR3zero()) {
			return;
		}
		
		for(AbstractFEModule module : description.getConfiguredModules()){
			if(module.getConfiguration() instanceof L2FactoryParosModuleInformation) {
				L2FactoryParosModuleInformation configuration = (L2FactoryParosModuleInformation)module.getConfiguration();
				configuration.updateIntegrationTimeFor1HzSampling(channels.size());
			}
		}
	}
	
	private void updateMaterial() {
		description.getSFDescription().setBodyType(material.getType());
	}
	
	/**
	 * Plus-size applies only to structured products whose options include it.
	 */
	private void updateOptions() {
		description.allowWifi(shouldAddWifiForFactoryUse());

		if (this.isPlusSize()) {
			description.setInternalBatteryCarriage(Carriage.L3_PLUS);
		}
	}
	
	/**
	 * A module spans getAddressesPerModule addresses from its base; every other configured module
	 * at one of those addresses gets this module's configuration table. Example: base 8, three
	 * addresses, module at 9, so the modules at 8 and 10 are updated.
	 */
	private void updateOtherModules(AbstractFEModule module) {
		int baseModuleAddress = module.getBaseAddress();
		AbstractFEModule[] modules = description.getConfiguredModules();
		for (int i = 0; i < module.getAddressesPerModule(); i++) {
			if (baseModuleAddress + i != module.getAddress()) {
				for (AbstractFEModule otherModule : modules) {
					if (otherModule.getAddress() == baseModuleAddress + i) {
						otherModule.setFEConfigurationTable(module.getConfiguration());
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Takes the first space-separated word of the marketing name as the model and sets its form
	 * factor; a null marketing name leaves the model as it was, and
	 * getComponentKeysFromProductName reads that model later.
	 */
	private void updateSensorEndCap() {
		if(description.getSFDescription().getMarketingName() == null) { return; }
		String modelString = description.getSFDescription().getMarketingName().split(" ")[0];
		Model model = Model.getModel(modelString);
		String formFactor = model.getBodyFormFactor().getFormFactorString();
		description.getSFDescription().setFormFactor(formFactor);
		description.setModel(model);
	}
	
	/**
	 * Module types listing no sensors are skipped; otherwise the feature's sensor, if any, wins
	 * over the first sensor listed for the module type.
	 */
	private void updateSupportingModules() {
		List<AbstractFEModule> modules = description.getSupportingModuleList();
		for (AbstractFEModule m : modules) {
			ModuleTypeDetails template = ModuleTypeDetails.get(m.getTypeString());
			List<String> sensors = template.getSensors();
			if (sensors.isEmpty()) {
				continue;
			}
			
			Sensor sensor = feature.getSensor()!=null? feature.getSensor() : Sensor.get(sensors.get(0));
			m.updateConfiguration(sensor.getConfiguration());
		}
	}
	
	/**
	 * syncExec runs the dialog on the UI thread and blocks until it closes; the list carries the
	 * result out of the lambda. A null selection throws IllegalArgumentException.
	 */
	private AbstractFEModule userSelectModuleFromList(List<AbstractFEModule> availableModuleList, Channel channel) {
		List<AbstractFEModule> module = new ArrayList<>();
		Display.getDefault().syncExec(()->{
			ModuleSelectionDialog dialog = new ModuleSelectionDialog(availableModuleList, channel);
			dialog.open();
			module.add(dialog.getSelection());
		});
		if (module.get(0) == null) {
			throw new IllegalArgumentException(String.format("No module selected for channel %s", channel.getKey()));
		}
		return module.get(0);
	}
	
	/**
	 * Null codes are logged and leave both flags false; otherwise both tests run and either one
	 * makes the product valid.
	 */
	private boolean validate() {
		if (productCode == null) {
			LOG.error("Product code is null");
			return false;
		}

		initializeGen3product();
		initializeCustomProduct();
		if (isGen3Product || isCustomProduct) {
			isValid = true;
			return true;
		} else {
			LOG.error(String.format("Product code is not valid: %s", productCode));
			return false;
		}
	}

}

package com.jalrivio.ruskin.factory.product;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.handlers.ModuleSelectionEventListener;
import com.jalrivio.ruskin.common.events.ui.ModuleSelectionEvent;
import com.jalrivio.ruskin.common.exceptions.UserCancelOperationException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.arena.ArenaBom;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentity;
import com.jalrivio.ruskin.data.configuration.json.JsonProcessor;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.InstrumentPermissions;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.gen4.asn.ConfigType;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.FactoryStatisticsChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.factory.product.component.BEC;
import com.jalrivio.ruskin.factory.product.component.CEC;
import com.jalrivio.ruskin.factory.product.component.ChannelAssignment;
import com.jalrivio.ruskin.factory.product.component.ChannelSpec;
import com.jalrivio.ruskin.factory.product.component.Device;
import com.jalrivio.ruskin.factory.product.component.Families;
import com.jalrivio.ruskin.factory.product.component.Family;
import com.jalrivio.ruskin.factory.product.component.Feature;
import com.jalrivio.ruskin.factory.product.component.Features;
import com.jalrivio.ruskin.factory.product.component.Guard;
import com.jalrivio.ruskin.factory.product.component.Housing;
import com.jalrivio.ruskin.factory.product.component.Interface;
import com.jalrivio.ruskin.factory.product.component.MSI;
import com.jalrivio.ruskin.factory.product.component.Material;
import com.jalrivio.ruskin.factory.product.component.Option;
import com.jalrivio.ruskin.factory.product.component.Options;
import com.jalrivio.ruskin.factory.product.component.ProductComponent;
import com.jalrivio.ruskin.factory.product.component.SEC;
import com.jalrivio.ruskin.factory.product.component.Sensor;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.factory.product.component.SensorPackWrapper;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Business logic representing the product code of an instrument.
 */
public class Product {

	/**
	 * This defines custom product naming: a seven-digit part number.
	 */
	private static final String CUSTOM_PART_FORMAT = "^[0-9]{7}";
	/**
	 * The match uses find() with a leading anchor, so any code that starts with seven digits
	 * counts as custom, whatever follows. For example, "0012345-X" is custom.
	 */
	private static final Pattern customPartPattern = Pattern.compile(CUSTOM_PART_FORMAT, Pattern.DOTALL);

	/*
	 * This is the expression which will be used for validation. It will take into
	 * consideration the optional item such as instrument revision. However it does
	 * not take into account whether or not the component is invalid.
	 */
	private static final String FORMAT = "^(?<family>([A-Z]*\\d?)|)-((?<material>(M\\d+)?|)-)?((?<feature>(F\\d+)?|)-)?((?<msi>(MS\\d+)?|)-)?((?<sec>(SEC\\d+)?|)-)?((?<housing>(H\\d+)?|)-)?((?<bec>(BEC\\d+)?|)-)?((?<cec>(CEC\\d+)?|)-)?((?<interface>(INT\\d+)?|)-)?((?<option>(OP\\d+)?|)-)?((?<guard>(G\\d+)?|)-)?(?<sensorPacks>S(.*)|)";

	private static final Logger LOG = Logger.getLogger(Product.class);
	/**
	 * Every component group is optional and find() is used, so this only checks the order and the
	 * prefixes of the components. Whether a given key actually exists is decided later by the
	 * ProductComponent lookups.
	 */
	private static Pattern pattern = Pattern.compile(FORMAT, Pattern.DOTALL);
	private static final String TERMINATOR = "\r\n";

	/**
	 * Board part numbers are compared by exact string equality against the PCBA list.
	 */
	private static final Collection<String> NON_WINDBOND_CPUS = new ArrayList<String>(Arrays.asList("0004477", "0005326", "0004309"));
	private static final Collection<String> SL4_FWTYPE_130_PCBA = new ArrayList<String>(Arrays.asList("0013349", "0014774"));

	/**
	 * Gets the carriage for a product code
	 *
	 * @param productCode product code
	 * @return carriage
	 */
	public static Carriage getCarriage(String productCode) {
		return getProduct(productCode).getCarriage();
	}

	/**
	 * Gets the named family of a product code
	 *
	 * @param productCode product code
	 * @return family
	 */
	public static Family getNamedFamily(String productCode) {
		List<String> tokens = getStandardTokens(productCode);
		// A non-standard or empty code gives null rather than a default family.
		return tokens.isEmpty() ? null : ProductComponent.getFamily(tokens.get(0));
	}

	/**
	 * Creates a product for the product code
	 *
	 * @param productCode product code
	 * @return product
	 */
	private static Product getProduct(String productCode) {
		return new Product(productCode);
	}

	/**
	 * Checks if the product code has a feature code
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean hasFeatureCode(String productCode) {
		return getProduct(productCode).hasFeatureCode();
	}

	/**
	 * Checks if the product code contains a serial sensor pack
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean hasSerialSensorPack(String productCode) {
		List<SensorPack> sensorPacks = getSensorPacks(productCode);
		return sensorPacks.stream().anyMatch(sp -> sp.isSerial());
	}

	/**
	 * Checks if the product code contains a radiometer sensor pack
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean hasRadiometerSensorPack(String productCode) {
		List<SensorPack> sensorPacks = getSensorPacks(productCode);
		return hasRadiometerSensorPack(sensorPacks);
	}

	/**
	 * Checks if the product code contains a PAR sensor pack
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean hasParSensorPack(String productCode) {
		List<SensorPack> sensorPacks = getSensorPacks(productCode);
		return hasParSensorPack(sensorPacks);
	}

	/**
	 * Checks if the product code contains an RBR PAR sensor pack
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean hasRbrParSensorPack(String productCode) {
		List<SensorPack> sensorPacks = getSensorPacks(productCode);
		return hasRbrParSensorPack(sensorPacks);
	}

	/**
	 * Gets a list containing standard product code tokens
	 *
	 * @param productCode product code
	 * @return tokens
	 */
	private static List<String> getStandardTokens(String productCode) {
		if (StringUtilities.isNullOrEmpty(productCode) || !isStandardProduct(productCode)) {
			return Collections.emptyList();
		}
		// Everything from the first "rev" onward is dropped before splitting on "-", so a revision
		// suffix never becomes a token. The product code must already be non-empty and standard,
		// otherwise an empty list comes back and callers treat it as "no family".
		int indexOfRev = productCode.indexOf("rev");
		// Tokens keep their order in the code, so the first token is always taken as the family.
		return Arrays.asList(productCode.substring(0, indexOfRev < 0 ? productCode.length() : indexOfRev).split("-"));
	}

	/**
	 * Gets a list of all Sensor Packs
	 *
	 * @param productCode product code
	 * @return sensor packs
	 */
	private static List<SensorPack> getSensorPacks(String productCode) {
		// Unlike getStandardTokens, there is no null or format check here. A null code fails, and
		// a code with no "S" token makes parseSensorPacks throw.
		int indexOfRev = productCode.indexOf("rev");
		List<String> tokens = Arrays.asList(productCode.substring(0, indexOfRev < 0 ? productCode.length() : indexOfRev).split("-"));
		// Any token starting with "S" is passed on, including SEC tokens. Tokens that are not
		// sensor pack keys are dropped by SensorPack.isValid in parseSensorPacks.
		List<String> sensorPackTokens = tokens.stream().filter(c -> c.startsWith("S")).collect(Collectors.toList());
		// No substitutions are applied, so the packs are exactly those named in the code.
		return parseSensorPacks(sensorPackTokens, false);
	}

	/**
	 * Checks if instrument uses Windbond CPU
	 *
	 * @param boardPartNumbers list of PCBA part numbers
	 * @return boolean
	 */
	public static boolean hasSl3WindbondCpu(List<String> boardPartNumbers) {
		if (boardPartNumbers == null || boardPartNumbers.isEmpty()) {
			return false;
		}
		
		// Returns true only when none of the listed non-Windbond boards appears in the list. For
		// example, boards {"0012345"} gives true, while {"0004477", "0012345"} gives false.
		return NON_WINDBOND_CPUS.stream()
                .filter(boardPartNumbers::contains)
                .collect(Collectors.toList()).isEmpty();					
	}

	/**
	 * Checks if instrument SL4 is using an original PCBA
	 *
	 * @param boardPartNumbers list of PCBA part numbers
	 * @return boolean
	 */
	public static boolean hasSl4OriginalPcba(List<String> boardPartNumbers) {
		if (boardPartNumbers == null || boardPartNumbers.isEmpty()) {
			return false;
		}
		// True as soon as any one of the listed PCBAs is present.
		return SL4_FWTYPE_130_PCBA.stream().anyMatch(boardPartNumbers::contains);
	}

	/**
	 * Checks if a RBR instrument has wifi
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean hasWifi(String productCode) {
		return getProduct(productCode).hasWifi();
	}

	public static boolean isBPR3(String productCode) {
		return getProduct(productCode).isBPR3();
	}

	/**
	 * Checks if the product code is a BPR3 with a BPRzero feature
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isBPR3zero(String productCode) {
		// A null or empty code returns false here, before a Product is built.
		if (productCode == null || productCode.isEmpty())
			return false;
		Product product = getProduct(productCode);
		return product.isBPR3zero();
	}

	/**
	 * Checks if the product code applies to a high capacity battery pack
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isPlusSize(String productCode) {
		if (productCode == null || productCode.isEmpty())
			return false;
		Product product = getProduct(productCode);
		return product.isPlusSize();
	}

	/**
	 * Checks if the product code has no known family
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isCustomProduct(String productCode) {
		return getProduct(productCode).isUnknown();
	}

	/**
	 * Checks if the product code matches a Gen4 instrument
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isGen4(String productCode) {
		return getProduct(productCode).isGen4();
	}

	/**
	 * Checks if the product code matches a RBRquadrante instrument
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isQuadrante(String productCode) {
		return getProduct(productCode).isQuadrante();
	}

	/**
	 * Checks if the product code matches the standard product format
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isStandardProduct(String productCode) {
		return getProduct(productCode).isStandardProduct();
	}

	/**
	 * Checks if the product code matches a RBRtridente
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isTridente(String productCode) {
		return getProduct(productCode).isTridente();
	}

	
	/**
	 * Checks if the product code has a titanium body
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isTitanium(String productCode) {
		return getProduct(productCode).isTitanium();
	}	
	
	/**
	 * Checks if the product code matches an L3 family
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isL3(String productCode) {
		return getProduct(productCode).isL3();
	}

	/**
	 * Checks if the product code matches a small instrument
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isSmall(String productCode) {
		return getProduct(productCode).isSmallLogger();
	}

	/**
	 * Checks if a instrument is valid
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean isValid(String productCode) {
		// Custom is tested first. A code can be both custom and standard, and either one is enough
		// to be valid.
		if (StringUtilities.isNullOrEmpty(productCode) || (!isCustomProduct(productCode) && !isStandardProduct(productCode))) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if the product code names a BPR3 with a BPRzero feature
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean namesBPR3zero(String productCode) {
		List<String> tokens = getStandardTokens(productCode);
		if (tokens.isEmpty()) {
			return false;
		}
		Family family = Families.get(tokens.get(0));
		if (family == null) {
			// An unknown family is logged and treated as "not BPR3zero" instead of failing.
			LOG.warn(String.format("Unknown family in product code %s", productCode));
			return false;
		}
		if (!family.isBPR3()) {
			return false;
		}
		// The first "F" token wins. With no feature token, the family default is used, so a BPR3
		// can be BPRzero without any F code.
		Feature feature = tokens.stream().filter(c -> c.startsWith("F")).findFirst().map(Features::get).orElse(ProductComponent.getDefaultFeature(family));
		if (feature == null) {
			LOG.warn(String.format("Unknown feature in product code %s", productCode));
			return false;
		}
		return feature.hasBPRzero();
	}

	/**
	 * Checks if the product code applies to a high capacity battery pack
	 *
	 * @param productCode product code
	 * @return boolean
	 */
	public static boolean namesPlusSize(String productCode) {
		List<Option> options = new ArrayList<>();

		// Unknown OP tokens are logged and skipped, so a code with a mistyped option still parses.
		// The result is false only if no known option is plus size.
		for (String token : getStandardTokens(productCode)) {
			if (!token.startsWith("OP")) {
				continue;
			}
			Option option = Options.get(token);
			if (option == null) {
				LOG.warn(String.format("Unknown option %s in product code %s", token, productCode));
				continue;
			}
			options.add(option);
		}
		return options.stream().anyMatch(Option::isPlusSize);
	}

	/**
	 * {@link BEC} for this instrument.
	 */
	private BEC bec;

	/**
	 * {@link CEC} for this instrument.
	 */
	private CEC cec;

	/**
	 * In the case where the user cancels the product configuration, this flag is used
	 * to cancel the remaining configurations dependent on the product configuration.
	 */
	private boolean isCancelledProductConfiguration = false;

	/**
	 * This determines if a product code is a custom instrument code.
	 */
	private boolean isCustomProduct = false;

	/**
	 * This determines if any product code applies to a standard product.
	 */
	private boolean isStandardProduct = false;

	/**
	 * This determines if the product code has been parsed
	 */
	private boolean isParsed = false;

	/**
	 * Product code is valid or not. A standard or custom instrument product code is considered to be valid.
	 */
	private boolean isValid = false;

	/**
	 * For regular expressions.
	 */
	private Matcher matcher;

	/**
	 * This flag is never read. Sensor packs are always ordered by the product name in
	 * getOrderedSensorPacks.
	 */
	@SuppressWarnings("unused")
	private static final boolean ORDER_SENSOR_PACKS_BASED_ON_PRODUCT_NAME = true;

	/**
	 * Pressure rating obtained from the instrument description.
	 */
	private String pressureRating = "";

	/**
	 * Original product code.
	 */
	private final String productCode;

	/**
	 * This map contains what module has which assigned sensor pack channels.
	 */
	protected Map<SensorPackWrapper, List<AbstractFEModule>> sensorPackModuleMap = new HashMap<>();

	/**
	 * Generated list of sensor pack list from the product name
	 */
	protected final List<SensorPack> sensorPacks = new ArrayList<>();

	/**
	 * Sensor assignments.
	 */
	private Map<String, String> sensors;

	private static final String CONFIGURATION_ERROR_TITLE = "Configuration error";

	static {
		// Ensure listeners in this class are registered
		@SuppressWarnings("unused")
		ModuleSelectionEventListener l = ModuleSelectionEventListener.getInstance();
	}

	/**
	 * {@link Family}
	 */
	protected Family family;

	/**
	 * {@link Feature}
	 */
	protected Feature feature;

	/**
	 * {@link Guard}
	 */
	private Guard guard;

	/**
	 * {@link Housing}
	 */
	private Housing housing;

	/**
	 * {@link Interface}
	 */
	private Interface external;

	/**
	 * {@link Material}
	 */
	protected Material material;

	/**
	 * {@link Option}
	 */
	protected List<Option> options;

	/**
	 * {@link MSI}
	 */
	private MSI msi;

	/**
	 * {@link SEC}
	 */
	protected SEC sec;

	protected ArrayList<Map<String, ChannelAssignment>> channels;

	/**
	 * {@link BomConfiguration}
	 */
	private BomConfiguration configuration;

	private String configurationLookupError;

	/**
	 * Description of the instrument being configured
	 */
	protected InstrumentDescription description;

	/**
	 * Constructor
	 *
	 * @param productCode product code
	 */
	public Product(String productCode) {
		// validate() only sets the flags. Component parsing is deferred to ensureParsed, or to
		// buildStandardPart.
		this.productCode = productCode;
		validate();
	}

	protected boolean addChannelToModule(String key, SensorPack sensorPack, int index, String channelWavelength, String sensorName, AbstractFEModule module) {
		// This needs build() to have set description.
		FirmwareVersion cpuFirmware = description.getFirmwareVersion();
		Sensor sensor = Sensor.get(sensorName);

		// The channel object comes from L2FactoryChannel.get. Its statistics parent is set before
		// the index and the enabled state.
		L2FactoryChannel channel = L2FactoryChannel.get(key);
		updateStatisticsChannel(channel, sensorPack);
		channel.setIndex(index);
		channel.setIsEnabled(true);

		// Pressure channels keep their own sensor option. Every other channel is tagged with the
		// resolved sensor name.
		if (!channel.isPressureChannel()) {
			channel.getSensorProperty().setOption(sensorName);
		}
		if (channel.isTemperatureChannel() && sensorPack.getTau() != null) {
			channel.setTau(sensorPack.getTau());
		}
		channel.setStatusVisible(sensorPack.getChannelVisibility(module.getHardwareVersion(), key, cpuFirmware));

		Map<String, String> sensorParameters = new HashMap<>();
		Float maxRange = Channel.get(key).getMaximumRange();

		// A range is only stored when it is positive, and it is rounded to an integer. For
		// example, a maximum range of 10.6 is stored as "11".
		if (maxRange > 0f) {
			sensorParameters.put("range", Integer.toString(Math.round(maxRange)));
		}

		// The pack-wide wavelength is only written for measured, visible channels.
		if (sensorPack.hasWavelength() && channel.isMeasured() && channel.isStatusVisible()) {
			sensorParameters.put("wavelength", sensorPack.getWavelength());
		}

		// A per-channel wavelength overrides the pack-wide one, because it is put into the map
		// afterwards.
		if (channelWavelength != null && !channelWavelength.isEmpty()) {
			sensorParameters.put("wavelength", channelWavelength);
		}

		// A GenericSensor is only created when there is at least one parameter, so channels with
		// neither range nor wavelength keep their existing sensor.
		if (!sensorParameters.isEmpty()) {
			channel.setSensor(new GenericSensor(sensorParameters, channel.getIndex()));
		}
		module.setChannel(channel);

		// Derived modules never take a sensor configuration map.
		if (!module.isDerived() && sensor.getConfiguration() != null) {
			module.setSensorConfigurationMap(sensor.getConfiguration());

			// Dual voltage modules get the configuration map but do not propagate it to associated
			// modules.
			if (!module.isDualVoltageModule()) {
				description.updateAssociatedModuleConfigurations(module);
			}
		}
		module.setSensorType(sensor);
		// The default calibration is chosen per module type and hardware version, with
		// coefficients from the sensor end cap. This needs sec to have been parsed.
		channel.updateDefaultCalibration(module.getTypeString(), module.getHardwareVersion(), Optional.of(sec.getCoefficientsMap()));
		return true;
	}
	
	
	private boolean allowTwistActivation() {		
		// Twist activation is refused for BPRzero and plus size builds, even when the feature
		// offers it and the hardware is capable.
		if(feature.hasTwist() &&
			!isBPR3zero() &&
			!isPlusSize() &&
			description.isCapableTwistActivation()) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the sensor pack's channel to the internal list of channels
	 *
	 * @param assignment ChannelAssignment
	 * @param key        key
	 * @param channels   channels
	 */
	private void addPackToMapList(ChannelAssignment assignment, String key, List<Map<String, ChannelAssignment>> channels) {
		Map<String, ChannelAssignment> map = new HashMap<>();
		map.put(key, assignment);
		channels.add(map);
	}

	/**
	 * Builds a instrument based on an Arena instrument specific specifications
	 *
	 * @param description descriptor
	 * @return boolean
	 */
	public boolean build(InstrumentDescription description) {
		this.description = description;
		// A configuration left over from an earlier build is cleared first, so the branches below
		// only see the lookup done here.
		description.getSFDescription().setConfiguration(null);
		String arenaPartNumber = description.getSFDescription().getArenaPartNumber();
		// This sets either configuration or configurationLookupError, never both. The order of the
		// branches below matters: a found configuration overrides the standard code, and a lookup
		// failure stops the build even for standard codes.
		loadConfigurationFile(arenaPartNumber);

		if (configuration != null) {
			return buildCustomPart(description);
		} else if (configurationLookupError != null) {
			UserNotification.errorWithConfirmation(CONFIGURATION_ERROR_TITLE, String.format(Messages.Product_CONFIGURATION_LOOKUP_FAILED,
					description.getSerialID(), arenaPartNumber, configurationLookupError));
			return false;
		} else if (description.getFirmwareType().requiresProductConfiguration()) {
			UserNotification.errorWithConfirmation(CONFIGURATION_ERROR_TITLE, String.format(Messages.Product_MISSING_CONFIGURATION_FILE, description.getSerialID(), productCode, arenaPartNumber));
			return false;
		} else if (isStandardProduct()) {
			return buildStandardPart(description);
		} else {
			UserNotification.errorWithConfirmation(CONFIGURATION_ERROR_TITLE, String.format("Unable to configure instrument %s with part number %s", description.getSerialID(), productCode));
			return false;
		}
	}
	

	/**
	 * This overwrites the serial ID and part number with the values from SFDescription before
	 * anything else reads them.
	 */
	public boolean buildAsn(AsnDescription description) {
		description.setSerialID(description.getSFDescription().getSerialNumber()); 
		description.setPartNumber(description.getSFDescription().getPartNumber());

		String arenaPartNumber = description.getSFDescription().getArenaPartNumber();
		loadConfigurationFile(arenaPartNumber);

		// Here a lookup error is checked before configuration, unlike build(). The configuration
		// is null whenever an error is set, so both orders give the same result.
		if (configurationLookupError != null) {
			UserNotification.errorWithConfirmation(CONFIGURATION_ERROR_TITLE, String.format(Messages.Product_CONFIGURATION_LOOKUP_FAILED,
					description.getSerialID(), arenaPartNumber, configurationLookupError));
			return false;
		} else if (configuration != null) {
			description.setPnRevision(configuration.getFile().getBomRevision());
		} else {			
			// Without a configuration file, the BOM revision comes from the BOM itself. If that
			// lookup fails too, the revision is left unchanged.
			ArenaBom arenaBom = loadBomFile(arenaPartNumber);
			if(arenaBom != null) {
				description.setPnRevision(arenaBom.getBomRevision());
			}
		}

		// Only part number 0016341 selects the BPRzero model and config type. Every other part
		// number is treated as a plain ASN BPR.
		description.setModel(description.getSFDescription().getPartNumber().equals("0016341") ? Model.RBRasnBPRzero : Model.RBRasnBPR);
		description.setConfigType(description.getSFDescription().getPartNumber().equals("0016341") ? ConfigType.ASN_BPR_ZERO : ConfigType.ASN_BPR);

		description.getPcbaList().forEach(pcba -> {
			// PCBAs are matched to subassemblies by address only. Unmatched PCBAs keep their
			// current serial and product numbers.
			Optional<SFPCBA> sfpcba = description.getSFDescription().getSubassemlies().stream().filter(s -> pcba.getAddress() == s.getAddress()).findFirst();
			if (sfpcba.isPresent())
			{
				pcba.setSerialNumber(sfpcba.get().getSerialNumber());
				pcba.setProductNumber(sfpcba.get().getPartNumber());
			}
		});
		return true;
	}


	/**
	 * Builds a instrument with a standard product code
	 *
	 * @param description descriptor
	 * @return boolean
	 */
	private boolean buildStandardPart(InstrumentDescription description) {
		// The pressure rating is read before parseProductCode(true). hasPressureSensorPack calls
		// ensureParsed, which parses without substitutions and sets isParsed. The call just below
		// then reparses with substitutions and replaces the fields.
		this.pressureRating = description.getPressureRating(hasPressureSensorPack());

		// The step order below matters. The feature and option steps read the parsed components,
		// updateChannels needs the sensor end cap and the model that updateSensorEndCap sets, and
		// the groups and schedules are built from the enabled channels.
		parseProductCode(true);
		updateExternalInterface();
		updateFeatures();
		updateHousing();
		updateMaterial();
		updateOptions();
		updateSensorEndCap();
		updateChannels();
		updateSupportingModules();
		description.allowPause(false);

		updateGroupsSchedulesConfigs();
		return true;
	}

	protected void updateGroupsSchedulesConfigs() {
		// Only Gen4 descriptions carry groups, schedules and configurations. Other families return
		// here without changes.
		if (!description.isGen4()) {
			LOG.info("This is not the method you are looking for");
			return;
		}
		Gen4Description gen4Description = (Gen4Description) description;
		// Existing groups, schedules and configurations are removed first, so a rebuild does not
		// add to old ones.
		gen4Description.removeChannelGroups();
		gen4Description.removeSamplingSchedules();
		gen4Description.removeConfigurations();
		List<L2RuskinChannel> channels = description.getEnabledNonSystemFactoryChannels();
		gen4Description.generateSensorsGroupsSchedules(channels, getOrderedSensorPacks());

		// A single configuration always covers all of the generated sampling schedules.
		List<Configuration> configurations = List.of(new Configuration(gen4Description.getSamplingSchedules()));
		gen4Description.setConfigurations(configurations);
	}

	/**
	 * Determines if the product has a pressure sensor pack
	 */
	private boolean hasPressureSensorPack() {
		return getOrderedSensorPacks().stream().anyMatch(s -> s.isPressure());
	}

	/**
	 * Builds a custom product
	 *
	 * @param description instrument descriptor
	 * @return boolean
	 */
	private boolean buildCustomPart(InstrumentDescription description) {
		try {
			// JsonProcessor.isCompatible may throw IllegalArgumentException. This is shown to the
			// user and turned into false instead of being propagated.
			if (configuration == null || !JsonProcessor.isCompatible(description, configuration)) {
				return false;
			}
		} catch (IllegalArgumentException eException) {
			UserNotification.error(CONFIGURATION_ERROR_TITLE, eException);
			return false;
		}

		JsonProcessor.updateFactoryDescription(description, description.getSFDescription(), configuration);
		// Gen4 part identities keep their own part number. Every other instrument takes the BOM
		// number and revision from the configuration.
		if (!Gen4PartIdentity.appliesTo(description)) {
			description.getSFDescription().setPartNumber(configuration.getPart().getBomNumber());
			description.getSFDescription().setPartNumberRevision(configuration.getPart().getBomRevision());
		}

		description.getSFDescription().setConfiguration(configuration);
		description.updateModuleConfigurations();
		description.updateCalibratedPressureRangeForCustomInstrument(configuration);
		return true;
	}

	/**
	 * Determines if a channel can be added with the feature of this product.
	 */
	protected boolean canAddChannel(String key) {
		ensureParsed();
		// With the Fast32 feature, channels that do not support Fast32 are skipped. Without it,
		// every channel is allowed.
		return !(feature.hasFast32() && !Channel.get(key).supportsFeatureFast32());
	}

	/**
	 * Creates a list of maps, each holding a single channel key linked to its channel assignment.
	 */
	private List<Map<String, ChannelAssignment>> createSensorPackMaps(SensorPackWrapper sensorPackWrapper, List<ChannelSpec> channelSpecList, int hardwareVersion,
			FirmwareVersion cpuFirmware) {

		List<Map<String, ChannelAssignment>> maps = new ArrayList<>();
		SensorPack sensorPack = sensorPackWrapper.getSensorPack();

		for (ChannelSpec channelSpec : channelSpecList) {
			String channelWavelength = sensorPack.resolveWavelength(channelSpec, hardwareVersion, cpuFirmware);
			String sensorName = sensorPack.resolveSensor(channelSpec);
			addPackToMapList(new ChannelAssignment(sensorPackWrapper, channelWavelength, sensorName), channelSpec.getKey(), maps);
		}
		return maps;
	}

	private int findNextVirtualModuleAddress() {
		// Virtual module addresses start at 240. Each new one takes one more than the highest
		// existing derived address, for example 240, 241, 245 gives 246.
		int address = 239;
		for (AbstractFEModule derivedModule : description.getDerivedModules()) {
			address = Math.max(address, derivedModule.getAddress());
		}
		return address + 1;
	}

	private AbstractFEModule findSuitableVirtualModuleForChannel(String key) {
		int address = findNextVirtualModuleAddress();
		// A new derived module is created and appended to the configured modules each time.
		// Virtual modules are never reused.
		com.jalrivio.ruskin.data.sensors.Module module = new com.jalrivio.ruskin.data.sensors.Module(address, ModuleType.LOGGER_DERIVED);
		ArrayList<AbstractFEModule> list = new ArrayList<>(Arrays.asList(description.getConfiguredModules()));
		list.add(module);
		description.setConfiguredModules(list.toArray(new AbstractFEModule[list.size()]));
		return module;
	}

	/**
	 * Helper routine to find a module supporting the addition of a specific channel based on a certain sensor pack.
	 */
	private AbstractFEModule findSuitableModuleForChannel(String key, SensorPackWrapper sensorPackWrapper) {
		Channel channelTemplate = Channel.get(key);
		SensorPack sensorPack = sensorPackWrapper.getSensorPack();
		List<AbstractFEModule> availableModuleList = new ArrayList<>();

		// Channels that can live on a virtual module always get a new virtual module, and the
		// installed modules are never considered for them.
		if (channelTemplate.isAvailableOnVirtualModule()) {
			return findSuitableVirtualModuleForChannel(key);
		}

		for (AbstractFEModule m : description.getConfiguredModules()) {
			if (isChannelAllowedOnModule(key, sensorPack, m)) {
				// A module is only a candidate while its channel is disabled and it has not been
				// given to any sensor pack yet, so each module takes at most one channel.
				if (!m.getChannel().isEnabled() && !isMappedToSensorPack(m)) {
					availableModuleList.add(m);
					if (m.isTStringModule()) {
						// Stop looking at the first available T-string module
						break;
					}
				}
			}
		}

		// Sort by module address
		Comparator<AbstractFEModule> moduleOrderComparator = Comparator.comparing(AbstractFEModule::getAddress);
		availableModuleList.sort(moduleOrderComparator);

		// Prefer the module whose base address matches the sensor pack
		Optional<AbstractFEModule> sensorPackMappedToModule = availableModuleList.stream().filter(m -> m.getBaseAddress() == sensorPackWrapper.getAddress()).findFirst();
		if (sensorPackMappedToModule.isPresent()) {
			return sensorPackMappedToModule.get();
		}
		else if (availableModuleList.isEmpty()) {
			// No free compatible module is a hard error that aborts the build.
			String msg = String.format("No suitable module for channel %s on sensor pack %s", key, sensorPack.getCode());
			throw new IllegalArgumentException(msg);
		} else if (availableModuleList.size() > 1) {
			// Only an ambiguous choice, with two or more candidates and no address match, asks the
			// user.
			return userSelectModuleFromList(availableModuleList, channelTemplate);
		} else {
			return availableModuleList.get(0);
		}
	}

	private Feature parseFeature(List<String> tokens, List<SensorPack> packs, Family family) {
		String defaultFeatureCode = getDefaultFeatureCode(packs, family);
		// The first "F" token is used. Without one, the default depends on the family and on the
		// sensor packs.
		String featureToken = tokens.stream().filter(c -> c.startsWith("F")).findFirst().orElse(defaultFeatureCode);

		return ProductComponent.getFeature(featureToken);
	}

	private String getDefaultFeatureCode(List<SensorPack> packs, Family family) {
		if (family.isSensor() && hasTodoSensorPack(packs)) {
			return ProductComponent.getDefaultFeatureTodo(family).getKey();
		}
		if (family.isSmall()) {
			if (hasTurbiditySensorPack(packs) && !family.isGen4()) {
				return ProductComponent.getDefaultFeatureTurbidity(family).getKey();
			} else if (hasRadiometerSensorPack(packs) || hasRbrParSensorPack(packs)) {
				return ProductComponent.getDefaultFeatureRadiometerPar(family).getKey();
			}
		}

		return ProductComponent.getDefaultFeature(family).getKey();
	}

	private static boolean hasTodoSensorPack(List<SensorPack> packs) {
		return packs.stream().anyMatch(s -> s.isTodoSensorPack());
	}

	private static boolean hasParSensorPack(List<SensorPack> packs) {
		return packs.stream().anyMatch(s -> s.isPar());
	}

	private static boolean hasRbrParSensorPack(List<SensorPack> packs) {
		return packs.stream().anyMatch(s -> s.isRbrPar());
	}

	private static boolean hasRadiometerSensorPack(List<SensorPack> packs) {
		return packs.stream().anyMatch(s -> s.isRadiometer());
	}

	private static boolean hasTurbiditySensorPack(List<SensorPack> packs) {
		return packs.stream().anyMatch(s -> s.isTurbidity());
	}

	/**
	 * Parses the product code
	 *
	 * @param forBuild boolean value that determines if the product is being built
	 */
	private void parseProductCode(boolean forBuild) {
		// Parsing assumes a standard code. The first token is always the family, and each
		// component takes the first token with its prefix or else the family default.
		int indexOfRev = productCode.indexOf("rev");
		List<String> tokens = Arrays.asList(productCode.substring(0, indexOfRev < 0 ? productCode.length() : indexOfRev).split("-"));
		family = ProductComponent.getFamily(tokens.get(0));

		// A missing CEC token falls back to the family default connector end cap. An empty default
		// key is rejected.
		String cecToken = tokens.stream().filter(c -> c.startsWith("CEC")).findFirst().orElse(ProductComponent.getDefaultConectorEndCap(family).getKey());
		if (cecToken == null || cecToken.isEmpty()) {
			throw new IllegalArgumentException("Failed to parse a Conector end cap (CEC) token from the product code");
		}
		cec = ProductComponent.getConectorEndCap(cecToken);
		// No default exists for material. A standard code without an "M" token throws. The first
		// token starting with "M" is used, so the material must come before any MS token, as
		// FORMAT requires.
		Optional<String> materialToken = tokens.stream().filter(c -> c.startsWith("M")).findFirst();

		if (!materialToken.isPresent()) {
			throw new IllegalArgumentException("Failed to parse a Material token from the product code");
		}
		material = ProductComponent.getMaterial(materialToken.get());

		// "MS" also matches nothing but MSI tokens, because the material token starts with "M"
		// followed by a digit.
		String msiToken = tokens.stream().filter(c -> c.startsWith("MS")).findFirst().orElse(ProductComponent.getDefaultMSI(family).getKey());
		msi = ProductComponent.getMSI(msiToken);

		String secToken = tokens.stream().filter(c -> c.startsWith("SEC")).findFirst().orElse(ProductComponent.getDefaultSensorEndCap(family).getKey());
		sec = ProductComponent.getSensorEndCap(secToken);

		String housingToken = tokens.stream().filter(c -> c.startsWith("H")).findFirst().orElse(ProductComponent.getDefaultHousing(family).getKey());
		housing = ProductComponent.getHousing(housingToken);

		// BEC tokens never collide with the "C" or "S" prefixes used elsewhere. Lookups are by the
		// exact full token.
		String becToken = tokens.stream().filter(c -> c.startsWith("BEC")).findFirst().orElse(ProductComponent.getDefaultBatteryEndCap(family).getKey());
		bec = ProductComponent.getBatteryEndCap(becToken);

		String externalToken = tokens.stream().filter(c -> c.startsWith("INT")).findFirst().orElse(ProductComponent.getDefaultExternalInterface(family).getKey());
		external = ProductComponent.getExternalInterface(externalToken);

		List<String> optionTokens = tokens.stream().filter(c -> c.startsWith("OP")).collect(Collectors.toList());

		// If not WiFi and it's not Gen4: Always add OP1 if it's capable of WiFi ( even if the PN is not exactly
		// right )
		if (forBuild && description != null && description.isCapableWifi() && !tokens.contains("OP1") && !family.isGen4()) {
			String newPartNumebr = ProductFormatter.format(String.format("%s-%s", productCode, "OP1"));
			description.getSFDescription().setPartNumber(newPartNumebr);
			optionTokens.add("OP1");
		}

		// An empty option list is replaced by the family default, so options is never empty after
		// parsing.
		if (optionTokens.isEmpty()) {
			optionTokens.add(ProductComponent.getDefaultOption(family).getKey());
		}

		options = ProductComponent.getOption(optionTokens);

		String guardToken = tokens.stream().filter(c -> c.startsWith("G")).findFirst().orElse(ProductComponent.getDefaultGuard(family).getKey());
		guard = ProductComponent.getGuard(guardToken);

		List<String> sensorPackTokens = tokens.stream().filter(c -> c.startsWith("S")).collect(Collectors.toList());
		// When the code has no sensor pack tokens, the existing sensorPacks are kept and not
		// cleared.
		if (!sensorPackTokens.isEmpty()) {
			sensorPacks.clear();
			sensorPacks.addAll(parseSensorPacks(sensorPackTokens, forBuild));
		}

		// The feature is parsed last, because its default depends on the sensor packs resolved
		// just above.
		feature = parseFeature(tokens, sensorPacks, family);

		// isParsed is set only after every component has been assigned. An exception above leaves
		// it false, so the next ensureParsed parses again.
		isParsed = true;
	}

	/**
	 * Gets a product name for {@link #getDescription(InstrumentDescription)}
	 *
	 * @param description descriptor
	 * @return product name
	 */
	private String generateProductName(InstrumentDescription description) {
		return description.getSFDescription().getMarketingName();
	}

	/**
	 * Gets a {@link Carriage} type based on the product code.
	 *
	 * @return carriage
	 */
	public Carriage getCarriage() {
		ensureParsed();
		return housing.getCarriage();
	}

	/**
	 * Retrieves the component keys from the marketing name, in the order they are listed there
	 *
	 * @return component key
	 */
	private List<String> getComponentKeysFromProductName() {
		List<String> list = new ArrayList<>();
		// The model's Unicode name is removed from the marketing name, leaving only the dotted
		// channel types, for example "C.T.D|slow".
		String model = description.getModel().getUnicodeName();
		String channeltypes = description.getSFDescription().getMarketingName().replace(model, "").trim();

		// A "T|slow" marker keeps the whole string. Otherwise the text is cut at the first "|",
		// and only when that "|" is not the first character.
		int end = channeltypes.contains("T|slow") ? -1 : channeltypes.indexOf("|");

		if (end > 0) {
			channeltypes = channeltypes.substring(0, end);
		}
		// In these patterns "." is a regex wildcard. Dotted component keys are protected with "_"
		// so that the split on "." below keeps them whole, and "_" is turned back into "."
		// afterwards.
		if (hasSTMSTu())
			channeltypes = channeltypes.replaceAll("Tu.Tu", "Tu_Tu");
		if (hasCTCell())
			channeltypes = channeltypes.replaceAll("C.T", "C_T");

		// Special check for T.ODO and .ODO in product name
		channeltypes = channeltypes.replaceAll("T.ODO", "T_ODO").replaceAll(".ODO", ".T_ODO");
		for (String type : channeltypes.split("\\.")) {
			list.add(type.replace("_", "."));
		}
		return list;
	}

	/**
	 * Build a custom configuration description based on {@link BomConfiguration}
	 *
	 * @param description rbr instrument descriptor
	 * @return formatted description
	 */
	private String getCustomConfigurationDescription(InstrumentDescription description) {
		StringBuilder sb = new StringBuilder();
		BomConfiguration config = description.getSFDescription().getConfiguration();

		// Without a configuration the description is empty. A JSON failure is logged and also
		// gives an empty or partial string.
		if (config != null) {
			try {
				sb.append(config.asString());
			} catch (JsonProcessingException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return sb.toString();
	}

	/**
	 * Puts together all information related to a configuration, <br>
	 * e.g. sensor pack descriptions, features, other options, etc.
	 *
	 * @param description rbr instrument descriptor
	 * @return description
	 */
	public String getDescription(InstrumentDescription description) {
		// The custom description is used whenever a configuration is attached, even for a standard
		// code.
		if (isCustomProduct || description.getSFDescription().getConfiguration() != null) {
			return getCustomConfigurationDescription(description);
		} else if (isStandardProduct) {
			return getStandardConfigurationDescription(description);
		} else {
			return "";
		}
	}

	protected InstrumentDescription getDescription() {
		return description;
	}

	/**
	 * Gets the standard configuration description for display
	 *
	 * @param description instrument descriptor
	 * @return formatted description
	 */
	private String getStandardConfigurationDescription(InstrumentDescription description) {
		ensureParsed();

		StringBuilder sb = new StringBuilder();
		sb.append(family.getDescription()).append(TERMINATOR);
		sb.append(material.getDescription()).append(TERMINATOR);
		sb.append(feature.getDescription()).append(TERMINATOR);
		sb.append("Rates: ").append(feature.getRatesDescription()).append(TERMINATOR);
		sb.append(sec.getDescription()).append(TERMINATOR);
		sb.append(bec.getDescription()).append(TERMINATOR);
		sb.append(external.getDescription()).append(TERMINATOR);
		sb.append(housing.getDescription()).append(TERMINATOR);
		sb.append(getDescriptionFromOptions());
		sb.append(guard.getDescription()).append(TERMINATOR);
		sb.append("Rating: ").append(getPressureRating()).append(TERMINATOR);
		sb.append("Product name: ").append(generateProductName(description)).append(TERMINATOR);

		// The FE baud rate only applies to families that are not small.
		if (!family.isSmall()) {
			sb.append("FeBaud: ").append(Integer.toString(description.getFEBaud())).append(TERMINATOR);
		}
		if (description.getFirmwareType().isGeneration4()) {
			// Gen4 firmware descriptions are cast to Gen4Description to read the storage model and
			// serial number.
			String model = ((Gen4Description) description).getStorage().getModel();
			String sn = ((Gen4Description) description).getStorage().getSerialNumber();
			sb.append("Memory: ").append(sn).append("(").append(model).append(")").append(TERMINATOR);
		} else {
			sb.append("Memory: ").append(description.getSFDescription().getMemorySize()).append(TERMINATOR);
		}
		return sb.toString();
	}

	/**
	 * Collects the descriptions of all options associated with the instrument
	 *
	 * @return descriptions
	 */
	private String getDescriptionFromOptions() {
		StringBuilder sb = new StringBuilder();
		options.stream().forEach(o -> sb.append(o.getDescription()).append(TERMINATOR));
		return sb.toString();
	}

	/**
	 * The order of the sensor packs will determine the order in which channels will be mapped to installed
	 * modules. See also {@link #mapChannelsToModules()}.
	 *
	 * @see #mapChannelsToModules()
	 * @return ordered sensor packs
	 */
	public List<SensorPack> getOrderedSensorPacks() {
		ensureParsed();
		// Packs named in the product name come first, in name order. The system packs below are
		// always appended after them.
		List<SensorPack> packs = orderSensorPacksBasedOnProductName();

		if (feature.hasRegime()) {
			packs.add(SensorPack.getMeasurementCountPack());
		}

		if (family.isQuadrante()) {
			packs.add(SensorPack.getQuadranteTemperaturePack());
		}

		if (family.isTridente()) {
			packs.add(SensorPack.getTridenteTemperaturePack());
		}
		return packs;
	}

	private String getNextLabelSuffix(List<String> list, String label) {
		// Suffixes start at _00 and count up until the label is unused. For example, with
		// "Temp_00" and "Temp_01" taken, the result is "_02".
		int suffixIndex = 0;
		String suffix = "_" + String.format("%02d", suffixIndex++);

		while (list.contains(label + suffix)) {
			suffix = "_" + String.format("%02d", suffixIndex++);
		}
		return suffix;
	}

	/**
	 * Gets the pressure rating
	 *
	 * @return pressure rating
	 */
	private String getPressureRating() {
		return pressureRating;
	}

	/**
	 * Gets the sensor map.
	 *
	 * @return sensors
	 */
	public Map<String, String> getSensors() {
		return sensors;
	}

	/**
	 * Serial ID for a specific instrument.
	 *
	 * @return serial ID, or an empty string without a description
	 */
	public String getSerialId() {
		return description == null ? "" : description.getSerialID();
	}

	private boolean hasBPRzeroFeature() {
		return feature.hasBPRzero();
	}

	/**
	 * Checks if any sensor pack has a conductivity cell
	 *
	 * @return boolean
	 */
	private boolean hasConductivityCell() {
		return sensorPacks.stream().anyMatch(sp -> "C".equals(sp.getComponentKey()) || "C.T".equals(sp.getComponentKey()) || "C.T.D".equals(sp.getComponentKey()));
	}

	private boolean hasCTCell() {
		return sensorPacks.stream().anyMatch(sp -> "C.T".equals(sp.getComponentKey()));
	}

	/**
	 * Checks if the product code includes a feature code
	 *
	 * @return boolean
	 */
	public boolean hasFeatureCode() {
		ensureParsed();
		// After parsing, this is true whenever a feature was resolved, including a default one. So
		// it does not show whether the code itself has an F token.
		if (feature != null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the instrument has a firmware lock
	 *
	 * @return boolean
	 */
	public boolean hasFirmwareLock() {
		// Configuration not loaded yet
		if (configuration == null) {
			// The lookup here uses the product code as the part number, not the Arena part number
			// used by build().
			loadConfigurationFile(productCode);
		}
		// No configuration means no firmware lock.
		return configuration != null ? configuration.hasFirmwareLock() : false;
	}

	/**
	 * Checks if any of the configured modules have a channel which is a marine temperature channel.
	 *
	 * @return boolean
	 */
	private boolean hasMarineTemperatureChannel() {
		return Arrays.asList(description.getConfiguredModules()).stream().anyMatch(module -> module.getChannel().getChannel().isMarineTemperatureChannel());
	}

	/**
	 * Checks if an option is a 'PlusSize' option
	 *
	 * @return boolean
	 */
	private boolean hasPlusSizeOption() {
		return options.stream().anyMatch(o -> o.isPlusSize());
	}

	/**
	 * Checks for a Tu.Tu sensor pack
	 *
	 * @return boolean
	 */
	private boolean hasSTMSTu() {
		return sensorPacks.stream().anyMatch(sp -> "Tu.Tu".equals(sp.getComponentKey()));
	}

	/**
	 * Checks if the product code includes a Wi-Fi option
	 *
	 * @return boolean
	 */
	public boolean hasWifi() {
		ensureParsed();
		return options.stream().anyMatch(o -> o.hasWifi());
	}

	/**
	 * Some channels require other channels to obtain the correct physical properties. This assigns the addresses
	 * of the channels each enabled channel depends on.
	 */
	public void initializeChannelDependencies() {
		// This must run after mapChannelsToModules has filled sensorPackModuleMap. Dependencies
		// are first looked up among the modules of the same sensor pack.
		for (Map.Entry<SensorPackWrapper, List<AbstractFEModule>> entry : sensorPackModuleMap.entrySet()) {
			for (AbstractFEModule module : entry.getValue()) {
				if (module.getChannel().isEnabled() && module.getChannel().requiresCorrectionChannelAddressAssignment()) {
					Channel channel = Channel.get(module.getChannel().getChannel().getKey());

					if (channel.requiresDependentChannels() && !channel.isStatisticsChannel()) {
						int[] coeffsFromModuleChannels = channel.getDependentChannelAddresses(entry.getValue().toArray(new AbstractFEModule[entry.getValue().size()]));
						int[] coeffsFromAllChannels = channel.getDependentChannelAddresses(description.getConfiguredModules());
					
						//
						// ODO saturation channels use the temperature channel across all modules
						// when a marine temperature channel is present
						//
						
						if(channel.isOdoSaturationChannel() && hasMarineTemperatureChannel()) {
							// Clearing the temperature slot forces the fill-in loop below to take
							// that temperature channel from all modules.
							int temperatureIndex = Equation.get(channel.getEquationType()).getTemperatureOrder();
							coeffsFromModuleChannels[temperatureIndex] = -1;
						}

						// Fill dependencies not found on the sensor pack's modules from all modules
						for (int i = 0; i < coeffsFromModuleChannels.length; i++) {
							// A value of -1 marks a dependency not found on the pack's own
							// modules. The value found across all modules is used instead, when
							// there is one.
							if (coeffsFromModuleChannels[i] == -1 && coeffsFromAllChannels[i] != -1) {
								coeffsFromModuleChannels[i] = coeffsFromAllChannels[i];
							}
						}
						module.getChannel().setCorrectionChannelAddress(coeffsFromModuleChannels);
					}
				}
			}
		}
	}

	/**
	 * Initilizes the list which holds every sensor pack channel with its assignment.
	 */
	public void initializeChannelList() {
		List<Map<String, ChannelAssignment>> primaryChannels = new ArrayList<>();
		List<Map<String, ChannelAssignment>> secondaryChannels = new ArrayList<>();
		List<Map<String, ChannelAssignment>> pressureChannels = new ArrayList<>();
		List<Map<String, ChannelAssignment>> compensationChannels = new ArrayList<>();

		for (SensorPack pack : getOrderedSensorPacks()) {
			SensorPackWrapper packWrapper = new SensorPackWrapper(pack);
			// The PCB revision letter becomes a zero-based version, for example "A" gives 0 and
			// "C" gives 2. This assumes the revision string is not empty.
			int moduleVersion = description.getPCBVersion().charAt(0) - 'A';
			FirmwareVersion firmwareVersion = description.getFirmwareVersion();
			
			// Conductivity packs use the conductivity module's hardware version
			if (pack.isConductivity()) {
				AbstractFEModule module = description.getConductivityModule();
				if (module != null) {
					moduleVersion = module.getHardwareVersion();
				}
			}

			primaryChannels.addAll(createSensorPackMaps(packWrapper, pack.getPrimaryChannelSpecs(this, moduleVersion, firmwareVersion), moduleVersion, firmwareVersion));

			// Secondary channels of pressure packs go in their own list, so they are placed right
			// after all primary channels.
			if (pack.isPressure()) {
				pressureChannels.addAll(createSensorPackMaps(packWrapper, pack.getSecondaryChannelSpecs(moduleVersion, firmwareVersion), moduleVersion, firmwareVersion));
			} else {
				secondaryChannels.addAll(createSensorPackMaps(packWrapper, pack.getSecondaryChannelSpecs(moduleVersion, firmwareVersion), moduleVersion, firmwareVersion));
			}
			compensationChannels.addAll(createSensorPackMaps(packWrapper, pack.getCompensationChannelSpecs(moduleVersion, firmwareVersion), moduleVersion, firmwareVersion));
		}

		// Ensure consecutive ordering
		channels = new ArrayList<>();
		channels.addAll(primaryChannels);
		channels.addAll(pressureChannels);
		channels.addAll(secondaryChannels);
		channels.addAll(compensationChannels);

		// Exceeding the family maximum aborts the build. For example, 13 channels on a family with
		// a maximum of 12 throws.
		if (channels.size() > family.getMaxNumberOfChannels()) {
			throw new IllegalArgumentException(
					String.format("There are too many channels to configure. Max = %d, used = %d", family.getMaxNumberOfChannels(), channels.size()));
		}
	}

	public boolean isBPR3() {
		ensureParsed();

		if (family != null && family.isBPR3()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if an instrument is a BPR3 and its feature has BPRzero
	 *
	 * @return boolean
	 */
	public boolean isBPR3zero() {
		if (isBPR3() && hasBPRzeroFeature()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the configuration marks the instrument as a development kit
	 *
	 * @return boolean
	 */
	public boolean isDevelopmentKit() {
		// Configuration not loaded yet
		if (configuration == null) {
			loadConfigurationFile(productCode);
		}
		return configuration != null ? configuration.isDevelopmentKit() : false;
	}	

		/**
		 * Checks if APT quarz = accelerometer/inclinometer
		 *
		 * @return boolean
		 */
		public boolean isQuartzAPT() {
			if (isBPR3() && hasQuarzAccelerometerSensorPack()) {
				return true;
			}
			return false;
		}
	

		public boolean hasQuarzAccelerometerSensorPack() {
			ensureParsed();
			return sensorPacks.stream().anyMatch(sp -> sp.isQuarzAccelerometer());
		}
	

	/**
	 * Checks if the standard product has a 'PlusSize' option
	 *
	 * @return boolean
	 */
	public boolean isPlusSize() {
		ensureParsed();

		// A custom product is never plus size, even if an option would say so.
		if (isStandardProduct() && hasPlusSizeOption()) {
			return true;
		}
		return false;
	}

	private boolean isChannelAllowedOnModule(String key, SensorPack sensorPack, AbstractFEModule module) {
		Channel channelTemplate = Channel.get(key);
		// A sensor pack may name the module type it requires
		String spModule = sensorPack.getModule();
		// A pack that names a module type only accepts modules of exactly that type. Otherwise,
		// either the module or the channel template may declare support.
		return spModule != null && !spModule.isEmpty() ? spModule.equals(module.getTypeString())
				: module.supportsChannel(key) || channelTemplate.isModuleSupported(module.getTypeString());
	}

	public boolean isCustomProduct() {
		return isCustomProduct;
	}

	/**
	 * Checks if the product code matches a Gen4 instrument
	 *
	 * @return boolean
	 */
	public boolean isGen4() {
		ensureParsed();

		return family.isGen4();
	}

	public boolean isGen4Small() {
		ensureParsed();

		return family.isSmallGen4();
	}


	/**
	 * Checks if the product code matches a RBRquadrante instrument
	 *
	 * @return boolean
	 */
	public boolean isQuadrante() {
		ensureParsed();

		return family.isQuadrante();
	}

	public boolean isStandardProduct() {
		return isStandardProduct;
	}

	/**
	 * Checks if the product code matches a RBRtridente instrument
	 *
	 * @return boolean
	 */
	private boolean isTridente() {
		ensureParsed();
		return family.isTridente();
	}
	
	
	/**
	 * Checks if the product code has a titanium body
	 *
	 * @return boolean
	 */
	private boolean isTitanium() {
		ensureParsed();
		return material.isTitanium();
	}	

	/**
	 * Checks if the product code starts with a seven-digit custom part number
	 */
	private void initializeCustomProduct() {
		// This is evaluated independently of the standard match, so both flags can be true.
		isCustomProduct = customPartPattern.matcher(productCode).find();
	}

	/**
	 * Checks if the standard product code match
	 */
	private void initializeStandardProduct() {
		matcher = pattern.matcher(productCode);
		if (matcher.find()) {
			isStandardProduct = true;
		}
	}

	/**
	 * Initializes the product data
	 */
	protected void ensureParsed() {
		// Only standard codes are parsed. For other codes the component fields stay null.
		if (isStandardProduct && !isParsed) {
			parseProductCode(false);
		}
	}

	/**
	 * Checks if the product code corresponds to an L3 family
	 *
	 * @return boolean
	 */
	public boolean isL3() {
		ensureParsed();

		if (family != null && family.isL3()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks to see if a module is already mapped to a sensor pack
	 *
	 * @return boolean
	 */
	private boolean isMappedToSensorPack(AbstractFEModule module) {
		// A module counts as mapped if it appears in the list of any sensor pack.
		return sensorPackModuleMap.entrySet().stream().flatMap(m -> m.getValue().stream()).anyMatch(module::equals);
	}

	/**
	 * Checks if instrument is a small logger with a duet sensor end cap or a dual channel sensor pack
	 *
	 * @return boolean
	 */
	public boolean isSmallDualChannelLogger() {
		// These three DOX pack keys are matched as substrings anywhere in the product code.
		if (isSmallLogger() && (sec.isDuet() || productCode.contains("SDOX21") || productCode.contains("SDOX23") || productCode.contains("SDOX25"))) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the product code matches a small instrument
	 *
	 * @return boolean
	 */
	public boolean isSmallLogger() {
		ensureParsed();
		return family.isSmall();
	}

	/**
	 * Thresholding requires a conductivity cell and no wave or tide feature.
	 *
	 * @return boolean
	 */
	public boolean isCapableThresholding() {
		ensureParsed();
		// The description must be set. Thresholding needs the hardware capability and a C, C.T or
		// C.T.D pack, and is refused with a wave or tide feature.
		if (description.isCapableThresholding() && hasConductivityCell() && !feature.hasWave() && !feature.hasTide()) {
			return true;
		}
		return false;
	}

	public boolean isUnknown() {
		ensureParsed();
		if (family == null || family.isUnknown()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if a product code is valid.
	 *
	 * @return boolean
	 */
	public boolean isValid() {
		ensureParsed();
		// The flag is fixed by validate(). ensureParsed only makes sure parsing errors surface
		// here.
		return isValid;
	}

	/**
	 * Checks if a instrument has a valid product code
	 *
	 * @return boolean
	 */
	public boolean hasValidFormat() {
		return isValid;
	}

	/**
	 * Checks if the pressure rating is positive
	 *
	 * @param rating pressure rating
	 * @return boolean
	 */
	@SuppressWarnings("unused")
	private boolean isValidPressureRating(int rating) {
		if (rating > 0) {
			return true;
		}
		return false;
	}

	/*
	 * @param arenaPartNumber
	 *
	 * @return {@link ArenaBom} for the part number, or null if it could not be obtained
	 */
	private ArenaBom loadBomFile(String arenaPartNumber) {
		try {
			return ArenaManager.getBom(arenaPartNumber);
		} catch (IOException e) {
			LOG.error(String.format("Failed to obtain configuration file for instrument %s: %s", getSerialId(), e.getMessage()));
		}
		return null;
	}

	/*
	 * Loads the {@link BomConfiguration} for the part number. The configuration may be
	 * <code>null</code>; on failure the error message is kept.
	 */
	private void loadConfigurationFile(String arenaPartNumber) {
		// The previous error is cleared first, so a successful retry does not leave an old error
		// behind.
		configurationLookupError = null;
		try {
			configuration = ArenaManager.getConfiguration(arenaPartNumber);
			// A null configuration without an exception means no file exists, which is not an
			// error.
			LOG.info(String.format("%s configuration file for instrument %s: %s (%s)", configuration != null ? "Found" : "No", getSerialId(), productCode, arenaPartNumber));
		} catch (IOException e) {
			configuration = null;
			configurationLookupError = e.getMessage();
			LOG.error(String.format("Failed to obtain configuration file for instrument %s using Arena PN %s: %s", getSerialId(), arenaPartNumber, e.getMessage()));
		}
	}

	/**
	 * Maps the channels to suitable modules, starting at the first free channel index.
	 */
	private void mapChannelsToModules() {
		description.initializeModules();

		// New channel indices continue after the highest index already in use.
		int index = description.getHighestChannelIndex() + 1;

		for (Map<String, ChannelAssignment> channel : channels) {
			for (Map.Entry<String, ChannelAssignment> entry : channel.entrySet()) {
				if (canAddChannel(entry.getKey())) {
					ChannelAssignment assignment = entry.getValue();
					SensorPackWrapper wrapper = assignment.getSensorPackWrapper();
					AbstractFEModule module = findSuitableModuleForChannel(entry.getKey(), wrapper);
					SensorPack sp = wrapper.getSensorPack();
					// The index only advances for channels that were actually added, so skipped
					// Fast32 channels leave no gaps.
					addChannelToModule(entry.getKey(), sp, index++, assignment.getWavelength(), assignment.getSensor(), module);

					// Update the channel association map
					List<AbstractFEModule> list = sensorPackModuleMap.getOrDefault(wrapper, new ArrayList<>());
					list.add(module);
					sensorPackModuleMap.put(wrapper, list);
				}
			}
		}
		// The integration time depends on the total channel count, and dependencies depend on the
		// final modules, so these run after all channels are placed.
		updateIntegrationTimeForInstrumentConfiguration();
		description.sortConfiguredModules();
		initializeChannelDependencies();
		description.updateSystemLatencyAndSettling();
	}

	/**
	 * Lets the user configure multi-slot serial modules, if any are installed.
	 *
	 * @return boolean
	 * @throws UserCancelOperationException
	 */
	private boolean mapSensorPackToFEModules() throws UserCancelOperationException {
		if (Arrays.stream(description.getConfiguredModules()).anyMatch(AbstractFEModule::isMultiSlotSerialModule)) {
			@SuppressWarnings("unused")
			MultiSerialConfiguration multiSerialConfiguration = new MultiSerialConfiguration(this);
			if (isCancelledProductConfiguration) {
				// The flag is reset before throwing, so a later configuration is not cancelled by
				// this one.
				isCancelledProductConfiguration = false;
				throw new UserCancelOperationException("User has cancelled the instrument's configuration dialog/operation.");
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets the flag to cancel the product configuration.
	 */
	public void cancelProductConfiguration() {
		isCancelledProductConfiguration = true;
	}

	/**
	 * Orders the sensor packs in the order their component keys are listed in the product name; the rest follow.
	 *
	 * @return ordered sensor packs list
	 * @see #getOrderedSensorPacks()
	 */
	private List<SensorPack> orderSensorPacksBasedOnProductName() {
		List<SensorPack> orderedSensorPacks = new ArrayList<>();
		List<SensorPack> clonedSensorPacks = new ArrayList<>();
		clonedSensorPacks.addAll(sensorPacks);

		for (String type : getComponentKeysFromProductName()) {
			for (SensorPack sp : clonedSensorPacks) {
				if (sp.isComponentKey(type)) {
					orderedSensorPacks.add(sp);
					// Removing from the list while iterating is only allowed because of the
					// immediate break. Each name entry claims at most one pack.
					clonedSensorPacks.remove(sp);
					break;
				}
			}
		}

		// Packs not named in the product name keep their parse order at the end.
		orderedSensorPacks.addAll(clonedSensorPacks);
		return orderedSensorPacks;
	}

	/**
	 * Parses the sensor pack tokens, applying substitutions if asked for
	 *
	 * @param sensorPackTokens    sensor pack tokens
	 * @param askForSubstitutions whether to apply substitutions
	 * @return list
	 */
	private static List<SensorPack> parseSensorPacks(List<String> sensorPackTokens, boolean askForSubstitutions) {
		if (sensorPackTokens.isEmpty()) {
			throw new IllegalArgumentException("Cannot parse sensorpacks");
		}

		List<SensorPack> packs = new ArrayList<>();
		for (String key : sensorPackTokens) {
			// Unknown keys, such as SEC tokens that also start with "S", are skipped quietly. An
			// empty input list throws.
			if (!SensorPack.isValid(key)) {
				continue;
			}
			SensorPack sp = SensorPack.get(key);

			// Substitutions only apply when parsing for a build.
			if (askForSubstitutions && sp.requiresSubstitution()) {
				sp = sp.getSubstitution();
			}
			packs.add(sp);
		}

		return packs;
	}

	@Override
	public String toString() {
		ensureParsed();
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
		// This rebuilds the channel list, so it needs a description and can throw when there are
		// too many channels.
		initializeChannelList();
		sb.append(channels.toString());
		return sb.toString();
	}

	/**
	 * Builds the channel list and assigns the sensor pack channels to installed FE modules
	 */
	private void updateChannels() {
		initializeChannelList();

		try {
			// A user cancel skips the mapping and the labels. It is only logged, so build() still
			// returns true.
			mapSensorPackToFEModules();
			mapChannelsToModules();
			description.updateModuleConfigurations();
			updateChannelLabels();
		} catch (UserCancelOperationException e) {
			LOG.info(e);
		}
	}

	/**
	 * Updates SerialMode on the {@link InstrumentDescription} interface configurations, <br>
	 * e.g. RS232, etc.
	 */
	protected void updateExternalInterface() {
		// Small families only stream over serial when they have an RS232 or RS485 interface. USB
		// streaming is allowed only on Gen4 without serial streaming.
		if (family.isSmall()) {
			boolean hasInterface = external.hasRS232() || external.hasRS485();
			description.allowSerialStreaming(description.isCapableSerialStreaming() && hasInterface);
			description.allowUSBStreaming(family.isGen4() && !description.isSerialStreamingAllowed());
			return;
		}

		description.allowSerialStreaming(description.isCapableSerialStreaming());
		description.allowUSBStreaming(description.isCapableUSBStreaming());
		description.getSFDescription().setBatteryEndCap(external.getBEC());

		// These checks are not exclusive. A later match overrides an earlier one, so Ethernet wins
		// over RS485, and RS485 wins over RS232.
		if (external.hasRS232()) {
			description.setSerialMode(L2SerialMode.RS232);
		}

		if (external.hasRS485()) {
			description.setSerialMode(L2SerialMode.RS485_FULL);
		}

		if (external.hasEthernet()) {
			description.setSerialMode(L2SerialMode.UART);
		}
	}

	/**
	 * Enables, and sets certain, parameters embedded in the feature such as duty cycle settings, and so on.
	 */
	protected void updateFeatures() {
		description.allowFastContinuous(true);
		description.allowAggregateSampling(feature.hasAggregateSampling());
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
		
		// Thresholding is not set on Gen3.5, which updateGen35Features handles separately.
		if (!description.isGen35()) {
			description.allowThresholding(isCapableThresholding());
		}
		
		description.allowTwistActivation(allowTwistActivation());
		description.setFirmwareLock(false);
		if (description.hasFEBaud()) {
			if (!description.supportsFastFEBaud()) {
				// The baud rate is set to 19200 before throwing, so the description keeps a usable
				// value even though the build fails.
				description.setFEBaud(19200);
				throw new IllegalArgumentException("Instrument does not support an FE baud rate faster than 19200. Check FE firmware versions.");
			} else if (isBPR3zero() || isQuartzAPT()) {
				description.setFEBaud(57600);
			} else {
				description.setFEBaud(38400);
			}
		}
		
		//
		// Select the memory size option matching the physical memory size
		//
		for(String s : SalesforceManager.getMemorySizeListOptions()) {
			// The first option whose text starts with the physical size wins, so the order of the
			// option list matters.
			if(s.startsWith(Long.toString(description.getMemoryPhysicalSize()))) {
				description.getSFDescription().setMemorySize(s);
				break;
			}
		}

		// These run last so that their fixed permissions override everything set from the feature
		// above.
		updateGen35Features();
		updateGen4SmallFeatures();
	}

	private void updateGen35Features() {
		if (!description.isGen35())
			return;

		Gen4Description gen4Description = (Gen4Description) description;
		InstrumentPermissions permissions = gen4Description.getPermissions();
		permissions.allowStorage(true);
		gen4Description.setPermissions(permissions);

		description.allowRegimes(true);
		description.allowAggregateSampling(false);
		description.allowAveraging(false);
		description.allowFastAverage(false);
		description.allowBursting(false);
		description.allowFastBurst(false);
		description.allowTide(false);
		description.allowFastTide(false);
		description.allowWave(false);
		description.allowFastWave(false);
		description.allowDirectionalSampling(false);
		description.allowTwistActivation(false);
		((Gen4Description) description).allowWetSwitch(false);
	}

	private void updateGen4SmallFeatures() {
		if (!description.isGen4Small())
			return;

		Gen4Description gen4Description = (Gen4Description) description;
		InstrumentPermissions permissions = gen4Description.getPermissions();

		permissions.allowStorage(true);
		permissions.setWifiAllowed(false);
		permissions.allowWave(feature.hasWave());
		permissions.allowTide(feature.hasTide());

		gen4Description.setPermissions(permissions);

		description.allowWifi(false);
		description.allowPause(false);
		description.allowAggregateSampling(false);
		description.allowAveraging(false);
		description.allowFastAverage(false);
		description.allowBursting(false);
		description.allowFastBurst(false);
		description.allowTide(permissions.isTideAllowed());
		description.allowFastTide(permissions.isTideAllowed());
		description.allowWave(permissions.isWaveAllowed());
		description.allowFastWave(permissions.isWaveAllowed());
		description.allowDirectionalSampling(false);
		description.allowRegimes(false);
		description.allowTwistActivation(false);
		((Gen4Description) description).allowWetSwitch(false);
	}

	/**
	 * Sets the internal power cell count from the housing, when the housing defines one.
	 */
	protected void updateHousing() {
		// A cell count of -1 means the housing does not define one, and the description is left
		// unchanged.
		if (housing.getCellCount() != -1) {
			description.setInternalPowerCellCount(housing.getCellCount());
		}
	}

	private void updateIntegrationTimeForInstrumentConfiguration() {
		for (AbstractFEModule module : description.getConfiguredModules()) {
			if (module.getConfiguration() instanceof L2FactoryParosModuleInformation) {
				L2FactoryParosModuleInformation configuration = (L2FactoryParosModuleInformation) module.getConfiguration();
				// Every Paros module is tuned for 1 Hz sampling from the total number of channels,
				// including channels later skipped for Fast32.
				configuration.updateIntegrationTimeFor1HzSampling(channels.size());
			}
		}
	}

	/**
	 * Updates {@link Material} in {@link InstrumentDescription}
	 */
	protected void updateMaterial() {
		description.getSFDescription().setBodyType(material.getType());
	}

	/**
	 * Applies the {@link Options}, e.g. Wi-Fi and the plus size battery carriage.
	 */
	protected void updateOptions() {
		if (hasWifi()) {
			if (description.isGen35()) {
				throw new IllegalArgumentException(String.format("Part number contains %s but this feature is not supported on Gen3.5 instruments", "OP1"));
			} else if (!description.isCapableWifi()) {
				throw new IllegalArgumentException(String.format("No Wi-Fi module found to add %s", "OP1"));
			}
		}
		// Gen4 small descriptions keep Wi-Fi disabled, as set by updateGen4SmallFeatures.
		if (!description.isGen4Small()) {
			description.allowWifi(description.isCapableWifi());
		}

		if (isPlusSize()) {
			description.setInternalBatteryCarriage(Carriage.L3_PLUS);
		}
	}

	/**
	 * Sets the model and form factor from the marketing name inside {@link InstrumentDescription}.
	 */
	protected void updateSensorEndCap() {
		if(description.getSFDescription().getMarketingName() == null) {
			return;
		}
		
		String marketingName = StringUtilities.replaceNbspWithSpace(description.getSFDescription().getMarketingName());
		// The model is the first word of the marketing name, after non-breaking spaces become
		// plain spaces.
		String modelString = marketingName.split(" ")[0];
		Model model = Model.getModel(modelString);
		String formFactor = model.getBodyFormFactor().getFormFactorString();
		description.getSFDescription().setFormFactor(formFactor);
		description.setModel(model);

	}

	private void updateStatisticsChannel(L2FactoryChannel channel, SensorPack sensorPack) {
		if (!channel.isStatisticsChannel()) {
			return;
		}
		List<String> statisticsChannelKeys = Equation.get(channel.getCalibrationEquation()).getStatisticKeys();
		// The primary channels are resolved at hardware version 0 only to find the statistics
		// parent key.
		List<String> primaryChannelKeys = sensorPack.getPrimaryChannels(this, 0, description.getFirmwareVersion());
		Optional<String> possibleParentChannelKey = primaryChannelKeys.stream().filter(statisticsChannelKeys::contains).findFirst();

		// A missing parent is logged and the channel is left without a parent rather than failing.
		if (possibleParentChannelKey.isEmpty()) {
			LOG.error(String.format("Unable to find parent channel for statistics channel: %s", channel));
			return;
		}
		Optional<L2FactoryChannel> possibleParentChannel = description.getConfiguredModulesAsList().stream().map(AbstractFEModule::getChannel)
				.filter(c -> c.getTypeKey().equals(possibleParentChannelKey.get())).findFirst();

		if (possibleParentChannel.isEmpty()) {
			LOG.error(String.format("Unable to find parent channel for statistics channel: %s", channel));
			return;
		}
		FactoryStatisticsChannel statsChannel = (FactoryStatisticsChannel) channel;
		statsChannel.setParentChannel(possibleParentChannel.get());
	}

	/**
	 * Configures the first supporting module for a UV antifouling option or else the valve device.
	 */
	protected void updateSupportingModules() {
		List<AbstractFEModule> modules = description.getSupportingModuleList();
		// Without a supporting module, a UV antifouling option or a BPRzero feature is a hard
		// error. Otherwise nothing is configured.
		if (modules.isEmpty()) {
			for (Option option : options) {
				if (option.isUvAntifouling()) {
					String error = String.format("Missing module for %s (%s)", option.getKey(), option.getDescription());
					LOG.error(error);
					throw new IllegalArgumentException(error);
				}
			}
			if (feature.hasBPRzero()) {
				String error = String.format("Missing module for %s (%s)", feature.getKey(), feature.getDescription());
				LOG.error(error);
				throw new IllegalArgumentException(error);
			}
			return;
		}
		// Only the first supporting module is configured. UV antifouling takes priority over the
		// valve device.
		AbstractFEModule supportingModule = modules.get(0);
		for (Option option : options) {
			if (option.isUvAntifouling()) {
				supportingModule.updateConfiguration(Device.getUvDevice().getConfiguration());
				return;
			}
		}
		supportingModule.updateConfiguration(Device.getValveTitanDevice().getConfiguration());
	}

	/**
	 * Sync event which calls {@link ModuleSelectionEventListener} where the user makes a choice on one or more logger modules before continuing
	 * the instrument configuration.
	 *
	 * @param availableModuleList module list
	 * @param channel             channel
	 * @return module
	 */
	private AbstractFEModule userSelectModuleFromList(List<AbstractFEModule> availableModuleList, Channel channel) {
		ModuleSelectionEvent event = new ModuleSelectionEvent(this, availableModuleList, channel);
		// The sync event blocks until a listener has stored the user's choice in the event.
		EventManager.sync(event);
		if (event.getModuleSelection() == null) {
			throw new IllegalArgumentException(String.format("No module selected for channel %s", channel.getKey()));
		}
		return event.getModuleSelection();
	}

	/**
	 * Validates product code
	 *
	 * @return boolean
	 */
	private boolean validate() {
		// A null code leaves both flags false, so the instance is neither standard nor custom.
		if (productCode == null) {
			LOG.error("Product code is null");
			return false;
		}
		initializeStandardProduct();
        initializeCustomProduct();

		if (!isStandardProduct && !isCustomProduct) {
			LOG.error(String.format("Product code is not valid: %s", productCode));
			return false;
		}
		isValid = true;
		return true;
	}

	public void updateShippingDescription(InstrumentDescription description) {
		ensureParsed();
		updateExternalInterfaceShippingDescription(description);
		if (this.isQuartzAPT()) {
			description.getTwistActivationInformation().setIsEnabled(false);
			description.setEnableUponConfiguration(false);
		}
	}

	/**
	 * Determines if a sensor pack channel can be displayed to a user.
	 *
	 * @param moduleHardwareId hardware version
	 * @param key              sensor pack key of a channel
	 * @param firmwareVersion  FW version
	 * @return boolean
	 */
	public boolean isChannelVisible(int moduleHardwareId, String key, FirmwareVersion firmwareVersion) {
		ensureParsed();
		Optional<SensorPack> sensorPack = sensorPacks.stream().filter(sp -> sp.supportsChannel(moduleHardwareId, key, firmwareVersion)).findFirst();
		if (sensorPack.isEmpty()) {
			throw new IllegalArgumentException(String.format("There is no sensor pack which contains the specified channel: %s", key));
		} else {
			return sensorPack.get().getChannelVisibility(moduleHardwareId, key, firmwareVersion);
		}
	}

	/**
	 * Updates channel labels for the enabled channels with editable labels.
	 */
	private void updateChannelLabels() {
		List<String> list = new ArrayList<>();

		for (AbstractFEModule module : description.getConfiguredModules()) {
			// Non-editable labels are reserved first, so the generated suffixes never collide with
			// them.
			if (module.getChannel().isEnabled() && !module.getChannel().isLabelEditable()) {
				list.add(module.getChannel().getChannelLabel());
			}
		}

		for (AbstractFEModule module : description.getConfiguredModules()) {
			L2FactoryChannel channel = module.getChannel();
			if (channel.isEnabled() && channel.isLabelEditable()) {
				// Statistics channels keep their own label as the base. Other channels start from
				// the channel's default label.
				String label = channel.isStatisticsChannel() ? channel.getLabel() : channel.getChannel().getDefaultLabel();
				channel.setChannelLabel(label + getNextLabelSuffix(list, label));
				list.add(channel.getChannelLabel());
			}
		}
	}

	private void updateExternalInterfaceShippingDescription(InstrumentDescription description) {
		if (external == null) {
			return;
		}

		// Here the first matching interface wins, RS232 before RS485 before Ethernet, which is the
		// reverse of the priority in updateExternalInterface.
		if (external.hasRS232()) 
		{
			description.setSerialMode(L2SerialMode.RS232);
			description.setSerialConnectionSpeed(115200);
		} 
		else if (external.hasRS485()) 
		{
			description.setSerialMode(L2SerialMode.RS485_FULL);
			description.setSerialConnectionSpeed(115200);
		}
		else if (external.hasEthernet()) 
		{
			description.setSerialMode(L2SerialMode.UART);
			description.setSerialConnectionSpeed(57600);
		}	
		else if (external.hasSSM()) 
		{			
			description.setSerialMode(L2SerialMode.RS232);
			description.setSerialConnectionSpeed(19200);
		}
	}
}

package com.jalrivio.ruskin.ui.logger2.factory;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.OperatorStoppedException;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentity;
import com.jalrivio.ruskin.data.configuration.json.JsonProcessor;
import com.jalrivio.ruskin.data.configuration.json.ModuleFirmwareUpdateInfo;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2PowerSupply;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.WiFiModule;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.PhysicalGen4;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.L2Proxy;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Manages factory settings for the logger
 *
 */
public class L2FactoryModel {
  private static final String BOARD_LINE = "%s (%s, serial %s, address %d)";
  private static final String BOARDS_SALESFORCE_LACKS_MESSAGE = "Salesforce does not hold these PCBAs of instrument %s:%n%n%s%n%nA factory write clears the instrument's PCBA records and writes back only those Salesforce holds at their address, so these records will be lost. Correct the instrument's PCBAs in Salesforce first, then write the factory configuration again.%n%nContinue anyway?";
  private static final String BOARDS_SALESFORCE_LACKS_STOPPED = "The factory write stopped before anything was written to instrument %s: correct its PCBAs in Salesforce, then write the factory configuration again.";
  private static final String BOARDS_SALESFORCE_LACKS_TITLE = "PCBAs missing from Salesforce";
  
  /**
   * The Logger and the name of this class
   */
  private static final Logger LOG = Logger.getLogger(L2FactoryModel.class);
  
  /**
   * Allows listeners to be notified when properties change
   */
  private final List<IPropertyChangeListener> changelisteners = new CopyOnWriteArrayList<IPropertyChangeListener>();
  protected boolean suppressnotifications = false;

  /**
   * This is the description retrieved from the working instrument
   */
  protected L2Description hwDescription;

  /**
   * This is the description shown on screen
   */
  protected L2Description description;

  /**
   * This is the instrument interface
   */
  private L2Proxy proxy = null;

  private boolean isAutoConfigure = false;
  /**
   * if the HW modules have already been retrieved
   */
  private boolean hasSetUpHWModules = false;
  private AbstractFEModule selectedModule = null;
  private CanActAsFile canActAsFile;
  private Product product;

  public L2FactoryModel(L2Proxy proxy) {
    this.proxy = proxy;
    
    // hwDescription is what the proxy reports, and description is an editable copy. Power supply,
    // serial aux settings and serial mode are set by hand, with aux settings built as a new object
    // so edits do not reach hwDescription.
    hwDescription = getHardwareDescription();
    description = copyHardwareDescription();
    description.setPowerSupply(hwDescription.getPowerSupply());
    description.setSerialAux1(new StreamSerialAuxilarySettings(hwDescription.getStreamSerialAux1Settings()));
    description.setSerialMode(hwDescription.getSerialMode());
  }

  /**
   * Add a change listener, will not be added if it is already added
   *
   * @param listener
   */
  public void addPropertyChangeListener(IPropertyChangeListener listener) {
    if (!changelisteners.contains(listener)) {
      changelisteners.add(listener);
    }
  }
  
  public void allowAggregate(boolean allowAggregate) {
    description.allowAggregateSampling(allowAggregate);
  }

  public void allowAveraging(boolean allowAveraging) {
    description.allowAveraging(allowAveraging);
  }

  public void allowBursting(boolean allowBursting) {
    description.allowBursting(allowBursting);
  }

  /**
   * Sets whether directional sampling allowed
   *
   * @param allow
   */
  public void allowDirectionalSampling(boolean allow) {
    description.allowDirectionalSampling(allow);
  }

  public void allowFastAveraging(boolean allow) {
    description.allowFastAverage(allow);
  }

  public void allowFastBursting(boolean allow) {
    description.allowFastBurst(allow);
  }

  public void allowFastSampling(boolean allow) {
    description.allowFastContinuous(allow);
  }

  public void allowFastTide(boolean allow) {
    description.allowFastTide(allow);
  }

  public void allowFastWave(boolean allow) {
    description.allowFastWave(allow);
  }

  public void allowRegimes(boolean allowRegimes) {
    description.allowRegimes(allowRegimes);
  }

  /**
   * Sets whether Serial Streaming allowed
   *
   * @param allow
   */
  public void allowSerialStreaming(boolean allow) {
    description.allowSerialStreaming(allow);
  }

  public void allowThresholding(boolean allow) {
    description.allowThresholding(allow);
  }
	
  /** Sets whether Tide Pool Sampling allowed
   * @param allow
   */
  public void allowTide(boolean allow) {
    description.allowTide(allow);
  }
	
  public void allowTwistActivation(boolean allow) {
    description.allowTwistActivation(allow);
  }
	
  /** Sets whether USB Streaming allowed
   * @param allow
   */
  public void allowUSBStreaming(boolean allow) {
    description.allowUSBStreaming(allow);
  }
	
  /** Sets whether Wave Sampling allowed
   * @param allow
   */
  public void allowWave(boolean allow) {
    description.allowWave(allow);
  }

  public void allowWifi(boolean allow) {
    description.allowWifi(allow);
  }

  /**
   * Configures the description from a given BOM configuration
   *
   * @param configuration
   */
  public void configure(BomConfiguration configuration) {
    JsonProcessor.updateFactoryDescription(getDescription(), getSFDescription(), configuration);

    // The part number and revision will be read from the BOM configuration if this is not a Gen4.
    if (!Gen4PartIdentity.appliesTo(getDescription())) {
      // For Gen4 part identity, the part number and revision are left as they are instead of being
      // taken from the BOM.
      getSFDescription().setPartNumber(configuration.getPart().getBomNumber());
      getSFDescription().setPartNumberRevision(configuration.getPart().getBomRevision());
    }

    // Keep the BOM configuration.
    getSFDescription().setConfiguration(configuration);
  }

  /**
   * Updates the factory description with properties specific to a given part number.
   */
  private void configureDescriptionFromPartNumber(String partNumber) {
    if (!Product.isCustomProduct(partNumber)) {
      final Carriage carriage = Product.getCarriage(partNumber);
      setCellCount(carriage.getCellCount());
    }
  }

  /**
   * Before writing the configuration, compares the PCBA records read from the instrument with the
   * ones Salesforce holds for it. Asks the operator before overwriting records Salesforce does not
   * hold, because a factory write clears the PCBA records the instrument holds.
   *
   * @throws OperatorStoppedException If the operator chooses not to write anyway
   */
  private void confirmBoardsSalesforceLacks() throws OperatorStoppedException {
    final FirmwareType firmwareType = description.getFirmwareType();
    // Only Gen 3.5 instruments are checked.
    if (firmwareType == null || !firmwareType.isGeneration3_5() || !(hwDescription instanceof Gen4Description)) {
      return;
    }

    final Gen4Description instrument = (Gen4Description) hwDescription;
    if (getSFDescription() == null) {
      return;
    }

    // The configured modules are passed in as well as both PCBA lists, so that the boards
    // Salesforce lacks can be judged against the modules about to be written.
    final List<PCBA> lacking = PhysicalGen4.boardsSalesforceLacks(getSFDescription().getSubassemlies(),
        instrument.getPcbaList(), Arrays.asList(description.getConfiguredModules()));
    if (lacking.isEmpty()) {
      return;
    }

    final String boards = lacking.stream().map(t -> String.format(BOARD_LINE, t.getLabel(), t.getProductNumber(),
        t.getSerialNumber(), t.getAddress())).collect(Collectors.joining(System.lineSeparator()));

    // The log gets the same board list as the dialog, joined with "; " so it fits on one line.
    LOG.warn(String.format("Instrument %s holds PCBA records Salesforce does not: %s", getSerialID(),
        boards.replace(System.lineSeparator(), "; ")));

    final boolean proceed = UserNotification.question(BOARDS_SALESFORCE_LACKS_TITLE,
        String.format(BOARDS_SALESFORCE_LACKS_MESSAGE, getSerialID(), boards));

    // The operator's choice is logged in both cases, before any exception is thrown.
    LOG.warn(String.format("Operator chose to %s configuring instrument %s without those PCBA records",
        proceed ? "continue" : "stop", getSerialID()));

    if (!proceed) {
      throw new OperatorStoppedException(String.format(BOARDS_SALESFORCE_LACKS_STOPPED, getSerialID()));
    }
  }
  
  /**
   * Builds the Product from the part number and applies it to the description
   */
  public void configureProduct() {
    // The product is cleared first, so if a build throws, getProductDescription returns an empty
    // string instead of the previous product.
    product = null;
    final Product configured = new Product(getSFDescription().getPartNumber());
    if (!configured.hasValidFormat()) {
      throw new IllegalArgumentException(String.format("Product code is not valid: %s", getSFDescription().getPartNumber()));
    }
    // ASN instruments skip label, module, PCBA and sensor mapping. For them, the description is
    // expected to be an AsnDescription, and any other type will fail the cast.
    if (description.getFirmwareType().equals(FirmwareType.ASN)) {
      if (!configured.buildAsn((AsnDescription) description)) {
        throw new IllegalStateException(String.format("Unable to configure product %s for instrument %s", getSFDescription().getPartNumber(), getSFDescription().getSerialNumber()));
      }
    } else {
      if (!configured.build(description)) {
        throw new IllegalStateException(String.format("Unable to configure product %s for instrument %s", getSFDescription().getPartNumber(), getSFDescription().getSerialNumber()));
      }
      //set up default channel label so that standard channels do not need to be specifically managed
      updateChannelLabels();
      // Interrogated modules must be set up before PCBAs and sensors are mapped, because the
      // mapping walks the configured modules.
      setupInterrogatedModules();
      
      //match modules to assemblies, this is to resolve the assembly labels to names and sensor serials
      mapModulesToSubAssemblies();
      mapModulesToSensors();
    }
    product = configured;
    //find the user that will program the instrument
    updateProgrammingOperator();
  }

  /**
   * Returns L2Description to use to read factory settings. Makes a copy to preserve original details.
   *
   * @return L2Description read from logger (copy)
   */
  private L2Description copyHardwareDescription() {
    L2Description copy = hwDescription.copy();
    
    /*
     * Copying the description does not copy interrogated modules, but for Gen4s the
     * interrogated modules are also the configured modules. We need to set some values on
     * our configured modules, but we don't want them to trickle to the hardware description.
     */
    if (copy instanceof Gen4Description) {
      ((Gen4Description) copy).useOwnModules();
    }
    
    return copy;
  }
  
  /**
   *
   * @throws RBRErrorException
   */
  public void deleteAllChannels() throws RBRErrorException {
    proxy.deleteAllChannels();
  }

	
  /**
   * @param enable
   */
  public void enableSerialStreaming(boolean enable) {
    description.enableSerialStreaming(enable);
  }

  /**
   * @param enable
   */
  public void enableUSBStreaming(boolean enable) {
    description.enableUSBStreaming(enable);
  }

  /**
   * Returns Technician of who assembled the Instrument
   * @return SFTechnician 
   */
  public SFTechnician getAssemblyTechnician() {
    String id = getSFDescription().getAssemblyTechnician();
    // With a technician id set, null is returned when no fetched technician has that id, including
    // when the Salesforce fetch failed and returned an empty list.
    return id == null ? null : getTechnicians().stream().filter(t -> t.getId().equals(id)).findFirst().orElse(null);
  }

  /**
   * Retrieves the File that can act as a launch point
   *
   * @return File that can act as a launch point
   */
  public CanActAsFile getCanActAsFile() {
    return canActAsFile;
  }

  /**
   * Returns the number of batteries configured for the instrument
   *
   * @return the number of batteries configured for the instrument
   */
  public int getCellCount() {
    return description.getCellCount();
  }

  /**
   * Returns an array of the configured modules
   *
   * @return an array of the configured modules
   */
  public AbstractFEModule[] getConfiguredModules() {
    return description.getConfiguredModules();
  }
  
  public List<AbstractFEModule> getConfiguredModulesAsList() {
    return description.getConfiguredModulesAsList();
  }

  /**
   * The address that the front-end of the logger is configured at
   *
   * @return the current interrogation address
   */
  public int getCurrentInterrogationAddress() {
    return proxy.getCurrentInterrogationAddress();
  }


  /**
   * Returns all acceptable dependancy configurations for a given channel
   *
   * @param channelID
   * @return
   */
  public Map<String, int[]> getDepenancyOptions(String channelID) {
    return Channel.get(channelID).getDependancyOptions(getConfiguredModules());
  }

  /**
   * Returns the factory description of the logger. This is what is on the factory UI
   * @return
   */
  public L2Description getDescription() {
    return description;
  }

  /**
   * Gets the minimum period that can be assigned to the logger
   *
   * @return minimum sampling period
   */
  public SubSecondPeriod getFactoryPeriodLimit() {
    return description.getFactoryPeriodLimit();
  }

  /**
   * The baud rate that the front-end communicates at
   *
   * @return the baud rate that the front-end communicates at
   */
  public int getFEBaud() {
    return description.getFEBaud();
  }

  /**
   * Returns the modules in the order they would be configured
   *
   * @return
   */
  public List<AbstractFEModule> getChannelModuleList() {
    return proxy.getChannelModuleList();
  }

  /**
   * Returns a list of modules that can be sampled, supporting and derived modules are only returned when they are being sampled
   *
   * @return a list of sampleable modules based on the configuration of the instrument
   */
  public List<AbstractFEModule> getPhysicalModuleList() {
    return proxy.getPhysicalModuleList();
  }

  /**
   * Returns the list of modules that do not have their own channel
   *
   * @return
   */
  public List<AbstractFEModule> getSupportingModuleList() {
    return proxy.getSupportingModuleList();
  }

  /**
   * Get the firmware type associated with the description
   *
   * @return Firmware type
   */
  public FirmwareType getFirmwareType() {
    return description.getFirmwareType();

  }

  /**
   * Get the firmware version associated with the description
   *
   * @return Firmware version
   */
  public FirmwareVersion getFirmwareVersion() {
    return description.getFirmwareVersion();
  }

  /**
   * Returns the factory description read from the logger
   *
   * @return
   */
  public L2Description getHardwareDescription() {
    return proxy.getDescription();
  }

  /**
   * This is the description read from the instrument
   * @return
   */
  public L2Description getHWDescription() {
    return hwDescription;
  }

  /**
   * Returns the modules found by the interrogator (either last or current)
   *
   * @return
   */
  public AbstractFEModule[] getInterrogatedModules() {
    return hwDescription.getConfiguredModules();
  }

  /**
   * Returns the marketing name of the logger that the user will see
   *
   * @return marketing name
   */
  public String getMarketingName() {
    return getSFDescription().getMarketingName();

  }

  /**
   * Returns the memory physical size. Not all Gen3 memory is usable
   *
   * @return the memory physical size
   */
  public long getMemoryPhysicalSize() {
    return description.getMemoryPhysicalSize();
  }

  /**
   * Returns the memory type configured to be used
   *
   * @return the memory type configured to be used
   */
  public MemoryType getMemoryType() {
    return description.getMemoryType();
  }
  
  /**
   * Model of the logger
   *
   * @return logger model
   */
  public Model getModel() {
    return description.getModel();
  }

  /**
   * Model name returned from the instrument, which may not be very descriptive
   *
   * @return logger model
   */
  public String getModelName() {
    return description.getModelName();
  }

  /**
   * Retrieves the Module in the configured description associated to the given pcba
   *
   * @param pcba object to use to locate the Module.
   * @return module which matches the given pcba
   */
  public AbstractFEModule getModule(SFPCBA pcba) {
    for (AbstractFEModule module : getConfiguredModules()) {
      if (module.getPCBA() != null && module.getPCBA().equals(pcba)) {
        return module;
      }
    }
    for (AbstractFEModule module : getSupportingModuleList()) {
      if (module.getPCBA() != null && module.getPCBA().equals(pcba)) {
        return module;
      }
    }
    return null;

  }

  /**
   * Returns the name of the type of the module that is set to this address
   *
   * @param baseAddress
   * @return
   */
  public String getModuleTypeOnAddress(int baseAddress) {
    return description.getModuleTypeOnAddress(baseAddress);
  }

  /**
   * Retrieves the lowest unique valid suffix for a given string label on the current list of existing labels.
   *
   * @param existingLabels existing labels that may conflict
   * @param label desired label
   * @return lowest unique valid suffix for label.
   */
  private String getNextLabelSuffix(List<String> existingLabels, String label) {
    int suffixIndex = 0;
    String suffix = '_' + String.format("%02d", suffixIndex++);
    while (existingLabels.contains(label + suffix)) {
      suffix = '_' + String.format("%02d", suffixIndex++);
    }
    return suffix;
  }

  /**
   * Returns the part of the instrument to be entered into SF
   * @return
   */
  public String getPartNumber() {
    return getSFDescription().getPartNumber();
  }

  /**
   * Returns the capacity of the power stored in the logger
   *
   * @return
   */
  public L2Power.Capacity getPowerCapacity() {
    return description.getPowerCapacity();
  }

  /**
   * The type of battery that is supported by the logger
   *
   * @return
   */
  public String getPowerSupply() {
    return description.getPowerSupply();
  }

  /**
   * Converts the pressure rating back to a kg/cm2 textual rating
   *
   * @param pressureRating
   * @return Retrieves the string representation of this pressure rating
   */
  public String getPressureRatingTextFromRating(int pressureRating) {
    return description.getPressureRatingTextFromRating(pressureRating);
  }	

  /**
   * Retrieves the product description if it exists
   *
   * @return product description, or empty string if absent
   */
  public String getProductDescription() {
    StringBuilder sb = new StringBuilder("");
    if (product == null) {
      return sb.toString();
    }

    sb.append(product.getDescription(getDescription()));
    return sb.toString();
  }

  /**
   * Returns Technician that programmed the instrument
   * @return SFTechnician 
   */
  public SFTechnician getProgrammingTechnician() {
    String id = getSFDescription().getProgrammingTechnician();
    return id == null ? null : getTechnicians().stream().filter(t -> t.getId().equals(id)).findFirst().orElse(null);
  }

  /**
   * Module that is currently selected in the UI
   *
   * @return selected module
   */
  public AbstractFEModule getSelectedModule() {
    return selectedModule;
  }

  /**
   * Returns a listing of the sensors which should be associated to this instrument
   * @return
   */
  public List<SFSensor> getSensors() {
    return getSFDescription().getSensors();
  }

  /**
   * Returns a listing of the sensors form Salesforce
   *
   * @param serialNumber
   * @return
   */
  public List<SFSensor> getSensorsFromSF(String serialNumber) {
    try {
      return SalesforceManager.retrieveSensors(serialNumber);
    } catch (SalesforceException e) {
      LOG.error(e.getMessage());
      return new ArrayList<>();
    }
  }

  /**
   * Returns the AuxSettings which controls the behaviour of the Serial/Aux settings
   * @return
   */
  public StreamSerialAuxilarySettings getSerialAuxSettings() {
    return description.getStreamSerialAux1Settings();
  }
	
  /**
   * Retrieves the serial speed used to communicate to the logger
   *
   * @return Serial Connection Speed
   */
  public int getSerialConnectionSpeed() {
    return description.getSerialConnectionSpeed();
  }	

  /**
   * Returns the serial id of the logger
   *
   * @return id of logger
   */
  public String getSerialID() {
    return description.getSerialID();
  }

  /**
   * Gets the way that communication occurs
   * @return
   */
  public L2SerialMode getSerialMode() {
    return description.getSerialMode();
  }

  /**
   * Returns the SF description of the instrument
   * @return
   */
  public SFInstrument getSFDescription() {
    return description.getSFDescription();
  }

  /**
   * The BOM configuration the instrument was built to (kept on its Salesforce description), or
   * null when it was not built from one.
   */
  public BomConfiguration getTemplate() {
    final SFInstrument sfDescription = getSFDescription();
    return sfDescription == null ? null : sfDescription.getConfiguration();
  }
	
  /**
   * Sub assemblies that have been set to the Instrument
   * @return
   */
  public List<SFPCBA> getSubassemlies() {
    return getSFDescription().getSubassemlies();
  }

  /**
   * Returns the supported sampling rates for this product
   *
   * @return the supported sampling rates for this product
   */
  public SubSecondPeriod[] getSupportedSamplingRates() {
    return description.getSupportedSamplingRates();
  }

  /**
   * Retrieve the configured system latency
   *
   * @return
   */
  public int getSystemLatency() {
    return description.getSystemLatency();
  }	

  /**
   * Retrieves the configured system read time
   *
   * @return
   */
  public int getSytemReadTime() {
    return description.getSystemConversionDelay();
  }

  /**
   * Retrieves the technicians from Salesforce
   * @return
   */
  public List<SFTechnician> getTechnicians() {
    try {
      return SalesforceManager.getTechnicians();
    } catch (SalesforceException e) {
      LOG.error(e.getMessage(), e);
      return new ArrayList<>();
    }
  }

  /**
   * BOM configuration that has been set for this instrument
   */
  public BomConfiguration getConfiguration() {
    return getSFDescription().getConfiguration();
  }
	
  /**
   * Returns the current user set period limit.
   *
   * @return The current user set period limit. This value is the number of milliseconds.
   */
  public int getUserPeriodLimit() {
    return description.getUserPeriodLimit();
  }

  public boolean hasFactoryPeriodLimit() {
    return description.hasFactoryPeriodLimit();
  }

  public boolean hasFEBaud() {
    return description.hasFEBaud();
  }

  public boolean hasFrontEndCommunication() {
    return description.hasFrontEndCommunication();
  }

  public boolean hasParos() {
    for (AbstractFEModule module : description.getConfiguredModules()) {
      if (module.getChannel().getChannel().equals(L2ChannelKeyEnum.PRESSURE_PARO)) {
        return true;
      }
    }
    return false;
  }

	
  public boolean hasPowerSupply() {
    return L2PowerSupply.hasPowerSupply(getPowerSupply());
  }

  /**
   * Determines if this factory model has set up the HW modules.
   *
   * @return true if this model has setup the HW modules, false otherwise.
   */
  public boolean hasSetupHWModules() {
    return hasSetUpHWModules;
  }

  /**
   * Call initializeDependancies after adding/removing a channel as it can have an effect on other channels
   */
  public void initializeChannelDependencies() {
    description.initializeChannelDependencies();
  }

  /**
   * Checks if the instrument already exists in SF
   *
   * @return whether insturment already exists in SF
   * @throws SalesforceException
   */
  private boolean instrumentExistsInSF() throws SalesforceException {
    return SalesforceManager.instrumentExists(getSerialID());
  }

  /**
   * Clears out the hwDescription, used to indicate that communication has been lost and the continuing to work on the description is transactional
   */
  public void instrumentLost() {
    proxy.instrumentLost();
  }

  /**
   *
   * @return true if one of the channels is enabled
   */
  public boolean isAtLeastOneChannelEnabled() {
    for (AbstractFEModule module : getConfiguredModules()) {
      if (module.getChannel().isEnabled() && module.getChannel().isStatusVisible()) {
        return true;
      }
    }
    return false;
  }

  public boolean isAutoConfigured() {
    return isAutoConfigure;
  }

  public boolean isAggregateAllowed() {
    return description.isAggregateSamplingAllowed();
  }

  public boolean isAveragingAllowed() {
    return description.isAveragingAllowed();
  }

  public boolean isBPR3() {
    return Product.isBPR3(getSFDescription().getPartNumber());
  }

	public boolean isBurstingAllowed() {
		return description.isBurstingAllowed();
	}
	/**
	 * @return a boolean representing the condition of aggregate sampling capability.
	 */
	public boolean isCapableAggregate() {
		return description.isCapableAggregateSampling();
	}

	public boolean isCapableAveraging() {
		return description.isCapableAveraging();
	}

	public boolean isCapableBursting() {
		return description.isCapableBursting();
	}

	public boolean isCapableChannelStatus() {
		return description.isCapableChannelStatus();
	}

	public boolean isCapableDirectionalSampling() {
		return description.isCapableDirectionalSampling();
	}
	public boolean isCapableFastAveraging() {
		return description.isCapableFastAverage();
	}

	public boolean isCapableFastBursting() {
		return description.isCapableFastBurst();
	}

	public boolean isCapableFastSampling() {
		return description.isCapableFastContinuous();
	}
	
        public boolean isCapableFastTide() {
		return description.isCapableFastTide();
	}

	public boolean isCapableFastWave() {
		return description.isCapableFastWave();
	}

	/**
	 * @return a value representing the condition, should an instrument be able to perform Regime Sampling.
	 */
	public boolean isCapableRegimes() {
		return description.isCapableRegimes();
	}

	
	/**
	 * @return a boolean representing whether the device is capable of Serial Streaming.
	 */
	public boolean isCapableSerialStreaming() {
		return description.isCapableSerialStreaming();
	}
	
	/**
	 * @return the capability of the device to sample with a Threshold
	 */
	public boolean isCapableThresholding() {
		return description.isCapableThresholding();
	}
	
	/**
	 * @return A represention of an instrument's Tide Pool Sampling capability.
	 */
	public boolean isCapableTide() {
		return description.isCapableTide();
	}
	
	public boolean isCapableTwistActivation() {
		return description.isCapableTwistActivation();
	}

	
	/**
	 * @return a boolean representation of the instrument's high speed USB Streaming capability.
	 */
	public boolean isCapableUSBStreaming() {
		return description.isCapableUSBStreaming();
	}
	
	/**
	 * @return a boolean representing whether the device is able to sample in Wave Bursts.
	 */
	public boolean isCapableWave() {
		return description.isCapableWave();
	}

	/**
	 * @return a boolean representing whether the device is able to transmit data via Wifi.
	 */
	public boolean isCapableWifi() {
		return description.isCapableWifi();
	}
	
				
  /**
   * @return whether the configuration of the logger is compatible with the given configuration file.
   */
  public boolean isConfigurationCompatible(BomConfiguration bomConfiguration) {
    return JsonProcessor.isCompatible(getDescription(), bomConfiguration);               
  }	

  /**
   * @return list of information pertaining to the incompatible modules with the given configuration.
   */
  public List<ModuleFirmwareUpdateInfo> getIncompatibleModuleInfoListForConfiguration(BomConfiguration bomConfiguration) {
    return JsonProcessor.getModulesWithInvalidFirmwareVersions(getDescription(), bomConfiguration);
  }

  /**
   * @return A boolean value representing whether the instrument's firmware version is a developer version.
   */
  public boolean isdeveloperVersion() {
    // A firmware string containing "x", in any case, counts as a developer version.
    return description.getFirmwareString().toLowerCase(Locale.ROOT).contains("x");
  }
	
	/**
	 * @return a boolean representing the condition, should an instrument be able to perform Directional Sampling.
	 */
	public boolean isDirectionalSamplingAllowed() {
		return description.isDirectionalSamplingAllowed();
	}

  public boolean isDirty() {
    // A key counts as dirty when it is null on one side only. Keys that are null on both sides are
    // skipped. Note that only keys from the on-screen description are walked, so a key present
    // only in hwDescription is not compared.
    for (L2DKey key : description.toMap().keySet()) {
      // The Salesforce record is no setting of the instrument: it is looked up on the on-screen
      // description only (the hardware description never holds it) and written by Update SF.
      if (key == L2DKey.SFDESCRIPTION) {
        continue;
      }
      if ((description.toMap().get(key) == null && hwDescription.toMap().get(key) != null)
              || (description.toMap().get(key) != null && hwDescription.toMap().get(key) == null)) {
        return true;
      } else if (description.toMap().get(key) == null && hwDescription.toMap().get(key) == null) {
        continue;
      }
      // Module arrays are matched by address instead of by position, because modules shown in the
      // UI are sorted. A UI module with no hardware module at the same address does not by itself
      // mark the description dirty. Only lengths and modules at matching addresses are compared.
      if (description.toMap().get(key) instanceof AbstractFEModule[]) {
        AbstractFEModule[] uiModule = (AbstractFEModule[]) description.toMap().get(key);
        AbstractFEModule[] hwModule = (AbstractFEModule[]) hwDescription.toMap().get(key);
        if (uiModule.length != hwModule.length) {
          return true;
        }

        //we need to do some extra work to save sorting these as when we push the modules back up to the UI, they are sorted
        for (AbstractFEModule element : uiModule) {
          for (AbstractFEModule element2 : hwModule) {
            if (element.getAddress() == element2.getAddress()) {
              if (!element.equals(element2)) {
                return true;
              } else {
                break;
              }
            }
          }
        }
      } else if (description.toMap().get(key) instanceof Object[]) {
        if (!Arrays.deepEquals((Object[]) description.toMap().get(key), (Object[]) hwDescription.toMap().get(key))) {
          return true;
        }
      } else if (!(description.toMap().get(key).equals(hwDescription.toMap().get(key)))) {
        return true;
      }
    }
    return false;
  }
	
	/**
	 * @return a boolean representing the condition, should an instrument be able to perform Fast Averaging.
	 */
	public boolean isFastAveragingAllowed() {
		return description.isFastAverageAllowed();
	}
	
	/**
	 * @return a boolean representing the condition, should an instrument be able to perform Fast Bursting.
	 */
	public boolean isFastBurstingAllowed() {
		return description.isFastBurstAllowed();
	}

	/**
	 * @return a boolean representing the condition, should an instrument be able to perform Fast Continuous Sampling.
	 */
	public boolean isFastSamplingAllowed() {
		return description.isFastContinuousAllowed();
	}
	
	/**
	 * @return A boolean representing an instrument's Fast Tide pool capability.
	 */
	public boolean isFastTideAllowed() {
		return description.isFastTideAllowed();
	}
	

	/**
	 * @return a boolean representing whether the device is able to Fast Waves.
	 */
	public boolean isFastWaveAllowed() {
		return description.isFastWaveAllowed();
	}
  public boolean isInterrogatingFEModules() {
    return proxy.isInterrogatingFEModules();
  }

  /**
   * @return a boolean representing the condition, should an instrument be able to perform Regime Sampling.
   */
  public boolean isRegimesAllowed() {
    return description.isRegimesAllowed();
  }

	/**
	 * @return a boolean representing whether or not the instrument is allowed to perform Serial Streaming.
	 */
	public boolean isSerialStreamingAllowed() {
		return description.isSerialStreamingAllowed();
	}
	
	/**
	 * @return a value representing whether or not to enable Serial Streaming.
	 */
	public boolean isSerialStreamingEnabled() {
		return description.isSerialStreamingEnabled();
	}
	
	/**
	 * @return a boolean indicating whether or not the instrument can perform Tide Pool Sampling.
	 */
	public boolean isTideAllowed() {
		return description.isTideAllowed();
	}
	
	public boolean isTwistActivationAllowed() {
		return description.isTwistActivationAllowed();
	}

	
	/**
	 * @return a boolean representing whether or not the instrument is allowed to perform USB Streaming.
	 */
	public boolean isUSBStreamingAllowed() {
		return description.isUSBStreamingAllowed();
	}
	
	/**
	 * @return a value representing whether or not to enable USB Streaming.
	 */
	public boolean isUSBStreamingEnabled() {
		return description.isUSBStreamingEnabled();
	}

	/**
	 * @return a boolean indicating whether or not the instrument can perform Wave Sampling.
	 */
	public boolean isWaveAllowed() {
		return description.isWaveAllowed();
	}

	/**
	 * @return boolean value indicating whether or not the instrument can have Wifi enabled.
	 */
	public boolean isWifiAllowed() {
		return description.isWifiAllowed();
	}

  /**
   * once configured modules are mapped to SF, sensors have the information from the mapping
   * to interrogate the sensors and map them based on model and PCBA address
   *
   */
  private void mapModulesToSensors() {
    List<SFSensor> sensors = new ArrayList<>();
    for (AbstractFEModule module : getConfiguredModules()) {
      // Each sensor is given to at most one module. Modules take the first unused sensor of a
      // valid model, in configured-module order, so that order decides which one a module gets
      // when several sensors have the same model.
      if (!module.getChannel().isEnabled() || canSkipModule(module)) {
        continue;
      }
      for (SFSensor s : getSensors()) {
        if (sensors.contains(s)) {
          //sensor already mapped to the module
          continue;
        }
        if (module.isSensorTypeValid(s.getModel())) {
          module.setSensor(s);
          sensors.add(s);
          break;
        }
      }
    }

  }

  /**
   * @throws RuntimeException
   */
  public void mapModulesToSubAssemblies() throws RuntimeException {
    for (AbstractFEModule module : getConfiguredModules()) {
      if (canSkipModule(module)) {
        continue;
      }
      for (SFPCBA pcba : getSubassemlies()) {
        if (pcba.isJunked()) {
          //junked pcbas cannot be mapped
          continue;
        }

        // The first non-junked PCBA that maps is taken, so with duplicate addresses the earlier
        // Salesforce record wins. CPU modules record the numeric firmware type of the instrument,
        // and other modules record their parent module type.
        if (canMapPcbaToModule(module,pcba)) {
          module.setPCBA(pcba);
          pcba.setFirmwareVersion(module.getFirmwareVersionString());
          pcba.setFirmwareType(module.isCPUModule() ? String.valueOf(getFirmwareType().getTypeInteger()) : module.getParentModuleType());
          break;
        }
      }
    }
    // Supporting modules are mapped the same way, except that every derived module is skipped
    // here, measured or not.
    for (AbstractFEModule module : getSupportingModuleList()) {
      if (module.isDerived()) {
        continue;  //derived modules don't have PCBAs
      }
      for (SFPCBA pcba : getSubassemlies()) {
        if (pcba.isJunked()) {
          //junked pcbas cannot be mapped
          continue;
        }

        if (canMapPcbaToModule(module, pcba)) {
          module.setPCBA(pcba);
          pcba.setFirmwareVersion(module.getFirmwareVersionString());
          pcba.setFirmwareType(module.isCPUModule() ? String.valueOf(getFirmwareType().getTypeInteger()) : module.getParentModuleType());
          break;
        }

      }
    }
  }

  public void notifyInstrumentChangeListeners(InstrumentOperation operation, boolean forceNotifications) {
    // forceNotifications sends the event even while notifications are suppressed. The listener
    // list is copy-on-write, so listeners may be removed while an event is being sent.
    if (suppressnotifications && !forceNotifications) {
      return;
    }

    for (IPropertyChangeListener listener : changelisteners) {
      listener.propertyChange(new PropertyChangeEvent(this, operation.toString(), null, null));
    }

  }

  /**
   * Sorts the front end modules into channel order
   */
  public void orderConfiguredModules() {
    ArrayList<AbstractFEModule> list = new ArrayList<>(Arrays.asList(getConfiguredModules()));
    Collections.sort(list);
    setConfiguredModules(list.toArray(new AbstractFEModule[list.size()]));
  }
  
  /**
   * @throws InstrCommException
   */
  public void reboot() throws InstrCommException {
    proxy.reboot();
  }

  /**
   * @throws InstrCommException
   */
  public void rebootRT() throws InstrCommException {
    proxy.rebootRT();
  }

  public void reloadSFDetails() {
    description.reloadSFDetails();
    
    syncSalesforceInfoWithInterrogatedModules();
  }

  public void removePropertyChangeListener(IPropertyChangeListener listener) {
    changelisteners.remove(listener);
  }

  public boolean requiresReboot() {
    // A change in physical memory size is the only change that needs a reboot.
    if (getMemoryPhysicalSize() != hwDescription.getMemoryPhysicalSize()) {
      return true;
    }
    return false;
  }


  public boolean resetBatteryCounter() throws InstrCommException {
    return proxy.resetBatteryCounter();
  }

  public void revertSettings() {
    // The power supply, serial aux and mode settings are set again here as in the constructor.
    description = copyHardwareDescription();  //previous copy had uncommitted changes we need to remove
    description.setPowerSupply(hwDescription.getPowerSupply());
    description.setSerialAux1(new StreamSerialAuxilarySettings(hwDescription.getStreamSerialAux1Settings()));
    description.setSerialMode(hwDescription.getSerialMode());
  }

  /**
   * Set the technician that assembled the Instrument
   * @param tech
   */
  public void setAssemblyTechnician(SFTechnician tech) {
    getSFDescription().setAssemblyTechnician(tech.getId());
  }


  /**
   * Sets the File that can act as a launch point
   *
   * @param fwUpdaterFile File that can act as a launch point
   */
  public void setCanActAsFile(CanActAsFile fwUpdaterFile) {
    this.canActAsFile = fwUpdaterFile;
  }
	
  public void setCellCount(int cellCount) {
    description.setInternalPowerCellCount(cellCount);
  }

  /**
   * Sets the pressure rating of any configured channel that is enabled
   *
   * @param pressureRatingTxt - String value of the pressure rating
   * */
  public void setChannelPressureRating(String pressureRatingTxt) {
    AbstractFEModule[] modules = getConfiguredModules();
    // The text is parsed as an integer rating. Text that is not a number throws
    // NumberFormatException. Only enabled pressure channels get the rating.
    String pressureRating = getPressureRatingTextFromRating(Integer.parseInt(pressureRatingTxt));
    for (AbstractFEModule module : modules) {
      if (module.getChannel().isEnabled()) {
        L2ChannelType type = new L2ChannelType(module.getChannel().getChannel());
        if (type.isPressureChannel()) {
          module.getChannel().getSensorProperty().setOption(pressureRating);
        }
      }
    }
  }

  /**
   * Updates the configured modules for the product
   *
   * @param moduleArray
   */
  public void setConfiguredModules(AbstractFEModule[] moduleArray) {
    description.setConfiguredModules(moduleArray);
    description.setSupportingModules(getSupportingModuleList());
    updateChannelLabels();
  }	
	
	public void setFEBaud(int feBaud) {
		description.setFEBaud(feBaud);
	}

  public void setInterrogatedModules(AbstractFEModule[] modules) {
    hwDescription.setConfiguredModules(modules);
    hasSetUpHWModules = true;
  }

  /**
   * Sets whether the related product was configured using the auto-configure action
   *
   * @param isAutoConfigure
   */
  public void setIsAutoConfigured(boolean isAutoConfigure) {
    this.isAutoConfigure = isAutoConfigure;
  }

  /**
   * sets the marketing name of the item
   *
   * @param marketingName
   */
  public void setMarketingName(String marketingName) {
    description.setMarketingName(marketingName);
    // The marketing name is written to all three descriptions so that it does not make the model
    // look dirty.
    hwDescription.setMarketingName(marketingName);
    getSFDescription().setMarketingName(marketingName);
  }

  /**
   * Sets the memory physical size in bytes
   *
   * @param physicalSize
   */
  public void setMemoryPhysicalSize(long physicalSize) {
    description.setMemoryPhysicalSize(physicalSize);
  }

  /**
   * Sets the memory user size in bytes
   *
   * @param physicalSize
   */
  public void setMemoryUserSize(long physicalSize) {
    description.setMemoryPhysicalSize(physicalSize);
  }

  /**
   * Model of the logger
   *
   * @param model
   */
  public void setModel(Model model) {
    description.setModel(model);
  }
	
  /**
   * Model of the logger
   *
   * @param modelname
   */
  public void setModelName(String modelname) {
    setModel(Model.getModel(modelname));
  }

  /**
   * Sets the part number of the instrument
   *
   * @param partNumber
   */
  public void setPartNumber(String partNumber) {
    getSFDescription().setPartNumber(partNumber);
    configureDescriptionFromPartNumber(partNumber);
  }

  /**
   * Sets the capacity of the power stored in the logger
   *
   * @param powerCapacity
   */
  public void setPowerCapacity(L2Power.Capacity powerCapacity) {
    description.setPowerCapacity(powerCapacity);
  }

  /**
   * The type of battery that is supported by the logger
   *
   * @param powerSupply
   */
  public void setPowerSupply(String powerSupply) {
    description.setPowerSupply(powerSupply);
  }

  /**
   * Set the technician that programmed the Instrument
   * @param tech
   */
  public void setProgrammingTechnician(SFTechnician tech) {
    getSFDescription().setProgrammingTechnician(tech.getId());
  }

  /**
   * Sets the currently selected item in the UI
   *
   * @param selectedModule selected module
   */
  public void setSelectedModule(AbstractFEModule selectedModule) {
    this.selectedModule = selectedModule;
    notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
  }

  /**
   * Sets the serial speed used to communicate to the logger
   *
   * @param serialConnectionSpeed
   */
  public void setSerialConnectionSpeed(int serialConnectionSpeed) {
    description.setSerialConnectionSpeed(serialConnectionSpeed);
  }	

  /**
   * Sets the serial number of the logger
   *
   * @param serialID
   */
  public void setSerialID(String serialID) {
    description.setSerialID(serialID);
  }

  /**
   * Sets the serial mode
   *
   * @param mode
   */
  public void setSerialMode(L2SerialMode mode) {
    description.setSerialMode(mode);
  }

  /**
   * Sets the serial/auxilary 1 connections to the given settings
   *
   * @param streamSerialAuxilarySettings
   */
  public void setStreamSerailAuxSettings(StreamSerialAuxilarySettings streamSerialAuxilarySettings) {
    description.setSerialAux1(streamSerialAuxilarySettings);
  }

  /**
   * Sets the minimum period that can be assigned to the logger
   *
   * @param supportedRates
   */
  public void setSupportedSamplingRates(SubSecondPeriod[] supportedRates) {
    description.setSupportedSamplingRates(supportedRates);
  }

  /**
   * Set system latency for the sensors
   *
   * @param systemLatency
   */
  public void setSystemLatency(int systemLatency) {
    description.setSystemLatency(systemLatency);
  }

  /**
   * Set read time for the sensors
   *
   * @param systemReadTime
   */
  public void setSystemReadTime(int systemReadTime) {
    description.setSystemConversionDelay(systemReadTime);
  }

  public void setupInterrogatedModules() {
    // Runs only once per model, and not while interrogation is still running. Otherwise it would
    // overwrite the configured modules with a partial list.
    if (hasSetUpHWModules || isInterrogatingFEModules()) {
      return;
    }

    // Sorting calls setConfiguredModules, which also resets supporting modules and channel labels,
    // before Salesforce data is laid over the modules.
    sortInterrogatedModules();
    /*
     * need to update the supporting driver list based on the configured channels
     */
    syncSalesforceInfoWithInterrogatedModules();
    description.setSupportingModules(getSupportingModuleList());

    // Set last so a later call is a no-op even though setInterrogatedModules may never have been
    // called.
    hasSetUpHWModules = true;
  }

  public void setUserPeriodLimit(int millis) {
    description.setUserPeriodLimit(millis);
  }

  /**
   * Orders all the interrogated (i.e. hardware modules) by channel order
   */
  private void sortInterrogatedModules() {
    List<AbstractFEModule> modules = getChannelModuleList();
    Collections.sort(modules);
    setConfiguredModules(modules.toArray(new AbstractFEModule[modules.size()]));

  }

  public boolean supportsFastFEBaud() {
    return description.supportsFastFEBaud();
  }

  /**
   * The Interrogator is the local state of the FE modules on the instrument and that doesn't get synced up for all
   * of the baseline properties -- like salesforce data.
   * This method will do exactly that - it will go through all configured modules which were interrogated, and then
   * update their values to match our known salesforce data for this instrument.
   */
  public void syncSalesforceInfoWithInterrogatedModules() {
    for (AbstractFEModule module : getConfiguredModules()) {
      for (SFPCBA pcba : getSFDescription().getSubassemlies()) {
        // A PCBA at the module's base address supplies the part number, revision and serial
        // number. Null Salesforce fields leave the interrogated values in place, and junked PCBAs
        // are ignored.
        if (module.getBaseAddress() == pcba.getAddress() && !pcba.isJunked()) {
          
          if (Objects.nonNull(pcba.getPartNumber()))
            module.setPartNumber(pcba.getPartNumber());
          
          if (Objects.nonNull(pcba.getRevision()))
            module.setPartNumberRevision(pcba.getRevision());
          
          if (Objects.nonNull(pcba.getSerialNumber()))
            module.setSerialNumber(pcba.getSerialNumber());
          break;
        }
      }
      for (SFChannel channel : getSFDescription().getChannels()) {
        // Channels are matched by card address, and the break below stops at the first channel at
        // the module's address whether or not its name matched.
        if (channel.getCardAddress() != module.getAddress()) {
          continue;
        }
        // A channel name matches either the channel key or "<sensor model> <calibration name>".
        // Only the second form needs its type narrowed to an option from Salesforce below.
        if (channel.getName().equals(module.getChannel().getChannel().getKey()) ||  //From gen1-Gen3 BOM (confirmed as having proper type and option)
             channel.getName().equals(module.getChannel().getChannel().getSensorModel() + ' '
                     + module.getChannel().getChannel().getCalibrationName())) //From gen4 BOM (less compatible, may be wrong type/option)
        {
          channel.getPCBA().setFirmwareVersion(module.getFirmwareVersion().toString());
          //when the channel is exposed from a Gen4 boot the type returned is only the sensor type and does not provide the specific option
          //What we are after is to clean up the type to the appropriate option because we may have channels on a gen4 that are not backed with
          //firmware and they pull their information from salesforce.
          //When this situation occures, the type returned from salesforce is in the format expected, hence the additional comparison
          if (channel.getType().equalsIgnoreCase(module.getChannel().getSensorProperty().getSensorType().name())) {
            String sfsensorType = channel.getTypeOption();
            if (sfsensorType != null && sfsensorType.length() > 0) {
              module.getChannel().getSensorProperty().setOption(sfsensorType);
            }
          }
          module.setSensor(channel.getSensor());
        }
        // only the first channel at the module's address is considered
        break;
      } 
    }
    // PCBA mapping and the WiFi firmware details run after the sync, so the PCBAs get firmware
    // versions from the updated modules.
    mapModulesToSubAssemblies();
    configureWiFiModuleFwVersionAndType();
  }

  private void configureWiFiModuleFwVersionAndType() {
    WiFiModule wiFiModule = description.getWifiModule();
    for (SFPCBA pcba : getSubassemlies()) {
      // PCBAs without a part number cannot be classified, so they are skipped.
      if (pcba.getPartNumber() == null) continue;

      if (ModuleTypeDetails.isWifiModule(pcba.getPartNumber())) {
        pcba.setFirmwareType("WiFi");
        if (wiFiModule.hasFirmwareVersion())
          pcba.setFirmwareVersion(wiFiModule.getFirmwareVersion());
      }
    }
  }

  public void updateAssociatedModuleConfigurations(AbstractFEModule module) {
    getDescription().updateAssociatedModuleConfigurations(module);

    notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
  }

  /**
   * Updates the channel labels with the default channel labels for each of the channels
   */
  private void updateChannelLabels() {
    //load list of all existing labels so it can be used to determine unique labels
    List<String> existingLabels = new ArrayList<>();
    // Fixed labels are collected first so that editable labels never take one of them. Each new
    // label is then added at once, so later channels skip it too.
    for (AbstractFEModule module : getConfiguredModules()) {
      //labels that are not editable are likely already in good order
      if (module.getChannel().isEnabled() && !module.getChannel().isLabelEditable()) {
        existingLabels.add(module.getChannel().getChannelLabel());
      }
    }

    for (AbstractFEModule module : getConfiguredModules()) {
      L2FactoryChannel channel = module.getChannel();
      if (channel.isEnabled() && channel.isLabelEditable()) {
        // Statistics channels keep their current label as the base. Other channels restart from
        // the channel default, so calling this again gives the same labels instead of piling up
        // suffixes.
        String channelLabel = channel.isStatisticsChannel() ? channel.getLabel() : channel.getChannel().getDefaultLabel();
        channel.setChannelLabel(channelLabel + getNextLabelSuffix(existingLabels, channelLabel));
        existingLabels.add(channel.getChannelLabel());
      }
    }
  }

  /**
   * Sets the current technician as the programming technician unless one is already set
   */
  private void updateProgrammingOperator() {
    if (getSFDescription().getProgrammingTechnician() != null)
      return;
    
    // Only fills in a technician when none is set, so an existing programming technician is kept.
    SFTechnician tech = RuntimeOptions.getTechnician();
    getSFDescription().setProgrammingTechnician(tech.getId());
  }
  
  /**
   * Comfigures the description from the given BOM configuration and writes the description to the logger. Stores the
   * written description as the hardware description.
   *
   * @param bomConfiguration
   * @throws RBRInstrumentException 
   */
  public void writeConfigurationToInstrument(BomConfiguration bomConfiguration) throws RBRInstrumentException {
    configure(bomConfiguration);
    writeDescriptionToLogger();
  }

  /**
   * After writing the description, the current full description file is loaded into the fe modules and hwDescription property
   * so we can perform transactions based on this heavy laden attempt.
   * @return
   */
  public boolean writeDescriptionToLogger() throws RBRInstrumentException {
    // This check runs before any write. If the operator stops here, OperatorStoppedException
    // leaves both the instrument and hwDescription untouched, because the try/finally has not been
    // entered yet.
    confirmBoardsSalesforceLacks();
    try {
      description.updateModuleConfigurations();
      // Salesforce calibrations are put on the modules before the write, so the coefficients sent
      // to the logger include them. The returned map is used afterwards to check which
      // calibrations the logger actually holds.
      final Map<Integer, SFCalibration> salesforceCalibrations = setSalesforceCalibrations();
      if (proxy.writeFactoryDescriptionToLogger(description)) {
        // Matching is done against channels read back after the write, not against the description
        // that was sent, so only coefficients the instrument reports are marked as stored.
        markStoredInLogger(salesforceCalibrations, getHardwareDescription().getChannels()); // once the write succeeds, the calibrations are stored in the logger
      } else {
        return false;
      }
    } finally {
      // This runs whether the write succeeds, fails or throws, so hwDescription always reflects
      // what the proxy reports after the attempt.
      hwDescription = getHardwareDescription();
    }
    return true;
  }

  /**
   * Marks the Salesforce calibrations whose coefficients the instrument now stores. A channel only
   * counts as storing its Salesforce calibration when both the coefficients and the date the
   * calibration was performed match. Nothing is marked when developer mode is enabled.
   *
   * @param salesforceCalibrations Salesforce calibrations given to the started instrument's channels
   * @param writtenChannels The channels as the instrument reports them after the write
   */
  public static void markStoredInLogger(
      Map<Integer, SFCalibration> salesforceCalibrations,
      L2RuskinChannel[] writtenChannels) {
    // An empty map means no calibration was given to any channel, so there is nothing to mark and
    // no Salesforce push is made.
    if (salesforceCalibrations.isEmpty()) {
      return;
    }

    // In developer mode no calibration is marked or pushed, even if the coefficients match.
    if (RuntimeOptions.isDeveloper()) {
      LOG.info("Developer enabled - skipped marking Salesforce calibrations stored in the logger");
      return;
    }

    List<SFCalibration> stored = new ArrayList<>();
    salesforceCalibrations.forEach((index, sfCalibration) -> {
      // Channel indices are 1-based: index n is read from writtenChannels[n - 1]. An index above
      // the number of channels reported after the write is skipped instead of throwing. For
      // example, with 3 written channels, index 4 is ignored and index 3 reads element 2.
      if (index <= writtenChannels.length
          && matchesSalesforceCalibration(
              writtenChannels[index - 1].getCalibration(), sfCalibration)) {
        stored.add(sfCalibration);
      }
    });

    // Every calibration marked in one call gets the same stored time. A failed push is logged and
    // the loop moves on, so other calibrations are still pushed.
    long storedTime = System.currentTimeMillis();
    for (SFCalibration calibration : stored) {
      calibration.setDateStoredInLogger(storedTime);
      try {
        calibration.push();
      } catch (ConnectionException e) {
        LOG.error("Unable to mark a Salesforce calibration as stored in the logger: "
            + e.getMessage(), e);
      }
    }
  }

  /**
   * Prepares the instrument modules with calibrations from Salesforce
   *
   * @param sfDescription - Salesforce description used as the source of the calibrations to assign
   * @param modules - the modules that calibrations will be assigned to
   *
   * @return map where the keys are the indices of the channels whose modules were given the
   *         returned calibrations
   */
  public static Map<Integer, SFCalibration> restoreSalesforceCalibrations(SFInstrument sfDescription, AbstractFEModule[] modules) {
    Map<Integer, SFCalibration> salesforceCalibrations = new HashMap<>();
    if (sfDescription == null)
      return salesforceCalibrations;
    for (AbstractFEModule module : modules) {
      L2FactoryChannel channel = module.getChannel();

      // The lookup happens before the enabled check, so a Salesforce query is made even for
      // disabled channels.
      SFCalibration sfCalibration = getLatestSalesforceCalibration(sfDescription, channel);
      if (!channel.isEnabled() || sfCalibration == null) {
        continue;
      }

      // A channel with no calibration gets its default first, so that copy() and the
      // coefficient-count checks have something to work on.
      if (channel.getCalibration() == null) {
        channel.updateDefaultCalibration(module.getTypeString(), module.getHardwareVersion());
      }

      // The calibration is changed on a copy and set back only once every check passes, so a
      // rejected Salesforce calibration never partly overwrites the channel.
      IL2Calibration calibration = channel.getCalibration().copy();
      
      // A Salesforce calibration whose core coefficient count differs from the channel's
      // calibration is skipped, leaving that channel's calibration unchanged. The correction count
      // is checked only when correction is required. Skipped channels are left out of the returned
      // map.
      if (sfCalibration.getCoreCoefficients().length != calibration.getCoreCoefficients().length
              || (calibration.isCorrectionRequired()
              && sfCalibration.getCorrectionCoefficients().length != calibration.getCorrectionCoefficients().length)) {
        continue;
      }

      calibration.setCalibrationTime(sfCalibration.getCalibrationDate());
      calibration.setCoreCoefficients(sfCalibration.getCoreCoefficients());
      if (calibration.isCorrectionRequired()) {
        calibration.setCorrectionCoefficients(sfCalibration.getCorrectionCoefficients());
      }

      channel.setCalibration(calibration);
      // Core and correction entries are removed from the coefficient map so they cannot stand
      // beside the calibration just set from Salesforce. All other coefficients keep their order.
      channel.setCoefficients(withoutCalibratedCoefficients(channel.getCoefficients()));
      salesforceCalibrations.put(channel.getIndex(), sfCalibration);
    }
    LOG.info(String.format("Gave %d channel(s) of instrument %s their latest Salesforce calibration",
        salesforceCalibrations.size(), sfDescription.getSerialNumber()));
    return salesforceCalibrations;
  }

  /**
   * Removes the core and correction coefficients from a coefficient map, keeping all others.
   * Returns null when given null.
   */
  private static Map<String, String> withoutCalibratedCoefficients(Map<String, String> coefficients) {
    if (coefficients == null) {
      return null;
    }
    Map<String, String> kept = new LinkedHashMap<>();
    coefficients.forEach((t, u) -> {
      // A key with no known prefix group maps to null, and null is neither CORE nor CORRECTION, so
      // such keys are always kept.
      CoefficientGroup group = CoefficientNaming.groupForPrefix(t).orElse(null);
      if (group != CoefficientGroup.CORE && group != CoefficientGroup.CORRECTION) {
        kept.put(t, u);
      }
    });
    return kept;
  }

  /**
   * With the factory role, gives the enabled channels of instruments no newer than Gen3, or of
   * Gen 3.5 instruments, their latest Salesforce calibration matched by channel index and
   * calibration equation.
   *
   * @return map where the keys are the indices of the channels whose modules were given the
   *         returned calibrations
   */
  private Map<Integer, SFCalibration> setSalesforceCalibrations() {
    final FirmwareType firmwareType = description.getFirmwareType();
    final boolean generation35 = firmwareType != null && firmwareType.isGeneration3_5();
    // Calibrations come from Salesforce only with the factory role, and only for instruments no
    // newer than Gen3 or for Gen 3.5. Every other case, including a failed Salesforce read, gives
    // an empty map, so nothing is marked afterwards.
    if (RuntimeOptions.hasFactoryRole() && (!description.isNewerThanGen3() || generation35)) {

      SFInstrument sfDescription;
      try {
        sfDescription = SalesforceManager.getSFDescription(getSerialID());
      } catch (SalesforceException e) {
        LOG.warn("Unable to read the Salesforce calibrations: " + e.getMessage(), e);
        return new HashMap<>();
      }

      return restoreSalesforceCalibrations(sfDescription, getConfiguredModules());
    }
    return new HashMap<>();
  }

  /**
   * Determines whether coefficients read back from a channel are the Salesforce calibration the
   * instrument stores. Time is compared to the second.
   *
   * @param loggerCalibration Calibration the channel reports, or null when none is reported
   */
  private static boolean matchesSalesforceCalibration(IL2Calibration loggerCalibration,
      SFCalibration sfCalibration) {
    // Both times are whole-second divided before comparing, so a logger time of 1700000000999 ms
    // and a Salesforce date of 1700000000000 ms both become 1700000000 and match. Correction
    // coefficients are compared only when the logger calibration requires correction.
    return loggerCalibration != null
        && (loggerCalibration.getCalibrationTime() / 1000) == (sfCalibration.getCalibrationDate()
            / 1000)
        && Arrays.equals(loggerCalibration.getCoreCoefficients(),
            sfCalibration.getCoreCoefficients())
        && (!loggerCalibration.isCorrectionRequired()
            || Arrays.equals(loggerCalibration.getCorrectionCoefficients(),
                sfCalibration.getCorrectionCoefficients()));
  }

  private static SFCalibration getLatestSalesforceCalibration(SFInstrument sfDescription, L2FactoryChannel channel) {
    // Only the first Salesforce channel with a matching index that yields a usable calibration is
    // used. A matching channel with none usable falls through to any later channel with the same
    // index.
    for (SFChannel sfChannel : sfDescription.getChannels()) {
      if (sfChannel.getChannelIndex() != channel.getIndex()) {
        continue;
      }

      // Calibrations are returned in the order getCalibrationsByEquationForFacility gives. The
      // first one that is not rejected and whose date is not the default calibration time is taken
      // as the latest.
      for (SFCalibration sfCalibration : sfChannel.getCalibrationsByEquationForFacility(channel.getCalibrationEquation())) {
        if (SFCalibrationStage.fromString(sfCalibration.getStage()) == SFCalibrationStage.REJECTED) {
          continue;
        }

        if (sfCalibration.getCalibrationDate() != SFCalibration.DEFAULT_CALIBRATION_TIME_LOCAL) {
          return sfCalibration;
        }
      }
    }
    return null;
  }
  public boolean writeDescriptionToLogger(L2Description description) throws RBRInstrumentException {
    
    // Unlike the other write, hwDescription is refreshed only on success, with no Salesforce
    // calibration handling and no PCBA check.
    boolean successSending = proxy.writeFactoryDescriptionToLogger(description);
    if (successSending) {
      hwDescription = getHardwareDescription(); // Update the Factory model 
    }
    return successSending;
  }
	
  /**
   * Performs an interactive factory reset on an Instrument.
   * @throws RBRInstrumentException
   */
  public void factoryResetInstrument() throws RBRInstrumentException {
    proxy.factoryResetInstrument();
  }

  /**
   * Writes the factory description to SF. If existing update it, otherwise create a
   * new instrument.
   *
   * @throws SalesforceException if unable to write to SF
   */
  public void writeDescriptionToSalesforce() throws SalesforceException {
    // Nothing is written to Salesforce for an invalid serial or in developer mode. Otherwise the
    // instrument is updated if it already exists and created if not.
    if (SalesforceManager.isValidSerial(getSerialID()) && (!RuntimeOptions.isDeveloper())) {
      SFInstrument instrumentSF = new SFInstrument(getDescription(), getSFDescription());
      if (instrumentExistsInSF()) {
        SalesforceManager.updateInstrument(instrumentSF);
      } else {
        SalesforceManager.createInstrument(instrumentSF);
      }
    } else {
      LOG.info("Not going to update SF.");
    }
  }
  /**
   * Looks at the latencies on all of the configured and enabled modules and then sets the value into the description
   * as an overall latency.
   *
   */
  public void updateLatencyAndReadTimes() {
    int latency = 0;
    int readTime = 0;
    for (AbstractFEModule module : getConfiguredModules()) {
      if (module.getChannel().isEnabled()) {
        latency = Math.max(latency, module.getChannel().getLatency());
        readTime = Math.max(readTime, module.getChannel().getReadTime());
      }
    }
    setSystemLatency(latency);
    setSystemReadTime(readTime);
  }
  public boolean isCapablePause() {
    return description.isCapablePause();
  }
  public void allowPause(boolean allowPause) {
    description.allowPause(allowPause);
  }
  
  /**
   * Enables the twist activation button if the instrument supports twist activation and its firmware version
   * is valid for the feature.
   */
  public boolean enableTwistActivationButton() {
      // On Gen3 or later, twist activation also needs firmware no older than the minimum version
      // for it.
      if(isGen3Instrument()) {
          if (isCapableTwistActivation() && !getFirmwareVersion().isOlderThan(FirmwareType.L3_TWIST_PERMISSION_MIN_FW_VERSION)) {
              return true;
          } else {
              return false;
          }
      } else {
          return isCapableTwistActivation();
      }
        
  }
  
  public boolean isGen3Instrument() {
    // Any firmware type whose number is at least L3's counts as Gen3, including later generations.
    if (getFirmwareType().getTypeInteger() >= FirmwareType.L3.getTypeInteger()) {
      return true; 
    } else {
      return false;
    }
  }

  private boolean canSkipModule(AbstractFEModule module) {
	  // Derived modules that have not been measured are not mapped to SF entries.
	  if (module.isDerived() && !module.getChannel().isMeasured()) {
		  return true;
	  }

	  return false;
  }
    
  private boolean canMapPcbaToModule(AbstractFEModule module, SFPCBA pcba) {
	   if (module.getBaseAddress() == pcba.getAddress()) {
	        //map pcbas as long as the addresses match
	        return true;
	   } else if (module.isDerived() && module.getChannel().isMeasured() && pcba.getAddress() == 1 ) {
		   return true;
	   }
	   
	   return false;
  }
}

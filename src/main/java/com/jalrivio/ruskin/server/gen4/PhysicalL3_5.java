package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerFeModuleFlashingFinishedEvent;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger3.MultiSerialDescription;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.command.DatasetCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.LinkCommand;
import com.jalrivio.ruskin.server.gen4.command.PCBACommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentError;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Edit this class if you have changes that are specific to a Gen 3.5 instrument.
 */
public class PhysicalL3_5 extends PhysicalGen4 
{
	private static final Logger LOG = Logger.getLogger(PhysicalL3_5.class);

	public PhysicalL3_5(ITransport transport, Map<String, String> id)
	{
		super(transport, id);
		// Gen 3.5 instruments always report PCB version "L", set once at construction.
		description.setPCBVersion("L");
	}
	
	/**
	 * Updates the CPU firmware of an instrument.
	 * 
	 * The instrument is forced into the BSL mode before flashing.
	 * 
	 * @param firmware The firmware image we want to put in the instrument
	 * @throws InterruptedException if interrupted while flashing
	 * @throws IOException if the BSL mode cannot be entered or communication fails
	 */
	@Override
	public void updateCPUFirmware(FirmwareImage firmware) throws InterruptedException, IOException 
	{
		try
		{
			FirmwareUpdateUtility utility = FirmwareUpdateUtility.getUpdateUtility(this, firmware);
			// The BSL mode must be entered before flashing; a false result throws IOException and
			// flash() is never called.
			boolean enteredBSLMode = enterBSLMode(FirmwareService.getFirmwareVersionString(firmware),
					utility.getFlashUtilityString(), description.getFirmwareType().getTypeInteger());
			
			if (!enteredBSLMode)
			{
				String errorString = "Failed to enter BSL mode";
				LOG.error(errorString);
				throw new IOException(errorString);
			}
			
			utility.flash();
		}
		catch (InstrCommException ex)
		{
			LOG.error(ex.getMessage(), ex);
			// InstrCommException is rethrown as IOException to match the declared signature; only
			// the message is carried over, not the cause.
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Updates the firmware of a Front End module on an instrument.
	 * 
	 * The FE module is put into passthrough mode, and then the appropriate update utility
	 * class is initialized and used to flash the new image to the instrument.
	 * 
	 * @param address the module address
	 * @param firmware the firmware image to flash
	 * @throws InterruptedException if interrupted while waiting or flashing
	 * @throws IOException if communication with the instrument fails
	 */
	@Override
	public void updateModuleFirmware(int address, FirmwareImage firmware) throws InterruptedException, IOException 
	{
		try
		{
			if (getInstrumentState().isEnabled())
			{
				// Logging is stopped first so no deployment is running while the front end module
				// is reflashed.
				setLoggingEnabled(false, null);
			}
			
			isUpgradingFEFirmware = true;
			// The isUpgradingFEFirmware flag is set before the pause, so the interrogation thread
			// can see it and back off during the wait.
			Thread.sleep(2000); // Give the interrogation thread a chance to stop
			putLoggerToSleep();
			// The front end link is forced to 19200 baud for flashing; the finally block restores
			// the configured baud afterwards.
			setFEBaud(19200);
			FirmwareUpdateUtility utility = FirmwareUpdateUtility.getUpdateUtility(this, address, firmware);
			enterFrontEndPassthroughMode();
			utility.flash();
		}
		catch (InstrCommException ex)
		{
			LOG.error(ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
		finally
		{
			// The cleanup runs even when flashing fails: passthrough is exited, the baud is
			// restored, the flag is cleared and the finished event is sent.
			exitFrontEndPassthroughMode();
			
			try
			{
				// If restoring the baud fails, the IOException thrown here replaces any exception
				// from the try block, but the steps after it still run.
				setFEBaud(description.getFEBaud());
			}
			catch (InstrCommException ex)
			{
				LOG.error(ex.getMessage(), ex);
				throw new IOException(ex.getMessage());
			}
			finally
			{
				moduleInterrogationThread.updateModuleFirmwareVersion(address, firmware.getFirmwareVersion());
				isUpgradingFEFirmware = false;
				EventManager.async(new LoggerFeModuleFlashingFinishedEvent(this, this));
			}
		}
	}
	
	/**
	 * Creates all the PCBAs that the user has selected. NOTE: Creates
	 * adhoc-defined PCBA of a Gen3.5 instrument.
	 * @param pcbas PCBAs to make live in the instrument
	 * @throws InstrCommException if anything goes wrong with the command
	 */
	@Override
	public void createPcbas(List<PCBA> pcbas) throws InstrCommException
	{
		PCBACommand.createLegacy(this, pcbas, expectResponseFromSetCommands);
	}
	
	/**
	 * Reads the dataset sample count and updates this field on the supplied dataset object
	 * @param dataset the dataset to update
	 */
	@Override
	public void updateDatasetSampleCount(Dataset dataset)
	{
		try
		{
			int sampleCount = DatasetCommand.readSampleCount(this, dataset.getLabel());
			dataset.setSampleCount(sampleCount);
			EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
		}
		catch (InstrCommException e)
		{
			// A failed read is only logged, so the dataset keeps its previous sample count and no
			// event is sent.
			LOG.error("Failed to read dataset sample count: " + e.getMessage());
		}
	}
	
	/**
	 * Write wrapper; re-reads the sensors from the logger if creation fails
	 * @param sensors to create
	 * @throws InstrCommException if anything goes wrong with the set command
	 */
	@Override
	protected void createSensors(List<Sensor> sensors) throws InstrCommException
	{
		try
		{
			SensorCommand.createLegacy(this, sensors, expectResponseFromSetCommands);
			// The sensors are added to the description only after the instrument accepts them.
			description.addSensors(sensors);
		}
		catch (Throwable t)
		{
			// On any failure, the sensors are re-read from the logger so the description matches
			// what was actually created, and the original error is rethrown.
			readSensors();
			throw t;
		}
	}
	
	/**
	 * Sets the external power details for this instrument within the logger
	 * @param uiDescription the UI instrument description
	 * @return success
	 * @throws InstrCommException if an error occurs with the set external power details command
	 */
	@Override
	protected boolean setExternalPowerDetails(InstrumentDescription uiDescription) throws InstrCommException
	{
		if (!uiDescription.hasExternalPower())
		{
			// With no external power configured there is nothing to write, and this counts as
			// success.
			return true; /* no details! */
		}

		InstrumentPower module = uiDescription.getPowerExternal();

		if (!InstrumentCommand.writeLegacyInstrumentPowerExternal(this, module, expectResponseFromSetCommands))
		{
			return false;
		}
		description.setPowerExternal(module);
		return true;
	}
	
	/**
	 * Sets the internal power details for this instrument within the logger
	 * @param uiDescription the UI instrument description
	 * @return success
	 * @throws InstrCommException if an error occurs with the set internal power details command
	 */
	@Override
	protected boolean setInternalPowerDetails(InstrumentDescription uiDescription) throws InstrCommException
	{
		// The powered end cap flag is stored in the local description even if the write below
		// fails.
		description.setUsePoweredEndCap(uiDescription.isUsePoweredEndCap());
		InstrumentPower module = uiDescription.getPowerInternal();

		if (!InstrumentCommand.writeLegacyInstrumentPowerInternal(this, module, expectResponseFromSetCommands))
		{
			return false;
		}
		description.setPowerInternal(module);
		return true;
	}
	
	/**
	 * Writes the sensors of the UI description to the logger
	 * @param uiDescription the UI instrument description
	 * @return success
	 */
	@Override
	protected boolean setSensorParameters(InstrumentDescription uiDescription)
	{
		Gen4Description newDescription = (Gen4Description) uiDescription;
		List<Sensor> sensors = newDescription.getSensors();
		
		// When the description has no sensors, they are built from the configured FE modules.
		if ((sensors == null || sensors.isEmpty()))
		{
			AbstractFEModule[] newModules = uiDescription.getConfiguredModules();
			sensors = createSensorObjects(Arrays.asList(newModules));
		}
		
		for (Sensor sensor : sensors) 
        {
			try
			{
				// Sensors are written one at a time, and the first failure stops the loop, so
				// sensors earlier in the list may already have been created.
				SensorCommand.createLegacy(this, sensor, expectResponseFromSetCommands);
			}
			catch (InstrCommException ex)
			{
				LOG.error(ex.getMessage());
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected boolean setSerialDetails(InstrumentDescription uiDescription)
	{
		Gen4Description newDescription = (Gen4Description) uiDescription;
		
		// Nothing is written when no serial settings are given or when they already match.
		if (newDescription.getSerialCommunication() == null || 
				newDescription.getSerialCommunication().equals(description.getSerialCommunication()))
		{
			return true;
		}
		
		try
		{
			if (!LinkCommand.writeSerial(this, 
					newDescription.getSerialConnectionSpeed(), 
					newDescription.getSerialMode(), 
					true))
			{
				return false;
			}
			
			// The host baud changes only after the instrument accepts the new serial settings, so
			// both sides switch together.
			changeBaud(newDescription.getSerialCommunication().getBaudRate());
		}
		catch (InstrCommException | RBRIllegalArgumentException ex)
		{
			LOG.error(ex.getMessage());
			return false;
		}
		
		description.setSerialConnectionSpeed(newDescription.getSerialConnectionSpeed());
		description.setSerialMode(newDescription.getSerialMode());
		return true;
	}
	
	@Override
	public String updateSensors() throws InstrCommException
	{
		// Gen 3.5 has no sensor update step; an empty string is returned.
		return "";
	}
	
	@Override
	protected void synchronizeDescriptionDatasets(Gen4Description description, List<String> datasetLabels) throws InstrCommException
	{
		// The set starts as the labels held in the description, and each label the instrument
		// lists is removed from it, so what remains has been erased on the instrument.
		Set<String> datasetsToRemove = description.getDatasets().stream().map(Dataset::getLabel).collect(Collectors.toCollection(HashSet::new));
		for (String label : datasetLabels)
		{
			datasetsToRemove.remove(label);
						
			// if it's already in the description and is closed, we don't need to read again
			if (description.containsDataset(label) && description.getDataset(label).isClosed())
			{
				continue;
			}
				
			// otherwise we need to read it to check if it's open/closed
			Dataset dataset = DatasetCommand.read(this, label);
			dataset.setSampleCount(DatasetCommand.readSampleCount(this, label));
			
			int deploymentHash = readDeploymentHash(label);
			dataset.setDeploymentThumbprint(deploymentHash);
			
			description.addDataset(dataset);

			// An open dataset becomes the description's open dataset and supplies the deployment
			// thumbprint.
			if (dataset.isOpen())
			{
				description.setOpenDataset(description.getDataset(label));
				description.setDeploymentThumbprint(deploymentHash);
			}
				
			EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
		}

		for (String dataset : datasetsToRemove)
		{
			description.removeDataset(dataset);
		}
		
		// A null dataset event marks the end of this synchronisation pass.
		EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), null));
	}
	
	/**
	 * Disables logging and refreshes the instrument state.
	 * {@inheritDoc}
	 */
	@Override
	protected void stopInstrument() throws InstrCommException
	{		
		try
		{			
			// The timeout is twice the minimum sampling period, so a sample in progress can finish
			// before disable is acknowledged.
			readMapFromLogger("disable", "(.*)\r\n", description.getMinimumSamplingPeriod() * 2);
		}
		catch (InstrumentWarning e)
		{
			LOG.warn(e.getMessage());
		}
		catch (InstrumentError e)
		{
			LOG.error(e.getMessage());
		}

		//Update the instrument status
		readInstrumentDetails();
		
		if (readInstrumentState().isDisabled())
		{
			LOG.warn("Instrument stopped");
			readDeployment();
			readDataset(description.getOpenDataset());
		}
		else
		{
			LOG.warn("Instrument not stopped!!!!");
		}
	}
	
	/**
	 * Updates the configuration of SL-serial/serial3 modules
	 * 
	 * @param newModules the configured modules
	 * @throws InstrCommException if a configuration table cannot be written
	 */
	@Override
	protected void updateMutliSerialConfiguration(AbstractFEModule[] newModules) throws InstrCommException
	{
		AbstractFEModule[] serial3Modules = 
				Arrays.stream(newModules).filter(AbstractFEModule::isFeSerial3).toArray(AbstractFEModule[]::new);
		
		// An empty result means no serial3 or SL modules are present, and nothing is written.
		if (serial3Modules.length == 0)
		{
			return; /* no serial3/SLs */
		}

		// The FE-serial3 tables are written first; the logger is then put to sleep and the lock is
		// reset before the SL tables are written.
		updateFE3ConfigurationTable(serial3Modules);
		putLoggerToSleep();
		resetLock();
		updateSerialSLConfigurationTables(serial3Modules);
	}
	

	/**
	 * Updates the serial3 FE module headers with the correct configuration of each serial/serial3 SL channel
	 * 
	 * @param modules - serial3 modules
	 * @throws InstrCommException if an error occurs with the update serial3 configuration table command
	 */
	private void updateFE3ConfigurationTable(AbstractFEModule[] modules) throws InstrCommException
	{
		// Only modules at card base addresses carry the FE-serial3 header table, and it is written
		// as 24 bytes.
		List<AbstractFEModule> baseModules = Arrays.stream(modules)
				.filter(m -> MultiSerialDescription.getCardBaseAddresses().contains(m.getAddress()))
				.collect(Collectors.toList());
		
		for (AbstractFEModule module : baseModules)
		{
			SerialTriConfigurationTable configurationTable = (SerialTriConfigurationTable)module.getConfiguration();
			
			boolean written;
			try
			{
				written = writeModuleConfigurationToModuleAddress(
						configurationTable.getBaseAddress(), 
						24,
						module.getConfigurationBytes(24));
			}
			catch (InstrCommException e)
			{
				throw new InstrCommException(
						String.format("Unable to update FE-serial3 [%d] configuration table: %s", 
								module.getBaseAddress(), e.getMessage()));
			}
			
			if (!written)
			{
				throw new InstrCommException(
						String.format("The instrument refused the FE-serial3 [%d] configuration table", 
								module.getBaseAddress()));
			}
		}
	}

	/**
	 * Updates the serial sl sensors with the necessary configuration
	 * 
	 * @param modules all serial serial3 modules
	 * @throws InstrCommException if a configuration table cannot be written
	 */
	private void updateSerialSLConfigurationTables(AbstractFEModule[] modules) throws InstrCommException
	{
		// This is a working copy, so each base address can be used up once by the first enabled SL
		// on it.
		List<Integer> baseAddresses = new ArrayList<>(MultiSerialDescription.MODULE_BASE_ADDRESSES);
		
		for (AbstractFEModule module : modules)
		{
			if (!module.requiresConfiguration())
			{
				continue;
			}
			
			if (!baseAddresses.contains(module.getBaseAddress()))
			{
				continue;
			}
			
			if (module.getChannel() == null || !module.getChannel().isEnabled())
			{
				continue;
			}
			
			boolean written;
			try
			{
				// SL configuration tables are written as 10 bytes to the module's own address.
				written = writeModuleConfigurationToModuleAddress(
						module.getAddress(), 
						10, 
						module.getConfigurationBytes(10));
			}
			catch (InstrCommException e)
			{
				throw new InstrCommException(
						String.format("Unable to update serial SL [%d] configuration table: %s", 
								module.getAddress(), e.getMessage()));
			}
			
			if (!written)
			{
				throw new InstrCommException(
						String.format("The instrument refused the serial SL [%d] configuration table", 
								module.getAddress()));
			}
			
			// The base address is removed so later SLs on the same base are skipped. The cast to
			// Integer makes this remove(Object), not remove by index.
			baseAddresses.remove((Integer)module.getBaseAddress()); // we only want to write to the first available SL
		}
	}
	
	@Override
	public boolean storePa10Registers()
	{
		// Gen 3.5 has no PA10 register storage, so this always reports success.
		return true;
	}
	
	@Override
	public void readSensorCalibrations(Sensor sensor)
	{
		//not supported by Gen3.5
	}
	
	@Override
	public boolean writeSensorCalibrations(SensorCalibrationSession session)
	{
		//not supported by Gen3.5
		return false;
	}
}

/*
 * Runs on its own thread to find the front-end modules attached to an instrument. For each address
 * supplied by a subclass it sends a discover command and turns each non-empty reply into a module
 * in `frontEndCardsList`. `run` first waits, polling once a second, while the state machine is
 * alive with logging enabled. It then searches, which posts a finished event and copies module
 * configurations into the instrument description, and finally appends derived-channel modules at
 * addresses 240 and up. `shutdown` sets a flag checked between addresses and interrupts the wait.
 */
package com.jalrivio.ruskin.server.sensors;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.logger.LoggerInterrogationFinishedEvent;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.logger2.SupportingModuleList;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.model.util.StreamUtils;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFEInterogation;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class AbstractModuleInterrogationThread extends Thread implements IFEInterogation
{

  private static final Logger LOG = Logger.getLogger(AbstractModuleInterrogationThread.class);

  /**
   * Captures one reply line up to its CRLF; passed to the command handler for every discover read.
   */
  private static final String generalReceiveExpression = "(.*)\r\n";
  /**
   * Written by `shutdown` from another thread and read by the search loop, hence volatile.
   */
  protected volatile boolean shutdown = false;
  protected ArrayList<AbstractFEModule> frontEndCardsList = new ArrayList<>();
  /**
   * Set to each search start address in turn; `discover` sends it and
   * `getCurrentInterrogationAddress` exposes it as progress.
   */
  protected int currentAddress = 0;
  protected L2CommandHandler commandhandler;
  protected ICoreInstrument instrument;
  protected IFSMModel fsm;

  protected AbstractModuleInterrogationThread(final ICoreInstrument instrument, final String port,
      final L2CommandHandler commandhandler, final IFSMModel fsm)
  {
    setName("FE Discovery " + port);

    this.commandhandler = commandhandler;
    this.instrument = instrument;
    this.fsm = fsm;
  }

  protected void addDerivedChannels()
  {
    // Existing derived modules are copied in first so that their addresses count as taken. For
    // example, with 240 and 241 already configured, the next new derived module gets 242 and the
    // one after that 243.
    ArrayList<Integer> derivedChannelAddress = addExistingDerivedChannels();

    for (SupportingModuleList channel : SupportingModuleList.values())
    {
      if (hasDerivedChannel(channel))
      {
        continue;
      }

      // only add a derived channel when at least one non-derived module is present
      boolean hasNonDerivedModule = false;
      for (AbstractFEModule module : frontEndCardsList)
      {
        if (!module.getChannel().getChannel().isDerived())
        {
          hasNonDerivedModule = true;
          break;
        }
      }

      if (!hasNonDerivedModule)
      {
        continue;
      }

      if (isChannelValidForModule(channel))
      {
        // 240 is the same threshold that `addExistingDerivedChannels` and `hasDerivedChannel` use
        // to recognise derived modules.
        int moduleAddress = 240;
        while (derivedChannelAddress.contains(moduleAddress))
        {
          moduleAddress++;
        }

        Module supportingModule = new Module(moduleAddress, ModuleType.LOGGER_DERIVED);
        supportingModule.setChannel(new L2FactoryChannel(channel.getSupportingChannel().getKey()));
        // New derived channels start disabled.
        supportingModule.getChannel().setIsEnabled(false);

        frontEndCardsList.add(supportingModule);
        derivedChannelAddress.add(moduleAddress);
      }
    }
  }

  /**
   * Adds every configured module at address 240 or above to the list and returns their addresses,
   * which the caller uses as the set of taken slots.
   */
  protected ArrayList<Integer> addExistingDerivedChannels()
  {
    ArrayList<Integer> derivedChannelAddress = new ArrayList<Integer>();

    for (AbstractFEModule module : instrument.getDescription().getConfiguredModules())
    {
      if (module.getAddress() < 240)
      {
        continue;
      }

      derivedChannelAddress.add(module.getAddress());
      frontEndCardsList.add(module);
    }

    return derivedChannelAddress;
  }

  /**
   * Builds a module from a discover reply. When a configured module has the same address, it takes
   * that module's channel, status bits and correction channel address; only the first match is
   * used.
   */
  protected void addModule(final Map<String, String> map)
  {
    Module module = new Module(map, instrument.getFirmwareVersion(), instrument.getFirmwareType());
    for (AbstractFEModule element : instrument.getDescription().getConfiguredModules())
    {
      if (element.getAddress() == module.getAddress())
      {
        module.setChannel(element.getChannel());
        module.getChannel().setStatusBits(element.getChannel().getStatusBits());
        module.getChannel().setCorrectionChannelAddress(element.getChannel().getCorrectionChannelAddress());

        break;
      }
    }

    frontEndCardsList.add(module);
  }

  protected Map<String, String> discover() throws InstrCommException
  {
    return readMapFromLogger("channel", "discover", currentAddress, generalReceiveExpression);
  }

  /**
   * Returns null when shutting down or when the exchange fails. Verbose output is turned off for
   * the discover call, and the finally block sets it to the inverse of developer mode whatever it
   * was before.
   */
  protected Map<String, String> discoverModule()
  {
    try
    {
      if (shutdown)
      {
        return null;
      }

      commandhandler.setVerbose(false);
      return discover();
    }
    catch (InstrCommException e)
    {
      LOG.error(e.getMessage());
    }
    finally
    {
      commandhandler.setVerbose(!RuntimeOptions.isDeveloper());
    }

    return null;
  }

  public List<AbstractFEModule> getBaseModuleList()
  {
    // filter out the non-distinct modules and derived channels

    return frontEndCardsList.stream()
        .filter(StreamUtils.distinctByKey(AbstractFEModule::getBaseAddress))
        .filter(m -> !m.isDerived())
        .sorted(Comparator.comparing(AbstractFEModule::getBaseAddress))
        .collect(Collectors.toList());
  }

  public int getCurrentInterrogationAddress()
  {
    return currentAddress;
  }

  public ArrayList<AbstractFEModule> getFEModuleList()
  {
    return frontEndCardsList;
  }

  /**
   * Same filtering as `getBaseModuleList`, but keyed and sorted on the physical base address.
   */
  public List<AbstractFEModule> getPhysicalModuleList()
  {
    return frontEndCardsList.stream()
        .filter(StreamUtils.distinctByKey(AbstractFEModule::getPhysicalBaseAddress))
        .filter(m -> !m.isDerived())
        .sorted(Comparator.comparing(AbstractFEModule::getPhysicalBaseAddress))
        .collect(Collectors.toList());
  }

  protected abstract ModuleAddress[] getSearchAddresses();

  protected boolean hasDerivedChannel(final SupportingModuleList channel)
  {
    // Looks only at the stored configuration, so derived modules added during this run do not
    // count.
    for (AbstractFEModule module : instrument.getDescription().getConfiguredModules())
    {
      if (module.getAddress() >= 240 && module.getChannel().getChannel().equals(channel.getSupportingChannel()))
      {
        return true;
      }
    }

    return false;
  }

  public void updateModuleFirmwareVersion(final int address, final FirmwareVersion version)
  {
    // can be overridden as required
  }

  protected abstract boolean isChannelValidForModule(SupportingModuleList channel);

  public boolean isInterrogatingFEModules()
  {
    // True for as long as this thread is running.
    return this.isAlive();
  }

  protected void readFromLogger() throws InstrCommException
  {
    Map<String, String> map = discoverModule();

    // A null map (shutdown or error) or an empty map (nothing at the address) adds no module.
    if ((map != null) && !map.isEmpty())
    {
      addModule(map);
    }
  }

  protected Map<String, String> readMapFromLogger(final String command, final String key, final int keyValue,
      final String receiveExpression) throws InstrCommException
  {
    // Holding the handler's lock keeps this request and its response from interleaving with other
    // code that synchronizes on the same handler.
    synchronized (this.commandhandler)
    {
      String response = commandhandler.readValueFromLogger(command, key, keyValue, receiveExpression);
      Map<String, String> map = commandhandler.parseKeyValuesFromResponse(command, response);

      if (!map.isEmpty())
      {
        LOG.info("   Found: " + response);
      }

      return map;
    }
  }

  @Override
  public void run()
  {
    try
    {
      // Without a state machine the thread ends at once: no search, no finished event.
      if (fsm == null)
      {
        return;
      }

      while (fsm.isAlive() && fsm.isLoggingEnabled())
      {
        Thread.sleep(1000);
      }

      // If the state machine stopped while this thread was waiting, nothing is searched.
      if (fsm.isAlive())
      {
        search();
        addDerivedChannels();
      }
    }
    catch (InterruptedException ie)
    {
      Thread.currentThread().interrupt();
    }
    catch (Exception e)
    {
      UserNotification.error("Module interrogation failure",
          "There was an issue interrogating the modules: " + e.getMessage());
    }

    LOG.info("Finished FE interrogation");
  }

  protected void search()
  {
    for (ModuleAddress address : getSearchAddresses())
    {
      // An early return here also skips `sendInterrogationComplete`, so no finished event is
      // posted.
      if (shutdown)
      {
        return;
      }

      currentAddress = address.getStartAddress();
      LOG.info("Looking for module on address " + currentAddress);

      try
      {
        readFromLogger();
      }
      catch (InstrCommException e)
      {
        LOG.error(e.getMessage());
      }
    }

    sendInterrogationComplete();
  }

  protected void sendInterrogationComplete()
  {
    // The event is posted before `run` adds derived channels, so listeners see the list without
    // them.
    EventManager.async(new LoggerInterrogationFinishedEvent(instrument));
    updateInstrumentConfigurations();
  }

  public void shutdown()
  {
    shutdown = true;
    interrupt();
  }

  protected void updateInstrumentConfigurations()
  {
    // Maps address to configuration for discovered modules that carry one; configured modules at
    // those addresses then receive that table.
    Map<Integer, Configuration> map = getFEModuleList().stream()
        .filter(m -> Objects.nonNull(m.getConfiguration()))
        .collect(Collectors.toMap(AbstractFEModule::getAddress, AbstractFEModule::getConfiguration));

    for (AbstractFEModule module : instrument.getDescription().getConfiguredModules())
    {
      if (map.containsKey(module.getAddress()))
      {
        module.setFEConfigurationTable(map.get(module.getAddress()));
      }
    }
  }

}

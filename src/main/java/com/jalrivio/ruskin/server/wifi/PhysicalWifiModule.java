/*
 * Drives a serial-attached Wi-Fi module through a text command handler. The constructor registers
 * with the transport and starts a keep-alive thread. initialise then reads the module's version,
 * network, comm, broadcast and option settings into a WifiModule and announces it to
 * WIFIProxyManager listeners. If the transport baud is not 115200, initialise instead switches the
 * module's UART rate, reboots it and shuts this server down. Configuration writes and firmware
 * updates run on their own threads and report progress through flags that callers poll. shutdown
 * stops the keep-alive, tells the transport the instrument is gone and reports removal to the same
 * listeners.
 */
package com.jalrivio.ruskin.server.wifi;

import com.jalrivio.ruskin.data.wifi.WifiModule;
import com.jalrivio.ruskin.proxy.WIFIProxyManager;
import com.jalrivio.ruskin.server.common.ServerProtocolModel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.events.wifi.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.wifi.ServerEvent;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class PhysicalWifiModule extends ServerProtocolModel {
	private static final Logger LOG = Logger
            .getLogger(PhysicalWifiModule.class);
	protected ITransport transport;
	private final WifiModuleCommandHandler commandHandler;
	/**
	 * Each read method sends its command up to this many times and rethrows the failure that uses
	 * up the last attempt.
	 */
	private final int maxAttempts = 3;
	private final PhysicalWifiModule server;

    private WifiModule module;

    /**
     * Volatile because the ping thread reads it while updateFirmware and the firmware thread write
     * it.
     */
    volatile boolean isUpdatingFw = false;
    boolean wasUpdateSuccessfull = false;
    boolean isUpdatingConfiguration = false;

    private FirmwareUpdateThread firmwareUpdateThread;
    private ConfigurationUpdateThread configurationUpdateThread;

    private final Thread pingThread;
	private final Ping ping = new Ping();

	@Override
	public String getInstrumentName() {
        return "Wifi";
    }

    public WifiModule getModule(){
        return module;
    }
	
	/**
	 * The ping thread starts here, so keep-alive checks begin before initialise runs; the
	 * transport must already supply its port IO for the command handler.
	 */
	public PhysicalWifiModule(final ITransport _transport) {
		transport = _transport;
		transport.setAttachedServer(this);
        commandHandler = new WifiModuleCommandHandler(transport.getPortIO());
		server = this;
		pingThread = new Thread(ping);
		pingThread.start();
	}

    @Override
    public void initialise() {
        try {

            // The cast requires the transport to be an RS232Transport. On a mismatched baud the
            // early return skips every read and the listener announcement, and the server shuts
            // down after the module reboots.
            if (((RS232Transport) transport).getBaud() != 115200) {
                commandHandler.set("set uart baud 115200");
                commandHandler.set("save");
                commandHandler.reboot();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {}
                shutdown();
                return;
            }

            // A null reply to leave is tolerated; any other InstrCommException goes to the outer
            // handler.
            try {
                commandHandler.leave();
            } catch (final InstrCommNullReturnException e) {
            }

            readVersionDetails();
            // readVersionDetails creates module. When that module reports it needs a firmware
            // update, the remaining reads are skipped and it is announced with only its name,
            // version and MAC address.
            if (!module.getRequiresFWUpdate()) {
                readWLanDetails();
                readIPDetails();
                readCommDetails();
                readBroadcastDetails();
                readSystemDetails();
                readOptDetails();
            }
        } catch (InstrCommException e) {
            // A read that still fails after its retries ends initialise here, so the module is
            // never announced.
            LOG.fatal(e.getMessage());
            return;
        }

        for (IServerBroadcastEventListener listener : ServerEvent
                .getListenerManager().getListeners()) {
            if (listener instanceof WIFIProxyManager) {
                listener.instrumentAdded(server, new HashMap<String, Object>());
            }
        }
    }

	@Override
	public void instrumentLost()
	{
        shutdown();
	}

    public boolean isUpdatingConfiguration() {
        return isUpdatingConfiguration;
    }

    public boolean isUpdatingFirmware() {
        return isUpdatingFw;
    }

	private void readBroadcastDetails() throws InstrCommException {
        boolean success = false;
        int attempts = 0;
        while ((!success) && (attempts < maxAttempts)) {
            try {
                final HashMap<String, String> broadcast = commandHandler.getResults("get broadcast");
                if (broadcast.containsKey("BCAST")){
                    String ipPort = broadcast.get("BCAST");
                    String[] parts = ipPort.split(":");
                    module.setBroadcastAddress(parts[0]);
                    module.setBroadcastPort(parts[1]);
                }
                if (broadcast.containsKey("Interval"))
                    module.setBroadcastInterval(broadcast.get("Interval"));
                success = true;
            } catch (InstrCommException e) {
                success = false;
                LOG.error(e.getMessage());
                attempts++;
                if (attempts >= maxAttempts) {
                    throw e;
                }
            }
        }
    }

    private void readCommDetails() throws InstrCommException {
        boolean success = false;
        int attempts = 0;
        while ((!success) && (attempts < maxAttempts)) {
            try {
                final HashMap<String, String> comm = commandHandler.getResults("get comm");
                if (comm.containsKey("OPEN"))
                    module.setOpen(comm.get("OPEN"));
                if (comm.containsKey("CLOSE"))
                    module.setClose(comm.get("CLOSE"));
                if (comm.containsKey("REMOTE"))
                    module.setRemote(comm.get("REMOTE"));
                if (comm.containsKey("IdleTimer"))
                    module.setIdle(comm.get("IdleTimer"));
                success = true;
            } catch (InstrCommException e) {
                success = false;
                LOG.error(e.getMessage());
                attempts++;
                if (attempts >= maxAttempts) {
                    throw e;
                }
            }
        }
    }

    private void readIPDetails() throws InstrCommException {
        boolean success = false;
        int attempts = 0;
        while ((!success) && (attempts < maxAttempts)) {
            try {
                final HashMap<String, String> ip = commandHandler.getResults("get ip");
                if (ip.containsKey("DHCP"))
                    module.setDhcp(ip.get("DHCP"));
                if (ip.containsKey("IP")) {
                    module.setIPAddress(ip.get("IP"));
                    String ipPort = ip.get("IP");
                    String[] parts = ipPort.split(":");
                    module.setIPAddress(parts[0]);
                }
                if (ip.containsKey("GW"))
                    module.setGateway(ip.get("GW"));
                if (ip.containsKey("NM"))
                    module.setMask(ip.get("NM"));
                success = true;
            } catch (InstrCommException e) {
                success = false;
                LOG.error(e.getMessage());
                attempts++;
                if (attempts >= maxAttempts) {
                    throw e;
                }
            }
        }
    }

    private void readOptDetails() throws InstrCommException {
        boolean success = false;
        int attempts = 0;
        while ((!success) && (attempts < maxAttempts)) {
            try {
                final HashMap<String, String> system = commandHandler.getResults("get opt");
                if (system.containsKey("DeviceId")) {
                    module.setDeviceID(system.get("DeviceId"));
                }
                success = true;
            } catch (InstrCommException e) {
                success = false;
                LOG.error(e.getMessage());
                attempts++;
                if (attempts >= maxAttempts) {
                    throw e;
                }
            }
        }
    }

    private void readSystemDetails() throws InstrCommException {
        boolean success = false;
        int attempts = 0;
        while ((!success) && (attempts < maxAttempts)) {
            try {
                // The sys results are not stored; this step only needs the command to complete
                // without an exception.
                commandHandler.getResults("get sys");
                success = true;
            } catch (InstrCommException e) {
                success = false;
                LOG.error(e.getMessage());
                attempts++;
                if (attempts >= maxAttempts) {
                    throw e;
                }
            }
        }
    }

    /**
     * The module name is the text before "Ver", and the version is the second space-separated
     * token between "Ver" and the first comma. A reply of "NAME Ver 4.00.1, ..." gives "NAME " and
     * 4.00.1. Any other version passes true as the third WifiModule argument, and initialise later
     * checks getRequiresFWUpdate to decide whether to read the rest. The local variable module
     * shadows the field, hence this.module.
     */
    private void readVersionDetails() throws InstrCommException {
        boolean success = false;
        int attempts = 0;
        while ((!success) && (attempts < maxAttempts)) {
            try {
                final String ver = commandHandler.get("ver");
                String module = ver.substring(0, ver.indexOf("Ver"));
                String version = ver.substring(ver.indexOf("Ver"), ver.indexOf(","));
                version = version.split(" ")[1];
                if (!version.equals("4.00.1")) {
                    this.module = new WifiModule(module + " " + transport.getName(), version, true);
                } else {
                    this.module = new WifiModule(module + " " + transport.getName(), version, false);
                }

                final HashMap<String, String> mac = commandHandler.getResults("get mac");
                if (mac.containsKey("Mac Addr"))
                    this.module.setMacAddress(mac.get("Mac Addr"));

                success = true;
            } catch (InstrCommException e) {
                success = false;
                LOG.error(e.getMessage());
                attempts++;
                if (attempts >= maxAttempts) {
                    throw e;
                }
            }
        }
    }

    private void readWLanDetails() throws InstrCommException {
        boolean success = false;
        int attempts = 0;
        while ((!success) && (attempts < maxAttempts)) {
            try {
                final HashMap<String, String> wlan = commandHandler.getResults("get wlan");
                if (wlan.containsKey("SSID"))
                    module.setSsid(wlan.get("SSID"));
                if (wlan.containsKey("Join"))
                    module.setJoin(wlan.get("Join"));
                if (wlan.containsKey("Chan"))
                    module.setChannel(wlan.get("Chan"));
                if (wlan.containsKey("Passphrase"))
                    module.setPassPhrase(wlan.get("Passphrase"));
                if (wlan.containsKey("Auth"))
                    module.setAuthentication(wlan.get("Auth"));
                success = true;
            } catch (InstrCommException e) {
                success = false;
                LOG.error(e.getMessage());
                attempts++;
                if (attempts >= maxAttempts) {
                    throw e;
                }
            }
        }
    }

    /**
     * Waits two seconds for the restart, then discards any bytes received in the meantime and
     * returns the module to command mode for further commands.
     */
    private void reboot() throws InstrCommException {
        commandHandler.reboot();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
        commandHandler.purgeRx();
        commandHandler.commandMode();
    }

    /**
     * Returns at once. The parameter is passed to the thread and is not stored in the module
     * field, and isUpdatingConfiguration stays true until the thread finishes.
     */
    public void setupModule(WifiModule module) {
        isUpdatingConfiguration = true;
        configurationUpdateThread = new ConfigurationUpdateThread(module);
        configurationUpdateThread.start();
    }

	@Override
	public void shutdown() {
        // shutdown can run on the ping thread itself after a failed poke; setting the stop flag
        // there still makes Ping's loop exit once shutdown returns.
        if (pingThread != null && pingThread.isAlive()) {
            pingThread.interrupt();
            ping.stop();
        }

        LOG.info("SHUTDOWN CALLED");
        transport.instrumentDisconnected();

		// Mirrors the instrumentAdded loop in initialise: only WIFIProxyManager listeners are
		// told, and they are given the fixed name "Wifi".
		for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
            if (listener instanceof WIFIProxyManager) {
                listener.instrumentRemoved(getInstrumentName());
            }
        }
	}

    /**
     * Clears the success flag before the thread starts, so a caller that waits for
     * isUpdatingFirmware to turn false and then checks wasUpdateSuccessfull does not read a result
     * left from an earlier run.
     */
    public void updateFirmware() {
        isUpdatingFw = true;
        wasUpdateSuccessfull = false;
        firmwareUpdateThread = new FirmwareUpdateThread();
        firmwareUpdateThread.start();
    }

    public boolean wasUpdateSuccessfull() {
        return wasUpdateSuccessfull;
    }

    private class ConfigurationUpdateThread extends Thread
    {
        WifiModule module;

        public ConfigurationUpdateThread(WifiModule module){
            this.module = module;
        }

        /**
         * Sends every field of the supplied WifiModule as a set command, in wlan, ip, comm, opt,
         * broadcast order, then saves and reboots. The first command that throws aborts all later
         * ones, including save and reboot.
         */
        public void run() {
            try {
                commandHandler.set("set wlan join " + module.getJoin());
                commandHandler.set("set wlan channel " + module.getChannel());
                commandHandler.set("set wlan ssid " + module.getSsid());
                commandHandler.set("set wlan pass " + module.getPassPhrase());
                commandHandler.set("set wlan auth " + module.getAuthentication());

                commandHandler.set("set ip dhcp " + module.getDhcp());
                commandHandler.set("set ip address " + module.getIPAddress());
                commandHandler.set("set ip net " + module.getMask());
                commandHandler.set("set ip gateway " + module.getGateway());

                commandHandler.set("set comm open " + module.getOpen());
                commandHandler.set("set comm close " + module.getClose());
                commandHandler.set("set comm remote " + module.getRemote());
                commandHandler.set("set comm idle " + module.getIdle());
                commandHandler.set("set opt deviceid " + module.getDeviceID());
                commandHandler.set("set broadcast address " + module.getBroadcastAddress());
                commandHandler.set("set broadcast port " + module.getBroadcastPort());
                commandHandler.set("set broadcast interval " + module.getBroadcastInterval());
                commandHandler.set("set sys printlvl 0");

                commandHandler.set("save");
                commandHandler.reboot();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {}
            } catch (InstrCommException e) {
                LOG.error(e.getMessage());
            }
            // Cleared after failure as well as success, so a false value does not mean the
            // settings were applied.
            isUpdatingConfiguration = false;
        }

    }
    
    private class FirmwareUpdateThread extends Thread 
    {
    	/**
    	 * Moves the module onto a fixed update network with DHCP, saves and reboots. Only if it
    	 * then joins does the thread set the FTP and DNS values, delete the config, fetch the
    	 * image, reboot and factory-reset. The success flag is set only when fwUpdate returns true
    	 * and every later command completes.
    	 */
    	public void run() {
    		try {
    			try {
                    commandHandler.leave();
                } catch (InstrCommNullReturnException e) {}
                commandHandler.set("set broadcast interval 0");
                commandHandler.set("set wlan ssid FWNET2");
                commandHandler.set("set wlan join 1");
                commandHandler.set("set ip dhcp 1");
                commandHandler.set("set opt replace *");
                commandHandler.set("set wlan passphrase <WLAN_PASSPHRASE>");
                commandHandler.set("save");
                reboot();
                if (commandHandler.join()) {
                    commandHandler.purgeRx();
                    commandHandler.commandMode();
                    commandHandler.set("set ftp address 0");
                    commandHandler.set("set dns name RN.MICROCHIP.COM");
                    commandHandler.set("save");
                    commandHandler.set("del config");
                    if (commandHandler.fwUpdate("wifly7-400.img")) {
                        reboot();
                        commandHandler.set("factory R");
                        commandHandler.reboot();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {}
                        wasUpdateSuccessfull = true;
                    }
                }
			} catch (InstrCommException e) {
                LOG.error(e.getMessage());
            }
			// After a successful update the server shuts itself down through instrumentLost. After
			// a failure it stays up, and the ping checks resume now that isUpdatingFw is false.
			isUpdatingFw = false;
            if (wasUpdateSuccessfull) {
                instrumentLost();
            }
    	}
    }

    private class Ping implements Runnable {
		/**
		 * Written from another thread; volatile so that the loop sees the change.
		 */
		private volatile boolean stop = false;

		/**
		 * Loops continuously while no firmware update is running. Once more than 5000 ms have
		 * passed since the transport last heard from the module, it pokes the module, and a failed
		 * poke shuts the server down. The stop flag is checked again first, so a stop that arrives
		 * during the wait skips the poke.
		 */
		@Override
		public void run() {
			do {
				if (!isUpdatingFw) {
                    if (System.currentTimeMillis() - transport.getLastHeardFrom() > 5000) {
                        if (stop)
                            break;
                        if (!stop) {
                            if (!(commandHandler.poke())) {
                                shutdown();
                            }
                        }
                    }
                }
			} while (!stop);
			LOG.info("Terminating poker");
		}
		
		/**
		 * Only ends the loop at its next check; it does not interrupt a poke already in progress.
		 */
		public void stop() {
			stop = true;
		}
    }
}

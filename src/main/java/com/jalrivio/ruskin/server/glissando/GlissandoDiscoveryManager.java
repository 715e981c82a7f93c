package com.jalrivio.ruskin.server.glissando;

import com.jalrivio.ruskin.common.device.NetworkConnectionDeviceType;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.winch.WinchAddedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.data.winch.Winch;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Finds the Glissando the user last connected to (the address kept in the preferences) and adds
 * it to the known winches once it answers, so it comes back without the connection dialog.
 * Getting the singleton starts discovery; {@link #dispose()} stops it.
 */
public final class GlissandoDiscoveryManager {

    private static final Logger LOG = Logger.getLogger(GlissandoDiscoveryManager.class);

    private static final long PROBE_PERIOD_MS = 5000L;
    private static final int CONNECT_TIMEOUT_MS = 1000;

    private static GlissandoDiscoveryManager singleton;

    /**
     * Addresses ("host:port") of the winches added while discovery runs, here or through the
     * connection dialog. A Glissando the user removes stays in the set, so it is not added back.
     */
    private final Set<String> known = ConcurrentHashMap.newKeySet();
    private final EventManager eventManager = new EventManager(this);
    private final Thread discoveryThread;
    /**
     * Volatile because stop() runs on another thread than the discovery loop.
     */
    private volatile boolean running = true;

    private GlissandoDiscoveryManager() {
        discoveryThread = new Thread(this::discover, "Glissando Discovery");
        // Daemon, so a discovery that is never stopped does not keep the JVM alive.
        discoveryThread.setDaemon(true);
        discoveryThread.start();
    }

    /**
     * Returns the running manager, starting discovery on the first call.
     */
    public static synchronized GlissandoDiscoveryManager getSingleton() {
        if (singleton == null) {
            singleton = new GlissandoDiscoveryManager();
        }
        return singleton;
    }

    /**
     * Stops discovery; a later {@link #getSingleton()} starts it again.
     */
    public static synchronized void dispose() {
        if (singleton != null) {
            singleton.stop();
            // Cleared because a stopped manager cannot restart; the next getSingleton builds a new
            // one.
            singleton = null;
        }
    }

    private void stop() {
        running = false;
        eventManager.dispose();
        // Interrupting wakes the thread from its sleep, so it ends at once instead of after up to
        // 5 seconds.
        discoveryThread.interrupt();
    }

    private static String addressOf(String host, int port) {
        return host + ":" + port;
    }

    @Subscribe
    public void handleWinchAdded(WinchAddedEvent event) {
        Winch winch = event.getWinch();
        if (winch != null && winch.getIpAddress() != null) {
            known.add(addressOf(winch.getIpAddress(), winch.getPort()));
        }
    }

    private void discover() {
        // Probes before the first sleep, so the first check happens as soon as discovery starts.
        while (running) {
            probeLastGlissando();
            try {
                Thread.sleep(PROBE_PERIOD_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Only runs when the last network device connected was a Glissando, so the stored address is
     * that Glissando's.
     */
    private void probeLastGlissando() {
        if (!NetworkConnectionDeviceType.GLISSANDO.toString().equals(RBRPreferences.getNetworkDeviceType())) {
            return;
        }
        String address = RBRPreferences.getLastInstrumentIPAddress(NetworkConnectionDeviceType.GLISSANDO.toString());
        if (address == null) {
            return;
        }
        // The last colon separates the port, so "[::1]:8080" splits correctly; split <= 0 rejects
        // an address with no colon or an empty host.
        int split = address.lastIndexOf(':');
        if (split <= 0) {
            return;
        }
        String host = address.substring(0, split);
        int port;
        try {
            port = Integer.parseInt(address.substring(split + 1));
        } catch (NumberFormatException e) {
            LOG.warn("Ignoring malformed Glissando address " + address);
            return;
        }
        // The key is rebuilt with addressOf, in the same form that handleWinchAdded stores, so a
        // Glissando added through the dialog is not added twice.
        if (known.contains(addressOf(host, port))) {
            return;
        }
        // running is checked again after the connect, which can take up to a second, so nothing is
        // posted after stop().
        if (isReachable(host, port) && running) {
            LOG.info("Discovered Glissando at " + address);
            known.add(addressOf(host, port));
            eventManager.post(new WinchAddedEvent(new GlissandoV2(host, port)));
        }
    }

    private static boolean isReachable(String host, int port) {
        // IPv6 literals are stored in brackets, e.g. [::1]:8080
        String literal = (host.startsWith("[") && host.endsWith("]")) ? host.substring(1, host.length() - 1) : host;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(literal, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}

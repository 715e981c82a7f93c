/*
 * Runs an embedded Jetty HTTP server that serves a generated map page under /map and accepts
 * profile selections posted to /profile. startServer puts the two context handlers into one
 * collection, attaches it to the server and then starts the server, so the handler is in place
 * before any request arrives. Callers must check for null, because startServer returns null when
 * any of these steps fails.
 */
package com.jalrivio.ruskin.ui.charting.map.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

public class JettyServer {
    private static final Logger LOG = Logger.getLogger(JettyServer.class);
    private static final int DEFAULT_PORT = 8585;

    private Server server;
    private int port = DEFAULT_PORT;

    public JettyServer() {
        this(DEFAULT_PORT);
    }

    public JettyServer(int port) {
        this.port = port;
        // Binding to the loopback address means only connections from this machine reach the
        // server.
        this.server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public void setHandler(ContextHandlerCollection contexts) {
        server.setHandler(contexts);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
        // join blocks until the server's threads have ended, so stop returns only after shutdown
        // has finished.
        server.join();
    }

    public boolean isStarted() {
        return server.isStarted();
    }

    public boolean isStopped() {
        return server.isStopped();
    }

    public int getServerPort() {
        // Reads the port from the running server's URI, while getServerURI builds its address from
        // the configured port field.
        return server.getURI().getPort();
    }

    public URI getServerURI() throws URISyntaxException {
        return new URI(String.format("http://localhost:%d/map/", port));
    }

    public static JettyServer startServer() {
        try {
            ContextHandler mapContext = new ContextHandler(new MapContextHandler(), "/map");
            ContextHandler profileContext = new ContextHandler(new ProfileSelectContextHandler(), "/profile");

            ContextHandlerCollection contexts = new ContextHandlerCollection();
            contexts.addHandler(mapContext);
            contexts.addHandler(profileContext);

            JettyServer jettyServer = new JettyServer();
            jettyServer.setHandler(contexts);
            jettyServer.start();

            return jettyServer;
        } catch (Exception e) {
            // Any failure, such as the default port already being bound, is logged and ends in the
            // null return below.
            LOG.error(e.getMessage(), e);
        }

        return null;
    }
}

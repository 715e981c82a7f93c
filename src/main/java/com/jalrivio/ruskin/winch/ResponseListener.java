/*
 * Receives datagrams from the winch on the socket it is given, parses each into a response and
 * passes every one to the handler, logging only those that differ from the previous response. A
 * receive timeout is reported to the handler as a disconnection and the loop keeps listening. Once
 * the socket is closed, the loop exits, closes the socket and shuts the handler down.
 */
package com.jalrivio.ruskin.winch;

import com.jalrivio.ruskin.data.winch.ResponseHandler;
import com.jalrivio.ruskin.winch.response.BaseWinchResponse;
import com.jalrivio.ruskin.winch.response.WinchResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.apache.log4j.Logger;

public class ResponseListener implements Runnable {

    private static final Logger LOG = Logger.getLogger(ResponseListener.class);

    private final DatagramSocket socket;

    private WinchResponse lastResponse;

    private boolean running = true;

    private ResponseHandler responseHandler;

    public ResponseListener(ResponseHandler responseHandler, DatagramSocket socket) {
        this.socket = socket;
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        // One 26-byte buffer is reused for every packet; longer datagrams are truncated to it.
        byte[] buf = new byte[26];

        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            try {
                socket.receive(packet);

                WinchResponse response = BaseWinchResponse.fromDatagram(packet.getData());
                // Objects.equals tolerates the null lastResponse before the first packet, so the
                // first response is always logged.
                if (!Objects.equals(response, lastResponse)) {
                    log(response);
                    lastResponse = response;
                }
                responseHandler.handle(response);
            } catch (IOException e) {
                // Closing the socket elsewhere, as UdpConnection.close does, unblocks receive with
                // an exception; this check turns that into a shutdown.
                if (socket.isClosed()) {
                    LOG.info(String.format("%s socket closed. Shutting down", this.getClass().getName()));
                    running = false;
                } else {
                    if (e instanceof SocketTimeoutException) {
                        LOG.error("Connection to Winch has timed out.");
                        responseHandler.handleDisconnection();
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }
        socket.close();
        responseHandler.shutdown();
    }

    private void log(WinchResponse response) {
        // The millisecond clock modulo 1,000,000 gives a short rolling stamp, e.g. 1234567890123
        // becomes 890123.
        LOG.debug(String.format("[%d] Receiving winch response: %s", System.currentTimeMillis() % 1000000L, response));
    }

    public void stop() {
        running = false;
    }
}

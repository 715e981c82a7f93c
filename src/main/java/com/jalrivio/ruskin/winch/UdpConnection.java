/*
 * Carries winch commands over UDP in one of two roles. The address-and-port constructor opens a
 * socket on a free local port with a 5-second receive timeout and starts a ResponseListener thread
 * on that same socket, so replies to sendCommand reach the listener. The simulator constructor
 * binds the given port; run() then receives commands, hands each to the simulator and sends its
 * response back to the sender. close() stops the listener and closes the socket, which unblocks
 * any waiting receive so both loops end.
 */
package com.jalrivio.ruskin.winch;

import com.jalrivio.ruskin.data.winch.ResponseHandler;
import com.jalrivio.ruskin.winch.response.BaseWinchResponse;
import com.jalrivio.ruskin.winch.sim.WinchSimulator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class UdpConnection implements Runnable {

    private static final Logger LOG = Logger.getLogger(UdpConnection.class);
    private final DatagramSocket socket;
    private volatile boolean running;
    private final WinchSimulator simulator;
    private InetAddress winchAddress;
    private int winchPort;
    private boolean trace = true;
    private ResponseListener responseListener;

    public UdpConnection(InetAddress commandAddress, int commandPort, ResponseHandler responseHandler) {
        winchAddress = commandAddress;
        winchPort = commandPort;
        simulator = null;
        try {
            socket = new DatagramSocket();
            // With this timeout, five seconds without a winch reply make ResponseListener report a
            // disconnection.
            socket.setSoTimeout(5000);
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
        responseListener = new ResponseListener(responseHandler, socket);
        Thread t = new Thread(responseListener, "Winch Response Listener");
        t.start();
    }

    public UdpConnection(WinchSimulator winchSimulator, int port) {
        this.simulator = winchSimulator;
        try {
            // No timeout is set here, so the simulator's receive blocks until a packet arrives or
            // the socket is closed.
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void run() {
        running = true;

        // Only the simulator role has a loop; in the client role run() just sets the flag and
        // returns.
        if (simulator != null) {
            runSimulatorMode();
        }
    }

    public void close() {
        running = false;
        if(responseListener != null) {
            responseListener.stop();
        }
        socket.close();
    }

    private ControlCommand getCommand(byte[] bytes) {
        return new ControlCommand(bytes);
    }

    private void log(ControlCommand command) {
        if (!command.isPing()) {
            StringBuilder sb = new StringBuilder();

            for (byte b : command.getBytes()) {
                // Each byte becomes two upper-case hex digits and a space, e.g. 10 becomes "0A ".
                sb.append(String.format("%02X ", b));
            }

            LOG.debug(sb);
        }
    }

    private void respond(DatagramPacket packet,BaseWinchResponse response) {
        DatagramPacket responsePacket = new DatagramPacket(
                                            response.getData(),
                                            response.getData().length,
                                            packet.getAddress(),
                                            packet.getPort());
        try {
            socket.send(responsePacket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void runSimulatorMode() {
        byte[] buf = new byte[26];

        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            try {
                socket.receive(packet);

                ControlCommand command = getCommand(packet.getData());

                log(command);


                BaseWinchResponse response = simulator.acceptCommand(command);
                respond(packet, response);

            } catch (IOException e) {
                // close() closes the socket to stop this loop; the closed socket makes receive
                // fail and this branch ends it.
                if (socket.isClosed()) {
                    LOG.info("UdpConnection socket closed. Shutting down");
                    running = false;
                } else {
                    e.printStackTrace();
                }
            }
        }
        socket.close();
    }


    public void sendCommand(ControlCommand command) {
        DatagramPacket commandPacket = new DatagramPacket(
                                                    command.getBytes(),
                                                    command.getBytes().length,
                                                    winchAddress,
                                                    winchPort);
        try {
            if (trace && !command.isPing()) {
                LOG.debug("Sending winch commmand: " + command);
            }

            socket.send(commandPacket);

        } catch (IOException e) {
            LOG.error(String.format("failed to send winch command [%s] - reason: %s", command, e.getMessage()));
        }
    }

    public String getIpAddress() {
        return winchAddress.toString();
    }

    public int getPort() {
        return winchPort;
    }

}

package com.jalrivio.ruskin.ui.views.simulators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * The simulators answer each command of a connection, and the logger simulator the next client too: it reads one
 * character a command and gives no reply to a bare carriage return.
 */
class SimulatorCommandLoopTest {

    /**
     * Sends the line ended by a carriage return and reads one reply line. A new reader each call
     * works only because every command is answered before the next is sent.
     */
    private static String ask(Socket socket, String line) throws Exception {
        new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8).print(line + "\r");
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    @Test
    void loggerAnswersEachCommandCharacterAndTheNextClient() throws Exception {
        // Makes this thread the SWT display thread before the simulator is built.
        Display.getDefault();
        LoggerTCPIPSimulator simulator = new LoggerTCPIPSimulator();
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        simulator.loggerListenerSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        simulator.new ServerSetup().start();
        // Two clients in turn: the server must accept a new connection after the first one closes.
        for (int client = 0; client < 2; client++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), simulator.loggerListenerSocket.getLocalPort())) {
                socket.setSoTimeout(5000);
                // The program's detection sends "\rA\r" and its ping a bare "A": only the "A" is answered.
                assertEquals("RBR TWR-2050 1.11 123456", ask(socket, "\rA"));
                assertEquals(" ? Unknown command ", ask(socket, "B"));
                // A single byte with no carriage return still gets an answer, because commands are
                // read one character at a time.
                socket.getOutputStream().write('A');
                assertEquals("RBR TWR-2050 1.11 123456", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
        }
        // The try block closed only the client sockets; the listener is closed here.
        simulator.loggerListenerSocket.close();
    }

    @Test
    void tcalAnswersTheBathAndThermometerCommandsOfOneConnection() throws Exception {
        TCalSimulator simulator = new TCalSimulator();
        // The simulator's display field is set by reflection.
        Field display = TCalSimulator.class.getDeclaredField("display");
        display.setAccessible(true);
        display.set(simulator, Display.getDefault());
        // Both clients connect before either accept. The listener queues them in connect order, so
        // the first accepted is the bath socket.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
                Socket bath = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
                Socket sprt = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
            new Thread(simulator.new doBathSimulation(listener.accept())).start();
            new Thread(simulator.new doSprtSimulation(listener.accept())).start();
            assertEquals("t: 25.0 C", ask(bath, "T"));
            // No reply is read for these assignments. The next line read must be the answer to the
            // SET query, so assignments must answer nothing.
            new PrintStream(bath.getOutputStream(), true).print("SET = 12.5\rF1 = 1\r");
            assertEquals("set: 12.5 C", ask(bath, "SET"));
            assertEquals("f1: 1", ask(bath, "F1"));
            assertEquals("2: 25.0C", ask(sprt, "TC(2)"));
            // The lower-case query is accepted and answers channel 1.
            assertEquals("1: 25.0C", ask(sprt, "tem"));
        }
    }
}

package com.jalrivio.ruskin.ui.views.simulators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TCalSimulator {

    private static final Logger LOG = Logger.getLogger(TCalSimulator.class);
    private static final double defaultSetPoint = 5.0;
    private static final double defaultBathTemp = 25.0;
    private static final double defaultSPRTTemp = 25.0;
    private Display display;
    private Shell shell;

    class doBathSimulation implements Runnable {
        private final Socket server;
        private String input;
        Integer nullCount = 0;
        String output;
        doBathSimulation(Socket server){
            this.server = server;
        }

        @Override
        public void run() {
            input="";
            // The loop also ends when the display is disposed, so closing the window ends sessions
            // that are still reading.
            // The reader and writer live as long as the connection, so every line is answered.
            try (BufferedReader bathIn = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
                 PrintStream out = new PrintStream(server.getOutputStream(), true, StandardCharsets.ISO_8859_1.name())){
                while(!display.isDisposed() && nullCount < 10) {    // end this thread after 10 empty reads

                    input = bathIn.readLine();
                    if (input != null) {
                        String[] command = input.split("=");
                        String name = command[0].trim().toLowerCase(Locale.ROOT);
                        if (command.length == 2) {
                            // A write as the program's bath handlers send it, "SET = 12.5" or
                            // "F1 = 1"; switches and other values are kept and read back.
                            if (name.equals("set") || name.equals("s")) {
                                currentSetPoint = Double.parseDouble(command[1].trim());
                            } else {
                                values.put(name, command[1].trim());
                            }
                        } else {
                            // A query, "T", "SET", "F1" ...; the reply echoes it in lower case.
                            output = name + ": " + (name.equals("t") ? currentBathTemp + " C"
                                    : name.equals("set") || name.equals("s") ? currentSetPoint + " C" : values.getOrDefault(name, "0"));
                            out.print(output + "\r\n");
                        }
                    } else nullCount++;
                }
            } catch (IOException ioe) {
                LOG.error(ioe.getMessage());
            }
            // Clearing the flag lets ServerSetup accept the next bath client.
            bathServerStarted = false;
            try {
                server.close();
            } catch (IOException e) {
                LOG.error(e.getMessage());
            }
        }
    }

    class doSprtSimulation implements Runnable {
        private final Socket server;
        private String input;
        Integer nullCount = 0;
        String output;
        doSprtSimulation(Socket server){
            this.server = server;
        }

        @Override
        public void run() {
            input="";
            // The reader and writer live as long as the connection, so every line is answered.
            try (BufferedReader sprtIn = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
                 PrintStream out = new PrintStream(server.getOutputStream(), true, StandardCharsets.ISO_8859_1.name())){
                while(!display.isDisposed() && nullCount < 10) {    // end this thread after 10 empty reads

                    input = sprtIn.readLine();
                    if (input != null) {
                        // "tem" (channel 1) or, as the TCal server asks a thermometer, "TC(2)"
                        if (input.equals("tem") || input.matches("TC\\(\\d\\)")) {
                            output = (input.equals("tem") ? "1" : input.substring(3, 4)) + ": " + currentSPRTTemp.toString() + "C";
                            out.print(output + "\r\n");
                        }
                    } else nullCount++;
                }
            } catch (IOException ioe) {
                LOG.error("IOException on sprt socket listen: " + ioe.getMessage());
            }
            // Clearing the flag lets ServerSetup accept the next SPRT client.
            sprtServerStarted = false;
            try {
                server.close();
            } catch (IOException e) {
                LOG.error(e.getMessage());
            }
        }
    }

    class ServerSetup extends Thread {
        @Override
        public void run() {
            try {
                // The port fields are SWT widgets, so they can only be read on the UI thread. The
                // listeners are created asynchronously, so the loop below may run several times
                // with null listeners before they exist.
                display.asyncExec(() -> {
                    try {
                        // A listener is reopened when the port text changes or after Stop has
                        // closed it. The old socket is not closed when the port changes.
                        if (bathListener == null || bathListener.isClosed() || !lastBathPort.equals(Integer.parseInt(bathPort.getText())))
                        {
                            bathListener = new ServerSocket(Integer.parseInt(bathPort.getText()));
                            lastBathPort = Integer.parseInt(bathPort.getText());
                        }
                        if (sprtListener == null || sprtListener.isClosed() || !lastSprtPort.equals(Integer.parseInt(sprtPort.getText())))
                        {
                            sprtListener = new ServerSocket(Integer.parseInt(sprtPort.getText()));
                            lastSprtPort = Integer.parseInt(sprtPort.getText());
                        }
                    } catch (NumberFormatException e) {
                        LOG.error(e.getMessage());
                    } catch (IOException e) {
                        LOG.error(e.getMessage());
                    }
                });

                Socket bathserver = null;
                Socket sprtserver = null;
                // Polls once a second so that a new client is accepted after the previous session
                // for that port has ended and cleared its started flag.
                while (true) {

                    if (!bathServerStarted && bathListener != null) {
                        // accept blocks until a client connects. While it waits, the SPRT listener
                        // is not served; Stop closes the listeners, which ends the wait.
                        bathserver = bathListener.accept();
                        doBathSimulation conn_bath = new doBathSimulation(bathserver);
                        bath = new Thread(conn_bath);
                        bathServerStarted = true;
                        bath.start();
                    }
                    if (!sprtServerStarted && sprtListener != null) {
                        sprtserver = sprtListener.accept();
                        doSprtSimulation conn_sprt = new doSprtSimulation(sprtserver);
                        sprt = new Thread(conn_sprt);
                        sprtServerStarted = true;
                        sprt.start();
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Only the most recently accepted sockets are closed here. The listeners
                        // are closed by Stop and reopened by a later Start.
                        if (bathserver != null)     bathserver.close();
                        if (sprtserver != null)    sprtserver.close();
                        break;
                    }
                }
            } catch (IOException ioe) {
                LOG.error("IOException on serverSetup socket listen: " + ioe.getMessage());
            }
        }
    }

    class Simulator extends Thread {

        @Override
        public void run() {
            while(true) {
                // Snaps to the set point when within 0.1 degrees. Without this, the 0.06 step
                // would overshoot and oscillate around the target. For example, starting at 25.0
                // toward 5.0 gives 20/0.06, about 334 one-second steps.
                if (Math.abs(currentBathTemp - currentSetPoint) < 0.1)  {
                    currentBathTemp = currentSetPoint;
                    // The SPRT reading is tied to the bath. Both move by the same step and both
                    // snap to the set point, so they differ only if they started apart; here both
                    // defaults are 25.0.
                    currentSPRTTemp = currentSetPoint;
                } else if (currentBathTemp > currentSetPoint) {
                    currentBathTemp -= 0.06;
                    currentSPRTTemp -= 0.06;
                } else if (currentBathTemp < currentSetPoint) {
                    currentBathTemp += 0.06;
                    currentSPRTTemp += 0.06;
                }

                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOG.error(e.getMessage());
                    break;
                }
            }
        } // public void run()
    } // Simulator Thread

    class SubmitListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // The button caption doubles as the run state. An existing serverSetup is reused, but
            // it is set to null on Stop, so every Start creates a new thread.
            if (connect.getText().equals("Start")) {
                if (serverSetup == null) {
                    serverSetup = new ServerSetup();
                    serverSetup.start();
                }
                connect.setText("Stop");
            }
            else {
                // Interrupt is seen during the sleep in ServerSetup; closing the listeners ends
                // a thread blocked in accept.
                serverSetup.interrupt();
                try {
                    if (bathListener != null) bathListener.close();
                    if (sprtListener != null) sprtListener.close();
                } catch (IOException ex) {
                    LOG.error(ex.getMessage());
                }
                serverSetup = null;
                connect.setText("Start");
            }
        }
    }

    public static void main(String[] args) {
        TCalSimulator simulator = new TCalSimulator();
        simulator.start();
    }

    private SubmitListener submitListener = new SubmitListener();
    private Text sprtPort;
    private Text bathPort;
    private Label status;
    private volatile boolean bathServerStarted = false;
    private volatile boolean sprtServerStarted = false;
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private Double currentSetPoint = defaultSetPoint;
    private Double currentBathTemp = defaultBathTemp;
    private Double currentSPRTTemp = defaultSPRTTemp;
    private ServerSetup serverSetup = null;
    private ServerSocket bathListener;
    private ServerSocket sprtListener;
    private Thread sprt;
    private Thread bath;
    private Simulator simulator = null;
    private Button connect;
    private Integer lastBathPort = null;
    private Integer lastSprtPort = null;

    public void start() {
        display = new Display();
        shell = new Shell(display);

        // initialise the shell
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        shell.setLayout(gridLayout);
        shell.setText("TCal Simulator");
        shell.setLocation(200, 200);

        // prepare the main composite
        Composite mainComposite = new Composite(shell, SWT.NONE);
        GridLayout gridLayoutMain = new GridLayout();
        gridLayoutMain.numColumns = 2;
        gridLayoutMain.makeColumnsEqualWidth = false;
        GridData mainGridData = new GridData();
        mainComposite.setLayout(gridLayoutMain);
        mainComposite.setLayoutData(mainGridData);

        //
        // Port Entries
        //

        // Bath port
        Label bathLabel = new Label(mainComposite, SWT.NONE);
        bathLabel.setText("Bath Port: ");
        bathPort = new Text(mainComposite, SWT.CENTER);
        bathPort.setText("8000");

        // SPRT port
        Label sprtLabel = new Label(mainComposite, SWT.NONE);
        sprtLabel.setText("SPRT Port: ");
        sprtPort = new Text(mainComposite, SWT.CENTER);
        sprtPort.setText("8001");

        //
        // Button: Click to Start/Stop
        //
        connect = new Button(shell, SWT.PUSH);
        GridData buttonGridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        buttonGridData.minimumWidth = 100;
        connect.setLayoutData(buttonGridData);
        connect.setText("Start");
        connect.addSelectionListener(submitListener);
        //
        // Status label
        //
        status = new Label(shell, SWT.NONE);
        GridData statusGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        statusGridData.minimumWidth = 200;
        status.setText("");
        status.setLayoutData(statusGridData);

        //
        // Open the shell
        //

        shell.pack();
        shell.open();

        // Start the simulation
        simulator = new Simulator();
        // The simulator thread starts at launch, so temperatures drift toward the set point even
        // before Start is pressed. It is interrupted when the window closes.
        simulator.start();

        // run the main display loop
        // this blocks until the shell is disposed
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        simulator.interrupt();
        display.dispose();
    }
}

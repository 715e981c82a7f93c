package com.jalrivio.ruskin.ui.views.simulators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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

/**
 * Stand-alone SWT window that listens on a TCP port and answers each received command character
 * with a canned logger reply.
 */
public class LoggerTCPIPSimulator {

	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(LoggerTCPIPSimulator.class);
	Text tcpipPort;
	Button connect;
	Text status;

	/**
	 * @param command the command line received from the client
	 * @return the simulated logger response to the command
	 */
	public String getLoggerResponse(String command) {
		String output;
		// A logger gives no reply to the carriage return that wakes it up (an empty command).
		if (command.isEmpty()) {
			output = "";
		} else if (command.charAt(0) == 'A') {
			output = "RBR TWR-2050 1.11 123456\r\n";
		} else {
			output = " ? Unknown command \r\n";
		}
		return  output;
	}

	class ConnectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (connect.getText().equals("Start")) {
				if (serverSetup == null) {
					serverSetup = new ServerSetup();
					serverSetup.start();
				}
				status.setText(status.getText() + "Simulator started on port " + tcpipPort.getText() + "\r\n");
				connect.setText("Stop");
			} else {
				// serverSetup is null-checked only on Start. On Stop the button text is "Stop",
				// which is set only after a Start, so serverSetup is non-null here. Closing the
				// listening socket ends a pending accept; the next Start opens a new one.
				serverSetup.interrupt();
				serverSetup = null;
				try {
					if (loggerListenerSocket != null) {
						loggerListenerSocket.close();
					}
				} catch (IOException ex) {
					LOG.error(ex.getMessage());
				}
				loggerListenerSocket = null;
				status.setText(status.getText() + "Simulator stopped\r\n");
				connect.setText("Start");
			}
		}
	}

	/**
	 * Serves one client connection. The loop ends after 10 null reads, or when the display is
	 * disposed.
	 */
	class Logger implements Runnable {
		private final Socket server;
		private String input;
		private int nullCount = 0;
		private String output;

		Logger(Socket server) {
			this.server = server;
		}

		@Override
		public void run() {

			// The reader and writer live as long as the connection, so every command is answered.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
					PrintStream out = new PrintStream(server.getOutputStream(), true, StandardCharsets.UTF_8)) {
				while (!Display.getDefault().isDisposed() && nullCount < 10) {

					// The logger takes one character a command, as the program sends them (a bare "A"
					// to ping); the carriage returns around a command are empty commands.
					int c = in.read();
					input = c < 0 ? null : String.valueOf((char) c).trim();
					if (input != null) {
						output = getLoggerResponse(input);
						out.print(output);

						// SWT widgets may only be touched on the UI thread, so the status update
						// is posted there, with this line's command and reply.
						final String rx = input, tx = output;
						Display.getDefault().asyncExec(() -> {
							// Update a text box that shows logged commands and responses
							status.setText(status.getText() + "RX: " + rx + "\r\n");
							status.setText(status.getText() + "TX: " + tx + "\r\n");
						});
					}  else {
						nullCount++;
					}
				}
			} catch (IOException ioe) {
				LOG.error(ioe.getMessage());
			}

			// Clean up; clearing serverStarted lets ServerSetup accept the next client.
			serverStarted = false;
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
				// Reading tcpipPort needs the UI thread. Because the call is async, the first loop
				// passes may still see a null socket and just sleep.
				Display.getDefault().asyncExec(() -> {
					try {
						// The listening socket is reused across Start/Stop cycles unless the port
						// text changes. Port "8000" becomes 8000.
						if (loggerListenerSocket == null || !lastConnectedPort.equals(Integer.parseInt(tcpipPort.getText()))) {
							loggerListenerSocket = new ServerSocket(Integer.parseInt(tcpipPort.getText()));
							lastConnectedPort = Integer.parseInt(tcpipPort.getText());
						}
					} catch (NumberFormatException e1) {
						LOG.error(e1.getMessage());
					} catch (IOException e2) {
						LOG.error(e2.getMessage());
					}
				});

				Socket loggerServer = null;
				while (true) {
					if (serverStarted == false && loggerListenerSocket != null) {
						// accept() blocks and cannot be interrupted; Stop closes the listening
						// socket, which ends it with an IOException.
						loggerServer = loggerListenerSocket.accept();
						Logger data = new Logger(loggerServer);
						logger = new Thread(data);
						serverStarted = true;
						logger.start();
					}

					try {
						// Polling once a second; an interrupt during the sleep is the shutdown
						// path.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Handle close on shutdown
						LOG.warn("Interrupted serverSetup Thread ");
						if (loggerServer != null) {
							loggerServer.close();
						}
						return;
					}
				}
			} catch (IOException ioe) {
				LOG.error("IOException on serverSetup socket listen: " + ioe.getMessage());
			}
		}
	}

	public static void main(String[] args) {
		LoggerTCPIPSimulator simulator = new LoggerTCPIPSimulator();
		simulator.start();
	}

	ConnectionListener connectionListener = new ConnectionListener();
	ServerSetup serverSetup = null;
	Thread logger;
	ServerSocket loggerListenerSocket;
	Integer lastConnectedPort = null;
	volatile boolean serverStarted = false;

	public void start() {
		Display display = new Display();
		Shell shell = new Shell(display);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1; // Only use one column for the wrapper
        shell.setLayout(gridLayout);

        // Set window name and position
		shell.setText("Logger Simulator");
		shell.setLocation(200, 200);
		shell.setSize(400, 600);

		// Create a wrapping composite to enforce the layout of the smaller composites within the window (i.e. turn off padding)
		Composite mainComposite = new Composite(shell, SWT.BORDER);
		GridLayout gridLayoutMain = new GridLayout();
		gridLayoutMain.numColumns = 1;
		gridLayoutMain.makeColumnsEqualWidth = false;
		GridData mainGridData = new GridData(SWT.FILL,SWT.FILL,true,true); // Fill all space in the parent
		mainComposite.setLayout(gridLayoutMain);
		mainComposite.setLayoutData(mainGridData);

		// Create UI for the setup (port)
		Composite setupComposite = new Composite(mainComposite, SWT.None);
		GridLayout setupGL = new GridLayout();
		setupGL.numColumns = 3;
		setupGL.makeColumnsEqualWidth = false;
		GridData setupCompGD = new GridData(SWT.FILL,SWT.FILL,true,false); // Fill only the size needed by the three widgets
		setupComposite.setLayout(setupGL);
		setupComposite.setLayoutData(setupCompGD);

		Label tcpipPortLabel = new Label(setupComposite, SWT.NONE);
		tcpipPortLabel.setText("Port: ");

		tcpipPort = new Text(setupComposite, SWT.BORDER | SWT.CENTER);
		tcpipPort.setText("8000");

		connect = new Button(setupComposite, SWT.PUSH);
		GridData buttonGridData = new GridData(SWT.CENTER,SWT.CENTER,false,false);
		buttonGridData.minimumWidth = 100;
		connect.setLayoutData(buttonGridData);
		connect.setText("Start");
		connect.addSelectionListener(connectionListener);

		// Create UI for the status updates
		Composite statusComposite = new Composite(mainComposite, SWT.NONE);
		GridLayout gridLayoutstatus = new GridLayout();
		gridLayoutstatus.numColumns = 1;
		GridData statusCompGridData = new GridData(SWT.FILL,SWT.FILL,true,true); // Fill all space in the parent
		statusComposite.setLayout(gridLayoutstatus);
		statusComposite.setLayoutData(statusCompGridData);

		status = new Text(statusComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData statusGridData = new GridData(SWT.FILL,SWT.FILL,true,true);
		statusGridData.minimumWidth = 400;
		statusGridData.heightHint = 500;
		statusGridData.minimumHeight = 500;
		status.setLayoutData(statusGridData);
		status.setText("");

		// Go!
		shell.pack();
		shell.open();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose();
	}
}

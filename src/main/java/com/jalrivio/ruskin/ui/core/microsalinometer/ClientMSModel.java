/*
 * Configures the attached logger for continuous one-second streaming and holds the latest measured
 * values that callers set on it. It turns those values into formatted sample lines, sends them
 * once a second to a data-stream port, and appends them to an optional text file. All pump work
 * runs on a single control thread, and each start request replaces that thread. Requests come from
 * UI calls or from a line-based command server on a TCP port, whose listener thread parses FILL,
 * FLUSH, CYCLE, STOP, MODE, REPLY and HELP. The pump flags, pumpStateString and filePath are
 * shared by these threads and the UI; only fileStoreStarted and sampleStoreThread are volatile.
 * Every store method does nothing until startSampleStore sets a file path.
 */
package com.jalrivio.ruskin.ui.core.microsalinometer;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.L1Proxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ClientMSModel implements IPropertyChangeListener, InstrumentWarningListener {
	
	/**
	 * While storing is on, appends one sample line per pass, but only while this instance is still
	 * the current sampleStoreThread. When startSampleStore starts a replacement, the older
	 * instance leaves its loop at its next check.
	 */
	class AutomaticSampleStoreThread extends Thread {
		@Override
		public void run() {
			
			while(fileStoreStarted && ClientMSModel.this.sampleStoreThread == this) {
				
				// Skips storing while a restart is in progress, so no lines are written during the
				// RestartMS310Thread countdown. storeSampleNow itself also returns early once the
				// file path has been cleared.
				if(RBRPreferences.isMS310AutoSampleStoreEnabled() && !ClientMSModel.this.isRestarting) {
					storeSampleNow();
					LOG.info("Auto Sample should be stored now:");
				}
				try {
					// Polls every second while auto store is off or a restart is in progress, so a
					// change is picked up quickly. Otherwise it waits the configured number of
					// seconds, e.g. 30 gives 30,000 ms. The 1000L keeps the product in long
					// arithmetic.
					int interval = (ClientMSModel.this.isRestarting || !RBRPreferences.isMS310AutoSampleStoreEnabled()) ? 1 : RBRPreferences.getMS310SampleStoreInterval();
					Thread.sleep(interval * 1000L);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
					// Restores the interrupt flag and leaves the loop at once. startSampleStore
					// relies on this interrupt to retire an older thread.
					Thread.currentThread().interrupt();
					break;
				}
			}
			Logger.getLogger(AutomaticSampleStoreThread.class).info("Stoping auto sample save thread");
		}
	}
	
	/**
	 * Serves one client at a time on the pump command server socket. It reads text lines and
	 * dispatches them to the process methods, which act on the enclosing model and reply through
	 * out. socket, in and out are replaced on each accepted connection.
	 */
	class MS310PumpControlSocketListenerThread extends Thread {

		private BufferedReader in;
		private PrintStream out;
		private Socket socket;
		private final ClientMSModel model;
		
		MS310PumpControlSocketListenerThread(ClientMSModel clm) {
			this.model = clm;
		}
		
		/**
		 * Shuts down both directions before closing, so a readLine blocked in run returns and the
		 * inner loop ends. Errors are only logged.
		 */
		public void close() {
			try {
				if (this.socket != null && !this.socket.isClosed()) {
				        this.socket.shutdownInput();
			    	    	this.socket.shutdownOutput();
			    		this.socket.close();
			    }
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}
		
		/**
		 * Sends status text only while a client is connected and the REPLY preference for this
		 * serial is on. Replies that the process methods print directly ignore that preference.
		 */
		public void notifyCommandLineUser(String notification) {
			if (this.socket != null && !this.socket.isClosed() && this.out != null) {
			    if (RBRPreferences.isMS310PumpSoftwareControlConfirmationRequestedEnabled(ClientMSModel.this.clmModel.getSerialID())) {
			        this.out.println(notification);
			    }
			}
		}
		
		/**
		 * With no argument, lists every command: the upper-cased name is padded with spaces to 8
		 * characters, so 'FILL' gets four spaces, then the help line follows. With an argument,
		 * prints that command's full usage, matched regardless of case. An unknown name falls back
		 * to a list that uses three spaces instead of padding.
		 */
		private void processHelpCommand(String[] input) {
			if (input.length == 1) {
				for (Command command : Command.values()) {
					StringBuilder sb = new StringBuilder(command.toString().toUpperCase(Locale.ENGLISH));
					while(sb.length() < 8) {
						sb.append(" ");
					}
					sb.append(command.help());
					this.out.println(sb.toString());
				}
			} else {
				for (Command command : Command.values()) {
					if(command.toString().toLowerCase(Locale.ROOT).equals(input[1].toLowerCase(Locale.ROOT))) {
						this.out.println(command.commandDefinition());
						return;
					}
				}
				
				for (Command command : Command.values()) {
					this.out.println(command.toString().toUpperCase(Locale.ENGLISH) + "   " + command.help());
				}
			}
		}
		
		/**
		 * Stops the pump only while software control mode is on for this serial; stopPump(false)
		 * then sends 'Pump stopped' if replies are on. Instrument errors are logged and not
		 * reported to the client.
		 */
		private void processStopCommand() {
			try {
				if(RBRPreferences.isMS310PumpSoftwareControlEnabled(ClientMSModel.this.clmModel.getSerialID())) {
					this.model.stopPump(false);
				} else {
					this.out.println(ClientMSModel.MSG_SOFTWARE_MODE_DISABLED);
				}
			}catch(RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
		}
		
		/**
		 * First checks that no pump work is running, then that software mode is on. The token
		 * count then picks the action: 'FILL' fills the sample cell until STOP, 'FILL -s' fills
		 * the standard cell, 'FILL 30' runs a timed 30 s fill of the sample cell, and 'FILL 30 -s'
		 * a timed fill of the standard cell. Tokens after the third are ignored.
		 */
		private void processFillCommand(String[] input) {
			if(this.model.isPumpRunning()){
				this.out.println(ClientMSModel.MSG_PUMP_RUNNING);
				return;
			}

			if(!RBRPreferences.isMS310PumpSoftwareControlEnabled(ClientMSModel.this.clmModel.getSerialID())) {
				this.out.println(ClientMSModel.MSG_SOFTWARE_MODE_DISABLED);
				return;
			}

	
			try {
				if(input.length == 1) {
					ClientMSModel.this.startFillingChamber(false);
					return;
				} else if (input.length == 2) {
					if(input[1].toLowerCase(Locale.ROOT).equals("-s")) {
						ClientMSModel.this.startFillingChamber(true);
						return;
					} else if(Integer.parseInt(input[1]) > 0) {
						ClientMSModel.this.startPump(false, true, Integer.parseInt(input[1]));
						return;
					} else {
						this.out.println(ClientMSModel.MSG_TIME_LESS_THAN_ZERO);
						return;
					}
				} else {
					// With three or more tokens the time must come first and '-s' second. 'FILL -s
					// 30' fails to parse '-s' and reports parameter 2 invalid.
					if(Integer.parseInt(input[1]) > 0) {
						if(input[2].toLowerCase(Locale.ROOT).equals("-s")) {
							ClientMSModel.this.startPump(true, true, Integer.parseInt(input[1]));
						} else {
							this.out.println("Parameter 3 not valid\r\n" + Command.FILL.commandDefinition());
						}
					} else {
						this.out.println(ClientMSModel.MSG_TIME_LESS_THAN_ZERO);
						return;
					}
				} 
			}catch(NumberFormatException e) {
				this.out.println("Parameter 2 is invalid\r\n" + Command.FILL.commandDefinition());
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
			
		}
		
		/**
		 * Follows processFillCommand with fill set to false. Before checking the pump or the mode,
		 * it rejects more than three tokens by printing the FLUSH usage.
		 */
		private void processFlushCommand(String[] input) {
			if(input.length > 3) {
				this.out.println(Command.FLUSH.commandDefinition());
				return;
			}
			
			if(this.model.isPumpRunning()){
				this.out.println(ClientMSModel.MSG_PUMP_RUNNING);
				return;
			}

			if(!RBRPreferences.isMS310PumpSoftwareControlEnabled(ClientMSModel.this.clmModel.getSerialID())) {
				this.out.println(ClientMSModel.MSG_SOFTWARE_MODE_DISABLED);
				return;
			}

			try {
				if(input.length == 1) {
					ClientMSModel.this.startFlushingChamber(false);
					return;
				} else if (input.length == 2) {
					if(input[1].toLowerCase(Locale.ROOT).equals("-s")) {
						ClientMSModel.this.startFlushingChamber(true);
						return;
					} else if(Integer.parseInt(input[1]) > 0) {
						ClientMSModel.this.startPump(false, false, Integer.parseInt(input[1]));
						return;
					} else {
						this.out.println(ClientMSModel.MSG_TIME_LESS_THAN_ZERO);
						return;
					}
				} else {
					if(Integer.parseInt(input[1]) > 0) {
						if(input[2].toLowerCase(Locale.ROOT).equals("-s")) {
							ClientMSModel.this.startPump(true, false, Integer.parseInt(input[1]));
						} else {
							this.out.println("Parameter 3 not valid\r\n" + Command.FLUSH.commandDefinition());
						}
						
					} else {
						this.out.println(ClientMSModel.MSG_TIME_LESS_THAN_ZERO);
						return;
					}
				}
			}catch(NumberFormatException e) {
				this.out.println("Parameter 2 is invalid\r\n" + Command.FLUSH.commandDefinition());
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
		}
		
		/**
		 * With no argument, prints the current REPLY setting for this serial. 'on' stores the
		 * preference before notifying, so the 'ON' confirmation is actually sent; 'off' stores it
		 * silently. Anything else prints the usage.
		 */
		private void processReplyCommand(String[] input) {
			
			boolean confirmation = RBRPreferences.isMS310PumpSoftwareControlConfirmationRequestedEnabled(ClientMSModel.this.clmModel.getSerialID());
			if (input.length == 1) {
				if(confirmation) {
					this.out.println("ON");
				} else {
					this.out.println("OFF");
				}
			} else if(input.length == 2) {
				if(input[1].toLowerCase(Locale.ROOT).equals("on")) {
					RBRPreferences.setMS310PumpSoftwareControlConfirmationRequestedEnabled(ClientMSModel.this.clmModel.getSerialID(), true);
					notifyCommandLineUser("ON");
				} else if (input[1].toLowerCase(Locale.ROOT).equals("off")) {
					RBRPreferences.setMS310PumpSoftwareControlConfirmationRequestedEnabled(ClientMSModel.this.clmModel.getSerialID(), false);
				} else {
					this.out.println(Command.REPLY.commandDefinition());
				}
			} else {
				this.out.println(Command.REPLY.commandDefinition());
			}
		}
		
		/**
		 * A bare MODE prints ON or OFF from the stored preference. Setting it writes the
		 * preference first and then switches the hardware, whose notice reaches the client only if
		 * replies are on. A hardware exception is logged after the preference has already changed.
		 */
		private void processModeCommand(String[] input) {
			
			if(input.length == 1) {
				if(RBRPreferences.isMS310PumpSoftwareControlEnabled(ClientMSModel.this.clmModel.getSerialID())) {
					this.out.println("ON");
				} else {
					this.out.println("OFF");
				}
			} else if(input.length == 2) {
				try {
					if(input[1].toLowerCase(Locale.ROOT).equals("on")) {
						RBRPreferences.setMS310PumpSoftwareControlEnabled(ClientMSModel.this.clmModel.getSerialID(), true);
						ClientMSModel.this.enableSoftwarePumpControl(true);
					} else if (input[1].toLowerCase(Locale.ROOT).equals("off")) {
						RBRPreferences.setMS310PumpSoftwareControlEnabled(ClientMSModel.this.clmModel.getSerialID(), false);
						ClientMSModel.this.enableSoftwarePumpControl(false);
					} else {
						this.out.println(Command.MODE.commandDefinition());
					}
				
				} catch (RBRInstrumentException e) {
					LOG.error(e.getMessage());
				}
			} else {
				this.out.println(Command.MODE.commandDefinition());
			}
		}
		
		/**
		 * Accepts 3 to 6 tokens: CYCLE <cycles> <flushTime> [fillTime] [-iHHMMSS] [-s]. The fill
		 * time defaults to the flush time, and startPumpCycle takes the fill time before the flush
		 * time. E.g. 'CYCLE 3 20 40 -i001000 -s' gives 3 cycles, 20 s flush, 40 s fill, a 600,000
		 * ms interval and the standard cell.
		 */
		private void processCycleCommand(String[] input) {
			boolean standardCell = false;
			if(input.length < 3 || input.length > 6) {
				this.out.println(Command.CYCLE.commandDefinition());
				return;
			}
			
			if(this.model.isPumpRunning()){
				this.out.println(ClientMSModel.MSG_PUMP_RUNNING);
				return;
			}

			if(!RBRPreferences.isMS310PumpSoftwareControlEnabled(ClientMSModel.this.clmModel.getSerialID())) {
				this.out.println(ClientMSModel.MSG_SOFTWARE_MODE_DISABLED);
				return;
			}

			
			// "-s" is only accepted as the last parameter
			for(int i = 3; i < input.length; i++) {
				// The scan starts at the fourth token. A '-s' placed in the count or time slot is
				// therefore not taken as the flag and later fails number parsing.
				if(input[i].toLowerCase(Locale.ROOT).equals("-s")) {
					if(i == input.length - 1) {
						standardCell = true;
						break;
					} else {
						this.out.println("Parameters are out of order\r\n" + Command.CYCLE.commandDefinition());
						return;
					}
				}
			}
			
			try {
				if(Integer.parseInt(input[1]) <= 0) {
					this.out.println("Number of cycles must be greater than zero. Not starting pump");
					return;
				}
			} catch(NumberFormatException e) {
				this.out.println("Parameter 2 is invalid\r\n" + Command.CYCLE.commandDefinition());
				return;
			}
			
			try {
				if(Integer.parseInt(input[2]) <= 0) {
					this.out.println("Time must be greater than zero. Not starting pump");
					return;
				}
			} catch(NumberFormatException e) {
				this.out.println("Parameter 3 is invalid\r\n" + Command.CYCLE.commandDefinition());
				return;
			}

			// With exactly three tokens, fill and flush both use input[2] and there is no
			// interval, so the cycles run once.
			if(input.length < 4) {
				this.model.startPumpCycle(standardCell, Integer.parseInt(input[2]), Integer.parseInt(input[2]), Integer.parseInt(input[1]), false, 0L);
				return;
			}
			
			try {
				try {
					
					// Four or more tokens with '-s' in the fill slot: fill equals flush and there
					// is no interval; standardCell was already set by the scan.
					if(input[3].toLowerCase(Locale.ROOT).equals("-s")) {
						this.model.startPumpCycle(standardCell, Integer.parseInt(input[2]), Integer.parseInt(input[2]), Integer.parseInt(input[1]), false, 0L);
					} else if(input[3].length() == 8 && input[3].substring(0, 2).toLowerCase(Locale.ROOT).equals("-i")){
						// Parses the six digits as one number only to reject an all-zero interval
						// such as -i000000.
						if(Integer.parseInt(input[3].substring(2)) > 0) {
							if(input.length == 5) {
								if(input[4].toLowerCase(Locale.ROOT).equals("-s")){
									long hours = Long.parseLong(input[3].substring(2, 4));
									long mins = Long.parseLong(input[3].substring(4, 6));
									long secs = Long.parseLong(input[3].substring(6, 8));
									// Converts hhmmss to milliseconds: -i013005 is 1 h 30 min 5 s
									// = 5405 s = 5,405,000 ms. Minute and second fields are taken
									// as given and summed, so -i009000 gives 90 minutes.
									Long interval = (((hours * 3600) + (mins * 60) + (secs))) * 1000;
									this.model.startPumpCycle(standardCell, Integer.parseInt(input[2]), Integer.parseInt(input[2]), Integer.parseInt(input[1]), true, interval);
								} else {
									this.out.println("Parameter 5 is invalid\r\n" + Command.CYCLE.commandDefinition());
									return;
								}
							} else {
								long hours = Long.parseLong(input[3].substring(2, 4));
								long mins = Long.parseLong(input[3].substring(4, 6));
								long secs = Long.parseLong(input[3].substring(6, 8));
								Long interval = (((hours * 3600) + (mins * 60) + (secs))) * 1000;
								this.model.startPumpCycle(standardCell, Integer.parseInt(input[2]), Integer.parseInt(input[2]), Integer.parseInt(input[1]), true, interval);
								return;
							}
						} else {
							this.out.println("Interval must be greater than zero. Not starting pump");
							return;
						}
						
					} else if(Integer.parseInt(input[3]) <= 0) {
							this.out.println("Fill time must be greater than zero. Not starting pump");
							return;
					} else if (input.length >= 5) {
						try {
							if(input[4].toLowerCase(Locale.ROOT).equals("-s")) {
								this.model.startPumpCycle(standardCell, Integer.parseInt(input[3]), Integer.parseInt(input[2]), Integer.parseInt(input[1]), false, 0L);
							} else if(input[4].length() == 8 && input[4].substring(0, 2).toLowerCase(Locale.ROOT).equals("-i")) {
								if(Integer.parseInt(input[4].substring(2)) > 0) {
									if(input.length == 6) {
										if(input[5].toLowerCase(Locale.ROOT).equals("-s")){
											long hours = Long.parseLong(input[4].substring(2, 4));
											long mins = Long.parseLong(input[4].substring(4, 6));
											long secs = Long.parseLong(input[4].substring(6, 8));
											Long interval = (((hours * 3600) + (mins * 60) + (secs))) * 1000;
											this.model.startPumpCycle(standardCell, Integer.parseInt(input[3]), Integer.parseInt(input[2]), Integer.parseInt(input[1]), true, interval);
										} else {
											this.out.println("Parameter 6 is invalid\r\n" + Command.CYCLE.commandDefinition());
											return;
										}
									} else {
										long hours = Long.parseLong(input[4].substring(2, 4));
										long mins = Long.parseLong(input[4].substring(4, 6));
										long secs = Long.parseLong(input[4].substring(6, 8));
										Long interval = (((hours * 3600) + (mins * 60) + (secs))) * 1000;
										this.model.startPumpCycle(standardCell, Integer.parseInt(input[3]), Integer.parseInt(input[2]), Integer.parseInt(input[1]), true, interval);
										return;
									}
								} else {
									this.out.println("Interval must be greater than zero. Not starting pump");
									return;
								}
							} else {
								this.out.println("Parameter 5 is invalid\r\n" + Command.CYCLE.commandDefinition());
								return;
							}
						} catch(NumberFormatException e) {
							this.out.println("Parameter 5 is invalid\r\n" + Command.CYCLE.commandDefinition());
							return;
						}
					} else {
						this.model.startPumpCycle(standardCell, Integer.parseInt(input[3]), Integer.parseInt(input[2]), Integer.parseInt(input[1]), false, 0L);
						return;
					}
					
				} catch(NumberFormatException e) {
					this.out.println("Parameter 4 is invalid\r\n" + Command.CYCLE.commandDefinition());
					return;
				}
			}catch(NumberFormatException e) {
				this.out.println("Parameter 3 is invalid\r\n" + Command.CYCLE.commandDefinition());
				return;
			}
			
		}
		
		/**
		 * Splits on single spaces, so repeated spaces produce empty tokens that later fail number
		 * parsing. A line of only spaces gives no tokens and is ignored; an empty line gives one
		 * empty token and is reported as unknown. The first token is matched by containment, not
		 * equality, in the order HELP, STOP, FILL, FLUSH, REPLY, MODE, CYCLE, so 'fills' or
		 * 'xstop' are accepted.
		 */
		private void parseInput(String input, PrintStream out) {
			String[] inputCommands = input.split(" ");
			if (inputCommands.length == 0) {
				return;
			}
			
			String command = inputCommands[0].toLowerCase(Locale.ROOT);
			if(command.contains(Command.HELP.toString().toLowerCase(Locale.ROOT))) {
				processHelpCommand(inputCommands);
			} else if(command.contains(Command.STOP.toString().toLowerCase(Locale.ROOT))){
				processStopCommand();
			} else if(command.contains(Command.FILL.toString().toLowerCase(Locale.ROOT))) {
				processFillCommand(inputCommands);
			} else if(command.contains(Command.FLUSH.toString().toLowerCase(Locale.ROOT))) {
				processFlushCommand(inputCommands);
			} else if(command.contains(Command.REPLY.toString().toLowerCase(Locale.ROOT))) {
				processReplyCommand(inputCommands);
			} else if(command.contains(Command.MODE.toString().toLowerCase(Locale.ROOT))) {
				processModeCommand(inputCommands);
			} else if(command.contains(Command.CYCLE.toString().toLowerCase(Locale.ROOT))) {
				processCycleCommand(inputCommands);
			} else {
				out.println("'" + inputCommands[0] + "' is an unknown command");
			}
		}
		
		/**
		 * Loops until closePumpSocketServer closes or clears the server socket. accept waits up to
		 * the 1000 ms timeout set in openPumpSocketServer. A timeout, like any accept error, is
		 * swallowed and leaves the previous closed socket in place, so the inner loop is skipped
		 * and the server check runs again.
		 */
		@Override
		public void run() {
			
			LOG.info("Waiting for connection on MicroSalinometer pump socket server");
			while(ClientMSModel.this.ms310PumpControlSocket != null && !ClientMSModel.this.ms310PumpControlSocket.isClosed()) {
				
				try {
					this.socket = ClientMSModel.this.ms310PumpControlSocket.accept();
					this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8));
					this.out = new PrintStream(this.socket.getOutputStream(), false, StandardCharsets.ISO_8859_1.name());
				} catch (IOException e1) {}
				
				// Reads one command line at a time until the client closes its end (readLine
				// returns null) or a read fails. Either way the connection is closed and the
				// thread goes back to accept. The 'Connection made' message is logged before every
				// read.
				while(this.socket != null && !socket.isClosed()) {
					LOG.info("Connection made on MicroSalinometer pump socket server");
					try {
						String input = this.in.readLine();
						if(input != null) {
							parseInput(input, this.out);
							continue;
						}
						this.socket.close();
						LOG.info("Connection closed");
						break;
					} catch (IOException e) {
						LOG.error(e.getMessage());
						try {
							this.socket.close();
						} catch (IOException e2) {
							LOG.error(e2.getMessage());
						}
						break;
					}
				}
			}
			
			LOG.fatal("Pump socket server has stopped");
		}
	}
	
	/**
	 * Runs one timed fill, one timed flush, or a flush/fill cycle schedule on its own thread. It
	 * counts down in one-second sleeps and publishes progress through pumpStateString. It is
	 * stopped by interrupt: the sleeps throw InterruptedException, and the finally block stops the
	 * pump and clears all pump flags.
	 */
	private class MS310PumpControlThread extends Thread { 

		/**
		 * Set false only when a schedule without an interval finishes its single pass; schedules
		 * with an interval repeat until interrupted.
		 */
		boolean isRunning = true;
		/**
		 * Set when the thread is interrupted, so the final stopPump sends no 'Pump stopped'
		 * notice. After an instrument error it stays false, so the client is still told.
		 */
		boolean quiet = false;
		int fillTime = 0;
		int flushTime = 0;
		int time = 0;
		int cycles = 0;
		boolean standardChamber = false;
		boolean fill = false;
		boolean cycle = false;
		/**
		 * 1-based index shown in the status text as 'Cycle n/total'.
		 */
		int currentCycle = 0;
		boolean isIntervalEnabled;
		int intervalInSeconds = 0;
		
		
		/**
		 * Single timed run: time is the fill or flush duration in seconds, depending on fill.
		 */
		public MS310PumpControlThread(boolean standardChamber, boolean fill, Integer time) {
			this.time = time;
			this.standardChamber = standardChamber;
			this.fill = fill;
			this.cycle = false;
			this.isIntervalEnabled = false;
		}
		
		/**
		 * intervalInMillis is cut to whole seconds, e.g. 600,000 ms becomes 600; the value is
		 * unused when isIntervalEnabled is false.
		 */
		public MS310PumpControlThread(boolean standardChamber, Integer fillTime, Integer flushTime, Integer cycles, boolean isIntervalEnabled, Long intervalInMillis) {
			this.fillTime = fillTime;
			this.flushTime = flushTime;
			this.cycles = cycles;
			this.standardChamber = standardChamber;
			this.cycle = true;
			this.isIntervalEnabled = isIntervalEnabled;
			this.intervalInSeconds = Long.valueOf(intervalInMillis / 1000).intValue();
		}

		/**
		 * Starts the hardware fill, then sets pumpStateString to text such as 'Cycle 2/3',
		 * 'Filling sample cell', '40s remaining' on separate lines; the cycle line appears only in
		 * cycle mode. The client gets the text with line breaks replaced by two spaces, and the
		 * log entry is written only when a listener exists. It then sleeps once per remaining
		 * second and rewrites the count; the caller stops the pump.
		 */
		private void fill(Integer fillTimeRemaining) throws RBRFatalException, RBRWarningException, RBRErrorException, InterruptedException {
			ClientMSModel.this.fillChamber(standardChamber);
			String chamber = "sample";
			if(standardChamber) {
				chamber = "standard";
			}
			String startofStateString = "";
			if(cycle) {
				startofStateString = "Cycle " + currentCycle + "/" + cycles + "\r\n";
			}
			startofStateString = startofStateString + "Filling " + chamber + " cell\r\n";
			ClientMSModel.this.pumpStateString = startofStateString + fillTimeRemaining + "s remaining";
			if(ClientMSModel.this.ms310PumpControlSocketListenerThread != null) {
				ClientMSModel.this.ms310PumpControlSocketListenerThread.notifyCommandLineUser(ClientMSModel.this.pumpStateString.replace("\r\n", "  "));
				ClientMSModel.LOG.info(ClientMSModel.this.pumpStateString.replace("\r\n", "  "));
			}
			
			while(fillTimeRemaining > 0) {
				Thread.sleep(1000);
				fillTimeRemaining = fillTimeRemaining - 1;
				ClientMSModel.this.pumpStateString = startofStateString + fillTimeRemaining + "s remaining";
			}
		}
		
		/**
		 * Same sequence as fill, but starts the hardware flush and says 'Flushing'. A time of zero
		 * starts the flush and returns at once.
		 */
		private void flush(Integer flushTimeRemaining) throws RBRFatalException, RBRWarningException, RBRErrorException, InterruptedException {
			flushChamber(standardChamber);
			String chamber = "sample";
			if(standardChamber) {
				chamber = "standard";
			}
			String startofStateString = "";
			if(cycle) {
				startofStateString = "Cycle " + currentCycle + "/" + cycles + "\r\n";
			}
			startofStateString = startofStateString + "Flushing " + chamber + " cell\r\n";
			ClientMSModel.this.pumpStateString = startofStateString + flushTimeRemaining + "s remaining";
			if(ClientMSModel.this.ms310PumpControlSocketListenerThread != null) {
				ClientMSModel.this.ms310PumpControlSocketListenerThread.notifyCommandLineUser(ClientMSModel.this.pumpStateString.replace("\r\n", "  "));
				ClientMSModel.LOG.info(ClientMSModel.this.pumpStateString.replace("\r\n", "  "));
			}
			while(flushTimeRemaining > 0) {
				Thread.sleep(1000);
				flushTimeRemaining = flushTimeRemaining - 1;
				ClientMSModel.this.pumpStateString = startofStateString + flushTimeRemaining + "s remaining";
			}
		}
		
		/**
		 * In cycle mode, each cycle flushes, stops the pump, pauses 200 ms, fills, stops and
		 * pauses again. Three cycles of 20 s flush and 40 s fill therefore take about 181.2 s per
		 * pass. With an interval, the thread counts it down and starts the next pass; without one,
		 * it ends after one pass.
		 */
		@Override
		public void run() {

			try {
				if(this.cycle) {
					if(isIntervalEnabled) {
						LOG.info("MicroSalinometer flush/fill schedule started");
					}
					cycleOuter:
					while(this.isRunning) {
						for(currentCycle = 1; currentCycle <= this.cycles; currentCycle++) {
							this.flush(this.flushTime);
							stopPumpTemporarily();
							Thread.sleep(200);
							this.fill(this.fillTime);
							stopPumpTemporarily();
							Thread.sleep(200);
						}
						// Notifies the client once when the interval starts, with the duration
						// formatted by TimeUtils. The countdown itself is shown only through
						// pumpStateString.
						Integer interval = this.intervalInSeconds;
						if(isIntervalEnabled) {
	
							if(ClientMSModel.this.ms310PumpControlSocketListenerThread != null) {
								ClientMSModel.this.ms310PumpControlSocketListenerThread.notifyCommandLineUser("Interval running: " + TimeUtils.formatDuration(interval * 1000L));
							}
							while(interval > 0) {
								Thread.sleep(1000);
								interval = interval - 1;
								ClientMSModel.this.pumpStateString = "Interval time remaining:\r\n" + TimeUtils.formatDuration(interval * 1000L);
							}
						} else {
							this.isRunning = false;
							break cycleOuter;
						}
					}
					
				} else {
					
					// Timed flags are set here, not in startPump, so they become true only once
					// this thread is running.
					if(this.fill) {
						ClientMSModel.this.isTimedFillRunning = true;
						this.fill(this.time);
					} else {
						ClientMSModel.this.isTimedFlushRunning = true;
						this.flush(this.time);
					}
				}
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			} catch (InterruptedException e) {
				LOG.error(e.getMessage());
				this.quiet = true;
			} finally {
		    		try {
					ClientMSModel.this.stopPump(this.quiet);
					ClientMSModel.this.isManualFillRunning = false;
					ClientMSModel.this.isManualFlushRunning = false;
					ClientMSModel.this.isCalibrationControllingPumps = false;
					ClientMSModel.this.isTimedFlushRunning = false;
					ClientMSModel.this.isTimedFillRunning = false;
					ClientMSModel.this.pumpStateString = "";
				} catch (RBRInstrumentException e) {
					LOG.error(e.getMessage());
				} 
		    }
		}

		private void flushChamber(boolean standardChamber) throws RBRFatalException, RBRWarningException, RBRErrorException {
			ClientMSModel.this.hwModel.flushChamber(standardChamber);
		}
		
		/**
		 * Stops the hardware only. Unlike ClientMSModel.stopPump, it leaves flags and client
		 * notices untouched, as the cycle needs between phases.
		 */
		private void stopPumpTemporarily() throws RBRFatalException, RBRWarningException, RBRErrorException {
			ClientMSModel.this.hwModel.stopPump();
		}
	}

	/**
	 * Once a second, formats the current sample and sends its fields, separated by spaces, to the
	 * logger's data-stream port. Nothing is sent while getSampleString returns an empty array.
	 * close only clears the flag, so the thread ends after its current sleep.
	 */
	class MS310TelnetSampleSendThread extends java.lang.Thread {

		boolean run = true;
		ClientLoggerModel instrument;

		public MS310TelnetSampleSendThread(ClientLoggerModel clm) {
			this.instrument = clm;
		}

		public void close() {
			this.run = false;
		}

		@Override
		public void run() {

			while (this.run) {

				String[] text = ClientMSModel.this.getSampleString();
				if (text.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (String element : text) {
						sb.append(element);
						sb.append(" ");
					}
					this.instrument.sendDataToTelnetPort(sb.toString());

				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOG.error("Interrupted writing to MicroSalinometer telnet port");
					break;
				}
			}
		}
	}

	/**
	 * Raises initializationProgress by 6 every second until it reaches 100; from 0 that takes 17
	 * steps, ending at 102, or about 17 s. Progress follows elapsed time alone; the instrument is
	 * not queried. An interrupt ends the wait early and still clears isRestarting.
	 */
	class RestartMS310Thread extends java.lang.Thread {
	
		@Override
		public void run() {
	
			while (ClientMSModel.this.getInitializationProgress() < 100) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
					break;
				}
				ClientMSModel.this.setInitializationProgress(ClientMSModel.this.getInitializationProgress() + 6);
			}
			ClientMSModel.this.isRestarting = false;
		}
	}

	/**
	 * Chooses which salinity table header is written to the store file. getSampleString picks its
	 * salinity column from preferences instead.
	 */
	public enum Salinity {
		PRACTICAL, REFERENCE, ABSOLUTE
	}

	/**
	 * Each constant holds a display name, used both to match input lines and in HELP output, plus
	 * a full usage text and a one-line summary.
	 */
	public enum Command {
		FILL("Fill",
				"\r\nFILL [time] [-s]\r\n\r\n    FILL the sample cell until the STOP command is given\r\n    [time] - The time, in seconds, taken to fill the cell. No STOP required\r\n    [-s]   - FILL the standard cell",
				"Enables the filling pump for a given cell for a given amount of time"),FLUSH("Flush",
				"\r\nFLUSH [time] [-s]\r\n\r\n    FLUSH the sample cell until the STOP command is given\r\n    [time] - The time, in seconds, taken to flush the cell. No STOP required\r\n    [-s]   - FLUSH the standard cell",
				"Enables the flushing pump for a given cell for a given amount of time"),CYCLE("Cycle",
						"\r\nCYCLE <NumberOfCycles> <time> [fillTime] [-i<interval>] [-s]\r\n\r\n    <NumberOfCycles> - The number of flush/fill cycles to perform\r\n    <time>           - The time, in seconds, taken to flush the cell\r\n    [fillTime]       - The time, in seconds, taken to fill the cell.\r\n                     - If missing the fill time equals flush time\r\n    [-i<interval>]   - Inter cycle time in the form hhmmss\r\n                     - If missing the NumberOfCycles will be performed only once\r\n    [-s]             - CYCLE the standard cell",
						"Starts a flush/fill cycle for a given cell"),
		STOP("Stop", "\r\nSTOP\r\n    The STOP command will stop any pump activity\r\n", "Stops any pump activity"),
		MODE("Mode",
				"\r\nMODE <on|off>\r\n\r\n    ON  - Enables software controls. Disables hardware switches\r\n    OFF - Disables software controls. Enables hardware switches\r\n",
				"Sets the software pump control to ON or OFF"),
		REPLY("Reply",
				"\r\nREPLY <on|off>\r\n\r\n    ON  - Enables replies from the server\r\n    OFF - Disables replies from the server\r\n",
				"Sets confirmation replies from the server to ON or OFF"),
		HELP("Help", "\r\nHELP [command]\r\n\r\n    command - displays help information on that command\r\n",
				"Displays a list of the commands");

		private String commandString;
		private String commandStructure;
		private String helpTag;

		Command(String string, String comandDef, String help) {
			this.commandString = string;
			this.commandStructure = comandDef;
			this.helpTag = help;
		}

		public String commandDefinition() {
			return this.commandStructure;
		}

		public String help() {
			return this.helpTag;
		}

		/**
		 * Returns the mixed-case name, which parseInput lower-cases and HELP upper-cases.
		 */
		@Override
		public String toString() {
			return this.commandString;
		}
	}

	/**
	 * These fixed replies are printed to the command client whatever the REPLY setting.
	 */
	private static final String MSG_SOFTWARE_MODE_DISABLED = "Software control MODE is disabled.";

	private static final String MSG_PUMP_RUNNING = "Pump is running. Pump must be stopped before sending commands";

	private static final String MSG_TIME_LESS_THAN_ZERO = "Time must be greater than zero. Not starting pump";

	private static final Logger LOG = Logger.getLogger(ClientMSModel.class);

	/**
	 * Separate log that receives the configuration dump written at each logging start.
	 */
	private static final Logger INSTRUMENT_LOGGER = Log4JLogger.getInstrumentLogger();

	/**
	 * Decimal places for file and stream output: 7 for calibration voltages and alpha, 5 for ratio
	 * and standard deviation, 4 for temperature and salinity. Locale.ENGLISH keeps '.' as the
	 * decimal separator.
	 */
	private static final String DATA_FORMAT_7 = "%.7f";
	private static final String DATA_FORMAT_5 = "%.5f";
	private static final String DATA_FORMAT_4 = "%.4f";

	/**
	 * Both models are created in the constructor and never replaced; startMS310Logging copies
	 * uiModel coefficients to hwModel when uiModel is dirty.
	 */
	private final MSHWModel hwModel;
	private final MSUIModel uiModel;
	private boolean areModelsInitialised = false;
	private final ClientLoggerModel clmModel;
	

	/**
	 * Latest measured values set by callers through the setters, 0.0 until set. getSampleString
	 * and computeCondRatio read them.
	 */
	private double practicalSalinity;
	private double referenceSalinity;
	private double absoluteSalinity;
	private Salinity salinityType = Salinity.PRACTICAL;
	private double temperature;
	private double std;
	private double conductivitySample;

	private double conductivityStandard;
	private double rawConductivitySample;
	private double rawConductivityStandard;
	/**
	 * Read from preferences once at construction; written as the last column of each sample line.
	 */
	private int averagingTime = RBRPreferences.getMS310AveragingTime();
	
	/**
	 * Reset to 0 by each logging start and raised by RestartMS310Thread; isRestarting stays true
	 * until it reaches 100.
	 */
	private int initializationProgress = 0;
	private boolean isRestarting = false;
	
	/**
	 * Written by the pump control thread and read by the UI through getPumpStateString; empty when
	 * no timed run is active.
	 */
	private String pumpStateString = "";
	
	private boolean isPumpSocketServerOpen = false;
	
	/**
	 * Manual flags mark an untimed fill or flush that runs until stopPump. Timed flags are set by
	 * the control thread for single runs and cleared in its finally block.
	 */
	private boolean isManualFillRunning = false;
	
	private boolean isManualFlushRunning = false;
	
	private boolean isTimedFillRunning = false;
	
	private boolean isTimedFlushRunning = false;
	
	/**
	 * Set by setCalibrationControllingPumps; cleared by stopPump or when the control thread ends.
	 */
	private boolean isCalibrationControllingPumps = false;
	
	private MS310PumpControlThread ms310PumpControlThread;
	private MS310PumpControlSocketListenerThread ms310PumpControlSocketListenerThread;
	private MS310TelnetSampleSendThread ms310SampleSendSocketThread;
	private ServerSocket ms310PumpControlSocket;

	/**
	 * The current store file; while it is null every store method returns without writing.
	 */
	private String filePath = null;
	
	/**
	 * Read by the auto-store thread on each pass, hence volatile; clearing it ends that loop.
	 */
	private volatile boolean fileStoreStarted = false;

	/**
	 * The active auto-store thread. Replacing it makes any older one exit, because its loop
	 * requires being the current value.
	 */
	private volatile AutomaticSampleStoreThread sampleStoreThread;

	/**
	 * Written into the file's title block by startSampleStore and stamped with a time by
	 * storeCommentNow.
	 */
	private String comment = "";

	// calibration 
	private boolean startedStandardisation = false;
	private boolean singlePoint = false;
	
	//instruction index
	private int instructionIndex = 0;
	
	/**
	 * Builds the hardware and UI models for the given logger and starts the
	 * MicroSalinometer.
	 */
	public ClientMSModel(ClientLoggerModel model, L1Proxy proxy) throws RBRInstrumentException {
		// The hardware model is built first because the UI model is seeded from its description.
		// startup runs last and starts logging and the sockets.
		clmModel = model;
		hwModel = new MSHWModel(proxy);
		uiModel = new MSUIModel(hwModel.getDescription());
		areModelsInitialised = true;
		
		startup();
	}

	public boolean areModelsInitialised() {
		return areModelsInitialised;
	}
	
	/**
	 * Closes the client connection first so its readLine returns, then the server socket, which
	 * ends the listener's accept loop. isPumpSocketServerOpen is left as it is.
	 */
	public void closePumpSocketServer() {
		if(this.ms310PumpControlSocketListenerThread != null) {
			this.ms310PumpControlSocketListenerThread.close();
			this.ms310PumpControlSocketListenerThread = null;
		}
		
		if(this.ms310PumpControlSocket != null && !this.ms310PumpControlSocket.isClosed()) {
			try {
				this.ms310PumpControlSocket.close();
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}
	}

	/**
	 * Uses the last conductivities and temperature set on this model.
	 */
	public double computeCondRatio() {
		return computeCondRatio(this.getSampleConductivity(), this.getStandardConductivity(),
				this.getTemperatureValue());
	}

	/**
	 * Divides sample by standard conductivity, then applies the UI model's constants: (rt - zero *
	 * dT) / (1 + slope * dT), where dT is temperature minus reference temperature. E.g. rt 0.99,
	 * dT 1, zero 0.001 and slope 0.01 give 0.989 / 1.01 ≈ 0.97921; at dT 0 the ratio is unchanged.
	 * A zero standard gives Infinity or NaN, and NaN keeps getSampleString from emitting a line.
	 */
	public double computeCondRatio(double condSample, double condStandard, double temperature) {

		double rt = condSample / condStandard;
		return (rt - uiModel.getTempZeroDriftConstant() * (temperature - uiModel.getReferenceTemperature()))
				/ (1.0 + uiModel.getTempSlopeDriftConstant() * (temperature - uiModel.getReferenceTemperature()));
	}

	public void enableMS310StandardSampleValve(boolean standardChamber) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hwModel.enableMS310StandardSampleValve(standardChamber);
	}
	
	
	/**
	 * Switches the hardware first; if that throws, the client notice is skipped.
	 */
	public void enableSoftwarePumpControl(boolean enable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		
		this.hwModel.enableSoftwarePumpControl(enable);
		if(this.ms310PumpControlSocketListenerThread != null) {
			if(enable) {
				this.ms310PumpControlSocketListenerThread.notifyCommandLineUser("Software control enabled");
			} else {
				this.ms310PumpControlSocketListenerThread.notifyCommandLineUser("Software control disabled");
			}
		}
	}

	private void fillChamber(boolean standardChamber) throws RBRFatalException, RBRWarningException, RBRErrorException {
		hwModel.fillChamber(standardChamber);
	}

	public double getAbsoluteSalinityValue() {
		return absoluteSalinity;
	}
	
	public double getAlpha() {
		return hwModel.getAlpha();
	}

	public int getAveragingTime() {
		return averagingTime;
	}

	public String getBottleNumber() {
		return hwModel.getBottle();
	} 

	public ICalibration[] getCalibrationCoefficients() {
		return uiModel.getCalibrationCoefficients();
	}
	
	public String getComment() {
		return comment;
	}

	public Double[] getCondCorrCoefficients() {
		return uiModel.getConductivityCorrectionCoefficients();
	}
	
	/**
	 * The getCurrentV* getters read the values held by the hardware model. The getNew* and setNew*
	 * methods further down work on the UI model's pending copy.
	 */
	public double getCurrentVSample0() {
		return hwModel.getSampleEmpty();
	}
	
	public double getCurrentVSample1() {
		return hwModel.getSampleFull();
	}
	
	public double getCurrentVStandard0() {
		return hwModel.getStandardEmpty();
	}
	
	public double getCurrentVStandard1() {
		return hwModel.getStandardFull();
	}

	public String getFilePath() {
		return filePath;
	}
	
	public ICalibration[] getHWCalibrationCoefficients() {
		return hwModel.getCalibrationCoefficients();
	}
	
	public Double[] getHWCondCorrCoefficients() {
		return hwModel.getConductivityCorrectionCoefficients();
	}
	
	public Integer getInitializationProgress() {
		return this.initializationProgress;
	}

	public Integer getInstructionIndex() {
		return this.instructionIndex;
	}
	
	public double getK15Value() {
		return uiModel.getK15Value();
	}
	
	public double getNewAlpha() {
		return uiModel.getAlpha();
	}
	
	
	public String getNewBottleNumber() {
		return uiModel.getBottle();
	}   

	
	public double getNewKValue() {
		return uiModel.getK15Value();
	}  
	
	public double getNewReferenceTemperature() {
		return uiModel.getReferenceTemperature();
	}
	

	public double getNewTemperatureSlopeDriftCoefficient() {
		return uiModel.getTempSlopeDriftConstant();
	}
	

	public double getNewTemperatureZeroDriftCoefficient() {
		return uiModel.getTempZeroDriftConstant();
	}

	public double getNewVSample0() {
		return uiModel.getSampleEmpty();
	}

	public double getNewVSample1() {
		return uiModel.getSampleFull();
	}

	public double getNewVStandard0() {
		return uiModel.getStandardEmpty();
	}

	public double getNewVStandard1() {
		return uiModel.getStandardFull();
	}

	public double getPracticalSalinityValue() {
		return practicalSalinity;
	}
	
	public String getPumpStateString() {
		return this.pumpStateString;
	}

	public double getRawSampleConductivity() {
		return rawConductivitySample;
	}

	public double getRawStandardConductivity() {
		return rawConductivityStandard;
	}

	public double getReferenceSalinityValue() {
		return referenceSalinity;
	}
	
	public double getReferenceTemperature() {
		return hwModel.getReferenceTemperature();
	}
	
	public Salinity getSalinityType() {
		return salinityType;
	}

	public double getSampleConductivity() {
		return conductivitySample;
	}

	/**
	 * Builds six fields: timestamp, temperature, corrected ratio, salinity, its standard deviation
	 * and averaging time. An empty array means there is no sample to emit; it is returned when
	 * temperature, ratio or deviation is NaN, or when the chosen salinity is NaN. Callers treat an
	 * empty array as nothing to write or send.
	 */
	private String[] getSampleString() {

		double ratio = computeCondRatio();
		String[] text = new String[6];
		text[0] = TimeUtils.formatInstantForMicrosalinometer(System.currentTimeMillis());
		if (!Double.isNaN(temperature) && !Double.isNaN(ratio) && !Double.isNaN(std)) {
			text[1] = String.format(Locale.ENGLISH, DATA_FORMAT_4, temperature);
			text[2] = String.format(Locale.ENGLISH, DATA_FORMAT_5, ratio);
			// Display preferences are checked in the order practical, reference, absolute, and the
			// first enabled one supplies the salinity column.
			if (RBRPreferences.isMicrosalinometerPracticalSalinityDisplay()) {
				if (Double.isNaN(practicalSalinity)) {
					return new String[0];
				}
				text[3] = String.format(Locale.ENGLISH, DATA_FORMAT_4, practicalSalinity);
			} else if (RBRPreferences.isMicrosalinometerReferenceSalinityDisplay()) {
				if (Double.isNaN(referenceSalinity)) {
					return new String[0];
				}
				text[3] = String.format(Locale.ENGLISH, DATA_FORMAT_4, referenceSalinity);
			} else if (RBRPreferences.isMicrosalinometerAbsoluteSalinityDisplay()) {
				if (Double.isNaN(absoluteSalinity)) {
					return new String[0];
				}
				text[3] = String.format(Locale.ENGLISH, DATA_FORMAT_4, absoluteSalinity);
			}
			text[4] = String.format(Locale.ENGLISH, DATA_FORMAT_5, std);
			text[5] = Integer.toString(averagingTime);
			return text;
		}
		return new String[0];
	}

	public double getStandardConductivity() {
		return conductivityStandard;
	}

	public double getStandardDeviationOfSalinity() {
		return std;
	}
	
	public double getTemperatureSlopeDriftCoefficient() {
		return hwModel.getTempSlopeDriftConstant();
	}
	

	public double getTemperatureValue() {
		return temperature;
	}
	
	public double getTemperatureZeroDriftCoefficient() {
		return hwModel.getTempZeroDriftConstant();
	}

	/**
	 * Instrument warnings are received but not acted on.
	 */
	@Override
	public void instrumentWarning(InstrumentWarning arg0) {
	}

	public boolean isCalibrationControllingPumps() {
		return this.isCalibrationControllingPumps;
	}

	public boolean isDirty() {
		return uiModel.isDirty();
	}

	public boolean isFileStoreStarted() {
		return fileStoreStarted;
	}
	
	public boolean isManualFillRunning() {
		return isManualFillRunning;
	}

	public boolean isManualFlushRunning() {
		return isManualFlushRunning;
	}

	/**
	 * True when the logger's model string contains '315'.
	 */
	public boolean isMS315() {
		return this.clmModel.getModel().contains("315");
	}

	/**
	 * True while the control thread is alive or a manual fill or flush is flagged. The command
	 * server refuses FILL, FLUSH and CYCLE while this is true.
	 */
	public boolean isPumpRunning() {
		if((this.ms310PumpControlThread != null && this.ms310PumpControlThread.isAlive()) || this.isManualFillRunning || this.isManualFlushRunning) {
			return true;
		}
		return false;
	}

	public boolean isPumpSocketServerOpen() {
		return this.isPumpSocketServerOpen;
	}
	
	public boolean isRestarting() {
		return this.isRestarting;
	}
	
	public boolean isSinglePointStandardisation() {
		return singlePoint;
	}

	public boolean isStandarisationStarted() {
		return startedStandardisation;
	}
	
	public boolean isTimedFillRunning() {
		return isTimedFillRunning;
	}
	
	public boolean isTimedFlushRunning() {
		return isTimedFlushRunning;
	}
	
	/**
	 * Logs MS310 specific instrument information
	 */
	private void logLoggerInformation() throws RBRFatalException, RBRErrorException, RBRWarningException {
		INSTRUMENT_LOGGER.info("^^^^^^^^^^^^^^^^  STARTING MicroSalinometer   ^^^^^^^^^^^^^^^^^^");
		INSTRUMENT_LOGGER.info("MODEL: " + clmModel.getModel() + "  SERIAL NUMBER: " + clmModel.getSerialID() + "  FIRMWARE VERSION: " + clmModel.getFirmwareVersion());
		INSTRUMENT_LOGGER.info("LOGGER TIME: " + this.clmModel.getTime());
		INSTRUMENT_LOGGER.info("BATCH NUMBER: " + this.uiModel.getBottle());
		INSTRUMENT_LOGGER.info("K15: " + this.uiModel.getK15Value());
		INSTRUMENT_LOGGER.info("ALPHA: " + this.uiModel.getAlpha());
		INSTRUMENT_LOGGER.info("STANDARD EMPTY: " + this.uiModel.getStandardEmpty());
		INSTRUMENT_LOGGER.info("SAMPLE EMPTY: " + this.uiModel.getSampleEmpty());
		INSTRUMENT_LOGGER.info("STANDARD FULL: " + this.uiModel.getStandardFull());
		INSTRUMENT_LOGGER.info("SAMPLE FULL: " + this.uiModel.getSampleFull());	
		INSTRUMENT_LOGGER.info("REF TEMP: " + this.uiModel.getReferenceTemperature());
		INSTRUMENT_LOGGER.info("SLOPE DRIFT CONST: " + this.uiModel.getTempSlopeDriftConstant());
		INSTRUMENT_LOGGER.info("ZERO DRIFT CONST: " + this.uiModel.getTempZeroDriftConstant());
		
		INSTRUMENT_LOGGER.info("CURRENT CONNECTION SPEED: " + this.clmModel.getConnectionSpeed() + "  FACTORY DEFAULT CONNECTION SPEED: " + this.clmModel.getFactoryDefaultConnectionSpeed());
		
		INSTRUMENT_LOGGER.info("HAS AVERAGING: " +  this.clmModel.hasAveraging());
		
		// Logs the channel count followed by each channel's calibration name, two spaces apart;
		// nothing is logged when there are no channels.
		MeasuredChannel[] temp = this.clmModel.getInstrumentChannels();
		int totalChannel = temp.length;
	         
		if(totalChannel > 0) {
	        	StringBuilder sb = new StringBuilder("  ");	
	        	for(int i=0; i < totalChannel; i++) {
	        		IChannelType type = (temp[i]).getType();
	        		sb.append(type.getCalibrationName());
	        		sb.append("  ");
	        	}
	        	INSTRUMENT_LOGGER.info("TOTAL CHANNELS: " + totalChannel + sb.toString());
		}
		
		INSTRUMENT_LOGGER.info("IS CALIBRATED: " +this.clmModel.isCalibrated());
		if(this.clmModel.isCalibrated()) {
			ICalibration[] coeffcientsArray = this.clmModel.getCalibrationCoefficients();
			// One line per coefficient entry, numbered from 1.
			for(int i = 0; i < coeffcientsArray.length; i++) {
				INSTRUMENT_LOGGER.info("CHANNEL " + (i+1) + "   " + coeffcientsArray[i]);
			}
		}
			
		INSTRUMENT_LOGGER.info("HAS ENGINEERING UNIT OUTPUT: " + this.clmModel.hasEngineeringUnitsOutput() + "  IS ENABLED: " + this.clmModel.isEngineeringUnitsOutputEnabled());
		INSTRUMENT_LOGGER.info(this.clmModel.hasSamplingLED().booleanValue() ?
			  "HAS SAMPLING LED: true  IS ENABLED: " + this.clmModel.isSamplingLEDEnabled() : "HAS SAMPLING LED: false");
		INSTRUMENT_LOGGER.info(this.clmModel.hasStreaming().booleanValue() ? 
			  "HAS STREAMING: true  IS ENABLED: " + this.clmModel.isStreamingEnabled() : "HAS STREAMING: false");
		INSTRUMENT_LOGGER.info(this.clmModel.has6HzProfiling().booleanValue() ? 
			  "HAS 6HZ PROFILING: true  IS ENABLED: " + this.clmModel.is6HzProfilingEnabled() : "HAS 6HZ PROFILING: false");
		if(this.clmModel.isLoggingEnabled()) {
			INSTRUMENT_LOGGER.info("      START TIME OF LOGGING: " + this.clmModel.getLoggingStartTime() );
			INSTRUMENT_LOGGER.info("      END TIME OF LOGGING: " + this.clmModel.getLoggingEndTime() );
			INSTRUMENT_LOGGER.info("      SAMPLING PERIOD: " + this.clmModel.getLoggingSamplingPeriod() );
		}
		INSTRUMENT_LOGGER.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^\r\n");

	}

	public void openPumpSocketServer(Integer port) {
		
		// Closes any previous server and client first, so the port can be bound again.
		this.closePumpSocketServer();
		try {
			this.ms310PumpControlSocket = new ServerSocket(port);
			// The 1000 ms accept timeout lets the listener loop recheck whether the server has
			// been closed. A bind failure is logged, leaves the open flag false and starts no
			// listener.
			this.ms310PumpControlSocket.setSoTimeout(1000);
			this.setisPumpSocketServerOpen(true);
		} catch (IOException e) {
			LOG.error(e.getMessage());
			this.setisPumpSocketServerOpen(false);
			return;
		}
		this.ms310PumpControlSocketListenerThread = new MS310PumpControlSocketListenerThread(this);
		this.ms310PumpControlSocketListenerThread.start();

	}

	/**
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only logs a warning; property events change no state.
		LOG.warn("CLM being alerted : NOW WHAT?? viewUpdate");
	}

	public void setAlpha(double alpha) {
		uiModel.setAlpha(alpha);
	}

	public void setAveragingTime(Integer averagingTime) {
		this.averagingTime = averagingTime;
	}
	
	public void setCalibrationControllingPumps() {
		this.isCalibrationControllingPumps = true;
	}

	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void setInitializationProgress(Integer progress) {
		this.initializationProgress = progress;
	}

	public void setInstructionIndex(Integer index) {
		this.instructionIndex = index;
	}
	
	public void setisPumpSocketServerOpen(boolean open) {
		this.isPumpSocketServerOpen = open;
	}
	
	
	public void setIsSinglePointStandardisation(boolean isSinglePoint) {
		this.singlePoint = isSinglePoint;
	}
	
	
	public void setIsStandardisationStarted(boolean isStarted) {
		this.startedStandardisation = isStarted;	
	}

	public void setK15Value(double k15) {
		uiModel.setK15Value(k15);
	}

	public void setNewBottleNumber(String bottle) {
		uiModel.setBottle(bottle);
	}

	public void setNewKvalue(double kvalue) {
		uiModel.setK15Value(kvalue);
	}

	public void setNewReferenceTemperature(double temp) {
		uiModel.setReferenceTemperature(temp);
	}

	public void setNewTemperatureSlopeDriftCoefficient(double coef) {
		uiModel.setTempSlopeDriftConstant(coef);
	}

	public void setNewTemperatureZeroDriftCoefficient(double coef) {
		uiModel.setTempZeroDriftConstant(coef);
	}


	public void setNewVSample0(double sampleEmpty) {
		uiModel.setSampleEmpty(sampleEmpty);
	}

	public void setNewVSample1(double sampleFull) {
		uiModel.setSampleFull(sampleFull);
	}

	public void setNewVStandard0(double standardEmpty) {
		uiModel.setStandardEmpty(standardEmpty);
	}

	public void setNewVStandard1(double standardFull) {
		uiModel.setStandardFull(standardFull);
	}

	public void setRawSampleConductivity(double condValue) {
		rawConductivitySample = condValue;
	}

	public void setRawStandardConductivity(double condValue) {
		rawConductivityStandard = condValue;
	}

	public void setSalinityType(Salinity type) {
		salinityType = type;
	}

	public void setSalinityValue(double salinity) {
		practicalSalinity = salinity;
		// reference salinity is practical salinity scaled by 35.16504 / 35
		referenceSalinity = (35.16504 / 35) * practicalSalinity;
		// Absolute salinity adds the anomaly from preferences to reference salinity. E.g.
		// practical 35.0 gives reference 35.16504 and, with an anomaly of 0.004, absolute
		// 35.16904.
		absoluteSalinity = referenceSalinity + RBRPreferences.getMicrosalinometerAbsoluteSalinityAnomaly();
	}

	public void setSampleConductivity(double condValue) {
		conductivitySample = condValue;
	}

	public void setStandardConductivity(double condValue) {
		conductivityStandard = condValue;
	}

	public void setStandardDeviationOfSalinity(double std) {
		this.std = std;

	}
	
	public void setTemperatureCoefficients(ICalibration temperatureCalibration) {
		uiModel.setTemperatureCoefficients(temperatureCalibration);
	}

	public void setTemperatureValue(double temperature) {
		this.temperature = temperature;
	}

	public void shutdown() {
		// Closes the command server, asks the data-stream sender to stop and ends the auto-store
		// loop. filePath is kept, so explicit store calls still append.
		this.closePumpSocketServer();
		if (this.ms310SampleSendSocketThread != null) {
			this.ms310SampleSendSocketThread.close();
		}
		this.fileStoreStarted = false;
	}

	public void startFillingChamber(boolean standardChamber) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Sets isManualFillRunning before the hardware call, so isPumpRunning reports the fill; it
		// stays set until stopPump clears it.
		this.isManualFillRunning = true;
		this.fillChamber(standardChamber);
		if(this.ms310PumpControlSocketListenerThread != null) {
			String cell;
			if(standardChamber) {
				cell = "Filling standard cell";
			} else {
				cell = "Filling sample cell";
			}
			this.ms310PumpControlSocketListenerThread.notifyCommandLineUser(cell);
		}
	}

	public void startFlushingChamber(boolean standardChamber) throws RBRFatalException, RBRWarningException, RBRErrorException {
		// Same as an untimed fill, but sets isManualFlushRunning and starts the hardware flush.
		this.isManualFlushRunning = true;
		hwModel.flushChamber(standardChamber);
		if(this.ms310PumpControlSocketListenerThread != null) {
			String cell;
			if(standardChamber) {
				cell = "Flushing standard cell";
			} else {
				cell = "Flushing sample cell";
			}
			this.ms310PumpControlSocketListenerThread.notifyCommandLineUser(cell);
		}
	}

	/**
	 * Waits a second, then disables logging and polls once a second until the instrument reports
	 * stopped and logging is off. It resets standardisation state, sets the instrument clock and a
	 * one-year logging window from now, and configures 1 s streaming without on-device storage. It
	 * then writes the configuration, dumps it to the instrument log and re-enables logging. Errors
	 * and interrupts are logged, not thrown.
	 */
	public void startMS310Logging() {
		
		try {
		
			Thread.sleep(1000);
			RBRInstrumentState loggingstate = this.clmModel.getInstrumentState();
			while(!(loggingstate).isStopped() || this.clmModel.isLoggingEnabled()) {
				this.clmModel.setLoggingEnabled(false);
				Thread.sleep(1000);
				loggingstate = this.clmModel.getInstrumentState();
			}
			
			this.setIsStandardisationStarted(false);
			this.setInstructionIndex(0);
			long ldt = System.currentTimeMillis();
			this.clmModel.setTime(ldt);
			this.clmModel.setLoggingStartTime(ldt);
			this.clmModel.setLoggingEndTime(TimeUtils.adjustTimeByYears(ldt,1));
		
			
			this.clmModel.setStreamingEnabled(true);
			this.clmModel.setInhibitDataStorageEnabled(true);
			this.clmModel.setEngineeringUnitsOutputEnabled(false);
			this.clmModel.set6HzProfilingEnabled(true);
			this.clmModel.setLoggingSamplingPeriod(1000L);
		
		
			// Pending UI calibration goes to both the hardware model and the logger. The hardware
			// description is then reloaded and handed to the UI model, so both start from the
			// values just written.
			if (this.uiModel.isDirty()) {
				this.hwModel.setCondCorrCoefficients(this.uiModel.getConductivityCorrectionCoefficients());
				this.clmModel.setCalibrationCoefficients(this.uiModel.getCalibrationCoefficients());
				this.hwModel.setCalibrationCoefficients(this.uiModel.getCalibrationCoefficients());
		
				this.hwModel.forceDescriptionReload();
				this.uiModel.setHwDescription(this.hwModel.getDescription());
				
			}
			
			this.clmModel.writeLoggerConfiguration();
			logLoggerInformation(); // log information into instrument log file.
			this.clmModel.setLoggingEnabled(true);
		
			// Progress restarts at 0 and isRestarting stays true until RestartMS310Thread reaches
			// 100; auto sample storing pauses meanwhile.
			this.initializationProgress = 0;
			this.isRestarting = true;
			new RestartMS310Thread().start();
			
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		} catch (InterruptedException e) {
			LOG.error(e.getMessage());
		}
	}

	public void startPump(boolean standardChamber, boolean fill, Integer time) {

		// Interrupts any running control thread before replacing it; that thread's finally block
		// then stops the pump and clears flags on its own thread.
		if(this.ms310PumpControlThread != null && this.ms310PumpControlThread.isAlive()) {
			this.ms310PumpControlThread.interrupt();
		}
		this.ms310PumpControlThread = new MS310PumpControlThread(standardChamber, fill, time);
		this.ms310PumpControlThread.start();
		
	}

	public void startPumpCycle(boolean standardChamber, Integer fillTime, Integer flushTime, Integer cycles, boolean isIntervalEnabled, Long intervalInMillis) {

		// Same replacement rule as startPump; the argument order is fill time before flush time.
		if(this.ms310PumpControlThread != null && this.ms310PumpControlThread.isAlive()) {
			this.ms310PumpControlThread.interrupt();
		}
		this.ms310PumpControlThread = new MS310PumpControlThread(standardChamber, fillTime, flushTime, cycles, isIntervalEnabled, intervalInMillis);
		this.ms310PumpControlThread.start();
		
	}

	/**
	 * Creates or truncates the file and writes a title block with model, firmware, serial, comment
	 * and opening time. writeFileHeader then appends the calibration block and table header, and a
	 * fresh auto-store thread is started. A write error is only logged, and storing is marked
	 * started anyway.
	 */
	public void startSampleStore(String filePath) {

		this.filePath = filePath;
		this.fileStoreStarted = true;
		try (BufferedWriter out = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			sb.append("RBR ");
			sb.append(this.clmModel.getModel()).append("  ");
			sb.append(this.clmModel.getFirmwareVersion()).append(" ");
			sb.append(this.clmModel.getSerialID());
			sb.append("\r\n\r\n");
			sb.append(this.comment);
			sb.append("\r\n\r\n");
			sb.append("File opened at: ");
			sb.append(TimeUtils.formatInstantForLogging());
			sb.append("\r\n\r\n");
			out.write(sb.toString());

		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		writeFileHeader(filePath);
		// Interrupting the old thread wakes it from its sleep, so it exits at once rather than
		// after its interval.
		if (this.sampleStoreThread != null) {
			this.sampleStoreThread.interrupt();
		}
		this.sampleStoreThread = new AutomaticSampleStoreThread();
		this.sampleStoreThread.start();
		
	}

	/**
	 * Starts logging first. The command server opens only for network connections, on the stored
	 * port or, when 0 is stored, 5000 plus the serial's digits after the first three characters,
	 * so '123' gives 5123. The data-stream port defaults the same way from 2000, giving 2123. A
	 * serial whose tail is not numeric throws NumberFormatException.
	 */
	public void startup() throws RBRInstrumentException {
		Integer port;
		
		LOG.info("This is an MicroSalinometer so we should start it logging ASAP!!");
		this.startMS310Logging();
		
		if(this.clmModel.isConnectedViaNetwork()) {
			
			port = RBRPreferences.getIncomingSocketPumpSoftwareControl(this.clmModel.getSerialID());
			
			if(port == 0) {
				port = 5000 + Integer.parseInt(this.clmModel.getSerialID().substring(3));
				RBRPreferences.setIncomingSocketPumpSoftwareControl(this.clmModel.getSerialID(), port);
			}

			// Applies the stored software-control setting to the hardware before commands are
			// accepted.
			this.enableSoftwarePumpControl(RBRPreferences.isMS310PumpSoftwareControlEnabled(this.clmModel.getSerialID()));
			this.openPumpSocketServer(port);
		}
		
		//Telnet properties
		port = RBRPreferences.getOutgoingSocketDataStream(this.clmModel.getSerialID());
		
		if (port == 0) {
			port = 2000 + Integer.parseInt(this.clmModel.getSerialID().substring(3));
		}
		
		// The data-stream port is written back to preferences on every start, even when it came
		// from them.
		RBRPreferences.setOutgoingSocketDataStream(this.clmModel.getSerialID(), port);
		this.clmModel.openDataStreamSocket(port);

		// The sample sender starts only if the logger reports the data socket open.
		if (this.clmModel.isDataSocketOpen()) {
			this.ms310SampleSendSocketThread = new MS310TelnetSampleSendThread(clmModel);
			this.ms310SampleSendSocketThread.start();
		}
		
		//Salinity type based on preference
		if (RBRPreferences.isMicrosalinometerPracticalSalinityDisplay()) {
			salinityType = Salinity.PRACTICAL;
		} else if (RBRPreferences.isMicrosalinometerReferenceSalinityDisplay()) {
			salinityType = Salinity.REFERENCE;
		} else if (RBRPreferences.isMicrosalinometerAbsoluteSalinityDisplay()) {
			salinityType = Salinity.ABSOLUTE;
		}
	}

	/**
	 * Interrupts the control thread, clears the manual and calibration flags, then stops the
	 * hardware. The control thread clears the timed flags itself. With quiet false the client is
	 * told 'Pump stopped' if replies are on.
	 */
	public void stopPump(boolean quiet) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(this.ms310PumpControlThread != null && this.ms310PumpControlThread.isAlive()) {
			this.ms310PumpControlThread.interrupt();
		}
		
		this.isManualFillRunning = false;
		this.isManualFlushRunning = false;
		this.isCalibrationControllingPumps = false;

		this.hwModel.stopPump();
		if(this.ms310PumpControlSocketListenerThread != null && !quiet) {
			this.ms310PumpControlSocketListenerThread.notifyCommandLineUser("Pump stopped");
		}
	}

	public void stopSampleStore() {
		// Clearing filePath turns every store method into a no-op, and clearing the flag ends the
		// auto-store thread at its next check.
		this.fileStoreStarted = false;
		this.filePath = null;
	}

	/**
	 * Appends a blank line and the two-line column header for absolute salinity, whose units line
	 * names TEOS-10.
	 */
	public void storeASalinityTableHeader() {
		
		if(this.filePath == null) {
			return;
		}
		
		try (FileWriter file = new FileWriter(filePath, StandardCharsets.UTF_8, true);
				BufferedWriter out = new BufferedWriter(file);) {
			String text = "";
			text += "\r\n";
			text += "Date & Time        Temp       Ratio Rt   A.Salinity  standard   ave\r\n";
			text += "YYYYmmdd hhmmss    degrees_C              TEOS-10    deviation  secs\r\n";
			out.write(text);

		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Appends the current comment after a timestamp, followed by blank lines.
	 */
	public void storeCommentNow() {
		if (filePath == null) {
			return;
		}
		
		String text = "";

		try (FileWriter file = new FileWriter(filePath, StandardCharsets.UTF_8, true);
				BufferedWriter out = new BufferedWriter(file);) {
			text += "\r\n" + TimeUtils.formatInstantForMicrosalinometer() + " ";
			text += comment + "\r\n\r\n";
			out.write(text);
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}

	}

	/**
	 * Appends a timestamped block of the current calibration values to seven decimals. It then
	 * repeats the table header for the current salinity type, so later rows sit under a header.
	 * The inner writer is closed first, flushing the block before the header method reopens the
	 * file.
	 */
	public void storeNewMS310Calibration() {
		
		if(this.filePath == null) {
			return;
		}
		
		try (FileWriter file = new FileWriter(filePath, StandardCharsets.UTF_8, true)) {
			try (BufferedWriter out = new BufferedWriter(file)) {
				String text = "";
				text += "\r\n\r\nNew Standardisation at: " + TimeUtils.formatInstantForMicrosalinometer() + "\r\n";
				text += "Standard Seawater Batch=" + getBottleNumber() + ", K15=" + getK15Value() + "\r\n";
				text += "Vstandard(0) " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getCurrentVStandard0()) + "\r\n";
				text += "Vsample(0)   " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getCurrentVSample0()) + "\r\n";
				text += "Vstandard(1) " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getCurrentVStandard1()) + "\r\n";
				text += "Vsample(1)   " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getCurrentVSample1()) + "\r\n";
				text += "Alpha        " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getAlpha()) + "\r\n";
				out.write(text);
			}
			
			//reprint the salinity header 
			if (salinityType.equals(Salinity.PRACTICAL)) {
				storePSalinityTableHeader();
			} else if (salinityType.equals(Salinity.REFERENCE)) {
				storeRSalinityTableHeader();
			} else {
				storeASalinityTableHeader();
			}

		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}

	public void storePSalinityTableHeader() {
		
		if(this.filePath == null) {
			return;
		}
		
		try (FileWriter file = new FileWriter(filePath, StandardCharsets.UTF_8, true);
				BufferedWriter out = new BufferedWriter(file);) {

			String text = "";
			text += "\r\n";
			text += "Date & Time        Temp       Ratio Rt   P.Salinity  standard   ave\r\n";
			text += "YYYYmmdd hhmmss    degrees_C               PSS-78    deviation  secs\r\n";
			out.write(text);

		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}

	public void storeRSalinityTableHeader() {
		
		if(this.filePath == null) {
			return;
		}
		
		try (FileWriter file = new FileWriter(filePath, StandardCharsets.UTF_8, true);
				BufferedWriter out = new BufferedWriter(file);) {
			String text = "";
			text += "\r\n";
			text += "Date & Time        Temp       Ratio Rt   R.Salinity  standard   ave\r\n";
			text += "YYYYmmdd hhmmss    degrees_C              TEOS-10    deviation  secs\r\n";
			out.write(text);

		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Opens the file in append mode for each line, and the writers are closed before returning.
	 * Fields are separated by four spaces, including after the last one, and the line ends with CR
	 * LF. An empty sample array writes nothing.
	 */
	public void storeSampleNow() {
	 	if(this.filePath == null) {
			return;
		}
	 	
		try (FileWriter file = new FileWriter(filePath, StandardCharsets.UTF_8, true);
				BufferedWriter out = new BufferedWriter(file);) {
			String text[] = getSampleString();
			if(text.length > 0) {
				
				StringBuilder sb = new StringBuilder();
				for(String element : text) {
					sb.append(element);
					sb.append("    ");
				}
				sb.append("\r\n");
				out.write(sb.toString());
			}
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}
	
	/**
	 * Appends the batch, K15, the four cell voltages and alpha, then the header matching
	 * salinityType, with ABSOLUTE also used for any other value. It closes its writer before the
	 * header method reopens the file.
	 */
	private void writeFileHeader(String filePath) {
		
		if(filePath == null) {
			return;
		}
		
		try (FileWriter file = new FileWriter(filePath, StandardCharsets.UTF_8, true)) {
			try (BufferedWriter out = new BufferedWriter(file)) {
				String text = "";

				text += "Standard Seawater Batch=" + getBottleNumber() + ", K15=" + getK15Value() + "\r\n";
				text += "Vstandard(0) " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getCurrentVStandard0()) + "\r\n";
				text += "Vsample(0)   " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getCurrentVSample0()) + "\r\n";
				text += "Vstandard(1) " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getCurrentVStandard1()) + "\r\n";
				text += "Vsample(1)   " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getCurrentVSample1()) + "\r\n";
				text += "Alpha        " + String.format(Locale.ENGLISH, DATA_FORMAT_7, getAlpha()) + "\r\n";
				out.write(text);
			}
			if (salinityType.equals(Salinity.PRACTICAL)) {
				storePSalinityTableHeader();
			} else if (salinityType.equals(Salinity.REFERENCE)) {
				storeRSalinityTableHeader();
			} else {
				storeASalinityTableHeader();
			}

		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}
}

/*
 * Represents a networked winch (or a simulator standing behind the same address) reached over UDP,
 * reporting status through one WinchState object that several threads share. The constructor
 * builds that state first, then starts a response handler, a UDP connection thread that passes
 * incoming data to the handler, and finally a pinger thread that sends over the connection using a
 * fixed period. Most getters simply read the shared state that those threads keep up to date.
 * disconnect stops the workers in order and publishes removal events. createLiveDataset builds a
 * live, streaming dataset with length and velocity channels and a unique file name for charting.
 */
package com.jalrivio.ruskin.data.winch;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentRemovedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchRemovedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.cervello.CervelloCommunicator;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.ui.logger2.Chartable;
import com.jalrivio.ruskin.winch.ControlCommand;
import com.jalrivio.ruskin.winch.Launcher;
import com.jalrivio.ruskin.winch.UdpConnection;
import com.jalrivio.ruskin.winch.WinchProfileConfig;
import com.jalrivio.ruskin.winch.WinchProfileRunner;
import com.jalrivio.ruskin.winch.WinchState;
import com.jalrivio.ruskin.winch.sim.WinchSimulator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;

public final class DotOceanWinch implements Winch {

    private static final Logger LOG = Logger.getLogger(DotOceanWinch.class);

    /**
     * Fixed serial reported for every instance; getSerialNumber returns this text and
     * createLiveDataset stores its parsed form.
     */
    public static final String WINCH_SERIAL = "999999";
    
    /**
     * Parsed once when the class loads, so WINCH_SERIAL must stay all digits or class
     * initialisation fails with NumberFormatException.
     */
    private static final int SERIAL_NUMBER = Integer.parseInt(WINCH_SERIAL);

    //.Ocean winches are known as the RBRglissando
    public static final String MODEL = "RBRglissando";

    /**
     * Null until setProfileRunner is called; isProfileInProgress checks for null, but
     * getProfileConfig dereferences it directly, so that call needs a runner set first.
     */
    private WinchProfileRunner profileRunner;

	private volatile boolean running = false;
    
    /**
     * Volatile because the same object is handed to the response handler and pinger threads, and
     * getters read it from other threads.
     */
    private volatile WinchState winchState;
    
    /**
     * True exactly when a non-null simulator was passed to the constructor.
     */
    private final boolean isSimulated;
    
    private final UdpConnection connection;
    private final Thread connectionThread;
    private WinchPinger pinger;
    private Thread pingThread;
    private ResponseHandler responseHandler;
    
    private WinchSimulator simulator;
    
    private Launcher launcher;
    
    private final int pingerPeriod;
    
	private Chartable chartModel;

	private double launchTolerance;
	
	private boolean hasSlowThrottle;
	
	private boolean hasStopCommand;

    /**
     * Creates a winch and attempts to connect to it
     *
     * @param winchAddress The IP address of the winch
     * @param winchPort The port over which winch communication transpires
     * @param pingPeriodMillis The millisecond period between pings
     */
    public DotOceanWinch(String winchAddress, int winchPort, int pingPeriodMillis) {
    	// Passes a null simulator, so the winch is treated as real and disconnect has no simulator
    	// to stop.
    	this(winchAddress, winchPort, null, pingPeriodMillis);
    }
    
    public DotOceanWinch(String winchAddress, int winchPort, 
    		WinchSimulator simulator, int pingPeriodMillis) {
        
    	// Fractional tolerance, so 0.03 is 3 percent; exposed through getLaunchTolerance.
    	this.launchTolerance = 0.03; // 3%
    	this.hasSlowThrottle = true;
    	this.hasStopCommand = true;
    	
    	// The state must exist before the handler and pinger are built, because both receive this
    	// same instance.
    	this.winchState = new WinchState(this);
    	
    	this.responseHandler = new ResponseHandler(winchState, this);
    	// The handler is started before the connection thread, so it is already running when the
    	// first packet can arrive.
    	this.responseHandler.start();
    	
        try {
            // Name resolution failure is logged and rethrown unchecked, so construction fails and
            // no pinger is started.
            this.connection = new UdpConnection(InetAddress.getByName(winchAddress), winchPort, responseHandler);
            connectionThread = new Thread(connection, "Winch UDP Server");
            connectionThread.start();
            // Assigned inside the try because final fields must be definitely assigned on every
            // path that finishes normally; the catch path always throws.
            isSimulated = simulator != null;
        } catch (UnknownHostException e) {
            LOG.error(String.format("Failed to find winch at [%s]", winchAddress));
            throw new RuntimeException(e);
        }
       
        this.simulator = simulator;
        
        this.pingerPeriod = pingPeriodMillis;
        // Started last because it sends through the connection, which must already be open.
        this.pinger = new WinchPinger(connection, pingerPeriod, winchState);
        this.pingThread = new Thread(pinger, "Winch Ping Thread");
        this.pingThread.start();
        
    }

    @Override
    public void disassociateInstrumentInCervello(){
    	LOG.info("Disassociating instrument in Cervello. Setting SN to 0.");
		CervelloCommunicator.disassociateInstrument();
    }

    public void disconnect() {
    	// Shutdown order: stop the simulator, mark the state disconnected so readers see it at
    	// once, stop the pinger's search transports and the pinger, then close the socket and
    	// interrupt its thread before publishing events.
    	if(this.isSimulated) {
    		this.simulator.stop();
    	}
    	
    	winchState.setConnected(false);
    	pinger.stopInstrumentSearchTransport();
    	pinger.stopCervelloSearchTransport();
    	pinger.stop();
    	connection.close();
    	connectionThread.interrupt();

        EventManager.sync(new WinchRemovedEvent(this));;

        // An instrument removal event is sent only when a chart model was attached, since its
        // instrument comes from that model.
        if (hasChartModel()) {
            EventManager.sync(new InstrumentRemovedEvent(this, getChartModel().getInstrument()));
        }
    }

    public float getCableDiameter() {
        return winchState.getCableDiameter();
    }

    @Override
    public float getCableLength() {
        return winchState.getCableLength();
    }

    @Override
    public float getCableOffset() {
        return winchState.getCableOffset();
    }

    @Override
    public float getMaxPayOutCableLength() {
        // Cable length is in metres, the offset in millimetres.
        return winchState.getCableLength() - winchState.getCableOffset() / 1000f;
    }

    @Override
    public boolean getGenricError() {
        return winchState.getGenricError();
    }
    
    @Override
    public float getDirectionModifier(boolean isDescending) {
    	// Sign multiplier for velocity: descending gives -1, ascending +1.
    	return isDescending ? -1 : 1;
    } 
    
    public float getHighSpeedDown() {
        return winchState.getHighSpeedDown();
    }

    public float getHighSpeedUp() {
        return winchState.getHighSpeedUp();
    }


    @Override
    public String getIpAddress() {
        return connection.getIpAddress();
    }

    @Override
    public String getDisplayAddress() {
    	//The address string may have the form "host/ip"; only the part after the slash is shown
    	if (connection.getIpAddress().contains("/")) {
    		String[] parts = connection.getIpAddress().split("/");
    		return parts[1] + ":" + connection.getPort();
    	}
    	return connection.getIpAddress() + ":" + connection.getPort();
    }
    
    public long getLastUpdate() {
        // Reports the time of the last ping response recorded in the shared state.
        return winchState.getLastPingResponse();
    }

    public boolean getLimitSwitchLeft() {
        return winchState.getLimitSwitchLeft();
    }

    @Override
    public boolean getLimitSwitchOverrideEnabled(){
        return winchState.isLimitSwitchOverrideEnabled();
    }

    public boolean getLimitSwitchRight() {
        return winchState.getLimitSwitchRight();
    }

    public float getLowSpeedDown() {
        return winchState.getLowSpeedDown();
    }

    public float getLowSpeedUp() {
        return winchState.getLowSpeedUp();
    }
    
    @Override
    public float getMinimumVelocity() {
    	return .1f;
    }

    @Override
    public String getMode() {
        return winchState.getMode();
    }

    @Override
    public String getModel() {
        return MODEL;
    }

    @Override
    public String getSerialNumber() {
        return WINCH_SERIAL;
    }

    @Override
    public int getPingPeriod() {
        return pingerPeriod;
    }

    public int getPort() {
        return connection.getPort();
    }
    
    @Override
    public double getPosition() {
        // The stored position is divided by 1000, so a stored 2500 returns 2.5.
        return winchState.getPosition() / 1000f;
    }

    public WinchProfileConfig getProfileConfig(){
        return this.profileRunner.getConfig();
    }

    public WinchProfileRunner getProfileRunner() {
        return profileRunner;
    }

    public short getProtocolVersion() {
        return winchState.getProtocolVersion();
    }

    public boolean getReadyState() {
        return winchState.getReadyState();
    }

    public short getSoftwareVersion() {
        return winchState.getSoftwareVersion();
    }

    public List<String> getStatusWords() {
        return winchState.getStatusWords();
    }

    @Override
    public double getVelocity() {
        return winchState.getVelocity();
    }

    @Override
    public WinchState getWinchState() {
        return winchState;
    }

    public short getWinchVersion() {
        return winchState.getWinchVersion();
    }

    public boolean getWireError() {
        return winchState.getWireError();
    }

    public boolean isConnected() {
        return winchState.isConnected();
    }

    public boolean isPcControlled() {
        return winchState.isPcControlled();
    }

    @Override
    public boolean isDrumLimitOverrideActive(){
        return winchState.isDrumLimitOverrideActive();
    }
    
    @Override
    public boolean isRunning() {
    	return running;
    }
    
    @Override
    public boolean isProfileInProgress(){
    	// Returns false when no runner has been set, as well as when the runner is idle.
    	if(profileRunner != null && profileRunner.isInProgress())
    	{
    		return true;
    	}
    	return false;
    }
    
    @Override
    public boolean isSimulated() {
        return isSimulated;
    }

    @Override
    public void sendCommand(ControlCommand command) {
        connection.sendCommand(command);
        // The command is always sent; ping and move commands are left out of the log and every
        // other command is logged afterwards.
        if (!(command.isPing()||command.isMove())){
            LOG.info(String.format("Sending command : %s", command.toString()));
        }
    }
    

    public void setProfileRunner(WinchProfileRunner runner){
        this.profileRunner = runner;
    }

    @Override
    public void setSerialNumberInCervello(String serialNumber){
    	LOG.info("Attempting to set Cervello instrument SN to " + serialNumber);
    	CervelloCommunicator.updateSerialNumber(serialNumber);
    }

	@Override
	public Launcher getLauncher() {
		return this.launcher;
	}

	@Override
	public void setLauncher(Launcher launcher) {
		this.launcher = launcher;
	}

	public boolean hasChartModel() {
    	if(chartModel != null) {
    		return true;
    	} 
		return false;
	}

	public Chartable getChartModel() {
		return chartModel;
	}
	
	public void setChartModel(Chartable model) {
	    this.chartModel = model;
	}

	public ICoreInstrument getInstrumentPersonna() {
		// Builds a new wrapper on each call, so callers never share one instance.
		return new WinchInstrument(this);
	}
	
	/**
	 * Create and return a temporary live dataset.
	 * In the case of the winch, this dataset only contains the two channels for length and velocity.
	 * 
	 * @return A live dataset for the winch, or null if the file path could not be built
	 */
	public RSKDataset createLiveDataset(Chartable model) {
		
		//Create metadata for the live dataset
		RSKDataset dataset = new RSKDataset();		
		dataset.setIsLive(true);
		dataset.setDbType(DBType.LIVE);
		dataset.setDBVersion(DBVersion.V_2_18_2);
        dataset.setLoggerModel(MODEL);
		dataset.setLoggerSerial(SERIAL_NUMBER);
		dataset.setFirmwareType(FirmwareType.UNKNOWN);
		dataset.setLoggerFirmware(FirmwareVersion.of("1.0"));
		
		//The winch is always acquiring, but the fetching rate is per second.
		dataset.setIsStreaming(true);
		dataset.setFetchingRate(1000);
		
        //Instantiate the channels
        L2RuskinChannel[] instrumentChannels = getChannels();
    	
		//Set live buffer limit for dataset instrument channels
        for(int n=0; n<instrumentChannels.length; n++){
        	// Each channel is capped at the live-plot sample limit from preferences, read at the
        	// moment the dataset is created.
        	instrumentChannels[n].setMaximumItemCount(RBRPreferences.getLivePlotSampleCountLimit());
            dataset.addChannel(instrumentChannels[n]);
		}
		
		// Asks for a name that is not yet taken in the realtime directory, based on a timestamped
		// winch_*.rsk name.
		String fullFilePath = FilenameUtils.getFirstUniqueFilename(Paths.get(RBRPreferences.getRealtimeDirectory()).toString(), getFilename()).toString();
		Path fileName = Paths.get(fullFilePath).getFileName();
		// A path with no file-name part (such as a bare root) yields null; the method then returns
		// null and leaves the dataset without a path or file name.
		if(fileName == null){
			LOG.error("Live dataset file path not initialized properly.");
			return null;
		}
		dataset.setFileFullPath(fullFilePath);
		dataset.setFilename(fileName.toString());
		
		// Marks simulation mode according to whether a simulator was supplied, with a sampling
		// period of 1.
		dataset.setIsSimulationMode(isSimulated);
		dataset.setSimulationSamplingPeriod(1);

		return dataset;
	}

	@Override
	public double getLaunchTolerance() {
		return this.launchTolerance;
	}

	@Override
	public boolean hasSlowThrottle() {
		return this.hasSlowThrottle;
	}
	
	@Override
	public boolean hasStopCommand() {
		return this.hasStopCommand;
	}


	private L2RuskinChannel[] getChannels() {
		// Two channels, length at index 1 and velocity at index 2, each given its own calibration
		// object.
		L2RuskinChannel length = new L2RuskinChannel("leng00"); 
        length.setIndex(1);
        length.setCalibration(getCalibration());
        	
        L2RuskinChannel velocity = new L2RuskinChannel("velo00"); 
        velocity.setIndex(2);
        velocity.setCalibration(getCalibration());
        
        L2RuskinChannel[] channels = {length, velocity}; 
        
        return channels;
	}
	
	private IL2Calibration getCalibration(){
		// An empty coefficient array is passed, so the generic calibration receives no
		// coefficients.
		double[] coefficients = new double[0];
		return new L2GenericCalibration(coefficients);
	}
	
	private String getFilename() {
        // Embeds the current time formatted for file names, so datasets created at different times
        // get different base names.
        return String.format("winch_%s.rsk", TimeUtils.formatInstantForFilename());
    }
	
}

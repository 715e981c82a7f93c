/*
 * Adapts the generic logger2 instrument driver to a single-channel instrument model. The
 * constructors fill the shared description with fixed capabilities. setup then reads connection,
 * channel, logger and developer details in that order and, in factory mode, builds one front-end
 * module from the first measured channel. Read methods parse key/value replies from the command
 * handler into the description; setters build key/value maps and write them back, with the shared
 * expectResponseFromSetCommands flag deciding whether a reply is checked. Calibration coefficients
 * travel in both directions as hex strings of 32-bit float bit patterns.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.transports.TransportEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PhysicalSolo extends PhysicalL2 {
	private static final Logger LOG = Logger.getLogger(PhysicalSolo.class);

    /**
     * Stays null until the factory branch of setup assigns the base address of the matching
     * channel type. getCurrentInterrogationAddress unboxes it, so calling that earlier throws
     * NullPointerException.
     */
    private Integer currentFEModuleInterrogationAddress;  //Generally we already know this by the Channel's TypeKey and a table like the L2ChannelKeyEnum
    /**
     * Starts empty and is replaced by a new one-element list in factory setup.
     * getChannelModuleList hands out this same list object, so a list obtained before setup does
     * not see the replacement.
     */
    private List<AbstractFEModule> frontEndCardsList = new ArrayList<AbstractFEModule>();
        
	/**
	 * Sets only power capacity and supply; every other description flag keeps whatever the
	 * superclass constructor left.
	 */
	public PhysicalSolo(ITransport _transport){
		super(_transport);
	    description.setPowerCapacity(L2Power.Capacity.capSolo);
	    description.setPowerSupply( "none");
	}

	/**
	 * Sets the fixed capabilities of this model: one internal cell, no serial port, firmware
	 * update allowed, and fast continuous sampling. Fast continuous is assumed here and is
	 * switched off later only if readSamplingDetails gets a command error.
	 */
	public PhysicalSolo(ITransport _transport,Map<String,String> id) {
		super(_transport, id);
        description.setPowerCapacity(L2Power.Capacity.capSolo);
        description.setInternalBatteryCarriage(Carriage.SL);

        description.setHasSerial(false);
        description.setIsFirmwareUpdateAllowed(true);
        
        description.setHasFastContinuous(true);
        
        description.setOutputFormat( L2OutputFormat.RAWTEXT01); //Logger2
        // The supported-formats array holds just the current format, so no other output format can
        // be selected.
        description.setSupportedOutputFormats(new L2OutputFormat[] {(description.getOutputFormat())});

        description.setHasInstrumentAltitude( false);
        description.setInstrumentAltitude(0.0);
		description.setPCBVersion( "C");
        description.setHasPrompt(false);
        description.setPromptEnabled(true);
        description.setHasConfirmation(false);
        description.setConfirmationEnabled(true);
        description.setCPUVersion("");
        
        // The value 500 is temporary; readSamplingDetails overwrites the user period limit from
        // the fast continuous capability.
        description.setUserPeriodLimit(500);

        description.setPowerSupply(  "none");
        description.setPowerSupply(description.getPowerSupply());
        description.setPowerCapacity( L2Power.Capacity.capSolo);

		description.setMemoryType( MemoryType.MT29F1G01AAADD);
		description.setPCBVersion( "C");	
        description.setInternalPowerCellCount(1);

	}


	@Override
	public boolean enterBSLMode( String fwVersion, String l2FlashString, int firmwareType) throws InstrCommException{
		// If stopInstrument or eraseMemory throws, the exception propagates and the bootloader
		// command is never sent.
		stopInstrument(); //Stop the instrument and clear its memory before entering the bootloader
        eraseMemory(); 

		return this.enterBSLMode("#bsl", this.getBSLMap( l2FlashString,firmwareType,fwVersion));
	}
	
	@Override 
	public int getCurrentInterrogationAddress(){
		return this.currentFEModuleInterrogationAddress;
	}
	
	@Override
	public List<AbstractFEModule> getChannelModuleList(){
		return this.frontEndCardsList;
	}
	
	@Override
	public boolean isInterrogatingFEModules(){
		return false;
	}
	
	@Override
	public boolean isSupported() {    	
    	if(this.description.getFirmwareVersion().isOlderThan(this.description.getFirmwareType().getMinimumSupportedVersion()) ||
    			this.lifecycle.isFailToInterrogate()){
    		return false;
    	}

    	return true;
	}

	@Override
	protected void readChannelInformation() throws InstrCommException {
		super.readChannelInformation();
		
		switch ( L2ChannelKeyEnum.get( description.getChannels()[0].getTypeKey())){
            case PRESSURE_SOLO_TIDE:
                description.setHasTides( true);
                description.allowTide( true);
                description.setCapableTide( true);
                break;

            case PRESSURE_SOLO_WAVE:
                description.setHasWaves( true);
                description.setHasFastWave( true);
                description.allowWave( true);
                description.setCapableWave( true);

                description.setHasTides( true);
                description.setHasFastTide( true);
                description.allowTide( true);
                description.setCapableTide( true);
                break;
			default:
				break;
		}
	}
	
	@Override
	protected double[] readCoefficientsFromMap(String prefix, Map<String,String>map) {
        ArrayList<Double> coefficientList = new ArrayList<Double>();

		for(int coefIndex = 0; map.containsKey(prefix + coefIndex);coefIndex++){
			String coeff = map.get(prefix + coefIndex);

            try{
                long longCoeff = Long.parseLong(coeff,16);
                float floatCoeff = Float.intBitsToFloat((int)longCoeff);

    			coefficientList.add( (double)floatCoeff);
            } catch( NumberFormatException e){
    			coefficientList.add( 0.0);
            }
        }

        return coefficientList.stream().mapToDouble(Double::doubleValue).toArray();
	}
	
	@Override
	protected void readConnectionInformation()throws InstrCommException {
		if( this.getTransport() instanceof TCPIPTransport){
			description.setLink( Link.TCP.toString());
		} else {
			description.setLink( Link.USB.toString());
		}
	}
	
	@Override
	public void readLoggerDetails() throws InstrCommException {
		this.readCalibrationInformation();
	    this.readMemoryInformation();
	    this.readPowerInformation();
	    
	    this.readLoggingParameters();
	}
	
	private void readLoggingParameters() throws InstrCommException {
		// Reads the start and end times and the sampling details first, then picks the sub-second
		// rate table by firmware type. The four high-rate types also force sensor power always on;
		// the default branch leaves that setting as it is.
		this.getLoggingStartTime();
		this.getLoggingEndTime();
		this.readSamplingDetails();
		
        switch( description.getFirmwareType()){
            case SOLO_D_10HZ:
                description.getParameters().setIsSensorPowerAlwaysOn(true);
            	description.setSupportedSamplingRates(SubSecondPeriod.getSolo10HZRates());
                break;

            case SOLO_D_20HZ:
            	description.getParameters().setIsSensorPowerAlwaysOn(true);
            	description.setSupportedSamplingRates(SubSecondPeriod.getSolo20HZRates());
                break;

            case SOLO_D_40HZ:
            	description.getParameters().setIsSensorPowerAlwaysOn(true);
            	description.setSupportedSamplingRates(SubSecondPeriod.getSolo40HZRates());
                break;

            case SOLO_D_4HZ:
            	description.getParameters().setIsSensorPowerAlwaysOn(true);
            	description.setSupportedSamplingRates(SubSecondPeriod.getSolo4HZRates());
                break;

            default:
            	description.setSupportedSamplingRates(SubSecondPeriod.getSoloRates());
                break;
        }
	}
	
	@Override
	public Map<String, String>readPowerStatusInformation() throws InstrCommException {
		try{
			//Power status: source, int, ext and remaining
			Map<String, String> map = this.readMapFromLogger("powerstatus","(.*)\r\n");
			if(map.containsKey("source")){
				String source = map.get("source");
				description.setPowerSource( L2Power.Source.stringToSource(source));
			} else {
				description.setPowerSource( L2Power.Source.USB);
			}
			
			if(map.containsKey("int")){
				description.setInternalPower( this.convertPowerString(map.get("int")));
				map.put("int", Double.toString( description.getInternalPower()));
                description.setHasInternalPower( true);
			} 
			
			if(map.containsKey("ext")){
				description.setExternalPower( this.convertPowerString(map.get("ext")));
				map.put("ext", Double.toString( description.getExternalPower()));
				description.setHasExternalPower( true);
				
			}
			
			if(map.containsKey("remaining")){
                description.setHasRemainingBatteryCapacityCapability(true);

				String remaining = map.get("remaining");
				// The hex value is divided by 1000 with integer division: "3E8" is 1000, which
				// gives 1.
				long remainingCapacity = Long.parseLong(remaining, 16)/1000L; //Hex value, scaled down by 1000

				// Used capacity is derated capacity minus remaining. For example, derated 100 and
				// remaining 30 give 70. A remaining value of 120, or of 0, stores 0 instead of a
				// negative or full-usage figure.
				if(remainingCapacity == 0 || (description.getInternalBattery().getDeratedCapacity() - remainingCapacity < 0)) {
					//Set used capacity to zero
                	description.setUsedInternalCapacity(0.0);
				} else {
                	description.setUsedInternalCapacity(description.getInternalBattery().getDeratedCapacity() - remainingCapacity);
				}
			}
			
	        return map;
		} catch( Exception e){
			LOG.error( e.getMessage());
			throw new InstrCommException( e.getMessage());
		}
	}

	@Override
	public void readPowerSupplyInformation() throws InstrCommException {
		// A fixed "none"; the instrument is not queried.
		description.setPowerSupply(  "none");		
	}

	@Override
	protected L2RangingInformation readRangingInformation(int channelIndex, AbstractFEModule module) {
		// Ranging is always non-switching, whatever the channel or module; no command is sent.
		return new L2RangingInformation(L2RangingInformation.RangingMode.NON_SWITCHING);
	}

	@Override
	protected void readSamplingDetails() throws InstrCommException {
        // The lock is held across the read and the parse so that no other exchange can use the
        // handler between them.
        synchronized (this.commandhandler) {
    		try{
    			String response = this.commandhandler.readValueFromLogger("sampling","(.*)\r\n");
    			
    			Map<String,String>map = this.commandhandler.parseKeyValuesFromResponse("sampling", response);
    			if(map.containsKey("mode")){
    				description.setSamplingMode(SamplingMode.getSampleMode( map.get("mode")));
    				// A missing or unrecognised mode defaults to continuous.
    				if(description.getSamplingMode().equals(SamplingMode.UNKNOWN)) description.setSamplingMode( SamplingMode.CONTINUOUS); //Default to continuous
    			}else {
    				description.setSamplingMode( SamplingMode.CONTINUOUS); //Default to continuous
    			}
    			
                if( map.containsKey("period")) {
                    long samplingPeriodInMillis;
    
                	String loggerSamplePeriod = map.get("period");
    
                    try {
                        // A plain number is taken as milliseconds. Below 1000 it is kept only when
                        // fast continuous is available and SubSecondPeriod maps it to a rate other
                        // than ONE_HZ; otherwise it is forced to 1000.
                        samplingPeriodInMillis = Integer.parseInt(loggerSamplePeriod);
                        if(samplingPeriodInMillis < 1000){
                        	Boolean found = false;
                        	if(description.hasFastContinuous()){
    	    	        		if(!SubSecondPeriod.getRate(samplingPeriodInMillis).equals(SubSecondPeriod.ONE_HZ)) found = true;
                        	}
    	    	        	if(!found) {
                                LOG.info( "Sampling period seems bogus so we are setting it to 1000ms" );
                                samplingPeriodInMillis = 1000;
    	    	        	}
                        }
                    } catch (NumberFormatException e) {
                        try {
                            // A non-numeric period is read as the logger's rate string: the whole
                            // seconds times 1000, plus the sub-second part in milliseconds. If
                            // neither form parses, the reply is reported as garbled.
                            samplingPeriodInMillis = L2Utilities.convertRBRLogger2SampleRateStringtoInteger( loggerSamplePeriod);

                            samplingPeriodInMillis *= 1000;
                            samplingPeriodInMillis += L2Utilities.convertRBRLogger2SampleRateStringtoSubSeccondInteger( loggerSamplePeriod);
                        } catch (RBRIllegalArgumentException e2) {
                            throw new InstrCommException( "Garbled response from instrument: " + loggerSamplePeriod);
                        }
                    }
                    description.setLoggingSamplingPeriod(samplingPeriodInMillis);
                }
                    
                if( map.containsKey( "count")) {
                    String count = map.get("count");
               		// A non-numeric count throws NumberFormatException. Only
               		// InstrCommCommandException is caught below, so this exception leaves the
               		// method.
               		description.setBurstingCount(Integer.parseInt(count));
                }
                            
                if( map.containsKey( "interval")) {
                    String period = map.get("interval");
                     int bstPeriod = Integer.parseInt(period);
                     // A negative interval becomes 1000 ms with a count of 2. An interval under
                     // 1000 survives only if fast continuous is available and it exactly equals
                     // some SubSecondPeriod's period; for example, 250 survives only if such a
                     // period exists. When the interval is replaced, the forced count of 2
                     // overrides any count read above.
                     if(bstPeriod < 0){
                         bstPeriod = 1000;
                         LOG.info( "Burst interval seems bogus so we are setting it to 1000ms and count to 2" );
                         description.setBurstingCount(2);
                     } else if ( bstPeriod < 1000) {
                    	boolean found = false;
                    	if(description.hasFastContinuous()){
	                    	for(SubSecondPeriod ssperiod : SubSecondPeriod.values()){
	                    		if(ssperiod.getPeriod() == bstPeriod) {
	                    			found = true;
	                    			break;
	                    		}
	                    	}
                    	}
                    	if(!found){
                            LOG.info( "Burst interval seems bogus so we are setting it to 1000ms and count to 2" );
                            bstPeriod = 1000;
                            description.setBurstingCount(2);
                    	}
                    }
                    description.setBurstingInterval(bstPeriod);
                }
                
                description.setHasUserPeriodLimit(false);
                // The user limit is the TWO_HZ period when fast continuous is available and the
                // ONE_HZ period otherwise. The factory limit follows the capable flag instead of
                // the has flag.
                description.setUserPeriodLimit( description.hasFastContinuous() ? SubSecondPeriod.TWO_HZ.getPeriod() : SubSecondPeriod.ONE_HZ.getPeriod());
                description.setHasFactoryPeriodLimit( false);
                description.allowFastContinuous( description.hasFastContinuous());
                description.setUserPeriodLimit( description.getUserPeriodLimit());
                description.setFactoryPeriodLimit( description.isCapableFastContinuous() ? SubSecondPeriod.TWO_HZ : SubSecondPeriod.ONE_HZ);

    		} catch (InstrCommCommandException e){
    			//Disable fast continuous
    			description.setCapableFastContinuous(false);
    			// A command error here is taken to mean the instrument lacks sub-second support.
    			// All three fast continuous flags are cleared, so later period checks fall back to
    			// 1000 ms.
    			description.allowFastContinuous(false);
    			description.setHasFastContinuous(false);		
    		}
        }
	}

	@Override
	protected IL2Sensor readSensorInformation(int index, AbstractFEModule module, String channelLabel) {
		return null;
	}

	@Override
	protected void readSVNVersion() throws InstrCommException {
		// Stores Integer.MIN_VALUE without querying the instrument.
		description.setSVNVersion(Integer.MIN_VALUE);
	}

	@Override
	public boolean resetBatteryCounter() throws InstrCommException {
        if(!description.hasRemainingBatteryCapacityCapability()){
            return false;
        }
        if(description.getModel().equals(Model.RBRSOLO)){
        	description.setRemainingBatteryCapacity(33696000L);
        }
		return setRemainingBatteryCapacity(description);
	}

	@Override
	protected boolean setAltitude( L2Description uiDescription) throws InstrCommException {
		// Altitude is not supported on this model, so the method reports success without writing
		// anything.
		return true;
	}

	@Override
	protected boolean setConfirmation( L2Description uiDescription) throws InstrCommException {
		// Only writes when the requested description has a confirmation setting, and returns true
		// otherwise. The write itself uses the old expectResponseFromSetCommands value. Afterwards
		// the flag follows the confirmation state, so later setters wait for replies only while
		// confirmation is on.
		if( uiDescription.hasConfirmation()) {
			synchronized(this.commandhandler){
				if(this.commandhandler.writeSingleValueToLogger("confirmation", "state", 
						com.jalrivio.ruskin.data.logger2.commandset.State.getState( uiDescription.isConfirmationEnabled()), expectResponseFromSetCommands)){
	            	if(!expectResponseFromSetCommands) LOG.warn("No verification that prompt was set correctly yet");

	            	expectResponseFromSetCommands = uiDescription.isConfirmationEnabled();
	                
	                return true;
	            }
	            else {
	                LOG.warn("Regimes PERMISSION was not set correctly");
	
	                return false;
	            }
			}
        }

        return true;
	}

	@Override
	protected boolean setIDParameters(final L2Description newdescription) throws InstrCommException {
        // Pads the serial to six digits, so "123" is sent as "000123". A non-numeric serial throws
        // NumberFormatException. The description keeps the unpadded string.
        String serialID = String.format("%06d", Integer.parseInt( newdescription.getSerialID()));
        if( !writeKeyToLogger( "id", "serial", serialID, expectResponseFromSetCommands, false, true)){
            return false;
        }

        description.setSerialID( newdescription.getSerialID());
		// Reports the transport as CONNECTED again, using the instrument name as it stands after
		// the serial change.
		getTransport().setStatus( TransportEnum.CONNECTED, getInstrumentName());

        return true;
	}

	@Override
	protected void setFirmwareType( Map<String,String>id) {
        // The fwtype entry is an integer code looked up in FirmwareType. When the entry is absent,
        // SOLO_T is assumed.
        if(id.containsKey("fwtype")){
        	String type = id.get("fwtype");
        	description.setFirmwareType(FirmwareType.getFirmwareType(Integer.parseInt(type)));
        } else description.setFirmwareType(FirmwareType.SOLO_T);
	}
	
	@Override
	public void setLoggingEnabled( final boolean enabled) throws InstrCommException {	
		if( enabled) {
			InstrumentState state = this.getInstrumentState();
			if( state.isEnabled()) {
                if( state.isErasing()) {
                    throw new InstrCommBusyException( "Erasing memory");
                }

			} else {
				lifecycle.setErasingMemory( true);
		        new Thread( "EraseMemory") {
					@Override
		            public void run() {
	                    try {
	                            // Waits one second before taking the handler lock and erasing.
	                            Thread.sleep( 1000);
	                        } catch( InterruptedException e1) {
	                            LOG.error( e1.getMessage());
	                        }

	                	try {
		                    synchronized( commandhandler) {
		                        Integer attempts = 0;
		                        // Makes up to three erase attempts: failures at attempts 0 and 1
		                        // increment the counter, and a failure at 2 clears the erasing
		                        // flag and rethrows to the outer catch. Setting attempts to 3 ends
		                        // the loop after a success.
		                        while(attempts < 3) {
		                        	try {
			                        	eraseMemory();
			                            attempts = 3;
		                        	} catch( InstrCommException e) {
		                        		if(attempts+1 >= 3) {
		                        			lifecycle.setErasingMemory( false);
		                        			throw e;
		                        		} else {
		                        			attempts++;
		                        		}
		                        	}
		                        }
                                if( startNow) {
                                    // With startNow set, logging is scheduled for five seconds
                                    // after the FSM's current time.
                                    setLoggingStartTime( serverLoggerModel.getFSM().getTime() + 5*1000);
                                }
		                        // Uses the erase timeout because the enable reply can take as long
		                        // as an erase.
		                        String response = commandhandler.readValueFromLogger( "enable", "(.*)\r\n", commandhandler.getEraseTimeout());
		                        response = commandhandler.parseValueFromResponse( "enable", response);
		            			if( L2State.getState( response).isLogging() || L2State.getState( response).isPending()) {
		            				LOG.info( "Logger is now : " + L2State.getState( response).toString());
		            			}
		                      }
	                       // The erasing flag is cleared on both success and failure, so state
	                       // checks stop reporting an erase in progress.
	                       lifecycle.setErasingMemory( false);
	                	} catch( InstrCommException e) {
	                		lifecycle.setErasingMemory( false);
		                    LOG.error( e.getMessage());
		            	}			
		          }
		        }.start();
	        }
		} else {
			synchronized( commandhandler) {			
				// Disabling sends stop and waits up to twice the minimum sampling period for the
				// reply.
				String response = commandhandler.readValueFromLogger( "stop", "(.*)\r\n", description.getMinimumSamplingPeriod()*2);
		        commandhandler.parseValueFromResponse( "stop", response);
			}
            LOG.info( "Instrument stopped");
		}
	}

	@Override
	protected boolean setRemainingBatteryCapacity( final L2Description uiDescription) throws InstrCommException {
        // Without the capability, nothing is written and the method still reports success.
        if( !uiDescription.hasRemainingBatteryCapacityCapability()) return true;

        long remainingCapacity = uiDescription.getRemainingBatteryCapacity();

        // Negative values are clamped to 0. The result is then multiplied by 1000, the inverse of
        // the divide-by-1000 in readPowerStatusInformation; for example, 5 is sent as the hex form
        // of 5000.
        if( remainingCapacity < 0) {
            remainingCapacity = 0;
        }

        remainingCapacity *= 1000;

        String value = convertToHexString(remainingCapacity);
        if( writeKeyToLogger( "powerstatus", "remaining", value, expectResponseFromSetCommands, false, true)){
           	// The stored value is the clamped value in the description's unit, not the scaled one.
           	description.setRemainingBatteryCapacity(remainingCapacity / 1000);

        	if(!expectResponseFromSetCommands) LOG.warn("No verification that POWERSTATUS REMAINING was set correctly yet");
            
            return true;
        } else {
            LOG.warn("POWERSTATUS REMAINING was not set correctly");
            
            return false;
        }
    }

	@Override
	protected boolean setSampling( final L2Description uiDescription) throws InstrCommException {
		Map<String, String>map = new HashMap<String, String>();
        map.put("mode", uiDescription.getSamplingMode().toString());
        map.put("period", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
        if(uiDescription.hasTides()){
            map.put("count", String.valueOf(uiDescription.getBurstingCount()));
            map.put("interval", String.valueOf(uiDescription.getBurstingInterval()));           
        }

        synchronized( this.commandhandler) {			
    		if(!commandhandler.writeMulipleValuesToLogger("sampling",  map, expectResponseFromSetCommands)){
    			LOG.warn("sampling was not set correctly");
    			
    			return false;
    		}
    		
        	// Only period and mode are copied into the local description on success; count and
        	// interval are left unchanged here.
        	description.setLoggingSamplingPeriod(uiDescription.getLoggingSamplingPeriod());
            description.setSamplingMode(uiDescription.getSamplingMode());

            if(expectResponseFromSetCommands) LOG.warn("sampling details were set correctly");
			else LOG.warn("No verification that sampling was set correctly yet");
			
            return true;
		}
	 }

	@Override
	protected synchronized void setup() throws InstrCommException {
        LOG.info("**Starting readPrimaryInstrumentParameters");
        if( this.isSupported()) {
            this.readConnectionInformation();
            this.readChannelInformation();
            this.readLoggerDetails();
            this.readDeveloperDetails();
        }
   
        if( RuntimeOptions.isFactory()){
            if( this.description.getMeasuredChannels().length < 1){
                // With no measured channels this returns early, which also skips re-enabling
                // streamed data at the end.
                return;
            }
        	       	
            VoltageModuleConfiguration rangingInfo = null;

        	description.setHasFrontEndCommunication(true);
        	Map<String,String> map = new HashMap<String,String>();
        	//Lets get the voltage parameters
        	for( L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()){
        		// Matches the first measured channel's type key against every enum entry. If none
        		// matches, rangingInfo stays null and the interrogation address is not set; if
        		// several match, the last one wins.
        		if(channel.getKey().equals(description.getMeasuredChannels()[0].getTypeKey())){
                    map.put("T", channel.getModuleType().getTypeString());
                    map.put("A", String.valueOf(channel.getModuleType().getBaseAddress()));

                    rangingInfo = new VoltageModuleConfiguration(channel);

                    //We are interrogating the only channel
                    this.currentFEModuleInterrogationAddress = channel.getModuleType().getBaseAddress();
        		}
        	}

        	// Adds the firmware version and fixed H and r entries to the map before the module is
        	// built from it.
        	map.put("F", description.getFirmwareVersion().toString());
        	map.put("H", "1");
        	map.put("r", "0");
        	
            AbstractFEModule module = new com.jalrivio.ruskin.data.sensors.Module( map, description.getFirmwareVersion(), description.getFirmwareType());
            // The module takes its channel from the first configured module and its configuration
            // table from the matched channel type.
            module.setChannel( description.getConfiguredModules()[0].getChannel());
            //Apply the Front End Configuration Table
            module.setFEConfigurationTable( rangingInfo);            
            this.frontEndCardsList = new ArrayList<AbstractFEModule>();
            this.frontEndCardsList.add( module);
        }
        
        // Streamed data is processed again only once setup reaches this point.
        streamer.setIgnoreStreamedData(false);
    }
	
	@Override
    protected boolean writeCoefficients( final double[] coefficients, final long time, String prefix, int channelIndex) throws InstrCommException {
		Map<String, String> map = new TreeMap<String, String>();

		//Coefficients are written to the logger in batches
		for(int j = 0; j < coefficients.length; j++){
			//Set the time of this coefficient
			if(map.isEmpty()){
				map.put("datetime", TimeUtils.formatInstantForLogger2( time));
			}
			Float floatvalue = (float) coefficients[j];
            int intCoeff = Float.floatToIntBits(floatvalue);
			// Writes the reverse of readCoefficientsFromMap: 1.0 becomes "3F800000" and -1.0
			// becomes "BF800000". Leading zeros are dropped, so 0.0 is sent as "0".
			String coeff = Integer.toHexString(intCoeff).toUpperCase(Locale.ROOT);
			map.put(prefix + j, coeff);
			
			if(j > 0 && j%7 == 0){
                if( !writeCalibration(map, channelIndex)){
                    return false;
                }
				
				map.clear();
			}
        }
		
		if( !writeCalibration(map, channelIndex)) {
		    return false;
        }
		
		return true;
	}

	@Override
	public boolean writeFactoryDescriptionToLogger( final L2Description newdescription) throws InstrCommException, RBRIllegalArgumentException {
        // Writes the ID first, then re-reads the calibration and writes back each measured
        // channel's coefficients. Next it copies the serial and model, resets the battery capacity
        // when that capability exists, and finally locks the instrument. Any failed step returns
        // false before lockOn is called.
        if( !setIDParameters( newdescription)) {
            return false;
        }

        this.readCalibrationInformation();
        IL2Calibration[] calibrations = new IL2Calibration[ description.getMeasuredChannels().length];
        for( int i = 0; i < calibrations.length; i++) {
            calibrations[i] = description.getMeasuredChannels()[i].getCalibration();
        }
        if( !setCalibrationCoefficients( calibrations)) {
            return false;
        }
        
        description.setSerialID( newdescription.getSerialID());
        description.setModel(  newdescription.getModel());

        if( description.hasRemainingBatteryCapacityCapability()){
        	// Uses the same fixed capacity value as resetBatteryCounter, but applies it here
        	// regardless of model.
        	description.setRemainingBatteryCapacity(33696000L);
            if( !setRemainingBatteryCapacity(description)) {
                return false;
            }
         }
       
        this.lockOn();
        
		return true;
	}
}

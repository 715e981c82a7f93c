package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * Instruments compliant to Logger2 Protocol
 * 
 */
public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener
{
	/** Class logger */
	private static final Logger LOG = Logger.getLogger( PhysicalL2.class );

	protected L2Description description;
	protected boolean expectResponseFromSetCommands = true;
	protected final InstrumentStreamer streamer = new InstrumentStreamer();
	private final List<Integer> bprAddresses = new ArrayList<>();

	// Lookup from sampling mode ordinals to switch indices
	private static volatile int[] $SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode;

	protected void readSamplingDetails() throws InstrCommException
	{
		try
		{
			// Get sampling details
			Map<String, String> map = readMapFromLogger( "sampling", "(.*)\r\n" );

			// Mode
			if( map.containsKey( "mode" ) )
			{
				description.setSamplingMode( SamplingMode.getSampleMode( map.get( "mode" ) ) );
			}

			// The switch maps the mode's ordinal through the lookup table, so the case numbers are
			// switch indices and not ordinals; reordering SamplingMode constants changes which
			// mode lands on 7 or 10. If no "mode" key was sent, the mode already held in the
			// description is used.
			switch( $SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode()[description.getSamplingMode()
					.ordinal()] )
			{
			case 7:
				description.getRegimesSamplingSchedule().setIsEnabled( true );
				break;
			case 10:
				description.setSamplingMode( SamplingMode.CONTINUOUS );
				break;

			default:
				break;
			}

			// Period
			if( map.containsKey( "period" ) )
			{
				// Period is returned in ms
				int samplingPeriodInMillis;
				try
				{
					samplingPeriodInMillis = Integer.parseInt( map.get( "period" ) );
				}
				catch( NumberFormatException e )
				{
					// An unparsable period falls back to 1000 ms (1 Hz) instead of failing the
					// whole read.
					samplingPeriodInMillis = 1000;
				}

				// Force fast periods back to 1Hz unless fast periods are allowed
				if( samplingPeriodInMillis < 1000 )
				{
					// Periods under 1000 ms, for example 167, survive only when allowFastPeriod()
					// says so; otherwise they become 1000.
					if( !allowFastPeriod() )
					{
						samplingPeriodInMillis = 1000;
					}
				}
				description.setLoggingSamplingPeriod( samplingPeriodInMillis );
			}

			// Bursting count
			if( map.containsKey( "burstlength" ) )
			{
				String count = map.get( "burstlength" );
				description.setBurstingCount( Integer.parseInt( count ) );
			}

			// Bursting interval
			if( map.containsKey( "burstinterval" ) )
			{
				// Burst interval is returned in ms
				int bstPeriod;
				try
				{
					bstPeriod = Integer.parseInt( map.get( "burstinterval" ) );
				}
				catch( NumberFormatException e )
				{
					bstPeriod = 1000;
				}

				// A negative interval resets both interval and count together, to 1000 ms and 2,
				// so the pair stays consistent.
				if( bstPeriod < 0 )
				{
					bstPeriod = 1000;
					LOG.info( "Burst interval seems bogus so we are setting it to 1000ms and count to 2" );
					description.setBurstingCount( 2L );
				}
				else if( bstPeriod < 1000 )
				{
					// HACK: check Bursting period is sub-second
					boolean allowedFast = false;
					if( description.hasFastContinuous() )
					{
						if( !SubSecondPeriod.getRate( bstPeriod ).equals( SubSecondPeriod.ONE_HZ ) )
						{
							allowedFast = true;
						}
					}

					if( allowedFast == false )
					{
						LOG.info( "Burst interval seems bogus so we are setting it to 1000ms and count to 2" );
						bstPeriod = 1000;
						description.setBurstingCount( 2L );
					}
				}
				description.setBurstingInterval( bstPeriod );
			}

			// User period limit
			if( map.containsKey( "userperiodlimit" ) )
			{
				description.setHasUserPeriodLimit( true );

				String userPeriodLimit = map.get( "userperiodlimit" );
				description.setUserPeriodLimit( Integer.parseInt( userPeriodLimit ) );

				// A user limit equal to the 1 Hz period disables every fast mode, because no
				// sub-second rate is then reachable.
				if( description.getUserPeriodLimit() == SubSecondPeriod.ONE_HZ.getPeriod() )
				{
					description.setHasFastContinuous( false );
					description.setHasFastAverage( false );
					description.setHasFastBurst( false );
					description.setHasFastTide( false );
					description.setHasFastWave( false );
				}

				// Now make sure that the Logger sampling period is not faster than the user limit
				if( description.getLoggingSamplingPeriod() < description.getUserPeriodLimit() )
				{
					description.setLoggingSamplingPeriod( description.getUserPeriodLimit() );
				}
				
				//set the factory limit
				readFactoryPeriodLimit();
			}
			else
			{
				// Without a user limit key, the limits come from the fast flags: six hertz when
				// fast continuous is present or capable, otherwise one hertz.
				description.setUserPeriodLimit( description.hasFastContinuous() ? SubSecondPeriod.SIX_HZ.getPeriod() : SubSecondPeriod.ONE_HZ.getPeriod() );
				description.setFactoryPeriodLimit( description.isCapableFastContinuous() ? SubSecondPeriod.SIX_HZ : SubSecondPeriod.ONE_HZ );
			}

			// Set of supported sampling Rates in the description
			description.setSupportedSamplingRates( SubSecondPeriod.getUserRates( description.getUserPeriodLimit() ) );
			description.setUserPeriodLimit( description.getUserPeriodLimit() );
		}
		catch( InstrCommCommandException e )
		{
			// Exception code 9 from the sampling query is treated as fast continuous capability;
			// any other code falls back to the older per-firmware handling below.
			if( e.getExceptionCode() == 9 )
			{
				// Assume fast continuous
				description.setCapableFastContinuous( true );
			}
			else
			{
				getLoggingSamplingPeriod();


				// The mode faking below runs only when the firmware is not newer than 10.22, that
				// is, on 10.22 and older.
				if( !FirmwareVersion.of( "10.22" ).isOlderThan( getFirmwareVersion() ) )
				{
				
					// Fake sampling to wave mode if they have bursting
					if( description.hasBursting() && description.getMeasuredChannels().length <= 2 )
					{
						for( L2RuskinChannel channel : description.getMeasuredChannels() )
						{
							if( channel.isPressureChannel() )
							{
								// Change bursting mode to Wave mode
								if( description.getSamplingMode()
										.equals( SamplingMode.BURST ) )
									description.setSamplingMode( SamplingMode.WAVE );

								// Enable waves
								description.setHasWaves( true );
								break;
							}
						}
					}

					/*----- Reading and fake-predicting tide mode -----*/
					if( description.hasAveraging() && description.getMeasuredChannels().length <= 2 )
					{
						for( L2RuskinChannel channel : description.getMeasuredChannels() )
						{
							if( channel.isPressureChannel() )
							{
								// Change fake average mode from average to Tide mode
								if( description.getSamplingMode()
										.equals( SamplingMode.AVERAGE ) )
								{
									description.setSamplingMode( SamplingMode.TIDE );
								}

								description.setHasTides( true );
								break;
							}
						}
					}

					

				}

			}
		}
	}

	/**
	 * Read the channel specific sensor information from logger, setting some of the internal variables if necessary.
	 */
	protected IL2Sensor readSensorInformation(int indexOnLogger, AbstractFEModule module, String measurandCode)
	{
		IL2Sensor sensor = null;

		// Get the channel data
		L2ChannelType type = new L2ChannelType( module.getChannel().getChannel() );

		try
		{
			Map<String, String> map = readMapFromLogger( "sensor", indexOnLogger, "(.*)\r\n", false, true );
			// Derived BPR channels always get a frequency paros sensor, even when the logger
			// returns no fields; an empty map gets an empty serial so construction has a key to
			// read.
			if( type.isDerivedBPRPressureChannel() || type.isDerivedBPRTemperatureChannel() )
			{
				if( map.isEmpty() )
				{
					map.put( "serial", "" );
				}
				sensor = new L2FreqParosSensor( map, indexOnLogger );
			}
			else if( !map.isEmpty() )
			{

				sensor = new GenericSensor( map, indexOnLogger, measurandCode );
			}
		}
		catch( InstrCommException e )
		{
			if( type.isDerivedBPRPressureChannel() || type.isDerivedBPRTemperatureChannel() )
			{

				// On a communication failure only derived BPR channels still get a sensor, with
				// serial "0"; every other type returns null.
				sensor = new L2FreqParosSensor( "0", indexOnLogger );
			}
		}

		return sensor;
	}



	/**
	 * Read the sensor information for a measured channel, handling external paros sensors separately.
	 */
	protected IL2Sensor readMeasuredSensorInformation(int indexOnLogger, AbstractFEModule module, String measurandCode)
	{

		IL2Sensor sensor = null;

		// Get the channel data
		L2ChannelType type = new L2ChannelType( module.getChannel().getChannel() );

		try
		{


			// Process external paros sensors
			if( type.isBPRChannel() && type.isDerived() == false )
			{
				int baseAddress = module.getBaseAddress();

				if( !bprAddresses.contains( baseAddress ) )
				{
					bprAddresses.add( baseAddress );
					L2BPRParosSensor bprsensor = null;

					// make sure the configuration is read
					readModuleConfiguration( module );

					// Get the configuration for new BPRs
					L2FactoryParosModuleInformation info = (L2FactoryParosModuleInformation) module.getConfiguration( );

					ParosCalibration calib = info.getSensorCalibration();
					L2ParosUserSettings userSettings = info.getUserSettings();
					if( userSettings != null )
					{
						userSettings.setCrystalSettlingTime( info.getCrystalSettlingTime() );
					}


					// With no calibration no sensor is built, and null is returned while the
					// address stays recorded.
					if( calib != null )
					{
						bprsensor = new L2BPRParosSensor( calib.getSerial(), indexOnLogger );
						bprsensor.setCalibration( calib );
						bprsensor.setSettings( userSettings );
					}

					sensor = (bprsensor);

				}

				return sensor;
			}
		}
		catch( RBRErrorException e )
		{
			LOG.error( e.getMessage() );
		}

		// Else use the normal readSensorInformation for a standard sensor
		return readSensorInformation(indexOnLogger, module, measurandCode);


	}

	/**
	 * Set sub-device serial information
	 * 
	 * @throws InstrCommException
	 */
	protected void readSerialDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger( "serial", "(.*)\r\n" );
			description.setHasSerial( true );
			if( map.containsKey( "baudrate" ) )
				description.setSerialConnectionSpeed( Integer.parseInt( map.get( "baudrate" ) ) );
			if( map.containsKey( "mode" ) )
			{
				description.setHasSerialMode( true );
				description.setSerialMode( L2SerialMode.getMode( map.get( "mode" ) ) );
			}
			if( map.containsKey( "availablebaudrates" ) )
			{
				String baudString = map.get( "availablebaudrates" );
				// Available baud rates arrive separated by '|', so "9600|19200" gives {9600,
				// 19200}.
				String[] bauds = baudString.split( "\\|" );
				int[] availableBauds = new int[bauds.length];
				for( int i = 0; i < bauds.length; i++ )
					availableBauds[i] = Integer.parseInt( bauds[i] );

				description.setSerialSupportedConnectionSpeeds( availableBauds );
			}
		}
		catch( InstrCommException e )
		{
			// Serial details are not available on this device
		}

		// Runs whether or not the query succeeded, re-applying the current serial mode.
		description.setSerialMode( description.getSerialMode() );
	}

	/**
	 * Reads the settings hash block
	 * 
	 * @throws InstrCommException
	 */
	protected void readSettings() throws InstrCommException
	{
		Map<String, String> map = null;
		try
		{
			map = readMapFromLogger( "settings", "(.*)\r\n" );
		}
		catch( InstrCommCommandException e )
		{
			// Loggers without a settings block are skipped silently; other communication errors
			// still propagate.
			return;
		}
		parseSettings( map );
	}

	public boolean readSerialStreamingEnabled() throws InstrCommException
	{
		this.readStreamSerialDetails();
		return this.description.isRS232StreamingEnabled();
	
	}

	/**
	 * Collects the buffered and pending streamed readings and stores them
	 */
	@Override
	public void readStreamingData()
	{
		List<String> streamingDataReadings = new ArrayList<String>();
		boolean moreReadingsAvailable = true;
		String responseFormat = description.getOutputFormat().getReceiveExpression();

		// The command handler lock is held for the whole collection so no command traffic
		// interleaves with streamed data.
		synchronized( this.getCommandHandler() )
		{
			synchronized( this.getCommandHandler().getStreamingBuffer() )
			{
				while( this.getCommandHandler().getStreamingBuffer().size() > 0 )
				{
					// If we are handling serial of USB streaming, then we must ignore
					// the streamed data as the local data path is dedicated to this
					// process
					if( streamer.isIgnoreStreamedData() )
					{
						this.getCommandHandler().getStreamingBuffer().clear();
						return;
					}

					String response = (String) this.getCommandHandler().getStreamingBuffer().removeFirst();
					if( response != null )
					{
						streamingDataReadings.add( response );
					}
				}
			}

			if( !isDownloading() )
			{
				// If we are streaming we need to read the data from the port and add
				// it to the reading list
				try
				{
					// Reading continues until an empty or null response, which is taken to mean
					// the receive buffer is drained.
					while( moreReadingsAvailable )
					{
						String response = this.getCommandHandler().readReceiveBuffer( responseFormat );
						if( response != null && !response.isEmpty() )
						{
							streamingDataReadings.add( response );
						}
						else
						{
							moreReadingsAvailable = false;
						}
					}
				}
				catch( InstrCommException e )
				{
					// assume there are no more streaming events
				}
			}
		}
		// Storing happens after both locks are released.
		storeStreamedData( streamingDataReadings );
	}

	/**
	 * Get details for RS232 streaming status
	 * 
	 * @throws InstrCommException
	 */
	protected void readStreamSerialDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger( "streamserial", "(.*)\r\n", false, true );
			description.setCapableSerialStreaming( true );
			if( map.containsKey( "permission" ) )
			{
				String permission = map.get( "permission" );
				description.setHasRS232Streaming( Permission.isEnabled( permission ) );
				description.allowSerialStreaming( true );
			}
			if( map.containsKey( "state" ) )
			{
				description.setIsRS232StreamingEnabled( com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled( map.get( "state" ) ) );
				description.enableSerialStreaming( description.isRS232StreamingEnabled() );
				description.allowSerialStreaming( true );
				description.setHasRS232Streaming( description.isSerialStreamingAllowed() );
			}
		}
		catch( InstrCommCommandException e )
		{
			if( e.getExceptionCode() == 9 )
			{
				description.setCapableSerialStreaming( true );
			}
		}
	}

	/**
	 * Get details for USB streaming status
	 * 
	 * @throws InstrCommException
	 */
	protected void readStreamUSBDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger( "streamusb", "(.*)\r\n", false, true );
			description.setCapableUSBStreaming( true );
			if( map.containsKey( "permission" ) )
			{
				String permission = map.get( "permission" );
				description.setHasUSBStreaming( Permission.isEnabled( permission ) );
				description.allowUSBStreaming( true );
			}
			if( map.containsKey( "state" ) )
			{
				description.setIsUSBStreamingEnabled( com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled( map.get( "state" ) ) );
				description.enableUSBStreaming( description.isUSBStreamingEnabled() );
				description.allowUSBStreaming( true );
				description.setHasUSBStreaming( description.isUSBStreamingAllowed() );
			}
		}
		catch( InstrCommCommandException e )
		{
			if( e.getExceptionCode() == 9 )
			{
				description.setCapableUSBStreaming( true );
			}
		}
	}


	/**
	 * Get SVN version number.
	 * 
	 * The response is expected to be of the form "SVN $Rev: " followed by the revision number.
	 */
	protected void readSVNVersion() throws InstrCommException
	{
		String response = null;

		try
		{
			synchronized( this.getCommandHandler() )
			{
				// The response contains a dollar sign, so the whole response is read and the
				// revision number is taken from its third token.
				response = null;
				// The expected form is "SVN $Rev: 1234", so splitting on spaces puts the revision
				// at index 2.
				response = this.getCommandHandler().readBadlyFormatedValueFromLogger( "#svn", "svn", "(SVN \\$Rev: .*) \\$\r\n" );
				String[] responseParts = response.split( " " );

				LOG.info( "    RESPONSE: " + response );

				description.setSVNVersion( Integer.parseInt( responseParts[2] ) );
			}
		}
		catch( Exception e )
		{
			LOG.error( e.getMessage() );
			// Any failure, including a parse or index error, leaves Integer.MIN_VALUE as a marker
			// that the revision is unknown.
			description.setSVNVersion( Integer.MIN_VALUE );
		}

	}


	/**
	 * Build and set the system information for this logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readSystemInformation() throws InstrCommException
	{

		// Gets the current configuration details from the logger describing the
		// system
		readConfirmationDetails();
		readPromptDetails();
		readHardwareRevisionDetails();
	}

	/**
	 * Get details of the thresholding parameters of the logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readThresholdingDetails() throws InstrCommException
	{
		L2ThresholdingInformation threshold = null;
		try
		{
			Map<String, String> map = readMapFromLogger( "thresholding", "(.*)\r\n" );
			description.setCapableThresholding( true );
			description.allowThresholding( true );

			threshold = new L2ThresholdingInformation( true );
			if( map.containsKey( "state" ) )
			{
				String state = map.get( "state" );
				threshold.setIsEnabled( com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled( state ) );
			}
			if( map.containsKey( "channel" ) )
			{
				String channel = map.get( "channel" );
				threshold.setChannelIndex( Integer.parseInt( channel ) );
			}
			if( map.containsKey( "condition" ) )
			{
				String condition = map.get( "condition" );
				threshold.setThresholdingCondition( L2ThresholdingInformation.ThresholdingCondition.getCondition( condition ) );
			}
			if( map.containsKey( "value" ) )
			{
				String value = map.get( "value" );
				threshold.setValue( Double.parseDouble( value ) );
			}
			if( map.containsKey( "interval" ) )
			{
				// Threshold checking interval is in ms
				String interval = map.get( "interval" );
				// An interval that is not an exact supported value is replaced by the nearest
				// supported one.
				L2ThresholdingInformation.ThresholdingCheckInterval checkInterval = L2ThresholdingInformation.ThresholdingCheckInterval.get( Integer.parseInt( interval ) );
				if( checkInterval == null )
				{
					// We have bogus or incorrect data, so we set it to the nearest value
					checkInterval = L2ThresholdingInformation.ThresholdingCheckInterval.getNearest( Integer.parseInt( interval ) );
					LOG.error( "Interval value is bogus...setting it to " + checkInterval.getTime() );
				}
				threshold.setInterval( checkInterval.getTime() );
			}
		}
		catch( InstrCommCommandException e )
		{
			// No detail information for thresholding, so just read the permission
			threshold = new L2ThresholdingInformation( false );
			this.readThresholdingPermission();
		}

		description.setThresholdingInformation( threshold );
	}

	/**
	 * Read the users permission for thresholding
	 * 
	 * @throws InstrCommException
	 */
	protected void readThresholdingPermission() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission( "thresholding", "(.*)\r\n" );
			description.setCapableThresholding( true );
			description.allowThresholding( permission );
		}
		catch( InstrCommCommandException e )
		{
			// No permission for thresholding
		}
	}

	/**
	 * Get details on tide mode of the logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readTideDetails() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission( "tide", "(.*)\r\n" );
			description.setCapableTide( true );
			description.allowTide( permission );
			description.setHasTides( permission );
		}

		catch( InstrCommCommandException e )
		{
			// Exception code 9 marks tide and fast tide as capable, while the permission stays
			// unset; fast tide details are read only after a successful permission read.
			if( e.getExceptionCode() == 9 )
			{
				description.setCapableTide( true );
				description.setCapableFastTide( true );
			}
			return;
		}

		readFastTideDetails();
	}

	/**
	 * Get details on the twist activation of the logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readTwistActivationDetails() throws InstrCommException
	{
		L2TwistActivationInformation twistActivationInformation = null;
		try
		{
			Map<String, String> map = readMapFromLogger( "twistactivation", "(.*)\r\n" );
			description.setCapableTwistActivation( true );
			description.allowTwistActivation( true );

			twistActivationInformation = new L2TwistActivationInformation( true );
			if( map.containsKey( "state" ) )
			{
				twistActivationInformation.setIsEnabled( com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled( map.get( "state" ) ) );
			}

			description.setTwistActivationInformation( twistActivationInformation );
		}
		catch( InstrCommCommandException e )
		{
			// No detail information for twist, so just read the permission
			readTwistActivationPermission();
		}
	}

	/**
	 * Read the users permission for twist activation
	 * 
	 * @throws InstrCommException
	 */
	protected void readTwistActivationPermission() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission( "twistactivation", "(.*)\r\n" );
			description.setCapableTwistActivation( true );
			description.allowTwistActivation( permission );
		}
		catch( InstrCommCommandException e )
		{
			// No permission for twist activation
		}
	}

	protected String readValueFromLogger( String command ) throws InstrCommException
	{
		synchronized( this.getCommandHandler() )
		{
			String response = this.getCommandHandler().readValueFromLogger( command, "(.*)\r\n" );
			return this.getCommandHandler().parseValueFromResponse( command, response );
		}
	}

	protected String readValueFromLogger( String command, boolean requiresPermit, boolean requiresLockOff ) throws InstrCommException
	{
		synchronized( this.getCommandHandler() )
		{
			// When the lock cannot be released or the command is not permitted, an empty string is
			// returned rather than an exception.
			if( requiresLockOff )
			{
				if( !lockOff() )
				{
					return "";
				}
			}

			if( requiresPermit )
			{
				if( !permit( command ) )
				{
					return "";
				}
			}

			String response = this.getCommandHandler().readValueFromLogger( command, "(.*)\r\n" );
			return this.getCommandHandler().parseValueFromResponse( command, response );
		}
	}

	/**
	 * Get details on wave mode of the logger
	 * 
	 * @throws InstrCommException
	 */
	protected void readWaveDetails() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission( "wave", "(.*)\r\n" );
			description.setCapableWave( true );
			description.allowWave( permission );
			description.setHasWaves( permission );
		}
		catch( InstrCommCommandException e )
		{
			// Exception code 9 marks wave and fast wave as capable; fast wave details are read
			// only when the permission read succeeds.
			if( e.getExceptionCode() == 9 )
			{
				description.setCapableWave( true );
				description.setCapableFastWave( true );
			}
			return;
		}

		readFastWaveDetails();
	}



	/**
	 * Reboot the device
	 * 
	 * @throws InstrCommException
	 */
	@Override
	public void reboot() throws InstrCommException
	{
		writeCommandToLogger( "#reboot", true, true );
		// The key is discarded after a reboot because the device session does not survive the
		// restart.
		throwAwayKey();
	}

	private boolean removeChannel( int oldModuleAddr ) throws InstrCommException
	{
		// The timeout is raised by 500 ms for the delete and restored on both the failure and
		// success paths.
		int tol = this.getCommandHandler().getGeneralTimeout();

		// Allow extra time for the delete to respond
		this.getCommandHandler().setGeneralTimeout( tol + 500 );
		if( !this.writeKeyToLogger( "deletechannel", "module", Integer.toString( oldModuleAddr ), expectResponseFromSetCommands, false, true ) )
		{
			this.getCommandHandler().setGeneralTimeout( tol );
			// After a failed delete the channel information is re-read so the local view matches
			// the logger.
			this.readChannelInformation();
			return false;
		}
		this.getCommandHandler().setGeneralTimeout( tol );
		return true;
	}

	protected boolean removeUnecessaryChannels( int[] currentChannelAddresses, int[] newChannelAddresses ) throws InstrCommException
	{
		// Do not remove anything if nothing to remove...
		if( Arrays.equals( currentChannelAddresses, newChannelAddresses ) )
			return true;

		// lets cycle through the current config...if new addreses do not match, then delete
		for( int oldModuleAddr : currentChannelAddresses )
		{
			if( !(IntStream.of( newChannelAddresses ).anyMatch( oldModuleAddr2 -> oldModuleAddr2 == oldModuleAddr )) )
			{
				if( !removeChannel( oldModuleAddr ) )
					return false;
			}
		}
		return true;
	}


	/**
	 * Resets the battery counter of the logger to the full capacity of its battery
	 * 
	 * @return true/false
	 * @throws InstrCommException
	 */
	@Override
	public boolean resetBatteryCounter() throws InstrCommException
	{

		// Only loggers with remaining-capacity support can be reset; the 24 Wh pack uses half the
		// value given to other capacities.
		if( !description.hasRemainingBatteryCapacityCapability() )
		{
			return false;
		}
		if( description.getPowerCapacity().equals( L2Power.Capacity.cap24WH ) )
		{
			description.setRemainingBatteryCapacity( 112320000L );
		}
		else
		{
			description.setRemainingBatteryCapacity( 224640000L );
		}

		return setRemainingBatteryCapacity( description );
	}


	protected void resetChannelLabels() throws InstrCommException
	{
	}

}

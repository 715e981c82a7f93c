package com.jalrivio.ruskin.server.sensors;

import com.jalrivio.ruskin.data.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.sensors.SensorDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.SimulatedInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import org.apache.log4j.Logger;

/**
 * Simulated instrument that stands in for a sensor, keeping a bounded buffer of generated samples
 * that a background StreamingRunnable fills once initialise() has run.
 */
public class SimulatedSensor extends SimulatedInstrument
{
    /**
     * Log4j Logger
     */
    private final static Logger LOG = Logger.getLogger( SimulatedSensor.class );

    /**
     * Holds at most 3600 samples; StreamingRunnable adds to it while holding the buffer's own
     * lock, so readers should synchronize on it too.
     */
    protected FixedLengthFIFO<Sample> streamingBuffer = new FixedLengthFIFO<Sample>(3600);

    private StreamingRunnable streamingRunnable;

    /**
     * Creates the simulated sensor.
     *
     * @param description description of the simulated sensor
     * @param transport transport used by the instrument
     */
    public SimulatedSensor(final L2Description description, final ITransport transport)
    {
        super(description, transport);

        try
        {
            // Replaces the description set by the superclass with a SensorDescription built from
            // the same map; if the map is rejected, the error is only logged and the superclass's
            // description stays in use.
            this.description = new SensorDescription( description.getMap() );

            // Flag the description as simulated
            description.setIsSimulated(true);
        }
        catch ( final InvalidDescriptionException e )
        {
            // The exception is swallowed, so construction always succeeds even with an invalid
            // description.
            LOG.error( e.getMessage(), e );
        }
    }

    /**
     * Clear the streaming buffer.
     */
    @Override
    public void clearStreamingBuffer()
    {
        streamingBuffer.clear();
    }

    /**
     * The sensor's streaming buffer. This will be non-null, but may be empty.
     *
     * @return streaming buffer, return Sample
     */
    @Override
    public final FixedLengthFIFO<Sample> getStreamingBuffer()
    {
        return streamingBuffer;
    }

    /**
     * Get the instrument calibration.
     *
     * @return calibration, IL2Calibration[]
     *
     * @throws InstrCommException --
     */
    @Override
    public IL2Calibration[] getCalibrationCoefficients() throws InstrCommException
    {
        // Returns one calibration per measured channel, in channel order; an empty array when no
        // channels are measured.
        final L2RuskinChannel[] channels = description.getMeasuredChannels();
        final IL2Calibration[] calibrations = new IL2Calibration[channels.length];

        for ( int i = 0 ; i < calibrations.length ; i++ )
        {
            calibrations[i] = channels[i].getCalibration();
        }

        return calibrations;
    }

    /**
     * Get the sensor firmware version string, taken from the description.
     *
     * @return firmware version, String
     */
    @Override
    public String getFirmwareString()
    {
        // Fails if the description has no firmware version set.
        return description.getFirmwareVersion().toString();
    }

    /**
     * Initialise the simulated instrument
     */
    @Override
    public void initialise()
    {
        try
        {
            server.instrumentFound();

            // A one-second pause between announcing the instrument and initialising it.
            Thread.sleep( 1000 );
            server.initialize();

            // Start our data generator thread
            streamingRunnable = new StreamingRunnable(this);
            // The generator thread loops forever and is never stopped here, so calling
            // initialise() twice starts two producers on the same buffer.
            new Thread( streamingRunnable ).start();
        }
        catch ( final InstrCommException e )
        {
            // Both failures are logged only; if they happen before the thread starts,
            // streamingRunnable stays null.
            LOG.error( e.getMessage() );
        }
        catch ( final InterruptedException e )
        {
            LOG.error( e.getMessage() );
        }
    }

    /**
     * Check if the sensor is virgin
     *
     * @return true if the sensor doesn't have a description, boolean
     */
    @Override
    public boolean isVirgin()
    {
        // Return true if the SensorDescription doesn't have any channels
        if( description.getChannels().length == 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Tear down any UI components that were created upon instrument discovery
     */
    @Override
    public void tearDownUI()
    {
        server.instrumentLost();
    }

    /**
     * Write the full description to the sensor
     *
     * @param description the description to write
     * @return flag indicating status of write, boolean
     *
     * @throws RBRIllegalArgumentException --
     * @throws InstrCommException --
     */
    @Override
    public boolean writeDescriptionToLogger( final L2Description description )
            throws RBRIllegalArgumentException, InstrCommException
    {
        try
        {
            // On an invalid map the old description is kept, yet the method still returns true.
            this.description = new SensorDescription( description.getMap() );
        }
        catch ( final InvalidDescriptionException e )
        {
            LOG.error( e.getMessage(), e );
        }

        // Reset our start time
        streamingRunnable.updatedSamplingRegime();

        // Always reports success. If initialise() never started streaming, the call above it
        // throws NullPointerException.
        return true;
    }
}

/*
 * Simulates an ASN instrument with no hardware. The constructor builds an AsnServerModel around
 * this object, and the lifecycle calls (initialise, shutdown, tearDownUI, setTime) are forwarded
 * to that model. Identity and configuration queries read straight from the held AsnDescription.
 * Readings come from StreamingData for each channel, never from the transport, which only supplies
 * the port name. Calibration writes change the channel objects inside the description, while
 * writeDescriptionToLogger replaces the description as a whole, so every later getter reads the
 * new object.
 */
package com.jalrivio.ruskin.server.rbrinstrument.simulated;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.asn.AsnServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.sensors.StreamingData;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class SimulatedAsnInstrument implements ICoreInstrument, IProtocol
{
    private static final Logger         LOG            = Logger.getLogger(SimulatedAsnInstrument.class);
    /**
     * No method in this class assigns this field, so getInstrumentState always reports
     * ENABLED_STREAMING.
     */
    private L2State state          = L2State.ENABLED_STREAMING;
    /**
     * Records the last mode passed to syncTime; it is protected so subclasses can read it.
     */
    protected ClockSync                 syncType       = ClockSync.LOCAL;
    /**
     * Collects every calibration applied through setCalibrationCoefficients. Nothing clears it, so
     * applying the same channel twice leaves both entries in the list.
     */
    private final List<IL2Calibration>  calibrations   = new ArrayList<>();
    private final ITransport            transport;

    /* Instrument description */
    private AsnDescription              description;

    private final AsnServerModel        server;

    public SimulatedAsnInstrument(final AsnDescription newDescription,final ITransport transport)
    {
        this.description  = newDescription;
        this.transport=transport;
        // The server model is handed this instrument so it can call back into the getters and
        // setters below.
        server = new AsnServerModel(this);
    }

    public L2RuskinChannel[] getChannels()
    {
        return this.description.getChannels();
    }

    @Override
    public AsnDescription getDescription()
    {
        return this.description;
    }

    @Override
    public String getFirmwareString()
    {
        return this.description.getFirmwareString();
    }

    @Override
    public FirmwareType getFirmwareType()
    {
        return this.description.getFirmwareType();
    }

    @Override
    public FirmwareVersion getFirmwareVersion()
    {
        return this.description.getFirmwareVersion();
    }

    public L2RuskinChannel[] getInstrumentChannels()
    {
        return this.description.getMeasuredChannels();
    }

    @Override
    public String getInstrumentName()
    {
        return this.description.getInstrumentName();
    }

    @Override
    public L2State getInstrumentState() throws InstrCommException {
        return this.state;
    }

    @Override
    public Link getLink()
    {
        // The description stores the link in its own form, and Link.getLink turns it into the Link
        // value callers expect.
        return Link.getLink(this.description.getLink());
    }

    @Override
    public int getMemoryHeaderLength()
    {
        return this.description.getMemoryHeaderLength();
    }

    @Override
    public String getModel()
    {
        return this.description.getModelName();
    }

    @Override
    public int getNumberOfInstrumentChannels()
    {
        // Counts only measured channels, which can be fewer than the full array returned by
        // getChannels.
        return this.description.getMeasuredChannels().length;
    }

    @Override
    public String getPort() {
        return this.transport.getName();
    }

    @Override
    public int getSerialConnectionSpeed()
    {
        return this.description.getSerialConnectionSpeed();
    }

    @Override
    public String getSerialID()
    {
        return this.description.getSerialID();
    }

    @Override
    public String getServiceName()
    {
        return this.description.getServiceName();
    }

    @Override
    public ITransport getTransport()
    {
        return this.transport;
    }

    @Override
    public void initialise()
    {
        try
        {
            this.server.instrumentFound();
            // Pauses one second between announcing the instrument and initialising the server
            // model. If the sleep is interrupted, initialize is skipped.
            Thread.sleep(1000);
            this.server.initialize();
        }
        catch(final InstrCommException e)
        {
            LOG.error(e.getMessage());
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller's thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isConnected()
    {
        return true;
    }

    @Override
    public boolean isDeveloperVersion()
    {
        return this.description.isDeveloperVersion();
    }

    @Override
    public boolean isSimulated()
    {
        return true;
    }

    @Override
    public boolean isSupported()
    {
        // Equal versions count as supported. Only firmware strictly older than its type's minimum
        // returns false.
        return !this.description.getFirmwareVersion().isOlderThan(this.description.getFirmwareType().getMinimumSupportedVersion());
    }

    @Override
    public boolean isVirgin()
   {
        // An instrument with no measured channels is treated as virgin, that is, never configured.
        if(this.description.getMeasuredChannels().length == 0)
        {
            return true;
        }

        return false;
    }

    @Override
    public void reboot() throws InstrCommException
    {

    }

    @Override
    public Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
        // The sample carries the wall-clock time, and each reading is stored under the channel's
        // own index rather than its array position.
        final Sample sample = new Sample(System.currentTimeMillis());
        for(final L2RuskinChannel c : getChannels()) {
            sample.setReading(c.getIndex(), StreamingData.getSample(c));
        }
        return sample;
    }

    @Override
    public boolean setCalibrationCoefficients(final IL2Calibration[] newCalibrations) throws InstrCommException
    {
        final L2RuskinChannel[] channels=getChannels();

        for(final IL2Calibration newCalibration : newCalibrations)
        {
            // Each incoming calibration is rebuilt with the current time as its timestamp, so the
            // stored copy is dated when it was applied.
            L2GenericCalibration calibration=new L2GenericCalibration(
                    System.currentTimeMillis(),
                    newCalibration.getCoreCoefficients(),
                    newCalibration.getCorrectionCoefficients(),
                    newCalibration.getCorrectionChannelIndices(),
                    newCalibration.getEquation(),
                    newCalibration.getChannelIndex());

            // Gen4 calibrations are wrapped a second time so that their user offset and slope are
            // kept along with the core coefficients.
            if(newCalibration instanceof IGen4Calibration) {
                calibration=new Gen4Calibration(calibration,
                        ((IGen4Calibration) newCalibration).getUserOffset(),
                        ((IGen4Calibration) newCalibration).getUserSlope());
            }

            // Channel indices are 1-based. Index 1 updates channels[0], and index 0, or an index
            // past the array length, throws ArrayIndexOutOfBoundsException.
            channels[calibration.getChannelIndex()-1].setCalibration(calibration);
            calibration.setIsCalibrated(true);

            this.calibrations.add(calibration);
        }

        // The description is marked calibrated even when the input array is empty.
        this.description.setIsCalibrated(true);

        return true;
    }

    public boolean setCalibrationDefaults(final IL2Calibration[] calibrations) throws InstrCommException
    {
        return false;
    }

    @Override
    public void setLoggingEnabled(final boolean enable) throws InstrCommException
    {

    }

    @Override
    public boolean setOutputFormat(final L2OutputFormat format) throws InstrCommException
    {
        return false;
    }

    @Override
    public boolean setSerialConnectionSpeed(final int requestedSerialConnectionSpeed) throws RBRIllegalArgumentException, InstrCommException
    {
        // The requested value is not used. The stored speed becomes 19200 whatever is passed.
        this.description.setSerialConnectionSpeed(19200);

        return true;
    }

    @Override
    public boolean setTime(final long now) throws RBRIllegalArgumentException, InstrCommException {
        // The time goes to the server model's state machine, and the method reports success
        // without checking the result.
        this.server.getFSM().setTime(now);
        return true;
    }

    @Override
    public void shutdown()
    {
        this.server.instrumentLost();
        LOG.info("Simulated instrument has been removed");
    }

    @Override
    public boolean syncTime(final ClockSync synctype) throws RBRIllegalArgumentException, InstrCommException
    {
        LOG.info(String.format("Sync time: %s", synctype.name()));
        this.syncType = synctype;
        // Records the sync mode first, then sets the clock to the current wall-clock time.
        return this.setTime(System.currentTimeMillis());
    }

    @Override
    public void tearDownUI()
    {
        this.server.tearDownUI();
    }

    @Override
    public int[] updateChannelStatus() throws InstrCommException
    {
        // Returns the status bits in the same order as getChannels, one entry per channel.
        return Arrays.stream(getChannels()).mapToInt(L2RuskinChannel::getStatusBits).toArray();
    }

    @Override
    public void updateParameters(final L2Parameters parameters)
    {
    }

    @Override
    public boolean writeDescriptionToLogger(L2Description newDescription) throws RBRIllegalArgumentException, InstrCommException
    {
        // Any description that is not an AsnDescription throws ClassCastException here. The
        // calibration list is not reset when the description changes.
        this.description = (AsnDescription) newDescription;
        return true;
    }

    @Override
    public boolean writeFactoryDescriptionToLogger(final L2Description factoryDescription) throws InstrCommException, RBRIllegalArgumentException
    {
        // Reports success without storing the factory description.
        return true;
    }

}

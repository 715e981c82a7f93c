/*
 * Simulates a Gen4 instrument with no hardware. The constructor keeps a copy() of the given
 * description and builds a Gen4ServerModel around this object. initialise announces the
 * instrument, waits one second and initialises the model. For coda sensor models or CodaOpH
 * firmware it also starts a Gen4StreamingRunnable on its own thread, which shutdown stops before
 * reporting the instrument lost. Logging state starts DISABLED and moves only through
 * setLoggingEnabled, which compares the configured start time with the instrument time. The
 * download, delete and dump calls are canned: they only log, or return fixed text. The setters
 * write into the held description, and writeDescriptionToLogger replaces it and notifies any
 * running streaming runnable.
 */
package com.jalrivio.ruskin.server.rbrinstrument.simulated;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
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
import com.jalrivio.ruskin.server.gen4.Gen4ServerModel;
import com.jalrivio.ruskin.server.gen4.SimulatedSensorDiscoverTask;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.sensors.Gen4StreamingRunnable;
import com.jalrivio.ruskin.server.sensors.StreamingData;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class SimulatedGen4Instrument implements ICoreInstrument, IProtocol {
    private static final Logger                 LOG = Logger.getLogger(SimulatedGen4Instrument.class);
    /**
     * Starts DISABLED. Only setLoggingEnabled changes it.
     */
    private L2State                             state=L2State.DISABLED;
    protected ClockSync                         syncType = ClockSync.LOCAL;
    private Gen4Description                     description;
    private final Gen4ServerModel               server;
    private final ITransport                     transport;
    private final List<IL2Calibration>          calibrations = new ArrayList<>();
    /**
     * Capped at 3600 entries by FixedLengthFIFO and exposed through getStreamingBuffer.
     */
    protected FixedLengthFIFO<Sample>           streamingBuffer = new FixedLengthFIFO<>(3600);
    /**
     * Stays null unless initialise started streaming, so shutdown and writeDescriptionToLogger
     * check it before use.
     */
    private Gen4StreamingRunnable                       streamingRunnable;


    public SimulatedGen4Instrument(final Gen4Description newDescription,final ITransport transport){
        // Holds the result of copy() rather than the passed object itself.
        this.description = newDescription.copy();
        this.transport=transport;
        server=new Gen4ServerModel(this);
    }

    @Override
    public void deleteDatasets(List<String> datasets) {
        // Nothing is deleted. Each dataset name is logged on its own line at debug level.
        StringBuilder builder = new StringBuilder("Mock deleted: \n");
        datasets.forEach(dataset-> builder.append(dataset).append("\n"));
        LOG.debug(builder.toString());
    }

    @Override
    public void startDownload(DownloadProperties downloadProperties) {
        // Nothing is downloaded. The requested dataset names are only logged, one per line, at
        // debug level.
        StringBuilder builder = new StringBuilder("Mock downloaded: \n");
        downloadProperties.getDatasets().forEach(dataset-> builder.append(dataset).append("\n"));
        LOG.debug(builder.toString());
    }

    @Override
    public String readInstrumentDump() {
        // Returns fixed text that ignores the held description. The header declares 16 lines, and
        // 16 lines follow: clock, simulation, deployment, storage, dataset, channel count, three
        // channel lines, three calibration lines, sensor count and three sensor lines.
        return "instrument dump lines=16\n" +
                "clock datetime=20000104075152, offsetfromutc=unknown\n" +
                "simulation state=off period=600000channellist=conductivity_00|temperature_00|pressure_00\n" +
                "deployment starttime=20230104000000 endtime=20230104000000 status=inactive gate=time simulation=off\n" +
                "storage used=1528 remaining=134216192 size=134217728\n" +
                "dataset count=3 maxcount=20 list=DeepCove|GullCove_sep22|GullCove_oct22\n" +
                "channel count=3 list=conductivity_00|temperature_00|pressure_00\n" +
                "channel conductivity_00 type=cond00address=32 settlingtime=50 readtime=260 guardtime=20 userunits=mS/cm derived=off grouplist=none sensor=none\n" +
                "channel temperature_00 type=temp00 address=1 settlingtime=50 readtime=260 guardtime=20 userunits=C derived=off grouplist=none sensor=none\n" +
                "channel pressure_00 type=pres00address=2 settlingtime=50 readtime=260 guardtime=20 userunits=dbar derived=off grouplist=none sensor=none\n" +
                "calibration conductivity_00 equation=lin datetime=20171218175005 offset=0.0000000e+000 slope=1.0000000e+000 c0=9.9876543e+000 c1=7.5642301e+000\n" +
                "calibration temperature_00 equation=lin datetime=20171218175005 offset=0.0000000e+000 slope=1.0000000e+000 c0=9.9876543e+000 c1=7.5642301e+000\n" +
                "calibration pressure_00 equation=lin datetime=20171218175005 offset=0.0000000e+000 slope=1.0000000e+000 c0=9.9876543e+000 c1=7.5642301e+000\n" +
                "sensor count=3 list=rbr_conductivity_012345|rbr_pressure_987654|RBRtridente_567890\n" +
                "sensor rbr_conductivity_012345 sn=012345 pn=000000revA channellist=none\n" +
                "sensor rbr_pressure_987654 sn=987654 pn=000000revA channellist=none\n" +
                "sensor RBRtridente_567890 sn=567890 pn=000000revA channellist=none\n";
    }

    public L2RuskinChannel[] getChannels() {
        return this.description.getChannels();
    }

    @Override
    public Gen4Description getDescription() {
        return this.description;
    }

    @Override
    public String getFirmwareString() {
        return this.description.getFirmwareString();
    }

    @Override
    public FirmwareType getFirmwareType() {
        return this.description.getFirmwareType();
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        return this.description.getFirmwareVersion();
    }

    public L2RuskinChannel[] getInstrumentChannels() {
        return this.description.getMeasuredChannels();
    }

    @Override
    public String getInstrumentName() {
        return this.description.getInstrumentName();
    }

    @Override
    public L2State getInstrumentState() throws InstrCommException {
        return this.state;
    }

    @Override
    public Link getLink() {
        return Link.getLink(this.description.getLink());
    }

    public long getLoggingEndTime() {
        return this.description.getLoggingEndTime();
    }

    public int getLoggingSamplingPeriod() {
        return this.description.getLoggingSamplingPeriod();
    }

    public long getLoggingStartTime() {
        return this.description.getLoggingStartTime();
    }

    public long getMemoryCapacity() {
        return this.description.getMemoryCapacity();
    }

    public long getMemoryFree() throws InstrCommException {
        // Free memory is capacity minus getMemoryUsed(). For example, a capacity of 134217728 with
        // 1528 used gives 134216192.
        return this.getMemoryCapacity() - this.getMemoryUsed();
    }

    @Override
    public int getMemoryHeaderLength() {
        return this.description.getMemoryHeaderLength();
    }

    @Override
    public String getModel() {
        return this.description.getModelName();
    }

    @Override
    public int getNumberOfInstrumentChannels() {
        return this.description.getMeasuredChannels().length;
    }

    @Override
    public String getPort() {
        return this.transport.getName();
    }

    @Override
    public int getSerialConnectionSpeed() {
        return this.description.getSerialConnectionSpeed();
    }

    @Override
    public String getSerialID() {
        return this.description.getSerialID();
    }

    @Override
    public String getServiceName() {
        return this.description.getServiceName();
    }

    @Override
    public final FixedLengthFIFO<Sample> getStreamingBuffer() {
        // Declared final, so subclasses can replace the buffer through the protected field but
        // cannot override this accessor.
        return this.streamingBuffer;
    }

    @Override
    public ITransport getTransport() {
        return this.transport;
    }

    public boolean getWakeupFirst() {
        return false;
    }

    @Override
    public int getWifiConnectionSpeed() {
        return this.description.getWifiConnectionSpeed();
    }

    public boolean hasAveraging() {
        return this.description.hasAveraging();
    }

    @Override
    public void initialise() {
        try {
            this.server.instrumentFound();
            Thread.sleep(1000);
            this.server.initialize();
            // Only coda sensor models or CodaOpH firmware get a streaming runnable, so for every
            // other model streamingRunnable stays null.
            if(this.description.getModel().isCodaSensor()||this.description.getFirmwareType().isCodaOpH()) {
                streamingRunnable=new Gen4StreamingRunnable(this);
                // The runnable runs on a new thread that is not kept. The stored runnable
                // reference is the only handle shutdown has to stop it.
                new Thread(streamingRunnable).start();
            }
        } catch (final InstrCommException e) {
            LOG.error(e.getMessage());
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isDeveloperVersion() {
        return this.description.isDeveloperVersion();
    }

    @Override
    public boolean isSimulated() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return !this.description.getFirmwareVersion().isOlderThan(this.description.getFirmwareType().getMinimumSupportedVersion());
    }

    public boolean isUploadEnabled() {
        return false;
    }

    @Override
    public boolean isVirgin() {
        // Always false, unlike the ASN simulator, which derives this from its channel count.
        return false;
    }

    @Override
    public Map<String, String> readPowerStatusInformation() throws InstrCommException {
        final Map<String, String> map=new HashMap<>();

        // The map uses the keys source, int and ext, and every value is converted to a string.
        map.put("source", description.getPowerSource().toString());
        map.put("int", String.valueOf(description.getInternalPower()));
        map.put("ext", String.valueOf(description.getExternalPower()));

        return map;
    }

    @Override
    public void reboot() throws InstrCommException {

    }

    @Override
    public Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
        final Sample sample = new Sample(System.currentTimeMillis());
        for(final L2RuskinChannel c : getChannels()) {
            sample.setReading(c.getIndex(), StreamingData.getSample(c));
        }
        return sample;
    }

    @Override
    public boolean setCalibrationCoefficients(final IL2Calibration[] newCalibrations) throws InstrCommException {
        final L2RuskinChannel[] channels=getChannels();

        for(final IL2Calibration newCalibration : newCalibrations) {
            L2GenericCalibration calibration=new L2GenericCalibration(
                    System.currentTimeMillis(),
                    newCalibration.getCoreCoefficients(),
                    newCalibration.getCorrectionCoefficients(),
                    newCalibration.getCorrectionChannelIndices(),
                    newCalibration.getEquation(),
                    newCalibration.getChannelIndex());

            if(newCalibration instanceof IGen4Calibration) {
                calibration=new Gen4Calibration(calibration,
                        ((IGen4Calibration) newCalibration).getUserOffset(),
                        ((IGen4Calibration) newCalibration).getUserSlope());
            }

            channels[calibration.getChannelIndex()-1].setCalibration(calibration);
            calibration.setIsCalibrated(true);

            this.calibrations.add(calibration);
        }

        this.description.setIsCalibrated(true);

        return true;
    }

    public boolean setCalibrationDefaults(final IL2Calibration[] calibrations) throws InstrCommException {
        return false;
    }

    @Override
    public void setLoggingEnabled(final boolean enable) throws InstrCommException {
        // Disabling always gives DISABLED_STOPPED. Enabling gives ENABLED_PENDING when the start
        // time is later than getTime(), and ENABLED_LOGGING otherwise. For example, a start 1000
        // ms ahead is pending, and a start equal to the current time is logging.
        if(!enable){
            state=L2State.DISABLED_STOPPED;
        }else{
            if(this.getLoggingStartTime()>this.getTime()){
                state=L2State.ENABLED_PENDING;
            }else{
                state=L2State.ENABLED_LOGGING;
            }
        }

    }

    public boolean setLoggingEndTime(final long newEndTime) {
        // Stored as the deployment end time. Nothing checks it against the start time.
        this.description.setDeploymentEndTime(newEndTime);

        return true;
    }

    public boolean setLoggingSamplingPeriod(final int newSamplingPeriod) {
        this.description.setLoggingSamplingPeriod(newSamplingPeriod);

        return true;
    }

    public boolean setLoggingStartTime(final long newStartTime) {
        this.description.setDeploymentStartTime(newStartTime);

        return true;
    }

    @Override
    public boolean setOutputFormat(final L2OutputFormat format) throws InstrCommException {
        // Unlike the ASN simulator, this stores the format and reports success.
        this.description.setOutputFormat(format);

        return true;
    }

    @Override
    public boolean setSerialConnectionSpeed(final int requestedSerialConnectionSpeed) throws RBRIllegalArgumentException, InstrCommException {
        // Stores the requested speed exactly as given, with no check against allowed rates.
        this.description.setSerialConnectionSpeed(requestedSerialConnectionSpeed);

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
    public void shutdown() {
        // Stops streaming before the server model is told the instrument is gone. When initialise
        // never started a runnable, nothing is stopped.
        Optional.ofNullable(streamingRunnable).ifPresent(Gen4StreamingRunnable::stop);
        this.server.instrumentLost();
        LOG.info("Simulated instrument has been removed");
    }

    @Override
    public boolean syncTime(final ClockSync synctype) throws RBRIllegalArgumentException, InstrCommException {
        LOG.info(String.format("Sync time: %s", synctype.name()));
        this.syncType = synctype;
        // Records the sync mode first, then sets the clock to the current wall-clock time.
        return this.setTime(System.currentTimeMillis());
    }

    @Override
    public void tearDownUI(){
        this.server.tearDownUI();
    }

    @Override
    public int[] updateChannelStatus() throws InstrCommException {
        // Returns the status bits in the same order as getChannels, one entry per channel.
        return Arrays.stream(getChannels()).mapToInt(L2RuskinChannel::getStatusBits).toArray();
    }

    @Override
    public void updateParameters(final L2Parameters parameters) {
        // Parameters are stored on the held description, so writeDescriptionToLogger discards them
        // when it replaces that description.
        this.description.setParameters(parameters);
    }

    public String updateSensors() throws InstrCommException {
        // Builds a new discovery task for each call and returns the string it produces.
        return new SimulatedSensorDiscoverTask(this).discover();
    }

    @Override
    public boolean writeDescriptionToLogger(L2Description newDescription) throws RBRIllegalArgumentException, InstrCommException {
        // Any description that is not a Gen4Description throws ClassCastException here, before the
        // runnable is notified.
        this.description=(Gen4Description)newDescription;
        // Only streaming-capable models have a streaming runnable
        if(streamingRunnable!=null) {
            // Called only after the new description is assigned, so the runnable is notified once
            // the swap is complete.
            streamingRunnable.updatedSamplingRegime();
        }
        return true;
    }

    @Override
    public boolean writeFactoryDescriptionToLogger(final L2Description factoryDescription) throws InstrCommException, RBRIllegalArgumentException {
        // Reports success without storing the factory description.
        return true;
    }
}

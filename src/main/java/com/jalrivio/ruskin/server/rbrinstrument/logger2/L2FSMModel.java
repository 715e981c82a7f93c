/*
 * Runs a background polling thread that tracks one logger instrument through the server model it
 * wraps, and caches what it learns for callers on other threads. run waits for initialisation,
 * then loops every 10 ms. About every two seconds it checks the link and refreshes the instrument
 * state, valve, UV antifouling and memory details. About every 100 ms it reads streamed samples
 * and posts them as events. The cached fields are read by the public accessors. A separate
 * FetchingThread is started, paused, resumed and stopped through the fetching methods, and
 * shutdown ends both threads.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSampleReceivedEvent;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.gen4.asn.AsnServerModel;

import java.util.Map;

import org.apache.log4j.Logger;

public class L2FSMModel extends Thread implements IFSMModel
{
    private static final Logger LOG = Logger.getLogger(L2FSMModel.class);

    private static final int PING_PERIOD = 2000;

    private final IL2ServerModel model;

    /**
     * Host clock minus instrument clock in milliseconds, set by setTime. It is zero until then, so
     * getTime returns the host time.
     */
    private long timeoffset;

    /**
     * Read from the model once in run for supported models. Until then it stays UNKNOWN, which
     * isStreamingEnabled treats like RS232.
     */
    private Link link = Link.UNKNOWN;

    /**
     * Left null if the constructor's read fails; getStateFromInstrument fills it in lazily.
     * Several methods dereference it directly.
     */
    private InstrumentState state;

    private String valvePosition = "unknown";

    /**
     * Absolute times, on the instrument clock rounded down to the minute, at which the next
     * scheduled valve or UV episode is expected.
     */
    private long nextValveScheduleEpisode;
    private long nextUvAntifoulingScheduleEpisode;

    private long timeSinceLastHeardFrom;
    private long timeSinceLastSpokenTo;
    private long timeSinceLastStreamedSampleReceived;
    private long valveTimeToEpisode = 0L;
    private long uvAntifoulingTimeToEpisode = 0L;
    private String uvAntifoulingStatus = "deactivated";
    private long uvAntifoulingOperatingTime = 0L;

    /**
     * -1 means unknown or not applicable; updateMemoryUsed keeps polling while it is -1.
     */
    private long memInUse = -1;

    private volatile boolean shutdown = false;

    /**
     * Both timestamps start at construction, so the first memory poll waits at least 4 s. The
     * first power read is still done because powerDetails starts null.
     */
    private long lastCheckedMemoryDetails = System.currentTimeMillis();
    private long lastCheckedPowerDetails = System.currentTimeMillis();

    private Map<String, String> powerDetails;

    private FetchingThread fetchThread;

    // True if the logger was enabled on the previous communication check.
    private boolean wasEnabled = false;

    private volatile boolean isPaused = false;
    /**
     * Starts true, so isFetching reports false until resumeFetching clears it.
     */
    private boolean isFetchingPaused = true;

    int timetillsleep;

    public L2FSMModel(IL2ServerModel model)
    {
        this.model = model;
        setName("FSM " + model.getPort());
        try
        {
            // On failure state stays null and is read again on first use by
            // getStateFromInstrument.
            state = model.getState();
        }
        catch (InstrCommException e)
        {
            LOG.error(e.getMessage());
        }
    }

    private boolean arePingsRequiredOnLink()
    {
        if (isPaused) {
            return false;
        } else {
            return true;
        }
    }

    /** Re-checks the state of the instrument and will update internal state */
    public final void changeState()
    {
        if (shutdown) return;

        // ASN models re-read the state on every pass, skipping the interrogation filter below.
        if (model instanceof AsnServerModel)
        {
            try
            {
                state = model.getState();
            }
            catch (InstrCommException e)
            {
                LOG.error(e.getMessage());
            }
            return;
        }

        if (model.isSupported())
        {
            try
            {
                // Relies on state being non-null, which run guarantees for supported models before
                // the loop starts.
                if (isStateInterrogationRequired())
                {
                    state = model.getState();
                }
            }
            catch (InstrCommNullReturnException e)
            {
                // Retries if connected
                if (model.isConnected())
                {
                    // A null reply is retried once only when the link still answers; otherwise the
                    // previous state is kept rather than set to UNKNOWN.
                    state = updateState();
                }
                LOG.error(e.getMessage());
            }
            catch (InstrCommException e)
            {
                // Any other communication failure makes the state UNKNOWN, which in turn makes
                // isStateInterrogationRequired ask again on the next pass.
                state = L2State.UNKNOWN;
                LOG.error(e.getMessage());
            }
        }
        else
        {
            state = L2State.DISABLED;
        }
    }

    /**
     * Function to return whether it is worth interrogating the instrument
     * and the benefit of doing so.
     * If the instrument is gated, then we should continually check whether
     * it is still gated. This is because the user needs to know when
     * an instrument has tripped out of gating and is logging.
     * Equally, if the instrument is enabled but not logging, then the next
     * instrument check should be run to determine when logging starts so, again,
     * this can be displayed to the user.
     * Stopping the instrument interrogation prevents a lot of communication to
     * the instruments while they are logging - less is good.
     *
     * @return True is the instrument's state should be interrogated.
     */
    private boolean isStateInterrogationRequired()
    {
        // Don't interrogate while the logger is being downloaded - waste of time.
        if (model.isDownloading()) return false;

        // now is on the instrument clock (host time minus timeoffset), so it is compared with the
        // logger's own end time.
        final long now = getTime();
        if (state.isEnabled())
        {
            return state.isGated()
                || model.getDescription().isGated()
                || !state.isLogging()
                || now > model.getLoggingEndTime();
        }
        else
        {
            return state.isUnknown() || state.isErasing();
        }
    }

    /**
     * Only relevant to streaming instruments.
     */
    private void checkStreamingData()
    {
        if (!shutdown && isStreamingEnabled() && !isPaused)
        {
            model.readStreamingData();

            // Samples read on this pass are posted straight away; a null array posts nothing.
            notifyNewSampleAvailable(model.getStreamedData(0));
        }
    }

    public void clearFetchingBuffer()
    {
    }

    public final Object[] getFetchedData(final long latestDate, final int type)
    {
        return new Object[0];
    }

    public InstrumentState getInstrumentState()
    {
        return getStateFromInstrument();
    }

    private InstrumentState getStateFromInstrument()
    {
        if (state == null)
        {
            state = updateState();
        }

        return state;
    }

    public long getMemoryUsed()
    {
        // Reading memory while configuring resets the cached value, so the next updateMemoryUsed
        // pass polls the instrument again.
        if (state.equals(L2State.DISABLED_CONFIGURING))
        {
            memInUse = -1;
        }

        return memInUse;
    }

    public long getTime()
    {
        // Example: setTime(7000) called when the host reads 10000 gives an offset of 3000; when
        // the host later reads 12000 this returns 9000.
        return System.currentTimeMillis() - timeoffset;
    }

    public Map<String, String> getUpdatedPowerInformation()
    {
        final long lastUpdated = System.currentTimeMillis() - lastCheckedPowerDetails;
        // Parsed as null OR (older than 1 s AND not downloading), so the very first read happens
        // even during a download.
        if (powerDetails == null || lastUpdated > 1000
                && !model.isDownloading())
        {
            try
            {
                powerDetails = model.readPowerInformation();
            }
            catch (final InstrCommException e)
            {
                LOG.error(e.getMessage());
            }

            // The timestamp is updated even when the read fails, so a failed read is not retried
            // for another second and the old map is returned.
            lastCheckedPowerDetails = System.currentTimeMillis();
        }

        return powerDetails;
    }

    private void initialize()
    {
        // Polls every 500 ms until the model finishes initialising or shutdown is requested;
        // interruptions are logged and the wait continues.
        while (!shutdown && model.isInitialising())
        {
            try
            {
                sleep(500);
            }
            catch (InterruptedException e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private boolean isConnected()
    {
        // When no ping is due, the link is assumed to be up without contacting the instrument.
        if (isTimeToPing())
        {
            LOG.debug(String.format("Pinging instrument %s...", model.getSerialID()));

            return model.isConnected();
        }

        return true;
    }

    public boolean isFetching()
    {
        // A paused but live fetch thread counts as not fetching.
        if (fetchThread == null || !fetchThread.isAlive()
            || isFetchingPaused)
        {
            return false;
        }
        return true;
    }

    public final boolean isInstrumentConnected()
    {
        if (model == null)
        {
            return false;
        }

        if (!model.isSupported())
        {
            return isConnected();
        }
        else
        {
            return isConnected();
        }
    }

    public final boolean isLoggingEnabled()
    {
        return getStateFromInstrument().isEnabled();
    }

    public boolean isPaused()
    {
        return isPaused;
    }

    public boolean isStreamingEnabled()
    {
        // USB and RS232 streaming are separate model flags; WIFI never streams, and any other
        // link, including UNKNOWN, uses the RS232 flag.
        switch (link)
        {
            case USB:
                return model.isUSBStreamingEnabled();
            case WIFI:
                return false;
            default:
                return model.isRS232StreamingEnabled();
        }
    }

    private boolean isTimeToPing()
    {
        // No pings while paused, downloading or updating firmware, so those activities never end
        // the run loop through a failed ping.
        if (!arePingsRequiredOnLink()
            || model.isDownloading() || model.isUpdatingFirmware())
        {
            return false;
        }

        if (!hasPassedPingPeriod() || isInBlankingPeriod())
        {
            return false;
        }

        return true;
    }

    private boolean isAllowedToInterrogateInstrument()
    {
        return !model.isUpdatingFirmware();
    }

    /**
     * Returns whether there is a need to communicate with an instrument due to
     * the fact the last ping time has passed.
     *
     * Returns true if there is a need to ping an instrument, otherwise returns false.
     */
    private boolean hasPassedPingPeriod()
    {
        // Both directions must be quiet. Example: heard from 2500 ms ago but spoken to 1500 ms ago
        // gives false, so no ping yet.
        if (timeSinceLastHeardFrom > PING_PERIOD && timeSinceLastSpokenTo > PING_PERIOD)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns whether the communicating model is in a blanking period or not,
     * to avoid collisions with streaming data.
     * True if in a blanking period, otherwise false.
     */
    private boolean isInBlankingPeriod()
    {
        if (!isStreamingEnabled()) return false;

        // Example: latency 200 ms and reading time 300 ms give a blanking period of 1500 ms.
        final int blankingPeriod = model.getDescription().getLatency()
            + model.getDescription().getReadingTime()
            + 1000;   // We can spare another second to prevent overlapping.

        // With a 5000 ms sampling period and 4000 ms since the last sample, |5000 - 4000| = 1000
        // <= 1500, so pings are held back. At 1000 ms since the sample, 4000 > 1500 and a ping may
        // go ahead.
        if (blankingPeriod >= Math.abs(model.getLoggingSamplingPeriod()
            - timeSinceLastStreamedSampleReceived))
        {
            return true;
        }

        return false;
    }

    private void notifyNewSampleAvailable(Sample[] samples)
    {
        if (samples == null) return;

        for (final Sample sample : samples)
        {
            // A new EventManager is created for each sample; each event carries this FSM, the
            // serial ID and one sample.
            EventManager manager = new EventManager();
            manager.post(new InstrumentSampleReceivedEvent(this, model.getSerialID(), sample));
        }
    }

    /**
     * Pauses the FSM without affecting the pausing of the fetch thread.
     */
    public void pause()
    {
        isPaused = true;
    }

    public final void run()
    {
        LOG.trace("running FSM");

        // Blocks here until the model has initialised or shutdown is set.
        initialize();

        if (!shutdown && model.isSupported())
        {
            link = model.getLink();

            state = updateState();
        }

        try
        {
            long nextRunTime = 0;
            long nextStreamingRunTime = 0;

            while (!shutdown)
            {
                // Interrogation runs at most once per PING_PERIOD. nextRunTime advances even when
                // firmware updating blocks interrogation.
                if (System.currentTimeMillis() > nextRunTime && !isPaused)
                {
                    // Must run before isInstrumentConnected, because the ping decision uses the
                    // elapsed times refreshed here.
                    updateLastCommunications();

                    if (isAllowedToInterrogateInstrument())
                    {
                        if (isInstrumentConnected())
                        {
                            changeState();
                            updateValveDetails(false);
                            updateUVAntifoulingDetails(false);
                            updateMemoryUsed();
                        }
                        else
                        {
                            // A failed ping ends the loop, and with it the thread, for good.
                            break;
                        }
                    }

                    nextRunTime = System.currentTimeMillis() + PING_PERIOD;
                }

                // Streaming has its own 100 ms schedule that does not depend on the ping cadence.
                if (System.currentTimeMillis() > nextStreamingRunTime
                    && isStreamingEnabled() && !isPaused)
                {
                    checkStreamingData();
                    nextStreamingRunTime = System.currentTimeMillis() + 100;
                }

                // The 10 ms sleep is also how often shutdown is noticed; an interrupt leaves the
                // loop through the catch below.
                sleep(10);
            }
        }
        catch (final InterruptedException e)
        {
            LOG.warn("Interrupted - getting out");
        }

        LOG.info("L2FSM finished");
    }

    private void updateValveDetails(boolean forceUpdate)
    {
        if (!model.getDescription()
                .getValveControls()
                .hasValve() || !model.getDescription()
                .getValveControls()
                .isScheduled())
        {
            return;
        }

        // Skipped entirely unless the description reports a scheduled valve. Otherwise it is
        // polled only while logging is enabled or when forced.
        if (forceUpdate || state.isEnabled())
        {
            try
            {
                valvePosition = model.getValvePosition();

                final long lastValveTimeToEpisode = valveTimeToEpisode;
                valveTimeToEpisode = model.getValveTimeToEpisode();
                // The expected episode time is only re-anchored when two consecutive readings
                // agree. Example: two readings of 60000 at minute-rounded time 120000 give
                // nextValveScheduleEpisode = 180000.
                if (lastValveTimeToEpisode == valveTimeToEpisode)
                {
                    nextValveScheduleEpisode = getTimeToMinute() + valveTimeToEpisode;
                }
            }
            catch (final InstrCommException e)
            {
                LOG.error(e.getMessage());
                // Checks the link after the failure; the result is discarded.
                model.isConnected();
            }
        }
    }

    private boolean isUVAntifoulingActive() {
        return ModuleUVAntifouling.isActive(uvAntifoulingStatus);
    }

    private void updateUVAntifoulingDetails(boolean forceUpdate)
    {
        if (!model.getDescription().getUVAntifoulingModule().isAvailable()
                || !model.getDescription().getUVAntifoulingModule().isScheduled())
        {
            return;
        }

        // Unlike the valve, UV details are also polled while no operating time has been read yet
        // (zero) or while the module reports itself active, even with logging disabled.
        if (uvAntifoulingOperatingTime == 0 || isUVAntifoulingActive() || forceUpdate || state.isEnabled())
        {
            try
            {
                uvAntifoulingStatus = model.getUVAntifoulingStatus();

                final long lastUvAntifoulingTimeToEpisode = uvAntifoulingTimeToEpisode;
                uvAntifoulingTimeToEpisode = model.getUVAntifoulingTimeToEpisode();

                uvAntifoulingOperatingTime = model.getUVAntifoulingOperatingTime();

                // Same rule as the valve: only two agreeing readings in a row move
                // nextUvAntifoulingScheduleEpisode.
                if (lastUvAntifoulingTimeToEpisode == uvAntifoulingTimeToEpisode)
                {
                    nextUvAntifoulingScheduleEpisode = getTimeToMinute() + uvAntifoulingTimeToEpisode;
                }
            }
            catch (final InstrCommException e)
            {
                LOG.error(e.getMessage());
                model.isConnected();
            }
        }
    }

    private long getTimeToMinute()
    {
        final long time = getTimeToSecond();
        // Example: instrument time 125678 ms becomes 125000 in getTimeToSecond, 125000 % 60000 =
        // 5000, so this returns 120000.
        final long seconds = time % 60000;

        return time - seconds;
    }

    private long getTimeToSecond()
    {
        return (getTime() / 1000) * 1000;
    }

    /**
     * Pauses fetching on the instrument if it is fetching.
     */
    public void pauseFetching()
    {
        // The flag is set even when no fetch thread exists yet.
        isFetchingPaused = true;

        if (fetchThread != null) fetchThread.pauseFetching();
    }

    public boolean isFetchingPaused()
    {
        return isFetchingPaused;
    }

    public void resumeFetching()
    {
        isFetchingPaused = false;
        // The fetch thread is created lazily on the first resume; later resumes reuse it.
        if (fetchThread == null)
        {
            startFetching();
        }
        else
        {
            fetchThread.resumeFetching();
        }
    }

    public void setTime(final long time)
    {
        // Positive when the host clock is ahead of the logger.
        timeoffset = System.currentTimeMillis() - time;
        LOG.info("Apparent time difference between logger and host: " + timeoffset + "ms");
    }

    public void shutdown()
    {
        // Seen by the run loop within about 10 ms; the join then waits up to one second for it to
        // finish.
        shutdown = true;

        stopFetching();

        try
        {
            join(1000);
        }
        catch (final InterruptedException ignore)
        {
        }
    }

    public void startFetching()
    {
        // Replaces any earlier fetch thread reference without stopping it.
        fetchThread = new FetchingThread(model);
        fetchThread.start();
    }

    public void stopFetching()
    {
        // Cleared first because isFetching reports false while paused; without this a paused but
        // live fetch thread would never be stopped.
        isFetchingPaused = false;

        if (isFetching())
        {
            fetchThread.stopFetching();

            try
            {
                fetchThread.join(1000);
            }
            catch (final InterruptedException ignore)
            {
            }
        }
    }

    public final void updateInstrumentState()
    {
        // Restarts the 4 s memory poll interval from now.
        lastCheckedMemoryDetails = System.currentTimeMillis();

        state = updateState();
        // Recorded so the next memory poll still runs even if logging has since been disabled.
        wasEnabled = state.isEnabled();

        // Takes the cached value, which becomes -1 if the new state is DISABLED_CONFIGURING.
        memInUse = getMemoryUsed();

        // Clears pause, so the run loop and streaming resume on their next pass.
        isPaused = false;

        updateValveDetails(true);
    }

    /**
     * This updates the server with when the last communication occurred with an instrument,
     * regardless of it being a ping or an actual read state request.
     */
    public final void updateLastCommunications()
    {
        if (model == null) return;

        timeSinceLastHeardFrom = System.currentTimeMillis()
            - model.getLastHeardFrom();

        timeSinceLastSpokenTo = System.currentTimeMillis()
            - model.getLastSpokenTo();

        // The offset is added to the model's last streamed sample time before it is subtracted
        // from the host clock.
        timeSinceLastStreamedSampleReceived = System.currentTimeMillis()
            - (model.getTimeOfLastStreamedSample()
                + timeoffset);
    }

    /**
     * Only needs updating as often as the instrument memory changes.
     *
     * @return How much memory is used.
     */
    private long updateMemoryUsed()
    {
        // For NONE the timestamp reset keeps lastUpdated near zero, so the poll below is skipped
        // and -1 is returned.
        if (model.getDescription().getDataFormat().equals(L2DataFormat.NONE))
        {
            lastCheckedMemoryDetails = System.currentTimeMillis();
            memInUse = -1;
        }

        final double lastUpdated = System.currentTimeMillis() - lastCheckedMemoryDetails;
        // Polls at most every 4 s, and only while memory is unknown or logging is enabled now or
        // was enabled on the previous poll, so one more reading is taken after logging stops.
        if ((memInUse == -1 || wasEnabled || state.isEnabled())
                && lastUpdated > 4000
                && !model.isDownloading())
        {
            try
            {
                long memoryUsed;

                switch (model.getDescription().getDataFormat())
                {
                    case RAWBIN00:
                        memoryUsed = model.getMemoryUsed(DownloadDatasetType.RAWBIN00_DATA);
                        break;
                    case CALBIN00:
                        // CALBIN00 usage is the data set plus the event set; unrecognised formats
                        // report 0.
                        memoryUsed = model.getMemoryUsed(DownloadDatasetType.CALBIN00_DATA)
                            + model.getMemoryUsed(DownloadDatasetType.CALBIN00_EVENT);
                        break;
                    default:
                        memoryUsed = 0;
                }

                memInUse = memoryUsed;
            }
            catch (final InstrCommNullReturnException e)
            {
                if (model.isConnected())
                {
                    // Returns the cached value through getMemoryUsed without updating the
                    // timestamp or wasEnabled, so the next pass polls again.
                    return getMemoryUsed();
                }

                LOG.error(e.getMessage());
            }
            catch (final InstrCommException e)
            {
                LOG.error(e.getMessage());
            }

            lastCheckedMemoryDetails = System.currentTimeMillis();
            wasEnabled = state.isEnabled();
        }

        return memInUse;
    }

    private InstrumentState updateState()
    {
        try
        {
            return model.getState();
        }
        catch (InstrCommException e)
        {
            LOG.error(e.getMessage());

            // Any communication failure maps to UNKNOWN instead of propagating.
            return L2State.UNKNOWN;
        }
    }

    @Override
    public void setInstrumentState(InstrumentState state)
    {
        this.state = state;
    }

    public String readValvePosition()
    {
        return valvePosition;
    }

    public String readUVAntifoulingStatus()
    {
        return uvAntifoulingStatus;
    }

    public long readValveTimeToEpisode()
    {
        // Firmware newer than 1.130 returns the instrument's own reading directly.
        if (FirmwareVersion.of("1.130").isOlderThan(model.getDescription().getFirmwareVersion())) {
            return valveTimeToEpisode;
        }

        if (!state.isLogging())
        {
            return valveTimeToEpisode;
        }

        // Example: nextValveScheduleEpisode 180000 and current second 179000 give 1000; at 180000
        // or later the result is clamped to 0.
        final long timeRemaining = nextValveScheduleEpisode - getTimeToSecond();
        return (timeRemaining < 1000) ? 0 : timeRemaining;
    }

    public long readUVAntifoulingTimeToEpisode()
    {
        if (!state.isLogging())
        {
            return uvAntifoulingTimeToEpisode;
        }

        // Same countdown as the valve, with no firmware version check.
        final long timeRemaining = nextUvAntifoulingScheduleEpisode - getTimeToSecond();
        return (timeRemaining < 1000) ? 0 : timeRemaining;
    }

    public long readUVAntifoulingOperatingTime()
    {
        return uvAntifoulingOperatingTime;
    }

    public void resetMemoryUsed()
    {
        // Makes the next eligible updateMemoryUsed pass read memory from the instrument again.
        memInUse = -1;
    }

    public void setValvePosition(final String hwPosition)
    {
        valvePosition = hwPosition;
    }

    public void setUVAntifoulingStatus(final String status)
    {
        uvAntifoulingStatus = status;
    }
}

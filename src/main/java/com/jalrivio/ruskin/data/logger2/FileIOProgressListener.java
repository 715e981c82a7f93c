/*
 * Turns I/O progress events into calls on an Eclipse progress monitor. Each event is first checked
 * against cancellation, then routed by its type's category (exporting, instrument reading, PCAL
 * processing, file processing) to a handler that starts a task, sets a sub-task label or reports
 * worked units. PCAL steps keep state across events: each labelled step reserves a share of a
 * 100-unit task, and that share is credited only when the next labelled step arrives. The dataset
 * supplies task totals such as channel and part counts, read when the matching event fires, so it
 * must already hold them by then.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * An {@link IOProgressEvent} listener delegating the update progress to
 * the given monitor.
 */
public class FileIOProgressListener implements IOProgressListener {

    /**
     * Share of the total task a labelled PCAL preparation step accounts for.
     * Steps without an entry are nominal 1-worked placeholders that only mark
     * the sub-task label.
     */
    private static final Map<IOProgressEventType, Integer> PCAL_STEP_SHARES = Map.ofEntries(
            Map.entry(IOProgressEventType.PCAL_FINDING_REGIONS, 10),
            Map.entry(IOProgressEventType.PCAL_ADDING_PAROS_DATA, 10),
            Map.entry(IOProgressEventType.PCAL_ADDING_MENSOR_REGIONS, 15),
            Map.entry(IOProgressEventType.PCAL_ADDING_BAROMETER_DATA, 15),
            Map.entry(IOProgressEventType.PCAL_ADDING_TCAL_DATA, 20),
            Map.entry(IOProgressEventType.PCAL_QUERYING_SALESFORCE, 5),
            Map.entry(IOProgressEventType.PCAL_LOADING_CALIBRATION_DATA, 5),
            Map.entry(IOProgressEventType.PCAL_GENERATING_PLATEAUS, 5),
            Map.entry(IOProgressEventType.PCAL_GENERATING_WARM_PLATEAUS, 5),
            Map.entry(IOProgressEventType.PCAL_GENERATING_TCAL_PLATEAUS, 5),
            Map.entry(IOProgressEventType.PCAL_GENERATING_COLD_PLATEAUS, 5)
    );

    /**
     * Receives every beginTask, subTask, worked and done call, and is polled for cancellation
     * before each event is handled.
     */
    private final IProgressMonitor monitor;
    /**
     * Queried at event time rather than at construction, so totals reflect the dataset's state
     * when the task starts.
     */
    private final RSKDataset dataset;

    /** Worked amount reserved for the PCAL step still in progress. */
    private int currentPcalStepShare;

    /** Label of the PCAL step in progress, used to prefix detail text. */
    private String currentPcalStepLabel = "";

    /**
     * Create a new instance reporting to the given monitor; the given {@link RSKDataset}
     * supplies the sizes of some of the reported tasks.
     */
    public FileIOProgressListener(final IProgressMonitor monitor, final RSKDataset dataset) {
        this.monitor = monitor;
        this.dataset = dataset;
    }

    @Override
    public void handleIOProgress(final IOProgressEvent event) {
        // OperationCanceledException is unchecked, so it leaves through whatever code fired the
        // event and ends that operation unless the caller catches it.
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        final IOProgressEventType eventType = event.getType();
        // The category checks run in this order, so a type reporting more than one category is
        // handled only by the first matching branch; a type matching none does nothing beyond the
        // cancellation check.
        if (eventType.isExportingEvent()) {
            handleExportingEvent(eventType);

        } else if (eventType.isInstrumentReadingEvent()) {
            handleInstrumentReadingEvent(eventType, event);

        } else if (eventType.isPCalProcessingEvent()) {
            handlePCalProcessingEvent(event);

        } else if (eventType.isFileProcessingEvent()) {
            handleFileProcessingEvent(event);

        } // other event types are ignored
    }

    private void handleExportingEvent(final IOProgressEventType eventType) {
        // Only WRITING_WAVE_DATA acts here; other exporting events pass through with no monitor
        // call.
        if (eventType.equals(IOProgressEventType.WRITING_WAVE_DATA)) {
            monitor.beginTask(Messages.FileIOProgressListener_WRITING_WAVE_STATISTICS_TO_RSK, 100);
            monitor.worked(1); // marker to indicate somethings happening
        }
    }

    private void handleFileProcessingEvent(final IOProgressEvent event) {
        switch (event.getType()) {
            case READING_HEADER:
                monitor.subTask(Messages.AbstractRBRFileDataReader_READING_HEADER);
                break;
            case READING_ASCII_DATA:
                monitor.subTask(Messages.AbstractRBRFileDataReader_READING_ASCII_DATA);
                break;
            case READING_HEX_DATA:
                monitor.subTask(Messages.AbstractRBRFileDataReader_READING_HEX_DATA);
                break;
            case READING_WAVE_DATA:
                monitor.subTask(Messages.AbstractRBRFileDataReader_READING_WAVE_DATA);
                break;
            // The amount comes from the event type's own getProgress value, not from the event's
            // data string.
            case READING_PROGRESS, PARSING_PROGRESS:
                monitor.worked(event.getType().getProgress());
                break;
            case READING_HEX_FINISHED:
                monitor.subTask(Messages.AbstractRBRFileDataReader_READING_HEX_DATA_COMPLETED);
                break;
            case PARSING_HEX_DATA:
                // Starts the 100-unit task that the PARSING_CHANNEL_ADDED branch below fills in
                // per channel.
                monitor.beginTask(Messages.AbstractRBRFileDataReader_CONVERTING_MEMORY_IMAGE, 100);
                break;
            case PARSING_CHANNEL_ADDED:
                // Integer division spreads 100 units over the measured channels: with 3 channels
                // each event adds 33, so the bar reaches 99, not 100. The channel count must be
                // nonzero here, since division by zero throws ArithmeticException.
                monitor.worked(100 / dataset.getMeasuredChannelCount());
                break;
            case PARSING_FINISHED:
                monitor.subTask(Messages.AbstractRBRFileDataReader_PARSING_DATA_COMPLETED_SUCCESSFULLY);
                break;
            case READING_FINISHED:
                monitor.subTask(Messages.AbstractRBRFileDataReader_READING_COMPLETED_SUCCESSFULLY);
                break;
            default:
                break;
        }

    }

    /**
     * Most cases either start a new task, sized from the dataset, from the event's data or fixed
     * at 100, or add units to the task in progress; a later beginTask replaces the earlier one on
     * the monitor.
     */
    private void handleInstrumentReadingEvent(final IOProgressEventType eventType, final IOProgressEvent event) {

        switch (eventType) {
            case L2_READING_HEADER:
                monitor.beginTask(Messages.AbstractRBRFileDataReader_READING_HEADER, 100);
                break;
            case L2_CHECKING_CHUNK_CONSISTENCY:
                // The task size is the dataset's stored-part count, so the dataset must know that
                // count before this event.
                monitor.beginTask(Messages.FileIOProgressListener_CHECKING_DATA_INTEGRITY,
                        dataset.getNumberOfStoredParts());
                break;
            case L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS:
                monitor.beginTask(Messages.FileIOProgressListener_ADDING_MEASURED_CHANNELS_AND_CALIBRATIONS,
                        100);
                monitor.worked(1); // marker to indicate somethings happening
                break;
            case L2_POPULATING_MEASURED_CHANNELS:
                // Sized at two units per measured channel, e.g. 4 channels give 8 units, advanced
                // one at a time by the worked(1) events in this method.
                monitor.beginTask(Messages.FileIOProgressListener_POPULATING_MEASURED_CHANNELS,
                        dataset.getMeasuredChannelCount() * 2);
                break;
            case L2_CHANNEL_DATA_ADDED, L2_PERFORM_WORK:
                monitor.worked(1);
                break;
            case L2_POPULATING_DERIVED_CHANNELS:
                monitor.beginTask(Messages.FileIOProgressListener_POPULATING_DERIVED_CHANNELS, 100);
                // Clears any sub-task text left by an earlier task, then jumps to half of the 100
                // units.
                monitor.subTask("");
                monitor.worked(50); // marker to indicate somethings happening
                break;
            case L2_RETRIEVING_MEASURED_CHANNEL_DATA:
                monitor.subTask(Messages.FileIOProgressListener_RETREIVING_CHANNEL_DATA_FROM_FILE);
                break;
            case L2_ADDING_MEASURED_CHANNEL_DATA_TO_DATASET:
                monitor.subTask(Messages.FileIOProgressListener_ADDING_DATA_TO_CHANNEL);
                monitor.worked(1);
                break;
            case L2_READING_FINISHED:
                // Replaces the task name with the completion message and clears the sub-task line
                // before ending the task.
                monitor.setTaskName(Messages.FileIOProgressListener_READING_COMPLETED_SUCCESSFULLY);
                monitor.subTask("");
                monitor.done();
                break;
            case L2_PERFORM_WORK_WITH_SIZE:
                // The event data must be a decimal integer string; Integer.parseInt throws
                // NumberFormatException on null or non-numeric text.
                monitor.worked(Integer.parseInt(event.getData()));
                break;
            case L2_PARSING_BURST_DATA:
                monitor.beginTask(Messages.FileIOProgressListener_PARSING_BURST_STATISTICS,
                        dataset.getBurstEvents().size());
                break;
            case L2_PARSING_RAW_DATA:
                // The event's data string gives the total units, parsed the same way as for
                // L2_PERFORM_WORK_WITH_SIZE.
                monitor.beginTask(Messages.FileIOProgressListener_PROCESSING_DATA_FOR_FIRST_SUE,
                        Integer.parseInt(event.getData()));
                break;
            case L2_PARSING_RAW_EVENTS:
                monitor.beginTask(Messages.FileIOProgressListener_PROCESSING_EVENTS_FOR_FIRST_USE,
                        Integer.parseInt(event.getData()));
                break;
            case L2_POPULATING_ANNOTATIONS:
                monitor.beginTask(Messages.FileIOProgressListener_PROCESSING_ANNOTATIONS_FOR_FIRST_USE, 100);
                monitor.worked(1);
                break;
            case L2_GENERATE_PROFILE_ANNOTATIONS:
                monitor.beginTask(Messages.FileIOProgressListener_GENERATING_PROFILE_ANNOTATIONS_FROM_EVENTS,
                        Integer.parseInt(event.getData()));
                monitor.worked(1);
                break;
            case L2_GENERATE_ATM_PRESSURE_ANNOTATIONS:
                monitor.beginTask(Messages.FileIOProgressListener_GENERATING_ATMOSPHERIC_PRESSURE_ANNOTATIONS,
                        Integer.parseInt(event.getData()));
                monitor.worked(1);
                break;
            case L2_POPULATING_PCAL:
                // The shares in PCAL_STEP_SHARES add up to 100 (10+10+15+15+20+5*6), matching this
                // task size. Resetting the step state means the first labelled step credits zero,
                // so no share from an earlier PCAL run leaks into this task.
                monitor.beginTask(Messages.FileIOProgressListener_POPULATING_PCAL_DATA, 100);
                monitor.subTask("");
                currentPcalStepShare = 0;
                currentPcalStepLabel = "";
                break;
            case L2_PROCESSING_OPH_DRIFT:
                monitor.beginTask(Messages.FileIOProgressListener_PROCESSING_OPH_DRIFT,
                        event.getData() != null ? Integer.parseInt(event.getData()) : 100);
                break;
            case L2_PROCESSING_OPH_DRIFT_PROGRESS:
                // The event's data is shown as the sub-task label as it stands.
                monitor.subTask(event.getData());
                break;
            default:
                break;
        }

    }

    private void handlePCalProcessingEvent(final IOProgressEvent event) {
        final IOProgressEventType eventType = event.getType();

        // Sub-step progress details update the label but do not advance the bar.
        if (eventType == IOProgressEventType.PCAL_PROGRESS_DETAIL) {
            // With no step in progress the detail text is shown bare; otherwise it is prefixed,
            // e.g. a step label "Finding regions" and data "3/8" show as "Finding regions: 3/8".
            monitor.subTask(currentPcalStepLabel.isEmpty()
                    ? event.getData() : currentPcalStepLabel + ": " + event.getData());
            return;
        }

        final String label = pcalStepLabel(eventType);
        // Returning here leaves the pending share and label untouched, so an unlabelled event
        // neither credits nor discards the current step's work.
        if (label == null) {
            return; // markers/unknown events carry no label and no work
        }
        // Worked amounts are relative to the beginTask size (100).
        monitor.worked(currentPcalStepShare);
        // A labelled step with no entry in the table reserves a single unit.
        currentPcalStepShare = PCAL_STEP_SHARES.getOrDefault(eventType, 1);
        currentPcalStepLabel = label;
        monitor.subTask(label);
    }

    /**
     * Each case that returns a label here also has an entry in PCAL_STEP_SHARES; adding a step
     * means updating both, or it falls back to a one-unit share.
     */
    private static String pcalStepLabel(final IOProgressEventType eventType) {
        // Returns the sub-task label of a PCAL step, or null for events that do not start a step.
        return switch (eventType) {
            case PCAL_FINDING_REGIONS -> Messages.FileIOProgressListener_FINDING_PCAL_REGIONS;
            case PCAL_ADDING_PAROS_DATA -> Messages.FileIOProgressListener_ADDING_PAROS_DATA_TO_RSK;
            case PCAL_QUERYING_SALESFORCE -> Messages.FileIOProgressListener_QUERYING_SALESFORCE;
            case PCAL_ADDING_MENSOR_REGIONS -> Messages.FileIOProgressListener_ADDING_MENSOR_REGIONS_TO_RSK;
            case PCAL_ADDING_BAROMETER_DATA -> Messages.FileIOProgressListener_ADDING_BAROMETER_DATA_TO_RSK;
            case PCAL_ADDING_TCAL_DATA -> Messages.FileIOProgressListener_ADDING_TCAL_REGIONS_TO_RSK;
            case PCAL_LOADING_CALIBRATION_DATA -> Messages.FileIOProgressListener_LOADING_PREAMBLE_DATA;
            case PCAL_GENERATING_PLATEAUS -> Messages.FileIOProgressListener_LOADING_ALL_PLATEAUX;
            case PCAL_GENERATING_WARM_PLATEAUS -> Messages.FileIOProgressListener_LOADING_WARM_REGIONS;
            case PCAL_GENERATING_TCAL_PLATEAUS -> Messages.FileIOProgressListener_LOADING_TCAL_REGIONS;
            case PCAL_GENERATING_COLD_PLATEAUS -> Messages.FileIOProgressListener_LOADING_COLD_RUN_REGIONS;
            // Null tells handlePCalProcessingEvent to ignore the event.
            default -> null;
        };
    }
}

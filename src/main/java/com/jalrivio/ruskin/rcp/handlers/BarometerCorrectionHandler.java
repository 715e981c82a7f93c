/*
 * Toggles barometer correction on a single selected RSK dataset: with no barometer data it imports
 * a barometer series from an .rsk or .csv file, and with barometer data it removes it. The import
 * runs on a cancelable progress-dialog worker. It reads the source, pairs it with the target's
 * first pressure schedule, rejects series with no time overlap, and writes through the legacy or
 * current writer according to the target's schema version. It then reloads channel indices,
 * schedules and channels before adjusting chart visibility and posting editor events. Any failure
 * rolls back through the same removal path, which may start reprocessing and poll until it
 * finishes. The menu label switches between apply and remove, and is refreshed on the UI thread
 * after each change.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.data.logger2.BarometerCorrectionMath;
import com.jalrivio.ruskin.data.logger2.BarometerReadException;
import com.jalrivio.ruskin.data.logger2.BarometerReader;
import com.jalrivio.ruskin.data.logger2.BarometerReader.BarometerSource;
import com.jalrivio.ruskin.data.logger2.BarometerWriter;
import com.jalrivio.ruskin.data.logger2.CsvBarometerReader;
import com.jalrivio.ruskin.data.logger2.LegacyBarometerReader;
import com.jalrivio.ruskin.data.logger2.LegacyBarometerWriter;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.ChartViewService;
import com.jalrivio.ruskin.ui.dialogs.CsvBarometerPreviewDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Implements IElementUpdater so the command's menu label can follow the selected dataset's state
 * through updateElement.
 */
public class BarometerCorrectionHandler extends AbstractRbrHandler implements IElementUpdater {
    /**
     * refreshLabel passes this id to the command service, so elements bound to this command call
     * updateElement again.
     */
    public static final String COMMAND_ID = "com.jalrivio.ruskin.rcp.command.barometer.correction";

    /**
     * When true, CSV sources go through a preview dialog whose header and pressure-unit choices
     * are passed to the reader; otherwise CsvBarometerReader.read(path) runs without choices.
     */
    private static final boolean CSV_PREVIEW_ENABLED = true;

    /**
     * waitForReprocess sleeps this long between polls of the reprocess state.
     */
    private static final long REPROCESS_POLL_INTERVAL_MS = 200;
    /**
     * Measured from the start of waitForReprocess: if reprocessing is still pending but has not
     * begun after 2000 ms, the wait returns false.
     */
    private static final long REPROCESS_START_GRACE_MS = 2000;

    /**
     * Serves both as the dialog's extension filter and as text in its filter label.
     */
    private static final String RSK_CSV = "*.rsk;*.csv";

    private static final Logger LOG = Logger.getLogger(BarometerCorrectionHandler.class);

    public BarometerCorrectionHandler() {
    }

    /**
     * Always returns null and does nothing unless exactly one RSK dataset is selected and the
     * target type is eligible. Whether the file already has barometer data decides between
     * removing and importing.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        List<RSKDataset> selected = getDatasetsFromNavigator();
        if (selected.size() != 1) return null;

        RSKDataset dataset = selected.get(0);
        Shell shell = getShell();

        // Ineligibility is reported to the user inside targetEligible, so this only needs to stop.
        if (!targetEligible(shell, dataset)) return null;

        if (dataset.getRskFile().hasBarometerData()) {
            removeBarometerCorrection(shell, dataset);
            return null;
        }

        String path = selectBarometerFile(shell);
        if (path == null) return null;

        applyBarometerCorrection(shell, dataset, path);
        return null;
    }

    /**
     * Enabled only for exactly one selected RSK dataset of pressure type; other selected items are
     * filtered out before the count.
     */
    @Override
    public boolean isEnabled() {
        List<RSKDataset> selected = getDatasetsFromNavigator();
        return selected.size() == 1 && selected.get(0).containsPresType();
    }

    /**
     * Returns null when the user cancels the dialog, which execute treats as a stop.
     */
    private String selectBarometerFile(Shell shell) {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setText(Messages.BarometerCorrectionHandler_Select);
        dialog.setFilterNames(new String[] { String.format(Messages.BarometerCorrectionHandler_Files, RSK_CSV) });
        dialog.setFilterExtensions(new String[] { RSK_CSV });
        String path = dialog.open();
        if (path == null) return null;
        return path;
    }

    /**
     * @param shell the parent shell
     * @param dataset the dataset to work with
     * @param path path to the source barometer file
     */
    private void applyBarometerCorrection(Shell shell, RSKDataset dataset, String path) {
        // csvChoices stays null for .rsk sources. Cancelling the preview returns before any
        // progress dialog opens, so nothing is written.
        CsvImportChoices csvChoices = null;
        if (CSV_PREVIEW_ENABLED && isCsv(path)) {
            CsvBarometerPreviewDialog preview = new CsvBarometerPreviewDialog(shell, path);
            if (preview.open() != Window.OK) return;
            csvChoices = new CsvImportChoices(preview.hasHeader(), preview.getEffectivePressureUnit());
        }
        // Copy that is effectively final, needed to capture the choices in the lambda below.
        CsvImportChoices csvChoices2 = csvChoices;
        try {
            // Forked and cancelable, so runApply runs off the UI thread. runApply catches its own
            // exceptions, so only what escapes it reaches the handlers below.
            new ProgressMonitorDialog(shell).run(true, true, monitor -> runApply(shell, dataset, path, csvChoices2, monitor));
        } catch (InvocationTargetException e) {
            LOG.error(NLS.bind(Messages.BarometerCorrectionHandler_Failed, e.getMessage()), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt();
        }
    }

    private void runApply(Shell shell, RSKDataset dataset, String path, CsvImportChoices csvChoices, IProgressMonitor monitor) {
        // 100 units: 10 for reading, 85 for writing. split also throws OperationCanceledException
        // once the user cancels, which leads to the rollback below.
        SubMonitor sub = SubMonitor.convert(monitor, Messages.BarometerCorrectionHandler_Apply_job, 100);
        try {
            sub.subTask(Messages.BarometerCorrectionHandler_Reading);
            BarometerSource source = readBarometerFile(shell, path, csvChoices);
            // A null source means an unsupported legacy source type was already reported. Nothing
            // has been written yet, so no cleanup is needed.
            if (source == null) return;
            sub.split(10);

            RskFile targetRsk = dataset.getRskFile();
            PressureScheduleInfo pressureSchedule = findPressureSchedule(dataset, targetRsk);

            long[] barometerTimestamps = source.timeSeries().timestamps();
            // Rejects an empty barometer series, or one whose overlapRange result has a first
            // element not below its second (for example {5, 5}). The range is computed twice, once
            // for each element.
            boolean outOfBounds = barometerTimestamps.length == 0 || BarometerCorrectionMath.overlapRange(barometerTimestamps, pressureSchedule.timestamps)[0] >= BarometerCorrectionMath.overlapRange(barometerTimestamps, pressureSchedule.timestamps)[1];
            if (outOfBounds) {
                showError(shell, Messages.BarometerCorrectionHandler_No_overlap_title, Messages.BarometerCorrectionHandler_No_overlap_message);
                return;
            }

            sub.subTask(Messages.BarometerCorrectionHandler_Writing);
            // Legacy targets (schema before 3.0.0) take no schedule id and no monitor, so progress
            // jumps by 85 only after the write. The current writer gets a child monitor, so it can
            // report progress and see cancellation.
            if (isLegacy(targetRsk)) {
                LegacyBarometerWriter.importBarometer(targetRsk, source.timeSeries(), source.serialId(), source.name(),
                        path, pressureSchedule.samplingPeriod, pressureSchedule.timestamps, pressureSchedule.pressures,
                        dataset.getParameters());
                sub.split(85);
            } else {
                BarometerWriter.importBarometer(targetRsk, source.timeSeries(), source.serialId(), source.name(),
                        path, pressureSchedule.samplingPeriod, pressureSchedule.scheduleId,
                        pressureSchedule.timestamps, pressureSchedule.pressures,
                        dataset.getParameters(), sub.split(85));
            }

            // The reloads must precede configureVisibility, which reads dataset.getChannels() and
            // so needs the channel list as it stands after the write.
            targetRsk.getDaoManager().reloadSampleChannelIndices();
            dataset.reloadSchedules();
            dataset.reloadChannels(dataset.getId(), dataset.getInstrumentId());
            configureVisibility(dataset, targetRsk);

            // Redraws the plot, then restores the sample selection for the active burst.
            new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.UPDATE_PLOT));
            new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CHART_SAMPLE_SELECTION, dataset.getActiveBurstIndex()));
            LOG.info(NLS.bind(Messages.BarometerCorrectionHandler_Imported_from, path));
            // Switches the menu label to its remove text now that barometer data exists.
            refreshLabel();
        } catch (OperationCanceledException e) {
            LOG.info(Messages.BarometerCorrectionHandler_Cancelled);
            cleanupPartialImport(dataset);
            new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.UPDATE_PLOT));
        } catch (BarometerReadException e) {
            LOG.error(NLS.bind(Messages.BarometerCorrectionHandler_Failed, e.getMessage()), e);
            cleanupPartialImport(dataset);
            showError(shell, Messages.BarometerCorrectionHandler_ERROR, e.getMessage());
        } catch (Exception e) {
            String errorMsg = NLS.bind(Messages.BarometerCorrectionHandler_Failed, e.getMessage());
            LOG.error(errorMsg, e);
            cleanupPartialImport(dataset);
            showError(shell, Messages.BarometerCorrectionHandler_ERROR, errorMsg);
        }
    }

    /**
     * Mirrors runRemove without a visible progress bar: a no-op when the file reports no barometer
     * data, otherwise removal, reloads and optional reprocessing. Its own errors are only logged,
     * so the error that triggered the rollback is still the one shown.
     */
    private void cleanupPartialImport(RSKDataset dataset) {
        try {
            RskFile targetRsk = dataset.getRskFile();
            if (!targetRsk.hasBarometerData()) {
                return;
            }
            if (isLegacy(targetRsk)) {
                LegacyBarometerWriter.removeBarometerCorrection(targetRsk, dataset.getParameters());
            } else {
                BarometerWriter.removeBarometerCorrection(targetRsk);
            }
            targetRsk.getDaoManager().reloadSampleChannelIndices();
            dataset.reloadSchedules();
            dataset.reloadChannels(dataset.getId(), dataset.getInstrumentId());
            if (targetRsk.selectDBInfo().getType().canRecalculateData()) {
                dataset.startReprocessData();
                // A NullProgressMonitor-backed monitor is used because this runs inside the
                // import's own monitor flow. A failed reprocess is only logged here.
                if (!waitForReprocess(dataset, SubMonitor.convert(new NullProgressMonitor()))) {
                    LOG.error(Messages.BarometerCorrectionHandler_Reprocess_failed);
                }
            }
            refreshLabel();
        } catch (Exception e) {
            LOG.error("Failed to clean up partial barometer import: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the source barometer file. CSV files use {@link CsvBarometerReader}; rsk files older
     * than 3.0.0 use {@link LegacyBarometerReader} if their type is supported, otherwise the user
     * is informed and {@code null} is returned; newer rsk files use {@link BarometerReader}.
     */
    private BarometerSource readBarometerFile(Shell shell, String path, CsvImportChoices csvChoices) {
        // csvChoices is null for CSV paths only when the preview is disabled, in which case the
        // reader runs with its own defaults.
        if (isCsv(path)) {
            if (csvChoices != null) {
                return CsvBarometerReader.read(path, csvChoices.hasHeader, csvChoices.pressureUnit);
            }
            return CsvBarometerReader.read(path);
        } else {
            DBInfo info = SQLiteDatasetManager.getDbInfo(path);
            // The version check applies to the source file's DBInfo, not to the target. Old
            // sources are accepted only for the four listed types.
            if (info.getVersion().isEarlierThan(DBVersion.V_3_0_0)) {
                DBType type = info.getType();
                if (type.isFull() || type.isLive() || type.isEasyParse() || type.isEPDesktop()) {
                    return LegacyBarometerReader.read(path);
                } else {
                    showInformation(shell, Messages.BarometerCorrectionHandler_ERROR,
                            NLS.bind(Messages.BarometerCorrectionHandler_Source_type_unsupported, type.getName()));
                    return null;
                }
            }
            return BarometerReader.read(path);
        }
    }

    /**
     * Case-insensitive extension test. Locale.ENGLISH keeps lowercasing independent of the default
     * locale (for example, Turkish dotless i).
     */
    private static boolean isCsv(String path) {
        return path.toLowerCase(java.util.Locale.ENGLISH).endsWith(".csv");
    }

    /**
     * Decides on the target's schema version which writer both import and removal use.
     */
    private static boolean isLegacy(RskFile rskFile) {
        return rskFile.getSchemaVersion().isEarlierThan(DBVersion.V_3_0_0);
    }

    /**
     * asyncExec lets worker threads call this. A disposed or null shell is replaced by a null
     * parent so the dialog still opens.
     */
    private static void showError(Shell shell, String title, String message) {
        Display.getDefault().asyncExec(() -> MessageDialog.openError(shell != null && !shell.isDisposed() ? shell : null, title, message));
    }

    /**
     * Same threading and disposed-shell handling as showError, for information dialogs.
     */
    private static void showInformation(Shell shell, String title, String message) {
        Display.getDefault().asyncExec(() -> MessageDialog.openInformation(shell != null && !shell.isDisposed() ? shell : null, title, message));
    }

    /**
     * Only full and EP Desktop targets accept correction. The dialog opens synchronously because
     * execute calls this on the UI thread.
     */
    private boolean targetEligible(Shell shell, RSKDataset dataset) {
        DBType type = dataset.getRskFile().selectDBInfo().getType();
        if (!type.isFull() && !type.isEPDesktop()) {
            MessageDialog.openInformation(shell, Messages.BarometerCorrectionHandler_ERROR,
                    NLS.bind(Messages.BarometerCorrectionHandler_Target_not_full, type.getName()));
            return false;
        }
        return true;
    }

    /**
     * Uses the first pressure channel that is not sea pressure, then scans the deployment's
     * schedules in returned order and returns the first with at least one finite reading.
     * Non-finite readings are dropped together with their timestamps: readings [NaN, 10.1, 10.3]
     * at t [1, 2, 3] give t [2, 3] and p [10.1, 10.3].
     */
    private PressureScheduleInfo findPressureSchedule(RSKDataset dataset, RskFile targetRsk) {
        int pressureChannelId = dataset.getChannels().stream()
                .filter(ch -> ch.isPressureChannel() && !ch.isSeapressureChannel())
                .findFirst()
                .map(L2RuskinChannel::getIndex)
                .orElseThrow(() -> new BarometerReadException(Messages.BarometerCorrectionHandler_No_pressure_channel_found));

        int deploymentId = targetRsk.getDeploymentID();

        List<Schedule> schedules = targetRsk.selectSchedules(deploymentId);
        for (Schedule schedule : schedules) {
            List<Sample> samples = targetRsk.selectSampleData(schedule.getId(), new int[] { pressureChannelId });
            List<Long> timestamps = new ArrayList<>();
            List<Double> pressures = new ArrayList<>();
            for (Sample sample : samples) {
                double pressureDbar = sample.getReading(pressureChannelId);
                if (Double.isFinite(pressureDbar)) {
                    timestamps.add(sample.getTimestamp());
                    pressures.add(pressureDbar);
                }
            }
            if (!timestamps.isEmpty()) {
                // Samples are ordered by timestamp, and each pressure stays paired with its
                // timestamp.
                int[] order = IntStream.range(0, timestamps.size()).boxed()
                        .sorted(Comparator.comparing(timestamps::get)).mapToInt(Integer::intValue).toArray();
                long[] sortedTs = IntStream.of(order).mapToLong(i -> timestamps.get(i)).toArray();
                double[] pressureArr = IntStream.of(order).mapToDouble(i -> pressures.get(i)).toArray();
                return new PressureScheduleInfo(schedule.getId(), sortedTs, pressureArr, schedule.getSamplingPeriod());
            }
        }
        // Reached when every schedule is empty or holds only non-finite pressure, including when
        // the deployment has no schedules.
        throw new BarometerReadException(Messages.BarometerCorrectionHandler_No_schedule_with_pressure);
    }

    /**
     * Hides every pressure channel that is not sea pressure and shows the first sea pressure
     * channel, if there is one.
     */
    private void configureVisibility(RSKDataset dataset, RskFile targetRsk) {
        ChartViewService chartView = new ChartViewService(targetRsk.getDaoManager().getChartViewDao());
        dataset.getChannels().stream().filter(ch -> ch.isPressureChannel() && !ch.isSeapressureChannel())
                .forEach(ch -> chartView.setChannelVisible(ch.getIndex(), false));
        dataset.getChannels().stream().filter(ch -> ch.isSeapressureChannel())
                .findFirst().ifPresent(ch -> chartView.setChannelVisible(ch.getIndex(), true));
    }

    /**
     * @return the RSK datasets selected in the navigator
     */
    private List<RSKDataset> getDatasetsFromNavigator() {
        // Non-RSK selections are dropped. toList returns an unmodifiable list.
        return HandlerUtils.getDatasetsSelectedInNavigator()
                .stream()
                .filter(RSKDataset.class::isInstance)
                .map(RSKDataset.class::cast)
                .toList();
    }

    /**
     * The label depends only on the first selected RSK dataset. With none selected it falls back
     * to the apply label.
     */
    @Override
    public void updateElement(UIElement element, Map parameters) {
        boolean alreadyCorrected = getDatasetsFromNavigator().stream()
                .findFirst()
                .map(dataset -> dataset.getRskFile().hasBarometerData())
                .orElse(false);
        element.setText(alreadyCorrected
                ? Messages.BarometerCorrectionHandler_Remove_label
                : Messages.BarometerCorrectionHandler_Apply_label);
    }

    /**
     * Deferred to the UI thread because the worker threads call it. refreshElements makes the
     * workbench call updateElement again.
     */
    private void refreshLabel() {
        Display.getDefault().asyncExec(() -> {
            ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
            commandService.refreshElements(COMMAND_ID, null);
        });
    }

    /**
     * Removal runs after confirmation in a forked but non-cancelable progress dialog, so runRemove
     * never sees cancellation.
     */
    private void removeBarometerCorrection(Shell shell, RSKDataset dataset) {
        boolean confirm = MessageDialog.openConfirm(shell,
                Messages.BarometerCorrectionHandler_Remove_title,
                Messages.BarometerCorrectionHandler_Remove_confirm);
        if (!confirm) return;
        try {
            new ProgressMonitorDialog(shell).run(true, false, monitor -> runRemove(shell, dataset, monitor));
        } catch (InvocationTargetException e) {
            LOG.error(NLS.bind(Messages.BarometerCorrectionHandler_Failed, e.getMessage()), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 100 units: 20 for removal, 10 for reloads, 70 for reprocessing. The 70 are consumed at once
     * when the file type cannot recalculate. monitor.done runs on every path.
     */
    private void runRemove(Shell shell, RSKDataset dataset, IProgressMonitor monitor) {
        SubMonitor sub = SubMonitor.convert(monitor, Messages.BarometerCorrectionHandler_Remove_job, 100);
        try {
            RskFile targetRsk = dataset.getRskFile();
            if (isLegacy(targetRsk)) {
                LegacyBarometerWriter.removeBarometerCorrection(targetRsk, dataset.getParameters());
            } else {
                BarometerWriter.removeBarometerCorrection(targetRsk);
            }
            sub.split(20);
            targetRsk.getDaoManager().reloadSampleChannelIndices();
            dataset.reloadSchedules();
            dataset.reloadChannels(dataset.getId(), dataset.getInstrumentId());
            sub.split(10);

            // On a reprocess failure the correction is already removed, so the plot and label are
            // still refreshed before returning. The sample-selection event and success log are
            // skipped.
            if (targetRsk.selectDBInfo().getType().canRecalculateData()) {
                dataset.startReprocessData();
                if (!waitForReprocess(dataset, sub.split(70))) {
                    LOG.error(Messages.BarometerCorrectionHandler_Reprocess_failed);
                    showError(shell, Messages.BarometerCorrectionHandler_ERROR, Messages.BarometerCorrectionHandler_Reprocess_failed);
                    new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.UPDATE_PLOT));
                    refreshLabel();
                    return;
                }
            } else {
                sub.split(70);
            }

            new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.UPDATE_PLOT));
            new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CHART_SAMPLE_SELECTION, dataset.getActiveBurstIndex()));
            LOG.info(Messages.BarometerCorrectionHandler_Removed);
            refreshLabel();
        } catch (Exception e) {
            String errorMsg = NLS.bind(Messages.BarometerCorrectionHandler_Failed, e.getMessage());
            LOG.error(errorMsg, e);
            showError(shell, Messages.BarometerCorrectionHandler_ERROR, errorMsg);
        } finally {
            monitor.done();
        }
    }

    /**
     * Polls {@link RSKDBReader#isReprocessPending()} until reprocessing completes, mapping
     * {@link RSKDBReader#getReprocessProgress()} to {@code monitor}.
     *
     * @return {@code false} if reprocessing did not start within the grace period or the thread
     *         was interrupted, {@code true} if completed
     */
    private static boolean waitForReprocess(RSKDataset dataset, SubMonitor monitor) {
        // Sizing the remaining work to 100 makes each percent of reprocess progress one tick.
        final SubMonitor mainMonitor = monitor.setWorkRemaining(100);
        // Returns true at once if no reprocess is pending at the first check.
        RSKDBReader dataReader = dataset.getDataReader();
        long graceEnd = System.currentTimeMillis() + REPROCESS_START_GRACE_MS;
        int reported = 0;
        while (dataReader.isReprocessPending()) {
            if (!dataset.isReprocessingData() && System.currentTimeMillis() > graceEnd) {
                // Still pending, but reprocessing has not started within the grace period.
                return false;
            }
            // Progress is capped at 100 and reported only as increases: readings of 30, then 55,
            // give worked(30) then worked(25), and a reading that falls back is ignored.
            int percent = Math.min(dataReader.getReprocessProgress(), 100);
            if (percent > reported) {
                mainMonitor.worked(percent - reported);
                reported = percent;
            }
            try {
                Thread.sleep(REPROCESS_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The first schedule with finite pressure readings, with its timestamps and pressures. */
    private record PressureScheduleInfo(int scheduleId, long[] timestamps, double[] pressures, long samplingPeriod) {
    }

    /** The options chosen in the CSV preview dialog. */
    private record CsvImportChoices(boolean hasHeader, CsvBarometerReader.PressureUnit pressureUnit) {
    }
}

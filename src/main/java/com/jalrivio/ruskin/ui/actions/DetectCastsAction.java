/*
 * Runs cast detection on the chart part's dataset in a background thread and replaces its profile
 * and cast regions and events with the detected ones. run proceeds only when no progress monitor
 * part is active, disables the action and asks the user to confirm. The worker then finds peaks,
 * turns each into an Event, writes them through the dataset's data reader and reloads annotations,
 * splitting progress into three equal steps. Chart refresh and error reporting are posted back to
 * the UI thread, and the action is re-enabled on success, failure or cancel.
 */
package com.jalrivio.ruskin.ui.actions;

import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.AnnotationManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.charting.ui.ThreadProgessMonitorWrapper;
import com.jalrivio.ruskin.ui.charting.ui.action.casts.CastDetectionAlgorithm;
import com.jalrivio.ruskin.ui.charting.ui.action.casts.CastDetectionDataProvider;
import com.jalrivio.ruskin.ui.logger2.Chartable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.widgets.Display;

public class DetectCastsAction extends Action {

    private static final Logger LOG = Logger.getLogger(DetectCastsAction.class);

    private final ChartPart chartPart;

    /**
     * The style is passed straight to Action; the chart part supplies the dataset, progress
     * monitor part and shell used by every later step.
     */
    public DetectCastsAction(String text, int style, ChartPart chartPart) {
        super(text,style);
        this.chartPart = chartPart;

    }

    @Override
    public void run() {
        try {
            // Proceeds only when the chart part has no live progress monitor part; with one
            // present the call does nothing.
            if (getMonitorPart() == null || getMonitorPart().isDisposed()) {
                // Disabled before the confirmation dialog opens; it is turned back on when the
                // user cancels, when the worker finishes and when the worker fails.
                setEnabled(false);
                if (this.userConfirmsCastDetection()) {
                    this.chartPart.resetThumbnailChart();
                    // The wrapper is created on the calling thread and then handed to the worker
                    // thread, which reports its progress through it.
                    ThreadProgessMonitorWrapper monitor = new ThreadProgessMonitorWrapper(getMonitorPart());
                    new Thread(() -> {
                        try {
                            // Three units of work, one each for peak finding, building events and
                            // writing them, so each newChild(1) claims a third of the bar.
                            SubMonitor submonitor = SubMonitor.convert(monitor, 3);
                            CastDetectionDataProvider provider = new CastDetectionDataProvider(getDatasetModel());
                            CastDetectionAlgorithm algorithm = new CastDetectionAlgorithm();
                            List<AbstractMap.SimpleEntry<Integer, L2EventType>> detectedEvents = algorithm.findPeaks(provider,
                                    submonitor.newChild(1));

                            RSKDataset ds = getDataset();

                            // Old profile and cast regions and the downcast, upcast and end events
                            // are removed before anything new is written, so a run that detects
                            // nothing leaves the dataset without any of them.
                            ds.removeAllRegions(EnumSet.of(RegionType.PROFILE, RegionType.CAST));
                            ds.removeAllEvents(
                                    EnumSet.of(L2EventType.PROFILES_DOWNCAST, L2EventType.PROFILES_UPCAST, L2EventType.PROFILES_END));

                            List<Event> events = new ArrayList<>();

                            // Scaled to the number of detections, so with ten events each
                            // worked(1) advances a tenth of the second third.
                            SubMonitor childMonitor = SubMonitor.convert(submonitor.newChild(1), detectedEvents.size());
                            childMonitor.setTaskName("Collecting events");

                            for (AbstractMap.SimpleEntry<Integer, L2EventType> entry : detectedEvents) {
                                Event event = new Event();
                                event.setType(entry.getValue().getType());
                                // Each detected entry maps a sample index to an event type; the
                                // timestamp is taken from that sample, as the provider numbers them.
                                event.setTstamp(provider.getTimestamp(entry.getKey()));
                                event.setSampleIndex(entry.getKey());
                                events.add(event);
                                childMonitor.worked(1);
                            }

                            SubMonitor writeMonitor = SubMonitor.convert(submonitor.newChild(1), 1);
                            writeMonitor.setTaskName("Writing events");

                            // The data reader is called only when something was detected;
                            // annotations are then repopulated from the events just added.
                            if (!events.isEmpty()) {
                                ds.getDataReader().addEvents(ds.getId(), events);
                                ds.getDataReader().populateAnnotations(ds.getId());
                            }
                            writeMonitor.worked(1);
                            // The monitor is finished and the annotation manager reloaded on the
                            // worker thread, before the chart refresh is queued.
                            monitor.done();
                            this.getAnnotationManager().reload();
                            // Redrawing with the reloaded data and re-enabling the action have to
                            // run on the SWT UI thread, hence asyncExec.
                            Display.getDefault().asyncExec(() -> {
                                setDataset(new NullProgressMonitor(), getChartable());
                                setEnabled(true);
                            });
                        } catch (Exception e1) {
                            // On failure the action is re-enabled; the error is logged and
                            // shown on the UI thread.
                            Display.getDefault().asyncExec(() -> {
                                setEnabled(true);
                                LOG.error(e1.getMessage(), e1);
                                MessageDialog.openError(Display.getDefault().getActiveShell(), "Cast Detection",
                                                        "Cast detection failed: " + e1.getMessage());
                            });
                        }
                    }).start();
                } else {
                    // Cancelling the dialog only re-enables the action; the dataset is left as it
                    // was.
                    setEnabled(true);
                }
            }
        } catch (Exception e) {
            // Reached only by exceptions raised on the calling thread, such as from the dialog or
            // from starting the thread; failures inside the worker are handled by its own catch.
            LOG.error(e.getMessage(), e);
        }
    }

    private AnnotationManager getAnnotationManager() {
        return getDatasetModel().getAnnotationManager();
    }

    private ProgressMonitorPart getMonitorPart() {
        return this.chartPart.getProgressMonitorPart();
    }

    private Chartable getChartable() {
        return this.chartPart.getChartable();
    }

    private RSKDataset getDataset() {
        return this.chartPart.getDataset();
    }

    private DatasetChartingModel getDatasetModel() {
        return this.chartPart.getDatasetModel();
    }

    private void setDataset(NullProgressMonitor nullProgressMonitor, Chartable chartable) {
        this.chartPart.setDataset(nullProgressMonitor, chartable);
    }

    private boolean userConfirmsCastDetection() {
        MessageDialog dialog = new MessageDialog(this.chartPart.getShell(), "Cast Detection - Are you sure?", null,
                "Warning!\n\nThe cast detection operation will replace all instrument-generated profiles/casts, even those that have been edited, and may take a long time to run.\n\nAre you sure you want to proceed?",
                MessageDialog.WARNING, new String[] {"Overwrite", "Cancel"},
                0);
        // Index 0 is the Overwrite button, which is also the default; Cancel or any other close
        // result returns false.
        if (dialog.open() == 0) {
            return true;
        }
        return false;
    }
}

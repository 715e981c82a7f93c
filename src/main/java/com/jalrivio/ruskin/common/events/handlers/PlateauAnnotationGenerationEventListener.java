/*
 * Builds calibration-plateau child annotations under a selected annotation when a
 * plateau-generation event arrives for this listener's data source. handleEvent ignores events
 * from other sources, loads the plateau size and tooltip into one shared generator, and queues the
 * generator's run on the SWT display thread. The generator deletes the parent's existing children
 * and reads the samples inside the parent's time range. If the selected channel is both a Coda OpH
 * channel and a pH channel, it uses OpH detection; otherwise it runs PlateauFactory on that
 * channel's readings. Each plateau becomes a child named "Plateau n" saved through the chart
 * model, and the tooltip is then asked to re-layout.
 */
package com.jalrivio.ruskin.common.events.handlers;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationCreatingEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.PlateauAnnotationGenerationEvent;
import com.jalrivio.ruskin.data.gen4.oph.OpHCalibrationModel;
import com.jalrivio.ruskin.data.gen4.oph.OpHPlateauDetector;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationManager;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.plateaus.Plateau;
import com.jalrivio.ruskin.data.plateaus.PlateauFactory;
import com.jalrivio.ruskin.ui.charting.ui.widget.SwtAnnotationSelectedTooltip;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class PlateauAnnotationGenerationEventListener {

    /**
     * Process-wide singleton whose tooltip and plateauSize are set before each run. The setters
     * and the creation method lock the same instance, so a setter call waits until a running
     * generation finishes.
     */
    private static class AutomaticPlateauAnnotationGenerator implements
            Runnable {
        private static final Logger LOG = Logger
                .getLogger(AutomaticPlateauAnnotationGenerator.class);
        /**
         * Source of the parent annotation and, through its parent widget, the chart model that
         * receives the generated children.
         */
        private SwtAnnotationSelectedTooltip tooltip;
        /**
         * Passed unchanged to both PlateauFactory and OpHPlateauDetector.
         */
        private int plateauSize;

        private static final AutomaticPlateauAnnotationGenerator INSTANCE = new AutomaticPlateauAnnotationGenerator();

        private AutomaticPlateauAnnotationGenerator() {
        }

        public static AutomaticPlateauAnnotationGenerator getInstance() {
            return INSTANCE;
        }

        @Override
        public void run() {
            // Only IllegalStateException is caught and logged here; any other runtime exception
            // propagates out of run.
            try {
                createAutomaticCalibrationPlateauAnnotations();

            } catch (IllegalStateException e) {
                LOG.error(e.getMessage(), e);
            }
        }

        private synchronized void createAutomaticCalibrationPlateauAnnotations()
                throws IllegalStateException {
            // Every link from tooltip to annotation, parent widget and chart model must be
            // non-null before generation starts.
            if (tooltip == null || tooltip.getAnnotation() == null
                    || tooltip.getParent() == null
                    || tooltip.getParent().getChartModel() == null) {
                throw new IllegalStateException(
                        "The SwtAnnotationSelectedTooltip was not correctly initiliazed");
            }
            LOG.info("Beginning Calibration");
            Annotation annotation = tooltip.getAnnotation();
            DatasetChartingModel model = tooltip.getParent().getChartModel();
            AnnotationManager manager = model.getAnnotationManager();
            // Old children are removed first, so regenerating replaces the earlier plateaus
            // instead of adding to them. This also happens when no new plateaus are found.
            manager.deleteAnnotationChildren(annotation);
            Iterator<Sample> itr = LruCache.getDirectDataCache(
                    model.getRskFile(), model.getDataset().getId())
                    .getSamplesByTime(annotation.getRange());

            // samples and values are filled in the same order, so values[i] is the reading of
            // samples[i]. Plateau start and end indices from the values are later used to fetch
            // timestamps from samples.
            List<Sample> samples = new LinkedList<Sample>();
            List<Double> values = new LinkedList<Double>();
            int plateauIndex = 1;
            while (itr.hasNext()) {
                Sample s = itr.next();
                samples.add(s);
                values.add(s.getReading(annotation.getChannelIndex()));
            }

            // May return null. In that case the OpH test fails and the generic detection path
            // runs.
            Channel selected = model.getChannelFromId(annotation.getChannelIndex());

            LOG.debug(String
                    .format("Detect plateaux: channelIndex=%d selectedKey=%s coda=%b ph=%b samples=%d",
                            annotation.getChannelIndex(),
                            selected == null ? "null" : selected.getKey(),
                            selected != null && selected.isCodaOpHChannel(),
                            selected != null && selected.ispHChannel(), samples.size()));

            // Both flags are required. After the OpH path this method returns early and skips
            // generic detection.
            if (selected != null
                    && selected.isCodaOpHChannel()
                    && selected.ispHChannel()) {
                createOpHCalibrationPlateauAnnotations(model, annotation, samples);
                if (!tooltip.isDisposed()) {
                    Display.getDefault().asyncExec(
                            () -> tooltip.requestLayout());
                }
                return;
            }

            double[] valueArray = values.stream().mapToDouble(Double::doubleValue)
                    .toArray();
            // The returned start and end are indices into valueArray, which lines up with samples.
            List<Plateau> plateaus = PlateauFactory.getPlateaus(
                    valueArray, plateauSize);
            for (Plateau plateau : plateaus) {
                LOG.debug(String.format("Adding generated plateau: %s",
                        plateau.toString()));

                // For example, a plateau with start 4 and end 19 becomes a child spanning the
                // timestamps of samples 4 and 19. If it is the third plateau, it is named "Plateau
                // 3". It is linked to the parent by the parent's id.
                Annotation newAnnotation = new Annotation(-1, samples.get(
                        plateau.getStart()).getTimestamp(), samples.get(
                        plateau.getEnd()).getTimestamp(), "Plateau "
                        + plateauIndex++, "", AnnotationType.CALIBRATION_PLATEAU,
                        annotation.getId(), false);
                newAnnotation.setTemporary(false);
                newAnnotation.setDirty(true);
                // The parent is marked, saved and announced inside the loop, so this happens once
                // per plateau. If there are no plateaus, the parent is not saved here.
                annotation.addChild(newAnnotation);
                annotation.setTemporary(false);
                annotation.setDirty(true);
                model.updateAnnotation(newAnnotation);
                model.updateAnnotation(annotation);
                EventManager.async(new DatasetChartingModelAnnotationCreatingEvent(model, annotation));
            }
            // requestLayout is queued to run later on the display thread. It is skipped if the
            // tooltip has already been disposed.
            if (!tooltip.isDisposed()) {
                Display.getDefault().asyncExec(() -> tooltip.requestLayout());
            }
        }

        /**
         * Chooses the first dataset channel that is a Coda OpH pH channel and whose calibration
         * gives a non-negative optical-signal correction index. That index tells the detector
         * which reading to use.
         */
        private void createOpHCalibrationPlateauAnnotations(
                DatasetChartingModel model, Annotation parent, List<Sample> samples) {
            L2RuskinChannel opticalSource = model.getDataset().getFirstChannel(
                    c -> c.isCodaOpHChannel()
                            && c.getChannelKeyType().ispHChannel()
                            && OpHCalibrationModel
                                    .opticalSignalCorrectionIndex(c.getCalibration()) >= 0);
            // With no such channel, no children are created. The parent's earlier children were
            // already deleted by the caller.
            if (opticalSource == null) {
                LOG.warn("OpH detect plateaux: no OpH pH channel exposes an optical-signal dependency");
                return;
            }
            int opticalIndex = OpHCalibrationModel
                    .opticalSignalCorrectionIndex(opticalSource.getCalibration());
            List<OpHPlateauDetector.DetectedPlateau> detected =
                    OpHPlateauDetector.detect(samples, opticalIndex, plateauSize);
            LOG.debug(String.format(
                    "OpH detect plateaux: opticalSource=%s opticalIndex=%d plateauSize=%d samples=%d detected=%d",
                    opticalSource.getName(), opticalIndex, plateauSize, samples.size(), detected.size()));
            int plateauIndex = 1;
            for (OpHPlateauDetector.DetectedPlateau detectedPlateau : detected) {
                Annotation child = new Annotation(-1, detectedPlateau.startTime(), detectedPlateau.endTime(),
                        "Plateau " + plateauIndex++, "",
                        AnnotationType.CALIBRATION_PLATEAU, parent.getId(), false);
                // Each OpH plateau stores the reference pH that the detector found for it.
                child.setCalibrationReferenceValue(detectedPlateau.referencePh());
                child.setTemporary(false);
                child.setDirty(true);
                parent.addChild(child);
                model.updateAnnotation(child);
            }
            // Unlike the generic path, the parent is saved and announced only once, and only if at
            // least one plateau was detected.
            if (!detected.isEmpty()) {
                parent.setTemporary(false);
                parent.setDirty(true);
                model.updateAnnotation(parent);
                EventManager.async(new DatasetChartingModelAnnotationCreatingEvent(model, parent));
            }
        }

        public synchronized void setPlateauSize(int plateauSize) {
            this.plateauSize = plateauSize;
        }

        public synchronized void setTooltip(
                SwtAnnotationSelectedTooltip tooltip) {
            this.tooltip = tooltip;
        }

    }

    /**
     * Released by dispose().
     */
    private final EventManager eventManager = new EventManager(this);

    private String datasource;
    private SwtAnnotationSelectedTooltip tooltip;

    public PlateauAnnotationGenerationEventListener(
            SwtAnnotationSelectedTooltip tooltip, String datasource) {
        this.tooltip = tooltip;
        this.datasource = datasource;
    }

    /**
     * datasource must be non-null, because equals is called on it. Since the generator is shared
     * and runs later, a second event arriving before the queued run starts overwrites its plateau
     * size and tooltip.
     */
    @Subscribe
    public void handleEvent(PlateauAnnotationGenerationEvent event) {
        if (!datasource.equals(event.getSource()))
            return;
        AutomaticPlateauAnnotationGenerator plateauAnnotationGenerator = AutomaticPlateauAnnotationGenerator
                .getInstance();
        plateauAnnotationGenerator.setPlateauSize(event.getPlateauSize());
        plateauAnnotationGenerator.setTooltip(tooltip);
        // Generation runs later on the SWT display thread, not on the thread that delivered the
        // event.
        Display.getDefault().asyncExec(plateauAnnotationGenerator::run);
    }

    public void dispose() {
        eventManager.dispose();
    }

}

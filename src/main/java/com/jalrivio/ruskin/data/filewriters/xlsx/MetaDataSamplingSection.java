/*
 * Writes a dataset's sampling configuration into the spreadsheet in one of two layouts, picked by
 * whether the dataset uses the multi-schedule schema. The single-schedule layout puts
 * mode-dependent headings over one value row, or over one row per regime, and for regime sampling
 * adds a second block with the regime channel and direction. The multi-schedule layout lists each
 * schedule's label followed by parameter name and value pairs, one pair per row. Both drive the
 * shared workbook's current row and cell cursor and cast the dataset to RSKDataset.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellUtil;

/**
 * Class to create the Sampling meta data section
 *
 */
public class MetaDataSamplingSection implements ISection {

    private static final String SAMPLING_SECTION = "Sampling";
    private static final String REGIME_SECTION = "Regimes";

    private static final String PERIOD = "Period";
    private static final String BURST_COUNT_HEADING = "Burst count";
    private static final String BURST_PERIOD_HEADING = "Burst period";
    private static final String MEASUREMENT_COUNT = "Measurement count";
    private static final String MEASUREMENT_PERIOD = "Measurement period";
    private static final String CHANNEL_HEADING = "Channel";
    private static final String BOUNDARY = "Boundary";
    private static final String COUNT = "Count";
    private static final String REGIME_HEADING = "Regime";
    private static final String BIN_HEADING = "Bin";
    private static final String BIN_SIZE = "Bin size";
    private static final String DIRECTION = "Direction";
    private static final String CAST_DETECTION = "Cast detection";
    private static final String FAST_PERIOD = "Fast period";
    private static final String SLOW_PERIOD = "Slow period";
    private static final String THRESHOLD_HEADING = "Threshold";
    private static final String FAST_THRESHOLD = "Fast threshold";
    private static final String SLOW_THRESHOLD = "Slow threshold";
    private static final String PARAMETER_HEADING = "Parameter";
    private static final String REFERENCE = "Reference";
    private static final String FINAL_BOUNDARY = "Final boundary";
    private static final String VALUE_HEADING = "Value";
    private static final String SCHEDULE_HEADING = "Schedule";

    private IDataset dataSet;
    private CreateWorkbook workbook;

    /**
     * Constructor
     *
     * @param dataSet
     *            to be exported
     * @param workbook
     *            create sheets in
     */
    public MetaDataSamplingSection(IDataset dataSet, CreateWorkbook workbook) {
        this.dataSet = dataSet;
        this.workbook = workbook;
    }

    /**
     * Creates the section in the workbook
     * <p>
     * Adds the headings and data to the selected sheet
     *
     */
    @Override
    public void create() {

        // Both are called unconditionally, but each returns at once unless the schema matches, so
        // exactly one of them writes anything.
        singleScheduleSchemaData();
        multiScheduleSchemaData();
    }

    /**
     * It returns without writing for a multi-schedule dataset. Headings come from
     * getSamplingHeadings and values from the switch below, both keyed on the same sampling mode,
     * so a mode added to one switch needs a matching case in the other.
     */
    public void singleScheduleSchemaData() {
        if (dataSet.hasMultiScheduleSchema()) { return; }

        List<String> headings = getSamplingHeadings();

        workbook.insertHeaderBar(SAMPLING_SECTION, headings.size());
        workbook.insertHeaderCells(headings.toArray(new String[headings.size()]));

        workbook.advanceRow();
        // Values land by position under the headings; for example AGGREGATE writes three cells
        // under Period and the two localized measurement headings.
        switch (((RSKDataset)dataSet).getSamplingMode()) {
            case CONTINUOUS:
                workbook.getNextCell().setCellValue(dataSet.getSamplePeriod());
                // The cast detection cell holds the state derived from the profile detection flag
                // of the dataset's parameters.
                workbook.getNextCell().setCellValue(State.getState(((RSKDataset)dataSet).getParameters().hasProfileDetection()));
                break;

            case AGGREGATE:
                workbook.getNextCell().setCellValue(dataSet.getSamplePeriod());
                workbook.getNextCell().setCellValue(((RSKDataset)dataSet).getMeasurementCount());
                workbook.getNextCell().setCellValue(((RSKDataset)dataSet).getMeasurementPeriod());
                break;

            case REGIMES:
                RegimesSamplingSchedule regimes = ((RSKDataset)dataSet).getRegimesSamplingSchedule();

                // The workbook's cellIndex is reset before each regime so every regime row starts
                // at the same column, and advanceRow after its four cells moves on. With three
                // regimes, three rows follow the headings and the cursor ends on the row after the
                // last.
                for (RegimeConfiguration regime : regimes.getRegimes()) {
                    workbook.cellIndex = 0;

                    workbook.getNextCell().setCellValue(regime.getIndex());
                    workbook.getNextCell().setCellValue(regime.getSamplingPeriod().longValue());
                    workbook.getNextCell().setCellValue(regime.getBinSize().doubleValue());
                    workbook.getNextCell().setCellValue(regime.getBoundary().intValue());
                    workbook.advanceRow();
                }
                // Called after the loop so the Regimes block starts below the last regime row.
                createRegimesSection();
                break;

            case DDSAMPLING:
                // The periods are unboxed with longValue and the thresholds with doubleValue, so a
                // null getter result throws NullPointerException.
                DirectionalSamplingSchedule schedule = ((RSKDataset)dataSet).getDirectionalSamplingSchedule();
                workbook.getNextCell().setCellValue(schedule.getDirection().getName());
                workbook.getNextCell().setCellValue(schedule.getCastDetection());
                workbook.getNextCell().setCellValue(schedule.getFastPeriod().longValue());
                workbook.getNextCell().setCellValue(schedule.getSlowPeriod().longValue());
                workbook.getNextCell().setCellValue(schedule.getFastThreshold().doubleValue());
                workbook.getNextCell().setCellValue(schedule.getSlowThreshold().doubleValue());
                break;

            case BURST:
            case AVERAGE:
            case WAVE:
            case TIDE:
            // BURST, AVERAGE, WAVE, TIDE and any mode not listed above share the period, burst
            // count and burst interval layout.
            default:
                workbook.getNextCell().setCellValue(dataSet.getSamplePeriod());
                workbook.getNextCell().setCellValue(((RSKDataset)dataSet).getBurstingCount());
                workbook.getNextCell().setCellValue(((RSKDataset)dataSet).getBurstingInterval());
        }
    }

    /**
     * Writes each entry's key in column 1 and its value in column 2 of the current row, then
     * advances one row, leaving column 0 for the schedule label. Neither Map.of nor HashMap
     * promises an iteration order, so a schedule's parameter rows may appear in any order.
     */
    private void addParameters(Map<String, String> parameters) {
        parameters.forEach((k, v) -> {
            CellUtil.createCell(workbook.row, 1, k);
            CellUtil.createCell(workbook.row, 2, v);
            workbook.advanceRow();
        });
    }

    /**
     * Returns unless the mode is REGIMES, so it writes only when reached from that branch. It
     * writes a two-column block with the regimes channel's logger text and the regimes direction's
     * name.
     */
    private void createRegimesSection() {
        SamplingMode mode = ((RSKDataset)dataSet).getSamplingMode();
        if (!mode.equals(SamplingMode.REGIMES)) { return; }

        workbook.insertHeaderBar(REGIME_SECTION, 2);
        workbook.insertHeaderCells(CHANNEL_HEADING, DIRECTION);

        workbook.advanceRow();
        RegimesSamplingSchedule regimes = ((RSKDataset)dataSet).getRegimesSamplingSchedule();
        workbook.getNextCell().setCellValue(regimes.getRegimesChannel().getLoggerText());
        workbook.getNextCell().setCellValue(regimes.getRegimesDirection().getName());
    }

    /**
     * Builds the single-schedule heading list from the sampling mode; AGGREGATE takes its
     * measurement headings from the localized Messages rather than the local constants.
     */
    private List<String> getSamplingHeadings() {

        List<String> headings = new ArrayList<>();

        SamplingMode mode = ((RSKDataset)dataSet).getSamplingMode();
        switch (mode) {
            case AGGREGATE:
                headings.add(PERIOD);
                headings.add(Messages.MEASUREMENT_COUNT);
                headings.add(Messages.MEASUREMENT_PERIOD);
                break;

            case REGIMES:
                headings.add(REGIME_HEADING);
                headings.add(PERIOD);
                headings.add(BIN_HEADING);
                headings.add(BOUNDARY);
                break;

            case CONTINUOUS:
                headings.add(PERIOD);
                headings.add(CAST_DETECTION);
                break;

            case DDSAMPLING:
                headings.add(DIRECTION);
                headings.add(CAST_DETECTION);
                headings.add(FAST_PERIOD);
                headings.add(SLOW_PERIOD);
                headings.add(THRESHOLD_HEADING);
                break;

            case BURST:
            case AVERAGE:
            case WAVE:
            case TIDE:
            default:
                headings.add(PERIOD);
                headings.add(BURST_COUNT_HEADING);
                headings.add(BURST_PERIOD_HEADING);

        }

        return headings;
    }

    /**
     * Writes one three-column Sampling block, then for each schedule in getSchedules order a label
     * followed by its parameter rows. The mode decides which concrete type s is cast to, so a mode
     * that disagrees with the object's class throws ClassCastException.
     */
    private void multiScheduleSchemaData() {
        if (!dataSet.hasMultiScheduleSchema()) { return; }

        workbook.insertHeaderBar(SAMPLING_SECTION, 3);
        workbook.insertHeaderCells(SCHEDULE_HEADING, PARAMETER_HEADING, VALUE_HEADING);

        ((RSKDataset)dataSet).getSchedules().forEach(s -> {

            // The label shares its row with the first parameter pair. addParameters already
            // advances past its last entry, so this advance puts one more row step between
            // schedules.
            workbook.advanceRow();
            workbook.getNextCell().setCellValue(s.getLabel());

            switch (s.getMode()) {
                case AGGREGATE:
                    AggregateSchedule aggregateSchedule = (AggregateSchedule)s;
                    // Numbers are turned into strings, so the Value column holds text rather than
                    // numeric cells.
                    Map<String, String> aggregateParameters = Map.of(
                        MEASUREMENT_PERIOD, Long.toString(aggregateSchedule.getMeasurementPeriod()),
                        MEASUREMENT_COUNT, Long.toString(aggregateSchedule.getMeasurementCount()),
                        PERIOD, Long.toString(aggregateSchedule.getSamplingPeriod()));
                    addParameters(aggregateParameters);
                    break;

                case REGIMES:
                    RegimeSchedule regimeSchedule = (RegimeSchedule)s;
                    // A HashMap is used because the key set grows with the number of regimes, and
                    // unlike Map.of it accepts null values.
                    Map<String, String> regimeParameters = new HashMap<>();
                    regimeParameters.put(DIRECTION, regimeSchedule.getDirection());
                    regimeParameters.put(COUNT, Integer.toString(regimeSchedule.getCount()));
                    regimeParameters.put(REFERENCE, regimeSchedule.getReference());
                    regimeParameters.put(FINAL_BOUNDARY, Integer.toString(regimeSchedule.getFinalBoundary()));

                    // Regime keys are numbered from 1. Two regimes add Boundary 1, Bin size 1,
                    // Period 1, Boundary 2, Bin size 2 and Period 2, which gives 10 entries with
                    // the four fixed ones.
                    int index = 1;
                    for (Regime regime : regimeSchedule.getRegimes()) {
                        regimeParameters.put(BOUNDARY + " " + index, Integer.toString(regime.getBoundary()));
                        regimeParameters.put(BIN_SIZE + " " + index, Double.toString(regime.getBinSize()));
                        regimeParameters.put(PERIOD + " " + index, Long.toString(regime.getSamplingPeriod()));
                        index++;
                    }

                    addParameters(regimeParameters);
                    break;

                case CONTINUOUS:
                    ContinuousSchedule continuousSchedule = (ContinuousSchedule)s;
                    // Map.of throws NullPointerException on a null value, so a null cast detection
                    // string here, or a null direction in the next case, throws out of create.
                    Map<String, String> continuousParameters = Map.of(
                        PERIOD, Long.toString(continuousSchedule.getSamplingPeriod()),
                        CAST_DETECTION, continuousSchedule.getCastDetection());
                    addParameters(continuousParameters);
                    break;

                case DDSAMPLING:
                    DirectionalSchedule directionalSchedule = (DirectionalSchedule)s;
                    Map<String, String> directionalParameters = Map.of(
                        DIRECTION, directionalSchedule.getDirection(),
                        CAST_DETECTION, directionalSchedule.getCastDetection(),
                        FAST_PERIOD, Long.toString(directionalSchedule.getFastPeriod()),
                        SLOW_PERIOD, Long.toString(directionalSchedule.getSlowPeriod()),
                        FAST_THRESHOLD, Double.toString(directionalSchedule.getFastThreshold()),
                        SLOW_THRESHOLD, Double.toString(directionalSchedule.getSlowThreshold()));
                    addParameters(directionalParameters);
                    break;

                case BURST:
                case AVERAGE:
                case WAVE:
                case TIDE:
                    BurstSchedule burstSchedule = (BurstSchedule)s;
                    // For these burst-style modes the sampling period is listed under Measurement
                    // period, the burst count under Measurement count and the burst interval under
                    // Period.
                    Map<String, String> burstParameters = Map.of(
                        MEASUREMENT_PERIOD, Long.toString(burstSchedule.getSamplingPeriod()),
                        MEASUREMENT_COUNT, Long.toString(burstSchedule.getBurstCount()),
                        PERIOD, Long.toString(burstSchedule.getBurstInterval()));
                    addParameters(burstParameters);
                    break;

                // Any other mode leaves the schedule's label row with no parameter rows.
                default:
                    break;
            }
        });
    }
}

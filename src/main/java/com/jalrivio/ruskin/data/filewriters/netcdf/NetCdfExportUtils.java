/*
 * Static helpers fill the root group of a NetCDF export with descriptive attributes, all stored as
 * strings under TYPE_STRING. writeRootAttributes is the entry point and first writes instrument,
 * version and time-coverage attributes. It then writes either the given Schedule's attributes,
 * when the dataset uses the multi-schedule schema, or regime attributes read from the dataset
 * itself. getSafeChannelName and getOffset are standalone helpers for callers building the rest of
 * the export.
 */
package com.jalrivio.ruskin.data.filewriters.netcdf;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.Version;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import edu.ucar.ral.nujan.netcdf.NhException;
import edu.ucar.ral.nujan.netcdf.NhGroup;

import java.util.Date;

public class NetCdfExportUtils {

    /**
     * Written as the "standard name vocabulary" attribute by the global-attribute step.
     */
    public static final String STANDARD_NAME_VOCABULARY = "CF Standard Name Table v65";

    // attribute type code for string attributes
    private static final int TYPE_STRING = 9;

    public static double getOffset (RSKDataset dataset){
        return dataset.getOffsetFromUTC();
    }

    /**
     * Maps a display name to a lower-case name made only of printable ASCII; null or empty gives
     * "". Order matters: trim runs first so edge spaces don't become underscores, "1/10" is
     * replaced before the general '/' rule, and '₂' before the last rule turns anything outside
     * space..'~' into '_'. Example: "Depth (1/10) m" → "depth (one_tenth) m" → "depth _one_tenth_
     * m" → "depth__one_tenth__m".
     */
    public static String getSafeChannelName(String channelName) {
        if (channelName == null || channelName.isEmpty()) return "";
        return String.format("%s", channelName.toLowerCase().trim())
                .replaceAll("1/10", "one_tenth")
                .replaceAll("₂", "2")
                .replaceAll("/", "_")
                .replaceAll("[()]", "_")
                .replaceAll("\\s+","_")
                .replaceAll("[^ -~]", "_");
    }

    /**
     * The global attributes are always written first; begin, end and offset only shape the
     * formatted time attributes, and schedule is read only on the multi-schedule path.
     */
    public static void writeRootAttributes (NhGroup rootGroup, RSKDataset dataset, long begin, long end, double offset, Schedule schedule) throws NhException {
        writeGlobalAttributes(rootGroup, dataset, begin, end, offset);
        if (dataset.hasMultiScheduleSchema()) writeScheduleAttributes(rootGroup, schedule);
        else writeRegimes(rootGroup, dataset);
    }

    /**
     * Label and mode are written for every schedule, and the rest depends on the mode. schedule
     * must be the subclass that mode implies, or the cast throws ClassCastException, and modes not
     * listed add nothing more.
     */
    public static void writeScheduleAttributes(NhGroup rootGroup, Schedule schedule) throws NhException {
        rootGroup.addAttribute("Schedule Label", TYPE_STRING, schedule.getLabel());
        rootGroup.addAttribute("Schedule Mode", TYPE_STRING, schedule.getMode().toString());
        switch (schedule.getMode()) {
            case REGIMES: {
                RegimeSchedule regimeSchedule = (RegimeSchedule) schedule;
                rootGroup.addAttribute("Schedule Direction", TYPE_STRING, regimeSchedule.getDirection());
                rootGroup.addAttribute("Schedule Count", TYPE_STRING, Integer.toString(regimeSchedule.getRegimes().size()));
                rootGroup.addAttribute("Schedule Reference Channel", TYPE_STRING, regimeSchedule.getReference());
                rootGroup.addAttribute("Schedule Final Boundary", TYPE_STRING, Integer.toString(regimeSchedule.getFinalBoundary()));
                // Regime attributes are numbered from 1 in list order, so two regimes give
                // "Schedule Regime Boundary 1" and "Schedule Regime Boundary 2", each with its bin
                // size and period.
                int index = 1;
                for (Regime regime : regimeSchedule.getRegimes()) {
                    rootGroup.addAttribute("Schedule Regime Boundary " + index, TYPE_STRING, Integer.toString(regime.getBoundary()));
                    rootGroup.addAttribute("Schedule Regime Bin size " + index, TYPE_STRING, Double.toString(regime.getBinSize()));
                    rootGroup.addAttribute("Schedule Regime Period " + index, TYPE_STRING, Long.toString(regime.getSamplingPeriod()));
                    index++;
                }
                break;
            }
            case DDSAMPLING: {
                DirectionalSchedule directionalSchedule = (DirectionalSchedule) schedule;
                rootGroup.addAttribute("Schedule Direction", TYPE_STRING, directionalSchedule.getDirection());
                rootGroup.addAttribute("Schedule Cast Detection", TYPE_STRING, directionalSchedule.getCastDetection());
                rootGroup.addAttribute("Schedule Fast Period", TYPE_STRING, Long.toString(directionalSchedule.getFastPeriod()));
                rootGroup.addAttribute("Schedule Slow Period", TYPE_STRING, Long.toString(directionalSchedule.getSlowPeriod()));
                rootGroup.addAttribute("Schedule Fast Threshold", TYPE_STRING, Double.toString(directionalSchedule.getFastThreshold()));
                rootGroup.addAttribute("Schedule Slow Threshold", TYPE_STRING, Double.toString(directionalSchedule.getSlowThreshold()));
                break;
            }
            case CONTINUOUS: {
                ContinuousSchedule continuousSchedule = (ContinuousSchedule) schedule;
                rootGroup.addAttribute("Schedule Cast Detection", TYPE_STRING, continuousSchedule.getCastDetection());
                rootGroup.addAttribute("Schedule Period", TYPE_STRING, Long.toString(continuousSchedule.getSamplingPeriod()));
                break;
            }
            // The four burst-style modes share BurstSchedule fields: sampling period, burst count
            // and burst interval become the measurement period, measurement count and schedule
            // period.
            case BURST:
            case AVERAGE:
            case TIDE:
            case WAVE: {
                BurstSchedule burstSchedule = (BurstSchedule) schedule;
                rootGroup.addAttribute("Schedule Measurement Period", TYPE_STRING, Long.toString(burstSchedule.getSamplingPeriod()));
                rootGroup.addAttribute("Schedule Measurement Count", TYPE_STRING, Long.toString(burstSchedule.getBurstCount()));
                rootGroup.addAttribute("Schedule Period", TYPE_STRING, Long.toString(burstSchedule.getBurstInterval()));
                break;
            }
            case AGGREGATE: {
                // AGGREGATE writes the same three attribute names as the burst modes, filled from
                // its own measurement period, measurement count and sampling period.
                AggregateSchedule aggregateSchedule = (AggregateSchedule) schedule;
                rootGroup.addAttribute("Schedule Measurement Period", TYPE_STRING, Long.toString(aggregateSchedule.getMeasurementPeriod()));
                rootGroup.addAttribute("Schedule Measurement Count", TYPE_STRING, Long.toString(aggregateSchedule.getMeasurementCount()));
                rootGroup.addAttribute("Schedule Period", TYPE_STRING, Long.toString(aggregateSchedule.getSamplingPeriod()));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Superscript ² and ³ in the model become plain 2 and 3, and "platform id" joins that model
     * and the serial with a space. dataset must be an RSKDataset for the firmware-type cast.
     * "Export Time" is read from the clock at the call and formatted with the same offset as the
     * coverage times.
     */
    private static void writeGlobalAttributes(NhGroup rootGroup, IDataset dataset, long dataStart, long dataEnd, double offset) throws NhException {
        rootGroup.addAttribute("time coverage start", TYPE_STRING, TimeUtils.formatInstantForRskOverview(dataStart, offset));
        rootGroup.addAttribute("time coverage end", TYPE_STRING, TimeUtils.formatInstantForRskOverview(dataEnd, offset));
        rootGroup.addAttribute("platform id", TYPE_STRING, dataset.getLoggerModel()
                .replaceAll("²", "2")
                .replaceAll("³", "3") + " "
                + Integer.toString(dataset.getLoggerSerial()));
        rootGroup.addAttribute("Model", TYPE_STRING,dataset.getLoggerModel()
                .replaceAll("²", "2")
                .replaceAll("³", "3"));
        rootGroup.addAttribute("Serial Number", TYPE_STRING,Integer.toString(dataset.getLoggerSerial()));
        rootGroup.addAttribute("Firmware Type", TYPE_STRING, Integer.toString(((RSKDataset) dataset).getFirmwareType().getTypeInteger()));
        rootGroup.addAttribute("Firmware Version", TYPE_STRING,dataset.getLoggerFirmware().toString());
        rootGroup.addAttribute("Ruskin Version", TYPE_STRING,dataset.getVersion());
        rootGroup.addAttribute("File Version", TYPE_STRING, Version.CURRENTVERSION.toString());
        rootGroup.addAttribute("standard name vocabulary", TYPE_STRING, STANDARD_NAME_VOCABULARY);
        rootGroup.addAttribute("Export Time", TYPE_STRING, TimeUtils.formatInstantForRskOverview(new Date().getTime(), offset));
    }

    /**
     * Only REGIMES mode writes here, adding the regimes channel's logger text and the direction
     * name; any other mode leaves the group unchanged.
     */
    private static void writeRegimes (NhGroup rootGroup, RSKDataset dataset) throws NhException {
        SamplingMode mode = dataset.getSamplingMode();
        if (mode.equals(SamplingMode.REGIMES)) {
            RegimesSamplingSchedule regimes = dataset.getRegimesSamplingSchedule();
            rootGroup.addAttribute("Regimes Channel", TYPE_STRING, regimes.getRegimesChannel().getLoggerText());
            rootGroup.addAttribute("Regimes Direction", TYPE_STRING, regimes.getRegimesDirection().getName());
        }
    }

    private NetCdfExportUtils(){}
}

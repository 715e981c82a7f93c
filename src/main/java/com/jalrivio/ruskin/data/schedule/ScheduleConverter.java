/*
 * Converts schedules both ways between the instrument-side SamplingSchedule family and the
 * database Schedule family. Each direction first builds a base object holding the fields every
 * mode shares: id, label, mode, channel groups, storage flag and stream. It then switches on the
 * mode and passes that base, with the typed source, to a helper that copies that mode's own fields
 * into a subclass built from the base. Average, tide and wave schedules reuse the burst mapping
 * and wrap its result. Old-format database records skip the mode switch and come back as
 * continuous or burst schedules.
 */
package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AverageSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.OldSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.TideSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ScheduleConverter {

	/**
	 * Each case casts the source to the class its mode implies, so a SamplingSchedule whose
	 * runtime class does not match its mode throws ClassCastException. FETCHING and UNKNOWN return
	 * the bare base record with no mode fields, and any other mode raises MatchException.
	 */
	public static Schedule toDbSchedule(SamplingSchedule instrumentSched) {
		Schedule dbSchedule = getBaseSchedule(instrumentSched);
		Schedule result;

		switch (instrumentSched.getMode()) {
		case CONTINUOUS:
			result = toContinuousSchedule(dbSchedule, (ContinuousSamplingSchedule) instrumentSched);
			break;
		case AGGREGATE:
			result = toAggregateSchedule(dbSchedule, (AggregateSamplingSchedule) instrumentSched);
			break;
		case AVERAGE:
			result = toAverageSchedule(dbSchedule, (AverageSamplingSchedule) instrumentSched);
			break;
		case BURST:
			result = toBurstSchedule(dbSchedule, (BurstSamplingSchedule) instrumentSched);
			break;
		case TIDE:
			result = toTideSchedule(dbSchedule, (TideSamplingSchedule) instrumentSched);
			break;
		case WAVE:
			result = toWaveSchedule(dbSchedule, (WaveSamplingSchedule) instrumentSched);
			break;
		case REGIMES:
			result = toRegimeSchedule(dbSchedule, (RegimesSamplingSchedule) instrumentSched);
			break;
		case DDSAMPLING:
			result = toDirectionalSchedule(dbSchedule, (DirectionalSamplingSchedule) instrumentSched);
			break;
		case FETCHING:
		case UNKNOWN:
			result = dbSchedule;
			break;
		default:
			throw new MatchException(null, null);
		}
		return result;
	}

	/**
	 * Channel groups are resolved against the supplied database groups before the base is built. A
	 * label with no matching group in dbChannelGroups simply has no group in the result.
	 */
	public static SamplingSchedule toInstrumentSchedule(Schedule schedule, List<ChannelGroup> dbChannelGroups) {
		List<com.jalrivio.ruskin.data.gen4.ChannelGroup> channelGroups = getGroups(schedule, dbChannelGroups);
		SamplingSchedule instrumentSched = getBaseSamplingSchedule(schedule, channelGroups);

		// Old-format records are handled before the switch, so their mode only chooses between the
		// continuous and burst conversions.
		if (schedule instanceof OldSchedule) {
			return convertOldSchedule(instrumentSched, (OldSchedule) schedule);
		}
		SamplingSchedule result;

		switch (schedule.getMode()) {
		case CONTINUOUS:
			result = toContinuousSamplingSchedule(instrumentSched, (ContinuousSchedule) schedule);
			break;
		case AGGREGATE:
			result = toAggregateSamplingSchedule(instrumentSched, (AggregateSchedule) schedule);
			break;
		case AVERAGE:
			// Average, tide and wave pass the untyped schedule because their helpers also accept a
			// plain BurstSchedule record stored under that mode.
			result = toAverageSamplingSchedule(instrumentSched, schedule);
			break;
		case BURST:
			result = toBurstSamplingSchedule(instrumentSched, (BurstSchedule) schedule);
			break;
		case TIDE:
			result = toTideSamplingSchedule(instrumentSched, schedule);
			break;
		case WAVE:
			result = toWaveSamplingSchedule(instrumentSched, schedule);
			break;
		case REGIMES:
			result = toRegimesSamplingSchedule(instrumentSched, (RegimeSchedule) schedule);
			break;
		case DDSAMPLING:
			result = toDirectionalSamplingSchedule(instrumentSched, (DirectionalSchedule) schedule);
			break;
		case FETCHING:
		case UNKNOWN:
			// FETCHING and UNKNOWN carry only the base fields.
			result = instrumentSched;
			break;
		default:
			throw new MatchException(null, null);
		}
		return result;
	}

	/**
	 * Builds a gen4 group with the database label and one bare L2RuskinChannel per index, in
	 * getInstrumentChannelOrder order. Only each channel's index is set here.
	 */
	private static com.jalrivio.ruskin.data.gen4.ChannelGroup convertGroup(ChannelGroup dbGroup) {
		com.jalrivio.ruskin.data.gen4.ChannelGroup gen4Group =
		        new com.jalrivio.ruskin.data.gen4.ChannelGroup(dbGroup.getLabel());
		for (Integer channelIndex : dbGroup.getInstrumentChannelOrder()) {
			L2RuskinChannel channel = new L2RuskinChannel();
			channel.setIndex(channelIndex);
			gen4Group.addChannel(channel);
		}
		return gen4Group;
	}

	/**
	 * Old burst fields map differently from current BurstSchedule records: the repetition period
	 * becomes the measurement period and the old sampling period becomes the overall period.
	 * Example: burst count 8, repetition period 250 and sampling period 60000 give measurement
	 * count 8, measurement period 250 and period 60000.
	 */
	private static SamplingSchedule convertOldBurstSchedule(SamplingSchedule instrumentSched,
	        OldSchedule schedule) {
		var result = new BurstSamplingSchedule(instrumentSched);
		result.setMeasurementCount((long) schedule.getBurstCount());
		result.setMeasurementPeriod(schedule.getRepetitionPeriod());
		result.setPeriod(schedule.getSamplingPeriod());
		return result;
	}

	private static ContinuousSamplingSchedule convertOldContinuousSchedule(SamplingSchedule instrumentSched,
	        OldSchedule schedule) {
		var result = new ContinuousSamplingSchedule(instrumentSched);
		result.setSamplingPeriod(schedule.getSamplingPeriod());
		return result;
	}

	/**
	 * Any mode whose isContinuousSampling() is false, not only BURST, becomes a
	 * BurstSamplingSchedule here.
	 */
	private static SamplingSchedule convertOldSchedule(SamplingSchedule instrumentSched,
	        OldSchedule schedule) {
		return schedule.getMode().isContinuousSampling()
		        ? convertOldContinuousSchedule(instrumentSched, schedule)
		        : convertOldBurstSchedule(instrumentSched, schedule);
	}

	/**
	 * The record's isStored flag becomes the instrument schedule's storage flag, and
	 * getBaseSchedule maps it back from isStoredInMemory.
	 */
	private static SamplingSchedule getBaseSamplingSchedule(Schedule schedule,
	        List<com.jalrivio.ruskin.data.gen4.ChannelGroup> channelGroups) {
		return new SamplingSchedule(schedule.getId(),
		        schedule.getMode(),
		        schedule.getLabel(),
		        channelGroups,
		        schedule.isStored(),
		        schedule.getStream());
	}

	/**
	 * Every record built here gets the constant 1 as its second argument and 365 days in
	 * milliseconds (31,536,000,000) as its last, whatever the source holds. Only the id, label,
	 * group labels, mode, storage flag and stream come from the instrument schedule.
	 */
	private static Schedule getBaseSchedule(SamplingSchedule instrumentSched) {
		return new Schedule(instrumentSched.getId(),
		        1,
		        instrumentSched.getLabel(),
		        instrumentSched.getChannelGroupLabels(),
		        instrumentSched.getMode(),
		        instrumentSched.isStoredInMemory(),
		        instrumentSched.getStream(),
		        TimeUnit.DAYS.toMillis(365));

	}

	/**
	 * Keeps database groups whose label appears in the schedule's label list, in the order of
	 * dbChannelGroups rather than the label list. Two database groups sharing a label both pass,
	 * and an empty database list yields an empty result.
	 */
	private static List<com.jalrivio.ruskin.data.gen4.ChannelGroup> getGroups(Schedule schedule,
	        List<ChannelGroup> dbChannelGroups) {

		return dbChannelGroups.stream()
		        .filter(g -> schedule.getChannelGroupLabels().contains(g.getLabel()))
		        .map(ScheduleConverter::convertGroup)
		        .collect(Collectors.toList());
	}

	/**
	 * Aggregate fields have the same names on both sides and copy one-to-one.
	 */
	private static AggregateSamplingSchedule toAggregateSamplingSchedule(SamplingSchedule baseSchedule,
	        AggregateSchedule schedule) {
		var result = new AggregateSamplingSchedule(baseSchedule);
		result.setMeasurementCount(schedule.getMeasurementCount());
		result.setMeasurementPeriod(schedule.getMeasurementPeriod());
		return result;
	}

	private static AggregateSchedule toAggregateSchedule(Schedule baseSchedule,
	        AggregateSamplingSchedule schedule) {
		var result = new AggregateSchedule(baseSchedule);
		result.setMeasurementCount(schedule.getMeasurementCount());
		result.setMeasurementPeriod(schedule.getMeasurementPeriod());
		return result;
	}

	/**
	 * Accepts either an AverageSchedule or a plain BurstSchedule, and anything else fails the cast
	 * with ClassCastException. The burst fields are converted first and then wrapped as an average
	 * schedule.
	 */
	private static AverageSamplingSchedule toAverageSamplingSchedule(SamplingSchedule baseSchedule,
	        Schedule schedule) {
		var burstSche = schedule instanceof AverageSchedule b
		        ? b
		        : (BurstSchedule) schedule;
		return new AverageSamplingSchedule(toBurstSamplingSchedule(baseSchedule, burstSche));
	}

	private static AverageSchedule toAverageSchedule(Schedule baseSchedule, AverageSamplingSchedule schedule) {
		return new AverageSchedule(toBurstSchedule(baseSchedule, schedule));
	}

	/**
	 * Field names swap across the two sides: the record's sampling period becomes the measurement
	 * period, burst count becomes measurement count, and burst interval becomes the period.
	 * Example: sampling period 500, burst count 20 and burst interval 3600000 give measurement
	 * period 500, count 20 and period 3600000.
	 */
	private static BurstSamplingSchedule toBurstSamplingSchedule(SamplingSchedule baseSchedule,
	        BurstSchedule schedule) {
		var result = new BurstSamplingSchedule(baseSchedule);
		result.setMeasurementPeriod(schedule.getSamplingPeriod());
		result.setMeasurementCount(schedule.getBurstCount());
		result.setPeriod(schedule.getBurstInterval());
		return result;
	}

	/**
	 * Measurement period and count go back to sampling period and burst count, and the burst
	 * interval is read from getSamplingPeriod().
	 */
	private static BurstSchedule toBurstSchedule(Schedule baseSchedule, BurstSamplingSchedule schedule) {
		var result = new BurstSchedule(baseSchedule);
		result.setSamplingPeriod(schedule.getMeasurementPeriod());
		result.setBurstCount(schedule.getMeasurementCount());
		result.setBurstInterval(schedule.getSamplingPeriod());
		return result;
	}

	private static ContinuousSamplingSchedule toContinuousSamplingSchedule(SamplingSchedule baseSchedule,
	        ContinuousSchedule schedule) {
		var result = new ContinuousSamplingSchedule(baseSchedule);
		// The stored cast-detection string is "on" as written by toContinuousSchedule, or "true"
		// in any case. Anything else reads back as false.
		result.setCastDetection("on".equalsIgnoreCase(schedule.getCastDetection())
		        || Boolean.parseBoolean(schedule.getCastDetection()));
		result.setSamplingPeriod(schedule.getSamplingPeriod());
		return result;
	}

	private static ContinuousSchedule toContinuousSchedule(Schedule baseSchedule, ContinuousSamplingSchedule schedule) {
		var result = new ContinuousSchedule(baseSchedule);
		// The flag is stored as text rather than a boolean, and only "on" or "off" is written
		// here.
		result.setCastDetection(schedule.hasCastDetection() ? "on" : "off");
		result.setSamplingPeriod(schedule.getSamplingPeriod());
		return result;
	}

	/**
	 * Unlike the continuous mapping, cast detection is copied unchanged. The direction travels as
	 * text and is turned back into a Direction with Direction.get.
	 */
	private static DirectionalSamplingSchedule toDirectionalSamplingSchedule(SamplingSchedule baseSchedule,
	        DirectionalSchedule schedule) {
		var result = new DirectionalSamplingSchedule(baseSchedule);
		result.setCastDetection(schedule.getCastDetection());
		result.setDirection(Direction.get(schedule.getDirection()));
		result.setFastPeriod(schedule.getFastPeriod());
		result.setSlowPeriod(schedule.getSlowPeriod());
		result.setFastThreshold(schedule.getFastThreshold());
		result.setSlowThreshold(schedule.getSlowThreshold());
		return result;
	}

	private static DirectionalSchedule toDirectionalSchedule(Schedule baseSchedule,
	        DirectionalSamplingSchedule schedule) {
		var result = new DirectionalSchedule(baseSchedule);
		result.setCastDetection(schedule.getCastDetection());
		// Direction is stored by name, to match the Direction.get lookup used when it is read
		// back.
		result.setDirection(schedule.getDirection().getName());
		result.setFastPeriod(schedule.getFastPeriod());
		result.setSlowPeriod(schedule.getSlowPeriod());
		result.setFastThreshold(schedule.getFastThreshold());
		result.setSlowThreshold(schedule.getSlowThreshold());
		return result;
	}

	private static RegimeSchedule toRegimeSchedule(Schedule baseSchedule, RegimesSamplingSchedule schedule) {
		RegimeSchedule result = new RegimeSchedule(baseSchedule);
		result.setFinalBoundary(schedule.getFinalBoundary());
		result.setReference(schedule.getReferenceChannelLabel());
		result.setDirection(schedule.getRegimesDirection().getName());
		result.setSamplingPeriod(schedule.getSamplingPeriod());
		// Ids are 1-based: a count of 3 looks up and builds regimes 1, 2 and 3, and a count of 0
		// adds none.
		for (int idx = 1; idx <= schedule.getCount(); idx++) {
			Regime regime = new Regime(idx);
			result.addRegime(regime);
			RegimeConfiguration baseRegime = schedule.getRegimeWithId(idx);
			regime.setBinSize(baseRegime.getBinSize());
			regime.setBoundary(baseRegime.getBoundary());
			// The id given to the constructor and the copied index are separate values; the index
			// comes from the source regime, not the loop counter.
			regime.setIndex(baseRegime.getIndex());
			regime.setSamplingPeriod(baseRegime.getSamplingPeriod());
		}
		return result;
	}

	/**
	 * Mirrors toRegimeSchedule: the reference label becomes the regimes channel, and the direction
	 * name is resolved back through Direction.get.
	 */
	private static RegimesSamplingSchedule toRegimesSamplingSchedule(SamplingSchedule baseSchedule,
	        RegimeSchedule schedule) {
		RegimesSamplingSchedule result = new RegimesSamplingSchedule(baseSchedule);
		result.setFinalBoundary(schedule.getFinalBoundary());
		result.setRegimesChannel(schedule.getReference());
		result.setRegimesDirection(Direction.get(schedule.getDirection()));
		result.setSamplingPeriod(schedule.getSamplingPeriod());
		for (int idx = 1; idx <= schedule.getCount(); idx++) {
			RegimeConfiguration regime = new RegimeConfiguration(idx);
			result.addRegime(regime);
			Regime baseRegime = schedule.getRegime(idx);
			regime.setBinSize(baseRegime.getBinSize());
			regime.setBoundary(baseRegime.getBoundary());
			regime.setIndex(baseRegime.getIndex());
			regime.setSamplingPeriod(baseRegime.getSamplingPeriod());
		}
		return result;
	}

	/**
	 * Same shape as the average case: a TideSchedule or plain BurstSchedule goes through the burst
	 * mapping and is then wrapped. The BurstSamplingSchedule argument selects
	 * TideSamplingSchedule's protected burst constructor, which forces TIDE mode.
	 */
	private static TideSamplingSchedule toTideSamplingSchedule(SamplingSchedule baseSchedule, Schedule schedule) {
		var burstSche = schedule instanceof TideSchedule b
		        ? b
		        : (BurstSchedule) schedule;
		return new TideSamplingSchedule(toBurstSamplingSchedule(baseSchedule, burstSche));
	}

	/**
	 * Converts the burst fields first, then wraps them as a tide record.
	 */
	private static TideSchedule toTideSchedule(Schedule baseSchedule, TideSamplingSchedule schedule) {
		return new TideSchedule(toBurstSchedule(baseSchedule, schedule));
	}

	/**
	 * Same as the tide case but with WaveSchedule, and other record types fail the cast.
	 */
	private static WaveSamplingSchedule toWaveSamplingSchedule(SamplingSchedule baseSchedule, Schedule schedule) {
		var burstSche = schedule instanceof WaveSchedule b
		        ? b
		        : (BurstSchedule) schedule;
		return new WaveSamplingSchedule(toBurstSamplingSchedule(baseSchedule, burstSche));
	}

	private static WaveSchedule toWaveSchedule(Schedule baseSchedule, WaveSamplingSchedule schedule) {
		return new WaveSchedule(toBurstSchedule(baseSchedule, schedule));
	}

}

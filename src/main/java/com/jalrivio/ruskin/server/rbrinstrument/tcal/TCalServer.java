/*
 * Polls the database every 10 s for bath, thermometer and active job records, keeping one
 * TCalModel per active job in static state. Each cycle first refreshes the device lists, passing
 * non-empty ones to ConnectionManager, then reads the active jobs. decideJobUpdate turns that
 * result and two streak counters into skip, pause or process. Process resumes every model, adds
 * models for new active jobs whose devices are known and removes those whose jobs are gone,
 * notifying broadcast listeners of each change. stopTCal interrupts the loop, announces every
 * removal, closes connections and waits up to 1 s.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.system.network.NetworkUtils;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.MysqlJobRecord;
import com.jalrivio.ruskin.data.tcal.ThermometerRecord;
import com.jalrivio.ruskin.db.pg.TcalPgDbManager;
import com.jalrivio.ruskin.server.events.tcal.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.tcal.ServerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class TCalServer extends Thread {
	
	private static final Logger LOG = Logger.getLogger(TCalServer.class);

	/**
	 * Jobs that currently have a model; kept in step with modelMap's keys by addActiveJobs and
	 * removeInactiveJobs.
	 */
	private static List<MysqlJobRecord> currentJobs = new ArrayList<MysqlJobRecord>();
	private static List<BathRecord> bathRecords = new ArrayList<BathRecord>();
	private static List<ThermometerRecord> thermometerRecords = new ArrayList<ThermometerRecord>();

	/**
	 * Service identifiers of the form bath:thermometer, used for removal notifications.
	 */
	private static List<String> currentJobIdentifiers = new ArrayList<String>();
	/**
	 * Keyed by the job record, so lookups depend on MysqlJobRecord's equals and hashCode.
	 */
	private static Map<MysqlJobRecord, TCalModel> modelMap = new HashMap<MysqlJobRecord, TCalModel>();

	/**
	 * Hysteresis for the active-job poll. A failed query (Optional.empty()) only
	 * pauses the running jobs after FAILED_CYCLES_BEFORE_PAUSE consecutive failures,
	 * and an empty result only after EMPTY_CYCLES_BEFORE_PAUSE consecutive empty
	 * cycles, so a transient blip doesn't stop the schedules.
	 */
	static final int EMPTY_CYCLES_BEFORE_PAUSE = 3;
	static final int FAILED_CYCLES_BEFORE_PAUSE = 6;

	/**
	 * Streaks carried across cycles: a failure zeroes the empty streak, an empty result zeroes the
	 * failure streak, a non-empty result zeroes both.
	 */
	private static int consecutiveEmptyCycles = 0;
	private static int consecutiveFailedCycles = 0;
	
	public TCalServer() {
		super("TCalServer");
	}
	
	private static void notifyInstrumentAdded(TCalModel tcalModel) {
		for (IServerBroadcastEventListener l : ServerEvent.getListenerManager().getListeners()) {
			l.instrumentAdded(tcalModel);
		}
	}

	private static void notifyInstrumentRemoved(String serviceIdentifier) {
		for (IServerBroadcastEventListener l : ServerEvent.getListenerManager().getListeners()) {
			l.instrumentRemoved(serviceIdentifier);
		}
	}

	/**
	 * Constructing the model starts its monitor thread; the model is registered before listeners
	 * hear of it.
	 */
	private static void addReference(MysqlJobRecord mysqlJobRecord) {
		BathRecord bathRecord = getBathRecord(mysqlJobRecord);
		ThermometerRecord thermometerRecord = getThermometerRecord(mysqlJobRecord);
		TCalModel tcalModel = new TCalModel(bathRecord, thermometerRecord, mysqlJobRecord);
		modelMap.put(mysqlJobRecord, tcalModel);
		notifyInstrumentAdded(tcalModel);
		currentJobIdentifiers.add(generateServiceIdentifier(bathRecord, thermometerRecord));
	}
	
	/**
	 * The identifier is rebuilt from the current device lists, so it matches the one addReference
	 * stored only while those records still resolve to the same names.
	 */
	private static void removeReference(MysqlJobRecord record) {
		BathRecord bath = getBathRecord(record);
		ThermometerRecord thermometer = getThermometerRecord(record);
		String identifier = generateServiceIdentifier(bath, thermometer);
		modelMap.remove(record);
		notifyInstrumentRemoved(identifier);
		currentJobIdentifiers.remove(identifier);
	}

	/**
	 * Example: bath "B1" and thermometer "T2" give "B1:T2".
	 */
	public static String generateServiceIdentifier(BathRecord bathRecord, ThermometerRecord thermometerRecord) {
		return String.format("%s:%s", bathRecord.getName(), thermometerRecord.getName());
	}

	/**
	 * First bath with the job's id, or the empty record when none matches.
	 */
	private static BathRecord getBathRecord(MysqlJobRecord record) {
		Optional<BathRecord> matchedRecord =  bathRecords.stream()
			.filter(r -> r.getId() == record.getBathId())
			.findFirst();
		return matchedRecord.orElse(BathRecord.getEmptyRecord());
	}
	
	private static ThermometerRecord getThermometerRecord(MysqlJobRecord record) {
		Optional<ThermometerRecord> matchedRecord =  thermometerRecords.stream()
			.filter(r -> r.getId() == record.getThermometerId())
			.findFirst();
		return matchedRecord.orElse(ThermometerRecord.getEmptyRecord());
	}

	/**
	 * Counters are stored before acting; an empty Optional means the query itself failed, and only
	 * that case is logged here.
	 */
	private static void updateJobRecords() {
		Optional<List<MysqlJobRecord>> activeJobs = DatabaseWriter.getActiveJobRecords();
		JobUpdateDecision decision = decideJobUpdate(activeJobs, consecutiveEmptyCycles, consecutiveFailedCycles);

		consecutiveEmptyCycles = decision.emptyCycles;
		consecutiveFailedCycles = decision.failedCycles;

		if (activeJobs.isEmpty()) {
			if (decision.action == JobUpdateAction.PAUSE) {
				LOG.error(String.format("Active-job query has failed for %d consecutive cycles; pausing schedules to keep plateau data contiguous", consecutiveFailedCycles));
			} else {
				LOG.warn("Could not read active jobs; skipping job update this cycle to avoid restarting plateaus");
			}
		}
		switch (decision.action) {
		case PAUSE:
			pauseJobs();
			break;
		case PROCESS:
			resumeJobs();
			// New jobs are added before gone ones are removed; both use the same query result.
			addActiveJobs(activeJobs.get());
			removeInactiveJobs(activeJobs.get());
			break;
		default:
			break;
		}
	}

	/**
	 * The outcome for one poll of the active-job table.
	 */
	enum JobUpdateAction {
		/** Touch nothing this cycle: leave running schedules as they are, resume nothing. */
		SKIP,
		/** Pause every running job. */
		PAUSE,
		/** A non-empty result: resume running jobs and diff the current job set.
		 *  Applied on every non-empty cycle, so paused jobs recover as soon as the
		 *  query succeeds again. */
		PROCESS
	}

	/** The action for this cycle plus the updated hysteresis counters. */
	static final class JobUpdateDecision {
		final JobUpdateAction action;
		final int emptyCycles;
		final int failedCycles;

		JobUpdateDecision(JobUpdateAction action, int emptyCycles, int failedCycles) {
			this.action = action;
			this.emptyCycles = emptyCycles;
			this.failedCycles = failedCycles;
		}
	}

	/**
	 * Pure decision for one active-job poll. A failed query (Optional.empty) only
	 * pauses after FAILED_CYCLES_BEFORE_PAUSE consecutive failures and never touches
	 * a running schedule before that; an empty result only pauses after
	 * EMPTY_CYCLES_BEFORE_PAUSE stable empty cycles; a non-empty result always
	 * processes. Any non-failing poll clears the failure streak.
	 */
	static JobUpdateDecision decideJobUpdate(Optional<List<MysqlJobRecord>> activeJobs, int emptyCycles, int failedCycles) {
		// Example: failure streak 5 becomes 6 and pauses; empty streak 0→1 and 1→2 skip, 2→3
		// pauses. Streaks keep growing, so every later cycle of the same kind pauses again.
		if (activeJobs.isEmpty()) {
			failedCycles++;
			JobUpdateAction action = failedCycles >= FAILED_CYCLES_BEFORE_PAUSE
					? JobUpdateAction.PAUSE : JobUpdateAction.SKIP;
			return new JobUpdateDecision(action, 0, failedCycles);
		}
		if (activeJobs.get().isEmpty()) {
			emptyCycles++;
			JobUpdateAction action = emptyCycles >= EMPTY_CYCLES_BEFORE_PAUSE
					? JobUpdateAction.PAUSE : JobUpdateAction.SKIP;
			return new JobUpdateDecision(action, emptyCycles, 0);
		}
		return new JobUpdateDecision(JobUpdateAction.PROCESS, 0, 0);
	}

	private static void pauseJobs() {
		modelMap.entrySet().stream()
			.forEach(job -> job.getValue().pause());
	}

	private static void resumeJobs() {
		modelMap.entrySet().stream()
			.forEach(job -> job.getValue().resume());
	}
	
	private static void removeAllCurrentJobs() {
		for (String identifier : currentJobIdentifiers) {
			notifyInstrumentRemoved(identifier);
		}	
		currentJobIdentifiers.clear();
		currentJobs.clear();
	}
	
	/**
	 * Skips jobs already tracked, inactive jobs and jobs whose bath or thermometer id matches no
	 * loaded record; skipped jobs are checked again next cycle.
	 */
	private static void addActiveJobs(List<MysqlJobRecord> jobs) {
		for (MysqlJobRecord record : jobs) {
			if (!currentJobs.contains(record) && record.isActive() && doesDeviceRecordsExist(record)) {
				addReference(record);
				currentJobs.add(record);
			}
		}
	}

	private static void removeInactiveJobs(List<MysqlJobRecord> jobs) {
		List<MysqlJobRecord> recordsToRemove = new ArrayList<MysqlJobRecord>();
		// Removals are collected first and applied after the loop, so currentJobs is not changed
		// while it is being iterated.
		for (MysqlJobRecord record : currentJobs) {
			if (!jobs.contains(record)) {
				recordsToRemove.add(record);
				removeReference(record);
			}
		}
		currentJobs.removeAll(recordsToRemove);
	}

	private static boolean doesDeviceRecordsExist(MysqlJobRecord record) {
		if (bathRecords.stream().anyMatch(r -> r.getId() == record.getBathId()) && thermometerRecords.stream().anyMatch(r -> r.getId() == record.getThermometerId())) {
			return true;
		}
		return false;
	}

	private static void updateBathRecords() {	
		// The list is replaced wholesale; connections are updated only for a non-empty list, so an
		// empty read leaves existing connections alone.
		bathRecords = DatabaseWriter.getBathRecords();
		if (!bathRecords.isEmpty()) {
			ConnectionManager.updateBathConnections(bathRecords);
		}
	}
	
	private static void updateThermometerRecords() {
		thermometerRecords = DatabaseWriter.getThermometerRecords();
		if (!thermometerRecords.isEmpty()) {
			ConnectionManager.updateThermometerConnections(thermometerRecords);
		}
	}
	
	public void run()
	{
		// Tables are initialized once, before the first poll.
		TcalPgDbManager.initializeTablesWithSQLData();
		try {
			while(!this.isInterrupted()) {
				// Devices are refreshed before jobs so the lookups and doesDeviceRecordsExist see
				// this cycle's lists.
				updateBathRecords();
				updateThermometerRecords();
				updateJobRecords();
				try {
					// An interrupt during sleep is logged and re-asserted, so the loop ends at
					// the next check.
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage(), e);
					Thread.currentThread().interrupt();
				}
				// Diagnostic only: with no bath records but a working network, the problem is
				// logged as local.
				if (bathRecords.isEmpty() && NetworkUtils.isConnectionAvailable()) {
					LOG.info("Internet connection looks good! Must be something local.");
				}
			}
		} catch (Exception e) {
			LOG.fatal(e.getMessage(), e);
		} finally {
			LOG.fatal("******** Tcal server completed ********");
		}
	}

	private void notifyClientsOfTermination() {
		// removeReference does not change currentJobs, so streaming over it here is allowed.
		currentJobs.stream().forEach(r -> removeReference(r));
	}
	
	public void stopTCal() {
		this.interrupt();
		notifyClientsOfTermination();	
		ConnectionManager.terminateAllConnections();		
		// Only joins from another thread; joining itself would just wait out the timeout.
		if (Thread.currentThread() != this) {
            try {
                this.join(1000);
            } catch (InterruptedException e) {
				LOG.debug(e.getMessage());
				Thread.currentThread().interrupt();
            }
        } 
	}
}

/*
 * Drives one bath and thermometer pair through a temperature schedule and records its readings.
 * The constructor starts a schedule-monitor thread. Every 2 s it refreshes the records and the
 * current sample through ConnectionManager, feeds the sample to the Schedule, keeps a
 * database-writer thread alive and sends bath setpoints as plateaus complete. The writer thread
 * polls currentSample every 4 s and writes each new complete sample to the mysql tables. While a
 * schedule is active it also writes to the postgres job tables and queues a mirror write on a
 * single-thread executor. The threads share currentSample, jobRecord and
 * lastSuccessfulPersistTime, and the monitor holds the schedule when paused or when mysql writes
 * go stale.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.MysqlJobRecord;
import com.jalrivio.ruskin.data.tcal.PgJobRecord;
import com.jalrivio.ruskin.data.tcal.ThermometerRecord;
import com.jalrivio.ruskin.db.pg.TcalPgDbManager;
import com.jalrivio.ruskin.db.pg.XcalDbManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TCalModel {
	
	private static final Logger LOG = Logger.getLogger(TCalModel.class);
	/**
	 * Shared by both threads and by callers of getSchedule; the monitor appends every sample and
	 * advances it, the writer only checks isActive.
	 */
	private Schedule schedule = new Schedule();
	private BathRecord bathRecord;
	private ThermometerRecord thermometerRecord;
	/**
	 * Created inactive, so the first write while a schedule is active goes through activateJob;
	 * afterwards it is replaced only by the records TcalPgDbManager returns.
	 */
	private PgJobRecord jobRecord;

	private static final int XCAL_QUEUE_CAPACITY = 256;
	/**
	 * -1 means no xCal job is open; the value is read and written only inside tasks run on
	 * xcalExecutor.
	 */
	private int xcalJobId = -1;
	/**
	 * Single-threaded mirror so xCal writes never touch (or stall) the TCAL reading path.
	 * Bounded so pending writes can't grow unboundedly in memory.
	 */
	private final ExecutorService xcalExecutor = createXcalExecutor();
	private String serviceName;
	/**
	 * Written by the monitor thread, read by the writer thread and the public getters, hence
	 * volatile.
	 */
	private volatile ReferenceSample currentSample;
	// Freeze schedule advancement when mysql persist stalls for this long
	// so an outage can't silently skip plateaus.
	private static final long PERSISTENCE_STALE_THRESHOLD_MS = 30_000L;
	/**
	 * Starts at construction time so a new model is not held before its first write; refreshed
	 * only when a mysql write succeeds while a schedule is active.
	 */
	private volatile long lastSuccessfulPersistTime = System.currentTimeMillis();
	
	private ScheduleMonitorThread scheduleMonitor = null;
	/**
	 * Created lazily by the monitor loop and recreated whenever the previous writer thread has
	 * died.
	 */
	private DatabaseWriterThread databaseWriterThread = null;
		
	/**
	 * The monitor thread starts here, so readings begin flowing as soon as the model exists; the
	 * job record starts with id 0, a start time of now, an end of 0 and inactive.
	 */
	public TCalModel(BathRecord bathRecord, ThermometerRecord thermometeRecord, MysqlJobRecord jobConfigurationRecord) {
		this.bathRecord = bathRecord;
		this.thermometerRecord = thermometeRecord;
		jobRecord = new PgJobRecord(0, jobConfigurationRecord, System.currentTimeMillis(), 0L, false);
		currentSample = new ReferenceSample(bathRecord, new BathSample(), thermometerRecord,
				new ThermometerSample(thermometerRecord.getChannel()));
		serviceName = TCalServer.generateServiceIdentifier(bathRecord, thermometerRecord);
		scheduleMonitor = new ScheduleMonitorThread(serviceName);
		scheduleMonitor.start();
	}
	
	
	/**
	 * Records are refreshed before the sample is fetched with them, and every fetched sample goes
	 * to the schedule, one per 2-second cycle.
	 */
	private void updateBathStatus() {
		bathRecord = ConnectionManager.getUpdatedBathRecord(bathRecord);
		thermometerRecord = ConnectionManager.getUpdatedThermometerRecord(thermometerRecord);
		currentSample = ConnectionManager.getSample(bathRecord, thermometerRecord);
		schedule.addSample(currentSample);
	}

	private class ScheduleMonitorThread extends Thread {
		private boolean isRunning = true;
		private volatile boolean paused = false;
		
		public ScheduleMonitorThread(String name) {
			super(name);
		}

		public void run() {
			try {
				LOG.info(" ---- Schedule thread started ---- " );
				int logCounter = 0;
				while (isRunning) {
					updateBathStatus();
					initializeDatabaseWriter();
					if (schedule.isActive()) {
						boolean persistenceHealthy = isPersistenceHealthy();
						// hold() is called again on every cycle for as long as the pause or the
						// stale persistence lasts.
						if (paused || !persistenceHealthy) {
							schedule.hold();
							// The counter is checked before the reset below and cycles run every 2
							// s, so this error repeats about once a minute, on the same cycle as
							// the state log.
							if (!persistenceHealthy && logCounter % 30 == 0) {
								LOG.error(String.format(
										"Holding %s schedule: no reading persisted to the database in %d ms; not advancing to avoid losing calibration data",
										serviceName, System.currentTimeMillis() - lastSuccessfulPersistTime));
							}
						} else {
							schedule.resume();
							// Re-sends the schedule setpoint whenever the bath reports a different
							// one, for example right after a hold ends.
							if (currentSample.getBathSetpoint() != schedule.getCurrentSetPoint()) {
								setSetPoint(schedule.getCurrentSetPoint());
							}
							// Move to the next schedule point as soon as the current plateau is complete
							if (schedule.isCurrentPlateauComplete()) {
								// After advancing, the new target (or the rest temperature once
								// complete) is sent at once instead of waiting for the next
								// cycle's setpoint check.
								schedule.advance();
								if (schedule.isComplete()) {
									LOG.info("Completed schedule!");
									setSetPoint(schedule.getRestTemperature());
								} else {
									setSetPoint(schedule.getCurrentSetPoint());
								}
							}
						}
					}

					// Counter runs 0, 1, …, 29 and then 30, when it logs and resets; so after the
					// first cycle the state is logged every 30 cycles, about 60 s.
					if (logCounter % 30 == 0) {
						logCurrentState();
						logCounter = 0;
					}
					logCounter++;
					Thread.sleep(2000);
				}
			} catch (InterruptedException e) {
				LOG.error(e.getMessage(), e);
				// An interrupt ends the loop and terminates the schedule, so the writer then sees
				// it as inactive.
				schedule.terminate();
			}
			LOG.info("----- Schedule thread complete ------");
		}
	
		/**
		 * Named after the monitor thread, which carries the service name.
		 */
		private void initializeDatabaseWriter() {
			if (databaseWriterThread == null || !databaseWriterThread.isAlive()) {
				databaseWriterThread = new DatabaseWriterThread(getName());
				databaseWriterThread.start();
			}
		}

		public void stopRunning() {
			isRunning = false;
		}

		public boolean isPaused() {
			return paused;
		}

		public void pauseSchedule() {
			this.paused = true;
		}

		public void resumeSchedule() {
			this.paused = false;
		}
	}
	
	private class DatabaseWriterThread extends Thread {
		private boolean isRunning = true;
		private long lastTimeStamp = 0;
		private boolean wasActive = false;
		
		public DatabaseWriterThread(String name) {
			super(name);
		}
		
		/**
		 * An orphaned job is closed before the new active job is inserted; when the record is
		 * already active this does nothing.
		 */
		private void activateJob() {
			if (jobRecord.isActive()) {
				return;
			}
			terminateOrphanJob(jobRecord);
			insertRunningJob(jobRecord);
		}

		private void terminateOrphanJob(PgJobRecord record) {
			jobRecord = TcalPgDbManager.terminateOrphanedJobRecord(record);
		}

		private void insertRunningJob(PgJobRecord record) {
			// Works on a copy so jobRecord only ever holds what the database manager returned.
			PgJobRecord tempRecord = new PgJobRecord(record);
			tempRecord.setStartTime(System.currentTimeMillis());
			tempRecord.setActive();
			jobRecord = TcalPgDbManager.insertJobRecord(tempRecord);
		}

		public void run() {
			LOG.info("Starting DatabaseWriter Thread");
			while (isRunning) {
				// One read of the volatile field, so the checks and the write below all use the
				// same sample.
				ReferenceSample sample = currentSample;
				
				// A time of 0 counts as no reading, and a sample is handled only once: two polls
				// of the same sample time write at most once.
				if (sample.getTime() != 0 && sample.getTime() > lastTimeStamp) {
					// The timestamp advances before the completeness check, so an incomplete
					// sample is logged once and never retried.
					lastTimeStamp = sample.getTime();
					
					if (sample.isComplete()) {
						writeSampleToDb(sample);
					} else {
						LOG.debug(String.format("Sample cannot be written to db - %s", sample.toString()));
					}
				} else {
					LOG.debug(String.format("No new sample found: time = %d", sample.getTime()));
				}
			
				try {
					Thread.sleep(4000L);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage(), e);
					break;
				}
			}
			LOG.error("----- DatabaseWriter Thread stopped ------");
		}

		public void stopRunning() {
			isRunning = false;
		}

		/**
		 * Does nothing unless the job is active; otherwise stores the inactive copy, stamped with
		 * the current time, that the database manager returns.
		 */
		private void terminateJob() {
			if (!jobRecord.isActive()) {
				return;
			}
			PgJobRecord tempRecord = new PgJobRecord(jobRecord);
			tempRecord.setStartTime(System.currentTimeMillis());
			tempRecord.setInActive();
			jobRecord = TcalPgDbManager.terminateJobRecord(tempRecord);
		}

		private boolean writeBathReadingToReferenceTemperatureTable(ReferenceSample sample) {
			if (!sample.isComplete()) {
				return false;
			}
			LOG.debug(String.format("Adding to referenceTemperature databse - %s ", sample.toString()));
			return DatabaseWriter.writeBathReadingToReferenceTemperatureTable(sample);
		}

		private boolean writeBathReadingToTemperaturesTable(ReferenceSample sample) {
			if (!sample.isComplete()) {
				return false;
			}
			LOG.debug(String.format("Adding to temperatures databse - %s ", sample.toString()));
			return DatabaseWriter.writeBathReading(sample);
		}

		/**
		 * The stale timer is refreshed only for a successful mysql write during an active
		 * schedule; the postgres write runs whatever the mysql result.
		 */
		private void writeSampleToDb(ReferenceSample sample) {
			boolean mysqlPersisted = writeSampleToMysqlDb(sample);
			if (mysqlPersisted && schedule.isActive()) {
				lastSuccessfulPersistTime = System.currentTimeMillis();
			}
			writeSampleToPostgresDb(sample);
		}

		/**
		 * The reference table is always written; while active the temperatures result is ANDed in.
		 * For example, reference true and temperatures false gives false, so the timer is not
		 * refreshed.
		 */
		private boolean writeSampleToMysqlDb(ReferenceSample sample) {
			boolean persisted = writeBathReadingToReferenceTemperatureTable(sample);

			if (schedule.isActive()) {
				persisted &= writeBathReadingToTemperaturesTable(sample);
			}
			return persisted;
		}

		/**
		 * While active, each sample opens the job if needed, is stored and mirrored. When
		 * inactive, terminateJob runs each cycle but only acts once, and the xCal job is closed
		 * only on the active-to-inactive change tracked by wasActive.
		 */
		private void writeSampleToPostgresDb(ReferenceSample sample) {
			if (!sample.isComplete()) {
				return;
			}
			if (schedule.isActive()) {
				activateJob();
				TcalPgDbManager.writeJobReferenceReading(sample, jobRecord);
				mirrorReadingToXcal(sample);
				wasActive = true;
				LOG.debug(String.format("Added sample to jobTemperature in PG databse - %s ", sample.toString()));
			} else {
				terminateJob();
				if (wasActive) {
					terminateXcalJob();
					wasActive = false;
				}
			}
		}
	}
	
	public Schedule getSchedule() {
		return schedule;
	}
	
	public String getBathName() {
		return bathRecord.getName();
	}
	
	public String getThermometerName() {
		return thermometerRecord.getName();
	}
	
	public ReferenceSample getCurrentSample() {
		return currentSample;
	}
	
	/**
	 * @return the identifier
	 */
	public String getServiceName() {
		return serviceName;
	}

	public String getSprtName() {
		return thermometerRecord.getName();
	}
	
	/**
	 * @return the started
	 */
	public boolean getStarted() {
		return schedule.isActive();
	}
	
	/**
	 * The loops stop at their next flag check, after the current sleep; shutdown lets queued xCal
	 * tasks finish but refuses new ones.
	 */
	public void killThreads() {
		scheduleMonitor.stopRunning();
		databaseWriterThread.stopRunning();
		schedule.terminate();
		xcalExecutor.shutdown();
	}
	
	public void setSetPoint(double setpoint) {
		ConnectionManager.setSetPoint(bathRecord, setpoint);
	}
	
	public void startSchedule() {
		LOG.info(String.format(" ------ Starting %s schedule ----- ", serviceName));
		// Resets the timer before starting so the 30 s window counts from now and not from an old
		// write.
		lastSuccessfulPersistTime = System.currentTimeMillis();
		schedule.start();
	}

	/** True when persistence is currently healthy (either no schedule is running or mysql writes are fresh). */
	private boolean isPersistenceHealthy() {
		return isPersistenceHealthy(schedule.isActive(), lastSuccessfulPersistTime, System.currentTimeMillis(),
				PERSISTENCE_STALE_THRESHOLD_MS);
	}

	/**
	 * Example: last persist 1000, threshold 30000, now 31000 gives 30000 ≤ 30000, healthy; now
	 * 31001 is stale. With no active schedule it is always healthy.
	 */
	static boolean isPersistenceHealthy(boolean scheduleActive, long lastSuccessfulPersistTime, long now,
			long thresholdMs) {
		if (!scheduleActive) {
			return true;
		}
		return (now - lastSuccessfulPersistTime) <= thresholdMs;
	}

	public enum HoldStatus {
		NONE, NO_DATABASE, INSTRUMENT_DISCONNECTED
	}

	/**
	 * Classifies why the schedule is holding: no database vs. instrument/sensor fault.
	 */
	static HoldStatus decideHoldStatus(boolean scheduleActive, boolean paused, boolean persistenceHealthy,
			boolean sampleComplete) {
		if (!scheduleActive) {
			return HoldStatus.NONE;
		}
		if (!paused && persistenceHealthy) {
			return HoldStatus.NONE;
		}
		// An incomplete sample outranks the database check, and a pause with a complete sample is
		// also reported as NO_DATABASE.
		if (!sampleComplete) {
			return HoldStatus.INSTRUMENT_DISCONNECTED;
		}
		return HoldStatus.NO_DATABASE;
	}

	public HoldStatus getHoldStatus() {
		ReferenceSample sample = currentSample;
		boolean sampleComplete = sample != null && sample.isComplete();
		return decideHoldStatus(schedule.isActive(), scheduleMonitor.isPaused(), isPersistenceHealthy(), sampleComplete);
	}
	
	public void stopSchedule() {
		LOG.info(String.format(" ------ Stopping %s schedule ----- ", serviceName));
		schedule.terminate();
	}

	private void logCurrentState() {
		LOG.debug(currentSample.getBathSnapShot());
	}

	/**
	 * One daemon worker and at most 256 queued tasks; when the queue is full the oldest queued
	 * task is dropped so the newest one is accepted.
	 */
	private static ExecutorService createXcalExecutor() {
		return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<>(XCAL_QUEUE_CAPACITY),
				r -> {
					Thread t = new Thread(r, "xcal-mirror-writer");
					t.setDaemon(true);
					return t;
				},
				new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	/**
	 * The first task after a reset inserts the xCal job; if that insert returns -1 the reading is
	 * skipped and the next task retries. Exceptions are logged and not rethrown.
	 */
	private void mirrorReadingToXcal(ReferenceSample sample) {
		xcalExecutor.execute(() -> {
			try {
				if (xcalJobId == -1) {
					xcalJobId = XcalDbManager.insertJobRecord(sample);
				}
				if (xcalJobId != -1) {
					XcalDbManager.writeJobReferenceReading(sample, xcalJobId);
				}
			} catch (Exception e) {
				LOG.error("Failed to mirror reference reading to xCal: " + e.getMessage(), e);
			}
		});
	}

	private void terminateXcalJob() {
		// Only read/write xcalJobId on the xcal writer thread so a pending
		// mirror write can't assign a fresh id AFTER the reset below and
		// leave a live id over a Terminated job.
		xcalExecutor.execute(() -> {
			if (xcalJobId == -1) {
				return;
			}
			try {
				XcalDbManager.terminateJobRecord(xcalJobId);
			} catch (Exception e) {
				LOG.error("Failed to terminate xCal job: " + e.getMessage(), e);
			}
			// Reset even when termination failed, so the next active run opens a fresh xCal job.
			xcalJobId = -1;
		});
	}

	public void pause() {
		scheduleMonitor.pauseSchedule();
	}

	public void resume() {
		scheduleMonitor.resumeSchedule();
	}
}

package com.jalrivio.ruskin.common;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * <p>
 * Sets up the program's log files: the application log (root logger), the instrument log and the
 * serial log, and one log per streaming port. The files roll over at the size set in the
 * preferences (megabytes), keeping a few old files.
 * </p>
 * <p>
 * Until a file is set, the instrument and serial loggers pass their messages on to the
 * application log.
 * </p>
 */
public final class Log4JLogger {

	private static final Logger LOG = Logger.getLogger(Log4JLogger.class);

	private static final String APPLICATION_PATTERN = "%d{ISO8601} %-5p [%t] %c - %m%n";
	private static final String INSTRUMENT_PATTERN = "%d{ISO8601} %-5p %m%n";
	private static final String STREAMING_PATTERN = "%m%n";

	private static final String INSTRUMENT_LOGGER = "com.jalrivio.ruskin.instrument.log";
	private static final String SERIAL_LOGGER = "com.jalrivio.ruskin.serial.log";
	/**
	 * The port number is appended, giving one logger per port, for example this prefix plus
	 * "5000".
	 */
	private static final String STREAMING_LOGGER = "com.jalrivio.ruskin.streaming.";

	private static final String APPLICATION_APPENDER = "application";
	private static final String FILE_APPENDER = "file";

	/**
	 * Five rolled files plus the current one: at most six files per log.
	 */
	private static final int BACKUP_FILES = 5;

	/**
	 * Only touched inside synchronized methods, so the class lock guards it.
	 */
	private static final Map<Integer, Logger> STREAMING_LOGGERS = new HashMap<>();

	private Log4JLogger() {
	}

	/**
	 * The layout of the application log, for consoles that show the same lines.
	 */
	public static Layout getApplicationLayout() {
		return new PatternLayout(APPLICATION_PATTERN);
	}

	/**
	 * Sends the root logger to the given file (and the console).
	 */
	public static synchronized void setApplicationLoggerFilename(String filename) {
		final Logger root = Logger.getRootLogger();
		replaceFileAppender(root, APPLICATION_APPENDER, filename, getApplicationLayout());
		// Looked up by name, so repeated calls add only one console appender.
		if (root.getAppender("console") == null) {
			final ConsoleAppender console = new ConsoleAppender(getApplicationLayout());
			console.setName("console");
			root.addAppender(console);
		}
	}

	public static synchronized void setInstrumentLogFilename(String filename) {
		replaceFileAppender(getInstrumentLogger(), FILE_APPENDER, filename, new PatternLayout(INSTRUMENT_PATTERN));
	}

	public static synchronized void setSerialLogFilename(String filename) {
		replaceFileAppender(getSerialLogger(), FILE_APPENDER, filename, new PatternLayout(INSTRUMENT_PATTERN));
	}

	public static Logger getInstrumentLogger() {
		return Logger.getLogger(INSTRUMENT_LOGGER);
	}

	public static Logger getSerialLogger() {
		return Logger.getLogger(SERIAL_LOGGER);
	}

	/**
	 * The logger writing the data streamed to a port into its own file in the log folder
	 * ("streaming_PORT.log"); its lines are not repeated in the application log.
	 */
	public static synchronized Logger getStreamingLogger(Integer port) {
		Logger logger = STREAMING_LOGGERS.get(port);
		if (logger == null) {
			logger = Logger.getLogger(STREAMING_LOGGER + port);
			// Additivity off keeps the streamed data out of the application log.
			logger.setAdditivity(false);
			replaceFileAppender(logger, FILE_APPENDER,
					Paths.get(RBRPreferences.getLogFileDirectory(), "streaming_" + port + ".log").toString(),
					new PatternLayout(STREAMING_PATTERN));
			STREAMING_LOGGERS.put(port, logger);
		}
		return logger;
	}

	/**
	 * Closes the file of a port's streaming logger.
	 */
	public static synchronized void closeStreamingLogger(int port) {
		// Dropping the cached logger makes the next getStreamingLogger for the port open its file
		// again, appending.
		final Logger logger = STREAMING_LOGGERS.remove(port);
		if (logger != null) {
			logger.removeAllAppenders();
		}
	}

	private static void replaceFileAppender(Logger logger, String name, String filename, Layout layout) {
		final Appender old = logger.getAppender(name);
		try {
			// Append mode: an existing file is continued, not truncated.
			final RollingFileAppender appender = new RollingFileAppender(layout, filename, true);
			appender.setName(name);
			// The preference is in megabytes, at least 1: 10 gives 10 × 1024 × 1024 = 10,485,760
			// bytes. The long factors keep the product in long.
			appender.setMaximumFileSize(Math.max(1, RBRPreferences.getLogFileSize()) * 1024L * 1024L);
			appender.setMaxBackupIndex(BACKUP_FILES);
			// The new appender is added before the old one is removed, so no message falls between
			// them. If the file can't be opened, the old appender stays.
			logger.addAppender(appender);
			if (old != null) {
				logger.removeAppender(old);
				old.close();
			}
		} catch (IOException e) {
			LOG.error("Can't open the log file " + filename + ": " + e.getMessage(), e);
		}
	}
}

package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTableType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * The {@code WriteConfigurationToModuleRunnable} is a runnable that will write the given
 * configuration to the module at the specified address. Any errors will result in a warning dialog
 * that shows the error message.
 */
public class WriteConfigurationToModuleRunnable implements Runnable {

	/** Logger facility. */
	private static final Logger LOG =
			Logger.getLogger(WriteConfigurationToModuleRunnable.class);

	/** The instrument model. */
	private final ClientL2Model instrument;

	/** The module address. */
	private final int address;

	/** The configuration type. */
	private final ConfigurationTableType tableType;

	/** The current configuration map. */
	private final Map<String, Object> map;

	/**
	 * Instantiates a new write configuration to module runnable.
	 *
	 * @param instrument
	 *            the instrument model
	 * @param address
	 *            the module address
	 * @param tableType
	 *            the table type
	 * @param map
	 *            the current configuration
	 */
	public WriteConfigurationToModuleRunnable(final ClientL2Model instrument, final int address,
			final ConfigurationTableType tableType, final Map<String, Object> map) {
		this.instrument = instrument;
		this.address = address;
		this.tableType = tableType;
		this.map = map;
	} // End of WriteConfigurationToModuleRunnable() constructor

	@Override
	public void run() {
		// Stays null on success, so a warning is shown only when one of the two caught exceptions
		// occurs.
		String errorMessage = null;
		try {
			// Any other runtime exception is not caught here and leaves run() without a warning.
			instrument.writeConfigurationFromMap(address, map, tableType);
		} catch (final RBRIllegalArgumentException e) {
			errorMessage = "Configuration table is not supported: " + e.getMessage();
		} catch (final InstrCommException e) {
			errorMessage = String.format("IO error when attempting to write table type %s on "
					+ "address %d: %s", tableType.getName(), address, e.getMessage());
		}
		// Every failure is both logged and shown to the user as a warning.
		Optional.ofNullable(errorMessage).ifPresent(message -> {
			LOG.error(message);
			UserNotification.warn("Configuration table write error", message);
		});
	} // End of run()

} // End of WriteConfigurationToModuleRunnable() class

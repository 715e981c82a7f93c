package com.jalrivio.ruskin.ui.model.gen4;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/**
 * Provides behaviour needed to configure the factory configuration of a logger.
 */
public interface Gen4FactoryConfiguration {

	/**
	 * Returns a specific product description from a shipping description.
	 * After a logger and sensors have been matched together the factory
	 * configuration may call getProductConfigurationDescription and use it
	 * as the base of a logger's configuration.
	 */
	public abstract Gen4Description getProductConfigurationDescription();

	/**
	 * Finds a suitable configuration for the logger.
	 * The logger and sensor have already been matched, if possible. If no sensors have been matched no
	 * formal factory configuration is possible.
	 */
	public abstract void configureProduct();

	/**
	 * Finds a suitable configuration for the logger from a JSON configuration.
	 */
	public abstract void configureProduct(BomConfigurationSchema2 bomConfigurationSchema);

	/**
	 * Resets the factory configuration, effectively removing any shipping description.
	 */
	public abstract void resetFactoryConfiguration();

	/**
	 * Returns whether the factory configuration has been altered.
	 * If the logger is not in a factory configuration operation then it checks
	 * that:
	 * 	1 - There is a charted sales order
	 * 	2 - There is a shipping description
	 * 	3 - There have been changes made to the configuration.
	 *
	 * If the logger is in a factory configuration operation then it checks that
	 * there is a sales order, product code and shipping description.
	 *
	 * If any condition is not met false is returned.
	 */
	public abstract boolean isFactoryConfigurationDirty();

	/**
	 * Writes the factory configuration of a shipping description to a logger.
	 * CAUTION: This MAY result in the logger becoming "closed" off from user configuration.
	 */
	public abstract void writeFactoryConfigurationToLogger() throws RBRInstrumentException;

	/**
	 * Product code of the shipping description being configured.
	 */
	public abstract String getProductCode();

	/**
	 * Sets the serial ID the factory configuration is applied to.
	 */
	public abstract void setSerialID(String logger2Serial);

	/**
	 * Pushes the current description to Salesforce.
	 */
	public abstract void writeDescriptionToSalesforce();

	/**
	 * True when the written configuration only takes effect after the logger restarts. Callers
	 * then use reboot.
	 */
	public abstract boolean requiresReboot();

	public abstract void reboot();

	/**
	 * Factory resets a logger and its channels.
	 * Performs the following tasks:
	 * 		1. Clears configuration from salesforce for the Logger2 and its Channel2s stored in salesforce.
	 * 		2. Clears the Logger2 and Channel2s stored locally.
	 * 		3. Clears the configuration of the Logger2 and its channels.
	 *
	 * The user will loose any configuration info they have set as well as the shipping description.
	 * If there were any sensors associated with the logger then they should be deleted.
	 *
	 * A serial connection should exist before this is called.
	 *
	 */
	public abstract void factoryResetInstrument()
			throws InstrCommException;

	/**
	 * Reloads the Salesforce details so later checks and writes use current data.
	 */
	public abstract void reloadSFDetails();
}

package com.jalrivio.ruskin.server.instrument.firmware;

public class FirmwareUpgradeEvent {

	/**
	 * Event topics for firmware upgrades. The wildcard form matches the STATUS and PROGRESS
	 * subtopics.
	 */
	public static final String TOPIC_FIRMWAREUPGRADE = "com/jalrivio/ruskin/server/FirmwareUpgrade/UPGRADE";
	public static final String TOPIC_FIRMWAREUPGRADE_ALLTOPICS = TOPIC_FIRMWAREUPGRADE+"/*";
	public static final String TOPIC_FIRMWAREUPGRADE_STATUS = TOPIC_FIRMWAREUPGRADE+"/STATUS";
	public static final String TOPIC_FIRMWAREUPGRADE_PROGRESS = TOPIC_FIRMWAREUPGRADE+"/PROGRESS";

	
}

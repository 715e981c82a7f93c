package com.jalrivio.ruskin.ui;

/**
 * <b>Description:</b><br>
 * This interface contains the definitions for a set of commands used for this
 * application.
 */
public interface ICommandIds {

    /**
     * These ids are matched as plain strings. A value changed here must also change wherever the
     * command is declared, or the command is not found.
     */
    String CMD_OPEN = "com.jalrivio.ruskin.command.open"; //$NON-NLS-1$

    String CMD_LIVE_DATA = "com.jalrivio.ruskin.command.liveData"; //$NON-NLS-1$

    String CMD_CONNECT_INSTRUMENT = "com.jalrivio.ruskin.command.connectInstrument"; //$NON-NLS-1$

    String CMD_DISCONNECT_INSTRUMENT = "com.jalrivio.ruskin.command.disconnectInstrument"; //$NON-NLS-1$

    String CMD_DOWNLOAD_INSTRUMENT = "com.jalrivio.ruskin.command.downloadInstrument"; //$NON-NLS-1$

    String CMD_SETUP_INSTRUMENT = "com.jalrivio.ruskin.command.setupInstrument"; //$NON-NLS-1$

    String CMD_SEARCH_FOR_INSTRUMENTS = "com.jalrivio.ruskin.command.searchforInstruments"; //$NON-NLS-1$

    String CMD_CONNECT_SIMULATE_INSTRUMENT_ = "com.jalrivio.ruskin.command.simulateInstrument"; //$NON-NLS-1$

    String CMD_USER_FEEDBACK = "com.jalrivio.ruskin.command.userFeedback"; //$NON-NLS-1$

    String CMD_SHOW_RELEASENOTES = "com.jalrivio.ruskin.command.showReleaseNotes"; //$NON-NLS-1$

    String CMD_CONFIG_SIM_INSTRUMENT = "com.jalrivio.ruskin.command.configureSimulatedInstrument"; //$NON-NLS-1$

    String CMD_UPDATE_FIRMWARE = "updateFirmware"; //$NON-NLS-1$
    
    /**
     * The winch commands use the rcp command namespace, unlike the ids above.
     */
    String CMD_CONNECT_TO_WINCH = "com.jalrivio.ruskin.rcp.command.winch.connect"; //$NON-NLS-1$

    String CMD_DISCONNECT_FROM_WINCH = "com.jalrivio.ruskin.rcp.command.winch.disconnect"; // $NON-NLS-1$

}

/*
 * Asks the logger to verify a configuration for the given config and dataset locations and storage
 * mode, then reports whether the returned state is enabled. It does not extend Gen4Command and
 * keeps its own logger.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Gen4 Verify Command
 */
public class VerifyCommand {
    
    private static final Logger LOG = Logger.getLogger(VerifyCommand.class);

    /** Verify a configuration on the logger; warnings are logged and treated as success */
    public static boolean read(CommandTransport transport, String configWriteLocation, String dataWriteLocation, boolean isCalibrationEnabled) 
            throws InstrCommException {
        // Enabled calibration selects StorageMode.CALIBRATION, otherwise NORMAL, and its name is
        // sent as "storagemode".
        StorageMode calibration = isCalibrationEnabled ? StorageMode.CALIBRATION : StorageMode.NORMAL;
        
        // LinkedHashMap iterates in insertion order: config, dataset, storagemode.
        Map<String, String> keysAndValues = new LinkedHashMap<>();
        keysAndValues.put("config", configWriteLocation);
        keysAndValues.put("dataset", dataWriteLocation);
        keysAndValues.put("storagemode", calibration.getName());
        try {
            Map<String, String> map = transport.readMapFromLogger("verify", keysAndValues, false);
            return isEnabled(map);
        } catch (InstrumentWarning exception) {
            LOG.warn(exception.getMessage());
            return true;
        } 
    }
    
    /** Parse the verify command readback and return whether its state is enabled */
    private static boolean isEnabled(Map<String, String> map) {
        // A readback without a "state" key, or whose state is not enabled, yields false.
        if (map.containsKey("state") && Gen4InstrumentState.getState(map.get("state")).isEnabled()) {
            return true;
        }
        return false;
    }

}

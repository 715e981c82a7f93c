package com.jalrivio.ruskin.ui.model.gen4;

import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.L2HardwareModel;

import java.util.Map;

/**
 * Consists of information about the hardware from the logger.
 */
public class Gen4HardwareModel extends L2HardwareModel {


    /**
     * Adds nothing to the L2 hardware model. It exists so Gen4 instruments have their own hardware
     * model type.
     */
    public Gen4HardwareModel(IL2ServerModel serverModel, Map<String, Object> swtInstrument) {
        super(serverModel, swtInstrument);
    }

}

/*
 * Client model for revision G L2 instruments that changes only the maximum burst sampling period,
 * based on the board's PCB version string.
 */
package com.jalrivio.ruskin.ui.logger2.revg;

import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Map;

public class ClientL2revGModel extends ClientL2Model {
    public ClientL2revGModel(IL2ServerModel server, Map<String, Object> initDataMap) {
        super(server, initDataMap);
    }

    @Override
    protected long getMaxBurstSamplingPeriod() {
        String pcbVersion = getPCBVersion();
        // A PCB version of exactly "G" gives 64,800,000; any other string gives 240,000.
        return switch (pcbVersion) {
            case "G" -> 64_800_000L;
            default -> 240_000L;
        };
    }
}

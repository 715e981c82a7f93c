package com.jalrivio.ruskin.ui.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.RBRSimulatedMLM;

import org.junit.jupiter.api.Test;

/**
 * The HEM NACK display flag set through the proxy reaches the instrument and leaves the ACK flag
 * alone.
 */
public class MLMProxyTest {

    @Test
    void settingTheNackFlagSetsNackNotAck() throws Exception {
        HEMDescription hem = new HEMDescription();
        // Both flags start off, so setting the wrong one shows as ACK turning on.
        hem.setDisplayACKEnable(false);
        hem.setDisplayNACKEnable(false);
        MLMProxy proxy = new MLMProxy(new MLMServerModel(new RBRSimulatedMLM(hem, null)));

        proxy.setHEMDisplayNAckEnable(true);

        // Checked on hem, the description the simulated MLM was built with.
        assertTrue(hem.getDisplayNACKEnable());
        assertFalse(hem.getDisplayACKEnable());
    }
}

/*
 * Calls instrument.getSSMDetailsFromSSM for one channel on a separate thread. The three exceptions
 * it declares are logged by message only and not rethrown, so the thread simply ends and the
 * caller gets no failure signal from the thread itself.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import org.apache.log4j.Logger;

/**
 * Very simple thread to populate the details of an SSM.
 */
public class PopulateSSMDetailsThread extends Thread {
    private static final Logger LOG = Logger.getLogger(PopulateSSMDetailsThread.class);
    RBRPhysicalMLM instrument;
    String channel;

    /**
     * Package-private, so only classes in this package create it; start() must be called for the
     * query to run.
     */
    PopulateSSMDetailsThread(RBRPhysicalMLM instrument, String channel) {
        this.instrument = instrument;
        this.channel = channel;
    }

    @Override
    public void run() {
        try {
            this.instrument.getSSMDetailsFromSSM(this.channel);
        } catch (InstrCommNullReturnException e) {
            LOG.error(e.getMessage());
        } catch (InstrCommUnknownCommandException e) {
            LOG.error(e.getMessage());
        } catch (RBRIllegalArgumentException e) {
            LOG.error(e.getMessage());
        }
    }
}

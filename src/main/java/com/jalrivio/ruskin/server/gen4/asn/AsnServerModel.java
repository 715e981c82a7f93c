/*
 * Server-side model for an instrument found on the port: it starts a state machine, reports the
 * instrument to every registered listener, and supplies a description and memory figure. Discovery
 * runs through instrumentFound, which must create and start the state machine before listeners are
 * told, and which settles the initialising flag before the listener map is built so listeners see
 * its final value.
 */
package com.jalrivio.ruskin.server.gen4.asn;

import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.events.logger2.ServerEvent;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2FSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;

import java.util.HashMap;

public class AsnServerModel extends L2ServerModel {

    public AsnServerModel(ICoreInstrument coreInstr) {
        super(coreInstr);
    }

    @Override
    public AsnDescription getDescription() {
        // Throws ClassCastException if the stored description is not an AsnDescription.
        return (AsnDescription) super.getDescription();
    }

    @Override
    public long getMemoryUsed(DownloadDatasetType datasetType) throws InstrCommException {
        // Reports zero bytes for every dataset type, so any caller that sizes a download from this
        // gets nothing to fetch.
        return 0;
    }

    @Override
    public void instrumentFound() throws InstrCommException {

        // Replaces any earlier state machine, so calling this twice starts a second one.
        fsm = new L2FSMModel(this);

        ((L2FSMModel) fsm).start();

        // notify all listeners that this instrument is now up and running
        if (!isSupported()) isInitialising = false;
        // Each listener gets its own freshly built map, taken after isInitialising may have been
        // cleared above, so an unsupported instrument is announced as not initialising.
        ServerEvent.getListenerManager().getListeners().forEach(l -> l.instrumentAdded(this, createInstrumentMap()));

    }

    @Override
    protected HashMap<String, Object> createInstrumentMap() {
        HashMap<String, Object> map = new HashMap<>();

        map.put("serviceName", getServiceName());
        map.put("serialID", getSerialID());
        map.put("model", getModel());
        map.put("firmware", getFirmwareVersion());
        map.put("firmwareType", getFirmwareType());
        map.put("isDeveloperVersion", isDeveloperVersion());
        map.put("isSupported", isSupported());
        map.put("isSimulated", isSimulated());
        map.put("isInitialising", isInitialising());
        map.put("isNetworked", isConnectedViaNetwork());

        return map;
    }

}

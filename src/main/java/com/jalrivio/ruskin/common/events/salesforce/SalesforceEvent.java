/*
 * Package-private base for the Salesforce events, holding the serial ID each event concerns beside
 * the source passed to EventObject.
 */
package com.jalrivio.ruskin.common.events.salesforce;

import com.jalrivio.ruskin.common.events.EventObject;

/**
 * Abstract representation of a Salesforce-related event.
 */
abstract class SalesforceEvent extends EventObject {

    private final String serialId;

    protected SalesforceEvent(final Object source, final String pSerialId) {
        super(source);
        serialId = pSerialId;
    }

    public String getSerialId() {
        return serialId;
    }

}

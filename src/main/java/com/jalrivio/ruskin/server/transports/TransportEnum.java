/*
 * Enumerates transport status values, each holding a localized label from Messages; toString
 * returns that label, so printing or concatenating a constant shows the label and not the constant
 * name.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.rcp.l10n.Messages;

public enum TransportEnum {
	ENABLED(Messages.TransportEnum_ENABLED),
	DISABLED(Messages.TransportEnum_DISABLED),
	PORTINUSE(Messages.TransportEnum_PORT_IN_USE),
	CONNECTING(Messages.TransportEnum_CONNECTING),
	CONNECTED(Messages.TransportEnum_CONNECTED),
	UNKNOWNHOST(Messages.TransportEnum_UNKNOWN_HOST),
	UNABLETOCONNECT(Messages.TransportEnum_UNABLE_TO_CONNECT);

	private String state;
	TransportEnum(String state){
		this.state = state;
	}

	@Override
	public String toString() {
		return this.state;
	}
}

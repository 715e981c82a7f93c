/*
 * Stand-in for the maker's MSP43x flashing library (com.jalrivio.msp43xflash), which can't be
 * had: only the members Ruskin calls.
 */
package com.jalrivio.msp43xflash.tibsl430;

import java.io.IOException;

import com.jalrivio.msp43xflash.transport.TransportProvider;

/**
 * Gives access to a TI MSP430 bootloader (BSL).
 */
public interface BslProvider extends AutoCloseable {

	TransportProvider getTransportProvider();

	@Override
	void close() throws IOException;
}

package com.jalrivio.ruskin.server.rbrinstrument.logger2;

/**
 * Marker interface for getting information from a running instrument.
 *
 */
public interface IFEInterogation {

}

package com.jalrivio.ruskin.rcp.handlers;

/**
 * The handler for the Glissando Disconnect command.
 *
 */
public class GlissandoDisconnectHandler extends WinchDisconnectHandler {

}

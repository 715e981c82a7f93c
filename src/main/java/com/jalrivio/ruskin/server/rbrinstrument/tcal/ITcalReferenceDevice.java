package com.jalrivio.ruskin.server.rbrinstrument.tcal;

/**
 * Declares how a reference device exposes its channel, host and name.
 */
public interface ITcalReferenceDevice {
	public Integer getChannel();
	public TcalReference.Host getHost();
	public String getName();
}

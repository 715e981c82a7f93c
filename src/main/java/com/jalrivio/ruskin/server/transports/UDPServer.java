/*
 * A daemon thread listens for UDP broadcasts on port 55555. It parses each datagram as a UDPPacket
 * and asks the manager to add a WiFi logger for any sender host and port not yet known by name.
 * The outer loop reopens the channel after an I/O error, pausing one second. The inner loop keeps
 * receiving until stopServer sets the flag or the thread is interrupted. stopServer disables the
 * pooled transports, interrupts the thread and waits up to one second for it to end.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class UDPServer extends Thread implements PortServer {
	private static final Logger LOG = Logger.getLogger(UDPServer.class);
	private boolean logBindingError = true;
	private final RBRManager manager;
	private volatile boolean stopThread;
	private final TransportsPool transfers = new TransportsPool();

	public UDPServer(RBRManager manager) {
		super("UDP Server");
		this.setDaemon(true);
		this.manager = manager;
	}

	@Override
	public TransportsPool getTransportsPool() {
		return this.transfers;
	}

	@Override
	public void run() {
		LOG.info("UDP processor has started.");

		try {
			while(!this.stopThread
				&&
				!this.isInterrupted()) {

				// 128 bytes covers the highest offset UDPPacket reads (110); receive drops
				// whatever part of a longer datagram does not fit.
				ByteBuffer buffer = ByteBuffer.allocate(128);

				try (DatagramChannel channel = DatagramChannel.open();){
					channel.socket().setBroadcast(true);
					channel.socket().bind(new InetSocketAddress(55555));
					channel.configureBlocking(true);

					while(!this.stopThread
						&&
						!this.isInterrupted()) {

						// Zeroing keeps bytes from a longer earlier datagram out of a shorter one,
						// because the whole array is passed to UDPPacket however much was
						// received.
						Arrays.fill(buffer.array(), (byte) 0);
						buffer.clear();

						SocketAddress address = channel.receive(buffer);

						if(address == null) {
							Thread.sleep(250);
						}else {
							buffer.rewind();

							try {
								UDPPacket packet = new UDPPacket(
										((InetSocketAddress)address).getAddress(), buffer.array());
								LOG.info("Received: " + packet.toString());

								this.connect(packet);
								// A parsed packet re-arms the port-in-use notice, so a later bind
								// failure warns the user again.
								this.logBindingError = true;
							}catch(IllegalArgumentException ex) {
								LOG.error(ex.getMessage());
							}
						}
					}
				}catch(InterruptedException | ClosedByInterruptException ex1) {
					// This is caught ahead of IOException, of which ClosedByInterruptException is
					// a subclass, so interrupts reach the outer handler and end the run instead of
					// retrying.
					throw ex1;
				}catch (IOException ex) {
					if(ex instanceof BindException) {
						if(this.logBindingError) {
							UserNotification.warn(Messages.PortOccupied_Notification_Title, Messages.PortOccupied_Notification_Message);
							this.logBindingError = false;
						}else {
							// Bind failures after the first warning loop straight back, with no
							// logging and no sleep.
							continue;
						}
					}
					// Here we may have lost adapters.
					LOG.error(ex.getMessage());

					Thread.sleep(1000);
				}
			}
		}catch(InterruptedException | ClosedByInterruptException ex) {
			LOG.info("UDP processor was interrupted.");
		}

		LOG.info("UDP processor has finished.");
	}

	@Override
	public void startServer() {
		this.start();
	}

	@Override
	public void stopServer() {
		LOG.info("Stop called on UDPServer");
		this.stopThread = true;
		for(ITransport transporter : this.transfers.getTransports()) {
			transporter.disable();
		}
		// join is skipped when stopServer runs on the server thread itself, so the thread never
		// waits on its own end.
		if(Thread.currentThread() != this) {
			try {
				this.interrupt();
				this.join(1000);
			}catch (InterruptedException ex) {
				LOG.debug(ex.getMessage(), ex);
			}
		}
		LOG.info("UDPServer stopped");
	}

	private void connect(UDPPacket packet) {
		ITransport transport = this.manager.getTransportByName(packet.getHostAddress() + ":"+packet.getPort());
		if(transport == null) {
			LOG.info(String.format("Adding new transport to %s:%s",packet.getHostAddress(), packet.getPort()));
			this.manager.addWIFILogger(packet.getHostAddress(), packet.getPort());
		}
	}
}

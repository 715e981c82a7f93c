package com.jalrivio.ruskin.data.winch;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.winch.WinchDisconnectedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchStateChangedEvent;
import com.jalrivio.ruskin.winch.WinchState;
import com.jalrivio.ruskin.winch.response.WinchResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Applies the responses received from a winch to its state on a thread of its own, so that the
 * receiving socket is never held up, and tells listeners of each change.
 */
public class ResponseHandler implements Runnable {

	private static final Logger LOG = Logger.getLogger(ResponseHandler.class);

	private final WinchState state;
	private final Winch winch;
	private final BlockingQueue<WinchResponse> responses = new LinkedBlockingQueue<>();
	/**
	 * Volatile so run sees the false written by shutdown without taking the lock.
	 */
	private volatile boolean running;
	private Thread thread;

	public ResponseHandler(WinchState state, Winch winch) {
		this.state = state;
		this.winch = winch;
	}

	/**
	 * Starts the thread that handles queued responses.
	 */
	public synchronized void start() {
		// A second start does nothing; once shutdown has cleared the thread, start begins a fresh
		// one.
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(this, "Winch Response Handler");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Queues a response received from the winch.
	 */
	public void handle(WinchResponse response) {
		if (response != null) {
			// The queue is unbounded, so offer always succeeds; the queue rejects null, hence the
			// check.
			responses.offer(response);
		}
	}

	/**
	 * Called when the winch stopped answering: marks it disconnected and tells listeners.
	 */
	public void handleDisconnection() {
		if (state.isConnected()) {
			state.setConnected(false);
			new EventManager().post(new WinchDisconnectedEvent(this, winch));
		}
	}

	/**
	 * Stops handling responses; those still queued are dropped.
	 */
	public synchronized void shutdown() {
		running = false;
		if (thread != null) {
			// Interrupting wakes the thread from take, so it returns instead of waiting for
			// another response.
			thread.interrupt();
			thread = null;
		}
		responses.clear();
	}

	@Override
	public void run() {
		while (running) {
			try {
				WinchResponse response = responses.take();
				if (response.isError()) {
					LOG.error(String.format("Winch reported an error: %s", response.getError()));
				}
				// The state is updated and listeners are told even when the response reports an
				// error.
				response.updateState(state);
				new EventManager().post(new WinchStateChangedEvent(this, winch));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (RuntimeException e) {
				// A malformed response must not end the handling of the next ones.
				LOG.error(String.format("Failed to handle winch response: %s", e.getMessage()), e);
			}
		}
	}
}

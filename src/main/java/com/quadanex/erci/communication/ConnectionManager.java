package com.quadanex.erci.communication;

import java.util.ArrayList;

/**
 * Queues HttpConnections and runs them on worker threads, a few at a time.
 */
public class ConnectionManager {

	/**
	 * Connections running at once; the rest wait in the queue.
	 */
	private static final int MAX_CONNECTIONS = 5;

	/**
	 * Made on first use; the class lock of getInstance keeps two threads from making two
	 * instances.
	 */
	private static ConnectionManager instance;

	private final ArrayList<HttpConnection> queue = new ArrayList<HttpConnection>();
	private final ArrayList<HttpConnection> active = new ArrayList<HttpConnection>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void push(HttpConnection connection) {
		queue.add(connection);
		startNext();
	}

	/**
	 * Called by a connection when it is done, successful or not; frees its place for the next one.
	 */
	public synchronized void didComplete(HttpConnection connection) {
		active.remove(connection);
		startNext();
	}

	/**
	 * Starts at most one connection per call. That is enough, since push adds one connection and
	 * didComplete frees one place, so active never exceeds MAX_CONNECTIONS.
	 */
	private void startNext() {
		if (!queue.isEmpty() && active.size() < MAX_CONNECTIONS) {
			// Taken from the front, so connections start in the order they were pushed.
			HttpConnection next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}

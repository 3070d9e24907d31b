package com.zoho.waf.util;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bounded queue of items processed one at a time by its own daemon worker thread (started on the first add).
 * A full queue drops new items.
 */
public abstract class WAFQueue<T> {

	private static final Logger LOGGER = Logger.getLogger(WAFQueue.class.getName());

	private final BlockingQueue<T> queue;
	private Thread worker;

	protected WAFQueue(int queueSize) {
		this.queue = new ArrayBlockingQueue<>(queueSize);
	}

	protected abstract void process(T item) throws Exception;

	/**
	 * @return false when the queue is full and the item is dropped
	 */
	public boolean add(T item) {
		startWorker();
		return queue.offer(item);
	}

	/**
	 * Moves the items waiting in the queue to the collection (to process them together).
	 */
	protected void collectRemainings(Collection<T> items) {
		queue.drainTo(items);
	}

	private synchronized void startWorker() {
		if (worker == null) {
			worker = new Thread(this::run, getClass().getSimpleName());
			worker.setDaemon(true);
			worker.start();
		}
	}

	private void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				process(queue.take());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Queue item processing failed. Queue: {0}, Exception: {1}", new Object[] { getClass().getSimpleName(), e.getMessage() });
			}
		}
	}
}

/*
 * Bounded blocking FIFO shared between producer and consumer threads: increase adds an item,
 * waiting while the queue holds maxCount items, and decrease removes the oldest, waiting while it
 * is empty. All access goes through the object's own monitor, and each successful add or remove
 * calls notifyAll so threads blocked on the opposite condition check again.
 */
package com.landicorp.usb.parser;

import java.util.LinkedList;
import java.util.Queue;

public class SyncQueue<T> {
	private final int limit = Integer.MAX_VALUE;

	private Queue<T> queue = new LinkedList<T>();
	private int maxCount = Integer.MAX_VALUE;

	public SyncQueue() {
		maxCount = limit;
	}

	public SyncQueue(int maxCount) {
		this.maxCount = maxCount;
	}

	public void clear() {
		synchronized (this) {
			queue.clear();
			notifyAll();
		}
	}

	public T decrease() {
		return decrease(Long.MAX_VALUE);
	}

	/**
	 * Timeout is in milliseconds, and 0 means wait until notified. An interrupt returns null
	 * unless an item has arrived, and a wait that lasts at least timeout also returns null.
	 */
	public T decrease(long timeout) {
		synchronized (this) {
			long time1, time2;
			while (queue.size() <= 0) {
				time1 = System.currentTimeMillis();
				try {
					wait(timeout);
				} catch (InterruptedException e) {
					if (queue.size() > 0)
						break;
					else
						return null;
				}
				if (timeout == 0)
					continue;
				time2 = System.currentTimeMillis();
				if (time2 - time1 >= timeout)
					return null;
			}
			T ret = queue.poll();
			// Wakes all waiters, such as a producer blocked on a full queue.
			notifyAll();
			return ret;
		}
	}

	public int getCurrentCount() {
		int count = 0;
		synchronized (this) {
			count = queue.size();
		}
		return count;
	}

	public int getMaxCount() {
		synchronized (this) {
			return maxCount;
		}
	}

	public boolean increase(T obj) {
		return increase(obj, Long.MAX_VALUE);
	}

	/**
	 * Mirrors decrease: returns false on timeout, or on an interrupt while the queue is still
	 * full.
	 */
	public boolean increase(T obj, long timeout) {
		synchronized (this) {
			long time1, time2;
			while (queue.size() >= maxCount) {
				time1 = System.currentTimeMillis();
				try {
					wait(timeout);
				} catch (InterruptedException e) {
					if (queue.size() >= maxCount)
						return false;
					else
						break;
				}
				if (timeout == 0) {
					continue;
				}
				time2 = System.currentTimeMillis();
				if (time2 - time1 >= timeout) {
					return false;
				}
			}
			if (queue.offer(obj)) {
				notifyAll();
				return true;
			}
			return false;
		}
	}
}

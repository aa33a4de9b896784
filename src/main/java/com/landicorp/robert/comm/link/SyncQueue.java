package com.landicorp.robert.comm.link;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Blocking FIFO guarded by its own monitor. With the default constructor it is unbounded, so
 * increase never waits. Readers and writers wait on the same monitor, so each change wakes all
 * waiters and each rechecks its own condition.
 */
public class SyncQueue<T> {

    private final int capacity = Integer.MAX_VALUE; 
    private int maxCount = Integer.MAX_VALUE; 
    private Queue<T> items = new LinkedList<T>();

    public SyncQueue() {
    }

    public SyncQueue(int dataSize) {
        // dataSize is the bound. Zero or less makes increase always wait until timeout or
        // interrupt.
        this.maxCount = dataSize;
    }

    /**
     * 清除缓存中的数据
     */
    public void clear() {
        synchronized (this) {
            this.items.clear();
            // Wakes writers blocked on a full queue.
            notifyAll();
        }
    }

    /**
     * 读取数据
     *
     * @return <T>
     */
    public T decrease() {
        // Long.MAX_VALUE makes the wait effectively unbounded.
        return decrease(Long.MAX_VALUE);
    }

    /**
     * 读取数据
     *
     * @param waitTimeout 等待超时(毫秒)
     * @return <T>
     */
    public T decrease(long waitTimeout) {
        synchronized (this) {
            // A timeout of 0 waits indefinitely. The timer restarts after each wakeup, so wakeups
            // that find the queue still empty restart the full timeout. Returns null on timeout.
            while (this.items.size() <= 0) {
                try {
                    long beforWaitTime = System.currentTimeMillis();
                    wait(waitTimeout);
                    if (waitTimeout == 0) {
                        continue;
                    }
                    long nowTime = System.currentTimeMillis();
                    if (nowTime - beforWaitTime >= waitTimeout) {
                        return null;
                    }
                } catch (InterruptedException e) {
                    // The interrupt clears the thread's flag. If an item arrived it is still
                    // taken; otherwise null is returned.
                    if (this.items.size() <= 0) {
                        return null;
                    } else {
                        break;
                    }

                }
            }
            T item = this.items.poll();
            notifyAll();
            return item;
        }
    }

    /**
     * 获取缓存队列中数据数量
     *
     * @return int
     */
    public int getCurrentCount() {
        synchronized (this) {
            return this.items.size();
        }
    }

    /**
     * 获取队列缓存的最大数量
     *
     * @return int
     */
    public int getMaxCount() {
        synchronized (this) {
            return maxCount;
        }
    }

    /**
     * 添加数据
     *
     * @param item <T>
     * @return boolean
     */
    public boolean increase(T item) {
        return increase(item, Long.MAX_VALUE);
    }

    /**
     * 添加数据
     *
     * @param item        <T>
     * @param waitTimeout long
     * @return boolean
     */
    public boolean increase(T item, long waitTimeout) {
        synchronized (this) {
            // Returns false on timeout, or on interrupt while the queue is still full.
            while (this.items.size() >= this.maxCount) {
                try {
                    long beforWaitTime = System.currentTimeMillis();
                    wait(waitTimeout);

                    if (waitTimeout == 0) {
                        continue;
                    }

                    long nowTime = System.currentTimeMillis();
                    if (nowTime - beforWaitTime >= waitTimeout) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    if (this.items.size() >= this.maxCount) {
                        return false;
                    } else {
                        break;
                    }

                }
            }
            if (this.items.offer(item)) {
                notifyAll();
                return true;
            } else {
                return false;
            }

        }
    }

}

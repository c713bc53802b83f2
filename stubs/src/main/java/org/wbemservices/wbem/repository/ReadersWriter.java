/*
 * Stand-in for the WBEM server (host program): a readers/writer lock.
 */
package org.wbemservices.wbem.repository;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Many readers or one writer; a thread may take the read lock again while it holds the write lock. */
public class ReadersWriter
{
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    public void readLock()
    {
        mLock.readLock().lock();
    }

    public void readUnlock()
    {
        mLock.readLock().unlock();
    }

    public void writeLock()
    {
        mLock.writeLock().lock();
    }

    public void writeUnlock()
    {
        mLock.writeLock().unlock();
    }
}

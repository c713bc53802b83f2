/*
 * Stand-in for the WBEM server (host program): a result iterator that producers fill while
 * consumers read it.
 */
package com.ws.wbem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;

import javax.wbem.CloseableIterator;

/**
 * An iterator that items are added to with {@link #add(Object)} until {@link #done()} is called.
 * {@link #hasNext()} waits until an item is available or the producer has called done().
 */
public class CloseableAddableIterator<E> implements CloseableIterator<E>
{
    private final Deque<E> mItems = new ArrayDeque<>();
    private boolean mDone;

    /** Adds an item at the end; ignored once the iterator is done or closed. */
    public synchronized void add(E item)
    {
        if (!mDone) {
            mItems.add(item);
            notifyAll();
        }
    }

    /** Marks the result complete: once the added items are read, hasNext() returns false. */
    public synchronized void done()
    {
        mDone = true;
        notifyAll();
    }

    @Override
    public synchronized boolean hasNext()
    {
        while (mItems.isEmpty() && !mDone) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !mItems.isEmpty();
    }

    @Override
    public synchronized E next()
    {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mItems.poll();
    }

    /** Drops the remaining items and ends the iteration. */
    @Override
    public synchronized void close()
    {
        mItems.clear();
        done();
    }
}

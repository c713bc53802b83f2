package com.elbelio.smi.common;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The iterator a provider's enumerate fills and the server reads. A producer adds items and ends
 * with done(), or with setException() and close() on a failure; the reader's hasNext() waits
 * until an item is there or the producer has finished. When the reader closes it, the producer
 * sees isClosed() and stops. A failure set by the producer ends the iteration after the items
 * added before it; getWBEMException() tells it.
 *
 * @param <E> CIMInstance or CIMObjectPath
 */
public class CustomCloseableIterator<E> implements CloseableIterator<E> {

    private final LinkedList<Object> items = new LinkedList<Object>();

    private boolean finished;

    private boolean closed;

    private WBEMException exception;

    /**
     * Adds one item for the reader; ignored once the iterator is closed.
     *
     * @param item a CIMInstance or CIMObjectPath, whichever the reader expects
     */
    public synchronized void add(Object item) {
        if (!closed) {
            items.add(item);
            notifyAll();
        }
    }

    /** The producer has added everything. */
    public synchronized void done() {
        finished = true;
        notifyAll();
    }

    /** Records the failure that ends the production; the reader gets it after the items before it. */
    public synchronized void setException(WBEMException e) {
        exception = e;
        finished = true;
        notifyAll();
    }

    public synchronized WBEMException getWBEMException() {
        return exception;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Ends the iteration: remaining items are dropped, the producer stops at its next isClosed(). */
    @Override
    public synchronized void close() {
        closed = true;
        items.clear();
        finished = true;
        notifyAll();
    }

    /** Waits for the next item or the end of the production. */
    @Override
    public synchronized boolean hasNext() {
        while (items.isEmpty() && !finished) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !items.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return (E) items.removeFirst();
    }
}

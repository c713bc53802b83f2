/*
 * Stand-in for the JSR 48 WBEM API: an iterator over results that holds resources until closed.
 */
package javax.wbem;

import java.util.Iterator;

/** An iterator over the results of an operation; {@link #close()} releases what it holds. */
public interface CloseableIterator<E> extends Iterator<E>
{
    void close();
}

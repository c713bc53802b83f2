/*
 * Stand-in for the JSR 48 WBEM API: one block of a pulled enumeration.
 */
package javax.wbem.client;

import javax.wbem.CloseableIterator;

/** The instances of one block, the context to pull the next block with, and whether this was the last. */
public class EnumerateResponse<T>
{
    private final String mContext;
    private final CloseableIterator<T> mResponses;
    private final boolean mEnd;

    public EnumerateResponse(String context, CloseableIterator<T> responses, boolean end)
    {
        mContext = context;
        mResponses = responses;
        mEnd = end;
    }

    public String getContext()
    {
        return mContext;
    }

    public CloseableIterator<T> getResponses()
    {
        return mResponses;
    }

    public boolean isEnd()
    {
        return mEnd;
    }
}

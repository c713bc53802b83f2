/*
 * Stand-in for the WBEM server (host program): thread factory for the server's worker pools.
 */
package com.ws.wbem.jserver;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes daemon threads, so that pool threads never keep the server process alive. */
public class DaemonThreadFactory implements ThreadFactory
{
    private static final AtomicInteger sCount = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r)
    {
        Thread t = new Thread(r, "JServerWorker-" + sCount.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}

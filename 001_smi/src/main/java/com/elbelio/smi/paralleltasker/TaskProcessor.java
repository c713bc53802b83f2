package com.elbelio.smi.paralleltasker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a known number of {@link Task}s in parallel on a shared pool of daemon threads. Every
 * task calls {@link #taskDone()} once when it ends; the task that brings the count below 1 is the
 * last one. Any task may ask the others to stop early with {@link #setStop(boolean)}.
 */
public class TaskProcessor
{
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private static final ExecutorService POOL = Executors.newFixedThreadPool(
			Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
				Thread t = new Thread(r, "TaskProcessor worker");
				t.setDaemon(true);
				return t;
			});

	private final String name;

	private final AtomicInteger remaining;

	private volatile boolean stop = false;

	/**
	 * @param name name used in the log
	 * @param numTasks the number of tasks that will be added
	 */
	public TaskProcessor(String name, int numTasks)
	{
		this.name = name;
		this.remaining = new AtomicInteger(numTasks);
	}

	/**
	 * Queues a task; it runs as soon as a worker thread is free.
	 */
	public void addTask(final Task task)
	{
		POOL.execute(() -> {
			try
			{
				task.doTask();
			}
			catch (RuntimeException e)
			{
				mLogger.log(Level.SEVERE, "Task of " + name + " failed", e);
			}
		});
	}

	public void setStop(boolean stop)
	{
		this.stop = stop;
	}

	public boolean shouldStop()
	{
		return stop;
	}

	/**
	 * Counts one task as finished.
	 *
	 * @return the number of tasks still to finish
	 */
	public int taskDone()
	{
		int left = remaining.decrementAndGet();
		mLogger.log(Level.FINEST, "{0}: {1} tasks left", new Object[] { name, left });
		return left;
	}
}

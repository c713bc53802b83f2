package com.elbelio.smi.paralleltasker;

/**
 * One unit of work run by a {@link TaskProcessor}.
 */
public interface Task
{
	/** Does the work; called once, on a worker thread. */
	void doTask();
}

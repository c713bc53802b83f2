package com.elbelio.smi.cache;

import java.util.logging.Logger;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Base of the checkers that keep one array's cache in step with a branch of the array's
 * configuration version tree. A subclass registers itself with
 * {@link CacheUpdater#registerVersionChecker} for its branch; {@link CacheUpdater} then calls
 * {@link #checkVersionDetails} with the branch's children each time the branch has changed.
 */
public abstract class AbstractVersionChecker
{
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	private final String serialNumber;

	protected AbstractVersionChecker(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the serial number of the array this checker watches
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}

	/**
	 * Called when the watched branch changed between two polls.
	 *
	 * @param currentChildren the children of the branch as polled now
	 * @param prevChildren the children of the branch at the previous poll
	 */
	public abstract void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren);

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + serialNumber + "]";
	}
}

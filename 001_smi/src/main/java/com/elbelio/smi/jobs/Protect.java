package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;

import java.rmi.RemoteException;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * The job of StorageProtectionService.Protect: sets the guard bits and the retention term of one
 * LDEV on the array. The array keeps the retention term in minutes; the job is given it in days.
 */
public class Protect extends AbstractJobImpl
{
	private static final int RETENTION_UNLIMITED = -1;

	private static final int MINUTES_PER_DAY = 24 * 60;

	private final byte mGuard;

	private final int mRetentionDays;

	private final CIMObjectPath mElement;

	/**
	 * @param principal the user that asked for the protection
	 * @param host the host the request was sent to
	 * @param serviceOp the path of the StorageProtectionService; it names the array
	 * @param dn the LDEV to protect
	 * @param guard the guard bits to set
	 * @param retentionTime the retention term in days, -1 for unlimited
	 * @param element the path of the volume, the job's affected element
	 */
	public Protect(Object principal, String host, CIMObjectPath serviceOp, DeviceNumber dn, byte guard, int retentionTime,
			CIMObjectPath element)
	{
		super("Protect", principal, host, serviceOp, dn);
		mGuard = guard;
		mRetentionDays = retentionTime;
		mElement = element;
	}

	@Override
	protected void execute() throws WBEMException
	{
		DeviceNumber dn = (DeviceNumber) getActionItem();
		RMIObjectCache rmiObj = ProviderLibs.getManagedDeviceFromObjectPath(getOwningElement(), "SystemName").getRMIObject();
		int term = RETENTION_UNLIMITED == mRetentionDays ? RETENTION_UNLIMITED : mRetentionDays * MINUTES_PER_DAY;
		try
		{
			rmiObj.setGuardRetention(ProviderLibs.getRJiLDEVIndex(rmiObj, dn), mGuard, term);
		}
		catch (SANRmiException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "The array refused to protect LDEV " + dn.getDNAsString() + ": "
					+ e.getErrMsgEn(), null, e);
		}
		catch (RemoteException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to reach the array to protect LDEV " + dn.getDNAsString(),
					null, e);
		}
		setAffectedElements(new CIMObjectPath[] { mElement });
	}

	@Override
	public String toString()
	{
		return super.toString() + String.format(", guard 0x%02X, retention %d days", mGuard, mRetentionDays);
	}
}

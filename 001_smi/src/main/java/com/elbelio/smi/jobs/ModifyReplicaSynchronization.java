package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The job of ModifyReplicaSynchronization for one snapshot pair: ends the pair of a primary
 * volume (PVol) and its snapshot volume (SVol). Its action item is {@code DeviceNumber[]{pvol,
 * svol}}. The jobs for one array that are submitted together run as one
 * {@link CoalescedModifyReplicaSynchronization}; on success the SVol is the job's affected
 * element.
 */
public class ModifyReplicaSynchronization extends AbstractJobImpl
{
	/**
	 * @param principal the user that asked for the job
	 * @param host the host the request was sent to
	 * @param serviceOp the path of the service that runs the job; the SVol's path is built from it
	 * @param pVol the pair's primary volume
	 * @param sVol the pair's snapshot volume
	 */
	public ModifyReplicaSynchronization(Object principal, String host, CIMObjectPath serviceOp, DeviceNumber pVol,
			DeviceNumber sVol)
	{
		super("ModifyReplicaSynchronization", principal, host, serviceOp, new DeviceNumber[] { pVol, sVol });
	}

	/** Joins the coalesced job of the array and waits for this pair's outcome. */
	@Override
	protected void execute() throws WBEMException
	{
		DeviceNumber sVol = ((DeviceNumber[]) getActionItem())[1];
		Coalescable.coalesce(this, sVol.getSerialNumber(), CoalescedModifyReplicaSynchronization::new);
	}

	@Override
	public String toString()
	{
		DeviceNumber[] dns = (DeviceNumber[]) getActionItem();
		return "ModifyReplicaSynchronization of the pair PVol " + dns[0].getDNAsString() + ", SVol " + dns[1].getDNAsString();
	}
}

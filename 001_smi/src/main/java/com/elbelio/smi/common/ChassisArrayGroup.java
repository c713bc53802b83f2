package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiPdevInfo;
import lanvivan.serverux.data.SANRmiException;

/**
 * An array group (parity group) of an array, "chassis-group" as in "1-2": the drives that the
 * LDEVs of the group are carved from.
 */
public class ChassisArrayGroup {

    private final String serialNumber;

    private final String parityGroup;

    private ChassisArrayGroup(String serialNumber, String parityGroup) {
        this.serialNumber = serialNumber;
        this.parityGroup = parityGroup;
    }

    /**
     * Finds an array group among the array's physical drives.
     *
     * @param unused ignored
     * @param isObjectPath ignored; the lookup is the same for paths and instances
     * @return the group, or null if no drive of the array belongs to it
     * @throws WBEMException CIM_ERR_FAILED if the array can not be read
     */
    public static ChassisArrayGroup find(RMIObjectCache rmiObj, Object unused, int chassis, int arrayGroup, boolean isObjectPath)
            throws WBEMException {
        String pg = chassis + "-" + arrayGroup;
        try {
            for (Robj_interface_RJiPdevInfo pdev : rmiObj.getPdevInfo()) {
                if (pg.equals(pdev.getVParityGroup())) {
                    return new ChassisArrayGroup(rmiObj.getSerialNumber(), pg);
                }
            }
        } catch (RemoteException | SANRmiException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not read the drives of " + rmiObj + ": " + e, null, e);
        }
        return null;
    }

    /** True if the LDEV is carved from this group. */
    public boolean contains(DeviceNumber dn) {
        return serialNumber.equals(dn.getSerialNumber()) && parityGroup.equals(dn.getParityGroup());
    }
}

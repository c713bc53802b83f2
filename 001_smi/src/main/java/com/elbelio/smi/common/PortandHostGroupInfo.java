package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_PortHostGroupInfo;
import lanvivan.serverux.data.SANRmiException;

/**
 * A host group of a port of an array, with the host mode that tells how hosts see the port's
 * volumes (5 = VMS, 7 = Tru64). Read from the array on each request.
 */
public class PortandHostGroupInfo {

    private final UnsignedInteger16 hostMode;

    private PortandHostGroupInfo(Robj_interface_PortHostGroupInfo info) {
        hostMode = new UnsignedInteger16(info.getSHostMode());
    }

    /**
     * Hands the host groups of a port, in the array's order, to the callback and ends it; a
     * failure goes to the callback's exceptionOccurred. The port is chosen by its number alone;
     * the other filters are ignored.
     *
     * @param port the port number, as decimal text
     */
    public static void getPortandHostGroupInfo(RMIObjectCache rmiObj, IteratorCallback<PortandHostGroupInfo> callback, Object portName,
            Object hostGroupName, String port, Object hostGroupNo, Object hostMode, boolean iscsiOnly, Object resourceGroup,
            boolean readArray) {
        try {
            for (Robj_interface_PortHostGroupInfo info : rmiObj.getHostGroups(Short.parseShort(port))) {
                callback.returnItem(new PortandHostGroupInfo(info));
            }
        } catch (RemoteException | SANRmiException | NumberFormatException e) {
            callback.exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not read the host groups of port " + port
                    + " of " + rmiObj + ": " + e, null, e));
        } finally {
            callback.done();
        }
    }

    /** The host mode; 5 = VMS, 7 = Tru64. */
    public UnsignedInteger16 getHostMode() {
        return hostMode;
    }
}

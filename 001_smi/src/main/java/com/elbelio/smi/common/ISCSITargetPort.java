package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ISCSIPortInfo;

/**
 * An iSCSI target port of an array, with the resource groups of the port and of its host groups
 * (taken from the cached {@link ResourceGroupInfo}s). Identified by its port name.
 */
public class ISCSITargetPort extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    private static final Class<ISCSITargetPort[]> clz = ISCSITargetPort[].class;

    private final String mPortName;

    private final String mIscsiName;

    private final int mTcpPort;

    private final int mResourceGroupID;

    private final TreeMap<String, Integer> mHostGroupResourceGroups = new TreeMap<String, Integer>();

    private ISCSITargetPort(String serialNumber, Robj_interface_ISCSIPortInfo port, ResourceGroupInfo[] groups)
    {
        super(serialNumber);
        mPortName = port.getVPortName();
        mIscsiName = port.getVIscsiName();
        mTcpPort = port.getITcpPort();
        int rsg = -1;
        String prefix = mPortName + ".";
        for (ResourceGroupInfo group : groups)
        {
            if (group.getElements(ResourceGroupInfo.SearchType.PORT).contains(mPortName))
            {
                rsg = group.getRsgId();
            }
            for (String hostGroup : group.getElements(ResourceGroupInfo.SearchType.PHGI))
            {
                if (hostGroup.startsWith(prefix))
                {
                    mHostGroupResourceGroups.put(hostGroup, group.getRsgId());
                }
            }
        }
        mResourceGroupID = rsg;
    }

    /**
     * Caches the iSCSI target ports of a device, unless already cached.
     *
     * @throws WBEMException if the array cannot be read
     */
    public static void cache(RMIObjectMapping device) throws WBEMException
    {
        CacheSync.cache(device, clz, ISCSITargetPort::read, null);
    }

    /**
     * Reads the iSCSI target ports of an array, replaces the cached ones and reports the
     * differences. A changed port (also one whose host group moved to another resource group) is
     * reported as it was before the change. If no ports were cached yet, they are cached now and
     * nothing is reported.
     *
     * @param serialNumber the array
     * @param added receives the new ports
     * @param modified receives the changed ports, before the change
     * @param removed receives the ports that are gone
     * @throws WBEMException if the array cannot be read
     */
    public static void update(String serialNumber, List<ISCSITargetPort> added, List<ISCSITargetPort> modified,
            List<ISCSITargetPort> removed) throws WBEMException
    {
        synchronized (ISCSITargetPort.class)
        {
            CacheSync.update(serialNumber, clz, read(serialNumber), null, ISCSITargetPort::getPortName, null,
                    added, modified, removed);
        }
    }

    private static List<ISCSITargetPort> read(String serialNumber) throws WBEMException
    {
        ResourceGroupInfo[] groups = ResourceGroupInfo.getResourceGroups(serialNumber);
        return CacheSync.read(serialNumber, "the iSCSI ports", RMIObjectCache::getISCSIPortInfo,
                port -> new ISCSITargetPort(serialNumber, port, groups));
    }

    public String getPortName()
    {
        return mPortName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
        {
            return false;
        }
        ISCSITargetPort other = (ISCSITargetPort) obj;
        return mTcpPort == other.mTcpPort && mResourceGroupID == other.mResourceGroupID
                && Objects.equals(mPortName, other.mPortName) && Objects.equals(mIscsiName, other.mIscsiName)
                && mHostGroupResourceGroups.equals(other.mHostGroupResourceGroups);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), mPortName, mIscsiName, mTcpPort, mResourceGroupID,
                mHostGroupResourceGroups);
    }

    @Override
    public String toString()
    {
        return "ISCSITargetPort [port=" + mPortName + ", iscsiName=" + mIscsiName + ", tcpPort=" + mTcpPort
                + ", rsg=" + mResourceGroupID + ", hostGroups=" + mHostGroupResourceGroups + "]";
    }
}

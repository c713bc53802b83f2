/*
 * Keeps a cache of chassis data for managed devices, keyed by serial number, and answers location
 * questions from it. getChassisInfo serves a cached entry or, on a miss, looks up the device
 * mapping and calls populateDKCChassis. That method creates the entry under a lock on the shared
 * map, or refreshes an existing one, and evicts the entry if gathering fails. Each entry's DKC
 * list comes from the RMI object's MP blade locations.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiMpbladeInfo;

public class ChassisInfo extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Throws WBEMException when no device has this serial number, or when populating still leaves
     * no entry, for example because the device's serial could not be read or gathering failed.
     */
    public static ChassisInfo getChassisInfo(final String serialNum) throws WBEMException
    {
        ChassisInfo info = infos.get(serialNum);
        if (null == info)
        {
            cacheLogger.log(Level.WARNING, "{0} has no data available, attempting to gather it now", serialNum);
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
            if (null == device)
            {
                throw new WBEMException("No managed device with serial # " + serialNum);
            }
            ChassisInfo.populateDKCChassis(device);
            info = infos.get(serialNum);
            if (null == info)
            {
                throw new WBEMException("Unable to get chassis data for " + serialNum);                
            }
        }
        return info;
    }

    protected static void populateDKCChassis(final RMIObjectMapping device)
    {
        String serialNum;
        ChassisInfo info;
        try
        {
            serialNum = device.getSerialNumber();
            info = null;
        }
        catch (WBEMException we)
        {
            cacheLogger.log(Level.SEVERE, "Unable to locate managed device: ", device);
            return;
        }
        try
        {
            // The second lookup under the lock stops two threads from building an entry for the
            // same serial. The entry is put only after its data is gathered, so lookups never see
            // an unfilled one.
            info = infos.get(serialNum);
            if (null == info)
            {
                synchronized(infos)
                {
                    info = infos.get(serialNum);
                    if (null == info)
                    {
                        info = new ChassisInfo(serialNum);
                        info.getDKCChassisInfo(device);
                        infos.put(serialNum, info);
                    }
                }
            }
            else
            {
                info.getDKCChassisInfo(device);
            }
        }
        catch(Throwable t)
        {
            // A failed refresh evicts the existing entry so that the next getChassisInfo gathers
            // again; a newly built entry was never put, so removing it changes nothing.
            if (null != info)
            {
                synchronized(infos)
                {
                    infos.remove(serialNum);
                }
            }
            cacheLogger.log(Level.SEVERE, "Error populating/updating Chassis info", t);
        }
    }

    //
    // Class contents
    //
    final static Map<String, ChassisInfo> infos = new ConcurrentHashMap<String, ChassisInfo>();
    private static String DKC0 = "DKC-0";
    private String [] dkcIDs = new String [0];
    private boolean hasDKC0 = false;
    
    
    //  Constructor
    private ChassisInfo(final String serialNumber)
    {
        super(serialNumber);
    }
    
    /**
     * Returns "DB-" plus a drive-box number, or logs and returns UNKNOWN when the coordinates are
     * out of range for the type. For HM900, cDev 4-7 fold onto 0-3, so cDev 5 with rDev 2 gives
     * "DB-01". HM850 allows cDev up to 127, so "%02d" gives three digits from 100 upward.
     */
    public String getChassisLocation(RMIObjectMapping.VendorAndType vendorAndType, int cDev, int rDev)
    {
        // Convert to Decimal
        String ret = "UNKNOWN";

        if (RMIObjectMapping.VendorAndType.HITACHI_HM900 == vendorAndType)
        {
            if (rDev >= 0 && rDev <= 11 && cDev >= 0 && cDev <= 3)
            {
                ret = String.format("DB-%02d", cDev);
            }
            else if (rDev >= 0 && rDev <= 11 && cDev >= 4 && cDev <= 7)
            {
                ret = String.format("DB-%02d", cDev-4);
            }                
        }
        else if (RMIObjectMapping.VendorAndType.HITACHI_HM850 == vendorAndType)
        {
            if (rDev >= 0 && rDev <= 95 && cDev >= 0 && cDev <= 127)
            {
                ret = String.format("DB-%02d", cDev);
            }
        }
        else
        {
            if (rDev >= 0 && rDev <= 63 && cDev >= 0 && cDev <= 47)
            {
                ret = String.format("DB-%02d", cDev);
            }
        }
        if ("UNKNOWN" == ret)
        {
            cacheLogger.log(Level.SEVERE, "RDev: {0} or CDev: {1} is invalid.", new Object[]{rDev, cDev});
        }
        return ret;
    }
    
    
    
    /**
     * hasDKC0 is set once any blade reports chassis 0 and is never cleared, so later refreshes
     * keep it. dkcIDs is rebuilt on every call as either {"DKC-0"} or empty. Exceptions other than
     * WBEMException are wrapped with CIM_ERR_FAILED, so callers see one exception type.
     */
    private synchronized void getDKCChassisInfo(RMIObjectMapping device) throws WBEMException
    {
        try
        {
            RMIObjectCache rmiObj = device.getRMIObject();
            final Robj_interface_RJiMpbladeInfo[] bladeInfos = rmiObj.getMPBladeLocation();
            for(Robj_interface_RJiMpbladeInfo bladeInfo : bladeInfos)
            {
                if (!hasDKC0)
                {
                    if (bladeInfo.getSChassis() == 0)
                    {
                        hasDKC0 = true;
                        break;
                    }
                }
            }
            ArrayList<String> dkcIDList = new ArrayList<String>();
            if (hasDKC0)
            {
                dkcIDList.add(DKC0);
            }
            
            dkcIDs = dkcIDList.toArray(new String[dkcIDList.size()]);
        }
        catch(Exception e)
        {
            WBEMException we;
            if (e instanceof WBEMException)
            {
                we = (WBEMException) e;
            }
            else
            {
                we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception populating DKC: " + e, null, e);
            }
            throw we;
        }
    }
    
    public String [] getDKCIDs()
    {
        return dkcIDs;
    }
    
    public boolean hasDKC0()
    {
        return hasDKC0;
    }
    
    /**
     * Always false, since getDKCChassisInfo only ever records DKC-0.
     */
    public boolean hasDKC1()
    {
        return false;
    }
    
    /**
     * Exact, case-sensitive match against the current DKC list; a null location or an empty list
     * gives false.
     */
    public boolean isValidDKCLocation(final String location)
    {
        boolean ret = false;
        if (null != location)
        {
            for(String loc : dkcIDs)
            {
                if (location.equals(loc))
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
    
}

/*
 * Reconciles the cached virtual LDEV data for one storage serial number with the backend and tells
 * registered callbacks what changed. The constructor registers this object as the VIRTUALID
 * version checker. It also registers an LDEV listener, so adding an LDEV to the cache forces the
 * same full check. checkVersionDetails ignores its leaf arrays. It has
 * VirtualLDEV.compareCached2Backend fill the added, modified and removed lists, logs them, then
 * dispatches DELETE, ADD and MODIFY callbacks in that order. Any Throwable is logged as SEVERE
 * rather than propagated.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.VirtualLDEV;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

public class VirtualIDBranchChecker extends AbstractVersionChecker
{
    private class LDEVUpdateListener implements CacheUpdateNotifier
    {
        /**
         * Set while a triggered check runs, so an LDEV addition that arrives during that check is
         * skipped rather than queued or run in parallel.
         */
        final AtomicBoolean checking = new AtomicBoolean(false);

        @Override
        public <T extends Serializable> void cacheItemAdded(T pObj) {
            if (checking.compareAndSet(false,true)) {
                mLogger.info("LDEV added, forcing update of Virtual data");
                // Passing null arrays is fine because checkVersionDetails never reads its
                // arguments.
                checkVersionDetails(null, null);
                checking.set(false);
            }
        }

        @Override
        public <T extends Serializable> void cacheItemDeleted(T pObj) {
        }

        @Override
        public <T extends Serializable> void cacheItemModified(T pObj) {

        }

    }

    protected VirtualIDBranchChecker(String serialNumber)
    {
        super(serialNumber);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.VIRTUALID, this);
        CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, new LDEVUpdateListener(), serialNumber);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren)
    {
        try
        {
            mLogger.info("Checking VirtualID version");

            List<VirtualLDEV> added = new ArrayList<>();
            List<VirtualLDEV> modified = new ArrayList<>();
            List<VirtualLDEV> removed = new ArrayList<>();
            
            // The three lists are filled in place as out-parameters.
            VirtualLDEV.compareCached2Backend(added, modified, removed, this.getSerialNumber());
            
            // At FINE the full list contents are logged; otherwise only the three counts are.
            if(mLogger.isLoggable(Level.FINE))
            {
	            mLogger.log(Level.FINE, "Cache update for VirtualLDEV{0}\tAdded: {1}{0}\tRemoved: {2}{0}\tModified: {3}",
	            		new Object[] {System.lineSeparator(), added.toString(), removed.toString(), modified.toString()});
            }
            else
            {
            	mLogger.log(Level.INFO, "Cache update for VirtualLDEV, Added: {0}, Modified: {1}, Removed: {2}",
            			new Object[] {added.size(), modified.size(), removed.size()});
            }
            
            // Removals go out first, then additions, then modifications. Each callback receives an
            // array, which may be empty.
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.VIRTUALID,removed.toArray(new VirtualLDEV[removed.size()]));
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.VIRTUALID,added.toArray(new VirtualLDEV[added.size()]));
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.VIRTUALID, modified.toArray(new VirtualLDEV[modified.size()]));
        }
        catch(Throwable cce)
        {
        	mLogger.log(Level.SEVERE, "Unexpected exception updating VirtualID cache: " + cce, cce);
        }
    }
}

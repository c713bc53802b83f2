package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.StorageVolumeInstrumentation;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Receives the volumes a volume query finds for one device and turns those that pass the
 * request's filters into what the request asks for: association paths through the ReferenceInfo,
 * volume paths, or volume instances. They go to a pass-through iterator, so the request's own
 * iterator is finished by its owner once every device is done. The first failure is set on the
 * iterator, which fails the request; later volumes are dropped.
 *
 * @param <T> the volume type, DeviceNumber
 */
public class StorageVolumeCallbackHandler<T> implements IteratorCallback<T> {

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    private final PassthruIterator<?> iter;

    private final boolean isObjectPath;

    private final ReferenceInfo refInfo;

    private final CIMObjectPath op;

    private final String[] propertyList;

    private final String expDeviceID;

    private final UnsignedInteger16 expUsage;

    private final ChassisArrayGroup cag;

    private final VolumeTypeEnum volType;

    private final StorageVolumeInstrumentation instr;

    private volatile boolean failed;

    /**
     * @param iter where the results go
     * @param isObjectPath produce paths instead of instances
     * @param refInfo when set, produce association paths through it
     * @param op the request's path
     * @param propertyList the properties of the instances, null for all
     * @param expDeviceID only the volume with this DeviceID, or null
     * @param expInstID the array group InstanceID that cag was found from, or null
     * @param expUsage only volumes of this Usage, or null
     * @param cag only volumes of this array group, or null
     * @param volType only volumes of this kind
     * @param instr the provider that builds the paths and instances
     */
    public StorageVolumeCallbackHandler(PassthruIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
            String[] propertyList, String expDeviceID, String expInstID, UnsignedInteger16 expUsage, ChassisArrayGroup cag,
            VolumeTypeEnum volType, StorageVolumeInstrumentation instr) {
        this.iter = iter;
        this.isObjectPath = isObjectPath;
        this.refInfo = refInfo;
        this.op = op;
        this.propertyList = propertyList;
        this.expDeviceID = expDeviceID;
        this.expUsage = expUsage;
        this.cag = cag;
        this.volType = volType;
        this.instr = instr;
    }

    private boolean matches(DeviceNumber dn) {
        return (null == expDeviceID || expDeviceID.equals(dn.getDNAsString())) && (null == cag || cag.contains(dn))
                && (null == expUsage || expUsage.equals(dn.getUsageValue())) && volType.matches(dn);
    }

    @Override
    public void returnItem(T item) {
        DeviceNumber dn = (DeviceNumber) item;
        if (failed || iter.isClosed() || !matches(dn)) {
            return;
        }
        try {
            if (null != refInfo) {
                refInfo.addReference(iter, instr.generateObjectPath(op, dn));
            } else if (isObjectPath) {
                iter.add(instr.generateObjectPath(op, dn));
            } else {
                iter.add(instr.generateInstance(op, propertyList, dn));
            }
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Unable to generate HITACHI_StorageVolume for " + dn, e);
            exceptionOccurred(e);
        }
    }

    @Override
    public void done() {
        iter.done();
    }

    @Override
    public void exceptionOccurred(WBEMException e) {
        failed = true;
        iter.setException(e);
    }
}

package com.elbelio.smi.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.provider.ProviderHandle;

/**
 * Builds the instance indications (CIM_InstCreation, CIM_InstDeletion, CIM_InstModification) a
 * provider delivers for its objects. Each carries a unique IndicationIdentifier, the time it was
 * made, the source instance with its path and host, and for a modification the previous instance.
 * The indication lives in the namespace of its source instance.
 */
public class IndicationHelper {

    private static final AtomicLong sequence = new AtomicLong();

    /**
     * @param handle the handle of the provider the indications are for; the provider delivers
     *            them through it
     */
    public IndicationHelper(ProviderHandle handle) {
    }

    public CIMInstance createInstCreationInstance(CIMInstance source) {
        return create("CIM_InstCreation", source, null);
    }

    public CIMInstance createInstDeletionInstance(CIMInstance source) {
        return create("CIM_InstDeletion", source, null);
    }

    public CIMInstance createInstModificationInstance(CIMInstance source, CIMInstance previous) {
        return create("CIM_InstModification", source, previous);
    }

    /** The type of a property that holds an instance of the class of inst. */
    private static CIMDataType embedded(CIMInstance inst) {
        return new CIMDataType(inst.getClassName());
    }

    private static CIMInstance create(String className, CIMInstance source, CIMInstance previous) {
        CIMObjectPath sourcePath = source.getObjectPath();
        ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        props.add(new CIMProperty<String>("IndicationIdentifier", CIMDataType.STRING_T, className + ":" + sequence.incrementAndGet(), false));
        props.add(new CIMProperty<CIMDateTimeAbsolute>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(Calendar
                .getInstance()), false));
        props.add(new CIMProperty<CIMInstance>("SourceInstance", embedded(source), source, false));
        props.add(new CIMProperty<String>("SourceInstanceModelPath", CIMDataType.STRING_T, sourcePath.toString(), false));
        props.add(new CIMProperty<String>("SourceInstanceHost", CIMDataType.STRING_T, sourcePath.getHost(), false));
        if (null != previous) {
            props.add(new CIMProperty<CIMInstance>("PreviousInstance", embedded(previous), previous, false));
        }
        CIMObjectPath op = new CIMObjectPath(null, null, null, sourcePath.getNamespace(), className, null);
        return new CIMInstance(op, props.toArray(new CIMProperty<?>[props.size()]));
    }
}

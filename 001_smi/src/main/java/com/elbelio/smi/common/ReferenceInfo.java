package com.elbelio.smi.common;

import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * What an association request asks of a provider's enumerate: instead of the objects themselves,
 * the paths of the association instances that tie each of them to the source object.
 */
public class ReferenceInfo {

    private final String assocClassName;

    private final String sourceRole;

    private final CIMObjectPath source;

    private final String resultRole;

    /**
     * @param assocClassName the association class
     * @param sourceRole the reference property that holds the source object
     * @param source the object the association starts from
     * @param resultRole the reference property that holds each produced object
     */
    public ReferenceInfo(String assocClassName, String sourceRole, CIMObjectPath source, String resultRole) {
        this.assocClassName = assocClassName;
        this.sourceRole = sourceRole;
        this.source = source;
        this.resultRole = resultRole;
    }

    /** Adds to iter the path of the association between the source and op. */
    public void addReference(CustomCloseableIterator<?> iter, CIMObjectPath op) {
        CIMProperty<?>[] keys = {
                new CIMProperty<CIMObjectPath>(sourceRole, new CIMDataType(source.getObjectName()), source, true),
                new CIMProperty<CIMObjectPath>(resultRole, new CIMDataType(op.getObjectName()), op, true) };
        iter.add(new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), assocClassName, keys));
    }
}

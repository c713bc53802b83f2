/*
 * Stand-in for the WBEM server (host program): helpers that make stored instances independent of
 * the host they were made on.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.jserver.JServerProperties;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * The system (host) name of an instance is the host of its object path. Cleaning removes it, so
 * that a saved instance can be restored on any host; fixing sets it to this server's host.
 */
public final class CommonProviderUtils
{
    private static CIMObjectPath withHost(CIMObjectPath p, String host)
    {
        return new CIMObjectPath(null == host ? null : p.getScheme(), host, null == host ? null : p.getPort(),
                p.getNamespace(), p.getObjectName(), p.getKeys(), p.getXmlSchemaName());
    }

    /** The instance with no host in its object path. */
    public static CIMInstance cleanSystemName(CIMInstance inst)
    {
        return new CIMInstance(withHost(inst.getObjectPath(), null), inst.getProperties());
    }

    /** Like cleanSystemName; also the references the association holds lose their host. */
    public static CIMInstance cleanAssociationSystemName(CIMInstance inst)
    {
        CIMObjectPath p = inst.getObjectPath();
        return new CIMInstance(new CIMObjectPath(null, null, null, p.getNamespace(), p.getObjectName(),
                cleanReferences(p.getKeys()), p.getXmlSchemaName()), cleanReferences(inst.getProperties()));
    }

    private static CIMProperty<?>[] cleanReferences(CIMProperty<?>[] props)
    {
        for (int i = 0; i < props.length; i++) {
            CIMProperty<?> p = props[i];
            if (p.getValue() instanceof CIMObjectPath) {
                props[i] = new CIMProperty<>(p.getName(), p.getDataType(), withHost((CIMObjectPath) p.getValue(), null),
                        p.isKey());
            }
        }
        return props;
    }

    /** The instance with this server's host in its object path. */
    public static CIMInstance fixSystemName(CIMInstance inst)
    {
        return new CIMInstance(withHost(inst.getObjectPath(), JServerProperties.getServerHost()), inst.getProperties());
    }
}

/*
 * Stand-in for the WBEM server's WQL query library: the select list of a parsed query, which
 * projects an instance onto the properties the query names.
 */
package org.wbemservices.wbem.query;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMProperty;

/** The properties named after SELECT; "*" keeps every property. */
public class SelectList
{
    /** Lowercase property names, or null for "*". */
    private final List<String> mNames;

    SelectList(List<String> names)
    {
        mNames = names;
    }

    /**
     * Projects the instance onto the selected properties. A name may carry a class scope
     * ("CIM_Foo::Bar"); only the property part is matched, ignoring case.
     *
     * @return the instance itself for "*", a new instance with the same path and only the named
     *         properties otherwise, or null for a null instance
     */
    public CIMInstance apply(CIMInstance inst)
    {
        if (null == inst || null == mNames)
        {
            return inst;
        }
        List<CIMProperty<?>> kept = new ArrayList<>();
        for (CIMProperty<?> prop : inst.getProperties())
        {
            if (mNames.contains(prop.getName().toLowerCase()))
            {
                kept.add(prop);
            }
        }
        return new CIMInstance(inst.getObjectPath(), kept.toArray(new CIMProperty<?>[0]));
    }
}

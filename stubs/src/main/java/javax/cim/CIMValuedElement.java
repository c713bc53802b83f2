/*
 * Stand-in for the JSR 48 WBEM API: the common part of properties and method arguments.
 */
package javax.cim;

import java.io.Serializable;

/** A named, typed value: the part that a property and a method argument share. */
abstract class CIMValuedElement<E> implements Serializable
{
    private static final long serialVersionUID = 1L;

    final String mName;
    final CIMDataType mType;
    final E mValue;

    CIMValuedElement(String name, CIMDataType type, E value)
    {
        mName = name;
        mType = type;
        mValue = value;
    }

    public String getName()
    {
        return mName;
    }

    public CIMDataType getDataType()
    {
        return mType;
    }

    public E getValue()
    {
        return mValue;
    }
}

/*
 * Stand-in for the JSR 48 WBEM API: a named, typed parameter of an extrinsic method call.
 */
package javax.cim;

import java.io.Serializable;

/** A method argument (in or out): name, data type and value. */
public class CIMArgument<E> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mName;
    private final CIMDataType mType;
    private final E mValue;

    public CIMArgument(String name, CIMDataType type, E value)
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

    /** E.g. {@code uint16 ElementType=3}. */
    @Override
    public String toString()
    {
        return mType + " " + mName + "=" + CIMProperty.text(mValue);
    }
}

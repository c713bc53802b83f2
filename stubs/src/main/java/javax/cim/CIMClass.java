/*
 * Stand-in for the JSR 48 WBEM API: a CIM class, reduced to its name and superclass name.
 */
package javax.cim;

import java.io.Serializable;

/** A CIM class as the class enumeration returns it: its name and its superclass's name (null at the top). */
public class CIMClass implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mName;
    private final String mSuperClassName;

    public CIMClass(String name, String superClassName)
    {
        mName = name;
        mSuperClassName = superClassName;
    }

    public String getName()
    {
        return mName;
    }

    public String getSuperClassName()
    {
        return mSuperClassName;
    }

    @Override
    public String toString()
    {
        return mSuperClassName == null ? mName : mName + " : " + mSuperClassName;
    }
}

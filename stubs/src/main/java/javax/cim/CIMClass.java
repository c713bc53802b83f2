/*
 * Stand-in for the JSR 48 WBEM API: a CIM class, reduced to its name.
 */
package javax.cim;

/** A CIM class as the class enumeration returns it: its name. */
public class CIMClass
{
    private final String mName;

    public CIMClass(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }
}

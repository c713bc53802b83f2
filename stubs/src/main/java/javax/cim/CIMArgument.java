/*
 * Stand-in for the JSR 48 WBEM API: a named, typed parameter of an extrinsic method call.
 */
package javax.cim;

/** A method argument (in or out): name, data type and value. */
public class CIMArgument<E> extends CIMValuedElement<E>
{
    private static final long serialVersionUID = 1L;

    public CIMArgument(String name, CIMDataType type, E value)
    {
        super(name, type, value);
    }
}

/*
 * Stand-in for the JSR 48 WBEM API: the CIM data type of a property, argument or key.
 */
package javax.cim;

import java.io.Serializable;
import java.util.Objects;

/**
 * A CIM data type: one of the intrinsic types, a reference to a class, or an array of either.
 * {@link #toString()} prints the type name the way the server console types it
 * ({@code uint16}, {@code string[]}, {@code ref}).
 */
public class CIMDataType implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final CIMDataType UINT8_T = new CIMDataType("uint8", null);
    public static final CIMDataType SINT8_T = new CIMDataType("sint8", null);
    public static final CIMDataType UINT16_T = new CIMDataType("uint16", null);
    public static final CIMDataType SINT16_T = new CIMDataType("sint16", null);
    public static final CIMDataType UINT32_T = new CIMDataType("uint32", null);
    public static final CIMDataType SINT32_T = new CIMDataType("sint32", null);
    public static final CIMDataType UINT64_T = new CIMDataType("uint64", null);
    public static final CIMDataType SINT64_T = new CIMDataType("sint64", null);
    public static final CIMDataType STRING_T = new CIMDataType("string", null);
    public static final CIMDataType BOOLEAN_T = new CIMDataType("boolean", null);
    public static final CIMDataType DATETIME_T = new CIMDataType("datetime", null);

    public static final CIMDataType UINT8_ARRAY_T = new CIMDataType("uint8[]", null);
    public static final CIMDataType SINT8_ARRAY_T = new CIMDataType("sint8[]", null);
    public static final CIMDataType UINT16_ARRAY_T = new CIMDataType("uint16[]", null);
    public static final CIMDataType SINT16_ARRAY_T = new CIMDataType("sint16[]", null);
    public static final CIMDataType UINT32_ARRAY_T = new CIMDataType("uint32[]", null);
    public static final CIMDataType SINT32_ARRAY_T = new CIMDataType("sint32[]", null);
    public static final CIMDataType UINT64_ARRAY_T = new CIMDataType("uint64[]", null);
    public static final CIMDataType SINT64_ARRAY_T = new CIMDataType("sint64[]", null);
    public static final CIMDataType STRING_ARRAY_T = new CIMDataType("string[]", null);
    public static final CIMDataType BOOLEAN_ARRAY_T = new CIMDataType("boolean[]", null);
    public static final CIMDataType DATETIME_ARRAY_T = new CIMDataType("datetime[]", null);

    /** The type name as printed, e.g. {@code uint16}, {@code string[]}, {@code ref}. */
    private final String mName;
    private final String mRefClassName;

    private CIMDataType(String name, String refClassName)
    {
        mName = name;
        mRefClassName = refClassName;
    }

    /** A reference to an instance of the named class (null: any class). */
    public CIMDataType(String refClassName)
    {
        this(refClassName, false);
    }

    /** A reference, or an array of references when {@code array} is true. */
    public CIMDataType(String refClassName, boolean array)
    {
        this(array ? "ref[]" : "ref", refClassName);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CIMDataType)) {
            return false;
        }
        CIMDataType t = (CIMDataType) o;
        return mName.equals(t.mName)
                && (mRefClassName == null ? t.mRefClassName == null : mRefClassName.equalsIgnoreCase(t.mRefClassName));
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mName, mRefClassName == null ? null : mRefClassName.toLowerCase());
    }

    @Override
    public String toString()
    {
        return mName;
    }
}

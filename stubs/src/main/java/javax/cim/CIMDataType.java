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

    public static final int UINT8 = 1;
    public static final int SINT8 = 2;
    public static final int UINT16 = 3;
    public static final int SINT16 = 4;
    public static final int UINT32 = 5;
    public static final int SINT32 = 6;
    public static final int UINT64 = 7;
    public static final int SINT64 = 8;
    public static final int STRING = 9;
    public static final int BOOLEAN = 10;
    public static final int DATETIME = 13;
    public static final int REFERENCE = 15;

    private static final String[] NAMES = {null, "uint8", "sint8", "uint16", "sint16", "uint32", "sint32",
            "uint64", "sint64", "string", "boolean", null, null, "datetime", null, "ref"};

    public static final CIMDataType UINT8_T = new CIMDataType(UINT8, false, null);
    public static final CIMDataType SINT8_T = new CIMDataType(SINT8, false, null);
    public static final CIMDataType UINT16_T = new CIMDataType(UINT16, false, null);
    public static final CIMDataType SINT16_T = new CIMDataType(SINT16, false, null);
    public static final CIMDataType UINT32_T = new CIMDataType(UINT32, false, null);
    public static final CIMDataType SINT32_T = new CIMDataType(SINT32, false, null);
    public static final CIMDataType UINT64_T = new CIMDataType(UINT64, false, null);
    public static final CIMDataType SINT64_T = new CIMDataType(SINT64, false, null);
    public static final CIMDataType STRING_T = new CIMDataType(STRING, false, null);
    public static final CIMDataType BOOLEAN_T = new CIMDataType(BOOLEAN, false, null);
    public static final CIMDataType DATETIME_T = new CIMDataType(DATETIME, false, null);

    public static final CIMDataType UINT8_ARRAY_T = new CIMDataType(UINT8, true, null);
    public static final CIMDataType SINT8_ARRAY_T = new CIMDataType(SINT8, true, null);
    public static final CIMDataType UINT16_ARRAY_T = new CIMDataType(UINT16, true, null);
    public static final CIMDataType SINT16_ARRAY_T = new CIMDataType(SINT16, true, null);
    public static final CIMDataType UINT32_ARRAY_T = new CIMDataType(UINT32, true, null);
    public static final CIMDataType SINT32_ARRAY_T = new CIMDataType(SINT32, true, null);
    public static final CIMDataType UINT64_ARRAY_T = new CIMDataType(UINT64, true, null);
    public static final CIMDataType SINT64_ARRAY_T = new CIMDataType(SINT64, true, null);
    public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, true, null);
    public static final CIMDataType BOOLEAN_ARRAY_T = new CIMDataType(BOOLEAN, true, null);
    public static final CIMDataType DATETIME_ARRAY_T = new CIMDataType(DATETIME, true, null);

    private final int mType;
    private final boolean mArray;
    private final String mRefClassName;

    private CIMDataType(int type, boolean array, String refClassName)
    {
        mType = type;
        mArray = array;
        mRefClassName = refClassName;
    }

    /** A reference to an instance of the named class (null: any class). */
    public CIMDataType(String refClassName)
    {
        this(REFERENCE, false, refClassName);
    }

    /** A reference, or an array of references when {@code array} is true. */
    public CIMDataType(String refClassName, boolean array)
    {
        this(REFERENCE, array, refClassName);
    }

    /** One of the int constants of this class (UINT8 ... REFERENCE). */
    public int getType()
    {
        return mType;
    }

    public boolean isArray()
    {
        return mArray;
    }

    /** The class a reference type points to; null for other types. */
    public String getRefClassName()
    {
        return mRefClassName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CIMDataType)) {
            return false;
        }
        CIMDataType t = (CIMDataType) o;
        return mType == t.mType && mArray == t.mArray
                && (mRefClassName == null ? t.mRefClassName == null : mRefClassName.equalsIgnoreCase(t.mRefClassName));
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mType, mArray, mRefClassName == null ? null : mRefClassName.toLowerCase());
    }

    @Override
    public String toString()
    {
        return NAMES[mType] + (mArray ? "[]" : "");
    }
}

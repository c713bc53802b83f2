/*
 * Stand-in for the JSR 48 WBEM API: a named, typed property value of an instance or a key of a path.
 */
package javax.cim;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A property: name, data type, value (may be null, may be an array) and whether it is a key.
 * Names compare case-insensitively; array values compare by content.
 */
public class CIMProperty<E> extends CIMValuedElement<E>
{
    private static final long serialVersionUID = 1L;

    private final boolean mKey;

    public CIMProperty(String name, CIMDataType type, E value, boolean key)
    {
        super(name, type, value);
        mKey = key;
    }

    public boolean isKey()
    {
        return mKey;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CIMProperty)) {
            return false;
        }
        CIMProperty<?> p = (CIMProperty<?>) o;
        return mKey == p.mKey && (mName == null ? p.mName == null : mName.equalsIgnoreCase(p.mName))
                && Objects.equals(mType, p.mType) && Objects.deepEquals(mValue, p.mValue);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mName == null ? null : mName.toLowerCase(), mType, mKey)
                + Arrays.deepHashCode(new Object[] {mValue});
    }

    /** E.g. {@code uint16 Access=4}, {@code string[] Names={"a","b"}}, with " (key)" for keys. */
    @Override
    public String toString()
    {
        return mType + " " + mName + "=" + text(mValue) + (mKey ? " (key)" : "");
    }

    /** The index of the first property of that name (ignoring case), or -1. */
    static int indexOf(List<? extends CIMProperty<?>> props, String name)
    {
        for (int i = 0; i < props.size(); i++) {
            if (props.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A value as text: strings, datetimes and paths quoted, arrays in braces, others bare. */
    static String text(Object value)
    {
        if (value instanceof Object[]) {
            StringBuilder sb = new StringBuilder("{");
            for (Object v : (Object[]) value) {
                sb.append(sb.length() > 1 ? "," : "").append(text(v));
            }
            return sb.append('}').toString();
        }
        if (value instanceof String || value instanceof CIMObjectPath || value instanceof CIMDateTime) {
            return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }
}

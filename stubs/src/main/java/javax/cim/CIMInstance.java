/*
 * Stand-in for the JSR 48 WBEM API: an instance of a CIM class (its path and its property values).
 */
package javax.cim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable CIM instance: the object path it was built with and its properties. Property
 * names are looked up case-insensitively. Two instances are equal when their paths are equal and
 * they hold equal properties, in any order.
 */
public class CIMInstance implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final CIMObjectPath mPath;
    private final CIMProperty<?>[] mProps;

    public CIMInstance(CIMObjectPath op, CIMProperty<?>[] props)
    {
        mPath = op;
        mProps = props == null ? new CIMProperty<?>[0] : props.clone();
    }

    public CIMObjectPath getObjectPath()
    {
        return mPath;
    }

    public String getClassName()
    {
        return mPath.getObjectName();
    }

    public CIMProperty<?>[] getProperties()
    {
        return mProps.clone();
    }

    /** The property of that name, or null if the instance has none. */
    public CIMProperty<?> getProperty(String name)
    {
        int i = CIMProperty.indexOf(Arrays.asList(mProps), name);
        return i < 0 ? null : mProps[i];
    }

    /** The value of the named property, or null if the property is absent (or its value is null). */
    public Object getPropertyValue(String name)
    {
        CIMProperty<?> p = getProperty(name);
        return p == null ? null : p.getValue();
    }

    /** The properties marked as keys; if none is marked, the keys of the object path. */
    public CIMProperty<?>[] getKeys()
    {
        List<CIMProperty<?>> keys = new ArrayList<>();
        for (CIMProperty<?> p : mProps) {
            if (p.isKey()) {
                keys.add(p);
            }
        }
        return keys.isEmpty() ? mPath.getKeys() : keys.toArray(new CIMProperty<?>[0]);
    }

    /**
     * A new instance with the same path, in which each given property replaces the one of the
     * same name, or is added at the end if there is none.
     */
    public CIMInstance deriveInstance(CIMProperty<?>[] props)
    {
        List<CIMProperty<?>> result = new ArrayList<>(Arrays.asList(mProps));
        for (CIMProperty<?> p : props) {
            int i = CIMProperty.indexOf(result, p.getName());
            if (i < 0) {
                result.add(p);
            } else {
                result.set(i, p);
            }
        }
        return new CIMInstance(mPath, result.toArray(new CIMProperty<?>[0]));
    }

    /**
     * This instance reduced to the listed properties (matched case-insensitively) plus all key
     * properties; a null list returns this instance unchanged.
     */
    public CIMInstance filterProperties(String[] propertyList)
    {
        if (propertyList == null) {
            return this;
        }
        List<CIMProperty<?>> kept = new ArrayList<>();
        for (CIMProperty<?> p : mProps) {
            boolean listed = p.isKey();
            for (String name : propertyList) {
                listed |= p.getName().equalsIgnoreCase(name);
            }
            if (listed) {
                kept.add(p);
            }
        }
        return new CIMInstance(mPath, kept.toArray(new CIMProperty<?>[0]));
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CIMInstance)) {
            return false;
        }
        CIMInstance other = (CIMInstance) o;
        if (!(mPath == null ? other.mPath == null : mPath.equals(other.mPath)) || mProps.length != other.mProps.length) {
            return false;
        }
        for (CIMProperty<?> p : mProps) {
            if (!p.equals(other.getProperty(p.getName()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int h = mPath == null ? 0 : mPath.hashCode();
        for (CIMProperty<?> p : mProps) {
            h += p.hashCode();
        }
        return h;
    }

    /** The path followed by the properties, one per line. */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("instance ").append(mPath).append(" {");
        for (CIMProperty<?> p : mProps) {
            sb.append("\n  ").append(p);
        }
        return sb.append("\n}").toString();
    }
}

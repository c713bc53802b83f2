/*
 * Stand-in for the JSR 48 WBEM API: the CIM uint32 value (0..4294967295).
 */
package javax.cim;

/** An unsigned 32-bit integer, 0 to 4294967295. Out-of-range values are rejected. */
public class UnsignedInteger32 extends Number implements Comparable<UnsignedInteger32>
{
    private static final long serialVersionUID = 1L;

    public static final long MAX_VALUE = 4294967295L;

    private final long mValue;

    /** @throws IllegalArgumentException if value is outside 0..4294967295 */
    public UnsignedInteger32(long value)
    {
        if (value < 0 || value > MAX_VALUE) {
            throw new IllegalArgumentException("uint32 out of range: " + value);
        }
        mValue = value;
    }

    /** @throws NumberFormatException if the text is no number in 0..4294967295 */
    public UnsignedInteger32(String value)
    {
        long v = Long.parseLong(value.trim());
        if (v < 0 || v > MAX_VALUE) {
            throw new NumberFormatException("uint32 out of range: " + value);
        }
        mValue = v;
    }

    @Override
    public int intValue()
    {
        return (int) mValue;
    }

    @Override
    public long longValue()
    {
        return mValue;
    }

    @Override
    public float floatValue()
    {
        return mValue;
    }

    @Override
    public double doubleValue()
    {
        return mValue;
    }

    @Override
    public int compareTo(UnsignedInteger32 o)
    {
        return Long.compare(mValue, o.mValue);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UnsignedInteger32 && ((UnsignedInteger32) o).mValue == mValue;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(mValue);
    }

    @Override
    public String toString()
    {
        return Long.toString(mValue);
    }
}

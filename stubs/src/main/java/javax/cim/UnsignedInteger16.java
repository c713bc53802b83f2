/*
 * Stand-in for the JSR 48 WBEM API: the CIM uint16 value (0..65535).
 */
package javax.cim;

/** An unsigned 16-bit integer, 0 to 65535. Out-of-range values are rejected. */
public class UnsignedInteger16 extends Number implements Comparable<UnsignedInteger16>
{
    private static final long serialVersionUID = 1L;

    public static final int MAX_VALUE = 65535;

    private final int mValue;

    /** @throws IllegalArgumentException if value is outside 0..65535 */
    public UnsignedInteger16(int value)
    {
        if (value < 0 || value > MAX_VALUE) {
            throw new IllegalArgumentException("uint16 out of range: " + value);
        }
        mValue = value;
    }

    /** @throws NumberFormatException if the text is no number in 0..65535 */
    public UnsignedInteger16(String value)
    {
        int v = Integer.parseInt(value.trim());
        if (v < 0 || v > MAX_VALUE) {
            throw new NumberFormatException("uint16 out of range: " + value);
        }
        mValue = v;
    }

    @Override
    public int intValue()
    {
        return mValue;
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
    public int compareTo(UnsignedInteger16 o)
    {
        return Integer.compare(mValue, o.mValue);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UnsignedInteger16 && ((UnsignedInteger16) o).mValue == mValue;
    }

    @Override
    public int hashCode()
    {
        return mValue;
    }

    @Override
    public String toString()
    {
        return Integer.toString(mValue);
    }
}

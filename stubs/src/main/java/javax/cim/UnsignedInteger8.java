/*
 * Stand-in for the JSR 48 WBEM API: the CIM uint8 value (0..255).
 */
package javax.cim;

/** An unsigned 8-bit integer, 0 to 255. Out-of-range values are rejected. */
public class UnsignedInteger8 extends Number implements Comparable<UnsignedInteger8>
{
    private static final long serialVersionUID = 1L;

    public static final short MAX_VALUE = 255;

    private final short mValue;

    /** @throws IllegalArgumentException if value is outside 0..255 */
    public UnsignedInteger8(short value)
    {
        if (value < 0 || value > MAX_VALUE) {
            throw new IllegalArgumentException("uint8 out of range: " + value);
        }
        mValue = value;
    }

    /** @throws NumberFormatException if the text is no number in 0..255 */
    public UnsignedInteger8(String value)
    {
        int v = Integer.parseInt(value.trim());
        if (v < 0 || v > MAX_VALUE) {
            throw new NumberFormatException("uint8 out of range: " + value);
        }
        mValue = (short) v;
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
    public int compareTo(UnsignedInteger8 o)
    {
        return Integer.compare(mValue, o.mValue);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UnsignedInteger8 && ((UnsignedInteger8) o).mValue == mValue;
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

/*
 * Stand-in for the JSR 48 WBEM API: the common part of the CIM uint8, uint16 and uint32 values.
 */
package javax.cim;

/**
 * An unsigned integer of at most 32 bits, held as a long. Out-of-range values are rejected; a
 * value equals only a value of the same class.
 */
abstract class UnsignedInteger extends Number
{
    private static final long serialVersionUID = 1L;

    final long mValue;

    /** @throws IllegalArgumentException if value is outside 0..max */
    UnsignedInteger(long value, long max, String type)
    {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(type + " out of range: " + value);
        }
        mValue = value;
    }

    /** @throws NumberFormatException if the text is no number in 0..max */
    UnsignedInteger(String text, long max, String type)
    {
        this(parse(text, max, type), max, type);
    }

    private static long parse(String text, long max, String type)
    {
        long v = Long.parseLong(text.trim());
        if (v < 0 || v > max) {
            throw new NumberFormatException(type + " out of range: " + text);
        }
        return v;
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
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && ((UnsignedInteger) o).mValue == mValue;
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

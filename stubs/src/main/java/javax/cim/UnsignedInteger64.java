/*
 * Stand-in for the JSR 48 WBEM API: the CIM uint64 value (0..2^64-1).
 */
package javax.cim;

import java.math.BigInteger;

/** An unsigned 64-bit integer, 0 to 2^64-1. Out-of-range values are rejected. */
public class UnsignedInteger64 extends Number
{
    private static final long serialVersionUID = 1L;

    private static final BigInteger MAX_VALUE = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    private final BigInteger mValue;

    /** @throws IllegalArgumentException if value is null or outside 0..2^64-1 */
    public UnsignedInteger64(BigInteger value)
    {
        if (value == null || value.signum() < 0 || value.compareTo(MAX_VALUE) > 0) {
            throw new IllegalArgumentException("uint64 out of range: " + value);
        }
        mValue = value;
    }

    /** @throws IllegalArgumentException if value is negative */
    public UnsignedInteger64(long value)
    {
        this(BigInteger.valueOf(value));
    }

    /** @throws NumberFormatException if the text is no number in 0..2^64-1 */
    public UnsignedInteger64(String value)
    {
        BigInteger v = new BigInteger(value.trim());
        if (v.signum() < 0 || v.compareTo(MAX_VALUE) > 0) {
            throw new NumberFormatException("uint64 out of range: " + value);
        }
        mValue = v;
    }

    @Override
    public int intValue()
    {
        return mValue.intValue();
    }

    @Override
    public long longValue()
    {
        return mValue.longValue();
    }

    @Override
    public float floatValue()
    {
        return mValue.floatValue();
    }

    @Override
    public double doubleValue()
    {
        return mValue.doubleValue();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UnsignedInteger64 && ((UnsignedInteger64) o).mValue.equals(mValue);
    }

    @Override
    public int hashCode()
    {
        return mValue.hashCode();
    }

    @Override
    public String toString()
    {
        return mValue.toString();
    }
}

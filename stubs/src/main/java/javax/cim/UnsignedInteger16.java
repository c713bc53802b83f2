/*
 * Stand-in for the JSR 48 WBEM API: the CIM uint16 value (0..65535).
 */
package javax.cim;

/** An unsigned 16-bit integer, 0 to 65535. Out-of-range values are rejected. */
public class UnsignedInteger16 extends UnsignedInteger implements Comparable<UnsignedInteger16>
{
    private static final long serialVersionUID = 1L;

    /** @throws IllegalArgumentException if value is outside 0..65535 */
    public UnsignedInteger16(int value)
    {
        super(value, 65535, "uint16");
    }

    /** @throws NumberFormatException if the text is no number in 0..65535 */
    public UnsignedInteger16(String value)
    {
        super(value, 65535, "uint16");
    }

    @Override
    public int compareTo(UnsignedInteger16 o)
    {
        return Long.compare(mValue, o.mValue);
    }
}

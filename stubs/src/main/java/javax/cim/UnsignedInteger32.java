/*
 * Stand-in for the JSR 48 WBEM API: the CIM uint32 value (0..4294967295).
 */
package javax.cim;

/** An unsigned 32-bit integer, 0 to 4294967295. Out-of-range values are rejected. */
public class UnsignedInteger32 extends UnsignedInteger
{
    private static final long serialVersionUID = 1L;

    /** @throws IllegalArgumentException if value is outside 0..4294967295 */
    public UnsignedInteger32(long value)
    {
        super(value, 4294967295L, "uint32");
    }

    /** @throws NumberFormatException if the text is no number in 0..4294967295 */
    public UnsignedInteger32(String value)
    {
        super(value, 4294967295L, "uint32");
    }
}

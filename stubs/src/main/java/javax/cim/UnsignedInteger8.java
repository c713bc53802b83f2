/*
 * Stand-in for the JSR 48 WBEM API: the CIM uint8 value (0..255).
 */
package javax.cim;

/** An unsigned 8-bit integer, 0 to 255. Out-of-range values are rejected. */
public class UnsignedInteger8 extends UnsignedInteger
{
    private static final long serialVersionUID = 1L;

    /** @throws IllegalArgumentException if value is outside 0..255 */
    public UnsignedInteger8(short value)
    {
        super(value, 255, "uint8");
    }

    /** @throws NumberFormatException if the text is no number in 0..255 */
    public UnsignedInteger8(String value)
    {
        super(value, 255, "uint8");
    }
}

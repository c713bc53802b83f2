/*
 * Stand-in for the JSR 48 WBEM API: a CIM datetime that is a length of time.
 */
package javax.cim;

import java.util.regex.Pattern;

/**
 * A length of time in the DMTF form {@code ddddddddhhmmss.mmmmmm:000}: days, hours, minutes,
 * seconds and microseconds, e.g. {@code 00000003120000.000000:000} for 3 days 12 hours.
 */
public class CIMDateTimeInterval extends CIMDateTime
{
    private static final long serialVersionUID = 1L;

    private static final Pattern FORM = Pattern.compile("\\d{8}([01]\\d|2[0-3])[0-5]\\d[0-5]\\d\\.\\d{6}:000");

    /**
     * Parses the DMTF text form.
     *
     * @throws IllegalArgumentException if the text is not of that form or a field is out of range
     *             (hours 0-23, minutes and seconds 0-59)
     */
    public CIMDateTimeInterval(String interval)
    {
        super(checked(FORM, "interval", interval));
    }

    public int getDays()
    {
        return Integer.parseInt(mText.substring(0, 8));
    }

    public int getHours()
    {
        return Integer.parseInt(mText.substring(8, 10));
    }
}

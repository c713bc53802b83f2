/*
 * Stand-in for the JSR 48 WBEM API: a CIM datetime that is a point in time.
 */
package javax.cim;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * A point in time in the DMTF form {@code yyyymmddhhmmss.mmmmmmsutc}: date, time, microseconds
 * and the offset from UTC in minutes with its sign, e.g. {@code 20261217101500.000000+060}.
 * Two values are equal when their text is equal.
 */
public class CIMDateTimeAbsolute extends CIMDateTime
{
    private static final long serialVersionUID = 1L;

    private static final Pattern FORM =
            Pattern.compile("\\d{4}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])([01]\\d|2[0-3])[0-5]\\d[0-5]\\d\\.\\d{6}[+-]\\d{3}");

    /** The time of the calendar, in the calendar's time zone (milliseconds kept as microseconds). */
    public CIMDateTimeAbsolute(Calendar cal)
    {
        super(format(cal));
    }

    /**
     * Parses the DMTF text form.
     *
     * @throws IllegalArgumentException if the text is not of that form or a field is out of range
     */
    public CIMDateTimeAbsolute(String dateTime)
    {
        super(checked(FORM, "datetime", dateTime));
    }

    private static String format(Calendar cal)
    {
        int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        return String.format("%04d%02d%02d%02d%02d%02d.%06d%c%03d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) * 1000,
                offset < 0 ? '-' : '+', Math.abs(offset));
    }
}

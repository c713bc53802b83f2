/*
 * Stand-in for the JSR 48 WBEM API: a CIM datetime that is a length of time.
 */
package javax.cim;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time in the DMTF form {@code ddddddddhhmmss.mmmmmm:000}: days, hours, minutes,
 * seconds and microseconds, e.g. {@code 00000003120000.000000:000} for 3 days 12 hours.
 */
public class CIMDateTimeInterval extends CIMDateTime
{
    private static final long serialVersionUID = 1L;

    private static final Pattern FORM = Pattern.compile("(\\d{8})(\\d{2})(\\d{2})(\\d{2})\\.(\\d{6}):000");

    private final int mDays;
    private final int mHours;
    private final int mMinutes;
    private final int mSeconds;
    private final int mMicroseconds;

    /** @throws IllegalArgumentException if a field is out of range (hours 0-23, minutes and seconds 0-59) */
    public CIMDateTimeInterval(int days, int hours, int minutes, int seconds, int microseconds)
    {
        super(String.format("%08d%02d%02d%02d.%06d:000", check("days", days, 99999999), check("hours", hours, 23),
                check("minutes", minutes, 59), check("seconds", seconds, 59),
                check("microseconds", microseconds, 999999)));
        mDays = days;
        mHours = hours;
        mMinutes = minutes;
        mSeconds = seconds;
        mMicroseconds = microseconds;
    }

    /**
     * Parses the DMTF text form.
     *
     * @throws IllegalArgumentException if the text is not of that form or a field is out of range
     */
    public CIMDateTimeInterval(String interval)
    {
        this(fields(interval));
    }

    private CIMDateTimeInterval(int[] f)
    {
        this(f[0], f[1], f[2], f[3], f[4]);
    }

    private static int[] fields(String text)
    {
        Matcher m = text == null ? null : FORM.matcher(text);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("not a DMTF interval: " + text);
        }
        int[] f = new int[5];
        for (int i = 0; i < 5; i++) {
            f[i] = Integer.parseInt(m.group(i + 1));
        }
        return f;
    }

    public int getDays()
    {
        return mDays;
    }

    public int getHours()
    {
        return mHours;
    }

    public int getMinutes()
    {
        return mMinutes;
    }

    public int getSeconds()
    {
        return mSeconds;
    }

    public int getMicroseconds()
    {
        return mMicroseconds;
    }
}

/*
 * Stand-in for the JSR 48 WBEM API: the common base of the CIM datetime values.
 */
package javax.cim;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A CIM datetime value: a point in time ({@link CIMDateTimeAbsolute}) or a length of time
 * ({@link CIMDateTimeInterval}). {@code toString()} prints the DMTF text form.
 */
public abstract class CIMDateTime implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The text of the DMTF form, 25 characters. */
    protected final String mText;

    protected CIMDateTime(String text)
    {
        mText = text;
    }

    @Override
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && ((CIMDateTime) o).mText.equals(mText);
    }

    @Override
    public int hashCode()
    {
        return mText.hashCode();
    }

    @Override
    public String toString()
    {
        return mText;
    }

    /** The text, if it has the form; else IllegalArgumentException. */
    static String checked(Pattern form, String what, String text)
    {
        if (text == null || !form.matcher(text).matches()) {
            throw new IllegalArgumentException("not a DMTF " + what + ": " + text);
        }
        return text;
    }
}

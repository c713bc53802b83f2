/*
 * Stand-in for the JSR 48 WBEM API: the checked exception of WBEM operations, with a DMTF CIM status code.
 */
package javax.wbem;

import javax.cim.CIMInstance;

/**
 * A failed WBEM operation. {@link #getID()} is the DMTF CIM status code; {@link #getMessage()}
 * shows its name before the message, e.g. {@code CIM_ERR_NOT_FOUND: no such volume}.
 */
public class WBEMException extends Exception
{
    private static final long serialVersionUID = 1L;

    public static final int CIM_ERR_FAILED = 1;
    public static final int CIM_ERR_ACCESS_DENIED = 2;
    public static final int CIM_ERR_INVALID_PARAMETER = 4;
    public static final int CIM_ERR_INVALID_CLASS = 5;
    public static final int CIM_ERR_NOT_FOUND = 6;
    public static final int CIM_ERR_NOT_SUPPORTED = 7;
    public static final int CIM_ERR_ALREADY_EXISTS = 11;
    public static final int CIM_ERR_METHOD_NOT_FOUND = 17;

    private final int mID;

    /** A failure with code CIM_ERR_FAILED. */
    public WBEMException(String message)
    {
        this(CIM_ERR_FAILED, message);
    }

    public WBEMException(int id, String message)
    {
        this(id, message, null, null);
    }

    /** @param errors CIM_Error instances describing the failure (not kept by this stand-in), may be null */
    public WBEMException(int id, String message, CIMInstance[] errors, Throwable cause)
    {
        super(message, cause);
        mID = id;
    }

    /** The CIM status code. */
    public int getID()
    {
        return mID;
    }

    @Override
    public String getMessage()
    {
        String msg = super.getMessage();
        return msg == null ? codeName(mID) : codeName(mID) + ": " + msg;
    }

    private static String codeName(int id)
    {
        switch (id) {
        case CIM_ERR_FAILED: return "CIM_ERR_FAILED";
        case CIM_ERR_ACCESS_DENIED: return "CIM_ERR_ACCESS_DENIED";
        case CIM_ERR_INVALID_PARAMETER: return "CIM_ERR_INVALID_PARAMETER";
        case CIM_ERR_INVALID_CLASS: return "CIM_ERR_INVALID_CLASS";
        case CIM_ERR_NOT_FOUND: return "CIM_ERR_NOT_FOUND";
        case CIM_ERR_NOT_SUPPORTED: return "CIM_ERR_NOT_SUPPORTED";
        case CIM_ERR_ALREADY_EXISTS: return "CIM_ERR_ALREADY_EXISTS";
        case CIM_ERR_METHOD_NOT_FOUND: return "CIM_ERR_METHOD_NOT_FOUND";
        default: return "CIM error " + id;
        }
    }
}

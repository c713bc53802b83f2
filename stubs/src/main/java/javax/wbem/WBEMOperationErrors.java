/*
 * Stand-in for the JSR 48 WBEM API: builders of the standard WBEMExceptions of an operation.
 */
package javax.wbem;

import javax.cim.CIMObjectPath;

/** Builds the WBEMException an operation reports for common failures. */
public final class WBEMOperationErrors
{
    /** CIM_ERR_NOT_FOUND: the instance the operation names does not exist. */
    public static WBEMException getInstanceNotFoundException(CIMObjectPath op, WBEMOperation operation,
            String operationName)
    {
        return new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                operationName + " (" + operation + "): instance not found: " + op);
    }

    /** CIM_ERR_FAILED with the given reason. */
    public static WBEMException getOtherFailureException(CIMObjectPath op, String msg, WBEMOperation operation,
            String operationName)
    {
        return new WBEMException(WBEMException.CIM_ERR_FAILED,
                operationName + " (" + operation + ") of " + op + " failed: " + msg);
    }
}

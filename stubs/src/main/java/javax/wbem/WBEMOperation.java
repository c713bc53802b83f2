/*
 * Stand-in for the JSR 48 WBEM API: names of the WBEM operations, for error reports.
 */
package javax.wbem;

/** The WBEM operations that error reports name. */
public enum WBEMOperation
{
    MODIFYINSTANCE
}

/*
 * Stand-in for the WBEM server (host program): the kinds of indication the event service files
 * subscriptions under.
 */
package com.ws.wbem;

/**
 * The indication kinds, each with the DMTF class that defines it and the offset of the list the
 * event service keeps its subscriptions in (0..7). The three class (schema) indications share
 * the last list.
 */
public enum IndicationType
{
    Process("CIM_ProcessIndication", 0, false),
    InstanceCreation("CIM_InstCreation", 1, true),
    InstanceDeletion("CIM_InstDeletion", 2, true),
    InstanceModification("CIM_InstModification", 3, true),
    InstanceMethodCall("CIM_InstMethodCall", 4, true),
    InstanceRead("CIM_InstRead", 5, true),
    ClassCreation("CIM_ClassCreation", 6, false),
    ClassDeletion("CIM_ClassDeletion", 7, false),
    ClassModification("CIM_ClassModification", 7, false);

    private final String mClassName;
    private final int mOffset;
    private final boolean mInstanceIndication;

    IndicationType(String className, int offset, boolean instanceIndication)
    {
        mClassName = className;
        mOffset = offset;
        mInstanceIndication = instanceIndication;
    }

    public String getClassName()
    {
        return mClassName;
    }

    public int getOffset()
    {
        return mOffset;
    }

    /** True for the CIM_Inst* kinds, whose SourceInstance names the class they are about. */
    public boolean isInstanceIndication()
    {
        return mInstanceIndication;
    }

    /** The kind whose defining class has exactly this name (ignoring case), or null. */
    public static IndicationType getIndicationTypeByClassName(String className)
    {
        for (IndicationType t : values()) {
            if (t.mClassName.equalsIgnoreCase(className)) {
                return t;
            }
        }
        return null;
    }
}

package com.ws.wbem.server.services.indication;

import javax.cim.CIMInstance;

/**
 * One indication held back for delivery under a repeat notification policy: the indication with
 * the listener destination and subscription it is for, under an id of its own. The constructor
 * ignores its arguments: the object keeps nothing.
 */
public class IndicationDeliveryInfo
{
    public IndicationDeliveryInfo(String id, CIMInstance indication, CIMInstance listener, CIMInstance subscription)
    {
    }
}

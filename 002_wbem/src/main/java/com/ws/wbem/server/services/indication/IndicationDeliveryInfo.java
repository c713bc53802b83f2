package com.ws.wbem.server.services.indication;

import javax.cim.CIMInstance;

/**
 * One indication held back for delivery under a repeat notification policy: the indication with
 * the listener destination and subscription it is for, under an id of its own.
 */
public class IndicationDeliveryInfo
{
    private final String mId;
    private final CIMInstance mIndication, mListener, mSubscription;

    public IndicationDeliveryInfo(String id, CIMInstance indication, CIMInstance listener, CIMInstance subscription)
    {
        mId = id;
        mIndication = indication;
        mListener = listener;
        mSubscription = subscription;
    }

    @Override
    public String toString()
    {
        return "delivery " + mId + " of " + (null == mIndication ? null : mIndication.getClassName()) + " to "
            + (null == mListener ? null : mListener.getObjectPath()) + " for " + (null == mSubscription ? null : mSubscription.getObjectPath());
    }
}

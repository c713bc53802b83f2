package com.ws.wbem.server.services.indication;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * The repeat notification policies of a CIM_IndicationSubscription that the event service
 * carries out, with their values of the RepeatNotificationPolicy property.
 */
public enum RepeatNotificationPolicy
{
    /** Every indication is delivered. */
    None(2),
    /** At most RepeatNotificationCount indications are delivered per RepeatNotificationInterval. */
    Suppress(3),
    /** Repeated indications are held back and delivered once per interval. */
    Delay(4);

    private static final String CPN_REPEATNOTIFICATIONPOLICY = "RepeatNotificationPolicy";

    private final int mValue;

    private RepeatNotificationPolicy(int value)
    {
        mValue = value;
    }

    /**
     * Reads the policy of a subscription. A subscription without the property has the policy
     * None.
     *
     * @throws WBEMException CIM_ERR_NOT_SUPPORTED for any other value (such as 1, Other)
     */
    public static RepeatNotificationPolicy getRepeatNotificationPolicy(CIMInstance subscription) throws WBEMException
    {
        Object value = subscription.getPropertyValue(CPN_REPEATNOTIFICATIONPOLICY);
        if (null == value)
        {
            return None;
        }
        for (RepeatNotificationPolicy policy : values())
        {
            if (policy.mValue == ((Number) value).intValue())
            {
                return policy;
            }
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, CPN_REPEATNOTIFICATIONPOLICY + " " + value
            + " is not supported");
    }
}

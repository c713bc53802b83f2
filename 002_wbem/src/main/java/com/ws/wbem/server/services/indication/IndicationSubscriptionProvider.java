package com.ws.wbem.server.services.indication;

import com.ws.wbem.jserver.RepositoryProvider;
import com.ws.wbem.profiles.dmtf.indications.IndicationsBackupStore;

import java.util.Collections;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * The provider of the instances that make up indication subscriptions: registered for
 * CIM_IndicationFilter, CIM_ListenerDestinationCIMXML and CIM_IndicationSubscription, it keeps
 * them in the server's repository and saves the indication backup after each creation or
 * deletion. A new subscription has its filter activated through the event service (which skips
 * disabled subscriptions and removes those with a transient destination); a deleted one is
 * deactivated, and its filter with it when it was the filter's last subscription.
 */
public class IndicationSubscriptionProvider extends RepositoryProvider
{
    private static final String CN_SUBSCRIPTION = "CIM_IndicationSubscription";
    private static final String CPN_FILTER = "Filter";

    private ProviderHandle mHandle;

    public IndicationSubscriptionProvider()
    {
        super(PSRlogImpl.getRepository());
    }

    @Override
    public void initialize(ProviderHandle handle)
    {
        mHandle = handle;
    }

    @Override
    public CIMObjectPath createInstance(CIMInstance inst) throws WBEMException
    {
        CIMObjectPath path = super.createInstance(inst);
        EventService service = EventService.getEventService();
        if (CN_SUBSCRIPTION.equalsIgnoreCase(inst.getClassName()) && null != service)
        {
            CIMInstance filter = mHandle.getInstance((CIMObjectPath) inst.getPropertyValue(CPN_FILTER), null);
            service.activateFilters(Collections.singletonList(filter).iterator(), false);
        }
        IndicationsBackupStore.storeData(mHandle);
        return path;
    }

    @Override
    public void deleteInstance(CIMObjectPath path) throws WBEMException
    {
        CIMObjectPath stored = getInstance(path, null).getObjectPath();
        EventService service = EventService.getEventService();
        if (CN_SUBSCRIPTION.equalsIgnoreCase(path.getObjectName()) && null != service)
        {
            synchronized (service.filterActivations)
            {
                service.filterActivations.values().removeIf(fa -> fa.deactivateSubscription(stored));
            }
        }
        super.deleteInstance(path);
        IndicationsBackupStore.storeData(mHandle);
    }
}

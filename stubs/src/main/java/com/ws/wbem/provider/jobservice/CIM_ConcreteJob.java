/*
 * Stand-in for the WBEM server (host program): the job service's record of one submitted job,
 * kept as a CIM_ConcreteJob instance in the server's repository.
 */
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.StartJWBEMServer;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * A job's CIM_ConcreteJob instance: InstanceID (key), Name, JobState (DMTF values: 2 New,
 * 4 Running, 7 Completed, 10 Exception ...), PercentComplete, ErrorDescription, TimeSubmitted
 * and TimeOfLastStateChange. It lives in the namespace of the job's owning element (the
 * implementation namespace when that has none).
 */
public class CIM_ConcreteJob
{
    public static final String CLASS_NAME = "CIM_ConcreteJob";
    public static final int NEW = 2, RUNNING = 4, COMPLETED = 7, EXCEPTION = 10;

    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    private final String mInstanceID;
    private final CIMObjectPath mPath;

    /** Creates the job's instance (state New, 0 percent) in the server's repository. */
    public CIM_ConcreteJob(String name, CIMObjectPath owningElement)
    {
        mInstanceID = "JOB:" + sNextId.getAndIncrement();
        String ns = null == owningElement || null == owningElement.getNamespace()
                ? JServerProperties.getImplementationNamespace() : owningElement.getNamespace();
        CIMDateTimeAbsolute now = new CIMDateTimeAbsolute(Calendar.getInstance());
        CIMInstance inst = StartJWBEMServer.instance(ns, CLASS_NAME, StartJWBEMServer.key("InstanceID", mInstanceID),
                StartJWBEMServer.str("Name", name), StartJWBEMServer.u16("JobState", NEW),
                StartJWBEMServer.u16("PercentComplete", 0), StartJWBEMServer.str("ErrorDescription", null),
                new CIMProperty<>("TimeSubmitted", CIMDataType.DATETIME_T, now, false),
                new CIMProperty<>("TimeOfLastStateChange", CIMDataType.DATETIME_T, now, false));
        mPath = inst.getObjectPath();
        try {
            PSRlogImpl.getRepository().createInstance(inst);
        } catch (WBEMException e) {
            mLogger.log(Level.WARNING, "Cannot store job " + mInstanceID, e);
        }
    }

    public String getInstanceID()
    {
        return mInstanceID;
    }

    /** The job's path, with the scheme, host and port of op (usually the path of the service that runs it). */
    public CIMObjectPath getCIMObjectPath(CIMObjectPath op)
    {
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), mPath.getNamespace(), CLASS_NAME,
                mPath.getKeys());
    }

    private void set(CIMProperty<?>... props)
    {
        CIMRepository repository = PSRlogImpl.getRepository();
        String[] names = new String[props.length];
        for (int i = 0; i < props.length; i++) {
            names[i] = props[i].getName();
        }
        try {
            repository.modifyInstance(new CIMInstance(mPath, props), names);
        } catch (WBEMException e) {
            mLogger.log(Level.WARNING, "Cannot update job " + mInstanceID, e);
        }
    }

    public void setJobState(int state)
    {
        set(StartJWBEMServer.u16("JobState", state), new CIMProperty<>("TimeOfLastStateChange",
                CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(Calendar.getInstance()), false));
    }

    public void setPercentComplete(int percent)
    {
        set(StartJWBEMServer.u16("PercentComplete", percent));
    }

    public void setErrorDescription(String description)
    {
        set(StartJWBEMServer.str("ErrorDescription", description));
    }
}

/*
 * Exposes one protection-service object per managed storage system to a CIM server and carries out
 * its "Protect" method. enumerate and getInstance produce paths or instances through
 * generateObjectPath, whose four keys generateInstance reuses before adding fixed status
 * properties. invokeMethod dispatches only "Protect". That method parses the arguments, checks the
 * allowed combinations, and turns Access and DenyAsCopyTarget into a guard byte and TimePeriod
 * into retention days. It then looks up the target volume and submits a Protect job, returning a
 * numeric code: 4096 when a job was created, and 1, 4 or 5 when it stops earlier.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ResourceRestriction;
import com.elbelio.smi.jobs.Protect;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

public class StorageProtectionServiceInstrumentation extends BaseInstrumentation {

	/**
	 * Access values; 1 (no guard) and 2 (read-only) appear only as literals in the switch of
	 * extrinsic_Protect.
	 */
	private static final int ACCESS_WRITEONCE = 3;
	private static final int ACCESS_READWRITE_DISABLED = 4;

	/**
	 * Bits OR'd into the guard byte handed to the Protect job; all of them fit in one byte.
	 */
	private static final int GUARD_PROTECT_BIT = 0x01;

	private static final int GUARD_ACCESS_MASK_READONLY = 0x02;
	private static final int GUARD_DENYASCOPYTARGET_MASK_TRUE = 0x0040;
	/**
	 * ProtectExpirationType values: 2 allows a TimePeriod, 3 without a TimePeriod means unlimited
	 * retention.
	 */
	private static final int PROTECTION_TYPE_LIMITED = 2;
	private static final int PROTECTION_TYPE_PERMANENT = 3;

	/**
	 * The only value accepted as the single element of InquiryProtection.
	 */
	private static final int VALID_INQUIRY_PROTECTION = 1;

    //The WBEM time period is counted in days; 12 or more hours round up to a whole day.
    private static final int RETENTION_TIME_NONE = 0;
    /**
     * Sent as the retention time when the expiration type is 3 and no TimePeriod is given; 0 is
     * sent when neither is given.
     */
    private static final int RETENTION_TIME_UNLIMITED = -1;
    /**
     * Upper bound in days, checked after rounding; a larger value yields code 5.
     */
    private static final int RETENTION_TIME_MAX = 21900;

	/**
	 * Cutting the prefix gives "StorageProtectionService", used as the Name key and as Caption,
	 * Description and ElementName; getInstance requires the Name key to equal it.
	 */
	private static final String mClassName = "HITACHI_StorageProtectionService".substring("HITACHI_".length());

	/**
	 * Used by the base class to prepopulate the required objectpaths or instances
	 * generated or retrieved from the given RMIObject.
	 *
	 * @param iter
	 *            Iterator to return objects to the RMIHander
	 * @param op
	 *            CIMObjectPath of the enumerate request
	 * @param propertyList
	 *            A list of properties to pre-filter
	 * @param filterQueryLanguage
	 *            Query Language
	 * @param filterQuery
	 *            Query to include or exclude instances that could be returned.
	 * @param continueOnError
	 *            Continue collecting MclResources and ignore any specific errors.
	 * @param isObjectPath
	 *            Flag to signify whether the include <code>CIMObjectPath</code>'s
	 *            or <code>CIMInstance</code>'s must be returned.
	 * @param expectedValues
	 *            Hashtable containing expected values (if any)
	 * @param refInfo
	 *            Object reference information
	 *
	 * @throws WBEMException
	 *             If errors occur
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// One service object is produced for each device in this list.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName",
				expectedValues);
		try {
			for (RMIObjectMapping device : devices) {
				// A reference request wins over isObjectPath, and references always use object
				// paths.
				if (null != refInfo) {
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				} else if (isObjectPath) {
					iter.add(generateObjectPath(op, device.getRMIObject()));
				} else {
					iter.add(generateInstance(op, propertyList, device.getRMIObject()));
				}
			}
		} catch (WBEMException we) {
			// Before rethrowing, the iterator gets the exception and is closed so its consumer
			// sees the failure; done() is reached only when every device succeeded.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other throwable is wrapped as CIM_ERR_FAILED with the cause kept.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if (null != iter) {
			iter.done();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private UnsignedInteger32 extrinsic_Protect(CIMObjectPath pOp, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		// 0 means "still valid"; each later stage runs only while retVal is 0, so the first
		// failure code set is the one returned, unless an exception replaces it with 4.
		int retVal = 0;
		// Resolved outside the try, so a failure here reaches the caller as an exception instead
		// of becoming code 4.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
		try {

			CIMObjectPath opLDevExtent = null;
			UnsignedInteger16 elementType = null;
			UnsignedInteger16 access = null;
			UnsignedInteger16 protectExpirationType = null;
			Boolean denyAsCopyTarget = null;
			CIMDateTimeInterval timePeriod = null;
			Boolean lunMappingConfigure = null;
			UnsignedInteger16 inquiryProtection[] = null;

			// Names match case-insensitively, null entries are skipped, and a repeated argument
			// overwrites the earlier one; a value of the wrong type throws ClassCastException,
			// which ends as code 4.
			for (CIMArgument<?> arg : pInArgs) {
				if (null == arg) {
					continue;
				}

				final String argName = arg.getName();
				if ("Element".equalsIgnoreCase(argName)) {
					opLDevExtent = ((CIMObjectPath) arg.getValue());
				} else if ("ElementType".equalsIgnoreCase(argName)) {
					elementType = ((UnsignedInteger16) arg.getValue());
				} else if ("Access".equalsIgnoreCase(argName)) {
					access = ((UnsignedInteger16) arg.getValue());

					/* WriteOnce (3) is not supported */
					if (ACCESS_WRITEONCE == access.intValue()) {
						mLogger.severe("Protect: Access value of " + ACCESS_WRITEONCE + " (Write Once) is not supported");
						retVal = 1;
						// Breaking leaves later arguments unread; the mandatory-parameter check
						// below is then skipped because retVal is nonzero.
						break;
					}
				} else if ("ProtectExpirationType".equalsIgnoreCase(argName)) {
					protectExpirationType = ((UnsignedInteger16) arg.getValue());
				} else if ("DenyAsCopyTarget".equalsIgnoreCase(argName)) {
					denyAsCopyTarget = ((Boolean) arg.getValue());
				} else if ("LUNMappingConfigure".equalsIgnoreCase(argName)) {
					lunMappingConfigure = ((Boolean) arg.getValue());
				} else if ("InquiryProtection".equalsIgnoreCase(argName)) {
					inquiryProtection = ((UnsignedInteger16[]) arg.getValue());
				} else if ("TimePeriod".equalsIgnoreCase(argName)) {
					CIMDateTime tPeriod = ((CIMDateTime) arg.getValue());
					// A null TimePeriod value is accepted and treated as if the argument were
					// absent.
					if (null == tPeriod || tPeriod instanceof CIMDateTimeInterval) {
						timePeriod = ((CIMDateTimeInterval) tPeriod);
					} else {
						mLogger.severe("Protect: "
								+ "TimePeriod"
								+ " must be a "
								+ "CIMDateTimeinterval"
								+ " but it is "
								+ (tPeriod == null ? "null" : tPeriod.getClass().getSimpleName()));
						retVal = 5;
						break;
					}
				} else {
					mLogger.severe("Protect: Unknown parameter: " + argName);
					retVal = 5;
					break;
				}
			}

			/*
			 * is general protection requested
			 */
			int retentionTime = RETENTION_TIME_NONE;
			if (0 == retVal) {
				// Element, ElementType and Access are required; ElementType is only checked for
				// presence, its value is not used afterwards.
				if (null == opLDevExtent || null == elementType || null == access) {
					/* mandatory parameter not specified */
					retVal = 5;
					mLogger.severe("Protect: validate parameters not invalid "
                            + "lunMappingConfigure must be null and"
                            + " inquiryProtection must be null or equal to 1"
							+ " and timePeriod must be null if protectExpirationType != 2");
				} else if (null == lunMappingConfigure
						&& (inquiryProtection == null || (inquiryProtection.length == 1 && inquiryProtection[0].intValue() == VALID_INQUIRY_PROTECTION))
						&& (null == protectExpirationType || PROTECTION_TYPE_LIMITED == protectExpirationType.intValue() || null == timePeriod)) {
					// With Access 4 any DenyAsCopyTarget value, even false, is rejected with code
					// 1.
					if (access.intValue() == ACCESS_READWRITE_DISABLED && null != denyAsCopyTarget) {
						mLogger.log(Level.SEVERE, "{0}: {1} must be null if {2} is {3}", new Object[] { "Protect",
								"DenyAsCopyTarget", "Access", ACCESS_READWRITE_DISABLED });
						retVal = 1;
						// We are protecting form scenario where DenyAsCopyTarget is sent but not
						// supported and Access is 4
					} else if (0 == retVal) { /*
											 * continue processing, ensuring timePeriod has value
											 */
						if (null != timePeriod) {
							// Only days and hours are read: 30 days 12 hours gives 31, and 30 days
							// 11 hours 59 minutes gives 30; 21900 days 12 hours becomes 21901 and
							// is rejected.
							retentionTime = timePeriod.getDays();
							if (timePeriod.getHours() >= 12) {
								/* round up from hours */
								retentionTime++;
							}
							if (retentionTime > RETENTION_TIME_MAX) {
								mLogger.severe("Protect: invalid retention time," + retentionTime
										+ ", it must be less then " + RETENTION_TIME_MAX);
								retVal = 5;
							}
						} else if (null != protectExpirationType && PROTECTION_TYPE_PERMANENT == protectExpirationType.intValue()) {
							retentionTime = RETENTION_TIME_UNLIMITED;
						}
					}
				} else {
					retVal = 1;
					mLogger.severe("Protect: inquiryProtection must be " + VALID_INQUIRY_PROTECTION + " and its value is "
							+ Arrays.toString(inquiryProtection) + " protectionExpirationType must be " + PROTECTION_TYPE_LIMITED + " and its value is " + protectExpirationType
							+ " timePeriod can not be null and it's value is" + timePeriod);
				}
			}

			// Guard byte built from Access and DenyAsCopyTarget, for example Access 2 with
			// DenyAsCopyTarget true gives 0x02 | 0x40 = 0x42.
			byte newGuardVal = 0x00;
			if (0 == retVal) {
				/*
				 * validate Access Parameter
				 */
				int iAccess = access.intValue();
				// Access 1 leaves the byte at 0x00, 2 sets 0x02, 4 sets 0x01; any value outside 1
				// to 4 gives code 5.
				switch (iAccess) {
				case 1:
					break;
				case ACCESS_READWRITE_DISABLED:
					newGuardVal |= GUARD_PROTECT_BIT;
					break;
				case 2:
					newGuardVal |= GUARD_ACCESS_MASK_READONLY;
					break;
				case ACCESS_WRITEONCE:
					/*
					 * not supported, although the input value is valid
					 */
					mLogger.severe("Protect: Guard Value '" + ACCESS_WRITEONCE + "' is not supported");
					retVal = 1;
					break;
				default:
					mLogger.severe("Protect: Guard Value '" + iAccess + "' is unknown");
					retVal = 5;
				}

				/*
				 * DenyAsCopyTarget sets flag bit 0x0040
				 */
				if (0 == retVal && null != denyAsCopyTarget && denyAsCopyTarget) {
					newGuardVal |= GUARD_DENYASCOPYTARGET_MASK_TRUE;
				}
			}

			if (0 == retVal) {
				// The target volume is named by the DeviceID key of the Element path; a missing
				// key or null value gives code 5.
				final CIMProperty<?> cpDeviceID = opLDevExtent.getKey("DeviceID");
				if (null != cpDeviceID && null != cpDeviceID.getValue()) {
					String dnString = (String) cpDeviceID.getValue();

					// Lookup is done against this service's device; null means no such LDEV on
					// that system.
					DeviceNumber deviceNumber = DeviceNumber.find(dnString, device.getRMIObject());
					if (null != deviceNumber) { /* does LDEV exist */
						// The restricted-pool check comes before the OPEN check, so a restricted
						// volume is reported as such even when it is not OPEN.
						if (!ResourceRestriction.isVolumeUsageUsable(deviceNumber)) {
							mLogger.log(Level.SEVERE, "{0}:Volume {1} belongs to a restricted pool",
									new Object[] { "Protect", Long.valueOf(deviceNumber.getDn()) });
							retVal = 5;
						} else if (deviceNumber.isOpenVolume()) { /* is LDEV OPEN */
							/* submit a job */
							Protect protectJob = new Protect(mHandle.getProperty("javax.wbem.provider.Principal"),
									pOp.getHost(), pOp, deviceNumber, newGuardVal, retentionTime, opLDevExtent);
							CIM_ConcreteJob job = protectJob.submitJob();
							if (job != null) {
								mLogger.log(Level.INFO, "Job created: {0}, params: {1}",
										new Object[] { job.getInstanceID(), protectJob.toString() });
								// The caller must supply at least one output slot; the job path is
								// written to index 0 and 4096 reports that a job was started.
								pOutArgs[0] = new CIMArgument<CIMObjectPath>("Job",
										new CIMDataType("CIM_ConcreteJob"), job.getCIMObjectPath(pOp));
								retVal = 4096;
							} else {
								// submitJob returning null is reported as code 4 without an output
								// argument.
								retVal = 4;
							}
						} else {
							mLogger.severe("ProtectVolume is not OPEN: " + opLDevExtent);
							retVal = 5;
						}
					} else {
						retVal = 5;
						mLogger.severe("LDEV(" + dnString + ") does not exist");
					}
				} else {
					retVal = 5;
					mLogger.severe("ObjectPath:" + opLDevExtent + ", does not contain a valid " + "DeviceID");
				}
			}

		} catch (Throwable th) {
			// Any throwable during parsing, validation or submission becomes code 4 instead of an
			// exception to the caller.
			mLogger.log(Level.SEVERE, "Protect" + th.toString(), th);
			retVal = 4;
		}
		return new UnsignedInteger32(retVal);
	}

	/**
	 * Used internally to generate the required instances.
	 *
	 * @param op
	 *            CIMObjectPath
	 * @param propertyList
	 *            List of properties to pre-filter. Can be null.
	 * @param o
	 *            Optional objects (passed from enumerate). Can be left out.
	 *
	 * @return CIMInstance
	 *
	 * @throws WBEMException
	 *             If errors occur
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws WBEMException {

		// Building the path first also checks that o holds an RMIObjectCache.
		CIMObjectPath opRet = generateObjectPath(op, o);

		try {

			// Keys arrive in the order CreationClassName, Name, SystemCreationClassName,
			// SystemName and become the first four properties.
			final CIMProperty<?> keys[] = opRet.getKeys();

			// Every property after the keys is a constant and does not reflect the device's actual
			// state.
			final CIMProperty<?> props[] = {

					keys[0],
					keys[1],
					keys[2],
					keys[3],
					new CIMProperty<String>("StartMode", CIMDataType.STRING_T, "Automatic", false),
					new CIMProperty<Boolean>("Started", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
					new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_FIVE, false),
					new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_TWELVE, false),
					new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_TWO, false),
					new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
							CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
					new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T,
							new String[] { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false),
					new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_FIVE, false),

					new CIMProperty<String>("Caption", CIMDataType.STRING_T, mClassName, false),
					new CIMProperty<String>("Description", CIMDataType.STRING_T, mClassName, false),
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T, mClassName, false) };

			return new CIMInstance(opRet, props).filterProperties(propertyList);

		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

	}

	/**
	 * Used internally to generate the required object paths. Uses the given object
	 * path for namespace, host and port.
	 *
	 * @param op
	 *            CIMObjectPath
	 * @param o
	 *            Required Object(s).
	 *
	 * @return CIMObjectPath
	 *
	 * @throws WBEMException
	 *             If errors occur
	 */
	@Override
	@SuppressWarnings("unchecked")
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException {

		// o must start with an RMIObjectCache; generateInstance relies on the same check.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, o, "HITACHI_StorageProtectionService");

		try {

			final RMIObjectCache rmiObj = (RMIObjectCache) o[0];

			// SystemName is the only key that differs between devices, so it alone tells the
			// service objects apart.
			final String systemName = rmiObj.getSMISMappingContainer().getStorageSystemName();

			final CIMProperty<?> keys[] = {
					new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T,
							"HITACHI_StorageProtectionService", true),
					new CIMProperty<String>("Name", CIMDataType.STRING_T, mClassName, true),
					new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,
							"HITACHI_StorageSystem", true),
					new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true) };

			// Scheme, host, port, namespace and XML schema name are copied from the request path;
			// only the class name and keys are replaced.
			return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
					"HITACHI_StorageProtectionService", keys, op.getXmlSchemaName());

		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

	}

	/**
	 * Used to geneate the instance corresponding to the input object path
	 *
	 * @param op
	 *            input object path object
	 * @param propertyList
	 *            list of properties
	 * @return the instance generated
	 *
	 * @throws WBEMException
	 *             if errors occur
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

		// Resolved outside the try, so its own WBEMException reaches the caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

		try {
			// Each fixed key must be present and match exactly, case included; a missing key or
			// null value yields CIM_ERR_NOT_FOUND.
			final String ccName = (null != (op.getKey("CreationClassName"))
					? (String) (op.getKey("CreationClassName")).getValue() : null);
			if (null == ccName || !ccName.equals("HITACHI_StorageProtectionService")) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}

			final String sccName = (null != (op.getKey("SystemCreationClassName"))
					? (String) (op.getKey("SystemCreationClassName")).getValue() : null);
			if (null == sccName || !sccName.equals("HITACHI_StorageSystem")) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}

			final String name = (null != (op.getKey("Name"))
					? (String) (op.getKey("Name")).getValue() : null);
			if (null == name || !name.equals(mClassName)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}

			final String ssName = device.getStorageSystemName();

			// SystemName must equal the storage system name of the device resolved above, so a
			// path naming another system is not found.
			final String sysNameVal = (null != op.getKey("SystemName")
					&& null != op.getKey("SystemName").getValue()
							? (String) op.getKey("SystemName").getValue() : null);

			if (null == sysNameVal || !sysNameVal.equals(ssName)) {
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null ? op.toString() : null);
			}

			return generateInstance(op, propertyList, device.getRMIObject());

		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

	}

	/**
	 * Called by RMIHandler.invokeMethod
	 *
	 * @param pOp
	 *            CIMObjectPath of the instance
	 * @param pMethodName
	 *            Name of the method to be invoked
	 * @param pInArgs
	 *            Method Input Arguments
	 * @param pOutArgs
	 *            Method Output Arguments
	 *
	 * @throws WBEMException
	 *             Thrown if errors occur
	 */
	public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
			throws WBEMException {
		Object oRet = null;

		// The method name is matched case-insensitively; the result is the UnsignedInteger32 code
		// from extrinsic_Protect.
		if ("Protect".equalsIgnoreCase(pMethodName)) {
			oRet = extrinsic_Protect(pOp, pInArgs, pOutArgs);
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
					pOp.getObjectName() + " does not support the method: " + pMethodName);
		}
		return oRet;
	}

}

/*
 * Serves generated thin-provisioning pool settings, held as GeneratedStorageSettingsIMPL objects,
 * as CIM instances of HITACHI_GeneratedThinProvisioningPoolSetting keyed only by InstanceID.
 * enumerate walks the managed devices, pulls each device's thin settings and emits references,
 * object paths or full instances, narrowing to one setting when an InstanceID is expected.
 * generateObjectPath builds the single-key path, and generateInstance reuses that key and adds
 * fixed and setting-derived properties. getInstance, deleteInstance and modifyInstance each
 * resolve the setting through GeneratedStorageSettingInstrumentation.getGenSettings, and
 * modifyInstance edits a clone that must pass validation before it is saved.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.GeneratedStorageSettingsIMPL;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class GeneratedThinProvisioningPoolSettingInstrumentation extends BaseInstrumentation {

    @Override
    public void deleteInstance(CIMObjectPath op) throws WBEMException {
        // A null lookup result is reported as CIM_ERR_NOT_FOUND in the else branch below, so
        // deletion only proceeds for a setting that resolved from the path.
        GeneratedStorageSettingsIMPL data = GeneratedStorageSettingInstrumentation.getGenSettings(op);
        if (data != null) {
            // A null return from removeGenSettings is treated as nothing removed for that
            // InstanceID, so it is reported as not found too.
            if (GeneratedStorageSettingsIMPL.removeGenSettings(data.getInstanceID()) == null) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Unable to locate a setting which matches: " + op);
            }
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "op: " + op);
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        try {
            // Devices are filtered by the expected values using InstanceID as the key property,
            // with InstanceID and SystemName as the properties requested for each device.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] { "InstanceID", "SystemName" });
            Integer[] ids = null;
            // With expected values, any device count other than one is an error; for example, zero
            // matching devices throws "Found 0 managed devices for ..." and is routed to the
            // WBEMException handler below.
            if (null != expectedValues) {
                // expected values must resolve to exactly one device
                if (1 != devices.size()) {
                    throw new WBEMException("Found " + devices.size() + " managed devices for " + op);
                }

                // ids stays null when no InstanceID is expected, which disables both the skip test
                // and the early break in the loop; otherwise ids[0] is matched against the chassis
                // and ids[1] against the array group.
                String expInstID = (String) expectedValues.get("InstanceID");
                if (expInstID != null) {
                    // parse off the instance id
                    ids = ProviderLibs.getInstanceIDInts(expInstID);
                }
            }

            // for all the returned devices pull the settings, and add them to list
            // making CIM instances as we go
            for (RMIObjectMapping device : devices) {
                // we pull back all the thinPoolSettings for this device
                Iterable<GeneratedStorageSettingsIMPL> insts = GeneratedStorageSettingsIMPL.getGeneratedThinStorageSettings(device.getSerialNumber());
                for (GeneratedStorageSettingsIMPL data : insts) {
                    // When the consumer has closed the iterator, the method returns at once
                    // without calling done().
                    if (iter.isClosed()) {
                        return;
                    }

                    // do we have expected we need to worry about
                    if (null != ids && (ids[0] != data.getChassis() || ids[1] != data.getArrayGroup())) {
                        continue;
                    } else {
                        // refInfo takes precedence over isObjectPath, so a reference request
                        // always adds object paths through refInfo, even when full instances would
                        // otherwise be built.
                        if (null != refInfo) {
                            refInfo.addReference(iter, generateObjectPath(op, data));
                        } else if (isObjectPath) {
                            iter.add(generateObjectPath(op, data));
                        } else {
                            iter.add(generateInstance(op, propertyList, data));
                        }

                        // After the single expected setting is emitted, the rest of this device's
                        // settings are not scanned; with ids set there is only one device, so the
                        // enumeration then ends.
                        if (null != ids && ids[0] == data.getChassis() && ids[1] == data.getArrayGroup()) {
                            // we just added the expected, don't do anymore
                            break;
                        }
                    }
                }
            }

            // done() marks normal completion and is reached only when every device's settings have
            // been walked or the expected one has been found.
            if (null != iter) {
                // we are now done with the enumeration
                iter.done();
            }
        } catch (WBEMException we) {
            // The failure is stored on the iterator and the iterator is closed before rethrowing,
            // so a consumer reading it sees the error instead of waiting for more results.
            if (null != iter) {
                // set the exception
                iter.setException(we);
                // just set our finished flag
                iter.close();
            }

            // throw the WBEMException back up the stack
            throw we;
        } catch (Throwable th) {
            // create a WBEMException from our throwable and stack trace
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
            // Any non-WBEM failure is wrapped as CIM_ERR_FAILED with the original throwable as its
            // cause, then reported through the iterator the same way.
            if (null != iter) {
                // set the exception
                iter.setException(we);
                // just set our finished flag
                iter.close();
            }

            // throw the WBEMException back up the stack
            throw we;
        }
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
        // build an array of CIMProperties that represents the CIMInstance we
        // want to return
        CIMObjectPath retOP = generateObjectPath(op, o);
        // The cast is only reached after generateObjectPath, called just above, has validated the
        // varargs against GeneratedStorageSettingsIMPL.
        GeneratedStorageSettingsIMPL setting = (GeneratedStorageSettingsIMPL) o[0];
        CIMProperty<?>[] retProps = null;

        // keys[0] is the InstanceID property, the only key that generateObjectPath puts in the
        // path.
        CIMProperty<?>[] keys = retOP.getKeys();
        // Caption and Description join the device's storage system name with the setting's
        // sequence number; for example, system name S1 with sequence number 3 gives "S1.3".
        String cvSystemName = RMIObjectMapping.getRMIObjectMapping(setting.getSerialNumber()).getStorageSystemName() + "." + setting.getSeqNumber();
        // The pool type, redundancy and changeable-type values are constants, while the
        // reservation, stripe-length, parity and CU fields come from the setting; the three
        // UserDataStripeDepth properties all take the same getUserDataStrip value.
        retProps = new CIMProperty<?>[] {
                // Key
                keys[0],
                // Core
                new CIMProperty("DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                new CIMProperty("ExtentType", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                new CIMProperty("CUImage", CIMDataType.STRING_T, setting.getGenCUImage(), false),
                new CIMProperty("SubsystemID", CIMDataType.STRING_T, setting.getGenSubsystemID(), false),
                new CIMProperty("EmulatedDevice", CIMDataType.STRING_T, setting.getGenEmulatedDevice(), false),
                // StorageSetting
                new CIMProperty("ThinProvisionedPoolType", CIMDataType.UINT16_T, ProviderConstants.UINT16_NINE, false),
                new CIMProperty("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, setting.getGenThinProvisionedInitialReserved(), false),
                new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, false, false),
                new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                new CIMProperty("DataRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),
                new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty("PackageRedundancyGoal", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty("DeltaReservationMax", CIMDataType.UINT8_T, setting.getGenDeltaReservationMax(), false),
                new CIMProperty("DeltaReservationMin", CIMDataType.UINT8_T, setting.getGenDeltaReservationMin(), false),
                new CIMProperty("DeltaReservationGoal", CIMDataType.UINT8_T, setting.getGenDeltaReservation(), false),
                new CIMProperty("ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
                new CIMProperty("ExtentStripeLength", CIMDataType.UINT16_T, setting.getExtentStripLength(), false),
                new CIMProperty("ExtentStripeLengthMax", CIMDataType.UINT16_T, setting.getExtentStripLengthMax(), false),
                new CIMProperty("ExtentStripeLengthMin", CIMDataType.UINT16_T, setting.getExtentStripLengthMin(), false),
                new CIMProperty("ParityLayout", CIMDataType.UINT16_T, setting.getParityLayout(), false),
                new CIMProperty("UserDataStripeDepth", CIMDataType.UINT64_T, setting.getUserDataStrip(), false),
                new CIMProperty("UserDataStripeDepthMin", CIMDataType.UINT64_T, setting.getUserDataStrip(), false),
                new CIMProperty("UserDataStripeDepthMax", CIMDataType.UINT64_T, setting.getUserDataStrip(), false),
                // ManagedElement
                new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "Unknown", false),
                new CIMProperty<String>("Caption", CIMDataType.STRING_T, cvSystemName, false),
                new CIMProperty<String>("Description", CIMDataType.STRING_T, cvSystemName, false) };

        // filterProperties trims the built instance to the requested property list.
        return new CIMInstance(retOP, retProps).filterProperties(propList);
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
        // The varargs are checked against the single expected GeneratedStorageSettingsIMPL type
        // before the cast below.
        ProviderLibs.validateVARArgs(new Class<?>[] { GeneratedStorageSettingsIMPL.class }, o, "CIM_StorageSetting");
        // Scheme, host, port, namespace and schema name come from the incoming path, while the
        // class name is fixed, so paths built here always name this class.
        GeneratedStorageSettingsIMPL setting = (GeneratedStorageSettingsIMPL) o[0];

        // setup keys identifying the setting
        CIMProperty<?>[] keys = {
                // key instance ID
                new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, setting.getInstanceID(), true) };

        // Create the object path that can be used the return the
        // CIMObjectPath
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_GeneratedThinProvisioningPoolSetting",
                keys, op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        // A WBEMException from the lookup or from generateInstance is rethrown unchanged, other
        // throwables become CIM_ERR_FAILED, and a null lookup falls through to CIM_ERR_NOT_FOUND.
        try {
            GeneratedStorageSettingsIMPL data = GeneratedStorageSettingInstrumentation.getGenSettings(op);
            if (data != null) {
                return generateInstance(op, propertyList, data);
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // create a WBEMException from our throwable and stack trace
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // let the caller know we didn't find anything
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    @Override
    public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
        // The setting is resolved from the instance's own object path, so the InstanceID in the
        // path decides which setting is changed.
        GeneratedStorageSettingsIMPL settings = GeneratedStorageSettingInstrumentation.getGenSettings(ci.getObjectPath());
        if (settings != null) {
            // Changes are applied to a clone, so the stored setting is left as it was if a
            // property or the validation below is rejected.
            GeneratedStorageSettingsIMPL newSettings = settings.clone();
            if (newSettings == null) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to copy existing settings!");
            }

            // if we have a propertyList
            if (propertyList != null) {
                // for all the properties in the cim instance, set them in our
                // modification
                for (String propName : propertyList) {
                    // get the cim property
                    CIMProperty<?> cpProperty = ci.getProperty(propName);

                    // if this is not the instance ID
                    if (propName.compareToIgnoreCase("InstanceID") != 0) {
                        // The property name is matched to InstanceID ignoring case, and every
                        // other listed property is copied onto the clone.
                        newSettings.setValue(cpProperty);
                    } else {
                        // else let's check before we go on...
                        String cvInstID = (String) cpProperty.getValue();
                        // The InstanceID value itself is compared case-sensitively, so a value
                        // differing only in case is rejected as an attempt to change the key.
                        if (cvInstID.compareTo(settings.getInstanceID()) != 0) {
                            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                                    "Passed in instance modifies InstanceID property, this is not valid");
                        }
                    }
                }
            } else {
                // get all the properties from the cim instance, set
                // them in our modification
                CIMProperty<?>[] cpProperties = ci.getProperties();
                // Without a property list, every non-null property on the instance is applied;
                // InstanceID is passed to setValue only when its value equals the stored one.
                for (CIMProperty<?> cpProperty : cpProperties) {
                    if (cpProperty != null) {
                        if ((cpProperty.getName().compareToIgnoreCase("InstanceID") == 0) && (!settings.getInstanceID().equals(cpProperty.getValue()))) {
                            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, String.format(
                                    "InstanceID can not be changed, old: %s, new %s", settings.getInstanceID(), cpProperty.getValue()));
                        } else {
                            newSettings.setValue(cpProperty);
                        }
                    }
                }
            }

            // The clone is persisted by modifyOrCreateSetting only when checkGeneratedSettings
            // accepts it; otherwise CIM_ERR_INVALID_PARAMETER is thrown.
            if (newSettings.checkGeneratedSettings()) {
                newSettings.modifyOrCreateSetting();
            } else {
                throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Invalid setting");
            }
        } else {
            // A path that resolves to no setting is reported as not found.
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Instance does not exist: " + ci);
        }
    }

}

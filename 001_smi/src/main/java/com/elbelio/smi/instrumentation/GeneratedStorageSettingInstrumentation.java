package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.GeneratedStorageSettingsIMPL;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The lookup of generated storage settings that the setting providers share.
 */
public class GeneratedStorageSettingInstrumentation {

    /**
     * Finds the setting a path names by its InstanceID key, among the settings of the device the
     * InstanceID names.
     *
     * @return the setting, or null if the path has no InstanceID or no device has such a setting
     * @throws WBEMException if a device's settings can not be built
     */
    public static GeneratedStorageSettingsIMPL getGenSettings(CIMObjectPath op) throws WBEMException {
        Object instanceID = op.getKeyValue("InstanceID");
        if (instanceID instanceof String) {
            for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", null, null)) {
                for (GeneratedStorageSettingsIMPL setting : GeneratedStorageSettingsIMPL.getGeneratedThinStorageSettings(device.getSerialNumber())) {
                    if (instanceID.equals(setting.getInstanceID())) {
                        return setting;
                    }
                }
            }
        }
        return null;
    }
}

/*
 * Serves CIM storage-volume instances for managed arrays. enumerate, getInstance and the cache
 * callbacks all turn a DeviceNumber into a keyed path through generateObjectPath and into a full
 * instance through getProperties, which also builds the volume's name strings with the static name
 * builders. Enumeration picks the candidate arrays, narrows them by the expected key values of an
 * association call, and lets DeviceNumber.getDNs feed a StorageVolumeCallbackHandler that passes
 * its results to the caller's iterator. processIndicationFilter switches listening flags; the
 * first subscription registers this object for LDEV cache updates and a shared NicknameChanged
 * listener for nickname updates, and the last one unregisters both. While listening, each cache
 * callback builds a creation, deletion or modification indication and delivers it through mHandle,
 * logging failures instead of throwing them.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageVolumeCallbackHandler;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VirtualLDEV;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

/**
 * HITACHI_StorageVolume provider
 */
public class StorageVolumeInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

    /**
     * Turns nickname cache changes into modification indications for the volume the nickname
     * belongs to; added and deleted nicknames produce nothing. It uses isListening, mHandle and
     * generateInstance from the enclosing provider.
     */
    private class NicknameChanged implements CacheUpdateNotifier {

        /**
         * Finds the volume a nickname belongs to: the array mapping comes from the nickname's
         * serial number, then the nickname's device number is searched on that array. A missing
         * mapping is thrown as CIM_ERR_FAILED. A volume that is not found, or any lookup failure,
         * is only logged and yields null.
         */
        private DeviceNumber getDNFromNickname(LDevNickname nick) throws WBEMException {
            DeviceNumber dn = null;
            String serialNumber = nick.getSerialNumber();
            // The serial number stored on the nickname selects which managed array is searched.
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
            if (null == device)
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Could not get RMIMapping for device with serial number: " + serialNumber);

            try {
                dn = DeviceNumber.find(nick.getDeviceNumber(), device.getRMIObject());
                if (dn == null) {
                    mLogger.severe("Unable to find a volume that with Device ID: " + nick.getDeviceNumber());
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageVolume modified indication instance", t);
            }
            return dn;
        }

        /**
         * Nickname additions and deletions are ignored, so subscribers see only label
         * modifications.
         */
        @Override
        public <T extends Serializable> void cacheItemAdded(T pObj) {
        }

        @Override
        public <T extends Serializable> void cacheItemDeleted(T pObj) {
        }

        @Override
        public <T extends Serializable> void cacheItemModified(T pObj) {
            // Nothing is done unless a subscription is active, so nickname changes cause no array
            // lookups while nobody listens.
            if (isListening()) {
                // The cast relies on this listener being registered only for the nickname callback
                // type, which is the only registration processIndicationFilter makes for it.
                LDevNickname nick = (LDevNickname) pObj;
                try {
                    // The volume is read again from the array, so the new instance carries the
                    // current properties, including the label that getVolumeLabel looks up.
                    DeviceNumber dn = getDNFromNickname(nick);

                    /* Get the full path of the instance */
                    /* -------------------------------------- */
                    CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
                            "HITACHI_StorageVolume", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

                    /* generate the new instance */
                    /* -------------------------------------- */
                    CIMInstance newInst = generateInstance(op, null, dn);

                    /* the previous instance is the new instance with its Label replaced */
                    /*************************************************************************/
                    CIMProperty<?>[] oldLabel = new CIMProperty[] { new CIMProperty<String>("Label", CIMDataType.STRING_T, nick.getNickname(),
                            false) };

                    // deriveInstance yields an instance whose Label is overwritten, so source and
                    // previous instances differ only in Label. The nickname carried by the cache
                    // object is used as the previous label value.
                    CIMInstance prevInst = newInst.deriveInstance(oldLabel);

                    /* deliver the indication */
                    /* ------------------------------------- */
                    if (newInst != null) {
                        // The indication pairs the current instance with the derived previous one
                        // and is delivered with no extra context argument.
                        IndicationHelper helper = new IndicationHelper(mHandle);
                        CIMInstance indication = helper.createInstModificationInstance(newInst, prevInst);
                        mHandle.deliverEvent(indication, null);
                    }

                } catch (Throwable t) {
                    // Every failure is logged and swallowed, so the cache update that triggered
                    // this callback is not interrupted.
                    mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageVolume modified indication instance", t);
                }
            }

        }

    }

    /**
     * One nickname listener is shared by all provider instances. getNicknameListener creates it
     * lazily, so register and unregister calls always receive the same object.
     */
    private static NicknameChanged nickNameListener = null;

    /**
     * Fixed property values shared by every volume instance; getProperties adds them unchanged, so
     * editing one changes the reported value for all volumes.
     */
    protected final static UnsignedInteger8 deltaReservation = ProviderConstants.UINT8_100;

    private final static UnsignedInteger16 enabledDefault = ProviderConstants.UINT16_TWO;

    private final static UnsignedInteger16 enabledState = ProviderConstants.UINT16_FIVE;

    protected final static UnsignedInteger16[] extentStatus = { ProviderConstants.UINT16_SIX, };

    /* these are static because they apply to every volume */
    protected final static UnsignedInteger16[] opStatus = { ProviderConstants.UINT16_TWO, };

    private final static Boolean primordial = Boolean.FALSE;

    private final static UnsignedInteger16 requestedState = ProviderConstants.UINT16_TWELVE;

    private final static Boolean sequentialAccess = Boolean.FALSE;

    /**
     * Holds a single status text for the single OK code in opStatus; OperationalStatus and
     * StatusDescriptions are index-aligned, so the two arrays must grow or shrink together.
     */
    private final static String statusDescs[] = { ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) };

    /**
     * Returns an array of ExtentDescriminator strings based on the usage value
     * 
     * @param usageVal
     * @return the extent discriminator strings
     */
    protected static String[] getExtentDiscriminator(UnsignedInteger16 usageVal) {

        // Maps the Usage value to discriminator strings. Usage 2 or 32768 gives only the Allocated
        // entry; 32769, 1 and every other value give Reserved followed by Allocated. For example
        // usage 3 falls into the final else and returns two entries. Every branch assigns an
        // array, so the result is never null.
        String extentDiscriminator[] = null;

        if (usageVal.compareTo(ProviderConstants.UINT16_TWO) == 0 || usageVal.compareTo(ProviderConstants.UINT16_32768) == 0) {
            extentDiscriminator = new String[] { "SNIA:Allocated" };
        } else if (usageVal.compareTo(ProviderConstants.UINT16_32769) == 0) {
            extentDiscriminator = new String[] { "SNIA:Reserved", "SNIA:Allocated", };
        } else if (usageVal.compareTo(ProviderConstants.UINT16_ONE) == 0) {
            extentDiscriminator = new String[] { "SNIA:Reserved", "SNIA:Allocated", };
        } else {
            // any other usage value, set the same as 32769
            extentDiscriminator = new String[] { "SNIA:Reserved", "SNIA:Allocated", };
        }
        return extentDiscriminator;
    }

    /**
     * Builds the encoded CU/LDEV field used only by the non-native layout of getR50Name. When the
     * flag is false, ProviderLibs.encodeCULDEVNumber(cu, ldev) is formatted as zero-padded decimal
     * of at least five digits and trimmed to five, so an encoded 300 formats as "00300". When the
     * flag is true it returns null, and getR50Name's native branch never appends it.
     */
    private static String getHPZZZZZ(boolean isHitachi, short cu, short ldev) {
        // checked for non hitachi HP system
        String t;
        if (!isHitachi) {
            /**** FOR HP *****/
            int encoded = ProviderLibs.encodeCULDEVNumber(cu, ldev);
            t = String.format("%05d", encoded);
            t = ProviderLibs.trimFromLeft(t, 5);
        } else {
            /**** FOR NON-HP *****/
            t = null;
        }
        return t;
    }

    /**
     * appends the R50 name for a volume that is not in VMS / TRU64 host mode
     * 
     * @throws WBEMException
     */
    private static void getR50Name(StringBuilder ret, RMIObjectMapping device, int serial, short dkc, short cu, short ldev, String model)
            throws WBEMException {
        // useSN5 picks the serial printed in hex by the native layout: the five-character form sn5
        // when set, or the full serial when a case group clears it.
        boolean useSN5 = true;
        // The serial is printed right-aligned to at least five characters, trimmed by
        // trimFromLeft, then stripped of padding and parsed back. A serial of 12345 gives sn5 =
        // 12345, and a serial of 42 formats as "   42" and parses to 42.
        String sn5Str = String.format("%5d", serial);
        sn5Str = ProviderLibs.trimFromLeft(sn5Str, 5);
        int sn5 = Integer.parseInt(sn5Str.trim());

        String r50;
        String YYYYSerial;
        // This flag chooses between the two layouts assembled after the switch: the native one
        // (true) and the one starting with "R500" (false).
        boolean isHitachi = device.isHitachiSystem();
        String ZZZZ = getHPZZZZZ(isHitachi, cu, ldev);

        // Each case group sets r50, a fixed segment, and YYYYSerial, a decimal serial segment, or
        // null when the native layout should print the serial in hex instead. Unrecognised model
        // strings are thrown as WBEMException, which propagates through getVirtualVolumeName and
        // stops instance generation.
        switch (model) {
        case "Raid500":
        {
            if (isHitachi) {
                // Native with this group: r50 is " R50" and useSN5 is cleared, so the hex field
                // uses the full serial instead of sn5.
                r50 = " R50";
                YYYYSerial = null;
                useSN5 = false;
            } else {
                r50 = " ";
                String t = String.format("%08d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 8);
            }
            break;
        }
        case "Raid600":
        case "Raid700":
        {
            // use the dkc digit
            if (isHitachi) {
                // The first character depends on the DKC number: dkc 0 gives " R50", any other
                // value gives "1R50". useSN5 is cleared here as well.
                r50 = String.format("%sR%s", (0 == dkc) ? " " : "1", "50");
                YYYYSerial = null;
                useSN5 = false;
            } else {
                // Non-native: the DKC number becomes a space plus three decimal digits, so dkc 1
                // gives " 001".
                r50 = String.format(" %03d", dkc);
                String t = String.format("%05d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 5);
            }
            break;
        }
        case "Raid800":
        {
            // From this case on, native groups leave useSN5 set, so their hex field uses sn5
            // rather than the full serial.
            if (isHitachi) {
                r50 = " 503";
                YYYYSerial = null;
            } else {
                // Non-native groups format the serial as at least five decimal digits, so 42
                // becomes "00042" before trimFromLeft.
                r50 = "003";
                String t = String.format("%05d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 5);
            }
            break;
        }
        case "Raid900":
        case "ZEUS2":
        case "ZEUS2_HB":
        case "ZEUS2_SO":
        case "ZEUS2_SO_HB":
        {
            if (isHitachi) {
                r50 = " 505";
                YYYYSerial = null;
            } else {
                r50 = "005";
                String t = String.format("%05d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 5);
            }
            break;
        }
        case "HM700":
        {
            if (isHitachi) {
                r50 = " 502";
                YYYYSerial = null;
            } else {
                r50 = "003";
                String t = String.format("%05d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 5);
            }
            break;
        }
        case "HM800 (H Model)":
        case "HM800 (M Model)":
        case "HM800 (S Model)":
        case "HM800":
        case "HM850 (S1 Model)":
        case "HM850 (S0 Model)":
        case "HM850 (XS Model)":
        case "HM850 (S2 Model)":
        case "HM850 (M Model)":
        case "HM850 (H Model)":
        case "HM850 (S1 Model) AFA":
        case "HM850 (S2 Model) AFA":
        case "HM850 (M Model) AFA":
        case "HM850 (H Model) AFA":
        case "HM850": {
            if (isHitachi) {
                r50 = " 504";
                YYYYSerial = null;
            } else {
                mLogger.severe("HM800 marked as non-Hitachi system.");
                r50 = "003";
                String t = String.format("%05d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 5);
            }
            break;
        }
        case "HM900":
        case "VSP E990":
        {
            if (isHitachi) {
                r50 = " 504";
                YYYYSerial = null;
            } else {
                mLogger.severe("HM800 marked as non-Hitachi system.");
                r50 = "003";
                String t = String.format("%05d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 5);
            }
            break;
        }
        case "VSP G1000/G1500 and VSP F1500":
        {
            if (isHitachi) {
                r50 = " 503";
                YYYYSerial = null;
            } else {
                r50 = "003";
                String t = String.format("%05d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 5);
            }
            break;
        }
        case "HUS110":
        case "HUS130":
        case "HUS150":
        {
            // This group uses a blank r50 and always sets YYYYSerial, so the native layout prints
            // an eight-digit decimal serial instead of a hex one, while the non-native layout gets
            // the fixed string "00000000".
            r50 = " ";
            if (isHitachi) {
                String t = String.format("%08d", serial);
                YYYYSerial = ProviderLibs.trimFromLeft(t, 8);
            } else {
                YYYYSerial = "00000000";
            }
            break;
        }
        case "UNKNOWN":
        default:
            // Unknown model strings cannot be named, so instance generation for such a volume
            // fails here.
            throw new WBEMException("Unable to generate volume name for model " + model);
        }

        // Native layout: the fixed vendor text, then either r50 plus a five-hex-digit serial or a
        // space-led decimal serial, then two hex digits each of CU and LDEV. For serial 12345 with
        // r50 " R50", cu 1 and ldev 0x2A, the formatted pieces are " R50", "03039", "01" and "2A".
        if (isHitachi) {
            ret.append("HITACHI");
            if (null == YYYYSerial) {
                ret.append(r50);
                // If formatting the serial throws NumberFormatException, the error is logged and
                // "00000" is written instead, so the name keeps its width.
                try {
                    if (useSN5) {
                        ret.append(ProviderLibs.trimFromLeft(String.format("%05X", sn5), 5));
                    } else {
                        ret.append(ProviderLibs.trimFromLeft(String.format("%05X", serial), 5));
                    }
                } catch (NumberFormatException e) {
                    mLogger.log(Level.SEVERE, "Unable to get serial number, using 0's", e);
                    ret.append(String.format("%05X", 0));
                }
            } else {
                // A separating space is added only when the serial segment does not already begin
                // with one.
                if (!YYYYSerial.startsWith(" ")) {
                    ret.append(" ");
                }
                ret.append(YYYYSerial);
            }
            String t = String.format("%02X", cu);
            ret.append(ProviderLibs.trimFromLeft(t, 2));
            t = String.format("%02X", ldev);
            ret.append(ProviderLibs.trimFromLeft(t, 2));
        } else {
            // Non-native layout: "R500", a space, r50, the decimal serial, a literal 0, the
            // five-digit encoded CU/LDEV from getHPZZZZZ and a trailing space.
            ret.append("R500");
            ret.append(' ');
            ret.append(r50);
            ret.append(YYYYSerial);
            ret.append('0'); // leading zero before the encoded CU/LDEV
            ret.append(ZZZZ);
            ret.append(' ');

        }
    }

    /**
     * generates the volume name for a normal volume
     * 
     * @param dn
     * @return the generated name
     * @throws WBEMException
     */
    protected static String getVolumeName(DeviceNumber dn) throws WBEMException {

        // Builds the physical-volume name that getVirtualVolumeData passes into
        // OtherIdentifyingInfo. It looks up the array, tries to read the host mode of the volume's
        // first LUN port, and then picks one of three layouts. Host modes 5 and 7 give hex
        // identifiers behind a fixed prefix. Any other value, including -1 when the lookup fails
        // or no LUN port exists, gives the vendor text, " 504", the serial in hex and CU/LDEV in
        // hex. Unlike getVirtualVolumeName it ignores the model and any virtual LDEV.
        String serialNumber = dn.getSerialNumber();
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
        if (null == device) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not get RMIMapping for device with serial number: "
                    + dn.getSerialNumber());
        }

        // The serial-number string must be a decimal integer; anything else throws
        // NumberFormatException out of this method.
        int serial = Integer.parseInt(serialNumber);
        short cu = dn.getCu();
        short ldev = dn.getLdev();

        /*************************************************************************/
        /*** this will set hostMode to -1 if we can not get it ***/
        short hostMode = -1;
        // A first LUN port of -1 means the volume has no LUN path, so the port query is skipped
        // and hostMode stays -1.
        if (dn.getFirstLUNPort() != -1) {
            try {
                CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
                // Only host groups on the first LUN port are queried, and the host mode of the
                // first entry returned is used; a null or empty result leaves hostMode at -1.
                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null, null,
                        Short.toString(dn.getFirstLUNPort()), null, null, false, null, true);
                List<PortandHostGroupInfo> phgis = callback.getReturnValue();
                callback = null;
                if (phgis != null && phgis.size() > 0) {
                    PortandHostGroupInfo phgi = phgis.get(0);
                    hostMode = phgi.getHostMode().shortValue();
                }
            }
            // ignore error, we just won't be able to do VMS/Tru64 names
            catch (Throwable we) {
                mLogger.log(Level.SEVERE, "Exception occurred getting hostMode for DeviceNumber: " + dn + " using default for Host Mode", we);
                hostMode = -1;
            }
        }
        /*************************************************************************/
        String sn5Str = String.format("%5d", serial);
        sn5Str = ProviderLibs.trimFromLeft(sn5Str, 5);
        int sn5 = Integer.parseInt(sn5Str.trim());
        int u;

        // u records whether sn5 lies in 1 to 0xFFFE and is written as one digit of the hex
        // identifier: serial 12345 gives u = 1, while 0 or 70000 gives u = 2.
        if (1 <= sn5 && sn5 < 0xFFFF) {
            u = 1;
        } else {
            u = 2;
        }

        /*
         * ZZZZ is CU and LDEV in hex
         */
        StringBuilder sbZZZZ = new StringBuilder();
        // ZZZZ is two hex digits of CU followed by two of LDEV; cu 1 and ldev 0x2A format as "01"
        // and "2A".
        String t = String.format("%02X", cu);
        sbZZZZ.append(ProviderLibs.trimFromLeft(t, 2));
        t = String.format("%02X", ldev);
        sbZZZZ.append(ProviderLibs.trimFromLeft(t, 2));

        // vvvv is sn5 as four hex digits; 12345 formats as "3039".
        t = String.format("%04X", sn5);
        String vvvv = ProviderLibs.trimFromLeft(t, 4);
        StringBuilder ret = new StringBuilder();

        // Host mode 5: prefix, u, "2", vvvv, "00", "504", sn5 as five hex digits, "0000" and ZZZZ.
        if (5 == hostMode) {
            ret.append("60060E80");
            ret.append(u);
            ret.append("2");
            ret.append(vvvv);
            ret.append("00");
            ret.append("504");
            t = String.format("%05X", sn5);
            ret.append(ProviderLibs.trimFromLeft(t, 5));
            ret.append("0000");
            ret.append(sbZZZZ.toString());
        } else if (7 == hostMode) {
            ret.append("60060E80");
            ret.append(u);
            ret.append("2");
            ret.append(vvvv);
            ret.append("00000900");
            t = String.format("%06X", sn5);
            ret.append(ProviderLibs.trimFromLeft(t, 6));
            ret.append(sbZZZZ.toString());
        } else {
            ret.append("HITACHI");
            ret.append(' ');
            ret.append("504");
            t = String.format("%05X", sn5);
            ret.append(ProviderLibs.trimFromLeft(t, 5));
            ret.append(sbZZZZ.toString());
        }

        return ret.toString();
    }

    /**
     * generates virtual volume name given the underlying dn and virtual volume Vdn
     * 
     * @param dn
     * @param vDN
     * @return the generated name
     * @throws WBEMException
     */
    protected static String getVirtualVolumeName(DeviceNumber dn, VirtualLDEV vDN) throws WBEMException {

        // Builds the Name property. When a virtual LDEV is given, its serial, model and
        // DKC/CU/LDEV replace the physical ones, but the volume flag and host mode still come from
        // the physical DeviceNumber. Volumes with flag 1 get a short CU-plus-device-ID name; all
        // others are routed by host mode to getVMSTru64Name (5 or 7) or getR50Name (everything
        // else).
        String serialNumber = dn.getSerialNumber();
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
        if (null == device) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not get RMIMapping for device with serial number: "
                    + dn.getSerialNumber());
        }
        int serial;
        String model;
        short dkc, cu, ldev;

        if (null == vDN) {
            serial = Integer.parseInt(serialNumber);
            // Without a virtual LDEV, the array's own storage type is the model string matched by
            // the naming switches.
            model = device.getRMIObject().smisGetStorageType();
            dkc = dn.getLdkc();
            cu = dn.getCu();
            ldev = dn.getLdev();
        } else {
            Long serNum = vDN.getvSerialNum();
            serial = serNum.intValue();

            BaseDeviceNumber bdn = vDN.getVirtLDEVInfo();
            // The virtual DKC is the first value parsed out of the virtual device-ID string, while
            // CU and LDEV come from the virtual record's getters.
            short vals[] = BaseDeviceNumber.getDevIdStringValues(bdn.getDNAsString());
            dkc = vals[0];
            ldev = bdn.getLdev();
            cu = bdn.getCu();

            model = vDN.getVModelNameType();
        }

        // volumes with volume flag 1 are named from the CU and the device ID
        if (1 == dn.getVolumeFlag()) {
            // The device-ID string is taken from the virtual LDEV when there is one, and CU is
            // printed in decimal, so cu 12 with ID string S gives "12+S". This return comes before
            // the host-mode query, so these names need no port lookup.
            String dnAsString = null == vDN ? dn.getDNAsString() : vDN.getVirtLDEVInfo().getDNAsString();
            return String.valueOf(cu) + "+" + dnAsString;
        }

        /*************************************************************************/
        /*** this will set hostMode to -1 if we can not get it ***/
        short hostMode = -1;
        // Same host-mode lookup as getVolumeName, always made on the physical volume's first LUN
        // port.
        if (dn.getFirstLUNPort() != -1) {
            try {
                CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
                PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null, null,
                        Short.toString(dn.getFirstLUNPort()), null, null, false, null, true);
                List<PortandHostGroupInfo> phgis = callback.getReturnValue();
                callback = null;
                if (phgis != null && phgis.size() > 0) {
                    PortandHostGroupInfo phgi = phgis.get(0);
                    hostMode = phgi.getHostMode().shortValue();
                }
            }
            // ignore error, we just won't be able to do VMS/Tru64 names
            catch (Throwable we) {
                mLogger.log(Level.SEVERE, "Exception occurred getting hostMode for DeviceNumber: " + dn + " using default for Host Mode", we);
                hostMode = -1;
            }
        }
        /*************************************************************************/

        StringBuilder ret = new StringBuilder();

        if (hostMode == 5 || hostMode == 7) {
            // host mode 5 (VMS) or 7 (Tru64) uses the VMS / Tru64 name format
            getVMSTru64Name(ret, serial, dkc, cu, ldev, hostMode, model);

        } else
        // all other host modes use the R50 name
        {
            // getR50Name needs the mapping only for its system-type flag.
            getR50Name(ret, device, serial, dkc, cu, ldev, model);
        }

        return ret.toString();
    }

    /**
     * gets the virtual volume name for a volume with the host mode for VMS or Tru64
     */
    private static void getVMSTru64Name(StringBuilder ret, int serial, short dkc, short cu, short ldev, short hostMode, String model)
            throws WBEMException {

        // Same five-character serial derivation as getR50Name. Here u starts at 0 for sn5 in 1 to
        // 0xFFFE and at 1 otherwise, and some model groups below add one.
        String sn5Str = String.format("%5d", serial);
        sn5Str = ProviderLibs.trimFromLeft(sn5Str, 5);
        int sn5 = Integer.parseInt(sn5Str.trim());
        int u;

        if (1 <= sn5 && sn5 < 0xFFFF) {
            u = 0;
        } else {
            u = 1;
        }
        String VMS_TRU64;
        char v;
        String xx;

        // These three models have their own layout that does not depend on hostMode: a
        // ten-character prefix and one model digit chosen by u, then sn5 as four hex digits, "0",
        // sn5 as eight hex digits, "0000" and CU/LDEV in hex. For the first of them with sn5 12345
        // and u 0 the digit is "4", followed by "3039", "0" and "00003039".
        if ("HUS110".equals(model) || "HUS130".equals(model) || "HUS150".equals(model)) {
            VMS_TRU64 = "60060E8010";
            switch (model) {
            case "HUS110":
                VMS_TRU64 += (0 == u) ? "4" : "5";
                break;
            case "HUS130":
                VMS_TRU64 += (0 == u) ? "2" : "3";
                break;
            case "HUS150":
                VMS_TRU64 += String.valueOf(u);
                break;
            }
            String t = String.format("%04X", sn5);
            ret.append(VMS_TRU64);
            ret.append(ProviderLibs.trimFromLeft(t, 4));
            ret.append("0");
            t = String.format("%08X", sn5);
            ret.append(t);
            ret.append("0000");
            t = String.format("%02X", cu);
            ret.append(ProviderLibs.trimFromLeft(t, 2));
            t = String.format("%02X", ldev);
            ret.append(ProviderLibs.trimFromLeft(t, 2));
        } else {

            // For other models the switch sets v, a single model digit, and xx, a middle segment
            // that for later models depends on hostMode, and may raise u by one. Models without a
            // layout here throw WBEMException; the three models handled above never reach this
            // switch.
            switch (model) {
            case "Raid500":
            {
                v = '4';
                // Earlier layouts carry the DKC number in xx: "00%02X" with dkc 1 gives "0001",
                // while the next two cases give "01".
                xx = String.format("00%02X", dkc);
                break;
            }
            case "Raid600":
            {
                v = '5';
                xx = String.format("%02X", dkc);
                break;
            }
            case "Raid700":
            {
                v = '6';
                xx = String.format("%02X", dkc);
                break;
            }
            case "Raid800":
            {
                v = '7';
                // Host mode 5 takes a short xx followed later by a five-digit serial and "0000";
                // host mode 7 takes "00000900" followed by a six-digit serial.
                if (5 == hostMode) {
                    xx = "00003";
                } else {
                    xx = "00000900";
                }
                break;
            }
            case "ZEUS2":
            case "ZEUS2_HB":
            case "ZEUS2_SO":
            case "ZEUS2_SO_HB":
            case "Raid900":
            {
                v = '8';
                if (5 == hostMode) {
                    xx = "00505";
                    // Incrementing u makes the digit after the prefix 1 or 2 instead of 0 or 1.
                    u++;
                } else {
                    xx = "00000900";
                }
                break;
            }
            case "HM700":
            {
                v = '3';
                u++;
                if (5 == hostMode) {
                    xx = "00502";
                } else {
                    xx = "00000900";
                }
                break;
            }
            case "HM800 (H Model)":
            case "HM800 (M Model)":
            case "HM800 (S Model)":
            case "HM800":
            case "HM850 (S1 Model)":
            case "HM850 (S0 Model)":
            case "HM850 (XS Model)":
            case "HM850 (S2 Model)":
            case "HM850 (M Model)":
            case "HM850 (H Model)":
            case "HM850 (S1 Model) AFA":
            case "HM850 (S2 Model) AFA":
            case "HM850 (M Model) AFA":
            case "HM850 (H Model) AFA":
            case "HM850": {
                v = '2';
                u++;
                if (5 == hostMode) {
                    xx = "00504";
                } else {
                    xx = "00000900";
                }
                break;
            }
            case "HM900":
            case "VSP E990":
            {
                v = '2';
                u++;
                if (5 == hostMode) {
                    xx = "00504";
                } else {
                    xx = "00000900";
                }
                break;
            }
            case "HUS110":
            case "HUS130":
            case "HUS150":
            case "VSP G1000/G1500 and VSP F1500":
            case "UNKNOWN":
            default: {
                throw new WBEMException("Unable to generate VMS volume name for model " + model);
            }
            }

            // The result is the prefix, u, v, sn5 as four hex digits, xx, then for host mode 5 sn5
            // as five hex digits plus "0000", otherwise sn5 as six hex digits, then CU and LDEV.
            // For a group with v = '8' in host mode 5 with sn5 12345, cu 1 and ldev 0x2A, u
            // becomes 1 and the pieces are "1", "8", "3039", "00505", "03039", "0000", "01", "2A".
            VMS_TRU64 = String.format("60060E80%1d", u);
            ret.append(VMS_TRU64);
            ret.append(v);

            String t = String.format("%04X", sn5);
            ret.append(ProviderLibs.trimFromLeft(t, 4));
            ret.append(xx);
            if (5 == hostMode) {
                t = String.format("%05X", sn5);
                ret.append(ProviderLibs.trimFromLeft(t, 5));
                ret.append("0000"); // extra 0000
            } else {
                t = String.format("%06X", sn5);
                ret.append(ProviderLibs.trimFromLeft(t, 6));
            }
            t = String.format("%02X", cu);
            ret.append(ProviderLibs.trimFromLeft(t, 2));
            t = String.format("%02X", ldev);
            ret.append(ProviderLibs.trimFromLeft(t, 2));
        }
    }

    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {

        // Runs only while some subscription is active. The path built here has no keys;
        // generateInstance derives the keyed path from the DeviceNumber and keeps host and
        // namespace from this one.
        if (isListening()) {
            try {
                /* Get the full path of the instance */
                /* -------------------------------------- */
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
                        "HITACHI_StorageVolume", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

                /* generate the instance */
                /* -------------------------------------- */
                CIMInstance sourceInstance = generateInstance(op, null, pObj);

                /* deliver the indication */
                /* ------------------------------------- */
                IndicationHelper helper = new IndicationHelper(mHandle);
                // The cached object must be a DeviceNumber because generateInstance casts its
                // first argument; the null property list keeps every property.
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);

                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                // Failures are logged and swallowed so the cache update that triggered the
                // callback continues.
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageVolume added indication instance", t);
            }

        }

    }

    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        // For deletions the instance is built from the removed cache object itself; the volume is
        // not looked up again with DeviceNumber.find.
        if (isListening()) {
            try {
                /* Get the full path of the instance */
                /* -------------------------------------- */
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
                        "HITACHI_StorageVolume", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

                /* generate the instance */
                /* -------------------------------------- */
                CIMInstance sourceInstance = generateInstance(op, null, pObj);

                /* deliver the indication */
                /* ------------------------------------- */
                IndicationHelper helper = new IndicationHelper(mHandle);
                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);

                mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageVolume deleted indication instance", t);
            }

        }

    }

    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {

        if (isListening()) {
            try {
                /* Get the full path of the instance */
                /* -------------------------------------- */
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs.getImplementationNamespace(),
                        "HITACHI_StorageVolume", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

                /* create the previous instance from the passed in object */
                /*************************************************************************/
                DeviceNumber dn = (DeviceNumber) pObj;

                // pObj is taken as the previous state: its instance becomes the previous instance
                // before the volume is looked up again by its device-ID string.
                CIMInstance prevInstance = generateInstance(op, null, pObj);

                /* generate the new instance */
                /* -------------------------------------- */
                String serialNumber = dn.getSerialNumber();
                // A missing mapping is thrown inside the try, so like every other failure here it
                // ends up only in the log.
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
                if (null == device) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not get RMIMapping for device with serial number: " + serialNumber);
                }
                // A fresh find on the array supplies the current state; when it returns null the
                // change cannot be described and only a log entry is written.
                DeviceNumber newInst = DeviceNumber.find(dn.getDNAsString(), device.getRMIObject());

                /* deliver the indication */
                /* ------------------------------------- */
                if (newInst != null) {
                    CIMInstance sourceInstance = generateInstance(op, null, newInst);
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
                    mHandle.deliverEvent(indication, null);
                } else {
                    mLogger.severe("Unable to find a volume that with Device ID: " + dn.getDNAsString());
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_StorageVolume modified indication instance", t);
            }

        }

    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // Candidate arrays come from ProviderLibs.getManagedDevices, with SystemName as the key
        // used to match the path and expected values.
        Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues, new String[] { "SystemName",
                "InstanceID" });

        try {
            // Not using filter
            String expSysName = null;
            String expInstID = null;
            String refInstID = null;
            String expDeviceID = null;
            String expPoolID = null;
            UnsignedInteger16 expUsage = null;
            Integer fb4 = null;
            Integer pg=null;
            // expectedValues is set for association traversals, and those require exactly one
            // candidate array; otherwise the iterator is finished empty and the method returns.
            // Because of this the refInstID rewrite inside the loop runs at most once. Absent keys
            // leave their expected value null.
            if (null != expectedValues) {
                if (1 != devices.size()) {
                    mLogger.log(Level.SEVERE,
                            "{0} called with parameters for an association call, no device infoavailable. expValues: {1}, devices found: {2}",
                            new Object[] { "HITACHI_StorageVolume", expectedValues, devices.size() });
                    if (null != iter) {
                        iter.done();
                    }
                    return;
                }
                expSysName = (String) expectedValues.get("SystemName");
                expInstID = (String) expectedValues.get("InstanceID");
                refInstID = (String) expectedValues.get("HITACHI_StorageVolume");
                expDeviceID = (String) expectedValues.get("DeviceID");
                expPoolID = (String) expectedValues.get("PoolID");
                expUsage = (UnsignedInteger16) expectedValues.get("Usage");
                // fb4 selects a different getDNs overload; pg is optional and becomes -1 when
                // absent.
                fb4 = (Integer) expectedValues.get("fb4");
                pg = (Integer) expectedValues.get("pg");
            }

            // passes the callback results on to the iterator given to us
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

            // for each device, call enum
            for (RMIObjectMapping device : devices) {
                RMIObjectCache rmiObj = device.getRMIObject();
                String systemName = device.getStorageSystemName();
                // System names are compared ignoring case; a null expected name accepts every
                // array.
                if (null != expSysName && !expSysName.equalsIgnoreCase(systemName)) {
                    // not this device
                    continue;
                }
                ChassisArrayGroup cag = null;
                // An InstanceID is parsed into chassis and array-group numbers, and that group
                // must exist on the array, otherwise enumeration fails with CIM_ERR_FAILED.
                if (null != expInstID) {

                    Integer ret[] = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
                    cag = ChassisArrayGroup.find(rmiObj, null, ret[0], ret[1], isObjectPath);
                    if (null == cag) {
                        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "unable to locate required array group: " + expInstID);
                    }
                } else if (null != refInstID) {
                    // A referenced volume ID keeps only the part after the last dot, so
                    // "StorageVolume:SYS.X" becomes "X", matching the Caption text built in
                    // getProperties. With no dot, lastIndexOf returns -1 and the whole string is
                    // kept.
                    int dnIdx = refInstID.lastIndexOf(".");
                    refInstID = refInstID.substring(dnIdx + 1);
                }
                // The handler receives the expected DeviceID, InstanceID, Usage and array group
                // along with this provider, and its output reaches the caller through deviceIter.
                StorageVolumeCallbackHandler<DeviceNumber> callback = new StorageVolumeCallbackHandler<DeviceNumber>(deviceIter, isObjectPath,
                        refInfo, op, propertyList, expDeviceID, expInstID,
                        expUsage,
                        cag, VolumeTypeEnum.ALL, this);
             
                // Three lookup shapes: fb4 given, no PoolID, or a PoolID.
                if (expPoolID == null) {
                    if (fb4!=null){
                        // With fb4 present the overload receives fb4 and pg (or -1) and no
                        // reference ID.
                        DeviceNumber.getDNs(rmiObj, callback, isObjectPath, true, null,fb4,pg==null?-1:pg,-1);
                    }else {
                    // Full data is requested unless the caller asked for an empty property list; a
                    // null list counts as all properties.
                    DeviceNumber.getDNs(rmiObj, callback, isObjectPath, (null == propertyList || propertyList.length > 0), refInstID, true);
                    }
                } else {
                    /*
                     * We had a PoolID set... Lets get all of the volumes in that pool
                     */
                    short thinPoolID = Short.parseShort(expPoolID);
                    // The PoolID must parse as a short, otherwise the NumberFormatException is
                    // wrapped as CIM_ERR_FAILED below; only volumes of that pool of the
                    // AOUVOL_OR_QSVVOL type are requested.
                    DeviceNumber.getDNs(rmiObj, callback, thinPoolID, true, VolumeTypeEnum.AOUVOL_OR_QSVVOL);
                }
            }
        } catch (WBEMException we) {
            // The error is recorded on the iterator and the iterator closed before rethrowing, so
            // both the consumer and the caller see the failure.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Non-WBEM failures are wrapped as CIM_ERR_FAILED with the original as cause, then
            // reported the same way.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        finally {
            // On success the iterator is marked done; after an error it is already closed and is
            // left alone.
            if (null != iter && !iter.isClosed())
                iter.done();
        }

    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws WBEMException {
        // generate the CIM Object path
        CIMObjectPath dnOP = generateObjectPath(op, o);

        // The path is built first because generateObjectPath validates that the first argument is
        // a BaseDeviceNumber; this cast further requires a DeviceNumber.
        DeviceNumber devNum = (DeviceNumber) o[0];
        String serialNumber = devNum.getSerialNumber();

        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
        if (null == device) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not get RMIMapping for device with serial number: "
                    + devNum.getSerialNumber());
        }
        // otherwise generate an instance
        try {
            // filterProperties cuts the full property set down to the requested list; any failure
            // while building properties, including a WBEMException, is rethrown as CIM_ERR_FAILED
            // with the cause attached.
            CIMProperty<?>[] retProps = getProperties(propertyList, dnOP.getKeys(), devNum);
            return new CIMInstance(dnOP, retProps).filterProperties(propertyList);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException {
        // Rejects argument lists that do not start with a BaseDeviceNumber, then builds the four
        // keys. DeviceID is the device-ID string, which getInstance and modifyInstance later
        // resolve with DeviceNumber.find.
        ProviderLibs.validateVARArgs(new Class[] { BaseDeviceNumber.class }, o, "HITACHI_StorageVolume");

        BaseDeviceNumber deviceNum = (BaseDeviceNumber) o[0];

        // The system name comes from the array mapping found by the volume's serial number.
        String systemName = RMIObjectMapping.getRMIObjectMapping(deviceNum.getSerialNumber()).getStorageSystemName();

        // Fill in the keys in the path...
        CIMProperty<?>[] keys = {
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_StorageVolume", true),
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true),
                new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceNum.getDNAsString(), true), };
        // Scheme, host, port and namespace are taken from the incoming path; only the class name
        // and keys are replaced.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageVolume", keys,
                "http://schemas.vendor.example/wbem/wsman/1/vsp");
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        // The array is resolved from the SystemName key; a volume is returned only when DeviceID
        // is present and both class-name keys match, ignoring case.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try {
            // Each key is read only when present, so a missing key yields null rather than an
            // exception.
            String ccName = null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null;
            String sccName = null != op.getKey("SystemCreationClassName") ? (String) op.getKey("SystemCreationClassName").getValue() : null;
            String deviceIDKeyVal = null != op.getKey("DeviceID") ? (String) op.getKey("DeviceID").getValue() : null;

            if (null != deviceIDKeyVal && "HITACHI_StorageVolume".equalsIgnoreCase(ccName)
                    && "HITACHI_StorageSystem".equalsIgnoreCase(sccName)) {

                RMIObjectCache rmiObj = device.getRMIObject();

                // A null result falls through to CIM_ERR_NOT_FOUND, as do mismatched class names
                // and a missing DeviceID.
                DeviceNumber dn = DeviceNumber.find(deviceIDKeyVal, true, rmiObj);

                if (dn != null) {
                    return generateInstance(op, propertyList, dn);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Non-WBEM failures are wrapped as CIM_ERR_FAILED; WBEMExceptions pass through
            // unchanged.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Lazily creates the shared listener; returning the same object every time lets
     * unregisterUpdateCallback remove exactly what registerUpdateCallback added.
     */
    private synchronized NicknameChanged getNicknameListener() {
        if (nickNameListener == null)
            nickNameListener = new NicknameChanged();
        return nickNameListener;
    }

    CIMProperty<?>[] getProperties(String[] propertyList, CIMProperty<?>[] keys, DeviceNumber dn) throws WBEMException {
        // Assembles every property of a volume instance in one list: keys first, then values read
        // from the DeviceNumber, the fixed static values, text built from the system name and LDEV
        // ID, label data, tiering selection, and last the virtual-volume and name properties from
        // getVirtualVolumeData. The array mapping must exist for the serial number or
        // CIM_ERR_FAILED is thrown.
        String serialNumber = dn.getSerialNumber();
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);
        if (null == device) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not get RMIMapping for device with serial number: " + serialNumber);
        }
        ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        UnsignedInteger16 usage = dn.getUsageValue();

        ProviderLibs.addKeysToProperties(keys, props);

        props.add(new CIMProperty<UnsignedInteger16>("Usage", CIMDataType.UINT16_T, usage, false));
        props.add(new CIMProperty<Boolean>("IsComposite", CIMDataType.BOOLEAN_T, Boolean.valueOf(false), false));

        UnsignedInteger16 valConsistsOf = null;
        try {
            // A failure reading ConsistsOf is logged as a warning and the property is added with a
            // null value instead of aborting the instance.
            valConsistsOf = dn.getConsistsOf(null);
        } catch (Exception e) {
            mLogger.log(Level.WARNING, "Error getting data", e);
        }
        props.add(new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, valConsistsOf, false));

        props.add(new CIMProperty<UnsignedInteger64>("Consumed", CIMDataType.UINT64_T,
                new UnsignedInteger64(BigInteger.valueOf(dn.getSpaceConsumed())), false));
        props.add(new CIMProperty<UnsignedInteger16>("LDKCNumber", CIMDataType.UINT16_T, new UnsignedInteger16(dn.getLdkc()), false));
        // NameFormat and NameNamespace both depend on the volume flag, the same flag that switches
        // getVirtualVolumeName to its short CU-plus-ID form.
        props.add(new CIMProperty<UnsignedInteger16>("NameFormat", CIMDataType.UINT16_T, ProviderLibs.getNameFormat(dn.getVolumeFlag()), false));
        
        props.add(new CIMProperty<UnsignedInteger16>("NameNamespace", CIMDataType.UINT16_T, ProviderLibs.getNameNameSpace(device, dn.getVolumeFlag()), false));
      
        props.add(new CIMProperty<UnsignedInteger16>("DataOrganization", CIMDataType.UINT16_T, dn.getDataOrganization(), false));
        props.add(new CIMProperty<String>("OtherNameFormat", CIMDataType.STRING_T, ProviderLibs.getOtherNameFormat(dn), false));
        props.add(new CIMProperty<String>("OtherNameNamespace", CIMDataType.STRING_T, "VPD83Type3", false));
        String purpose = null;
        // Purpose is set only for command devices and stays null otherwise.
        if (dn.isBLUPathCmdDev()) {
            purpose = "CommandDevice";
        }
        props.add(new CIMProperty<String>("Purpose", CIMDataType.STRING_T, purpose, false));
        props.add(new CIMProperty<String>("ErrorMethodology", CIMDataType.STRING_T, dn.getRaidLevel(), false));
        props.add(new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, dn.getBlockSize(), false));
        props.add(new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, dn.getNumOfBlocks(), false));
        // ConsumableBlocks reports the same count as NumberOfBlocks.
        props.add(new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, dn.getNumOfBlocks(), false));

        // The parsed RAID level drives the two redundancy flags below: both are true for every
        // level except RAID0 and UNKNOWN.
        ProviderConstants.RAID_Level raidLevel = ProviderLibs.getRaidLevelFromString(dn.getRaidLevel());

        props.add(new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T, Boolean.valueOf(
                raidLevel != ProviderConstants.RAID_Level.RAID0 && raidLevel != ProviderConstants.RAID_Level.UNKNOWN), false));
        props.add(new CIMProperty<Boolean>("SequentialAccess", CIMDataType.BOOLEAN_T, sequentialAccess, false));
        props.add(new CIMProperty<UnsignedInteger16[]>("ExtentStatus", CIMDataType.UINT16_ARRAY_T, extentStatus, false));
        props.add(new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.valueOf(
                raidLevel != ProviderConstants.RAID_Level.RAID0 && raidLevel != ProviderConstants.RAID_Level.UNKNOWN), false));
        UnsignedInteger16 valDataRedendancy = new UnsignedInteger16(ProviderLibs.getDataRedudancy(dn.getRaidLevel()));
        props.add(new CIMProperty<UnsignedInteger16>("DataRedundancy", CIMDataType.UINT16_T, valDataRedendancy, false));
        UnsignedInteger16 valPackageRedundancy = new UnsignedInteger16(ProviderLibs.getPackageRedudancy(dn.getRaidLevel()));
        props.add(new CIMProperty<UnsignedInteger16>("PackageRedundancy", CIMDataType.UINT16_T, valPackageRedundancy, false));
        props.add(new CIMProperty<UnsignedInteger8>("DeltaReservation", CIMDataType.UINT8_T, deltaReservation, false));
        props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, primordial, false));
        props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, enabledState, false));
        props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, requestedState, false));
        props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, enabledDefault, false));
        props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, opStatus, false));
        props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, statusDescs, false));
        props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, dn.getHealthState(), false));

        // Caption and Description are "StorageVolume:" plus system name, a dot and the LDEV ID
        // string, for example "StorageVolume:SYS.X"; enumerate relies on the part after the last
        // dot when resolving a referenced volume.
        StringBuilder poolID = new StringBuilder("StorageVolume:");
        try {
            poolID = poolID.append(device.getStorageSystemName());

        }
        // Pass along the WBEMException to keep the original exception information
        catch (WBEMException we) {
            throw we;
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get system name", null, e);
        }

        poolID = poolID.append(".");
        poolID = poolID.append(dn.getLDEVIDString());

        String value = poolID.toString();
        // ElementName prefers the nickname and falls back to the caption text when the nickname is
        // null or empty; Label is the nickname or an empty string.
        String label = getVolumeLabel(dn);
        props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, value, false));
        props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, value, false));
        props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, (null != label && 0 != label.length()) ? label : value, false));

        props.add(new CIMProperty<String>("CUImage", CIMDataType.STRING_T, ProviderLibs.getCUImage(dn), false));
        props.add(new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T, ProviderLibs.getSubSystemIDString(dn), false));
        props.add(new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T, ProviderLibs.getEmulatedDevice(dn), false));
        props.add(new CIMProperty<Boolean>("CanDelete", CIMDataType.BOOLEAN_T, Boolean.valueOf(true), false));
        // ThinlyProvisioned follows isAOUVol, the same test that gates the pool lookup in
        // getStorageTieringSelection.
        props.add(new CIMProperty<Boolean>("ThinlyProvisioned", CIMDataType.BOOLEAN_T, Boolean.valueOf(dn.isAOUVol()), false));
        props.add(new CIMProperty<UnsignedInteger16>("ExtentType", CIMDataType.UINT16_T, ProviderLibs.getExtentType(dn), false));
        props.add(new CIMProperty<String>("Label", CIMDataType.STRING_T, (null == label) ? "" : label, false));

        String[] extentDiscriminator = getExtentDiscriminator(usage);
        props.add(new CIMProperty<String[]>("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T, extentDiscriminator, false));

        props.add(new CIMProperty<UnsignedInteger16>("StorageTieringSelection", CIMDataType.UINT16_T, getStorageTieringSelection(dn), false));

        // Virtual-volume data and both name strings are added here; any WBEMException from naming,
        // such as an unknown model, aborts the whole instance.
        getVirtualVolumeData(device, dn, props);

        RMIObjectCache rmiObj = device.getRMIObject();
        props.add(new CIMProperty<Boolean>("IsCompressed", CIMDataType.BOOLEAN_T, dn.isCompressed(rmiObj), false));
        // Compression state and rate are always reported as null.
        props.add(new CIMProperty<UnsignedInteger16>("CompressionState", CIMDataType.UINT16_T, null, false));
        props.add(new CIMProperty<UnsignedInteger16>("CompressionRate", CIMDataType.UINT16_T, null, false));

        return props.toArray(new CIMProperty[props.size()]);
    }

    private UnsignedInteger16 getStorageTieringSelection(DeviceNumber dn) {
        // Returns 2 for every volume except an AOU volume whose thin pool has bit 0x80 of its tier
        // control info set, which gets 3: tier control info 0x81 gives 3 and 0x01 gives 2. A
        // missing pool or a lookup WBEMException is logged and the result stays 2.
        UnsignedInteger16 ret = ProviderConstants.UINT16_TWO;

        if (dn.isAOUVol()) {
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
            try {
                ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getThinPoolID(), ThinPool.ThinPoolType.AOU);
                if (null != tp) {
                    if ((tp.getTierControlInfo() & 0x80) != 0) {
                        ret = ProviderConstants.UINT16_THREE;
                    }
                } else {
                    mLogger.log(Level.WARNING,
                            "Could not find ThinPool {0} (which should conatin DN {1}) , defaulting tiering relocation to '3'",
                            new Object[] { dn.getThinPoolID(), dn.getDn() });
                }
            }
            // errors are logged only, so they don't stop the enumeration of LDEVs
            catch (WBEMException e) {
                mLogger.log(Level.SEVERE, "Error finding ThinPool {0} (which should conatin DN {1}) , defaulting tiering relocation to '3'",
                        new Object[] { dn.getThinPoolID(), dn.getDn() });
            }
        }
        return ret;
    }

    private void getVirtualVolumeData(RMIObjectMapping device, DeviceNumber dn, ArrayList<CIMProperty<?>> props) throws WBEMException {

        // there may not be virtual data, so handle it like that
        VirtualLDEV vDN;
        try {
            // A null result means the volume has no virtual LDEV; lookup exceptions are rethrown,
            // and non-WBEM ones are wrapped as CIM_ERR_FAILED.
            vDN = VirtualLDEV.find(device.getRMIObject(), dn.getDNAsString());
        } catch (Throwable e) {
            if (e instanceof WBEMException) {
                throw (WBEMException) e;
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected exception getting volume data for " + dn, null, e);
        }

        // Without a virtual LDEV the virtual fields mirror the physical volume: model "-", the
        // physical serial and the physical LDKC, CU and LDEV.
        props.add(new CIMProperty<String>("VirtualModel", CIMDataType.STRING_T, (null == vDN) ? "-" : vDN.getVModelName(), false));
        props.add(new CIMProperty<String>("VirtualSN", CIMDataType.STRING_T, (null == vDN) ? dn.getSerialNumber() : Long.toString(vDN
                .getvSerialNum()), false));

        // check for null vDN. if it is null we did not find a virtual ldev and should use dn
        short vals[] = (null == vDN) ? new short[] { dn.getLdkc(), dn.getCu(), dn.getLdev() } : BaseDeviceNumber.getDevIdStringValues(vDN
                .getVirtLDEVInfo().getDNAsString());
        // vals holds LDKC, CU and LDEV in that order in both branches.
        props.add(new CIMProperty<UnsignedInteger16>("VirtualLDKC", CIMDataType.UINT16_T, new UnsignedInteger16(vals[0]), false));
        props.add(new CIMProperty<UnsignedInteger16>("VirtualCU", CIMDataType.UINT16_T, new UnsignedInteger16(vals[1]), false));
        props.add(new CIMProperty<UnsignedInteger16>("VirtualLDEV", CIMDataType.UINT16_T, new UnsignedInteger16(vals[2]), false));
        // generate the virtual name from the dn and the vdn
        String virtVolName = getVirtualVolumeName(dn, vDN);

        // Name is the virtual-aware name; the physical name from getVolumeName is used only inside
        // OtherIdentifyingInfo.
        props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, virtVolName, false));

        String volName = getVolumeName(dn); // used by next attr - OtherIdentifyingInfo

        props.add(new CIMProperty<String[]>("OtherIdentifyingInfo", CIMDataType.STRING_ARRAY_T, ProviderLibs.getOtherIdentifyingInfo(dn, vDN,
                volName), false));

        props.add(new CIMProperty<String[]>("IdentifyingDescriptions", CIMDataType.STRING_ARRAY_T, ProviderLibs.getIdentifyingDescriptions(dn),
                false));
    }

    private String getVolumeLabel(DeviceNumber dn) {
        // Returns the volume's nickname, or null when there is none or the lookup throws; the
        // error is logged instead of failing instance generation.
        String ret = null;
        try {
            LDevNickname nickName = LDevNickname.find(dn);
            if (nickName != null) {
                ret = nickName.getNickname();
            }
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Error trying to get LDEV Label: " + e, e);
        }
        return ret;
    }

    @Override
    public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) throws WBEMException {

        /***************************************************
         * Modifying the Storage Volume only use case is to change the volume name ( Element Name )
         ****************************************************/
        RMIObjectMapping device;
        // strDevID stays null when the path supplies no DeviceID value, which is then reported as
        // instance-not-found.
        String strDevID = null;

        /* only one parm allowed, and that is ElementName */
        if (null != propertyList && 1 != propertyList.length) {
            // propertyList must be null or hold exactly one name. A null list then fails the
            // ElementName check below because propName is null, so the only accepted form is a
            // single ElementName entry, matched ignoring case.
            throw WBEMOperationErrors.getOtherFailureException(modifiedInst.getObjectPath(), "Can only modify ElementName",
                    WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
        }

        /* figure out which parm they were trying to change */
        final String propName = (null == propertyList) ? null : propertyList[0];
        if (!"ElementName".equalsIgnoreCase(propName)) {
            throw WBEMOperationErrors.getOtherFailureException(modifiedInst.getObjectPath(), "can not modify " + propName,
                    WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
        }

        /* get the DeviceID so we can find the current device nmber */
        try {
            final CIMObjectPath curOp = modifiedInst.getObjectPath();
            // The managed device is resolved from the SystemName key of the incoming path and the
            // volume from its DeviceID key. Lookup errors are logged and reported as
            // instance-not-found below.
            device = ProviderLibs.getManagedDeviceFromObjectPath(curOp, "SystemName");
            strDevID = (String) curOp.getKeyValue("DeviceID");
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, we.getMessage(), we);
            device = null;
        }

        /* we should have found both of these */
        if (null == device || null == strDevID) {
            throw WBEMOperationErrors.getInstanceNotFoundException(modifiedInst.getObjectPath(), WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
        }

        /* now find the DeviceNumber */
        final DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
        // When no volume matches the DeviceID, the method returns without changing anything.
        if (dn != null) {
            // should use the passed modifiedInst, but it does not contain all of the data. generate another one
            final CIMInstance currentInst;
            try {
                // The current instance is generated from the array with the same single-property
                // list and handed, with the requested instance, the caller principal and the host,
                // to modifyElementName.
                currentInst = generateInstance(modifiedInst.getObjectPath(), propertyList, dn);
            } catch (Throwable t) {
                if (t instanceof WBEMException) {
                    throw (WBEMException) t;
                } else {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error generating instance for modification", null, t);
                }
            }

            // Perform the modification...
            ProviderLibs.modifyElementName(currentInst, modifiedInst, dn, mHandle.getProperty("javax.wbem.provider.Principal"), modifiedInst
                    .getObjectPath().getHost(), "HITACHI_AffectedJobElementStorageVolume", "HITACHI_StorageCSOwningJobElement");
        }
    }

    @Override
    public void processIndicationFilter(String query, boolean startListening) {

        // The listening state is captured before any flag changes, so the transition rather than
        // the current state decides whether cache callbacks are registered or unregistered.
        boolean oldListenState = isListening();

        // Process the filter
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume".equalsIgnoreCase(query)) {
            // Queries are matched as whole strings ignoring case; a query that matches none of the
            // cases changes no flag and so causes no registration change.
            if (startListening)
                setListen4InstAdd(true);
            else
                setListen4InstAdd(false);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageVolume".equalsIgnoreCase(query)) {
            if (startListening)
                setListen4InstDel(true);
            else
                setListen4InstDel(false);
        } else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume".equalsIgnoreCase(query)) {
            // Several modification query forms, including those limited to OperationalStatus
            // changes, all drive the same modification flag; the filter condition itself is not
            // evaluated here.
            if (startListening)
                setListen4InstMod(true);
            else
                setListen4InstMod(false);
        } else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus"
                .equalsIgnoreCase(query)) {
            if (startListening)
                setListen4InstMod(true);
            else
                setListen4InstMod(false);
        } else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume AND SourceInstance.CIM_StorageVolume::OperationalStatus <> PreviousInstance.CIM_StorageVolume::OperationalStatus"
                .equalsIgnoreCase(query)) {
            if (startListening)
                setListen4InstMod(true);
            else
                setListen4InstMod(false);
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_StorageVolume".equalsIgnoreCase(query)) {
            if (startListening)
                setListen4InstMod(true);
            else
                setListen4InstMod(false);
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_StorageVolume".equalsIgnoreCase(query)) {
            if (startListening)
                setListen4InstMod(true);
            else
                setListen4InstMod(false);
        } else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_StorageVolume".equalsIgnoreCase(query)) {
            if (startListening)
                setListen4InstMod(true);
            else
                setListen4InstMod(false);
        }

        // If we were not listening, but now are we must be new listener
        if (!oldListenState && isListening()) {
            // Register for the following
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
            // The nickname listener is registered together with the LDEV callback because label
            // changes arrive through the nickname cache, not the LDEV cache.
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEVNICKNAME, getNicknameListener(), null);
        } else if (oldListenState && !isListening()) // Else, if no more listeners unregister for updates
        {
            // Unregister for the following
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
            // Unregistering passes the same shared listener object that was registered.
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEVNICKNAME, getNicknameListener(), null);
        }

    }

}

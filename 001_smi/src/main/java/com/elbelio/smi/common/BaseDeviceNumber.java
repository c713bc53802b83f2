package com.elbelio.smi.common;

import java.io.Serializable;
import java.rmi.RemoteException;

import lanvivan.serverux.data.GetRmiException;

/**
 * The identity of an LDEV: the array's serial number and the LDEV's address LDKC:CU:LDEV, with
 * its emulation type. The address packs into one number, the DN ({@link #makeUniqueDN}), whose
 * decimal text is the volume's DeviceID.
 */
public class BaseDeviceNumber implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serialNumber;

    private final short ldkc;

    private final short cu;

    private final short ldev;

    private final int emulation;

    /**
     * Note the order of the address parts: LDKC, LDEV, CU.
     *
     * @param serialNumber serial number of the array (or virtual storage box) the LDEV belongs to
     * @param emulation the array's emulation type code of the LDEV
     */
    public BaseDeviceNumber(String serialNumber, short ldkc, short ldev, short cu, int emulation) throws RemoteException, GetRmiException {
        this.serialNumber = serialNumber;
        this.ldkc = ldkc;
        this.cu = cu;
        this.ldev = ldev;
        this.emulation = emulation;
    }

    /**
     * Packs an LDEV address into its DN: LDKC, CU and LDEV one byte each, LDKC highest. For
     * example 0:0x01:0x2F gives 303.
     */
    public static long makeUniqueDN(short ldkc, short cu, short ldev) {
        return ((ldkc & 0xFFL) << 16) | ((cu & 0xFFL) << 8) | (ldev & 0xFFL);
    }

    /**
     * Splits a DeviceID (the decimal text of a DN) into {LDKC, CU, LDEV}.
     *
     * @throws NumberFormatException when devId is not a decimal number
     */
    public static short[] getDevIdStringValues(String devId) {
        long dn = Long.parseLong(devId.trim());
        return new short[] { (short) ((dn >> 16) & 0xFF), (short) ((dn >> 8) & 0xFF), (short) (dn & 0xFF) };
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public short getLdkc() {
        return ldkc;
    }

    public short getCu() {
        return cu;
    }

    public short getLdev() {
        return ldev;
    }

    /** The DN of the LDEV's address. */
    public long getDn() {
        return makeUniqueDN(ldkc, cu, ldev);
    }

    /** The DeviceID: the decimal text of the DN. */
    public String getDNAsString() {
        return Long.toString(getDn());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj || getClass() != obj.getClass()) {
            return false;
        }
        BaseDeviceNumber other = (BaseDeviceNumber) obj;
        return ldkc == other.ldkc && cu == other.cu && ldev == other.ldev && emulation == other.emulation
                && (null == serialNumber ? null == other.serialNumber : serialNumber.equals(other.serialNumber));
    }

    @Override
    public int hashCode() {
        return 31 * (null == serialNumber ? 0 : serialNumber.hashCode()) + (int) getDn();
    }

    @Override
    public String toString() {
        return String.format("%s:%02X:%02X:%02X", serialNumber, ldkc, cu, ldev);
    }
}

package com.elbelio.smi.common;

/**
 * Which kinds of volume a volume query returns.
 */
public enum VolumeTypeEnum {
    /** Every volume. */
    ALL,
    /** Volumes that live in a pool: thin provisioned (AOU) volumes and snapshot (QS) volumes. */
    AOUVOL_OR_QSVVOL;

    /** Tells whether the volume is of this kind. */
    public boolean matches(DeviceNumber dn) {
        return this == ALL || dn.isAOUVol() || dn.isQSVVol();
    }
}

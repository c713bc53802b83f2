/*
 * Stand-in for the storage array (a device): the serializable value objects that the array stand-in's
 * RMI server hands out. Each implements the lanvivan.common interface the provider reads.
 */
package lanvivan.stub;

import java.util.ArrayList;
import java.util.List;

import lanvivan.common.*;

/** Holder of the array stand-in's value classes. */
public final class RobjValues
{
    /** A logical DKC index. */
    public static class LdkcIndex implements Robj_interface_RJiLDKCIndex
    {
        private final short ldkc;

        public LdkcIndex(short ldkc) { this.ldkc = ldkc; }
        public short getSLDKC() { return ldkc; }
        public String toString() { return "LDKC " + ldkc; }
    }

    /** A CU index. */
    public static class CuIndex implements Robj_interface_RJiCUIndex
    {
        private short ldkc;
        private short cu;

        public CuIndex() { }
        public CuIndex(short ldkc, short cu) { this.ldkc = ldkc; this.cu = cu; }
        public short getSLDKC() { return ldkc; }
        public short getSCU() { return cu; }
        public void setSLDKC(short v) { ldkc = v; }
        public void setSCU(short v) { cu = v; }
        public String toString() { return ldkc + ":" + cu; }
    }

    /** An LDEV index. */
    public static class LdevIndex implements Robj_interface_RJiLDEVIndex
    {
        private short ldkc;
        private short cu;
        private short ldev;

        public LdevIndex() { }
        public LdevIndex(short ldkc, short cu, short ldev) { this.ldkc = ldkc; this.cu = cu; this.ldev = ldev; }
        public short getSLDKC() { return ldkc; }
        public short getSCU() { return cu; }
        public short getSLDEV() { return ldev; }
        public void setSLDKC(short v) { ldkc = v; }
        public void setSCU(short v) { cu = v; }
        public void setSLDEV(short v) { ldev = v; }
    }

    /** Location of an MP blade. */
    public static class MpbladeInfo implements Robj_interface_RJiMpbladeInfo
    {
        private final short chassis;

        public MpbladeInfo(short chassis) { this.chassis = chassis; }
        public short getSChassis() { return chassis; }
    }

    /** Retention terms of the 256 LDEVs of one CU. */
    public static class GuardRetention implements Robj_interface_ODGDgetGuardRetention
    {
        private final int[] terms;

        public GuardRetention(int[] terms) { this.terms = terms; }
        public int[] getIRetentionTerm() { return terms; }
    }

    /** A virtual storage box index. */
    public static class VboxIndex implements Robj_interface_HUVMvboxIndex
    {
        private final int id;

        public VboxIndex(int id) { this.id = id; }
        public int getVboxId() { return id; }
    }

    /** A resource group index. */
    public static class RsgIndex implements Robj_interface_RSGIndex
    {
        private final int id;

        public RsgIndex(int id) { this.id = id; }
        public int getRsgId() { return id; }
    }

    /** A virtual storage box. */
    public static class VirtualDkc implements Robj_interface_HUVMVirtualDkc
    {
        final VboxIndex vbox;
        final byte[] model;
        final String productName;
        final long serial;
        final RsgIndex[] rsgs;

        VirtualDkc(VboxIndex vbox, byte[] model, String productName, long serial, RsgIndex[] rsgs)
        {
            this.vbox = vbox; this.model = model; this.productName = productName; this.serial = serial; this.rsgs = rsgs;
        }
        public Robj_interface_HUVMvboxIndex getRobjVboxIndex() { return vbox; }
        public byte[] getVModel() { return model; }
        public String getVProductName() { return productName; }
        public long getVSerialNo() { return serial; }
        public Robj_interface_RSGIndex[] getRobjRsgList() { return rsgs; }
    }

    /** The virtual identity of one real LDEV. */
    public static class VirtualLdev implements Robj_interface_HUVMVirtualLdev
    {
        LdevIndex real;
        LdevIndex virtual;
        VboxIndex vbox;
        short attrHuvm;
        boolean cvs;
        int emulation;
        short infFlag;
        byte luse;
        int ssid;

        public Robj_interface_RJiLDEVIndex getRobjVirtualLdev() { return virtual; }
        public Robj_interface_HUVMvboxIndex getRobjVboxIndex() { return vbox; }
        public short getSLDKC() { return real.getSLDKC(); }
        public short getSCU() { return real.getSCU(); }
        public short getSLDEV() { return real.getSLDEV(); }
        public short getVAttrHuvm() { return attrHuvm; }
        public boolean getVCvs() { return cvs; }
        public int getVEmulation() { return emulation; }
        public short getVInfflag() { return infFlag; }
        public byte getVLuse() { return luse; }
        public int getVSsid() { return ssid; }
    }

    /** Request for the virtual storage boxes. */
    public static class VdkcsIn implements Robj_interface_HUVMgetVDKCs_IN
    {
    }

    /** Answer with the virtual storage boxes. */
    public static class VdkcsOut implements Robj_interface_HUVMgetVDKCs_OUT
    {
        final List<Robj_interface_HUVMVirtualDkc> dkcs = new ArrayList<>();

        public List<Robj_interface_HUVMVirtualDkc> getVDkcs() { return dkcs; }
    }

    /** Request for the virtual LDEVs. */
    public static class VirtualLdevsIn implements Robj_interface_HUVMgetVirtualLDEVs_IN
    {
    }

    /** Answer with the virtual LDEVs. */
    public static class VirtualLdevsOut implements Robj_interface_HUVMgetVirtualLDEVs_OUT
    {
        final List<Robj_interface_HUVMVirtualLdev> ldevs = new ArrayList<>();

        public List<Robj_interface_HUVMVirtualLdev> getVLdevs() { return ldevs; }
    }

    /** One operation of a local-copy pair command; the stand-in reads only its volumes and command kind. */
    public static class PairDetail2 implements Robj_interface_MRCFsetQSPairDetail2
    {
        Robj_interface_RJiLDEVIndex pVol;
        Robj_interface_RJiLDEVIndex sVol;
        short cmdKind;

        public void setRobjPVolIndex(Robj_interface_RJiLDEVIndex v) { pVol = v; }
        public void setRobjSVolIndex(Robj_interface_RJiLDEVIndex v) { sVol = v; }
        public void setSCmdKind(short v) { cmdKind = v; }
        public void setSCmdOpt(short v) { }
        public void setSPairKind(short v) { }
        public void setSSnapshotKind(short v) { }
    }

    /** Body of a local-copy pair command. */
    public static class PairMain implements Robj_interface_MRCFsetQSPairMain
    {
        Robj_interface_MRCFsetQSPairDetail[] details;
        int pairNum;
        int result;

        public void setQSPairDetail(Robj_interface_MRCFsetQSPairDetail[] v) { details = v; }
        public void setIPairNum(int v) { pairNum = v; }
        public int getIResult() { return result; }
    }

    /** Request of a local-copy pair command. */
    public static class PairInfoIn implements Robj_interface_MRCFsetQSPairInfo_IN
    {
        Robj_interface_MRCFsetQSPairMain main;

        public void setQSPairMain(Robj_interface_MRCFsetQSPairMain v) { main = v; }
    }

    /** Answer of a local-copy pair command: the request's body with the result set. */
    public static class PairInfoOut implements Robj_interface_MRCFsetQSPairInfo_OUT
    {
        private final PairMain main;

        PairInfoOut(PairMain main) { this.main = main; }
        public Robj_interface_MRCFsetQSPairMain getQSPairMain() { return main; }
    }

    /** A physical drive. */
    public static class PdevInfo implements Robj_interface_RJiPdevInfo
    {
        int no;
        String location;
        String driveType;
        int rpm;
        int capacityGB;
        String parityGroup;

        public int getIPdevNo() { return no; }
        public String getVLocation() { return location; }
        public String getVDriveType() { return driveType; }
        public int getIRpm() { return rpm; }
        public int getICapacityGB() { return capacityGB; }
        public String getVParityGroup() { return parityGroup; }
    }

    /** A LUSE: head LDEV first. */
    public static class LuseInfo implements Robj_interface_RJiLuseInfo
    {
        private final LdevIndex[] ldevs;

        LuseInfo(LdevIndex[] ldevs) { this.ldevs = ldevs; }
        public Robj_interface_RJiLDEVIndex[] getRobjLdevs() { return ldevs; }
    }

    /** A pool nickname. */
    public static class PoolNickname implements Robj_interface_POOLNickname
    {
        private final short pool;
        private final String name;

        PoolNickname(short pool, String name) { this.pool = pool; this.name = name; }
        public short getSPoolID() { return pool; }
        public String getVNickname() { return name; }
    }

    /** A local-copy pair. */
    public static class SIPairInfo implements Robj_interface_SIPairInfo
    {
        LdevIndex pVol;
        LdevIndex sVol;
        short snapshotKind;
        int status;

        public Robj_interface_RJiLDEVIndex getRobjPVolIndex() { return pVol; }
        public Robj_interface_RJiLDEVIndex getRobjSVolIndex() { return sVol; }
        public short getSSnapshotKind() { return snapshotKind; }
        public int getIPairStatus() { return status; }
    }

    /** An iSCSI target port. */
    public static class IscsiPortInfo implements Robj_interface_ISCSIPortInfo
    {
        private final String port;
        private final String iscsiName;
        private final int tcpPort;

        IscsiPortInfo(String port, String iscsiName, int tcpPort) { this.port = port; this.iscsiName = iscsiName; this.tcpPort = tcpPort; }
        public String getVPortName() { return port; }
        public String getVIscsiName() { return iscsiName; }
        public int getITcpPort() { return tcpPort; }
    }

    /** A resource group with its resources. */
    public static class RsgInfo extends RsgIndex implements Robj_interface_RSGInfo
    {
        String name;
        String[] ports;
        String[] hostGroups;
        LdevIndex[] ldevs;

        RsgInfo(int id) { super(id); }
        public String getVRsgName() { return name; }
        public String[] getVPorts() { return ports; }
        public String[] getVHostGroups() { return hostGroups; }
        public Robj_interface_RJiLDEVIndex[] getRobjLdevs() { return ldevs; }
    }

    /** The attributes of an LDEV. */
    public static class LdevInfo implements Robj_interface_RJiLdevInfo
    {
        LdevIndex index;
        String emulation;
        long blocks;
        long usedBlocks;
        String parityGroup;
        short poolId;
        String poolType;
        String raidLevel;
        boolean poolVolume;
        boolean commandDevice;
        boolean compressed;
        short firstLunPort;
        int ssid;
        String status;

        public Robj_interface_RJiLDEVIndex getRobjLdevIndex() { return index; }
        public String getVEmulation() { return emulation; }
        public long getLBlocks() { return blocks; }
        public long getLUsedBlocks() { return usedBlocks; }
        public String getVParityGroup() { return parityGroup; }
        public short getSPoolID() { return poolId; }
        public String getVPoolType() { return poolType; }
        public String getVRaidLevel() { return raidLevel; }
        public boolean isPoolVolume() { return poolVolume; }
        public boolean isCommandDevice() { return commandDevice; }
        public boolean isCompressed() { return compressed; }
        public short getSFirstLunPort() { return firstLunPort; }
        public int getISsid() { return ssid; }
        public String getVStatus() { return status; }
    }

    /** A pool. */
    public static class PoolInfo implements Robj_interface_POOLInfo
    {
        private final short id;
        private final String type;
        private final int tierControl;

        PoolInfo(short id, String type, int tierControl) { this.id = id; this.type = type; this.tierControl = tierControl; }
        public short getSPoolID() { return id; }
        public String getVPoolType() { return type; }
        public int getITierControl() { return tierControl; }
    }

    /** An LDEV nickname. */
    public static class LdevNickname implements Robj_interface_LDEVNickname
    {
        private final LdevIndex ldev;
        private final String name;

        LdevNickname(LdevIndex ldev, String name) { this.ldev = ldev; this.name = name; }
        public Robj_interface_RJiLDEVIndex getRobjLdevIndex() { return ldev; }
        public String getVNickname() { return name; }
    }

    /** A host group of a port. */
    public static class PortHostGroupInfo implements Robj_interface_PortHostGroupInfo
    {
        private final short hostMode;

        PortHostGroupInfo(short hostMode) { this.hostMode = hostMode; }
        public short getSHostMode() { return hostMode; }
    }
}

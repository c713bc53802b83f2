/*
 * Stand-in for the storage array (a device): an RMI server on localhost that answers the
 * provider's calls from an array description file (see ArrayData). The file is reloaded when it
 * changes, so the configuration versions it derives follow each edit.
 */
package lanvivan.stub;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.*;
import lanvivan.serverux.data.*;
import lanvivan.stub.ArrayData.Rec;
import lanvivan.stub.RobjValues.*;

/**
 * The array stand-in: binds an {@link RmiArrayServer} in an RMI registry on localhost and hands
 * out one {@link RmiArraySession} per log-on. Start: {@code ArrayStandIn DATAFILE PORT}.
 */
public final class ArrayStandIn implements RmiArrayServer
{
    private static final Logger LOG = Logger.getLogger("lanvivan.stub.array");

    private final Path file;
    private final LoopbackSockets sockets = new LoopbackSockets();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private ArrayData data;
    private FileTime loadedTime;
    private FileTime badTime;
    private Registry registry;

    private ArrayStandIn(Path file) throws IOException
    {
        this.file = file;
        loadedTime = Files.getLastModifiedTime(file);
        data = ArrayData.load(file);
    }

    /**
     * @param args the array description file and the registry port
     */
    public static void main(String[] args) throws Exception
    {
        if (2 != args.length)
        {
            System.err.println("usage: ArrayStandIn DATAFILE PORT");
            System.exit(2);
        }
        if (null == System.getProperty("java.util.logging.SimpleFormatter.format"))
        {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %5$s%6$s%n");
        }
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
    }

    /**
     * Loads the array description and serves it on localhost.
     *
     * @param file the array description file
     * @param port the RMI registry port
     * @return the running stand-in
     * @throws IOException if the file cannot be read or the port cannot be used
     */
    public static ArrayStandIn start(Path file, int port) throws IOException
    {
        ArrayStandIn a = new ArrayStandIn(file);
        a.registry = LocateRegistry.createRegistry(port, a.sockets, a.sockets);
        a.registry.rebind(BIND_NAME, UnicastRemoteObject.exportObject(a, 0, a.sockets, a.sockets));
        LOG.log(Level.INFO, "Array {0} ({1}) from {2} listening on localhost:{3}",
            new Object[] { a.data.serialNumber, a.data.storageType, file, String.valueOf(port) });
        return a;
    }

    /** Ends every session and stops serving. */
    public void stop()
    {
        for (Session s : sessions)
        {
            unexport(s);
        }
        sessions.clear();
        unexport(this);
        unexport(registry);
        LOG.log(Level.INFO, "Array {0} stopped", data.serialNumber);
    }

    private static void unexport(java.rmi.Remote r)
    {
        try
        {
            UnicastRemoteObject.unexportObject(r, true);
        }
        catch (NoSuchObjectException e)
        {
            // already gone
        }
    }

    /** @return the current array data, reloaded first if the file changed; a bad file keeps the old data */
    synchronized ArrayData data()
    {
        try
        {
            FileTime t = Files.getLastModifiedTime(file);
            if (!t.equals(loadedTime) && !t.equals(badTime))
            {
                try
                {
                    data = ArrayData.load(file);
                    loadedTime = t;
                    LOG.log(Level.INFO, "Reloaded {0}", file);
                }
                catch (IOException e)
                {
                    badTime = t;
                    LOG.log(Level.WARNING, "Keeping previous data, cannot reload " + file + ": " + e);
                }
            }
        }
        catch (IOException e)
        {
            LOG.log(Level.WARNING, "Keeping previous data, cannot read " + file + ": " + e);
        }
        return data;
    }

    /**
     * Writes one line of the array description: replaces the line of the key, appends one if there
     * is none, or removes it when value is null. The file is read again, so the data and the
     * versions of the configuration branches follow the write.
     */
    synchronized void write(String key, String value) throws SANRmiException
    {
        try
        {
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            boolean found = false;
            for (ListIterator<String> it = lines.listIterator(); it.hasNext();)
            {
                String line = it.next();
                int eq = line.indexOf('=');
                if (eq > 0 && !line.trim().startsWith("#") && line.substring(0, eq).trim().equals(key))
                {
                    if (found || null == value)
                    {
                        it.remove();
                    }
                    else
                    {
                        it.set(key + "=" + value);
                    }
                    found = true;
                }
            }
            if (!found && null != value)
            {
                lines.add(key + "=" + value);
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
            data = ArrayData.load(file);
            loadedTime = Files.getLastModifiedTime(file);
        }
        catch (IOException e)
        {
            throw new SANRmiException("Cannot write " + file + ": " + e);
        }
    }

    @Override
    public RmiArraySession logOn(String user, String password) throws RemoteException, SANRmiException
    {
        ArrayData d = data();
        if (!d.user.equals(user) || !d.password.equals(password))
        {
            LOG.log(Level.WARNING, "Log-on refused for user {0}", user);
            throw new SANRmiException("Log-on failed: wrong user name or password");
        }
        Session s = new Session(user);
        RmiArraySession stub = (RmiArraySession) UnicastRemoteObject.exportObject(s, 0, sockets, sockets);
        sessions.add(s);
        LOG.log(Level.INFO, "Log-on by {0}", user);
        return stub;
    }

    /** Value objects a client may ask to have created, by their interface. */
    private static final Map<Class<?>, Supplier<Object>> CREATABLE = Map.of(
        Robj_interface_RJiCUIndex.class, CuIndex::new,
        Robj_interface_RJiLDEVIndex.class, LdevIndex::new,
        Robj_interface_HUVMgetVDKCs_IN.class, VdkcsIn::new,
        Robj_interface_HUVMgetVirtualLDEVs_IN.class, VirtualLdevsIn::new,
        Robj_interface_MRCFsetQSPairDetail2.class, PairDetail2::new,
        Robj_interface_MRCFsetQSPairMain.class, PairMain::new,
        Robj_interface_MRCFsetQSPairInfo_IN.class, PairInfoIn::new);

    /** Pair reads that a deleted snapshot pair still shows before it is not paired. */
    private static final int RELEASE_POLLS = 3;

    /** Snapshot pairs being deleted, by record key: the pair reads left before they are not paired. */
    private final Map<String, Integer> releasing = new ConcurrentHashMap<>();

    /** Pair status codes by the status names of the array description. */
    private static final Map<String, Integer> PAIR_STATUS = Map.of("SMPL", 0x000, "COPY", 0x201, "PAIR", 0x220,
        "PSUS", 0x230, "PSUE", 0x2FF);

    /** One logged-on session. */
    private final class Session implements RmiArraySession
    {
        private final String user;

        Session(String user)
        {
            this.user = user;
        }

        private void log(String call, Object result)
        {
            LOG.log(Level.INFO, "{0}: {1} -> {2}", new Object[] { user, call, result });
        }

        @Override
        public void logOff()
        {
            sessions.remove(this);
            unexport(this);
            LOG.log(Level.INFO, "Log-off by {0}", user);
        }

        @Override
        public String getSerialNumber()
        {
            String s = data().serialNumber;
            log("getSerialNumber", s);
            return s;
        }

        @Override
        public String getStorageType()
        {
            String s = data().storageType;
            log("getStorageType", s);
            return s;
        }

        @Override
        public boolean isVendor()
        {
            boolean v = data().vendor;
            log("isVendor", v);
            return v;
        }

        @Override
        public RmiClassLibVersionSx getRmiClassLibVersion()
        {
            RmiClassLibVersionSx v = new RmiClassLibVersionSx();
            log("getRmiClassLibVersion", v.strRmiClassVersion);
            return v;
        }

        @Override
        public Robj_interface_VerLeaf getConfVersion(String branchName) throws SANRmiException
        {
            VersionNode root = data().branch(String.valueOf(branchName));
            log("getConfVersion " + branchName, root);
            if (null == root)
            {
                throw new SANRmiException("No configuration branch " + branchName);
            }
            return root;
        }

        @Override
        public Object createRobj(Class<?> robjType) throws SANRmiException
        {
            Supplier<Object> s = CREATABLE.get(robjType);
            log("createRobj " + robjType, null == s ? "unsupported" : "created");
            if (null == s)
            {
                throw new SANRmiException("Cannot create " + robjType);
            }
            return s.get();
        }

        @Override
        public Object getCmnData(Object in) throws SANRmiException
        {
            ArrayData d = data();
            if (in instanceof Robj_interface_HUVMgetVirtualLDEVs_IN)
            {
                VirtualLdevsOut out = new VirtualLdevsOut();
                for (Rec r : d.records("vldev"))
                {
                    VirtualLdev v = new VirtualLdev();
                    v.real = new LdevIndex(r.num(0), r.num(1), r.num(2));
                    short[] a = ArrayData.ldevAddress(r.get("vldev", String.join(".", r.id)));
                    v.virtual = new LdevIndex(a[0], a[1], a[2]);
                    v.vbox = new VboxIndex(r.getInt("vbox", 0));
                    v.attrHuvm = (short) r.getInt("attr", 0);
                    v.cvs = Boolean.parseBoolean(r.get("cvs", "false"));
                    v.emulation = r.getInt("emulation", 0);
                    v.infFlag = (short) r.getInt("infflag", 0);
                    v.luse = (byte) r.getInt("luse", 0);
                    v.ssid = r.getInt("ssid", 0);
                    out.ldevs.add(v);
                }
                log("getCmnData virtual LDEVs", out.ldevs.size());
                return out;
            }
            if (in instanceof Robj_interface_HUVMgetVDKCs_IN)
            {
                VdkcsOut out = new VdkcsOut();
                for (Rec r : d.records("vbox"))
                {
                    List<RsgIndex> rsgs = new ArrayList<>();
                    for (String id : r.get("rsgs", "").split(","))
                    {
                        if (!id.isBlank())
                        {
                            rsgs.add(new RsgIndex(Integer.parseInt(id.trim())));
                        }
                    }
                    out.dkcs.add(new VirtualDkc(new VboxIndex(r.num(0)), HexFormat.of().parseHex(r.get("model", "0000")),
                        r.get("product", ""), Long.parseLong(r.get("serial", "0")), rsgs.toArray(new RsgIndex[0])));
                }
                log("getCmnData virtual DKCs", out.dkcs.size());
                return out;
            }
            if (in instanceof PairInfoIn)
            {
                return setQSPair((PairMain) ((PairInfoIn) in).main, d);
            }
            log("getCmnData " + in, "unsupported");
            throw new SANRmiException("Unsupported request " + (null == in ? null : in.getClass().getName()));
        }

        /**
         * Runs a local-copy pair command. Only command kind 5 (delete a snapshot pair) is served:
         * each named pair must be a snapshot pair of those volumes on the array, and neither volume
         * blocked; then each pair is not paired after RELEASE_POLLS reads of it. Result codes: 0 done,
         * 1 pair count wrong, 2 command not served, 3 no such snapshot pair, 4 a volume is blocked;
         * on an error no pair changes.
         */
        private PairInfoOut setQSPair(PairMain main, ArrayData d)
        {
            List<String> keys = new ArrayList<>();
            int result = null == main.details || main.details.length != main.pairNum ? 1 : 0;
            for (int i = 0; 0 == result && i < main.details.length; i++)
            {
                PairDetail2 p = (PairDetail2) main.details[i];
                String pvol = address(p.pVol);
                String svol = address(p.sVol);
                Rec pair = null;
                for (Rec r : d.records("pair"))
                {
                    if (pvol.equals(r.get("pvol", "")) && svol.equals(r.get("svol", "")) && "SNAPSHOT".equals(r.get("kind", "SI")))
                    {
                        pair = r;
                    }
                }
                result = 5 != p.cmdKind ? 2 : null == pair ? 3 : blocked(d, pvol) || blocked(d, svol) ? 4 : 0;
                keys.add(0 == result ? "pair." + pair.id[0] : pvol + "->" + svol);
            }
            if (0 == result)
            {
                for (String key : keys)
                {
                    releasing.put(key, RELEASE_POLLS);
                }
            }
            main.result = result;
            log("getCmnData set snapshot pairs " + keys, "result " + result);
            return new PairInfoOut(main);
        }

        private boolean blocked(ArrayData d, String address)
        {
            Rec ldev = d.find("ldev", address.split("\\."));
            return null != ldev && "BLOCKED".equals(ldev.get("status", ""));
        }

        @Override
        public Robj_interface_RJiLDKCIndex[] getLDKCIndex()
        {
            List<LdkcIndex> out = new ArrayList<>();
            for (Rec r : data().records("ldkc"))
            {
                out.add(new LdkcIndex(r.num(0)));
            }
            log("getLDKCIndex", out);
            return out.toArray(new Robj_interface_RJiLDKCIndex[0]);
        }

        @Override
        public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex[] ldkcs) throws SANRmiException
        {
            if (null == ldkcs)
            {
                throw new SANRmiException("No LDKC given");
            }
            Set<Short> wanted = new HashSet<>();
            for (Robj_interface_RJiLDKCIndex l : ldkcs)
            {
                wanted.add(l.getSLDKC());
            }
            List<CuIndex> out = new ArrayList<>();
            for (Rec r : data().records("cu"))
            {
                if (wanted.contains(r.num(0)))
                {
                    out.add(new CuIndex(r.num(0), r.num(1)));
                }
            }
            log("getCUIndex " + wanted, out);
            return out.toArray(new Robj_interface_RJiCUIndex[0]);
        }

        /** @return the records of the LDEVs of the given CUs, in address order */
        private List<Rec> ldevsOf(ArrayData d, Robj_interface_RJiCUIndex[] cus) throws SANRmiException
        {
            if (null == cus)
            {
                throw new SANRmiException("No CU given");
            }
            Set<String> wanted = new HashSet<>();
            for (Robj_interface_RJiCUIndex c : cus)
            {
                wanted.add(c.getSLDKC() + "." + c.getSCU());
            }
            List<Rec> out = new ArrayList<>();
            for (Rec r : d.records("ldev"))
            {
                if (wanted.contains(r.id[0] + "." + r.id[1]))
                {
                    out.add(r);
                }
            }
            return out;
        }

        @Override
        public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex[] cus) throws SANRmiException
        {
            List<LdevIndex> out = new ArrayList<>();
            for (Rec r : ldevsOf(data(), cus))
            {
                out.add(new LdevIndex(r.num(0), r.num(1), r.num(2)));
            }
            log("getLDEVIndex " + Arrays.toString(cus), out.size() + " LDEVs");
            return out.toArray(new Robj_interface_RJiLDEVIndex[0]);
        }

        @Override
        public Robj_interface_ODGDgetGuardRetention[] getGuardRetention(byte ldkc, int[] cuBitmap)
            throws SANRmiException
        {
            if (null == cuBitmap || cuBitmap.length * 32 < ArrayData.CUS)
            {
                throw new SANRmiException("CU bitmap must have " + ArrayData.CUS + " bits");
            }
            ArrayData d = data();
            List<GuardRetention> out = new ArrayList<>();
            List<Integer> cus = new ArrayList<>();
            for (int cu = 0; cu < ArrayData.CUS; cu++)
            {
                if (0 != (cuBitmap[cu / 32] & (1 << (31 - cu % 32)))
                    && null != d.find("cu", String.valueOf(ldkc), String.valueOf(cu)))
                {
                    int[] terms = new int[256];
                    for (Rec r : d.records("retention"))
                    {
                        if (r.num(0) == ldkc && r.num(1) == cu)
                        {
                            terms[r.num(2)] = r.getInt("term", 0);
                        }
                    }
                    out.add(new GuardRetention(terms));
                    cus.add(cu);
                }
            }
            log("getGuardRetention LDKC " + ldkc, "CUs " + cus);
            return out.toArray(new Robj_interface_ODGDgetGuardRetention[0]);
        }

        @Override
        public Robj_interface_RJiMpbladeInfo[] getMPBladeLocation()
        {
            List<MpbladeInfo> out = new ArrayList<>();
            for (Rec r : data().records("mpblade"))
            {
                out.add(new MpbladeInfo((short) r.getInt("chassis", 0)));
            }
            log("getMPBladeLocation", out.size() + " blades");
            return out.toArray(new Robj_interface_RJiMpbladeInfo[0]);
        }

        /** @return the address "L.C.D" of an LDEV index */
        private String address(Robj_interface_RJiLDEVIndex l)
        {
            return l.getSLDKC() + "." + l.getSCU() + "." + l.getSLDEV();
        }

        /** @return the LDEV index of an address "L.C.D" */
        private LdevIndex ldev(String address)
        {
            short[] a = ArrayData.ldevAddress(address);
            return new LdevIndex(a[0], a[1], a[2]);
        }

        /** @return the items of a comma-separated list attribute */
        private List<String> list(Rec r, String attr)
        {
            List<String> out = new ArrayList<>();
            for (String v : r.get(attr, "").split(","))
            {
                if (!v.isBlank())
                {
                    out.add(v.trim());
                }
            }
            return out;
        }

        @Override
        public Robj_interface_RJiPdevInfo[] getPdevInfo()
        {
            List<PdevInfo> out = new ArrayList<>();
            for (Rec r : data().records("pdev"))
            {
                PdevInfo p = new PdevInfo();
                p.no = r.num(0);
                p.location = r.get("location", "");
                p.driveType = r.get("type", "");
                p.rpm = r.getInt("rpm", 0);
                p.capacityGB = r.getInt("capacityGB", 0);
                p.parityGroup = r.get("pg", "");
                out.add(p);
            }
            log("getPdevInfo", out.size() + " drives");
            return out.toArray(new Robj_interface_RJiPdevInfo[0]);
        }

        @Override
        public Robj_interface_RJiLuseInfo[] getLuseInfo()
        {
            List<LuseInfo> out = new ArrayList<>();
            for (Rec r : data().records("luse"))
            {
                List<LdevIndex> ldevs = new ArrayList<>();
                ldevs.add(new LdevIndex(r.num(0), r.num(1), r.num(2)));
                for (String m : list(r, "members"))
                {
                    ldevs.add(ldev(m));
                }
                out.add(new LuseInfo(ldevs.toArray(new LdevIndex[0])));
            }
            log("getLuseInfo", out.size() + " LUSEs");
            return out.toArray(new Robj_interface_RJiLuseInfo[0]);
        }

        @Override
        public Robj_interface_POOLNickname[] getPoolNicknames()
        {
            List<PoolNickname> out = new ArrayList<>();
            for (Rec r : data().records("poolNickname"))
            {
                out.add(new PoolNickname(r.num(0), r.get("name", "")));
            }
            log("getPoolNicknames", out.size() + " nicknames");
            return out.toArray(new Robj_interface_POOLNickname[0]);
        }

        @Override
        public Robj_interface_SIPairInfo[] getPairInfo(Robj_interface_RJiLDEVIndex[] ldevs) throws SANRmiException
        {
            if (null == ldevs)
            {
                throw new SANRmiException("No LDEV given");
            }
            Set<String> wanted = new HashSet<>();
            for (Robj_interface_RJiLDEVIndex l : ldevs)
            {
                wanted.add(address(l));
            }
            List<SIPairInfo> out = new ArrayList<>();
            for (Rec r : data().records("pair"))
            {
                String pvol = r.get("pvol", "");
                String svol = r.get("svol", "");
                if (wanted.contains(pvol) || wanted.contains(svol))
                {
                    Integer status = PAIR_STATUS.get(r.get("status", "PAIR"));
                    if (null == status)
                    {
                        throw new SANRmiException("Unknown pair status in " + r);
                    }
                    SIPairInfo p = new SIPairInfo();
                    p.pVol = ldev(pvol);
                    p.sVol = ldev(svol);
                    p.snapshotKind = (short) ("SNAPSHOT".equals(r.get("kind", "SI")) ? 1 : 0);
                    p.status = status;
                    String key = "pair." + r.id[0];
                    if (null != releasing.computeIfPresent(key, (k, n) -> n - 1) && releasing.remove(key, 0))
                    {
                        r.attrs.put("status", "SMPL");
                        write(key, r.toString().substring(key.length() + 1));
                        p.status = 0;
                    }
                    out.add(p);
                }
            }
            log("getPairInfo " + wanted.size() + " LDEVs", out.size() + " pairs");
            return out.toArray(new Robj_interface_SIPairInfo[0]);
        }

        @Override
        public Robj_interface_ISCSIPortInfo[] getISCSIPortInfo()
        {
            List<IscsiPortInfo> out = new ArrayList<>();
            for (Rec r : data().records("iscsi"))
            {
                out.add(new IscsiPortInfo(r.id[0], r.get("iqn", ""), r.getInt("tcpPort", 3260)));
            }
            log("getISCSIPortInfo", out.size() + " ports");
            return out.toArray(new Robj_interface_ISCSIPortInfo[0]);
        }

        @Override
        public Robj_interface_RSGInfo[] getResourceGroups()
        {
            List<RsgInfo> out = new ArrayList<>();
            for (Rec r : data().records("rsg"))
            {
                RsgInfo g = new RsgInfo(r.num(0));
                g.name = r.get("name", "");
                g.ports = list(r, "ports").toArray(new String[0]);
                g.hostGroups = list(r, "hostgroups").toArray(new String[0]);
                List<LdevIndex> ldevs = new ArrayList<>();
                for (String l : list(r, "ldevs"))
                {
                    ldevs.add(ldev(l));
                }
                g.ldevs = ldevs.toArray(new LdevIndex[0]);
                out.add(g);
            }
            log("getResourceGroups", out.size() + " groups");
            return out.toArray(new Robj_interface_RSGInfo[0]);
        }

        /** @return the number of a port: its place in the port list, or -1 */
        private short portNo(ArrayData d, String portName)
        {
            List<Rec> ports = d.records("port");
            for (int i = 0; i < ports.size(); i++)
            {
                if (ports.get(i).id[0].equals(portName))
                {
                    return (short) i;
                }
            }
            return -1;
        }

        /** @return the attributes of the LDEV of record r, derived from the array's records */
        private LdevInfo ldevInfo(ArrayData d, Rec r)
        {
            String address = String.join(".", r.id);
            LdevInfo info = new LdevInfo();
            info.index = new LdevIndex(r.num(0), r.num(1), r.num(2));
            info.emulation = r.get("emulation", "OPEN-V");
            info.blocks = Long.parseLong(r.get("blocks", "0"));
            info.parityGroup = r.get("pg", "");
            info.poolId = Short.parseShort(r.get("pool", "-1"));
            Rec pool = info.poolId < 0 ? null : d.find("pool", String.valueOf(info.poolId));
            info.poolType = null == pool ? "" : pool.get("type", "DP");
            info.usedBlocks = info.poolId < 0 ? info.blocks : Long.parseLong(r.get("usedBlocks", "0"));
            // the data of a pool's LDEV lies on the parity group of the pool's first pool volume
            String pg = info.parityGroup;
            if (null != pool && !list(pool, "poolVols").isEmpty())
            {
                Rec poolVol = d.find("ldev", list(pool, "poolVols").get(0).split("\\."));
                pg = null == poolVol ? "" : poolVol.get("pg", "");
            }
            info.raidLevel = "";
            for (Rec pdev : d.records("pdev"))
            {
                if (!pg.isEmpty() && pg.equals(pdev.get("pg", "")))
                {
                    info.raidLevel = pdev.get("raid", "");
                    break;
                }
            }
            for (Rec p : d.records("pool"))
            {
                info.poolVolume |= list(p, "poolVols").contains(address);
            }
            info.commandDevice = Boolean.parseBoolean(r.get("cmddev", "false"));
            info.compressed = Boolean.parseBoolean(r.get("compressed", "false"));
            info.firstLunPort = -1;
            for (Rec hg : d.records("hostgroup"))
            {
                for (String lun : list(hg, "luns"))
                {
                    short no = portNo(d, hg.id[0]);
                    if (lun.substring(lun.indexOf(':') + 1).equals(address) && no >= 0
                        && (info.firstLunPort < 0 || no < info.firstLunPort))
                    {
                        info.firstLunPort = no;
                    }
                }
            }
            Rec cu = d.find("cu", r.id[0], r.id[1]);
            info.ssid = null == cu ? 0 : cu.getInt("ssid", 0);
            info.status = r.get("status", "NORMAL");
            return info;
        }

        @Override
        public Robj_interface_RJiLdevInfo[] getLdevInfo(Robj_interface_RJiCUIndex[] cus) throws SANRmiException
        {
            ArrayData d = data();
            List<LdevInfo> out = new ArrayList<>();
            for (Rec r : ldevsOf(d, cus))
            {
                out.add(ldevInfo(d, r));
            }
            log("getLdevInfo " + Arrays.toString(cus), out.size() + " LDEVs");
            return out.toArray(new Robj_interface_RJiLdevInfo[0]);
        }

        @Override
        public Robj_interface_POOLInfo[] getPoolInfo()
        {
            List<PoolInfo> out = new ArrayList<>();
            for (Rec r : data().records("pool"))
            {
                out.add(new PoolInfo(r.num(0), r.get("type", "DP"), r.getInt("tierControl", 0)));
            }
            log("getPoolInfo", out.size() + " pools");
            return out.toArray(new Robj_interface_POOLInfo[0]);
        }

        @Override
        public Robj_interface_LDEVNickname[] getLdevNicknames()
        {
            List<LdevNickname> out = new ArrayList<>();
            for (Rec r : data().records("ldevNickname"))
            {
                out.add(new LdevNickname(new LdevIndex(r.num(0), r.num(1), r.num(2)), r.get("name", "")));
            }
            log("getLdevNicknames", out.size() + " nicknames");
            return out.toArray(new Robj_interface_LDEVNickname[0]);
        }

        /** @return the address "L.C.D" of an LDEV the array has */
        private String definedLdev(Robj_interface_RJiLDEVIndex ldev) throws SANRmiException
        {
            String address = address(ldev);
            if (null == data().find("ldev", address.split("\\.")))
            {
                throw new SANRmiException("No LDEV " + address);
            }
            return address;
        }

        @Override
        public void setLdevNickname(Robj_interface_RJiLDEVIndex ldev, String nickname) throws SANRmiException
        {
            String address = definedLdev(ldev);
            if (null == nickname || nickname.matches("(?s).*[;=\\\\\\r\\n].*"))
            {
                throw new SANRmiException("Invalid nickname " + nickname);
            }
            write("ldevNickname." + address, nickname.isEmpty() ? null : "name=" + nickname);
            log("setLdevNickname " + address, nickname);
        }

        @Override
        public void setGuardRetention(Robj_interface_RJiLDEVIndex ldev, byte guard, int retentionTerm) throws SANRmiException
        {
            String address = definedLdev(ldev);
            String guards = ArrayData.guardNames(guard);
            write("retention." + address, 0 == guard && 0 == retentionTerm ? null : "term=" + retentionTerm + ";guard=" + guards);
            log("setGuardRetention " + address, "guard " + guards + ", term " + retentionTerm + " minutes");
        }

        @Override
        public Robj_interface_PortHostGroupInfo[] getHostGroups(short portNo)
        {
            ArrayData d = data();
            List<PortHostGroupInfo> out = new ArrayList<>();
            for (Rec r : d.records("hostgroup"))
            {
                if (portNo(d, r.id[0]) == portNo)
                {
                    out.add(new PortHostGroupInfo((short) r.getInt("hostMode", 0)));
                }
            }
            log("getHostGroups " + portNo, out.size() + " host groups");
            return out.toArray(new Robj_interface_PortHostGroupInfo[0]);
        }
    }

    /** Socket factory that keeps the RMI traffic on the loopback interface. */
    private static final class LoopbackSockets implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable
    {
        private static final long serialVersionUID = 1L;

        @Override
        public ServerSocket createServerSocket(int port) throws IOException
        {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return new Socket(InetAddress.getLoopbackAddress(), port);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof LoopbackSockets;
        }

        @Override
        public int hashCode()
        {
            return LoopbackSockets.class.hashCode();
        }
    }
}

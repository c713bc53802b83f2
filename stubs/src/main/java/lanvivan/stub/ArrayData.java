/*
 * Stand-in for the storage array (a device): the array description the array stand-in serves,
 * read from a properties file, and the configuration version tree derived from it.
 */
package lanvivan.stub;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;

import lanvivan.common.Robj_interface_POOLVerPool;
import lanvivan.common.Robj_interface_SIVerPairPerCU;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * One array: serial number, storage type, vendor flag, management user/password and records.
 * A record line is {@code KIND.ID=attr=value;attr=value}; ID parts are separated by dots and
 * numbers are decimal (an LDEV address is LDKC.CU.LDEV). Record kinds and their ID parts:
 * ldkc.L, cu.L.C, ldev.L.C.D, pool.P, ldevNickname.L.C.D, poolNickname.P, pdev.N, luse.L.C.D (head),
 * pair.N, vbox.V, vldev.L.C.D (real LDEV), retention.L.C.D (term in minutes, -1 unlimited; guard
 * names, see guardNames), mpblade.N, port.NAME, hostgroup.PORT.N,
 * iscsi.PORT, rsg.R.
 */
final class ArrayData
{
    /** Number of CU numbers per LDKC; size of the per-CU version arrays. */
    static final int CUS = 256;
    /** Number of pool ids; size of the per-pool version array. */
    static final int POOLS = 128;

    private static final Map<String, Integer> KINDS = new HashMap<>();
    static
    {
        for (String k : new String[] { "ldkc:1", "cu:2", "ldev:3", "pool:1", "ldevNickname:3", "poolNickname:1",
            "pdev:1", "luse:3", "pair:1", "vbox:1", "vldev:3", "retention:3", "mpblade:1", "port:1",
            "hostgroup:2", "iscsi:1", "rsg:1" })
        {
            KINDS.put(k.substring(0, k.indexOf(':')), Integer.parseInt(k.substring(k.indexOf(':') + 1)));
        }
    }

    /** One record: kind, ID parts and attributes. */
    static final class Rec
    {
        final String kind;
        final String[] id;
        final SortedMap<String, String> attrs = new TreeMap<>();

        Rec(String kind, String[] id)
        {
            this.kind = kind;
            this.id = id;
        }

        short num(int part)
        {
            return Short.parseShort(id[part]);
        }

        String get(String attr, String dflt)
        {
            return attrs.getOrDefault(attr, dflt);
        }

        int getInt(String attr, int dflt)
        {
            String v = attrs.get(attr);
            return null == v ? dflt : Integer.parseInt(v);
        }

        /** @return the record as a file line, attributes sorted */
        public String toString()
        {
            StringJoiner j = new StringJoiner(";");
            attrs.forEach((k, v) -> j.add(k + "=" + v));
            return kind + "." + String.join(".", id) + "=" + j;
        }
    }

    final String serialNumber;
    final String storageType;
    final boolean vendor;
    final String user;
    final String password;
    /** Records by kind, each list in ID order. */
    private final Map<String, List<Rec>> records = new HashMap<>();

    private ArrayData(Properties p) throws IOException
    {
        serialNumber = required(p, "serialNumber");
        storageType = required(p, "storageType");
        vendor = Boolean.parseBoolean(p.getProperty("vendor", "false"));
        user = required(p, "user");
        password = required(p, "password");
        for (String key : p.stringPropertyNames())
        {
            int dot = key.indexOf('.');
            if (dot < 0)
            {
                if (!Arrays.asList("serialNumber", "storageType", "vendor", "user", "password").contains(key))
                {
                    throw new IOException("unknown setting " + key);
                }
                continue;
            }
            String kind = key.substring(0, dot);
            String[] id = key.substring(dot + 1).split("\\.", -1);
            Integer parts = KINDS.get(kind);
            if (null == parts || parts != id.length)
            {
                throw new IOException("bad record key " + key);
            }
            Rec r = new Rec(kind, id);
            for (String a : p.getProperty(key).split(";"))
            {
                int eq = a.indexOf('=');
                if (eq > 0)
                {
                    r.attrs.put(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
                }
                else if (!a.isBlank())
                {
                    throw new IOException("bad attribute '" + a + "' in " + key);
                }
            }
            if (("pool".equals(kind) || "poolNickname".equals(kind)) && r.num(0) >= POOLS
                || id.length > 1 && !"hostgroup".equals(kind) && r.num(1) >= CUS
                || 3 == id.length && r.num(2) >= 256)
            {
                throw new IOException("ID out of range in " + key);
            }
            records.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
        }
        for (List<Rec> l : records.values())
        {
            l.sort(ArrayData::compareIds);
        }
    }

    private static String required(Properties p, String key) throws IOException
    {
        String v = p.getProperty(key);
        if (null == v)
        {
            throw new IOException("missing " + key);
        }
        return v.trim();
    }

    /** Orders IDs part by part, numerically where both parts are numbers. */
    private static int compareIds(Rec a, Rec b)
    {
        for (int i = 0; i < a.id.length; i++)
        {
            String x = a.id[i];
            String y = b.id[i];
            int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y))
                : x.compareTo(y);
            if (0 != c)
            {
                return c;
            }
        }
        return 0;
    }

    /**
     * Reads an array description.
     *
     * @param file the properties file
     * @return the array
     * @throws IOException if the file cannot be read or holds a malformed line
     */
    static ArrayData load(Path file) throws IOException
    {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8))
        {
            p.load(in);
        }
        try
        {
            return new ArrayData(p);
        }
        catch (RuntimeException e)
        {
            throw new IOException(file + ": " + e, e);
        }
    }

    /** @return the records of a kind, in ID order (never null) */
    List<Rec> records(String kind)
    {
        return records.getOrDefault(kind, Collections.emptyList());
    }

    /** @return the record of a kind with the given ID, or null */
    Rec find(String kind, String... id)
    {
        for (Rec r : records(kind))
        {
            if (Arrays.equals(r.id, id))
            {
                return r;
            }
        }
        return null;
    }

    /** Names of the guard bits in a retention record's guard attribute. */
    private static final String[] GUARDS = { "PROTECT", "READ_ONLY", "", "", "", "", "SVOL_DISABLE" };

    /** @return the guard attribute of guard bits, e.g. "READ_ONLY,SVOL_DISABLE"; READ_WRITE for none */
    static String guardNames(int guard)
    {
        StringJoiner j = new StringJoiner(",");
        for (int bit = 0; bit < GUARDS.length; bit++)
        {
            if (0 != (guard & (1 << bit)) && !GUARDS[bit].isEmpty())
            {
                j.add(GUARDS[bit]);
            }
        }
        return 0 == j.length() ? "READ_WRITE" : j.toString();
    }

    /** Parses an LDEV address "L.C.D". */
    static short[] ldevAddress(String s)
    {
        String[] p = s.split("\\.");
        if (3 != p.length)
        {
            throw new IllegalArgumentException("bad LDEV address " + s);
        }
        return new short[] { Short.parseShort(p[0]), Short.parseShort(p[1]), Short.parseShort(p[2]) };
    }

    /** @return a content hash of the given records */
    private static int hash(Collection<Rec> recs)
    {
        int h = 17;
        for (Rec r : recs)
        {
            h = 31 * h + r.toString().hashCode();
        }
        return h;
    }

    private int hash(String... kinds)
    {
        int h = 0;
        for (String k : kinds)
        {
            h = 31 * h + hash(records(k));
        }
        return h;
    }

    /**
     * Groups records under an index (CU number, pool id) and hashes each group.
     *
     * @return per index the group's hash, or null where no record falls
     */
    private static Integer[] hashPerIndex(int size, List<Rec> recs, Function<Rec, int[]> indexes)
    {
        List<List<Rec>> groups = new ArrayList<>(Collections.nCopies(size, null));
        for (Rec r : recs)
        {
            for (int i : indexes.apply(r))
            {
                if (i >= 0 && i < size)
                {
                    if (null == groups.get(i))
                    {
                        groups.set(i, new ArrayList<>());
                    }
                    groups.get(i).add(r);
                }
            }
        }
        Integer[] out = new Integer[size];
        for (int i = 0; i < size; i++)
        {
            out[i] = null == groups.get(i) ? null : hash(groups.get(i));
        }
        return out;
    }

    /**
     * Builds the version tree of a configuration branch from the current records.
     *
     * @param branch BASIC, NICKNAME, LOCAL_COPY, POOL, VIRTUALID or RSG
     * @return the branch's root, or null for an unknown branch
     */
    VersionNode branch(String branch)
    {
        Robj_interface_VerLeaf[] children;
        switch (branch)
        {
        case "BASIC":
            List<Rec> ldevs = new ArrayList<>(records("cu"));
            ldevs.addAll(records("ldev"));
            ldevs.addAll(records("retention"));
            Integer[] perCU = hashPerIndex(CUS, ldevs, r -> 0 == r.num(0) ? new int[] { r.num(1) } : new int[0]);
            Robj_interface_VerLeaf[] cuNodes = new Robj_interface_VerLeaf[CUS];
            for (int cu = 0; cu < CUS; cu++)
            {
                cuNodes[cu] = null == perCU[cu] ? null : VersionNode.leaf("LDEV CU " + cu, perCU[cu]);
            }
            children = new Robj_interface_VerLeaf[] { new VersionNode("ALL_LDEV", hash("cu", "ldev", "retention"), cuNodes),
                new VersionNode.AllPG(hash("pdev")), VersionNode.leaf("ALL_PORT", hash("port", "hostgroup")),
                VersionNode.leaf("ALL_ISCSI", hash("iscsi")), new VersionNode.AllLUSE(hash("luse")) };
            break;
        case "NICKNAME":
            children = new Robj_interface_VerLeaf[] { VersionNode.leaf("LDEV_NICKNAME", hash("ldevNickname")),
                VersionNode.leaf("POOL_NICKNAME", hash("poolNickname")) };
            break;
        case "LOCAL_COPY":
            Integer[] pairs = hashPerIndex(CUS, records("pair"), r -> {
                short[] p = ldevAddress(r.get("pvol", ""));
                short[] s = ldevAddress(r.get("svol", ""));
                return new int[] { 0 == p[0] ? p[1] : -1, 0 == s[0] && s[1] != p[1] ? s[1] : -1 };
            });
            Robj_interface_SIVerPairPerCU[] pairNodes = new Robj_interface_SIVerPairPerCU[CUS];
            for (int cu = 0; cu < CUS; cu++)
            {
                pairNodes[cu] = null == pairs[cu] ? null : new VersionNode.PairPerCU(cu, pairs[cu]);
            }
            children = new Robj_interface_VerLeaf[] { new VersionNode.AllPair(hash("pair"), pairNodes) };
            break;
        case "POOL":
            Integer[] pools = hashPerIndex(POOLS, records("pool"), r -> new int[] { r.num(0) });
            Robj_interface_POOLVerPool[] poolNodes = new Robj_interface_POOLVerPool[POOLS];
            for (int id = 0; id < POOLS; id++)
            {
                poolNodes[id] = null == pools[id] ? null : new VersionNode.Pool(id, pools[id]);
            }
            children = new Robj_interface_VerLeaf[] { new VersionNode.AllPool(hash("pool"), poolNodes) };
            break;
        case "VIRTUALID":
            children = new Robj_interface_VerLeaf[] { VersionNode.leaf("VIRTUALID", hash("vbox", "vldev")) };
            break;
        case "RSG":
            children = new Robj_interface_VerLeaf[] { VersionNode.leaf("RSG", hash("rsg")) };
            break;
        default:
            return null;
        }
        int ver = 0;
        for (Robj_interface_VerLeaf c : children)
        {
            ver = 31 * ver + c.getNSummaryVer();
        }
        return new VersionNode(branch, ver, children);
    }
}

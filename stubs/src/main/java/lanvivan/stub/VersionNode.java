/*
 * Stand-in for the storage array (a device): a node of the array stand-in's configuration version
 * tree. Versions are hashes of the records under the node, so they change when the records do.
 */
package lanvivan.stub;

import lanvivan.common.*;

/** A version-tree node; the nested subclasses give the node kinds the provider casts to. */
public class VersionNode implements Robj_interface_VerLeaf
{
    private final String name;
    private final int ver;
    private final int summaryVer;
    private final Robj_interface_VerLeaf[] children;

    /**
     * @param name what the node covers (for logs)
     * @param ver hash of the node's records
     * @param children the child nodes (entries may be null); the array's run-time type is kept
     */
    public VersionNode(String name, int ver, Robj_interface_VerLeaf[] children)
    {
        this.name = name;
        this.ver = ver;
        this.children = children;
        int sum = ver;
        for (Robj_interface_VerLeaf c : children)
        {
            sum = 31 * sum + (null == c ? 0 : c.getNSummaryVer());
        }
        summaryVer = sum;
    }

    public int getNVer() { return ver; }
    public int getNSummaryVer() { return summaryVer; }
    public Robj_interface_VerLeaf[] getObjChildren() { return children; }
    public String toString() { return name + "(ver " + ver + ", summary " + summaryVer + ")"; }

    private static final Robj_interface_VerLeaf[] NONE = new Robj_interface_VerLeaf[0];

    /** All physical drives. */
    public static class AllPG extends VersionNode implements Robj_interface_BASICVerAllPG
    {
        public AllPG(int ver) { super("ALL_PG", ver, NONE); }
    }

    /** All LUSEs. */
    public static class AllLUSE extends VersionNode implements Robj_interface_BASICVerAllLUSE
    {
        public AllLUSE(int ver) { super("ALL_LUSE", ver, NONE); }
    }

    /** All pools; children one per pool id. */
    public static class AllPool extends VersionNode implements Robj_interface_POOLVerAllPool
    {
        public AllPool(int ver, Robj_interface_POOLVerPool[] pools) { super("ALL_POOL", ver, pools); }
    }

    /** One pool. */
    public static class Pool extends VersionNode implements Robj_interface_POOLVerPool
    {
        public Pool(int id, int ver) { super("POOL " + id, ver, NONE); }
    }

    /** All local-copy pairs; children one per CU. */
    public static class AllPair extends VersionNode implements Robj_interface_SIVerAllPair
    {
        public AllPair(int ver, Robj_interface_SIVerPairPerCU[] perCU) { super("ALL_PAIR", ver, perCU); }
    }

    /** The local-copy pairs of one CU. */
    public static class PairPerCU extends VersionNode implements Robj_interface_SIVerPairPerCU
    {
        public PairPerCU(int cu, int ver) { super("PAIR CU " + cu, ver, NONE); }
    }

    /** A node with no children. */
    static VersionNode leaf(String name, int ver)
    {
        return new VersionNode(name, ver, NONE);
    }
}

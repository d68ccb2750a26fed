/*
 * Finds the rings of a molecule graph by repeatedly shrinking a path graph. Every bond starts as a
 * path between its two atoms. Removing an atom joins each pair of its paths into one longer path
 * between their far ends. A path whose two ends meet at one atom is a ring, recorded when that
 * atom is removed. Path ids index parallel arrays of bond bitsets, interior-atom bitsets and bond
 * counts, and freed ids are reused from a stack; convertRings finally turns each ring's bond
 * bitset into an ordered atom list.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.Vector;

class FindAllRings implements CallbackIface {

    /**
     * Bits per int word in the bond and atom bitsets.
     */
    static int INT_LENGTH = 32;

    /**
     * Largest number of bonds a path may hold; longer joined paths are dropped, so larger rings
     * are not reported.
     */
    int MaxRingSize = 18;
    protected MoleculeGraph m;

    /**
     * Bond index for each atom pair, taken from the graph; used to add an original bond's bit when
     * it is first joined.
     */
    int[][] btab;
    /**
     * Upper-triangular path lists: pctab[i][j - i] holds ids of paths between atoms i and j with i
     * <= j, so slot 0 holds loops at i; a null row marks an excluded or removed atom.
     */
    int[][][] pctab;
    /**
     * npctab holds the live count of each pctab list, whose arrays may have spare room; labelEdge
     * and labelNode hold, per path id, the bitsets of its bonds and of its interior atoms.
     */
    int[][] npctab, labelEdge, labelNode;
    /**
     * Number of path ends at each atom, used to pick the next atom to remove; -1 marks an excluded
     * or removed atom.
     */
    int[] edgeLength;

    /**
     * Stack of free path ids, with unusedLength as its top.
     */
    int[] unused;
    int unusedLength = 0;

    /**
     * Number of bonds in each path; an original bond counts 1.
     */
    int[] label1s;

    int pnodeLength;

    /**
     * Bond bitsets of the found rings, in the order their closing atom was removed.
     */
    protected Vector rings = new Vector();

    /**
     * Per ring, the atom indices met while walking around it; null until convertRings runs.
     */
    int[][] ringIdxes;

    public FindAllRings() {
    }

    public FindAllRings(MoleculeGraph m) {
        this();
        this.m = m;
        pnodeLength = 0;
        btab = this.m.getBtab();
    }

    /**
     * For an RgMolecule the search runs on its graph union; earlier rings are discarded.
     */
    public void setGraph(MoleculeGraph p) {
        if (p instanceof RgMolecule)
            m = p.getGraphUnion();
        else
            m = p;
        rings.removeAllElements();
        btab = m.getBtab();
        pnodeLength = 0;
    }

    public int[][] getRings() {
        return ringIdxes;
    }

    public int getRingsize() {
        return rings.size();
    }

    public void startRingSearch(int ringsize) {
        startRingSearch(ringsize, true);
    }

    /**
     * Builds the path graph, then removes the atom with fewest path ends until none remain, so
     * every ring is recorded before conversion.
     */
    public void startRingSearch(int ringsize, boolean aromaticsOnly) {
        MaxRingSize = ringsize;
        convertGraph(aromaticsOnly);
        while (pnodeLength > 0)
            removeNode(chooseNode());
        convertRings();
    }

    /**
     * Rows are made only for accepted atoms, so bonds touching a rejected atom are skipped. Ids 0
     * to e-1 belong to original bonds, whose bitsets start empty; ids e to 4e-1 get empty bitsets
     * and go on the free stack, whose size e*3 holds exactly those.
     */
    void convertGraph(boolean aromaticOnly) {
        rings.removeAllElements();
        unusedLength = 0;
        int n = m.getNodeCount();
        int e = m.getEdgeCount();
        pctab = new int[n][][];
        npctab = new int[n][];
        edgeLength = new int[n];
        int i;
        for (i = 0; i < n; i++) {
            if (aromaticOnly && !aromAtom(m.getAtom(i))) {
                edgeLength[i] = -1; // so this node will not be chosen
                continue;
            }
            npctab[i] = new int[n - i];
            pctab[i] = new int[n - i][];
            pnodeLength++;
        }
        labelEdge = new int[e * 4][];
        labelNode = new int[e * 4][];
        label1s = new int[labelEdge.length];
        unused = new int[e * 3];
        int first, second;
        for (i = 0; i < e; i++) {
            CEdge edge = m.getEdge(i);
            first = m.indexOf(edge.getNode1());
            second = m.indexOf(edge.getNode2());
            if (first == second) // exclude loops
                continue;
            if (pctab[first] == null || pctab[second] == null) // exclude aliphatics
                continue;
            createEdge(pctab, npctab, labelEdge, labelNode, edgeLength, first, second, i, e, n, label1s);
        }
        int[] ee, en;
        for (i = e; i < labelEdge.length; i++) {
            ee = new int[e / INT_LENGTH + 1];
            en = new int[n / INT_LENGTH + 1];
            labelEdge[i] = ee;
            labelNode[i] = en;
            addToUnused(i);
        }
    }

    /**
     * Returns the live atom with the fewest path ends, the first on ties, or -1 when none is left.
     */
    int chooseNode() {
        int node = Integer.MAX_VALUE, min = -1;
        for (int i = 0; i < pctab.length; i++) {
            if (edgeLength[i] >= 0 && edgeLength[i] < node) {
                node = edgeLength[i];
                min = i;
            }
        }
        return min;
    }

    /**
     * Each unordered pair of paths through node, ending at a and b with a <= b, is tried once: for
     * b equal to a, j starts after i, and l drops to 0 for later b. A joined pair with a == b
     * becomes a loop at a.
     */
    void removeNode(int node) {
        int[] edgeArray;
        int[] ee;
        int len;
        int u;
        int l;
        for (int a = 0; a < pctab.length; a++) {
            ee = getEdgeIdxes(pctab, node, a);
            if (ee == null)
                continue;
            if (a != node) {
                len = a > node ? npctab[node][a - node] : npctab[a][node - a];
                for (int i = 0; i < len; i++) {
                    l = i + 1;
                    u = ee[i];
                    for (int b = a; b < pctab.length; b++) {
                        edgeArray = getEdgeIdxes(pctab, node, b);
                        if (edgeArray == null)
                            continue;
                        if (b != node) {
                            int len1 = b > node ? npctab[node][b - node]
                                                : npctab[b][node - b];
                            for (int j = l; j < len1; j++) {
                                if (checkEdges(u, edgeArray[j]))
                                    addEdge(a, b,
                                            mergeEdges(u, edgeArray[j], node, a,
                                                       b));
                            }
                            l = 0;
                        }
                    }
                }
            }
        }

        // Loops already at node are rings; freeNode does not recycle their ids, so the bitsets
        // kept in rings stay intact.
        if ((ee = getEdgeIdxes(pctab, node, node)) != null) {
            int count = npctab[node][0];
            for (int i = 0; i < count; i++)
                rings.addElement(labelEdge[ee[i]]);
        }
        freeNode(node);
    }

    /**
     * Recycles the ids of the node's paths to other atoms, but not its loops, then drops its row
     * and marks it removed.
     */
    void freeNode(int node) {
        for (int j = 0; j < pctab.length; j++) {
            int[] ee = getEdgeIdxes(pctab, node, j);
            if (ee == null)
                continue;
            if (j != node) {
                int count = j > node ? npctab[node][j - node] :
                            npctab[j][node - j];
                for (int i = 0; i < count; i++) {
                    addToUnused(ee[i]);
                }
            }
            freeEdge(node, j);
        }
        npctab[node] = null;
        pctab[node] = (int[][]) null;
        edgeLength[node] = -1;
        pnodeLength--;
    }

    /**
     * Builds path a–node–b from ie and je in a free id, doubling all id arrays when the stack is
     * empty. An empty bond bitset means the path is still an original bond, so its bond bit is set
     * from btab. Example: bonds a–node and node–b give a path with both bits set, length 2, and
     * node marked interior.
     */
    int mergeEdges(int ie, int je, int node, int a, int b) {
        int[] ie1 = labelEdge[ie];
        int[] je1 = labelEdge[je];
        int[] in2 = labelNode[ie];
        int[] jn2 = labelNode[je];
        if (unusedLength == 0) {
            int h = labelEdge.length;
            int[][] n1 = new int[h * 2][];
            int[][] n2 = new int[h * 2][];
            int[] n3 = new int[n1.length];
            System.arraycopy(labelEdge, 0, n1, 0, h);
            System.arraycopy(labelNode, 0, n2, 0, h);
            System.arraycopy(label1s, 0, n3, 0, h);
            label1s = n3;
            for (int i = h; i < n1.length; i++) {
                n1[i] = new int[ie1.length];
                n2[i] = new int[in2.length];
                addToUnused(i);
            }
            labelEdge = n1;
            labelNode = n2;
        }
        int bm = unused[--unusedLength];
        int[] m1 = labelEdge[bm];
        int[] m2 = labelNode[bm];

        for (int i = 0; i < ie1.length; i++)
            m1[i] = ie1[i] | je1[i];
        for (int i = 0; i < in2.length; i++)
            m2[i] = in2[i] | jn2[i];

        if (testZero(ie1))
            set(btab[a][node], m1);

        if (testZero(je1))
            set(btab[b][node], m1);

        label1s[bm] = label1s[ie] + label1s[je];

        set(node, m2);
        return bm;
    }

    /**
     * Paths may join only if their interior atoms are disjoint and their total length stays within
     * MaxRingSize; node is interior to neither, so it does not block the join.
     */
    boolean checkEdges(int ie, int je) {
        int[] ie1 = labelNode[ie];
        int[] je1 = labelNode[je];
        int len = ie1.length;
        for (int i = 0; i < len; i++) {
            if ((ie1[i] & je1[i]) != 0)
                return false;
        }
        if (label1s[ie] + label1s[je] > MaxRingSize)
            return false;
        return true;
    }


    /**
     * Swaps the atoms to look in the upper triangle; returns null when the lower atom's row is
     * gone.
     */
    static int[] getEdgeIdxes(int[][][] pctab, int e1, int e2) {
        if (e1 > e2) {
            int t = e2;
            e2 = e1;
            e1 = t;
        }
        return pctab[e1] == null ? null : pctab[e1][e2 - e1];
    }

    /**
     * Subtracts the pair's path count from both atoms' end counts and drops the list.
     */
    void freeEdge(int e1, int e2) {
        if (e1 > e2) {
            int t = e2;
            e2 = e1;
            e1 = t;
        }
        edgeLength[e1] -= npctab[e1][e2 - e1];
        edgeLength[e2] -= npctab[e1][e2 - e1];
        pctab[e1][e2 - e1] = null;
    }

    /**
     * Appends a path id, starting at capacity 5 and doubling when full; a loop adds one end count.
     */
    void addEdge(int e1, int e2, int edge) {
        if (e1 > e2) {
            int t = e2;
            e2 = e1;
            e1 = t;
        }
        int[] old = pctab[e1][e2 - e1];
        int len = npctab[e1][e2 - e1];
        int[] n;
        if (old == null) {
            n = new int[5];
        } else {
            if (old.length <= len) {
                n = new int[old.length * 2];
                System.arraycopy(old, 0, n, 0, old.length);
            } else
                n = old;
        }
        n[len] = edge;
        pctab[e1][e2 - e1] = n;
        npctab[e1][e2 - e1]++;
        edgeLength[e1]++;
        if (e1 != e2)
            edgeLength[e2]++;
    }

    /**
     * Appends an original bond's id to the pair's list, growing it by one, and gives it empty
     * bitsets and length 1.
     */
    static void createEdge(int[][][] pctab, int[][] npctab, int[][] eb, int[][] nb,
            int[] edgeLength, int e1, int e2, int edge, int ne, int nn, int[] nrof1s
            ) {
        if (e1 > e2) {
            int t = e2;
            e2 = e1;
            e1 = t;
        }
        int[] old = pctab[e1][e2 - e1];
        int[] n;
        if (old == null)
            n = new int[1];
        else {
            n = new int[old.length + 1];
            System.arraycopy(old, 0, n, 0, old.length);
        }
        eb[edge] = new int[ne / INT_LENGTH + 1];
        nb[edge] = new int[nn / INT_LENGTH + 1];
        n[n.length - 1] = edge;
        pctab[e1][e2 - e1] = n;
        npctab[e1][e2 - e1]++;
        edgeLength[e1]++;
        edgeLength[e2]++;
        nrof1s[edge] = 1;
    }

    /**
     * Doubles the stack when full and resets the id's length.
     */
    void addToUnused(int i) {
        int[] temp;
        if ((temp = unused).length == unusedLength) {
            unused = new int[temp.length * 2];
            System.arraycopy(temp, 0, unused, 0, temp.length);
        }
        label1s[i] = 0;
        unused[unusedLength++] = i;
    }

    /**
     * Every atom is accepted here, so aromaticOnly excludes none.
     */
    boolean aromAtom(MolAtom ma) {
        return true;
    }

    /**
     * Bit i lives in word i / 32, counted from the most significant bit: i = 33 sets 1 << 30 in
     * word 1. Negative i is ignored.
     */
    static void set(int i, int[] bitField) {
        if (i < 0)
            return;
        bitField[i / 32] |= 1 << 31 - (i % 32);
    }

    static boolean get(int i, int[] bitField) {
        return (bitField[i / 32] & (1 << 31 - (i % 32))) != 0;
    }

    /**
     * Flips bit i, so it clears only a set bit; convertRings calls it right after get returned
     * true.
     */
    static void clear(int i, int[] b) {
        b[i / 32] ^= 1 << 31 - (i % 32);
    }

    static boolean testZero(int[] b) {
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0)
                return false;
        }
        return true;
    }

    /**
     * Starts each ring at the first atom of its lowest-numbered bond. At each atom the first
     * neighbour whose bond is still in the ring is recorded, its bit cleared, and the walk moves
     * there. It stops when no bits remain or no neighbour matches, leaving the bitsets in rings
     * cleared.
     */
    void convertRings() {
        ringIdxes = new int[rings.size()][];
        int m1 = m.getEdgeCount();
        int[][] c1 = m.getCtab();
        int nod;
        int l;
        int b;
        int[] temp = new int[m1];
        int indx, add, len;
        boolean deadEnd;
        int[] ring;

        for (int j = 0; j < ringIdxes.length; j++) {
            ring = (int[]) rings.elementAt(j);
            len = 0;
            indx = getFirstSetBitPosition(ring);
            if (indx > m1) {
                System.err.println("ERROR first set bit " + indx);
            }
            nod = m.indexOf(m.getEdge(indx).getNode1());
            // walk along the ring edges, collecting the visited nodes
            do {
                b = 0;
                add = 0;
                do {
                    l = c1[nod][b++];
                    indx = btab[nod][l];
                    if (get(indx, ring)) {
                        temp[len++] = l;
                        clear(indx, ring);
                        add = 1;
                    }
                    // True only when a full scan of the atom's neighbours found no ring bond.
                    deadEnd = add == 0 && b == c1[nod].length;
                } while (b < c1[nod].length && add == 0);
                nod = l;
            } while (!testZero(ring) && !deadEnd);
            ringIdxes[j] = new int[len];
            System.arraycopy(temp, 0, ringIdxes[j], 0, ringIdxes[j].length);
        }
    }

    /**
     * Uses the same most-significant-first order as set, so word 0 equal to 1 << 31 gives 0; an
     * empty bitset gives ring.length * 32.
     */
    static int getFirstSetBitPosition(int[] ring) {
        int i, j = 0;
        int curr;
        for (i = 0; i < ring.length; i++) {
            curr = ring[i];
            for (j = 31; j >= 0; j--) {
                if ((curr & (1 << j)) != 0) {
                    return (31 - j) + i * 32;
                }
            }
        }
        return ring.length * 32;
    }

    /**
     * Only "setGraph" changes state; every message returns null.
     */
    public Object callback(String s, Object param) {
        if (s.equals("setGraph"))
            setGraph((MoleculeGraph) param);
        else if (s.equals("findAllrings"))
            return null;
        return null;
    }
}

/*
 * Finds the rings of a molecular graph by passing messages. Atoms of degree one are pruned over
 * and over, then each remaining atom floods path messages that carry an edge bitset, and two paths
 * that meet with no edge in common close a ring. startRingSearch sets the target count to edges
 * minus atoms plus fragments, then repeats rounds of send, receiveMerge and receiveNodeColl until
 * that many rings are independent under XOR, which gaussElim checks against the rows in upEchel.
 * Messages and per-atom buffers are pooled and reused through unused and nodes. fillRingIdx,
 * setBondSet and setBondIndexes turn the ring bitsets into results, and callback dispatches on a
 * string key.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CGraph;

public class SSSR implements CallbackIface {
  /**
   * Word size of every bitset here: index k lives in word k/32 at bit 31-k%32, so index 0 is the
   * top bit of word 0.
   */
  static int INT_LENGTH = 32;

  protected CGraph m;

  /**
   * Only stored and returned through callback; the ring search never reads it.
   */
  private long grinvCC = 0;

  /**
   * Per-atom message buffers, indexed like ctab; entries are created once and kept for later runs.
   */
  INode[] nodes;

  int[][] ctab;

  int[][] btab;

  /**
   * Edge count; every edge bitset is sized mmessages/32+1 words.
   */
  int mmessages; // edges number

  /**
   * Pool of recycled messages; getNewPmessage pops from its end before it allocates.
   */
  IMessage[] unused;

  int unusedLength = 0;

  /**
   * Ring edge bitsets; addToRing fills at most sSSRLength slots, while checkPathForRings grows the
   * array one slot at a time.
   */
  int[][] rings; // edge sets of basic rings

  int[] ringBonds;

  int[][] ringBondIndexes;

  int ringsLength = 0;

  int sSSRLength = 0;

  /**
   * Rows are kept in ascending order of leading bit; each row is a reduced copy, while rings keeps
   * the unreduced union.
   */
  int[][] upEchel; // Gauss upechelon matrix

  int nOfEchel = 0;

  int[][] ringIdxes; // indices of ring atoms

  /**
   * Scratch table for one receiveMerge call, indexed by [first edge][endpoint side];
   * edgeMessageSlot holds the matching position in the received buffer.
   */
  IMessage[][] edgeMessages;

  int[][] edgeMessageSlot;

  /**
   * Loaded lazily on the first search and cached for findFrags.
   */
  static Class selectionMoleculeClass;

  public SSSR() {
  }

  public SSSR(CGraph g) {
    this();
    this.m = g;
  }

  // NetworkRingSearch-------------------------------------------------

  public void setGraph(CGraph g) {
    m = g;
  }

  public int[][] getRings() {
    return ringIdxes;
  }

  public int getRingsize() {
    return ringIdxes.length;
  }

  public int[][] getBondIndexes() {
    return ringBondIndexes;
  }

  public int[] getBondSet() {
    return ringBonds;
  }

  public void networkInit() {
    // Arrays are reallocated only when too small, so a smaller graph reuses larger buffers from an
    // earlier run.
    int sz = m.getNodeCount();
    nOfEchel = 0;
    if (upEchel == null || sSSRLength > upEchel.length) {
      rings = new int[sSSRLength][];
      upEchel = new int[sSSRLength][];
    }

    if (edgeMessageSlot == null || mmessages > edgeMessageSlot.length) {
      edgeMessageSlot = new int[mmessages][2];
      edgeMessages = new IMessage[mmessages][2];
    }
    ctab = m.getCtab(); // Connection table
    btab = m.getBtab(); // Bond table

    if (nodes == null || sz > nodes.length) {
      nodes = new INode[sz];
    }
    int[] jump = cutBranch();

    for (int i = 0; i < sz; i++) {
      if (jump[i] > 0) {
        int[] myctab = ctab[i];

        if (nodes[i] == null) {
          nodes[i] = new INode(myctab.length);
        }

        for (int j = 0; j < myctab.length; j++) {
          int y = myctab[j];
          if (jump[y] > 0) {
            // Seed message at atom i: first and last are neighbour y, and the label holds edge
            // i-y, so the first send extends it to paths y-i-z and skips z=y because that edge is
            // already in the label.
            nodes[i].addToSend(getNewPmessage(null, y, btab[i][y]));
          }
        }
      }
    }
  }

  public void startRingSearch(boolean cssr) {
    int sz = m.getNodeCount();
    mmessages = m.getEdgeCount();
    // Cyclomatic number, e.g. a naphthalene skeleton with 10 atoms, 11 bonds and 1 fragment needs
    // 11-10+1 = 2 rings.
    sSSRLength = mmessages - sz
        + m.findFrags(selectionMoleculeClass == null ? (selectionMoleculeClass = loadClass(
            "beldetia.struc.SelectionMolecule")) : selectionMoleculeClass).length;
    sSSRLength = sSSRLength > 0 ? sSSRLength : 0;
    boolean finish = false;
    ringsLength = 0;

    if (sSSRLength > 0) {
      networkInit();

      // finish becomes true only when addToRing reaches sSSRLength, so the breaks below coincide
      // with this condition failing.
      while (ringsLength < sSSRLength) {
        for (int i = 0; i < sz; i++) {
          send(i);
        }

        for (int i = 0; i < sz; i++) {
          if ((finish = receiveMerge(i)) == true) {
            break;
          }
        }

        if (finish) {
          break;
        }

        for (int i = 0; i < sz; i++) {
          if ((finish = receiveNodeColl(i)) == true) {
            break;
          }
        }
      }

      // Recycles leftover messages and drops the echelon rows; rings keeps its own arrays.
      freeup();

      // The extended set may exceed sSSRLength, so the index array is sized by ringsLength after
      // generateNewRing.
      if (cssr) {
        generateNewRing();
        ringIdxes = new int[ringsLength][];
      }
      else {
        ringIdxes = new int[sSSRLength][];
      }
    }
  }

  // -------------

  void send(int j) {
    // Extends every queued message of atom j across each edge to a neighbour that has a node,
    // placing copies in that neighbour's received buffer.
    INode nj = nodes[j];

    if (nj != null) {
      IMessage[] tmp = nj.getSend();
      int[] mycctab = ctab[j];

      for (int i = 0; i < mycctab.length; i++) {
        int y = mycctab[i];
        if (nodes[y] != null) {
          for (int k = 0; k < nj.getSendSize(); k++) {
            IMessage sck = tmp[k];
            // A path never reuses an edge, which also stops it from stepping straight back.
            if (!sck.getEdge(btab[j][y])) {
              IMessage newM = getNewPmessage(sck, j, btab[j][y]);
              nodes[y].add(newM);
            }
          }
        }
      }

      // Recycling only after the loop matters because getNewPmessage pops from unused; an earlier
      // recycle could hand out a message still being read.
      for (int i = 0; i < nj.getSendSize(); i++) {
        addToUnused(tmp[i]);
      }
      nj.emptySendBuffer();
    }
  }

  boolean receiveMerge(int i) {
    INode ni = nodes[i];

    if (ni != null) {
      IMessage[] received = ni.getReceived();
      int rs = ni.getReceivedSize();

      for (int j = 0; j < rs; j++) {
        IMessage r = received[j];
        int fe = r.getFirstEdge();
        // t is 0 when the message started at the first edge's node1 and 1 otherwise, so the two
        // sides of one edge are told apart.
        int t = (m.indexOf((m.getEdge(fe)).getNode1()) == r.getFirst()) ? 0
            : 1;

        // The first message per (edge, side) is kept; later duplicates only add their last sets to
        // it and are recycled.
        if (edgeMessages[fe][t] == null) {
          edgeMessages[fe][t] = r;
          edgeMessageSlot[fe][t] = j;
        }
        else {
          edgeMessages[fe][t].mergeLast(r.getLast());
          addToUnused(r);
          received[j] = null;
        }
      }

      for (int j = 0; j < rs; j++) {
        IMessage r = received[j];
        if (r != null) {
          int fe = r.getFirstEdge();

          // Paths from both ends of the same starting edge meet here and are tried as a ring.
          if (edgeMessages[fe][0] != null && edgeMessages[fe][1] != null) {
            if (join(edgeMessages[fe][0], edgeMessages[fe][1])) {
              return true;
            }
            addToUnused(edgeMessages[fe][0]);
            addToUnused(edgeMessages[fe][1]);
            // Both slots are nulled so the partner is not joined a second time later in this loop.
            received[edgeMessageSlot[fe][0]] = null;
            received[edgeMessageSlot[fe][1]] = null;
          }
        }
      }

      // Resets the scratch table for the next atom.
      for (int j = 0; j < mmessages; j++) {
        edgeMessages[j][0] = null;
        edgeMessages[j][1] = null;
      }
    }
    return false;
  }

  boolean receiveNodeColl(int i) {
    INode ni = nodes[i];

    if (ni != null) {
      IMessage[] received = ni.getReceived();
      int rs = ni.getReceivedSize();
      boolean[] remove = new boolean[rs];

      // Any two surviving messages at this atom with the same origin form two paths that may close
      // a ring.
      for (int j = 0; j < rs; j++) {
        IMessage r = received[j];

        if (r == null) {
          continue;
        }
        int fr = r.getFirst();

        for (int k = j + 1; k < rs; k++) {
          IMessage b = received[k];
          if (b != null && fr == b.getFirst()) {
            if (join(r, b)) {
              return true;
            }
            
            remove[j] = true;
            remove[k] = true;
          }
        }
      }

      // Survivors go to the send buffer for the next round; removed and null entries go to the
      // pool, where null is ignored.
      for (int j = 0; j < rs; j++) {
        IMessage r = received[j];
        if (r == null || remove[j]) {
          addToUnused(r);
        }
        else {
          ni.addToSend(r);
        }
      }
      ni.emptyReceivedBuffer();
    }
    return false;
  }

  boolean join(IMessage b, IMessage c) {
    // tmp is the union of both labels; tmp1 = (b|c)^b^c works out to b&c, e.g. b=0110, c=0011
    // gives 0111^0110^0011 = 0010.
    int[] tmp = new int[mmessages / INT_LENGTH + 1];
    or(tmp, b.getLabel());
    or(tmp, c.getLabel());
    int[] tmp1 = new int[mmessages / INT_LENGTH + 1];
    xor(tmp1, tmp);
    xor(tmp1, b.getLabel());
    xor(tmp1, c.getLabel());

    // A shared starting edge is allowed, so its bit is toggled off the intersection; both labels
    // always contain it.
    if (b.getFirstEdge() == c.getFirstEdge()) {
      clear(b.getFirstEdge(), tmp1);
    }

    // No shared edge other than that one means the union is a cycle.
    if (testZero(tmp1)) {
      return addToRing(tmp);
    }
    return false;
  }

  boolean addToRing(int[] r0) {

    // With c false, contains also answers true once the set is full, so no ring is added past
    // sSSRLength.
    if (!contains(r0, false)) {
      int[] r = new int[r0.length];
      System.arraycopy(r0, 0, r, 0, r0.length);

      // gaussElim reduces the copy in place; rings stores the unreduced union r0.
      if (gaussElim(r)) {
        rings[ringsLength++] = r0;
        return ringsLength == sSSRLength;
      }
    }
    return false;
  }

  boolean gaussElim(int[] x) {
    // Returns true and stores x (possibly reduced) when x is independent of the stored rows.
    if (nOfEchel == 0) {
      upEchel[nOfEchel++] = x;
      return true;
    }

    else {
      int p = getFirstSetBitPosition(x);
      int l = -1;

      for (int i = 0; i < nOfEchel; i++) {
        int[] tmp = upEchel[i];
        int pp = getFirstSetBitPosition(tmp);

        // l stays -1, so this is just p<pp; x is inserted in order, e.g. leads [2,5] with p=3 give
        // [2,3,5].
        if (l < p && p < pp) {
          System.arraycopy(upEchel, i, upEchel, i + 1, nOfEchel - i);
          upEchel[i] = x;
          nOfEchel++;
          return true;
        }
        // Same leading bit: XOR removes it and x gets a new, larger leading bit.
        if (p == pp) {
          for (int j = 0; j < x.length; j++) {
            x[j] = x[j] ^ tmp[j];
          }
          p = getFirstSetBitPosition(x);
        }
      }
      if (!testZero(x)) {
        upEchel[nOfEchel++] = x;
        return true;
      }
      return false;
    }
  }

  boolean contains(int[] m, boolean c) {
    if (ringsLength == 0) {
      return false;
    }

    if (!c && ringsLength == sSSRLength) {
      return true;
    }

    // Plain equality test against each stored ring, newest first.
    for (int i = ringsLength - 1; i >= 0; i--) {
      boolean f = true;
      int[] rings_i = rings[i];
      for (int j = 0; j < m.length; j++) {
        if ((m[j] ^ rings_i[j]) != 0) {
          f = false;
        }
      }

      if (f) {
        return true;
      }
    }
    return false;
  }

  // -------------------------
  void addToUnused(IMessage m) {
    // Grows by doubling, starting at 4.
    if (m != null) {
      if (unused == null) {
        unused = new IMessage[4];
      }
      else if (unusedLength >= unused.length) {
        IMessage[] tmp = new IMessage[unused.length * 2];
        System.arraycopy(unused, 0, tmp, 0, unused.length);
        unused = tmp;
      }
      unused[unusedLength++] = m;
    }
  }

  IMessage getNewPmessage(IMessage m, int x, int edge) {
    IMessage newM;

    // A pooled message is reset from the source message or from scratch; either way the new atom
    // is then added to last and the edge to the label.
    if (unusedLength > 0) {
      newM = unused[--unusedLength];
      unused[unusedLength] = null;

      if (m == null) {
        newM.set(x, x, edge, mmessages, ctab.length);
      }
      else {
        newM.set(m, ctab.length);
      }
    }
    else {
      if (m == null) {
        newM = new IMessage(x, x, edge, mmessages, ctab.length);
      }
      else {
        // e.g. extending a message with first 4 and label {e2} from atom 7 over e5 gives first 4,
        // first edge e2, last {7}, label {e2,e5}.
        newM = new IMessage(m.getFirst(), x, m.getFirstEdge(), mmessages,
            ctab.length);
        newM.setLabel(m.getLabel());
      }
    }
    newM.setLast(x);
    newM.setMessage(edge);
    return newM;
  }

  void freeup() {
    int sz = m.getNodeCount();
    for (int i = 0; i < sz; i++) {
      INode n = nodes[i];
      if (n != null) {
        IMessage[] tmp = n.getSend();
        for (int j = 0; j < n.getSendSize(); j++) {
          addToUnused(tmp[j]);
        }
        n.emptySendBuffer();
        tmp = n.getReceived();
        for (int j = 0; j < n.getReceivedSize(); j++) {
          addToUnused(tmp[j]);
        }
        n.emptyReceivedBuffer();
      }
    }

    for (int i = 0; i < mmessages; i++) {
      edgeMessages[i][0] = null;
      edgeMessages[i][1] = null;
    }

    for (int i = 0; i < nOfEchel; i++) {
      upEchel[i] = null;
    }
  }

  int[] cutBranch() {
    // Pruning repeats until stable: for a chain A-B hanging off ring atom C, A is cut, B drops to
    // 1 and is cut, and C drops from 3 to 2.
    int sz = m.getNodeCount();
    int[] jump = new int[sz];

    for (int i = 0; i < sz; i++) {
      jump[i] = ctab[i].length;
    }

    boolean cut;
    do {
      cut = false;
      for (int i = 0; i < sz; i++) {
        if (jump[i] == 1) {
          for (int j = 0; j < ctab[i].length; j++) {
            jump[ctab[i][j]]--;
          }
          jump[i] = 0;
          cut = true;
        }
      }
    }
    while (cut);
    return jump;
  }

  void generateNewRing() {
    int sz = m.getNodeCount();
    // common collects edges shared by any two rings and all every ring edge; XOR then leaves the
    // edges in exactly one ring.
    int[] all = new int[mmessages / INT_LENGTH + 1];
    int[] common = new int[mmessages / INT_LENGTH + 1];
    int[] tmp = new int[mmessages / INT_LENGTH + 1];

    for (int i = 0; i < ringsLength; i++) {
      for (int j = i + 1; j < ringsLength; j++) {
        System.arraycopy(rings[i], 0, tmp, 0, tmp.length);
        and(tmp, rings[j]);
        or(common, tmp);
      }
      or(all, rings[i]);
    }

    xor(all, common);

    while (!testZero(all)) {
      // Positions are 1-based, so subtracting 1 gives the edge index.
      int fe = getFirstSetBitPosition(all) - 1; // because firstBit= 1 ...
      int sNode = m.indexOf(m.getEdge(fe).getNode1());
      // Each queue entry holds visited atoms, path edges and the current atom; counter[0] is the
      // tail and counter[1] the head.
      int[][][] navigation = new int[sz][][]; // search queue
      navigation[0] = new int[3][];

      navigation[0][0] = new int[sz / INT_LENGTH + 1]; // visited atoms
      navigation[0][1] = new int[mmessages / INT_LENGTH + 1]; // path edges
      navigation[0][2] = new int[1];
      navigation[0][2][0] = sNode;
      set(sNode, navigation[0][0]); // marks the visited atom

      int[] counter = new int[2];
      counter[0] = 1;
      counter[1] = 0;
      while (counter[1] < counter[0]) {
        breathSearch(all, navigation, counter);
      }
    }
  }

  void breathSearch(int[] all, int[][][] nav, int[] c) {
    // Expands the head entry across every edge still in all, clearing each edge from all so it is
    // walked once.
    int i = c[1];
    int node = nav[i][2][0];
    boolean expand = false;
    int[] atoms = nav[i][0];
    int[] edges = nav[i][1];
    nav[i] = null;

    for (int j = 0; j < ctab[node].length; j++) {
      int next = ctab[node][j];
      int ed = btab[node][next];

      if (get(ed, all)) {
        expand = true;
        nav[c[0]] = new int[3][];
        nav[c[0]][0] = new int[atoms.length];
        nav[c[0]][1] = new int[edges.length];
        nav[c[0]][2] = new int[1];
        nav[c[0]][2][0] = next;
        System.arraycopy(atoms, 0, nav[c[0]][0], 0, atoms.length);
        System.arraycopy(edges, 0, nav[c[0]][1], 0, edges.length);
        set(ed, nav[c[0]][1]);
        clear(ed, all);

        // A child that reaches an atom already seen by another entry is dropped, since that
        // meeting closes a ring.
        if (!checkPathForRings(nav, next, c)) {
          set(next, nav[c[0]][0]);
        }
        ++c[0];
      }
    }

    // If children were queued, the queue is shifted left one slot and the tail lowered; with the
    // decrement and the increment below the head index stays put, otherwise it moves on by one.
    if (expand) {
      c[0]--;
      System.arraycopy(nav, 1, nav, 0, c[0]);
      c[1]--;
    }
    c[1]++;
  }

  boolean checkPathForRings(int[][][] nav, int next, int[] c) {
    int i = c[1];
    int[] a = nav[c[0]][1];
    boolean back = false;

    for (int j = 0; j < c[0]; j++) {
      if (nav[j] != null) {
        int[] atoms = nav[j][0];
        if (j != i && get(next, atoms)) {
          back = true;
          // Both paths start at sNode, so XOR cancels their common prefix and leaves the ring
          // edges, written into nav[j][1] in place.
          xor(nav[j][1], a);

          if (!contains(nav[j][1], true)) {
            if (ringsLength == rings.length) {
              int[][] tmp = new int[rings.length + 1][];
              System.arraycopy(rings, 0, tmp, 0, rings.length);
              rings = tmp;
            }
            rings[ringsLength++] = nav[j][1];
          }
        }
      }
    }
    if (back) {
      nav[c[0]--] = null;
      return true;
    }
    return false;
  }

  void fillRingIdx(int[][] ringIdx, int[][] in) {
    // Turns each ring bitset into an ordered atom list by walking its edges; each walked edge is
    // cleared from in[i], so those bitsets end empty.
    if (sSSRLength <= 0) {
      ringIdxes = new int[0][];
      return;
    }

    int[] tmp = new int[ctab.length + 1];

    for (int i = 0; i < ringsLength; i++) {
      int[] d = in[i];
      int t = 0;
      int fe = getFirstSetBitPosition(d) - 1; // because firstBit= 1 ...
      if (fe > mmessages) {
        System.err.println("ERROR first set bit " + fe);
      }
      int node = m.indexOf(m.getEdge(fe).getNode1());

      // e.g. ring 0-1-2 starting at atom 0 yields [1, 2, 0]: each step takes the first neighbour
      // whose edge is still set.
      while (true) {
        int k = 0;
        boolean jump = false;
        boolean exe = false;
        int n;
        do {
          n = ctab[node][k++];
          int ed = btab[node][n];

          if (get(ed, d)) {
            tmp[t++] = n;
            clear(ed, d);
            jump = true;
          }
          // exe marks a dead end with no set edge among the neighbours, which also ends the walk.
          exe = (!jump && (k == ctab[node].length));
        }
        while ((k < ctab[node].length) && !jump);
        node = n;

        if (testZero(d) || exe) {
          int[] idx = new int[t];
          System.arraycopy(tmp, 0, idx, 0, idx.length);
          ringIdx[i] = idx;
          break;
        }
      }
    }
  }

  void setBondSet() {
    // Union of all ring edges, one bit per edge.
    ringBonds = new int[m.getEdgeCount() / INT_LENGTH + 1];

    for (int i = 0; i < ringsLength; i++) {
      for (int j = 0; j < ringBonds.length; j++) {
        ringBonds[j] |= rings[i][j];
      }
    }
  }

  void setBondIndexes() {
    // For each ring, the ascending indices of its edges.
    ringBondIndexes = new int[ringsLength][];
    int edgeCount = m.getEdgeCount();
    int[] indexes = new int[edgeCount];

    for (int i = 0; i < ringsLength; i++) {
      int len = 0;
      for (int j = 0; j < edgeCount; j++) {
        if (get(j, rings[i])) {
          indexes[len++] = j;
        }
      }
      ringBondIndexes[i] = new int[len];
      System.arraycopy(indexes, 0, ringBondIndexes[i], 0, len);
    }
  }

  /**
   * Returns index+1 of the first set bit, e.g. index 33 gives 32-30+32 = 34; an all-zero array
   * gives length*32.
   */
  static int getFirstSetBitPosition(int[] a0) {
    for (int i = 0; i < a0.length; i++) {
      int a = a0[i];
      for (int j = INT_LENGTH - 1; j >= 0; j--) {
        if ((a & (1 << j)) != 0) {
          return INT_LENGTH - j + i * INT_LENGTH;
        }
      }
    }
    return a0.length * INT_LENGTH;
  }

  static boolean testZero(int[] a) {
    for (int i = 0; i < a.length; i++) {
      if (a[i] != 0) {
        return false;
      }
    }
    return true;
  }

  static boolean get(int index, int[] a) {
    return (a[index / INT_LENGTH] & 1 << (INT_LENGTH - 1 - index % INT_LENGTH)) != 0;
  }

  public static void set(int index, int[] a) {
    a[index / INT_LENGTH] |= 1 << (INT_LENGTH - 1 - index % INT_LENGTH);
  }

  static void clear(int index, int[] a) {
    // Toggles the bit, so it clears only when the bit is set.
    a[index / INT_LENGTH] ^= 1 << (INT_LENGTH - 1 - index % INT_LENGTH);
  }

  /**
   * Loops over a0's length; b must be at least that long.
   */
  static void and(int[] a0, int[] b) {
    for (int i = 0; i < a0.length; i++) {
      a0[i] = a0[i] & b[i];
    }
  }

  static void or(int[] a0, int[] b) {
    for (int i = 0; i < a0.length; i++) {
      a0[i] = a0[i] | b[i];
    }
  }

  static void xor(int[] a0, int[] b) {
    for (int i = 0; i < a0.length; i++) {
      a0[i] = a0[i] ^ b[i];
    }
  }

  private static void clear(int[] f) {
    for (int i = 0; i < f.length; i++) {
      f[i] = 0;
    }
  }

  /**
   * Two growable buffers: messages received this round and messages to forward next round.
   */
  public class INode {
    private IMessage[] receiveB;

    private int recsize = 0;

    private IMessage[] sendB;

    private int sendsize = 0;

    public INode() {
      receiveB = new IMessage[4];
    }

    /**
     * The receive buffer starts at the atom's degree.
     */
    public INode(int ctab) {
      receiveB = new IMessage[ctab];
    }

    public void add(IMessage m) {
      if (receiveB == null) {
        receiveB = new IMessage[4];
      }
      else if (recsize >= receiveB.length) {
        IMessage[] tmp = new IMessage[recsize * 2];
        System.arraycopy(receiveB, 0, tmp, 0, recsize);
        receiveB = tmp;
      }
      receiveB[recsize++] = m;
    }

    public void addToSend(IMessage m) {
      if (sendB == null) {
        sendB = new IMessage[4];
      }

      else if (sendsize >= sendB.length) {
        IMessage[] tmp = new IMessage[sendsize * 2];
        System.arraycopy(sendB, 0, tmp, 0, sendsize);
        sendB = tmp;
      }
      sendB[sendsize++] = m;
    }

    int getReceivedSize() {
      return recsize;
    }

    IMessage[] getReceived() {
      return receiveB;
    }

    int getSendSize() {
      return sendsize;
    }

    IMessage[] getSend() {
      return sendB;
    }

    void emptySendBuffer() {
      for (int i = 0; i < sendsize; i++) {
        sendB[i] = null;
      }
      sendsize = 0;
    }

    void emptyReceivedBuffer() {
      for (int i = 0; i < recsize; i++) {
        receiveB[i] = null;
      }
      recsize = 0;
    }
  }

  public class IMessage {
    /**
     * Atom where the path started; messages with equal first are treated as paths from one origin.
     */
    int first;

    /**
     * Bitset of atoms the path last reached; receiveMerge ORs duplicates into it.
     */
    int[] last;

    int firstEdge;

    /**
     * Bitset of edges travelled, always including firstEdge.
     */
    int[] label;

    public IMessage(int first, int last, int e1, int sizeOfEdges, int sizeOfPoint) {
      this.first = first;
      this.last = new int[sizeOfPoint / INT_LENGTH + 1];
      push(last, this.last);

      this.firstEdge = e1;
      label = new int[sizeOfEdges / INT_LENGTH + 1];
      push(e1, label);
    }

    public final int getFirst() {
      return first;
    }

    public final int[] getLast() {
      return last;
    }

    public final boolean getLast(int i) {
      return (last[i / INT_LENGTH] & (1 << (INT_LENGTH - 1 - i % INT_LENGTH))) != 0;
    }

    public final void mergeLast(int[] x) {
      int max = last.length < x.length ? last.length : x.length;

      for (int i = 0; i < max; i++) {
        last[i] |= x[i];
      }
    }

    public final int getFirstEdge() {
      return firstEdge;
    }

    public final boolean getEdge(int i) {
      return (label[i / INT_LENGTH] & (1 << (INT_LENGTH - 1 - i % INT_LENGTH))) != 0;
    }

    public int[] getLabel() {
      return label;
    }

    public void setLabel(int[] l) {
      // Copies only the overlapping words; extra words keep their old bits.
      int min = label.length < l.length ? label.length : l.length;
      System.arraycopy(l, 0, label, 0, min);
    }

    public void setLast(int l) {
      push(l, last);
    }

    public void setMessage(int l) {
      push(l, label);
    }

    public void push(int index, int[] a) {
      a[index / INT_LENGTH] |= 1 << (INT_LENGTH - 1 - index % INT_LENGTH);
    }

    public void set(IMessage m, int last) {
      // Copies origin, first edge and label from m; the last bitset ends empty, and getNewPmessage
      // then sets the new atom.
      this.first = m.getFirst();
      int[] tmp = m.getLast();

      if (tmp.length > this.last.length) {
        this.last = new int[tmp.length];
      }
      else {
        clear(this.last);
      }

      this.firstEdge = m.getFirstEdge();
      tmp = m.getLabel();
      if (tmp.length > this.label.length) {
        this.label = new int[tmp.length];
      }
      setLabel(tmp);
    }

    public void set(int first, int last, int e1, int sizeOfEdges, int sizeOfPoint) {
      this.first = first;
      // Buffers are reused when large enough and zeroed, otherwise reallocated.
      if (sizeOfPoint / INT_LENGTH + 1 > this.last.length) {
        this.last = new int[sizeOfPoint / INT_LENGTH + 1];
      }
      else {
        clear(this.last);
      }

      this.firstEdge = e1;
      if (sizeOfEdges / INT_LENGTH + 1 > this.label.length) {
        label = new int[sizeOfEdges / INT_LENGTH + 1];
      }
      else {
        clear(label);
      }
      push(e1, this.label);
    }

    public String toString() {
      return "first " + first + " message " + firstEdge;
    }
  }

  static Class loadClass(String name) {
    try {
      // A missing class becomes NoClassDefFoundError, so it surfaces as an error, not a checked
      // exception.
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  public Object callback(String key, Object value) {

    // A null key runs the smallest-set search on the given graph without building index lists;
    // lookup keys run a search first, and unknown keys return null.
    if (key == null) {
      setGraph((CGraph) value);
      startRingSearch(false);
    }
    else if (key.equals("setGraph")) {
      setGraph((CGraph) value);
    }
    else if (key.equals("getGrinvCC")) {
      return new Long(grinvCC);
    }
    else if (key.equals("setGrinvCC")) {
      grinvCC = ((Long) value).longValue();
    }
    else if (key.equals("findSSSR")) {
      startRingSearch(false);
      fillRingIdx(ringIdxes, rings);
      return getRings();
    }
    else if (key.equals("findCSSR")) {
      startRingSearch(true);
      fillRingIdx(ringIdxes, rings);
      return getRings();
    }
    else if (key.equals("getSSSRBondSet")) {
      startRingSearch(false);
      setBondSet();
      return getBondSet();
    }
    else if (key.equals("getSSSRBondIndexes")) {
      startRingSearch(false);
      setBondIndexes();
      return getBondIndexes();
    }
    return null;
  }
}

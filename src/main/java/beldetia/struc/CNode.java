/*
 * Graph node holding its incident edges in a growable array, of which only the first nedges slots
 * count. It answers neighbour lookups by scanning that array, finds the smallest ring through the
 * node with a breadth-first search that skips one edge, and compares nodes by matching edges. The
 * add and remove methods only touch this node's array; the caller keeps the other endpoint and the
 * edge's own node fields in step. Serialization writes the edge count, the used edges, the index
 * and the parent graph after a version byte.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

@SuppressWarnings( { "ConstantConditions" })
public abstract class CNode implements Cloneable, Serializable {

    private static final long serialVersionUID = -7646006430497877205L;

    transient CGraph parentGraph = null;
    transient int index; // intentionally not initialized
    protected transient int nedges = 0;
    // Starts with room for four edges; slots at or above nedges are null or unused.
    protected transient CEdge[] edges = new CEdge[4];

    public final CGraph getParent() {
        return parentGraph;
    }

    public final int getEdgeCount() {
        return nedges;
    }

    public final CEdge getEdge(final int index) {
        return edges[index];
    }

    // Matches through CEdge.equals, so a different edge object with the same endpoints in either
    // order is found; -1 when none matches.
    public final int indexOf(final CEdge edge) {
        for (int i = 0; i < nedges; i++) {
            if (edges[i].equals(edge)) {
                return i;
            }
        }
        return -1;
    }

    public final CNode getLigand(final int index) {
        final CEdge edge = edges[index];
        final CNode n1 = edge.getNode1();
        final CNode n2 = edge.getNode2();
        return n1 == this ? n2 : n1;
    }

    public final int getLigandIndex(final CNode a) {
        final CEdge edge = getEdgeTo(a);
        return (edge == null ? -1 : indexOf(edge));
    }

    public final CEdge getEdgeTo(final CNode adest) {
        for (int i = 0; i < nedges; i++) {
            final CEdge edge = edges[i];
            final CNode n1 = edge.getNode1();
            final CNode n2 = edge.getNode2();
            if (n1 == this && n2 == adest || n1 == adest && n2 == this) {
                return edge;
            }
        }
        return null;
    }

    public final boolean isBoundTo(final CNode a) {
        return getEdgeTo(a) != null;
    }

    /**
     * Returns the size of the smallest ring this node belongs to.
     * The return value is the number of the arcs in the ring.
     */
    public final int sringsize() {
        // One below the maximum so the final +1 cannot overflow; with no ring found the result is
        // Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE - 1;
        // Any ring through this node uses two of its edges, so trying all but the last still finds
        // it. Triangle A-B-C from A: the search from B avoiding AB reaches C at level 0 and A at
        // level 1, returns 2, so the result is 3.
        for (int i = nedges - 2; i >= 0; i--) {
            final CEdge ei = edges[i];
            final CNode n2 = ei.getOtherNode(this);
            final int x = n2.distance2(this, ei);
            if (x < min) {
                min = x;
            }
        }
        return min + 1;
    }

    public void pack() {
        // Trims the array to exactly nedges; a later add past capacity then grows it again.
        if (nedges < edges.length) {
            final CEdge[] temp = new CEdge[nedges];
            for (int i = 0; i < nedges; i++) {
                temp[i] = edges[i];
            }
            edges = temp;
        }
    }

    public abstract Object clone();

    
    public String toString() {
        final String agg = super.toString();
        final int i = agg.lastIndexOf('.');
        return (i >= 0 ? agg.substring(i + 1) : agg);
    }

    /**
     * Adds the edge to this node object.  The function does not check
     * the symmetry of the edge-node references in the other node.
     */
    protected void add(final CEdge edge) {
        // An edge equal to one already present is ignored; growth is by a single slot, copying the
        // array each time.
        if (indexOf(edge) < 0) {
            if (nedges >= edges.length) {
                final CEdge[] a = new CEdge[nedges + 1];
                for (int i = 0; i < nedges; i++) {
                    a[i] = edges[i];
                }
                edges = a;
            }
            edges[nedges++] = edge;
        }
    }

    /**
     * Removes all the edge from this node.  The function does not
     * sever the connection between the nodes.
     */
    protected void removeAllEdges() {
        nedges = 0;
        for (int i = 0; i < edges.length;  i++) {
            edges[i] = null;
        }
    }

    // Shifts later edges left so the order is kept; idx must be below nedges.
    protected void removeEdge(final int idx) {
        for (int i = idx + 1; i < nedges; i++) {
            edges[i - 1] = edges[i];
        }
        edges[--nedges] = null;
    }

    // Compares by identity, unlike indexOf; walking backward lets removeEdge(i) shift entries
    // without skipping any still to check.
    protected void removeEdge(final CEdge e) {
        for (int i = nedges - 1; i >= 0; i--) {
            if (edges[i] == e) {
                removeEdge(i);
            }
        }
    }

    protected final Object getLock() {
        return (parentGraph != null ? parentGraph.getLock() : this);
    }

    /**
     * sets node1 of an edge
     */
    protected static void setNode1(final CEdge e, final CNode n) {
        e.setNode1(n);
    }

    /**
     * sets node2 of an edge
     */
    protected static void setNode2(final CEdge e, final CNode n) {
        e.setNode2(n);
    }

    void resetGrinv() {
        for (CGraph pmol = parentGraph; pmol != null; pmol = pmol.getParent()) {
            pmol.incGrinvCC();
        }
    }

    // breadth-first search for the distance to dest without using the avoided edge
    private int distance2(final CNode dest, final CEdge avoid) {
        final Vector<CNode> done = new Vector<CNode>();
        final Vector<CNode> todop = new Vector<CNode>();
        Vector<CNode> todo = new Vector<CNode>();
        todop.addElement(this);
        int n = 0;
        for (; todop.size() > 0; n++) {
            for (int i = todop.size() - 1; i >= 0; i--) {
                done.addElement(todop.elementAt(i)); // CNode
            }
            todo.removeAllElements();
            for (int i = todop.size() - 1; i >= 0; i--) {
                final CNode top = todop.elementAt(i);
                final CEdge[] e = top.edges;
                for (int j = top.nedges - 1; j >= 0; j--) {
                    final CEdge ej = e[j];
                    if (!ej.equals(avoid)) {
                        final CNode nj = ej.getOtherNode(top);
                        if (nj == dest) {
                            return n + 1;
                        }
                        if (!done.contains(nj)) {
                            todo.addElement(nj);
                        }
                    }
                }
            }
            todop.removeAllElements();
            for (int i = todo.size() - 1; i >= 0; i--) {
                todop.addElement(todo.elementAt(i)); // CNode
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * @return true if the given nodes have similar edges.
     * to be overridden
     */
    public boolean haveSimilarEdges(final CNode anode) {
        if (nedges != anode.nedges) {
            return false;
        }
        // Greedy matching: gj marks edges of anode already claimed, and each edge of this node
        // must claim an unused one with equal properties, else false.
        final boolean[] gj = new boolean[nedges];
        for (int i = 0; i < nedges; i++) {
            int j;
            for (j = 0; j < nedges; j++) {
                if (!gj[j] && getEdge(i).haveEqualProperties(anode.getEdge(j))) {
                    gj[j] = true;
                    break;
                }
            }
            if (j == nedges) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the given nodes have equal properties.
     * to be overridden
     */
    public boolean haveEqualProperties(final CNode anode) {
        return true;
    }

    private void writeObject(final ObjectOutputStream oos)
            throws IOException {
        // version
        oos.writeByte((byte) 0);
        oos.writeShort(nedges);
        for (int i = 0; i < nedges; i++) {
            oos.writeObject(edges[i]); // CEdge
        }
        oos.writeInt(index);
        oos.writeObject(parentGraph); // CGraph
    }

    private void readObject(final ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        final byte version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize node with future version (" +
                    version + ")");
        }
        // Sizes the array to exactly the stored count, as pack does.
        nedges = ois.readShort();
        edges = new CEdge[nedges];
        for (int i = 0; i < nedges; i++) {
            edges[i] = (CEdge) ois.readObject();
        }
        index = ois.readInt();
        parentGraph = (CGraph) ois.readObject();
    }
}

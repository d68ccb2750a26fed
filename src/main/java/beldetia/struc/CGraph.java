package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class CGraph implements Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 6209968193612740707L;

    protected static final int INITIAL_CAPACITY = 32;

    public static final int RMCLEANUP_NONE = 0;

    public static final int RMCLEANUP_ALL = -1;

    public static final int RMCLEANUP_EDGES = 0x01;

    public static final int CACHE_REMOVE_ALL = 0x00;

    public static final int CACHE_REMOVE_CACHEMEMORY = 0x01;
    /**
     * For internal use.
     */
    protected transient CGraph superGraph;

    protected transient CGraph parentGraph;

    // the array may be longer than nodeCount
    protected transient CNode[] nodes;

    protected transient int nodeCount;

    // the array may be longer than edgeCount
    protected transient CEdge[] edges;

    protected transient int edgeCount;

    protected transient int[][] sssr = null;

    protected transient int[][] ctab = null;

    protected transient int[][] btab = null;

    protected transient int[] fragIds = null;

    protected transient int nFrags = 0;

    protected transient int[] grinv = null;

    protected int grinvOptions = 0;

    protected transient int nGrinv = 0;

    /**
     * Stores the change count of the graph invariant cache.
     */
    protected transient long grinvCC = 0;

    protected transient Vector cacheMemory;

    public CGraph(CGraph sp, int nodesL, int edgesL) {
        nodes = new CNode[nodesL];
        edges = new CEdge[edgesL];
        nodeCount = 0;
        edgeCount = 0;

        if (sp != null) {
            superGraph = sp.superGraph;
            parentGraph = sp;
        } else {
            superGraph = this;
            parentGraph = null;
        }
    }
    
    public CGraph(CGraph sp) {
        this(sp, INITIAL_CAPACITY, INITIAL_CAPACITY);
    }

    public CGraph() {
        this(null, INITIAL_CAPACITY, INITIAL_CAPACITY);
    }
    
    /**
     * Can modify node lists without corrupting
     */
    protected boolean isRealNodeParent() {
        return true;
    }

    /** @return Vector of CNode objects. */
    public java.util.Vector getNodeVector() {
        java.util.Vector nodevec = new java.util.Vector(nodeCount);

        for (int i = 0; i < nodeCount; ++i) {
            nodevec.addElement(nodes[i]);
        }

        return nodevec;
    }

    /** @return Vector of CEdge objects. */
    public java.util.Vector getEdgeVector() {
        java.util.Vector edgevec = new java.util.Vector(edgeCount);

        for (int i = 0; i < edgeCount; ++i) {
            edgevec.addElement(edges[i]);
        }

        return edgevec;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public CNode getNode(int i) {
        return nodes[i];
    }

    /**
     * This method can be used to replace a node with a new one at a given position.
     * 
     * <br><br><code><b>Considerations concerning sub-classes:</b><br>
     * The new node MUST belong to the same sub-class as the one it is replaced.<br>
     * </code>
     * @param index the 0-based index of the node
     * @param node th enew node
     */
    public void setNode(int index, CNode node) {
        setNode0(index, node);
        resetCtab();
    }

    public final void insertNode(int index, CNode node) {
        insertNullNodes(index, 1);
        setNode(index, node);
    }

    protected void insertNullNodes(int fromIndex, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("cannot insert " + count + " atoms");
        }
        if (count == 0) {
            return;
        }
        
        // When there is no room, the new array is exactly nodeCount + count long and the shifted
        // tail is copied in. Otherwise the tail moves in place and the freed slots are nulled.
        if (nodeCount + count > nodes.length) {
            CNode[] newNodes = new CNode[nodeCount + count];
            System.arraycopy(nodes, 0, newNodes, 0, fromIndex);
            // fromIndex must be between 0 and nodeCount, or arraycopy throws.
            System.arraycopy(nodes, fromIndex, newNodes, fromIndex + count, nodeCount - fromIndex);
            nodes = newNodes;
        } else {
            System.arraycopy(nodes, fromIndex, nodes, fromIndex + count, nodeCount - fromIndex);
            for (int i = fromIndex; i < fromIndex + count; i++) {
                nodes[i] = null;
            }
        }

        nodeCount += count;

        // The shifted nodes owned by this graph get their stored index moved up by count. For
        // nodes owned by another graph the index belongs to that graph and is not touched.
        for (int i = fromIndex + count; i < nodeCount; ++i) {
            CNode theNode = getNode(i);
            if (theNode != null) {
                if (theNode.getParent() == this) {
                    theNode.index += count;
                }
            }
        }

        resetCtab();
    }
    
    /**
     * For internal use.
     * 
     * @param i
     * @param edge
     */
    public final void insertEdge(int i, CEdge edge) {
        insertNullEdges(i, 1);
        setEdge(i, edge);
    }

    /**
     * For internal use.
     * 
     * @param fromIndex position of the first inserted empty slot
     * @param count number of empty slots to insert
     */
    protected void insertNullEdges(int fromIndex, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("cannot insert " + count + " bonds");
        }
        if (count == 0) {
            return;
        }

        if (edgeCount + count > edges.length) {
            CEdge[] newEdges = new CEdge[edgeCount + count];
            System.arraycopy(edges, 0, newEdges, 0, fromIndex);
            System.arraycopy(edges, fromIndex, newEdges, fromIndex + count, edgeCount - fromIndex);
            edges = newEdges;
        } else {
            System.arraycopy(edges, fromIndex, edges, fromIndex + count, edgeCount - fromIndex);
            for (int i = fromIndex; i < fromIndex + count; i++) {
                edges[i] = null;
            }
        }

        edgeCount += count;

        for (int i = fromIndex + count; i < edgeCount; ++i) {
            CEdge theEdge = getEdge(i);
            if (theEdge != null) {
                if (theEdge.getParent() == this) {
                    theEdge.index += count;
                }
            }
        }
        
        resetCtab();
    }

    public int getEdgeCount() {
        return edgeCount;
    }

    public CEdge getEdge(int i) {
        return edges[i];
    }

    public void setEdge(int i, CEdge e) {
        CEdge oldEdge = edges[i];

        if (e != oldEdge) {

            // An edge that equals the old one but is a different object takes its place in every
            // node's edge list, so nodes never point to the edge that was replaced.
            if (e.equals(oldEdge)) {
                for (int n = 0; n < nodeCount; ++n) {
                    CNode node = nodes[n];
                    for (int s = 0; s < node.getEdgeCount(); ++s) {
                        CEdge sedge = node.getEdge(s);
                        if (sedge == oldEdge) {
                            node.edges[s] = e;
                        }
                    }
                }
            }
        }

        edges[i] = e;
        e.setParent(this);
        e.setIndex(i);
        // The new edge is added to both endpoints.
        e.getNode1().add(e);
        e.getNode2().add(e);

        resetCtab();
    }

    /* NODE */
    public void add(CNode node) {
        addNode0(node);
        resetCtab();
    }

    /* BOND */
    public void add(CEdge edge) {
        // Unlike addEdge0, this also links the edge into both endpoint nodes.
        addEdge0(edge);
        edge.getNode1().add(edge);
        edge.getNode2().add(edge);
        resetCtab();
    }

    /**
     * Removes a node from the graph.
     * 
     * @param node   the <Code>CNode</Code> object to be removed
     */
    public void removeNode(CNode node) {
        removeNode(node, RMCLEANUP_ALL);
    }

    /**
     * Removes a node from the graph.
     * 
     * @param i      the position of the node which should be removed
     */
    public void removeNode(int i) {
        removeNode(i, RMCLEANUP_ALL);
    }

    /**
     * Removes an edge from the graph.
     * 
     * @param edge   <Code>CEdge</Code> object to be removed
     */
    public void removeEdge(CEdge edge) {
        removeEdge(edge, RMCLEANUP_ALL);
    }

    /**
     * Removes an edge from the graph.
     * 
     * @param i      the position of the edge which should be removed
     */
    public void removeEdge(int i) {
        removeEdge(i, RMCLEANUP_ALL);
    }

    public void removeAllEdges() {
        // The arrays are replaced, not cleared. Anyone holding the old array keeps its old
        // contents.
        edges = new CEdge[INITIAL_CAPACITY];
        edgeCount = 0;

        for (int i = nodeCount - 1; i >= 0; --i) {
            nodes[i].removeAllEdges();
        }

        resetCtab();
    }

    public void removeAll() {
        nodeCount = 0;
        edgeCount = 0;

        nodes = new CNode[INITIAL_CAPACITY];
        edges = new CEdge[INITIAL_CAPACITY];

        resetCtab();
    }

    public void regenEdges() {
        java.util.Vector vec = new java.util.Vector();

        for (int i = 0; i < nodeCount; ++i) {
            CNode node = nodes[i];
            int egCount = node.nedges;
            CEdge[] nodeEdges = node.edges;

            for (int j = 0; j < egCount; ++j) {
                CEdge edge = nodeEdges[j];
                // Vector.contains uses equals, so edges that are equal to one already taken are
                // skipped. Edges that reach a node outside this graph are dropped.
                if (!vec.contains(edge)) {
                    CNode other = edge.getOtherNode(node);
                    if (findNode(other) >= 0) {
                        vec.addElement(edge);
                    }
                }
            }

        }

        edges = new CEdge[vec.size()];
        edgeCount = 0;

        for (int k = 0; k < vec.size(); ++k) {
            addEdge0((CEdge) vec.elementAt(k));
        }

        resetCtab();
    }

    public CEdge[] getEdgeArray() {
        CEdge[] erg = new CEdge[edgeCount];

        System.arraycopy(edges, 0, erg, 0, edgeCount);

        return erg;
    }

    public void sortEdgesAccordingTo(CEdge[] nedges) {
        boolean change = false;

        for (int i = 0; i < edgeCount; ++i) {
            CEdge cur = edges[i];
            int curpos = Integer.MAX_VALUE;

            // Edges missing from nedges get position MAX_VALUE and sort to the end. This is a
            // selection-style sort with O(edgeCount² · nedges) comparisons.
            for (int k = 0; k < nedges.length; ++k) {
                if (cur.equals(nedges[k])) {
                    curpos = k;
                    break;
                }
            }

            for (int j = i + 1; j < edgeCount; ++j) {
                CEdge neu = edges[j];
                int neupos = Integer.MAX_VALUE;

                for (int k = 0; k < nedges.length; ++k) {
                    if (neu.equals(nedges[k])) {
                        neupos = k;
                        break;
                    }
                }

                if (curpos > neupos) {
                    edges[i] = neu;
                    edges[j] = cur;

                    // Only edges owned by this graph have their stored index updated, as in the
                    // insert methods.
                    if (neu.getParent() == this) {
                        neu.setIndex(i);
                    }

                    if (cur.getParent() == this) {
                        cur.setIndex(j);
                    }

                    cur = neu;
                    curpos = neupos;

                    change = true;
                }
            }
        }

        if (change) {
            resetCtab();
        }
    }

    /**
     * @return -1 if the node is not found in this container.
     */
    public int indexOf(CNode node) {
        // Uses the stored index when this graph owns the node. Otherwise it falls back to a linear
        // search by identity.
        return (node.getParent() == this) ? (node.index) : findNode(node);
    }

    /**
     * @return -1 if the edge is not found in this container.
     */
    public int indexOf(CEdge edge) {
        return (edge.getParent() == this) ? (edge.getIndex()) : findEdge(edge);
    }

    /**
     * Any object that is not a CNode is cast to CEdge, so another type throws ClassCastException.
     */
    public boolean contains(Object o) {
        return o instanceof CNode ? (indexOf((CNode)o) != -1)
                                  : (indexOf((CEdge)o) != -1);
    }

    /**
     * Returns true if the graph doesn't contain any nodes or edges
     */
    public boolean isEmpty() {
        return getNodeCount() == 0 && getEdgeCount() == 0;
    }

    public boolean isSimilarTo(CGraph g2) {
        if (getNodeCount() != g2.getNodeCount() || getEdgeCount() != g2.getEdgeCount()) {
            return false;
        }
        int[] inv1 = getGrinv();
        int[] inv2 = g2.getGrinv();
        // Matches each node to a not-yet-used node of g2 with an equal invariant, taking the first
        // match found. Both graphs must support getGrinv; the base class throws.
        boolean[] checked = new boolean[inv2.length];
        for (int i = 0; i < inv1.length; i++) {
            CNode node1 = getNode(i);
            int j = 0;
            for (; j < inv2.length; j++) {
                if (!checked[j] && inv2[j] == inv1[i]) {
                    break;
                }
            }
            if (j == inv2.length) {
                return false;
            }
            CNode node2 = g2.getNode(j);
            if (!node2.haveEqualProperties(node1) || !node2.haveSimilarEdges(node1)) {
                return false;
            }
            checked[j] = true;
        }
        return true;
    }

    /**
     * Removes a node from the graph.
     * 
     * @param node       the <Code>CNode</Code> object to be removed
     * @param rmcleanup  cleanup flags; with RMCLEANUP_EDGES set, the removed
     *                   edges are also removed from their nodes
     */
    public void removeNode(CNode node, int rmcleanup) {
    	int index = indexOf(node);
        if (index >= 0) {
        	removeNode0(index, rmcleanup);
        }
    }

    /**
     * Removes a node from the graph.
     * 
     * @param i          the position of the node which should be removed
     * @param rmcleanup  cleanup flags; with RMCLEANUP_EDGES set, the removed
     *                   edges are also removed from their nodes
     */
    public void removeNode(int i, int rmcleanup) {
    	removeNode0(i, rmcleanup);
    }

    private void removeNode0(int i, int rmcleanup) {
        CNode node = nodes[i];
        CEdge[] nodeEdges = node.edges;

        // The count drops first, so nodeCount - i is the number of trailing nodes that move one
        // slot left.
        --nodeCount;

        System.arraycopy(nodes, i + 1, nodes, i, nodeCount - i);
        nodes[nodeCount] = null;
        if (node.getParent() == this) {
            node.parentGraph = null;
        }
        for (int s = nodeCount - 1; s >= i; --s) {
            CNode neu = getNode(s);
            if (neu.getParent() == this) {
                --(neu.index);
            }
        }
        
        // each removeEdge call resets the ctab inside the loop
        for (int j = node.nedges - 1; j >= 0; --j) {
            removeEdge(nodeEdges[j], rmcleanup);
        }
        resetCtab();
    }

    /**
     * Locates an edge in the graph by identity and removes it
     */
    protected void removeEdge(CEdge edge, int rmcleanup) {
    	// ecount is read once. The loop stops at the first identity match, so only one copy of the
    	// edge is removed.
    	for (int i = 0, ecount = edgeCount; i < ecount; i++) {
    		if (edges[i] == edge) {
    			removeEdge0(i, rmcleanup);
    			break;
    		}
    	}
    }

    /**
     * Removes an edge from the graph.
     * 
     * @param i          the position of the edge which should be removed
     * @param rmcleanup  cleanup flags; with RMCLEANUP_EDGES set, the edge
     *                   is also removed from its nodes
     */
    protected void removeEdge(int i, int rmcleanup) {
    	removeEdge0(i, rmcleanup);
    }

    private void removeEdge0(int edgeIndex, int rmcleanup) {
        CEdge edge = edges[edgeIndex];

        --edgeCount;

        System.arraycopy(edges, edgeIndex + 1, edges, edgeIndex, edgeCount - edgeIndex);
        edges[edgeCount] = null;

        if (edge.getParent() == this) {
            edge.setParent(null);
        }

        for (int s = edgeCount - 1; s >= edgeIndex; --s) {
            CEdge neu = getEdge(s);

            if (neu.getParent() == this) {
                neu.setIndex(neu.getIndex() - 1);
            }
        }
        
        // Without RMCLEANUP_EDGES the edge stays in its nodes' edge lists even though it has left
        // the graph.
        if ((rmcleanup & RMCLEANUP_EDGES) != 0) {
            CNode node1 = edge.getNode1();
            CNode node2 = edge.getNode2();
        	
            if (node1 != null) {
            	node1.removeEdge(edge);
            }
            if (node2 != null) {
            	node2.removeEdge(edge);
            }
        }
        resetCtab();
    }
    
    protected void fuse0(CGraph sub) {
        int oldNodeCount = nodeCount, oldEdgeCount = edgeCount;
        
        for (int i = 0; i < sub.getNodeCount(); ++i) {
            CNode node = sub.getNode(i);
            // A node that is already here keeps its slot, and its owner is set to this graph at
            // that slot.
            int idx = indexOf(node);
            if (idx < 0) {
            	addNode0(node);
            } else {
                node.parentGraph = this;
                node.index = idx;
            }
        }

        for (int i = 0; i < sub.getEdgeCount(); ++i) {
            CEdge edge = sub.getEdge(i);
            int idx = indexOf(edge);
            if (idx < 0) {
            	addEdge0(edge);
                if (edge.getParent() == this) {
                    CNode conn = edge.getNode1();
                    // The edge is linked into an endpoint only when this graph owns that node and
                    // the node does not already list the edge.
                    if (conn.getParent() == this && conn.indexOf(edge) < 0) {
                        if (contains(conn))
                          conn.add(edge);
                    }
                    conn = edge.getNode2();
                    if (conn.getParent() == this && conn.indexOf(edge) < 0) {
                        if (contains(conn))
                          conn.add(edge);
                    }
                }
            } else {
                edge.setParent(this);
                edge.setIndex(idx);
            }
        }

        // The tables are reset only if something was added. Taking over ownership alone keeps
        // them.
        if (nodeCount != oldNodeCount || edgeCount != oldEdgeCount) {
            resetCtab();
        }
    }

    public void fuse(CGraph sub) {
        fuse0(sub);
    }

    public void mergeNodes(CNode node1, CNode node2) {
        if (node1 != node2) {
            NODE:
            for (int i = node2.nedges - 1; i >= 0; --i) {
                CEdge edge = node2.edges[i];
                int egindex = indexOf(edge);

                // Redirects every end at node2 to node1. An edge between node1 and node2 becomes a
                // loop on node1 and is removed everywhere.
                if (edge.getNode1() == node2) {
                    edge.setNode1(node1);
                }
                if (edge.getNode2() == node2) {
                    edge.setNode2(node1);
                }

                int index = node1.indexOf(edge);
                if (edge.getNode1() == node1 && edge.getNode2() == node1) {
                    // if edge is a loop - we neednt it anymore
                    node2.removeEdge(i);
                    if (index >= 0) {
                        node1.removeEdge(index);
                    }
                    if (egindex >= 0) {
                        removeEdge(egindex);
                    }
                } else {
                    if (index >= 0) {
                        CEdge sumold = node1.edges[index];
                        CEdge sumneu = null;

                        // When node1 already has an equal edge, overridesAtMerge picks which one
                        // is kept. Both are taken out of the graph, and only the kept one is added
                        // back.
                        if (edge.overridesAtMerge(sumold)) {
                            sumneu = edge;
                            node1.edges[index] = sumneu; 
                        } else {
                            sumneu = sumold;
                            sumold = edge;
                        }
                            
                        removeEdge(sumold);
                        removeEdge(sumneu);

                        add(sumneu);

                        // remove the old at last
                        CNode other = sumneu.getOtherNode(node1);

                        // Removes the edge that was dropped from the far node's list. Only the
                        // first match is removed.
                        for (int j = other.nedges - 1; j >= 0; --j) {
                            if (other.edges[j] == sumold) {
                                other.removeEdge(j);
                                break;
                            }
                        }

                        continue NODE;
                    } else {
                        if (contains(node1)) {
                            if (contains(edge)) {
                                node1.add(edge);
                            } else {
                                add(edge);
                            }
                        } else {
                            node1.add(edge);
                        }
                    }
                }
            }

            // node2's edges are cleared before it is removed, so removeNode has no edges to
            // remove.
            node2.removeAllEdges();
            removeNode(node2);
        }

        // Makes sure node1 and every edge it now holds belong to this graph after the merge.
        if (!contains(node1)) {
            add(node1);
        }
        for (int i = 0; i < node1.nedges; i++) {
            CEdge edge = node1.edges[i];
            if (!contains(edge)) {
                add(edge);
            }
        }

        resetCtab();
    }

    /** 
     * Checks whether all of the nodes contained in g are contained in this
     * container. Edges are not checked. Returns false if g has no nodes.
     */
    public boolean contains(CGraph g) {
        for (int i = 0, count = g.getNodeCount(); i < count; ++i) {
            if (indexOf(g.getNode(i)) < 0) {
                return false;
            }
        }
        // An empty g gives false, even though it is trivially a subset.
        return g.getNodeCount() != 0;
    }

    /**
     * Generates clone graph on the given graph object
     */
    protected void clonecopy(CGraph neu) {
        // A root source makes the copy its own root. For a nested source, neu's superGraph and
        // parentGraph must be set up beforehand.
        if (parentGraph == null) {
            neu.superGraph = neu;
            neu.parentGraph = null;
        } 
        // else neu must already be sphered onto given graph
        neu.nodes = new CNode[nodeCount];
        neu.nodeCount = 0;

        for (int i = 0; i < nodeCount; ++i) {
            CNode node = nodes[i];
            CNode cpyNode = (CNode) node.clone();
            
            // The node's edge list is copied first so that it still points to the source edges.
            // The loop below swaps each entry for its clone at the same position.
            cpyNode.nedges = node.nedges;
            cpyNode.edges = new CEdge[node.nedges];
            System.arraycopy(node.edges, 0, cpyNode.edges, 0, node.nedges);
            
            neu.addNode0(cpyNode);
        }

        neu.edges = new CEdge[edgeCount];
        neu.edgeCount = 0;

        for (int i = 0; i < edgeCount; ++i) {
            CEdge edge = edges[i];
            CEdge cpyEdge = (CEdge) edge.clone();
            neu.addEdge0(cpyEdge);
        }

        // generate bond connections
        boolean removedIllegalEdge = false;
        for (int i = 0; i < nodeCount; ++i) {
            CNode from = nodes[i];
            CNode cloneFrom = neu.nodes[i];
            for (int j = from.nedges - 1; j >= 0; --j) {
                // The clone's edges are at the same indices as the source's, so the source index
                // finds the matching clone.
                int edgeIndex = indexOf(from.edges[j]);
                if (edgeIndex >= 0) {
                    CEdge cloneEdge = neu.edges[edgeIndex];
                    cloneFrom.edges[j] = cloneEdge;
                    if (cloneEdge.getNode1() == from) {
                        cloneEdge.setNode1(cloneFrom);                        
                    }
                    if (cloneEdge.getNode2() == from) {
                        cloneEdge.setNode2(cloneFrom);
                    }
                } else { // conn not in graph 
                    // An edge that leaves the graph is dropped from the cloned node. The cached
                    // ctab and btab are then left unset, because they were built for different
                    // edge lists.
                    cloneFrom.removeEdge(j);
                    removedIllegalEdge = true;
                }
            }
        }
        
        if (ctab != null && !removedIllegalEdge) {
            neu.ctab = new int[ctab.length][];

            for (int i = 0; i < ctab.length; i++) {
                neu.ctab[i] = new int[ctab[i].length];
                System.arraycopy(ctab[i], 0, neu.ctab[i], 0, ctab[i].length);
            }
        } else {
            neu.ctab = null;
        }

        if (btab != null && !removedIllegalEdge) {
            neu.btab = new int[btab.length][];

            for (int i = 0; i < btab.length; i++) {
                neu.btab[i] = new int[btab[i].length];
                System.arraycopy(btab[i], 0, neu.btab[i], 0, btab[i].length);
            }
        } else {
            neu.btab = null;
        }

        if (grinv != null) {
            neu.grinv = new int[grinv.length];
            System.arraycopy(grinv, 0, neu.grinv, 0, grinv.length);
        } else {
            neu.grinv = null;
        }
        neu.nGrinv = this.nGrinv;
        neu.grinvCC = this.grinvCC;
        neu.grinvOptions = this.grinvOptions;
    }

    /**
     * Leaves node and edge lists untouched so DOESNT CORRUPT mapping
     * objects in other containers
     */
    public void clonelesscopy(CGraph neu) {
        if (parentGraph == null) {
            neu.superGraph = neu;
        } 
        // else neu must allready be sphered onto given graph

        // copy ALL references from source molecule !
        neu.nodes = new CNode[nodeCount];
        // Nodes and edges are shared with the source, not cloned, and the cached tables are shared
        // by reference.
        neu.nodeCount = nodeCount;
        System.arraycopy(nodes, 0, neu.nodes, 0, nodeCount);
        neu.edges = new CEdge[edgeCount];
        neu.edgeCount = edgeCount;
        System.arraycopy(edges, 0, neu.edges, 0, edgeCount);

        neu.ctab = ctab;
        neu.btab = btab;

        neu.grinv = grinv;
        neu.nGrinv = nGrinv;  
        neu.grinvCC = this.grinvCC;
        neu.grinvOptions = this.grinvOptions;

    }

    public Object clone() {
        // Always builds a plain CGraph, so subclasses must override clone to keep their type.
        CGraph neu = new CGraph();
        
        clonecopy(neu);

        return neu;
    }

    public String toString() {
        String s = super.toString();
        int lastdot = s.lastIndexOf('.');
        return (lastdot >= 0) ? s.substring(lastdot + 1): s;
    }

    public final int[][] getSSSR() {
        if (sssr == null) {
            // The SSSR module is loaded and run only when nothing is cached. resetCtab clears the
            // cached result.
            CallbackIface sssrmodule = (CallbackIface)MarvinModule.load("SSSR", null);
            sssrmodule.callback("setGraph", this);
            sssr = (int[][]) sssrmodule.callback("findSSSR", null);
        }
        return sssr;
    }

    public int[][] getCtab() {
        if (ctab == null) {
            regenCtabs();
        }
        return ctab;
    }

    public int[][] getBtab() {
        // The check is on ctab, not btab. resetCtab nulls only ctab, so a btab left over from an
        // earlier build must not be returned once ctab has been dropped.
        if (ctab == null) {
            // this is not a mistake, regenCtabs() regenerates btab as well 
            regenCtabs();
        }
        return btab;
    }

    public int getGrinv(int[] args) {
        throw new RuntimeException("Graph invariant calculation is not " +
                                   "supported for the CGraph base class");
    }

    protected int[] getGrinv() {
        if (grinv == null) {
            getGrinv(null);
        }
        return grinv;
    }

    public final long getGrinvCC() {
        return grinvCC;
    }

    protected final void setGrinvCC(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    protected final void incGrinvCC() {
        // Setting grinv to null forces getGrinv() to recompute. incGrinvCCOnly bumps the count but
        // keeps the cached array.
        grinv = null;
        ++grinvCC;
    }

    public final void incGrinvCCOnly() {
        ++grinvCC;
    }

    protected final void resetGrinvInParents() {
        CGraph cgParent = this;
        do {
            cgParent.incGrinvCC();
            cgParent = cgParent.getParent();
        } while (cgParent != null);
    }

    /**
     * Generate array of component IDs for each node.
     * Return id for a node is the index of the node in the graph which is minimal in its component
     * (that is in the same connected component).
     * Nodes in one component are given the same id. 
     * @return array of component IDs for each node
     */
    public final int[] findComponentIds() {
        return findComponentIds(null);
    }
    
    /**
     * Generate array of component IDs for each node.
     * Return id for a node is the index of the node in the graph which is minimal in its component
     * (that is in the same connected component).
     * Nodes in one component are given the same id. 
     * @param nodes nodes the component IDs of which we need only. If null, the component IDs are returned of all nodes.
     * @return array of component IDs for each node
     */    
    public final int[] findComponentIds(int[] nodes) {
        int comp[] = new int[getNodeCount()];

        if (nodes != null) {
            for (int i=0; i<comp.length; i++) {
                comp[i] = -1;
            }
            for (int i=0; i<nodes.length; i++) {
                // Each requested node starts as its own root. The indices must be valid node
                // positions, or this throws ArrayIndexOutOfBoundsException.
                comp[nodes[i]] = nodes[i];
            }
        } else {
            for (int i=0; i<comp.length; i++) {
                comp[i] = i;
            }
        }
        
        for (int i=getEdgeCount()-1; i>=0; i--) {
            CEdge edge = getEdge(i);
            int l = indexOf(edge.getNode1());
            // Nodes not in the requested subset hold -1. An edge is merged only when both of its
            // endpoints are in the subset.
            if (comp[l] >= 0) {
                int r = indexOf(edge.getNode2());
                if (comp[r] >= 0) {
                    // Follows each endpoint up to its root. The higher root is then linked under
                    // the lower one, so every root is the smallest node index in its component.
                    // For edges 2-5 and 5-1, node 5 first goes under 2, then 2 goes under 1, and
                    // all three get id 1.
                    while (comp[l]!=l) {
                        l=comp[l];
                    }
                    while (comp[r]!=r) {
                        r=comp[r];
                    }
                    
                    if (l>r) {
                        comp[l]=r;
                    } else {
                        comp[r]=l;
                    }
                }
            }
        }
     
        if (nodes != null) {
            int[] result = new int[nodes.length];
            for (int i=0; i<nodes.length; i++) {
                int l = nodes[i];
                while (comp[l]!=l) {
                    l=comp[l];
                }
                result[i] = l;
            }
            return result;
        } else {
            // Compresses every chain to its root, so each entry in the result holds the final
            // component id directly.
            for (int i=0; i<comp.length; i++) {
                int l = i;
                while (comp[l]!=l) {
                    l=comp[l];
                }
                comp[i] = l;
            }
            return comp;
        }
    }
        
    public final int getFragCount() {
        if (fragIds == null) {
            regenFragIds();
        }
        return nFrags;
    }

    public final int[] getFragIds() {
        if (fragIds == null) {
            regenFragIds();
        }
        return fragIds;
    }

    /** 
     * Warning, to be used only in cases where all conditions are met:
     * - all subclasses objects are of the same class as this, and 
     * - implements public newInstance() method, and
     * - implements protected makeItSimilar(CGraph toThis) method. 
     */
    public CGraph[] findFrags(Class cl) {
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        int[] fragIds = getFragIds();
        CGraph[] erg = new CGraph[nFrags];
        CGraph[] oldParents = beginNodeCorruption();

        for (int i = 0; i < fragIds.length; i++) {
            int fragId = fragIds[i];
            CGraph currFrag = erg[fragId];
            
            if (currFrag == null) {
                try {
                    // cl must have an accessible no-arg constructor. Every fragment is built from
                    // the same class.
                    currFrag = erg[fragId] = (CGraph) cl.newInstance();
                } catch (Exception e) {
                    // Any failure to build the fragment class aborts with null. The parent records
                    // are not restored in that case.
                    return null;
                }
                makeItSimilar(currFrag);
            }
            currFrag.add(getNode(i));
            
            int[] currCtab = ctab[i];        
            for (int k = 0; k < currCtab.length; k++) {
                int conCount = currCtab[k];
                // Adds each edge only once, from its lower-indexed endpoint, and only if both ends
                // are in the same fragment.
                if (conCount > i && fragIds[conCount] == fragId) {
                    CEdge edge = getEdge(btab[i][conCount]);
                    currFrag.add(edge);
                }
            }
        }
        endNodeCorruption(oldParents);
        return erg;
    }

    public final void findFrag(int fragNo, CGraph dest) {
        findFragById(getFragIds()[fragNo], dest);
    }
    
    public final void findFragById(int fragId, CGraph dest) {
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        int[] fragIds = getFragIds();
        CGraph[] oldParents = beginNodeCorruption();
        for (int i = 0; i < fragIds.length; i++) {
            if (fragIds[i] != fragId) {
                continue;
            }
            CNode node = getNode(i);
            if (!dest.contains(node)) {
                dest.add(node);
            }
            int[] curCtab = ctab[i];
            for (int k = 0; k < curCtab.length; k++) {
                int conCount = curCtab[k];
                if (conCount > i && fragIds[conCount] == fragId) {
                    CEdge edge = getEdge(btab[i][conCount]);
                    if (!dest.contains(edge)) {
                        dest.add(edge);
                    }
                }
            }
        }
        endNodeCorruption(oldParents);
    }
    
    /**
     * Records each node's parent before nodes are added to fragment graphs, because adding a node
     * there changes its parent and index.
     */
    private CGraph[] beginNodeCorruption() {
        CGraph[] res = new CGraph[getNodeCount()];
        for (int i = 0; i < res.length; i++) {
            res[i] = getNode(i).getParent();
        }
        return res;
    }
    
    private void endNodeCorruption(CGraph[] oldParents) {
        for (int i = oldParents.length - 1; i >= 0; i--) {
            CNode node = getNode(i);
            CGraph oldParent = oldParents[i];
            // A node that another graph took over is dropped from this list without cleaning up
            // its edges (RMCLEANUP_NONE). Going from the last index down keeps the lower indices
            // valid while removing.
            if (node.getParent() != oldParent && oldParent != null && oldParent.isRealNodeParent()) {
                removeNode(node, RMCLEANUP_NONE);
            }
        }
    }

    /**
     * @return same as getForefather()
     */
    public final Object getLock() {
        return superGraph;
    }

    public final CGraph getParent() {
        return parentGraph;
    }

    public final CGraph getForefather() {
        return superGraph;
    }

    /**
     * Keep up with current node & bond counts to avoid excessive memory usage
     */
    public void pack() {
        CNode[] nns = new CNode[nodeCount];
        System.arraycopy(nodes, 0, nns, 0, nodeCount);
        nodes = nns;
        for (int i = 0; i < nodeCount; i++) {
            nodes[i].pack();
        }
        
        CEdge[] neds = new CEdge[edgeCount];
        System.arraycopy(edges, 0, neds, 0, edgeCount);
        edges = neds;
    }

    public CGraph newInstance() {
        return new CGraph();
    }

    /**
     * Makes its argument similar to this in some way.
     * Does nothing by default, must be overwritten in subclasses which use findFrag.
     * 
     * @param toThis similarize object
     */
    protected void makeItSimilar(CGraph toThis) {
    }

    /** Invalidates the cached tables of this graph and all of its parents. */
    protected void resetCtab() {
        // Walks up through every parent graph, because a parent's tables index the same nodes and
        // edges and would go stale with this graph. Clears ctab, fragIds and sssr and bumps the
        // invariant change count, but leaves btab as it is: getBtab checks ctab, so btab is
        // rebuilt whenever ctab is null.
        CGraph cur = this;
        do {
            cur.ctab = null;
            cur.fragIds = null;
            cur.sssr = null;
            cur.incGrinvCC();
            cur = cur.parentGraph; 
        } while (cur != null);    
    }

    /**
     * not synchronized
     * @return index of node or -1 if it is not in this container
     */
    protected final int findNode(CNode node) {
        for (int i = 0; i < nodeCount; ++i) {
            if (nodes[i] == node) {
                return i;
            }
        }

        return -1;
    }

    /**
     * not synchronized
     * @return index of bond or -1 if it is not in this container
     */
    protected final int findEdge(CEdge edge) {
        for (int i = 0; i < edgeCount; ++i) {
            if (edges[i].equals(edge)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Regenerates the connection table (ctab) and the bond table (btab).
     * Atom[n] is connected to: ctab[n][0], ..., ctab[n][ctab[n].length-1]
     * btab[n][m] is the index of the edge between nodes n and m, or -1.
     */
    protected void regenCtabs() {
        int nodes = nodeCount;
        ctab = new int[nodes][];
        btab = new int[nodes][];
        int [] itmp = new int[nodes];

        for (int i = 0; i < nodes; ++i) {
            btab[i] = new int[nodes];
            // Fills only row 0 with -1, then copies that row into every other row. With 3 nodes,
            // every btab[i][j] starts at -1, which marks "no edge".
            btab[0][i] = -1;
        }
        for (int i = 1; i < nodes; i++) {
            System.arraycopy(btab[0], 0, btab[i], 0, nodes);
        }
        
        for (int i = 0; i < nodes; ++i) {
            CNode node = this.nodes[i];
            int connCount = 0;
            int edgeCount = node.getEdgeCount();
            for (int j = 0; j < edgeCount; j++) {
                CEdge edge = node.getEdge(j);
                CNode conn = edge.getOtherNode(node);
                // A neighbour outside this graph gets f == -1 and is skipped, so ctab only lists
                // connections inside this container.
                int f = conn.getParent() == this ? conn.index : findNode(conn);
                if (f < 0) {
                    continue;
                }
                // If the edge was already found from the other end (btab[f][i]), its index is
                // reused, so findEdge runs at most once per edge and not once per endpoint.
                int edgeIdx = btab[f][i];
                if (edgeIdx < 0) {
                    // An edge whose parent is another graph is looked up with findEdge, which
                    // matches by equals, not by identity. When the edge is missing the connection
                    // is left out of both tables.
                    edgeIdx = edge.getParent() == this ? edge.getIndex() : findEdge(edge);
                }
                if (edgeIdx >= 0) {
                    itmp[connCount++] = f;
                    btab[i][f] = edgeIdx;
                }
            }
            ctab[i] = new int[connCount];
            System.arraycopy(itmp, 0, ctab[i], 0, connCount);
        }
    }

    /** 
     * set fragids[] and nFrags 
     */
    private final void regenFragIds() {
        int [][] ctab = getCtab();

        fragIds = new int[ctab.length];

        for (int i = 0; i < fragIds.length; ++i) {
            fragIds[i] = -1;
        }

        nFrags = 0;
        // Fragment numbers are given in order of the lowest node index in each fragment, from 0 to
        // nFrags-1. An empty graph gives nFrags 0.
        for (int i = 0; i < ctab.length; ++i) {
            if (fragIds[i] < 0) {
                fragIds[i] = nFrags++;
                // Compute all elements connected to element i
                spread(i, fragIds, ctab);
            }
        }
    }

    /**
     * Depth-first recursion: a very large connected fragment could run out of stack space.
     */
    private final void spread(int a, int [] frags, int [][] ctab) {
        for (int i = ctab[a].length - 1; i >= 0; --i) {
            int b = ctab[a][i];
            if (frags[b] < 0) {
                frags[b] = frags[a];
                spread(b, frags, ctab);
            }
        }
    }

    /** addNode() without changes in either this (.add) or any container
     */
    protected void addNode0(CNode node) {
        int i = addNodeWithoutChangingIt(node);

        node.parentGraph = this;
        node.index = i;
    }
    
    /**
     * @return last index of the newly added node
     */
    protected final int addNodeWithoutChangingIt(CNode node) {
        int i = nodeCount;

        if (i >= nodes.length) {
            // The array grows to 2·(i+1). For example, when 32 slots are full the new length is
            // 66.
            CNode[] newnodes = new CNode[2 * (i + 1)];
            System.arraycopy(nodes, 0, newnodes, 0, i);
            nodes = newnodes;
        }

        nodes[i] = node;
        nodeCount++;
        return i;
    }

    /** Doesn't do anything with CNode added. Intended for internal usage only.
     */
    protected void setNode0(int i, CNode node) {
        nodes[i] = node;
        node.parentGraph = this;
        node.index = i;
    }

    /** addEdge() which does not add edge into nodes
     */
    protected void addEdge0(CEdge edge) {
        int i = addEdgeWithoutChangingIt(edge);
        edge.setParent(this);
        edge.setIndex(i);
    }

    protected final int addEdgeWithoutChangingIt(CEdge edge) {
        int i = edgeCount;

        if (i >= edges.length) {
            CEdge[] newbonds = new CEdge[2 * (i + 1)];
            System.arraycopy(edges, 0, newbonds, 0, i);
            edges = newbonds;
        }

        edges[i] = edge;
        ++edgeCount;
        return i;
    }

    /**
     * Saves the cached tables onto the cache stack.
     * @return the saved entry; elements from index 6 are left for subclasses.
     */
    protected Object[] saveCache(int restCap) {
        // Slots 0 to 5 hold the change count and the five cached tables. A subclass fills the
        // restCap extra slots from index 6 onward and reads them back in the same order.
        Object[] erg = new Object[6 + restCap];
        erg[0] =  new Long(getGrinvCC());
        erg[1] = ctab;
        erg[2] = btab;
        erg[3] = sssr;
        erg[4] = fragIds;
        erg[5] = grinv;

        if (cacheMemory == null) {
            cacheMemory = new Vector();
        }

        cacheMemory.addElement(erg);

        return erg;
    }

    /**
     * Pops the last saved entry and restores the cached tables from it
     * if the graph has not changed since it was saved.
     * @return null or the restored entry.
     */
    protected Object[] restoreCache(int restCap) {
        if (cacheMemory == null) {
            return null;
        }

        int entries = cacheMemory.size();

        if (entries == 0) {
            return null;
        }

        Object[] erg = (Object[])cacheMemory.elementAt(entries - 1);
        cacheMemory.setSize(entries - 1);
        // The saved tables are restored only if the change count is the same as when they were
        // saved. Either way the entry is popped, so each save matches at most one restore.
        if (((Long) erg[0]).longValue() == getGrinvCC()) {
            ctab = (int[][]) erg[1];
            btab = (int[][]) erg[2];
            sssr = (int[][]) erg[3];
            fragIds = (int[]) erg[4];
            grinv = (int[]) erg[5];
            return erg;
        }
        
        return null;
    }

    //----------------------------IO--------------------//

    private void writeObject(final ObjectOutputStream stream) throws IOException {
        //version
        stream.writeByte((byte)0);
        stream.writeInt(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            stream.writeObject(nodes[i]);
        }

        stream.writeInt(edgeCount);
        for (int i = 0; i < edgeCount; i++) {
            stream.writeObject(edges[i]);
        }
        
        stream.writeObject(parentGraph);
        stream.writeObject(superGraph);
    }

    private void readObject(final ObjectInputStream stream) throws ClassNotFoundException, IOException {
        // version
        final byte version = stream.readByte();
        // Only version 0 can be read. A higher version byte is rejected.
        if (version > 0) {
            throw new IOException("Cannot deserialize graph with future version (" + version + ")");
        }
        nodeCount = stream.readInt(); 
        nodes = new CNode[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            nodes[i] = (CNode) stream.readObject();
        }

        edgeCount = stream.readInt();
        edges = new CEdge[edgeCount];
        for (int i = 0; i < edgeCount; i++) {
            edges[i] = (CEdge) stream.readObject();
        }

        parentGraph = (CGraph) stream.readObject();
        superGraph = (CGraph) stream.readObject();
    }

    public void clearCachedInfo(int flags) {
        // CACHE_REMOVE_ALL is 0, so it has to be tested with equality, because a bitwise test
        // could never match it.
        if (flags == CACHE_REMOVE_ALL || (flags & CACHE_REMOVE_CACHEMEMORY) != 0) {
            cacheMemory = null;
        }
    }

}

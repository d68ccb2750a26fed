package beldetia.struc;

/**
 * Subclass of MoleculeGraph.
 */
public class SelectionMolecule extends MoleculeGraph {
	private transient long atomsGrinvCC = -1;

	protected boolean isRealNodeParent() {
		return false;
	}

	/**
	 * The atoms belong to another graph, and only that graph's change counter moves when they
	 * change (coordinates too); this view moves its own with it, so the parities are recalculated.
	 */
	public int getParity(int atom) {
		CGraph g = nodeCount > 0 ? nodes[0].parentGraph : null;
		if (g != null && g != this && g.getGrinvCC() != atomsGrinvCC) {
			atomsGrinvCC = g.getGrinvCC();
			incGrinvCC();
		}
		return super.getParity(atom);
	}

	public void setEdge(int index, CEdge edge) {
		// Only the array slot changes; the edge's own parent and index stay as they are.
		edges[index] = edge;
		resetCtab();
	}

	public void add(CEdge edge) {
		addEdge0(edge);
		resetCtab();
	}

	/**
	 * Connection tables are not reset here, so ctab and btab index nodes by their old positions
	 * until rebuilt.
	 */
	public void swapNodes(int ix1, int ix2) {
		CNode node = nodes[ix1];
		nodes[ix1] = nodes[ix2];
		nodes[ix2] = node;
	}

	public void removeNode(CNode node) {
		removeNode(node, 0);
	}

	public void removeNode(int ix) {
		removeNode(ix, 0);
	}

	public void removeEdge(CEdge edge) {
		removeEdge(edge, 0);
	}

	public void removeEdge(int ix) {
		removeEdge(ix, 0);
	}

	protected void addNode0(CNode node) {
		addNodeWithoutChangingIt(node);
		resetCtab();
	}

	protected void setNode0(int index, CNode node) {
		nodes[index] = node;
	}

	protected void addEdge0(CEdge edge) {
		addEdgeWithoutChangingIt(edge);
		resetCtab();
	}

	/**
	 * btab[i][j] holds the index of the bond between nodes i and j in this selection, and ctab[i]
	 * lists neighbour indices. Row 0 is filled with -1 first and copied to the others.
	 */
	protected void regenCtabs() {
		int n = nodeCount;
		ctab = new int[n][];
		btab = new int[n][];
		int[] neighbours = new int[n];
		// -1 in btab marks node pairs without a bond
		for (int i = 0; i < n; i++) {
			btab[i] = new int[n];
			btab[0][i] = -1;
		}
		for (int i = 1; i < n; i++) {
			System.arraycopy(btab[0], 0, btab[i], 0, n);
		}
		for (int i = 0; i < n; i++) {
			CNode node = nodes[i];
			int count = 0;
			int edgeCount = node.getEdgeCount();
			for (int j = 0; j < edgeCount; j++) {
				CEdge edge = node.getEdge(j);
				CNode otherNode = edge.getOtherNode(node);
				// only bonds and neighbours inside the selection are recorded
				int edgeIndex = findEdge(edge);
				if (edgeIndex >= 0) {
					int nodeIndex = findNode(otherNode);
					if (nodeIndex >= 0) {
						neighbours[count++] = nodeIndex;
						btab[i][nodeIndex] = edgeIndex;
					}
				}
			}
			// Neighbours are gathered into a scratch array of length n and trimmed to the count
			// found.
			System.arraycopy(neighbours, 0, ctab[i] = new int[count], 0, count);
		}
	}

	protected void fuse0(CGraph toFuse) {
		if (toFuse instanceof MoleculeGraph) {
			updateDim((MoleculeGraph) toFuse);
		}
		int oldNodeCount = nodeCount;
		int oldEdgeCount = edgeCount;
		for (int i = 0; i < toFuse.getNodeCount(); i++) {
			CNode node = toFuse.getNode(i);
			// Nodes and edges already present are skipped, so fusing the same graph twice adds
			// nothing.
			if (indexOf(node) < 0) {
				addNode0(node);
			}
		}
		for (int i = 0; i < toFuse.getEdgeCount(); i++) {
			CEdge edge = toFuse.getEdge(i);
			if (indexOf(edge) < 0) {
				addEdge0(edge);
			}
		}
		if (nodeCount != oldNodeCount || edgeCount != oldEdgeCount) {
			resetCtab();
		}
	}

	public void transform(CTransform3D matrix) {
		transform(matrix, true);
	}

	/**
	 * Nodes and edges of the copy are given the copy as parent and their position as index.
	 */
	public void clonecopy(CGraph newgraph) {
		super.clonecopy(newgraph);
		for (int i = 0; i < newgraph.getNodeCount(); i++) {
			CNode node = newgraph.getNode(i);
			node.parentGraph = newgraph;
			node.index = i;
		}
		for (int i = 0; i < newgraph.getEdgeCount(); i++) {
			CEdge edge = newgraph.getEdge(i);
			edge.setParent(newgraph);
			edge.setIndex(i);
		}
	}

	public Object clone() {
		SelectionMolecule molecule = new SelectionMolecule();
		clonecopy(molecule);
		return molecule;
	}
}

/*
 * Joins two nodes as an undirected edge and keeps a reference to the graph it belongs to. Equality
 * ignores endpoint order, and swapping the endpoints bumps the grinv counters of the enclosing
 * graphs. A custom serialized form with a leading version byte writes every transient field.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CEdge implements Serializable {

	private static final long serialVersionUID = 5220503088168062320L;

	transient private CGraph parentGraph; // intentionally not initialized
	transient int index = 0;
	protected transient CNode node1;
	protected transient CNode node2;

	public CEdge(CNode node1, CNode node2) {
		this.node1 = node1;
		this.node2 = node2;
	}

	protected CEdge(CEdge a) {
		node1 = a.getNode1();
		node2 = a.getNode2();
	}

	public final CNode getNode1() {
		return node1;
	}

	public final CNode getNode2() {
		return node2;
	}

	/**
	 * Returns node1 for any argument other than node1, including a node the edge does not touch.
	 */
	public final CNode getOtherNode(CNode other) {
		return node1 == other ? node2 : node1;
	}

	public final CGraph getParent() {
		return parentGraph;
	}

	public void swap() {
		CNode s = node1;
		node1 = node2;
		node2 = s;
		resetGrinv();
	}

	/**
	 * Endpoints are compared by identity in either order; the XOR in hashCode is symmetric, so
	 * equal edges hash alike.
	 */
	public final boolean equals(Object a) {
		if (a == this) {
			return true;
		} else if (a instanceof CEdge) {
			CEdge c = (CEdge)a;
			CNode temp1 = c.node1;
			CNode temp2 = c.node2;
			return (temp1 == node1 && temp2 == node2) || (temp1 == node2 && temp2 == node1);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return System.identityHashCode(node1) ^ System.identityHashCode(node2);
	}

	public Object clone() {
		return new CEdge(this);
	}

	public String toString() {
		String agg = super.toString();
		int i = agg.lastIndexOf('.');
		return (i >= 0 ? agg.substring(i + 1) : agg);
	}

	/**
	 * Edges in a graph synchronize on that graph's lock; a detached edge locks on itself.
	 */
	protected final Object getLock() {
		return (parentGraph != null ? parentGraph.getLock() : this);
	}

	/**
	 * Starts from node1's graph and increments the counter of it and every enclosing graph.
	 */
	void resetGrinv() {
		if (node1 != null) {
			CGraph pmol = node1.getParent();
			if (pmol != null) {
				do {
					pmol.incGrinvCC();
					pmol = pmol.getParent();
				} while (pmol != null);
			}
		}
	}

	public boolean haveEqualProperties(CEdge e) {
		return true;
	}

	protected boolean overridesAtMerge(CEdge e) {
		return false;
	}

	void setNode1(CNode a) {
		node1 = a;
	}

	void setNode2(CNode a) {
		node2 = a;
	}

	int getIndex() {
		return index;
	}

	void setIndex(int n) {
		this.index = n;
	}

	void setParent(CGraph mol) {
		parentGraph = mol;
	}

	/**
	 * readObject reads these fields in the same order and rejects any version byte above 0.
	 */
	private void writeObject(ObjectOutputStream oos)
		throws IOException {
		// version
		oos.writeByte((byte)0);
		oos.writeObject(getNode1());
		oos.writeObject(getNode2());
		oos.writeInt(index);
		oos.writeObject(parentGraph);
		return;
	}

	private void readObject(ObjectInputStream ois)
		throws ClassNotFoundException, IOException {
		byte version = ois.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize edge with future version (" +
								  version + ")");
		}
		node1 = (CNode) ois.readObject();
		node2 = (CNode) ois.readObject();
		index = ois.readInt();
		parentGraph = (CGraph) ois.readObject();
		return;
	}
}

package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * QueryBond is a data class to represent bonds in query structures.
 * @see QueryMolecule
 * @mx.legacy
 */
public class QueryBond extends MolBond {
	/**
	 * Transient: the query string is written and read by writeObject and readObject below.
	 */
	private transient String querystr = null;
	
	/**
	 * Creates a new instance of QueryBond.
	 * @param begAtom beginning atom of the bond
	 * @param endAtom end atom of the bond
	 */
	public QueryBond(MolAtom begAtom, MolAtom endAtom) {
		this(begAtom, endAtom, null);
	}
	
	/**
	 * Creates a new instance of QueryBond.
	 * @param begAtom beginning atom of the bond
	 * @param endAtom end atom of the bond
	 * @param querystr query string of the bond
	 * @mx.undocumented
	 */
	public QueryBond(MolAtom begAtom, MolAtom endAtom, String querystr) {
		super(begAtom, endAtom, 0);
		this.querystr = querystr;
	}
	
	/**
	 * Copy constructor.
	 * @param bond the query bond to be cloned
	 */
	public QueryBond(QueryBond bond) {
		super(bond);
		querystr = bond.querystr;
	}
	
	/**
	 * Returns the query string of the bond. 
	 * @return the query string of the bond
	 * @mx.legacy
	 */
	public String getQuerystr() {
		return querystr;
	}
	
	/**
	 * Sets the query string of the bond.
	 * @param querystr query string to be set
	 * @mx.legacy
	 */
	public void setQuerystr(String querystr) {
		// An empty string is stored as null, so empty and unset compare equal.
		this.querystr = querystr != null && querystr.length() != 0 ? querystr : null;
	}
	
	/**
	 * Returns true, if the properties of the two given bond are equal
	 * @param edge query bond to be compared with
	 * @return true, if the properties of the two bond is equal
	 */
	public boolean haveEqualProperties(CEdge edge) {
		if (!(edge instanceof QueryBond) || !super.haveEqualProperties(edge))
			return false;
		
		QueryBond qbond = (QueryBond) edge;
		// True when both strings are null or both are equal.
		return querystr == null && qbond.querystr == null || 
		       querystr != null && qbond.querystr != null && querystr.equals(qbond.querystr);
	}
	
	/**
	 * Returns an object copy of this query bond. 
	 * @return an object copy of this query bond
	 */
	public Object clone() {
		return new QueryBond(this);
	}
	
	/**
	 * Custom object serialization code. 
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Version byte; readObject rejects any value above 0.
		oos.writeByte(0);
		
		int flag = 0;
		// Bit 0 records whether a query string follows.
		flag |= querystr != null ? 1 : 0;
		oos.writeByte(flag);
		
		if ((flag & 0x1) != 0)
			oos.writeObject(querystr);
	}
	
	/**
	 * Custom object serialization code.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// Only version 0 is understood.
		byte version = ois.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize QueryBond with future version (" + version + ")");
		
		int flag = ois.readByte();
		if ((flag & 0x1) != 0)
			querystr = (String) ois.readObject();
	}

	private static final long serialVersionUID = -5025485107616067648L;
}

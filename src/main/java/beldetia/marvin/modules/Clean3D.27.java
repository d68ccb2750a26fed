package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;

public class Clean3D extends MarvinModule implements CallbackIface  {

    Clean3D.debugPrintout debug = new Clean3D.debugPrintout();
    public static class StereoCriteriaItem {
	public static final int T_CT_CIS=1;
	public static final int T_CT_TRANS=2;
	public static final int T_P_EVEN=3;
	public static final int T_P_ODD=4;

	int type = -1;
	int[] atoms = null;

	// atoms are renumbered through perm, returns null if the result cannot be checked
	public StereoCriteriaItem cloneWithPermutation(int[] perm, Clean3D.debugPrintout db) {
	    StereoCriteriaItem r = new StereoCriteriaItem();
	    r.type = type;
	    r.atoms = new int[atoms.length];
	    for (int i=0;i<atoms.length;i++) {
		int a = atoms[i];
		// Indices outside perm become -1 and count as missing.
		r.atoms[i] = ((a<perm.length)&&(a>=0)) ? perm[a] : -1;
	    }
	    // every atom counts as placed, so only missing atoms prevent the check
	    boolean bCan = r.canCheck(new StereoCriteriaList.coordinateQuery() {
		    public double[] get(int i) { return null; }
		    public boolean isPlaced(int i) { return true; }
		}, null);
	    if (db!=null) {
		db.printB("Clone item with permutation");
		db.println("This:");
		printout(db);
		db.println("Return candidate:");
		r.printout(db);
		db.println("Can be checked: "+bCan);
	    }
	    if (!bCan) return null;
	    return r;
	}

	public StereoCriteriaItem() {}
	
	public StereoCriteriaItem(int a1, int a2, int a3, int a4, int typ){
	    atoms = new int[4];
	    atoms[0] = a1;
	    atoms[1] = a2;
	    atoms[2] = a3;
	    atoms[3] = a4;
	    type = typ;
	}

	public StereoCriteriaItem(int a1, int[] nb_a, boolean[] bImplicit, int typ){ // sorted criterion
	    atoms = new int[5];
	    atoms[0] = a1;
	    atoms[1] = (nb_a.length>0) ? nb_a[0] : -1;
	    atoms[2] = (nb_a.length>1) ? nb_a[1] : -1;
	    atoms[3] = (nb_a.length>2) ? nb_a[2] : -1;
	    atoms[4] = (nb_a.length>3) ? nb_a[3] : -1;
	    boolean[] iShifted = new boolean[5];
	    for ( int i=0;(i<4)&&(i<bImplicit.length);i++) iShifted[i+1] = bImplicit[i];

	    // sort this!
	    //
	    int bWasSwap = 4;
	    int bH = 1;
	    while (bH==1) {
		bH = 0;
		for (int j=1;j<bWasSwap;j++) {
		    // Bubble pass over slots 1..4 only; slot 0 stays the central atom. Explicit neighbours
		    // go before implicit ones. Within the same kind, real indices ascend and -1 slots sink
		    // to the end. Each pass shortens the range by one, since the last slot is then final.
		    if (((iShifted[j]) && (!iShifted[j+1]))||
			((iShifted[j]==iShifted[j+1])&&(atoms[j]!=-1)&&(atoms[j+1]!=-1)&&(atoms[j]>atoms[j+1]))||
			((iShifted[j]==iShifted[j+1])&&(atoms[j]==-1)&&(atoms[j+1]!=-1))) {
			bH = 1;
			int swp = atoms[j];
			atoms[j] = atoms[j+1];
			atoms[j+1] = swp;

			boolean sw = iShifted[j];
			iShifted[j] = iShifted[j+1];
			iShifted[j+1] = sw;
		    }
		}
		bWasSwap--;
	    } 

	    type = typ;
	}
	
	/**
	 * With at == -1 this reports whether any slot is missing.
	 */
	public boolean isInvolved(int at) {
	    for (int i=0;i<atoms.length;i++) if (atoms[i]==at) return true;
	    return false;
	}

	public boolean canCheck(StereoCriteriaList.coordinateQuery cq, Clean3D.debugPrintout db) {
	    switch (type) {
	    case T_CT_CIS:
	    case T_CT_TRANS:
		if (db!=null) db.println("can check?: Cis/Trans");
		for (int i=0;i<4;i++) {
		    // Cis/trans needs all four atoms present and placed.
		    if ((atoms[i]==-1)||(!cq.isPlaced(atoms[i]))) return false;
		}
		return true;
	    case T_P_EVEN:
	    case T_P_ODD:
		if (db!=null) db.println("can check?: Parity");
		int atnum = 0;
		// Parity can be checked with any four of the five slots placed, because check() rebuilds
		// one missing position.
		for (int i=0;i<5;i++) if ((atoms[i]!=-1)&&(cq.isPlaced(atoms[i]))) atnum++;
		if (atnum>=4) return true;
		return false;

	    default: return false;
	    }
	}

	// returns 0 if no phantom atom is needed or possible, -1 otherwise
	public int addPhantomAtomDescriptors(StereoCriteriaList.coordinateQuery cq,
					     Clean3D.myList sel_phantomAtoms, Clean3D.debugPrintout db) {
	    if (db!=null) db.println("Add phantom atom for this criterion");
	    switch (type) {
		/* CIS TRANS OR NO PHANTOMS   */
	    case T_CT_CIS:
	    case T_CT_TRANS: if (db!=null) 
		db.println("Cis/Trans criterion, no phantom");
		return 0;
		/* PARITY - MAKE PHANTOM ATOM ? */
	    case T_P_EVEN:
	    case T_P_ODD:
		if (db!=null) db.println("Parity");
		if ((atoms[0]==-1)||(!cq.isPlaced(atoms[0]))) {
		    if (db!=null) db.println("Central atom implicit or nonplaced");
		    return 0;
		}
		else {
		    int nmiss = 0;
		    int missind = -1;
		    for (int i=1;i<5;i++)
			if ((atoms[i]==-1)||(!cq.isPlaced(atoms[i]))) missind = i;
			else nmiss++;
		    // nmiss counts the neighbours that are present and placed. A phantom is built only
		    // when exactly three are, so missind then names the single absent slot.
		    if (nmiss!=3) { if (db!=null) db.println("No 3 missing"); return 0; }
		    
		    // phantom atom!
		    StereoCriteriaList.PhantomAtomDescriptor p = 
			new StereoCriteriaList.PhantomAtomDescriptor(new double[3],atoms[0]);
		    p.type = type;
		    p.il = new int[3];
		    // Each case lists the three present neighbours in a fixed cyclic order per missing
		    // slot; EVEN then swaps the last two to reverse that order.
		    switch (missind) {
		    case 1:
			p.il[0] = atoms[2];
			p.il[1] = atoms[4];
			p.il[2] = atoms[3];
			break;
		    case 2:
			p.il[0] = atoms[1];
			p.il[1] = atoms[3];
			p.il[2] = atoms[4];
			break;
		    case 3:
			p.il[0] = atoms[1];
			p.il[1] = atoms[4];
			p.il[2] = atoms[2];
			break;
		    case 4:
			p.il[0] = atoms[1];
			p.il[1] = atoms[2];
			p.il[2] = atoms[3];
			break;
		    default: break;
		    }
		    if (type==T_P_EVEN) {
			int swap = p.il[1];
			p.il[1] = p.il[2];
			p.il[2] = swap;
		    }
		    sel_phantomAtoms.add(p);
		    if (db!=null) { db.println("Added item:"); p.printout(db); 
		    db.println("Bonded atom: "+atoms[0]);
		    }
		    break;
		}
	    default: break;
	    }
	    // Also reached after a phantom is added, and for unknown types.
	    return -1;
	}
	
	public static void refreshPhantomAtom(StereoCriteriaList.coordinateQuery cq, StereoCriteriaList.PhantomAtomDescriptor p,
					      Clean3D.debugPrintout db) {
	    if (db!=null) db.println("Update phantom atom coordinates");
	    switch (p.type) {
		/* CIS TRANS OR NO PHANTOMS   */
	    case T_CT_CIS:
	    case T_CT_TRANS: if (db!=null) 
		db.println("Cis/Trans criterion, no phantom");
		return;
		/* PARITY - MAKE PHANTOM ATOM ? */
	    case T_P_EVEN:
	    case T_P_ODD:
		if (db!=null) db.println("Parity");
		double[] lowSP = cq.get(p.ba);
		double[] v1 = cq.get(p.il[0]);
		double[] v2 = cq.get(p.il[1]);
		double[] v3 = cq.get(p.il[2]);
		// ch is the normal of the neighbour plane and l4csh its squared length, so the phantom
		// sits 1.09 from the central atom along it. Example: ch=(0,0,2), l4csh=4, offset
		// (0,0,1.09). For nearly collinear neighbours the length is forced to 1, so the offset
		// stays near zero.
		double[] ch = V.vectProd(V.minus(v2,v1),V.minus(v3,v1));
		double l4csh = V.dot(ch);
		if (l4csh<0.0001) { System.err.println("Error in phantom atoms: 0 l4v "); l4csh=1; }
		p.coord = V.plus(lowSP,V.dot(1.09/Math.sqrt(l4csh),ch));
		return;
	    default: return;
	    }
	}

	// we already know we can check!
	public boolean check(StereoCriteriaList.coordinateQuery cq, Clean3D.debugPrintout db) {
	    if (db!=null) { db.println("Check criteria:"); printout(db); }
	    switch (type) {
	    case T_CT_CIS:
	    case T_CT_TRANS:
		if (db!=null) db.println("Cis/Trans");
		double angle1 = 
		    Clean3D.WishListItem.calcDihedralAngle(cq.get(atoms[0]),cq.get(atoms[1]),cq.get(atoms[2]),cq.get(atoms[3]));
		if (db!=null) db.println("Angle: "+angle1);
		if (type==T_CT_CIS) return (Math.abs(angle1)<90);
		// Trans holds when the angle is nearer ±180 than 0. Example: -170 gives |180-170|=10,
		// which passes.
		if (type==T_CT_TRANS) return (Math.abs(180-Math.abs(angle1))<90);
		break;
	    case T_P_EVEN:
	    case T_P_ODD:
		// parity: implicit atom can be only once!
		int pat = -1;
		double[][] v = new double[5][];
		for (int i=0;i<5;i++) {
		    v[i] = (atoms[i]!=-1) ? cq.get(atoms[i]) : null;
		    if (v[i]==null) {
			if (pat!=-1) System.err.println("Parity check consystency error!");
			pat = i;
		    }
		}
		// phantom them!
		//
		if (pat==0) {
		    // A missing central atom is taken as the centroid of the four neighbours.
		    v[0] = new double[3];
		    for (int i=0;i<3;i++) {
			for (int j=1;j<5;j++) v[0][i] += v[j][i];
			v[0][i] /= 4;
		    }
		}
		if (pat>0) {
		    v[pat] = new double[3];
		    for (int i=0;i<3;i++) {
			for (int j=1;j<5;j++) if (j!=pat) v[pat][i] += v[j][i];
			// The sum of the three known neighbours divided by 3 is their centroid, and the
			// missing neighbour is that centroid mirrored through the central atom. Example:
			// centre (0,0,0) and centroid (0,0,1) give (0,0,-1).
			v[pat][i] = 2*v[0][i]-v[pat][i]/3;
		    }
		}
		double[] v12 = V.minus(v[2],v[1]);
		double[] v13 = V.minus(v[3],v[1]);
		// Signed volume of (v4-v0) against the normal of the v1,v2,v3 plane. Positive counts as
		// ODD and negative as EVEN; exactly zero satisfies neither.
		double vp = 
		    V.dot(V.minus(v[4],v[0]),V.vectProd(v12,v13));
		if (db!=null) 
		    db.println("Actual parity: "+((vp>0)?"ODD":((vp<0)?"EVEN":"zero!")));
		if (type==T_P_ODD) return (vp>0);
		if (type==T_P_EVEN) return (vp<0);	
	    default: break;
	    }
	    return false;
	}

	public void printout(Clean3D.debugPrintout db) {
	    db.Tstart();
	    db.Trow();
	    db.TprintBC("Type:");
	    String s = "?";
	    switch (type) {
	    case T_CT_CIS: s = "CIS"; break;
	    case T_CT_TRANS: s = "TRANS"; break;
	    case T_P_EVEN: s = "EVEN"; break;
	    case T_P_ODD: s = "ODD"; break;
	    default: break;
	    }
	    db.Tprint(atoms.length,s);
	    db.Trow();
	    db.TprintBC("Atoms:");
	    for (int i=0;i<atoms.length;i++) db.Tprint(""+atoms[i]);
	    db.Tstop();
	}
    }

    public static class myMoleculeConstants {
	/* Hybridization states     */
	public static final int A_HS_MASK =             0x001F;
	public static final int A_HS_UNKNOWN =          0x0001;
	public static final int A_HS_S =                0x0002;
	public static final int A_HS_SP =               0x0004;
	public static final int A_HS_SP2 =              0x0008;
	public static final int A_HS_SP3 =              0x0010;
	/**
	 * This bit lies outside A_HS_MASK, so it can be combined with a hybridization state.
	 */
	public static final int A_PARITY_SPECIFIED =    0x0020;
	    

	/* Valence configuration    */
	public static final int A_CFG_MASK =            0x0F80;
	public static final int A_CFG_L0 =              0x0080;
	public static final int A_CFG_L5 =              0x0100;
	public static final int A_CFG_L6 =              0x0200;
	public static final int A_CFG_L8 =              0x0400;
	public static final int A_CFG_L12 =             0x0800;
	    
	/* Atom types               */
	public static final int A_T_MASK =              0x3000;
	public static final int A_T_CHAINA =            0x1000;
	public static final int A_T_RINGA =             0x2000;
	public static final int A_T_IRBBA =             0x3000;
	    
	/* Bond types               */
	public static int B_O_SINGLE =         0x00000001;
	public static int B_O_DOUBLE =         0x00000002;
	public static int B_O_TRIPLE =         0x00000004;
	public static int B_O_AROMATIC =       0x00000008;
	public static int B_O_UNKNOWN =        0x00000010;
	public static int B_R_INRING =         0x00000020;
	public static int B_R_INSMALLRING =    0x00000040;
	public static int B_R_INMEDIUMRING =   0x00000080;

	/* Ring types               */
	public static int R_AROMATIC =         0x00000001;
	public static final int R_SMALL =           0x00000002;
    }

    public static final class V {
	public static double dot(double[] v) {
	    double r = 0;
	    for (int i=0;(i<v.length);i++) r += v[i]*v[i];
	    return r;
	}
	
	/**
	 * Uses only the overlap of the two lengths.
	 */
	public static double dot(double[] a, double[] b) {
	    int sa = a.length;
	    int sb = b.length;
	    int slen = (sa < sb) ? sa : sb;
	    double r = 0;
	    for (int i=0;i<slen;i++) r += a[i]*b[i];
	    return r;
	}

	public static double[] dot(double a, double[] b) {
	    int vl = b.length;
	    double[] r = new double[vl];
	    for (int i=0;(i<vl);i++) r[i] = a*b[i];
	    return r;
	}

	public static double[] vectProd(double[] o_a, double[] o_b) {
	    double[] r = new double[3];
	    double[] a = null;
	    double[] b = null;
	    // Null is taken as the zero vector and shorter inputs are zero-padded; only the first
	    // three components are used.
	    if (o_a==null) a = new double[3];
	    else 
		if (o_a.length<3) { 
		    a = new double[3];
		    for (int i=0;i<o_a.length;i++) a[i] = o_a[i];
		}
		else a = o_a;
	    if (o_b==null) b = new double[3];
	    else 
		if (o_b.length<3) { 
		    b = new double[3];
		    for (int i=0;i<o_b.length;i++) b[i] = o_b[i];
		}
		else b = o_b;
	    
	    r[0] = a[1]*b[2]-a[2]*b[1];
	    r[1] = a[2]*b[0]-a[0]*b[2];
	    r[2] = a[0]*b[1]-a[1]*b[0];
	    
	    return r;
	}

	public static double[] plus(double[] a, double[] b) {
	    double[] shorter = (a.length<b.length) ? a : b;
	    double[] longer = (shorter==a) ? b : a;
	    double[] r = new double[longer.length];
	    for (int i=0;i<shorter.length;i++) r[i] = a[i]+b[i];
	    for (int i=shorter.length;i<longer.length;i++) r[i] = longer[i];
	    return r;
	}

	public static double[] minus(double[] a, double[] b) {
	    // Missing tail elements act as zeros, so the tail of b is negated. Example:
	    // minus([1,2],[0,0,5]) gives [1,2,-5].
	    double[] shorter = (a.length<b.length) ? a : b;
	    double[] longer = (shorter==a) ? b : a;
	    double[] r = new double[longer.length];
	    for (int i=0;i<shorter.length;i++) r[i] = a[i]-b[i];
	    if (longer==a) {
		for (int i=shorter.length;i<longer.length;i++) r[i] = longer[i];
	    }
	    else {
		for (int i=shorter.length;i<longer.length;i++) r[i] = -longer[i];
	    }
	    return r;
	}

	public static double[] minus(double[] a) {
	    double[] r = new double[a.length];
	    for (int i=0;i<a.length;i++) r[i] = -a[i];
	    return r;
	}

	public static void minusWriteBackToa(double[] a, double[] b) {
	    double[] shorter = (a.length<b.length) ? a : b;
	    for (int i=0;i<shorter.length;i++) a[i] = a[i]-b[i];
	}	    

	public static double dotUsingMetric(double[] a, double[] b, double[] m) {
	    double r = 0;
	    for (int i=0;i<Math.min(Math.min(a.length,b.length),m.length);i++) {
		r += a[i]*b[i]*m[i];
	    }
	    return r;
	}

	    
	public static double dotUsingMetric(double[] a, double[] m) {
	    return dotUsingMetric(a,a,m);
	}

	/**
	 * Loops over the length of m, so a and b must be at least as long.
	 */
	public static double dot(double[] a, double[] b, double[] m) {
	    double r = 0;
	    for (int i=0;i<m.length;i++)
		r += a[i]*b[i]*m[i];
	    return r;
	}
	  
	public static void normalize(double[] v, double l) {
	    // A zero length leaves v unchanged.
	    for (int i=0;i<v.length;i++) v[i] /= (l!=0) ? l : 1;
	}

	public static void setZero(double[] v) {
	    for (int i=0;i<v.length;i++) v[i] = 0;
	}

	public static void copyV(double[] a, double[] b) {
	    // Copies the overlap and zero-fills any remaining elements of a.
	    for (int i=0;((i<a.length)&&(i<b.length));i++) a[i] = b[i];
	    for (int i=b.length;i<a.length;i++) a[i] = 0;
	}
    }


    public class coordGen {

	public SelectionMolecule m = null;
	public multiDim system = null;
	public double[][] dmat = null;
	public double[][] dmatf = null;
	public int[] flag = null;
	public int nodes = 0;
	public int[] stepToNode = null;
	public int[] nodeToStep = null;
	public boolean[] partialFlag = null;
	static final int OK=0;
	static final int CLOSE=1;
	static final int MISMATCH=2;
	static final int NEGATIVE=4;

	public subSpace subSp = null;
	
	public coordGen(SelectionMolecule _m, 
			double[][] d, double[][] df, multiDim mD, int[] f) {
	    m = _m;
	    dmat = d;
	    system = mD;
	    flag = f;
	    dmatf = df;
	    calcNodes();
	}

	boolean calcNodes() {
	    if ((m!=null)&&(dmat!=null)) {
		// nodes is the smaller of the dmat row count and the atom count; a missing molecule or
		// matrix gives zero.
		nodes = Math.min(dmat.length,m.getAtomCount());
		return true;
	    }
	    nodes = 0;
	    return false;
	}

	public void findNeighborSubspace(int[] indeks, int[] in) {
	    // indeks[i] will be in group in[i] (1 means this group)
	    // [used for assembling subspaces and orthogonal subspaces]
	    //
	    if ((indeks==null)||(in==null)) return;
	    // subSp is reused across calls and only resynced with the current system.
	    if (subSp==null) { subSp = new subSpace(system); }
	    else subSp.sync(system);
	    // Only entries with in[i]==1 are inserted, and elements beyond the shorter array are
	    // ignored.
	    for (int i=0;(i<in.length)&&(i<indeks.length);i++) {
		if (in[i]==1) subSp.adminInsert(indeks[i]);
	    }
	    subSp.doJacobi();

	}
	
	public void findInSpaceOrthogonals(int[] indeks, int[] in) {
	    findNeighborSubspace(indeks,in);
	    subSp.generateOrthogonalSubspace();
	}

	public int[] getNindex() {
	    int[] r = new int[subSp.n];
	    for (int i=0;i<subSp.n;i++) r[i] = subSp.nindex[i];
	    return r;
	}
	/* checkPlace
	   returns bit combination about near node positions:
	   OK       - nothing found
	   CLOSE    - a non-bonded node is too close
	   MISMATCH - inconsistent interatomic distance to a bonded node
	   NEGATIVE - negative squared distance in the metric
	*/
	public int checkPlace(double[] atomV, int i_0) {
	    int r = OK;
	    // The loop stops early once all three flag bits are set (7).
	    for (int i=0;(i<nodes)&&(r!=7);i++) {
		if ((flag[i]==1)&&(i!=i_0)) {
		    // Squared distance under the metric. For bonded nodes it is compared with the dmat
		    // entry directly, within 1e-4; non-bonded nodes are flagged CLOSE below 1.
		    double shouldBe = V.dotUsingMetric(V.minus(atomV,system.getV(i)),system.getM());
		    if (isConnected(dmat,i,i_0)) {
			double delta = Math.abs(shouldBe-dmat[i][i_0]);
			if (delta>1e-4) {
			    debug.println(" Distance check mismatch: "+i+" "+i_0+" "+delta);
			    r = r | MISMATCH;
			}
		    }
		    else {
			if (shouldBe<1) r=r|CLOSE;
		    }
		    if (shouldBe<0) r=r|NEGATIVE;
		}
	    }
	    return r;
	}

	boolean initSequence() {
	    if (calcNodes()) {
		// Arrays are sized from the freshly computed node count; on failure the old arrays stay.
		stepToNode = new int[nodes];
		nodeToStep = new int[nodes];
		partialFlag = new boolean[nodes];
		return true;
	    }
	    return false;
	}
    }

}

package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A molecule bond between two atoms.
 * All "getter" and "calculator" functions rely on the atoms' coordinates which
 * are components of each atom (see {@link MolAtom MolAtom}).
*/

public class MolBond extends CEdge implements StereoConstants {
	private static final long serialVersionUID = 6532576325442840116L;

	public static final double CCLENGTH = 1.54;

	/**
	 * Low three bits hold the bond type, 0..7; values 5..7 combine two types.
	 */
	public static final int TYPE_MASK           = 0x0000007;
	/**  Bond type constants. */
	public static final int SINGLE              = 0x0000001;
	public static final int DOUBLE              = 0x0000002;
	public static final int TRIPLE              = 0x0000003;
	/**  Bond type constant. */
	public static final int AROMATIC            = 0x0000004;
	public static final int SINGLE_OR_DOUBLE    = 0x0000005;
	public static final int SINGLE_OR_AROMATIC  = 0x0000006;
	public static final int DOUBLE_OR_AROMATIC  = 0x0000007;
	/**  Bond type constant. */
	public static final int ANY                 = 0x0000000;

	public static final int UP                  = 0x0000008;
	public static final int DOWN                = 0x0000010;

	/**
	 * Written 0x0040000000, this is the int 0x40000000.
	 */
	public static final int ARROW               = 0x0040000000;

	public static final int STEREO1_MASK        = (UP | DOWN);

	public static final int STEREO2_CARE        = 0x0000100;

	// wedge bits, care bit and the cis/trans/unspecified bits (0xe0)
	public static final int STEREO_MASK = 
		STEREO1_MASK | STEREO2_CARE | 0x00000e0;

	public static final int TOPOLOGY_RING       = 0x0000200;
	public static final int TOPOLOGY_CHAIN      = 0x0000400;
	public static final int TOPOLOGY_MASK       = 
		 TOPOLOGY_RING | TOPOLOGY_CHAIN;

	/**  Bond attribute constant. */
	public static final int SETSEQ_OFF          = 11;
	/**
	 * Six bits starting at bit 11, so the set sequence ranges 0..63.
	 */
	public static final int SETSEQ_MAX          = (1 << 6) - 1;

    /** Number of electrons in the bond, indexed by bond type.
     @see #CAN_BE_CTSINGLE
     @see #CAN_BE_CTDOUBLE
     */
	static	final int [] NUMELECTRONS = { 0, 2, 4, 6, 3, 2, 2, 4 };
    /** Constant which tells whether a bond can exist as a cis-trans bond with a 
    	single bond.
     @see #NUMELECTRONS
     @see #CAN_BE_CTDOUBLE
     */
	static	final boolean[] CAN_BE_CTSINGLE = { 
		true, true, false, false, true, false, true, false
    };
    /** Constant which tells whether a bond can exist as a cis-trans bond with a 
    	double bond.
     @see #NUMELECTRONS
     @see #CAN_BE_CTSINGLE
     */
	static	final boolean[] CAN_BE_CTDOUBLE = { 
		false, false, true, false, false, false, false, true
    };

	private transient int flags;


    ///////////////////////////////////////////////////////
    // implementation
    ///////////////////////////////////////////////////////

    /* Typed bond constructor: connects the two atoms with the given flags.
    */
	public MolBond(MolAtom _node1, MolAtom _node2, int _flags) {
        super(_node1, _node2);
		flags = _flags;
    }
	
	/**
	 * <tt>protected</tt> copy constructor, used by the <tt>clone()</tt> method.
	 * Only the flags are copied.
	 * @see #clone()
	 */
	protected MolBond(MolBond bond) {
		super(bond);
		flags = bond.flags;
    }


    /**
     * Creates a bond connecting two atoms from two atoms with a bond type 1 (singly bond).
     * <tt>_node1</tt> is set as the <i>top</i> atom, <tt>_node2</tt> as the
     * <i>bottom</i> atom.
     * @param _node1 one atom		
     * @param _node2 other atom	
     */
    public MolBond(MolAtom _node1, MolAtom _node2) {
        this(_node1, _node2, 1);
    }


    /**
     * Returns the first atom ("top").
     */ 
    public MolAtom getAtom1() {
        return (MolAtom)node1;
    }


    /**
     * Return the second atom ("bottom").
     */
    public MolAtom getAtom2() {
        return (MolAtom)node2;
    }


    /**
     * <tt>getOtherAtom</tt> gives back the atom on the other side of bond
     * from the atom given in the argument.
     * @see beldetia.struc.CEdge#getOtherNode
     */
    public final MolAtom getOtherAtom(MolAtom atom) {
        return (MolAtom)getOtherNode(atom);
    }


    /**
     * Length of bond based on the displayed coordinates.
     * @return actual length
     */ 
    public final double getLength() {
        // Returns 0 for a bond with a missing end atom.
        if (node1 == null || node2 == null) {
            return 0.;
        }

        MolAtom n1 = (MolAtom)node1;
        MolAtom n2 = (MolAtom)node2;
        double dx = n1.xCoordinate - n2.xCoordinate;
        double dy = n1.yCoordinate - n2.yCoordinate;
        double dz = n1.zCoordinate - n2.zCoordinate;

        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    



    /**
     * Returns the flags containing {@link #TYPE_MASK TYPE} and {@link #STEREO_MASK stereo} settings. 
     * @return actual value of object properties
     */
    public final int getFlags() {
        return flags;
    }


    /**
     * Sets the flags containing type and stereo settings.
     */ 
    public void setFlags(int _flags) {
        flags = _flags;
        resetGrinv();
    }


    /**
     * Modifies bond properties: clears the bitField <tt>mask</tt>
     * and sets the content to the value <tt>newflags & mask</tt>, in other words
     * changes only the <tt>mask</tt>-ed segments of the bond properties to the 
     * corresponding (bitwise) values of <tt>newflags</tt>
     */ 
    public void setFlags(int newflags, int mask) {
        // Example: flags 0b1011, mask 0b0110, newflags 0b0100 gives 0b1101.
        flags = (flags & ~mask | (newflags & mask));
        resetGrinv();
    }




    /**
     * Returns the type (order) of the bond.
     * @return bond order
     */ 
    public final int getType() {
        return flags & TYPE_MASK;
    }

    /**
     * Sets the bond order and checks the valences of both atoms.
     */ 
    public void setType(int newtype) {
        // Only the type bits change; valence checks and the graph-invariant reset run only when
        // both atoms are set.
        flags = ((flags & ~TYPE_MASK) | (newtype & TYPE_MASK));
        if ((node1 != null) && (node2 != null)) {
            ((MolAtom)node1).valenceCheck();
            ((MolAtom)node2).valenceCheck();
            resetGrinv();
        }
    }
    

    public final int getSetSeq() {
	    return (flags >> SETSEQ_OFF) & SETSEQ_MAX;
    }

    public final void setSetSeq(int ss) {
	    // Values above 63 wrap: ss 70 is stored as 6. Example: ss 5 sets bits 0x2800.
	    flags = (flags & ~(SETSEQ_MAX << SETSEQ_OFF)) | (ss & SETSEQ_MAX) << SETSEQ_OFF;
    }  


    public final boolean isArrow() {
	    return (flags & ARROW) != 0;
    }


    public int calcOrderFromLength() {
        double distance = getLength();
        int atno1 = getAtom1().getAtno();
        int atno2 = getAtom2().getAtno();

        // Atomic numbers outside 0..53 give a single bond without consulting IS_BOND_ALLOWED.
        if (atno1 < 0 || atno1 >= 54 || 
                atno2 < 0 || atno2 >= 54) {
            return 1;
        }

        boolean [] isValidType = MolAtom.IS_BOND_ALLOWED[atno1][atno2];

        double single = desiredLength(atno1, atno2, 1, 3);
        double dbl = desiredLength(atno1, atno2, 2, 3);

        // both atoms can have a triple bond
        if (isValidType[3]) {
            if (distance < (dbl + desiredLength(atno1, atno2, 3, 3)) / 2) {
                return 3;
            }
        } else if (!isValidType[2]) {
            return 1;
        }

        // double bond
        if (distance < (single + dbl) / 2) {
            return 2;
        }

        return 1;
    }

    /**
     * Estimates the proper order of this bond based on the electronegativities
     * of the atoms connected by, their valences, and the original order.
     */ 
    public final int calcOrderFromValence() {
        MolAtom A = (MolAtom)node1;
        MolAtom B = (MolAtom)node2;
        
        int atnoA = A.getAtno();
        int atnoB = B.getAtno();


        if (A.isNobleGas() || B.isNobleGas()) {
            return 0;
        }

        if (atnoA == 1 || atnoB == 1) {
            return 1; // bonds to hydrogen are single
        }

        int negA = A.getRelativeNegativity();
        int negB = B.getRelativeNegativity();

        // an atom with zero relative negativity takes the opposite of its partner's
        if (negA == 0) {
            negA = - negB;
        }

        if (negB == 0) {
            negB = - negA;
        }

        int chA = A.getValence();
        int chB = B.getValence();
        
        int curchA = A.getCharge();
        int curchB = B.getCharge();

        // Excess is the room the atom has left for bonding beyond its present valence and charge.
        int excA;
        if (negA < 0) {
            excA = (curchA - chA) - MolAtom.negOxOf(atnoA);
        } else {
            excA = MolAtom.posOxOf(atnoA) - curchA - chA;
        }

        int excB;
        if (negB < 0) {
            excB = (curchB - chB) - MolAtom.negOxOf(atnoB);
        } else {
            excB = MolAtom.posOxOf(atnoB) - curchB - chB;
        }

        int type = getType();

        // bond order each atom could support
        int hyA = type + excA;
        // The current order plus each atom's excess gives the order that atom alone would accept.
        int hyB = type + excB;

        int invalidA = 0;
        if (hyA < 1 || hyA > 3) {
            invalidA = 1;
        }

        int invalidB = 0;
        if (hyB < 1 || hyB > 3) {
            invalidB = 2;
        }

        // bit 1: A out of range, bit 2: B out of range
        int invalid = invalidA | invalidB;

        // might be 1-1 bond
        int hyAB = (hyA+hyB)/2; 


        // If both are out of range, a mean below 1 clamps to 1 and any other mean to 3.
        if (invalid == 3) { // both valences are invalid
            if (hyAB < 1) {
                hyAB = 1; // under conditions
            } else {
                hyAB = 3; // over conditions
            }
        } else if (invalid == 2) { // B violates valence, anything allowed for A
            hyAB = hyA;
        } else if (invalid == 1) { // A violates valence, anything allowed for B
            hyAB = hyB;
        }        

        return hyAB;
    }

    
    /**
     * Returns a bond between the two given atoms having the same flags
     * as this bond.
     */
    public MolBond cloneBond(MolAtom atom1, MolAtom atom2) {
        return new MolBond(atom1, atom2, flags);
    }    

    /** 
     * Clones the current bond between the given nodes,
     * see {@link #cloneBond(MolAtom, MolAtom)}.
     */ 
    public final CEdge cloneEdge(CNode aNode1, CNode aNode2) {
        return cloneBond((MolAtom)aNode1, (MolAtom)aNode2);
    }


    /** 
     * Clones the current bond using the copy constructor.
     */
    public Object clone() {
        return new MolBond(this);
    }


    static private double[][][] desiredLengths = null; // (atno1, atno2, type)
    /**
     * In fewer than three dimensions every pair gets 1.54, the same as CCLENGTH.
     */
    public static double desiredLength(int atno1, int atno2, int type, int dims) {
        if (dims<3) {
            // 2D: C-C bond length
            return 1.54;
        }
        // The table is built once, on first 3D request, under the class lock.
        if (desiredLengths == null) {
            synchronized (MolBond.class) {
                if (desiredLengths == null)
                    initDesiredLengths3D();
            }
        }

        double ret;
        // Atomic numbers outside 1..108 are replaced by 6 before indexing.
        if (atno1 < 1 || atno1 >= desiredLengths.length) {
            atno1 = 6;
        }

        if (atno2 < 1 || atno2 >= desiredLengths[atno1].length) {
            atno2 = 6;
        }

        // Only the type bits of type are used, so any flags value indexes within 0..7.
        ret = desiredLengths[atno1][atno2][type & TYPE_MASK];
        return ret;
    }
    
    


    ////////////////////////////////////////////////////////////////
    // Stereo methods
    ///////////////////////////////////////////////////////////////

    public final int getStereo1(CNode atom) {
        // Wedge direction is stored as seen from atom1; seen from atom2 UP and DOWN swap.
        int e = flags & STEREO1_MASK;
		if( atom == node2 ) {
			// inverts for atom2
			if( e == UP) {
				e = DOWN;
			} else if( e == DOWN ) {
				e = UP;
			}
        }

        return e;
    }

	/**
	 * Get the first atom for stereo calculations: the first ligand of the
	 * first atom that is not the second atom, or <tt>null</tt>.
	 */
	public final MolAtom getCTAtom1() {
		CNode na;

		// Returns the first neighbour of atom1 other than atom2, or null if atom1 has no other
		// neighbour.
		switch(node1.getEdgeCount()) {
			case 0: return null;

			case 1:
				na = node1.getLigand(0);
				return (MolAtom)(na == node2 ? null : na);
			default:
				na = node1.getLigand(0);
				if(na==node2) {
					return (MolAtom)node1.getLigand(1);
				} else return (MolAtom)na;
		}
	}

	/**
	 * Get the second atom for stereo calculations: the first ligand of the
	 * second atom that is not the first atom, or <tt>null</tt>.
	 * @see #getAtom2
	 * @see #getStereo1
	 * @see #getCTAtom1
	 */
	public final MolAtom getCTAtom4() {
		CNode na;

		switch(node2.getEdgeCount()) {
			case 0: return null;

			case 1:
				na = node2.getLigand(0);
				return (MolAtom)(na == node1 ? null : na);
			default:
				na = node2.getLigand(0);
				if(na==node1) {
					return (MolAtom)node2.getLigand(1);
				} else return (MolAtom)na;
		}
	}

    /** 
     * Sets the cis/trans stereo flags given relative to the atoms
     * <tt>atomA</tt> and <tt>atomB</tt>, converting them to the CT atoms
     * of the bond.
     * @see #getCTAtom1
     * @see #getCTAtom4
     */    
	public void setStereo2Flags(CNode atomA, CNode atomB, int st) {
		// Only bits 0xe0 of st are used and only those bits of flags are replaced.
		st = transformCT( atomA, atomB, st & 0xe0);
		flags = (flags & ~0xe0) | st;
		resetGrinv();
	}


	public int transformCT( 
		CNode atomA, CNode atomB, int st) {

		// Only a single cis/trans bit (32 or 64) is converted; 0 and 96 pass through unchanged.
		int ct = st & 0x60;

		if( ct == 64 || ct == 32 ) {
			MolAtom a1 = getCTAtom1();  // left to the bond
			MolAtom a4 = getCTAtom4();  // right to the bond

			if( a1 == a4 && 
				( ( atomA == a1 && atomB != a1 
				  ) ||
				  ( atomA != a1 && atomB == a1 
				  ) ) ) {
				// the same atom on both ends: swap cis and trans
				ct = ct ^ 0x60;
			} else {

				// Each end whose CT atom is not one of the reference atoms flips the state; two
				// flips cancel.
				if ( a1 != atomA && a1 != atomB) {
					ct = ct ^ 0x60;
				} 

				if ( a4 != atomB && a4 != atomA) {
					ct = ct ^ 0x60;
				} 
			}
		}
		
		return st & ~0x60 | ct;
	}

	/**
	 * Calculate the stereo class based on this bond and its CT atoms.
	 * @return the stereo class or <tt>0</tt> if no stereo.
	 */ 
	public int calcStereo2() {
		return calcStereo2( getCTAtom1(), getCTAtom4());
	}

	/**
	 * Calculate the stereo class.
	 * @param atom1 first atom
	 * @param atom4 second atom
	 * @return the stereo class or <tt>0</tt> if no stereo.
	 */ 
	public int calcStereo2( MolAtom atom1, MolAtom atom4) {
		MolAtom atom2 = (MolAtom)node1;
		MolAtom atom3 = (MolAtom)node2;

		// Any missing atom, including a CT atom absent because an end has no other neighbour,
		// gives 0.
		if( atom1 == null || atom2 == null || atom3 == null || atom4 == null )
			return 0;
		// stereo class calculation is based on the vectors
		// along the three bonds 1-2, 2-3 and 3-4

		double x1 = atom1.xCoordinate;
		double y1 = atom1.yCoordinate;
		double z1 = atom1.zCoordinate;

		double x2 = atom2.xCoordinate;
		double y2 = atom2.yCoordinate;
		double z2 = atom2.zCoordinate;

		double x3 = atom3.xCoordinate;
		double y3 = atom3.yCoordinate;
		double z3 = atom3.zCoordinate;

		double x4 = atom4.xCoordinate;
		double y4 = atom4.yCoordinate;
		double z4 = atom4.zCoordinate;

		x1 -= x2;
		y1 -= y2;
		z1 -= z2;

		x4 -= x3;
		y4 -= y3;
		z4 -= z3;

		x3 -= x2;
		y3 -= y2;
		z3 -= z2;

		double p1  = x1*x1 + y1*y1 + z1*z1;
		double p23 = x3*x3 + y3*y3 + z3*z3; // dist. of CT bond = sqrt(p23)
		double p4  = x4*x4 + y4*y4 + z4*z4;

		double p12 = x1*x3 + y1*y3 + z1*z3;
		double p34 = x3*x4 + y3*y4 + z3*z4;

		double p14   = x1*x4 + y1*y4 + z1*z4;  
		// p1234 equals minus the dot product of (v1 x b) and (v4 x b), so it is positive when
		// atom1 and atom4 lie on opposite sides of the bond axis.
		double p1234 = p12*p34 - p14*p23;
	
		// Both sides scale as length to the eighth power, so the test does not depend on
		// coordinate units.
		if( p1234*p1234 < p23*p23*p1*p4*5.77e-05 ) {
			// nearly perpendicular: cis or trans cannot be decided
			return 96;
		}

		return p1234 > 0.0 ? 32 : 64;
	}


    ////////////////////////////////////////////////////////////////
    // creating/placing a stereo bond at the current position
    ///////////////////////////////////////////////////////////////

    public boolean stepWedge() {
        // Cycles UP, DOWN, none, UP; returns false only on the step from DOWN to none.
        if ((flags & STEREO1_MASK) == UP) {
            setFlags(DOWN, STEREO1_MASK);
        } else if ((flags & STEREO1_MASK) == DOWN) {
            setFlags(0, STEREO1_MASK);
            return false;
        } else {
            setFlags(UP, STEREO1_MASK);
        }

        return true;
    }

    /**
     * Steps the stereochemistry of one of the bond from the set porperly.
     * The method first looks for bonds of type UP or DOWN, and goes to the
     * next bond to step its stereo information if no such a bond is found.
     * @return true if stereo could be set, false if all chanes tried through.
     */
    public static boolean stepWedge(MolBond [] sbonds) {
        // Steps the first bond carrying a wedge, or bond 0 if none has one; when that bond is
        // cleared, the next bond is stepped.
        if (sbonds.length == 0) {
            return false;
        } 

        // go for a bond that has stereo information
        int index = 0;
        while (index < sbonds.length && (sbonds[index].flags&STEREO1_MASK) == 0) {
            index++;
        }

        // if only none or one of the bonds have any stereo information
        if (index == sbonds.length) { 
            index = 0;
        }

        if (!sbonds[index].stepWedge()) { // if went from DOWN to unspecified
            // Clearing the last bond of the array ends the cycle with false.
            if (index >= sbonds.length - 1) { // only one bond is selected
                return false;
            } else { // go to next bond and step that one
                sbonds[index + 1].stepWedge();
            }
        }

        return true;
    }



    ////////////////////////////////////////////////////////////////
    // query stuff
    ///////////////////////////////////////////////////////////////

    /**
     * Returns the query string written on the bond.
     * Only useful in case of query molecules.
     */
    public String getQuerystr() {
        return null;
    }


    ////////////////////////////////////////////////////////////////
    // Auxiliary stuff
    ///////////////////////////////////////////////////////////////

    /**
     * Checks whether the flags of the two bonds are equal.
     */
    public boolean haveEqualProperties(CEdge b) {
        if (!(b instanceof MolBond) || !super.haveEqualProperties(b)) {
            return false;
        }

        MolBond mb = (MolBond)b;
        return flags == mb.flags;
    }

    /**
     * Special routine covering the bond strengthening. 
     * This function does not check the arguments.
     * @param b artificial bond to merge the current one with on atom
     * merges the bonds by replacing the current one by the stronger bond
     */
    protected boolean overridesAtMerge(CEdge b) {
        // Types 5..7 fall through to the superclass rule; ANY (0) loses against every other type.
        int tt = getType();

        // aromatic bonds override any other bonds
        if (tt == MolBond.AROMATIC) {
            return true;
        }

        // below aromatic the higher bond order wins
        if (tt < MolBond.AROMATIC) {
            return tt > ((MolBond)b).getType();
        }

        // in any other case rely on the super function
        return super.overridesAtMerge(b);
    }



    /**
     * Returns whether this is a query bond: its type is not between 1 and
     * aromatic, it has a query string, or it has topology flags.
     * @return <tt>true</tt> if this bond is a query bond
     */ 
    public final boolean isQuery() {
        // ANY and the combined types 5..7 count as query types.
        return getType() < 1 ||
                    getType() > MolBond.AROMATIC ||
                    getQuerystr() != null ||
                    (getFlags() & TOPOLOGY_MASK) != 0;
    }
   

    public boolean isCollinear(MolAtom m) {
        double x1 = ((MolAtom)node1).getX();
        double y1 = ((MolAtom)node1).getY();
        double z1 = ((MolAtom)node1).getZ();

        double x2 = ((MolAtom)node2).getX();
        double y2 = ((MolAtom)node2).getY();
        double z2 = ((MolAtom)node2).getZ();

        double x3  = m.getX();
        double y3  = m.getY();
        double z3  = m.getZ();

        double dx1 = x1 - x3;
        double dy1 = y1 - y3;
        double dz1 = z1 - z3;

        double dx2 = x1 - x2;
        double dy2 = y1 - y2;
        double dz2 = z1 - z2;

        // The squared cross product equals t2*t3*sin^2 of the angle at m, so the test compares
        // sin^2 with TINY.
        double TINY = 0.0076; // about 5 degree

        double vx = dy1 * dz2 - dz1 * dy2;
        double vy = dz1 * dx2 - dx1 * dz2;
        double vz = dx1 * dy2 - dy1 * dx2;
        

        double t1 = vx * vx + vy * vy + vz * vz;
        double t2 = dx1 * dx1 + dy1 * dy1 + dz1 * dz1;
        double t3 = dx2 * dx2 + dy2 * dy2 + dz2 * dz2;

        return t1 < t2 * t3 * TINY;
    }



    ///////////////////////////////////////////////////////
    // bond length calculations
    ///////////////////////////////////////////////////////

    private static void initDesiredLengths3D() {
        int MAX_ATNO = 109;
        double [][][] ret = new double[MAX_ATNO][MAX_ATNO][8];
        int t,i,j;

        // compute tables for all bond types from covalent radii
        for (t=0; t<8; t++) {
            // Only entries with i <= j are filled here; the lower triangle is copied in
            // afterwards.
            for (i=0; i<MAX_ATNO; i++) {
                double rad1 = MolAtom.covalentRadiusOf(i, t);
                ret[i][i][t] = 2 * rad1;
                for (j=i+1; j<MAX_ATNO; j++) {
                    double rad2 = MolAtom.covalentRadiusOf(j, t);
                    ret[i][j][t] = rad1 + rad2;
                }
            }
        }


        // fixed lengths for some common bonds
        ret[ 1][ 1][1] = 0.74;
        ret[ 1][ 6][1] = 1.09;
        ret[ 1][ 7][1] = 1.01;
        ret[ 1][17][1] = 1.27;
        ret[ 1][35][1] = 1.41;
        ret[ 1][53][1] = 1.61;
        ret[ 7][ 7][1] = 1.45;
        ret[ 8][ 8][1] = 1.48;
        ret[ 8][ 8][2] = 1.21;
        ret[ 9][ 9][1] = 1.42;
        ret[ 6][ 7][2] = 1.32;
        ret[ 6][ 7][3] = 1.16;

        // symmetrize table
        for (i=0; i<MAX_ATNO; i++) {
            for (j=i+1; j<MAX_ATNO; j++) {
                for (t=0; t<ret[i][j].length; t++) {
                    ret[j][i][t] = ret[i][j][t];
                }
            }
        }

        // The field is set only after the whole table is built.
        desiredLengths = ret;
    }



    ///////////////////////////////////////////////////////////////////////
    // MSerialization
    ///////////////////////////////////////////////////////////////////////

	private void writeObject(ObjectOutputStream out) 
			throws IOException {
		// Layout: version byte, type byte, stereo byte (bits 0..5), topology/arrow byte, then
		// setSeq as an int.
		out.writeByte(1); // version

		int flags = getFlags();
	
		out.writeByte(flags&TYPE_MASK);

		int stereo = 0;
		
		if ((flags & UP) != 0) {
			stereo |= 1<<0;
		}
		if ((flags & DOWN) != 0) {
			stereo |= 1<<1;
		}
		if ((flags & 0x40) != 0) {
			stereo |= 1<<2;
		}
		if ((flags & 0x20) != 0) {
			stereo |= 1<<3;
		}
		if ((flags & 0x80) != 0) {
			stereo |= 1<<4;
		}
		if ((flags & STEREO2_CARE) != 0) {
			stereo |= 1<<5;
		}
		out.writeByte(stereo);

		stereo = 0; // reuse variable
		if ((flags & TOPOLOGY_RING) != 0) {
			stereo |= 1<<0;
		}
		if ((flags & TOPOLOGY_CHAIN) != 0) {
			stereo |= 1<<1;
		}
		if ((flags & ARROW) != 0) {
			stereo |= 1<<2;
		}
		out.writeByte(stereo);

		out.writeInt(getSetSeq());

	}



	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
        
		// Version 0 streams end before the setSeq int, which is read only for version 1.
		int version = in.readByte();
		if (version > 1) {
			throw new IOException(
					"Cannot deserialize bond with future version (" +
					version + ")");
		}


		int flags = in.readByte()&TYPE_MASK;

		int stereo = in.readByte();
		if ((stereo & 1<<0) != 0) {
			flags |= UP;
		}
		if ((stereo & 1<<1) != 0) {
			flags |= DOWN;
		}
		if ((stereo & 1<<2) != 0) {
			flags |= 0x40;
		}
		if ((stereo & 1<<3) != 0) {
			flags |= 0x20;
		}
		if ((stereo & 1<<4) != 0) {
			flags |= 0x80;
		}
		if ((stereo & 1<<5) != 0) {
			flags |= STEREO2_CARE;
		}
		
		stereo = in.readByte();
		if ((stereo & 1<<0) != 0) {
			flags |= TOPOLOGY_RING;
		}
		if ((stereo & 1<<1) != 0) {
			flags |= TOPOLOGY_CHAIN;
		}
		if ((stereo & 1<<2) != 0) {
			flags |= ARROW;
		}

		if (version > 0) {
			int setSeq = in.readInt() & SETSEQ_MAX;
			flags |= setSeq << SETSEQ_OFF;
		}

		// setFlags also resets the graph invariants after the bits are rebuilt.
		setFlags(flags);

    }



}

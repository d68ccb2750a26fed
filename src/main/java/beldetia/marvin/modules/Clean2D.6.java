package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import java.util.Vector;

/**
 *  <p>
 *  A class for generating 2D coordinates for a {@link MoleculeGraph}.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    /** whether the molecule has parity information */
    boolean hasParityInfo;
    /**
     * Indexed by molfrag atom index; holds neighbour atom indices.
     */
    int[][] ctab; // adjacency lists
    /**
     * btab[i][j] is the molfrag bond index between atoms i and j.
     */
    int[][] btab; // bondtable

    /**
     *  debug information
     */
    private boolean Debug = false;
    /**
     *  If true removes either type cistrans bonds
     */
    private boolean removeCTEither = false;


    /**
     *  If true, no selection clean is started during cis-trans rearrangement.
     */
    private boolean selection = false;


    /**
     *  storing the whole or unchanged graph
     */
    MoleculeGraph ORIG;

    MoleculeGraph molecule;

    /**
     *  handled molfrag
     */
    MoleculeGraph molfrag;

    /**
     *  stereo informations of the molecule/selection
     */
    int[] origStereo2;

    /**
     *  cycle informations of the atom
     */
    int[] atomFlags;

    /**
     *  If true, atom parities are restored after cleaning
     */
    boolean setParities = true;

  /**
   * Copies each atom's local parity into its 0x70 flag bits so it can be restored after the
   * coordinates change; a parity of 0 or less clears those bits. Returns true only when some atom
   * has a positive parity other than 0x30.
   */
  static boolean storeParityInFlags(MoleculeGraph mol) {
        boolean hasParityInfo = false;
        int atomCount = mol.getAtomCount();
        int[] parity = new int[atomCount];

        for(int i=0, len=parity.length; i<len; i++) {
            parity[i] = mol.getLocalParity(i);
        }

        for(int i=0; i<atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            if(parity[i] > 0) {
                atom.setFlags(parity[i], 0x70);
                // 0x30 is still written into the flags but does not count as parity information.
                if(parity[i] != 0x30) {
                    hasParityInfo = true;
                }
            } else {
                atom.setFlags(0, 0x70);
            }
        }
        return hasParityInfo;
  }

    /**
     *  Removes the "either" cis-trans flag from double bonds
     *  in rings smaller than 8.
     *
     *@param  ctFlags  original bondstereo flags bondcount representation
     */
    static void removeCTflagFromSmallRings(MoleculeGraph mol, int[] ctFlags, int[] smallBondCycles) {
        // Only double bonds with both 0x60 bits set and a smallBondCycles value from 1 to 7 are
        // cleared; 0 means no small cycle. ctFlags[i] is zeroed together with the bond flags so
        // the two stay equal. Both arrays are indexed by bond index.
        int bondCount = mol.getBondCount();
        for(int i=0; i<bondCount; i++) {
            MolBond bond = mol.getBond(i);
            if(bond.getType() == 2) {
                if((bond.getFlags()&0x60)==0x60) {
                    if(smallBondCycles[i]>0 && smallBondCycles[i]<8) {
                        bond.setFlags(
                          0,
                          0x60
                        );
                        ctFlags[i] = 0;
                    }
                }
            }
        }
    }


    // --------- setStereo -------------
    /**
     *  Sets the stereochemical configuration of bonds according to the stored
     *  stereo informations.
     *
     *@param  v                    not used
     *@param  ignoreSetWigglyBond  if true, unchanged atom parities are not set again
     */
    void setStereo(Vector v, boolean ignoreSetWigglyBond) {
        MoleculeGraph mol = molfrag;

        int bondCount = mol.getBondCount();
        MolBond bond;
        int curCTStereo;
        int calcCTStereo;

        MolAtom a1, a2;
        // The first pass rearranges double bonds whose stored value is definite (neither 0 nor
        // both 0x60 bits) but differs from the current coordinates. A bond with a terminal end
        // atom has no substituent on that side and is skipped.
        for(int i=0; i<bondCount; i++) {
            bond = mol.getBond(i);
            a1 = (MolAtom)bond.getAtom1();
            a2 = (MolAtom)bond.getAtom2();
            if(bond.getType() == 2) {
                if(a1.getEdgeCount() > 1&& a2.getEdgeCount() > 1) {
                    curCTStereo = origStereo2[i]&0x60;
                    calcCTStereo = bond.calcStereo2();
                    if(curCTStereo!=0 && curCTStereo!=0x60 && curCTStereo != calcCTStereo) {
                        if(Debug) {
                            System.err.println("CStereo "+calcCTStereo+" stereo "+curCTStereo);
                            System.err.println("Rearrange at atoms "+(mol.indexOf(a1)+1)+" "+(mol.indexOf(a2)+1));
                        }
                        rearrangeCTBond(bond, origStereo2[i]);
                        if(Debug) {
                            System.err.println("CIS-TRANS rearrangement Finished");
                        }
                    }
                }
            }
        }

        // The second pass runs after all rearrangements and only reports. With a definite stored
        // value, an end atom with more than three edges gives an incomplete-specification warning;
        // otherwise any remaining mismatch is reported as changed.
        for(int i=0; i<bondCount; i++) {
            bond = mol.getBond(i);
            a1 = (MolAtom)bond.getAtom1();
            a2 = (MolAtom)bond.getAtom2();

            if(bond.getType() == 2) {
                if(a1.getEdgeCount() > 1&& a2.getEdgeCount() > 1) {
                    curCTStereo = origStereo2[i]&0x60;
                    if(curCTStereo!=0 &&
                    curCTStereo!=0x60 && (a1.getEdgeCount() > 3 || a2.getEdgeCount() > 3)) {
                        System.err.println("Warning: Incomplete EZ specification at atoms "+
                        (mol.indexOf(a1)+1)+" "+
                        (mol.indexOf(a2)+1)+" in molecule ("+getInfo(ORIG)+")");
                    } else {
                        calcCTStereo = bond.calcStereo2();
                        if(curCTStereo!=0) {
                            if(!((curCTStereo&0x60)==0x60 || curCTStereo==calcCTStereo)) {
                                System.err.println("Warning: Cis-trans information changed at atoms "+
                                (mol.indexOf(a1)+1)+" "+
                                (mol.indexOf(a2)+1)+" in molecule ("+getInfo(ORIG)+")");
                            }
                        }
                    }
                }
            }


        }

        // The third pass handles bonds stored with both 0x60 bits. Their 0xE0 bits are cleared
        // when removeCTEither is set or setCTWigglyBond returns true.
        for(int i=0; i<bondCount; i++) {
            if((origStereo2[i]&0x60) == 0x60) {
                bond = mol.getBond(i);
                if(removeCTEither || setCTWigglyBond(mol, mol.indexOf(bond.getNode1()), mol.indexOf(bond.getNode2()), ctab)) {
                    bond.setFlags(0, 0xE0);
                }
            }
        }

        // Parities are read back from the 0x70 atom flag bits written by storeParityInFlags. With
        // ignoreSetWigglyBond, the method returns without calling setParity when every local
        // parity already equals the stored one.
        if(setParities) {
            if(hasParityInfo) {
                int atomCount = mol.getAtomCount();
                int[] curParities = new int[atomCount];
                for(int i=0; i<atomCount; i++) {
                    curParities[i] = (mol.getAtom(i).getFlags()&0x70);
                }
                boolean notChanged = true;
                if(ignoreSetWigglyBond) {
                    for(int i=0; i<atomCount; i++) {
                        if(curParities[i] != mol.getLocalParity(i)) {
                            notChanged = false;
                            i = atomCount;
                        }
                    }
                    if(notChanged) {
                        return;
                    }
                }
                mol.setParity(curParities);
                if(Debug) {
                    for(int i=0; i<atomCount; i++) {
                        if(curParities[i] != mol.getLocalParity(i)) {
                            System.err.println("paritas elter "+(i+1)+" eredeti: "+curParities[i]+" beallitott "+mol.getLocalParity(i));
                            i = atomCount;
                        }
                    }
                }
            } else {
                reSetToNoParity(mol);
            }
        }
    }


    /**
     *  Cis-trans stereo bond rearrangement method, based on adjacency list
     *
     *@param  bond  The bond to be rearranged.
     */
    void rearrangeCTBond(MolBond bond, int curCTStereo) {
        int bond2Id;
        int a1Id, a2Id;
        MoleculeGraph m = molfrag;

        MolAtom a1 = (MolAtom)bond.getAtom1();
        MolAtom a2 = (MolAtom)bond.getAtom2();

        if(Debug) {
            System.err.println("CIS-TRANS rearrangement ");
        }

        a1Id = m.indexOf(a1);
        a2Id = m.indexOf(a2);

        // special cases first
        // one cistrans bond extending
        if(ctab[a1Id].length == 2) {
            if(ctab[a1Id][0] == a2Id) {
                bond2Id = ctab[a1Id][1];
            } else {
                bond2Id = ctab[a1Id][0];
            }
            // one bond on the other side ?
            if(ctab[bond2Id].length == 1) {
                if(moveToOtherSide(bond2Id, a1Id, a2Id)) {
                    return;
                }
            }
        } else if(ctab[a2Id].length == 2) {
            if(ctab[a2Id][0] == a1Id) {
                bond2Id = ctab[a2Id][1];
            } else {
                bond2Id = ctab[a2Id][0];
            }
            if(ctab[bond2Id].length == 1) {
                if(moveToOtherSide(bond2Id, a2Id, a1Id)) {
                    return;
                }
            }
        }

        // at most three neighbours on both sides
        if(ctab[a1Id].length <= 3 && ctab[a2Id].length <= 3) {

            // ring atom on one side only: mirror that side
            if((atomFlags[a1Id]&1)!=0 && ((atomFlags[a2Id]&1)==0)) {
                ringMirroring(a1Id, a2Id);
                return;
            } else if((atomFlags[a2Id]&1)!=0 && ((atomFlags[a1Id]&1)==0)) {
                ringMirroring(a2Id, a1Id);
            } else {
                // A nested selection clean is started only when the selection flag is false.
                if(!selection) {
                    if(Debug) {
                        System.err.println(" Creating selection  ");
                    }
                    SelectionMolecule s = new SelectionMolecule();
                    s.add(a1);
                    s.add(a2);

                    int ctablen = ctab[a1Id].length;
                    for(int i=0; i<ctablen; i++) {

                        MolAtom a = (MolAtom)m.getAtom(ctab[a1Id][i]);
                        if(!s.contains(a)) {
                            s.add(a);
                        }
                        // The edge index i is paired with ctab[a1Id][i], so ctab lists must follow
                        // the atom's edge order. The a1-a2 bond appears in both loops; contains()
                        // keeps it in the selection only once.
                        CEdge edge = a1.getEdge(i);
                        if(!s.contains(edge)) {
                            s.add(edge);
                        }
                    }
                    int ctab2len = ctab[a2Id].length;
                    for(int i=0; i<ctab2len; i++) {

                        MolAtom a = (MolAtom)m.getAtom(ctab[a2Id][i]);
                        if(!s.contains(a)) {
                            s.add(a);
                        }
                        CEdge edge = a2.getEdge(i);
                        if(!s.contains(edge)) {
                            s.add(edge);
                        }
                    }
                    Clean2D cfsm = new Clean2D(s, Debug, curCTStereo);
                    try {
                        cfsm.startClean();
                    } catch (Exception e) {}
                    if(Debug) {
                        System.err.println("End selection clean");
                    }
                }
            }
        } else {
            if(Debug) {
                System.err.println("WARNING: Incomplete EZ specification -- ignored at atoms "+(a1Id+1)+" - "+(a2Id+1));
            }
        }
    }

    // --------- moveToOtherSide-----------
    /**
     *  Moves the terminal atom attached to one atom of a cistrans bond
     *  to the other side, so that the original cistrans configuration
     *  is restored.
     *
     *@param  chainA  The atom that has to be handled before chain rotation
     *@param  Cis     The first atom of the cistans bond
     *@param  Trans   The secend atom of the cistans bond
     *@return         true if the original configuration could be restored
     */
    boolean moveToOtherSide(int chainA,
            int Cis, int Trans) {
        // Places chainA at the desired bond length from Cis, rotated 120 degrees from the Cis to
        // Trans direction. It tries one turn, then the opposite one, and returns true at the first
        // position whose computed stereo matches origStereo2. If neither matches, it returns false
        // and chainA stays at the second position.
        MoleculeGraph m = molfrag;
        MolBond bond2;
        MolAtom cisA, extendA;
        MolAtom C;
        double len = (2*Math.PI)/3d; // rotation angle
        C = (MolAtom)m.getAtom(Cis);
        extendA = (MolAtom)m.getAtom(chainA);
        cisA = (MolAtom)m.getAtom(Trans);
        bond2 = (MolBond)m.getBond(btab[Cis][Trans]);
        MolBond bond3 = (MolBond)m.getBond(btab[chainA][Cis]);
        double cisBondLength = m.getDesiredLength(bond2);

        // When Trans is a ring atom, Cis is moved first. It goes onto the line from the centroid
        // of Trans's other neighbours through Trans, at the desired Cis-Trans length, so the
        // substituent is placed outside the ring.
        if((atomFlags[Trans]&1)!= 0) {
            double mx = 0d;
            double my = 0d;


            int cnt = 0;
            int ctablen = ctab[Trans].length;

            for(int i=0; i<ctablen; i++) {
                int ctaba = ctab[Trans][i];
                if(ctaba!=Cis) {
                    mx += m.getAtom(ctaba).getX();
                    my += m.getAtom(ctaba).getY();
                    cnt++;
                }
            }
            mx = mx/cnt;
            my = my/cnt;

            double dx = cisA.getX()-mx;
            double dy = cisA.getY()-my;
            double length = Math.sqrt(dx*dx+dy*dy);
            C.setXYZ(cisA.getX()+cisBondLength*(dx/length), cisA.getY()+cisBondLength*(dy/length), 0d);

        }

        double C3bondLength = m.getDesiredLength(bond3);
        double diffx = cisA.getX()-C.getX();
        double diffy = cisA.getY()-C.getY();

        double trX, trY;
        double h;

        // This turns (diffx, diffy) clockwise by len. For example, diff (1, 0) becomes (cos 120°,
        // -sin 120°) = (-0.5, -0.866), so extendA lands at C + C3bondLength * (-0.5, -0.866).
        trX = Math.cos(len)*diffx+Math.sin(len)*diffy;
        trY = -Math.sin(len)*diffx+Math.cos(len)*diffy;
        h = Math.sqrt(trX*trX+trY*trY);
        extendA.setXYZ(C.getX()+C3bondLength*(trX/h),C.getY()+C3bondLength*(trY/h),0d);

        if((origStereo2[btab[Cis][Trans]]&0x60)==bond2.calcStereo2()) {
            return true;
        } else {
            trX = Math.cos(-len)*diffx+Math.sin(-len)*diffy;
            trY = -Math.sin(-len)*diffx+Math.cos(-len)*diffy;
            h = Math.sqrt(trX*trX+trY*trY);
            extendA.setXYZ(C.getX()+C3bondLength*(trX/h),C.getY()+C3bondLength*(trY/h),0d);
            if((origStereo2[btab[Cis][Trans]]&0x60)==bond2.calcStereo2()) {
                return true;
            }
        }
        return false;
    }


    /**
     * ringMirroring
     *
     * @param a1Id int
     * @param a2Id int
     */
    void ringMirroring(int a1Id, int a2Id) {
        MoleculeGraph m = molfrag;

        MolAtom a1 = (MolAtom)m.getAtom(a1Id);
        MolAtom a2 = (MolAtom)m.getAtom(a2Id);

        MoleculeGraph mf = new MoleculeGraph();

        int ctablen = ctab[a1Id].length;
        for(int i=0; i<ctablen; i++) {
            if(ctab[a1Id][i]!=a2Id) {
                selectFragfrom(mf, a1, m.getBond(btab[a1Id][ctab[a1Id][i]]));
            }
        }


        double x0 = a1.getX();
        double y0 = a1.getY();


        double x1 = a2.getX();
        double y1 = a2.getY();

        double nx = x1-x0;
        double ny = y1-y0;


        CTransform3D trans = new CTransform3D();
        trans.setTranslation(-x0, -y0, 0);
        CTransform3D mirror = new CTransform3D();
        mirror.setRotation(nx, ny, 0d, Math.PI);

        mirror.setTranslation(x0, y0, 0);
        mirror.mul(trans);

        mf.transform(mirror);
        // 2D-be veszunk
        int atomCount = mf.getAtomCount();
        for(int i = 0; i<atomCount; i++) {
            mf.getAtom(i).setZ(0d);
        }
    }

    /**
     * reSetToNoParity
     *
     * @param mol MoleculeGraph
     */
    static void reSetToNoParity(MoleculeGraph mol) {

        // bondstereok beallitasa
        int bondCount = mol.getBondCount();
        // Clears the 0x18 bits of every bond, except bonds that have both bits set.
        for(int i=0; i<bondCount; i++) {
            MolBond bond = mol.getBond(i);
            if((bond.getFlags()&0x18) != 0x18) {
                bond.setFlags(0, 0x18);
            }
        }
    }

    // --------- findOppSide --------------
    /**
     *  This method finds a bond which is in the opposite side
     *  of the visible atoms.
     *
     *@param  aId       1.atom of the given bond
     *@param  firstB    given bond
     *@return           bond with the second largest angle from the given bond
     */
    MolBond findOppSide(int aId, MolBond firstB) {
        // Each neighbour direction is measured counter-clockwise from firstB and normalized to [0,
        // 2PI), so firstB itself gets 0. The largest angle is removed and the second largest
        // returned. The atom needs at least two neighbours, or the second getMax finds nothing.
        MoleculeGraph m = molfrag;
        MolAtom a = (MolAtom)m.getAtom(aId);
        MolAtom other = (MolAtom)firstB.getOtherNode(a);
        int actB = m.indexOf(a);
        double first = Math.atan2(other.getY() - a.getY(), other.getX() - a.getX());
        if(first < 0) {
            first += 2*Math.PI;
        }

        Vector poss = new Vector();

        int ctablen = ctab[actB].length;
        for(int i=0; i<ctablen; i++) {
            Object[] or = new Object[2];
            int bId = ctab[actB][i];
            MolAtom atom = (MolAtom)m.getAtom(bId);
            double ang = Math.atan2(atom.getY() - a.getY(), atom.getX() - a.getX());
            if(ang < 0) {
                ang += 2*Math.PI;
            }
            ang = ang - first;
            if(ang < 0) {
                ang += 2*Math.PI;
            }

            Double angle = new Double(ang);

            or[0] = m.getBond(btab[actB][ctab[actB][i]]);
            or[1] = angle;
            poss.addElement(or);
        }

        // removeElement matches the array by identity, so exactly one entry is dropped, even when
        // angles tie.
        poss.removeElement(getMax(poss));

        return(MolBond)getMax(poss)[0];
    }

    // ----------- getMax --------------
    /**
     *  get the Object array with the highest second Object (double)
     *
     *@param  poss  Vector
     *@return       Object array
     */
    Object[] getMax(Vector poss) {
        // -99 lies below any normalized angle, so a non-empty vector always yields an entry. On
        // ties the first entry wins, and an empty vector gives null.
        double val = -99;
        Object[] ret = null;
        int size = poss.size();
        for(int i=0; i<size; i++) {
            double act = ((Double)((Object[])poss.elementAt(i))[1]).doubleValue();
            if(val < act) {
                val = act;
                ret = (Object[])poss.elementAt(i);
            }
        }
        return ret;
    }


    // ------- findChiralBond ---------
    /**
     *  find a Bond with stereo octal flag
     *
     *@param  a  MolAtom for check
     *@return    MolBond null if not exists
     */
    MolBond findChiralBond(MolAtom a) {
        // Returns the first edge with either 0x18 bit set, or null.
        MolBond b;
        int edgeCount = a.getEdgeCount();
        for(int i=0; i<edgeCount; i++) {
            b = (MolBond)a.getEdge(i);
            if((b.getFlags()&0x18) != 0) {
                return b;
            }
        }
        return null;
    }


    /**
     * Calculates the distance of two bonds.
     *
     * @param b1 MolBond
     * @param b2 MolBond
     * @return double
     */
    static double calcDist(MolBond b1, MolBond b2) {
        // Crossing bonds count as distance 0 before any geometry is computed.
        if(crossing(b1,b2)){
            return 0;
        }
        // perpendicular distances of the end points of each bond from the other bond
        double dist = 0;
        double a1x = b1.getAtom1().getX();
        double a2x = b1.getAtom2().getX();
        double a1y = b1.getAtom1().getY();
        double a2y = b1.getAtom2().getY();
        double c1x = b2.getAtom1().getX();
        double c1y = b2.getAtom1().getY();

        // k is the squared length of b1, and l = t/k is where the foot of the perpendicular falls
        // on b1. The distance counts only when 0 <= l <= 1; otherwise 999 marks the pair as
        // unusable. For example, b1 from (0,0) to (2,0) and point (1,1) give k=4, t=2, l=0.5 and
        // dist=1. For a zero-length bond l is NaN, both comparisons fail, and the sentinel is
        // used.
        double k = (a2x - a1x)*(a2x - a1x) + (a2y - a1y)*(a2y - a1y);
        double t = (c1x - a1x)*(a2x - a1x) + (c1y - a1y)*(a2y - a1y);
        double l = t/k;
        if((l >= 0)&&(l <= 1)){
            dist = Math.abs(((a1y - c1y)*(a2x - a1x) - (a1x - c1x)*(a2y - a1y))/Math.sqrt(k));
        }
        else{
            dist = 999;
        }
        double cmin = dist;
        c1x = b2.getAtom2().getX();
        c1y = b2.getAtom2().getY();
        double d2 = (c1x - a1x)*(a2x - a1x) + (c1y - a1y)*(a2y - a1y);
        l = d2/k;
        if((l >= 0)&&(l <= 1)){
            dist = Math.abs(((a1y - c1y)*(a2x - a1x) - (a1x - c1x)*(a2y - a1y))/Math.sqrt(k));
        }
        else{
            dist = 999;
        }
        cmin = Math.min(cmin, dist);
        a1x = b2.getAtom1().getX();
        a2x = b2.getAtom2().getX();
        a1y = b2.getAtom1().getY();
        a2y = b2.getAtom2().getY();

        k = (a2x - a1x)*(a2x - a1x) + (a2y - a1y)*(a2y - a1y);

        c1x = b1.getAtom1().getX();
        c1y = b1.getAtom1().getY();

        t = (c1x - a1x)*(a2x - a1x) + (c1y - a1y)*(a2y - a1y);
        l = t/k;
        if((l >= 0)&&(l <= 1)){
            dist = Math.abs(((a1y - c1y)*(a2x - a1x) - (a1x - c1x)*(a2y - a1y))/Math.sqrt(k));
        }
        else{
            dist = 999;
        }
        cmin = Math.min(cmin, dist);
        c1x = b1.getAtom2().getX();
        c1y = b1.getAtom2().getY();
        d2 = (c1x - a1x)*(a2x - a1x) + (c1y - a1y)*(a2y - a1y);
        l = d2/k;
        if((l >= 0)&&(l <= 1)){
            dist = Math.abs(((a1y - c1y)*(a2x - a1x) - (a1x - c1x)*(a2y - a1y))/Math.sqrt(k));
        }
        else{
            dist = 999;
        }

        cmin = Math.min(cmin, (dist >= 0)&&(dist <= 1) ? dist : 999);
        // Any perpendicular distance that passed the range test is returned here. The code below
        // runs only when every check left the 999 sentinel.
        if(cmin<998){
            return cmin;
        }

        double ax = b1.getAtom1().getX();
        double ay = b1.getAtom1().getY();
        double bx = b1.getAtom2().getX();
        double by = b1.getAtom2().getY();
        double cx = b2.getAtom1().getX();
        double cy = b2.getAtom1().getY();
        double d = Math.sqrt((bx - ax)*(bx - ax) + (by - ay)*(by - ay));
        l = ((cx - ax)*(bx - ax) + (cy - ay)*(by - ay))/d;
        double d1 = 0;
        if(l<0){
            d1 = Math.sqrt((ax - cx)*(ax - cx) + (ay - cy)*(ay - cy));
        }
        else if(l>1){
            d1 = Math.sqrt((bx - cx)*(bx - cx) + (by - cy)*(by - cy));
        }
        else{
            d1 = ((ay - cy)*(bx - ax) - (ax - cx)*(by - ay))/d;
        }
        cx = b2.getAtom2().getX();
        cy = b2.getAtom2().getY();
        l = ((cx - ax)*(bx - ax) + (cy - ay)*(by - ay))/d;
        d2 = 0;
        if(l<0){
            d2 = Math.sqrt((ax - cx)*(ax - cx) + (ay - cy)*(ay - cy));
        }
        else if(l>1){
            d2 = Math.sqrt((bx - cx)*(bx - cx) + (by - cy)*(by - cy));
        }
        else{
            d2 = ((ay - cy)*(bx - ax) - (ax - cx)*(by - ay))/d;
        }
        d1 = Math.min(Math.abs(d1), Math.abs(d2));

        ax = b2.getAtom1().getX();
        ay = b2.getAtom1().getY();
        bx = b2.getAtom2().getX();
        by = b2.getAtom2().getY();
        cx = b1.getAtom1().getX();
        cy = b1.getAtom1().getY();
        d = Math.sqrt((bx - ax)*(bx - ax) + (by - ay)*(by - ay));
        l = ((cx - ax)*(bx - ax) + (cy - ay)*(by - ay))/d;
        d2 = 0;
        if(l<0){
            d2 = Math.sqrt((ax - cx)*(ax - cx) + (ay - cy)*(ay - cy));
        }
        else if(l>1){
            d2 = Math.sqrt((bx - cx)*(bx - cx) + (by - cy)*(by - cy));
        }
        else{
            d2 = ((ay - cy)*(bx - ax) - (ax - cx)*(by - ay))/d;
        }
        cx = b1.getAtom2().getX();
        cy = b1.getAtom2().getY();
        l = ((cx - ax)*(bx - ax) + (cy - ay)*(by - ay))/d;
        double d3 = 0;
        if(l<0){
            d3 = Math.sqrt((ax - cx)*(ax - cx) + (ay - cy)*(ay - cy));
        }
        else if(l>1){
            d3 = Math.sqrt((bx - cx)*(bx - cx) + (by - cy)*(by - cy));
        }
        else{
            d3 = ((ay - cy)*(bx - ax) - (ax - cx)*(by - ay))/d;
        }
        d2 = Math.min(Math.abs(d2), Math.abs(d3));
        return Math.min(Math.abs(d1),Math.abs(d2));
    }
}

package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import java.util.Vector;

public class Clean2D extends MarvinModule
    implements StereoConstants
{
    /**
     * A branch word packs the branch id in the low 11 bits (0..2047) and a branch-point flag in
     * bit 2048; for example, 2053 = 2048 | 5 is the branch point of branch 5.
     */
    private static int BRANCH_ID_MASK = 2047;
    private static int BRANCH_POINT_MASK = 2048;
    private boolean Debug = false;
    private boolean selection = false;
    private boolean calcRings = false;
    private boolean partialClean = false;
    PartialCleanHelper pch = null;
    boolean forceFullClean = false;
    private int[] fixedAtoms = null;
    Vector doneBonds;
    Vector allRbond;
    MolAtom[][] rings;
    Vector brokenEdges;
    Vector startPoints;
    Vector newRing;
    Vector bridges;
    boolean ringForOpt[];
    Vector ringForOptNu;
    double centersX[],
           centersY[],
           idealR[];
    int addedHforCOS;
    int addedHforTC;
    Vector ringPool;
    MolBond[] RingCloseBond;
    int[] branchRing;

    MoleculeGraph init( MoleculeGraph mol )
    {
        doneBonds.removeAllElements();
        allRbond.removeAllElements();
        brokenEdges.removeAllElements();
        startPoints.removeAllElements();
        ringPool.removeAllElements();
        newRing.removeAllElements();
        bridges.removeAllElements();
        ringForOptNu.removeAllElements();
        RingCloseBond = new MolBond[0];
        branchRing = new int[0];
        calcRings = false;
        MoleculeGraph m = mol.getGraphUnion();
        int natoms = m.getAtomCount();
        // Selection is looked up only when no mode is set yet. A selected atom switches the whole
        // clean into partial mode.
        if (!forceFullClean && !partialClean && !selection)
        {
            for ( int i = 0; i < natoms && !selection; i++ )
            {
                if (m.getAtom(i).isSelected())
                {
                    selection = true;
                    break;
                }
            }
        }
        // Inverted marking: selected atoms are the free ones, and every unselected atom gets z = 2
        // so it is kept.
        if (selection)
        {
            // z == 2 marks an atom whose coordinates are kept
            for ( int i = 0; i < natoms; i++ )
            {
                MolAtom at = m.getAtom( i );
                if (!at.isSelected())
                    at.setZ(2);
            }
            pch = new PartialCleanHelper();
        }
        if (partialClean)
        {
            for ( int i = 0, imax = fixedAtoms.length; i < imax; i++ )
                m.getAtom(fixedAtoms[i]).setZ(2);
            pch = new PartialCleanHelper();
        }
        // Setting this after the fixedAtoms branch means a selection never reads fixedAtoms, which
        // can still be null here.
        if (selection)
            partialClean = true;
        // The z marks are written into m before the copy is taken.
        MoleculeGraph clone = new MoleculeGraph();
        m.clonecopy(clone);
        return clone;
    }

    void optimizeFragment( Vector list1, Vector list2, boolean skipRings )
    {
        if (Debug)
        {
            System.err.println(" Optimization");
            System.err.println("Total number of rings: " + rings.length);
            for ( int i = 0; i < ringForOpt.length; i++ )
                if (ringForOpt[i])
                    System.err.print(i + " ");
            System.err.println(" ring Optimization");
        }
        centersX = new double[rings.length];
        centersY = new double[rings.length];
        idealR = new double[rings.length];
        // hydrogens are added only for the optimization and removed afterwards
        addedHforCOS = addHforCOS();
        addedHforTC = addH(list1, list2);
        // Two passes: the first runs without ring terms. The ring pass runs only when rings exist
        // and skipRings is false, because calcRings stays true for the rest of this run.
        createRingsforOptNu();
        findMin(System.currentTimeMillis());
        if (!skipRings && rings.length > 0)
        {
            calcRings = true;
            findMin(System.currentTimeMillis());
        }
        // Hydrogens come off in the reverse order they were added.
        removeH(addedHforTC);
        removeH(addedHforCOS);
    }

    /**
     * True as soon as one atom flagged in ringAtom is not fixed (z != 2). ringAtom is indexed by
     * atom index.
     */
    static boolean isRingAtomsFixed( boolean[] ringAtom, MoleculeGraph mol )
    {
        int natoms = mol.getAtomCount();
        for ( int i = 0; i < natoms; i++ )
        {
            if (ringAtom[i])
            {
                if (mol.getAtom(i).getZ() != 2)
                   return true;
            }
        }
        return false;
    }

    /**
     * Returns the first bond leading to a fixed neighbour, or null.
     */
    static MolBond locateFixedBond(MoleculeGraph mol,int atomidx)
    {
        MolBond bond = null;
        MolAtom atom = mol.getAtom( atomidx );
        int bcount = atom.getBondCount();
        for ( int b = 0; b < bcount; b++ )
        {
            if ( ((MolAtom)atom.getLigand(b)).getZ() == 2 )
            {
               bond = atom.getBond(b);
               break;
            }
        }
        return bond;
    }

    static int[] setupPartialCleanStart(MoleculeGraph mol,int[][] bonds,double[][] dm)
    {
        // Size n - 1 is enough because a qualifying atom needs a free neighbour, so at least one
        // atom is never listed. This assumes bonds.length equals the atom count.
        int[] tmp = new int[bonds.length - 1];
        int ncount = 0;
        for ( int i = 0, imax = bonds.length; i < imax; i++ )
        {
            MolAtom atom = mol.getAtom( i );
            if ( atom.getZ() != 2 )
               continue;
            if (hasNotFixedLigand(atom))
               tmp[ncount++] = i;
        }
        int[] start = new int[ncount];
        System.arraycopy(tmp,0,start,0,ncount);
        return start;
    }

    static boolean hasNotFixedLigand(MolAtom atom)
    {
        for ( int j = 0, jmax = atom.getBondCount(); j < jmax; j++ )
        {
            if ( ((MolAtom)atom.getLigand(j)).getZ() != 2 )
               return true;
        }
        return false;
    }

    /**
     * An empty ring counts as all fixed.
     */
    static boolean allAtomFixed(MolAtom[] ringAtoms)
    {
        int natoms = ringAtoms.length;
        for (int i = 0; i < natoms; i++)
        {
            if (ringAtoms[i].getZ() != 2)
               return false;
        }
        return true;
    }

    static boolean hasFixedAtom(MolAtom[] ringAtoms)
    {
        int natoms = ringAtoms.length;
        for (int i = 0; i < natoms; i++)
        {
            if (ringAtoms[i].getZ() == 2)
               return true;
        }
        return false;
    }

    static int numberOfFixedLigand(MolAtom atom)
    {
        int result = 0;
        for ( int j = 0, jmax = atom.getBondCount(); j < jmax; j++)
            if ( ((MolAtom)atom.getLigand(j)).getZ() == 2)
                    result++;
        return result;
    }

    static int determinePartialCleanType(MoleculeGraph mol, PartialCleanHelper pch,int[] flag)
    {
         // Returned when the fixed atoms lie in more than one fragment. In that case the z marks
         // are left in place.
         int result = 1;
         int natom = 0;
         int impacount = mol.getAtomCount();
         for ( int ia = 0; ia < impacount; ia++)
            if (mol.getAtom(ia).getZ() == 2)
            {
                // Bit 4 in flag records the fixed atoms; flag must hold at least one entry per
                // atom.
                flag[ia] |= 4;
                natom++;
            }
         // With fewer than two fixed atoms there is nothing to keep aligned, so type 4 is returned
         // before the helper is asked.
         if ( natom < 2 )
            return 4;
         int[] fixAtomIdx = new int[natom];
         int jj = 0;
         for ( int ia = 0; ia < impacount; ia++)
            if (mol.getAtom(ia).getZ() == 2)
               fixAtomIdx[jj++] = ia;
         int fragNum = pch.getFragCount(mol,fixAtomIdx);
         // fixed atoms lie in more than one fragment
         if (fragNum > 1)
            return result;
         int ctype = pch.determinePartialCleanType(mol, mol.getCtab(), fixAtomIdx);
         // Type 1 clears z on every atom, which drops all fixed marks.
         if (ctype == 1)
            removeFixAtomCoordinates(mol);
         return ctype;
    }

    /**
     * Marks one single bond as wiggly and returns true, or returns false if no candidate is found.
     * conn[x][i] must be the neighbour across atom x's bond i, because parity is read through conn
     * while the bond is read through getBond.
     */
    static boolean setCTWigglyBond(MoleculeGraph mol,int j,int k,int[][] conn)
    {
        MolBond wiggle = null;
        MolAtom atj = mol.getAtom( j );
        MolAtom atk = mol.getAtom( k );
        // An existing wiggly bond on either end counts as done, and nothing new is marked.
        if (hasWiggly( atj ) || hasWiggly( atk ))
           return true;

        // Order of preference: first a chain-middle end (exactly one of j, k has two neighbours)
        // with a parity 0 or 48 neighbour. Next a bond to a terminal neighbour of j, then of k.
        // Last, any parity 0 or 48 neighbour of j, then of k.
        if (conn[j].length == 2 && conn[k].length != 2)
        {  // one of them is in the middle of the chain
            for ( int i1 = 0, imax = conn[j].length; i1 < imax; i1++)
            {
                MolBond b = atj.getBond( i1 );
                int par = mol.getLocalParity( conn[j][i1] );
                if (b.getType() == 1 && (par == 0 || par == 48))
                {
                    wiggle = b;
                    break;
                }
            }
        } else if (conn[k].length == 2 && conn[j].length != 2)
        {
            for ( int i1 = 0, imax = conn[k].length; i1 < imax; i1++)
            {
                MolBond b = atk.getBond( i1 );
                int par = mol.getLocalParity( conn[k][i1] );
                if (b.getType() == 1 && (par == 0 || par == 48))
                {
                    wiggle = b;
                    break;
                }
            }
        }

        if (wiggle != null)
        {
          // flags 24 make the bond wiggly
          wiggle.setFlags(24,24);
          // The swap keeps node1 on atom j or k, so the wiggly end starts there.
          if (wiggle.getNode1() != atj && wiggle.getNode1() != atk)
              wiggle.swap();
          return true;
        }

        for ( int i1 = 0, imax = conn[j].length; i1 < imax; i1++)
        {
            MolBond b = atj.getBond( i1 );
            if (b.getType() == 1 && conn[conn[j][i1]].length == 1)
            {
                wiggle = b;
                break;
            }
       }
       if (wiggle != null)
       {
            wiggle.setFlags(24,24);
            if ( wiggle.getNode1() != atj )
                   wiggle.swap();
            return true;
       }
       for ( int i1 = 0, imax = conn[k].length; i1 < imax; i1++)
       {
            MolBond b = atk.getBond( i1 );
            if (b.getType() == 1 && conn[conn[k][i1]].length == 1)
            {
                wiggle = b;
                break;
            }
       }
       if (wiggle != null)
       {
            wiggle.setFlags(24,24);
            if ( wiggle.getNode1() != atk )
                   wiggle.swap();
            return true;
       }
       for ( int i1 = 0, imax = conn[j].length; i1 < imax; i1++)
       {
            MolBond b = atj.getBond( i1 );
            int par = mol.getLocalParity( conn[j][i1] );
            if (b.getType() == 1 && (par == 0 || par == 48))
            {
                wiggle = b;
                break;
            }
       }
       if (wiggle != null)
       {
             wiggle.setFlags(24,24);
             if ( wiggle.getNode1() != atj )
                   wiggle.swap();
             return true;
       }

       for ( int i1 = 0, imax = conn[k].length; i1 < imax; i1++)
       {
            MolBond b = atk.getBond( i1 );
            int par = mol.getLocalParity( conn[k][i1] );

            if (b.getType() == 1 && (par == 0 || par == 48))
            {
                 wiggle = b;
                 break;
            }
       }
       if (wiggle != null)
       {
             wiggle.setFlags(24,24);
             if ( wiggle.getNode1() != atk )
                   wiggle.swap();
             return true;
       }
       return false;
    }

    /**
     * The ligand whose lindex entry equals aid is skipped. Each remaining pair gets the difference
     * of its dm[aid] values, stored antisymmetrically and only where dm is still 0. For example,
     * np = 1.0 and ny = 2.5 give dm[x1][y1] = -1.5 and dm[y1][x1] = 1.5.
     */
    static void resolveIntAngles(int lid, int aid,double[][] dm, int [] lig,int[][] lindex)
    {
        int rm = -1;
        int lsize = lig.length;
            for ( int bb = 0; bb < lsize; bb++)
            {
                if (aid == lindex[lig[bb]][lid])
                   rm = lig[bb];
            }
            for ( int ad = 0; ad < lsize; ad++)
            {
                if (lig[ad] == rm)
                    continue;
                int x1 = lindex[lig[ad]][lid];
                double np = dm[aid][x1];
                for ( int ad1 = ad+1; ad1 < lsize; ad1++)
                {
                    if (lig[ad1] == rm)
                        continue;
                    int y1 = lindex[lig[ad1]][lid];
                    double ny = dm[aid][y1];
                    if (dm[x1][y1] == 0.)
                    {
                        dm[x1][y1] = -(ny - np);
                        dm[y1][x1] = ny - np;
                    }
                }
            }
    }

    /**
     * Returns the fixed ligand with the second smallest angular distance to aid as seen from lq.
     * It returns the nearest one when only one fixed ligand qualifies, and -1 when none does.
     */
    static int locateLargestAngleIndex(MoleculeGraph mol,int lq,int aid, int[] lig)
    {
        DPoint3 rc = mol.getAtom( lq ).getLocation();
        MolAtom nat = mol.getAtom( aid );
        double a_ang = rc.angle2D(nat.getX(),nat.getY());
        double va1 = Math.PI + Math.PI;
        double va2 = va1;
        int res1 = -1;
        int res2 = -1;
        for ( int j = 0, lsize = lig.length; j < lsize; j++)
        {
           MolAtom ap = mol.getAtom( lig[j] );
           if (ap.getZ() != 2 )
               continue;
           if (lig[j] == aid)
               continue;
           double np_ang = rc.angle2D(ap.getX(),ap.getY());
           double nv = Math.abs(np_ang - a_ang);
           double va = Math.PI + Math.PI - nv;
           // Distance folded into [0, pi]. For example, angles 0.1 and 6.0 differ by 5.9, which
           // folds to 2pi - 5.9, about 0.38.
           double va3 = nv < va ? nv : va;
           if (va3 < va1)
           {
               va2 = va1;
               res2 = res1;
               va1 = va3;
               res1 = lig[j];
           } else if (va3 < va2)
           {
               va2 = va3;
               res2 = lig[j];
           }
        }
        if (res2 == -1)
            return res1;
        else
            return res2;
    }

    static boolean hasWiggly(MolAtom ap)
    {
        long flags = 0;
        for ( int i = 0, icount = ap.getBondCount(); i < icount; i++)
        {
            MolBond b = ap.getBond( i );
            // Both bits of mask 24 must be set; one bit alone is not wiggly.
            flags = b.getFlags() & 24;
            if (flags == 24)
                return true;
        }
        return false;
    }

    /**
     * Returns the value of the first property whose key contains "name" or "id", falling back to
     * SMILES. mol must be a Molecule.
     */
    static String getInfo(MoleculeGraph mol)
    {
        Molecule m = (Molecule)mol;
        String r = null;
        for ( int i = 0, ic = m.getPropertyCount(); i < ic; i++)
        {
           r = m.getPropertyKey(i);
           if (r.indexOf("name") != -1)
               return m.getProperty(r);
           if (r.indexOf("id") != -1)
               return m.getProperty(r);
        }
        new SmilesExport();
        return m.toFormat("smiles:S");
    }

    static int locateStartpointIdx(int[] bbranch,int rid,Vector st,MoleculeGraph mol)
    {
        for ( int i = 0, imax = bbranch.length; i < imax; i++)
        {
            int v = bbranch[i];
            // Both must hold: the id equals rid and the branch-point bit is set. The return value
            // is the position in st of that atom, not the atom index.
            if ((v & BRANCH_ID_MASK) == rid && (v & BRANCH_POINT_MASK) != 0)
                for ( int l = 0, lmax = st.size(); l < lmax; l++)
                    if (mol.indexOf((MolAtom)st.elementAt(l)) == i)
                        return l;
        }
        return -1;
    }

    /**
     * Sets z to 1 for every atom in branch idx, which removes the z = 2 mark.
     */
    static void resetToAngleSet(MoleculeGraph mol,int idx,int[] bbranch)
    {
        for ( int i = 0, imax = mol.getAtomCount(); i < imax; i++)
           if ((bbranch[i] & BRANCH_ID_MASK) == idx )
               mol.getAtom(i).setZ(1);
    }

    /**
     * True if some ring has only fixed atoms; an empty ring qualifies.
     */
    static boolean hasFullyFixedRing(MolAtom[][] rav)
    {
        for ( int i = 0, imax = rav.length; i < imax; i++)
        {
            MolAtom[] ra = rav[i];
            boolean flag = false;
            for ( int j = 0, jmax = ra.length; j < jmax; j++)
                if (ra[j].getZ() != 2)
                {
                   flag = true;
                   break;
                }
            if (!flag)
               return true;
        }
        return false;
    }

    static void calcInternalAngles( MolAtom[] fixa, double[][] dm, MoleculeGraph mol, int[][] lindex)
    {
        for ( int i = 0, imax = fixa.length; i < imax; i++)
        {
            MolAtom fa = fixa[i];
            DPoint3 rc = fa.getLocation();
            // fixa is treated as a cycle, so atom 0's left neighbour is the last atom.
            int idxl = (i - 1 + fixa.length) % fixa.length;
            int idxr = (i + 1) % fixa.length;
            MolAtom fal = fixa[idxl];
            MolAtom far = fixa[idxr];
            int lidx = mol.indexOf(fal);
            int ridx = mol.indexOf(far);
            int atidx = mol.indexOf(fixa[i]);
            double xx = rc.angle2D(fal.getX(),fal.getY());
            double yy = rc.angle2D(far.getX(),far.getY());
            double angle = xx - yy;
            // Brings the difference into [-pi, pi]. For example, 3.0 - (-3.0) = 6.0 becomes 6.0 -
            // 2pi, about -0.28.
            if (angle < -Math.PI)
            {
                angle += Math.PI + Math.PI;
            } else if (angle > Math.PI)
                angle -= Math.PI + Math.PI;
            int atilidx = lindex[lidx][atidx];
            int atiridx = lindex[atidx][ridx];
            dm[atilidx][atiridx] = -angle;
            dm[atilidx][atiridx] = angle;
        }
    }

    /**
     * Uses the first atom whose cyclic neighbours are both fixed too, and returns its negated
     * normalised angle. Returns 0 if no such triple exists.
     */
    static double calculateFixedBondAngle(MolAtom[] fixa, MoleculeGraph mol, int[][] lindex)
    {
        double angle = 0;
        for ( int i = 0, imax = fixa.length; i < imax; i++)
        {
            MolAtom fa = fixa[i];
            int idxl = (i - 1 + fixa.length) % fixa.length;
            int idxr = (i + 1) % fixa.length;
            MolAtom fal = fixa[idxl];
            MolAtom far = fixa[idxr];
            if (fa.getZ() == 2 && fal.getZ() == 2 && far.getZ() == 2)
            {
                DPoint3 rc = fa.getLocation();
                int lidx = mol.indexOf(fal);
                int ridx = mol.indexOf(far);
                int atidx = mol.indexOf(fixa[i]);
                double xx = rc.angle2D(fal.getX(),fal.getY());
                double yy = rc.angle2D(far.getX(),far.getY());
                angle = xx - yy;
                if (angle < -Math.PI)
                {
                    angle += Math.PI + Math.PI;
                } else if (angle > Math.PI)
                    angle -= Math.PI + Math.PI;
                int atilidx = lindex[lidx][atidx];
                int atiridx = lindex[atidx][ridx];
                return -angle;
            }
        }
        return angle;
    }

    /**
     * Sets z to 0 for every atom, not only the fixed ones.
     */
    static void removeFixAtomCoordinates(MoleculeGraph mol)
    {
         int acount = mol.getAtomCount();
         for ( int i = 0; i < acount; i++ )
         {
                MolAtom at = mol.getAtom( i );
                at.setZ(0.);
         }
    }

    /**
     * Insertion sort into descending order that carries b and tranx along in step. The strict <
     * keeps equal keys in their original order. Both vectors need at least array.length elements.
     */
    static void sort(int[] array, Vector b, Vector tranx)
    {
        int length = array.length;
        for (int i = 1; i < length; i++)
        {
            int x = array[i];
            Object B = b.elementAt(i);
            Object tx = tranx.elementAt(i);
            int j;
            for (j = i-1; j >=0 && array[j] < x; j--)
            {
                array[j+1] = array[j];
                b.setElementAt(b.elementAt(j),j+1);
                tranx.setElementAt(tranx.elementAt(j),j+1);
            }
            array[j+1] = x;
            b.setElementAt(B,j+1);
            tranx.setElementAt(tx,j+1);
        }
    }

    /**
     * Counts bonds beyond the two ring bonds of each atom; a six-ring with one substituent gives
     * 1.
     */
    static int getLigandsForRings(MolAtom[] av)
    {
        int noOfLig = 0;
        for ( int i1 = av.length -1; i1 >= 0; i1--)
            noOfLig += av[i1].getBondCount() - 2;
        return noOfLig;
    }

    /**
     * Rejects dimension below 2, any NaN coordinate, and any atom lying exactly on atom 0.
     */
    static boolean checkMoleculeNotZeroDimension(MoleculeGraph m)
    {
        if (m.getDim() < 2)
            return false;
        double xx = 0,yy = 0,zz = 0;
        int counter = 0;
        for ( int i = 0, imax = m.getNodeCount(); i < imax; i++)
        {
            MolAtom a = m.getAtom(i);
            double x = a.getX();
            double y = a.getY();
            double z = a.getZ();
            if (Double.isNaN( x ) || Double.isNaN( y ) || Double.isNaN( z ))
                return false;
            if (counter == 0)
            {
                xx = x;
                yy = y;
                zz = z;
                counter++;
            } else
            {
                if (x == xx && y == yy && z == zz)
                    return false;
            }
        }
        return true;
    }

    static boolean contractedSgroup(MolAtom a)
    {
         if (a instanceof SgroupAtom)
         {
             return ((SgroupAtom)a).getSgroup().isContracted();
         }
         return false;
    }

    /**
     * Index of the first fixed atom, or -1.
     */
    static int getFixedIdx(MoleculeGraph mol)
    {
        for ( int i = 0, imax = mol.getAtomCount(); i < imax; i++)
            if (mol.getAtom(i).getZ() == 2)
                return i;
        return -1;
    }

}

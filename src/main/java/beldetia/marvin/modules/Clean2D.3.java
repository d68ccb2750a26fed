package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.Vector;

/**
 * Atom Z coordinates serve as layout state: 0.0 means not yet reached, 1.0 means waiting for
 * coordinates, and 2.0 means placed. setXY is the step that sets 2.0, and it skips atoms that
 * already have it.
 */
public class Clean2D extends MarvinModule  implements StereoConstants {

    // Debug options
    // ~~~~~~~~~~~~~
    private  boolean Debug = false;
    private  boolean Time_Check = true;  // time limit is active if Time_Check==true
    /**
     * Compared against the time elapsed since the starttime passed to drawRing and fixAtom; once
     * more than 5000 ms have passed, they return -1.
     */
    private  long Time_Limit = 5000;     // in milliseconds
    private  boolean Step_Check_Ring = false;
    private  int Ring_Draw_Step_Limit = 1000;
    private  boolean Step_Check_Branch = false;
    private  int Branch_Draw_Step_Limit = 100;
    
    /**
     * Only the value 2 changes behaviour, in setFi.
     */
    private int partialCleanType = 1;
    
    MoleculeGraph molfrag;
    /**
     * Indexed by bond pairs and kept antisymmetric: every write of intang[i][j] also sets
     * intang[j][i] to its negative.
     */
    double[][] intang;    // angles between bond pairs
    int[] origStereo2;
    int[] allringbonds;
    int[] atomFlags;
    Vector doneBonds;
    int[][] atomInRing;
    boolean[] donerings;
    MolBond[] RingCloseBond;
    /**
     * ctab[e] lists the neighbour atom indices of atom e, and btab[e][a] is the index of the bond
     * between atoms e and a.
     */
    int[][] ctab;
    int[][] btab;
  
    /**
     * Sets the Fi angle of the given bond and of the other bonds of
     * the atom, and calculates the coordinates where needed.
     *
     * @param bond  the bond
     * @param e  number of the atom from which we looking for the next atom
     *              according to the bond
     */
    void setFi(MolBond bond, int e) {
        MoleculeGraph molfrag = this.molfrag;
        int i, k, l, kMax = 0;
        MolAtom a = molfrag.getAtom(e);
        int v = molfrag.indexOf(bond);
        // The size of the "free" part
        int n = ctab[e].length;
        double fi, 
               size = 0;

        MolAtom a1;
        MolAtom a2;

        if (n > 1) {
            int r;
            a1 = (MolAtom)bond.getOtherNode(a);    // End of old bond (must be at the center)
            int e1 = molfrag.indexOf(a1);

          // Two neighbours get 120 degree spacing, like three, unless the atom has a triple bond,
          // two double bonds or a contracted group. Otherwise size is 2*PI/n, so four neighbours
          // get 90 degrees.
          if ((n==2)&&(!tripleBond(a))&&(!hasTwoDoubleBond(a))&&(!contractedSgroup(a)))
            // Angles are uniform
            r = 3;
          else
            r = n;

            size = 2 * Math.PI / r; // Full angle divided by the number of directions

            // This assignment to r is a side effect of the test. r is set again before its next
            // use, at the start of the n >= 4 loop.
            if ((partialCleanType == 2)&&  ((r=numberOfFixedLigand(a))>1)){
                // every ligand not yet placed goes into the bisector
                // of the currently largest bond angle of the atom
                
                DPoint3 p3d1,p3d = a1.getLocation();
                
                // we put all unfixed ligands to one point (where the recently
                // fixed neighbour is) and mark them as not yet set
                r= a.getBondCount();
                for(i=0;i<r;i++){
                MolAtom b = (MolAtom)a.getLigand(i);
                if (b.getZ()==2.0) continue;
                b.setLocation(p3d);
                b.setZ(0.0);
                }

              p3d1=a.getLocation();
              i=-1;
              // Each ligand is put at unit distance before the next pass, so the next
              // largest-angle search sees it and chooses a different gap.
              while((i=notYetSet(e,ctab,btab,molfrag))>-1){
                double[] angs = MolPainter.getLargestBondAngle2D(a);
                double angX = angs[0] + angs[1]/2;
                // angle of the new bond relative to the bond to the fixed neighbour
                double angR = p3d1.angle2D(a1.getX(),a1.getY()) - angX;
                intang[v][i] =  angR;
                intang[i][v] = -angR;
                a2=(MolAtom)molfrag.getBond(i).getOtherNode(a);
                a2.setXY(p3d1.x+Math.cos(angX),p3d1.y+Math.sin(angX));
              }
              
              resolveIntAngles(e,v,intang,ctab[e],btab);
              return;
            
            }
            k = findLargest(e1, v);
            kMax = findLargest(e, v);

            MolBond diffBond1 = molfrag.getBond(k);
            MolBond diffBond2 = molfrag.getBond(kMax);

            if (n < 4) {
                // The new bond takes the sign opposite to the neighbour's heavier bond, which
                // gives a zig-zag.
                fi = intang[k][v] >= 0 ? -size : size;
                /* CIS-TRANS ALTERING */
                a1 = (MolAtom)diffBond1.getOtherNode(a1);
                a2 = (MolAtom)diffBond2.getOtherNode(a);
                // For a double bond, the sign flips when bits 0x60 of transformCT equal 0x40.
                if ((bond.getType() == 2)&&
                     ((bond.transformCT(a1,a2,origStereo2[v]) & 0x60) == 64))
                            fi = -fi;
                intang[v][kMax] = fi;
                intang[kMax][v] = -fi;
                a2 = (MolAtom)diffBond2.getOtherNode(a);
                // Marking the far end as pending stops notYetSet, which only picks atoms at 0.0,
                // from returning kMax again.
                if(a2.getZ()<1.0)
                    a2.setZ(1.0);
                l = notYetSet(e,ctab,btab,molfrag);
                if (l > -1) {
                    // The third bond closes the circle. With fi = 120 degrees, v->kMax is 120,
                    // kMax->l is 120 and v->l is -120, which is 240 degrees going round.
                    intang[kMax][l] = fi; 
                    intang[l][kMax] = -fi; 
                    intang[l][v] = fi; 
                    intang[v][l] = -fi; 
                }
                return;
           }

            // FI-value of next bond
            fi = 2 * size;
            intang[v][kMax] = fi;
            intang[kMax][v] = -fi;
            a2 = (MolAtom)diffBond2.getOtherNode(a);
             if(a2.getZ()<1.0)
                  a2.setZ(1.0);
            r = 0;
            while ((l = notYetSet(e,ctab,btab,molfrag)) > -1) {
                // Slot 2 belongs to kMax and is skipped. For n = 4 (size 90) the free bonds get 90
                // and 270 degrees. For n = 5 (size 72) they get 72, 216 and 288 degrees.
                if (r == 1) r++;
                intang[v][l] = ++r*size;
                intang[l][v] = -r*size;
           }
           resolveIntAngles(e,v,intang,ctab[e],btab);
       }
   }

   /**
    * Returns the bond to the first neighbour of v whose Z is 0.0, after marking that neighbour
    * 1.0, so repeated calls walk through the unset neighbours. Returns -1 when there are none.
    */
   static int notYetSet(int v,int[][] ctab,int[][] btab,MoleculeGraph mol) {
     int nbc = ctab[v].length;
     for(int i=0;i<nbc;i++) {
          int a0 = ctab[v][i];
          if(mol.getAtom(a0).getZ() == 0.0) {  mol.getAtom(a0).setZ(1.0);
              return btab[v][a0];
          }
     }
     return -1;
 }
         

/**
 * Finds the bond of the atom with the largest weighting,
 * skipping the given bond.
 *
 * @param e atom for which the bond is searched
 * @param v bond to skip
 * @return  the bond with the largest weighting
 */
 int findLargest(int e, int v) {
  int imax=0; 
  int nbc = ctab[e].length;
  int weig, lenMax=0;
  for(int i=0;i<nbc;i++) {
    int a0 = ctab[e][i]; 
    int bno = btab[e][a0];
    if ((bno == v)) continue;
    // Using < means a later bond with equal weight wins. If no bond other than v qualifies, the
    // result stays 0.
    if ((weig=weighting(e,a0))<lenMax) continue;
    lenMax = weig;
    imax = bno;
  }
  return imax;
}

 
  /**
   * <code>drawFixedRing</code> calculate the coordinats 
   * of the atoms of the fixed ring. On the basis of a standard layout.
   *
   * @param v array of the atoms of the fixed ring
   */
  void drawFixedRing(MolAtom[] v) {
      MoleculeGraph m = molfrag;
      int l = v.length;
      MolAtom a1, a2;
      
      MolBond mb1, mb2;

      // v[0] and v[1] must already have coordinates, and consecutive atoms must be bonded. Each
      // step places v[k] from the bond pair (v[k-2],v[k-1]) and (v[k-1],v[k]).
      for (int k = 2; k < l; k++) {
          a1 = v[k-1];
          a2 = v[k];
          mb1 = m.getBond(btab[m.indexOf(v[k-2])][m.indexOf(a1)]);
          mb2 = m.getBond(btab[m.indexOf(a1)]  [m.indexOf(a2)]);
          setXY(m, a1, a2, mb1, mb2, intang);
          doneBonds.addElement(mb2);
      }
  }


   /**
    * It lays out the atoms of the ring in the L[atoms] list starting
    * with L[0] and L[1] recursively in a cycle in the L[] array.
    *
    * @param L  ordered list of atoms, the first two have already got
    *           coordinates (a pair as an example)
    * @return 1 on success, 0 if the ring could not be laid out,
    *         -1 if the time or step limit was reached
    */
   int drawRing(MolAtom[] L,int ring_index,long starttime,int steps) {
       MoleculeGraph m = molfrag;
       if (Time_Check && (System.currentTimeMillis() - Time_Limit) > starttime) {
           if (Debug) System.err.println("Time limit reached during ring drawing.");
           return -1;
       }
       if (Step_Check_Ring && (steps > Ring_Draw_Step_Limit)) {
           if (Debug) System.err.println("Step limit reached during ring drawing.");
           return -1;
       }
       int l = L.length;
       boolean C = false, T = false, isnotspiro=true, drawn=true;
       int atomi = -1, sum =0;
       MolAtom a,a1,a2;
       MolBond mb1,mb2;
       int b1 = 0,b2 = 0;
       if (l > 2) {
            a1 = L[1];
            a2 = L[2];
            b1 = btab[m.indexOf(L[0])][m.indexOf(a1)];
            mb1 = m.getBond(b1);
            b2 = btab[m.indexOf(a1)]  [m.indexOf(a2)];
            mb2 = m.getBond(b2);
            // mb2 must be the last bond in doneBonds, because checkLastCross tests only the last
            // one.
            if (!doneBonds.contains(mb2))
                doneBonds.addElement(mb2);
            do {
                // An atom that is already placed (a spiro atom) is never rotated.
                if (a2.getZ() == 2.0)
                    isnotspiro=false;
                else do {
                    // rotate the bond while it crosses or overlaps
                    if ((C)||(T)||(!drawn)) {
                        // sum is never reset in this call, so at most 18 turns of 20 degrees, one
                        // full circle, are tried before giving up.
                        intang[b1][b2] += 0.3490658503988659; // 20 degrees
                        intang[b2][b1] = -intang[b1][b2];
                        // Reset to pending, because setXY ignores atoms at 2.0.
                        a2.setZ(1.0);
                        sum++;
                        steps++;
                    }
                    setXY(m, a1, a2, mb1, mb2, intang);
                    T = checkLastCross(doneBonds);
                    C = ringOverlapRing(a2, ring_index);
                    if (sum == 18) {
                        doneBonds.removeElement(doneBonds.lastElement());
                        a2.setZ(1.0);
                        return 0;
                    }
                }
                while((T)||(C));
                // lay out the rest of the ring recursively
                MolAtom[] L2 = new MolAtom[l - 1];
                System.arraycopy(L, 1, L2, 0, l - 1);
                // Each level of recursion places L[2] of its own slice. When the slice has two
                // atoms left, the ring-closing bond is checked.
                int X = drawRing(L2,ring_index,starttime,steps);
                if (X == -1) {
                    a = a2;
                    atomi = m.indexOf(a);
                    // Atoms with flag bit 4 keep their placed state when the layout backs out.
                    if ((atomFlags[atomi] & 4) == 0)
                        a2.setZ(1.0);
                    return -1;
                }
                drawn = (X!=0?true:false);
                if (!isnotspiro) {
                    // A fixed spiro atom cannot be rotated, so this failure is passed up as -1,
                    // the same as a reached limit.
                    if (!drawn) {
                        /* SPIRO */
                        return -1;
                    }
                }
                else if (!drawn) {
                    a = a2;
                    atomi = m.indexOf(a);
                    if ((atomFlags[atomi] & 4) == 0)
                        a2.setZ(1.0);
                }
            }
            while (!drawn);
       } else {
            if (RingCloseBond.length > 0 && !doneBonds.contains(RingCloseBond[0])) {
                doneBonds.addElement(RingCloseBond[0]);
                if ((T=checkLastCross(doneBonds))) {
                    doneBonds.removeElement(doneBonds.lastElement());
                    return 0;
                }
            }
       }
       return 1;
   }
 
  
  /**
   * <code>fixatom()</code> calculate the coordinats of the given atom.
   * With the help of the fix atom we calculate the angle of
   * bond and the next bond, and 
   * set the coordinats of the next bond, using the bondlength.
   *
   * @param m the molecule
   * @param fix atom having coordinats
   * @param mb1 bond from the fix atom to the atom to be placed
   * @param mb2 reference bond of the fix atom
   * @param intangs angles between bond pairs
   * @param atomFlags flags to update, can be null
   * @param bits bits to set in the flags of the placed atoms
   */
  void fixAtom(MoleculeGraph m, MolAtom fix, MolBond mb1, MolBond mb2, double[][] intangs, int[] atomFlags, int bits) {
      MolBond mb = mb1;
        MolAtom a = (MolAtom)mb1.getOtherNode(fix);
        int n = m.indexOf(a);
        // Only pending atoms (Z 1.0) are placed. Setting Z to 2.0 in setXY is what ends the
        // recursion.
        if (a.getZ() != 1.0) return;
        else setXY(m, fix, a, mb2, mb, intangs);
        if (atomFlags != null)
            atomFlags[n] |= bits;
        fixAtom(m, n, mb, intangs, atomFlags, bits);
  }
 
    void fixAtom(MoleculeGraph m, int n, MolBond mbNext, double[][] intangs, int[] atomFlags, int bits) {
        MolAtom a = m.getAtom(n);
        int l = ctab[n].length;
        int a1;
        for (int i = 0; i < l; i++) {
            MolBond mb = m.getBond(btab[n][a1=ctab[n][i]]);
            a = m.getAtom(a1);
            if (a.getZ() != 1.0) continue;
            else setXY(m, m.getAtom(n), a, mbNext, mb, intangs);
            if (atomFlags != null)
                atomFlags[a1] |= bits;
            fixAtom(m, a1, mb, intangs, atomFlags, bits);
        }
    }

    /**
     * Lays out the branch starting at the given atom, rotating bonds
     * that cross other bonds or overlap rings.
     *
     * @return 1 on success, 0 if the branch could not be laid out,
     *         -1 if the time or step limit was reached
     */
     int fixAtom(MolAtom a1, MolBond v, Vector v0, long starttime,int steps) {
        int l,l1, headi=0;
        int i;
        MoleculeGraph m = molfrag;
        int n = m.indexOf(a1);
        MolBond mb1;
        
        if (Time_Check && (System.currentTimeMillis() - Time_Limit) > starttime) {
            if (Debug) System.err.println("Time limit reached during branch drawing.");
            return -1;
        }
        if (Step_Check_Branch && (steps > Branch_Draw_Step_Limit)) {
            if (Debug) System.err.println("Step limit reached during branch drawing.");
            return -1;
        }
        l = a1.getBondCount();
        for (i = 0; i < l; i++) {
            mb1 = (MolBond)a1.getEdge(i);
            MolAtom a2 = (MolAtom)mb1.getOtherNode(a1);
            boolean C = false, T = false, drawn = true;
            // Both ends of a ring-closing bond are already placed, so the ring is only marked
            // done. If the bond crosses another, the marking is undone and the branch fails.
            if ((contains(RingCloseBond,mb1)) && (a1.getZ() == 2.0) && (a2.getZ() == 2.0) && (!v0.contains(mb1))) {
                // here we close one ring in a branch-layout...
                v0.addElement(mb1);
                int[] ringi = findRing(mb1);
                l1 = ringi.length;
                for (int j = 0; j < l1; j++)
                    donerings[ringi[j]] = true;
                if (checkLastCross(v0)) {
                    v0.removeElement(v0.lastElement());
                    for (int j = 0; j < l1; j++)
                        donerings[ringi[j]] = false;
                    return 0;
                }
            }
            if ((mb1 != v) && (a2.getZ() == 1.0)) {
                v0.addElement(mb1);
                int v1, v2;
                while (true) {
                    v1 = m.indexOf(v);
                    v2 = m.indexOf(mb1);
                    // Ring bonds are never rotated. Their angles come from the ring layout, so any
                    // crossing or overlap on them fails at once.
                    if (allringbonds[v2] == 0) {
                        if ((C)||(T)||(!drawn)) {
                            // headi is shared by all bonds of a1, so at most 12 turns of 30
                            // degrees are tried in total.
                            intang[v1][v2] += 0.5235987755982988; // 30 degrees
                            intang[v2][v1] = -intang[v1][v2];
                            a2.setZ(1.0);
                            headi++;
                            steps++;
                        }
                    }
                    else if (!drawn) {
                        v0.removeElement(v0.lastElement());
                        a2.setZ(1.0);
                        return 0;
                    }
                    setXY(m, a1, a2, v, mb1, intang);
                    C = atomOverlapRing(a2,atomInRing[n]);
                    T = checkLastCross(v0);
                    if (headi == 12 || ((allringbonds[v2] != 0) && ((T)||(C)))) {
                        v0.removeElement(v0.lastElement());
                        a2.setZ(1.0);
                        return 0;
                    }
                    if (!T && !C) {
                        int X = fixAtom(a2,mb1,v0,starttime,steps);
                        if (X == -1) {
                            a2.setZ(1.0);
                            return -1;
                        }
                        drawn = X != 0;
                        if (drawn)
                            break;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Lays out the branch along the given bond of the atom.
     *
     * @return 1 on success, 0 if the branch could not be laid out,
     *         -1 if the time limit was reached
     */
    int fixBranch(MolAtom a1,MolBond v,MolBond v1,Vector v0,long starttime) {
        int l1;
        boolean C = false, T = false, drawn = true;
        int i;
        MoleculeGraph m = molfrag;
        int n = m.indexOf(a1);
        MolAtom a2;

        a2 = (MolAtom)v1.getOtherNode(a1);
        if ((contains(RingCloseBond,v1)) && (a1.getZ() == 2.0) && (a2.getZ() == 2.0) && (!v0.contains(v1))) {
            v0.addElement(v1);
            int[] ringi = findRing(v1);
            l1 = ringi.length;
            for (i = 0; i < l1; i++)
                donerings[ringi[i]] = true;
            if (checkLastCross(v0)) {
                v0.removeElement(v0.lastElement());
                for (i = 0; i < l1; i++)
                    donerings[ringi[i]] = false;
                return 0;
            }
        }
        if ((a2.getZ() == 1.0)) {
            int headi = 0;
            v0.addElement(v1);
            int v2 = m.indexOf(v);
            int v3 = m.indexOf(v1);
            while (true) {
                if (allringbonds[v3] == 0) {
                    if ((C)||(T)||(!drawn)) {
                        intang[v2][v3] += 0.5235987755982988; // 30 degrees
                        intang[v3][v2] = -intang[v2][v3];
                        a2.setZ(1.0);
                        headi++;
                    }
                }
                else if (!drawn) {
                    v0.removeElement(v0.lastElement());
                    a2.setZ(1.0);
                    return 0;
                }
                setXY(m, a1, a2, v, v1, intang);
                C = atomOverlapRing(a2,atomInRing[n]);
                T = checkLastCross(v0);
                if (headi == 12 || ((allringbonds[v3] != 0) && ((T)||(C)))) {
                    v0.removeElement(v0.lastElement());
                    a2.setZ(1.0);
                    return 0;
                }
                if (!T && !C) {
                    // The step count starts again at 0 for each branch.
                    int sat = fixAtom(a2,v1,v0,starttime,0);
                    if (sat == -1) {
                        a2.setZ(1.0);
                        return -1;
                    }
                    drawn = sat != 0;
                    if (drawn)
                        return 1;
                }
            }
        }
        // Also returned when a2 is not pending, so nothing is placed.
        return 1;
    }
  
 static void setXY(MoleculeGraph m, MolAtom a1, MolAtom a2, MolBond mb1, MolBond mb2, double[][] intangs) {
      if (a2.getZ() == 2.0)  return;
       double bl = m.getDesiredLength(mb2); 
       // a0 must not share a1's position, otherwise the length l1 is zero.
       MolAtom a0 = (MolAtom)mb1.getOtherNode(a1);
       double xn = a0.getX() - a1.getX();
       double yn = a0.getY() - a1.getY();
       double Fi = intangs[m.indexOf(mb1)][m.indexOf(mb2)];
      double cs = Math.cos(Fi), sn = Math.sin(Fi);
      // This rotates the vector a1->a0 clockwise by Fi and scales it to the desired length of mb2.
      // For example, (1,0) with Fi = PI/2 becomes (0,-1).
      double xn2 = cs*xn+sn*yn;
      double yn2 = cs*yn-sn*xn;
          double l1 = Math.sqrt(xn2*xn2+yn2*yn2);
          xn2 = xn2/l1*bl;
          yn2 = yn2/l1*bl;
          a2.setXYZ(a1.getX() + xn2, a1.getY() + yn2,2.0);
    }
   
}

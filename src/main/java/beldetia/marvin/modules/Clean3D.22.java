package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;

/**
 * Static nested types only; Stopper and myMolecule do not use any state of the enclosing module.
 */
public class Clean3D extends MarvinModule implements CallbackIface {

    /**
     * Accumulating stopwatch in milliseconds: time adds up over every start/stop period. For
     * example, running 100 ms, stopping, then restarting gives a laptime of 150 after 50 more ms.
     */
    public static class Stopper {
        long T_0 = 0L; // Start time of the current running period
        long T_d = 0L; // Total elapsed time of the finished periods
        boolean stopped = true; // off initially
        public void start() {
            // Calling start while already running does nothing, so the current period is not
            // restarted.
            if (stopped) {
                // stopper is turned on
                T_0 = System.currentTimeMillis();
                stopped = false;
            }
        }
        /**
         * Starts timing at once; use Stopper(false) for one that stays off and reports 0 until
         * started.
         */
        public Stopper() {
            start();
        }
        public Stopper(boolean start) {
            if (start) {
                start();
            }
        }
        /**
         * Reads the total without stopping; while running it includes the current period up to
         * now.
         */
        public long laptime() {
            // stopper is off
            if (stopped) {
                return T_d;
            } else {
                // Compute total time spent so far
                return T_d + System.currentTimeMillis() - T_0;
            }
        }
        public long stop() {
            // Stopping twice does not add time again; it just returns the stored total.
            if (!stopped) {
                // turn off the stopper
                stopped = true;
                // Add the offset from last T_0 to total time
                T_d += System.currentTimeMillis() - T_0;
            }
            return T_d;
        }
    };

    /**
     * Molecule tables for 3D cleaning. Atoms 0..a-1 are real; when phantom atoms are enabled they
     * follow as a, a+1, ...
     */
    public static class myMolecule implements Opt3D.MolCT {
        public SelectionMolecule originalM = null;
        Stopper aromaTimer = null;
        /** Number of atoms */
        public int a = 0;
        /**
         * Atomic numbers
         */
        public int[] anum = null;
        /**
         * Atom flags
         */
        public int[] atomFlag = null;
        public double[][] coord = null;
        /**
         * Graph invariants
         */
        public int[] grinv = null;
        /**
         * Atom with the highest graphinvariant for chain elements (-1 for non
         * chain)
         */
        public int chainCenterCandidate = -1;
        /** Number of bonds */
        public int b = 0;
        /**
         * Bond flags
         */
        public int[] bdesc = null;
        /** Bonds: row 0 holds the first atoms, row 1 the second atoms */
        public int[][] bat = null;
        /** Bond length */
        public double[] blen = null;
        /** Atom neighbours */
        public int[][] ctab = null;
        /**
         * Bondlist: position i in blist contains the list of bond connected to
         * atom i.
         */
        public int[][] blist = null;
        /**
         * Bond matrix: bond index of an atom and its ligand, -1 if none
         */
        public int[][] bonds = null;

        /**
         * Initial angle values for 1-3 atoms
         */
        public double[][] forcedAngleValue = null;
        public int[][] forcedAngleA0 = null;
        public int[][] forcedAngleA2 = null;

        /**
         * Ligand permutation vector
         */
        public int[][] ligandPermutation = null;
        /**
         * Smallest set of smallest rings
         */
        public int[][] SSSR = null;
        public int[] ringflags = null;
        public int[][] ringSet = null;

        public int[] rings = null;
        public int[][] atomToRing = null;
        public int[][] atomToRingNextP = null;
        public int[][] atomToRingPrevP = null;
        public int[][] bondToRing = null;

        StereoCriteriaList stereo = null;
        boolean usePhantomAtomsForDreiding = false;
        myList pal = null;

        int[] atomProjection = null;

        /**
         * Temporary scratch - the result is valid only until the next call
         * that uses it.
         */
        double[][] atomLocalCoordinateScratch = null;
        /**
         * Temporary scratch - the result is valid only until the next call
         * that uses it.
         */
        double[] atomCoordinateScratch = null;
        /**
         * Temporary scratch - the result is valid only until the next call
         * that uses it.
         */
        int[] atomNumberScratch = null;
        double[][] localDerivateScratch = null;

        public void askLocalCoordinates(int cnt) {
            if (atomNumberScratch != null && atomLocalCoordinateScratch != null) {
                // Copies at most cnt atoms, also capped by both scratch lengths (4 when allocated
                // by the getters). Does nothing until both scratch arrays exist.
                for (int i = 0; i < cnt && i < atomNumberScratch.length && i < atomLocalCoordinateScratch.length; ++i) {
                    double co[] = getCoordinates(atomNumberScratch[i]);
                    for (int j = 0; j < 3; ++j) {
                        atomLocalCoordinateScratch[i][j] = co[j];
                    }
                }
            }
        }

        /** Coordinates of a real atom or, beyond the atom count, of a phantom atom */
        double[] getCoordinates(int k) {
            // An index k >= a selects phantom entry k-a, so pal must already exist for such
            // indices. The returned array is the stored one, not a copy.
            if (k<a) {
                return coord[k];
            } else {
                return ((StereoCriteriaList.PhantomAtomDescriptor) pal.get(k-a)).coord;
            }
        }

        public void askCoordinates(int atomOffset) {
            if (atomNumberScratch != null && atomLocalCoordinateScratch != null) {
                double co[] = getCoordinates(atomOffset);
                for (int i = 0; i < 3; ++i) {
                    atomCoordinateScratch[i] = co[i];
                }
            }
        }

        /**
         * Reverse of askCoordinates: since getCoordinates returns the stored array, this writes
         * straight into coord or into the phantom descriptor.
         */
        public void setCoordinates(int atomOffset) {
            if (atomNumberScratch != null && atomLocalCoordinateScratch != null) {
                double co[] = getCoordinates(atomOffset);
                for (int i = 0; i < 3; ++i) {
                    co[i] = atomCoordinateScratch[i];
                }
            }
        }

        public void derivateUpdatedNotification() {
        }

        public double[][] getAtomLocalCoordinateScratch() {
            // Allocated once and reused, so every call returns the same array and a later use
            // overwrites earlier results.
            if (atomLocalCoordinateScratch == null) {
                atomLocalCoordinateScratch = new double[4][3];
            }
            return atomLocalCoordinateScratch;
        }

        public double[] getAtomCoordinateScratch() {
            if (atomCoordinateScratch == null) {
                atomCoordinateScratch = new double[3];
            }
            return atomCoordinateScratch;
        }

        public int[] getAtomNumberScratch() {
            if (atomNumberScratch == null) {
                atomNumberScratch = new int[4];
            }
            return atomNumberScratch;
        }
        
        // dreiding derived representation
        /**
         * Atom numbers
         */
        int[] D_anum = null;
        /**
         * First Given Bond Atom
         */
        int[] D_batom1 = null;
        /**
         * Second Given Bond Atom
         */
        int[] D_batom2 = null;
        /**
         * Bond orders
         */
        public int[] D_bondOrders = null;
        /**
         * Atom neighbours as vector presentation
         */
        public int[][] D_CTAB = null;
        /**
         * Bondlist as vector presentation
         */
        public int[][] D_Blist = null;
        /**
         * Bond orders aligned with D_Blist
         */
        public int[][] D_BOlist = null;
        
        
        /**
         * All derived arrays are dropped together; the next getter rebuilds every one of them in a
         * single fill.
         */
        void invalidateDreiding() {
            D_anum = null;
            D_batom1 = null;
            D_batom2 = null;
            D_bondOrders = null;
            D_CTAB = null;
            D_Blist = null;
            D_BOlist = null;
        }
        void addPhantomAtomsForDreiding(debugPrintout onscreen) {
            // Array sizes depend on whether phantoms are included, so the cached Dreiding view
            // must be dropped before switching.
            invalidateDreiding();
            usePhantomAtomsForDreiding = true;
            // The phantom list is built only once and kept when disabled, so re-enabling reuses
            // it; stereo must be set on first use.
            if (pal == null) {
                // every atom is treated as already placed
                pal = stereo.createPhantomAtomList(new StereoCriteriaList.coordinateQuery() {
                    public double[] get(int atom) { return coord[atom]; }
                    public boolean isPlaced(int atom) { return true; }
                }, onscreen);
            }
        }
        void disablePhantomAtomsForDreiding() {
            invalidateDreiding();
            usePhantomAtomsForDreiding = false;
        }
        void updatePhantomCoordinates(debugPrintout onscreen) {
            // Recomputes each phantom from the current real coordinates; needs pal to exist.
            for (int i=0; i<pal.items; ++i) {
                StereoCriteriaItem.refreshPhantomAtom(new StereoCriteriaList.coordinateQuery() {
                    public double[] get(int atom) { return coord[atom]; }
                    public boolean isPlaced(int atom) { return true; }
                }, (StereoCriteriaList.PhantomAtomDescriptor) pal.get(i), onscreen);
            }
        }
        
        void fillDreidingDescriptors() {
            // Phantom atoms get atomic number 1 and indices a+i. Each one adds bond b+i joining it
            // to its base atom ba.
            if (usePhantomAtomsForDreiding) {
                int palLen = pal.size();
                D_anum = new int[a + palLen];
                for (int i = 0; i < a; ++i) {
                    D_anum[i] = anum[i];
                }
                for (int i = 0; i < palLen; ++i) {
                    D_anum[a + i] = 1;
                }
                D_batom1 = new int[b + palLen];
                D_batom2 = new int[b + palLen];
                for (int i = 0; i < b; ++i) {
                    D_batom1[i] = bat[0][i];
                    D_batom2[i] = bat[1][i];
                }
                for (int i = 0; i < palLen; ++i) {
                    D_batom1[b + i] = ((StereoCriteriaList.PhantomAtomDescriptor) pal.get(i)).ba;
                    D_batom2[b + i] = a + i;
                }
                
                D_bondOrders = new int[b + palLen];
                for (int i = 0; i < b + palLen; ++i) {
                    D_bondOrders[i] = getBondOrder(i);
                }
                
                D_CTAB = new int[a + palLen][];
                D_Blist = new int[a + palLen][];
                D_BOlist = new int[a + palLen][];
                // Two passes: count each atom's bonds, allocate exact-size rows, reset the
                // counters to 0, then fill.
                int[] itemlen = new int[a + palLen];
                for (int i = 0; i < D_batom1.length; ++i) {
                    itemlen[D_batom1[i]]++;
                    itemlen[D_batom2[i]]++;
                }
                for (int i = 0; i < itemlen.length; ++i) {
                    D_CTAB[i] = new int[itemlen[i]];
                    D_Blist[i] = new int[itemlen[i]];
                    D_BOlist[i] = new int[itemlen[i]];
                    itemlen[i] = 0;
                }
                for (int i = 0; i < D_batom1.length; ++i) {
                    // Within this loop a and b are the two atoms of bond i and hide the atom and
                    // bond count fields.
                    int a = D_batom1[i];
                    int b = D_batom2[i];
                    D_CTAB[a][itemlen[a]] = b;
                    D_Blist[a][itemlen[a]] = i;
                    D_BOlist[a][itemlen[a]] = D_bondOrders[i];
                    itemlen[a]++;
                    D_CTAB[b][itemlen[b]] = a;
                    D_Blist[b][itemlen[b]] = i;
                    D_BOlist[b][itemlen[b]] = D_bondOrders[i];
                    itemlen[b]++;
                }
            } else {
                // Without phantoms the arrays are shared with anum, bat, ctab and blist, not
                // copied; only the bond orders are new.
                D_anum = anum;
                D_batom1 = bat[0];
                D_batom2 = bat[1];
                
                D_bondOrders = new int[b];
                for (int i = 0; i < b; ++i) {
                    D_bondOrders[i] = getBondOrder(i);
                }
                
                D_CTAB = ctab;
                D_Blist = blist;
                D_BOlist = new int[ctab.length][];
                for (int i = 0; i < ctab.length; ++i) {
                    D_BOlist[i] = new int[ctab[i].length];
                    for (int j = 0; j < ctab[i].length; ++j) {
                        // D_BOlist[i][j] is the order of the bond at position j of atom i's bond
                        // list.
                        D_BOlist[i][j] = D_bondOrders[D_Blist[i][j]];
                    }
                }
            }
        }
        public int[] getAtomNumbers() {
            if (D_anum == null) {
                fillDreidingDescriptors();
            }
            return D_anum;
        }
        public int[] getBAtom1() {
            if (D_batom1 == null) {
                fillDreidingDescriptors();
            }
            return D_batom1;
            
        }
        public int[] getBAtom2() {
            if (D_batom2 == null) {
                fillDreidingDescriptors();
            }
            return D_batom2;
            
        }
        public int getBondOrder(int bond) {
            // Values are twice the bond order: single 2, aromatic 3 (1.5), double 4, triple 6.
            // Aromatic is tested first, so it wins over other order flags. Phantom bonds (index >=
            // b) are single.
            if (bond < b) {
                if (isSet(bdesc[bond], myMoleculeConstants.B_O_AROMATIC)) {
                    return 3; 
                /* aromatic bond */
                } else if (isSet(bdesc[bond], myMoleculeConstants.B_O_DOUBLE)) {
                    return 4;
                } else if (isSet(bdesc[bond], myMoleculeConstants.B_O_TRIPLE)) {
                    return 6;
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        }
        public int[] getBondOrders() {
            if (D_bondOrders == null) {
                fillDreidingDescriptors();
            }
            return D_bondOrders;            
        }
        public int getBond(int l1, int l2) {
            if (D_CTAB == null) {
                fillDreidingDescriptors();
            }
            // Linear search of l1's neighbours; returns the bond index in Dreiding numbering
            // (phantom bonds included when enabled), or -1 if not adjacent.
            for (int i = 0; i < D_CTAB[l1].length; ++i) {
                if (D_CTAB[l1][i] == l2) {
                    return D_Blist[l1][i];
                }
            }
            return -1;
        }
        public int[][] getCtab() {
            if (D_CTAB == null) {
                fillDreidingDescriptors();
            }
            return D_CTAB;
        }
        public int[][] getBList() {
            if (D_Blist == null) {
                fillDreidingDescriptors();
            }
            return D_Blist;
        }
        public int[][] getBOlist() {
            if (D_BOlist == null) {
                fillDreidingDescriptors();
            }
            return D_BOlist;
        }
        public double[][] getLocalDerivateScratch() {
            if (localDerivateScratch == null) {
                localDerivateScratch = new double[4][3];
            }
            return localDerivateScratch;
        }
        
        // ***************** Additional interface
        public double getBlen(int a0, int l) {
            // Returns -1.0 when there is no bond.
            if (bonds[a0][l] == -1)
                return -1.0;
            return blen[bonds[a0][l]];
        }
        public int getLigands(int a0) {
            // Counts real bonds only; phantom bonds are not included.
            return blist[a0].length;
        }
        public int getLigandNumber(int a, int l2) {
            int la = -1;
            if (ligandPermutation != null && ligandPermutation[a] != null) {
                // With a permutation, the result is the position within the permuted order, not
                // within ctab[a]; -1 if l2 is not a neighbour.
                for (int i = 0; i < ctab[a].length; ++i) {
                    if (ctab[a][ligandPermutation[a][i]] == l2) {
                        la = i;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < ctab[a].length; ++i) {
                    if (ctab[a][i] == l2) {
                        la = i;
                        break;
                    }
                }
            }
            return la;
        }
        /**
         * Bit layout: bits 0-7 hold 1D flags, bits 8-15 hold 2D flags, and 0x10000 is the first
         * bit above both.
         */
        public int getSSpUnusedBase() { return 0x10000; }
        public int getSSp2DMask() { return 0xff00; }
        public int getSSp2DBase() { return 0x100; }
        public int getSSp1DMask() { return 0x00ff; }
        public int calculateOverlap(int sspA, int sspN1, int sspN2) {
            int n = 0;
            // Counts the bits common to all three values, e.g. 0b1011 & 0b0011 & 0b0111 = 0b0011
            // gives 2. The unsigned shift ends the loop for negative values too.
            for (int ssp = (sspA&sspN1&sspN2); ssp != 0; ssp = ssp>>>1) {
                if ((ssp&1) != 0) {
                    ++n;
                }
            }
            return n;
        }
        public int[][] getHOPPermutations(int ssp) {
            int[][] aa;
            switch (ssp) {
            case (1<<8):
                // All 10 ways to pick a pair from 5 items, with the other three after it in order.
                aa = new int[][] {
                                {0, 1, 2, 3, 4},
                                {0, 2, 1, 3, 4},
                                {0, 3, 1, 2, 4},
                                {0, 4, 1, 2, 3},
                                {1, 2, 0, 3, 4},
                                {1, 3, 0, 2, 4},
                                {1, 4, 0, 2, 3},
                                {2, 3, 0, 1, 4},
                                {2, 4, 0, 1, 3},
                                {3, 4, 0, 1, 2}};
                break;
            case (1<<9):
                // All 15 ways to split 6 items into three pairs, read as consecutive pairs.
                aa = new int[][] {
                                {0, 1, 2, 3, 4, 5},
                                {0, 1, 2, 4, 3, 5},
                                {0, 1, 2, 5, 3, 4},
                                {0, 2, 1, 3, 4, 5},
                                {0, 2, 1, 4, 3, 5},
                                {0, 2, 1, 5, 3, 4},
                                {0, 3, 1, 2, 4, 5},
                                {0, 3, 1, 4, 2, 5},
                                {0, 3, 1, 5, 2, 4},
                                {0, 4, 1, 2, 3, 5},
                                {0, 4, 1, 3, 2, 5},
                                {0, 4, 1, 5, 2, 3},
                                {0, 5, 1, 2, 3, 4},
                                {0, 5, 1, 3, 2, 4},
                                {0, 5, 1, 4, 2, 3}};
                break;
            case (1<<10):
                // Only 1<<8 and 1<<9 have tables; every other value returns null.
                aa = null;
                break;
            default:
                aa = null;
            }
            return aa;
        }
        public int getSSpInfo(int a0, int lig) {
            int sspN = 0;
            // Uses the five flag bits 7..11; an atom with none or several of them set gives 0.
            int sp = atomFlag[a0]&(0x1f<<7);
            int base = getSSp2DBase();
            switch (sp) {
            case (1<<7): // single or highly symmetric group
                // One 2D bit per ligand, e.g. lig 3 gives 0x800.
                sspN = base*(1<<lig);
                break;
            case (1<<8): // double bond
                // Ligands 0 and 1 get 1D bit 1; all others get 2D bit 0x100.
                sspN = base*(lig<=1?0:1)+
                       ((lig<=1?1:0)<<0);
                break;
            case (1<<9): // reduced triple bond
                // Ligands pair up: 0,1 give 1; 2,3 give 2; 4,5 give 4.
                sspN = (1<<(lig>>>1));
                break;
            case (1<<10): // truly tetrahedral
                sspN = 
                    (1<<(((lig&4)==0?0:3)^(lig&3)));
                break;
            case (1<<11): // true octahedral
                int thisl = 
                    (1<<(lig<=5?lig:(11-lig)));
                int l0 = base*1;
                int l1 = base*2;
                int l2 = base*4;
                int l3 = base*8;
                switch (lig) {
                case 0: 
                    sspN = l0+l2+thisl; break;
                case 1: 
                    sspN = l0+l1+thisl; break;
                case 2: 
                    sspN = l1+l2+thisl; break;
                case 3: 
                    sspN = l2+l3+thisl; break;
                case 4: 
                    sspN = l1+l3+thisl; break;
                case 5: 
                    sspN = l0+l3+thisl; break;
                case 6: 
                    sspN = l0+l3+thisl; break;
                case 7: 
                    sspN = l1+l3+thisl; break;
                case 8: 
                    sspN = l2+l3+thisl; break;
                case 9: 
                    sspN = l1+l2+thisl; break;
                case 10: 
                    sspN = l0+l1+thisl; break;
                case 11: 
                    sspN = l0+l2+thisl; break;
                }
                break;
            default: 
                sspN = 0;
            }
            return sspN;
        }
        public double getBangl(int a0, int l1, int l2) {
            return getBangl(a0, l1, l2, null);
        }
    }

}

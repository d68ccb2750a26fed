package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {

    /**
     * This is the tolerance for treating a residual squared distance as zero. It is used on both
     * sides, so residuals in (-EPS, EPS) count as zero.
     */
    public static double OPT_CP_EPS = 0.0001; /* Numerical EPS */

    /**
     * This is a static switch shared by every item. When it is false, doRICT always returns -1.
     */
    public static boolean OPT_CP_RICTENABLED = true;

    debugPrintout debug = new debugPrintout();

    /**
     * This holds a partially placed atom during fusion: its coordinates, the linear base still
     * open to it, and the squared distance left over.
     */
    public static class FragmentAtomFuseItem  {
        /* final coordinate generation of partially placed atoms */

        int storeID = -1; /* Address of this item in FuseStore (AUP to be resolved) */
        int confNo = -1;  /* Conformer No. of fragment store */
        int dim;          /* Dimension of partially placed atom */
        double coord[];   /* Coordinate */
        multiDim base;    /* linear base in 3D space */
        double d2res;     /* Residual distance square of molecular space */
        int state;

        /**
         * Perform RICT resolution of a single atom
         * @return number of RICT steps in case of final placement, -1 otherwise
         */
        public int doRICT(Clean3D.FuseCommandSequence cs,
		      Clean3D.FragmentStore fs,
                          Clean3D.FragmentAtomFuseStore fuas,
                          Clean3D.WishList el, Clean3D.debugPrintout debug) {

            debug.printBC("Try RICT");
            Clean3D.FragmentAtomFuseItem atom = this;
            if (!OPT_CP_RICTENABLED) { return -1; }
            // RICT here works only on fully 3D atoms. Lower-dimensional atoms return -1 without
            // placement.
            if (atom.dim != 3) { return -1; } /* No 1D or 2D RICT */
            int psize = atom.getProcessedWishes();
            int torsions = 0;
            int pindemands = el.getPSize();
            /* Count known torsions */
            for (int w = 0; w < el.getSize(); w++) {
                if (el.getWish(w).type == 3) {
                    if (!atom.isWishProcessed(w)) { torsions++; }
                }
            }
            // Array sizes come from this count. The fill loops below use exactly psize, then
            // pindemands, then torsions entries, in that order.
            int totalwishes = psize + torsions + pindemands;
            debug.println("Total number of processed wishes: "+psize);
            debug.println("Total number of torsion choices: "+torsions);
            debug.println("Total number of participant wishes: "+pindemands);
            debug.println("Total number of expected wishes: "+totalwishes);
            int[] wish_id = new int[totalwishes];
            int[] wish_choice = new int[totalwishes];
            /* Store processed wishes */
            int current = 0;
            for (int c = 0; c < psize; c++) {
                wish_id[current] = atom.getProcessedWish(c);
                wish_choice[current++] = atom.getChoice(c);
            }
            /* Store participant backcheck (negative ids) */
            for (int c = 0; c < pindemands; c++) {
                // Participant backchecks get negative ids -1, -2, … so they cannot be confused
                // with real wish indices, which start at 0.
                wish_id[current] = -(c+1);
                wish_choice[current++] = 0;
            }
            /* Store torsions (first choice only) */
            boolean deplanization = false;
            for (int w = 0; w < el.getSize(); w++) {
                if (el.getWish(w).type == 3) {
                    if (!atom.isWishProcessed(w)) {
                        wish_id[current] = w;
                        wish_choice[current++] = 0;
                    }
                }
            }
            /* Allocate RICT data */
            int ic_cnt = 0;
            // There are three slots per RICT participant, indexed atomref*3+axis.
            double[] cartesian = new double[3*totalwishes+3];
            int[] atomref = new int[cs.mol.a];
            int[] iatom = new int[cs.mol.a];
            for (int a = 0; a < atomref.length; a++) { atomref[a] = -1; iatom[a] = -1; }
            int havecnt = 0;
            /* Maximum amount of inner coordinate descriptors */
            int[][] icd = new int[4*totalwishes][];
            double[] ic = new double[4*totalwishes];
            debug.printBC("Fill inner coordinate descriptors");
            for (int ict = 0; ict <  current; ict++) {
                int chosen = wish_choice[ict];
                debug.printB("Process wish #"+wish_id[ict]+" Choice: "+chosen);
                double v = 0.0; /* Value */
                WishListItem w0 = null;
                /* A linear bend stops collecting further constraints */
                if (deplanization &&
                    el.getWish(wish_id[ict]).type == 3) {
                    debug.printB("Process wish #"+wish_id[ict]+" Choice: "+chosen+" will be skipped due to a linear bend.");
                    break;
                }
                if (el.getWish(wish_id[ict]).type == 2) {
                    // A bend of exactly 180 degrees stops collecting constraints. Because
                    // deplanization is then set, the RICT step is not run and rc is forced to 0,
                    // so the atom is accepted at its start coordinates after the proximity check.
                    if (el.getWish(wish_id[ict]).d[chosen] == 180.0) {
                        /* Linear angle */
                        deplanization = true;
                        debug.printB("Process wish #"+wish_id[ict]+" Choice: "+chosen+" will be skipped due to a linear bend.");
                        break;
                    }
                }
                w0 = el.getWish(wish_id[ict]);
                w0.printout(debug);
                for (int a = 0; a < w0.atoms.length; a++) {
                    // Participants get compact RICT indices in the order they are first seen.
                    // atomref maps molecule atom to RICT index, iatom maps back, and -1 means not
                    // a participant.
                    if (atomref[w0.atoms[a]] == -1) {
                        atomref[w0.atoms[a]] = havecnt;
                        iatom[havecnt] = w0.atoms[a];
                        debug.println("New RICT participant atom: "+w0.atoms[a]+" -> "+havecnt);
                        havecnt++;
                    }
                }
                switch (w0.type) {
                case 1:
                    icd[ic_cnt] = new int[3];
                    icd[ic_cnt][0] = 3;
                    icd[ic_cnt][1] = atomref[w0.atoms[0]];
                    icd[ic_cnt][2] = atomref[w0.atoms[1]];
                    ic[ic_cnt] = w0.d[chosen];
                    ic_cnt++;
                    break;
                case 2:
                    icd[ic_cnt] = new int[4];
                    icd[ic_cnt][0] = 4;
                    icd[ic_cnt][1] = atomref[w0.atoms[0]];
                    icd[ic_cnt][2] = atomref[w0.atoms[1]];
                    icd[ic_cnt][3] = atomref[w0.atoms[2]];
                    // Bend values are given in degrees and converted to radians for RICT.
                    // Distances are passed unchanged.
                    ic[ic_cnt] = w0.d[chosen] * Math.PI / 180.0;
                    ic_cnt++;
                    break;
                case 3:
                    /* Find nearest angle in actual conformer */
                    double[][] coordinates = new double[4][];
                    for (int w = 0; w < 4; w++) {
                        coordinates[w] = null;
                        // coordinfo 1 takes this item's own coordinates and 2 takes the atom from
                        // the fragment conformer. Any other value leaves that position null.
                        switch (w0.coordinfo[w]) {
                        case 1:
                            coordinates[w] = atom.getCoordinates();
                            break;
                        case 2:
                            coordinates[w] = fs.getCoordinate(atom.confNo,
                                                              w0.atoms[w]);
                            break;
                        default: break;
                        }
                    }
                    v = Clean3D.WishListItem.calcDihedralAngle(coordinates[0],
                                                               coordinates[1],
                                                               coordinates[2],
                                                               coordinates[3]);
                    debug.println("Actual value: "+v);
                    double v2 = 1000.0;
                    for (int t = 0; t < w0.d.length; t++) {
                        // The first candidate always replaces the 1000 start value. After that, a
                        // candidate wins only if its magnitude is strictly closer to |v|, and the
                        // sign of the measured angle is kept. Example: v=-65 with d={60,180,-60}
                        // gives -60; the later -60 ties at 5 and does not replace it.
                        if (Math.abs(Math.abs(v2) -
                                     Math.abs(v)) >
                            Math.abs(Math.abs(v) -
                                     Math.abs(w0.d[t]))) {
                            v2 = (v < 0.0) ? -Math.abs(w0.d[t]) : Math.abs(w0.d[t]);
                        }
                    }
                    v = v2;
                    debug.println("Nearest value: "+v);
                    icd[ic_cnt] = new int[5];
                    icd[ic_cnt][0] = 8;
                    icd[ic_cnt][1] = atomref[w0.atoms[0]];
                    icd[ic_cnt][2] = atomref[w0.atoms[1]];
                    icd[ic_cnt][3] = atomref[w0.atoms[2]];
                    icd[ic_cnt][4] = atomref[w0.atoms[3]];
                    ic[ic_cnt] = v * Math.PI / 180.0;
                    ic_cnt++;
                    break;
                default: break;
                }
            }
            /* Fill up cartesian coordinates with initial values */
            debug.printBC("Fill cartesian coordinates");
            debug.println("Atoms: "+havecnt);
            for (int a = 0; a < cs.mol.a; a++) {
                if (atomref[a] != -1) {
                    double v[] = new double[3];
                    // The atom under placement keeps its own start coordinates but gets no
                    // cartesian constraint, so it is the only participant RICT may move. Every
                    // other participant is pinned on x, y and z through descriptors 16, 17 and 18.
                    if (a == fuas.atomNo) {
                        // Only dim components are copied. That is all three here, because dim is
                        // checked to be 3 on entry.
                        for (int w = 0; w < atom.dim; w++) { v[w] = atom.coord[w]; }
                        debug.printB("Coordinates for AUP");
                    } else {
                        double[] x = fs.getCoordinate(atom.confNo, a);
                        for (int w = 0; w < atom.dim;w++) { v[w] = x[w]; }
                        debug.printB("Coordinates for atom "+a);
                        for (int w = 0; w < 3; w++) {
                            icd[ic_cnt] = new int[2];
                            switch (w) {
                            case 0: icd[ic_cnt][0] = 16; break;
                            case 1: icd[ic_cnt][0] = 17; break;
                            case 2: icd[ic_cnt][0] = 18; break;
                            }
                            icd[ic_cnt][1] = atomref[a];
                            ic[ic_cnt] = v[w];
                            debug.println("Cartesian coordinate requirement. Atom: "+atomref[a]+" c.no.: "+w+" value: "+v[w]);
                            ic_cnt++;
                        }
                    }
                    for (int w = 0; w < 3; w++) { cartesian[atomref[a]*3+w] = v[w]; }
                }
            }
            debug.println("Inner coordinates: "+ic_cnt);
            debug.printBC("Invoke RICTStep");
            /* Final copies for the RICT callback */
            final int[][] FicdData = icd;
            final int FicCount = ic_cnt;
            final int Fatoms = havecnt;
            final double[] Fcartesian = cartesian;
            // The debug view objects are created only when debug output will actually be printed.
            // Otherwise they stay null and requestStructureWindow does nothing.
            final debugPrintout fdebug = (debug != null && debug.willPrint) ? debug : null;
            final int[] xtmap = (fdebug != null) ? new int[cs.mol.a] : null;
            if (xtmap != null) {
                for (int a = 0; a < cs.mol.a; a++) {
                    if (atomref[a] == -1) {
                        xtmap[a] = -1;
                    } else {
                        xtmap[a] = 3*atomref[a];
                    }
                }
            }
            final FragmentAtomFuseStore ff = (fdebug != null) ? fuas : null;
            final Clean3D.FragmentAtomFuseItem Fatom = (fdebug != null) ? atom : null;
            final MolAppletRecorder Frecorder = (fdebug != null) ? new MolAppletRecorder("RICT steps",
                                                                "RICT steps") : null;
            final int aup = fuas.atomNo;
            Optimization.RICT rict = new Optimization.RICT() {
                public int getAtomCount() { return Fatoms; }
                public double[] getCartesianCoordinates() { return Fcartesian; }
                public int getDimensionCount() { return 3; }
                public int getInternalCoordinateCount() { return FicCount; }
                public int[][] getInternalCoordinateDescriptors() { return FicdData; }
                public double[] getInternalCoordinateValues() { return ic; }
                // Unit weight is used on all three axes.
                public double[] getMetric() {
                    double[] ret = new double[3];
                    ret[0] = ret[1] = ret[2] = 1;
                    return ret;
                }
                public void requestStructureWindow() {
                    if (fdebug != null) {
                        ff.writeFusingConformerApplet(fdebug, Fatom,
                                                      null,
                                                      ""+aup,
                                                      "RICT step",
                                                      Fcartesian,
                                                      xtmap, Frecorder);
                    }
                }
            };

            Optimization.RICTStep rs = new Optimization.RICTStep();
            rs.debug = debug;
            if (debug != null) {
            if (debug.willPrint) {
                debug.println("Cartesian coordinates:");
                debug.printVector(cartesian);
                debug.incLevel("RICT parameters");
                rs.printout(rict,iatom,debug);
                debug.decLevel();
            }
            }
            int rc;
            // rc 0 means success. Any other value leaves the atom unfinalized and returns -1.
            if (!deplanization) { rc = rs.doSingleAtomStep(rict); } else { rc = 0; }
            if (debug != null) {
                debug.println("Cartesian coordinates:");
                debug.printVector(cartesian);
                debug.println("Step result: "+rc);
                if (Frecorder != null) {
                    Frecorder.placeButtonApplet(debug);
                }
            }


            /* Check cartesian coordinates and return the state */
            if (rc == 0) {
                if (debug != null) { debug.println("SUCCESS."); }
                if (debug != null) {  debug.println("Invoke new proximity check"); }
                double[] xpos = new double[3];
                // The placed position is read from the first three cartesian slots, the ones owned
                // by participant reference 0, not from the slot of fuas.atomNo.
                xpos[0] = cartesian[0];
                xpos[1] = cartesian[1];
                xpos[2] = cartesian[2];
                double[] d2corr = new double[fuas.fragmentAtomList.length];
                int dbxcode = fuas.proximityCheck(atom, xpos,
                                                  0.0,
                                                  el,
                                                  null, null,
                                                  null,
                                                  d2corr, (debug != null && debug.willPrint) ?
                                                  debug : null);
                // Bit 0x4 (zero metric) rejects the RICT result outright. Bit 0x1 (too close)
                // still places the atom but asks for later optimization.
                if ((dbxcode & 0x4) != 0) {
                    if (debug != null) { debug.println("Proximity error."); }
                    return -1;
                }
                if (debug != null) { debug.println("No <EPS proximity."); }
                if (debug != null) { debug.println("Backcheck bond lengths."); }
                /* Proximity or bond length mismatch: place, but request optimization */
                int fcheckcode = 0;
                if ((dbxcode & 0x1) != 0) {
                    fcheckcode |= 1;
                } else {
                    /* Backcheck bonded participants for rounding errors */
                    for (int aix = 0; aix < ic_cnt; aix++) {
                        // Only distance descriptors (low nibble 3) are backchecked. The second
                        // atom of each is looked up in d2corr, and a correction above 0.4 in
                        // magnitude marks the placement for optimization.
                        int ictype = icd[aix][0] & 0xF;
                        if (ictype != 3) { continue; }
                        if (debug != null) { debug.println("Check for ICD# "+aix); }
                        int l4 = iatom[icd[aix][2]];
                        if (debug != null) { debug.println("Target atom:"+l4); }
                        double d2c = d2corr[fuas.atomToFragmentA[l4]];
                        if (debug != null) { debug.println("Metrid correction:"+d2c); }
                        if (Math.abs(d2c) > 0.4) {
                            fcheckcode |= 1;
                            if (debug != null) { debug.println("Bond length mismatch: optimization required."); }
                        }
                    }
                }

                atom.coord[0] = cartesian[0];
                atom.coord[1] = cartesian[1];
                atom.coord[2] = cartesian[2];
                atom.state = 3;
                fuas.finalizeAtom(atom.storeID);
                if (debug != null) { debug.println("Atom finalized."); }
                if ((fcheckcode & 0x1) != 0) {
                    // This must come after finalizeAtom, because the flag is set on the last final
                    // item, which is taken to be the one just added for this atom.
                    fuas.getFinal(fuas.getFinalSize()-1).opt_required = true;
                }
                // A successful placement returns the number of RICT steps that were used.
                return rs.laststeps;
            } else {
                if (debug != null) {  debug.println("FAILED."); }
                return -1;
            }
        }

        public void doInSpacePlacement(FragmentAtomFuseStore fuas,
                                       Clean3D.WishList el, Clean3D.debugPrintout debug) {
            debug.printBC("Try in-space placement");
            Clean3D.FragmentAtomFuseItem atom = this;
            final int realD = fuas.getFuseSystemRealDim(this);
            debug.println("Real D="+realD);
            // An atom that is already finalized is left untouched.
            if (this.getReady()) { return; }
            /* In non-finalized atom but d2 to =0, set Cartesian coordinates and finalize */
            if (atom.d2res > -OPT_CP_EPS) {
                debug.printB("Check for proximity");
                int dbxcode = fuas.proximityCheck(atom, null,
                                                  atom.d2res,
                                                  el,
                                                  null, null,
                                                  null, null, (debug != null && debug.willPrint) ?
                                                  debug : null);
                debug.println("Check result: "+dbxcode);
                // A zero residual means the position is already fixed. Code 0 finalizes the atom,
                // and code 1 finalizes it with an optimization request. A mismatch or zero metric
                // leaves it unfinalized.
                if (!this.getReady() && Math.abs(atom.d2res) <= OPT_CP_EPS) {
                    if (dbxcode == 0) {
                        Clean3D.FragmentAtomFinalItem fai = fuas.finalizeAtom(atom.storeID);
                        debug.println("No proximity/mismatch: placement done.");
                    } else {
                        if (dbxcode == 1) { /* Proximity */
                            Clean3D.FragmentAtomFinalItem fai = fuas.finalizeAtom(atom.storeID);
                            fai.opt_required = true;
                            debug.println("Proximity, no mismatch: done with optreq");
                        }
                    }
                }
                if (!this.getReady() && (dbxcode == 0 || dbxcode == 1) &&
                    atom.d2res > 0.0) {
                    // When the fused system is below 3D, the residual opens the next dimension
                    // instead of searching an orthogonal subspace.
                    if (realD < 3) {
                        debug.println("Less than 3D structure, open new dimension in D2 or D3");
                        if (realD == 0) {
                            System.err.println("Consistency error: 0D structure.");
                        } else {
                            if (realD == 1) {
                                debug.println("1D structure, place M2RES simply.");
                                // On a line, the residual is placed on the next free axis.
                                // Example: d2res=2.25 in 1D gives coord[1]=1.5.
                                atom.coord[realD] = Math.sqrt(atom.d2res);
                                Clean3D.FragmentAtomFinalItem fai = fuas.finalizeAtom(atom.storeID);
                            } else {
                                debug.println("2D structure, place M2RES +/-");
                                /* Add dimension with +/- result */
                                Clean3D.multiDim base = new Clean3D.multiDim(1,3);
                                // In a plane, the residual length is put on the z axis, with a
                                // sign row of +1 and one of -1. This finalizes two mirror-image
                                // selections.
                                base.putV(0, 2, Math.sqrt(atom.d2res));
                                Clean3D.multiDim signs = new Clean3D.multiDim(2,1);
                                signs.putV(0,0,+1.0);
                                signs.putV(1,0,-1.0);
                                Clean3D.FragmentAtomFinalItem fai = fuas.finalizeAtom(atom.storeID, base, signs);
                            }
                            if (this.getReady() && dbxcode == 1) {
                                Clean3D.FragmentAtomFinalItem fai = fuas.getFinal(fuas.getFinalSize()-1);
                                fai.opt_required = true;
                            }
                        }
                    }
                }
                if (this.getReady() && dbxcode == 1) {
                    /* Proximity: request optimization */
                    Clean3D.FragmentAtomFinalItem fai = fuas.getFinal(fuas.getFinalSize()-1);
                    fai.opt_required = true;
                }
            }
            /* In non-finalized atom but d2 to!=0, look for solutions and perform in space placement */
            if (!this.getReady() && Math.abs(atom.d2res) >= OPT_CP_EPS && atom.base.n < atom.base.d
                && realD >= 3) {
                /* Try to find orthogonal subspace with some distance and count candidates */
                debug.printHR();
                debug.println("<CENTER><B>In space placeme?</B></CENTER>");
                debug.println("Look for bases");
                /* Set up a temporary subspace obj. */
                subSpace ss = new subSpace(null);
                ss.setBase(atom.base);
                /* Generate orthos */
                ss.generateOrthogonalSubspace();
                // With no orthogonal vectors, the atom stays unfinalized.
                if (ss.ortho.n != 0) {
                    /* Basis available */
                    if (debug != null && debug.willPrint) {
                        debug.println("In-space orthogonals:");
                        ss.ortho.printDebug(debug);
                    }
                    int[] map = new int[2*ss.ortho.n];
                    /* Try options */
                    double l = Math.sqrt(Math.abs(atom.d2res));
                    double[] x1 = atom.getCoordinates();
                    if (debug != null && debug.willPrint) {
                        debug.Tstart();
                        debug.TprintBC(5, "Results:");
                        debug.Trow();
                        debug.TprintBC("#");
                        debug.TprintBC("Dir");
                        debug.TprintBC(2, "Res");
                        debug.TprintBC("Action");
                        debug.Trow();
                    }
                    Clean3D.FragmentAtomFinalItem fai = null;
                    multiDim signs = null; /* +/- */
                    for (int o = 0; o < ss.ortho.n; o++) {
                        // i1 takes only the values -1 and +1, and the loop exits at 1.0+2.0 >=
                        // 1.5.
                        for (double i1 = -1.0; i1 < 1.5; i1 += 2.0) {
                            double[] xc = V.plus(x1, V.dot(i1*l, ss.ortho.getV(o)));
                            int dbxcode = fuas.proximityCheck(atom, xc,
                                                          0.0,
                                                          el,
                                                          null, null,
                                                          null,
                                                          null, (debug != null && debug.willPrint) ?
                                                          debug : null);
                            if (debug != null && debug.willPrint) {
                                debug.TprintB(""+o);
                                debug.TprintC((i1 < 0.0) ? "-" : "+");
                                debug.TprintC(""+dbxcode);
                                String s = "";
                                if (dbxcode == 0) { s = "OK"; }
                                if ((dbxcode & 0x1) != 0) { s += "Close "; }
                                if ((dbxcode & 0x2) != 0) { s += "Mismatch "; }
                                if ((dbxcode & 0x4) != 0) { s += "ZeroMetrid"; }
                                debug.TprintC(s);
                            }
                            if (dbxcode == 0 || dbxcode == 1) {
                                // The final item is created at the first acceptable candidate,
                                // with room for up to two signed choices per orthogonal. Later
                                // acceptable candidates only add signs.
                                if (fai == null) {
                                    /* No solution yet, add solution attached to orthos */
                                    signs = new multiDim(2*ss.ortho.n, ss.ortho.n);
                                    fai = fuas.finalizeAtom(atom.storeID, ss.ortho, signs);
                                    debug.Tprint("Alloc and set");
                                } else { debug.Tprint("Set only"); }
                                /* Set the solution (plus or minus depending on i actual) */
                                signs.putV(signs.n,o,i1*l);
                                if (dbxcode == 1) {
                                    debug.Tprint("Set optreq flag");
                                    // An optimization request is set only for the selection just
                                    // added, when that candidate was merely too close.
                                    fai.setOptRequired(fai.getSelections()-1);
                                }
                            }
                            debug.Trow();
                        }
                    }
                    debug.Tstop();
                    if (debug != null && debug.willPrint && fai != null) {
                        debug.incLevel("Final item:");
                        fai.printout(debug);
                        debug.decLevel();
                    }
                } else { debug.println("No in-space orthogonals."); }
            }
        }
    }

}

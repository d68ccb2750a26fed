package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {
    
    /**
     * Molecule tables for the 3D force field. a is the atom count and b the bond count. Per-atom
     * arrays are indexed 0..a-1. ctab[i] and blist[i] are parallel, giving neighbour atoms and the
     * bonds that reach them.
     */
    public static class myMolecule implements Opt3D.MolCT {        
        Stopper aromaTimer = null;
        
        public int a = 0;
        public int[] anum = null;
        public int[] atomFlag = null;
        public double[][] coord = null;
        
        public int[] grinv = null;
        
        public int b = 0;
        public int[] bdesc = null, bat[] = null;
        public double[] blen = null;
        public int[][] /*to*/ctab = null, /*bond idx*/blist = null;
        public int[][] bonds = null;
        
        /**
         * Indexed first by the central atom a1, then by position. The three arrays are parallel.
         */
        public double[][] forcedAngleValue = null;
        public int[][]
        forcedAngleA0 = null,
        /*a1 = the selector*/forcedAngleA2 = null;
        
        public int[][] ligandPermutation = null;
        
        public int[][] SSSR = null;
        public int[] ringflags = null;
        public int[][] ringSet = null;
        public int[] rings = null;
        public int[][]
        atomToRing = null,
        atomToRingNextP = null,
        atomToRingPrevP = null,
        bondToRing = null;
        
        StereoCriteriaList stereo = null;
        boolean usePhantomAtomsForDreiding = false;
        
        myList pal = null;
        int[] atomProjection = null;
        
        double[][] atomLocalCoordinateScratch = null;
        int[] atomNumberScratch = null;
        
        /**
         * Works only through the MolCT interface, so any implementation can be printed. The
         * scratch arrays are overwritten for every bond.
         */
        static void printInnerCoordinates(debugPrintout dp, Opt3D.MolCT m) {
            dp.printBC("Molecule for force field inner coordinates");
            
            dp.printBC("Bond lengths");
            int[] a0 = m.getBAtom1();
            int[] a1 = m.getBAtom2();
            double[][] refa = m.getAtomLocalCoordinateScratch();
            int[] refi = m.getAtomNumberScratch();
            dp.Tstart();
            dp.Trow();
            dp.TprintBC("#");
            dp.TprintBC("a0");
            dp.TprintBC("a1");
            dp.TprintBC("length");
            for(int i=0;i<a0.length;i++) {
                dp.Trow();
                dp.TprintBC("" + i);
                dp.TprintBC("" + a0[i]);
                dp.TprintBC("" + a1[i]);
                         
                // The scratch slots must be filled with the two atom indices before
                // askLocalCoordinates(2) runs, because that call reads refi[0..1] and writes their
                // coordinates into refa[0..1]. Both scratch arrays must therefore hold at least
                // two entries.
                refi[0] = a0[i];
                refi[1] = a1[i];
                m.askLocalCoordinates(2);
                
                // Bond length is the square root of the difference vector dotted with itself. For
                // example, (0,0,0) and (1.2,0.9,0) give sqrt(2.25) = 1.5.
                dp.Tprint(debugPrintout.formatNumber(
                    Math.sqrt(V.dot(V.minus(refa[0], refa[1])))
                ));
                
            }
            dp.Tstop();
            
        }
        
        /**
         * Prints every table of the molecule as HTML. grinv, coord, anum, atomFlag, ctab, blist,
         * bonds, bat and bdesc must be non-null. The remaining arrays are checked for null before
         * use.
         */
        void printout(debugPrintout dp) {
            dp.print("<CENTER><B>Atoms</B></CENTER>");
            dp.print("Atoms: " + a + "");
            dp.Tstart();
            dp.Trow();
            dp.TprintBC("No");
            dp.TprintBC("Grinv");
            dp.TprintBC("Coord");
            dp.TprintBC("At.Num");
            dp.TprintBC("ligcfg");
            dp.TprintBC("Hybr");
            dp.TprintBC("Lig.permutation");
            dp.TprintBC("Req.par.");
            dp.TprintBC("Classification");
            dp.TprintBC("Rings");
            dp.TprintBC("Ring projection");
            dp.TprintBC("Next/Prev ring a.");
            
            for(int i=0;i<a;i++) {
                dp.Trow();
                dp.TprintBC("" + i);
                dp.TprintC("" + this.grinv[i]);
                dp.Tprint(
                    debugPrintout.formatNumber(this.coord[i][0]) + " "
                    + debugPrintout.formatNumber(this.coord[i][1]) + " "
                    + debugPrintout.formatNumber(this.coord[i][2])
                );
                dp.Tprint("" + this.anum[i]);
                
                // ligand configuration bits
                String s = "";
                // Mask 0xf80 keeps bits 128 to 2048. A label is printed only when exactly one of
                // these bits is set, so combinations and zero print an empty cell.
                switch(this.atomFlag[i] & 0xf80) {
                    
                    case 128:
                        s = "L0";
                        break;
                    case 256:
                        s = "L5";
                        break;
                    case 512:
                        s = "L6";
                        break;
                    case 1024:
                        s = "L8";
                        break;
                    case 2048:
                        s = "L12";
                        break;
                }
                dp.TprintC(s);
                
                // The hybridization flags are tested independently, so several labels can be
                // joined in one cell.
                dp.TprintC(
                    (isSet(this.atomFlag[i], 2) ? "S" : "")
                    + (isSet(this.atomFlag[i], 4) ? "SP" : "")
                    + (isSet(this.atomFlag[i], 8) ? "SP2" : "")
                    + (isSet(this.atomFlag[i], 16) ? "SP3" : "")
                    + (isSet(this.atomFlag[i], 1) ? "UNKNOWN" : "")
                );
                String ligperm = "-";
                if(this.ligandPermutation!=null && this.ligandPermutation[i]!=null) {
                    ligperm = "";
                    for(int k=0;k<this.ligandPermutation[i].length;k++) ligperm += this.ligandPermutation[i][k] + " ";
                }
                dp.TprintC(ligperm);
                dp.TprintC(isSet(this.atomFlag[i], 32) ? "PARITY SPEC." : "");
                
                // atom classification bits
                String s2 = "";
                // Mask 0x3000 keeps bits 4096 and 8192. Both set (12288) marks an inter-ring
                // backbone atom, 8192 alone a ring atom and 4096 alone a chain atom.
                switch(this.atomFlag[i] & 0x3000) {
                    case 12288:
                        s2 = "inter-ring backbone";
                        break;
                    case 8192:
                        s2 = "ring atom";
                        break;
                    case 4096:
                        s2 = "chain atom";
                        break;
                }
                dp.TprintC(s2);
                dp.TprintC(this.rings==null ? "" : this.rings[i]+"");
                String rings = "";
                String ringnp = "";
                if(this.atomToRing != null) {
                    for(int k=0;k<this.atomToRing[i].length;k++) {
                        rings += this.atomToRing[i][k] + " ";
                        // Whenever atomToRing is set, atomToRingNextP and atomToRingPrevP are
                        // assumed to have the same shape, since they are indexed with the same i
                        // and k.
                        ringnp += "(" + this.atomToRingNextP[i][k]+"/"+this.atomToRingPrevP[i][k] + ") ";
                    }
                }
                dp.TprintC(rings);
                dp.TprintC(ringnp);
            }
            dp.Tstop();
            
            dp.printBC("Forced bond angles");
            if(this.forcedAngleValue == null) dp.printB("No forced value");
            else {
                dp.Tstart();
                dp.Trow();
                dp.TprintBC(4, "All forced bond angles");
                dp.Trow();
                dp.TprintBC("a0");
                dp.TprintBC("a1");
                dp.TprintBC("a2");
                dp.TprintBC("a0-a1-a2");
                
                // Rows are indexed by the centre atom c. A null row means no forced angles on that
                // centre. forcedAngleA0 and forcedAngleA2 must have the same shape as
                // forcedAngleValue wherever it is non-null.
                for(int c=0;c<this.forcedAngleValue.length;c++) {
                    if(this.forcedAngleValue[c] == null) continue;
                    for(int k=0;k<this.forcedAngleValue[c].length;k++) {
                        dp.Trow();
                        dp.TprintBC("" + this.forcedAngleA0[c][k]);
                        dp.TprintBC("" + c);
                        dp.TprintBC("" + this.forcedAngleA2[c][k]);
                        dp.TprintBC("" + this.forcedAngleValue[c][k]);
                    }
                }
                dp.Tstop();
            }
            
            dp.Tstart();
            dp.Trow();
            dp.TprintBC(4, "All desired bond angles");
            dp.Trow();
            dp.TprintBC("a0");
            dp.TprintBC("a1");
            dp.TprintBC("a2");
            dp.TprintBC("a0-a1-a2");
            
            // Every unordered neighbour pair of a centre atom is listed once (k > i). For example,
            // an atom with 3 neighbours yields 3 rows and one with 4 yields 6.
            for(int c=0;c<this.a;c++) {
                for(int i=0;i<this.ctab[c].length;i++) {
                    int a0 = this.ctab[c][i];
                    for(int k=i+1;k<this.ctab[c].length;k++) {
                        int a2 = this.ctab[c][k];
                        dp.Trow();
                        dp.TprintBC("" + a0);
                        dp.TprintBC("" + c);
                        dp.TprintBC("" + a2);
                        dp.TprintBC("" + getBangl(a0, c, a2));
                    }
                }
            }
            dp.Tstop();
            
            dp.print("<CENTER><B>BONDS</B></CENTER>");
            dp.print("Bonds: " + this.b + "");
            dp.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD><TD><B>BondToRing</B></TD></TR>");
            for(int i=0;i<this.b;i++) {
                String s = "";
                if(this.bondToRing != null) {
                    for(int k=0;k<this.bondToRing[i].length;k++) s += " " + this.bondToRing[i][k];
                }
                // The bond endpoints come from bat[0] and bat[1]. blen may still be null, in which
                // case N/A is printed.
                dp.print("<TR><TD><B>" + i + "</B></TD><TD>" + this.bat[0][i] + "</TD><TD>" + this.bat[1][i] + "</TD><TD>" + (this.blen==null?"N/A":(this.blen[i] + "")) + "</TD><TD>"
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_SINGLE) ? "1x" : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_DOUBLE) ? "2x" : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_TRIPLE) ? "3x" : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_AROMATIC) ? "Ar" : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_O_UNKNOWN) ? "?" : "")
                    + "</TD><TD>"
                    + (isSet(bdesc[i], myMoleculeConstants.B_R_INRING) ? "InRing " : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_R_INSMALLRING) ? "InSmallRing " : "")
                    + (isSet(bdesc[i], myMoleculeConstants.B_R_INMEDIUMRING) ? "InMediumRing " : "")
                    + "</TD><TD>"
                    + s
                    + "</TD></TR>"
                );
                
            }
            dp.print("</TABLE>");
            
            dp.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
            dp.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD></TR>");
            for(int i=0;i<this.ctab.length;i++) {
                dp.print("<TR><TD><B>" + i + "</B></TD><TD>");
                for(int k=0;k<this.ctab[i].length;k++) {
                    dp.print(this.ctab[i][k] + (k<this.ctab[i].length-1 ? ", " : ""));
                }
                dp.print("</TD><TD>");
                for(int k=0;k<this.blist[i].length;k++) {
                    dp.print(this.blist[i][k] + (k<this.blist[i].length-1 ? ", " : ""));
                }
                dp.print("</TD></TR>");
            }
            dp.print("</TABLE>");
            
            dp.print("<CENTER><B>RINGS</B></CENTER>");
            if(this.SSSR==null) dp.println("N/A");
            else {
                dp.print("Rings: " + this.SSSR.length + "");
                dp.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Atoms</B></TD><TD><B>Flags</B></TD></TR>");
                for(int i=0;i<this.SSSR.length;i++) {
                    String s = "";
                    if(this.ringflags!=null) {
                        if((this.ringflags[i] & myMoleculeConstants.R_AROMATIC) != 0) s = "AROMATIC";
                        // The two ring labels are appended without a separator, so a ring with
                        // both bits set shows AROMATICSMALL.
                        if((this.ringflags[i] & 2) != 0) s += "SMALL";
                    }
                    dp.print("<TR><TD><B>" + i + "</B></TD><TD>");
                    for(int k=0;k<this.SSSR[i].length;k++) {
                        dp.print(this.SSSR[i][k] + (k<this.SSSR[i].length-1 ? ", " : ""));
                    }
                    dp.print("</TD><TD>" + s + "</TD></TR>");
                }
                dp.print("</TABLE>");
            }
            
            dp.printBC("Stereo criteria list:");
            if(this.stereo==null) dp.println("No list.");
            else {
                dp.println("Items: " + this.stereo.getSize());
                for(int i=0;i<this.stereo.getSize();i++) {
                    dp.printB("Item " + i + ":");
                    this.stereo.get(i).printout(dp);
                }
            }
            
            dp.printB("Use phantom atoms: " + this.usePhantomAtomsForDreiding);
            dp.printB("Atom projection table:");
            dp.printVector(this.atomProjection);
            dp.printB("Phantom atom list:");
            if(this.pal==null) dp.println("NULL");
            else {
                for(int i=0;i<this.pal.items;i++) {
                    StereoCriteriaList.PhantomAtomDescriptor pad = (StereoCriteriaList.PhantomAtomDescriptor)this.pal.get(i);
                    pad.printout(dp);
                }
            }
            
            dp.print("<CENTER><B>Fused ring sets:</B></CENTER>");
            if(this.ringSet==null) dp.println("N/A");
            else {
                dp.print("Ring sets: " + this.ringSet.length + "");
                dp.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Rings</B></TD></TR>");
                for(int i=0;i<this.ringSet.length;i++) {
                    dp.print("<TR><TD><B>" + i + "</B></TD><TD>");
                    for(int k=0;k<this.ringSet[i].length;k++) {
                        dp.print(this.ringSet[i][k] + (k<this.ringSet[i].length-1 ? ", " : ""));
                    }
                    dp.print("</TD></TR>");
                }
                dp.print("</TABLE>");
            }
            
            dp.print("<CENTER><B>Atom-Atom to bond association</B></CENTER>");
            dp.print("<TABLE BORDER=1>");
            dp.print("<TR><TD></TD><TD>");
            for(int i=0;i<this.a;i++) {
                dp.print("<TD><B>" + i + "</B></TD>");
            }
            dp.print("</TR>");
            for(int i=0;i<this.a;i++) {
                dp.print("<TR><TD><B>" + i + "</B></TD><TD>");
                for(int k=0;k<this.a;k++) {
                    // A value of -1 means no bond. Empty cells get a non-breaking space only in
                    // rows and columns whose index is a multiple of 10.
                    dp.print("<TD>" + (this.bonds[i][k] == -1 ? ((i%10 != 0 && k%10 != 0) ? "" : "&nbsp;") : (this.bonds[i][k]+"")) + "</TD>");
                }
                dp.print("</TD></TR>");
            }
            dp.print("</TABLE>");
            
            if(this.aromaTimer != null) {
                // stop() is called on the timer here, so printing also ends the aromatization
                // timing.
                dp.println("Aromatize: " + aromaTimer.stop() + " ms");
            }
        }
        
    }
    
    public static class StereoCriteriaList {
        myList items = null;
        
        /**
         * Type code 1 marks CIS, 2 TRANS, 3 EVEN and 4 ODD. The item's type is fixed by which add
         * method creates it.
         */
        public StereoCriteriaItem addCIS(int a0, int a1, int a2, int a3) {
            StereoCriteriaItem sci = new StereoCriteriaItem(a0, a1, a2, a3, 1);
            items.add(sci);
            return sci;
        }
        
        public StereoCriteriaItem addTRANS(int a0, int ac1, int ac2, int a3) {
            StereoCriteriaItem sci = new StereoCriteriaItem(a0, ac1, ac2, a3, 2);
            items.add(sci);
            return sci;
        }
        
        public StereoCriteriaItem addEVEN(int center, int[] N, boolean[] IM) {
            StereoCriteriaItem sci = new StereoCriteriaItem(center, N, IM, 3);
            items.add(sci);
            return sci;
        }
        
        public StereoCriteriaItem addODD(int center, int[] N, boolean[] IM) {
            StereoCriteriaItem sci = new StereoCriteriaItem(center, N, IM, 4);
            items.add(sci);
            return sci;
        }
        
        public StereoCriteriaItem get(int i) {
            return (StereoCriteriaItem)items.get(i);
        }
        
        public int getSize() {
            return items.size();
        }
        
        public boolean checkStereo(coordinateQuery cq, int focusAtom, debugPrintout dp) {
            if(dp != null) dp.printBC("Stereo check");
            boolean isOK = true;
            for(int i=0;i<this.getSize();i++) {
                StereoCriteriaItem sci = this.get(i);
                if(dp != null) dp.printB("See criterion #" + i);
                // A negative focusAtom checks every criterion. Skipped criteria do not affect the
                // result, so an empty list, or one with nothing checkable, returns true.
                if((focusAtom >= 0 && !sci.isInvolved(focusAtom)) || !sci.canCheck(cq, dp)) {
                    if(dp != null) dp.println("not involved or cannot check.");
                    continue;
                }
                if(dp != null) dp.println(" Checking criterion #" + i);
                // The non-short-circuit &= keeps running and printing the remaining criteria after
                // one has already failed.
                isOK &= sci.check(cq, dp);
            }
            return isOK;
        }
        
        public boolean checkStereo(coordinateQuery cq, debugPrintout dp) {
            // -1 means no focus atom, so every checkable criterion is tested.
            return this.checkStereo(cq, -1, dp);
        }
        
        public StereoCriteriaList cloneWithProjection(int[] atomPermutationTable, debugPrintout dp) {
            if(dp != null) {
                dp.printBC("Clone criteria list with projection");
                dp.println("Permutation table (orig)->(new)");
                dp.printVector(atomPermutationTable);
            }
            StereoCriteriaList scl = new StereoCriteriaList(this.getSize());
            for(int i=0;i<this.getSize();i++) {
                // An item whose clone comes back null is dropped, so the new list can be shorter
                // than this one.
                StereoCriteriaItem src = this.get(i).cloneWithPermutation(atomPermutationTable, dp);
                if(src == null) {
                    continue;
                }
                scl.items.add(src);
            }
            return scl;
        }
        
        public myList createPhantomAtomList(coordinateQuery cq, debugPrintout dp) {
            if(dp != null) dp.printB("Create phantom atom list");
            myList ml = new myList(this.getSize());
            // Each criterion may add any number of descriptors, including none.
            for(int i=0;i<this.getSize();i++) this.get(i).addPhantomAtomDescriptors(cq, ml, dp);
            return ml;
        }
        
        public static class PhantomAtomDescriptor {
            double[] coord = null;
            int ba = -1;
            int type = -1;
            int[] il = null;
            /**
             * type and il keep their defaults of -1 and null here. printout dereferences il, so il
             * must be set before printing.
             */
            public PhantomAtomDescriptor(double[] coord, int ba) {
                this.coord = coord;
                this.ba = ba;
            }
            public void printout(debugPrintout dp) {
                dp.Tstart();
                dp.Trow();
                dp.TprintBC(2, "Phantom atom descriptor ");
                dp.Trow();
                dp.TprintBC("Coordinates:");
                dp.Tprint(
                    debugPrintout.formatNumber(this.coord[0]) +" "+
                    debugPrintout.formatNumber(this.coord[1]) +" "+
                    debugPrintout.formatNumber(this.coord[2])
                );
                dp.Trow();
                dp.TprintBC("Bonded atom:");
                dp.Tprint(this.ba +"");
                dp.Trow();
                dp.TprintBC("Type:");
                dp.Tprint(this.type + "");
                dp.Trow();
                dp.TprintBC("Index list:");
                String s = "";
                for(int i=0;i<this.il.length;i++) s += this.il[i] + " ";
                dp.Tprint(s);
                dp.Tstop();
            }
        }
        
        public StereoCriteriaList(int s) {
            // This is the only place items is created. A list must be built through this
            // constructor before any add or get.
            this.items = new myList(s);
        }
        
        public interface coordinateQuery {
            /**
             * Returns the coordinates of atom i. isPlaced tells whether atom i already has
             * coordinates.
             */
            double[] get(int i);
            
            boolean isPlaced(int i);
        }
        
    }

}

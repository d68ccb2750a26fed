package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

public class Clean3D extends MarvinModule implements CallbackIface {

/**
 * Connection table of one molecule with per-atom flag bits, per-bond order bits and lengths, and
 * ring data derived from SSSR. Atoms are indexed 0..a-1 and bonds 0..b-1 throughout.
 */
public static class myMolecule implements Opt3D.MolCT {
    // atom count
    public int a = 0;
    public int[] atomFlag = null;

    public int chainCenterCandidate = -1; 
    
    // bond count
    public int b = 0;
    public int[] bdesc = null;
    public double[] blen = null;

    public int[][] ctab = null;
    public int[][] bonds = null;

    public double[][] forcedAngleValue = null;
    public int      [][] forcedAngleA0 = null;
    public int      [][] forcedAngleA2 = null;
    
    //SSSR all ring vector
    public int [][] SSSR = null;

    public int[] rings = null;
    public int[][] atomToRing = null;
    public int[][] atomToRingNextP = null;
    public int[][] atomToRingPrevP = null;
    public int[][] bondToRing = null;

    double[] atomCoordinateScratch = null;

    void assignForcedAngles(debugPrintout dP) {
        if (dP!=null) dP.printBC("Assign forced angles");
        Vector v1 = new Vector();
        Vector v2 = new Vector();
        boolean isForcedAngleAdded = false;
        if (SSSR==null) return;
        
        //Ring triangle
        if (dP!=null) dP.printB("Look for ring triangles");
        {
        for ( int ii=0;ii<SSSR.length;ii++ ) {
            if ( SSSR[ii].length==3 ) {
                for ( int i=0;i<3;i++ ) {
                    int a0 = SSSR[ii][i];
                    int a1 = SSSR[ii][(i+1)%3];
                    int a2 = SSSR[ii][(i+2)%3];
                    double ba0a1 = blen[bonds[a0][a1]];
                    double ba1a2 = blen[bonds[a1][a2]];
                    double ba2a0 = blen[bonds[a2][a0]];
                    // law of cosines
                    double numerator = -sqr(ba2a0) + sqr(ba0a1) + sqr(ba1a2);
                    double denominator = 2 * ba0a1 * ba1a2;
                    double angle = 60.0;
                    // If a bond length is zero, or rounding pushes the cosine outside -1..1, the
                    // angle keeps its 60 degree default. For three equal lengths of 1.5, the
                    // cosine is 2.25/4.5 = 0.5, which gives 60 degrees.
                    if ( denominator != 0.0 ) {
                        double cosa = numerator/(denominator);
                        if ( cosa>=-1.0 && cosa<=+1.0 ) 
                            angle = Math.acos(cosa) * 180.0 / Math.PI;
                    }
                    // The end atoms are stored smallest first so the same angle reached from
                    // either direction compares equal. The vertex atom always stays in the middle.
                    if (a0<a2) v1.add(new int[] {a0,a1,a2});
                    else       v1.add(new int[] {a2,a1,a0});
                    v2.add(new Double(angle));
                    isForcedAngleAdded = true;
                }
            }
        }
        }

        //ferrocene like substructure
        if (dP!=null) dP.printB("Look for ferrocene like substructures");
        Vector v_ringindex = new Vector();
        Vector v_ligands = new Vector();
           for ( int ii=0;ii<SSSR.length;ii++ ) {
             // Only rings of up to six atoms are checked for ligands bonded to every ring atom.
             if (SSSR[ii].length<7) {
               int[] common_ligands = null;
               // neighbours of the first ring atom that every ring atom shares
               int atom0 = SSSR[ii][0];
               // Starts from all neighbours of the first ring atom. An entry is set to -1 as soon
               // as some other ring atom is not bonded to it, so the survivors are bonded to the
               // whole ring.
               common_ligands = new int[ctab[atom0].length];
               {for (int i=0;i<ctab[atom0].length;i++) common_ligands[i] = ctab[atom0][i];}
               for (int i=1;i<SSSR[ii].length;i++) {
                 int atomi = SSSR[ii][i];
                 for (int j=0;j<common_ligands.length;j++)  if (common_ligands[j]!=-1){
                  boolean isSet = false;
                  for (int k=0;k<ctab[atomi].length;k++) {
                    if (common_ligands[j]==ctab[atomi][k]) {isSet=true;break;}
                  }
                  if (!isSet) common_ligands[j]=-1;
                 }
               }
               int n_common_ligand = 0;
               {for (int i=0;i<common_ligands.length;i++){if (common_ligands[i]!=-1) {n_common_ligand++;}}}
               if (n_common_ligand!=0) {
                 v_ringindex.add(new Integer(ii));
                 int[] ar1 = new int[n_common_ligand];
                 int cc = 0;
                 {for (int i=0;i<common_ligands.length;i++) {if (common_ligands[i]!=-1) {ar1[cc++] = common_ligands[i];}}}
                 v_ligands.add(ar1);
                 if (dP!=null) dP.println("Found "+n_common_ligand+" common ligand");
                                 if (dP!=null) dP.println("New bond angle in ring="+(180.0-360/SSSR[ii].length));
                                 //Measure angles in rings
                                 {for (int i=0;i<SSSR[ii].length;i++) {
                                   int a0 = SSSR[ii][i];
                                   int a1 = SSSR[ii][(i+1)%SSSR[ii].length];
                                   int a2 = SSSR[ii][(i+2)%SSSR[ii].length];
                                   
                                   int[] trip = null;
                                   if (a0<a2) trip = new int[] {a0,a1,a2};
                                   else       trip = new int[] {a2,a1,a0};
                                   
                                   boolean isSet = false;
                                   // A triple already present is not added again. Angles from
                                   // three-membered rings were added first, so they win over the
                                   // regular-polygon value.
                                   for (int i2=0;i2<v1.size();i2++) {
                                     int[] t = (int[])v1.get(i2);
                                     if (t[0]==trip[0] && t[1]==trip[1] && t[2]==trip[2]) {
                                       isSet = true;
                                     }
                                   }
                                   if (!isSet) { 
                                           v1.add(trip);
                                           // 360/n is integer division. It is exact for the ring
                                           // sizes reached here (3..6), so n=5 gives 108 and n=6
                                           // gives 120.
                                           v2.add(new Double(180.0-360/SSSR[ii].length));
                                           isForcedAngleAdded = true;
                                   }
                                 }}
               }
             }
           }
          // Pairs up the rings that have common ligands. If two rings share a ligand, each ring
          // atom, the shared ligand and each atom of the other ring get a forced angle of 109
          // degrees. If they share several ligands, only the last match found is used.
          for (int i0=0;i0<v_ringindex.size()-1;i0++) {
          int ii = ((Integer)v_ringindex.get(i0)).intValue();
          int[] ar1 = (int[])v_ligands.get(i0);
           for (int i1=i0+1;i1<v_ringindex.size();i1++) {
            int jj = ((Integer)v_ringindex.get(i1)).intValue();
            int[] ar2 = (int[])v_ligands.get(i1);
             boolean isSet = false;
             int atomIndex = -1;
             for (int k1=0;k1<ar1.length;k1++) {
              for (int k2=0;k2<ar2.length;k2++) {
               if (ar1[k1]==ar2[k2]) {
                isSet=true;
                atomIndex=ar1[k1];
               }
              }
             }
             if (isSet) {
              {for (int i=0;i<SSSR[ii].length;i++) {
                for (int j=0;j<SSSR[jj].length;j++) {
                                    int a0 = SSSR[ii][i];
                                    int a1 = atomIndex;
                                    int a2 = SSSR[jj][j];
                                   
                                    int[] trip = null;
                                    if (a0<a2) trip = new int[] {a0,a1,a2};
                                    else       trip = new int[] {a2,a1,a0};
                                   
                                    boolean isSet1 = false;
                                    for (int i2=0;i2<v1.size();i2++) {
                                     int[] t = (int[])v1.get(i2);
                                     if (t[0]==trip[0] && t[1]==trip[1] && t[2]==trip[2]) {
                                       isSet1 = true;
                                     }
                                    }
                                    if (!isSet1) {
                                           v1.add(trip);
                                           //set for sp3
                                            v2.add(new Double(180.0-71.0));
                                           isForcedAngleAdded = true;
                                    }
                }
              }}
             }
           }
          }
            // The forced angle arrays are replaced only when some angle was found. Otherwise they
            // keep their earlier contents.
            if (isForcedAngleAdded) {
            forcedAngleValue = new double[a][];
            forcedAngleA0 = new int[a][];
            forcedAngleA2 = new int[a][];
            //Set arrays
            int[] counters = new int[a];
            for (int i=0;i<v1.size();i++) {
                counters[((int[])v1.get(i))[1]]++;
            }
            for ( int ii=0;ii<a;ii++ ) {
                if ( counters[ii] != 0 ) {
                    forcedAngleValue[ii] = new double[counters[ii]];
                    forcedAngleA0[ii] = new int[counters[ii]];
                    forcedAngleA2[ii] = new int[counters[ii]];
                    counters[ii] = 0;
                }
            }
            for ( int i=0;i<v1.size();i++ ) {
                int[] trip = (int[])v1.get(i);
                double v = ((Double)v2.get(i)).doubleValue();

                forcedAngleValue[trip[1]][counters[trip[1]]] = v;
                forcedAngleA0[trip[1]][counters[trip[1]]] = trip[0];
                forcedAngleA2[trip[1]][counters[trip[1]]] = trip[2];
                counters[trip[1]]++;
            }
            }
    }

    /**
     * Requires SSSR and bonds to be set. rings[i] counts the SSSR rings that contain atom i. For
     * each of those rings, atom i gets the ring index and its next and previous ring atoms, with
     * wraparound. For ring {4,7,9}, atom 4 gets prev 9 and next 7.
     */
    void assignRingDerivedInfos() {
            rings = new int[a];
            atomToRing = new int[a][];
            atomToRingNextP = new int[a][];
            atomToRingPrevP = new int[a][];
            for ( int ii=0;ii<SSSR.length;ii++ ) {
                for ( int i=0;i<SSSR[ii].length;i++ ) {
                    rings[SSSR[ii][i]]++;
                }
            }
            for ( int i=0;i<a;i++ ) {
                atomToRing[i] = new int[rings[i]];
                atomToRingNextP[i] = new int[rings[i]];
                atomToRingPrevP[i] = new int[rings[i]];
            }
            int[] counters = new int[a];
            for ( int ii=0;ii<SSSR.length;ii++ ) {
                for ( int i=0;i<SSSR[ii].length;i++ ) {
                    int index = SSSR[ii][i];
                    int index_prev = SSSR[ii][(i-1<0)?(SSSR[ii].length-1):(i-1)];
                    int index_next = SSSR[ii][(i+1==SSSR[ii].length)?(0):(i+1)];
                    atomToRing[index][counters[index]] = ii;
                    atomToRingNextP[index][counters[index]] = index_next;
                    atomToRingPrevP[index][counters[index]] = index_prev;
                    counters[index]++;
                }
            }
         
            // bonds[a0][a1] must give a valid bond index for every pair of consecutive ring atoms.
            // bondToRing is built with the same count-then-fill scheme.
            counters = new int[b];
            for ( int ii=0;ii<SSSR.length;ii++ ) {
                for ( int i=0;i<SSSR[ii].length;i++ ) {
                    int n_next = (i+1)%SSSR[ii].length;
                    int a0 = SSSR[ii][i];
                    int a1 = SSSR[ii][n_next];
                    int bond = bonds[a0][a1];
                    counters[bond]++;
                }
            }
            bondToRing = new int[b][];
            for ( int i=0;i<b;i++ ) {
                bondToRing[i] = new int[counters[i]];
                counters[i] = 0;
            }
            for ( int ii=0;ii<SSSR.length;ii++ ) {
                for ( int i=0;i<SSSR[ii].length;i++ ) {
                    int n_next = (i+1)%SSSR[ii].length;
                    int a0 = SSSR[ii][i];
                    int a1 = SSSR[ii][n_next];
                    int bond = bonds[a0][a1];

                    bondToRing[bond][counters[bond]] = ii;
                    counters[bond]++;
                }
            }
    }       

    void assignAtomClassification() {
        assignAtomClassification(null);
    }
    void assignAtomClassification(debugPrintout dP) {
        if (dP!=null) {
            // Dropping dP when it will not print lets every later null check skip the debug work.
            if ( !dP.willPrint ) dP = null;
        }
        if (dP!=null) dP.println("Entering assignAtomClassification()");
        final int C_UNASSIGNED = 0;
        final int C_CHAIN = 1;
        final int C_RING = 2;
        final int C_BOTH = 3;
        // backbone classification bits of atomFlag
        final int B_BBC = 0x3000;
        final int B_CHAINATOM = 0x1000;
        final int B_RINGATOM = 0x2000;
        final int B_INTERRINGBACKBONE = 0x3000;
        int[] atomTypes = new int[a];
        int[] atomOrders = new int[a];
        
        // Ring atoms are marked first, so chain peeling stops at them.
        for ( int i=0;i<SSSR.length;i++ ) {
            for ( int j=0;j<SSSR[i].length;j++ ) {
                atomTypes[SSSR[i][j]] = C_RING;
            }
        }
        // peel chains from their ends inwards, one layer per pass
        boolean modif = true;
        int order = 0;
        // The loop ends after a pass that assigns nothing. Atoms still unassigned then have at
        // least two non-chain neighbours, as between two rings.
        while ( modif ) {
            modif = false;
            for ( int i=0;i<a;i++ ) {
                if ( atomTypes[i] == C_UNASSIGNED ) {
                    int unassigned = 0;
                    int maxC = 0;
                    for ( int n=0;n<ctab[i].length;n++ ) {
                        int adj = ctab[i][n];
                        if ( atomTypes[adj] != C_CHAIN ) { // ignore possible leaf
                            unassigned++;
                        } else {
                            maxC = Math.max(maxC,atomOrders[adj]);
                        }
                    }
                    // Pass number order peels one layer of chain atoms. An atom joins when at most
                    // one neighbour is not yet chain (ring atoms count here) and its highest chain
                    // neighbour is from the previous layer. For propane 0-1-2, pass 0 gives atoms
                    // 0 and 2 order 1 and pass 1 gives atom 1 order 2. The last atom taken lies in
                    // the innermost layer.
                    if ( unassigned <= 1 && maxC == order ) {
                        atomTypes[i] = C_CHAIN;
                        atomOrders[i] = maxC + 1;
                        chainCenterCandidate = i;
                        modif = true;
                    }
                }
            }
            order++;
        }

        for ( int i=0;i<a;i++ ) {
            if ( atomTypes[i] == C_UNASSIGNED )
                atomTypes[i] = C_BOTH;
        }
        for ( int i=0;i<a;i++ ) {
            int atombond = 0;
            switch ( atomTypes[i] ) {
                case C_CHAIN:
                atombond = B_CHAINATOM;
                break;
                case C_RING:
                atombond = B_RINGATOM;
                break;
                case C_BOTH:
                atombond = B_INTERRINGBACKBONE;
                break;
            }
            // Clears only the two backbone bits. The other atomFlag bits, such as hybridisation
            // and parity, are kept.
            atomFlag[i] = ( atomFlag[i] & ~B_INTERRINGBACKBONE) | atombond;
        }

        if ( dP != null ) {
            dP.println("Atom classification done");
            dP.Tstart(); dP.Trow();
            dP.TprintBC("No");
            dP.TprintBC("Flag");
            dP.TprintBC("Type");

            for ( int i=0;i<a;i++ ) {
            dP.Trow();
                dP.TprintBC(i+"");
                    int val = atomFlag[i]&B_BBC;
                    dP.TprintC(val+"");
                    switch (val & B_BBC) {
                    case B_CHAINATOM: dP.TprintC("Chain atom");
                    break;
                    case B_RINGATOM: dP.TprintC("Ring atom");
                    break;
                    case B_INTERRINGBACKBONE: dP.TprintC("Inter-ring backbone atom");
                    break;
                    }
            }
        }
    }        

            /**
             * True only when every bit of check is set in val.
             */
            static boolean isSet(int val, int check) {
                return (val & check) == check;
            }
            /**
             * True only for exactly two bonds of type 2.
             */
            static boolean has2doubleBond(MolAtom atom) {
                int doubleCount = 0;
                for ( int m=0;m<atom.getEdgeCount();m++ ) {
                    MolBond b = (MolBond)atom.getEdge(m);
                    if ( b.getType() == 2 ) doubleCount++;
                }
                return ( doubleCount == 2 );
            }

            // hybridisation flags of atomFlag
            public boolean isHybS(int id) {
                return isSet(atomFlag[id], 2);
            }
            public boolean isHybSP(int id) {
                return isSet(atomFlag[id], 4);
            }
            public boolean isHybSP2(int id) {
                return isSet(atomFlag[id], 8);
            }
            public boolean isHybSP3(int id) {
                return isSet(atomFlag[id], 16);
            }

            //Bond query
            public boolean isSingle(int b) {
                return ((bdesc[b] & myMoleculeConstants.B_O_SINGLE) != 0);
            }
            public boolean isSingle(int i,int j) {
                return isSingle(getBond(i,j));
            }
            public boolean isDouble(int b) {
                return ((bdesc[b] & myMoleculeConstants.B_O_DOUBLE) != 0);
            }
            public boolean isDouble(int i,int j) {
                return isDouble(getBond(i,j));
            }
            public boolean isTriple(int b) {
                return ((bdesc[b] & myMoleculeConstants.B_O_TRIPLE) != 0);
            }
            public boolean isTriple(int i,int j) {
                return isTriple(getBond(i,j));
            }
            public boolean isAromatic(int b) {
                return ((bdesc[b] & myMoleculeConstants.B_O_AROMATIC) != 0);
            }
            public boolean isAromatic(int i,int j) {
                return isAromatic(getBond(i,j));
            }
            /**
             * Bit 32 of atomFlag marks a specified parity.
             */
            public boolean isParitySpecified(int id) {
                return isSet(atomFlag[id], 32);
            }
        /**
         * Coordinates are read from the scratch array right after each askCoordinates call.
         * molecule must hold at least as many atoms as molct, in the same order.
         */
        static void fillMoleculeCoordinates( Opt3D.MolCT molct, Molecule molecule ) {
            double[] coord = molct.getAtomCoordinateScratch();
            int[] elemnos = molct.getAtomNumbers();
            for ( int i=0;i<elemnos.length;i++ ) {
                MolAtom atom1 = molecule.getAtom(i);
                molct.askCoordinates(i);
                atom1.setXYZ( coord[0], coord[1], coord[2] );
            }
        }
        static Molecule constructMolecule( Opt3D.MolCT molct ) {
            Molecule ret = new Molecule();
            int[] elemnos = molct.getAtomNumbers();
            double[] coord = molct.getAtomCoordinateScratch();
            for ( int i=0;i<elemnos.length;i++ ) {
                MolAtom atom = new MolAtom( elemnos[i] );
                molct.askCoordinates(i);
                atom.setXYZ( coord[0], coord[1], coord[2] );
                ret.add(atom);
            }
            int[] a1 = molct.getBAtom1();
            int[] a2 = molct.getBAtom2();
            int[] bo = molct.getBondOrders();
            for ( int i=0;i<a1.length;i++ ) {
                MolBond bond = new MolBond( ret.getAtom(a1[i]),
                                            ret.getAtom(a2[i]) );
                // Bond orders 2, 3, 6 and 4 are mapped to flag values. Any other order leaves the
                // new bond's flags unchanged.
                switch(bo[i]) {
                    case 2:    bond.setFlags(1);
                    break;
                    case 3: bond.setFlags(4);
                    break;
                    case 6: bond.setFlags(3);
                    break;
                    case 4: bond.setFlags(2);
                    break;
                }
                ret.add(bond);
            }
            return ret;
        }
        
        public void writeMolecule(beldetia.struc.Molecule ve, String filename) {
          try {
            // Appends to a file under the relative DEBUG directory. Any exception is swallowed, so
            // a missing directory just means nothing is written.
            PrintStream out = new PrintStream(new FileOutputStream("DEBUG/"+filename,true));
            out.print(ve.toFormat("mol"));
            out.close();
          } catch (Exception e) {}
        }
        /**
         * Writes a button into the debug page that opens id.html. That page shows the molecule
         * file id_conf.mol, whose name is returned. The popup window is 350x420 for one 300x300
         * cell, and the applet is 322x342.
         */
        public String writeMoleculeApplet(beldetia.struc.Molecule ve, debugPrintout debug, String selection, String debugname, String filename, MolAppletRecorder mar) {
                      boolean b_implicitHOnSide = true;
                      int cols = 1;
                      int rows = 1;
                      int visibleRows = 1;
                      int width = 300;
                      int height = 300;
                      String id = getNewStringID();
                      String scriptfilename = id+".html";
                debug.print("<script type=\"text/javascript\">\n");
                debug.print("<!--\n");
                debug.print("function NewWindow_"+id+"( ){\n");
                debug.print("    MyExample=window.open(\""+id+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(0+width*cols+50)+",height="+(120+height*visibleRows)+"\");\n");
                debug.print("}\n");
                debug.print("// -->\n");
                debug.print("</script>\n");
                debug.print("<FORM>");
                debug.print("<input type=\"button\" value=\""+debugname+"\" OnClick=\"NewWindow_"+id+"()\")\">");
                debug.print("</FORM>");
                
                                //Make applet parameters
                                debugPrintHTML localdebug = new debugPrintHTML("DEBUG/"+scriptfilename);
                                String parameters = id+"_conf.mol";
                                String message1 = filename+" "+parameters;
                                localdebug.print("<CENTER>"+message1+"</CENTER><BR>");
                localdebug.print("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(22+width*cols)+" HEIGHT="+(42+height*visibleRows)+">\n");
                localdebug.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
                                localdebug.print("<param NAME=\"border\" VALUE=\"1\">\n");
                                localdebug.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
                                localdebug.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
                                localdebug.print("<param NAME=\"visibleRows\" VALUE=\""+visibleRows+"\">\n");
                                if (b_implicitHOnSide) {localdebug.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");}
                                localdebug.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
                                localdebug.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
                                localdebug.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
                localdebug.print("<param NAME=\"param\" VALUE=\":M:"+width+":"+height+":L:10\">\n");

                    String filename2 = parameters;
                    writeMolecule(ve,filename2);
                    String infomessage="descriptor string";
                    if (mar!=null) {
                        // The recorder, if any, gets the same file name and selection as the page.
                        mar.add(filename2,selection,infomessage);
                    }
                    
                       localdebug.print("<param NAME=\"cell"+0+"\" VALUE=\"|"+filename2+"|"+infomessage+"\">\n");
                    if (selection!=null)  {
                        localdebug.print("<param NAME=\"selection0\" VALUE=\""+selection+"\">\n");
                    }
                
                localdebug.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
                localdebug.print("</applet></CENTER>\n");
                localdebug.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
                localdebug.close();
                                return filename2;
        }
        
        static void printout( debugPrintout dP, Opt3D.MolCT molct ) {
            dP.printBC("Molecule for force field");
            dP.printBC("Atoms");

            int[] elemnos = molct.getAtomNumbers();
            double[] coords = molct.getAtomCoordinateScratch();
            dP.printB("Atoms: "+elemnos.length);
            dP.Tstart();
            dP.Trow();
            dP.TprintBC(3,"Atoms");
            dP.Trow();
            dP.TprintBC("#");
            dP.TprintBC("Atomic number");
            dP.TprintBC(3,"Minkowski coordinates");


            for ( int i=0;i<elemnos.length;i++ ) {
                dP.Trow();
                dP.TprintBC(i+""); 
                dP.Tprint(elemnos[i]+"");
                molct.askCoordinates(i);
                // Prints as many coordinate columns as the scratch array holds, though the header
                // spans three.
                for ( int j=0;j<coords.length;j++ )
                    dP.Tprint(debugPrintout.formatNumber(coords[j]));
            }
            dP.Tstop();

            dP.printBC("Bonds");
            int[] a1 = molct.getBAtom1();
            int[] a2 = molct.getBAtom2();
            int[] ord = molct.getBondOrders();
            dP.printB("Bonds: "+a1.length);
            dP.Tstart();
            dP.Trow();
            dP.TprintBC(4,"Bonds");
            dP.Trow();
            dP.TprintBC("#");
            dP.TprintBC("A1"); dP.TprintBC("A2"); dP.TprintBC("order");
            for ( int i=0;i<a1.length;i++ ) {
                dP.Trow();
                dP.TprintBC(i+"");
                dP.Tprint(a1[i]+""); dP.Tprint(a2[i]+""); dP.Tprint(ord[i]+"");
            }
            dP.Tstop();
        }

    }

}

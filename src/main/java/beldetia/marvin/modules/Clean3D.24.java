package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

public class Clean3D extends MarvinModule 
   implements CallbackIface
{
   static boolean OPT_killflags = true;
   /**
    * Shows simple progress window with some useful
    * text messages.
    * 
    */    
   public static int OPT_UI_PROGRESSWINDOW  = 1;  
      
   /**
    * Accumulating timer: time from several start/stop runs adds up in T_d.
    */
   public static class Stopper {
      long T_0  = 0;
      long T_d  = 0;      
      boolean stopped = true;
      
      /**
       * Calling start on a running timer keeps the original T_0, so no time is lost.
       */
      public void start() {                  
         if(stopped) {
            T_0 = System.currentTimeMillis();
            stopped = false;
         }
      }
      
      /**
       * Creates new stopper and starts it immediately.
       */
      public Stopper() {         
         start();
      }
      
      /**
       * Creates new stopper and optionally starts it.
       * @param doStart if true, stopper starts immediately.
       */
      public Stopper(boolean doStart) {
         if(doStart)
            start();
      }
                        
      /**
       * Returns time passed so far.
       * @return computation time in milliseconds
       */
      public long laptime() {
         // While running, includes the current run without stopping.
         if(stopped)
            return T_d;
         else
            return T_d + System.currentTimeMillis() - T_0;
      }
      
      /**
       * Stops stopper, returns the accumulated running time.
       * @return computation time in milliseconds
       */
      public long stop() {
         // A second stop adds nothing and returns the same total.
         if(stopped == false) {
            stopped = true;
            T_d += System.currentTimeMillis() - T_0;
         }
         return T_d;
      }
   }

   /**
    * This class is used by class Opt3D for storing internal
    * molecule informations.
    */    
   public static class myMolecule 
      implements Opt3D.MolCT
   {
      public SelectionMolecule originalM = null;
      Stopper aromaTimer = null;

      public int     a = 0;
      public int[]   anum    = null;
      public int[]   atomFlag = null;
      public double[][] coord = null;      
      
      /**
       * Graph invariants of the atoms.
       */
      public int[]   grinv    = null;
      public int     b = 0;
      public int[]   bdesc     = null;
      public int[][] bat       = null;
      public double[] blen = null;
      public int[][] ctab    = null;
      
      /**
       * Contains for each ATOM the indices of connected BONDs.
       * the order of the bond indices in blist[i] corresponds to the 
       * order in ctab[i]. ( result bond between ctab[i][j] and i is blist[i][j] )  
       */
      public int[][] blist   = null;
      public int[][] bonds       = null;
      public int[][] ligandPermutation = null;
      
            
      //
      // secondary data
      //      
      /**
       * SSSR = "smallest set of smallest rings"
       */
      public int[][] SSSR    = null;
      public int[] ringflags = null;
      
      /**
       * Groups of SSSR indices; each group holds the rings
       * of one connected ring system.
       */
      public int[][] ringSet = null; 
      
      /**
       * Contains for each atom the list of rings where the
       * atom is present. The order of the rings is not known but 
       * the next and the previuos atoms are exist in the
       * corresponding arrays.
       */
      public int[][] atomToRing = null;
      
      /**
       * List of next points in ring. atomToRing[i][j] means
       * the index of the ring (sssr) where i is presented, and
       * j is only a list count. atomToRingNextP[i][j] can be
       * the index of the next point in SSSR.
       */
      public int[][] atomToRingNextP = null;
      
      /**
       * List of previous points in ring. See atomToRingNextP.
       */
      public int[][] atomToRingPrevP = null;
      
      /**
       * Contains ring-information of each bond.
       * bondToRing[i][j] contains SSSR index.
       */
      public int[][] bondToRing = null;
      
      StereoCriteriaList stereo = null;

      public myMolecule(SelectionMolecule m, debugPrintout printout) {         
         int i;
         if(printout != null) printout.incLevel("myMolecule constructor");
                  
         originalM = m;
         // From here on, m and originalM are indexed with the same atom and bond indices, so both
         // must keep the same order.
         m = (SelectionMolecule)originalM.clone();
                 
         //
         // convert query bond types to single
         //         
         for(i = 0; i < m.getBondCount(); i++ ) {
            MolBond bond = m.getBond(i);
            int type = bond.getType();
            if(type == 0 || type == 6 || type == 5)
               type = MolBond.SINGLE;
            bond.setType(type);
         }
              
         if(OPT_UI_PROGRESSWINDOW == 1) ProgressTool.addMessage("Start aromata");
         aromaTimer = new Stopper();
         // Aromatic bonds must be set before assignHybridizationStates, which gives their atoms
         // state 3.
         m.aromatize(true);
         aromaTimer.stop();
         if(OPT_UI_PROGRESSWINDOW == 1) ProgressTool.addMessage("Aromata OK");
         
         assignHybridizationStates(m);
         
         //
         // create array structure
         //
         a = m.getAtomCount();
         
         anum = new int[a];
         atomFlag = new int[a];
         
         coord = new double[a][3];
         
         grinv = new int[a];
         m.getGrinv(grinv, true);
         
         for (i = 0; i < a; ++i) {
            anum[i] = m.getAtom(i).getAtno();
            // Hybridization states 1, 2, 3, 4 map to bits 2, 4, 8, 16. Any other state maps to 1.
            atomFlag[i] = m.getAtom(i).getHybridizationState() == 1 ? 2 :
               (m.getAtom(i).getHybridizationState() == 2 ? 4 :
                     (m.getAtom(i).getHybridizationState() == 3 ? 8 :
                           (m.getAtom(i).getHybridizationState() == 4 ? 16 : 1)));
            
            coord[i][0] = m.getAtom(i).getX();
            coord[i][1] = m.getAtom(i).getY();
            coord[i][2] = m.getAtom(i).getZ();        
         }
         
         b = m.getBondCount();
         bdesc = new int[b];         
         bat   = new int[2][b];
         blen = new double[b];
         ctab  = m.getCtab();

         //
         // recognize atom-bond priority
         //
         for (i = 0; i < a; ++i) {
            // Exactly one neighbour-count bit is added: up to 4 gives 0x80, 5 gives 0x100, 6 gives
            // 0x200, 7 or 8 gives 0x400, and more gives 0x800.
            if(ctab[i].length <= 4) {
               atomFlag[i] |= 0x80;
            }
            else if (ctab[i].length == 5) {
               atomFlag[i] |= 0x100;
            }
            else if (ctab[i].length == 6) {
               atomFlag[i] |= 0x200; 
            }
            else if (ctab[i].length <= 8) {
               atomFlag[i] |= 0x400;
            }
            else {               
               atomFlag[i] |= 0x800;
            }
         }
         
         for(i = 0; i < b; ++i) {
            bat[0][i] = m.indexOf(m.getBond(i).getAtom1());
            bat[1][i] = m.indexOf(m.getBond(i).getAtom2());
            bdesc[i] = (m.getBond(i).getType() == MolBond.SINGLE)?  myMoleculeConstants.B_O_SINGLE:
               (m.getBond(i).getType() == MolBond.DOUBLE)? myMoleculeConstants.B_O_DOUBLE:
                  (m.getBond(i).getType() == MolBond.TRIPLE)? myMoleculeConstants.B_O_TRIPLE:
                     (m.getBond(i).getType() == MolBond.AROMATIC)? myMoleculeConstants.B_O_AROMATIC : 
                        myMoleculeConstants.B_O_UNKNOWN;
         }
         this.stereo = new StereoCriteriaList(Math.min(10, a));
         
         //
         // stereocriterion
         //
         int ddim = 0;
         
         // The dimension of originalM is set to 0 while stereo data is read, and restored further
         // down from ddim.
         ddim = originalM.getDim();
         originalM.setDim(0);
         {            
            //
            // stereo bond
            //
            for(i = 0; i < b; ++i) {
               int a1 = this.bat[0][i];
               int a2 = this.bat[1][i];
               MolBond bond = originalM.getBond(i);
               MolAtom _a1 = bond.getCTAtom1();
               MolAtom _a4 = bond.getCTAtom4();
               
               // Bonds without both cis/trans reference atoms carry no double-bond stereo.
               if (_a1 == null || _a4 == null) {
                  continue;
               }
                              
               final int a1CT = originalM.indexOf(_a1);
               final int a4CT = originalM.indexOf(_a4);
               
               // Only bonds with exactly one of 0x40 (cis) or 0x20 (trans) set are used; both or
               // neither set means the bond is skipped.
               int cistrans1 = bond.getFlags() & (0x40 | 0x20);
               if (cistrans1 != 0x40 && cistrans1 != 0x20) {
                  continue;
               }
                              
               final boolean cis0   = (cistrans1 == 0x40);
               final boolean trans0 = (cistrans1 == 0x20);
               int j;
               int k;
               for(j = 0; j < ctab[a1].length; ++j) {
                  int n1 = ctab[a1][j];
                  
                  for(k = 0; k < ctab[a2].length; ++k) {
                     int n2 = ctab[a2][k];
                     
                     // Skip the bond partner itself; only substituents form the four-atom
                     // criterion.
                     if(n1 == a2 || n2 == a1) continue;
                     
                     boolean S_cis;
                     boolean S_trans;
                     // A neighbour pair keeps the bond's cis/trans flag when it is the reference
                     // pair (a1CT, a4CT) in either order, or when it holds neither reference atom.
                     // A pair that swaps exactly one reference atom for another neighbour gets the
                     // opposite flag. Since cis0 and trans0 exclude each other, each pair adds
                     // exactly one CIS or TRANS entry.
                     if((n1 == a1CT && n2 == a4CT ) 
                           || (n1 == a4CT && n2 == a1CT)
                           || (n1 != a1CT && n2 != a4CT && n1 != a4CT && n2 != a1CT)) 
                     {                        
                        S_cis = cis0;
                        S_trans = trans0;
                     }
                     else { // swap stereo criterias 
                        S_cis = !cis0;
                        S_trans = !trans0;
                     }
                     
                     if(S_cis) {
                        stereo.addCIS(n1, a1, a2, n2);
                     }
                     if(S_trans) {
                        stereo.addTRANS(n1, a1, a2, n2);
                     }
                  }
               }
            }
            
            // stereo atom
            for(i = 0; i < a; ++i) {
               int par = originalM.getParity(i);
               
               // Only parities 16 and 32 add an atom criterion; 32 becomes EVEN and 16 becomes
               // ODD.
               if(par != 16 && par != 32) {
                  continue;
               }
               
               boolean[] hsrt = new boolean[this.ctab[i].length];
               int j;
               for(j = 0; j < hsrt.length; ++j) {
                  // Marks neighbours that are hydrogen with mass number 0.
                  if(originalM.getAtom(this.ctab[i][j]).getAtno() == 1
                     && originalM.getAtom(this.ctab[i][j]).getMassno() == 0) 
                  {
                     hsrt[j] = true;
                  }
                  else {
                     hsrt[j] = false;
                  }
               }

               if(par == 32) {
                  stereo.addEVEN(i, this.ctab[i], hsrt);
               }
               if(par == 16) {
                  stereo.addODD(i, this.ctab[i], hsrt);
               }
               // Bit 0x20 marks atoms that carry a parity criterion.
               this.atomFlag[i] |= 0x20;
            }
         }
         m.setDim(3);         
         for(i = 0; i < b; ++i) {
            blen[i] = m.getDesiredLength(m.getBond(i));
         }
         originalM.setDim(ddim);
                                    
         blist = new int[ctab.length][];
         for(i = 0; i < blist.length; ++i) {
            blist[i] = new int[ctab[i].length];
         }
         for(i = 0; i < b; ++i) {
            int akt;
            int dir;            
            // Each bond fills two slots: in dir 0 at its second atom, and in dir 1 at its first.
            // If the partner is not in ctab, the slot keeps 0 and only a message is printed.
            for(dir = 0; dir < 2; ++dir) {
               akt = bat[1-dir][i];
               int j;
               int bat_ = bat[dir][i];
               for(j = 0; j < blist[akt].length; ++j) {
                  if(ctab[akt][j] == bat_) {
                     break;
                  }
               }
               if(j == blist[akt].length) {
                  System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
               }
               else {
                  blist[akt][j] = i;
               }
            }
         }
         
         // Dense a by a lookup, -1 when unbonded. Memory grows with a squared; 1000 atoms need a
         // million ints.
         bonds = new int[a][a];         
         int i1;
         for (i1 = 0; i1 < a; i1++) {
            int j1;
            for (j1 = 0; j1 < a; j1++) {
               this.bonds[i1][j1] = -1;
            }
         }         
         for(i1 = 0; i1 < b; i1++) {
            this.bonds[this.bat[0][i1]][this.bat[1][i1]] = i1;
            this.bonds[this.bat[1][i1]][this.bat[0][i1]] = i1;         
         }
         
         if(printout != null) printout.incLevel("Entering SSSR hack");
         SSSR = getHackedSSSR(m, printout);
         if(printout != null) printout.decLevel();
         
         // mark rings
         int j;
         int k;
         ringflags = new int[SSSR.length];
         for (j = 0; j < SSSR.length; j++) {            
            int flagkey = myMoleculeConstants.B_R_INRING;
            
            // Rings of up to 6 atoms are small, 7 to 9 medium, and larger ones only get
            // B_R_INRING.
            if (SSSR[j].length <= 6) {
               flagkey |= myMoleculeConstants.B_R_INSMALLRING;
               this.ringflags[j] |= 2;
            }
            else if (SSSR[j].length <= 9) {
               flagkey |= myMoleculeConstants.B_R_INMEDIUMRING;
            }
            
            for(k = 0; k < SSSR[j].length; ++k) {
               // The modulo closes the ring: the last atom pairs with the first. Non-bonded pairs
               // (-1) are skipped.
               int bglb = this.bonds[SSSR[j][k]][SSSR[j][(k+1)%SSSR[j].length]];               
               if(bglb >= 0) {
                  this.bdesc[bglb] |= flagkey;
               }
            }
         }

         {
            // mark ring AROMATICITY
            for (j = 0; j < SSSR.length; j++) {
               boolean allaromat = true;
               for (k = 0; k < SSSR[j].length; k++) {
                  // Walks each ring edge as (previous, current), with index 0 pairing with the
                  // last atom.
                  int bglb = this.bonds[SSSR[j][k == 0 ? SSSR[j].length-1 : k-1]][SSSR[j][k]];
                  if (!isSet(this.bdesc[bglb], myMoleculeConstants.B_O_AROMATIC)) {
                     allaromat = false;
                     break;
                  }
               }
               if(allaromat) {
                  this.ringflags[j] |= myMoleculeConstants.R_AROMATIC;
               }
            }
         }
         
         // mark forced ring constraints
         assignForcedAngles(printout);
            
         //
         // group the SSSR rings into connected ring systems
         //
         int [] s2r = new int[a];                 
         // s2r holds the ring-system label per atom (-1 = none); s2rM marks rings already
         // assigned.
         for(i = 0; i < s2r.length; ++i) {
            s2r[i] = -1;
         }
         boolean[] s2rM = new boolean[SSSR.length];
         for(i = 0; i < s2rM.length; ++i) {
            s2rM[i] = false;
         }
         int ringSetCount = 0; 
         
         for(j = 0; j < SSSR.length; ++j) {
            if(s2rM[j]) {
               continue;
            }
            
            s2rM[j]= true;
            for(k = 0; k < SSSR[j].length; ++k) {
               s2r[SSSR[j][k]] = ringSetCount;
            }
            
            boolean dostoch = true;            
            // Repeat full passes until no unassigned ring touches a labelled atom. Any labelled
            // atom found here must belong to the current system, because earlier systems already
            // absorbed every ring sharing an atom with them. Rings sharing a single atom join the
            // same system.
            while(dostoch) {
               dostoch = false;
               for(i = 0; i < SSSR.length; ++i) {
                  if (s2rM[i] == false) {
                     boolean found = false;
                     for (k = 0; k < SSSR[i].length; k++) {
                        if (s2r[SSSR[i][k]] != -1) {
                           found = true;
                           dostoch = true;
                           break;
                        }
                     }
                     if (found) {
                        s2rM[i] = true;
                        for (k = 0; k < SSSR[i].length; k++) {
                           s2r[SSSR[i][k]] = ringSetCount;                           
                        }                        
                     }
                  }
               }
            }
            ringSetCount++;
         }
         
         ringSet = new int[ringSetCount][];
         for(i = 0; i < ringSetCount; ++i) {
            int cnt = 0; 
            for(k = 0; k < SSSR.length; ++k) {
               // Ring membership is read from the first atom only. This works because every atom
               // of a ring ends up with the same system label.
               if(s2r[SSSR[k][0]] == i) {
                  ++cnt;
               }
            }
            this.ringSet[i] = new int[cnt];
            int kk = 0;
            for(k = 0; k < SSSR.length; ++k) {
               if(s2r[SSSR[k][0]] == i) {                  
                  ringSet[i][kk++] = k;
               }
            }
         }
         
         // These calls read bondToRing, atomToRing, atomToRingNextP and atomToRingPrevP, which
         // this constructor does not set directly. Keep them after the ring data above and in this
         // order.
         assignRingDerivedInfos();
         assignOrphanAromaRings();
         assignAtomClassification();
         
         this.assignHOPLigandPermutations(printout);
         
         assignDreidingLengths(printout);
         
         if(printout != null) printout.decLevel();
      }      
      
      /**
       * fillDreidingDescriptors must run before the Dreiding constructor. Every blen entry is then
       * replaced by its equilibrium length.
       */
      void assignDreidingLengths(debugPrintout printout) {
         if(printout != null) printout.incLevel("Invoke Dreiding constructor");         
         this.fillDreidingDescriptors();
         Opt3D.Dreiding dreiding = new Opt3D.Dreiding(this, printout);
         if(printout != null) printout.decLevel();
         
         int i;
         for (i = 0; i < b; i++) {
            double len = dreiding.getEquilibriumBondLength(bat[0][i], bat[1][i]);
            this.blen[i] = len;
         }         
      }
      
      /**
       * Finds aromatic bonds that lie in no all-aromatic SSSR ring. Each ring holding such a bond
       * is flagged aromatic when all of its atoms pass isHybSP2.
       */
      void assignOrphanAromaRings() {
         boolean msbond[] = new boolean[b];
         int i;
         for(i = 0; i < b; ++i) {            
            if(isSet(this.bdesc[i], myMoleculeConstants.B_O_AROMATIC))
               msbond[i] = true;            
         }
         
         for(i = 0; i < SSSR.length; ++i) {
            if((ringflags[i] & myMoleculeConstants.R_AROMATIC) != 0) {
               int k;
               for(k = 0; k < SSSR[i].length; ++k) {
                  int n0 = SSSR[i][k];
                  int n1 = SSSR[i][(k + 1)%SSSR[i].length];
                  // bonds[n0][n1] is non-negative here, because a ring only got R_AROMATIC after
                  // every edge was found aromatic.
                  msbond[this.bonds[n0][n1]] = false;                  
               }
            }
         }
         
         for(i = 0; i < b; ++i) {
            if (msbond[i]) {               
            }
         }
         
         for(i = 0; i < b; ++i) {
            if(msbond[i]) {
               int k;
               for(k = 0; k < this.bondToRing[i].length; ++k) {
                  boolean AO_LIG = true;
                                    
                  int[] asssr = SSSR[bondToRing[i][k]];
                  int f;
                  for(f = 0; f < asssr.length; ++f) {
                     // One failing atom disqualifies the ring.
                     if(!isHybSP2(asssr[f])) {
                        AO_LIG = false;
                     }
                  }
                  if(AO_LIG) {
                     this.ringflags[this.bondToRing[i][k]] |= myMoleculeConstants.R_AROMATIC;
                  }
               }                  
            }
         }
      }
            
      /**
       * Copies coord into originalM by index; does nothing when originalM is null.
       */
      void writeCoordsBack() {         
         if(originalM != null) {
            for(int i = 0; i < a; ++i) {
               MolAtom atom = originalM.getAtom(i);
               atom.setX(coord[i][0]);
               atom.setY(coord[i][1]);
               atom.setZ(coord[i][2]);
            }
            
            if(OPT_killflags) {
               int KILLMASK = 24;
               for(int i = 0; i < originalM.getBondCount(); ++i) {
                  // Clears the bits of 24 on every bond first, so single and triple bonds end with
                  // them at 0. Mask 504 includes those bits for the recomputed bonds.
                  originalM.getBond(i).setFlags(0, KILLMASK);
               }
               
               for(int i = 0; i < originalM.getBondCount(); ++i) {
                  MolBond bond = originalM.getBond(i);
                  if(bond.getType() != MolBond.SINGLE && bond.getType() != MolBond.TRIPLE)
                  {
                     bond.setFlags(bond.calcStereo2(), 504);
                  }
               }
            }
         }
      }         
            
      /**
       * Assign hybridization status to MolAtom-s
       * of molecule.
       * @param m
       */
      public static void assignHybridizationStates(SelectionMolecule m) {
         int eccount=m.getEdgeCount();
         int ncount=m.getNodeCount();
         int i;
         for(i = 0; i < eccount; ++i) {
            MolBond bnd=m.getBond(i);
            if(bnd.getType() == MolBond.AROMATIC) {
               MolAtom a1=(MolAtom)bnd.getNode1();
               MolAtom a2=(MolAtom)bnd.getNode2();
               if(a1.getHybridizationState() == 0)
                  a1.setHybridizationState(3);
               if(a2.getHybridizationState() == 0)
                  a2.setHybridizationState(3);
            }
            if(bnd.getType() == MolBond.TRIPLE) {
               MolAtom a1=(MolAtom)bnd.getNode1();
               MolAtom a2=(MolAtom)bnd.getNode2();
               if(a1.getHybridizationState() == 0)
                  a1.setHybridizationState(2);
               if(a2.getHybridizationState() == 0)
                  a2.setHybridizationState(2);
            }
            if(bnd.getType() == MolBond.DOUBLE) {
               MolAtom a1=(MolAtom)bnd.getNode1();
               MolAtom a2=(MolAtom)bnd.getNode2();
               if(a1.getHybridizationState() == 0) {
                  if(has2doubleBond(a1))
                     a1.setHybridizationState(2);
                  else
                     a1.setHybridizationState(3);
               }
               if(a2.getHybridizationState() == 0) {
                  if(has2doubleBond(a2))
                     a2.setHybridizationState(2);
                  else
                     a2.setHybridizationState(3);
               }
            }
         }
         for(i=0;i<ncount;i++) {
            MolAtom a=m.getAtom(i);
            if(a.getHybridizationState()==0)
               a.setHybridizationState(4);
         }
         
         // An N or O still in state 4 is raised to 3 when bonded to a state-3 carbon that has a
         // double bond to a state-3 oxygen. For example, the N of an amide or the single-bonded O
         // of an ester.
         int[][] tab=m.getCtab();
         for(i = 0; i < ncount; ++i) {
            MolAtom a=(MolAtom)m.getNode(i);
            int anum=a.getAtno();
            if(a.getHybridizationState() != 4
               || (anum != 7 && anum != 8))
               continue;
            int j;
            for(j = 0; j < tab[i].length; ++j) {
               MolAtom anod = (MolAtom)m.getNode(tab[i][j]);
               int anum1=anod.getAtno();
               if(anod.getHybridizationState() != 3
                  || anum1 != 6)
                  continue;
               int jj;
               int key=anod.getBondCount();
               for(jj=0;jj<key;jj++) {
                  MolBond bnd=anod.getBond(jj);
                  if(bnd.getType()!=MolBond.DOUBLE)
                     continue;
                  MolAtom a2=null;
                  if(bnd.getAtom1()==anod)
                     a2=bnd.getAtom2();
                  else if(bnd.getAtom2()==anod)
                     a2=bnd.getAtom1();
                  else {
                     // Only reported; the bond is then skipped because a2 stays null.
                     System.err.println("Consystency error in SelectionMolecule");
                  }
                  if(a2==null)
                     continue;
                  int anum2=a2.getAtno();
                  if(a2.getHybridizationState() != 3
                     || anum2 != 8)
                     continue;
                  a.setHybridizationState(3);
               }
            }
         }
      }      
      
      /**
       * Counts ring neighbour pairs whose angle at center exceeds 130 degrees; null gives 0.
       */
      int countOpposites(int center, int[][] nbrpairs) {
         if(nbrpairs == null) {
            return 0;
         }
         
         int k;
         int res = 0;
         for(k = 0; k < nbrpairs.length; ++k) {
            if(getBangl(nbrpairs[k][0], center, nbrpairs[k][1]) > 130.0) {
               ++res;
            }
         }
         return res;
      }
      
      /**
       * For atoms with more than four ligands that sit in at least one ring of fewer than 7 atoms,
       * search ligand orders. The goal is to reduce how many same-ring neighbour pairs are more
       * than 130 degrees apart. ligandPermutation is created lazily, so it stays null when no atom
       * qualifies, and rows of other atoms stay null.
       */
      void assignHOPLigandPermutations(debugPrintout printout) {
         int i;
         
         if(printout != null) printout.printBC("Assign ligand permutations for HOP ligands");
         
         for(i = 0; i < a; ++i) {
            int[][] nbrpairs = null;
            int foo = this.getLigands(i);
            if(foo > 4) { // HOP ligand
               if(printout != null) {
                  printout.printB("Atom " + i + " has " + foo + " ligands");
               }
               if(atomToRing != null && atomToRing[i] != null && atomToRing[i].length > 0) {
                  int j;
                  int smallheld = 0;
                  for(j = 0; j < atomToRing[i].length; ++j) {
                     // Rings of fewer than 7 atoms count as small here.
                     if(SSSR[atomToRing[i][j]].length < 7)
                        ++smallheld;
                  }
                  
                  if(smallheld > 0) {
                     if(printout != null) printout.print("Small held ring count: " + smallheld);
                     
                     nbrpairs = new int[smallheld][];
                     int icur = 0;
                     for(j = 0; j < atomToRing[i].length; ++j) {
                        if(SSSR[atomToRing[i][j]].length < 7) {                              
                           nbrpairs[icur] = new int[2];
                           // The next and previous atoms of i in that ring form the pair whose
                           // angle at i is checked.
                           nbrpairs[icur][0] = this.atomToRingNextP[i][j];
                           nbrpairs[icur][1] = this.atomToRingPrevP[i][j];
                           ++icur;
                        }
                     }
                     
                     if(printout != null) {
                        printout.println("Small held ring ligand pairs:");
                        for(j = 0; j < nbrpairs.length; ++j) {
                           printout.println(nbrpairs[j][0] + "-" + nbrpairs[j][1]);
                        }
                     }
                     
                     if(this.ligandPermutation == null) ligandPermutation = new int[a][];
                     ligandPermutation[i] = new int[foo];
                     for(j = 0; j < ligandPermutation[i].length; ++j) {
                        this.ligandPermutation[i][j] = j;
                     }
                     
                     int opn = countOpposites(i, nbrpairs);
                     int[] actbest = new int[ligandPermutation[i].length];
                     System.arraycopy(ligandPermutation[i], 0, actbest, 0, actbest.length);
                     
                     if(printout != null) {
                        printout.println("Default permutation, ops=" + opn);
                        printout.printVector(actbest);
                     }
                     
                     boolean dostoch = true;
                     
                     // Greedy descent. After the first swap that lowers the count, restart from
                     // the new best. opn falls strictly and never goes below 0, so the loop ends
                     // when the count reaches 0 or no single swap helps.
                     while(dostoch) {
                        dostoch = false;
                        
                        // try each pairwise swap, keep the first better one
                        if(opn != 0) {
                           int z;
                           int k;
                           if(printout != null) {
                              printout.println("ops=" + opn + ", look for better");
                           }
                           for(z = 0; z < actbest.length - 1; ++z) {
                              for(k = z+1; k < actbest.length; ++k) {
                                 System.arraycopy(actbest, 0, ligandPermutation[i], 0, actbest.length);
                                 int l_tmp = ligandPermutation[i][z];
                                 ligandPermutation[i][z] = ligandPermutation[i][k];
                                 ligandPermutation[i][k] = l_tmp;
                                 int opn2 = countOpposites(i, nbrpairs);
                                 if(printout != null) {
                                    printout.println("ops=" + opn2);
                                    printout.printVector(ligandPermutation[i]);
                                 }
                                 
                                 if(opn2 < opn) {
                                    opn = opn2;
                                    System.arraycopy(ligandPermutation[i], 0, actbest, 0, actbest.length);
                                    dostoch = true;
                                    // Pushes both indices past the end to leave both loops after
                                    // the first improvement.
                                    k = z = ligandPermutation[i].length;
                                 }
                              }
                           }                           
                           if(printout != null) {
                              if(dostoch) {
                                 printout.println("New, better permutation, ops=" + opn);
                                 printout.printVector(ligandPermutation[i]);
                              } 
                           }
                        }                        
                        
                     }                                            
                  }
               }
            }            
         }
      }
   }
   
}

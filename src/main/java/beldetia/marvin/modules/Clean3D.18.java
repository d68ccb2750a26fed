package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import java.io.Serializable;


public class Clean3D extends MarvinModule implements CallbackIface{

    public static class FragmentAtomFuseStore {

        public static class FinalDescriptorArray
        {
            FinalDescriptor fda[] = null;
            int valids=-1;

            public void SortByStereoOK()
            {
                // Sorts only entries 0..valids-1. An entry ranks after another when it lacks
                // stereo OK that the other has, lacks proximity OK that the other has, or matches
                // it on both flags and has a higher denergy. Entries with both flags set and lower
                // energy therefore count as smaller.
                Optimization.quickSort(0, valids-1, new Optimization.Sortable()
                {
	            public boolean isGreater(int i, int j)
	            {
                        int puvodni_stereook_i, puvodni_stereook_j; // 1 nebo 0
                        puvodni_stereook_i = (!fda[i].stereook && fda[j].stereook) ? 1 : 0;
                        puvodni_stereook_j = (fda[i].stereook==fda[j].stereook) ? 1:0;
                        int uprava_stereook_i,uprava_stereook_j;
                        uprava_stereook_i = (!fda[i].proximityOK && fda[j].proximityOK) ? 1 : 0;
                        uprava_stereook_j = (fda[i].proximityOK==fda[j].proximityOK) ? 1 : 0;
                        int zmena_energie_i; // 1 nebo 0
                        zmena_energie_i = (
                                            puvodni_stereook_j!=0 &&
                                            uprava_stereook_j!=0  &&
                                            fda[i].denergy > fda[j].denergy)
                                         ? 1 :0;
                        return ((puvodni_stereook_i!=0)||(uprava_stereook_i!=0)||(zmena_energie_i!=0));
                    }
	            public void swap(int i, int j)
	            {
	        	swapItems(i, j);
	            }
                });
            }

            /**
             * Keeps the leading run of stereo-OK entries, which is a prefix only after
             * SortByStereoOK. When the first entry is not OK, zleva true leaves valids unchanged
             * and false empties the list. fda[0] is read even when valids is 0, so fda must hold
             * at least one entry.
             */
            public void ClipStereoNOK(boolean zleva)
            {
                if (fda[0].stereook){
                    int i;
                    for (i=0;i<valids && fda[i].stereook;i++){}
                    valids=i;
                } else {
                    if (zleva) ; else valids=0;
                }
            }

            /**
             * Same prefix rule for proximityOK, but a non-OK first entry always empties the list.
             */
            public void ClipProxNOK()
            {
                if (fda[0].proximityOK){
                    int i;
                    for (i=0;i<valids && fda[i].proximityOK ;i++){}
                    valids=i;
                } else valids=0;
            }
            
            public void printout(debugPrintout d)
            {
                d.Tstart();
                FinalDescriptor.printoutHeaderRow(d);
                for (int i=0; i<valids; i++)
                {
                    fda[i].printoutRow(i,d);
                }
                d.Tstop();
            }
            
        }


        static public class FinalDescriptor implements Serializable {
            // atributy
            int fn=-1;
            int fs=-1;
            double denergy=0.0;
            boolean stereook=false;
            boolean proximityOK = false;
            int listpos = -1;
            int optSteps=-1;

            public FinalDescriptor (int fn,int fs,int optSteps)
            {
                this.fn=fn;
                this.fs=fs;
                this.optSteps=optSteps;
            }
            
            public static void printoutHeaderRow(debugPrintout d)
            {
                d.Trow();
                d.TprintBC("Final descriptors");
                d.Trow();
                d.TprintBC("#");
                d.TprintBC("Final no");
                d.TprintBC("Final sel");
                d.TprintBC("Energy");
                d.TprintBC("Stereo OK");
                d.TprintBC("prox OK");
                d.TprintBC("Opt steps");
                d.TprintBC("List pos.");
            }
            
            /**
             * Cell order must match the columns of printoutHeaderRow.
             */
            public void printoutRow(int rowNo, debugPrintout d)
            {
                d.Trow();
                d.TprintBC(""+rowNo);
                d.TprintC(""+fn);
                d.TprintC(""+fs);
                d.TprintC(debugPrintout.formatNumber(denergy));
                d.TprintC(""+stereook);
                d.TprintC(""+proximityOK);
                d.TprintC(""+optSteps);
                d.TprintC(""+listpos);
            }
        }
    }

    /**
     * Mutable holder; a method given one can pass a result back through b.
     */
    static public class BooleanBuffer
    {
        public boolean b=false;
    }
    

    static public class IntegerBuffer
    {
        public int v;
    }
    

   /**
    * Each constructor fixes state and fills only the fields of that placement kind; the other
    * fields stay null.
    */
   static public class FragmentAtomFinalItem
   {
        int no=-1;              // target atomno
        boolean opt_required=false;
        boolean opt_required_selection[] = null;                   // optimization required per selection

        public boolean isOptRequired()
        {
            return opt_required;
        }

        /**
         * An index past the array reads the overall flag, which is true once any selection was
         * marked.
         */
        public boolean isOptRequired(int selection)
        {
            if ((opt_required_selection!=null)&&(selection>=0)&&(selection<opt_required_selection.length))
                return opt_required_selection[selection];
            else
                return opt_required;
        }
       
        /**
         * Marking any selection also sets the overall flag. The array grows to max(old length,
         * 2*selection, 2*getSelections()) and keeps its old marks. For example, selection 3 with 2
         * selections and no array gives length 6. For selection 0 the length comes only from
         * getSelections(), so the state must give at least one selection.
         */
        public void setOptRequired(int selection)
        {
            opt_required=true;
            if ((opt_required_selection!=null) && (opt_required_selection.length>selection))
            {
                opt_required_selection[selection]=true;
            } else {
                int oldLength=0;
                if (opt_required_selection!=null) oldLength = opt_required_selection.length;
                
                boolean selections[] = new boolean[Math.max(oldLength,Math.max(selection*2,getSelections()*2))];
                

                if (opt_required_selection!=null)
                {
                    for (int k=0;k<oldLength;k++)
                    {
                        selections[k]=opt_required_selection[k];
                    }
                }
                selections[selection]=true;
                opt_required_selection = selections;
            }
        }

        static public final int P_DONE=1;       // done
        static public final int P_INSP=2;       // in-space placement
        static public final int P_NEWD_PLUS=3;  // new dimension placement, plus only
        static public final int P_NEWD_PLUSMINUS=4;  // new dimension placement, plus and minus
        static public final int P_OPTIMIZED=5;

        int state= 0;    // 0== Invalid  // 1== done  // 2== in space placement  // 3== new dimension placement  + extraAtomMinus == false // 4== new dimension placement + extraAtomMinus == true  

        double extraAtomC[]=null;       // initial extra atom position

        double optimizedC[][]=null;
        double optimizedM[]=null;
        
        multiDim extrac=null;           // extra atom refinements

        multiDim orthoBase=null;        // orthogonal base
        multiDim orthoC=null;           // in-space vectors (base linear combinations)


        /**
         * State 0 comes only from this constructor, and getSelections() returns 0 for it.
         */
        public FragmentAtomFinalItem()
        {
            state=0;
        }
        
        public FragmentAtomFinalItem (int no)
        {
            this.no=no;
            this.state=P_DONE;
        }

        public FragmentAtomFinalItem(int no,multiDim extrac,double extraAtomC[],boolean extraAtomMinus)
        {
            this.no=no;
            this.state=extraAtomMinus ? P_NEWD_PLUSMINUS:P_NEWD_PLUS;
            this.extraAtomC=extraAtomC;
            this.extrac=extrac;
        }


        public FragmentAtomFinalItem(int no,multiDim orthoBase,multiDim orthoC)
        {
            this.no=no;
            this.state=P_INSP;
            this.orthoBase=orthoBase;
            this.orthoC=orthoC;
        }

        public FragmentAtomFinalItem(int no,double optimizedC[][], double optimizedM[])
        {
            this.no=no;
            this.state=P_OPTIMIZED;
            this.optimizedC=optimizedC;
            this.optimizedM=optimizedM;            
        }

        /**
         * Number of selections per state: in-space placement offers orthoC.n, plus-and-minus
         * offers two, and the invalid state gives 0.
         */
        public int getSelections()
        {
            switch (state)
            {
                case P_DONE: return 1;
                case P_INSP: return orthoC.n;
                case P_NEWD_PLUS: return 1;
                case P_NEWD_PLUSMINUS: return 2;
                case P_OPTIMIZED: return 1;
                default: return 0;
            }
        }
        
        void printout(debugPrintout d)
        {
            d.println("Target atom: "+no);
            d.println("Selections:  "+getSelections());
            d.println("Optimization required: "+opt_required);
            d.println("Optimization required for selections:");
            if (opt_required_selection==null)
            {
                d.println ("null");
            } else {
                for (int s=0;s<opt_required_selection.length;s++)
                {
                    d.println(""+s+": "+opt_required_selection[s]);
                }
            }
            switch (state)
            {
                case P_DONE:
                    d.println("State: DONE");
                    break;
                case P_INSP:
                    d.println("STATE: In-Space placement");
                    d.println ("Orthogonal base:");
                    orthoBase.printDebug(d);                    
                    d.println ("In space vectors (base linear combinations):");                                        
                    orthoC.printDebug(d);
                    break;
                case P_NEWD_PLUS:
                case P_NEWD_PLUSMINUS:
                    d.println ("Extra atom coordinates. Placement:"+ ( (state==P_NEWD_PLUS) ? "PLUS":"PLUS/MINUS" ) );
                    d.println("Extra atom coordinates:");
                    d.printVector(extraAtomC);
                    d.println("Extra refinement coordniates:");
                    extrac.printDebug(d);
                    break;
                case P_OPTIMIZED:
                    d.println ("Optimized");
                    d.println ("Optimized metric and coordinates:");
                    d.printCoord(optimizedC, optimizedM);
                    break;
            }
        }
   }


    static public class FuseCommandSequence
    {

        /**
         * Command types are negative and share values with the operand types: OP_ATOM equals
         * OP_ATOM_ATOM and OP_FUSED equals OP_ATOM_FUSED. A command type and an operand type
         * cannot be told apart by value.
         */
        static public final int OP_UNDEF=0;
        static public final int OP_ATOM_ATOM=-1;
        static public final int OP_ATOM_FUSED=-2;
        static public final int OP_FUSED_FUSED=-3;

        static public final int OP_ATOM=-1;
        static public final int OP_FUSED=-2;

        static public final int OPF_CHAINAF=1;
        static public final int OPF_RINGAF=2;
        static public final int OPF_RINGCAF=3;
        static public final int OPF_IRBBAF=4;
        static public final int OPF_RINGSETCAF=5;

        static public final int OPD_HOPLAYERA=1;
        static public final int OPD_HOPLAYERFINAL=2;
        
        public myMolecule mol=null;
        
        public int FW_Ref[]=null;
        public int ATOM_Ref[]=null;
        public int setNo[]=null;

        public int cmds=0;           // pocet prikazu
        public int OP_Type[]=null;   // typ prikazu
        public int OP1_Ref[]=null;   // prvni reference
        public int OP2_Ref[]=null;   // druha reference

        public int OP_Flags[]=null;
        public int OP_Desc[]=null;

        /**
         * The first operand is an atom for atom-atom and atom-fused commands. Any other type,
         * including 0, yields OP_UNDEF.
         */
        public int getOp1Type(int cmd)
        {
            return ((OP_Type[cmd]==OP_ATOM_ATOM) || (OP_Type[cmd]==OP_ATOM_FUSED))
                    ?
                        OP_ATOM:
                        ((OP_Type[cmd]==OP_FUSED_FUSED) ? OP_FUSED:OP_UNDEF);
        }

        /**
         * The second operand is an atom only for atom-atom; in an atom-fused command the atom is
         * always the first operand.
         */
        public int getOp2Type(int cmd)
        {
            return (OP_Type[cmd]==OP_ATOM_ATOM)
                    ?
                        OP_ATOM
                        :   ((OP_Type[cmd]==OP_ATOM_FUSED) || (OP_Type[cmd]==OP_FUSED_FUSED) ? OP_FUSED:OP_UNDEF);
        }
        
        /**
         * Follows the first operand of fused-fused commands down the tree until it reaches a
         * command whose first operand is an atom, and returns that atom.
         */
        public int getAnAtomFromFragment(int fragment)
        {
            while (getOp1Type(fragment)!=OP_ATOM)
            {
                if (getOp2Type(fragment)==OP_ATOM)
                {
                    return OP2_Ref[fragment];
                }
                fragment=OP1_Ref[fragment];
            }
            return OP1_Ref[fragment];
        }

       /**
        * counter is a one-element array so the fill position is shared across the recursion. Atoms
        * held directly by a command are written before those of its sub-fragments.
        */
       private void getAtomsForCommand(int[] returnArray,int cmd,int[] counter)
        {
            if (getOp1Type(cmd)==OP_ATOM)
            {
                returnArray[counter[0]++] = OP1_Ref[cmd];
            }
            if (getOp2Type(cmd)==OP_ATOM)
            {
                returnArray[counter[0]++] = OP2_Ref[cmd];
            }

            if (getOp1Type(cmd)==OP_FUSED)
            {
                getAtomsForCommand(returnArray,OP1_Ref[cmd],counter);
            }
            
            if (getOp2Type(cmd)==OP_FUSED)
            {
                getAtomsForCommand(returnArray,OP2_Ref[cmd],counter);
            }            
        }
        
        /**
         * setNo[cmd] is the atom count of the subtree, so the result is exactly filled. An
         * atom-atom command gives 2, and an atom-fused one gives 1 plus its fragment size.
         */
        public int[] getAtomsForCommand(int cmd)
        {
            int returnArray[] = new int[setNo[cmd]];
            int counter[]= new int[1];
            counter[0]=0;
            getAtomsForCommand(returnArray, cmd, counter);
            return returnArray;
        }
        
        /**
         * Inverse of atoms: maps a molecule atom to its index in atoms, or to -1 when absent. A
         * repeated atom keeps its last index.
         */
        public int[] getAtomsToFragAtomsTable(int[] atoms)
        {
            int atomsToFragAtoms[]= new int[mol.a];
            for (int i=0;i<mol.a;i++) atomsToFragAtoms[i]=-1;
            for (int i=0;i<atoms.length;i++) atomsToFragAtoms[atoms[i]]=i;            
            return atomsToFragAtoms;
        }
        
        
        /**
         * orderMethod selects the builder. Any value other than 1, 2 or 3 leaves every array null
         * and cmds at 0.
         */
        public FuseCommandSequence (myMolecule molecule,debugPrintout debugLog, int orderMethod)
        {
            if (orderMethod==1)
            {
                generateSimplifiedSeq(molecule);
            } else if (orderMethod==2)
            { 
                generateDefSeq(molecule);
            } else if (orderMethod==3)
            {
                generateLayeredSimpleSeq(molecule,debugLog);
            }
        }

        /**
         * Builds a merge tree in which each command joins two sets, so a atoms need a-1 commands.
         * With k pairs there are k pair commands, a-2k atom attachments and k-1 fused-fused
         * merges. For example, 6 atoms with 2 pairs give 2+2+1 = 5. A molecule with at most one
         * atom gets no commands.
         */
        void generateDefSeq (myMolecule mol)
        {
            this.mol=mol;

            if (this.mol.a>1)
            {
                cmds=this.mol.a-1;
                OP_Type = new int[cmds];
                OP1_Ref = new int[cmds];
                OP2_Ref = new int[cmds];

                OP_Flags= new int[cmds];
                OP_Desc = new int[cmds];
                FW_Ref  = new int[cmds];

                setNo   = new int[cmds];
                
                int cmd=0;
                ATOM_Ref= new int[this.mol.a];

                for (int k=0;k<cmds;k++)
                {
                    setNo[k]=0;
                    FW_Ref[k]=-1;
                    ATOM_Ref[k]=0;
                }

                boolean[] done = new boolean[this.mol.a];
                for (int k=0; k<done.length;k++) done[k]=false;

               // dvojice
               boolean again=true;
               // Pairs atoms along bonds whose two ends are both still free, a greedy matching. A
               // pass that pairs nothing ends the loop.
               while (again)
               {
                   again = false;
                   for (int bondIdx=0;bondIdx<this.mol.b;bondIdx++)
                   {
                       if ( (!done[this.mol.bat[0][bondIdx]]) && (!done[this.mol.bat[1][bondIdx]]))
                       {
                           OP_Type[cmd]=OP_ATOM_ATOM;
                           OP1_Ref[cmd]=this.mol.bat[0][bondIdx];
                           ATOM_Ref[this.mol.bat[0][bondIdx]]=cmd;
                           OP2_Ref[cmd]=this.mol.bat[1][bondIdx];
                           ATOM_Ref[this.mol.bat[1][bondIdx]]=cmd;
                           setNo[cmd]=2;
                           cmd++;

                           done[this.mol.bat[0][bondIdx]]=true;
                           done[this.mol.bat[1][bondIdx]]=true;
                           again=true;
                       }
                   }
               }


               boolean tomgo2 = true; 
               // After the matching, every neighbour of a free atom is already paired, because
               // otherwise their bond would have been taken. So each free atom joins an existing
               // fragment.
               while (tomgo2)            // X = X * nasaditelna skupina
               {
                   tomgo2 = false;
                   int freeAtom;
                   for (freeAtom = 0;(freeAtom<this.mol.a) && (done[freeAtom]);freeAtom++) {};
                   if (freeAtom<this.mol.a)    // pouzitelny atom
                   {
                       // najdi nejmensi sousedni fragment

                       int bestRoot=0;
                       int bestSize=0;

                       for (int ni=0; ni<this.mol.ctab[freeAtom].length; ni++)
                       {
                           int frag=ATOM_Ref[this.mol.ctab[freeAtom][ni]];
                           if (frag>=0)
                           {
                                // Follows FW_Ref up to the topmost command containing the
                                // fragment; a root has FW_Ref -1.
                                for (;(FW_Ref[frag]!=-1); frag=FW_Ref[frag])  {}

                                // The smallest neighbouring root fragment wins, and ties keep the
                                // earlier neighbour.
                                if ((bestSize==0) || (bestSize > setNo[frag]))
                                {
                                      bestSize=setNo[frag];
                                      bestRoot=frag;
                                }
                           }
                       }


                       OP_Type[cmd]=OP_ATOM_FUSED;
                       OP1_Ref[cmd]=freeAtom;                       
                       ATOM_Ref[freeAtom]=cmd;
                       OP2_Ref[cmd]=bestRoot;
                       // The new command becomes the root of the joined fragment, so later FW_Ref
                       // walks end here.
                       FW_Ref[bestRoot]=cmd;
                       setNo[cmd]=1+bestSize; // pocet atomu

                       cmd++;

                       done[freeAtom]=true;
                       tomgo2 = true;
                   }
               }

               // Each remaining step merges the two distinct root fragments that share a bond and
               // have the smallest combined size. After the attachments there are k roots, so k-1
               // merges fill cmds.
               while (cmd<cmds)
               {
                   // This start value exceeds any possible sum of two fragment sizes.
                   int bestSize=this.mol.a+10;
                   int bestA=0;
                   int bestB=0;

                   for (int bondIdx=0;bondIdx<this.mol.b;bondIdx++)
                   {
                       int frag;
                       for (frag=ATOM_Ref[this.mol.bat[0][bondIdx]]; (FW_Ref[frag]!=-1); frag=FW_Ref[frag]) {}

                       int frag2;
                       for (frag2=ATOM_Ref[this.mol.bat[1][bondIdx]]; (FW_Ref[frag2]!=-1); frag2=FW_Ref[frag2]) {}

                       // najdi nejmensi dvojici ruznych fragmentu spojenych vazbou
                       if  ((frag!=frag2) && (setNo[frag]+setNo[frag2]<bestSize))
                       {
                           bestSize=  setNo[frag]+setNo[frag2];
                           bestA=frag;
                           bestB=frag2;
                       }
                   }


                   OP_Type[cmd]=OP_FUSED_FUSED;
                   OP1_Ref[cmd]=bestA;
                   OP2_Ref[cmd]=bestB;
                   FW_Ref[bestA]=cmd;
                   FW_Ref[bestB]=cmd;
                   setNo[cmd]=bestSize;

                   cmd++;
               }
            }
        }

        /**
         * Forms only one initial pair, then attaches atoms one at a time, with no fused-fused
         * step. The loop stops at the first free atom that finds no fragment to join, which leaves
         * later commands unfilled while cmds stays a-1.
         */
        void generateSimplifiedSeq (myMolecule mol)
        {            
            this.mol=mol;

            if (this.mol.a>1)
            {
                cmds=this.mol.a-1;                
                
                OP_Type = new int[cmds];
                OP1_Ref = new int[cmds];
                OP2_Ref = new int[cmds];

                OP_Flags= new int[cmds];
                OP_Desc = new int[cmds];
                FW_Ref  = new int[cmds];

                setNo   = new int[cmds];
                
                int cmd=0;
                ATOM_Ref= new int[this.mol.a];

                for (int k=0;k<cmds;k++)
                {
                    setNo[k]=0;
                    FW_Ref[k]=-1;
                    ATOM_Ref[k]=0;
                }

                boolean[] done = new boolean[this.mol.a];
                for (int k=0; k<done.length;k++) done[k]=false;

               // prvni dvojice
               boolean again=true;
               while (again)
               {
                   // Setting again=false ends the bond scan right after the first pair.
                   for (int bondIdx=0;(bondIdx<this.mol.b) && (again)  ;bondIdx++)
                   {
                       if ( (!done[this.mol.bat[0][bondIdx]]) && (!done[this.mol.bat[1][bondIdx]]))
                       {
                           OP_Type[cmd]=OP_ATOM_ATOM;
                           OP1_Ref[cmd]=this.mol.bat[0][bondIdx];
                           ATOM_Ref[this.mol.bat[0][bondIdx]]=cmd;
                           OP2_Ref[cmd]=this.mol.bat[1][bondIdx];
                           ATOM_Ref[this.mol.bat[1][bondIdx]]=cmd;
                           setNo[cmd]=2;
                           cmd++;

                           done[this.mol.bat[0][bondIdx]]=true;
                           done[this.mol.bat[1][bondIdx]]=true;
                           again=false;
                       }
                   }
               }


               boolean tomgo2 = true; 
               while (tomgo2)            // X = X * nasaditelna skupina
               {
                   tomgo2 = false;
                   int freeAtom;
                   for (freeAtom = 0;(freeAtom<this.mol.a) && (done[freeAtom]);freeAtom++) {};
                   if (freeAtom<this.mol.a)    // pouzitelny atom
                   {
                       int bestRoot=0;
                       int bestSize=0;

                       for (int ni=0; ni<this.mol.ctab[freeAtom].length; ni++)
                       {
                           int frag=ATOM_Ref[this.mol.ctab[freeAtom][ni]];
                           if (frag>=0)
                           {
                                for (;(FW_Ref[frag]!=-1); frag=FW_Ref[frag])  {}

                                if ((bestSize==0) || (bestSize > setNo[frag]))
                                {
                                      bestSize=setNo[frag];
                                      bestRoot=frag;
                                }
                           }
                       }

                       // An atom skipped here also ends the loop, since tomgo2 stays false.
                       if (bestSize!=0)  // pripoj jen k neprazdnemu fragmentu
                       {
                            OP_Type[cmd]=OP_ATOM_FUSED;
                            OP1_Ref[cmd]=freeAtom;                       
                            ATOM_Ref[freeAtom]=cmd;
                            OP2_Ref[cmd]=bestRoot;
                            FW_Ref[bestRoot]=cmd;
                            setNo[cmd]=1+bestSize;
                            
                            cmd++;
                            done[freeAtom]=true;
                            tomgo2 = true;
                       }
                   }
                }        
            }
        }
    }

}

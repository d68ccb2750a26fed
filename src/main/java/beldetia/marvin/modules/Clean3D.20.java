package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Clean3D extends MarvinModule implements CallbackIface {
    /**
     * Holds the fuse commands as parallel arrays indexed by command number, and only the first
     * cmds entries are used.
     */
    public static class FuseCommandSequence {
        public int[] FW_Ref = null;
        public int[] ATOM_Ref = null;
        public int[] setNo = null;
        public int cmds = 0;
        public int[] OP1_Ref = null;
        public int[] OP2_Ref = null;
        public int[] OP_Flags = null;
        public int[] OP_Desc = null;
        
        /**
         * Prints the glue tree below command cmd depth-first; operand type -1 is an atom and -2 is
         * another command, which is printed recursively with a longer prefix.
         */
        void printoutRecursion (debugPrintout dpout, String prefix, int cmd) {
            
            // print out myself
            dpout.print("<B>"+"[cmd: "+cmd+"] atoms: "+setNo[cmd]+" fwd ref: "+FW_Ref[cmd]+"</B>"
                        + " Atom list: ");
            int atoms[] = getAtomsForCommand(cmd);
            for (int i=0; i<atoms.length; i++) dpout.print(""+atoms[i]+" ");
            dpout.print("<BR>");
            dpout.print(prefix+"......|<BR>");
                        
            // plot op1 (-1: atom operand, -2: fuse operand)
            if (getOp1Type(cmd) == -1) dpout.print(prefix+"......+-[ATOM] id: "+OP1_Ref[cmd]+"<BR>");
            if (getOp1Type(cmd) == -2) { 
                dpout.print(prefix+"......"+"+-"); 
                printoutRecursion(dpout,prefix+"......|",OP1_Ref[cmd]);
            }
            
            // plot op2
            dpout.print(prefix+"......|<BR>");
            if (getOp2Type(cmd) == -1) dpout.print(prefix+"......+-[ATOM] id: "+OP2_Ref[cmd]+"<BR>");
            if (getOp2Type(cmd) == -2) { 
                dpout.print(prefix+"......"+"+-"); 
                printoutRecursion(dpout,prefix+".......",OP2_Ref[cmd]);
            }
        }
    
        void printout(debugPrintout dpout) {
            dpout.println("Reference sequence:");
            dpout.print("<TABLE BORDER=1><TR><TD ROWSPAN = 2 >#</TD><TD COLSPAN=2><CENTER><B>OP1</B></CENTER></TD>"+
            "<TD COLSPAN=2><CENTER><B>OP2</B></CENTER></TD><TD COLSPAN=2><CENTER><B>INFO</B></CENTER></TD><TD ROWSPAN = 2>StepFlag</TD>"+
            "<TD ROWSPAN = 2>StepDesc</TD></TR>");
            dpout.print("<TR><TD>Type</TD><TD>Ref</TD><TD>Type</TD><TD>Ref</TD><TD>FW_REF</TD><TD>Atoms</TD></TR>");
            for (int i=0; i<cmds; i++) {
                String flag="";
                // Flags 1 to 5 get a label, and any other value is printed with an empty one.
                switch (this.OP_Flags[i]) {
                case 1:
                    flag="CHAIN atom fuse to fragment";
                    break;
                case 2:
                    flag="RING atom fuse to fragment";
                    break;
                case 3:
                    flag="RING CLOSE atom fuse to fragment";
                    break;
                case 4:
                    flag="INTER RING BACKBONE atom fuse to fragment";
                    break;
                case 5:
                    flag="RINGSET CENTER atom fuse to fragment";
                    break;
                }
                
                String desc="";
                // OP_Desc is a bit set, so one step can be both a HOP layer atom and HOP layer
                // final.
                if ((this.OP_Desc[i] & 1)       != 0) desc+="HOP layer atom; ";
                if ((this.OP_Desc[i] & 2)       != 0) desc+="HOP layer final; ";
                
                dpout.print("<TR><TD>"+i+"</TD><TD>");
                if (getOp1Type(i)==-1) dpout.print("A");
                if (getOp1Type(i)==-2) dpout.print("F");
                dpout.print("</TD><TD>"+OP1_Ref[i]+"</TD><TD>");
                if (getOp2Type(i)==-1) dpout.print("A");
                if (getOp2Type(i)==-2) dpout.print("F");
                dpout.print("</TD><TD>"+OP2_Ref[i]+"</TD>" + 
                            "<TD>"+FW_Ref[i]+"</TD><TD>"+setNo[i]+"</TD>"+
                            "<TD>"+OP_Flags[i]+" ("+flag+")</TD>"+
                            "<TD>"+OP_Desc[i]+" ("+desc+")</TD>"+
                            "</TR>");                    
            }
            dpout.print("</TABLE>");
            dpout.println("Atom references:");
            dpout.printVector(ATOM_Ref);
            dpout.println("Glue tree:");
            dpout.print("<TT>");
            // The last command is printed as the root of the glue tree.
            printoutRecursion(dpout, "&nbsp;", cmds-1); 
            dpout.print("</TT>");
        }
        
        public void printoutViewApplet(   debugPrintout dp, 
                                          String strID, 
                                          String HTML,
                                          String javascriptTitle,
                                          String[] Title,
                                          String[] selection,
                                          int molecules, 
                                          String linkName) {
            int cols,rows,vrows;
            String filename;
            filename = HTML+".html";
        
            // Three cells per row, with at most two rows shown: 7 molecules gives rows = 3, vrows
            // = 2 and cols = 3, so the applet is 3*300+22 = 922 by 2*300+42 = 642 pixels.
            rows  = (int)Math.ceil( ((double)molecules)/3.0 );
            vrows = rows > 2 ? 2 : rows;
            cols  = molecules < 3 ? molecules : 3; 
            
            debugPrintHTML html = new debugPrintHTML( "DEBUG/"+filename );
            html.print("<CENTER>"+(javascriptTitle==null ? "": javascriptTitle)+"</CENTER><BR>");        
            html.print("<CENTER>"); 
            html.print("<applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(cols*300+22)+" HEIGHT="+(vrows*300+42)+">\n");
            html.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
            html.print("<param NAME=\"border\" VALUE=\"1\">\n");
            html.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            html.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
            html.print("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
            html.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            html.print("<param NAME=\"navmode\" VALUE=\"rotZ\">\n");
            html.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            html.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            html.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
            for (int i=0; i<molecules; i++){
                // Missing titles become empty labels, and a selection parameter is written only
                // for cells that have a non-null entry.
                String sis=Title!=null && i<Title.length ? Title[i] : "";
                html.print("<param NAME=\"cell"+i+"\" VALUE=\"|"+strID+"|"+sis+"\">\n");
                if (selection!=null && selection.length>i && selection[i]!=null){
                    html.print("<param NAME=\"selection"+i+"\" VALUE=\""+selection[i]+"\">\n");
                }
            }
            html.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");    
            html.print("</applet></CENTER>\n");
            html.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            html.close();
            
            // button opening the applet page
            dp.print("<script type=\"text/javascript\">\n");
            dp.print("<!--\n");
            // HTML is used both as the page name and as part of a JavaScript function name, so it
            // has to be valid in both.
            dp.print("function NewWindow_"+HTML+"( ){\n");
            // The popup is sized from the same grid: for 3 columns and 2 visible rows it is 950 by
            // 720.
            dp.print("    MyExample=window.open(\""+HTML+".html\","
                    +   "\"xname\","
                    +   "\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,"
                    +   "width="+(300*cols+50)+","
                    +   "height="+(300*vrows+120)+"\");\n"
                    );
            dp.print("}\n");
            dp.print("// -->\n");
            dp.print("</script>\n");
            
            dp.print("<FORM>");
            dp.print("<input type=\"button\" value=\""+linkName+"\" OnClick=\"NewWindow_"+HTML+"()\")\">");    
            dp.print("</FORM>");            
        }
    }
    
    /**
     * Holds per-atom conformer counts, dimensionalities, fragment membership and per-conformer
     * coordinates for one fuse command sequence.
     */
    public static class FragmentStore {
        public FuseCommandSequence seq;
        int atoms = 0;
        public int multi = 0;
        public double denergy[] = null;
        public multiDim coords[] = null;
        public multiDim metric = null;
        /**
        * Number of reference conformers for each atom
        */
        public int confs[] = null;
    
        /**
        * dimensionality of each atom in each conformer structure
        */
        public int dims[][] = null;
    
        /**
        * Fragment of each atom, negative if the atom belongs to none
        */
        public int fcmd[] = null;    
    
        public int maxDim=3;    
                
        /**
         * Returns -1 whatever wait is.
         */
        public int showChooseDialog (boolean wait) {
            return -1;
        }                
                
        int writeConformer(String filename, int i){
            int maxd=0;
            try {
                // copy the molecule
                Molecule cm = new Molecule();
                this.seq.mol.originalM.clonecopy(cm);
            
                // remove any bond BETWEEN fragments
                int i1,i2;
                // Bonds are visited from the last index down, so removing one never shifts the
                // index of a bond still to be visited.
                for (int i3 = cm.getBondCount() - 1; i3 >= 0; --i3) {
                    i1 = cm.indexOf(cm.getBond(i3).getAtom1());
                    i2 = cm.indexOf(cm.getBond(i3).getAtom2());
                    // A bond is dropped when its first atom belongs to no fragment or its two
                    // atoms belong to different fragments, so each fragment is written as a
                    // separate piece.
                    if (fcmd[i1] < 0 || this.fcmd[i1]!=this.fcmd[i2]) cm.removeEdge(cm.getBond(i3));
                }
            
                // The file is opened for appending, so repeated calls on the same name add more
                // mol blocks instead of replacing them.
                PrintStream o = new PrintStream(new FileOutputStream(filename,true));
                // i == -1 writes every conformer counted for the atom named by the first command's
                // OP1; any other i writes only conformer i.
                int minindex = i==-1 ? 0 : i;
                int maxindex = i==-1 ? this.confs[this.seq.OP1_Ref[0]] : i+1 ;
                
                for (;minindex<maxindex;minindex++) {
                    int j;
                    double x,maxx;
        
                    /* find atom with maximum x-coo */
                    maxx = this.coords[minindex].getV(0,0);
                    for (j=1; j < this.seq.mol.atomCount; j++) {
                        x = this.coords[minindex].getV(j,0);
                        if (maxx<x) maxx = x;
        
                    }
                    /* coordinates of atom 0, used for atoms outside the fragments */
                    double dx = this.coords[minindex].getV(0,0);
                    double dy = 0, dz = 0;
                    if (this.dims[minindex][0] >= 2) {dy = this.coords[minindex].getV(0,1);}
                    if (this.dims[minindex][0] >= 2) {dz = this.coords[minindex].getV(0,2);}
        
                    // iterate on atoms
                    for (j = 0; j < this.seq.mol.atomCount; j++) {
                        MolAtom mat = cm.getAtom(j);
                        int d = this.dims[minindex][j];
                        // Atoms outside every fragment all get atom 0's coordinates, so they
                        // collapse onto one point instead of keeping stale positions.
                        if (this.fcmd[j] < 0) {
                            mat.setX(dx);  
                            mat.setY(dy);
                            mat.setZ(dz);
                        } 
                        else {
                            // maxd is the highest dimensionality of any fragment atom across all
                            // conformers written in this call, and is what the method returns.
                            if (d > maxd) maxd=d;
                            mat.setX(this.coords[minindex].getV(j,0));
                            // Coordinates beyond an atom's dimensionality are written as 0, e.g. a
                            // 2D atom keeps x and y and gets z = 0.
                            mat.setY(d < 2 ? 0 : this.coords[minindex].getV(j,1));
                            mat.setZ(d < 3 ? 0 : this.coords[minindex].getV(j,2));
                        }
                    }
                    // Forcing dimension 3 makes the mol output carry z values even when every
                    // placed atom is lower-dimensional.
                    cm.setDim(3);
                    o.print(cm.toFormat("mol"));
                }
            } catch (Exception ex) {
            }
            return maxd;
        }
        
        void fillConformerInfo(ConformerInfo ret) {
            int i,j,k;
            if (ret==null) return;
            
            // fill stat members
            ret.validAtoms=this.atoms;
            // The conformer count is taken from atom 0 and applied to every atom.
            ret.validConformers=this.confs[0];
            
            // fill coordinates
            ret.coordinates=new double[ret.validConformers][ret.validAtoms][3];
            for (i=0; i<ret.validConformers; i++) {
                for (j=0; j<ret.validAtoms; j++) {
                    double data[] = this.getCoordinate(i,j);
                    for (k=0; k<3; k++) {
                        ret.coordinates[i][j][k] = data[k];
                    }
                }
            }
            
            ret.energy=new double[ret.validConformers];
            // Without Dreiding energies the energy array keeps Java's default of 0.0 for every
            // conformer.
            if (this.denergy!=null){
                for (i=0; i<ret.validConformers; i++) {
                    ret.energy[i] = this.denergy[i];
                }
            }
        }
        
        void writeAllConformers(String filename) {
            writeConformer(filename,-1);
        }
        
        public void writeConformersApplet(debugPrintout dp, String selection, String title) {
            this.writeConformersApplet(dp,null,selection,title);
        }
        
        public void writeConformersApplet(debugPrintout dp, String strID, String selection, String title){
            int cols,rows,vrows;
            // One cell per conformer of the atom named by the first command's OP1, laid out with
            // the same three-column grid as printoutViewApplet.
            int molecules=this.confs[this.seq.OP1_Ref[0]];
            if (molecules % 3 == 0) rows = molecules / 3;
            else rows = molecules / 3 + 1;
            vrows = rows < 2 ? rows : 2;
            cols  = molecules < 3 ? molecules : 3;
            
            // The ID names the HTML page, each conformer's mol file and the JavaScript function,
            // so a generated one is used when none is given.
            if (strID==null) strID = getNewStringID();
            // linkname
            dp.print("<script type=\"text/javascript\">\n");
            dp.print("<!--\n");
            dp.print("function NewWindow_"+strID+"( ){\n");
            dp.print("    MyExample=window.open(\""+strID+".html\","
                    +   "\"xname\","
                    +   "\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,"
                    +   "width="+(300*cols+50)+","
                    +   "height="+(300*vrows+120)+"\");\n"
                    );
            dp.print("}\n");
            dp.print("// -->\n");
            dp.print("</script>\n");
            
            dp.print("<FORM>");
            dp.print("<input type=\"button\" value=\"Show fragments\" OnClick=\"NewWindow_"+strID+"()\")\">");    
            dp.print("</FORM>");
            
            // applet html
            debugPrintHTML html= new debugPrintHTML( "DEBUG/"+strID+".html" );
            html.print("<CENTER>"+title+"</CENTER><BR>");        
            html.print("<CENTER>"); 
            html.print("<applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(cols*300+22)+" HEIGHT="+(vrows*300+42)+">\n");
            html.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
            html.print("<param NAME=\"border\" VALUE=\"1\">\n");
            html.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            html.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
            html.print("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
            html.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            html.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            html.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            html.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            html.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
            for (int i=0; i<molecules; i++){
                String whichFragment = strID + "_conf"+i+".mol";
                // Each conformer goes to its own mol file, and the returned dimensionality is
                // shown in that cell's label.
                int maxdim = writeConformer("DEBUG/"+whichFragment,i);
                String sis="C: "+i+" (maxD="+maxdim+")";
                html.print("<param NAME=\"cell"+i+"\" VALUE=\"|"+whichFragment+"|"+sis+"\">\n");
                // The same selection string is applied to every cell.
                if (selection!=null){
                        html.print("<param NAME=\"selection"+i+"\" VALUE=\""+selection+"\">\n");
                }
            }
            html.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");    
            html.print("</applet></CENTER>\n");
            html.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            html.close();
        }        
                
        /**
        * Prints out the fragment store on the "consumer"
        */
        public void printOut(debugPrintout consumer) {
            // Returns without output when there is no consumer or it is not printing.
            if (consumer==null || consumer.willPrint==false) return;
            
            // decide number of conformer
            int maxConf = 0;
            // The widest atom row decides how many coordinate columns the table spans.
            for (int i=0; i<this.atoms; i++) if (this.confs[i]>maxConf) maxConf = this.confs[i];        
            
            // Write coordinate vectors
            consumer.incLevel("State of fragment store");
            consumer.println("<CENTER><B>Static info</B></CENTER>");
            consumer.println("atoms=  "+this.atoms);
            consumer.println("multi=  "+this.multi);
            consumer.println("maxDim= "+this.maxDim);
        
            // logging as table to get the connection behind the data.
            consumer.printBC("Dreiding energy");
            if (this.denergy==null) {
                consumer.printB("N/A");
            } else {
                consumer.Tstart();
                consumer.Trow();
                consumer.TprintBC("Conformer:");
                for (int i=0; i<this.denergy.length; i++) consumer.TprintBC(""+i);
                consumer.Trow();
                consumer.TprintBC("Energy:");
                for (int i=0; i<this.denergy.length; i++) consumer.TprintBC(debugPrintout.formatNumber(denergy[i]));            
                consumer.Tstop();        
            }
        
            consumer.println("<CENTER><B>Atom-based info info</B></CENTER>");
            consumer.print("<TABLE border=1>");
            consumer.print("<TR><TD rowspan=3><B>Atom</B></TD rowspan=3><TD rowspan=3><B>Confs</B></TD>" + 
                                    "<TD rowspan=3><B>FCMD</TD><TD colspan="+maxConf+"><B>Coordinates</B></TD></TR>");
            consumer.print("<TR><TD colspan="+maxConf+"><B>Metric vector</B></TD></TR>");
            consumer.print("<TR>");
            for (int j=0; j<maxConf ;j++) consumer.print("<TD>"+j+"</TD>");            
            consumer.print("</TR>");            
            for (int i=0; i<this.atoms ;i++) {
                consumer.print("<TR><TD rowspan=2>"+i+"</TD><TD rowspan=2>"+this.confs[i]+"</TD><TD rowspan=2>"+this.fcmd[i]+"</TD>");
                for (int j=0; j<this.confs[i]; j++) {
                    // dims is indexed [conformer][atom], the opposite order from the atom-major
                    // loop here.
                    consumer.print("<TD><TT>"+this.dims[j][i]+"D </TT>");
                    for (int k=0; k<this.dims[j][i]; k++) {
                        consumer.print(debugPrintout.formatNumber(this.coords[j].getV(i,k))+" ");
                    }
                    consumer.print("</TD>");                    
                }
                consumer.print("</TR>");                
                consumer.print("<TR>");
                for (int j=0; j<this.confs[i]; j++) {
                    consumer.print("<TD><TT>"+this.dims[j][i]+"D </TT>");
                    for (int k=0; k<this.dims[j][i]; k++) {
                        // The metric holds one row per conformer per atom, conformer-major: with 5
                        // atoms, conformer 2 of atom 3 is row 2*5+3 = 13.
                        consumer.print(debugPrintout.formatNumber(this.metric.getV(j*this.atoms+i,k))+" ");
                    }
                    consumer.print("</TD>");                    
                }
                consumer.print("</TR>");
            }
            consumer.print("</TABLE>");
            consumer.decLevel();
        }
        
        boolean printStereoBackcheck(debugPrintout dp) {
            boolean status=true;
            
            dp.incLevel("Stereo backcheckcheck ");
            
            // check each conformer
            for (int i=0; i<this.confs[this.seq.OP1_Ref[0]];i++) {
                dp.printB("Check conformer "+i);
                // A final copy of i is needed because the anonymous query class can only capture
                // effectively final locals.
                final int k=i;
                // Atoms with no conformers count as unplaced, and get() returns null for them
                // instead of a coordinate.
                StereoCriteriaList.coordinateQuery query= new StereoCriteriaList.coordinateQuery() { 
                    public double[] get(int idx){
                      if (confs[idx]==0) return null;
                      return getCoordinate(k,idx);
                    }
                    public boolean isPlaced(int idx){
                        return confs[idx] > 0 ? true : false;
                    }
                };
                boolean conformerStatus = this.seq.mol.stereo.checkStereo(query,dp);
                if (!conformerStatus) dp.printB("FAILED");
                // A single failed conformer makes the overall result false, but the loop still
                // checks and reports every conformer.
                status&=conformerStatus;
            }
            if (!status){
                dp.decLevel("Stereo check: FAILED");
            }
            else {
                dp.decLevel();
            }
            return status;
        }        
    }
    
} // class Clean3D

/* EOF */

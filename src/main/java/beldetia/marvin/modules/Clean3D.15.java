package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Clean3D extends MarvinModule implements CallbackIface {

    public static class FragmentAtomFuseStore{

        FragmentStore frags = null;
        FuseCommandSequence seq = null;
        int[] fragmentAtomList = null;
        int[] atomToFragmentA = null;
        int atomNo;
        myList nodes = null;
        myList finals = null;

        double[] getFinalMetric(FragmentAtomFinalItem fa){
            FragmentAtomFuseItem qf = get(fa.no);
            switch (fa.state) {
                case 1:
                case 2:
                    return qf.base.getM();
                case 3:
                // Metric length is the base dimension plus the final item's extra dimensions.
                // States other than 1 to 5 yield null.
                case 4:{
                    // base metric extended by the extra dimensions of the final item
                    double[] mm = new double[qf.dim + fa.extrac.d];
                    double[] bs = qf.base.getM();
                    for (int i = 0; i < qf.dim; i++)
                        mm[i] = bs[i];
                    for (int i = 0; i < fa.extrac.d; i++)
                        mm[qf.dim+i] = fa.extrac.getM(i);
                    return mm;
                }
                case 5:
                    return fa.optimizedM;
            }
            return null;
        }

        FragmentAtomFuseItem get(int i){
            return (FragmentAtomFuseItem) nodes.get(i);
        }

        public static void mPlace1D(double basis, int nn, double[] dd,multiDim nrmv,double[] extr){
            nrmv.n = nn;
            nrmv.d = 1;
            if (basis>0){
                nrmv.putM(0,+1);
            }else{
                nrmv.putM(0,-1);
            }
            // Every vector entry gets the same value and extr[0] is shifted by it. Example: basis
            // = 4, nn = 1 gives val = -1, extr[0] = 1. A basis of zero or below gets metric sign
            // -1.
            double val = -1/(1+(double)nn)*Math.sqrt(Math.abs(basis));
            extr[0] = (+Math.sqrt(Math.abs(basis)))+val;
            for (int i = 0; i < nn; i++)
                nrmv.putV(i, 0, val);
        }

        /*
         * Methods for placing base fragment in 2D
         */
        public static void mPlace2D(double basis, int nn, double[] dd,multiDim nrmv,double[] extr){
            nrmv.n = nn;
            nrmv.d = 2;
            // The two dimensions carry opposite metric signs, one positive and one negative.
            nrmv.putM(0,+1);
            nrmv.putM(1,-1);

            // With a near-zero basis the other branch would divide dd by 4*basis/(4s), which tends
            // to zero, so here the scale comes from dd alone. Example: dd = {4}, basis 0 gives n =
            // 16, s = 1, extr = {1, 1} and vector entries -1 and +1.
            if (Math.abs(basis)<1.e-4) {
                double n = 0;
                for (int i = 0; i < nn; i++) {
                    double tmp = dd[i];
                    n += tmp*tmp;
                }
                double s = Math.sqrt(Math.sqrt(n))/2.;
                double bnm2s = (basis/(4*s));
                extr[0] = s+bnm2s;
                extr[1] = s-bnm2s;
                for (int i = 0; i < nn; i++) {
                    double tmp = dd[i]/(4*s);
                    nrmv.putV(i, 0, -tmp);
                    nrmv.putV(i, 1, +tmp);
                }
            }else {
                // Example: basis = 1, dd = {5} gives n = 16, s = 1, bnm2s = 0.25, extr = {1.25,
                // -0.75} and vector entries -5 and +5.
                double n = 0;
                for (int i = 0; i < nn; i++)
                    n += (dd[i] - basis)*(dd[i] - basis);
                double s = Math.sqrt(Math.sqrt(n/16.));
                double bnm2s = (basis/(4*s));

                extr[0] = bnm2s+s;
                extr[1] = bnm2s-s;
                for (int i = 0; i < nn; i++) {
                    double tmp = dd[i]/(4*bnm2s);
                    nrmv.putV(i, 0, -tmp);
                    nrmv.putV(i, 1, +tmp);
                }
            }
        }

        void writeFusingConformer(String ofFstream,FragmentAtomFuseItem fu,double[] xW,int[] ht){
            int molConfNo = -1;

            try {
                Molecule m  = new Molecule();
                seq.mol.originalM.clonecopy(m);

                // drop bonds to atoms outside the fragment and the fused atom
                for (int i = m.getBondCount()-1;i >= 0;i--){
                    int a1 = m.indexOf(m.getBond(i).getAtom1());
                    int a2 = m.indexOf(m.getBond(i).getAtom2());
                    if (
                            ((a1 != atomNo) && (atomToFragmentA[a1] == -1)) ||
                            ((a2 != atomNo) && (atomToFragmentA[a2] == -1))
                       )
                        m.removeEdge(m.getBond(i));
                }

                // The file is opened for appending, so repeated calls collect several molecules in
                // one file.
                PrintStream ps = new PrintStream(new FileOutputStream(ofFstream,true));
                double[] firstFragmentAtom = frags.getCoordinate(fu.confNo,fragmentAtomList[0]);
                double X0 = firstFragmentAtom[0];
                double Y0 = (firstFragmentAtom.length > 1) ? firstFragmentAtom[1] : 0;
                double Z0 = (firstFragmentAtom.length > 2) ? firstFragmentAtom[2] : 0;
                // Atoms outside the fragment are all placed on the first fragment atom, so they do
                // not stretch the view. Missing Y or Z components become 0.
                for (int i = 0; i < seq.mol.a; i++) {
                    MolAtom ma = m.getAtom(i);
                    if (((i != atomNo) && (atomToFragmentA[i] == -1))){
                        ma.setX(X0);
                        ma.setY(Y0);
                        ma.setZ(Z0);
                    }else{
                        double[] C = null;
                        // When ht maps an atom, its coordinates are the three consecutive values
                        // of xW starting at ht[i]. Otherwise the fused atom comes from fu and the
                        // others from conformer fu.confNo.
                        if ((ht != null) && (ht[i] != -1)){
                            C = new double[3];
                            C[0] = xW[ht[i]];
                            C[1] = xW[ht[i]+1];
                            C[2] = xW[ht[i]+2];
                        }else{
                            C = (i == atomNo) ? fu.getCoordinates() : frags.getCoordinate(fu.confNo,i);
                        }
                        ma.setX(C[0]);
                        ma.setY((C.length > 1) ? C[1] : 0);
                        ma.setZ((C.length > 2) ? C[2] : 0);
                    }
                }
                m.setDim(3);
                ps.print(m.toFormat("mol"));
            } catch (Exception ex) {
            }
        }

        public void writeFusingConformerApplet(debugPrintout dbg,FragmentAtomFuseItem fu,String name,String nn,String title,double[] xW,int[] ht,MolAppletRecorder mar){
            int cols = 1;
            int mols = 1;
            int visibleRows = 1;
            int rows = 1;

            if (name == null) name = getNewStringID();

            dbg.print("<script type=\"text/javascript\">\n");
            dbg.print("<!--\n");
            dbg.print("function NewWindow_" + name + "( ){\n");
            // The window and the applet are sized at 300 pixels per cell plus a margin. One cell
            // gives a 350 by 420 window and a 322 by 342 applet.
            dbg.print("    MyExample=window.open(\"" + name + ".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes," + "width=" + (300 * cols + 50) + "," + "height=" + ((300 * visibleRows + 120)) + "\");\n");
            dbg.print("}\n");
            dbg.print("// -->\n");
            dbg.print("</script>\n");
            dbg.print("<FORM>");
            dbg.print("<input type=\"button\" value=\"Show fusing atom\" OnClick=\"NewWindow_" + name + "()\")\">");
            dbg.print("</FORM>");
            debugPrintHTML dbgHTML = new debugPrintHTML("DEBUG/" + name + ".html");
            dbgHTML.print("<CENTER>" + title + "</CENTER><BR>");
            dbgHTML.print("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH=" + (300 * cols + 22) + " HEIGHT=" + (300 * visibleRows + 42) + ">\n");
            dbgHTML.print("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
            dbgHTML.print("<param NAME=\"border\" VALUE=\"1\">\n");
            dbgHTML.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            dbgHTML.print("<param NAME=\"cols\" VALUE=\"" + cols + "\">\n");
            dbgHTML.print("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows + "\">\n");
            dbgHTML.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            dbgHTML.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            dbgHTML.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            dbgHTML.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            dbgHTML.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
            String molNN = name + "_conf.mol";
            // The molecule file is named relative to the HTML page, and both are written under
            // DEBUG.
            writeFusingConformer("DEBUG/" + molNN,fu,xW,ht);
            String act_title = "D: " + fu.dim + " Mres=" + fu.d2res + " Ready: " + fu.getReady();
            if (mar != null) mar.add(molNN,nn,act_title);
            dbgHTML.print("<param NAME=\"cell0\" VALUE=\"|" + molNN + "|" + act_title + "\">\n");
            if (nn != null)
                dbgHTML.print("<param NAME=\"selection0\" VALUE=\"" + nn + "\">\n");
            dbgHTML.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            dbgHTML.print("</applet></CENTER>\n");
            dbgHTML.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            dbgHTML.close();
        }

        int writeConformer(String ofFstream,FragmentAtomFinalItem fu,int selIndex){
            int molConfNo = -1;
            try {
                Molecule m  = new Molecule();
                seq.mol.originalM.clonecopy(m);

                // drop bonds to atoms outside the fragment and the fused atom
                for (int i = m.getBondCount()-1;i >= 0;i--){
                    int a1 = m.indexOf(m.getBond(i).getAtom1());
                    int a2 = m.indexOf(m.getBond(i).getAtom2());
                    if (
                            ((a1 != atomNo) && (atomToFragmentA[a1] == -1)) ||
                            ((a2 != atomNo) && (atomToFragmentA[a2] == -1))
                       )
                        m.removeEdge(m.getBond(i));
                }


                PrintStream ps = new PrintStream(new FileOutputStream(ofFstream,true));
                double[] firstFragmentAtom = getFinalFragmentCoord(fu,selIndex,0);
                double X0 = firstFragmentAtom[0];
                double Y0 = (firstFragmentAtom.length > 1) ? firstFragmentAtom[1] : 0;
                double Z0 = (firstFragmentAtom.length > 2) ? firstFragmentAtom[2] : 0;
                for (int i = 0; i < seq.mol.a; i++) {
                    MolAtom ma = m.getAtom(i);
                    if (((i != atomNo) && (atomToFragmentA[i] == -1))){
                        ma.setX(X0);
                        ma.setY(Y0);
                        ma.setZ(Z0);
                    }else{
                        // atomToFragmentA gives the atom's position in the fragment list, and
                        // position 0 supplies the anchor used above.
                        double[] C = (i == atomNo) ? getFinalAtomCoord(fu,selIndex) : getFinalFragmentCoord(fu,selIndex,atomToFragmentA[i]);
                        ma.setX(C[0]);
                        ma.setY((C.length > 1) ? C[1] : 0);
                        ma.setZ((C.length > 2) ? C[2] : 0);
                    }
                }

                m.setDim(3);
                ps.print(m.toFormat("mol"));
                // Stays -1 when writing fails at any point, because every exception is caught.
                molConfNo = getFinalAtomDim(fu);
            } catch (Exception ex) {
            }
            return molConfNo;
        }

        /**
         * The conformer of the fuse item this final was derived from.
         */
        public int getTargetConfNo(FragmentAtomFinalItem fai){ return get(fai.no).confNo; }

        public void writeFinalConformersApplet(debugPrintout dbg,String nn,String title){
            writeFinalConformersApplet(dbg,null,nn,title);
        }

        public void writeFinalConformersApplet(debugPrintout dbg,String name,String nn,String title){
            int cols = 3;
            int mols = 0;
            for (int s = 0; s < getFinalSize(); s++)
                mols += getFinal(s).getSelections();
            int visibleRows = 2;
            // Cells are laid out at most 3 per row and at most 2 rows are shown. Example: 7
            // molecules give rows = 3, visibleRows = 2 and a 950 by 720 window. With no
            // selections, rows, cols and visibleRows all become 0.
            int rows = ((mols%cols) == 0) ? mols/cols : (mols/cols)+1;
            if (rows < visibleRows) visibleRows = rows;
            if (mols < cols) cols = mols;
            if (name == null) name = getNewStringID();
            dbg.print("<script type=\"text/javascript\">\n");
            dbg.print("<!--\n");
            dbg.print("function NewWindow_" + name + "( ){\n");
            dbg.print("    MyExample=window.open(\"" + name + ".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes," + "width=" + (300 * cols + 50) + "," + "height=" + ((300 * visibleRows + 120)) + "\");\n");
            dbg.print("}\n");
            dbg.print("// -->\n");
            dbg.print("</script>\n");
            dbg.print("<FORM>");
            dbg.print("<input type=\"button\" value=\"Show finals\" OnClick=\"NewWindow_" + name + "()\")\">");
            dbg.print("</FORM>");
            debugPrintHTML dbgHTML = new debugPrintHTML("DEBUG/" + name + ".html");
            dbgHTML.print("<CENTER>" + title + "</CENTER><BR>");
            dbgHTML.print("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH=" + (300 * cols + 22) + " HEIGHT=" + (300 * visibleRows + 42) + ">\n");
            dbgHTML.print("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
            dbgHTML.print("<param NAME=\"border\" VALUE=\"1\">\n");
            dbgHTML.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            dbgHTML.print("<param NAME=\"cols\" VALUE=\"" + cols + "\">\n");
            dbgHTML.print("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows + "\">\n");
            dbgHTML.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            dbgHTML.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            dbgHTML.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            dbgHTML.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            dbgHTML.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");

            // The cell index runs on across all finals, matching the total counted into mols
            // above.
            int index = 0;
            for (int s = 0; s < getFinalSize(); s++) {
                FragmentAtomFinalItem fai = getFinal(s);
                for (int j = 0; j < fai.getSelections(); j++) {
                    String molNN = name + "_conf" + index + ".mol";
                    int dim = writeConformer("DEBUG/" + molNN,fai,j);
                    String act_title = "Fin#: " + s + " c: " + j + " D=" + dim + " targ.conf.: " + getTargetConfNo(fai);
                    dbgHTML.print("<param NAME=\"cell" + index + "\" VALUE=\"|" + molNN + "|" + act_title + "\">\n");
                    if (nn != null)
                        dbgHTML.print("<param NAME=\"selection" + index + "\" VALUE=\"" + nn + "\">\n");
                    index++;
                }
            }

            dbgHTML.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            dbgHTML.print("</applet></CENTER>\n");
            dbgHTML.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            dbgHTML.close();
        }


        /**
         * Marks the fuse item ready and appends the final. The final's position in finals is the
         * index later passed in fa to mergeFinalAtoms.
         */
        FragmentAtomFinalItem finalizeAtom(int no){
            get(no).setReady(true);
            FragmentAtomFinalItem ee = new FragmentAtomFinalItem(no);
            finals.add(  ee);
            return ee;
        }

        FragmentAtomFinalItem finalizeAtom(int no,multiDim selection,double[] extr,boolean analytic){
            get(no).setReady(true);
            FragmentAtomFinalItem ee = new FragmentAtomFinalItem(no,selection,extr,analytic);
            finals.add(  ee);
            return ee;
        }

        FragmentAtomFinalItem finalizeAtom(int no,multiDim selection,multiDim extrman){
            get(no).setReady(true);
            FragmentAtomFinalItem ee = new FragmentAtomFinalItem(no,selection,extrman);
            finals.add(  ee);
            return ee;
        }

        void mergeFinalAtoms(int selections,int[] fa,int[] sa,double[] ene,debugPrintout dbg){
            //each position 0..selection-1
            //fa[i] is the final atom generating i
            if (dbg != null){
                dbg.incLevel("Merging finals");
                dbg.Tstart();
                dbg.Trow();dbg.TprintBC(1 + selections,"Parameters:");
                dbg.Trow();dbg.TprintB("New conformer count:");dbg.Tprint(selections,"" + selections);
                dbg.Trow();dbg.TprintB("Conformer:");for (int i = 0; i < selections; i++) dbg.TprintBC("" + i);
                dbg.Trow();dbg.TprintB("Finalized atom:");for (int i = 0; i < selections; i++) dbg.Tprint("" + fa[i]);
                dbg.Trow();dbg.TprintB("Choice:");for (int i = 0; i < selections; i++) dbg.Tprint("" + sa[i]);
                dbg.Trow();dbg.TprintB("Denergy:");for (int i = 0; i < selections; i++) dbg.Tprint("" + ((ene == null) ? "N/A" : debugPrintout.formatNumber(ene[i])));
                dbg.Tstop();
            }

            // The shortest of fa, sa and selections decides how many new conformers are built, so
            // longer arrays are silently cut. frags.coords must already hold at least this many
            // entries.
            int finalSelections = Math.min(fa.length,Math.min(sa.length, selections));

            // Energies are replaced only when given; with ene null the previous frags.denergy is
            // left as it was.
            if (ene != null) {
                frags.denergy = new double[finalSelections];
                for (int i = 0; i < finalSelections;i++)
                    frags.denergy[i] = ene[i];
            }

            // Snapshot every old conformer's fragment coordinates before any are overwritten. New
            // conformer ncn is written into frags.coords[ncn], which may be the same slot a later
            // ncn still reads as its source conformer; reading from mm keeps each source intact.
            // The old conformer count is taken from the first fragment atom.
            int totalSelections = frags.confs[fragmentAtomList[0]];
            multiDim mm[] = new multiDim[totalSelections];
            int dims[] = new int[totalSelections];
            for (int i = 0; i < mm.length; i++) {
                dims[i] = frags.dims[i][fragmentAtomList[0]];
                mm[i] = new multiDim(fragmentAtomList.length,frags.dims[i][fragmentAtomList[0]]);
                for (int j = 0; j < fragmentAtomList.length; j++) {
                    mm[i].putV(j,frags.getCoordinate(i,fragmentAtomList[j]));
                    // A mismatch is only reported. Coordinates are still copied using the first
                    // atom's dimension.
                    if (dims[i] != frags.dims[i][fragmentAtomList[j]]){
                        System.err.println("CONSISTENCY: merge dimensionality incosistence");
                    }
                }
            }

            for (int ncn = 0; ncn < finalSelections; ncn++) {
                if (dbg != null){
                    dbg.printHR();
                    dbg.println("Place new conformer # " + ncn);
                }

                // fa[ncn] is an index into finals and sa[ncn] a selection within that final, so
                // the order in which finalizeAtom appended items fixes what these indices mean.
                FragmentAtomFinalItem fai= getFinal(fa[ncn]);
                int selectedOldConformer =  get(fai.no).confNo;
                multiDim mmt = mm[selectedOldConformer];

                multiDim nco = frags.coords[ncn];

                int oldDims = dims[selectedOldConformer];
                int newDims = getFinalAtomDim(fai);

                if (dbg != null){
                    dbg.println("Old target dimensionality " + (oldDims));
                    dbg.println("New dimensionality " + (newDims));
                    dbg.println("Atom under place " + (atomNo));
                }

                //fa[ncn] selects the final item placing atomNo in the new conformer
                nco.putV(atomNo,getFinalAtomCoord(fai,sa[ncn]));
                frags.dims[ncn][atomNo] = newDims;
                frags.confs[atomNo] = finalSelections;

                double[] extra = getFinalMetric(fai);

                if (dbg != null){
                    dbg.println("Final metric:");
                    dbg.printVector(extra);
                }

                // Only the first newDims metric and coordinate components are written, so extra
                // must hold at least newDims values.
                for (int i = 0; i < newDims; i++)
                    frags.setMetric(ncn,atomNo,i,extra[i]);
                for (int i = 0; i < fragmentAtomList.length; i++) {
                    double[] full = getFinalFragmentCoord(fai,sa[ncn],i,mmt);
                    for (int j = 0; j < newDims; j++){
                        nco.putV(fragmentAtomList[i],j,full[j]);
                        frags.setMetric(ncn,fragmentAtomList[i],j,extra[j]);
                    }
                    frags.dims[ncn][fragmentAtomList[i]] = newDims;
                    frags.confs[fragmentAtomList[i]] = finalSelections;
                }
            }
            if (dbg != null){
                dbg.decLevel();
            }
        }

        public static class FinalDescriptorArray{
            FinalDescriptor[] fda = null;
            int valids = -1;
            
            /**
             * afa, final_sela and denergy_selection are parallel and must each hold at least
             * selection entries. A null energy array gives -1 for every entry.
             */
            public FinalDescriptorArray(int selection,int[] afa,int[] final_sela,int[] denergy_selection){
                fda = new FinalDescriptor[selection];
                for (int ii = 0; ii < selection; ii++)
                    fda[ii] = new FinalDescriptor(afa[ii],final_sela[ii],(denergy_selection == null) ? -1 : denergy_selection[ii]);
                valids = selection;

            }
            
            /**
             * One descriptor for each selection of each final, in final order and then selection
             * order, all with energy index -1.
             */
            public FinalDescriptorArray(FragmentAtomFuseStore ffas){
                int finalCount = 0;
                for (int i = 0; i < ffas.getFinalSize(); i++) finalCount += ffas.getFinal(i).getSelections();
                int fdaPtr = 0;
                fda = new FinalDescriptor[finalCount];
                for (int i = 0; i < ffas.getFinalSize(); i++){
                    for (int j = 0; j < ffas.getFinal(i).getSelections(); j++){
                        fda[fdaPtr++] = new FinalDescriptor(i,j,-1);
                    }
                }
                valids = fdaPtr;
            }
        }
    }
}

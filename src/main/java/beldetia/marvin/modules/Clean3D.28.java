package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;

public class Clean3D extends MarvinModule implements CallbackIface {

    debugPrintout debug = new debugPrintout();

    /**
     * Per-molecule data for building an atom placement order; a nonzero dmat[a][b] counts as a
     * defined metrid between atoms a and b.
     */
    public class coordGen {

        public SelectionMolecule m = null;

        public int nodes = 0;
        public double[][] dmat = null;
        public double[][] dmatf = null;

        public int[] stepToNode = null;
        public int[] nodeToStep = null;

        public boolean[] partialFlag = null;

        /**
         * Fills stepToNode and nodeToStep with a placement order: a central atom first, then layer
         * by layer the unplaced atoms bonded to placed ones. partialFlag marks the last step of
         * each layer.
         */
        void generateSequence3() {
            //initalization of vectors, matrices, etc.
            if (!initSequence()) {
                // Without initialization nothing is generated and the arrays are left as they are.
                return;
            }

            int[][] btab = m.getBtab();
            int[][] ctab = m.getCtab();
            debug.incLevel("Generate placement sequence");
            debug.incLevel("Bond table");
            debug.printMatrix(btab);
            debug.decLevel();
            debug.incLevel("Connection table");
            debug.printMatrix(ctab);
            debug.decLevel();

            int al, bo;
            for (al = 0; al < nodes; al++) {
                // -1 marks an atom not yet placed and a step not yet used.
                stepToNode[al] = -1;
                nodeToStep[al] = -1;
                partialFlag[al] = false;
            }
            //////////////////////////////////////
            //find a central candidate: maximum all bonds, then most metrids
            //////////////////////////////////////
            debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
            int al1 = 0;
            // Starting at -1 lets the first atom always win, since its connection count is at
            // least 0.
            int al2 = -1;
            int al3 = 0;
            for (al = 0; al < nodes; al++) {
                bo = 0;
                for (int i = 0; i < nodes; i++) {
                    if (dmat[al][i] != 0) {
                        bo++;
                    }
                }
                // The most bonds wins; on equal bonds, the most defined metrids.
                if ((ctab[al].length > al2) || ((ctab[al].length == al2) && (bo > al3))) {
                    al1 = al;
                    al2 = ctab[al].length;
                    al3 = bo;
                }
            }
            debug.println("Central cndidate atom: " + al1);
            debug.println("All bonds defined:     " + al2);
            debug.println("All metrids defined:   " + al3);

            ////////////////////////////////////////////
            //detect ring atoms and chain atoms
            ////////////////////////////////////////////
            debug.println("<CENTER><B>Classify atoms</B></CENTER>");
            debug.println("Layered clippping chain atoms and locate in-layer central candidates");
            boolean[] chainAtom = new boolean[nodes];
            boolean[] layerAtom = new boolean[nodes];
            int i;
            for (al = 0; al < nodes; al++) {
                chainAtom[al] = false;
            }
            boolean disc = true;
            // Each pass clips the atoms that have at most one unclipped neighbour, so chains are
            // peeled from their ends inward. The loop stops after a pass that clips nothing. Atoms
            // left unclipped lie in rings or between rings.
            while (disc) {
                disc = false;
                for (al = 0; al < nodes; al++) {
                    i = 0;
                    for (int j = 0; j < ctab[al].length; j++) {
                        if (chainAtom[ctab[al][j]] == false) {
                            i++;
                        }
                    }
                    if (i <= 1) {
                        layerAtom[al] = true;
                    } else {
                        layerAtom[al] = false;
                    }
                }
                boolean fl = true;
                for (al = 0; al < nodes; al++) {
                    if (layerAtom[al] && !chainAtom[al]) {
                        chainAtom[al] = true;
                        disc = true;
                        bo = 0;
                        for (i = 0; i < nodes; i++)
                            if (dmat[al][i] != 0) {
                                bo++;
                            }
                        // fl resets the candidate at the first atom clipped in each pass, so the
                        // candidate ends up taken from the innermost clipped layer. If nothing is
                        // ever clipped, the candidate from the first search stays.
                        if (fl ||
                                (ctab[al].length > al2) ||
                                ((ctab[al].length == al2) && (bo > al3))) {
                            al1 = al;
                            al2 = ctab[al].length;
                            al3 = bo;
                            fl = false;
                        }

                    }
                }
                debug.print("Layer atoms: ");
                for (al = 0; al < nodes; al++) {
                    if (layerAtom[al]) {
                        debug.print(al + " ");
                    }
                }
                debug.println();
                debug.println("Central cndidate atom: " + al1);
                debug.println("All bonds defined:     " + al2);
                debug.println("All metrids defined:   " + al3);
                debug.println();
            }

            debug.print("Chain atoms: ");
            for (al = 0; al < nodes; al++) {
                if (chainAtom[al]) {
                    debug.print(al + " ");
                }
            }
            debug.println();

            debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
            debug.println("0:  in outer chain");
            debug.println("1:  in inter-ring chain");
            debug.println("2+: in ring");
            int[] range = new int[nodes];
            for (al = 0; al < nodes; al++) {
                // Chain atoms start at 0 and other atoms at 1. Each SSSR ring holding the atom
                // adds 1, so an atom shared by two fused rings gets 1 + 2 = 3.
                range[al] = chainAtom[al] ? 0 : 1;
            }

            ////////////////////////
            //rang of ring atoms
            ////////////////////////
            int[][] sssr = m.getSSSR();
            for (i = 0; i < sssr.length; i++) {
                for (int j = 0; j < sssr[i].length; j++) {
                    range[sssr[i][j]]++;
                }
            }
            debug.println("Atom rangs:");
            debug.print("<TABLE><TR>");
            for (al = 0; al < nodes; al++) {
                debug.print("<TD>" + al + "</TD>");
            }
            debug.print("</TR><TR>");
            for (al = 0; al < nodes; al++) {
                debug.print("<TD>" + range[al] + "</TD>");
            }
            debug.println("</TR></TABLE>");

            int rang = 0;
            ////////////////////////
            //find central atom
            ////////////////////////
            debug.println("<CENTER><B>Final centrum search</B></CENTER>");
            // on equal rang the bond count decides, then the metrid count
            for (al = 0; al < nodes; al++) {
                bo = 0;
                for (i = 0; i < nodes; i++)
                    if (dmat[al][i] != 0) {
                        bo++;
                    }
                boolean lex = false;
                // rang starts at 0 and ties need rang > 0, so a range-0 atom never replaces the
                // candidate. In an acyclic molecule the candidate from layer clipping is kept.
                // Ties compare against the counts of the current candidate, which may come from
                // the earlier searches.
                if (rang < range[al]) {
                    lex = true;
                } else if (rang == range[al] && rang > 0) {
                    if (al2 < ctab[al].length) {
                        lex = true;
                    } else if (al2 == ctab[al].length) {
                        if (al3 < bo) {
                            lex = true;
                        }
                    }
                }
                if (lex) {
                    al1 = al;
                    al2 = ctab[al].length;
                    al3 = bo;
                    rang = range[al];
                }
            }
            debug.println("Central candidate atom: " + al1);
            debug.println("All bonds defined:     " + al2);
            debug.println("All metrids defined:   " + al3);
            debug.println("Centrum rang:          " + rang);
            debug.println();
            debug.println();
            debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");
            int step = 0;

            /////////////////////////////////////////////////////////////////////////
            // Centrum is already located
            /////////////////////////////////////////////////////////////////////////
            stepToNode[step] = al1;
            nodeToStep[al1] = step;
            step++;

            debug.println("Place centrum");
            debug.println();
            boolean lex = true;
            // Each pass places one layer. The loop ends after a pass that places nothing, so atoms
            // never bonded to placed ones keep step -1.
            while (lex) {
                debug.println("Layer start");
                // choose the rang of the next layer from the unplaced atoms bonded
                // to already placed ones, weighing rang against metrid count

                lex = false;
                int rangToPlace = 0;
                int maxRang = 0;
                //consider atoms to add

                bo = 0;
                for (al = 0; al < nodes; al++) {
                    if (nodeToStep[al] == -1) {
                        // The length of this list is used as the atom's metrid count.
                        al3 = Clean3D.this.getNeighbours(al, step, dmat, ctab, nodeToStep).length;
                        i = 0;
                        int j;
                        for (j = 0; j < ctab[al].length; j++) {
                            if (nodeToStep[ctab[al][j]] > -1) {
                                i++;
                            }
                        }
                        if (i > 0) {
                            debug.print("<TABLE>");
                            debug.print("<TR><TD><B>Atom: " + al + "</B></TD><TD></B> Bonds: <B>" + i + "</B> Metrids: <B>" + al3 + "</B> Rang: <B>" + range[al] + "</B></TD></TR>");
                            debug.print("<TR><TD></TD><TD>");
                            for (j = 0; j < nodes; j++) {
                                if ((nodeToStep[j] != -1) && (dmat[al][j] != 0)) {
                                    debug.println("<B>to atom " + j + "</B> Placed: " + nodeToStep[j] + " Metrif: " + dmat[al][j]
                                            + " (flag: " + dmatf[al][j] + ") ");
                                }
                            }
                            debug.println("</TD></TR></TABLE>");
                        }
                        if (range[al] > rangToPlace) {
                            maxRang = range[al];
                        }
                        // With step = 1 one metrid is enough; once three atoms are placed, three
                        // metrids are needed unless the atom beats the best count so far.
                        if (((al3 >= Math.min(3, step)) || (al3 > bo)) && (range[al] > rangToPlace) && i > 0) {
                            rangToPlace = range[al];
                            bo = al3;
                        } else if ((bo < 3) && (al3 > bo) && i > 0) {
                            rangToPlace = range[al];
                            bo = al3;
                        }
                    }
                }
                debug.println("Rang to place: " + rangToPlace);
                //select and add the atoms
                boolean fl = false;
                for (i = 0; i < nodes; i++) {
                    layerAtom[i] = false;
                    if (range[i] == rangToPlace) {
                        if (nodeToStep[i] == -1) {
                            // When the chosen rang is not maxRang, only the first qualifying atom
                            // is taken into the layer.
                            if ((maxRang == rangToPlace) || !fl) {
                                for (al = 0; al < ctab[i].length; al++) {
                                    if (nodeToStep[ctab[i][al]] > -1) {
                                        layerAtom[i] = true;
                                        fl = true;
                                        // Setting al past the end stops the neighbour scan after
                                        // the first placed neighbour.
                                        al = nodes;
                                    }
                                }
                            }
                        }
                    }
                }
                debug.print("Atoms to place: ");
                for (i = 0; i < nodes; i++) {
                    if (layerAtom[i]) {
                        debug.print(i + " ");
                    }
                }
                debug.println();

                // Layer atoms are placed one at a time, and the counts are redone after each
                // placement because every placed atom changes them. The order is most bonds to
                // placed atoms, then most metrids.
                while (fl) {
                    fl = false;
                    al1 = 0;
                    al2 = 0; // bonds to placed atoms
                    al3 = 0; // metrids to placed atoms
                    for (al = 0; al < nodes; al++) {
                        //consider only uplaced atoms
                        if (layerAtom[al]) {
                            //count all metrids
                            bo = 0;
                            for (i = 0; i < nodes; i++) {
                                if ((nodeToStep[i] > -1) && (dmat[al][i] != 0)) {
                                    bo++;
                                }
                            }
                            //count all defined bonds
                            i = 0;
                            int j;
                            for (j = 0; j < ctab[al].length; j++) {
                                if (nodeToStep[ctab[al][j]] > -1) {
                                    i++;
                                }
                            }
                            // fl == false makes the first remaining layer atom a candidate, so
                            // every pass over a nonempty layer places one atom.
                            if ((fl == false) || (al2 < i) || ((al2 == i) && (al3 < bo))) {
                                al2 = i;
                                al3 = bo;
                                al1 = al;
                                fl = true;
                            }
                        }
                    }
                    if (fl) {
                        lex = true;
                        debug.println("Atom #" + al1 + " B:" + al2 + " M: " + al3 + "  step: " + step);
                        layerAtom[al1] = false;
                        stepToNode[step] = al1;
                        nodeToStep[al1] = step;
                        step++;
                    }
                }

                // step is at least 1 here because the centrum takes step 0. After an empty layer
                // this sets the same step again.
                partialFlag[step - 1] = true;

                debug.println("Partial flag set to step: " + (step - 1));
                debug.println("Sequence");
                debug.println("Node to step");
                debug.printVector(nodeToStep);
                debug.println("Step to Node");
                debug.printVector(stepToNode);
                //layer end
                debug.printHR();

            }
            debug.decLevel();
            return;

        }

    }

}

package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {
    debugPrintout debug = new debugPrintout();

    /**
     * Builds the order in which atoms get coordinates. Once a sequence is built, stepToNode and
     * nodeToStep are inverse maps between step and atom index, and -1 marks an atom without a
     * step. A true partialFlag, indexed by step, marks the last step of a group.
     */
    public class coordGen {
        public SelectionMolecule m = null;
        public double[][] dmat = null;
        public int nodes = 0;
        public int[] stepToNode = null;
        public int[] nodeToStep = null;
        public boolean[] partialFlag = null;

        /**
         * Grows the sequence from the most connected atom, each time taking a bonded atom that
         * scores highest in the sets of the atoms placed so far.
         */
        void generateSequenceBasic(BitSet[] sets) {
            if (initSequence()) {
                int[][] btab = this.m.getBtab();
                int[][] ctab = this.m.getCtab();
                debug.incLevel("Generate placement sequence");
                debug.incLevel("Bond table");
                debug.printMatrix(btab);
                debug.decLevel();
                // stepToNode serves as a score counter here; nodeToStep: -2 unreached, -1 reachable
                for (int i = 0; i < this.nodes; i++) {
                    // Every step is its own group in this sequence.
                    this.partialFlag[i] = true;
                    this.stepToNode[i] = 0;
                    this.nodeToStep[i] = -2;
                }
                int maxBonds = 0;
                int current = 0;
                // Starts from the atom with the most connections, and the first such atom wins
                // ties.
                for (int atom = 0; atom < this.nodes; atom++) {
                    if (ctab[atom].length > maxBonds) {
                        maxBonds = ctab[atom].length;
                        current = atom;
                    }
                }
                this.nodeToStep[current] = 0;
                this.stepToNode[current] = 0;
                // Each step gives one point to every atom in sets[current] and turns unreached
                // bonded neighbours from -2 to -1. Placed atoms hold their step number and are
                // never chosen again.
                for (int step = 1; step < this.nodes; step++) {
                    for (int other = 0; other < this.nodes; other++) {
                        if (sets[current].get(other)) {
                            this.stepToNode[other]++;
                        }
                        if (btab[current][other] != -1 && this.nodeToStep[other] == -2) {
                            this.nodeToStep[other]++;
                        }
                    }
                    int bestScore = -1;
                    current = -1;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        // The reachable atom with the most points goes next. bestScore starts at
                        // -1 so a zero score qualifies, and ties keep the lowest index.
                        if (this.stepToNode[atom] > bestScore && this.nodeToStep[atom] == -1) {
                            bestScore = this.stepToNode[atom];
                            current = atom;
                        }
                    }
                    // Finding no reachable atom before all are placed means the bond graph is not
                    // connected, and then the whole JVM exits with status 1.
                    if (current == -1) {
                        debug.println("ERROR! placement sequence cannot generated. exiting.");
                        System.exit(1);
                    }
                    this.nodeToStep[current] = step;
                }
                debug.incLevel("Atom hierarchy");
                debug.printVector(this.nodeToStep);
                debug.decLevel();
                // nodeToStep now holds the distinct steps 0..nodes-1, so inverting it overwrites
                // the points in stepToNode with the placement order.
                for (int atom = 0; atom < this.nodes; atom++) {
                    this.stepToNode[this.nodeToStep[atom]] = atom;
                }
                debug.incLevel("Placement sequence");
                debug.printVector(this.stepToNode);
                debug.decLevel();
                debug.decLevel();
            }
        }

        /**
         * Clips chain atoms to the end of the sequence, then orders the remaining ring atoms
         * outward from a central atom.
         */
        void generateSequenceAdvanced() {
            if (initSequence()) {
                int[][] btab = this.m.getBtab();
                int[][] ctab = this.m.getCtab();
                debug.incLevel("Generate placement sequence");
                debug.incLevel("Bond table");
                debug.printMatrix(btab);
                debug.decLevel();
                debug.incLevel("Connection table");
                debug.printMatrix(ctab);
                debug.decLevel();
                for (int i = 0; i < this.nodes; i++) {
                    this.stepToNode[i] = -1;
                    this.nodeToStep[i] = -1;
                    this.partialFlag[i] = false;
                }
                debug.incLevel("Clipping chain atoms");
                // chain atoms are clipped layer by layer and placed at the end of the sequence
                boolean clipped = true;
                int stepPointer = this.nodes - 1;
                int nodes = this.nodes;
                boolean[] leaf = new boolean[this.nodes];
                while (clipped) {
                    clipped = false;
                    // Flags the highest slot of the layer about to be clipped. The last pass clips
                    // nothing, so it flags the final slot left for the ring part.
                    if (stepPointer >= 0) {
                        this.partialFlag[stepPointer] = true;
                    }
                    int leafCount = 0;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        int freeNeighbours = 0;
                        if (this.nodeToStep[atom] == -1) {
                            for (int k = 0; k < ctab[atom].length; k++) {
                                if (this.nodeToStep[ctab[atom][k]] == -1) {
                                    freeNeighbours++;
                                }
                            }
                        }
                        // Only unplaced atoms with exactly one unplaced neighbour are leaves. Ring
                        // atoms always keep two, so clipping stops at ring systems. All leaves of
                        // a layer are found before any is placed, so both atoms of a two-atom
                        // fragment are clipped together. An acyclic structure is clipped
                        // completely, which leaves stepPointer at -1 and skips the ring part.
                        if (freeNeighbours == 1) {
                            leaf[atom] = true;
                            leafCount++;
                        } else {
                            leaf[atom] = false;
                        }
                    }
                    int remaining = leafCount;
                    while (remaining > 0) {
                        int bestFree = -1;
                        int bestAll = -1;
                        int bestNode = -1;
                        for (int atom = 0; atom < this.nodes; atom++) {
                            if (leaf[atom]) {
                                int freeMetrics = 0;
                                int allMetrics = 0;
                                for (int other = 0; other < this.nodes; other++) {
                                    // Leaves are ranked by nonzero dmat entries to still unplaced
                                    // atoms, then by all nonzero entries. A leaf stops counting as
                                    // unplaced once it gets its step, so later choices in the same
                                    // layer see the change. Full ties go to the lowest index.
                                    if (this.nodeToStep[other] == -1 && this.dmat[atom][other] != 0.0d) {
                                        freeMetrics++;
                                    }
                                    if (this.dmat[atom][other] != 0.0d) {
                                        allMetrics++;
                                    }
                                }
                                if (bestFree == -1 || bestFree < freeMetrics || (bestFree == freeMetrics && bestAll < allMetrics)) {
                                    bestFree = freeMetrics;
                                    bestNode = atom;
                                    bestAll = allMetrics;
                                }
                            }
                        }
                        debug.println("sp " + stepPointer + " tc " + remaining);
                        // Leaves of one layer fill the slots ending at stepPointer, best-scored
                        // first. With stepPointer 9 and three leaves they go to steps 7, 8 and 9,
                        // and stepPointer then drops to 6.
                        this.stepToNode[(stepPointer - remaining) + 1] = bestNode;
                        this.nodeToStep[this.stepToNode[(stepPointer - remaining) + 1]] = (stepPointer - remaining) + 1;
                        leaf[bestNode] = false;
                        remaining--;
                        clipped = true;
                        debug.println("Clipped node: " + bestNode + "stepPointer: " + ((stepPointer - remaining) + 1));
                    }
                    stepPointer -= leafCount;
                    debug.incLevel("Sequence");
                    debug.println("Node to step");
                    debug.printVector(this.nodeToStep);
                    debug.println("Step to Node");
                    debug.printVector(this.stepToNode);
                    debug.decLevel();
                    int nextStep = stepPointer + 1;
                    debug.printHR();
                }
                debug.decLevel();
                if (stepPointer >= 0) {
                    debug.incLevel("Generate sequence for ring set.");
                    debug.incLevel("Ranging ring atoms");
                    int[] ringCount = new int[this.nodes];
                    int[][] sssr = this.m.getSSSR();
                    // Counts the SSSR rings each atom belongs to. Entries outside the node range
                    // are reported and skipped.
                    for (int ring = 0; ring < sssr.length; ring++) {
                        for (int k = 0; k < sssr[ring].length; k++) {
                            int atom = sssr[ring][k];
                            if (atom >= this.nodes) {
                                debug.reportError("sssrAtoms[i][j] >= nodes");
                            } else {
                                ringCount[atom]++;
                            }
                        }
                    }
                    debug.println("Ring rangs:");
                    debug.printVector(ringCount);
                    debug.decLevel();
                    debug.println("Looking for centrum node");
                    int center = -1;
                    int centerRings = 0;
                    int centerBonds = 0;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        int bonds = ctab[atom].length;
                        if (centerRings <= ringCount[atom] || (centerRings == ringCount[atom] && bonds > centerBonds)) {
                            center = atom;
                            centerRings = ringCount[atom];
                            centerBonds = bonds;
                        }
                    }
                    if (center == -1) {
                        debug.reportError("Not found a centrum.");
                    }
                    debug.println("Centrum node: " + center);
                    // The ring part fills steps upward from the centre at step 0 until it meets
                    // the chain atoms stored from stepPointer + 1 on.
                    int step = 0;
                    this.stepToNode[step] = center;
                    this.nodeToStep[this.stepToNode[step]] = step;
                    step++;
                    debug.println("Generate sequence for the ringset");
                    boolean placed = true;
                    // Each round places at most one atom, taken from the highest ring count among
                    // unplaced atoms bonded to the ring part. Rounds end when no unplaced atom
                    // touches it, and atoms not connected to it keep step -1.
                    while (placed) {
                        debug.println("Placement round start.");
                        placed = false;
                        int maxRings = -1;
                        for (int atom = 0; atom < this.nodes; atom++) {
                            if (this.nodeToStep[atom] == -1 && ringCount[atom] > maxRings) {
                                boolean hasPlacedNeighbour = false;
                                for (int k = 0; k < ctab[atom].length && !hasPlacedNeighbour; k++) {
                                    // Placed means a step in [0, step). Clipped chain atoms hold
                                    // steps above stepPointer, so they never count as placed
                                    // neighbours while the ring part is built.
                                    if (this.nodeToStep[ctab[atom][k]] < step && this.nodeToStep[ctab[atom][k]] >= 0) {
                                        hasPlacedNeighbour = true;
                                    }
                                }
                                if (hasPlacedNeighbour) {
                                    maxRings = ringCount[atom];
                                }
                            }
                        }
                        if (maxRings > -1) {
                            debug.println("Placing atoms with ringnumber: " + maxRings);
                            int firstStep = step;
                            int bestNode = -1;
                            int bestBonds = -1;
                            int bestMetrics = -1;
                            for (int atom = 0; atom < this.nodes; atom++) {
                                if (this.nodeToStep[atom] == -1 && ringCount[atom] == maxRings) {
                                    boolean hasPlacedNeighbour = false;
                                    int placedNeighbours = 0;
                                    for (int k = 0; k < ctab[atom].length && !hasPlacedNeighbour; k++) {
                                        if (this.nodeToStep[ctab[atom][k]] < step && this.nodeToStep[ctab[atom][k]] >= 0) {
                                            hasPlacedNeighbour = true;
                                            placedNeighbours++;
                                        }
                                    }
                                    if (hasPlacedNeighbour) {
                                        int metrics = 0;
                                        for (int other = 0; other < step; other++) {
                                            if (this.nodeToStep[other] >= 0 && this.dmat[atom][other] != 0.0d) {
                                                metrics++;
                                            }
                                        }
                                        if (bestNode == -1 || bestBonds < placedNeighbours || (bestBonds == placedNeighbours && bestMetrics < metrics)) {
                                            bestNode = atom;
                                            bestBonds = placedNeighbours;
                                            bestMetrics = metrics;
                                        }
                                    }
                                }
                            }
                            if (bestNode >= 0) {
                                placed = true;
                                debug.println("Place #" + bestNode + " rn:" + ringCount[bestNode]);
                                this.stepToNode[step++] = bestNode;
                            }
                            for (int s = firstStep; s < step; s++) {
                                this.nodeToStep[this.stepToNode[s]] = s;
                            }
                            // Each ring round closes its own group in partialFlag.
                            this.partialFlag[step - 1] = true;
                            debug.incLevel("Sequence");
                            debug.println("Node to step");
                            debug.printVector(this.nodeToStep);
                            debug.println("Step to Node");
                            debug.printVector(this.stepToNode);
                            debug.decLevel();
                            int lastStep = step;
                            debug.printHR();
                        }
                    }
                    debug.decLevel();
                    debug.decLevel();
                }
                debug.decLevel();
            }
        }

        /**
         * Picks a central atom by chain clipping and ring rank, then places the other atoms layer
         * by layer, each layer a group of bonded atoms of one rank.
         */
        void generateSequence4() {
            if (initSequence()) {
                int[][] btab = this.m.getBtab();
                int[][] ctab = this.m.getCtab();
                debug.incLevel("Generate placement sequence");
                debug.incLevel("Bond table");
                debug.printMatrix(btab);
                debug.decLevel();
                debug.incLevel("Connection table");
                debug.printMatrix(ctab);
                debug.decLevel();
                for (int i = 0; i < this.nodes; i++) {
                    this.stepToNode[i] = -1;
                    this.nodeToStep[i] = -1;
                    this.partialFlag[i] = false;
                }
                debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
                int center = 0;
                int centerBonds = -1;
                int centerMetrics = 0;
                for (int atom = 0; atom < this.nodes; atom++) {
                    int metrics = 0;
                    for (int other = 0; other < this.nodes; other++) {
                        if (this.dmat[atom][other] != 0.0d) {
                            metrics++;
                        }
                    }
                    // First guess of the centre: most bonds, then most nonzero dmat entries.
                    // centerBonds starts at -1, so atom 0 is always taken first, and full ties
                    // keep the lowest index.
                    if (ctab[atom].length > centerBonds || (ctab[atom].length == centerBonds && metrics > centerMetrics)) {
                        center = atom;
                        centerBonds = ctab[atom].length;
                        centerMetrics = metrics;
                    }
                }
                debug.println(new StringBuffer().append("Central cndidate atom: ").append(center).toString());
                debug.println(new StringBuffer().append("All bonds defined:     ").append(centerBonds).toString());
                debug.println(new StringBuffer().append("All metrids defined:   ").append(centerMetrics).toString());
                debug.println("<CENTER><B>Classify atoms</B></CENTER>");
                debug.println("Layered clippping chain atoms and locate in-layer central candidates");
                boolean[] chainAtom = new boolean[this.nodes];
                boolean[] layerAtom = new boolean[this.nodes];
                for (int atom = 0; atom < this.nodes; atom++) {
                    chainAtom[atom] = false;
                }
                boolean changed = true;
                while (changed) {
                    changed = false;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        int freeNeighbours = 0;
                        for (int k = 0; k < ctab[atom].length; k++) {
                            if (!chainAtom[ctab[atom][k]]) {
                                freeNeighbours++;
                            }
                        }
                        // An atom with at most one neighbour outside the chain set joins the
                        // layer, and isolated atoms do too. Ring atoms keep two such neighbours
                        // and never join, while an acyclic structure ends with every atom marked.
                        // Layers come from the marks of earlier passes, so both atoms of a
                        // two-atom fragment join together.
                        if (freeNeighbours <= 1) {
                            layerAtom[atom] = true;
                        } else {
                            layerAtom[atom] = false;
                        }
                    }
                    boolean firstInLayer = true;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        if (layerAtom[atom] && !chainAtom[atom]) {
                            chainAtom[atom] = true;
                            changed = true;
                            int metrics = 0;
                            for (int other = 0; other < this.nodes; other++) {
                                if (this.dmat[atom][other] != 0.0d) {
                                    metrics++;
                                }
                            }
                            // firstInLayer makes the first newly clipped atom of each layer
                            // replace the candidate. After the loop the candidate is therefore the
                            // best atom of the innermost chain layer, ranked by bond count and
                            // then by nonzero dmat entries.
                            if (firstInLayer || ctab[atom].length > centerBonds || (ctab[atom].length == centerBonds && metrics > centerMetrics)) {
                                center = atom;
                                centerBonds = ctab[atom].length;
                                centerMetrics = metrics;
                                firstInLayer = false;
                            }
                        }
                    }
                    debug.print("Layer atoms: ");
                    for (int atom = 0; atom < this.nodes; atom++) {
                        if (layerAtom[atom]) {
                            debug.print(new StringBuffer().append(atom).append(" ").toString());
                        }
                    }
                    debug.println();
                    debug.println(new StringBuffer().append("Central cndidate atom: ").append(center).toString());
                    debug.println(new StringBuffer().append("All bonds defined:     ").append(centerBonds).toString());
                    debug.println(new StringBuffer().append("All metrids defined:   ").append(centerMetrics).toString());
                    debug.println();
                }
                debug.print("Chain atoms: ");
                for (int atom = 0; atom < this.nodes; atom++) {
                    if (chainAtom[atom]) {
                        debug.print(new StringBuffer().append(atom).append(" ").toString());
                    }
                }
                debug.println();
                debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
                debug.println("0:  in outer chain");
                debug.println("1:  in inter-ring chain");
                debug.println("2+: in ring");
                int[] rang = new int[this.nodes];
                for (int atom = 0; atom < this.nodes; atom++) {
                    // Rank is 0 for chain atoms and 1 for the rest, plus one for each SSSR ring
                    // containing the atom. An atom shared by two fused rings gets 3.
                    rang[atom] = chainAtom[atom] ? 0 : 1;
                }
                int[][] sssr = this.m.getSSSR();
                for (int ring = 0; ring < sssr.length; ring++) {
                    for (int k = 0; k < sssr[ring].length; k++) {
                        rang[sssr[ring][k]]++;
                    }
                }
                debug.println("<CENTER><B>Locate chirality centers</B></CENTER>");
                boolean[] chiral = new boolean[this.nodes];
                for (int atom = 0; atom < this.nodes; atom++) {
                    chiral[atom] = getParity(this.m.getAtom(atom)) != 0;
                }
                debug.println("Atom rangs and chirality:");
                debug.print("<TABLE><TR>");
                for (int atom = 0; atom < this.nodes; atom++) {
                    debug.print(new StringBuffer().append("<TD>").append(atom).append("</TD>").toString());
                }
                debug.print("</TR><TR>");
                for (int atom = 0; atom < this.nodes; atom++) {
                    debug.print(new StringBuffer().append("<TD>").append(rang[atom]).append("</TD>").toString());
                }
                debug.print("</TR><TR>");
                for (int atom = 0; atom < this.nodes; atom++) {
                    debug.print(new StringBuffer().append("<TD>").append(chiral[atom] ? "C" : "").append("</TD>").toString());
                }
                debug.println("</TR></TABLE>");
                debug.println("<CENTER><B>Final centrum search</B></CENTER>");
                // centerRang starts at 0 and ties count only above 0, so a chain atom never wins
                // here. In an acyclic structure every atom is a chain atom, so the centre picked
                // during clipping is kept.
                int centerRang = 0;
                for (int atom = 0; atom < this.nodes; atom++) {
                    int metrics = 0;
                    for (int other = 0; other < this.nodes; other++) {
                        if (this.dmat[atom][other] != 0.0d) {
                            metrics++;
                        }
                    }
                    boolean better = false;
                    if (centerRang < rang[atom]) {
                        better = true;
                    } else if (centerRang == rang[atom] && centerRang > 0) {
                        if (centerBonds < ctab[atom].length) {
                            better = true;
                        } else if (centerBonds == ctab[atom].length && metrics > centerMetrics) {
                            better = true;
                        }
                    }
                    if (better) {
                        center = atom;
                        centerBonds = ctab[atom].length;
                        centerMetrics = metrics;
                        centerRang = rang[atom];
                    }
                }
                debug.println(new StringBuffer().append("Central cndidate atom: ").append(center).toString());
                debug.println(new StringBuffer().append("All bonds defined:     ").append(centerBonds).toString());
                debug.println(new StringBuffer().append("All metrids defined:   ").append(centerMetrics).toString());
                debug.println(new StringBuffer().append("Centrum rang:          ").append(centerRang).toString());
                debug.println();
                debug.println();
                debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");
                int step = 0;
                this.stepToNode[step] = center;
                this.nodeToStep[center] = step;
                step++;
                debug.println("Place centrum");
                debug.println();
                boolean placed = true;
                while (placed) {
                    debug.println("Layer start");
                    placed = false;
                    int rangToPlace = 0;
                    int rangMetrics = 0;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        int metrics = 0;
                        for (int other = 0; other < this.nodes; other++) {
                            if (this.nodeToStep[other] != -1 && this.dmat[atom][other] != 0.0d) {
                                metrics++;
                            }
                        }
                        // The layer's ring rank is chosen among unplaced atoms bonded to a placed
                        // atom. An atom sets the rank when its rank is higher and it has at least
                        // min(3, step) nonzero dmat entries to placed atoms, or more such entries
                        // than the current choice. While the current choice has fewer than 3, any
                        // atom with more entries takes over, even at a lower rank. With step 2 an
                        // atom needs two entries to pass the first test. If no atom qualifies, the
                        // rank stays 0 and the layer takes the adjacent chain atoms.
                        if ((((metrics >= Math.min(3, step) || metrics > rangMetrics) && rang[atom] > rangToPlace)
                                || (rangMetrics < 3 && metrics > rangMetrics)) && this.nodeToStep[atom] == -1) {
                            for (int k = 0; k < ctab[atom].length; k++) {
                                if (this.nodeToStep[ctab[atom][k]] > -1) {
                                    rangToPlace = rang[atom];
                                    rangMetrics = metrics;
                                    // Setting k to nodes ends the neighbour scan at the first
                                    // placed neighbour.
                                    k = this.nodes;
                                }
                            }
                        }
                    }
                    debug.println(new StringBuffer().append("Rang to place: ").append(rangToPlace).toString());
                    boolean pending = false;
                    for (int atom = 0; atom < this.nodes; atom++) {
                        layerAtom[atom] = false;
                        // The layer is fixed at its start: unplaced atoms of the chosen rank that
                        // are bonded to an atom placed before this layer.
                        if (rang[atom] == rangToPlace && this.nodeToStep[atom] == -1) {
                            for (int k = 0; k < ctab[atom].length; k++) {
                                if (this.nodeToStep[ctab[atom][k]] > -1) {
                                    layerAtom[atom] = true;
                                    k = this.nodes;
                                    pending = true;
                                }
                            }
                        }
                    }
                    debug.print("Atoms to place: ");
                    for (int atom = 0; atom < this.nodes; atom++) {
                        if (layerAtom[atom]) {
                            debug.print(new StringBuffer().append(atom).append(" ").toString());
                        }
                    }
                    debug.println();
                    while (pending) {
                        pending = false;
                        int bestNode = 0;
                        int bestBonds = 0;
                        int bestMetrics = 0;
                        for (int atom = 0; atom < this.nodes; atom++) {
                            if (layerAtom[atom]) {
                                int metrics = 0;
                                for (int other = 0; other < this.nodes; other++) {
                                    if (this.nodeToStep[other] > -1 && this.dmat[atom][other] != 0.0d) {
                                        metrics++;
                                    }
                                }
                                int bonds = 0;
                                for (int k = 0; k < ctab[atom].length; k++) {
                                    if (this.nodeToStep[ctab[atom][k]] > -1) {
                                        bonds++;
                                    }
                                }
                                // Within a layer, the atom with the most placed neighbours goes
                                // next, then the one with the most nonzero dmat entries to placed
                                // atoms. Counts are recomputed after each placement, so earlier
                                // picks of the same layer already count as placed. !pending lets
                                // the first layer atom seed the comparison.
                                if (!pending || bestBonds < bonds || (bestBonds == bonds && bestMetrics < metrics)) {
                                    bestBonds = bonds;
                                    bestMetrics = metrics;
                                    bestNode = atom;
                                    pending = true;
                                }
                            }
                        }
                        if (pending) {
                            placed = true;
                            debug.println(new StringBuffer().append("Atom #").append(bestNode).append(" B:").append(bestBonds).append(" M: ").append(bestMetrics).append("  step: ").append(step).toString());
                            layerAtom[bestNode] = false;
                            this.stepToNode[step] = bestNode;
                            this.nodeToStep[bestNode] = step;
                            step++;
                        }
                    }
                    // Marks the last step of the layer. A round that places nothing only re-marks
                    // the previous layer's end and ends the loop, so atoms not connected to the
                    // centre keep step -1.
                    this.partialFlag[step - 1] = true;
                    debug.println(new StringBuffer().append("Partial flag set to step: ").append(step - 1).toString());
                    debug.println("Sequence");
                    debug.println("Node to step");
                    debug.printVector(this.nodeToStep);
                    debug.println("Step to Node");
                    debug.printVector(this.stepToNode);
                    debug.printHR();
                }
                debug.decLevel();
            }
        }
    }
}

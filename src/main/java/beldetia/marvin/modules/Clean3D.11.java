package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// This file holds one section of the Clean3D class: nested helpers for a node/edge graph
// with property storage, conformer coordinate merging, progress reporting, and fragment
// atom fusing. The members below are declared in other sections and are used here:
//   public static class FragmentStore
//   public static class debugPrintout
//     boolean willPrint
//     void println(String)
//     void print(String)
//     void printVector(double[])
//   public static class multiDim
//     multiDim(int, int)
//     void printDebug(debugPrintout)
//   public static class myList
//     int items
//     myList(int)
//     Object get(int)
//     int add(Object)
//     void replace(int, Object)
//     int size()
//     void empty()
public class Clean3D extends MarvinModule implements CallbackIface {

    public static class CleanCheck {

        /**
         * Directed Acyclic Graph (DAG) representation.
         * Each node and each edge may have fixed property set,
         * attached to them. All properties should be put into
         * the same Object array, that can be indexed from the
         * node or edge. No easy modification of the graph though, like
         * topology changes, or adding/removing properties beyond
         * allocation of initialization.
         *
         * @see myList
         */
        public static class LDAG implements java.io.Serializable {

            static final long serialVersionUID = -582320810599834827L;

            /**
             * Node descriptor is an int[2] holding the first and last slot in props.
             */
            final static int N_DESCCOUNT = 2;
            final static int N_FIRSTPROP = 0,
                    N_LASTAVAIL = 1;

            /**
             * Edge descriptor is an int[4] holding source, destination, and first and last slot in
             * props.
             */
            final static int E_DESCCOUNT = 4;
            final static int E_SOURCE = 0,
                    E_DESTINATION = 1,
                    E_FIRSTPROP = 2,
                    E_LASTAVAIL = 3;

            transient myList nodes = null;
            ///< holdes prop pointers for first & last prop of all nodes
            transient myList edges = null; ///< holds src, dest, prop pointers for first & last prop
            transient myList props = null; ///< contains all properties!
            // level of each node along the edges, cached for sublevelGroupIndex
            transient int[] sublevel = null;
            /**
             * This is the cache key for sublevel. After deserialization it reads 0, but sublevel
             * is then null, so the levels are recomputed anyway.
             */
            transient int sublevelGroupIndex = -1;
            transient int[][] CTAB = null;
            transient int[][] CLIST = null;
            transient int[][] BCTAB = null,
                    BCLIST = null;

            int[] createSublevel(int groupIndex) {
                // The cache is cleared only by addNode and addEdge, so group values changed later
                // through addNodeProperty are not picked up while the group index stays the same.
                if (sublevel == null || groupIndex != sublevelGroupIndex) {
                    boolean run;
                    sublevel = new int[getNodes()];
                    sublevelGroupIndex = groupIndex;
                    run = false;
                    // Relaxes edges until no level changes, so each node ends one above the
                    // deepest node pointing to it, e.g. edges 0->1, 1->2, 0->2 give levels 0, 1,
                    // 2. The loop only ends if the counted edges form no cycle.
                    while (!run) {
                        int src, dest;
                        run = true;
                        for (int i = 0; i < getEdges(); i++) {
                            src = getEdgeSrc(i);
                            dest = getEdgeDest(i);
                            // Edges between nodes whose group property differs are ignored, so
                            // levels are counted within each group. A null group property on a
                            // source node throws here.
                            if (groupIndex >= 0 && !getNodeProperty(src, groupIndex).equals(getNodeProperty(dest, groupIndex))) {
                                continue;
                            }
                            if (sublevel[src] >= sublevel[dest]) {
                                sublevel[dest] = sublevel[src] + 1;
                                run = false;
                            }
                        }
                    }

                }
                return sublevel;
            }

            /**
             * Returns the number of levels among the nodes that share the group property
             * of node ni (among all nodes if nodegroupIndex is negative).
             */
            int getSublevelCount(int ni, int nodegroupIndex) {
                int[] level = createSublevel(nodegroupIndex);
                int maxlevel = 0;
                Object value = null;
                // A negative group index leaves value null, so the maximum is taken over all
                // nodes. The same happens when node ni has a null group property.
                if (nodegroupIndex >= 0) {
                    value = getNodeProperty(ni, nodegroupIndex);
                }
                for (int i = 0; i < getNodes(); i++) {
                    if (value != null && !value.equals(getNodeProperty(i, nodegroupIndex))) {
                        continue;
                    }
                    if (level[i] > maxlevel) {
                        maxlevel = level[i];
                    }
                }
                // Levels start at 0, so the count is the top level plus one.
                return maxlevel + 1;
            }

            /**
             * CLIST is filled only as a side effect of getCTAB.
             */
            int[][] getCLIST() {
                if (CLIST != null) {
                    return CLIST;
                } else {
                    getCTAB();
                    return CLIST;
                }
            }

            int[][] getBCLIST() {
                if (BCLIST != null) {
                    return BCLIST;
                } else {
                    getBCTAB();
                    return BCLIST;
                }
            }

            /**
             * Reverse adjacency: BCTAB[n] lists the sources of the edges ending at n, and
             * BCLIST[n] lists those edge indices in the same order. The first pass counts, and the
             * second reuses clist as a fill cursor. For example, edges 0->2 and 1->2 give BCTAB[2]
             * = {0, 1} and BCLIST[2] = {0, 1}.
             */
            int[][] getBCTAB() {
                if (BCTAB != null) {
                    return BCTAB;
                }

                BCTAB = new int[getNodes()][];
                BCLIST = new int[getNodes()][];

                int[] clist = new int[getNodes()];

                for (int ei = 0; ei < getEdges(); ei++) {
                    clist[getEdgeDest(ei)]++;
                }
                for (int ni = 0; ni < getNodes(); ni++) {
                    BCTAB[ni] = new int[clist[ni]];
                    BCLIST[ni] = new int[clist[ni]];
                    clist[ni] = 0;
                }
                for (int ei = 0; ei < getEdges(); ei++) {
                    BCTAB[getEdgeDest(ei)][clist[getEdgeDest(ei)]] = getEdgeSrc(ei);
                    BCLIST[getEdgeDest(ei)][clist[getEdgeDest(ei)]] = ei;
                    clist[getEdgeDest(ei)]++;
                }
                return BCTAB;
            }

            /**
             * Forward adjacency: CTAB[n] lists the destinations of the edges leaving n, and
             * CLIST[n] lists those edge indices, built the same way as getBCTAB.
             */
            int[][] getCTAB() {
                if (CTAB != null) {
                    return CTAB;
                }
                CTAB = new int[getNodes()][];
                CLIST = new int[getNodes()][];
                int[] clist = new int[getNodes()];
                for (int ei = 0; ei < getEdges(); ei++) {
                    clist[getEdgeSrc(ei)]++;
                }
                for (int ni = 0; ni < getNodes(); ni++) {
                    CTAB[ni] = new int[clist[ni]];
                    CLIST[ni] = new int[clist[ni]];
                    clist[ni] = 0;
                }
                for (int ei = 0; ei < getEdges(); ei++) {
                    CTAB[getEdgeSrc(ei)][clist[getEdgeSrc(ei)]] = getEdgeDest(ei);
                    CLIST[getEdgeSrc(ei)][clist[getEdgeSrc(ei)]] = ei;
                    clist[getEdgeSrc(ei)]++;
                }
                return CTAB;
            }

            private void invalidateDeriveds() {
                sublevel = null;
                sublevelGroupIndex = -1;
                CTAB = null;
                CLIST = null;
                BCTAB = null;
                BCLIST = null;
            }

            /**
             * nodes, edges and props are transient and written by hand: three counts, then the
             * node and edge descriptors, then each property. readObject must read in exactly this
             * order. A property that is not Serializable fails on the cast.
             */
            private void writeObject(ObjectOutputStream s) throws IOException {
                s.defaultWriteObject();
                s.writeInt(nodes.items);
                s.writeInt(edges.items);
                s.writeInt(props.items);
                for (int i = 0; i < nodes.items; i++) {
                    int[] desc = (int[]) nodes.get(i);
                    for (int j = 0; j < N_DESCCOUNT; j++) {
                        s.writeInt(desc[j]);
                    }
                }
                for (int i = 0; i < edges.items; i++) {
                    int[] desc = (int[]) edges.get(i);
                    for (int j = 0; j < E_DESCCOUNT; j++) {
                        s.writeInt(desc[j]);
                    }
                }
                for (int i = 0; i < props.items; i++) {
                    Object o = props.get(i);
                    if (o != null) {
                        s.writeObject((Serializable) o);
                    } else {
                        s.writeObject(null);
                    }
                }
            }

            private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
                // The derived tables are not stored. They stay null after reading and are rebuilt
                // on first use.
                s.defaultReadObject();
                int ne = s.readInt();
                int ee = s.readInt();
                int pe = s.readInt();
                nodes = new myList(ne);
                edges = new myList(ee);
                props = new myList(pe);
                for (int i = 0; i < ne; i++) {
                    int[] desc = new int[N_DESCCOUNT];
                    for (int j = 0; j < N_DESCCOUNT; j++) {
                        desc[j] = s.readInt();
                    }
                    nodes.add(desc);
                }
                for (int i = 0; i < ee; i++) {
                    int[] desc = new int[E_DESCCOUNT];
                    for (int j = 0; j < E_DESCCOUNT; j++) {
                        desc[j] = s.readInt();
                    }
                    edges.add(desc);
                }
                for (int i = 0; i < pe; i++) {
                    props.add(s.readObject());
                }
            }

            public void addNodeProperty(int nodeIndex, int localPropIndex, Serializable o) {
                int[] desc = (int[]) nodes.get(nodeIndex);
                // Writes past the node's last allotted slot are dropped without notice.
                if (desc[N_FIRSTPROP] + localPropIndex <= desc[N_LASTAVAIL]) {
                    props.replace(desc[N_FIRSTPROP] + localPropIndex, o);
                }
            }

            public Object getNodeProperty(int nodeIndex, int localPropIndex) {
                int[] desc = (int[]) nodes.get(nodeIndex);
                // There is no range check here. localPropIndex must stay below the propcount the
                // node was created with, or the slot of another node is read.
                return props.get(desc[N_FIRSTPROP] + localPropIndex);
            }

            public void addEdgeProperty(int edgeIndex, int localPropIndex, Serializable o) {
                int[] desc = (int[]) edges.get(edgeIndex);
                if (desc[E_FIRSTPROP] + localPropIndex <= desc[E_LASTAVAIL]) {
                    props.replace(desc[E_FIRSTPROP] + localPropIndex, o);
                }
            }

            public Object getEdgeProperty(int edgeIndex, int localPropIndex) {
                int[] desc = (int[]) edges.get(edgeIndex);
                return props.get(desc[E_FIRSTPROP] + localPropIndex);
            }

            public int addNode(int propcount) {
                invalidateDeriveds();
                int[] desc = new int[N_DESCCOUNT];

                // The node's properties take a contiguous run at the end of props. For example,
                // with props of size 5 and propcount 3 the node gets slots 5 to 7. With no
                // properties both ends are -1.
                if (propcount > 0) {
                    desc[N_FIRSTPROP] = props.size();
                    for (int i = 0; i < propcount; i++) {
                        props.add(null);
                    }
                    desc[N_LASTAVAIL] = props.size() - 1;
                } else {
                    desc[N_FIRSTPROP] = desc[N_LASTAVAIL] = -1;
                }
                return nodes.add(desc);
            }

            /**
             * The endpoints are not checked, and nothing prevents an edge that closes a cycle.
             */
            public int addEdge(int srcindex, int destindex, int propcount) {
                invalidateDeriveds();
                int[] desc = new int[E_DESCCOUNT];
                desc[E_SOURCE] = srcindex;
                desc[E_DESTINATION] = destindex;
                if (propcount > 0) {
                    desc[E_FIRSTPROP] = props.size();
                    for (int i = 0; i < propcount; i++) {
                        props.add(null);
                    }
                    desc[E_LASTAVAIL] = props.size() - 1;
                } else {
                    desc[E_FIRSTPROP] = desc[E_LASTAVAIL] = -1;
                }
                return edges.add(desc);
            }

            public int getEdgeSrc(int edgeIndex) {
                int[] desc = (int[]) edges.get(edgeIndex);
                return desc[E_SOURCE];
            }

            public int getEdgeDest(int edgeIndex) {
                int[] desc = (int[]) edges.get(edgeIndex);
                return desc[E_DESTINATION];
            }

            /**
             * The first pass counts and the second fills, so the result is sized exactly and in
             * ascending node order. Empty index arrays match every node.
             */
            public int[] queryAllNodes(int[] localPropertyIndex, Object[] requiredValue) {
                int nD = 0;

                for (int i = 0; i < nodes.size(); i++) {
                    if (allmatch(i, localPropertyIndex, requiredValue)) {
                        nD++;
                    }
                }
                int[] result = new int[nD];
                nD = 0;
                for (int i = 0; i < nodes.size(); i++) {
                    if (allmatch(i, localPropertyIndex, requiredValue)) {
                        result[nD++] = i;
                    }
                }
                return result;
            }

            boolean allmatch(int index, int[] localPropertyIndex, Object[] requiredValue) {
                int fpi = ((int[]) nodes.get(index))[N_FIRSTPROP];
                for (int i = 0; i < localPropertyIndex.length; i++) {
                    // Every pair must match. A null required value throws, while a null stored
                    // property simply fails to match.
                    if (!requiredValue[i].equals(props.get(fpi + localPropertyIndex[i]))) {
                        return false;
                    }
                }
                return true;
            }

            public int queryFirstNode(int[] localPropertyIndex, Object[] requiredValue) {
                // return the highest index match
                for (int i = nodes.size() - 1; i >= 0; i--) {
                    if (allmatch(i, localPropertyIndex, requiredValue)) {
                        return i;
                    }
                }
                return -1;
            }

            public int queryFirstNode(int lpi0, Object rv0) {
                return queryFirstNode(new int[] { lpi0 }, new Object[] { rv0 });
            }

            public int queryFirstNode(int lpi0, Object rv0, int lpi1, Object rv1) {
                return queryFirstNode(new int[] { lpi0, lpi1 }, new Object[] { rv0, rv1 });
            }

            public int queryFirstNode(int lpi0, Object rv0, int lpi1, Object rv1, int lpi2, Object rv2) {
                return queryFirstNode(new int[] { lpi0, lpi1, lpi2 }, new Object[] { rv0, rv1, rv2 });
            }

            public LDAG(int capnode, int capedge, int capprop) {
                nodes = new myList(capnode);
                edges = new myList(capedge);
                props = new myList(capprop);
            }

            public void empty() {
                nodes.empty();
                edges.empty();
                props.empty();
            }

            public int getNodes() {

                return (nodes.size());
            }

            public int getEdges() {
                return (edges.size());
            }
        }
    }

    public static class ConformerInfo {
        public double[] energy = null;

        public ConformerInfo() {

        }

        public void setLastGrinvCC(Molecule m) {
            lastGrinvCC = m.getGrinvCC();
            // The count is kept both in this object and as a molecule property.
            m.setPropertyObject("conformerinfogrinvcc", new Long(lastGrinvCC));
        }

        public long getLastGrinvCC() {
            return lastGrinvCC;
        }

        /**
         * validAtoms is the atom count of the whole molecule and sizes the merged coordinate
         * arrays.
         */
        public ConformerInfo(Molecule m) {
            // the m will give the atomCount of the molecule
            validConformers = 0;
            validAtoms = m.getAtomCount();
        }

        /**
         * The change count is recorded before this object is attached, so the stored count matches
         * the molecule as it was at that point.
         */
        public void storeIntoMolecule(Molecule m) {
            setLastGrinvCC(m);
            m.setPropertyObject("conformerinfo", this);
        }

        void mergeFragmentConformerInfo(ConformerInfo fci, Molecule baseMol, SelectionMolecule sM) {
            // The first merge copies every conformer of the fragment. A fragment with zero atoms
            // leaves maxAtomCountAdded at 0, so the next merge is again treated as the first.
            // validAtoms must already be set from the molecule, or the array sizes are negative.
            if (maxAtomCountAdded == 0) {// this is  the initial, the base fragment
                maxAtomCountAdded = fci.validAtoms;
                // the new fragment need to be added
                validConformers = fci.validConformers;
                coordinates = new double[validConformers][validAtoms][3];
                energy = new double[validConformers];
                // copy the coordinates of the conformers of the new fragment to the merged structure
                for (int i = 0; i < fci.validAtoms; i++) {
                    // Fragment atom i is placed at the index of the matching atom in baseMol, so
                    // sM must list the fragment's atoms in the same order as fci.coordinates.
                    int baseMolIndex = baseMol.indexOf(sM.getAtom(i));
                    for (int j = 0; j < validConformers; j++) {
                        for (int k = 0; k < 3; k++) {
                            coordinates[j][baseMolIndex][k] = fci.coordinates[j][i][k];
                        }
                    }
                }
                // Energies are copied only when the fragment has one per conformer. Otherwise they
                // stay 0.
                if (fci.energy != null && fci.energy.length >= validConformers) {
                    for (int j = 0; j < validConformers; j++) {
                        energy[j] = fci.energy[j];
                    }
                }
            } else if (maxAtomCountAdded >= fci.validAtoms) {
                // the smaller fragment overwrites its atoms in every conformer
                for (int i = 0; i < fci.validAtoms; i++) {
                    int baseMolIndex = baseMol.indexOf(sM.getAtom(i));
                    for (int j = 0; j < validConformers; j++) {
                        for (int k = 0; k < 3; k++) {
                            coordinates[j][baseMolIndex][k] = fci.coordinates[0][i][k]; // only the first conformer of the new fragment is used
                        }
                    }
                }
            } else {
                // the new fragment is larger: rebuild the arrays with its conformer count
                double[][][] oldCoordinate = coordinates;
                // The larger fragment sets the conformer count. For example, 3 conformers merged
                // with a 5-conformer fragment give 5, each seeded from old conformer 0, then
                // overwritten at the fragment's atoms. Earlier energies are discarded.
                energy = new double[fci.validConformers];
                coordinates = new double[fci.validConformers][validAtoms][3];
                // fill every conformer with the first conformer of the old structure
                for (int i = 0; i < validAtoms; i++) {
                    for (int j = 0; j < fci.validConformers; j++) {
                        for (int k = 0; k < 3; k++) {
                            coordinates[j][i][k] = oldCoordinate[0][i][k];
                        }
                    }
                }
                // This has to come before the energy and copy loops, which use validConformers as
                // their bound.
                validConformers = fci.validConformers;
                maxAtomCountAdded = fci.validAtoms;
                if (fci.energy != null && fci.energy.length >= validConformers) {
                    for (int j = 0; j < validConformers; j++) {
                        energy[j] = fci.energy[j];
                    }
                }
                // copy the coordinates of the conformers of the new fragment to the merged structure
                for (int i = 0; i < fci.validAtoms; i++) {
                    int baseMolIndex = baseMol.indexOf(sM.getAtom(i));
                    for (int j = 0; j < validConformers; j++) {
                        for (int k = 0; k < 3; k++) {
                            coordinates[j][baseMolIndex][k] = fci.coordinates[j][i][k];
                        }
                    }
                }
            }
        }

        public long lastGrinvCC = 0;
        public int validConformers = -1;
        public int validAtoms = -1;
        public double[][][] coordinates = null;
        public String[] smis = null;
        private int maxAtomCountAdded = 0;
    }

    public static class ProgressTool {
        public static interface Canceller {
            public boolean isCancelled();

            public boolean canIStep();
        }
        public static interface Pinger {
            public void ping();
        }
        static boolean cancelled = false;
        static boolean skipped = false;
        static boolean canstep = false;
        static boolean cango = false;
        static FragmentStore store = null;
        public static class ExtendedCanceller implements Canceller {
            Canceller canceller = null;
            boolean cancelled = false;
            public ExtendedCanceller(Canceller cstd) {
                canceller = cstd;
            }

            public boolean canIStep() {
                return canceller.canIStep();
            }
            public void cancel() {
                cancelled = true;
            }
            /**
             * A local cancel cannot be undone and is combined with the wrapped canceller. The
             * wrapped canceller must not be null.
             */
            public boolean isCancelled() {
                return cancelled || canceller.isCancelled();
            }

            public Canceller getCanceller() {
                return canceller;
            }

        }
        public static void disableSkip() {
            return;
        }
        public static void setProgress(int newProgress) {}
        public static void indeterminateProgressBar() {}
        public static void setLimits(int min, int max) {}
        public static void showProgressPanel() {}
        public static void closeProgressPanel() {}
        public static void addMessage(String msg) {}
        public static void enableSkip() {}
        public static void showStructure() {}
    }

    public static class FragmentAtomFuseItem {

        int storeID = -1;

        int confNo = -1; // target conformer
        //infos about the representation of the geometry in multi-dimenstional space

        int dim = 0;

        double[] coord = null;

        multiDim base = null;

        double d2res = 0.0;

        int nextWish = 0;

        int nextChoice = 0;

        int reTry = -1; // -1 default, >=0 : this steps is a retry of step [reTry]

        int reTryChoice = 0; // choice for the retry trial

        int wlSize = 0;

        //0th row is the wish, 1st  row is the choice
        int[][] choicelog = null;

        // only raised by incWish, never lowered there
        int wishTypeToProcess = -1;

        boolean toRefine = false;

        protected boolean ready = false;

        boolean checkProximity3D = false;

        // processing states
        public final static int S_INITIATED = 1,
                S_TRIANGULATION_DONE = 2,
                S_RICTED = 3;

        int state = 0;

        void printOut(Clean3D.debugPrintout pr) {
            if (pr != null && pr.willPrint) {
                pr.println("Store id: " + storeID);
                pr.println("<CENTER><B>" + "Geometry" + "</B></CENTER>");
                pr.println("d2res: " + d2res);
                pr.println("Dimensionality: " + dim);
                pr.println("Coordinates:");
                pr.printVector(coord);
                pr.println("base:");
                // This relies on base and choicelog being set, which the constructor does.
                base.printDebug(pr);
                pr.println("<CENTER><B>" + "Choice/Wish log" + "</B></CENTER>");
                pr.print("<TABLE>" + "<TR><TD><CENTER><B>Step</B></CENTER></TD><TD><CENTER><B>Wish</B></CENTER></TD><TD><CENTER><B>Choice</B></CENTER></TD></TR>");
                for (int i = 0; i < choicelog[0].length; i++) {
                    pr.print("<TR><TD><B>" + i + "</B></TD><TD>" + choicelog[0][i] + "</TD><TD>" + choicelog[1][i] + "</TD></TR>");
                }
                pr.print("</TABLE>");
                pr.println("<CENTER><B>" + "Wish management" + "</B></CENTER>");
                pr.println("nextwish: " + nextWish);
                pr.println("next choice: " + nextChoice);
                pr.println("wishtype to process: " + wishTypeToProcess);
                pr.println("wlsize: " + wlSize);
                pr.println("<CENTER><B>" + "ReTry management" + "</B></CENTER>");
                pr.println("retry flag: " + reTry);
                pr.println("retry choice: " + reTryChoice);
                pr.println("<CENTER><B>" + "Administrative" + "</B></CENTER>");
                pr.println("Target conformer: " + confNo);
                pr.println("torefine: " + toRefine);
                pr.println("ready: " + ready);
                pr.println("chk prox 3D: " + checkProximity3D);
                String states = "N/A";
                switch (state) {
                    case S_INITIATED:
                        states = "INITIATED";
                        break;
                    case S_TRIANGULATION_DONE:
                        states = "TRIANGULATION DONE";
                        break;
                    case S_RICTED:
                        states = "RICTEDD";
                        break;
                }

                pr.println("State = " + state + " (" + states + ")");
            }
        }
        /**
         * The log starts with 6 slots per row, all -1 (free).
         */
        public FragmentAtomFuseItem(int targetConformer, int wlsize) {
            confNo = targetConformer;
            wlSize = wlsize;
            coord = new double[5];
            dim = 0;
            base = new multiDim(5, 5);
            choicelog = new int[2][6];
            for (int i = 0; i < 2; i++)
                for (int j = 0; j < choicelog[0].length; j++) {
                    choicelog[i][j] = -1;
                }
            state = S_INITIATED;
        }

        public void setCoordinates(double[] source) {

            // Grows with 3 spare entries, e.g. a source of length 7 gives coord length 10. Entries
            // beyond dim from an earlier, longer call stay in place but are hidden by dim.
            if (source.length > coord.length) {
                coord = new double[source.length +3];
            }
            for (int i = 0; i < source.length; i++) {
                coord[i] = source[i];
            }
            dim = source.length;
        }

        /**
         * Returns a copy of exactly dim values, padded with 0.0 if coord is shorter.
         */
        public double[] getCoordinates() {
            double[] res = new double[dim];
            int i;
            for (i = 0; i < dim && i < coord.length; i++) {
                res[i] = coord[i];
            }
            for (; i < dim; i++) {
                res[i] = 0.0;
            }
            return res;
        }

        public void setWishType(int wt) {
            wishTypeToProcess = wt;
        }

        public void setD2res(double d) {
            d2res = d;
        }

        public void setReady(boolean rd) {
            ready = rd;
        }

        public boolean getReady() {
            return ready;
        }

        public boolean isThisStepThePostponed() {
            // Right after postponeWish this already holds, because reTry + 1 equals nextWish. For
            // example, nextWish 2 becomes reTry 2 and nextWish 3, so wish 2 is the one returned
            // next.
            if (reTry >= 0 && reTry + 1 <= nextWish) {
                return true;
            }
            return false;
        }

        public boolean isPostponed() {
            return (reTry >= 0);
        }

        public int getWishNoToProcess() {
            if (isThisStepThePostponed()) {
                return reTry;
            } else {
                // -1 means every wish has been handed out.
                if (nextWish >= wlSize) {
                    return -1; // no more wishes left
                }
                return nextWish;
            }
        }

        public boolean postponeWish() {
            if (reTry >= 0) {
                return false;
            }
            // Only one wish can be postponed at a time, and the last wish cannot be postponed.
            if (nextWish == wlSize - 1) {
                return false;
            }
            reTry = nextWish;
            nextWish++;
            return true;
        }

        public void incWish(int wishTypeToProcess) {
            incWish(wishTypeToProcess, getWishNoToProcess(), getChoice());
        }

        public void incWish(int wishTypeToProcess, int wish, int choice) {

            int i;
            // A -1 entry marks a free slot, so logging wish -1 leaves the slot looking empty to
            // later scans and counts.
            for (i = 0; i < choicelog[0].length && choicelog[0][i] != -1; i++);
            // When the log is full it doubles and the new tail is filled with -1. Here i is left
            // at the old length, so the entry goes into the first new slot, e.g. 6 to 12 with the
            // entry at index 6.
            if (i >= choicelog[0].length) {
                // choicelog should be expanded!!
                // make an expansion
                int[][] logdump = new int[2][2 * choicelog[0].length];
                for (i = 0; i < choicelog[0].length; i++) {
                    logdump[0][i] = choicelog[0][i];
                    logdump[1][i] = choicelog[1][i];
                }
                for (int j = i; j < logdump[0].length; j++) {
                    logdump[0][j] = -1;
                    logdump[1][j] = -1;
                }
                choicelog = logdump;
            }
            choicelog[0][i] = wish;
            choicelog[1][i] = choice;
            // A retried step was already counted by postponeWish, so only the retry flag is
            // cleared and nextWish stays put. A normal step advances nextWish and resets the
            // choice counter.
            if (isThisStepThePostponed()) {
                reTry = -1;
            } else {
                nextWish++;
                nextChoice = 0;
            }
            // The wish type only rises here and is never lowered.
            if (wishTypeToProcess > this.wishTypeToProcess) {
                this.wishTypeToProcess = wishTypeToProcess;
            }
        }

        public boolean hasMoreWishes() {
            if (wlSize > nextWish) {
                return true;
            }
            return false;
        }

        public int getProcessedWishes() {
            int i = 0;
            for (; i < choicelog[0].length && choicelog[0][i] != -1; i++);
            return i;
        }

        public boolean isWishProcessed(int wishno) {
            for (int i = 0; i < choicelog[0].length && choicelog[0][i] != -1; i++) {
                if (choicelog[0][i] == wishno) {
                    return true;
                }
            }
            return false;
        }

        public int getProcessedWish(int i) {
            // Bounded by nextWish rather than by the log size.
            if (i >= 0 && i < nextWish) {
                return choicelog[0][i];
            }
            return -1;
        }

        public void setChoice(int ch) {
            // While the postponed step is processed, choices go to the retry counter instead of
            // nextChoice.
            if (isThisStepThePostponed()) {
                reTryChoice = ch;
            } else {
                nextChoice = ch;
            }
        }

        public int getChoice() {
            if (isThisStepThePostponed()) {
                return reTryChoice;
            }
            return nextChoice;
        }

        public int getChoice(int i) {
            return choicelog[1][i];
        }
    }

}

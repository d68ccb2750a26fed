/*
 * Replaces aromatic bonds with alternating single and double bonds where a consistent assignment
 * can be found; any bond left unresolved is set back to aromatic. callback casts its parameter to
 * a MoleculeGraph and runs dearomatize on its graph union. dearomatize records which bonds were
 * aromatic at the start. It then gives each atom a class: two or three aromatic bonds, lone-pair
 * donor (PYRROLE_TYPE), or exocyclic double bond (SP2_TYPE). From each unvisited aromatic bond it
 * starts dearomatizeBacktrack, which walks the aromatic path depth first, picks bond types from
 * the atom classes, and restores a saved copy of all bond types when a branch fails. The shared
 * arrays dearomatizableSet, val and visited are indexed by graph bond or atom index and passed
 * through every recursive call.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Makes any group of aromatic bonds one of { single, double, aromatic }
 * i.e. removes aromaticity.
 */
public class Dearomata implements CallbackIface {
    /**
     * Atom classes stored in val, not bond types: an atom with two or three aromatic bonds.
     */
    private static final int AROMATIC2 = 2;
    private static final int AROMATIC3 = 3;


    /**
     * Atoms that must not get a ring double bond: lone-pair donors and atoms that already have an
     * exocyclic double bond.
     */
    private static final int PYRROLE_TYPE = 4;
    private static final int SP2_TYPE     = 5;

    /**
     * Atomic numbers compared with getAtno.
     */
    private static final int B = 5;
    private static final int C = 6;
    private static final int N = 7;
    private static final int O = 8;
    private static final int P = 15;
    private static final int S = 16;
    private static final int Se = 34;
    private static final int Te = 52;

    private static final int SINGLE = 1;
    private static final int DOUBLE = 2;

    static final boolean partsToo = true;

    @Override
    public Object callback(String method, Object params) {
        MoleculeGraph m = (MoleculeGraph) params;
        dearomatize(m);
        return null;
    }

    private static void dearomatize(MoleculeGraph graph) {
        int i, atno;
        boolean[] dearomatizableSet = null;
        boolean[] visited = null;
        int[] val = null;
        MolAtom a = null;
        int charge, radical;
        MoleculeGraph g = graph.getGraphUnion();
        boolean finish;
        // Once an aromatic bond is found, the inner loops reuse `i` and leave it at the bond
        // count, which also ends this search loop.
        for (i = 0; i < g.getBondCount() && visited == null; ++i) {
            if (g.getBond(i).getType() == MolBond.AROMATIC) {
                // Remembers which bonds were aromatic before any of them are changed, because the
                // walk later needs the original ring bonds.
                dearomatizableSet = new boolean[g.getBondCount()];
                for (i = 0; i < g.getBondCount(); ++i) {
                    dearomatizableSet[i] = g.getBond(i).getType() == MolBond.AROMATIC;
                }
                visited = new boolean[g.getBondCount()];
                for (i = 0; i < g.getBondCount(); ++i) {
                    visited[i] = false;
                }
            }
        }
        if (visited != null) {
            val = new int[g.getAtomCount()];
            int ar2type, ar3type, elpairtype, dbltype;
            for (i = 0; i < g.getAtomCount(); ++i) {
                elpairtype = 0;
                a = g.getAtom(i);
                ar2type = ar3type = dbltype = 0;
                atno = a.getAtno();
                charge = a.getCharge();
                radical = a.getRadicalCount();
                // Counts implicit hydrogens plus single-bonded neighbours; the lone-pair tests
                // below use this count.
                int addHs = a.getImplicitHcount();
                for (int j = 0; j < a.getEdgeCount(); ++j) {
                    MolBond b = (MolBond) a.getEdge(j);
                    int type = b.getType();
                    if (type == MolBond.AROMATIC) {
                        ++ar2type;
                    } else if (type == MolBond.SINGLE) {
                        ++addHs;
                    } else if (type == MolBond.DOUBLE) {
                        ++dbltype;
                    }
                }
                // Attach value 3 counts as two extra neighbours and any other nonzero value as
                // one.
                if (a.getAttach() != 0) {
                    // attachment points count as extra single-bonded neighbours
                    addHs += (a.getAttach() == 3) ? 2 : 1;
                }
                if (ar2type == 2) {
                    val[i] = AROMATIC2;
                } else if (ar2type == 3) {
                    val[i] = AROMATIC3;
                } else {
                    val[i] = 0;
                }
                // Pyrrole NH gives radical+addHs−charge = 1 and becomes PYRROLE_TYPE. Pyridine N
                // gives 0 and stays AROMATIC2. Neutral O, S, Se or Te with no other neighbours,
                // and charged C with one H, also qualify.
                if (ar2type == 3 && (atno == N || atno == P) && radical == 0 && charge == 0) {
                    // neutral N or P with three aromatic bonds
                    val[i] = PYRROLE_TYPE;
                } else if (ar2type == 2 && (((atno == N || atno == P) && (radical + addHs - charge) == 1) || (atno == B && (radical + addHs + charge) == 1) || (atno == C && charge * charge == 1 && addHs == 1) || ((atno == O || atno == S || atno == Se || atno == Te) && addHs == 0 && radical == 0 && charge == 0))) {
                    // atom that takes part in the ring with a lone pair (pyrrole, furan type)
                    val[i] = PYRROLE_TYPE;
                } else if (ar2type == 2 && (atno == C || (atno == N && charge == 1)) && dbltype == 1) {
                    // ring atom with an exocyclic double bond
                    for (int j = 0; j < a.getEdgeCount() && val[i] != SP2_TYPE; ++j) {
                        MolBond b = (MolBond) a.getEdge(j);
                        int type = b.getType();
                        ((MolAtom) a.getLigand(j)).getAtno();
                        if (type == MolBond.DOUBLE) {
                            val[i] = SP2_TYPE;
                        }
                    }
                }
            }

            // Try to give each unvisited aromatic bond a single or double type;
            // bonds that cannot be kekulized are set back to aromatic.
            for (i = 0; i < g.getEdgeCount(); ++i) {
                MolBond b = g.getBond(i);
                if (b.getType() == MolBond.AROMATIC && !visited[g.indexOf(b)]) {
                    // An end that cannot take a ring double bond forces this bond to be single.
                    if (val[g.indexOf(b.getNode1())] == PYRROLE_TYPE || val[g.indexOf(b.getNode2())] == PYRROLE_TYPE || val[g.indexOf(b.getNode1())] == SP2_TYPE || val[g.indexOf(b.getNode2())] == SP2_TYPE) {
                        // an atom of this bond cannot take a ring double bond
                        setTypeNoValChk(b, MolBond.SINGLE);
                        finish = dearomatizeBacktrack(g, dearomatizableSet, val, visited, b.getAtom1(), b);
                        if (!finish) {
                            setTypeNoValChk(b, MolBond.AROMATIC);
                        }
                    } else {
                        // The bond is first tried as double; if that walk fails it is set single.
                        // The walk is then run again from atom 1, and if that run fails the bond
                        // goes back to aromatic.
                        setTypeNoValChk(b, MolBond.DOUBLE);
                        finish = dearomatizeBacktrack(g, dearomatizableSet, val, visited, b.getAtom1(), b);

                        if (!finish) {
                            setTypeNoValChk(b, MolBond.SINGLE);
                        }
                        finish = dearomatizeBacktrack(g, dearomatizableSet, val, visited, b.getAtom1(), b);
                        if (!finish) {
                            setTypeNoValChk(b, MolBond.AROMATIC);
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns true as soon as a second double bond is found on the atom.
     */
    private static boolean doubleBondCountTooMany(MolAtom a) {
        int nonaromaticBondCount = 0;
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            MolBond b = (MolBond) a.getEdge(i);
            if (b.getType() == MolBond.DOUBLE) {
                ++nonaromaticBondCount;
                if (nonaromaticBondCount > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows `bond` away from atom `a` and fixes the types of the remaining aromatic bonds at the
     * far atom according to its class, recursing along each bond it sets. Returns false if a
     * valence conflict is found, after restoring the bond types it changed at this level.
     */
    private static boolean dearomatizeBacktrack(
            MoleculeGraph g,
            boolean[] dearomatizableSet,
            int[] val,
            boolean[] visited,
            MolAtom a, MolBond bond) {
        boolean finish;
        if (doubleBondCountTooMany(a)) {
            return false;
        }
        // Bonds stay marked as visited even when the walk fails.
        visited[g.indexOf(bond)] = true;  // mark no re-visits
        MolAtom from = a;
        MolAtom b1 = bond.getAtom1(), b2 = bond.getAtom2();
        a = (a == b1) ? b2 : b1;  // continue from the other end of the bond

        int _type = bond.getType();
        int currentWeight = val[g.indexOf(a)];
        // The far atom cannot accept a double bond when it is a lone-pair donor or already has an
        // exocyclic double bond.
        if (_type == MolBond.DOUBLE && (currentWeight == PYRROLE_TYPE || currentWeight == SP2_TYPE)) {
            return false;
        }

        // At most two bonds that are still aromatic are collected; a third would be ignored.
        MolBond[] aromaticBond = new MolBond[2];
        MolAtom[] aromaticAtoms = new MolAtom[2];
        int abcount = 0;   // number of aromatic bonds collected
        int singlecount = 0;
        int aliphaticIndeesCount = 0;  // originally aromatic bonds of the atom
        for (int i = 0; i < a.getEdgeCount(); ++i) {
            MolBond b = (MolBond) a.getEdge(i);
            MolAtom ligand = (MolAtom) a.getLigand(i);
            if (ligand == from) {
                continue;
            }
            if (dearomatizableSet[g.indexOf(b)]) {
                ++aliphaticIndeesCount;
            }
            if (b.getType() == MolBond.AROMATIC && abcount < 2) {
                aromaticBond[abcount] = b;
                aromaticAtoms[abcount] = ligand;
                ++abcount;
            } else {
                // A double incoming bond conflicts with another ring bond that is already double.
                if (bond.getType() == MolBond.DOUBLE && b.getType() == MolBond.DOUBLE && dearomatizableSet[g.indexOf(b)]) {
                    return false;
                }
                if (b.getType() == MolBond.SINGLE && dearomatizableSet[g.indexOf(b)]) {
                    ++singlecount;
                }
            }
        }

        // a single incoming bond needs a double bond among the other ring bonds
        if (bond.getType() == MolBond.SINGLE) {
            // Reached by a single bond, an AROMATIC2 atom with another ring bond already single
            // has no room left for a double bond. AROMATIC3 fails with two such singles.
            if ((val[g.indexOf(a)] == AROMATIC2 && singlecount > 0) || (val[g.indexOf(a)] == AROMATIC3 && singlecount > 1)) {
                return false;
            }
        }
        // No aromatic bonds are left at the far atom, so the path is closed and counts as success.
        if (abcount == 0) {
            return true;
        }
        // A full snapshot, so that a failed branch can undo every change made further down the
        // recursion.
        int[] origType = new int[g.getBondCount()];
        saveBondTypes(g, origType);
        int te4 = val[g.indexOf(aromaticAtoms[0])];
        switch (val[g.indexOf(a)]) {
            case AROMATIC2:
                // te4 checks only the first collected neighbour; if it cannot take a double bond,
                // the next bond must be single, which needs a double incoming bond.
                if (te4 == PYRROLE_TYPE || te4 == SP2_TYPE) {
                    if (bond.getType() == MolBond.SINGLE) {
                        return false;
                    }
                    setTypeNoValChk(aromaticBond[0], MolBond.SINGLE);
                } else {
                    // Alternation: a single incoming bond makes the next bond double, and a double
                    // one makes it single.
                    setTypeNoValChk(aromaticBond[0], bond.getType() == MolBond.SINGLE ? MolBond.DOUBLE : MolBond.SINGLE);
                }
                finish = dearomatizeBacktrack(g, dearomatizableSet, val, visited, a, aromaticBond[0]);
                if (!finish) {
                    restoreBondTypes(g, origType);
                }
                return finish;
            case AROMATIC3:
                // A branch atom that already has a double bond must have single bonds on all its
                // remaining aromatic bonds.
                if (bond.getType() == MolBond.DOUBLE) {
                    finish = true;
                    for (int i = 0; i < abcount && finish; ++i) {
                        if (aromaticBond[i].getType() == MolBond.AROMATIC) {
                            setTypeNoValChk(aromaticBond[i], MolBond.SINGLE);
                            finish = dearomatizeBacktrack(g, dearomatizableSet, val, visited, a, aromaticBond[i]);
                            if (!finish) {
                                restoreBondTypes(g, origType);
                            }
                        }
                    }
                    return finish;
                } else {
                    if (abcount == 1) {
                        // `coming` holds the type of the third original ring bond, so exactly one
                        // double bond can be placed across the three.
                        int coming = -1;
                        for (int i = 0; i < a.getEdgeCount(); ++i) {
                            MolBond b = (MolBond) a.getEdge(i);
                            if (dearomatizableSet[g.indexOf(b)] && b != bond && b != aromaticBond[0]) {
                                coming = b.getType();
                            }
                        }
                        if (coming == MolBond.SINGLE) {
                            if (te4 == PYRROLE_TYPE || te4 == SP2_TYPE) {
                                return false;
                            }
                            setTypeNoValChk(aromaticBond[0], MolBond.DOUBLE);
                        } else {
                            setTypeNoValChk(aromaticBond[0], MolBond.SINGLE);
                        }
                        finish = dearomatizeBacktrack(g, dearomatizableSet, val, visited, a, aromaticBond[0]);
                        if (!finish) {
                            restoreBondTypes(g, origType);
                        }
                        return finish;
                    }
                    // try both single/double orders on the two aromatic bonds
                    finish = false;
                    // Tries both orders: first round i=1 gives bond 0 double and bond 1 single,
                    // and round i=2 swaps them.
                    for (int i = 1; i <= 2 && !finish; ++i) {
                        finish = true;
                        for (int j = 0; j < abcount && finish; ++j) {
                            if (aromaticBond[j].getType() == MolBond.AROMATIC) {
                                setTypeNoValChk(aromaticBond[j], (i + j) % 2 == 0 ? MolBond.SINGLE : MolBond.DOUBLE);
                                finish = dearomatizeBacktrack(g, dearomatizableSet, val, visited, a, aromaticBond[j]);
                                if (!finish) {
                                    restoreBondTypes(g, origType);
                                }
                            }
                        }
                    }
                    return finish;
                }
            case PYRROLE_TYPE:
            case SP2_TYPE:
                // Bonds leaving a lone-pair donor or SP2 atom get type value 1 (single).
                setTypeNoValChk(aromaticBond[0], 1);
                finish = dearomatizeBacktrack(g, dearomatizableSet, val, visited, a, aromaticBond[0]);
                if (!finish) {
                    restoreBondTypes(g, origType);
                }
                return finish;
        }
        // Atoms of class 0 (no aromatic bond pattern) end the walk as a failure.
        return false;
    }

    private static void setTypeNoValChk(MolBond b, int type) {
        // Replaces only the lowest three flag bits with the new type and keeps all other flag
        // bits; no valence check is done.
        int condi4 = b.getFlags() & ~7;
        int condi5 = type & 7;
        b.setFlags(condi4 | condi5);
    }

    private static void saveBondTypes(MoleculeGraph graph, int[] origType) {
        for (int i = 0; i < graph.getBondCount(); ++i) {
            origType[i] = graph.getBond(i).getType();
        }
    }
    private static void restoreBondTypes(MoleculeGraph graph, int[] origType) {
        for (int i = 0; i < graph.getBondCount(); ++i) {
            setTypeNoValChk(graph.getBond(i), origType[i]);
        }
    }
}

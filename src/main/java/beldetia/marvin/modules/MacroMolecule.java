package beldetia.marvin.modules;

import beldetia.marvin.modules.MoleculeIterators.AtomIteratorInterface;
import beldetia.marvin.modules.MoleculeIterators.AtomPropertyInterface;
import beldetia.marvin.modules.MoleculeIterators.BondIteratorInterface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A structure read from a PDB file: polymer chains, hetero groups (ligands and ions) and waters,
 * with the secondary structure of the protein chains.
 * <p>
 * {@link PDBReader} builds it record by record. {@link #end(int, boolean)} completes it: bonds
 * from the residue templates of {@link PDBResidues}, peptide and nucleotide links, bond types of
 * the hetero groups and, on request, hydrogens. The result is read either as one
 * <code>Molecule</code> ({@link #toMolecule(Molecule)}) or component by component
 * ({@link #getIterator()}), as the 3D viewer does.
 * <p>
 * Only the first model of a multi-model file is kept.
 */
public class MacroMolecule {

    /** Secondary structure types, as the atom iterators return them. */
    static final int HELIX = 1;
    static final int SHEET = 2;
    static final int TURN = 3;

    /** Bits of the hydrogenize mode of {@link #end(int, boolean)}, see PDBReader.HYDROGENIZE_*. */
    private static final int H_LIGAND = 1;
    private static final int H_POLYMER = 2;

    /** Kinds of hetero components. */
    private static final int LIGAND = 0;
    private static final int ION = 1;
    private static final int WATER = 2;

    /** Bonds are made between atoms closer than this times their single bond length. */
    private static final double BOND_FUDGE = 1.12;

    /** Atomic number of lone pair atoms (see MoleculeIterators). */
    private static final int LONE_PAIR = 111;

    /**
     * Thrown for records that do not fit the molecule: unknown elements or atom serials, misplaced
     * MODEL and ENDMDL records.
     */
    public static class BadMoleculeException extends Exception {
        public BadMoleculeException(String message) {
            super(message);
        }
    }

    /** All atoms and bonds, atoms in file order, the added hydrogens at the end. */
    private Molecule mol;
    /** Per atom index of mol: the PDB atom name (null if it had none). */
    private Vector atomNames = new Vector();
    /** Per atom index of mol: its Residue. */
    private Vector atomResidues = new Vector();
    /** Per atom index of mol: its atom index in the residue template, or -1. */
    private Vector atomTemplates = new Vector();
    /** Atom serial number to MolAtom. */
    private Hashtable serials = new Hashtable();
    /** Residues in file order. */
    private Vector residues = new Vector();
    private Residue lastResidue = null;
    private boolean terSeen = false;

    private String name = null;
    private int molId = 0;
    /** Chain id (Character) to the MOL_ID of the COMPND record declaring it. */
    private Hashtable chainMolIds = new Hashtable();
    /** Chain id to int[]{first, last} sequence number (DBREF). */
    private Hashtable seqNoRanges = new Hashtable();
    /** Chain id to its SEQRES residue type ids (Vector of Integer). */
    private Hashtable sequences = new Hashtable();
    private Vector currentSequence = null;
    /** HET records: id, chain, sequence number and atom count, as text. */
    private Vector hets = new Vector();
    /** Hetero group id to its HETNAM text. */
    private Hashtable hetNames = new Hashtable();
    private int waterCount = 0;
    /** HELIX, SHEET and TURN records. */
    private Vector segments = new Vector();
    private int modelCount = 0;
    private boolean inModel = false;

    /** Polymers, then ligands and ions, then the waters; built on first request. */
    private Vector components = null;

    /**
     * Constructs an empty molecule sized from the counts of the reader's first pass.
     * @param chains chain id (Character) to chain index (Integer)
     * @param residueCountPerChain residues per chain index
     * @param atomCountPerChain template atoms (hydrogens included) per chain index
     * @param heteroGroups hetero group id (String) to group index (Integer)
     * @param atomCountPerHeteroGroup atoms per hetero group index
     */
    public MacroMolecule(Hashtable chains, int[] residueCountPerChain, int[] atomCountPerChain,
                         Hashtable heteroGroups, int[] atomCountPerHeteroGroup) {
        // The capacity comes from the first pass, with a floor of 32 so empty or tiny counts still
        // give room.
        int atoms = sum(atomCountPerChain) + sum(atomCountPerHeteroGroup);
        mol = new Molecule(null, Math.max(atoms, 32), Math.max(atoms, 32));
        mol.setDim(3);
    }

    private static int sum(int[] a) {
        int s = 0;
        // A null array counts as 0.
        for (int i = 0; a != null && i < a.length; i++)
            s += a[i];
        return s;
    }

    //======================== building (called by PDBReader)

    /**
     * Adds an ATOM or HETATM record. Standard and modified residues of ATOM records form the
     * polymer chains, everything else the hetero groups. Of alternate locations only the first is
     * kept, and atoms after the first model are skipped.
     */
    public void addAtom(int serial, String name, char altloc, String resName, char chain, int seqNo, char iCode,
                        float x, float y, float z, String element, int charge, boolean het)
                        throws BadMoleculeException {
        // beginModel has already counted the MODEL record, so atoms of the second and later models
        // are dropped. Atoms before any MODEL record are kept.
        if (modelCount > 1)
            return;
        int atno = PeriodicSystem.getAtomicNumber(element);
        if (atno <= 0)
            throw new BadMoleculeException("Unknown element \"" + element + "\" of atom " + serial + ".");

        int type = het ? -1 : PDBResidues.getResidueTypeId(resName);
        Residue r = lastResidue;
        // A new Residue starts whenever any key differs from the last atom's. Residues are never
        // looked up again, so a residue resumed after another becomes a second Residue.
        if (r == null || r.chain != chain || r.seqNo != seqNo || r.iCode != iCode || !r.name.equals(resName)
                || r.type != type) {
            r = new Residue(resName, chain, seqNo, iCode, type);
            // A chain starts at the first residue, after TER, or where the chain id changes.
            // terSeen is cleared only once a new residue begins.
            r.chainStart = terSeen || lastResidue == null || lastResidue.chain != chain;
            terSeen = false;
            residues.addElement(r);
            lastResidue = r;
        }
        // For an alternate location whose name is already in the residue, the first atom seen is
        // kept. Its serial is mapped to that atom so CONECT records still bond it. Atoms with a
        // blank altloc are never merged.
        if (altloc != ' ' && name != null && r.find(name) != null) {
            serials.put(new Integer(serial), r.find(name));
            return;
        }

        MolAtom a = new MolAtom(atno, x, y, z);
        a.setCharge(charge);
        // Only named atoms of polymer residues get a template index.
        int template = name != null && type >= 0 ? PDBResidues.getResidueAtomIndex(type, name) : -1;
        add(a, name, r, template);
        // A repeated serial replaces the earlier mapping.
        serials.put(new Integer(serial), a);
    }

    /** Adds an atom to the molecule and its residue; polymer atoms get their residue info. */
    private void add(MolAtom a, String atomName, Residue r, int template) {
        if (r.type >= 0) {
            a.setResidueType(MolAtom.residueTypeOf(r.name));
            a.setResidueSeq(r.seqNo);
            if (template >= 0)
                a.setResidueAtomId(PDBResidues.getResidue(r.type).getAtom(template).getResidueAtomId());
        }
        // atomNames, atomResidues and atomTemplates run parallel to the atoms of mol. Every atom
        // has to be added here, in the same order, or templateOf and the components read the wrong
        // entries.
        mol.add(a);
        atomNames.addElement(atomName);
        atomResidues.addElement(r);
        atomTemplates.addElement(new Integer(template));
        r.atoms.addElement(a);
    }

    /**
     * Adds the bonds of a CONECT record.
     * @param serials the atom serial, then up to four bonded atom serials, -1 for an empty field
     */
    public void addBond(int[] serials) throws BadMoleculeException {
        // An unknown serial throws, but bonds added earlier from the same record stay.
        MolAtom a1 = atomOfSerial(serials[0]);
        for (int i = 1; i < serials.length; i++) {
            if (serials[i] == -1)
                continue;
            MolAtom a2 = atomOfSerial(serials[i]);
            // Self references and bonds already present are skipped, so a pair listed in both
            // atoms' CONECT records gives one bond.
            if (a1 != a2 && !a1.isBoundTo(a2))
                mol.add(new MolBond(a1, a2));
        }
    }

    private MolAtom atomOfSerial(int serial) throws BadMoleculeException {
        MolAtom a = (MolAtom) serials.get(new Integer(serial));
        if (a == null)
            throw new BadMoleculeException("CONECT refers to unknown atom " + serial + ".");
        return a;
    }

    /** Declares a chain of the current COMPND molecule (MOL_ID). */
    public void addChain(char chainId) {
        // The MOL_ID is the last one given to addMolId, or 0 before any.
        chainMolIds.put(new Character(chainId), new Integer(molId));
    }

    /** Starts a COMPND molecule. */
    public void addMolId(int id) {
        molId = id;
    }

    /** Sets the name of the structure. */
    public void addMolName(String molName) {
        name = molName;
    }

    /** Sets the sequence number range of a chain (DBREF). */
    public void addSeqNoRange(char chainId, int first, int last) {
        seqNoRanges.put(new Character(chainId), new int[] {first, last});
    }

    /** Starts the SEQRES sequence of a chain of count residues, the first of them firstRes. */
    public void addSeqres(char chainId, int count, String firstRes) {
        currentSequence = new Vector(Math.max(count, 1));
        // A second call for the same chain replaces its sequence.
        sequences.put(new Character(chainId), currentSequence);
    }

    /** Appends a residue (PDBResidues type id) to the current SEQRES sequence. */
    public void addSeqres(int residueTypeId) {
        // Ignored until addSeqres(char, int, String) has started a sequence.
        if (currentSequence != null)
            currentSequence.addElement(new Integer(residueTypeId));
    }

    /** Records a HET record: hetero group id at a residue of a chain, with its atom count. */
    public void addHet(String id, char chainId, int seqNo, char iCode, int atomCount) {
        // Example: id "HEM", seqNo 201, blank iCode and chain 'A' give "HEM-201A (43 atoms)".
        hets.addElement(id + "-" + seqNo + (iCode == ' ' ? "" : String.valueOf(iCode)) + chainId
                        + " (" + atomCount + " atoms)");
    }

    /** Adds (a continuation of) the name of a hetero group. */
    public void addHetNam(String id, String text) {
        if (text == null)
            return;
        String s = (String) hetNames.get(id);
        // Continuation lines are joined with no separator.
        hetNames.put(id, s == null ? text : s + text);
    }

    /** Adds the number of waters given in a FORMUL record. */
    public void addWater(int count) {
        waterCount += count;
    }

    /** Ends the current chain: the next residue is not linked to the previous one. */
    public void addTer() {
        terSeen = true;
    }

    /** Adds the residue range of a HELIX, SHEET or TURN record. */
    void addSecondaryStructure(int type, char chainId, int initSeqNo, char initICode, int endSeqNo, char endICode) {
        segments.addElement(new Segment(type, chainId, initSeqNo, initICode, endSeqNo, endICode));
    }

    public void beginModel(int serial) throws BadMoleculeException {
        // MODEL records cannot nest. modelCount counts every MODEL, the first being 1.
        if (inModel)
            throw new BadMoleculeException("MODEL " + serial + " inside another model.");
        inModel = true;
        modelCount++;
    }

    public void endModel() throws BadMoleculeException {
        if (!inModel)
            throw new BadMoleculeException("ENDMDL without MODEL.");
        inModel = false;
    }

    /**
     * Returns the template atom index of the heavy atom of the current residue that lies nearest
     * to the given point, the parent of a hydrogen found there; 0 if the residue has none.
     */
    public int findParentAtom(float x, float y, float z) {
        // 0 is returned both when template atom 0 is nearest and when no atom qualifies.
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; lastResidue != null && i < lastResidue.atoms.size(); i++) {
            MolAtom a = (MolAtom) lastResidue.atoms.elementAt(i);
            int t = templateOf(a);
            // Hydrogens and atoms the template does not name are never parents.
            if (a.getAtno() == 1 || t < 0)
                continue;
            // Squared distances are enough for the comparison. On a tie the first atom wins.
            double d = sq(a.getX() - x) + sq(a.getY() - y) + sq(a.getZ() - z);
            if (d < bestD) {
                bestD = d;
                best = t;
            }
        }
        return best;
    }

    /**
     * Completes the molecule at the END record: bonds from the residue templates and between
     * consecutive residues of a chain, bonds by distance for atoms no template or CONECT record
     * connects, then optionally the bond types of the hetero groups and hydrogens.
     * @param hydrogenizeMode PDBReader.HYDROGENIZE_*: bit 1 adds the hydrogens of the ligands
     *        (all implicit ones), bit 2 those of the polymer residues (as their templates have them);
     *        the placement is already geometric, bit 4 (HYDROGENIZE_OPT) adds nothing to it, and
     *        lone pairs (ADD_LP) are not added here
     * @param fixBondTypes if true, the bond types of the ligands are guessed from bond lengths
     */
    public void end(int hydrogenizeMode, boolean fixBondTypes) {
        // The order is required. Bonds come first, then valenceCheck so the implicit H counts
        // reflect them; fixBondTypes and the hydrogen steps use those counts as free valence.
        Residue previous = null;
        for (int i = 0; i < residues.size(); i++) {
            Residue r = (Residue) residues.elementAt(i);
            // A hetero group that has bonds of its own from CONECT keeps only those; otherwise all
            // its atoms are bonded by distance.
            if (r.type >= 0)
                bondPolymerResidue(r, r.chainStart ? null : previous);
            else if (!r.hasInnerBond())
                bondByDistance(r.atoms, r.atoms);
            // previous is set only for a polymer residue, so a hetero group in between breaks the
            // link across it.
            previous = r.type >= 0 ? r : null;
        }
        mol.valenceCheck();
        if (fixBondTypes)
            for (int i = 0; i < residues.size(); i++) {
                Residue r = (Residue) residues.elementAt(i);
                if (r.type < 0 && r.kind() == LIGAND)
                    fixBondTypes(mol, r.atoms);
            }
        for (int i = 0; i < residues.size(); i++) {
            Residue r = (Residue) residues.elementAt(i);
            if (r.type >= 0 && (hydrogenizeMode & H_POLYMER) != 0)
                addTemplateHydrogens(r);
            else if (r.type < 0 && r.kind() == LIGAND && (hydrogenizeMode & H_LIGAND) != 0)
                addImplicitHydrogens(r);
        }
        // Run again after the hydrogens so the implicit counts match the added atoms.
        mol.valenceCheck();
        // Drops the cached components so getIterator rebuilds them from the completed molecule.
        components = null;
    }

    /**
     * Bonds the atoms of a polymer residue as its template does, links it to the previous residue
     * of the chain (C-N or O3*-P) and bonds the atoms the template does not name by distance.
     */
    private void bondPolymerResidue(Residue r, Residue previous) {
        Molecule t = PDBResidues.getResidue(r.type);
        MolAtom[] byTemplate = r.byTemplate();
        for (int i = 0; i < t.getBondCount(); i++) {
            MolBond b = t.getBond(i);
            MolAtom a1 = byTemplate[t.indexOf(b.getAtom1())];
            MolAtom a2 = byTemplate[t.indexOf(b.getAtom2())];
            // A template bond is made only where the file has both atoms, and it takes the
            // template's bond type.
            if (a1 != null && a2 != null && !a1.isBoundTo(a2))
                mol.add(new MolBond(a1, a2, b.getType()));
        }
        if (previous != null) {
            // Polymer atom index 1 of the previous residue links to index 2 of this one. The
            // distance test leaves gaps in the chain unbonded.
            MolAtom a1 = previous.byTemplate(PDBResidues.getPolymerAtomIndex(previous.type, 1));
            MolAtom a2 = r.byTemplate(PDBResidues.getPolymerAtomIndex(r.type, 2));
            if (a1 != null && a2 != null && !a1.isBoundTo(a2) && closeEnough(a1, a2))
                mol.add(new MolBond(a1, a2));
        }
        // Atoms with template -1 are bonded by distance to all atoms of the residue.
        Vector unnamed = new Vector();
        for (int i = 0; i < r.atoms.size(); i++)
            if (templateOf((MolAtom) r.atoms.elementAt(i)) < 0)
                unnamed.addElement(r.atoms.elementAt(i));
        bondByDistance(r.atoms, unnamed);
    }

    /**
     * Bonds each atom of from that is close enough to an atom of atoms: a heavy atom to every such
     * heavy atom, an unbound hydrogen to the nearest heavy atom.
     */
    private void bondByDistance(Vector atoms, Vector from) {
        // Hydrogens are never partners, so no H-H bonds are made. A pair seen from both sides is
        // bonded once, thanks to isBoundTo.
        for (int i = 0; i < from.size(); i++) {
            MolAtom a = (MolAtom) from.elementAt(i);
            MolAtom nearest = null;
            double nearestD = Double.MAX_VALUE;
            for (int j = 0; j < atoms.size(); j++) {
                MolAtom b = (MolAtom) atoms.elementAt(j);
                if (b == a || b.getAtno() == 1 || !closeEnough(a, b))
                    continue;
                if (a.getAtno() != 1) {
                    if (!a.isBoundTo(b))
                        mol.add(new MolBond(a, b));
                } else if (distance(a, b) < nearestD) {
                    nearest = b;
                    nearestD = distance(a, b);
                }
            }
            // A hydrogen that already has a bond is left as it is.
            if (nearest != null && a.getBondCount() == 0)
                mol.add(new MolBond(a, nearest));
        }
    }

    private static boolean closeEnough(MolAtom a, MolAtom b) {
        // Example: a single bond length of 1.5 from desiredLength gives a cutoff of 1.5 * 1.12 =
        // 1.68.
        return distance(a, b) < BOND_FUDGE * MolBond.desiredLength(a.getAtno(), b.getAtno(), 1, 3);
    }

    /**
     * Guesses the bond types between the given atoms (a ligand, or a molecule BondsFromCoords
     * bonded) from their bond lengths: a bond clearly shorter than a single bond becomes double,
     * or triple between atoms with at most two neighbours, as long as the valences allow. Each
     * atom takes at most one double bond, but for an atom in a line between its two neighbours
     * (O=C=O); the double bonds are a maximum matching on the short bonds (shortest first, then
     * augmenting paths), so conjugated rings get a Kekule structure.
     */
    static void fixBondTypes(Molecule mol, Vector atoms) {
        Vector shortBonds = new Vector();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // Only single bonds between heavy atoms of the set are candidates, and only where both
            // atoms still have implicit H, that is, room for another bond.
            if (b.getType() != 1 || a1.getAtno() == 1 || a2.getAtno() == 1 || !atoms.contains(a1)
                    || !atoms.contains(a2) || a1.getImplicitHcount() == 0 || a2.getImplicitHcount() == 0)
                continue;
            double d = b.getLength();
            double d1 = MolBond.desiredLength(a1.getAtno(), a2.getAtno(), 1, 3);
            double d2 = MolBond.desiredLength(a1.getAtno(), a2.getAtno(), 2, 3);
            double d3 = MolBond.desiredLength(a1.getAtno(), a2.getAtno(), 3, 3);
            // A bond becomes triple if it is shorter than the midpoint of the double and triple
            // lengths, and both atoms have at most two neighbours and at least two implicit H for
            // the two extra bonds.
            if (d < (d2 + d3) / 2 && a1.getBondCount() <= 2 && a2.getBondCount() <= 2
                    && a1.getImplicitHcount() >= 2 && a2.getImplicitHcount() >= 2) {
                b.setType(3);
            } else if (d < (d1 + d2) / 2) {
                // sorted by relative length, shortest first
                int k = 0;
                // Ties stay in the order found, since equal relative lengths are passed over.
                while (k < shortBonds.size() && relativeLength((MolBond) shortBonds.elementAt(k)) <= d / d1)
                    k++;
                shortBonds.insertElementAt(b, k);
            }
        }
        Hashtable mate = new Hashtable();
        // Greedy pass: shortest bonds first, with each atom taking at most one double bond.
        for (int i = 0; i < shortBonds.size(); i++) {
            MolBond b = (MolBond) shortBonds.elementAt(i);
            if (isFree(b.getAtom1(), mate) && isFree(b.getAtom2(), mate)) {
                mate.put(b.getAtom1(), b);
                mate.put(b.getAtom2(), b);
            }
        }
        // Each still-free end then looks for an augmenting path, which can add a double bond by
        // shifting others along the path.
        for (int i = 0; i < shortBonds.size(); i++) {
            MolBond b = (MolBond) shortBonds.elementAt(i);
            for (int k = 0; k < 2; k++) {
                MolAtom u = k == 0 ? b.getAtom1() : b.getAtom2();
                if (isFree(u, mate)) {
                    Vector visited = new Vector();
                    visited.addElement(u);
                    augment(u, shortBonds, mate, visited);
                }
            }
        }
        // Each matched bond is stored under both of its atoms; the type check makes the second
        // visit do nothing.
        for (Enumeration e = mate.elements(); e.hasMoreElements();) {
            MolBond b = (MolBond) e.nextElement();
            if (b.getType() == 1)
                b.setType(2);
        }
        // An atom lying in a line may take a second double bond, as the C of O=C=O does.
        for (int i = 0; i < shortBonds.size(); i++) {
            MolBond b = (MolBond) shortBonds.elementAt(i);
            if (b.getType() == 1 && (isLinear(b.getAtom1()) || isLinear(b.getAtom2()))
                    && b.getAtom1().getImplicitHcount() > 0 && b.getAtom2().getImplicitHcount() > 0)
                b.setType(2);
        }
    }

    /** Whether the atom lies in a line between its two neighbours, as the C of O=C=O. */
    private static boolean isLinear(MolAtom a) {
        if (a.getBondCount() != 2)
            return false;
        double[] u = unit(a, a.getBond(0).getOtherAtom(a));
        double[] v = unit(a, a.getBond(1).getOtherAtom(a));
        // A cosine below -0.95 means an angle above about 162 degrees.
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2] < -0.95;
    }

    private static double relativeLength(MolBond b) {
        return b.getLength() / MolBond.desiredLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), 1, 3);
    }

    private static boolean isFree(MolAtom a, Hashtable mate) {
        // An atom is free only if it is unmatched and still has an implicit H to give up for the
        // double bond.
        return !mate.containsKey(a) && a.getImplicitHcount() > 0;
    }

    /** Looks for an alternating path from the unmatched atom u and flips it (Kuhn's method). */
    private static boolean augment(MolAtom u, Vector shortBonds, Hashtable mate, Vector visited) {
        // visited is shared by the whole search, so each atom is entered at most once and cycles
        // end.
        for (int i = 0; i < shortBonds.size(); i++) {
            MolBond b = (MolBond) shortBonds.elementAt(i);
            if (b.getAtom1() != u && b.getAtom2() != u)
                continue;
            MolAtom v = b.getOtherAtom(u);
            if (visited.contains(v))
                continue;
            visited.addElement(v);
            MolBond vb = (MolBond) mate.get(v);
            // An unmatched atom with no room cannot end a path.
            if (vb == null && v.getImplicitHcount() == 0)
                continue;
            // Either v is unmatched and ends the path, or v's partner is rematched first. Then b
            // matches u and v, replacing v's old bond.
            if (vb == null || augment(vb.getOtherAtom(v), shortBonds, mate, visited)) {
                mate.put(u, b);
                mate.put(v, b);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the hydrogens the residue template gives its heavy atoms, where the file has not got
     * them and the valence of the atom leaves room for them.
     */
    private void addTemplateHydrogens(Residue r) {
        Molecule t = PDBResidues.getResidue(r.type);
        MolAtom[] byTemplate = r.byTemplate();
        for (int i = 0; i < byTemplate.length; i++) {
            MolAtom a = byTemplate[i];
            if (a == null || a.getAtno() == 1)
                continue;
            MolAtom ta = t.getAtom(i);
            // room caps the added hydrogens at the valence still open.
            int room = a.getImplicitHcount();
            for (int k = 0; k < ta.getBondCount() && room > 0; k++) {
                MolAtom th = ta.getBond(k).getOtherAtom(ta);
                int hi = t.indexOf(th);
                // Skips template neighbours that are heavy atoms and hydrogens the file already
                // has.
                if (th.getAtno() != 1 || byTemplate[hi] != null)
                    continue;
                MolAtom h = addHydrogen(a, th.getExtraLabel(), r, hi);
                // Recorded so that another heavy atom sharing this template hydrogen does not add
                // it again.
                byTemplate[hi] = h;
                room--;
            }
        }
    }

    /** Makes the implicit hydrogens of the heavy atoms of a ligand explicit. */
    private void addImplicitHydrogens(Residue r) {
        Vector heavy = new Vector();
        for (int i = 0; i < r.atoms.size(); i++)
            if (((MolAtom) r.atoms.elementAt(i)).getAtno() != 1)
                heavy.addElement(r.atoms.elementAt(i));
        // New names continue after the hydrogens already in the residue, so a ligand with two of
        // them gets H3, H4 and so on.
        int count = r.atoms.size() - heavy.size();
        for (int i = 0; i < heavy.size(); i++) {
            MolAtom a = (MolAtom) heavy.elementAt(i);
            // n is read once at the start, so the loop runs that many times whatever addHydrogen
            // does to the count.
            for (int n = a.getImplicitHcount(); n > 0; n--)
                addHydrogen(a, "H" + (++count), r, -1);
        }
    }

    /** Adds a hydrogen bonded to a, placed by the hybridization of a, and checks a's valence. */
    private MolAtom addHydrogen(MolAtom a, String hName, Residue r, int template) {
        // The direction is taken before the new atom is bonded, so the new atom is not counted as
        // a neighbour.
        double[] d = hydrogenDirection(a);
        double len = MolBond.desiredLength(a.getAtno(), 1, 1, 3);
        MolAtom h = new MolAtom(1, a.getX() + len * d[0], a.getY() + len * d[1], a.getZ() + len * d[2]);
        add(h, hName, r, template);
        mol.add(new MolBond(a, h));
        // Both atoms are checked so their implicit H counts reflect the new bond.
        a.valenceCheck();
        h.valenceCheck();
        return h;
    }

    /**
     * Returns the unit vector from a towards its next hydrogen: tetrahedral (sp3), trigonal in the
     * plane of the neighbours (sp2: a double or aromatic bond, or N and O next to one) or linear
     * (sp), opposite to the existing neighbours; with one neighbour, anti to a neighbour of it.
     */
    private static double[] hydrogenDirection(MolAtom a) {
        int k = a.getBondCount();
        double[][] u = new double[Math.max(k, 1)][];
        for (int i = 0; i < k; i++)
            u[i] = unit(a, a.getBond(i).getOtherAtom(a));
        // A lone atom gets an arbitrary direction along +x.
        if (k == 0)
            return new double[] {1, 0, 0};
        int hyb = hybridization(a);
        if (k == 1) {
            // An sp atom with one neighbour gets a hydrogen straight opposite it.
            if (hyb == 1)
                return scale(u[0], -1);
            // The result is -cos*u - sin*p. sp2 uses cos 0.5 and sin sqrt(3)/2, giving 120
            // degrees; sp3 uses cos 1/3 and sin sqrt(8)/3, giving 109.47 degrees. Both are unit
            // vectors because u and p are perpendicular units.
            MolAtom nb = a.getBond(0).getOtherAtom(a);
            double[] p = null;
            for (int i = 0; i < nb.getBondCount() && p == null; i++) {
                MolAtom nn = nb.getBond(i).getOtherAtom(nb);
                if (nn != a)
                    p = perpendicular(unit(nb, nn), u[0]);
            }
            // If nb has no other neighbour, any perpendicular fixes the plane.
            if (p == null)
                p = perpendicular(null, u[0]);
            // anti to the neighbour's neighbour: 120 degrees (sp2) or 109.47 degrees (sp3) from u
            return hyb == 2 ? add(scale(u[0], -0.5), scale(p, -Math.sqrt(3) / 2))
                            : add(scale(u[0], -1.0 / 3), scale(p, -Math.sqrt(8) / 3));
        }
        double[] sum = new double[3];
        for (int i = 0; i < k; i++)
            sum = add(sum, u[i]);
        if (k == 2 && hyb == 3) {
            // b points away from both neighbours, and n points out of their plane.
            double[] b = normalize(scale(sum, -1));
            double[] n = normalize(cross(u[0], u[1]));
            // Collinear or coincident neighbours leave no plane, so any perpendicular is used.
            if (b == null || n == null)
                return perpendicular(null, u[0]);
            // 0.5774 is about 1/sqrt(3) and 0.8165 about sqrt(2/3); their squares sum to 1, so the
            // result is a unit vector. It always takes the +n side of the plane.
            return add(scale(b, 0.5774), scale(n, 0.8165));
        }
        // Otherwise the hydrogen goes opposite the sum of the neighbour directions. If the sum
        // cancels, the normal of the first two neighbours is used, and if that is zero too, any
        // perpendicular.
        double[] d = normalize(scale(sum, -1));
        if (d == null)
            d = normalize(cross(u[0], u[1]));
        return d != null ? d : perpendicular(null, u[0]);
    }

    /** 1 for sp, 2 for sp2, 3 for sp3. */
    private static int hybridization(MolAtom a) {
        int doubles = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            // Any triple bond makes the atom sp.
            if (t == 3)
                return 1;
            if (t == 2 || t == MolBond.AROMATIC)
                doubles++;
        }
        // Two or more double or aromatic bonds on an atom with exactly two bonds make it sp, as
        // the middle C of an allene; otherwise it is sp2.
        if (doubles > 0)
            return doubles > 1 && a.getBondCount() == 2 ? 1 : 2;
        // An N or O next to a double or aromatic bond counts as sp2, as an amide N does.
        if (a.getAtno() == 7 || a.getAtno() == 8)
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom nb = a.getBond(i).getOtherAtom(a);
                for (int j = 0; j < nb.getBondCount(); j++)
                    if (nb.getBond(j).getType() == 2 || nb.getBond(j).getType() == MolBond.AROMATIC)
                        return 2;
            }
        return 3;
    }

    //======================== vector helpers

    private static double sq(double x) {
        return x * x;
    }

    private static double distance(MolAtom a, MolAtom b) {
        return Math.sqrt(sq(a.getX() - b.getX()) + sq(a.getY() - b.getY()) + sq(a.getZ() - b.getZ()));
    }

    private static double[] unit(MolAtom from, MolAtom to) {
        double[] d = normalize(new double[] {to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ()});
        return d != null ? d : new double[] {1, 0, 0};
    }

    private static double[] add(double[] a, double[] b) {
        return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] scale(double[] a, double f) {
        return new double[] {a[0] * f, a[1] * f, a[2] * f};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** The unit vector along a, or null if a is (nearly) zero. */
    private static double[] normalize(double[] a) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        // Below 1e-6 a vector is taken to have no direction.
        return l < 1e-6 ? null : scale(a, 1 / l);
    }

    /**
     * The unit component of v perpendicular to the unit vector u; with no usable v, any unit
     * vector perpendicular to u.
     */
    private static double[] perpendicular(double[] v, double[] u) {
        // Removes the component of v along u; u must be a unit vector.
        double[] p = v == null ? null : normalize(add(v, scale(u, -(v[0] * u[0] + v[1] * u[1] + v[2] * u[2]))));
        if (p != null)
            return p;
        // If |u0| < 0.6 the x axis is not parallel to u; otherwise |u1| is at most 0.8 and the y
        // axis is not. So the cross product is never zero.
        double[] axis = Math.abs(u[0]) < 0.6 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        return normalize(cross(u, axis));
    }

    //======================== reading

    /** Returns the name of the structure (COMPND MOLECULE), or null. */
    public String getName() {
        return name;
    }

    /** Returns the number of atoms, hydrogens included. */
    public int getAtomCount() {
        return mol.getAtomCount();
    }

    /**
     * Puts all atoms and bonds into m. Polymer atoms carry their residue type, sequence number and
     * residue atom id.
     */
    public void toMolecule(Molecule m) {
        Vector all = new Vector(mol.getAtomCount());
        for (int i = 0; i < mol.getAtomCount(); i++)
            all.addElement(mol.getAtom(i));
        // Atoms keep their indices, since all is in mol order.
        copy(all, m);
        m.setDim(3);
        if (name != null)
            m.setName(name);
    }

    /** Copies the atoms and the bonds between them into target. */
    private void copy(Vector atoms, Molecule target) {
        Hashtable copies = new Hashtable();
        for (int i = 0; i < atoms.size(); i++) {
            // The target holds new MolAtom objects, not the atoms of mol.
            MolAtom c = (MolAtom) ((MolAtom) atoms.elementAt(i)).clone();
            target.add(c);
            copies.put(atoms.elementAt(i), c);
        }
        // Every bond of mol is checked, and only bonds with both atoms among the copies are kept,
        // so bonds to other components drop out.
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            MolAtom c1 = (MolAtom) copies.get(b.getAtom1());
            MolAtom c2 = (MolAtom) copies.get(b.getAtom2());
            if (c1 != null && c2 != null)
                target.add(new MolBond(c1, c2, b.getFlags()));
        }
    }

    /** Returns an iterator over the polymers, the ligands and ions, and the waters. */
    public ComponentIterator getIterator() {
        // Cached until end runs again. Each iterator has its own position.
        if (components == null)
            buildComponents();
        return new ComponentIterator();
    }

    private void buildComponents() {
        components = new Vector();
        Vector chainIds = new Vector();
        Hashtable chains = new Hashtable();
        Vector waters = new Vector();
        Vector hetero = new Vector();
        for (int i = 0; i < residues.size(); i++) {
            Residue r = (Residue) residues.elementAt(i);
            if (r.type >= 0) {
                // Residues are grouped by chain id in order of first appearance, across TER
                // records and hetero groups in between, so one chain id gives one component.
                Character c = new Character(r.chain);
                if (!chains.containsKey(c)) {
                    chainIds.addElement(c);
                    chains.put(c, new Vector());
                }
                ((Vector) chains.get(c)).addElement(r);
            } else if (r.kind() == WATER) {
                waters.addElement(r);
            } else {
                hetero.addElement(r);
            }
        }
        for (int i = 0; i < chainIds.size(); i++) {
            Vector chain = (Vector) chains.get(chainIds.elementAt(i));
            boolean protein = false;
            // A chain is a Protein if any of its residues is an amino acid.
            for (int k = 0; k < chain.size() && !protein; k++)
                protein = PDBResidues.isAminoAcid(((Residue) chain.elementAt(k)).name);
            components.addElement(protein ? new Protein(chain) : new Polymer(chain));
        }
        // Every hetero residue is its own component, while all waters share one.
        for (int i = 0; i < hetero.size(); i++) {
            Residue r = (Residue) hetero.elementAt(i);
            Vector one = new Vector();
            one.addElement(r);
            String hetnam = (String) hetNames.get(r.name);
            components.addElement(new HeteroComponent(r.label() + (hetnam != null ? " " + hetnam : ""), one, r.kind()));
        }
        if (waters.size() > 0)
            components.addElement(new HeteroComponent("Water", waters, WATER));
    }

    /** Prints the chains, hetero groups and secondary structure. */
    public void dump() {
        System.out.println("MacroMolecule " + name + ": " + mol.getAtomCount() + " atoms, "
                           + mol.getBondCount() + " bonds, " + residues.size() + " residues");
        // Keys come in Hashtable order, so chains are printed in no fixed order.
        for (Enumeration e = sequences.keys(); e.hasMoreElements();) {
            Object c = e.nextElement();
            Vector seq = (Vector) sequences.get(c);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < seq.size(); i++) {
                int t = ((Integer) seq.elementAt(i)).intValue();
                sb.append(t >= 0 ? PDBResidues.getResidue(t).getName() : "?").append(' ');
            }
            int[] range = (int[]) seqNoRanges.get(c);
            System.out.println("  SEQRES " + c + " (MOL_ID " + chainMolIds.get(c) + (range != null
                               ? ", " + range[0] + "-" + range[1] : "") + "): " + sb);
        }
        for (int i = 0; i < hets.size(); i++)
            System.out.println("  HET " + hets.elementAt(i));
        if (waterCount > 0)
            System.out.println("  FORMUL " + waterCount + " waters");
        for (ComponentIterator it = getIterator(); it.hasNext();) {
            Component c = it.next();
            // Prints the inner class name after '$', such as Protein.
            System.out.println("  " + c.getClass().getName().substring(c.getClass().getName().indexOf('$') + 1)
                               + " " + c.getName() + ": " + c.getAtomCount(true) + " atoms, "
                               + c.getBondCount(true) + " bonds");
            if (c instanceof Protein) {
                Protein p = (Protein) c;
                System.out.println("    " + p.helices.size() + " helices, " + p.sheets.size() + " strands, "
                                   + p.turns.size() + " turns");
            }
        }
    }

    private int templateOf(MolAtom a) {
        // Relies on atomTemplates being parallel to the atoms of mol (see add).
        return ((Integer) atomTemplates.elementAt(mol.indexOf(a))).intValue();
    }

    //======================== residues and records

    /** A residue (or hetero group) and its atoms. */
    private class Residue {
        String name;
        char chain;
        int seqNo;
        char iCode;
        /** PDBResidues type id of a polymer residue, -1 for a hetero group. */
        int type;
        /** First of its chain or after TER: not linked to the residue before it. */
        boolean chainStart;
        Vector atoms = new Vector();

        Residue(String name, char chain, int seqNo, char iCode, int type) {
            this.name = name;
            this.chain = chain;
            this.seqNo = seqNo;
            this.iCode = iCode;
            this.type = type;
        }

        /** Name, sequence number, insertion code and chain, for example "ALA-12A". */
        String label() {
            // Blanks are removed: "ALA", 12, blank iCode and chain 'A' give "ALA-12A".
            return (name.trim() + "-" + seqNo + iCode + chain).replace(" ", "");
        }

        int kind() {
            // HOH, WAT and DOD are water, and any other one-atom group is an ion. The answer
            // therefore depends on the atom count at call time.
            if (name.equals("HOH") || name.equals("WAT") || name.equals("DOD"))
                return WATER;
            return atoms.size() == 1 ? ION : LIGAND;
        }

        MolAtom find(String atomName) {
            // A linear search, matching names through each atom's index in mol.
            for (int i = 0; i < atoms.size(); i++)
                if (atomName.equals(atomNames.elementAt(mol.indexOf((MolAtom) atoms.elementAt(i)))))
                    return (MolAtom) atoms.elementAt(i);
            return null;
        }

        /** The atoms by their template atom index (null where the file has none). */
        MolAtom[] byTemplate() {
            // Rebuilt on every call. Indices beyond the template are ignored, and a later atom
            // with the same template index wins.
            MolAtom[] a = new MolAtom[PDBResidues.getResidue(type).getAtomCount()];
            for (int i = 0; i < atoms.size(); i++) {
                int t = templateOf((MolAtom) atoms.elementAt(i));
                if (t >= 0 && t < a.length)
                    a[t] = (MolAtom) atoms.elementAt(i);
            }
            return a;
        }

        MolAtom byTemplate(int template) {
            MolAtom[] a = byTemplate();
            // An index past the template gives null.
            return template < a.length ? a[template] : null;
        }

        /** Whether two atoms of the residue are bonded (by CONECT records). */
        boolean hasInnerBond() {
            for (int i = 0; i < atoms.size(); i++) {
                MolAtom a = (MolAtom) atoms.elementAt(i);
                // During end, bonds between a hetero group's own atoms can only come from CONECT
                // records at this point.
                for (int k = 0; k < a.getBondCount(); k++)
                    if (atoms.contains(a.getBond(k).getOtherAtom(a)))
                        return true;
            }
            return false;
        }
    }

    /** A HELIX, SHEET or TURN record. */
    private static class Segment {
        int type;
        char chain;
        int initSeqNo;
        char initICode;
        int endSeqNo;
        char endICode;

        Segment(int type, char chain, int initSeqNo, char initICode, int endSeqNo, char endICode) {
            this.type = type;
            this.chain = chain;
            this.initSeqNo = initSeqNo;
            this.initICode = initICode;
            this.endSeqNo = endSeqNo;
            this.endICode = endICode;
        }

        /** The residues of the chain from the initial to the terminal one, or null. */
        Vector residuesIn(Vector chain) {
            int first = -1;
            for (int i = 0; i < chain.size(); i++) {
                Residue r = (Residue) chain.elementAt(i);
                // All residues of a chain vector share one chain id, so a segment of another chain
                // gives null at the first residue.
                if (r.chain != this.chain)
                    return null;
                // The range is inclusive. An end residue that comes before the start is never
                // matched, and null is returned.
                if (first < 0 && r.seqNo == initSeqNo && r.iCode == initICode)
                    first = i;
                if (first >= 0 && r.seqNo == endSeqNo && r.iCode == endICode) {
                    Vector v = new Vector();
                    for (int k = first; k <= i; k++)
                        v.addElement(chain.elementAt(k));
                    return v;
                }
            }
            return null;
        }
    }

    //======================== components

    /** Iterates the components: polymers, then ligands and ions, then the waters. */
    public class ComponentIterator {
        private int pos = 0;

        public boolean hasNext() {
            return pos < components.size();
        }

        public Component next() {
            // Past the end, elementAt throws ArrayIndexOutOfBoundsException, so check hasNext
            // first.
            return (Component) components.elementAt(pos++);
        }
    }

    /**
     * A part of the structure with its own atoms and bonds (copies of the whole's), indexed from
     * 0; bonds to other components are left out.
     */
    public abstract class Component implements MoleculeIterators.MoleculeInterface {
        Molecule molecule = new Molecule();
        private String componentName;
        String[] names;
        String[] labels;
        int[] residueTypes;
        int[] templates;
        int[] seqNos;
        /**
         * HELIX, SHEET or TURN per atom; atoms outside every segment keep 0.
         */
        int[] secondary;
        /** The residue of each atom. */
        Residue[] atomResidue;
        int[] allAtoms;
        int[] heavyAtoms;
        int[] allBonds;
        int[] heavyBonds;

        Component(String componentName, Vector residueList) {
            this.componentName = componentName;
            Vector atoms = new Vector();
            for (int i = 0; i < residueList.size(); i++)
                atoms.addAll(((Residue) residueList.elementAt(i)).atoms);
            // copy adds the atoms in this order, so atom i of molecule is atoms[i], which the
            // arrays below rely on.
            copy(atoms, molecule);
            molecule.setDim(3);
            int n = atoms.size();
            names = new String[n];
            labels = new String[n];
            residueTypes = new int[n];
            templates = new int[n];
            seqNos = new int[n];
            secondary = new int[n];
            atomResidue = new Residue[n];
            int heavy = 0;
            for (int i = 0; i < n; i++) {
                MolAtom a = (MolAtom) atoms.elementAt(i);
                // m indexes the parallel vectors of the whole molecule.
                int m = mol.indexOf(a);
                Residue r = (Residue) atomResidues.elementAt(m);
                names[i] = (String) atomNames.elementAt(m);
                labels[i] = (names[i] != null ? names[i] : a.getSymbol()) + " " + r.label();
                residueTypes[i] = r.type;
                templates[i] = templateOf(a);
                seqNos[i] = r.seqNo;
                atomResidue[i] = r;
                // Lone pair atoms count as hydrogens here, so the heavy lists leave both out.
                if (!isHydrogen(molecule.getAtom(i)))
                    heavy++;
            }
            allAtoms = new int[n];
            heavyAtoms = new int[heavy];
            for (int i = 0, h = 0; i < n; i++) {
                allAtoms[i] = i;
                if (!isHydrogen(molecule.getAtom(i)))
                    heavyAtoms[h++] = i;
            }
            int nb = molecule.getBondCount();
            int hb = 0;
            // A bond is heavy only if neither end is a hydrogen or a lone pair.
            for (int i = 0; i < nb; i++)
                if (!isHydrogen(molecule.getBond(i).getAtom1()) && !isHydrogen(molecule.getBond(i).getAtom2()))
                    hb++;
            allBonds = new int[nb];
            heavyBonds = new int[hb];
            for (int i = 0, h = 0; i < nb; i++) {
                allBonds[i] = i;
                if (!isHydrogen(molecule.getBond(i).getAtom1()) && !isHydrogen(molecule.getBond(i).getAtom2()))
                    heavyBonds[h++] = i;
            }
        }

        public String getName() {
            return componentName;
        }

        public AtomIteratorInterface getAtomIterator(boolean includeHydrogens) {
            return new Atoms(includeHydrogens ? allAtoms : heavyAtoms);
        }

        public BondIteratorInterface getBondIterator(boolean includeHydrogens) {
            return new Bonds(includeHydrogens ? allBonds : heavyBonds);
        }

        public int getAtomCount(boolean includeHydrogens) {
            return includeHydrogens ? allAtoms.length : heavyAtoms.length;
        }

        public int getBondCount(boolean includeHydrogens) {
            return includeHydrogens ? allBonds.length : heavyBonds.length;
        }

        public AtomPropertyInterface getAtomProperty() {
            return new Properties();
        }

        /** Iterates the atoms of the given indices: reset, then current() while hasNext(). */
        class Atoms implements AtomIteratorInterface {
            private int[] indices;
            private int pos = 0;

            Atoms(int[] indices) {
                this.indices = indices;
            }

            public void reset() {
                pos = 0;
            }

            public boolean hasNext() {
                return pos < indices.length;
            }

            /**
             * next() moves on, then returns the new current atom, or -1 past the end.
             */
            public int next() {
                pos++;
                return current();
            }

            public int current() {
                return pos < indices.length ? indices[pos] : -1;
            }

            public int getCount() {
                return indices.length;
            }

            public int getCurrentAtomId() {
                return current();
            }

            public int getMaxIndex() {
                // One past the largest index, which is the component's atom count.
                return molecule.getAtomCount();
            }

            public int getAtomType() {
                return atom().getAtno();
            }

            public String getResidueAtomLabel() {
                // Atoms without a PDB name use their element symbol.
                return names[current()] != null ? names[current()] : atom().getSymbol();
            }

            public int getSecondaryStructureType() {
                return secondary[current()];
            }

            public void getCoords(float[] xyz) {
                xyz[0] = getX();
                xyz[1] = getY();
                xyz[2] = getZ();
            }

            public float getX() {
                return (float) atom().getX();
            }

            public float getY() {
                return (float) atom().getY();
            }

            public float getZ() {
                return (float) atom().getZ();
            }

            MolAtom atom() {
                return molecule.getAtom(current());
            }
        }

        /** Iterates the bonds of the given indices: reset, then the current bond while hasNext(). */
        class Bonds implements BondIteratorInterface {
            private int[] indices;
            private int pos = 0;

            Bonds(int[] indices) {
                this.indices = indices;
            }

            public void reset() {
                pos = 0;
            }

            public boolean hasNext() {
                return pos < indices.length;
            }

            public void next() {
                pos++;
            }

            public int getCount() {
                return indices.length;
            }

            public int getAtomType(int which) {
                return atom(which).getAtno();
            }

            /** NaN for the neighbour (which = NEIGHBOR) when neither bond atom has another one. */
            public float getX(int which) {
                MolAtom a = atom(which);
                return a == null ? Float.NaN : (float) a.getX();
            }

            public float getY(int which) {
                MolAtom a = atom(which);
                return a == null ? Float.NaN : (float) a.getY();
            }

            public float getZ(int which) {
                MolAtom a = atom(which);
                return a == null ? Float.NaN : (float) a.getZ();
            }

            public int getBondType() {
                return bond().getType();
            }

            public int getResidueType(int which) {
                return residueTypes[getAtomIndex(which)];
            }

            public int getSecondaryStructureType(int which) {
                return secondary[getAtomIndex(which)];
            }

            public int getAtomIndex(int which) {
                MolAtom a = atom(which);
                return a == null ? -1 : molecule.indexOf(a);
            }

            private MolBond bond() {
                // This throws past the end, so check hasNext first.
                return molecule.getBond(indices[pos]);
            }

            /** ATOM1, ATOM2, or for NEIGHBOR an atom bonded to either of them (null if none). */
            private MolAtom atom(int which) {
                MolBond b = bond();
                if (which == ATOM1)
                    return b.getAtom1();
                if (which == ATOM2)
                    return b.getAtom2();
                // For NEIGHBOR, the result is the first atom bonded to atom 1, else to atom 2,
                // that is not one of the bond's own atoms.
                for (int k = 0; k < 2; k++) {
                    MolAtom a = k == 0 ? b.getAtom1() : b.getAtom2();
                    for (int i = 0; i < a.getBondCount(); i++) {
                        MolAtom o = a.getBond(i).getOtherAtom(a);
                        if (o != b.getAtom1() && o != b.getAtom2())
                            return o;
                    }
                }
                return null;
            }
        }

        /** Element, label, charges and residue type of the atoms, by atom index. */
        class Properties implements AtomPropertyInterface {
            /**
             * Coordinates, types and charges come from source, while labels and residue data stay
             * this component's. A molecule passed to setMolecule must therefore hold the same
             * atoms in the same order.
             */
            private Molecule source = molecule;

            public int getType(int index) {
                return source.getAtom(index).getAtno();
            }

            public String getLabel(int index) {
                return labels[index];
            }

            public float getCharge(int index) {
                return source.getAtom(index).getCharge();
            }

            /** The template charge of polymer atoms (0 where PDBResidues has none), else the charge. */
            public float getPartialAtomCharge(int index) {
                // Polymer atoms take the template's partial charge, or 0 without a template index;
                // hetero atoms take their formal charge.
                if (residueTypes[index] >= 0)
                    return templates[index] >= 0 ? PDBResidues.getPartialAtomCharge(residueTypes[index], templates[index]) : 0;
                return getCharge(index);
            }

            public int getResidueTypeId(int index) {
                return residueTypes[index];
            }

            /** Takes the atoms (same order) from another molecule. */
            public void setMolecule(Object o) {
                source = (Molecule) o;
            }

            public float getX(int index) {
                return (float) source.getAtom(index).getX();
            }

            public float getY(int index) {
                return (float) source.getAtom(index).getY();
            }

            public float getZ(int index) {
                return (float) source.getAtom(index).getZ();
            }
        }
    }

    private static boolean isHydrogen(MolAtom a) {
        // LONE_PAIR atoms are treated as hydrogens.
        return a.getAtno() == 1 || a.getAtno() == LONE_PAIR;
    }

    /** A ligand, an ion (a single atom) or all the waters. */
    public class HeteroComponent extends Component {
        private int kind;

        HeteroComponent(String componentName, Vector residueList, int kind) {
            super(componentName, residueList);
            this.kind = kind;
        }

        public boolean isWater() {
            return kind == WATER;
        }

        public boolean isIon() {
            return kind == ION;
        }

        public boolean isLigand() {
            return kind == LIGAND;
        }

        /** The atoms and bonds of this component; atom indices are those of the iterators. */
        public Molecule getMolecule() {
            return molecule;
        }

        /** Atom name and residue, for example "O HOH-301A". */
        public String getAtomLabel(int index) {
            return labels[index];
        }
    }

    /** A chain of residues: nucleic acid, or protein (see {@link Protein}). */
    public class Polymer extends Component {

        Polymer(Vector chain) {
            // buildComponents never passes an empty chain, so element 0 exists; the name reads,
            // for example, "Chain A".
            super("Chain " + ((Residue) chain.elementAt(0)).chain, chain);
        }

        public AtomIteratorInterface getAtomIterator(boolean includeHydrogens) {
            return new AtomIterator(includeHydrogens ? allAtoms : heavyAtoms);
        }

        /** Iterates all atoms of the residues with sequence numbers from fromSeq to toSeq. */
        public AtomIteratorInterface getAtomIterator(int fromSeq, int toSeq) {
            Vector v = new Vector();
            // Both ends are inclusive and hydrogens are included. Insertion codes are not checked,
            // and fromSeq > toSeq gives no atoms.
            for (int i = 0; i < seqNos.length; i++)
                if (fromSeq <= seqNos[i] && seqNos[i] <= toSeq)
                    v.addElement(new Integer(i));
            return new AtomIterator(toArray(v));
        }

        public BondIteratorInterface getBondIterator(boolean includeHydrogens) {
            return new BondIterator(includeHydrogens ? allBonds : heavyBonds);
        }

        /** An atom iterator that also tells the residue of the current atom. */
        public class AtomIterator extends Atoms {
            AtomIterator(int[] indices) {
                super(indices);
            }

            /** The PDBResidues type id of the residue of the current atom. */
            public int getResidueType() {
                return residueTypes[current()];
            }

            public int getSeqNo() {
                return seqNos[current()];
            }
        }

        /** A bond iterator of the polymer (its atoms have residue types). */
        public class BondIterator extends Bonds {
            BondIterator(int[] indices) {
                super(indices);
            }
        }
    }

    private static int[] toArray(Vector integers) {
        int[] a = new int[integers.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = ((Integer) integers.elementAt(i)).intValue();
        return a;
    }

    /** An amino acid chain with its C-alpha trace and secondary structure. */
    public class Protein extends Polymer {
        private int[] cAlphas;
        Vector helices = new Vector();
        Vector sheets = new Vector();
        Vector turns = new Vector();

        Protein(Vector chain) {
            super(chain);
            Hashtable caOf = new Hashtable();
            Vector all = new Vector();
            // Only carbons named CA count, so a calcium named CA is not taken, and only the first
            // one per residue is used.
            for (int i = 0; i < names.length; i++)
                if ("CA".equals(names[i]) && molecule.getAtom(i).getAtno() == 6 && !caOf.containsKey(atomResidue[i])) {
                    caOf.put(atomResidue[i], new Integer(i));
                    all.addElement(new Integer(i));
                }
            cAlphas = toArray(all);
            for (int i = 0; i < segments.size(); i++) {
                Segment s = (Segment) segments.elementAt(i);
                Vector rs = s.residuesIn(chain);
                if (rs == null)
                    continue;
                Vector cas = new Vector();
                // Residues without a C-alpha are left out of the trace.
                for (int k = 0; k < rs.size(); k++) {
                    Object ca = caOf.get(rs.elementAt(k));
                    if (ca != null)
                        cas.addElement(ca);
                }
                // A later segment overwrites the type of residues it shares with an earlier one.
                for (int k = 0; k < names.length; k++)
                    if (rs.contains(atomResidue[k]))
                        secondary[k] = s.type;
                // Any type other than HELIX or SHEET goes to the turns.
                Vector list = s.type == HELIX ? helices : s.type == SHEET ? sheets : turns;
                // A segment whose residues lack C-alphas still adds an empty structure.
                list.addElement(new SecondaryStructure(toArray(cas)));
            }
        }

        public CAlphaAtomIterator getCAlphaAtomIterator() {
            return new CAlphaAtomIterator(cAlphas);
        }

        public HelixIterator getHelixIterator() {
            return new HelixIterator();
        }

        public SheetIterator getSheetIterator() {
            return new SheetIterator();
        }

        public TurnIterator getTurnIterator() {
            return new TurnIterator();
        }

        /** Iterates C-alpha atoms (hasNext, current, next). */
        public class CAlphaAtomIterator extends AtomIterator {
            CAlphaAtomIterator(int[] indices) {
                super(indices);
            }
        }

        /** A helix, a sheet strand or a turn. */
        public class SecondaryStructure {
            private int[] cas;

            SecondaryStructure(int[] cas) {
                this.cas = cas;
            }

            public CAlphaAtomIterator getCAlphaAtomIterator() {
                return new CAlphaAtomIterator(cas);
            }
        }

        /** Iterates helices, strands or turns like java.util.Iterator. */
        class SecondaryStructureIterator {
            private Vector list;
            private int pos = 0;

            SecondaryStructureIterator(Vector list) {
                this.list = list;
            }

            public boolean hasNext() {
                return pos < list.size();
            }

            public SecondaryStructure next() {
                return (SecondaryStructure) list.elementAt(pos++);
            }
        }

        public class HelixIterator extends SecondaryStructureIterator {
            HelixIterator() {
                super(helices);
            }
        }

        public class SheetIterator extends SecondaryStructureIterator {
            SheetIterator() {
                super(sheets);
            }
        }

        public class TurnIterator extends SecondaryStructureIterator {
            TurnIterator() {
                super(turns);
            }
        }
    }
}

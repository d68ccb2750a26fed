/*
 * Reads twochains.pdb through PDBReader into a MacroMolecule and checks what the viewer's
 * iterators see: the components in order, the secondary-structure segments, per-atom residue and
 * structure data, and the hetero groups. A second test turns the structure into a Molecule with
 * all hydrogens added and checks the formula, the bond lengths and the angles at each hydrogen's
 * parent. The last test adds atoms to a new modified residue template and checks their elements.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.MoleculeIterators.AtomIteratorInterface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MacroMoleculeTest {

    /** Reads the test file the way the 3D viewer's event handler does, with the given H mode. */
    static MacroMolecule read(int hydrogenize) throws Exception {
        // Input, hydrogen mode and bond type fixing are all set before read is called.
        PDBReader r = new PDBReader();
        r.setInput(new MolInputStream(new BufferedInputStream(MacroMoleculeTest.class.getResourceAsStream("twochains.pdb"))));
        r.setHydrogenize(hydrogenize);
        r.setFixBondTypes(true);
        return r.read();
    }

    /** The C-alpha counts of the segments as digits, e.g. 53 for segments of 5 and 3. */
    static int count(MacroMolecule.Protein.SecondaryStructureIterator it) {
        // Each segment adds its C-alpha count as one decimal digit: segments of 5 and 3 give 5,
        // then 5·10+3 = 53, and no segments give 0. This only works for counts below 10.
        int n = 0;
        while (it.hasNext())
            n = n * 10 + it.next().getCAlphaAtomIterator().getCount();
        return n;
    }

    @Test
    void viewerIteratesChainsSecondaryStructureAndHeteroGroups() throws Exception {
        MacroMolecule mm = read(39);
        assertEquals("TWO TEST PEPTIDES", mm.getName());
        List<MacroMolecule.Component> cs = new ArrayList<>();
        for (MacroMolecule.ComponentIterator it = mm.getIterator(); it.hasNext();)
            cs.add(it.next());
        // The components come as two protein chains, then the ligand, the ion and the water.
        assertEquals(5, cs.size());

        MacroMolecule.Protein a = (MacroMolecule.Protein) cs.get(0);
        MacroMolecule.Protein b = (MacroMolecule.Protein) cs.get(1);
        assertEquals("Chain A", a.getName());
        assertEquals(5, count(a.getHelixIterator()));  // one helix over 5 C-alphas
        assertEquals(0, count(a.getSheetIterator()));
        // Chain B has a three-residue sheet and a three-residue turn, which makes 6 C-alphas in
        // all.
        assertEquals(3, count(b.getSheetIterator()));
        assertEquals(3, count(b.getTurnIterator()));
        assertEquals(6, b.getCAlphaAtomIterator().getCount());
        // heavy atoms and bonds of chain A; the template hydrogens come on top
        assertEquals(31, a.getAtomCount(false));
        assertEquals(31, a.getBondCount(false));
        assertEquals(31 + 27, a.getAtomCount(true));

        AtomIteratorInterface ai = b.getAtomIterator(false);
        StringBuilder ss = new StringBuilder();
        // A for loop drives the atom iterator: reset first, then hasNext and next, reading each
        // heavy atom's structure type.
        for (ai.reset(); ai.hasNext(); ai.next())
            ss.append(ai.getSecondaryStructureType());
        // 18 atoms report type 2 and the following 14 report type 3, one run for each of the
        // chain's two segments.
        assertEquals("222222222222222222" + "33333333333333", ss.toString());
        MacroMolecule.Polymer.AtomIterator pi = (MacroMolecule.Polymer.AtomIterator) a.getAtomIterator(false);
        // reset places the iterator on the first atom, so residue type and number describe the
        // chain's first residue.
        pi.reset();
        assertEquals(PDBResidues.getResidueTypeId("ALA"), pi.getResidueType());
        assertEquals(1, pi.getSeqNo());
        assertEquals(11 + 9, a.getAtomIterator(3, 3).getCount()); // phenylalanine 3 with its H

        MacroMolecule.HeteroComponent ligand = (MacroMolecule.HeteroComponent) cs.get(2);
        MacroMolecule.HeteroComponent ion = (MacroMolecule.HeteroComponent) cs.get(3);
        MacroMolecule.HeteroComponent water = (MacroMolecule.HeteroComponent) cs.get(4);
        assertTrue(ligand.isLigand() && ion.isIon() && water.isWater());
        assertEquals("IPH-101A PHENOL", ligand.getName());
        assertEquals("C6H6O", ligand.getMolecule().getFormula());
        // After hydrogen addition the phenol ligand has 6 explicit hydrogens.
        assertEquals(6, ligand.getMolecule().getExplicitHcount());
        assertEquals("Zn", ion.getMolecule().getFormula());
        assertEquals(3, water.getAtomCount(true));
        // An atom label has the element followed by the residue name, residue number and chain.
        assertEquals("O HOH-202A", water.getAtomLabel(1));
    }

    @Test
    void addedHydrogensKeepTheFormulaAndSitOnTheirParents() throws Exception {
        Molecule m = new Molecule();
        // HYDROGENIZE_ALL adds hydrogens as toMolecule fills the molecule, and the formula counts
        // all 75 of them.
        read(PDBReader.HYDROGENIZE_ALL).toMolecule(m);
        assertEquals("C45H75N11O17Zn", m.getFormula());
        int explicit = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom h = m.getAtom(i);
            assertFalse(h.hasValenceError());
            if (h.getAtno() != 1)
                continue;
            explicit++;
            // Each hydrogen is expected to have a bond; bond 0 leads to its parent atom.
            MolAtom p = h.getBond(0).getOtherAtom(h);
            double len = dist(h, p);
            assertTrue(len > 0.9 && len < 1.15, "X-H " + len);
            for (int k = 0; k < p.getBondCount(); k++) {
                MolAtom o = p.getBond(k).getOtherAtom(p);
                // The dot product over the two lengths is the cosine of the angle
                // H–parent–neighbour; cos 100° is about -0.174, so below -0.17 means wider than
                // about 99.8°.
                double cos = ((h.getX() - p.getX()) * (o.getX() - p.getX()) + (h.getY() - p.getY()) * (o.getY() - p.getY())
                              + (h.getZ() - p.getZ()) * (o.getZ() - p.getZ())) / len / dist(o, p);
                // The hydrogen's own bond gives cosine 1 and is skipped.
                assertTrue(o == h || cos < -0.17, "H-X-Y angle below 100 degrees");
            }
        }
        // all but the termini's and the waters' hydrogens; the 3 of the file are not doubled
        assertEquals(75 - 4 - 6, explicit);
    }

    @Test
    void atomsAddedToAModifiedResidueKeepTheirElement() {
        // addModResAtom returns the new atom's index in the ZSE residue template, and that index
        // is then used with getAtom.
        int h = PDBResidues.addModResAtom("ZSE", "HA", "H");
        int se = PDBResidues.addModResAtom("ZSE", "SE", "SE");
        Molecule r = PDBResidues.getResidue(PDBResidues.getResidueTypeId("ZSE"));
        assertEquals(1, r.getAtom(h).getAtno());
        // The element symbols H and SE must give atomic numbers 1 and 34.
        assertEquals(34, r.getAtom(se).getAtno());
    }

    /**
     * Euclidean distance in three dimensions between two atoms.
     */
    static double dist(MolAtom a, MolAtom b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2));
    }
}

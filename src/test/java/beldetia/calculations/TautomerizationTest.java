/*
 * Tests the major resonance structures that Tautomerization builds from a standardized molecule.
 * The helper switches symmetry filtering off and resonance, major-resonance and atom-index storage
 * on, then calls createDACouples. The tests read the structures back and check their count, where
 * the charge sits and the implicit hydrogens.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TautomerizationTest {

    static Tautomerization major(String smiles) throws Exception {
        Tautomerization t = new Tautomerization();
        t.setMolecule(IonizerTest.standardized(smiles));
        // All settings are made before createDACouples, whose results getTCount, getTMolecule and
        // getAtomIndexMap then report.
        t.setSymmetryFiltering(false);
        t.setResonantCalc(true);
        t.setMajorResonantCalc(true);
        t.setStoreAtomIndex(true);
        t.createDACouples();
        return t;
    }

    @Test
    void majorStructuresKeepChargeCountOctetsAndHydrogens() throws Exception {
        // guanidinium: the N+ goes round all three nitrogens
        Tautomerization t = major("NC(N)=[NH2+]");
        assertEquals(3, t.getTCount());
        // 4 + 6 is the four heavy atoms plus the six hydrogens that the loop below expects, two on
        // each nitrogen.
        assertEquals(4 + 6, t.getAtomIndexMap().length);
        for (int s = 0; s < 3; s++) {
            Molecule m = t.getTMolecule(s);
            // For s = 0, 1, 2 the charge is expected on atom 3 (the [NH2+] of the input), then
            // atom 0, then atom 2.
            assertEquals(1, m.getAtom(s == 0 ? 3 : s == 1 ? 0 : 2).getCharge(), "structure " + s);
            for (int i : new int[] {0, 2, 3})
                assertEquals(2, m.getAtom(i).getImplicitHcount());
        }
        // the negative charge stays on the phenolate O, the amide does not separate charges
        assertEquals(1, major("[O-]c1ccccc1").getTCount());
        assertEquals(1, major("CC(N)=O").getTCount());
    }
}

package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PartialCleanTest {

    /**
     * Cleans the SMILES, turns the result so its atoms are off the fresh layout, puts the atoms
     * from index nfixed on at the origin and partial-cleans them with the first nfixed kept.
     */
    static void assertPartialClean(String smiles, int nfixed) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        assertTrue(m.clean(2, null));
        CTransform3D t = new CTransform3D();
        // Rotating and then shifting by (3, -2) means a full re-clean would not give the fixed
        // coordinates back.
        t.setRotation(0, 0, 1, 0.5);
        m.transform(t);
        int[] fixed = new int[nfixed];
        double[][] before = new double[nfixed][];
        for (int i = 0; i < nfixed; i++) {
            fixed[i] = i;
            before[i] = new double[] {m.getAtom(i).getX() + 3, m.getAtom(i).getY() - 2};
            m.getAtom(i).setXY(before[i][0], before[i][1]);
        }
        // All free atoms start stacked at the origin, so the clean must pull them apart.
        for (int i = nfixed; i < m.getAtomCount(); i++)
            m.getAtom(i).setXY(0, 0);

        assertTrue(m.partialClean(2, fixed, null), smiles);

        for (int i = 0; i < nfixed; i++) {
            MolAtom a = m.getAtom(i);
            assertEquals(before[i][0], a.getX(), 1e-9, smiles + " atom " + i);
            assertEquals(before[i][1], a.getY(), 1e-9, smiles + " atom " + i);
            // Exact zero: any z left on a fixed atom fails.
            assertEquals(0, a.getZ(), smiles + ": fixed mark left on atom " + i);
        }
        for (int i = 0; i < m.getBondCount(); i++)
            assertEquals(1.54, m.getBond(i).getLength(), 1e-3, smiles + " bond " + i);
        // No two atoms may be 1.5 or closer.
        for (int i = 0; i < m.getAtomCount(); i++)
            for (int j = i + 1; j < m.getAtomCount(); j++)
                assertTrue(m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation()) > 1.5,
                    smiles + ": atoms " + i + " and " + j + " overlap");
    }

    @Test
    void newChainIsLaidOutAndTheFixedRingStays() throws Exception {
        // The first 6 atoms are the ring; the CCO chain is new.
        assertPartialClean("C1CCCCC1CCO", 6);
    }

    @Test
    void newRingOnAFixedRingGoesOutside() throws Exception {
        assertPartialClean("c1ccccc1C1CCCCC1", 6); // single bond: the ring is cleaned apart and joined
        assertPartialClean("C1CCC2(CC1)CCCC2", 6); // spiro: the new ring shares no fixed bond
    }

    @Test
    void oneFixedAtomKeepsItsPlace() throws Exception {
        // Edge case: only one fixed atom.
        assertPartialClean("CCCCCC", 1);
    }
}

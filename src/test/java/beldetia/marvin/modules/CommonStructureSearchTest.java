/*
 * Builds straight carbon chains with one oxygen and runs CommonStructureSearch in MCES mode on
 * them. getResult is indexed by query atom and gives the matched target atom, or -1 where nothing
 * matched. The test checks a plain match, a match with excluded atoms, and a case with no common
 * bond.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CommonStructureSearchTest {

    /** A chain of n atoms, oxygen at index o, carbon elsewhere. */
    static Molecule chain(int n, int o) {
        // Atom i is placed at x = i and joined to atom i - 1 by a single bond.
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int i = 0; i < n; i++) {
            MolAtom a = new MolAtom(i == o ? 8 : 6, i, 0, 0);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        return m;
    }

    @Test
    void largestCommonChainWithExclusions() {
        CommonStructureSearch css = new CommonStructureSearch();
        css.setMCESMode(true);
        css.setMolecules(chain(5, 1), chain(6, 4)); // C-O-C-C-C in C-C-C-C-O-C
        assertTrue(css.search());
        // The query matches in reverse, so query O (index 1) lands on target O (index 4), and
        // every query atom is matched.
        assertArrayEquals(new int[] {5, 4, 3, 2, 1}, css.getResult());
        // The molecules are set again before the exclusions are added.
        css.setMolecules(chain(5, 1), chain(6, 4));
        css.excludeQueryAtom(0);
        css.excludeTargetAtom(2);
        css.excludeTargetAtom(99); // outside the target: ignored
        assertTrue(css.search());
        // With query atom 0 and target atom 2 removed, only query atoms 1 and 2 still match, on
        // target atoms 4 and 3.
        assertArrayEquals(new int[] {-1, 4, 3, -1, -1}, css.getResult());
        // A one-atom query has no bond to share, so search returns false.
        css.setMolecules(chain(1, 0), chain(3, 1)); // no common bond
        assertFalse(css.search());
    }
}

/*
 * Checks that a molecule read from molfile text, or from a dot-separated multi-part string,
 * reports its formula and average and exact masses, and that the periodic-system lookups return
 * the expected values.
 */
package beldetia.struc;

import beldetia.formats.MolImporter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ElementalAnalysisTest {

    /**
     * Heavy atoms only, so hydrogens must be implied: C1 gets 3, C2 gets 2 and O gets 1, six in
     * all; the M ISO line marks atom 1 as mass 13.
     */
    private static final String ETHANOL_13C =
        "\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   1  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.5400    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.3100    1.3337    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n"
        + "M  ISO  1   1  13\nM  END\n";

    @Test
    void formulaAndMassesCountImplicitHydrogensAndIsotopes() throws Exception {
        Molecule m = MolImporter.importMol(ETHANOL_13C);
        assertEquals("C[13C]H6O", m.getFormula());
        assertEquals(13.00335484 + 12.0107 + 6 * 1.00794 + 15.9994, m.getMass(), 1e-6);
        assertEquals(13.00335484 + 12 + 6 * 1.007825032 + 15.99491462, m.getExactMass(), 1e-4);
    }

    @Test
    void hillOrderWithoutCarbonIsAlphabetical() throws Exception {
        Molecule m = MolImporter.importMol("[Na+].[Cl-].O");
        // With no carbon the symbols, hydrogen included, sort alphabetically: Cl, H2, Na, O.
        assertEquals("ClH2NaO", m.getFormula());
        assertEquals(6, PeriodicSystem.getAtomicNumber("C"));
        assertEquals(0.77, PeriodicSystem.getCovalentRadius(6), 1e-9);
        assertEquals(35, PeriodicSystem.getMostFrequentNaturalIsotope(17));
    }
}

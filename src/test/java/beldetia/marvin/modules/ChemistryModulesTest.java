/*
 * Tests four kinds of chemistry behaviour on imported molecules: implicit and explicit lone pairs,
 * lone pair placement in 2D, hydrogen geometry in 3D after hydrogenize, and checking and rewriting
 * of SMARTS query strings on a MolAtom. Two helpers support the geometry checks: angle measures
 * the angle at a centre atom, and hydrogen finds the i-th hydrogen attached to an atom.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The modules that Hydrogenize, MolAtom and MoleculeGraph load by name. */
class ChemistryModulesTest {

    /**
     * Returns the angle in degrees between the vectors from center to a and from center to b, as
     * the acos of their normalised dot product; if either atom sits on the centre, the division is
     * 0/0 and the result is NaN.
     */
    static double angle(MolAtom center, MolAtom a, MolAtom b) {
        double[] u = {a.getX() - center.getX(), a.getY() - center.getY(), a.getZ() - center.getZ()};
        double[] v = {b.getX() - center.getX(), b.getY() - center.getY(), b.getZ() - center.getZ()};
        double dot = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        return Math.toDegrees(Math.acos(dot / Math.sqrt((u[0] * u[0] + u[1] * u[1] + u[2] * u[2])
            * (v[0] * v[0] + v[1] * v[1] + v[2] * v[2]))));
    }

    @Test
    void lonePairsFollowChargesBondsAndExplicitPairs() throws Exception {
        Molecule m = MolImporter.importMol("O=C([O-])c1ccncc1.[NH4+].F.[Fe]");
        // Lone pair counts for the first 12 atoms, in the order the importer creates them.
        int[] expected = {2, 0, 3, 0, 0, 0, 1, 0, 0, 0, 3, 0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], m.getLonePairCount(i), "atom " + i);
        }
        m.addExplicitLonePairs();
        // The expected counts add up to 2 + 3 + 1 + 3 = 9, and each lone pair becomes its own
        // atom, giving 12 + 9.
        assertEquals(12 + 9, m.getAtomCount());
        // Once its pairs exist as atoms, atom 2 reports no implicit lone pairs, so they are not
        // counted twice.
        assertEquals(0, m.getLonePairCount(2));
    }

    @Test
    void hydrogensIn3DAreTetrahedralOrTrigonalByTheBonds() throws Exception {
        // N5-C0-C1(-O2)-C3=C4 with 3D coordinates
        Molecule m = MolImporter.importMol("\n  test    01010100003D\n\n"
            + "  6  5  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n    1.5400    0.0000    0.0000 C   0  0\n"
            + "    2.0500    1.4500    0.0000 O   0  0\n    2.0500   -1.2000    0.9000 C   0  0\n"
            + "    3.3000   -1.2000    0.9000 C   0  0\n   -0.5000    1.4200    0.2000 N   0  0\n"
            + "  1  6  1  0\n  1  2  1  0\n  2  4  1  0\n  2  3  1  0\n  4  5  2  0\nM  END\n");
        // The new hydrogens get 3D coordinates, which the angle and distance checks below depend
        // on.
        m.hydrogenize(true);
        // C0 (CH2 between C1 and N5), C4 (=CH2), O2 (OH) and N5 (NH2)
        MolAtom c0 = m.getAtom(0), c4 = m.getAtom(4), o2 = m.getAtom(2), n5 = m.getAtom(5);
        assertEquals(2, c4.getExplicitHcount());
        for (int i = 0; i < 2; i++) {
            assertEquals(120, angle(c4, m.getAtom(3), hydrogen(c4, i)), 0.5);
            assertEquals(109.47, angle(n5, m.getAtom(0), hydrogen(n5, i)), 0.5);
            // C0's two hydrogens are measured against different heavy neighbours (H0 with C1, H1
            // with N5), so this check uses a wider tolerance than the single-neighbour atoms.
            assertEquals(109.47, angle(c0, hydrogen(c0, i), i == 0 ? m.getAtom(1) : m.getAtom(5)), 6);
        }
        assertEquals(109.47, angle(o2, m.getAtom(1), hydrogen(o2, 0)), 0.5);
        // The O-H bond must be 1.0 ± 0.15 in the molfile's length unit.
        assertEquals(1.0, hydrogen(o2, 0).getLocation().distance(o2.getLocation()), 0.15);
    }

    /**
     * Returns the i-th hydrogen neighbour in bond order, counting i down at each hydrogen; for
     * example, i = 1 skips the first hydrogen. Returns null if the atom has no more than i
     * hydrogens.
     */
    static MolAtom hydrogen(MolAtom a, int i) {
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom b = a.getBond(j).getOtherAtom(a);
            if (b.getAtno() == 1 && i-- == 0) {
                return b;
            }
        }
        return null;
    }

    @Test
    void lonePairsIn2DFillTheWidestGap() throws Exception {
        // The oxygen sits at the origin, with bonds along +x and +y, which leaves a 270° gap from
        // +y round to +x.
        Molecule m = MolImporter.importMol("\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    1.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n");
        m.addExplicitLonePairs();
        MolAtom o = m.getAtom(1);
        // The lone pairs are appended as atoms 3 and 4, and because O is at the origin their atan2
        // gives their direction: 180° and -90°, both inside the wide gap.
        assertEquals(180, Math.toDegrees(Math.atan2(m.getAtom(3).getY(), m.getAtom(3).getX())), 1e-6);
        assertEquals(-90, Math.toDegrees(Math.atan2(m.getAtom(4).getY(), m.getAtom(4).getX())), 1e-6);
        // Each lone pair atom is bonded to the oxygen, which is its only bond partner.
        assertEquals(o, m.getAtom(4).getBond(0).getOtherAtom(m.getAtom(4)));
    }

    @Test
    void smartsQueryStringsAreCheckedAndHReadByMode() {
        // In the default mode, surrounding spaces are trimmed and H is rewritten as #1; with
        // SMARTS_H_DAYLIGHT_COMP_MODE the H is kept as written.
        MolAtom a = new MolAtom(MolAtom.ANY);
        a.setQuerystr(" [C,H;!R] ");
        assertEquals("[C,#1;!R]", a.getQuerystr());
        a.setQuerystr("[!H;$(C=O)]", MolAtom.SMARTS_H_DAYLIGHT_COMP_MODE);
        assertEquals("[!H;$(C=O)]", a.getQuerystr());
        a.setQuerystr("[CH2,Cl;D3:4]");
        assertEquals("[CH2,Cl;D3:4]", a.getQuerystr());
        // Each malformed query throws IllegalArgumentException, and the string itself is the
        // failure message.
        for (String bad : new String[] {"[C;Q]", "[C,]", "[$(CO]", "[C:1;N]", "[#0]"}) {
            assertThrows(IllegalArgumentException.class, () -> a.setQuerystr(bad), bad);
        }
    }
}

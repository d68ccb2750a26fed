/*
 * Tests molconvert's 3D cleaning: SMILES are converted to SDF with a -3 option and read back with
 * MolImporter. Small vector helpers give distances, angles and unsigned dihedrals. The tests check
 * bond lengths, sp3 angles and non-bonded clashes, chair torsions, aromatic bond lengths, kept
 * stereo parities, a kept cis double bond, a stored energy and the printed help.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

/** molconvert -3: 3D coordinates from SMILES (Clean3D). */
class MolConverter3DTest {

    static Molecule clean3D(String option, String smiles) throws Exception {
        String mol = MolConverterTest.molconvert(option, "sdf", "-s", smiles);
        Molecule m = MolImporter.importMol(mol);
        // A dimension of 3 confirms 3D coordinates; the SDF text is the failure message.
        assertEquals(3, m.getDim(), mol);
        return m;
    }

    static double[] xyz(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    static double dist(MolAtom a, MolAtom b) {
        double[] p = xyz(a), q = xyz(b);
        return Math.sqrt((p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1]) + (p[2] - q[2]) * (p[2] - q[2]));
    }

    static double angle(MolAtom a, MolAtom b, MolAtom c) {
        double ab = dist(a, b), bc = dist(b, c), ac = dist(a, c);
        // Law of cosines on the three distances gives the angle at b; sides 1, 1 and sqrt(2) give
        // acos(0) = 90 degrees.
        return Math.toDegrees(Math.acos((ab * ab + bc * bc - ac * ac) / (2 * ab * bc)));
    }

    static double dihedral(MolAtom a, MolAtom b, MolAtom c, MolAtom d) {
        double[] p = xyz(a), q = xyz(b), r = xyz(c), s = xyz(d);
        double[] b1 = {q[0] - p[0], q[1] - p[1], q[2] - p[2]};
        double[] b2 = {r[0] - q[0], r[1] - q[1], r[2] - q[2]};
        double[] b3 = {s[0] - r[0], s[1] - r[1], s[2] - r[2]};
        // n1 and n2 are the normals of the planes a-b-c and b-c-d, and the angle between them is
        // the torsion without sign, from 0 to 180.
        double[] n1 = cross(b1, b2), n2 = cross(b2, b3);
        double cos = dot(n1, n2) / Math.sqrt(dot(n1, n1) * dot(n2, n2));
        // The cosine is clamped to [-1, 1] because rounding can push it just outside, where
        // Math.acos returns NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }

    static double[] cross(double[] u, double[] v) {
        return new double[] {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
    }

    static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    /** Single bonds near 1.54, sp3 angles near tetrahedral, no atoms closer than 2.5 beyond 1-3. */
    static void assertSaneSp3(Molecule m) {
        int n = m.getAtomCount();
        // The loops use ctab[j] as the neighbour indices of atom j and a non-negative btab[i][k]
        // as a bond between atoms i and k.
        int[][] ctab = m.getCtab();
        int[][] btab = m.getBtab();
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            double l = dist(bond.getAtom1(), bond.getAtom2());
            // 1.45 to 1.62 brackets a C-C single bond of 1.54.
            assertTrue(l > 1.45 && l < 1.62, "bond " + b + ": " + l);
        }
        for (int j = 0; j < n; j++) {
            for (int x = 0; x < ctab[j].length; x++) {
                for (int y = x + 1; y < ctab[j].length; y++) {
                    double f = angle(m.getAtom(ctab[j][x]), m.getAtom(j), m.getAtom(ctab[j][y]));
                    // Each pair of neighbours of j is taken once, since y starts after x; 100 to
                    // 120 brackets the tetrahedral 109.5 degrees.
                    assertTrue(f > 100 && f < 120, "angle at " + j + ": " + f);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            for (int k = i + 1; k < n; k++) {
                // near becomes true when k is bonded to i or to a neighbour of i, that is a 1-2 or
                // 1-3 pair; only the remaining pairs must be over 2.5 apart.
                boolean near = btab[i][k] >= 0;
                for (int j : ctab[i]) {
                    near |= btab[j][k] >= 0;
                }
                if (!near) {
                    assertTrue(dist(m.getAtom(i), m.getAtom(k)) > 2.5, "clash " + i + "-" + k);
                }
            }
        }
    }

    @Test
    void chainRingAndFusedRingsGetSaneGeometry() throws Exception {
        // An open chain and the fused bicyclic decalin both go through the same sp3 checks.
        assertSaneSp3(clean3D("-3", "CCCCCC"));
        assertSaneSp3(clean3D("-3", "C1CCC2CCCCC2C1"));
        Molecule ring = clean3D("-3", "C1CCCCC1");
        assertSaneSp3(ring);
        // a chair: every ring torsion is gauche, none planar
        for (int i = 0; i < 6; i++) {
            // The modulo wraps the indices so that the six torsions cover the ring once; a chair
            // has torsions near 55 degrees, while a flat ring would give 0.
            double t = dihedral(ring.getAtom(i), ring.getAtom((i + 1) % 6), ring.getAtom((i + 2) % 6), ring.getAtom((i + 3) % 6));
            assertTrue(t > 40 && t < 75, "ring torsion " + t);
        }
        Molecule naphthalene = clean3D("-3", "c1ccc2ccccc2c1");
        for (int b = 0; b < naphthalene.getBondCount(); b++) {
            MolBond bond = naphthalene.getBond(b);
            double l = dist(bond.getAtom1(), bond.getAtom2());
            // Aromatic bonds only get a length range between typical double and single bonds,
            // without the sp3 angle checks.
            assertTrue(l > 1.33 && l < 1.5, "aromatic bond " + l);
        }
    }

    @Test
    void stereoCentresKeepTheirConfiguration() throws Exception {
        for (String smiles : new String[] {"C[C@H](N)C(=O)O", "C[C@@H](N)C(=O)O", "C[C@H]1CC[C@@H](C)CC1",
                "N[C@@H]([C@H](O)C)C(=O)O"}) {
            Molecule given = MolImporter.importMol(smiles);
            // The parity from importing the SMILES is the reference, and every atom of the 3D
            // result must show the same one, so no centre is inverted or lost.
            Molecule built = clean3D("-3", smiles);
            for (int i = 0; i < given.getAtomCount(); i++) {
                assertEquals(given.getParity(i), built.getParity(i), smiles + " atom " + i);
            }
        }
    }

    @Test
    void oldBuilderKeepsCentresWithFourExplicitNeighbours() throws Exception {
        for (String smiles : new String[] {"C[C@@H](N)C(O)=O", "C[C@H](N)C(O)=O", "F[C@H](Cl)Br", "F[C@@H](Cl)Br"}) {
            Molecule given = MolImporter.importMol(smiles);
            // The same parity check is made with the option string c1[prehydrogenize], on both
            // configurations of each centre.
            Molecule built = clean3D("-3:c1[prehydrogenize]", smiles);
            for (int i = 0; i < given.getAtomCount(); i++) {
                assertEquals(given.getParity(i), built.getParity(i), smiles + " atom " + i);
            }
        }
    }

    @Test
    void optionEStoresTheDreidingEnergy() throws Exception {
        Molecule m = clean3D("-3:E", "C1CCCCC1");
        // With -3:E the energy comes back as the string property Energy; a chair cyclohexane is
        // expected to lie between 0 and 100.
        double e = Double.parseDouble(m.getProperty("Energy"));
        assertTrue(e > 0 && e < 100, "energy " + e);
    }

    @Test
    void oldBuilderGivesCoordinatesAndKeepsCis() throws Exception {
        Molecule m = clean3D("-3:c1", "C/C=C\\C");
        assertEquals(1.54, dist(m.getAtom(0), m.getAtom(1)), 0.05);
        // A cis arrangement keeps the C-C=C-C torsion under 30 degrees, where trans would give
        // about 180.
        assertTrue(dihedral(m.getAtom(0), m.getAtom(1), m.getAtom(2), m.getAtom(3)) < 30);
    }

    @Test
    void helpOf3DOptions() throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The help goes to System.err, which is captured and restored in finally.
        System.setErr(new PrintStream(err, true));
        try {
            MolConverterTest.molconvert("-H3D");
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString().startsWith("Clean 3D options"), err.toString());
        assertTrue(err.toString().contains("[timelimit]"));
    }
}

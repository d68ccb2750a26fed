/*
 * Tests molconvert's 2D cleaning by parsing its V2000 output back into coordinates and bond pairs.
 * Every bond must have the same drawn length, ring angles must be regular, fragments and reaction
 * sides must not overlap, and a bad Clean2D option must be reported while the conversion still
 * finishes.
 */
package beldetia.formats;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static beldetia.formats.MolConverterTest.molconvert;
import static org.junit.jupiter.api.Assertions.*;

class Clean2DConvertTest {

    /** The MDL writer stores a 1.54 Å bond as 0.825. */
    static final double MDL_BOND = 0.825;

    /** The x, y coordinates of each V2000 block in a molfile or RXN file; bonds follow as a, b pairs. */
    static List<double[][]> blocks(String text, List<int[][]> bonds) {
        // The whole output is scanned, so an RXN text with several molfiles gives one block per
        // counts line.
        String[] l = text.split("\n");
        List<double[][]> out = new ArrayList<>();
        for (int i = 0; i < l.length; i++) {
            // A counts line is recognized by its V2000 ending; its first two three-character
            // fields are the atom and bond counts, so "  3  2  0 ..." gives 3 atoms and 2 bonds.
            if (!l[i].trim().endsWith("V2000"))
                continue;
            int na = Integer.parseInt(l[i].substring(0, 3).trim());
            int nb = Integer.parseInt(l[i].substring(3, 6).trim());
            double[][] xy = new double[na][];
            for (int k = 0; k < na; k++) {
                // Atom lines follow the counts line directly, and only their first two fields, x
                // and y, are kept.
                String[] t = l[i + 1 + k].trim().split("\\s+");
                xy[k] = new double[] {Double.parseDouble(t[0]), Double.parseDouble(t[1])};
            }
            int[][] b = new int[nb][];
            for (int k = 0; k < nb; k++) {
                String[] t = l[i + 1 + na + k].trim().split("\\s+");
                // Bond lines follow the atom lines; the file numbers atoms from 1, so 1 is
                // subtracted to index xy.
                b[k] = new int[] {Integer.parseInt(t[0]) - 1, Integer.parseInt(t[1]) - 1};
            }
            out.add(xy);
            // bonds grows in step with out, so index m of both lists belongs to the same block.
            bonds.add(b);
        }
        return out;
    }

    /** Checks every bond is 1.54 Å and returns the rounded bond angles (degrees) of all blocks. */
    static TreeSet<Long> checkBondsAndGetAngles(String text) {
        List<int[][]> bonds = new ArrayList<>();
        List<double[][]> mols = blocks(text, bonds);
        assertFalse(mols.isEmpty(), text);
        TreeSet<Long> angles = new TreeSet<>();
        for (int m = 0; m < mols.size(); m++) {
            double[][] xy = mols.get(m);
            for (int[] b : bonds.get(m))
                assertEquals(MDL_BOND, Math.hypot(xy[b[0]][0] - xy[b[1]][0], xy[b[0]][1] - xy[b[1]][1]), 2e-4, text);
            for (int[] b : bonds.get(m))
                for (int[] c : bonds.get(m)) {
                    // at is the atom shared by bonds b and c, or -1 if they share none; each pair
                    // comes up in both orders, which adds the same absolute angle twice to the
                    // set.
                    int at = b[0] == c[0] || b[0] == c[1] ? b[0] : b[1] == c[0] || b[1] == c[1] ? b[1] : -1;
                    if (b == c || at < 0)
                        continue;
                    int p = b[0] == at ? b[1] : b[0], q = c[0] == at ? c[1] : c[0];
                    double a = Math.atan2(xy[p][1] - xy[at][1], xy[p][0] - xy[at][0])
                        - Math.atan2(xy[q][1] - xy[at][1], xy[q][0] - xy[at][0]);
                    // IEEEremainder folds the difference of the two bond directions into [-pi,
                    // pi], so its absolute value is the angle between them; directions of 170 and
                    // -170 degrees differ by 340, fold to -20 and give 20.
                    a = Math.abs(Math.toDegrees(Math.IEEEremainder(a, 2 * Math.PI)));
                    // Rounding to whole degrees lets the set collect distinct values, such as 108
                    // for a pentagon and 120 for a hexagon.
                    angles.add(Math.round(a));
                }
        }
        return angles;
    }

    @Test
    void smilesGetsBondsOf154AndRegularRings() throws Exception {
        // Each case runs once with the clean option string -2:O2e and once with no clean option.
        for (String opt : new String[] {"-2:O2e", null}) {
            String[][] cases = {
                {"CCCCCC", null},
                {"C1CCCCC1", "[120]"},
                {"c1ccc2ccccc2c1", "[120]"},
                {"C1CCCC1.C1CCCCC1", "[108, 120]"},
                {"C1=CCCC=C1>>C1CCCCC1", "[120]"},
            };
            for (String[] c : cases) {
                String out = opt == null ? molconvert("mol", "-s", c[0]) : molconvert(opt, "mol", "-s", c[0]);
                TreeSet<Long> angles = checkBondsAndGetAngles(out);
                // A null expectation, as for the open chain, checks bond lengths only.
                if (c[1] != null)
                    assertEquals(c[1], angles.toString(), opt + " " + c[0] + "\n" + out);
            }
        }
    }

    @Test
    void fragmentsAndReactionSidesDoNotOverlap() throws Exception {
        // Two fragments in one SMILES give one molfile, so atoms 0-4 and 5-10 share a single
        // block.
        List<double[][]> frags = blocks(molconvert("mol", "-s", "C1CCCC1.C1CCCCC1"), new ArrayList<>());
        double[][] xy = frags.get(0); // one molfile: atoms 0-4 the cyclopentane, 5-10 the cyclohexane
        for (int i = 0; i < 5; i++)
            for (int j = 5; j < 11; j++)
                assertTrue(Math.hypot(xy[i][0] - xy[j][0], xy[i][1] - xy[j][1]) > MDL_BOND);
        // The reaction gives three blocks, two reactants then the product at index 2.
        List<double[][]> rxn = blocks(molconvert("mol", "-s", "CC.CO>>CCO"), new ArrayList<>());
        assertEquals(3, rxn.size());
        double productLeft = Double.MAX_VALUE;
        for (double[] p : rxn.get(2))
            productLeft = Math.min(productLeft, p[0]);
        for (int m = 0; m < 2; m++)
            for (double[] p : rxn.get(m))
                assertTrue(p[0] < productLeft, "reactants are left of the product");
    }

    @Test
    void badCleanOptionIsReported() throws Exception {
        // System.err is swapped for a buffer and put back in finally, so later output reaches the
        // console again even if the conversion throws.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        String out;
        try {
            out = molconvert("-2:O1Z", "mol", "-s", "CCO");
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString().contains("Z: bad Clean2D option"), err.toString());
        // The output must still be a molfile with bonds of the usual length.
        checkBondsAndGetAngles(out);
    }
}

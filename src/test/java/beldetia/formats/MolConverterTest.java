/*
 * Tests molconvert end to end through MolConverter.mainWithoutExit, with a helper that captures
 * what it prints. The cases cover a molfile to SMILES, SMILES given on the command line to a
 * molfile, two molfiles into one SDF file, and a missing input file ending with exit code 1.
 */
package beldetia.formats;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class MolConverterTest {

    /**
     * A V2000 ethanol molfile: title and two further header lines, a counts line of 3 atoms and 2
     * bonds, three atom lines and two bond lines.
     */
    static final String ETHANOL = "ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.5400    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.3100    1.3337    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n";

    /** Runs molconvert through its main path and returns what it printed; it must exit with 0. */
    static String molconvert(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            MolConverter.mainWithoutExit(args);
        } catch (RuntimeException e) {
            // An exit arrives as a RuntimeException carrying the code; exit 0 counts as success,
            // and any other exception is rethrown, which missingInputFileExitsWithError relies on.
            if (!"molconvert exit:0".equals(e.getMessage()))
                throw e;
        } finally {
            // System.out is restored in finally, also when the conversion throws.
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void molfileToSmiles(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("e.mol"), ETHANOL);
        assertEquals("CCO", molconvert("smiles", f.toString()).trim());
    }

    @Test
    void smilesFromTheCommandLineToMolfile() throws Exception {
        String mol = molconvert("mol", "-s", "OC(=O)C");
        // The fourth line of a molfile is its counts line; OC(=O)C is expected to give 4 atoms and
        // 3 bonds.
        String[] counts = mol.split("\n")[3].trim().split("\\s+");
        assertTrue(counts[counts.length - 1].equals("V2000"), mol);
        assertEquals("4", counts[0]);
        assertEquals("3", counts[1]);
    }

    @Test
    void severalFilesToOneSdf(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.mol"), ETHANOL);
        Path b = Files.writeString(dir.resolve("b.mol"), ETHANOL.replace("ethanol", "second"));
        Path out = dir.resolve("out.sdf");
        molconvert("sdf", a.toString(), b.toString(), "-o", out.toString());
        String sdf = Files.readString(out);
        // Pieces minus one counts the $$$$ separators; this needs text such as a newline after the
        // last one, because split drops trailing empty strings.
        assertEquals(2, sdf.split("\\$\\$\\$\\$").length - 1);
        // The first record keeps the title ethanol and the second has the replaced title, so the
        // input order is kept.
        assertTrue(sdf.startsWith("ethanol") && sdf.contains("\nsecond\n"));
    }

    @Test
    void missingInputFileExitsWithError() {
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> molconvert("smiles", "/nonexistent/x.mol"));
        assertEquals("molconvert exit:1", e.getMessage());
    }
}

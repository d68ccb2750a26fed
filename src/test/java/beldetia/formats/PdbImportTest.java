package beldetia.formats;

import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static beldetia.formats.MolConverterTest.molconvert;
import static org.junit.jupiter.api.Assertions.*;

class PdbImportTest {

    /** Chains A (5 residues) and B (6, 3 H in the file), phenol with CONECT, Zn2+, 3 waters. */
    static Path twoChains() throws Exception {
        return Paths.get(PdbImportTest.class.getResource("/beldetia/marvin/modules/twochains.pdb").toURI());
    }

    static Molecule read(String mdl) throws Exception {
        // getBytes uses the platform charset, which is enough for ASCII molfiles.
        return new MolImporter(new ByteArrayInputStream(mdl.getBytes())).read();
    }

    static int doubleBonds(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getBondCount(); i++)
            n += m.getBond(i).getType() == 2 ? 1 : 0;
        return n;
    }

    @Test
    void pdbToMolAndSdf() throws Exception {
        String file = twoChains().toString();
        // "b": the ligand's bond types are guessed; the residues take theirs from the templates
        Molecule mol = read(molconvert("mol", file + "{b}"));
        assertEquals("C45H75N11O17Zn", mol.getFormula());
        assertEquals(77, mol.getAtomCount());
        assertEquals(72, mol.getBondCount());
        assertEquals(11 + 3 + 3, doubleBonds(mol)); // C=O, phenylalanine and phenol rings

        String sdf = molconvert("sdf", file + "{b}");
        assertTrue(sdf.startsWith("TWO TEST PEPTIDES\n") && sdf.endsWith("$$$$\n"), sdf);
        assertEquals("C45H75N11O17Zn", read(sdf).getFormula());

        // without "b" the ligand keeps the single bonds of its CONECT records: cyclohexanol
        Molecule plain = read(molconvert("mol", file));
        // Six more hydrogens than with "b": the three ring double bonds become single, so C6H5OH
        // becomes C6H11OH.
        assertEquals("C45H81N11O17Zn", plain.getFormula());
        assertEquals(11 + 3, doubleBonds(plain));
    }

    @Test
    void aSecondMoleculeWithFewerChainsIsReadToo(@TempDir Path dir) throws Exception {
        String first = Files.readString(twoChains());
        // the second molecule is the first residue of chain A alone
        String ala = first.substring(first.indexOf("ATOM      1 "), first.indexOf("ATOM      6 "));
        // Appended after the first file's END, so the reader sees a second molecule that has chain
        // A only.
        Path f = Files.writeString(dir.resolve("two.pdb"), first + "COMPND   3 CHAIN: A;\n" + ala + "END\n");
        String[] smiles = molconvert("smiles", f.toString()).split("\n");
        // One SMILES line per molecule read.
        assertEquals(2, smiles.length);
        // Without the terminal oxygen the lone alanine reads as an aldehyde, and its CA keeps its
        // configuration.
        assertEquals("C[C@H](N)C=O", smiles[1]);
    }

    @Test
    void aWrittenDipeptideReadsBackTheSame(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("ag.pdb"), String.join("\n",
            "ATOM      1  N   ALA A   1       0.000   0.000   0.000  1.00 20.00           N",
            "ATOM      2  CA  ALA A   1       1.458   0.000   0.000  1.00 20.00           C",
            "ATOM      3  C   ALA A   1       2.009   0.711  -1.231  1.00 20.00           C",
            "ATOM      4  O   ALA A   1       2.910   1.544  -1.128  1.00 20.00           O",
            "ATOM      5  CB  ALA A   1       1.988  -1.431   0.062  1.00 20.00           C",
            "ATOM      6  N   GLY A   2       1.463   0.376  -2.396  1.00 20.00           N",
            "ATOM      7  CA  GLY A   2       1.899   0.981  -3.649  1.00 20.00           C",
            "ATOM      8  C   GLY A   2       1.768   2.500  -3.602  1.00 20.00           C",
            "ATOM      9  O   GLY A   2       2.689   3.224  -3.980  1.00 20.00           O", "END", ""));
        Path again = dir.resolve("again.pdb");
        molconvert("pdb", f.toString(), "-o", again.toString());
        // The original file and its rewritten copy must give the same SMILES, so writing PDB loses
        // neither bonds nor stereo.
        assertEquals("C[C@H](N)C(=O)NCC=O\n", molconvert("smiles", f.toString()));
        assertEquals("C[C@H](N)C(=O)NCC=O\n", molconvert("smiles", again.toString()));
    }

    @Test
    void terAlternateLocationsModelsAndBondsByDistance(@TempDir Path dir) throws Exception {
        String[] lines = {
            "HEADER    TEST",
            "MODEL        1",
            "ATOM      1  N   ALA A   1       0.000   0.000   0.000  1.00 20.00           N",
            "ATOM      2  CA  ALA A   1       1.458   0.000   0.000  1.00 20.00           C",
            "ATOM      3  C   ALA A   1       2.009   0.711  -1.231  1.00 20.00           C",
            "ATOM      4  O   ALA A   1       2.910   1.544  -1.128  1.00 20.00           O",
            "ATOM      5  CB AALA A   1       1.988  -1.431   0.062  0.50 20.00           C",
            "ATOM      6  CB BALA A   1       1.900  -1.400   0.300  0.50 20.00           C",
            "TER       7      ALA A   1",
            "ATOM      8  N   GLY A   2       1.463   0.376  -2.396  1.00 20.00           N",
            "ATOM      9  CA  GLY A   2       1.899   0.981  -3.649  1.00 20.00           C",
            "ATOM     10  C   GLY A   2       1.768   2.500  -3.602  1.00 20.00           C",
            "ATOM     11  O   GLY A   2       2.689   3.224  -3.980  1.00 20.00           O",
            "HETATM   12  O   HOH A 201       5.000  -6.000   2.000  1.00 20.00           O",
            "HETATM   13  H1  HOH A 201       5.960  -6.000   2.000  1.00 20.00           H",
            "HETATM   14  H2  HOH A 201       4.760  -5.071   2.000  1.00 20.00           H",
            "ENDMDL",
            "MODEL        2",
            "ATOM      1  N   ALA A   1       0.100   0.000   0.000  1.00 20.00           N",
            "ENDMDL",
            "END"};
        StringBuilder sb = new StringBuilder();
        for (String l : lines)
            sb.append(String.format("%-80s%n", l));
        Path f = Files.writeString(dir.resolve("t.pdb"), sb);
        Molecule m = read(molconvert("mol", f.toString()));
        // one CB of two, no peptide bond across TER, the water's O-H by distance, no second model
        assertEquals(12, m.getAtomCount());
        // N-CA, CA-C, C=O and CA-CB in ALA; three bonds in GLY; two O-H bonds in the water.
        assertEquals(4 + 3 + 2, m.getBondCount());
        assertEquals("C5H14N2O3", m.getFormula()); // two terminal residues and a water
    }
}

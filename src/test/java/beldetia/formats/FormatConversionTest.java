/*
 * Runs the molconvert command line from MolConverterTest over many input and output formats. Each
 * test writes its input into a JUnit temporary directory, converts it, often reads the result
 * back, and compares canonical SMILES or substrings of the written text. The shared fixtures are
 * ethanol as XYZ, a water cube with a grid in Bohr, and an alanine MRV document carrying residue
 * data; ETHANOL itself comes from MolConverterTest. Import options follow a file name in braces,
 * as in "{b}" or "{gzip:sdf:}", and output options follow the format after a colon, as in
 * "smiles:a,-H".
 */
package beldetia.formats;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import static beldetia.formats.MolConverterTest.ETHANOL;
import static beldetia.formats.MolConverterTest.molconvert;
import static org.junit.jupiter.api.Assertions.*;

/** Every format family of molconvert, written and read back, and its options. */
class FormatConversionTest {

    /**
     * Three atoms with coordinates and no bonds, so any bond in the output must be perceived.
     * C1–C2 is 1.54 Å, C2–O is also about 1.54 Å (dx 0.77, dy 1.3337), and C1–O is about 2.67 Å.
     */
    static final String ETHANOL_XYZ = "3\nethanol\n  C 0.0 0.0 0.0\n  C 1.54 0.0 0.0\n  O 2.31 1.3337 0.0\n";

    /** In Bohr (positive voxel counts). */
    static final String WATER_CUBE = "Water test cube\n Electron density\n"
        + "    3   -1.889726   -1.889726   -1.889726\n"
        + "    2    1.889726    0.000000    0.000000\n"
        + "    2    0.000000    1.889726    0.000000\n"
        + "    3    0.000000    0.000000    0.944863\n"
        + "    8    8.000000    0.000000    0.000000    0.000000\n"
        + "    1    1.000000    1.430523    1.107380    0.000000\n"
        + "    1    1.000000   -1.430523    1.107380    0.000000\n"
        + "  1.0E-01  2.0E-01  3.0E-01  4.0E-01  5.0E-01  6.0E-01\n"
        + "  7.0E-01  8.0E-01  9.0E-01  1.0E+00  1.1E+00  1.2E+00\n";

    /** Alanine heavy atoms carrying residue data. */
    static final String ALANINE_MRV = "<?xml version=\"1.0\" ?>\n<MDocument><MChemicalStruct>\n"
        + "<molecule title=\"ala\" molID=\"m1\"><atomArray atomID=\"a1 a2 a3 a4 a5\" elementType=\"N C C O C\"\n"
        + " x3=\"0.0 1.45 2.0 1.3 2.0\" y3=\"0.0 0.0 1.4 2.4 -0.8\" z3=\"0.0 0.0 0.0 0.0 1.2\"\n"
        + " residueType=\"Ala Ala Ala Ala Ala\" residueId=\"r1 r1 r1 r1 r1\" residueAtomName=\"N CA C O CB\"/>\n"
        + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>\n"
        + "<bond atomRefs2=\"a3 a4\" order=\"2\"/><bond atomRefs2=\"a2 a5\" order=\"1\"/></bondArray>\n"
        + "</molecule></MChemicalStruct></MDocument>\n";

    /** Runs molconvert, which must exit with 1, and returns what it printed on stderr. */
    static String failing(String... args) {
        // The original stream is kept so the finally block can restore it even when an assertion
        // fails; otherwise later tests would print into this buffer.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush makes every message reach the buffer before it is read on return.
        System.setErr(new PrintStream(err, true));
        try {
            // The exact message separates exit code 1 from any other RuntimeException that
            // molconvert may throw.
            RuntimeException e = assertThrows(RuntimeException.class, () -> molconvert(args));
            assertEquals("molconvert exit:1", e.getMessage());
        } finally {
            System.setErr(old);
        }
        return err.toString();
    }

    /**
     * Trimming drops the trailing newline, so a single record compares as bare SMILES and several
     * records stay newline-separated.
     */
    static String smiles(Path p) throws Exception {
        return molconvert("smiles", p.toString()).trim();
    }

    @Test
    void sdfWithoutLastTerminatorAndBlankMolfileFields(@TempDir Path dir) throws Exception {
        // The second record has its data field but no closing "$$$$", and it must still be read as
        // a molecule.
        Path sdf = Files.writeString(dir.resolve("e.sdf"), ETHANOL + "> <id>\n1\n\n$$$$\n" + ETHANOL + "> <id>\n2\n");
        // With -T the header is tab-separated, while each row puts a space after the SMILES before
        // the field value.
        assertEquals("SMILES\tid\nCCO 1\nCCO 2", molconvert("smiles", "-T", "id", sdf.toString()).trim());
        // a blank mass difference field is 0 and the charge field after it is still read
        Path mol = Files.writeString(dir.resolve("n.mol"), ETHANOL.replace("O   0  0", "O     3  0"));
        // Charge code 3 in the Molfile atom block stands for +1, which gives the protonated oxygen
        // CC[OH2+].
        assertEquals("CC[OH2+]", smiles(mol));
    }

    @Test
    void mdlFamily(@TempDir Path dir) throws Exception {
        Path mol = Files.writeString(dir.resolve("e.mol"), ETHANOL);
        Path sdf = dir.resolve("e.sdf");
        Path v3 = dir.resolve("e3.mol");
        // The molecule goes Molfile → SDF → V3000 Molfile, and the V3000 header marker plus an
        // unchanged SMILES prove that nothing was lost on the way.
        molconvert("sdf", mol.toString(), "-o", sdf.toString());
        molconvert("mol:V3", sdf.toString(), "-o", v3.toString());
        assertTrue(Files.readString(v3).contains(" V3000"));
        assertEquals("CCO", smiles(v3));

        Path rxn = dir.resolve("r.rxn");
        Path rdf = dir.resolve("r.rdf");
        // Reactions take the same route: SMILES → RXN → RDF, and the RDF read back still gives the
        // reaction SMILES.
        molconvert("rxn", "-s", "CCO>>CC=O", "-o", rxn.toString());
        molconvert("rdf", rxn.toString(), "-o", rdf.toString());
        assertTrue(Files.readString(rdf).startsWith("$RDFILE 1"));
        assertEquals("CCO>>CC=O", smiles(rdf));
    }

    @Test
    void v3000AtomsNumberedOutOfOrder(@TempDir Path dir) throws Exception {
        // The atoms are listed as 3, 1, 2, and the bonds name atom numbers (1–2, 2–3), so the
        // chain is C–C–O whatever order the lines come in.
        Path mol = Files.writeString(dir.resolve("v3.mol"), "\n  test\n\n  0  0  0     0  0            999 V3000\n"
            + "M  V30 BEGIN CTAB\nM  V30 COUNTS 3 2 0 0 0\nM  V30 BEGIN ATOM\n"
            + "M  V30 3 O -1.3337 0.2567 0 0\nM  V30 1 C 1.3337 0.2567 0 0\nM  V30 2 C 0 -0.5133 0 0\n"
            + "M  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 2 1 2 3\nM  V30 END BOND\n"
            + "M  V30 END CTAB\nM  END\n");
        assertEquals("CCO", smiles(mol));
    }

    @Test
    void v3000RgroupWithoutRlogicKeepsTheDefaultLogic(@TempDir Path dir) throws Exception {
        // The R-group block has no RLOGIC line, so the V3000 writer has to emit its default logic
        // line right after BEGIN RGROUP.
        Path mol = Files.writeString(dir.resolve("rg.mol"), "\n  test\n\n  0  0  0     0  0            999 V3000\n"
            + "M  V30 BEGIN CTAB\nM  V30 COUNTS 2 1 0 0 0\nM  V30 BEGIN ATOM\n"
            + "M  V30 1 C 0 0 0 0\nM  V30 2 R# 1.54 0 0 0 RGROUPS=(1 1)\nM  V30 END ATOM\n"
            + "M  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 END BOND\nM  V30 END CTAB\n"
            + "M  V30 BEGIN RGROUP 1\nM  V30 BEGIN CTAB\nM  V30 COUNTS 1 0 0 0 0\nM  V30 BEGIN ATOM\n"
            + "M  V30 1 O 0 0 0 0 ATTCHPT=1\nM  V30 END ATOM\nM  V30 END CTAB\nM  V30 END RGROUP\nM  END\n");
        String v3 = molconvert("mol:V3", mol.toString());
        assertTrue(v3.contains("M  V30 BEGIN RGROUP 1\nM  V30 RLOGIC 0 0 >0\nM  V30 BEGIN CTAB\n"), v3);
        // The attachment point of the R-group member must come through the rewrite unchanged.
        assertTrue(v3.contains("M  V30 1 O 0 0 0 0 ATTCHPT=1\n"), v3);
    }

    @Test
    void smilesAndCxsmiles(@TempDir Path dir) throws Exception {
        Path mol = dir.resolve("s.mol");
        // The "|r|" CXSMILES extension is stored in the Molfile and comes back in CXSMILES output,
        // while plain SMILES leaves it out.
        molconvert("mol", "-s", "C[C@H](N)O |r|", "-o", mol.toString());
        assertEquals("C[C@H](N)O |r|", molconvert("cxsmiles", mol.toString()).trim());
        assertEquals("C[C@H](N)O", smiles(mol));
        // -0: no coordinates for SMILES input (the dimension in the header stays 0)
        assertEquals("0D", molconvert("-0", "mol", "-s", "CCO").split("\n")[1].substring(20, 22));
    }

    @Test
    void aStereoCenterFirstInAComponentKeepsItsParity() throws Exception {
        // The stereocentre is the first atom of its component in the input; after canonical
        // reordering it follows the methyl and must keep the same spatial arrangement. The second
        // input places a water component before it.
        assertEquals("C[C@@H](N)C(O)=O", molconvert("smiles", "-s", "[C@@H](N)(C)C(=O)O").trim());
        assertEquals("O.C[C@@H](N)C(O)=O", molconvert("smiles", "-s", "O.[C@@H](N)(C)C(=O)O").trim());
    }

    @Test
    void cxsmilesWithoutStereo() throws Exception {
        // Option 0 writes the butene without its "/" bond marks, and the components come out with
        // ethanol first.
        assertEquals("CCO.CC=CC", molconvert("cxsmiles:0", "-s", "C/C=C/C.CCO").trim());
    }

    @Test
    void xmlSelfClosingTagAndTextBeyondLatin1(@TempDir Path dir) throws Exception {
        // The CML has a self-closing name element, and the format is forced with the "{cml:}"
        // option.
        Path cml = Files.writeString(dir.resolve("n.cml"), "<?xml version=\"1.0\" ?>\n<molecule id=\"m1\"><name/><atomArray>"
            + "<atom id=\"a1\" elementType=\"C\"/><atom id=\"a2\" elementType=\"O\"/></atomArray>"
            + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule>\n");
        assertEquals("CO", molconvert("smiles", cml + "{cml:}").trim());
        Path mrv = dir.resolve("g.mrv");
        molconvert("mrv", cml + "{cml:}", "-o", mrv.toString());
        // The inserted XML comment holds a Greek letter, which Files.writeString stores as
        // multibyte UTF-8; the MRV reader must still parse the molecule after it.
        Files.writeString(mrv, Files.readString(mrv).replace("<molecule", "<!-- \u03b1-ol --><molecule"));
        assertEquals("CO", smiles(mrv));
    }

    @Test
    void mrvAndCml(@TempDir Path dir) throws Exception {
        Path rxn = dir.resolve("r.rxn");
        Path mrv = dir.resolve("r.mrv");
        Path cml = dir.resolve("r.cml");
        // The reaction goes RXN → MRV → CML, and the CML has to hold a reactant list that reads
        // back to the same reaction.
        molconvert("rxn", "-s", "CCO>>CC=O", "-o", rxn.toString());
        molconvert("mrv", rxn.toString(), "-o", mrv.toString());
        molconvert("cml", mrv.toString(), "-o", cml.toString());
        assertTrue(Files.readString(cml).contains("<reactantList>"));
        assertEquals("CCO>>CC=O", molconvert("smiles", cml + "{cml:}").trim());

        // a multiple group is written contracted and read back through a SelectionMolecule
        Path mul = Files.writeString(dir.resolve("mul.mol"), "mul\n\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5400    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    3.0800    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n"
            + "M  STY  1   1 MUL\nM  SAL   1  2   2   3\nM  SPA   1  1   2\nM  SMT   1 2\nM  END\n");
        // The Molfile declares S-group 1 as multiple (STY), containing atoms 2 and 3 (SAL), with
        // parent atom 2 (SPA) and multiplier 2 (SMT).
        Path mulMrv = dir.resolve("mul.mrv");
        molconvert("mrv", mul.toString(), "-o", mulMrv.toString());
        assertTrue(Files.readString(mulMrv).contains("role=\"MultipleSgroup\""));
        // Read back from MRV, the structure gives the same three-atom SMILES CCO as the source
        // Molfile.
        assertEquals("CCO", smiles(mulMrv));
        // Writing the MRV back out as a Molfile restores the multiple-group declaration line.
        assertTrue(molconvert("mol", mulMrv.toString()).contains("M  STY  1   1 MUL"));
    }

    @Test
    void mrvAtomReferenceIntoALaterStructure(@TempDir Path dir) throws Exception {
        // Both MPolyline points name atoms as molID.atomID, and the second one points into m2, so
        // the reference has to be resolved across structures.
        Path two = Files.writeString(dir.resolve("two.mrv"), "<?xml version=\"1.0\" ?>\n<MDocument>\n"
            + "<MChemicalStruct><molecule molID=\"m1\"><atomArray atomID=\"a1 a2\" elementType=\"C O\" x2=\"0 1.54\""
            + " y2=\"0 0\"/><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule></MChemicalStruct>\n"
            + "<MChemicalStruct><molecule molID=\"m2\"><atomArray atomID=\"a1\" elementType=\"N\" x2=\"4\" y2=\"0\"/>"
            + "</molecule></MChemicalStruct>\n"
            + "<MPolyline><MAtomSetPoint atomRefs=\"m1.a2\"/><MAtomSetPoint atomRefs=\"m2.a1\"/></MPolyline>\n</MDocument>\n");
        assertTrue(molconvert("mrv", two.toString()).contains("<MAtomSetPoint atomRefs=\"m2.a1\" />"));
    }

    @Test
    void xyzBondPerception(@TempDir Path dir) throws Exception {
        Path xyz = Files.writeString(dir.resolve("e.xyz"), ETHANOL_XYZ);
        // Without the b option, the SMARTS shows connections of unknown order (~); with b they get
        // orders and read as CCO.
        assertEquals("[#6]~[#6]~[#8]", molconvert("smarts", xyz.toString()).trim());
        assertEquals("CCO", molconvert("smiles", xyz + "{b}").trim());
        // With f0.8 all three atoms end up as separate fragments, and with C1 there are two
        // fragments, counted by splitting the SMILES on dots.
        assertEquals(3, molconvert("smiles", xyz + "{f0.8,b}").trim().split("\\.").length);
        assertEquals(2, molconvert("smiles", xyz + "{C1,b}").trim().split("\\.").length);
        assertEquals("  O        2.31000        1.33370        0.00000", molconvert("xyz", xyz.toString()).split("\n")[4]);
    }

    @Test
    void xyzBondOrders(@TempDir Path dir) throws Exception {
        StringBuilder benzene = new StringBuilder("12\nbenzene\n");
        for (int i = 0; i < 12; i++) {
            // Carbons sit on a ring of radius 1.39 Å and hydrogens at 2.48 Å at the same angles
            // i·60°, so each H lies radially 1.09 Å beyond its carbon, and neighbouring carbons
            // are 1.39 Å apart.
            double r = i < 6 ? 1.39 : 2.48, a = i * Math.PI / 3;
            benzene.append(i < 6 ? "C " : "H ").append(r * Math.cos(a)).append(' ').append(r * Math.sin(a)).append(" 0\n");
        }
        // Three XYZ records in one file: CO2 with C–O at 1.16 Å, and HCN with H–C at 1.07 Å and
        // C–N at 1.16 Å.
        Path xyz = Files.writeString(dir.resolve("m.xyz"), "3\nCO2\nO 1.16 0 0\nC 0 0 0\nO -1.16 0 0\n"
            + "3\nHCN\nH -1.07 0 0\nC 0 0 0\nN 1.16 0 0\n" + benzene);
        // Bond perception has to choose double, triple and aromatic bonds. Each record becomes one
        // output line, and -H drops the hydrogens, so HCN is written as C#N.
        assertEquals("O=C=O\nC#N\nc1ccccc1\n", molconvert("smiles:a,-H", xyz + "{b}"));
    }

    @Test
    void cubeKeepsTheGridWithV(@TempDir Path dir) throws Exception {
        Path cube = Files.writeString(dir.resolve("w.cube"), WATER_CUBE);
        // The V option reads the grid values so they can be written again.
        String out = molconvert("cube", cube + "{V}");
        String[] lines = out.split("\n");
        assertEquals("Water test cube", lines[0]);
        assertEquals("-2", lines[3].trim().split("\\s+")[0]); // read in Bohr, written in Angstrom
        assertEquals(1.2, Double.parseDouble(lines[10].trim().split("\\s+")[5]), 1e-9);
        Path again = Files.writeString(dir.resolve("w2.cube"), out);
        // Reading the written cube again and writing it a second time must give identical text.
        assertEquals(out, molconvert("cube", again + "{V}"));
        // without V the grid is not read, and a one point grid is written
        assertEquals("-1", molconvert("cube", cube.toString()).split("\n")[3].trim().split("\\s+")[0]);
        // Bond perception on the cube's three atoms gives water.
        assertEquals("[H]O[H]", molconvert("smiles", cube + "{b}").trim());
    }

    @Test
    void anOrbitalCubeSkipsItsOrbitalLine(@TempDir Path dir) throws Exception {
        // a negative atom count: a line of orbital numbers follows the atoms
        Path orbital = Files.writeString(dir.resolve("o.cube"), WATER_CUBE
            .replace("\n    3   -1.889726", "\n   -3   -1.889726").replace("\n  1.0E-01", "\n    1    5\n  1.0E-01"));
        Path density = Files.writeString(dir.resolve("d.cube"), WATER_CUBE);
        // The orbital variant must convert to exactly the density cube's output, so the extra line
        // of orbital numbers is not taken as grid data.
        assertEquals(molconvert("cube", density + "{V}"), molconvert("cube", orbital + "{V}"));
    }

    @Test
    void cubeInBohrIsReadInAngstrom(@TempDir Path dir) throws Exception {
        Path bohr = Files.writeString(dir.resolve("b.cube"), WATER_CUBE);
        // The same cube in Angstrom: 1.889726 Bohr is 1 Å, 0.944863 Bohr is 0.5 Å, and the
        // hydrogen coordinates 1.430523 and 1.107380 Bohr become 0.757 and 0.586 Å. The grid rows
        // are copied from WATER_CUBE.
        Path angstrom = Files.writeString(dir.resolve("a.cube"), "Water test cube\n Electron density\n"
            + "3 -1 -1 -1\n-2 1 0 0\n-2 0 1 0\n-3 0 0 0.5\n8 8 0 0 0\n1 1 0.757 0.586 0\n1 1 -0.757 0.586 0\n"
            + WATER_CUBE.substring(WATER_CUBE.indexOf("  1.0E-01")));
        assertEquals(molconvert("cube", angstrom + "{V}"), molconvert("cube", bohr + "{V}"));
    }

    @Test
    void gzipAndBase64(@TempDir Path dir) throws Exception {
        Path mol = Files.writeString(dir.resolve("e.mol"), ETHANOL);
        Path gz = dir.resolve("e.gz");
        // The gzipped SDF reads back both with its encoding detected and with the explicit option
        // chain "{gzip:sdf:}".
        molconvert("gzip:sdf", mol.toString(), "-o", gz.toString());
        assertEquals("CCO", smiles(gz));
        assertEquals("CCO", molconvert("smiles", gz + "{gzip:sdf:}").trim());

        // without an inner format both write a Molfile
        molconvert("gzip", mol.toString(), "-o", gz.toString());
        // The JDK gzip stream decompresses the file independently, to check that the content is a
        // V2000 Molfile.
        String inner = new String(new GZIPInputStream(Files.newInputStream(gz)).readAllBytes());
        assertTrue(inner.startsWith("ethanol\n") && inner.contains(" V2000"));
        Path b64 = dir.resolve("e.b64");
        molconvert("base64", mol.toString(), "-o", b64.toString());
        // The MIME decoder accepts line breaks inside the Base64 text.
        inner = new String(Base64.getMimeDecoder().decode(Files.readString(b64).trim()));
        assertTrue(inner.startsWith("ethanol\n") && inner.contains(" V2000"));
        assertEquals("CCO", molconvert("smiles", b64 + "{base64:mol}").trim());

        // The encodings stack: SMILES text, gzipped, then Base64, and the result still reads back
        // with no options.
        molconvert("base64:gzip:smiles", mol.toString(), "-o", b64.toString());
        assertEquals("CCO", smiles(b64));
        assertEquals("CCO", molconvert("smiles", b64 + "{base64:gzip:smiles:}").trim());
    }

    @Test
    void abbrevgroupWithTwoRadicals(@TempDir Path dir) throws Exception {
        Path ab = Files.writeString(dir.resolve("pr.txt"), "Pr\t[CH2]C[CH2]\n");
        // The two radical carbons are the first and third atoms; the output lists the name, the
        // plain SMILES and those positions, 1 and 3.
        assertEquals("Pr\tCCC\t1\t3", molconvert("abbrevgroup", ab + "{abbrevgroup:}").trim());
    }

    @Test
    void pdbSybylAndPov(@TempDir Path dir) throws Exception {
        Path ala = Files.writeString(dir.resolve("ala.mrv"), ALANINE_MRV);
        String pdb = molconvert("pdb", ala.toString());
        // Residue type, residue number and atom names from the MRV go into the ATOM record, and
        // the CA coordinates match a2's x3, y3 and z3.
        assertTrue(pdb.contains("ATOM      2  CA  ALA     1       1.450   0.000   0.000"), pdb);
        assertTrue(pdb.contains("ATOM      5  CB  ALA"), pdb);
        assertFalse(pdb.contains("CONECT")); // the bonds inside a residue come from its template
        // A structure from SMILES has no residues and gets CONECT records, unless the -c output
        // option suppresses them.
        assertTrue(molconvert("pdb", "-s", "CCO").contains("CONECT"));
        assertFalse(molconvert("pdb:-c", "-s", "CCO").contains("CONECT"));
        assertTrue(molconvert("mrv", ala.toString()).contains("residueAtomName=\"0 CA 0 0 CB\""));

        String sybyl = molconvert("sybyl", ala.toString());
        // The SYBYL output starts with the atom count 5. The fourth atom's line carries the
        // oxygen's coordinates from the MRV.
        assertTrue(sybyl.startsWith("   5 MOL"));
        assertTrue(sybyl.contains("   4   9   1.3000   2.4000   0.0000O"), sybyl);
        // Splitting on "sphere {" gives one piece more than the number of spheres, so 5 spheres
        // means one per atom.
        assertEquals(5, molconvert("pov", ala.toString()).split("sphere \\{").length - 1);
    }

    @Test
    void sybylTypesAQueryAtomAsX() throws Exception {
        String sybyl = molconvert("sybyl", "-s", "c1ccccc1*");
        // The seventh atom is the "*"; its line and a line ending in "A" are checked in the SYBYL
        // text.
        assertTrue(sybyl.contains("\n   7  26 ") && sybyl.contains("0.0000A\n"), sybyl);
    }

    @Test
    void pdbChargesReadBack(@TempDir Path dir) throws Exception {
        Path pdb = dir.resolve("c.pdb");
        molconvert("pdb", "-s", "C[NH3+].[Cl-]", "-o", pdb.toString());
        // The ammonium and chloride charges survive the PDB round trip, with the chloride
        // component listed first.
        assertEquals("[Cl-].C[NH3+]", smiles(pdb));
    }

    @Test
    void aromatizeAndHydrogenizeOptions() throws Exception {
        assertEquals("Oc1ccccc1", molconvert("smiles:a", "-s", "OC1=CC=CC=C1").trim());
        assertEquals("OC1=CC=CC=C1", molconvert("smiles:-a", "-s", "Oc1ccccc1").trim());
        // Plain a aromatization keeps the pyridone ring in Kekulé form, while a_day writes it
        // aromatic.
        assertEquals("O=C1NC=CC=C1", molconvert("smiles:a", "-s", "O=C1NC=CC=C1").trim());
        assertEquals("O=c1cccc[nH]1", molconvert("smiles:a_day", "-s", "O=C1NC=CC=C1").trim());
        String h = molconvert("smiles:H", "-s", "Oc1ccccc1").trim();
        // "[H]" has three characters, so the length lost by removing every occurrence, divided by
        // 3, counts the explicit hydrogens: five on the ring plus the one on oxygen.
        assertEquals(6, (h.length() - h.replace("[H]", "").length()) / 3, h);
        assertEquals("Oc1ccccc1", molconvert("smiles:-H", "-s", h).trim());
        // With -Y the hydrogens written explicitly in the input no longer appear in the output.
        assertEquals("CCO", molconvert("smiles", "-Y", "-s", "[H]OC([H])([H])C").trim());
    }

    @Test
    void converterOptions(@TempDir Path dir) throws Exception {
        // Of the three fragments, -F leaves only the ethanol.
        assertEquals("CCO", molconvert("smiles", "-F", "-s", "CCO.[Na+].[Cl-]").trim());
        Path smi = Files.write(dir.resolve("l1.smi"), "CCO\tcaf\u00e9\t1\nCCCO\tpropanol\t2\n".getBytes("ISO-8859-1"));
        Path sdf = dir.resolve("f.sdf");
        // The SMILES file is written in ISO-8859-1 with an accented name, fname and fid name its
        // columns, and -e recodes from ISO-8859-1 to UTF-8, so the SDF read as UTF-8 holds the
        // same name.
        molconvert("-e", "ISO-8859-1..UTF-8", "sdf", smi + "{fname,fid}", "-o", sdf.toString());
        assertTrue(Files.readString(sdf).contains("<name>\ncaf\u00e9\n"));
        String t = molconvert("smiles", "-T", "name:id", sdf.toString());
        // Fields chosen with -T are separated by colons; each row has a space after the SMILES and
        // tabs between the field values.
        assertTrue(t.startsWith("SMILES\tname\tid\n") && t.contains("\nCCCO propanol\t2\n"), t);
        // The condition id>1 keeps only the second record, propanol.
        assertEquals("CCCO", molconvert("smiles", "-c", "id>1", sdf.toString()).trim());

        // Stderr is captured so the count message printed by -v can be checked, and the original
        // stream is restored in finally.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            molconvert("-v", "smiles", sdf.toString());
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString().contains("2 molecules converted"), err.toString());
    }

    @Test
    void smartsWithAQueryAtom() throws Exception {
        // The query atom [!H] is written with an explicit single bond, hydrogen becomes #1, and
        // the atom order changes.
        assertEquals("C-[!#1]", molconvert("smarts", "-s", "[!H]C").trim());
        assertEquals("C-[$(CO),N]", molconvert("smarts", "-s", "[$(CO),N]C").trim());
        // The smarts: import option on a -s string stores the query text, so the MRV contains it
        // with its str: prefix.
        assertTrue(molconvert("mrv", "-s", "[C,N;R]C{smarts:}").contains("str:[C,N;R]"));
    }

    @Test
    void errorMessages(@TempDir Path dir) throws Exception {
        Path mol = Files.writeString(dir.resolve("e.mol"), ETHANOL);
        // Both the unknown output format and the unknown import option are named in the messages.
        assertTrue(failing("foo", mol.toString()).contains("Cannot export in \"foo\" format."));
        assertTrue(failing("smiles", mol + "{foo:}").contains("cannot import foo format"));
        // with or without import options a bad SMILES is read as SMILES and its error reported
        assertTrue(failing("smiles", "-s", "CC$C").contains("Error parsing SMILES string 'CC$C'"));
        assertTrue(failing("smiles", "-s", "CC$C{d}").contains("Error parsing SMILES string 'CC$C'"));
        // The invalid SMARTS primitive Q is reported together with the whole bracket atom.
        assertTrue(failing("smarts", "-s", "[C;Q]C").contains("Invalid SMARTS atom [C;Q]"));
    }
}

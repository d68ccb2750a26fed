/*
 * Checks how MolImporter reads Java-serialized molecules: from a file name, from a byte array, and
 * for a SMARTS query, which must give the same SMARTS as the freshly parsed query. A serialized
 * object of another class must raise InvalidClassException, and a serialized PDB protein must keep
 * its residue data. It also checks that the format of a file name is taken from its extension even
 * when brace options follow it.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static beldetia.formats.MolConverterTest.ETHANOL;
import static beldetia.formats.MolConverterTest.molconvert;
import static org.junit.jupiter.api.Assertions.*;

class MolImporterTest {

    @Test
    void readsASerialisedMoleculeFromAFileName(@TempDir Path dir) throws Exception {
        Path mol = Files.writeString(dir.resolve("e.mol"), ETHANOL);
        Path ser = dir.resolve("e.ser");
        // The output format is given as the fully qualified class name, which makes molconvert
        // write a serialized object.
        molconvert("beldetia.struc.Molecule", mol.toString(), "-o", ser.toString());
        assertEquals("CCO", new MolImporter(ser.toString()).read().toFormat("smiles").trim());
    }

    @Test
    void readsASerialisedMoleculeFromBytes() throws Exception {
        ByteArrayOutputStream ser = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(ser)) {
            // importMol with a String parses text, and importMol with bytes reads the serialized
            // form back.
            out.writeObject(MolImporter.importMol("CCO"));
        }
        assertEquals("CCO", MolImporter.importMol(ser.toByteArray()).toFormat("smiles").trim());
    }

    @Test
    void aSerialisedQueryReadsBackButAnObjectOfAnotherClassIsRefusedUnread() throws Exception {
        ByteArrayOutputStream ser = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(ser)) {
            out.writeObject(MolImporter.importMol("[#6;R2;H1]~[N,O]"));
        }
        assertEquals(MolImporter.importMol("[#6;R2;H1]~[N,O]").toFormat("smarts"),
                MolImporter.importMol(ser.toByteArray()).toFormat("smarts"));
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(other)) {
            // java.util.Date stands in for any class that is not a molecule, so read must fail
            // with InvalidClassException.
            out.writeObject(new java.util.Date(0));
        }
        assertThrows(InvalidClassException.class, () -> new MolImporter(new ByteArrayInputStream(other.toByteArray())).read());
    }

    @Test
    void aSerialisedProteinKeepsItsResidues(@TempDir Path dir) throws Exception {
        // This is the same PDB resource that MacroMoleculeTest reads.
        Path pdb = Paths.get(MolImporterTest.class.getResource("/beldetia/marvin/modules/twochains.pdb").toURI());
        Path ser = dir.resolve("p.ser");
        molconvert("beldetia.struc.Molecule", pdb.toString(), "-o", ser.toString());
        MolAtom n = new MolImporter(ser.toString()).read().getAtom(0);
        // The first atom must carry the ALA type id and residue number 1 after the serialization
        // round trip.
        assertEquals(MolAtom.residueTypeOf("ALA"), n.getResidueType());
        assertEquals(1, n.getResidueSeq());
    }

    @Test
    void takesTheFormatFromTheFileNameWithoutItsOptions(@TempDir Path dir) throws Exception {
        Path sma = Files.writeString(dir.resolve("q.smarts"), "CC\n");
        // The ".smarts" extension gives cxsmarts even though "{d}" follows it, and the Molfile
        // output marks the structure as a SMARTS query with "M  MRV SMA".
        MolImporter mi = new MolImporter(sma + "{d}");
        assertEquals("cxsmarts", mi.getFormat());
        assertTrue(mi.read().toFormat("mol").contains("M  MRV SMA"));
    }
}
